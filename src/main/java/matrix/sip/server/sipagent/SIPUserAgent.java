package matrix.sip.server.sipagent;

import gov.nist.javax.sip.Utils;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.Transaction;
import javax.sip.TransactionDoesNotExistException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AllowHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RAckHeader;
import javax.sip.header.RSeqHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.swing.JOptionPane;

import matrix.sip.server.sipinitiator.SipInitiator;

/**
 *<p>Title: SIP User Agent</p>
 *<p>Description: class that can be instantiated to listen on the network
 * and handle call requests. A limited set of call scenarios is supported.</p>
 *
 */

public class SIPUserAgent {

	/** 
	 * Name of the stack configuration file and the properties loaded from it,
	 * shared by all instances of the SIP User Agent
	*/
	private static String stackPropertiesFile = "configuration.properties";
	private static Properties stackProperties;

	/** 
	 * Records for every port from 5060 to 9999 whether it is
	 * used (true) or not used (false).
	*/
	private static Hashtable portUsage = null;

	/** This variable determines if the frame has to be packed or realized */
    boolean packFrame = false;

    Vector AuthorizationTokens = new Vector();

	/**
	 * Reference to the Sip Initiator that owns this user agent
	 */
	public SipInitiator si = null;
	
	/**
	 * A GUI that is notified of sent messages and status changes;
	 * null when running without a GUI
	 */
	SIPUserAgentGuiInterface gui;

	/**
	 * If the instance created is a client.
	 */
	boolean isClient;
	
	/**
	 * The SipProvider used to send the message
	 */
	private SipProvider sipProvider;

	/**
	 * The SipStack
	 */
	private SipStack sipStack;
	
	/**
	 * The Address Factory used to create addresses
	 */
	private AddressFactory addressFactory;

	/**
	 * The Header Factory used to create headers
	 */
	private HeaderFactory headerFactory;

	/**
	 * The Message Factory used to create messages
	 */
	private MessageFactory messageFactory;

    /** Used to access the server */
    SIPUserAgentServer sipUserAgentServer;

    /** Data of the current session */
    private SessionData sessionData;

	/**
	 * Parameters that will be sent in the body of a message
	 */
	private String sdpParameters;
	private String localUserName;
	private String localUserDisplayName;
	private boolean OKInviteSent = false;
	/** The port to listen on; 0 takes the configured one */
	private int portNumber;

    /**
	 * Constructs the SIP User Agent.
	 * Receives a SIPUserAgentGuiInterface if it runs inside an application
	 * (used to notify of events) or null otherwise.
	 */
	public SIPUserAgent( SipInitiator si,
						 SIPUserAgentGuiInterface gui,
						 int portNumber,
						 boolean isClient,
						 SIPUserAgentServer sipUserAgentServer
						 ) throws FileNotFoundException,
								  IOException,
								  NullPointerException {

		// The port table is static and is filled only by the first agent constructed. Later agents
		// share it, so ports taken by one agent are seen by getFreePort for all of them.
		if( portUsage == null ) {
			portUsage = new Hashtable();
			for( int i=5060; i<10000; i++ ) {
				portUsage.put( new Integer( i ), new Boolean( false ) );
			}
		}

		this.si = si;
		
		this.gui = gui;

		this.isClient = isClient;

		this.portNumber = portNumber;

        this.sipUserAgentServer = sipUserAgentServer;
		
		// stackProperties is static, so each new agent reloads the file and replaces the
		// properties used by every agent. The file name is resolved against the working directory,
		// and FileNotFoundException propagates if it is absent.
		stackProperties = new Properties();
		FileInputStream propertiesFile = new FileInputStream(stackPropertiesFile);
		stackProperties.load(propertiesFile);
		propertiesFile.close();
	}


	/**
	 * "Starts" the Sip User Agent and listens for requests.
	 * @throws SipException
	 * @throws ObjectInUseException
	 * @throws InvalidArgumentException
	 */
	public void start() throws SipException,
							   ObjectInUseException,
							   InvalidArgumentException {
		/**
		 * Create the address, header and message factories, then a SipStack
		 * from the loaded properties, a ListeningPoint on the configured port
		 * and transport and a SipProvider on it.
		 * Finally register the server as SIP Listener.
		 */
		SipFactory sipFactory = SipFactory.getInstance();
		// Selects the NIST JAIN SIP implementation for the factories and the stack created below.
		sipFactory.setPathName("gov.nist");
		addressFactory = sipFactory.createAddressFactory();
		headerFactory = sipFactory.createHeaderFactory();
		messageFactory = sipFactory.createMessageFactory();
				
		// Create SipStack object
		if( stackProperties != null ) {
			sipStack = sipFactory.createSipStack(stackProperties);
		} else {
			throw new SipException("Stack configuration not loaded or invalid!");
		}

		int port = 0;
		String transport = null;
		
		ListeningPoint listeningPoint = null;
		try {
			// Both PORT and TRANSPORT must be configured and PORT must not be 0. Otherwise no
			// listening point is created and start fails with a SipException.
			if( 
					( port = portNumber != 0 ? portNumber : Integer.valueOf( stackProperties.getProperty("matrix.sip.qnc.sipagent.PORT") ).intValue() ) != 0
					&&
					( transport=stackProperties.getProperty("matrix.sip.qnc.sipagent.TRANSPORT") ) != null
					) {
				// Create a ListeningPoints
				listeningPoint = sipStack.createListeningPoint( port, transport );

				// Create a new SIP provider with listening point.
				sipProvider = sipStack.createSipProvider(listeningPoint);
				// Record the port actually used as taken
				portTaken( listeningPoint.getPort() );
			} else {
				throw new SipException("Stack configuration not loaded or invalid!");
			}
		} catch( NullPointerException npe ) {
			throw new SipException("Couldn't get listening point!");
		} catch( ObjectInUseException oiue ) {
			// The port that could not be bound is still marked taken, so getFreePort will skip it
			// next time.
			portTaken( listeningPoint.getPort() );
			throw oiue;
		} catch( InvalidArgumentException iae ) {
			// The configured port is marked taken so that getFreePort will not offer it again.
			portTaken( port );
			throw iae;
		} catch( PeerUnavailableException pue ) {
			throw new SipException("Stack could not be initialized!");
		}
		System.out.println("SIP User Agent started @ port: " + port);

		try {
			// The listener is registered only after the provider exists. A second registration is
			// reported as a SipException.
			sipProvider.addSipListener( sipUserAgentServer );
		} catch( TooManyListenersException tmle ) {
			throw new SipException("Error registering SipListener - SipListener already registered!");
		}
	}
	
	/**
	 * Assigns the user's Address
	 * @param localUserName A String that represents the user ID
	 * @param localUserDisplayName A String that represents the user display name
	 */
	public boolean setUser( String localUserName,
							String localUserDisplayName ) {
		// The user can change only while no session exists, so the Contact sent in an ongoing call
		// keeps the same identity. Returns false if a session is open.
		if( sessionData == null ) {
	        this.localUserName = localUserName;
		    this.localUserDisplayName = localUserDisplayName;
			return true;
		}
		return false;
	}
	
	/**
	 * Places an outgoing Call
	 * @param sipURI A String that represents the callee's sipURI
	 * @param user A String that represents the caller's ID
	 * @param displayName A String that represents the caller's display name
	 * @param sdpParameters A String that represents the caller's 
	 *    						capabilities (SDP format)
	 */
    public void placeCall( String sipURI,
           				   String user,
           				   String displayName,
           				   String sdpParameters
           				 ) 	throws NullPointerException,
           				  	   InvalidArgumentException,
           				  	   ParseException,
           				  	   SipException,
           				  	   ClassCastException {

		// An agent created with isClient true places no calls; this returns without sending
		// anything.
		if( isClient ) return;

		try {
			/**
			 * Create a new From Header:
			 *  - A randomly-generated tag is mandatory for all headers except To 
			 *    in request messages - Uses NIST Utility to generate tag.
			 */
			SipURI fromSipURI = addressFactory.createSipURI( user, sipStack.getIPAddress() );
			fromSipURI.setPort( sipProvider.getListeningPoint().getPort() );
			Address fromAddress = addressFactory.createAddress( displayName, fromSipURI );
			FromHeader fromHeader = headerFactory.createFromHeader( fromAddress, Utils.generateTag() );

			// Create a new To Header
			SipURI toURI = ( SipURI )addressFactory.createURI( sipURI );
			Address toAddress = addressFactory.createAddress( toURI );
			// The To header has no tag; the remote side adds its own tag in its response.
			ToHeader toHeader = headerFactory.createToHeader( toAddress, null );

			URI requestURI = ( URI )toURI.clone();

			String transport = sipProvider.getListeningPoint().getTransport();

			/**
			 * Create a new Via Header
			 *  - NIST Utility has been used to generate a branch-id, which is mandatory for
			 *    the transaction stack
			 */
			ViaHeader viaHeader = headerFactory.createViaHeader(
							sipStack.getIPAddress(),
							sipProvider.getListeningPoint().getPort(),
							transport,
							Utils.generateBranchId()
							);

			// Create a new CallId header
			CallIdHeader callIdHeader = sipProvider.getNewCallId();

			// Create a new Cseq header
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader( 1, Request.INVITE );

			/**
			 * Create the Require Header <it's needed for PRACK Requests>
			 */
			RequireHeader requireHeader = headerFactory.createRequireHeader( "100rel" );

			/**
			 * Create the Allow Header <it's needed for UPDATE Requests>
			 */
			AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );

			// Create the request.
			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add( viaHeader );
			Request invite = messageFactory.createRequest(
							requestURI,
							Request.INVITE,
							callIdHeader,
							cSeqHeader,
							fromHeader,
							toHeader,
							viaHeaders,
							headerFactory.createMaxForwardsHeader(70)
							);

			// Content Length and Content Type Headers must be added if we have a body.
			if( sdpParameters != null ) {
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader( sdpParameters.length() );
	            ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				invite.setContentLength( contentLengthHeader );
				invite.setContent( sdpParameters, contentTypeHeader );
			} else if( this.sdpParameters != null ) {
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader( this.sdpParameters.length() );
	            ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				invite.setContentLength( contentLengthHeader );
				invite.setContent( this.sdpParameters, contentTypeHeader );
			}

			// The contact header is necessary for the INVITE request
			SipURI contactURI = addressFactory.createSipURI( user, sipStack.getIPAddress() );
			contactURI.setPort( sipProvider.getListeningPoint().getPort() );
			Address contactAddress = addressFactory.createAddress( displayName, contactURI );

			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			invite.addHeader(contactHeader);

			// Add the Require and Allow headers to the request
			invite.addHeader( requireHeader );
			invite.addHeader( allowHeader );

			// Create a new Client Transaction, set the request and send it
			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction( invite );

			/**
			 * Save the information about this session; the DiaLog will be 
			 * created when the request has been sent
			 */
			sessionData = new SessionData( fromAddress, toAddress, callIdHeader, clientTransaction, true );

			// Send the request
			clientTransaction.sendRequest();

			// Post on the GUI (if available)...
			if( gui != null ) {
				gui.postSentMessage( invite.toString() );
				gui.updateStatus( "Calling " + toURI.getUser() + " at " + toURI.getHost() );
			} else {
				System.out.println( "Sent message:" );
				System.out.println( "-------------------------------------" );
				System.out.println( invite.toString() );
				System.out.println( "-------------------------------------" );
			}
		} catch( NullPointerException npe ) {
			throw npe;
		} catch( InvalidArgumentException iae ) {
			throw iae;
		} catch( ParseException pe ) {
			throw pe;
		} catch( ClassCastException cce ) {
			throw cce;
		}
	}

	/**
	 * Sends a re-INVITE
	 * @param user A String that represents the caller's ID
	 * @param displayName A String that represents the caller's display name
	 * @param sdpParameters A String that represents the caller's 
	 *                      capabilities (SDP format)
	 */
    public void sendReInvite( String user,
              				  String displayName,
              				  String sdpParameters ) throws SipException {
		// Requires a session whose dialog has already been set.
		if( sessionData == null || sessionData.getDialog() == null ) {
			throw new SipException("A re-INVITE can be sent only after the dialog has been established!");
		}

		try {
			/*
			   FROM: pentru ca suntem "inauntru", trebuie sa refolosim detaliile
					  sesiunii originale
			   CALL-ID: ca si mai sus
			   CSEQ: pentru ca suntem "in cadrul" unei singure tranzactii, avem 
					 valoarea tot de la tranzactia initiala
			   VIA: pentru nodul locate care initiaza
			 */
			
			this.sipUserAgentServer.setFinalProfile(null);
			SipURI requestURI = (SipURI)sessionData.getRemoteAddress().getURI().clone();
		
			// The dialog sends the request on the listening point's transport.
			requestURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
	
			// Create a new To Header
			ToHeader toHeader =
				headerFactory.createToHeader(
				sessionData.getRemoteAddress(),
				sessionData.getDialog().getRemoteTag()
				);
	
			// Create a new From Header
			FromHeader fromHeader =
				headerFactory.createFromHeader(
				sessionData.getLocalAddress(),
				sessionData.getDialog().getLocalTag()
				);
	
			String transport = sipProvider.getListeningPoint().getTransport();
	
			/* Create a new Via Header:
			   - NIST Utility has been used to generate a branch-id, which is mandatory for
				 the transaction stack
			 */
			ViaHeader viaHeader =
				headerFactory.createViaHeader(
				sipStack.getIPAddress(),
				sipProvider.getListeningPoint().getPort(),
				transport,
				Utils.generateBranchId()
				);
	
			// Create a new CallId header
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();
	
			// Create a new Cseq header
			CSeqHeader cSeqHeader =
				headerFactory.createCSeqHeader(
				sessionData.getDialog().getLocalSequenceNumber(), Request.UPDATE
				);
	
			/**
			 * Create a Require header <it's needed for PRACK Requests>
			 */
			RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");
	
			// Create the request.
			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add(viaHeader);
			Request reInvite =
				messageFactory.createRequest(
				requestURI,
				Request.UPDATE,
				callIdHeader,
				cSeqHeader,
				fromHeader,
				toHeader,
				viaHeaders,
				headerFactory.createMaxForwardsHeader(70)
				);
	
			// Content Length and Content Type Headers must be added if we have a body.
			if (sdpParameters != null) {
				ContentLengthHeader contentLengthHeader =
					headerFactory.createContentLengthHeader(
					sdpParameters.length()
					);
				ContentTypeHeader contentTypeHeader =
					headerFactory.createContentTypeHeader(
					"application", "sdp"
					);
				reInvite.setContentLength(contentLengthHeader);
				reInvite.setContent(sdpParameters, contentTypeHeader);
			} else if (this.sdpParameters != null) {
				ContentLengthHeader contentLengthHeader =
					headerFactory.createContentLengthHeader(
					this.sdpParameters.length());
				ContentTypeHeader contentTypeHeader =
					headerFactory.createContentTypeHeader(
					"application", "sdp"
					);
				reInvite.setContentLength(contentLengthHeader);
				reInvite.setContent(this.sdpParameters, contentTypeHeader);
			}
	
			// The contact header is necessary for the request
			SipURI contactURI =
				addressFactory.createSipURI(user, sipStack.getIPAddress());
			contactURI.setTransportParam(transport);
			contactURI.setPort(sipProvider.getListeningPoint().getPort());
			Address contactAddress =
				addressFactory.createAddress(displayName, contactURI);
			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			reInvite.addHeader(contactHeader);
			reInvite.addHeader(requireHeader);
	
			/**
			 * Remove the Route Headers from the request and re-add them from
			 * the record-routes of the dialog's first request
			 */
			reInvite.removeHeader("Route");

			ListIterator recordRouteHeaders =
				sessionData.getDialog().getFirstTransaction().getRequest().getHeaders("Record-Route");
			if (recordRouteHeaders != null) {
				while (recordRouteHeaders.hasNext()) {
					RouteHeader routeHeader =
						headerFactory.createRouteHeader(
						((RecordRouteHeader)recordRouteHeaders.next()).getAddress()
						);
					reInvite.addHeader(routeHeader);
				}
			}

			// Create a new Client Transaction and send the request within the dialog
			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(reInvite);

			// The request is sent through the dialog rather than the bare transaction, so the
			// dialog's state governs it.
			sessionData.getDialog().sendRequest(clientTransaction);

			// Post on the GUI (if available)...
			if (gui != null) {
				gui.postSentMessage(reInvite.toString());
			} else {
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(reInvite.toString());
				System.out.println("-------------------------------------");
			}
		} catch (InvalidArgumentException iae) {
			// Header-construction failures are printed and then reported to the caller as a
			// SipException.
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
	}
	
	/**
	 * Answers an incoming Call
	 * @param sdpParameters A String that represents the caller's 
	 *    						capabilities (SDP format)
	 * @return A boolean value (true if method successful, false otherwise)
	 */
    public boolean answerCall( String sdpParameters )
                                                     throws TransactionDoesNotExistException,
                                                            ParseException,
                                                            SipException,
                                                            InvalidArgumentException {
		try {
			if( sessionData == null ) return false;

			// This cast holds only for a session started by an incoming request. For a locally
			// placed call the last transaction is a ClientTransaction, and a ClassCastException
			// propagates uncaught.
			ServerTransaction lastTransaction = (ServerTransaction) sessionData.getLastTransaction();
    		Request invite = lastTransaction.getRequest();
            ContentTypeHeader contentType = (ContentTypeHeader)invite.getHeader( ContentTypeHeader.NAME );
            byte[] bodyInBytes = invite.getRawContent();
            String body = bodyInBytes != null ? new String( bodyInBytes ) : null;
            RequireHeader requireHeader = (RequireHeader) invite.getHeader( RequireHeader.NAME );
			// A request without a Require header is answered with a final 200 OK. A request with
			// any Require header gets a 183 Session Progress instead, carrying that Require header
			// and an RSeq, so the caller must acknowledge it with PRACK. In both branches the body
			// is chosen in the same order: the sdpParameters argument, else the request's own
			// Content-Type and body when both are present, else the stored sdpParameters, else no
			// body.
			if( requireHeader == null ) {
				Response response;
				/**
				 * if sdpParameters given as parameter then creating response with sdp data based
				 * on them
				 */
				if ( sdpParameters != null ) {
					ContentTypeHeader responseCTypeHeader = headerFactory.createContentTypeHeader( "application", "sdp" );
					response = messageFactory.createResponse( Response.OK, invite, responseCTypeHeader, sdpParameters );
					/**
					 * response to a request must have a To header with a tag
					 */
					ToHeader responseToHeader = ( ToHeader )response.getHeader( ToHeader.NAME );
					responseToHeader.setTag( responseTag( lastTransaction ) );
					/**
					 * response to this request must have a Contact header specifying the address and 
					 * port this user prefers to be reached at
					 */
					SipURI responseContactURI = addressFactory.createSipURI( localUserName, sipStack.getIPAddress() );
					// The Contact advertises the listening point's transport and port.
					responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
					responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
					response.addHeader(responseContactHeader);
					
					/**
					 * Create the Allow Header in the response
					 */
					AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
					response.addHeader( allowHeader );
					
					lastTransaction.sendResponse( response );
				} else {
					/**
					 * otherwise echo the content type and body received in the request, if any
					 */
					if ( contentType != null && body != null ) {
						response = messageFactory.createResponse( Response.OK, invite, contentType, body );
						/**
						 * response to a request must have a To header with a tag
						 */
						ToHeader responseToHeader = (ToHeader) response.getHeader( ToHeader.NAME );
						responseToHeader.setTag( responseTag( lastTransaction ) );
						/**
						 * response to this request must have a Contact header specifying the address and 
						 * port this user prefers to be reached at
						 */
						SipURI responseContactURI = addressFactory.createSipURI( localUserName, sipStack.getIPAddress() );
						responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
						responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
						Address responseContactAddress = addressFactory.createAddress( localUserDisplayName, responseContactURI );
						ContactHeader responseContactHeader = headerFactory.createContactHeader( responseContactAddress );
						response.addHeader( responseContactHeader );
						
						/**
						 * Create the Allow Header in the response
						 */
						AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
						response.addHeader( allowHeader );
						
						lastTransaction.sendResponse( response );					
					} else {
						/**
						 * otherwise use the stored sdpParameters, if any
						 */
						if ( this.sdpParameters != null ) {
							ContentTypeHeader responseCTypeHeader = headerFactory.createContentTypeHeader( "application", "sdp" );
							response = messageFactory.createResponse( Response.OK, invite, responseCTypeHeader, this.sdpParameters );
							/**
							 * response to a request must have a To header with a tag
							 */
							ToHeader responseToHeader = (ToHeader) response.getHeader( ToHeader.NAME );
							responseToHeader.setTag( responseTag( lastTransaction ) );
							/**
							 * response to this request must have a Contact header specifying the address and 
							 * port this user prefers to be reached at
							 */
							SipURI responseContactURI = addressFactory.createSipURI( localUserName, sipStack.getIPAddress() );
							responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
							responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
							Address responseContactAddress = addressFactory.createAddress( localUserDisplayName, responseContactURI );
							ContactHeader responseContactHeader = headerFactory.createContactHeader( responseContactAddress );
							response.addHeader( responseContactHeader );
							
							/**
							 * Create the Allow Header in the response
							 */
							AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
							response.addHeader( allowHeader );
							
							lastTransaction.sendResponse( response );
						} else {
							response = messageFactory.createResponse( Response.OK, invite );
							/**
							 * response to a request must have a To header with a tag
							 */
							ToHeader responseToHeader = (ToHeader) response.getHeader( ToHeader.NAME );
							responseToHeader.setTag( responseTag( lastTransaction ) );
							/**
							 * response to this request must have a Contact header specifying the address and 
							 * port this user prefers to be reached at
							 */
							SipURI responseContactURI = addressFactory.createSipURI( localUserName, sipStack.getIPAddress() );
							responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
							responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
							Address responseContactAddress = addressFactory.createAddress( localUserDisplayName, responseContactURI );
							ContactHeader responseContactHeader = headerFactory.createContactHeader( responseContactAddress );
							response.addHeader( responseContactHeader );
							
							/**
							 * Create the Allow Header in the response
							 */
							AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
							response.addHeader( allowHeader );
							
							lastTransaction.sendResponse( response );
						}
					}				
				}
				
				// The dialog is stored only after the response has been sent, because sendResponse
				// is what puts the transaction's dialog into its early or confirmed state.
				// sendReInvite and sendPRACK refuse to run until this dialog is set.
				sessionData.setDialog( lastTransaction.getDialog() );

				if( response != null ) {
					if( gui != null ) {
						gui.postSentMessage( response.toString() );
					} else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println( response.toString() );
						System.out.println("-------------------------------------");
					}
				}				
			} else {
				Response response;
				/**
				 * if sdpParameters given as parameter then creating response with sdp data based
				 * on them
				 */
				if ( sdpParameters != null ) {
					ContentTypeHeader responseCTypeHeader = headerFactory.createContentTypeHeader( "application", "sdp" );
					response = messageFactory.createResponse( Response.SESSION_PROGRESS, invite, responseCTypeHeader, sdpParameters );
					/**
					 * response to a request must have a To header with a tag
					 */
					ToHeader responseToHeader = ( ToHeader )response.getHeader( ToHeader.NAME );
					responseToHeader.setTag( responseTag( lastTransaction ) );
					/**
					 * response to this request must have a Contact header specifying the address and 
					 * port this user prefers to be reached at
					 */
					SipURI responseContactURI = addressFactory.createSipURI( localUserName, sipStack.getIPAddress() );
					responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
					responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
					response.addHeader(responseContactHeader);
					
					/**
					 * echo the Require header of the request in the reliable provisional response
					 */
					response.addHeader( requireHeader );
					// Adding RSeq header; a dialog sending it reliably sets its own sequence number
					RSeqHeader rseqHeader = headerFactory.createRSeqHeader( 1 );
					response.addHeader( rseqHeader );
					
					/**
					 * Create the Allow Header in the response
					 */
					AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
					response.addHeader( allowHeader );
					
					sendProvisional( lastTransaction, response );
				} else {
					/**
					 * otherwise echo the content type and body received in the request, if any
					 */
					if ( contentType != null && body != null ) {
						response = messageFactory.createResponse( Response.SESSION_PROGRESS, invite, contentType, body );
						/**
						 * response to a request must have a To header with a tag
						 */
						ToHeader responseToHeader = (ToHeader) response.getHeader( ToHeader.NAME );
						responseToHeader.setTag( responseTag( lastTransaction ) );
						/**
						 * response to this request must have a Contact header specifying the address and 
						 * port this user prefers to be reached at
						 */
						SipURI responseContactURI = addressFactory.createSipURI( localUserName, sipStack.getIPAddress() );
						responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
						responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
						Address responseContactAddress = addressFactory.createAddress( localUserDisplayName, responseContactURI );
						ContactHeader responseContactHeader = headerFactory.createContactHeader( responseContactAddress );
						response.addHeader( responseContactHeader );
						
						/**
						 * echo the Require header of the request in the reliable provisional response
						 */
						response.addHeader( requireHeader );
						// Adding RSeq header; a dialog sending it reliably sets its own sequence number
						RSeqHeader rseqHeader = headerFactory.createRSeqHeader( 1 );
						response.addHeader( rseqHeader );
						
						/**
						 * Create the Allow Header in the response
						 */
						AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
						response.addHeader( allowHeader );
						
						sendProvisional( lastTransaction, response );					
					} else {
						/**
						 * otherwise use the stored sdpParameters, if any
						 */
						if ( this.sdpParameters != null ) {
							ContentTypeHeader responseCTypeHeader = headerFactory.createContentTypeHeader( "application", "sdp" );
							response = messageFactory.createResponse( Response.SESSION_PROGRESS, invite, responseCTypeHeader, this.sdpParameters );
							/**
							 * response to a request must have a To header with a tag
							 */
							ToHeader responseToHeader = (ToHeader) response.getHeader( ToHeader.NAME );
							responseToHeader.setTag( responseTag( lastTransaction ) );
							/**
							 * response to this request must have a Contact header specifying the address and 
							 * port this user prefers to be reached at
							 */
							SipURI responseContactURI = addressFactory.createSipURI( localUserName, sipStack.getIPAddress() );
							responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
							responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
							Address responseContactAddress = addressFactory.createAddress( localUserDisplayName, responseContactURI );
							ContactHeader responseContactHeader = headerFactory.createContactHeader( responseContactAddress );
							response.addHeader( responseContactHeader );
							
							/**
							 * echo the Require header of the request in the reliable provisional response
							 */
							response.addHeader( requireHeader );
							// Adding RSeq header; a dialog sending it reliably sets its own sequence number
							RSeqHeader rseqHeader = headerFactory.createRSeqHeader( 1 );
							response.addHeader( rseqHeader );
							
							/**
							 * Create the Allow Header in the response
							 */
							AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
							response.addHeader( allowHeader );
							
							sendProvisional( lastTransaction, response );
						} else {
							response = messageFactory.createResponse( Response.SESSION_PROGRESS, invite );
							/**
							 * response to a request must have a To header with a tag
							 */
							ToHeader responseToHeader = (ToHeader) response.getHeader( ToHeader.NAME );
							responseToHeader.setTag( responseTag( lastTransaction ) );
							/**
							 * response to this request must have a Contact header specifying the address and 
							 * port this user prefers to be reached at
							 */
							SipURI responseContactURI = addressFactory.createSipURI( localUserName, sipStack.getIPAddress() );
							responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
							responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
							Address responseContactAddress = addressFactory.createAddress( localUserDisplayName, responseContactURI );
							ContactHeader responseContactHeader = headerFactory.createContactHeader( responseContactAddress );
							response.addHeader( responseContactHeader );
							
							/**
							 * echo the Require header of the request in the reliable provisional response
							 */
							response.addHeader( requireHeader );
							// Adding RSeq header; a dialog sending it reliably sets its own sequence number
							RSeqHeader rseqHeader = headerFactory.createRSeqHeader( 1 );
							response.addHeader( rseqHeader );
							
							/**
							 * Create the Allow Header in the response
							 */
							AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
							response.addHeader( allowHeader );
							
							sendProvisional( lastTransaction, response );
						}
					}				
				}
				
				sessionData.setDialog( lastTransaction.getDialog() );

				if( response != null ) {
					if( gui != null ) {
						gui.postSentMessage( response.toString() );
					} else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println( response.toString() );
						System.out.println("-------------------------------------");
					}
				}				
			}
			return true;		
		} catch( TransactionDoesNotExistException tdne ) {
			if( gui != null ) {
				throw tdne;
			}
			System.out.println("Couldn't determine the invite request from the transactionId (or the corresponding response)!");
			tdne.printStackTrace();
			return false;
		} catch( ParseException pe ) {
			if( gui != null ) {
				throw pe;
			}
			pe.printStackTrace();
			return false;
		} catch( SipException se ) {
			se.printStackTrace();
			if( gui != null ) {
				throw se;
			}
			return false;
		}

    }

	/**
	 * Terminates an established Call, or declines an incoming one that has
	 * not yet been established.
	 * Returns false if there is no current session.
	 * @return A boolean value (true if method successful, false otherwise)
	 */
    public boolean hangupCall() throws SipException,
                                       ParseException,
                                       InvalidArgumentException,
                                       ClassCastException {
		try {
			if( sessionData == null ) return false;

        	// An established call is ended with a BYE. An unestablished incoming call is declined,
        	// and an unestablished outgoing call is left to cancelCall.
        	if ( sessionData.isSessionActive() ) {
				// the call is already established
				URI requestURI = sessionData.getRemoteAddress().getURI();
	
				// Create a new To Header
				ToHeader toHeader =
					headerFactory.createToHeader(
					sessionData.getRemoteAddress(),
					sessionData.getDialog().getRemoteTag()
					);
	
				// Create a new From Header
				FromHeader fromHeader =
					headerFactory.createFromHeader(
					sessionData.getLocalAddress(),
					sessionData.getDialog().getLocalTag()
					);
		
				String transport = sipProvider.getListeningPoint().getTransport();
	
				/* Create a new Via Header:
				   - NIST Utility has been used to generate a branch-id, which is mandatory for
					 the transaction stack
				 */
				ViaHeader viaHeader =
					headerFactory.createViaHeader(
					sipStack.getIPAddress(),
					sipProvider.getListeningPoint().getPort(),
					transport,
					Utils.generateBranchId()
					);
	
				// Create a new CallId header
				CallIdHeader callIdHeader = sessionData.getCallIdHeader();
	
				// Create a new Cseq header
				CSeqHeader cSeqHeader =
					headerFactory.createCSeqHeader(
					sessionData.getDialog().getLocalSequenceNumber() + 1, Request.BYE
					);
	
				// Create the request.
				ArrayList viaHeaders = new ArrayList();
				viaHeaders.add( viaHeader );
				Request bye =
					messageFactory.createRequest(
					requestURI,
					Request.BYE,
					callIdHeader,
					cSeqHeader,
					fromHeader,
					toHeader,
					viaHeaders,
					headerFactory.createMaxForwardsHeader(70)
					);
	
				// The BYE request has no body
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(0);
				bye.setContentLength(contentLengthHeader);

				// Create a new Client Transaction, set the request and send it
				ClientTransaction byeTransaction = sipProvider.getNewClientTransaction( bye );
				// The BYE goes out on a new client transaction through the dialog.
				sessionData.getDialog().sendRequest( byeTransaction );
	
				// Post on the GUI (if available)...
				if( gui != null ) {
					gui.postSentMessage( byeTransaction.getRequest().toString() );
				} else {
					System.out.println("Sent message:");
					System.out.println("-------------------------------------");
					System.out.println( byeTransaction.getRequest().toString() );
					System.out.println("-------------------------------------");
				}
				String remoteUserName = sessionData.getRemoteUserDisplayName();
				if( remoteUserName == null ) {
					remoteUserName = sessionData.getRemoteUser();
				}
				if (gui != null) {
					gui.updateStatus("Session to " + remoteUserName + " at " + sessionData.getRemoteAddress() + " terminated");
					// The session is cleared as soon as the BYE is sent, without waiting for its
					// response.
					sessionData = null;
					return true;
				}
				System.out.println("-------------------------------------");
				System.out.println("Session to " + remoteUserName + " at " + sessionData.getRemoteAddress() + " terminated");
				System.out.println("-------------------------------------");
				sessionData = null;
				return true;
	    	} else {
				// the call was not yet established
				if ( sessionData.isLocallyInitiated() ) return false;
	
				/**
	             * Synchronized on sipUserAgentServer so that sessionData is not
	             * changed concurrently while the call is being declined
	             */
	            synchronized( this.sipUserAgentServer ) {
					// The session is checked again under the lock because another thread may have
					// cleared it after the first check.
					if( sessionData == null ) return false;
					
		            ServerTransaction serverTransaction = (ServerTransaction) sessionData.getLastTransaction();
		            Request request = serverTransaction.getRequest();
		            // The pending incoming request is rejected with 603 Decline.
		            Response decline = messageFactory.createResponse( Response.DECLINE, request );
		            
		            serverTransaction.sendResponse( decline );
					String remoteUserName = sessionData.getRemoteUserDisplayName();
					if( remoteUserName == null ) {
						remoteUserName = sessionData.getRemoteUser();
					}
		            if( gui != null ) {
		                gui.postSentMessage( decline.toString() );
		                gui.updateStatus("Call from " + remoteUserName + " at " + sessionData.getRemoteAddress() + " has been rejected");
		            } else {
		            	System.out.println("Sent message:");
		            	System.out.println("-------------------------------------");
			      		System.out.println( decline.toString() );
			      		System.out.println("-------------------------------------");
			      		System.out.println("-------------------------------------");
		                System.out.println("Call from " + remoteUserName + " at " + sessionData.getRemoteAddress() + " has been rejected");
			      		System.out.println("-------------------------------------");
	            	}
				
		            sessionData = null;
		            return true;
	            }
	    	}
		}  catch( NullPointerException npe ) {
			npe.printStackTrace();
			System.out.println( npe.getMessage() );
		} catch( ParseException pe ) {
			if( gui != null ) {
				throw pe;
			}
			System.out.println("Error creating message! Session not terminated!");
			pe.printStackTrace();
		} catch( InvalidArgumentException iae ) {
			if( gui != null ) {
				throw iae;
			}
			System.out.println("Error creating message! Session not terminated!");
			iae.printStackTrace();
		} catch( SipException se ) {
			if( gui != null ) {
				throw se;
			}
			System.out.println("Could not send message! Session not terminated!");
			se.printStackTrace();
		} catch( ClassCastException cce ) {
			if( gui != null ) {
				throw cce;
			}
			System.out.println("Could not send message! Session not terminated!");
			cce.printStackTrace();
		}
		return false;
	}

	/**
	 * Cancels a pending outgoing Call
	 * @return A boolean value (true if method successful, false otherwise)
	 */
    public boolean cancelCall() throws SipException, ClassCastException {
		/**
         * Synchronized on sipUserAgentServer so that sessionData is not
         * changed concurrently while the call is being cancelled
         */
        synchronized( this.sipUserAgentServer ) {
            if (sessionData == null) return false;

	    	// Only a pending, locally initiated call can be cancelled; an established or incoming
	    	// session returns false.
	    	if ( sessionData.isSessionActive() ) return false;
	
	    	if ( ! sessionData.isLocallyInitiated() ) return false;
				
            try {
				String remoteUserName = sessionData.getRemoteUserDisplayName();
				if( remoteUserName == null ) {
					remoteUserName = sessionData.getRemoteUser();
				}

	            // The call was not yet established: send a CANCEL message
	            ClientTransaction inviteTransaction = (ClientTransaction) sessionData.getLastTransaction();
	
	            // Create and send a CANCEL message
	            Request cancel = inviteTransaction.createCancel();
	            ClientTransaction cancelTransaction = sipProvider.getNewClientTransaction( cancel );
	            cancelTransaction.sendRequest();
	
	            // Post on the GUI (if available)...
	            if( gui != null ) {
	                gui.postSentMessage( cancel.toString() );
	                gui.updateStatus( "Cancelling call to " + remoteUserName + " at " + sessionData.getRemoteAddress() );
	            } else {
	            	System.out.println("Sent message:");
	            	System.out.println("-------------------------------------");
		      		System.out.println( cancel.toString() );
		      		System.out.println("-------------------------------------");
		      		System.out.println("-------------------------------------");
		      		System.out.println("Cancelling call to " + remoteUserName + " at " + sessionData.getRemoteAddress() );
		      		System.out.println("-------------------------------------");
	            }
				return true;
	        } catch( ClassCastException cce ) {
				if( gui != null ) {
					throw cce;
				}
				System.out.println("Could not send message! Session not canceled!");
				cce.printStackTrace();
			} catch( SipException se ) {
				if( gui != null ) {
					throw se;
				}
				System.out.println("Could not send message! Session not canceled!");
				se.printStackTrace();
			}
		}
        // Reached after a failure that was caught without a GUI present; the session is kept.
        return false;
	}

	/**
	 * Returns the To tag for a response in the transaction's dialog: the dialog's local tag once
	 * it has one, else a fresh tag
	 */
	private static String responseTag( Transaction transaction ) {
		Dialog dialog = transaction.getDialog();
		if( dialog != null && dialog.getLocalTag() != null ) {
			return dialog.getLocalTag();
		}
		return Utils.generateTag();
	}

	/**
	 * Sends a provisional response: reliably through the dialog when it answers an INVITE, the
	 * only request that takes reliable provisional responses, else through the transaction.
	 */
	private static void sendProvisional( ServerTransaction transaction, Response response )
			throws SipException, InvalidArgumentException {
		if( transaction.getRequest().getMethod().equals( Request.INVITE ) ) {
			transaction.getDialog().sendReliableProvisionalResponse( response );
		} else {
			transaction.sendResponse( response );
		}
	}

	/**
	 * Gets the SIP Provider.
	 * @return A SipProvider object encapsulating the SipProvider
	 */
    protected SipProvider getSipProvider() {
        return this.sipProvider;
    }

	/**
	 * Gets the Address Factory.
	 * @return An AddressFactory object encapsulating the AddressFactory
	 */
	protected AddressFactory getAddressFactory() {
		return this.addressFactory;
	}

	/**
	 * Gets the Message Factory.
	 * @return A MessageFactory object encapsulating the MessageFactory
	 */
	protected MessageFactory getMessageFactory() {
		return this.messageFactory;
	}

	/**
	 * Gets the HeaderFactory.
	 * @return A HeaderFactory object encapsulating the HeaderFactory
	 */
	protected HeaderFactory getHeaderFactory() {
		return this.headerFactory;
	}

    /**
	 * Sets the call parameters.
	 * @param sessionData The call parameters (as a SessionData object)
	 */
	public void setSessionData( SessionData sessionData ) {
        this.sessionData = sessionData;
    }

    /**
	 * Gets the current call parameters.
	 * @return The call parameters (as a SessionData object)
	 */
    public SessionData getSessionData() {
	    return this.sessionData;
	}

	/**
   	 * Specifies the message body for all outgoing requests and responses 
	 */
	public void setSdpParameters(String sdpParameters) {
		// The body is passed on to the server first and then stored here. The stored value is the
		// fallback body for INVITE, UPDATE, PRACK and answers when no body is given.
		if ( sipUserAgentServer != null ) {
			sipUserAgentServer.setSdpParameters(sdpParameters);
		}
		this.sdpParameters = sdpParameters;
	}

	/**
	 * Gets the body of all outgoing requests and responses 
	 */
	public String getSdpParameters() {
		return this.sdpParameters;
	}

	/**
	 * Returns the first port not marked as taken, 0 if all are taken,
	 * or 5060 if the port table has not been created yet.
	*/
	public static synchronized int getFreePort() {
		// The table holds every port from 5060 to 9999, 4940 entries in all, so the lookup below
		// never returns null. The result is 5060 before any agent has been constructed and 0 once
		// all 4940 ports are taken.
		if( portUsage != null ) {
			for( int i=5060; i<10000; i++ ) {
				Integer number = new Integer( i );
				Boolean occupied = (Boolean)portUsage.get( number );
				if( ! occupied.booleanValue() ) return i;
			}
			return 0;
		} else {
			return 5060;
		}
	}

	public String getStackProperty( String propertyName ) {
		return stackProperties.getProperty( propertyName );
	}

	/**
	 * Marks a port as taken in the shared table. Ports are only ever set to taken in this class,
	 * never released, so a port stays unavailable to getFreePort for the life of the JVM. A port
	 * outside 5060..9999 is added to the table but is never returned by getFreePort.
	 */
	private static synchronized void portTaken( int port ) {
		Integer portNumber = new Integer( port );
		portUsage.put( portNumber, new Boolean(true) );
	}

	/**
	 * Displays an error message to the user and terminates the application.
	 */
	public void exit( Component parentComponent, String errorMessage, String errorTitle ) {
		JOptionPane.showMessageDialog(
				parentComponent,
				errorMessage,
				errorTitle,
				JOptionPane.ERROR_MESSAGE
				);
		// Ends the JVM with exit status 501 once the dialog is dismissed.
		System.exit( 501 );
	}

    protected void finalize() {
    }

	/**
	 * Sends a PRACK acknowledging the reliable provisional response in responseEvent. Requires a
	 * session whose dialog has already been set.
	 */
	public void sendPRACK(String finalSDP, ResponseEvent responseEvent) throws SipException {
		Response response = responseEvent.getResponse();
		if ( sessionData == null ) {
			throw new SipException("PRACK can only be sent after an initial request!");
		}
		if ( sessionData.getDialog() == null ) {
			throw new SipException("PRACK can only be sent after a reliable provisional response has been received!");
		}
		try {
			// Create a new URI for the request line
			SipURI requestURI = (SipURI) sessionData.getRemoteAddress().getURI().clone();
			requestURI.setTransportParam("TCP");

			// Create a new To Header
			ToHeader toHeader =
				headerFactory.createToHeader(
					sessionData.getRemoteAddress(),
					sessionData.getDialog().getRemoteTag()
				);

			// Create a new From Header
			FromHeader fromHeader =
				headerFactory.createFromHeader(
					sessionData.getLocalAddress(),
					sessionData.getDialog().getLocalTag()
				);
			
			String transport = sipProvider.getListeningPoint().getTransport();
			/**
			 * Create a new Via Header
			 *  - NIST Utility has been used to generate a branch-id, which is mandatory for
			 *    the transaction stack
			 */
			ViaHeader viaHeader = headerFactory.createViaHeader(
										sipStack.getIPAddress(),
										sipProvider.getListeningPoint().getPort(),
										transport,
										Utils.generateBranchId()
									  );
			
			// Create a new CallId header
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();

			// Create a new Cseq header
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(
										sessionData.getDialog().getLocalSequenceNumber() + 1,
										"PRACK"
									  );
			// The CSeq above is the dialog's local number plus one, and the dialog counter is then
			// raised to match, so the next in-dialog request goes out with a higher number. For
			// example, a local number of 1 gives PRACK CSeq 2 and leaves the dialog at 2.
			sessionData.getDialog().incrementLocalSequenceNumber();
			
			/**
			 * Create the RAck Header from the CSeq and RSeq of the provisional response
			 */
			CSeqHeader responseCSeqHeader = ( CSeqHeader )response.getHeader( CSeqHeader.NAME );
			String method = responseCSeqHeader.getMethod();
			int Sequence = responseCSeqHeader.getSequenceNumber();
			RSeqHeader rseqHeader = ( RSeqHeader )response.getHeader( "RSeq" );
			int RSequence = rseqHeader.getSequenceNumber();
			RAckHeader rackHeader = headerFactory.createRAckHeader( RSequence, Sequence, method );

			// Create the request.
			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add( viaHeader );
			Request prack = messageFactory.createRequest(
								requestURI,
								"PRACK",
								callIdHeader,
								cSeqHeader,
								fromHeader,
								toHeader,
								viaHeaders,
								headerFactory.createMaxForwardsHeader(70) 
							);

			// Content Length and Content Type Headers must be added if we have a body.
			ContentLengthHeader contentLengthHeader = null;
			ContentTypeHeader contentTypeHeader = null;
			if ( finalSDP != null ) {
				contentLengthHeader = headerFactory.createContentLengthHeader( finalSDP.length() );
				prack.setContentLength( contentLengthHeader );
				// An empty finalSDP still sets Content-Length 0 but adds no Content-Type and no
				// body. A null finalSDP falls back to the stored sdpParameters, and with neither
				// there is no body at all.
				if( finalSDP.length() != 0 ) {
					contentTypeHeader = headerFactory.createContentTypeHeader( "application", "sdp" );	
					prack.setContent( finalSDP, contentTypeHeader );
				}
			} else {
				if ( sdpParameters != null ) {
					contentLengthHeader = headerFactory.createContentLengthHeader( sdpParameters.length() );
					contentTypeHeader = headerFactory.createContentTypeHeader( "application", "sdp" );
					prack.setContentLength( contentLengthHeader );
					prack.setContent( sdpParameters, contentTypeHeader );
				}
			}

			/**
			 * add the RACK header to the PRACK request
			 */
			prack.addHeader( rackHeader );

			/**
			 * Add the Content Length header to the PRACK Request
			 */
			if ( contentLengthHeader != null ) {
				prack.setContentLength( contentLengthHeader );
			} else {
				contentLengthHeader = headerFactory.createContentLengthHeader( 0 );
				prack.setContentLength( contentLengthHeader );
			}
			prack.addHeader( contentLengthHeader );

			/**
			 * Remove the Route Headers from the PRACK Request and re-add them from
			 * the record-routes and routes of the dialog's first request
			 */
			prack.removeHeader( "Route" );
			Request firstRequest = sessionData.getDialog().getFirstTransaction().getRequest();
			ListIterator recordRouteHeaders = firstRequest.getHeaders( "Record-Route" );
			ListIterator routeHeaders = firstRequest.getHeaders( "Route" );
			if ( recordRouteHeaders != null ) {
				while (recordRouteHeaders.hasNext()) {
					RouteHeader routeHeader = headerFactory.createRouteHeader(
										( ( RecordRouteHeader )recordRouteHeaders.next() ).getAddress() );
					prack.addHeader(routeHeader);
				}
			}
			if (routeHeaders != null) {
				while (routeHeaders.hasNext()) {
					RouteHeader routeHeader = headerFactory.createRouteHeader(
										( ( RouteHeader )routeHeaders.next() ).getAddress() );
					prack.addHeader(routeHeader);
				}
			}
			
			// Create a new Client Transaction, set the request and send it
			ClientTransaction prackTransaction = sipProvider.getNewClientTransaction( prack );
			
			// Send the request
			prackTransaction.sendRequest();
			// Post on the GUI (if available)...
			if( gui != null ) {
				gui.postSentMessage( prack.toString() );
			} else {
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println( prack.toString() );
				System.out.println("-------------------------------------");
			}
		} catch( InvalidArgumentException iae ) {
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch( ParseException pe ) {
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
	}
	
	/**
	 * Sends an UPDATE in the current dialog. sessionData and its dialog must already be set;
	 * otherwise a NullPointerException propagates. Unlike PRACK, an empty finalSDP still adds a
	 * Content-Type for sdp.
	 */
	public void sendUpdate(String finalSDP, ResponseEvent responseEvent) throws SipException {
		try {
			// Create a new URI for the request line
			SipURI requestURI = ( SipURI )sessionData.getRemoteAddress().getURI().clone();
			requestURI.setTransportParam( "TCP" );

			// Create a new To Header
			ToHeader toHeader = headerFactory.createToHeader(
										sessionData.getRemoteAddress(),
										sessionData.getDialog().getRemoteTag()
										);

			// Create a new From Header
			FromHeader fromHeader = headerFactory.createFromHeader(
										sessionData.getLocalAddress(),
										sessionData.getDialog().getLocalTag()
										);

			String transport = sipProvider.getListeningPoint().getTransport();

			/**
			 * Create a new Via Header
			 *  - NIST Utility has been used to generate a branch-id, which is mandatory for
			 *    the transaction stack
			 */
			ViaHeader viaHeader = headerFactory.createViaHeader(
										sipStack.getIPAddress(),
										sipProvider.getListeningPoint().getPort(),
										transport,
										Utils.generateBranchId()
									);

			// Create a new CallId header
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();

			// Create a new Cseq header
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(
										sessionData.getDialog().getLocalSequenceNumber() + 1,
										"UPDATE"
								);
			// The CSeq is the dialog's local number plus one, and the counter is then raised so
			// the UPDATE's number is not used again. For example, a local number of 2 gives UPDATE
			// CSeq 3 and leaves the dialog at 3.
			sessionData.getDialog().incrementLocalSequenceNumber();

			// Create the request.
			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add( viaHeader );
			Request update = messageFactory.createRequest(
								requestURI,
								"UPDATE",
								callIdHeader,
								cSeqHeader,
								fromHeader,
								toHeader,
								viaHeaders,
								headerFactory.createMaxForwardsHeader( 70 )
								);

			// Content Length and Content Type Headers must be added if we have a body.
			ContentLengthHeader contentLengthHeader = null;
			ContentTypeHeader contentTypeHeader = null;
			if (finalSDP != null) {
				contentLengthHeader = headerFactory.createContentLengthHeader( finalSDP.length() );
				contentTypeHeader = headerFactory.createContentTypeHeader( "application", "sdp" );
				update.setContentLength( contentLengthHeader );
				update.setContent( finalSDP, contentTypeHeader );
			} else {
				if ( sdpParameters != null ) {
					contentLengthHeader = headerFactory.createContentLengthHeader( sdpParameters.length() );
					contentTypeHeader = headerFactory.createContentTypeHeader( "application", "sdp" );
					update.setContentLength( contentLengthHeader );
					update.setContent( sdpParameters, contentTypeHeader );
				}
			}

			/**
			 * Add the Content Length header to the UPDATE Request
			 */
			if (contentLengthHeader != null) {
				update.setContentLength( contentLengthHeader );
			} else {
				contentLengthHeader = headerFactory.createContentLengthHeader( 0 );
				update.setContentLength( contentLengthHeader );
			}
			update.addHeader( contentLengthHeader );

			/**
			 * Remove the Route Headers from the UPDATE Request and re-add them from
			 * the record-routes and routes of the dialog's first request.
			 */
			update.removeHeader( "Route" );
			Request firstRequest = sessionData.getDialog().getFirstTransaction().getRequest();
			ListIterator recordRouteHeaders = firstRequest.getHeaders( "Record-Route" );
			ListIterator routeHeaders = firstRequest.getHeaders( "Route" );
			if ( recordRouteHeaders != null ) {
				while ( recordRouteHeaders.hasNext() ) {
					RouteHeader routeHeader = headerFactory.createRouteHeader(
										( ( RecordRouteHeader )recordRouteHeaders.next() ).getAddress() );
					update.addHeader( routeHeader );
				}
			}
			if (routeHeaders != null) {
				while (routeHeaders.hasNext()) {
					RouteHeader routeHeader = headerFactory.createRouteHeader(
										( ( RouteHeader )routeHeaders.next() ).getAddress() );
					update.addHeader( routeHeader );
				}
			}

			// Create a new Client Transaction, set the request and send it
			ClientTransaction updateTransaction = sipProvider.getNewClientTransaction(update);
			
			// Send the request
			updateTransaction.sendRequest();
			// Post on the GUI (if available)...
			if( gui != null ) {
				gui.postSentMessage( update.toString() );
			} else {
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println( update.toString() );
				System.out.println("-------------------------------------");
			}
		} catch( InvalidArgumentException iae ) {
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		} catch( ParseException pe ) {
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
	}

	/**
	 * Answers the session's pending server transaction with a 200 OK that has no body, then stores
	 * the resulting dialog. Returns false when there is no session, or when a failure is caught
	 * without a GUI present.
	 */
	public boolean sendEmpty200OK() throws TransactionDoesNotExistException,
            ParseException,
            SipException {
	  /**
       * Synchronized on sipUserAgentServer so that sessionData is not
       * changed concurrently while the response is being sent
       */
 	  synchronized( this.sipUserAgentServer ) {
	      try {
				if( sessionData == null ) return false;
	
				ServerTransaction lastTransaction = (ServerTransaction) sessionData.getLastTransaction();
	    		Request request = lastTransaction.getRequest();
	    		Response response = messageFactory.createResponse(
										Response.OK,
										request
										);
	
				/**
				 * response to a request must have a To header with a tag
				 */
				ToHeader responseToHeader = (ToHeader) response.getHeader( ToHeader.NAME );
				// The To tag is the dialog's local tag, generated only while the dialog has none.
				responseToHeader.setTag( responseTag( lastTransaction ) );
	
				/**
				 * response to this request must have a Contact header specifying the address and 
				 * port this user prefers to be reached at
				 */
				SipURI responseContactURI = addressFactory.createSipURI(
										localUserName,
										sipStack.getIPAddress()
										);
				responseContactURI.setTransportParam( sipProvider.getListeningPoint().getTransport() );
				responseContactURI.setPort( sipProvider.getListeningPoint().getPort() );
				Address responseContactAddress = addressFactory.createAddress(
										localUserDisplayName,
										responseContactURI
										);
				ContactHeader responseContactHeader = headerFactory.createContactHeader(
										responseContactAddress
										);
				response.addHeader(responseContactHeader);
	
	
				/**
				 * Create the Allow Header
				 */
				AllowHeader allowHeader = headerFactory.createAllowHeader( "UPDATE" );
				response.addHeader( allowHeader );
	
				lastTransaction.sendResponse( response );
	
				sessionData.setDialog( lastTransaction.getDialog() );
	
				if ( (response) != null) {
					if ( gui != null ) {
						gui.postSentMessage( response.toString() );
					} else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println( response.toString() );
						System.out.println("-------------------------------------");
					}
				}
				return true;
	      } catch( TransactionDoesNotExistException tdne ) {
				if( gui != null ) {
					throw tdne;
				}
				System.out.println("Couldn't determine the request from the transactionId (or the corresponding response)!");
				tdne.printStackTrace();
				return false;
			} catch( ParseException pe ) {
				if( gui != null ) {
					throw pe;
				}
				pe.printStackTrace();
				return false;
			} catch( SipException se ) {
				se.printStackTrace();
				if( gui != null ) {
					throw se;
				}
			} catch( InvalidArgumentException iae ) {
				iae.printStackTrace();
			}
			return false;
	  }
	}

    public SIPUserAgentServer getSipUserAgentServer() {
	    return this.sipUserAgentServer;
	}

	/**
	 * Only stored and read here; nothing in this class sets or checks it on its own.
	 */
	public void setOKInviteSent( boolean toSet ) {
		this.OKInviteSent = toSet;
	}

	public boolean getOKInviteSent() {
		return this.OKInviteSent;
	}
    
}
