/*
 * Receives every SIP event from a JAIN SIP stack on behalf of a set of SIPUserAgent instances, and
 * drives each call's SessionData through setup, renegotiation and teardown. processRequest
 * dispatches requests by method, and processResponse branches on status code and CSeq method. Each
 * handler first picks the agent for the message, either by the port of the To or From URI or by
 * the SipProvider that raised the event. It then looks up the call's SessionData by Call-ID in
 * that agent's mapping and checks the remote user and host against it. Handlers create, advance or
 * remove SessionData and send responses through server transactions. They report messages and
 * status to the optional GUI or to standard output, and hand outcomes to the agent's session
 * interface (si) when one is set.
 */
package sydeno.qnc.sipagent;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionDoesNotExistException;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import matrix.sip.server.ServerSipController;

import sydeno.vrserviceprocessor.ServiceRequestListener;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;

/**
 * The class implements SipListener, so the stack delivers requests, responses, timeouts and
 * termination events here for all agents at once. Response, ACK, BYE and CANCEL handling and the
 * core of INVITE handling are synchronized on this instance. processPRACK and processUPDATE run
 * without that lock.
 */
public class SIPUserAgentServer implements SipListener {
	// The SIPUserAgents served by this listener; the agent for a message is
	// chosen by port or by SIP provider.
	public Vector sipAgents = new Vector();
	// The GUI (can be null)
	SIPUserAgentGuiInterface gui;
	// SDP parameters
	private String sdpParameters;
	// ServiceRequestListener
	private ServiceRequestListener serviceRequestListener = null;

	/**
	 * Constructs a new SIPUserAgentServer.
	 * 
	 * @param gui
	 *            the GUI that displays sent and received messages (can be null)
	 */
	public SIPUserAgentServer(SIPUserAgentGuiInterface gui) {
		// A null gui sends every report in this class to System.out. In processINVITE it also
		// makes an agent without si answer the call as soon as the INVITE is stored.
		this.gui = gui;
	}

	/**
	 * Method called by the SIP stack when receiving a request event (e.g. an
	 * INVITE). Calls other methods according to the type of request.
	 * 
	 * @param requestEvent
	 *            the request being received
	 */
	public void processRequest(RequestEvent requestEvent) {
		// The request is echoed before dispatch, so methods with no handler here, such as OPTIONS
		// or INFO, are still displayed but get no response from this listener.
		Request request = requestEvent.getRequest();

		if (gui != null)
			gui.postReceivedMessage(request.toString());
		else {
			// Without a GUI, each message is framed by dashed lines on standard output; the same
			// framing recurs throughout the class.
			System.out.println("Received message:");
			System.out.println("-------------------------------------");
			System.out.println(request.toString());
			System.out.println("-------------------------------------");
		}

		// Method names are compared case-sensitively with equals, against the six methods this
		// class handles.
		String method = request.getMethod();

		if (method.equals("INVITE")) {
			try {
				processINVITE(requestEvent);
			} catch (InvalidArgumentException e) {
			}
		} else if (method.equals("ACK"))
			processACK(requestEvent);
		else if (method.equals("BYE"))
			processBYE(requestEvent);
		else if (method.equals("CANCEL"))
			processCANCEL(requestEvent);
		else if (method.equals("PRACK"))
			processPRACK(requestEvent);
		else if (method.equals("UPDATE"))
			processUPDATE(requestEvent);
	}

	/**
	 * Method called by the SIP stack when receiving a response event. Handles
	 * the response according to its status code and CSeq method.
	 * 
	 * @param responseEvent
	 *            the response being received
	 */
	public synchronized void processResponse(ResponseEvent responseEvent) {
		// tid can be null when no client transaction matches the response. It is dereferenced only
		// in the 180, RSeq, 2xx-to-INVITE and failure branches below.
		Response response = responseEvent.getResponse();
		ClientTransaction tid = responseEvent.getClientTransaction();

		if (gui != null)
			gui.postReceivedMessage(response.toString());
		else {
			System.out.println("Received message:");
			System.out.println("-------------------------------------");
			System.out.println(response.toString());
			System.out.println("-------------------------------------");
		}

		// Call-ID, To and From are all required. A response lacking any of them has already been
		// displayed and is then dropped without further action.
		CallIdHeader callIdHeader = (CallIdHeader) response.getHeader("Call-ID");
		if (callIdHeader == null)
			return;

		String callId = callIdHeader.getCallId();

		ToHeader toHeader = (ToHeader) response.getHeader("To");
		if (toHeader == null)
			return;

		Address toAddress = toHeader.getAddress();
		SipURI toSipURI = (SipURI) toAddress.getURI();
		// The display name is preferred for status text, and the URI user part is the fallback.
		// For example, To: <sip:agent7@host> with no display name gives agent7.
		String remoteUser = toAddress.getDisplayName();
		if (remoteUser == null)
			remoteUser = toSipURI.getUser();

		FromHeader fromHeader = (FromHeader) response.getHeader("From");
		if (fromHeader == null)
			return;

		Address fromAddress = fromHeader.getAddress();
		SipURI fromSipURI = (SipURI) fromAddress.getURI();
		SIPUserAgent sipUserAgent = null;
		// For an outgoing request, the From URI names the local side, so its port selects the
		// agent that sent it. SipURI.getPort returns -1 when the URI carries no port.
		int port = fromSipURI.getPort();

		// Find the user agent listening on the port of the From URI
		for (Enumeration e = sipAgents.elements(); e.hasMoreElements();) {
			sipUserAgent = (SIPUserAgent) e.nextElement();
			if (sipUserAgent.getSipProvider().getListeningPoint().getPort() == port)
				break;
		}

		// When no port matches, the loop still leaves the last element of sipAgents in
		// sipUserAgent. This check therefore returns only when the list is empty.
		if (sipUserAgent == null)
			return;

		try {
			// okResponse is true for 200 to 299 inclusive. For example, 200 and 202 set it, while
			// 183 and 486 do not.
			int statusCode = response.getStatusCode();
			CSeqHeader cSeq = (CSeqHeader) response.getHeader("CSeq");

			boolean okResponse = false;
			if (statusCode > 199 && statusCode < 300)
				okResponse = true;

			boolean byeResponse = false;
			if (okResponse && cSeq.getMethod().equals(Request.BYE))
				byeResponse = true;

			SessionData sessionData = null;

			// Sessions are keyed by Call-ID. A response for a call this agent no longer tracks,
			// for example after a CANCEL removed it, stops here.
			sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);

			if (sessionData == null)
				return;

			// The To URI of a response names the remote party of an outgoing request, so its user
			// and host must match what was stored. A response from another host with the same
			// Call-ID is ignored.
			if (!toSipURI.getUser().equals(sessionData.getRemoteUser()) || !toSipURI.getHost().equals(sessionData.getRemoteHost())
					|| !callId.equals(sessionData.getCallId()))
				return;

			// This branch takes every provisional response, plus any final response to a method
			// other than INVITE, UPDATE or PRACK. For example, 180 to INVITE, 200 to CANCEL and
			// 200 to BYE land here, while 200 to INVITE goes to the okResponse branch.
			if ((!cSeq.getMethod().equals(Request.INVITE) && !cSeq.getMethod().equals(Request.UPDATE) && !cSeq.getMethod().equals(Request.PRACK))
					|| statusCode <= 199) {
				// A 2xx or a 481 to CANCEL both end the outgoing call: the session is removed and
				// calling is re-enabled. A later 487 to the INVITE then finds no session at the
				// lookup above and is ignored.
				if (cSeq.getMethod().equals(Request.CANCEL)) {
					if (statusCode > 199 && statusCode < 300) {
						if (gui != null) {
							gui.updateStatus(new StringBuffer("Call to ").append(remoteUser).append(" at ").append(sessionData.getRemoteAddress())
									.append(" has been cancelled").toString());
							gui.callEnabled(true);
						} else {
							System.out.println("-------------------------------------");
							System.out.println(new StringBuffer("Call to ").append(remoteUser).append(" at ").append(sessionData.getRemoteAddress())
									.append(" has been cancelled").toString());
							System.out.println("-------------------------------------");
						}

						sessionData = null;
						sipUserAgent.getSessionDataMapping().removeSessionData(callId);
					} else if (statusCode == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST) {
						if (gui != null) {
							gui.updateStatus(new StringBuffer("Call to ").append(remoteUser).append(" at ").append(sessionData.getRemoteAddress())
									.append(" has been cancelled").toString());
							gui.callEnabled(true);
						} else {
							System.out.println("-------------------------------------");
							System.out.println(new StringBuffer("Call to ").append(remoteUser).append(" at ").append(sessionData.getRemoteAddress())
									.append(" has been cancelled").toString());
							System.out.println("-------------------------------------");
						}

						sessionData = null;
						sipUserAgent.getSessionDataMapping().removeSessionData(callId);
					}
				} else if (statusCode == Response.RINGING) {
					// Other provisional responses are ignored
					if (gui != null)
						gui.updateStatus("Ringing...");
					else {
						System.out.println("-------------------------------------");
						System.out.println("Ringing...");
						System.out.println("-------------------------------------");
					}

					// The dialog is stored at 180 for the requests sent before the call is set up.
					sessionData.setDialog(tid.getDialog());
				} else if (response.getHeader("RSeq") != null && sipUserAgent.si != null) {
					// A reliable provisional response: the initiator answers it with sendPRACK.
					sessionData.setDialog(tid.getDialog());
					// NegotiationInProgress receives the whole response event and the agent, so
					// the session interface can read the reliable provisional body itself. This
					// branch sees only non-180 provisional responses, because 180 is matched
					// first.
					sipUserAgent.si.NegotiationInProgress(sessionData.getRemoteAddress().toString(), sipUserAgent.AuthorizationTokens, callId,
							responseEvent, sipUserAgent);
				}
			} else if (okResponse) {
				// Server has received and accepted the request locally.
				if (cSeq.getMethod().equals(Request.INVITE)) {
					// createAck on the INVITE client transaction builds the ACK for this 2xx. Its
					// Route headers are removed and rebuilt below from the first request of the
					// dialog.
					Request ack = tid.createAck();
					ack.removeHeader("Route");

					// The headers are read from the first transaction of the response's dialog, which
					// a 180 may not have brought before this answer.
					ListIterator routeheaders = tid.getDialog().getFirstTransaction().getRequest().getHeaders("Route");
					// The copied Route headers are added first, then one Route header for each
					// Record-Route entry of that request, in the order the request listed them.
					ListIterator recordRouteHeaders = tid.getDialog().getFirstTransaction().getRequest().getHeaders("Record-Route");
					if (routeheaders != null) {
						while (routeheaders.hasNext()) {
							RouteHeader route = sipUserAgent.getHeaderFactory().createRouteHeader(
									((RouteHeader) routeheaders.next()).getAddress());
							ack.addHeader(route);
						}
					}
					if (recordRouteHeaders != null) {
						while (recordRouteHeaders.hasNext()) {
							// Each Record-Route address becomes a freshly created Route header,
							// because the ACK must carry Route headers and a RecordRouteHeader
							// cannot be added as one.
							RouteHeader route = sipUserAgent.getHeaderFactory().createRouteHeader(
									((RecordRouteHeader) recordRouteHeaders.next()).getAddress());
							ack.addHeader(route);
						}
					}

					// Dialog.sendAck sends the 2xx ACK outside any transaction. The client
					// transaction does not acknowledge a 2xx itself, so without this call the
					// remote side keeps retransmitting its 200.
					tid.getDialog().sendAck(ack);

					if (gui != null)
						gui.postSentMessage(ack.toString());
					else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(ack.toString());
						System.out.println("-------------------------------------");
					}

					// A retransmitted 200 is ACKed again above, but the flag ensures the session
					// is marked active, its dialog stored and the initiator notified only for the
					// first one.
					if (!sessionData.isSessionActive()) {
						sessionData.setActive(true);
						sessionData.setDialog(tid.getDialog());
						// The status text takes the user from the ACK's To URI and the host from
						// its Request-URI, not from the To header.
						SipURI ackURI = (SipURI) ack.getRequestURI();
						ToHeader ackToHeader = (ToHeader) ack.getHeader("To");
						SipURI ackToSipURI = (SipURI) ackToHeader.getAddress().getURI();

						if (gui != null) {
							gui.updateStatus(new StringBuffer("Session successfully setup with ").append(ackToSipURI.getUser()).append(" at ")
									.append(ackURI.getHost()).toString());
							gui.cancelEnabled(false);
							gui.hangupEnabled(true);
						} else {
							System.out.println("-------------------------------------");
							System.out.println(new StringBuffer("Session successfully setup with ").append(ackToSipURI.getUser()).append(" at ")
									.append(ackURI.getHost()).toString());
							System.out.println("-------------------------------------");
						}
						// sipNegotiationSuccessHandling is called at most once per session,
						// together with setActive, because of the isSessionActive guard above.
						if (sipUserAgent.si != null) {
							sipUserAgent.si.sipNegotiationSuccessHandling();
						}
					}
				} else {
					/**@todo Handle this! */
					if (cSeq.getMethod().equals(Request.PRACK))
						;
					/**@todo Handle this! */
					if (cSeq.getMethod().equals(Request.UPDATE))
						;
				}

			} else if (statusCode > 299) {
				// If insuccessful final response. The transaction sends this ACK itself.
				Request ack = tid.createAck();

				if (gui != null)
					gui.postSentMessage(ack.toString());
				else {
					System.out.println("Sent message:");
					System.out.println("-------------------------------------");
					System.out.println(ack.toString());
					System.out.println("-------------------------------------");
				}

				if (gui != null) {
					gui.updateStatus(new StringBuffer("Failed to setup a session with ").append(remoteUser).append(" at ")
							.append(sessionData.getRemoteAddress()).toString());
					gui.cancelEnabled(false);
					gui.callEnabled(true);
				} else {
					System.out.println("-------------------------------------");
					System.out.println(new StringBuffer("Failed to setup a session with ").append(remoteUser).append(" at ")
							.append(sessionData.getRemoteAddress()).toString());
					System.out.println("-------------------------------------");
				}

				// A final response of 300 or above, for example 486 Busy Here or 404, ends the
				// attempt. The session is removed from the mapping before the initiator's failure
				// hook runs.
				sessionData = null;
				sipUserAgent.getSessionDataMapping().removeSessionData(callId);
				if (sipUserAgent.si != null) {
					sipUserAgent.si.sipNegotiationFailureHandling();
				}
			}
		} catch (TransactionDoesNotExistException tdne) {
			// TransactionDoesNotExistException is a subclass of SipException, so it must be caught
			// before the broader SipException handler below. Either handler only reports, and the
			// session data keeps whatever state it had reached.
			if (gui != null)
				gui.showErrorMessage("Couldn't send the bye message after the unsuccesful final response!", "Unable to send BYE", false);
			else {
				System.out.println("Couldn't send the bye message after the unsuccesful final response!");
				tdne.printStackTrace();
			}
		} catch (SipException se) {
			// A SipException from createAck or sendAck in the 2xx branch leaves the session
			// inactive if the failure came before setActive.
			if (gui != null)
				gui.showErrorMessage("Response received, but could not send ACK or BYE!", "Unable To Send message", false);
			else {
				System.out.println("Response received, but could not send ACK or BYE!");
				se.printStackTrace();
			}
		}
	}

	/**
	 * Method called by the SIP stack when a transaction times out. Reports the
	 * timeout for an active session, otherwise removes the session data of the
	 * session that could not be set up.
	 * 
	 * @param timeoutEvent
	 *             the event being timed out
	 */
	public void processTimeout(TimeoutEvent timeoutEvent) {
		// A timeout event carries no URI, so the agent is the one whose SipProvider raised the
		// event, compared by identity rather than by port.
		SIPUserAgent sipUserAgent = null;
		SipProvider sipProvider = (SipProvider) timeoutEvent.getSource();

		for (Enumeration e = sipAgents.elements(); e.hasMoreElements();) {
			sipUserAgent = (SIPUserAgent) e.nextElement();
			if (sipUserAgent.getSipProvider() == sipProvider)
				break;
		}

		if (sipUserAgent == null)
			return;

		Transaction tid;

		// Server and client transaction timeouts are treated alike. Only the request of the
		// transaction and its Call-ID are used.
		if (timeoutEvent.isServerTransaction())
			tid = timeoutEvent.getServerTransaction();
		else
			tid = timeoutEvent.getClientTransaction();

		Request request = tid.getRequest();

		CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");
		if (callIdHeader == null)
			return;

		String callId = callIdHeader.getCallId();
		SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);

		// Only a timeout on the transaction last recorded in the session counts. A timeout on an
		// earlier transaction of the same call changes nothing.
		if (sessionData != null && tid.equals(sessionData.getLastTransaction())) {
			if (sessionData.isSessionActive())
				if (gui != null)
					gui.showErrorMessage("A timeout has occured on a transaction belonging to the current session!", "Transaction Timeout", false);
				else {
					System.out.println("-------------------------------------");
					System.out.println("A timeout has occured on a transaction belonging to the current session!");
					System.out.println("-------------------------------------");
				}
			else {
				// Unlike processResponse, which reads the To header, this text uses the display
				// name stored in SessionData and falls back to the stored user part.
				String remoteUser = sessionData.getRemoteUserDisplayName();
				if (remoteUser == null)
					remoteUser = sessionData.getRemoteUser();

				if (gui != null) {
					gui.updateStatus(new StringBuffer("Failed to set up a session with ").append(remoteUser).append(" at ")
							.append(sessionData.getRemoteAddress()).toString());
					gui.callEnabled(true);
					gui.cancelEnabled(false);
				} else {
					System.out.println("-------------------------------------");
					System.out.println(new StringBuffer("Failed to set up a session with ").append(remoteUser).append(" at ")
							.append(sessionData.getRemoteAddress()).toString());
					System.out.println("-------------------------------------");
				}
				if (sipUserAgent.si != null) {
					sipUserAgent.si.sipNegotiationFailureHandling();
				}

				// Here the failure hook runs before removal, the reverse of processResponse, so
				// the session is still in the mapping while the hook executes.
				sessionData = null;
				sipUserAgent.getSessionDataMapping().removeSessionData(callId);
			}
		}
	}

	/**
	 * Method that processes an INVITE request. Sends ringing responses and
	 * handles the creation of session data and re-invites.
	 * 
	 * @param requestEvent
	 *            the request event that contains the INVITE request
	 */
	private void processINVITE(RequestEvent requestEvent) throws InvalidArgumentException {
		// Both locals are declared outside the synchronized block because the si callbacks after
		// it need them.
		SIPUserAgent sipUserAgent = null;
		SessionData sessionData = null;

		try {
			// Agent lookup, transaction creation, the busy check and the session-mapping update
			// happen under this server's lock, so concurrent INVITEs do not interleave in the
			// mapping.
			synchronized (this) {
				/*
				 * Obtain the incoming INVITE request from the RequestEvent and
				 * obtain the Call ID, From Uri, and To Uri for determining if
				 * the INVITE has been sent within an existing SIP Dialog (re-Invite)
				 */
				Request inviteReq = requestEvent.getRequest();
				CallIdHeader callIdHeader = (CallIdHeader) inviteReq.getHeader("Call-ID");
				if (callIdHeader == null)
					return;

				String callId = callIdHeader.getCallId();
				FromHeader fromHeader = (FromHeader) inviteReq.getHeader("From");
				if (fromHeader == null)
					return;

				Address fromAddress = fromHeader.getAddress();
				SipURI fromSipURI = (SipURI) fromAddress.getURI();
				String remoteUser = fromAddress.getDisplayName();
				if (remoteUser == null)
					remoteUser = fromSipURI.getUser();
				String remoteHost = fromSipURI.getHost();

				ToHeader toHeader = (ToHeader) inviteReq.getHeader("To");
				if (toHeader == null)
					return;

				Address toAddress = toHeader.getAddress();
				SipURI toSipURI = (SipURI) toAddress.getURI();
				// Identify which UserAgent the invite is intended for
				int port = toSipURI.getPort();
				for (Enumeration e = sipAgents.elements(); e.hasMoreElements();) {
					sipUserAgent = (SIPUserAgent) e.nextElement();
					if (sipUserAgent.getSipProvider().getListeningPoint().getPort() == port) {
						break;
					}
				}
				// The To URI names the local side of an incoming request, so its port selects the
				// agent, just as the From port does for responses in processResponse.
				if (sipUserAgent == null)
					return;

				ServerTransaction inviteTransaction = null;

				// The event carries a server transaction only if the stack created one. Otherwise
				// one is created here so responses can be sent statefully on it.
				inviteTransaction = requestEvent.getServerTransaction();
				if (inviteTransaction == null) {
					try {
						inviteTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(inviteReq);
					} catch (TransactionAlreadyExistsException taee) {
						// A retransmission: the existing transaction answers it.
						taee.printStackTrace();
						return;
					} catch (TransactionUnavailableException tue) {
						// This is a problem.
						tue.printStackTrace();
						return;
					}
				}

				// An agent whose isClient is false refuses each INVITE with 603 Decline before any
				// session data is looked up or created, and the response is not displayed.
				if (!sipUserAgent.isClient) {
					Response response = sipUserAgent.getMessageFactory().createResponse(Response.DECLINE, inviteReq);
					inviteTransaction.sendResponse(response);
					return;
				}

				sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
				if (sessionData != null) {
					// An INVITE with a tracked Call-ID is a re-INVITE only if it comes from the
					// stored remote user and host. Otherwise it gets 486 Busy Here and the
					// existing session stays untouched.
					if (!fromSipURI.getUser().equals(sessionData.getRemoteUser()) || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
							|| !callId.equals(sessionData.getCallId())) {
						Response response = sipUserAgent.getMessageFactory().createResponse(Response.BUSY_HERE, inviteReq);
						inviteTransaction.sendResponse(response);

						if (gui != null)
							gui.postSentMessage(response.toString());
						else {
							System.out.println("Sent message:");
							System.out.println("-------------------------------------");
							System.out.println(response.toString());
							System.out.println("-------------------------------------");
						}

						return;
					}

					// A re-INVITE moves STREAMING to CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE and
					// IDLE to CHANGING_CLIENT_AFTER_IDLE_STEP_ONE; other states are kept. In those
					// two states processPRACK keeps the stored service version so processUPDATE
					// can compare it.
					sessionData.setLastTransaction(inviteTransaction);
					if (sessionData.getState() == SessionData.STREAMING) {
						sessionData.setState(SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE);
					} else if (sessionData.getState() == SessionData.IDLE) {
						sessionData.setState(SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE);
					}
				} else {
					// A new call is stored with the local To address first, the remote From
					// address second and this INVITE transaction as its last transaction.
					// processCANCEL later uses that transaction to send 487.
					sessionData = new SessionData(toAddress, fromAddress, callIdHeader, inviteTransaction, false);
					sipUserAgent.getSessionDataMapping().addSessionData(sessionData);
				}

				/* On GUI the interface is updated to display the current status of the call */
				if (gui != null) {
					gui.updateStatus(new StringBuffer("Incoming call from ").append(remoteUser).append(" at ").append(fromSipURI.getHost())
							.toString());
					// With a GUI, 180 Ringing is sent here and the answer and hangup controls are
					// enabled. No final response is sent by this method in that case.
					Response response = sipUserAgent.getMessageFactory().createResponse(Response.RINGING, inviteReq);
					inviteTransaction.sendResponse(response);
					gui.postSentMessage(response.toString());
					gui.answerEnabled(true);
					gui.hangupEnabled(true);
				}

				// With a session interface, 180 Ringing is also sent here, and the outcome of the
				// call is left to callIncoming.
				if (sipUserAgent.si != null) {
				    /* With a session interface attached, send 180 Ringing */
					Response response = sipUserAgent.getMessageFactory().createResponse(Response.RINGING, inviteReq);
					inviteTransaction.sendResponse(response);
					System.out.println("Sent message:");
					System.out.println("-------------------------------------");
					System.out.println(response.toString());
					System.out.println("-------------------------------------");
				}

			} // end synchronized

			// callIncoming runs after the synchronized block has ended, so this server's monitor
			// is not held while the session interface handles the new call.
			if (sipUserAgent.si != null) {
				sipUserAgent.si.callIncoming(sessionData); // Callback to SIPInterface:callIncoming
			}
			/* Without GUI or session interface, answer immediately */
			if (sipUserAgent.si == null && gui == null)
				sipUserAgent.answerCall(null, null);

		} catch (ParseException pe) {
			// A ParseException from createResponse is reported as an unsupported status code, and
			// the INVITE gets no response from this method.
			if (gui != null)
				gui.showErrorMessage("Invite received, but could not send response! Status code not supported!", "Unable To Send Response", false);
			else {
				System.out.println("Invite received, but could not send response! Status code not supported!");
				pe.printStackTrace();
			}
		} catch (SipException se) {
			if (gui != null)
				gui.showErrorMessage("Invite received, but could not send response!", "Unable To Send Response", false);
			else {
				System.out.println("Invite received, but could not send response!");
				se.printStackTrace();
			}
		} catch (ClassCastException cce) {
			// A ClassCastException arises when the From or To URI is not a SipURI, for example a
			// tel URI. The INVITE is then dropped without a response.
			if (gui != null)
				gui.showErrorMessage("Received a corrupt invitation! Ignoring...", "Invalid Invite", false);
			else {
				System.out.println("Received a corrupt invitation! Ignoring...");
				cce.printStackTrace();
			}
		}
	}

	/**
	 * Processes an ACK request. Marks the session as active when the dialog
	 * is confirmed.
	 * 
	 * @param ackEvent
	 *            the request event that contains the ACK request
	 */
	private synchronized void processACK(RequestEvent ackEvent) {
		SIPUserAgent sipUserAgent = null;

		Request ack = ackEvent.getRequest();
		ServerTransaction tid = ackEvent.getServerTransaction();

		CallIdHeader callIdHeader = (CallIdHeader) ack.getHeader("Call-ID");
		if (callIdHeader == null)
			return;

		String callId = callIdHeader.getCallId();
		FromHeader fromHeader = (FromHeader) ack.getHeader("From");
		if (fromHeader == null)
			return;

		Address fromAddress = fromHeader.getAddress();
		SipURI fromSipURI = (SipURI) fromAddress.getURI();
		String remoteUser = fromAddress.getDisplayName();
		if (remoteUser == null)
			remoteUser = fromSipURI.getUser();

		ToHeader toHeader = (ToHeader) ack.getHeader("To");
		if (toHeader == null)
			return;

		Address toAddress = toHeader.getAddress();
		SipURI toSipURI = (SipURI) toAddress.getURI();
		// Identify which UserAgent the ACK is intended for
		int port = toSipURI.getPort();

		for (Enumeration e = sipAgents.elements(); e.hasMoreElements();) {
			sipUserAgent = (SIPUserAgent) e.nextElement();
			if (sipUserAgent.getSipProvider().getListeningPoint().getPort() == port)
				break;
		}

		if (sipUserAgent == null)
			return;

		SessionData sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
		if (sessionData != null) {
			if (!fromSipURI.getUser().equals(sessionData.getRemoteUser()) || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
					|| !callId.equals(sessionData.getCallId()))
				return;

			// The ACK's transaction becomes the session's last transaction. processTimeout
			// compares against it, and processCANCEL casts it back to a ServerTransaction.
			sessionData.setLastTransaction(tid);

			DialogState dialogState = tid.getDialog().getState();

			// Only a CONFIRMED dialog marks the session active. An ACK arriving in any other
			// dialog state leaves the session as it was.
			if (dialogState.getValue() == DialogState._CONFIRMED)
				{
				if (gui != null)
					gui.updateStatus(new StringBuffer("Session successfully set up with ").append(remoteUser).append(" at ").append(fromSipURI.getHost())
							.toString());
				else {
					System.out.println("-------------------------------------");
					System.out.println(new StringBuffer("Session successfully set up with ").append(remoteUser).append(" at ").append(fromSipURI.getHost())
							.toString());
					System.out.println("-------------------------------------");
				}

				// Once active, a later CANCEL gets 481 instead of terminating the INVITE, and a
				// timeout is reported rather than tearing the session down.
				sessionData.setActive(true);
			}
		}
	}

	/**
	 * Method that processes a BYE request. Sends an OK response, removes the
	 * session data of the call and updates the GUI if present.
	 * 
	 * @param requestEvent
	 *            the request event that contains the BYE request
	 */
	private synchronized void processBYE(RequestEvent requestEvent) {
		SessionData sessionData;
		SIPUserAgent sipUserAgent = null;
		// The agent is found by SipProvider identity, as in processTimeout, so a BYE whose To URI
		// has no port is still routed to the right agent.
		SipProvider sipProvider = (SipProvider) requestEvent.getSource();

		for (Enumeration e = sipAgents.elements(); e.hasMoreElements();) {
			sipUserAgent = (SIPUserAgent) e.nextElement();
			if (sipUserAgent.getSipProvider() == sipProvider)
				break;
		}

		if (sipUserAgent == null)
			return;

		Request request = requestEvent.getRequest();
		ServerTransaction serverTransactionId = requestEvent.getServerTransaction();

		CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");
		if (callIdHeader == null)
			return;

		String callId = callIdHeader.getCallId();
		FromHeader fromHeader = (FromHeader) request.getHeader("From");
		if (fromHeader == null)
			return;

		Address fromAddress = fromHeader.getAddress();
		SipURI fromSipURI = (SipURI) fromAddress.getURI();
		String remoteUser = fromAddress.getDisplayName();
		if (remoteUser == null)
			remoteUser = fromSipURI.getUser();

		sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);

		// A BYE for an unknown Call-ID, or from another user or host, gets no response from this
		// method.
		if (sessionData != null) {
			if (!fromSipURI.getUser().equals(sessionData.getRemoteUser()) || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
					|| !callId.equals(sessionData.getCallId()))
				return;

			// send an OK response to the BYE
			try {
				// 200 OK is sent before the session is removed. If sending fails, the exception is
				// only logged and the session is still removed below.
				Response response = sipUserAgent.getMessageFactory().createResponse(Response.OK, request);
				serverTransactionId.sendResponse(response);

				if (gui != null)
					gui.postSentMessage(response.toString());
				else {
					System.out.println("Sent message:");
					System.out.println("-------------------------------------");
					System.out.println(response.toString());
					System.out.println("-------------------------------------");
				}
			} catch (ParseException pe) {
				pe.printStackTrace();
			} catch (InvalidArgumentException iae) {
				iae.printStackTrace();
			} catch (SipException se) {
				se.printStackTrace();
				if (gui != null)
					gui.showErrorMessage("Bye received, but could not send response!", "Unable To Send Response", false);
				else
					System.out.println("Bye received, but could not send response!");
			}

			if (gui != null) {
				gui.updateStatus(new StringBuffer("Call to ").append(remoteUser).append(" at ").append(sessionData.getRemoteAddress())
						.append(" has been terminated").toString());
				gui.hangupEnabled(false);
				gui.callEnabled(true);
			} else {
				System.out.println("-------------------------------------");
				System.out.println(new StringBuffer("Call to ").append(remoteUser).append(" at ").append(sessionData.getRemoteAddress())
						.append(" has been terminated").toString());
				System.out.println("-------------------------------------");
			}

			// After removal, a retransmitted BYE for this Call-ID finds no session and is not
			// answered here.
			sessionData = null;
			sipUserAgent.getSessionDataMapping().removeSessionData(callId);
		}
	}

	/**
	 * Processes a CANCEL request. Answers 481 for unknown or already active
	 * sessions; otherwise terminates a pending INVITE with 487, answers the
	 * CANCEL with 200 and removes the session data.
	 * 
	 * @param requestEvent
	 *            the request event that contains the CANCEL request
	 */
	private synchronized void processCANCEL(RequestEvent requestEvent) {
		SIPUserAgent sipUserAgent = null;
		SessionData sessionData;
		SipProvider sipProvider = (SipProvider) requestEvent.getSource();

		for (Enumeration e = sipAgents.elements(); e.hasMoreElements();) {
			sipUserAgent = (SIPUserAgent) e.nextElement();
			if (sipUserAgent.getSipProvider() == sipProvider)
				break;
		}

		if (sipUserAgent == null)
			return;

		ServerTransaction serverTransactionId = requestEvent.getServerTransaction();
		Request request = requestEvent.getRequest();

		try {
			CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");
			if (callIdHeader == null)
				return;

			String callId = callIdHeader.getCallId();
			sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);

			// A CANCEL for an unknown Call-ID is answered 481 Call/Transaction Does Not Exist, and
			// so is one from a different user or host.
			if (sessionData == null) {
				Response response = sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
				serverTransactionId.sendResponse(response);
				if (gui != null)
					gui.postSentMessage(response.toString());
				else {
					System.out.println("Sent message:");
					System.out.println("-------------------------------------");
					System.out.println(response.toString());
					System.out.println("-------------------------------------");
				}
			} else {
				FromHeader fromHeader = (FromHeader) request.getHeader("From");
				if (fromHeader == null)
					return;

				Address fromAddress = fromHeader.getAddress();
				SipURI fromSipURI = (SipURI) fromAddress.getURI();
				String remoteUser = fromAddress.getDisplayName();
				if (remoteUser == null)
					remoteUser = fromSipURI.getUser();

				if (!fromSipURI.getUser().equals(sessionData.getRemoteUser()) || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
						|| !callId.equals(sessionData.getCallId())) {
					Response response = sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
					serverTransactionId.sendResponse(response);

					if (gui != null)
						gui.postSentMessage(response.toString());
					else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());
						System.out.println("-------------------------------------");
					}

					return;
				}

				// An active session has already been confirmed by ACK, so there is no pending
				// INVITE left to cancel and 481 is returned.
				if (sessionData.isSessionActive()) {
					Response response = sipUserAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
					serverTransactionId.sendResponse(response);
					if (gui != null)
						gui.postSentMessage(response.toString());
					else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());
						System.out.println("-------------------------------------");
					}
				} else {
					// The last recorded transaction is cast to ServerTransaction. If it is a
					// client transaction, the ClassCastException is caught at the end of this
					// method and only printed.
					ServerTransaction cancelerServerTransaction = (ServerTransaction) sessionData.getLastTransaction();
					Request lastTransactionRequest = cancelerServerTransaction.getRequest();

					// 487 is sent only if the last transaction is still the INVITE. If a PRACK or
					// UPDATE replaced it, no 487 goes out, but the CANCEL is still accepted with
					// 200 and the session removed.
					if (lastTransactionRequest.getMethod().equals(Request.INVITE)) {
						Response response = sipUserAgent.getMessageFactory().createResponse(Response.REQUEST_TERMINATED,
								lastTransactionRequest);
						// The reason phrase is set on the 487 sent on the INVITE's transaction,
						// not on the response to the CANCEL.
						response.setReasonPhrase("Request Terminated");
						cancelerServerTransaction.sendResponse(response);
						if (gui != null)
							gui.postSentMessage(response.toString());
						else {
							System.out.println("Sent message:");
							System.out.println("-------------------------------------");
							System.out.println(response.toString());
							System.out.println("-------------------------------------");
						}
					}

					// The 200 for the CANCEL goes on the CANCEL's own server transaction, separate
					// from the INVITE transaction that carried the 487.
					Response response = sipUserAgent.getMessageFactory().createResponse(Response.OK, request);
					serverTransactionId.sendResponse(response);

					if (gui != null) {
						gui.postSentMessage(response.toString());
						gui.updateStatus(new StringBuffer("Incoming call from ").append(remoteUser).append(" at ").append(fromSipURI.getHost())
								.append(" has been cancelled").toString());
						gui.callEnabled(true);
						gui.hangupEnabled(false);
						gui.answerEnabled(false);
					} else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());
						System.out.println("-------------------------------------");
					}

					// Removal by Call-ID means a retransmitted CANCEL for this call now takes the
					// 481 branch above.
					sessionData = null;
					sipUserAgent.getSessionDataMapping().removeSessionData(callId);
				}
			}
		} catch (ParseException pe) {
			pe.printStackTrace();
			if (gui != null)
				gui.showErrorMessage("Cancel received, but could not send response!", "Unable To Send Response", false);
			else
				System.out.println("Cancel received, but could not send response!");
		} catch (SipException se) {
			se.printStackTrace();
		} catch (InvalidArgumentException iae) {
			iae.printStackTrace();
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
	}

	/**
	 * Set a parameter for SDP.
	 */
	protected void setSdpParameters(String sdpParameters) {
		this.sdpParameters = sdpParameters;
	}

	/**
	 * Returns the body of a request as a string, or an empty string if the
	 * request carries no body.
	 */
	private static String bodyOf(Request request) {
		// getRawContent returns null for a request without a body, which becomes the empty string.
		// The bytes are decoded with the platform default charset.
		byte[] content = request.getRawContent();
		return content == null ? "" : new String(content);
	}

	/**
	 * Returns the service version of a profile, or null if the profile or one
	 * of the elements leading to the version is missing.
	 */
	private static String serviceVersionOf(Document doc) {
		if (doc == null)
			return null;
		// The W3C document is converted to a JDOM tree so the path General_Info,
		// Service_Identification, version can be walked with getChild, which returns null for a
		// missing child; each null ends the walk. For example, a version element holding 2.1
		// yields "2.1".
		Element root = new DOMBuilder().build(doc).getRootElement();
		Element generalInfo = root == null ? null : root.getChild("General_Info");
		Element serviceIdentification = generalInfo == null ? null : generalInfo.getChild("Service_Identification");
		Element version = serviceIdentification == null ? null : serviceIdentification.getChild("version");
		// getText returns the element text untrimmed, so surrounding whitespace becomes part of
		// the version string compared in processUPDATE.
		return version == null ? null : version.getText();
	}

	/**
	 * Processes a PRACK request. Stores the final profile carried in its body
	 * and answers the request.
	 * 
	 * @param prackEvent
	 *            the request event that contains the PRACK request
	 */
	private void processPRACK(RequestEvent prackEvent) {
		// The agent and session lookup mirrors processINVITE, by To port and then Call-ID, but
		// runs without holding this server's lock.
		SIPUserAgent sipUserAgent = null;
		SessionData sessionData = null;
		try {

			Request prackReq = prackEvent.getRequest();
			CallIdHeader callIdHeader = (CallIdHeader) prackReq.getHeader("Call-ID");
			if (callIdHeader == null)
				return;

			String callId = callIdHeader.getCallId();
			FromHeader fromHeader = (FromHeader) prackReq.getHeader("From");
			if (fromHeader == null)
				return;

			Address fromAddress = fromHeader.getAddress();
			SipURI fromSipURI = (SipURI) fromAddress.getURI();
			String remoteUser = fromAddress.getDisplayName();
			if (remoteUser == null)
				remoteUser = fromSipURI.getUser();
			String remoteHost = fromSipURI.getHost();

			ToHeader toHeader = (ToHeader) prackReq.getHeader("To");
			if (toHeader == null)
				return;

			Address toAddress = toHeader.getAddress();
			SipURI toSipURI = (SipURI) toAddress.getURI();
			// Identify which UserAgent the request is intended for
			int port = toSipURI.getPort();
			for (Enumeration e = sipAgents.elements(); e.hasMoreElements();) {
				sipUserAgent = (SIPUserAgent) e.nextElement();
				if (sipUserAgent.getSipProvider().getListeningPoint().getPort() == port) {
					break;
				}
			}
			if (sipUserAgent == null)
				return;

			ServerTransaction prackTransaction = null;

			prackTransaction = prackEvent.getServerTransaction();
			if (prackTransaction == null) {
				try {
					prackTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(prackReq);
				} catch (TransactionAlreadyExistsException taee) {
					// A retransmission: the existing transaction answers it.
					taee.printStackTrace();
					return;
				} catch (TransactionUnavailableException tue) {
					// This is a problem.
					tue.printStackTrace();
					return;
				}
			}

			if (!sipUserAgent.isClient) {
				Response response = sipUserAgent.getMessageFactory().createResponse(Response.DECLINE, prackReq);
				prackTransaction.sendResponse(response);
			}

			// A mismatched user or host gets 486. A PRACK for an unknown Call-ID creates a new
			// session with the PRACK as its last transaction.
			sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
			if (sessionData != null) {
				if (!fromSipURI.getUser().equals(sessionData.getRemoteUser()) || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
						|| !callId.equals(sessionData.getCallId())) {

					Response response = sipUserAgent.getMessageFactory().createResponse(Response.BUSY_HERE, prackReq);
					prackTransaction.sendResponse(response);
					if (gui != null)
						gui.postSentMessage(response.toString());
					else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());
						System.out.println("-------------------------------------");
					}

					return;

				}

				sessionData.setLastTransaction(prackTransaction);
			} else {
				sessionData = new SessionData(toAddress, fromAddress, callIdHeader, prackTransaction, false);
				sipUserAgent.getSessionDataMapping().addSessionData(sessionData);
			}

			// setFinalProfile takes the body as a string, while getFinalProfile yields the
			// Document passed to serviceVersionOf. The profile is also printed to standard output
			// even when a GUI is present.
			String body = bodyOf(prackReq);
			System.out.println("\nFinal profile:\n" + body);
			sessionData.setFinalProfile(body);

			// After a re-INVITE, in either STEP_ONE state, the stored version is kept for
			// processUPDATE to compare against this new profile. For example, stored 3 and a new
			// profile at 3 later returns the session to its prior state. In every other state the
			// new profile's version is stored right away.
			if (sessionData.getState() != SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE
					&& sessionData.getState() != SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE) {

				String versionString = serviceVersionOf(sessionData.getFinalProfile());
				sessionData.setServiceVersion(versionString);
			}

			/* With a session interface attached, answer the request */
			if (sipUserAgent.si != null)
				sipUserAgent.answerCall(null, prackReq);

			/* Without GUI or session interface, answer immediately */
			if (sipUserAgent.si == null && gui == null)
				sipUserAgent.answerCall(null, prackReq);

		} catch (ParseException pe) {
			if (gui != null)
				gui.showErrorMessage("Prack received, but could not send response! Status code not supported!", "Unable To Send Response", false);
			else {
				System.out.println("Prack received, but could not send response! Status code not supported!");
				pe.printStackTrace();
			}
		} catch (SipException se) {
			if (gui != null)
				gui.showErrorMessage("Invite received, but could not send response!", "Unable To Send Response", false);
			else {
				System.out.println("Invite received, but could not send response!");
				se.printStackTrace();
			}
		} catch (ClassCastException cce) {
			if (gui != null)
				gui.showErrorMessage("Received a corrupt invitation! Ignoring...", "Invalid Invite", false);
			else {
				System.out.println("Received a corrupt invitation! Ignoring...");
				cce.printStackTrace();
			}
		} catch (InvalidArgumentException e) {
		}
	}

	/**
	 * Processes an UPDATE request and advances the session state.
	 * 
	 * @param updateEvent
	 *            the request event that contains the UPDATE request
	 */
	public void processUPDATE(RequestEvent updateEvent) {
		// The lookup matches processPRACK: the agent is chosen by To port, the session by Call-ID,
		// user and host, and an unknown Call-ID creates a new session.
		SIPUserAgent sipUserAgent = null;
		SessionData sessionData = null;
		try {

			Request updateReq = updateEvent.getRequest();
			CallIdHeader callIdHeader = (CallIdHeader) updateReq.getHeader("Call-ID");
			if (callIdHeader == null)
				return;

			String callId = callIdHeader.getCallId();
			FromHeader fromHeader = (FromHeader) updateReq.getHeader("From");
			if (fromHeader == null)
				return;

			Address fromAddress = fromHeader.getAddress();
			SipURI fromSipURI = (SipURI) fromAddress.getURI();
			String remoteUser = fromAddress.getDisplayName();
			if (remoteUser == null)
				remoteUser = fromSipURI.getUser();
			String remoteHost = fromSipURI.getHost();

			ToHeader toHeader = (ToHeader) updateReq.getHeader("To");
			if (toHeader == null)
				return;

			Address toAddress = toHeader.getAddress();
			SipURI toSipURI = (SipURI) toAddress.getURI();
			// Identify which UserAgent the request is intended for
			int port = toSipURI.getPort();
			for (Enumeration e = sipAgents.elements(); e.hasMoreElements();) {
				sipUserAgent = (SIPUserAgent) e.nextElement();
				if (sipUserAgent.getSipProvider().getListeningPoint().getPort() == port) {
					break;
				}
			}
			if (sipUserAgent == null)
				return;

			ServerTransaction updateTransaction = null;

			updateTransaction = updateEvent.getServerTransaction();
			if (updateTransaction == null) {
				try {
					updateTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(updateReq);
				} catch (TransactionAlreadyExistsException taee) {
					// A retransmission: the existing transaction answers it.
					taee.printStackTrace();
					return;
				} catch (TransactionUnavailableException tue) {
					// This is a problem.
					tue.printStackTrace();
					return;
				}
			}

			if (!sipUserAgent.isClient) {
				Response response = sipUserAgent.getMessageFactory().createResponse(Response.DECLINE, updateReq);
				updateTransaction.sendResponse(response);
			}

			sessionData = sipUserAgent.getSessionDataMapping().getSessionData(callId);
			if (sessionData != null) {
				if (!fromSipURI.getUser().equals(sessionData.getRemoteUser()) || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
						|| !callId.equals(sessionData.getCallId())) {

					Response response = sipUserAgent.getMessageFactory().createResponse(Response.BUSY_HERE, updateReq);
					updateTransaction.sendResponse(response);
					if (gui != null)
						gui.postSentMessage(response.toString());
					else {
						System.out.println("Sent message:");
						System.out.println("-------------------------------------");
						System.out.println(response.toString());
						System.out.println("-------------------------------------");
					}

					return;

				}

				sessionData.setLastTransaction(updateTransaction);
			} else {
				sessionData = new SessionData(toAddress, fromAddress, callIdHeader, updateTransaction, false);
				sipUserAgent.getSessionDataMapping().addSessionData(sessionData);
			}

			// With a session interface attached, answer and advance the session state
			if (sipUserAgent.si != null) {
				// answerCall runs before the state is advanced, so it sees the state the session
				// had when this UPDATE arrived.
				sipUserAgent.answerCall(null, updateReq);

				// Each UPDATE advances one step. Setup goes from STARTING_NEGOTIATION to
				// ESTABLISHING_SESSION to IDLE. CHANGING_SERVICE goes to STREAMING, STREAMING goes
				// to CHANGING_RESOURCE, and the next UPDATE returns to STREAMING. States not
				// listed are left unchanged.
				if (sessionData.getState() == SessionData.STARTING_NEGOTIATION) {
					sessionData.setState(SessionData.ESTABLISHING_SESSION);
				} else if (sessionData.getState() == SessionData.ESTABLISHING_SESSION) {
					sessionData.setState(SessionData.IDLE);
				} else if (sessionData.getState() == SessionData.CHANGING_SERVICE) {
					// In CHANGING_SERVICE the UPDATE body replaces the final profile, and its
					// version becomes the current service version before streaming resumes.
					String body = bodyOf(updateReq);
					sessionData.setFinalProfile(body);
					String versionString = serviceVersionOf(sessionData.getFinalProfile());
					sessionData.setServiceVersion(versionString);
					sessionData.setState(SessionData.STREAMING);
					
				} else if (sessionData.getState() == SessionData.STREAMING) {
					// From STREAMING, the new profile and its version are stored and the body is
					// passed to sendUpdate with the same Call-ID. The peer's next UPDATE then
					// finds CHANGING_RESOURCE.
					String body = bodyOf(updateReq);
					sessionData.setFinalProfile(body);
					String versionString = serviceVersionOf(sessionData.getFinalProfile());
					sessionData.setServiceVersion(versionString);
					sessionData.setState(SessionData.CHANGING_RESOURCE);
					sipUserAgent.sendUpdate(body, callId);
				} else if (sessionData.getState() == SessionData.CHANGING_RESOURCE) {
					sessionData.setState(SessionData.STREAMING);
					serviceRequestListener.notifyGalleryProcessor(callId, sessionData);
				} else if (sessionData.getState() == SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_ONE) {
					// The version of the profile stored by PRACK is compared with the one kept
					// from before the re-INVITE. Equal values, for example both 2.0, resume
					// STREAMING at once. A different or missing version goes to STEP_TWO, and the
					// next UPDATE lands in IDLE.
					String versionString = serviceVersionOf(sessionData.getFinalProfile());
					if (versionString != null && versionString.equals(sessionData.getServiceVersion())) {
						sessionData.setState(SessionData.STREAMING);
						serviceRequestListener.notifyGalleryProcessor(callId, sessionData);
					} else {
						sessionData.setState(SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_TWO);
					}
				} else if (sessionData.getState() == SessionData.CHANGING_CLIENT_AFTER_STREAMING_STEP_TWO) {
					sessionData.setState(SessionData.IDLE);
				} else if (sessionData.getState() == SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE) {
					// As in the streaming case, an equal version returns to IDLE at once. A
					// different or null version needs one more UPDATE through
					// CHANGING_CLIENT_AFTER_IDLE_STEP_TWO.
					String versionString = serviceVersionOf(sessionData.getFinalProfile());
					if (versionString != null && versionString.equals(sessionData.getServiceVersion())) {
						sessionData.setState(SessionData.IDLE);
					} else {
						sessionData.setState(SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_TWO);
					}
				} else if (sessionData.getState() == SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_TWO) {
					sessionData.setState(SessionData.IDLE);
				}

				// The OK to the initial INVITE is sent only once per session
			if (!sessionData.getOKInviteSent()){
				// establishDialog is retried on every UPDATE until it returns true. Only then is
				// the flag set, so a false result leaves the next UPDATE to try again.
				boolean result = sipUserAgent.si.establishDialog(callId);
					// On the first success for this server, the listener is built with the agent's
					// si cast to ServerSipController. An si of another type throws
					// ClassCastException, which lands in the corrupt-invitation handler below
					// after the flag is already set.
					if (result == true){
						sessionData.setOKInviteSent(true);

			// Activation of ServiceRequestListener
			        if (this.serviceRequestListener == null) {
				        // Only one listener exists per SIPUserAgentServer. It is created with the
				        // Call-ID of the first call whose dialog was established and with that
				        // agent's initiator as controller, and it is shared by later calls on
				        // every agent.
				        serviceRequestListener = new ServiceRequestListener(callId, (ServerSipController) sipUserAgent.si);	
				        serviceRequestListener.start();
			        }
					}
				}
			}

			/* Without GUI or session interface, answer immediately */
			if (sipUserAgent.si == null && gui == null)
				sipUserAgent.answerCall(null, updateReq);

		} catch (ParseException pe) {
			// These handlers only report the failure. State changes made earlier in the method
			// stay in SessionData.
			if (gui != null)
				gui.showErrorMessage("Update received, but could not send response! Status code not supported!", "Unable To Send Response", false);
			else {
				System.out.println("Update received, but could not send response! Status code not supported!");
				pe.printStackTrace();
			}
		} catch (SipException se) {
			if (gui != null)
				gui.showErrorMessage("Invite received, but could not send response!", "Unable To Send Response", false);
			else {
				System.out.println("Update received, but could not send response!");
				se.printStackTrace();
			}
		} catch (ClassCastException cce) {
			if (gui != null)
				gui.showErrorMessage("Received a corrupt invitation! Ignoring...", "Invalid Invite", false);
			else {
				System.out.println("Received a corrupt invitation! Ignoring...");
				cce.printStackTrace();
			}
		} catch (InvalidArgumentException e) {
		}
	}

	/**
	 * Transport I/O errors are ignored, and no session data is removed here.
	 */
	public void processIOException(IOExceptionEvent exceptionEvent) {
	}

	/**
	 * Transaction termination is ignored. Cleanup relies on responses, BYE, CANCEL and
	 * processTimeout.
	 */
	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
	}

	/**
	 * Dialog termination is not tracked, so SessionData stays in the mapping until one of the
	 * handlers above removes it.
	 */
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
	}

}
