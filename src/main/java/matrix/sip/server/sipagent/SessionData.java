/*
 * Holds the state of one SIP call: the local and remote addresses, the Call-ID header, the last
 * transaction, the dialog, an active flag, a negotiation state code and a service version. The
 * user, host and port getters read them from the addresses' URIs. ServerQNC.setInviteSessionData
 * builds a copy from only the five constructor values, so the copy's dialog, state, service
 * version and active flag start at their defaults.
 */
package matrix.sip.server.sipagent;

import javax.sip.Dialog;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;

/**
 * A class that stores state information about
 * a session.
 */
public class SessionData {
    private Address localAddress;
    private Address remoteAddress;
    private CallIdHeader callIdHeader;
    private Transaction lastTransaction;
    /**
     * Starts false in the constructor and changes only through setActive.
     */
    private boolean isSessionActive;
    private boolean isLocallyInitiated;
    private Dialog dialog;
    /**
     * Codes for the state field. Nothing here checks transitions, so setState accepts any int.
     */
    public static final int STARTING_NEGOTIATION = 0;
    public static final int ESTABLISHING_SESSION = 1;
    public static final int IDLE = 2;
    public static final int CHANGING_SERVICE = 3;
    public static final int STREAMING = 4;
    public static final int CHANGING_RESOURCE = 5;
    public static final int CHANGING_CLIENT_AFTER_STREAMING = 6;
    public static final int CHANGING_CLIENT_AFTER_IDLE_STEP_ONE = 7;
    public static final int CHANGING_CLIENT_AFTER_IDLE_STEP_TWO = 8;
    private int state = STARTING_NEGOTIATION;
    private String serviceVersion;

    public SessionData( Address localAddress,
						Address remoteAddress,
						CallIdHeader callIdHeader,
						Transaction lastTransaction,
						boolean isLocallyInitiated ) {
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		this.isSessionActive = false;
		this.lastTransaction = lastTransaction;
		this.callIdHeader = callIdHeader;
		this.isLocallyInitiated = isLocallyInitiated;
	}

	public String getRemoteUser() {
		// The cast throws ClassCastException when the remote URI is not a SipURI, and a null
		// remoteAddress gives NullPointerException.
		SipURI sipURI = (SipURI) remoteAddress.getURI();
		return sipURI.getUser();
	}

	public String getRemoteHost() {
		SipURI sipURI = (SipURI) remoteAddress.getURI();
		return sipURI.getHost();
	}

	public int getRemotePort() {
		SipURI sipURI = (SipURI) remoteAddress.getURI();
		// JAIN SIP returns -1 when the URI carries no port.
		return sipURI.getPort();
	}

	public String getCallId() {
		return callIdHeader.getCallId();
	}
	
	public CallIdHeader getCallIdHeader() {
		return callIdHeader;
	}

	public Transaction getLastTransaction() {
		return lastTransaction;
	}
	
	/**
	 * ServerQNC.establishDialog copies the invite's last transaction into the agent's session
	 * through this before sending its empty 200 OK.
	 */
	public void setLastTransaction( Transaction transaction ) {
		lastTransaction = transaction;
	}

	public boolean isSessionActive() {
		return isSessionActive;
	}

	public void setActive( boolean active ) {
		isSessionActive = active;
	}
	
	public boolean isLocallyInitiated() {
		return isLocallyInitiated;
	}

	public String getRemoteUserDisplayName() {
		return remoteAddress.getDisplayName();
	}
    
    public Dialog getDialog() {
		return dialog;
	}
    
	public void setDialog( Dialog dialog ) {
		this.dialog = dialog;
	}
    
    public String getLocalUser() {
        // ServerQNC.callIncoming passes this user part to getServiceProfiles as the service name,
        // which is cut at its first dot.
        SipURI sipURI = (SipURI) localAddress.getURI();
        return sipURI.getUser();
    }
    
    public String getLocalUserDisplayName() {
        return localAddress.getDisplayName();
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
    
    public void setState( int state ) {
        this.state = state;
    }
    
    public String getServiceVersion() {
        return serviceVersion;
    }
    
    public void setServiceVersion( String serviceVersion ) {
        this.serviceVersion = serviceVersion;
    }
}
