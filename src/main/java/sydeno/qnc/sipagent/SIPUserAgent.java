package sydeno.qnc.sipagent;

import gov.nist.javax.sip.Utils;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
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
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.swing.JOptionPane;

import sydeno.qnc.sipinitiator.SipInitiator;

/**
 * Each instance owns one JAIN SIP stack and provider. Outgoing INVITE, UPDATE, PRACK and responses
 * are built here, while incoming events go to the SIPUserAgentServer registered in start().
 * Sessions are looked up in SessionMapping by Call-ID. Every sent message is passed to gui when
 * one is set, and printed to standard output otherwise.
 */
public class SIPUserAgent
{
	// Name of the stack configuration file
	private static String stackPropertiesFile = "configuration.properties";

	/**
	 * Static, so every constructor reloads it. All instances then read the file as loaded by the
	 * most recently constructed agent.
	 */
	private static Properties stackProperties;
	/**
	 * Shared by every instance and touched only through the static synchronized methods. It maps
	 * each port from 5060 to 9999 to whether a listening point has claimed it. It stays null until
	 * the first constructor runs.
	 */
	private static Hashtable portUsage = null;

	boolean packFrame = false;

	public SipInitiator si;

	SIPUserAgentGuiInterface gui;
	boolean isClient;

	private SipProvider sipProvider;
	private SipStack sipStack;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private Iterator listeningPoints;
	SIPUserAgentServer sipUserAgentServer;
	private SessionMapping sessionDataMapping;
	private String sdpParameters;
	private String localUserName;
	private String localUserDisplayName;
	// The port to listen on; 0 takes the configured one
	private int portNumber;

	Vector AuthorizationTokens = new Vector();

	/**
	 * Throws FileNotFoundException when configuration.properties is not in the working directory.
	 * Only the first constructor builds the port table.
	 */
	public SIPUserAgent(SipInitiator si, SIPUserAgentGuiInterface gui, int portNumber,
			boolean isClient, SIPUserAgentServer sipUserAgentServer)
					throws FileNotFoundException, IOException, NullPointerException
					{
		//If the local port usage table has not been allocated yet, allocate it once
		if (portUsage == null)
		{
			//new port usage table
			portUsage = new Hashtable ();

			//filling the table with ports 5060..9999
			for (int i = 5060; i<10000; i++)
			{
				// Fills 4940 entries, all marked free.
				portUsage.put (new Integer(i), new Boolean (false));
			}
		}

		this.si = si;
		this.gui = gui;
		this.isClient = isClient;
		this.portNumber = portNumber;
		this.sipUserAgentServer = sipUserAgentServer;
		sessionDataMapping = new SessionMapping ();

		// Load data from the stack configuration file
		stackProperties = new Properties();
		FileInputStream propertiesFile = new FileInputStream(stackPropertiesFile);
		stackProperties.load(propertiesFile);
		propertiesFile.close();
					}


	/*  
     * Starts the SIP Stack and 
     * registers the user agent server as SipListener for the stack
	 */
	public void start()
			throws SipException, ObjectInUseException, InvalidArgumentException
			{
		SipFactory sipFactory = SipFactory.getInstance();
		// Selects the NIST implementation classes. It must be set before any of the factories or
		// the stack are created.
		sipFactory.setPathName("gov.nist");

		addressFactory = sipFactory.createAddressFactory();
		headerFactory = sipFactory.createHeaderFactory();
		messageFactory = sipFactory.createMessageFactory();

		if (stackProperties != null)
		{
			sipStack = sipFactory.createSipStack(stackProperties);

			ListeningPoint listeningPoint = null;
			int port = 0;
			String transport = null;
			try
			{
				// Try to open a ListeningPoint on the port and transport defined in the configuration file
				port = portNumber != 0 ? portNumber : Integer.valueOf(stackProperties.getProperty("sydeno.qnc.sipagent.PORT")).intValue();
				transport = stackProperties.getProperty("sydeno.qnc.sipagent.TRANSPORT");

				// A port of 0 or a missing transport counts as no usable configuration.
				if ((port != 0) && (transport != null))
				{
					listeningPoint = sipStack.createListeningPoint(port, transport);
					sipProvider = sipStack.createSipProvider(listeningPoint);
					// The port is marked only after both the listening point and the provider were
					// created.
					portTaken (listeningPoint.getPort());
				}
				else
				{
					throw new SipException("Stack configuration not loaded or invalid!");
				}
			}
			catch (NullPointerException npe)
			{
				throw new SipException("Couldn't get listening point!");
			}
			catch (ObjectInUseException oiue)
			{
				//The configured listening point is already in use
				portTaken (listeningPoint.getPort());
				throw oiue;
			}
			catch (InvalidArgumentException iae)
			{
				//The configured port or transport is invalid
				portTaken (port);
				// The rejected port is marked taken before rethrowing, so getFreePort will not
				// offer it again.
				throw iae;
			}
			catch (PeerUnavailableException pue)
			{
				throw new SipException("Stack could not be initialized!");
			}

			System.out.println(new StringBuffer("SIP User Agent started @ port: ").
					append(port).toString());

						}
		else
		{
			throw new SipException("Stack configuration not loaded or invalid!");
		}

		// Add the user agent server as listener for sip events
		try
		{
			// A provider accepts one listener, so a second registration surfaces as a
			// SipException.
			sipProvider.addSipListener(sipUserAgentServer);
		}
		catch (TooManyListenersException tmle)
		{
			throw new SipException("Error registering SipListener - SipListener already registered!");
		}

					} 

	/**
	 * Allows user to place a call to a user at the sipURI given a SIP URI of the caller
	 * @param sipURI the SIP URI of the party to call
	 * @param user the user part of the SIP URI of the caller. Note: do not include the
	 * leading "sip:" part!
	 * @param displayName the display name of the caller
	 * @param sdpParameters optional SDP body to be sent. If null, the agent's own SDP parameters are used
	 * @return the Call-ID of the call, or null when no call was placed
	 */  
	public String placeCall(String sipURI, String user, String displayName, String sdpParameters)
			throws NullPointerException, InvalidArgumentException, ParseException, SipException, ClassCastException
			{
		// clients do not place calls
		if (isClient)
			return null;
		// A client agent returns above without sending anything or throwing.
		try
		{            
			ClientTransaction clientTransaction;

			// Create URI for "From" header
			SipURI fromSipURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
			// The From URI carries the listening port. The Contact URI built below sets no port.
			fromSipURI.setPort(sipProvider.getListeningPoint().getPort());

			Address fromAddress = addressFactory.createAddress(displayName, fromSipURI);

			// Create FROM header
			FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, Utils.generateTag());

			// A URI string that does not parse to a SIP URI makes this cast throw a
			// ClassCastException, which is rethrown unchanged.
			SipURI toURI = (SipURI) addressFactory.createURI(sipURI);
			Address toAddress = addressFactory.createAddress(toURI);

			// Create TO header
			ToHeader toHeader = headerFactory.createToHeader(toAddress, null);


			URI requestURI = (URI) toURI.clone();

			String transport = sipProvider.getListeningPoint().getTransport();

			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
					sipProvider.getListeningPoint().getPort(), transport, Utils.generateBranchId());

			CallIdHeader callIdHeader = sipProvider.getNewCallId();

			// Create cseq header
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(1, "INVITE");

			// Require: 100rel asks the callee for reliable provisional responses, which are then
			// acknowledged through sendPRACK.
			RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");

			AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");

			// Create headers
			ArrayList viaHeaders=new ArrayList();

			viaHeaders.add(viaHeader);

			Request invite = messageFactory.createRequest(requestURI, "INVITE", callIdHeader, 
					cSeqHeader, fromHeader, toHeader, viaHeaders, headerFactory.createMaxForwardsHeader(70));


			// The argument SDP takes precedence over the stored one, and with both null the INVITE
			// has no body. Content-Length comes from String.length(), which counts chars and so
			// matches the byte count only for single-byte text.
			if (sdpParameters != null)
			{
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(sdpParameters.length());
				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				invite.setContentLength(contentLengthHeader);
				invite.setContent(sdpParameters,contentTypeHeader);
			}
			else
			{
				if (this.sdpParameters != null)
				{
					ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(this.sdpParameters.length());
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					invite.setContentLength(contentLengthHeader);
					invite.setContent(this.sdpParameters,contentTypeHeader);
				}
			}

			SipURI contactURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
			contactURI.setPort(sipProvider.getListeningPoint().getPort());
			Address contactAddress = addressFactory.createAddress(displayName, contactURI);
			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			invite.addHeader(contactHeader);
			invite.addHeader(requireHeader);
			invite.addHeader(allowHeader);     



			// Create User Agent Client Transaction
			clientTransaction = sipProvider.getNewClientTransaction(invite);
			// The session is registered before sendRequest, so a response handled by the stack can
			// already find it by Call-ID.
			SessionData sessionData = new SessionData(fromAddress, toAddress,callIdHeader,clientTransaction,true);         
			sessionDataMapping.addSessionData(sessionData);
			clientTransaction.sendRequest();

			// Without a GUI, the message is printed between separator lines on standard output.
			if(gui!=null)
			{
				gui.postSentMessage(invite.toString());
				gui.updateStatus(new StringBuffer("Calling ").
						append(toURI.getUser()).append(" at ").append(toURI.getHost()).toString());

			}
			else
			{
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(invite.toString());      
				System.out.println("-------------------------------------");
			}
			return callIdHeader.getCallId();
		}
		catch (NullPointerException npe)
		{
			throw npe;
		}
		catch (InvalidArgumentException iae)
		{
			throw iae;
		}
		catch (ParseException pe)
		{
			throw pe;
		}
		catch (ClassCastException cce)
		{
			throw cce;
		}
			}

	/**
	 * Sends a re-INVITE as an UPDATE request within the established dialog
	 * @param user the user part of the SIP Uri of the caller
	 * @param displayName the display name of the caller
	 * @param sdpParameters the same as in placeCall()
	 * @param sessionId the call ID
	 */
	public void sendReInvite(String user, String displayName, String sdpParameters, String sessionId)
			throws SipException
			{
		SessionData sessionData = sessionDataMapping.getSessionData(sessionId);

		if (sessionData == null || sessionData.getDialog() == null)
		{
			throw new SipException("A re-INVITE can be sent only after the dialog has been established!");
		}

		try
		{
			int state = sessionData.getState();

			if (state == SessionData.CHANGING_SERVICE)
			{
				sessionData.setFinalProfile(null);
			}

			// The URI is cloned so that setting the transport does not change the remote address
			// stored in the session. The dialog sends it on the listening point's transport.
			SipURI requestURI = (SipURI)sessionData.getRemoteAddress().getURI().clone();
			requestURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
			ToHeader toHeader = headerFactory.createToHeader(sessionData.getRemoteAddress(),sessionData.getDialog().getRemoteTag());
			FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(),sessionData.getDialog().getLocalTag());

			String transport = sipProvider.getListeningPoint().getTransport();

			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
					sipProvider.getListeningPoint().getPort(), transport, Utils.generateBranchId());

			// The CSeq below reuses the dialog's current local number as it is. Unlike sendPRACK
			// and sendUpdate, this method neither adds one nor advances the counter.
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();

			// Create cseq header
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber(), "UPDATE");

			RequireHeader requireHeader = headerFactory.createRequireHeader("100rel");

			// Create headers
			ArrayList viaHeaders=new ArrayList();
			viaHeaders.add(viaHeader);

			Request reInvite = messageFactory.createRequest(requestURI, "UPDATE", callIdHeader, cSeqHeader,
					fromHeader, toHeader, viaHeaders, headerFactory.createMaxForwardsHeader(70));

			if (sdpParameters != null)
			{
				ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(sdpParameters.length());
				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				reInvite.setContentLength(contentLengthHeader);
				reInvite.setContent(sdpParameters,contentTypeHeader);
			}
			else
			{
				if (this.sdpParameters != null)
				{
					ContentLengthHeader contentLengthHeader = headerFactory.createContentLengthHeader(this.sdpParameters.length());
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					reInvite.setContentLength(contentLengthHeader);
					reInvite.setContent(this.sdpParameters,contentTypeHeader);
				}
			}

			SipURI contactURI = addressFactory.createSipURI(user, sipStack.getIPAddress());
			contactURI.setTransportParam(transport);
			contactURI.setPort(sipProvider.getListeningPoint().getPort());
			Address contactAddress = addressFactory.createAddress(displayName, contactURI);
			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);

			reInvite.addHeader(contactHeader);
			reInvite.addHeader(requireHeader);

			reInvite.removeHeader("Route");

			//add Route headers built from the Record-Route headers of the initial request
			ListIterator recordRouteHeaders=sessionData.getDialog().getFirstTransaction().getRequest().getHeaders("Record-Route");
			// When the first request carried no Record-Route header, the request is sent without
			// any Route header.
			if (recordRouteHeaders != null)
			{
				while (recordRouteHeaders.hasNext())
				{
					RecordRouteHeader recordRouteHeader=(RecordRouteHeader) recordRouteHeaders.next();
					RouteHeader routeHeader = headerFactory.createRouteHeader(recordRouteHeader.getAddress());
					reInvite.addHeader(routeHeader);
				}
			}

			// This request goes out through the dialog, while sendPRACK and sendUpdate send their
			// transactions directly.
			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(reInvite);
			sessionData.getDialog().sendRequest(clientTransaction);

			if(gui != null)
			{
				gui.postSentMessage(reInvite.toString());
			}
			else
			{
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(reInvite.toString());
				System.out.println("-------------------------------------");
			}

		}
		catch (InvalidArgumentException iae)
		{
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		}
		catch (ParseException pe)
		{
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
			}



	/**
	 * Answers a call with a 200 OK, or with a reliable 183 if the INVITE carries a Require header
	 * @param sdpParameters the SDP content to answer with (optional)
	 * @param request a request whose Call-ID identifies the session to answer
	 */
	public boolean answerCall(String sdpParameters, Request request)
			throws TransactionDoesNotExistException, ParseException, SipException, InvalidArgumentException
			{
		try
		{
			// The session is found by the Call-ID of request, but the response answers the request
			// of the session's last transaction. That transaction must be a server transaction, or
			// a ClassCastException escapes.
			SessionData sessionData = sessionDataMapping.getSessionData(((CallIdHeader)request.getHeader("Call-ID")).getCallId());

			if (sessionData == null)
			{
				return false;
			}

			ServerTransaction lastTransaction = (ServerTransaction)sessionData.getLastTransaction();
			Request invite = lastTransaction.getRequest();
			ContentTypeHeader contentType = (ContentTypeHeader)invite.getHeader("Content-Type");
			byte[] bodyInBytes = invite.getRawContent();
			// The raw body bytes are decoded with the platform default charset.
			String body = bodyInBytes != null ? new String (bodyInBytes) : null;

			// A Require header in that INVITE selects a reliable 183 that echoes the same Require
			// header and goes out through the dialog, which numbers its RSeq (another request gets
			// the 183 through its transaction). Without one, a final 200 is sent.
			RequireHeader requireHeader = (RequireHeader)invite.getHeader("Require");

			if (requireHeader == null )
			{
				Response response;

				// Body precedence is the same for the 200 and the 183. The sdpParameters argument
				// comes first, then the INVITE's own body echoed with its Content-Type, then the
				// agent's stored SDP, then no body. Every variant gets the dialog's To tag, a Contact
				// on the listening point, and Allow: UPDATE.
				if (sdpParameters != null)
				{
					//if local SDP parameters were specified
					ContentTypeHeader responseCTypeHeader;
					responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					response = messageFactory.createResponse(Response.OK, invite, responseCTypeHeader, sdpParameters);

					ToHeader responseToHeader = (ToHeader)response.getHeader("To");
					responseToHeader.setTag(responseTag(lastTransaction));

					SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
					responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
					responseContactURI.setPort(sipProvider.getListeningPoint().getPort());

					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);

					response.addHeader(responseContactHeader);

					AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");

					response.addHeader(allowHeader);

					lastTransaction.sendResponse(response);
				}
				else{
					if (contentType != null && body != null)
					{
						response = messageFactory.createResponse(Response.OK, invite, contentType, body);
					
					ToHeader responseToHeader = (ToHeader)response.getHeader("To");
					responseToHeader.setTag(responseTag(lastTransaction));

					SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
					responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
					responseContactURI.setPort(sipProvider.getListeningPoint().getPort());

					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);

					response.addHeader(responseContactHeader);

					AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");

					response.addHeader(allowHeader);

					lastTransaction.sendResponse(response);
					}
					else{
						if (this.sdpParameters != null)
						{
							ContentTypeHeader responseCTypeHeader;
							responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
							response = messageFactory.createResponse(Response.OK, invite, responseCTypeHeader, this.sdpParameters);

							ToHeader responseToHeader = (ToHeader)response.getHeader("To");
							responseToHeader.setTag(responseTag(lastTransaction));

							SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
							responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
							responseContactURI.setPort(sipProvider.getListeningPoint().getPort());

							Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
							ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);

							response.addHeader(responseContactHeader);

							AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");

							response.addHeader(allowHeader);

							lastTransaction.sendResponse(response);

						}
						else
						{
							response = messageFactory.createResponse(Response.OK, invite);

							ToHeader responseToHeader = (ToHeader)response.getHeader("To");
							responseToHeader.setTag(responseTag(lastTransaction));

							SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
							responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
							responseContactURI.setPort(sipProvider.getListeningPoint().getPort());

							Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
							ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);

							response.addHeader(responseContactHeader);

							AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");

							response.addHeader(allowHeader);

							lastTransaction.sendResponse(response);
						}
					}

				}

				// Stored after the response is sent. sendReInvite, sendPRACK and sendUpdate all
				// need this dialog on the session.
				sessionData.setDialog(lastTransaction.getDialog());

				if (response != null)
				{
					if(gui != null)
					{
						gui.postSentMessage(response.toString());

					}
					else
					{
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());      
						System.out.println("-------------------------------------");
					}
				}
			}
			else{
				Response response;

				if (sdpParameters != null)
				{
					//if local SDP parameters were specified
					ContentTypeHeader responseCTypeHeader;
					responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, responseCTypeHeader, sdpParameters);

					ToHeader responseToHeader = (ToHeader)response.getHeader("To");
					responseToHeader.setTag(responseTag(lastTransaction));

					SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
					responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
					responseContactURI.setPort(sipProvider.getListeningPoint().getPort());

					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);

					response.addHeader(responseContactHeader);
					response.addHeader(requireHeader);

					// The dialog that sends it reliably replaces this RSeq with its own sequence
					// number.
					RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);

					response.addHeader(rseqHeader);

					AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");

					response.addHeader(allowHeader);

					sendProvisional(lastTransaction, response);
				} else{
					if (contentType != null && body != null)
					{
						response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, contentType, body);
					
					ToHeader responseToHeader = (ToHeader)response.getHeader("To");
					responseToHeader.setTag(responseTag(lastTransaction));

					SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
					responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
					responseContactURI.setPort(sipProvider.getListeningPoint().getPort());

					Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
					ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
					response.addHeader(responseContactHeader);
					response.addHeader(requireHeader);
					RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
					response.addHeader(rseqHeader);

					AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
					response.addHeader(allowHeader);
					sendProvisional(lastTransaction, response);
					}
					else
					{
						if (this.sdpParameters != null)
						{
							ContentTypeHeader responseCTypeHeader;
							responseCTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
							response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite, responseCTypeHeader, this.sdpParameters);

							ToHeader responseToHeader = (ToHeader)response.getHeader("To");
							responseToHeader.setTag(responseTag(lastTransaction));

							SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
							responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
							responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
							Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
							ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
							response.addHeader(responseContactHeader);
							response.addHeader(requireHeader);
							RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
							response.addHeader(rseqHeader);
							AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
							response.addHeader(allowHeader);
							sendProvisional(lastTransaction, response);
						}
						else
						{
							response = messageFactory.createResponse(Response.SESSION_PROGRESS, invite);
							ToHeader responseToHeader = (ToHeader)response.getHeader("To");
							responseToHeader.setTag(responseTag(lastTransaction));

							SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
							responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
							responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
							Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
							ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
							response.addHeader(responseContactHeader);
							response.addHeader(requireHeader);
							RSeqHeader rseqHeader = headerFactory.createRSeqHeader(1);
							response.addHeader(rseqHeader);
							AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
							response.addHeader(allowHeader);
							sendProvisional(lastTransaction, response);
						}
					}

				}

				sessionData.setDialog(lastTransaction.getDialog());

				if (response != null)
				{
					if(gui != null)
					{
						gui.postSentMessage(response.toString());

					}
					else
					{
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());      
						System.out.println("-------------------------------------");
					}
				}

			}
		}
		catch (TransactionDoesNotExistException tdne)
		{
			// With a GUI attached the exception is rethrown. Without one it is printed and the
			// method returns false, and the other two catch blocks follow the same rule.
			if (gui != null)
			{
				throw tdne;
			}
			else
			{
				System.out.println("Couldn't determine the invite request from the transactionId (or the corresponding response)!");
				tdne.printStackTrace();
				return false;
			}	    
		}
		catch (ParseException pe)
		{
			if (gui != null)
			{
				throw pe;
			}
			else
			{
				pe.printStackTrace();
				return false;
			}	    
		}
		catch (SipException se)
		{
			se.printStackTrace();
			if (gui != null)
			{
				throw se;
			}
			else
			{
				return false;
			}
		}
		return true;
			}

	/**
	 * Returns the To tag for a response in the transaction's dialog: the dialog's local tag once
	 * it has one, else a fresh tag
	 */
	private static String responseTag(Transaction transaction)
	{
		Dialog dialog = transaction.getDialog();
		if (dialog != null && dialog.getLocalTag() != null)
		{
			return dialog.getLocalTag();
		}
		return Utils.generateTag();
	}

	/**
	 * Sends a provisional response: reliably through the dialog when it answers an INVITE, the
	 * only request that takes reliable provisional responses, else through the transaction
	 */
	private static void sendProvisional(ServerTransaction transaction, Response response)
			throws SipException, InvalidArgumentException
	{
		if (transaction.getRequest().getMethod().equals(Request.INVITE))
		{
			transaction.getDialog().sendReliableProvisionalResponse(response);
		}
		else
		{
			transaction.sendResponse(response);
		}
	}

	/**
	 * Provides SIP provider to other classes as well.
	 */
	protected SipProvider getSipProvider()
	{
		return sipProvider;
	}

	/**
	 * Provides address factory to other classes as well.
	 */
	protected AddressFactory getAddressFactory()
	{
		return addressFactory;
	}

	/**
	 * Provides message factory to other classes as well.
	 */
	protected MessageFactory getMessageFactory()
	{
		return messageFactory;
	}
	/**
	 * Provides header factory to other classes as well.
	 */
	protected HeaderFactory getHeaderFactory()
	{
		return headerFactory;
	}

	public void setSdpParameters(String sdpParameters)
	{
		// The server receives the same value, so both sides use one default SDP. Passing null
		// clears that default on both.
		if (sipUserAgentServer != null)
		{
			sipUserAgentServer.setSdpParameters(sdpParameters);
		}
		this.sdpParameters = sdpParameters;

	}

	/**
	 * Returns the SDP parameters
	 */
	public String getSdpParameters()
	{
		return sdpParameters;
	}



	/**
	 * Returns a free port number from the stack's list of ports
	 */
	public static synchronized int getFreePort()
	{
		// Returns the lowest port not marked taken, or 0 when all 4940 are taken. It returns 5060
		// when no agent has been constructed yet, because the table does not exist then.
		if (portUsage != null)
		{
			for (int i = 5060; i<10000; i++)
			{
				Integer number = new Integer  (i);
				Boolean occupied = (Boolean) portUsage.get(number);
				if (!occupied)
					return i;
			}
			return 0;

		}
		return 5060;
	}

	/**
	 * Returns the value of a property in the properties file
	 */
	public String getStackProperty (String propertyName)
	{
		// Reads the shared properties, so the values come from the file loaded by the latest
		// constructor.
		return stackProperties.getProperty (propertyName);
	}

	/**
	 * Marks a port as taken
	 */
	private static synchronized void portTaken (int port)
	{
		// Requires the table to exist, so a constructor must have run first. A port outside
		// 5060..9999 is stored as a new entry that getFreePort never scans.
		Integer portNumber = new Integer (port);
		portUsage.put (portNumber, new Boolean (true));
	}

	/**
	 *  Shows an error dialog and exits the application
	 *  @param parentComponent the parent of the dialog
	 *  @param errorMessage the message to show
	 *  @param errorTitle the title of the dialog
	 */
	public void exit(Component parentComponent, String errorMessage, String errorTitle)
	{
		// Blocks until the dialog is dismissed, then ends the JVM with status 501. Nothing after
		// this call runs.
		JOptionPane.showMessageDialog(parentComponent, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
		System.exit(501);
	}




	protected void finalize() {

	}
	/**
	 * Sends a PRACK request
	 * @param finalSDP the SDP data (if any) used to complete the final dialog profile for this session
	 * @param responseEvent the event that contains the provisional response
	 */
	public void sendPRACK(String finalSDP,ResponseEvent responseEvent)
			throws SipException
			{
		Response response = responseEvent.getResponse();
		SessionData sessionData = sessionDataMapping.getSessionData(((CallIdHeader)response.getHeader("Call-ID")).getCallId());

		if (sessionData == null)
		{
			throw new SipException("PRACK can only be sent after an initial request!");
		}

		if (sessionData.getDialog() == null)
		{
			throw new SipException("PRACK can only be sent after a reliable provisional response has been received!");
		}

		try
		{            
			//construct the new request
			SipURI requestURI = (SipURI)sessionData.getRemoteAddress().getURI().clone();
			// The request URI is a clone with transport forced to TCP whatever the listening point
			// uses. The Via below takes the listening point's own transport.
			requestURI.setTransportParam("TCP");
			ToHeader toHeader = headerFactory.createToHeader(sessionData.getRemoteAddress(),
					sessionData.getDialog().getRemoteTag()); 

			FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(),
					sessionData.getDialog().getLocalTag());

			String transport = sipProvider.getListeningPoint().getTransport();

			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
					sipProvider.getListeningPoint().getPort(), transport, Utils.generateBranchId());

			// The CSeq below is one above the dialog's local counter, and the counter is then
			// incremented so the dialog and this PRACK agree. For example, a local number of 1
			// gives CSeq 2 and leaves the dialog at 2. Swapping the two steps would send CSeq 3.
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();

			// Create cseq header
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, "PRACK");


			//increase the local sequence number for the dialog so that the next message will use the new value  
			sessionData.getDialog().incrementLocalSequenceNumber();

			//construct the RAck header
			CSeqHeader responseCSeqHeader = (CSeqHeader)response.getHeader("CSeq");
			String method = responseCSeqHeader.getMethod();
			int Sequence = responseCSeqHeader.getSequenceNumber();
			// The RAck copies this response's RSeq together with its CSeq number and method, which
			// ties the PRACK to that one provisional response. A response without an RSeq header
			// leaves rseqHeader null, and the NullPointerException is not turned into a
			// SipException.
			RSeqHeader rseqHeader = (RSeqHeader)response.getHeader("RSeq");
			int RSequence = rseqHeader.getSequenceNumber();

			RAckHeader rackHeader = headerFactory.createRAckHeader(RSequence, Sequence, method);

			// Create headers
			ArrayList viaHeaders = new ArrayList();

			viaHeaders.add(viaHeader);

			Request prack = messageFactory.createRequest(requestURI, "PRACK", callIdHeader, 
					cSeqHeader, fromHeader, toHeader, viaHeaders, headerFactory.createMaxForwardsHeader(70)); 

			ContentLengthHeader contentLengthHeader = null;
			if (finalSDP != null)
			{
				contentLengthHeader = headerFactory.createContentLengthHeader(finalSDP.length());
				prack.setContentLength(contentLengthHeader);
				// An empty finalSDP still sets Content-Length 0 but attaches no body or
				// Content-Type. Only null falls back to the agent's stored SDP.
				if (finalSDP.length() != 0)
				{
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					prack.setContent(finalSDP,contentTypeHeader); 
				}
			}
			else
			{
				if (sdpParameters != null)
				{
					contentLengthHeader = headerFactory.createContentLengthHeader(sdpParameters.length());
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					prack.setContentLength(contentLengthHeader);
					prack.setContent(sdpParameters,contentTypeHeader);
				}
			}

			prack.addHeader(rackHeader);

			// Whichever branch ran above, the PRACK leaves with a Content-Length, 0 when no body
			// was attached.
			if (contentLengthHeader != null)
			{
				prack.setContentLength(contentLengthHeader); 
			}
			else
			{
				contentLengthHeader = headerFactory.createContentLengthHeader(0);
				prack.setContentLength(contentLengthHeader); 
			}

			prack.addHeader(contentLengthHeader);

			prack.removeHeader("Route"); 

			Request firstRequest = sessionData.getDialog().getFirstTransaction().getRequest();

			//add the same Route headers as the initial request
			ListIterator recordRouteHeaders = firstRequest.getHeaders("Record-Route");
			// Both the Record-Route and the Route headers of the dialog's first request become
			// Route headers here, Record-Route ones first. Any Route header already on the PRACK
			// was removed just before.
			ListIterator routeHeaders= firstRequest.getHeaders("Route");
			if (recordRouteHeaders != null)
			{
				while (recordRouteHeaders.hasNext())
				{
					RecordRouteHeader recordRouteHeader = (RecordRouteHeader) recordRouteHeaders.next();
					RouteHeader routeHeader = headerFactory.createRouteHeader(recordRouteHeader.getAddress());
					prack.addHeader(routeHeader);
				}
			}
			if (routeHeaders != null)
			{
				while (routeHeaders.hasNext())
				{
					RouteHeader rHeader = (RouteHeader)routeHeaders.next();
					RouteHeader routeHeader = headerFactory.createRouteHeader(rHeader.getAddress());
					prack.addHeader(routeHeader);
				}
			}          


			ClientTransaction prackTransaction = sipProvider.getNewClientTransaction(prack);


			prackTransaction.sendRequest();

			if(gui != null)
			{
				gui.postSentMessage(prack.toString());
			}
			else
			{
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(prack.toString());
				System.out.println("-------------------------------------");
			}
		}
		catch (InvalidArgumentException iae)
		{
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		}
		catch (ParseException pe)
		{
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
			}

	/**
	 * Sends an UPDATE request
	 * @param finalSDP the SDP data (if any) used to complete the final dialog profile for this session
	 * @param sessionId the id of the session (dialog)
	 */
	public void sendUpdate(String finalSDP, String sessionId)
			throws SipException
			{
		// sessionId must name a known session with a dialog already set. Otherwise a
		// NullPointerException escapes instead of a SipException.
		SessionData sessionData = sessionDataMapping.getSessionData(sessionId);

		try
		{            

			SipURI requestURI = (SipURI)sessionData.getRemoteAddress().getURI().clone();
			requestURI.setTransportParam("TCP");
			ToHeader toHeader = headerFactory.createToHeader(sessionData.getRemoteAddress(),
					sessionData.getDialog().getRemoteTag()); 

			FromHeader fromHeader = headerFactory.createFromHeader(sessionData.getLocalAddress(),
					sessionData.getDialog().getLocalTag());

			String transport = sipProvider.getListeningPoint().getTransport();

			ViaHeader viaHeader = headerFactory.createViaHeader(sipStack.getIPAddress(),
					sipProvider.getListeningPoint().getPort(), transport, Utils.generateBranchId());

			// The CSeq below is the dialog's local number plus one, and the counter is advanced
			// right after. A local number of 4 gives UPDATE CSeq 5 and leaves the dialog at 5.
			CallIdHeader callIdHeader = sessionData.getCallIdHeader();

			// Create cseq header
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(sessionData.getDialog().getLocalSequenceNumber() + 1, "UPDATE");


			//increase the local sequence number for the dialog so that the next message will use the new value  
			sessionData.getDialog().incrementLocalSequenceNumber();          

			ArrayList viaHeaders = new ArrayList();
			viaHeaders.add(viaHeader);

			Request update = messageFactory.createRequest(requestURI, "UPDATE", callIdHeader,
					cSeqHeader, fromHeader, toHeader, viaHeaders, headerFactory.createMaxForwardsHeader(70));



			ContentLengthHeader contentLengthHeader = null;
			if (finalSDP != null)
			{
				contentLengthHeader = headerFactory.createContentLengthHeader(finalSDP.length());
				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
				update.setContentLength(contentLengthHeader);
				update.setContent(finalSDP,contentTypeHeader);
			}
			else
			{
				if (sdpParameters != null)
				{
					contentLengthHeader = headerFactory.createContentLengthHeader(sdpParameters.length());
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					update.setContentLength(contentLengthHeader);
					update.setContent(sdpParameters,contentTypeHeader);
				}
			}

			if (contentLengthHeader != null)
			{
				update.setContentLength(contentLengthHeader); 
			}
			else
			{
				contentLengthHeader = headerFactory.createContentLengthHeader(0);
				update.setContentLength(contentLengthHeader); 
			}

			update.addHeader(contentLengthHeader);


			update.removeHeader("Route"); 

			Request firstRequest = sessionData.getDialog().getFirstTransaction().getRequest();

			//add the same Route headers as the initial INVITE
			ListIterator recordRouteHeaders = firstRequest.getHeaders("Record-Route");
			// Route headers are rebuilt the same way as in sendPRACK: first from Record-Route,
			// then from Route of the dialog's first request.
			ListIterator routeHeaders= firstRequest.getHeaders("Route");
			if (recordRouteHeaders != null)
			{
				while (recordRouteHeaders.hasNext())
				{
					RecordRouteHeader recordRouteHeader = (RecordRouteHeader) recordRouteHeaders.next();
					RouteHeader routeHeader = headerFactory.createRouteHeader(recordRouteHeader.getAddress());
					update.addHeader(routeHeader);
				}
			}
			if (routeHeaders != null)
			{
				while (routeHeaders.hasNext())
				{
					RouteHeader rHeader = (RouteHeader)routeHeaders.next();
					RouteHeader routeHeader = headerFactory.createRouteHeader(rHeader.getAddress());
					update.addHeader(routeHeader);
				}
			}          


			// Sent through the provider directly rather than through the dialog.
			ClientTransaction updateTransaction = sipProvider.getNewClientTransaction(update);


			updateTransaction.sendRequest();

			if(gui != null)
			{
				gui.postSentMessage(update.toString());
			} 
			else
			{
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(update.toString());
				System.out.println("-------------------------------------");
			}
		}
		catch (InvalidArgumentException iae)
		{
			iae.printStackTrace();
			throw new SipException("Invalid header value!");
		}
		catch (ParseException pe)
		{
			pe.printStackTrace();
			throw new SipException("Invalid header value!");
		}
			}

	/**
	 * Terminates an established call with a BYE, or declines an incoming one that has not been
	 * established yet. The session is then removed from the mapping.
	 * @param callId the Call-ID of the call
	 * @return false when there is no such call, or when it is an outgoing call still pending
	 */
	public boolean hangupCall(String callId)
			throws SipException, ParseException, InvalidArgumentException
			{
		synchronized (sipUserAgentServer)
		{
			SessionData sessionData = sessionDataMapping.getSessionData(callId);
			if (sessionData == null || (!sessionData.isSessionActive() && sessionData.isLocallyInitiated()))
			{
				return false;
			}

			String remoteUser = sessionData.getRemoteUserDisplayName();
			if (remoteUser == null)
			{
				remoteUser = sessionData.getRemoteUser();
			}
			Message message;
			String status;
			if (sessionData.isSessionActive())
			{
				// The BYE is built by the dialog and goes out through it
				Request bye = sessionData.getDialog().createRequest(Request.BYE);
				sessionData.getDialog().sendRequest(sipProvider.getNewClientTransaction(bye));
				message = bye;
				status = "Session to " + remoteUser + " at " + sessionData.getRemoteAddress() + " terminated";
			}
			else
			{
				// The pending incoming request is rejected with 603 Decline
				ServerTransaction serverTransaction = (ServerTransaction)sessionData.getLastTransaction();
				Response decline = messageFactory.createResponse(Response.DECLINE, serverTransaction.getRequest());
				serverTransaction.sendResponse(decline);
				message = decline;
				status = "Call from " + remoteUser + " at " + sessionData.getRemoteAddress() + " has been rejected";
			}
			sessionDataMapping.removeSessionData(callId);

			if (gui != null)
			{
				gui.postSentMessage(message.toString());
				gui.updateStatus(status);
			}
			else
			{
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(message.toString());
				System.out.println("-------------------------------------");
				System.out.println(status);
			}
			return true;
		}
			}

	/**
	 * Cancels a pending outgoing call with a CANCEL; the session ends when its 200 arrives.
	 * @param callId the Call-ID of the call
	 * @return false when there is no such call, or when it is not an outgoing call still pending
	 */
	public boolean cancelCall(String callId) throws SipException
	{
		synchronized (sipUserAgentServer)
		{
			SessionData sessionData = sessionDataMapping.getSessionData(callId);
			if (sessionData == null || sessionData.isSessionActive() || !sessionData.isLocallyInitiated())
			{
				return false;
			}

			String remoteUser = sessionData.getRemoteUserDisplayName();
			if (remoteUser == null)
			{
				remoteUser = sessionData.getRemoteUser();
			}
			Request cancel = ((ClientTransaction)sessionData.getLastTransaction()).createCancel();
			sipProvider.getNewClientTransaction(cancel).sendRequest();

			String status = "Cancelling call to " + remoteUser + " at " + sessionData.getRemoteAddress();
			if (gui != null)
			{
				gui.postSentMessage(cancel.toString());
				gui.updateStatus(status);
			}
			else
			{
				System.out.println("Sent message:");
				System.out.println("-------------------------------------");
				System.out.println(cancel.toString());
				System.out.println("-------------------------------------");
				System.out.println(status);
			}
			return true;
		}
	}

	/**
	 * Sends a 200 OK response with null body in answer to the session's last request
	 * @param sessionId the id of the session whose last request is answered
	 */
	public boolean sendEmpty200OK(String sessionId)
			throws TransactionDoesNotExistException, ParseException, SipException
			{
		SessionData sessionData = sessionDataMapping.getSessionData(sessionId);

		try
		{
			if (sessionData == null)
			{
				return false;
			}

			// Answers the session's last request, which must sit in a server transaction. The 200
			// carries no body, the dialog's To tag and a Contact on the listening point.
			ServerTransaction lastTransaction = (ServerTransaction)sessionData.getLastTransaction();
			Request request = lastTransaction.getRequest();

			Response response = messageFactory.createResponse(Response.OK, request);

			ToHeader responseToHeader = (ToHeader)response.getHeader("To");
			responseToHeader.setTag(responseTag(lastTransaction));

			SipURI responseContactURI = addressFactory.createSipURI(localUserName, sipStack.getIPAddress());
			responseContactURI.setTransportParam(sipProvider.getListeningPoint().getTransport());
			responseContactURI.setPort(sipProvider.getListeningPoint().getPort());
			Address responseContactAddress = addressFactory.createAddress(localUserDisplayName, responseContactURI);
			ContactHeader responseContactHeader = headerFactory.createContactHeader(responseContactAddress);
			response.addHeader(responseContactHeader);

			AllowHeader allowHeader = headerFactory.createAllowHeader("UPDATE");
			response.addHeader(allowHeader);

			lastTransaction.sendResponse(response);

			// The dialog is recorded on the session after the response is sent, as in answerCall.
			sessionData.setDialog(lastTransaction.getDialog());

			if (response != null)
			{
				if(gui != null)
				{
					gui.postSentMessage(response.toString());
				}
				else
				{
					System.out.println("Sent message:");
					System.out.println("-------------------------------------");
					System.out.println(response.toString());
					System.out.println("-------------------------------------");
				}
			}
		}
		catch (TransactionDoesNotExistException tdne)
		{
			if (gui != null)
			{
				throw tdne;
			}
			else
			{
				System.out.println("Couldn't determine the request from the transactionId (or the corresponding response)!");
				tdne.printStackTrace();
				return false;
			}
		}
		catch (ParseException pe)
		{
			if (gui != null)
			{
				throw pe;
			}
			else
			{
				pe.printStackTrace();
				return false;
			}
		}
		catch (SipException se)
		{
			se.printStackTrace();
			if (gui != null)
			{
				throw se;
			}
			else
			{
				return false;
			}
		}
		catch (InvalidArgumentException iae)
		{
			iae.printStackTrace();
			return false;
		}

		return true;
			}

	public SIPUserAgentServer getSipUserAgentServer() {
		return sipUserAgentServer;
	}

	public SessionMapping getSessionDataMapping() {
		return sessionDataMapping;
	}
}
