package matrix.sip.server.sipinitiator;

import java.util.Vector;

import javax.sip.ResponseEvent;

import matrix.sip.server.sipagent.SIPUserAgent;
import matrix.sip.server.sipagent.SessionData;

public interface SipInitiator {

	/**
	 * The method manages a SIP negotiation failure
	 */
	public void sipNegotiationFailureHandling();
	
	/**
	 * The method manages a SIP negotiation success 
	 */
	public void sipNegotiationSuccessHandling();
	
	/**
	 * The SIP agent inform the module there is an incoming call
	 * @param inviteSessionData	The SessionData object containing session information related to this communication
	 */
	public void callIncoming(SessionData inviteSessionData);

	/**
	 * The SIP agent informs about a SIP negotiation in progress
	 * @param remoteAddress			Address of the remote party to which a INVITE was sent
	 * @param authorizationToken	Authorization Token refering to this negotiation
	 * @param callIDHeader			CallID header correspondent to this negotiation
	 * @param responseEvent			The event handler used by the SIP stack to report the SIP response messages
	 * @param serverSIPAgent		The SIP Agent starting the negotiation
	 */
	public void NegotiationInProgress(String remoteAddress,
			Vector authorizationToken, String callIDHeader,
			ResponseEvent responseEvent, SIPUserAgent serverSIPAgent);
	
	/**
	 * This method informs the SIP agent that the dialog was established.
	 */
	public boolean establishDialog();

	
}
