/*
 * Holds the state of one SIP session. It stores the local and remote addresses, the Call-ID
 * header, the latest transaction and dialog, a numeric progress state, a service version and the
 * session's final profile as a parsed XML document. Values come in through the constructor and
 * setters and go out through getters. The user, host and port getters read the address URIs on
 * every call rather than caching them. SessionMapping keys each session by getCallId and indexes
 * it by remote host and port, and neither the addresses nor the Call-ID header has a setter, so
 * these values stay fixed once the session is mapped.
 */
package sydeno.qnc.sipagent;

import java.io.IOException;

import javax.sip.Dialog;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;

import sydeno.qnc.ProfileManager;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A class to represent SIP session data.
 */
public class SessionData {
    
    private Address localAddress;
    private Address remoteAddress;
    private CallIdHeader callIdHeader;
    /**
     * Starts as the constructor's value and changes only through setLastTransaction.
     */
    private Transaction lastTransaction;
    
    /**
     * Stays false until setActive(true) is called; the constructor never sets it.
     */
    private boolean isSessionActive = false;
    
    private boolean isLocallyInitiated;
    
    /**
     * Null until setDialog is called, since the constructor takes no dialog.
     */
    private Dialog dialog;
    
    /**
     * The constants 0 to 9 below are the codes held in state; setState stores any int without
     * checking it against them.
     */
    public static final int STARTING_NEGOTIATION = 0;
    public static final int ESTABLISHING_SESSION = 1;
    public static final int IDLE = 2;
    public static final int CHANGING_SERVICE = 3;
    public static final int STREAMING = 4;
    public static final int CHANGING_RESOURCE = 5;
    
    public static final int CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE = 6;
    public static final int CHANGING_CLIENT_AFTER_STREAMING_STEP_TWO = 7;
    public static final int CHANGING_CLIENT_AFTER_IDLE_STEP_ONE = 8;
    public static final int CHANGING_CLIENT_AFTER_IDLE_STEP_TWO = 9;
    
    /**
     * Every new session starts at STARTING_NEGOTIATION (0).
     */
    private int state = STARTING_NEGOTIATION;
    
    private String serviceVersion;
    
    private boolean OKInviteSent = false;
    
    /**
     * Profile of the session.
     */
    private Document finalProfile;
    
    /**
     * State, service version, dialog and final profile keep their defaults here; locallyInitiated
     * has no setter, so it is fixed for the life of the session.
     */
    public SessionData(Address localAddress,
            Address remoteAddress,
            CallIdHeader callIdHeader,
            Transaction lastTransaction,
            boolean locallyInitiated) {
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.lastTransaction = lastTransaction;
        this.callIdHeader = callIdHeader;
        this.isLocallyInitiated = locallyInitiated;
    }
    
    public String getRemoteUser() {
        // The cast throws ClassCastException if the URI is not a SIP URI, and the same holds for
        // every getter that reads a URI this way.
        SipURI sipURI = (SipURI) (this.remoteAddress.getURI());
        return sipURI.getUser();
    }
    
    public String getRemoteHost() {
        SipURI sipURI = (SipURI) (this.remoteAddress.getURI());
        return sipURI.getHost();
    }
    
    public int getRemotePort() {
        SipURI sipURI = (SipURI) (this.remoteAddress.getURI());
        return sipURI.getPort();
    }
    
    /**
     * SessionMapping stores the session under this value.
     */
    public String getCallId() {
        return callIdHeader.getCallId();
    }
    
    public CallIdHeader getCallIdHeader() {
        return callIdHeader;
    }
    
    public Transaction getLastTransaction() {
        return lastTransaction;
    }
    
    public void setLastTransaction(Transaction lastTransaction) {
        this.lastTransaction = lastTransaction;
    }
    
    public boolean isSessionActive() {
        return isSessionActive;
    }
    
    public void setActive(boolean active) {
        this.isSessionActive = active;
    }
    
    public boolean isLocallyInitiated() {
        return this.isLocallyInitiated;
    }
    
    public String getRemoteUserDisplayName() {
        return this.remoteAddress.getDisplayName();
    }
    
    public Dialog getDialog() {
        return dialog;
    }
    
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
    
    public String getLocalUser() {
        SipURI sipURI = (SipURI) (this.localAddress.getURI());
        return sipURI.getUser();
    }
    
    public String getLocalUserDisplayName() {
        return this.localAddress.getDisplayName();
    }
    
    public Address getRemoteAddress() {
        return remoteAddress;
    }
    
    public Address getLocalAddress() {
        return localAddress;
    }
    
    public int getState() {
        return state;
    }
    
    public void setState(int state) {
        this.state = state;
    }
    
    public String getServiceVersion() {
        return serviceVersion;
    }
    
    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }
    
    public void setOKInviteSent(boolean sent) {
        OKInviteSent = sent;
    }
    
    public boolean getOKInviteSent() {
        return OKInviteSent;
    }
    
    /**
     * Returns profile of the session.
     * 
     * @return <em>Document</em> with profile
     */
    public Document getFinalProfile() {
        return finalProfile;
    }
    
    /**
     * Sets profile of the session by parsing the given XML text. A <b>null</b> value clears the
     * profile.
     * 
     * @param profile XML text of the profile
     */
    void setFinalProfile(String profile) {
        // A non-null text is parsed into a new Document. If parsing fails with IOException or
        // SAXException, the error is printed and the previous profile is kept, so a failed call
        // does not clear it.
        if (profile == null)
            finalProfile = null;
        else {
            try {
                finalProfile = new ProfileManager().stringToDocument(profile);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (SAXException saxe) {
                saxe.printStackTrace();
            }
        }
    }
    
}
