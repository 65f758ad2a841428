package matrix.sip.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

import javax.sip.InvalidArgumentException;
import javax.sip.ObjectInUseException;
import javax.sip.ResponseEvent;
import javax.sip.SipException;

import matrix.server.MatrixD;
import matrix.sip.server.sipagent.SIPUserAgent;
import matrix.sip.server.sipagent.SIPUserAgentServer;
import matrix.sip.server.sipagent.SessionData;
import matrix.sip.server.sipinitiator.SipInitiator;
import sydeno.vrserviceprocessor.galleryservice.GalleryProcessor;

import org.w3c.dom.Document;

/**
 * This is a basic SIP Server class, which implements
 * the SipInitiator interface. Here the event handler
 * methods of SipInitiator are implemented.
 */
public class ServerQNC implements SipInitiator, ServerSipController { 
 
    private SIPUserAgent sipUserAgent = null; 
    private SIPUserAgentServer sipUserAgentServer;
    private SessionData inviteSessionData = null;    
    private MatrixD deamon = null;
    private Document finalProfile;
    private GalleryProcessor galleryProcessor;

    public ServerQNC(MatrixD qncDeamon) {
        deamon = qncDeamon;
        try {
            
            sipUserAgentServer = new SIPUserAgentServer(this, null);
            sipUserAgent = new SIPUserAgent(this, null, 0, true, sipUserAgentServer);
            sipUserAgentServer.sipAgents.add(sipUserAgent);
            
            // Register User Agent and start listening to INVITE from clients.
            sipUserAgent.start();
            
            System.out.println("Server's QNC module started...\n");         
        }  
        catch (InvalidArgumentException iae) { 
            iae.printStackTrace();
        }   
        catch (ObjectInUseException oiue) { 
            oiue.printStackTrace(); 
        } 
        catch (SipException se) { 
            se.printStackTrace(); 
        }
        catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    } 
    
    // Hangs up the current call and clears the agent's session data.
    public void terminateSession() {
        try {
            sipUserAgent.hangupCall();
            sipUserAgent.setSessionData(null);
        } catch (SipException se) {
            se.printStackTrace();
        } catch (ParseException pe) {
            pe.printStackTrace();
        } catch (InvalidArgumentException iae) {
            iae.printStackTrace();
        }
    }
    
    public void sipNegotiationFailureHandling() {
    }
    
    public void sipNegotiationSuccessHandling() {
    }
    
    public void NegotiationInProgress(String remoteAddress, 
                                                Vector authorizationToken, 
                                                String callIDHeader, 
                                                ResponseEvent responseEvent,
                                                SIPUserAgent serverSIPAgent) {
    }

    public void callIncoming(SessionData sessionData) {
        try {
            setInviteSessionData(sessionData);
            sipUserAgent.setOKInviteSent(false);
            
            // Core Processing Begins.
            ProfileManager profManager;
            String profiles, negotiationDirectory; 
            
            profManager = new ProfileManager();
            // Get the directory for the requested service from the SIP headers.
            negotiationDirectory = sessionData.getLocalUser();
            // Get the profiles as a string.
            profiles = profManager.getServiceProfiles(negotiationDirectory);
            
            // Core Processing Ends.
            
            answerCall(profiles);            
        } catch (Exception e) {
            e.printStackTrace();
            // A call that can't be answered, e.g. for a service without profiles, is declined
            try {
                sipUserAgent.hangupCall();
            } catch (Exception declineException) {
                declineException.printStackTrace();
            }
        }
    }
    
    public boolean establishDialog() {
        if (getInviteSessionData() == null) {
            return false;
        }
        
        sipUserAgent.getSessionData().setLastTransaction(getInviteSessionData().getLastTransaction());

            // If this returns true, a final response should be send by the context.
            try {
                return sipUserAgent.sendEmpty200OK();
            } catch (SipException se) {
                se.printStackTrace();
                return false;
            } catch (ParseException pe) {
                pe.printStackTrace();
                return false;
            }        
    }
    
    protected boolean answerCall(String profiles) {
        try {
            return sipUserAgent.answerCall(profiles);
        } catch (SipException se) {
            se.printStackTrace();
            return false;
        } catch (ParseException pe) {
            pe.printStackTrace();
            return false;
        } catch (InvalidArgumentException iae) {
            iae.printStackTrace();
            return false;
        } catch (RuntimeException re) {
            // The stack's internal errors, e.g. a PRACK that crosses its reliable 183, come
            // after the answer has gone out, so the call is not declined for them.
            re.printStackTrace();
            return false;
        }
    }
    
    public void setInviteSessionData(SessionData sessionData) {
        inviteSessionData = new SessionData(sessionData.getLocalAddress(),
                                                       sessionData.getRemoteAddress(),
                                                       sessionData.getCallIdHeader(),
                                                       sessionData.getLastTransaction(),
                                                       sessionData.isLocallyInitiated());
    }
    
    public SessionData getInviteSessionData() {
        return inviteSessionData;
    }
    
    public SIPUserAgent getSIPUserAgent() {
        return this.sipUserAgent;
    }
        
    public Document getFinalProfile() {
        return finalProfile;
    }
    
    public void setFinalProfile(Document dFinalProfile) {
        finalProfile = dFinalProfile;
    }

    public void setGalleryProcessor(GalleryProcessor galleryProcessor) {
        this.galleryProcessor = galleryProcessor;
    }
}
