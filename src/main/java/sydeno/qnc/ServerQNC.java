package sydeno.qnc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

import javax.sip.InvalidArgumentException;
import javax.sip.ObjectInUseException;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.message.Request;

import sydeno.qnc.sipagent.SIPUserAgent;
import sydeno.qnc.sipagent.SIPUserAgentServer;
import sydeno.qnc.sipagent.SessionData;
import sydeno.qnc.sipagent.SessionMapping;
import sydeno.qnc.sipinitiator.SipInitiator;
import sydeno.vrserviceprocessor.galleryservice.GalleryProcessor;

import matrix.sip.server.ServerSipController;

import org.w3c.dom.Document;

public class ServerQNC implements SipInitiator, ServerSipController {
	
	/**
	 * The module's agent
	 */
	private SIPUserAgent sipUserAgent = null;
	/**
	 * Server's User Agent managing several User Agents
	 */
	private SIPUserAgentServer sipUserAgentServer;
	
	/**
	 * Contains the session data related to the INVITE message received
	 */
	private SessionMapping inviteData;

	/**
	 * The session last established in establishDialog
	 */
	private SessionData establishedSessionData;

	/**
	 * The gallery processor of the content service
	 */
	private GalleryProcessor galleryProcessor;
	
	/**
	 * Constructor creating and starting the module's SIP user agent
	 */
	public ServerQNC() {
		try {
			// Creates the Server's SIP User Agent
			sipUserAgentServer = new SIPUserAgentServer(null);
			// Creates an user agent and assign it to the server
			sipUserAgent = new SIPUserAgent(this, null, 0, true, sipUserAgentServer);
			sipUserAgentServer.sipAgents.add(sipUserAgent);
			// Runs the agent's thread
			sipUserAgent.start();

			// creates the InviteData object that contains all the local data
			// relative to an invite
			inviteData = new SessionMapping();
						
			System.out.println("Server's QNC module started...\n");
		} 
		catch (InvalidArgumentException e) {
			e.printStackTrace();
		} 
		catch (ObjectInUseException e) {
			// Purposefully found an object in use exception
			e.printStackTrace();
		} 
		catch (SipException e) {
			// Purposefully a sip exception can happen
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
			// Purposefully a file not found exception can happen
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param args	There are no arguments that could be passed to the program
	 */
	public static void main(String[] args) {

		new ServerQNC();
	}
	
	/* (non-Javadoc)
	 * @see SipInitiator#sipNegotiationFailureHandling()
	 */
	public void sipNegotiationFailureHandling() {
		// The SIP negotiation failed
		
		// No need to act

	}

	/* (non-Javadoc)
	 * @see SipInitiator#sipNegotiationSuccessHandling()
	 */
	public void sipNegotiationSuccessHandling() {
		// The SIP negotiation succeeded
		
		// No need to act

	}

	/* (non-Javadoc)
	 * @see SipInitiator#NegotiationInProgress(java.lang.String, java.util.Vector, java.lang.String, javax.sip.ResponseEvent, SIPUserAgent)
	 */
	public void NegotiationInProgress(String remoteAddress,
			Vector authorizationToken, String callIDHeader,
			ResponseEvent responseEvent, SIPUserAgent sipUserAgent) {
		// The SIP negotiation is in progress
		
		// No need to act

	}

	/* (non-Javadoc)
	 * @see SipInitiator#callIncoming(SessionData)
	 */
	public void callIncoming(SessionData inviteSessionData) {

		try {
			// Store the INVITE request information as local field
			setInviteSessionData(inviteSessionData);

			// Reads the information about the invite
			String callID = new String(inviteSessionData.getCallId());
			SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callID);

			// Reset the OKInviteSent flag in the new session data
			if (sessionData != null) {
				sessionData.setOKInviteSent(false);
			}

			// Get Service Profiles before answering
			// Profile Manager should be loaded with the corresponding device
			// profile
			String callForwardProfile = new ProfileManager().getServiceProfiles(inviteSessionData.getLocalUser());

			// Answer the call
			answerCall(callForwardProfile, inviteSessionData.getLastTransaction().getRequest());
		} 
		catch (Exception e) {
			e.printStackTrace();
			// A call that can't be answered, e.g. for a service without profiles, is declined
			try {
				sipUserAgent.hangupCall(inviteSessionData.getCallId());
			} catch (Exception declineException) {
				declineException.printStackTrace();
			}
		}
	}

	/* (non-Javadoc)
	 * @see SipInitiator#establishDialog(String)
	 */
	public boolean establishDialog(String callID) {
				
		// Search for the invite Session Data info
		SessionData inviteSessionData = getInviteSessionData(callID);
		if (inviteSessionData == null) return false;

		// Stores the data
		SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callID);
		if (sessionData == null) return false;
		establishedSessionData = sessionData;
		sessionData.setLastTransaction(inviteSessionData.getLastTransaction());
		try {
			return sipUserAgent.sendEmpty200OK(callID);
		} 
		catch (SipException e) {
			e.printStackTrace();
			return false;
		} 
		catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
}
	
	/**
	 * Accepts an incoming invite request
	 * @param call_forward_profile	The call forward profile if any is applicable
	 * @param request				The corresponding INVITE java sip request
	 * @return	Whether the request was successfully answered to
	 */
	protected boolean answerCall (String call_forward_profile, Request request) {
		
		try {
			return sipUserAgent.answerCall(call_forward_profile, request);
		}
		catch (SipException sipException) {
			sipException.printStackTrace();
			return false;
		}
		catch (ParseException parseException) {
			parseException.printStackTrace();
			return false;
		}
		catch (InvalidArgumentException e) {
			// Purposefully there can be an invalid argument
			e.printStackTrace();
			return false;
		}
		catch (RuntimeException e) {
			// The stack's internal errors, e.g. a PRACK that crosses its reliable 183, come
			// after the answer has gone out, so the call is not declined for them.
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Stores a copy of the INVITE session data
     * @param originalSessionData
     */
    public void setInviteSessionData(SessionData originalSessionData) {
    	SessionData newSessionData = new SessionData(originalSessionData.getLocalAddress(),
    												 originalSessionData.getRemoteAddress(),
    												 originalSessionData.getCallIdHeader(),
    												 originalSessionData.getLastTransaction(),
    												 originalSessionData.isLocallyInitiated());
        this.inviteData.addSessionData(newSessionData);
    }

	/**
     * Gets the stored INVITE session data for a call
     * @param callID
     */
    public SessionData getInviteSessionData(String callID) {
    	return this.inviteData.getSessionData(callID);
    }

	/**
	 * @return Returns the sipUserAgent.
	 */
	public SIPUserAgent getSIPUserAgent() {
		return sipUserAgent;
	}

	/**
	 * @return Returns the final profile of the session last established.
	 */
	public Document getFinalProfile() {
		return establishedSessionData == null ? null : establishedSessionData.getFinalProfile();
	}

	public void setGalleryProcessor(GalleryProcessor galleryProcessor) {
		this.galleryProcessor = galleryProcessor;
	}
}
