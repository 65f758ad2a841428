package sydeno.qnc.sipinitiator;

import java.util.Vector;

import javax.sip.ResponseEvent;

import sydeno.qnc.sipagent.SIPUserAgent;
import sydeno.qnc.sipagent.SessionData;

public interface SipInitiator {
    
    /**
     * Dialog is sucessfully established. Method specifies the behavior that shoud be performed when
     * dialog is established
     */
    public void sipNegotiationSuccessHandling();
    
    public void sipNegotiationFailureHandling();
    
    /**
     * Handles user's input for incoming sip call.
     * 
     * @param sessionData data representing newly-created session
     */
    public void callIncoming(SessionData sessionData);
    
    public boolean establishDialog(String callID);
    
    public void NegotiationInProgress(String remoteAddress,
            Vector authorizationToken,
            String callIDHeader,
            ResponseEvent responseEvent,
            SIPUserAgent sipUserAgent);
    
}
