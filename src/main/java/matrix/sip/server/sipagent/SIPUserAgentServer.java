/*
 * Acts as the SIP listener for a set of user agents: it routes each incoming request, response or
 * timeout to the SIPUserAgent it belongs to, checks it against that agent's single SessionData,
 * answers it, and reports it to a GUI or, with no GUI, to standard output. Most requests find
 * their agent by the local port in the To URI, BYE, CANCEL and timeouts by the SipProvider that
 * raised the event, and responses by the port in the From URI. An incoming call goes from INVITE
 * (answered with 180 Ringing) to a PRACK whose body is an XML profile, then to UPDATE requests
 * that step SessionData through its negotiation and streaming states. BYE, CANCEL, failed final
 * responses and timeouts of a session not yet set up all clear the agent's SessionData to null.
 * Profiles parsed from PRACK and UPDATE bodies go into one shared field and are passed to
 * ServerQNC, and a ServiceRequestListener is started the first time establishDialog succeeds
 * during an UPDATE.
 */
package matrix.sip.server.sipagent;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.EventObject;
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
import javax.sip.header.HeaderAddress;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import matrix.sip.server.ProfileManager;
import matrix.sip.server.ServerQNC;

import sydeno.vrserviceprocessor.ServiceRequestListener;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * processResponse, processACK, processBYE and processCANCEL are synchronized on this instance, and
 * processINVITE locks this only for part of its work; processRequest, processPRACK, processUPDATE
 * and processTimeout take no lock, so the shared finalProfile and serviceRequestListener fields
 * are read and written without one.
 */
public class SIPUserAgentServer implements SipListener {

    /**
     * Holds the SIPUserAgent objects that events are matched against; every handler casts the
     * elements to SIPUserAgent and scans them in insertion order, stopping at the first one that
     * matches.
     */
    public Vector sipAgents = new Vector();
    /**
     * When null, every handler prints messages and status lines to standard output instead, and
     * INVITE, PRACK and UPDATE answer the call automatically as long as the agent's si is also
     * null.
     */
    SIPUserAgentGuiInterface gui;
    private String sdpParameters;
    /**
     * Last profile that parsed without error; PRACK and UPDATE bodies replace it, UPDATE compares
     * its version in CHANGING_CLIENT_AFTER_IDLE_STEP_ONE, and it is passed on to serverQNC.
     */
    private org.w3c.dom.Document finalProfile;
    /**
     * Stays null until the first UPDATE where establishDialog returns true; PRACK only passes its
     * profile to serverQNC once this is set.
     */
    private ServiceRequestListener serviceRequestListener = null;
    /**
     * Receives each new final profile, and is handed to the ServiceRequestListener when that
     * listener is created.
     */
    private ServerQNC serverQNC = null;

    /**
     * Constructor of SIPUserAgentServer.
     * 
     * @param serverQNC
     * @param gui
     */
    public SIPUserAgentServer(ServerQNC serverQNC, SIPUserAgentGuiInterface gui) {
        // Both references are kept as given; gui may be null, which switches all reporting to the
        // console.
        this.serverQNC = serverQNC;
        this.gui = gui;
    }

    /**
     * Dispatches an incoming request to the handler for its method.
     * 
     * @param requestEvent javax.sip.RequestEvent
     */

    public void processRequest(RequestEvent requestEvent) {
        // Every request is logged before dispatch, so requests that are later ignored still appear
        // in the GUI or on the console.
        Request request = requestEvent.getRequest();

        if (gui != null) {
            gui.postReceivedMessage(request.toString());
        } else {
            System.out.println("Received message:");
            System.out.println("-------------------------------------");
            System.out.println(request.toString());
            System.out.println("-------------------------------------");
        }

        // Only the six methods below are handled; a request with any other method is logged and
        // gets no response from this class.
        String method = request.getMethod();

        if (method.equals(Request.INVITE)) {
            try {
                // processINVITE passes InvalidArgumentException up and it is dropped here without
                // a report; its other checked exceptions are handled inside it.
                processINVITE(requestEvent);
            } catch (InvalidArgumentException e) {
            }
        } else if (method.equals(Request.ACK)) {
            processACK(requestEvent);
        } else if (method.equals(Request.BYE)) {
            processBYE(requestEvent);
        } else if (method.equals(Request.CANCEL)) {
            processCANCEL(requestEvent);
        } else if (method.equals(Request.PRACK)) {
            processPRACK(requestEvent);
        } else if (method.equals(Request.UPDATE)) {
            processUPDATE(requestEvent);
        }
    } // end processRequest

    /**
     * Process an incoming response message:
     * <UL>
     * <LI>
     * <CODE>Ringing</CODE>: Update the session dialog and notify the GUI.</LI>
     * <LI>
     * <CODE>Final Responses</CODE>: Acknowledge final responses to INVITE, UPDATE and PRACK requests and
     * update the session state.</LI>
     * </UL>
     * 
     * @param responseEvent javax.sip.ResponseEvent
     */

    public synchronized void processResponse(ResponseEvent responseEvent) {
        // Runs under this object's lock, so it never overlaps the synchronized request handlers
        // while it updates SessionData.
        Response response = responseEvent.getResponse();

        SIPUserAgent sipAgent = null;

        // This client transaction supplies both the ACK for a final INVITE response and the dialog
        // saved in SessionData.
        ClientTransaction transaction = responseEvent.getClientTransaction();

        if (gui != null) {
            gui.postReceivedMessage(response.toString());
        } else {
            System.out.println("Received message:");
            System.out.println("-------------------------------------");
            System.out.println(response.toString());
            System.out.println("-------------------------------------");
        }

        // A response lacking Call-ID, To or From is dropped silently before any agent is looked
        // up.
        CallIdHeader callIdHeader = (CallIdHeader) response.getHeader("Call-ID");

        if (callIdHeader == null)
            return;
        String callId = callIdHeader.getCallId();

        ToHeader toHeader = (ToHeader) response.getHeader("To");

        if (toHeader == null)
            return;
        Address toAddress = toHeader.getAddress();

        SipURI toSipURI = (SipURI) toAddress.getURI();

        // The display name is used for status text when present, otherwise the user part of the To
        // URI.
        String toUser = toAddress.getDisplayName();

        if (toUser == null)
            toUser = toSipURI.getUser();

        FromHeader fromHeader = (FromHeader) response.getHeader("From");

        if (fromHeader == null)
            return;
        Address fromAddress = fromHeader.getAddress();

        SipURI fromSipURI = (SipURI) fromAddress.getURI();

        // The port of the From URI is compared with each agent's listening port to decide which
        // agent sent the original request.
        int localport = fromSipURI.getPort();

        Enumeration e = sipAgents.elements();

        while (e.hasMoreElements()) {
            sipAgent = (SIPUserAgent) e.nextElement();

            if (sipAgent.getSipProvider().getListeningPoint().getPort() == localport) {
                break;
            }
        }

        if (sipAgent == null)
            return;

        try {
            int statusCode = response.getStatusCode();

            CSeqHeader cSeq = (CSeqHeader) response.getHeader("CSeq");

            SessionData sessionData = sipAgent.getSessionData();

            // With no current session there is nothing to match the response to, so it is ignored.
            if (sipAgent.getSessionData() == null)
                return;

            // Only responses belonging to the current session are handled.
            if (!toSipURI.getUser().equals(sessionData.getRemoteUser())
                || !toSipURI.getHost().equals(sessionData.getRemoteHost())
                || !callId.equals(sessionData.getCallId()))
                {return;}

            // Final responses (status 200 and up) to INVITE, UPDATE or PRACK: for example 200 on
            // INVITE takes the ACK path below, while 486 on INVITE passes both tests and goes to
            // the failure branch.
            if ((cSeq.getMethod().equals("INVITE") || cSeq.getMethod().equals("UPDATE") || cSeq.getMethod().equals("PRACK"))
                                && statusCode > 199) {
                if (statusCode > 199 && statusCode < 300) {
                    if (cSeq.getMethod().equals("INVITE")) {
                        // The ACK for a 2xx is built from the client transaction, then its routing
                        // is rebuilt from the request that opened the dialog.
                        Request req = transaction.createAck();

                        // Submit the ACK to send it to the
                        // destination.
                        req.removeHeader("Route");

                        // Route headers of the dialog's first request are copied first, then each
                        // of its Record-Route addresses is added as a further Route header, both
                        // in iteration order.
                        ListIterator list = transaction.getDialog().getFirstTransaction().getRequest().getHeaders("Route");
                        ListIterator recordRouteList = transaction.getDialog().getFirstTransaction().getRequest().getHeaders("Record-Route");

                        if (list != null) {
                            while (list.hasNext()) {
                                RouteHeader o = (RouteHeader) list.next();
                                RouteHeader rh = sipAgent.getHeaderFactory().createRouteHeader(o.getAddress());
                                req.addHeader(rh);
                            }
                        }

                        if (recordRouteList != null) {
                            while (recordRouteList.hasNext()) {
                                RecordRouteHeader o = (RecordRouteHeader) recordRouteList.next();
                                RouteHeader rh = sipAgent.getHeaderFactory().createRouteHeader(o.getAddress());
                                req.addHeader(rh);
                            }
                        }

                        // The ACK for a 2xx answer is sent through the dialog, not the
                        // transaction, as SIP requires for that ACK.
                        transaction.getDialog().sendAck(req);

                        if (gui != null) {
                            gui.postSentMessage(req.toString());
                        } else {
                            System.out.println("Sent message:");
                            System.out.println("-------------------------------------");
                            System.out.println(req.toString());
                            System.out.println("-------------------------------------");
                        }

                        // Only the first 2xx sets the session active and saves the dialog; a
                        // repeated 2xx still gets its ACK but changes no state and notifies nobody
                        // again.
                        if (!sessionData.isSessionActive()) {
                            sessionData.setActive(true);

                            sessionData.setDialog(transaction.getDialog());

                            // The host in the status text comes from the ACK's request URI and the
                            // user from its To header, which can differ from the addresses saved
                            // in SessionData.
                            SipURI sipURI = (SipURI) req.getRequestURI();
                            ToHeader to = (ToHeader) req.getHeader("To");
                            SipURI ackToSipURI = (SipURI) to.getAddress().getURI();

                            if (gui != null) {
                                gui.updateStatus("Session successfully setup with " + ackToSipURI.getUser() + " at " + sipURI.getHost());

                                gui.cancelEnabled(false);
                                gui.hangupEnabled(true);
                            } else {
                                System.out.println("-------------------------------------");
                                System.out.println("Session successfully setup with " + ackToSipURI.getUser() + " at " + sipURI.getHost());
                                System.out.println("-------------------------------------");
                            }

                            // The agent's si, when set, is told that setup succeeded only on this
                            // first activation.
                            if (sipAgent.si != null) {
                                sipAgent.si.sipNegotiationSuccessHandling();
                            }

                        }
                    } else if (cSeq.getMethod().equals("PRACK")) {
                        // OK received for PRACK.
                    } else if (cSeq.getMethod().equals("UPDATE")) {
                        // OK received for UPDATE.
                    }
                } else if (statusCode > 299) {
                    // The transaction sends this ACK itself.
                    Request req = transaction.createAck();

                    if (gui != null) {
                        gui.postSentMessage(req.toString());
                    } else {
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(req.toString());
                        System.out.println("-------------------------------------");
                    }

                    if (gui != null) {
                        gui.updateStatus("Failed to setup a session with " + toUser + " at " + sessionData.getRemoteAddress());
                        gui.cancelEnabled(false);
                        gui.callEnabled(true);
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Failed to setup a session with " + toUser + " at " + sessionData.getRemoteAddress());
                        System.out.println("-------------------------------------");
                    }

                    // Clearing SessionData first means any later response of this call fails the
                    // session check at the top.
                    sipAgent.setSessionData(null);

                    if (sipAgent.si != null) {
                        sipAgent.si.sipNegotiationFailureHandling();
                    }
                }
            } else if (cSeq.getMethod().equals("CANCEL")) {
                // A 2xx to CANCEL and a 481 to CANCEL are handled alike: either way the outgoing
                // call is treated as cancelled and the session cleared.
                if (statusCode > 199 && statusCode < 300) {
                    if (gui != null) {
                        gui.updateStatus("Call to " + toUser + " at " + sessionData.getRemoteAddress() + " has been cancelled");
                        gui.callEnabled(true);
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Call to " + toUser + " at " + sessionData.getRemoteAddress() + " has been cancelled");
                        System.out.println("-------------------------------------");
                    }

                    sipAgent.setSessionData(null);
                } else if (statusCode == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST) {
                    if (gui != null) {
                        gui.updateStatus("Call to " + toUser + " at " + sessionData.getRemoteAddress() + " has been cancelled");
                        gui.callEnabled(true);
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Call to " + toUser + " at " + sessionData.getRemoteAddress() + " has been cancelled");
                        System.out.println("-------------------------------------");
                    }

                    sipAgent.setSessionData(null);
                }
            }

            else if (statusCode > 99 && statusCode < 200) {
                if (statusCode == Response.RINGING) {
                    if (gui != null) {
                        gui.updateStatus("Ringing...");
                    } else {
                        System.out.println("-------------------------------------");
                        System.out.println("Ringing...");
                        System.out.println("-------------------------------------");
                    }

                    sessionData.setDialog(transaction.getDialog());
                } else if (response.getHeader("RSeq") != null && sipAgent.si != null) {
                    // A reliable provisional response: the initiator answers it with sendPRACK.
                    sessionData.setDialog(transaction.getDialog());
                    // The remote address, the agent's authorization tokens, the Call-ID, the whole
                    // response event and the agent itself go to si so it can continue the
                    // negotiation.
                    sipAgent.si.NegotiationInProgress(sessionData.getRemoteAddress().toString(), sipAgent.AuthorizationTokens, callId,
                                                      responseEvent, sipAgent);
                }
            }
        } catch (TransactionDoesNotExistException tdne) {
            if (gui != null) {
                gui.showErrorMessage("Couldn't send the bye message after the unsuccesful final response!", "Unable to send BYE", false);
            } else {
                System.out.println("Couldn't send the bye message after the unsuccesful final response!");
                tdne.printStackTrace();
            }
        } catch (SipException se) {
            // Covers createAck and sendAck failures; SessionData may already hold changes made
            // before the failing call.
            if (gui != null) {
                gui.showErrorMessage("Response received, but could not send ACK or BYE!", "Unable To Send message", false);
            } else {
                System.out.println("Response received, but could not send ACK or BYE!");
                se.printStackTrace();
            }
        }
    } // end processResponse

    /**
     * Handles a timeout on the last transaction of the current session. If the session was not yet active,
     * the session setup is reported as failed and the session data is dropped.
     * 
     * @param timeoutEvent javax.sip.TimeoutEvent
     */

    public void processTimeout(TimeoutEvent timeoutEvent) {
        SIPUserAgent sipAgent = null;

        // Timeouts are matched to an agent by comparing the event's source with each agent's
        // SipProvider by identity, not by port.
        SipProvider source = (SipProvider) timeoutEvent.getSource();

        Enumeration e = sipAgents.elements();

        while (e.hasMoreElements()) {
            sipAgent = (SIPUserAgent) e.nextElement();

            if (sipAgent.getSipProvider() == source)
                break;
        }

        if (sipAgent == null)
            return;

        Transaction transaction = null;

        // A timeout carries either a server or a client transaction, and only that one is used in
        // the comparison below.
        if (timeoutEvent.isServerTransaction()) {
            transaction = timeoutEvent.getServerTransaction();
        } else {
            transaction = timeoutEvent.getClientTransaction();
        }

        // Only a timeout on the transaction stored as the session's last one counts; timeouts of
        // older or unrelated transactions are ignored.
        if (sipAgent.getSessionData() != null && transaction.equals(sipAgent.getSessionData().getLastTransaction())) {
            // For an established session the timeout is only reported; SessionData stays so the
            // call can still be ended normally.
            if (sipAgent.getSessionData().isSessionActive()) {
                if (gui != null) {
                    gui.showErrorMessage("A timeout has occured on a transaction belonging to the current session!", "Transaction Timeout", false);
                } else {
                    System.out.println("-------------------------------------");
                    System.out.println("A timeout has occured on a transaction belonging to the current session!");
                    System.out.println("-------------------------------------");
                }
            } else {
                // For a session that never became active, the stored display name is preferred for
                // the message, falling back to the remote user.
                String remoteName = sipAgent.getSessionData().getRemoteUserDisplayName();

                if (remoteName == null)
                    remoteName = sipAgent.getSessionData().getRemoteUser();

                if (gui != null) {
                    gui.updateStatus("Failed to set up a session with " + remoteName + " at " + sipAgent.getSessionData().getRemoteAddress());
                    gui.callEnabled(true);
                    gui.cancelEnabled(false);
                } else {
                    System.out.println("-------------------------------------");
                    System.out.println("Failed to set up a session with " + remoteName + " at " + sipAgent.getSessionData().getRemoteAddress());
                    System.out.println("-------------------------------------");
                }

                if (sipAgent.si != null) {
                    sipAgent.si.sipNegotiationFailureHandling();
                }

                // Cleared last, after si and the GUI have used the session's details.
                sipAgent.setSessionData(null);
            }
        }
    } // end processTimeout

    /**
     * Handle an incoming INVITE request by sending back a <CODE>Ringing</CODE> response and notifying the GUI or the
     * service interface. Update the session data that is kept by the user agent.
     * 
     * @param requestEvent javax.sip.RequestEvent
     */

    private void processINVITE(RequestEvent requestEvent) throws InvalidArgumentException {
        // Declared outside the lock because the si callbacks after the synchronized block use it
        // again.
        SIPUserAgent sipAgent = null;

        try {
            // The lock covers agent lookup, the session checks and the 180 responses; a return
            // inside the block leaves the whole method, so callIncoming and auto-answer are
            // skipped on those paths.
            synchronized (this) {
                Request request = requestEvent.getRequest();

                CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");

                if (callIdHeader == null)
                    return;
                String callId = callIdHeader.getCallId();

                FromHeader fromHeader = (FromHeader) request.getHeader("From");

                if (fromHeader == null)
                    return;
                Address fromAddress = fromHeader.getAddress();

                // A From or To URI that is not a SipURI throws ClassCastException here, which the
                // last catch reports as a corrupt invitation.
                SipURI sipURI = (SipURI) fromAddress.getURI();

                String displayName = fromAddress.getDisplayName();

                if (displayName == null)
                    displayName = sipURI.getUser();

                String remoteHost = sipURI.getHost();

                ToHeader toHeader = (ToHeader) request.getHeader("To");

                if (toHeader == null)
                    return;
                Address toAddress = toHeader.getAddress();

                SipURI toSipURI = (SipURI) toAddress.getURI();

                // The port in the To URI picks the local agent whose listening point uses that
                // port.
                int localport = toSipURI.getPort();

                Enumeration e = sipAgents.elements();

                while (e.hasMoreElements()) {
                    sipAgent = (SIPUserAgent) e.nextElement();

                    if (sipAgent.getSipProvider().getListeningPoint().getPort() == localport) {
                        break;
                    }
                }

                if (sipAgent == null)
                    return;

                ServerTransaction transaction = null;

                transaction = requestEvent.getServerTransaction();

                // The stack may deliver the request without a server transaction; one is then
                // created so responses can be sent.
                if (transaction == null) {
                    try {
                        transaction = sipAgent.getSipProvider().getNewServerTransaction(request);
                    } catch (TransactionAlreadyExistsException taee) {
                        // A retransmission: the existing transaction answers it.
                        taee.printStackTrace();
                        return;
                    } catch (TransactionUnavailableException tue) {
                        tue.printStackTrace();
                        return;
                    }
                }

                // An agent whose isClient flag is false refuses every call with 603 Decline and
                // keeps no session.
                if (sipAgent.isClient == false) {
                    // Send a decline message.
                    Response response = sipAgent.getMessageFactory().createResponse(Response.DECLINE, request);

                    transaction.sendResponse(response);
                    return;
                }

                SessionData sessionData = sipAgent.getSessionData();

                // An existing session means this INVITE is either a re-INVITE within that call or
                // a second caller.
                if (sipAgent.getSessionData() != null) {
                    // A different remote user, host or Call-ID gets 486 Busy Here; the current
                    // session is left untouched.
                    if (!sipURI.getUser().equals(sessionData.getRemoteUser())
                        || !sipURI.getHost().equals(sessionData.getRemoteHost())
                        || !callId.equals(sessionData.getCallId()))
                    {
                        Response response = sipAgent.getMessageFactory().createResponse(Response.BUSY_HERE, request);
                        transaction.sendResponse(response);

                        if (gui != null) {
                            gui.postSentMessage(response.toString());
                        } else {
                            System.out.println("Sent message:");
                            System.out.println("-------------------------------------");
                            System.out.println(response.toString());
                            System.out.println("-------------------------------------");
                        }

                        return;
                    }

                    // For a re-INVITE the new transaction becomes the last one, so a later CANCEL
                    // or timeout targets it.
                    sipAgent.getSessionData().setLastTransaction(transaction);

                    // A re-INVITE during STREAMING moves to CHANGING_CLIENT_AFTER_STREAMING, and
                    // one in IDLE to CHANGING_CLIENT_AFTER_IDLE_STEP_ONE, which PRACK and UPDATE
                    // then act on; other states are left as they are.
                    if (sipAgent.getSessionData().getState() == SessionData.STREAMING) {
                        sipAgent.getSessionData().setState(SessionData.CHANGING_CLIENT_AFTER_STREAMING);
                    } else if (sipAgent.getSessionData().getState() == SessionData.IDLE) {
                        sipAgent.getSessionData().setState(SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE);
                    }

                } else {
                    // A first INVITE creates the session from the To and From addresses, the
                    // Call-ID header and this server transaction.
                    sipAgent.setSessionData(new SessionData(toAddress, fromAddress, callIdHeader, transaction, false));
                }

                // With a GUI, 180 Ringing is sent and the answer and hang-up controls are enabled
                // so the user can respond.
                if (gui != null) {
                    gui.updateStatus("Incoming call from " + displayName + " at " + sipURI.getHost());

                    Response response = sipAgent.getMessageFactory().createResponse(Response.RINGING, request);
                    transaction.sendResponse(response);
                    gui.postSentMessage(response.toString());

                    gui.answerEnabled(true);
                    gui.hangupEnabled(true);
                }

                // When si is set a 180 Ringing is sent here too and always printed to the console,
                // whether or not a GUI exists.
                if (sipAgent.si != null) {
                    Response response = sipAgent.getMessageFactory().createResponse(Response.RINGING, request);
                    transaction.sendResponse(response);

                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }
            }

            // Called after the lock is released, with the session that was just created or
            // updated.
            if (sipAgent.si != null) {
                sipAgent.si.callIncoming(sipAgent.getSessionData());
            }

            // With neither si nor a GUI the call is answered at once by the agent itself.
            if ((sipAgent.si == null) && (gui == null)) {
                sipAgent.answerCall(null);
            }
        } catch (ParseException pe) {
            if (gui != null) {
                gui.showErrorMessage("Invite received, but could not send response! Status code not supported!", "Unable To Send Response", false);
            } else {
                System.out.println("Invite received, but could not send response! Status code not supported!");
                pe.printStackTrace();
            }
        } catch (SipException se) {
            if (gui != null) {
                gui.showErrorMessage("Invite received, but could not send response!", "Unable To Send Response", false);
            } else {
                System.out.println("Invite received, but could not send response!");
                se.printStackTrace();
            }
        } catch (ClassCastException cce) {
            if (gui != null) {
                gui.showErrorMessage("Received a corrupt invitation! Ignoring...", "Invalid Invite", false);
            } else {
                System.out.println("Received a corrupt invitation! Ignoring...");
                cce.printStackTrace();
            }
        }
    } // end processInvite

    /**
     * Process an incoming ACK request.
     * 
     * @param requestEvent javax.sip.RequestEvent
     */

    private synchronized void processACK(RequestEvent requestEvent) {
        // Holds the whole object lock, like BYE and CANCEL, so the session checks and updates
        // cannot interleave with them.
        SIPUserAgent sipAgent = null;

        Request request = requestEvent.getRequest();

        // The ACK's server transaction becomes the session's last transaction and supplies the
        // dialog whose state is checked below.
        ServerTransaction transaction = requestEvent.getServerTransaction();

        CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");

        if (callIdHeader == null)
            return;
        String callId = callIdHeader.getCallId();

        FromHeader fromHeader = (FromHeader) request.getHeader("From");

        if (fromHeader == null)
            return;
        Address fromAddress = fromHeader.getAddress();

        SipURI fromSipURI = (SipURI) fromAddress.getURI();

        String remoteName = fromAddress.getDisplayName();

        if (remoteName == null)
            remoteName = fromSipURI.getUser();

        ToHeader toHeader = (ToHeader) request.getHeader("To");

        if (toHeader == null)
            return;
        Address toAddress = toHeader.getAddress();

        SipURI toSipURI = (SipURI) toAddress.getURI();

        // As with INVITE, the port in the To URI picks the agent.
        int localport = toSipURI.getPort();

        Enumeration e = sipAgents.elements();

        while (e.hasMoreElements()) {
            sipAgent = (SIPUserAgent) e.nextElement();

            if (sipAgent.getSipProvider().getListeningPoint().getPort() == localport) {
                break;
            }
        }

        if (sipAgent == null)
            return;

        SessionData sessionData = sipAgent.getSessionData();

        // An ACK with no current session is ignored.
        if (sipAgent.getSessionData() == null) {
            return;
        }

        // An ACK from another peer or for another Call-ID is ignored and the session is left
        // alone.
        if (!fromSipURI.getUser().equals(sessionData.getRemoteUser())
            || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
            || !callId.equals(sessionData.getCallId()))
        {
            return;
        }

        sipAgent.getSessionData().setLastTransaction(transaction);

        // The session becomes active only once the dialog reports CONFIRMED; in any other dialog
        // state the ACK just updates the last transaction.
        DialogState dialogState = transaction.getDialog().getState();

        if (dialogState.getValue() == DialogState._CONFIRMED) {
            if (gui != null) {
                gui.updateStatus("Session successfully set up with " + remoteName + " at " + fromSipURI.getHost());
            } else {
                System.out.println("-------------------------------------");
                System.out.println("Session successfully set up with " + remoteName + " at " + fromSipURI.getHost());
                System.out.println("-------------------------------------");
            }

            sipAgent.getSessionData().setActive(true);
        }
    } // end processAck

    /**
     * Process an incoming BYE request by acknowledging that transaction (200 OK), reporting the ended call and
     * dropping the session data.
     * 
     * @param requestEvent javax.sip.RequestEvent
     */

    private synchronized void processBYE(RequestEvent requestEvent) {
        SIPUserAgent sipAgent = null;

        // BYE finds its agent by the SipProvider that raised the event rather than by port.
        SipProvider source = (SipProvider) requestEvent.getSource();

        Enumeration e = sipAgents.elements();

        while (e.hasMoreElements()) {
            sipAgent = (SIPUserAgent) e.nextElement();

            if (sipAgent.getSipProvider() == source)
                break;
        }

        if (sipAgent == null)
            return;

        Request request = requestEvent.getRequest();

        ServerTransaction transaction = requestEvent.getServerTransaction();

        CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");

        if (callIdHeader == null)
            return;
        String callId = callIdHeader.getCallId();

        FromHeader fromHeader = (FromHeader) request.getHeader("From");

        if (fromHeader == null)
            return;
        Address fromAddress = fromHeader.getAddress();

        SipURI fromSipURI = (SipURI) fromAddress.getURI();

        String remoteName = fromAddress.getDisplayName();

        if (remoteName == null)
            remoteName = fromSipURI.getUser();

        SessionData sessionData = sipAgent.getSessionData();

        // With no session, or one that does not match the sender and Call-ID, the BYE gets no
        // response from this class.
        if (sipAgent.getSessionData() == null) {
            return;
        }

        if (!fromSipURI.getUser().equals(sessionData.getRemoteUser())
            || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
            || !callId.equals(sessionData.getCallId()))
        {
            return;
        }

        try {
            // The BYE is answered with 200 OK on its own server transaction.
            Response response = sipAgent.getMessageFactory().createResponse(Response.OK, request);
            transaction.sendResponse(response);

            if (gui != null) {
                gui.postSentMessage(response.toString());
            } else {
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

            if (gui != null) {
                gui.showErrorMessage("Bye received, but could not send response!", "Unable To Send Response", false);
            } else {
                System.out.println("Bye received, but could not send response!");
            }
        }

        if (gui != null) {
            // Status text uses the sender's display name, or user part, and the remote address
            // stored in the session.
            gui.updateStatus("Call to " + remoteName + " at " + sessionData.getRemoteAddress() + " has been terminated");

            gui.hangupEnabled(false);
            gui.callEnabled(true);
        } else {
            System.out.println("-------------------------------------");
            System.out.println("Call to " + remoteName + " at " + sessionData.getRemoteAddress() + " has been terminated");
            System.out.println("-------------------------------------");
        }

        // Clearing SessionData frees the agent to take or place a new call.
        sipAgent.setSessionData(null);
    } // end processBye

    /**
     * Process an incoming CANCEL request. If there is no matching pending session, a 481 response is returned.
     * Otherwise the pending INVITE is answered with 487, the CANCEL with 200 OK, and the session data is dropped.
     * 
     * @param requestEvent javax.sip.RequestEvent
     */

    private synchronized void processCANCEL(RequestEvent requestEvent) {
        SIPUserAgent sipAgent = null;

        // Like BYE, the agent is chosen by provider identity.
        SipProvider source = (SipProvider) requestEvent.getSource();

        Enumeration e = sipAgents.elements();

        while (e.hasMoreElements()) {
            sipAgent = (SIPUserAgent) e.nextElement();

            if (sipAgent.getSipProvider() == source)
                break;
        }

        if (sipAgent == null)
            return;

        Response response;
        ServerTransaction transaction = requestEvent.getServerTransaction();

        Request request = requestEvent.getRequest();

        try {
            SessionData sessionData = sipAgent.getSessionData();

            // A CANCEL with no session gets 481 Call/Transaction Does Not Exist and changes
            // nothing.
            if (sessionData == null) {
                response = sipAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
                transaction.sendResponse(response);

                if (gui != null) {
                    gui.postSentMessage(response.toString());
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }

                return;
            }

            // The Call-ID and From checks run only after the no-session case, so that case answers
            // even a CANCEL lacking these headers.
            CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");

            if (callIdHeader == null)
                return;
            String callId = callIdHeader.getCallId();

            FromHeader fromHeader = (FromHeader) request.getHeader("From");

            if (fromHeader == null)
                return;
            Address fromAddress = fromHeader.getAddress();

            SipURI fromSipURI = (SipURI) fromAddress.getURI();

            String remoteName = fromAddress.getDisplayName();

            if (remoteName == null)
                remoteName = fromSipURI.getUser();

            // A CANCEL from another peer or for another call also gets 481, leaving the current
            // session as it was.
            if (!fromSipURI.getUser().equals(sessionData.getRemoteUser())
                || !fromSipURI.getHost().equals(sessionData.getRemoteHost())
                || !callId.equals(sessionData.getCallId()))
            {
                response = sipAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
                transaction.sendResponse(response);

                if (gui != null) {
                    gui.postSentMessage(response.toString());
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }

                return;
            }

            // An already active session cannot be cancelled: the CANCEL gets 481 and the call
            // stays up until a BYE.
            if (sessionData.isSessionActive()) {
                response = sipAgent.getMessageFactory().createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
                transaction.sendResponse(response);

                if (gui != null) {
                    gui.postSentMessage(response.toString());
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }
            } else {
                // The last transaction must be a server transaction; if it is a client transaction
                // the cast throws ClassCastException, which is only printed.
                ServerTransaction lastTransaction = (ServerTransaction) sessionData.getLastTransaction();

                Request inviteRequest = lastTransaction.getRequest();

                // The pending INVITE is answered with 487 Request Terminated before the CANCEL
                // itself is answered; if the last transaction is not an INVITE, only the 200 OK is
                // sent.
                if (lastTransaction.getRequest().getMethod().equals("INVITE")) {
                    response = sipAgent.getMessageFactory().createResponse(Response.REQUEST_TERMINATED, inviteRequest);
                    response.setReasonPhrase("Request Terminated");
                    lastTransaction.sendResponse(response);

                    if (gui != null) {
                        gui.postSentMessage(response.toString());
                    } else {
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(response.toString());
                        System.out.println("-------------------------------------");
                    }
                }

                // then send the 200 OK for the CANCEL
                response = sipAgent.getMessageFactory().createResponse(Response.OK, request);
                transaction.sendResponse(response);

                // The GUI returns to its idle controls: calling is enabled, hang-up and answer are
                // disabled.
                if (gui != null) {
                    gui.postSentMessage(response.toString());

                    gui.updateStatus("Incoming call from " + remoteName + " at " + fromSipURI.getHost() + " has been cancelled");

                    gui.callEnabled(true);
                    gui.hangupEnabled(false);
                    gui.answerEnabled(false);
                } else {
                    System.out.println("Sent message:");
                    System.out.println("-------------------------------------");
                    System.out.println(response.toString());
                    System.out.println("-------------------------------------");
                }

                // The session is cleared in every CANCEL path that reaches a non-active, matching
                // session.
                sipAgent.setSessionData(null);
            }
        } catch (ParseException pe) {
            pe.printStackTrace();

            if (gui != null) {
                gui.showErrorMessage("Cancel received, but could not send response!", "Unable To Send Response", false);
            } else {
                System.out.println("Cancel received, but could not send response!");
            }
        } catch (SipException se) {
            se.printStackTrace();
        } catch (InvalidArgumentException iae) {
            iae.printStackTrace();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }

    }

    /**
     * Only stores the string; nothing else in this class reads sdpParameters.
     */
    protected void setSdpParameters(String sdpParameters) {
        this.sdpParameters = sdpParameters;
    }

    /**
     * Handles a PRACK whose body carries the XML profile: it finds the agent and server
     * transaction as INVITE does, checks or creates the session, parses the profile and answers
     * through the agent.
     */
    private void processPRACK(RequestEvent requestEvent) {
        SIPUserAgent sipAgent = null;


        try {
            Request request = requestEvent.getRequest();

            CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");

            if (callIdHeader == null)
                return;
            String callId = callIdHeader.getCallId();

            FromHeader fromHeader = (FromHeader) request.getHeader("From");

            if (fromHeader == null)
                return;
            Address fromAddress = fromHeader.getAddress();

            SipURI sipURI = (SipURI) fromAddress.getURI();

            String displayName = fromAddress.getDisplayName();

            if (displayName == null)
                displayName = sipURI.getUser();

            String remoteHost = sipURI.getHost();

            ToHeader toHeader = (ToHeader) request.getHeader("To");

            if (toHeader == null)
                return;
            Address toAddress = toHeader.getAddress();

            SipURI toSipURI = (SipURI) toAddress.getURI();

            // The agent is picked by the port in the To URI, as for INVITE.
            int localport = toSipURI.getPort();

            Enumeration e = sipAgents.elements();

            while (e.hasMoreElements()) {
                sipAgent = (SIPUserAgent) e.nextElement();

                if (sipAgent.getSipProvider().getListeningPoint().getPort() == localport) {
                    break;
                }
            }

            if (sipAgent == null)
                return;

            ServerTransaction transaction = null;

            transaction = requestEvent.getServerTransaction();

            // A missing server transaction is created here; a retransmission is dropped as in
            // processINVITE.
            if (transaction == null) {
                try {
                    transaction = sipAgent.getSipProvider().getNewServerTransaction(request);
                } catch (TransactionAlreadyExistsException taee) {
                    // A retransmission: the existing transaction answers it.
                    taee.printStackTrace();
                    return;
                } catch (TransactionUnavailableException tue) {
                    tue.printStackTrace();
                    return;
                }
            }

            if (sipAgent.isClient == false) {
                // Send a decline message.
                Response response = sipAgent.getMessageFactory().createResponse(Response.DECLINE, request);

                transaction.sendResponse(response);

            }

            SessionData sessionData = sipAgent.getSessionData();

            // A PRACK from another peer or call gets 486 Busy Here; a matching one becomes the
            // session's last transaction.
            if (sipAgent.getSessionData() != null) {
                if (!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId()))
                {
                    Response response = sipAgent.getMessageFactory().createResponse(Response.BUSY_HERE, request);
                    transaction.sendResponse(response);

                    if (gui != null) {
                        gui.postSentMessage(response.toString());
                    } else {
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(response.toString());
                        System.out.println("-------------------------------------");
                    }

                    return;
                }

                sipAgent.getSessionData().setLastTransaction(transaction);
            } else {
                sipAgent.setSessionData(new SessionData(toAddress, fromAddress, callIdHeader, transaction, false));
            }

            // The raw body is turned into a string using the platform default charset.
            byte[] bodyInBytes = request.getRawContent();
            String finalProfile = new String(bodyInBytes);

            System.out.println("\nFinal profile:\n" + finalProfile);

            // Replaces the shared finalProfile field; if parsing fails the previous document stays
            // and is used below.
            setFinalProfile(finalProfile);

            // In CHANGING_CLIENT_AFTER_IDLE_STEP_ONE the stored service version is left as it was,
            // so the next UPDATE can compare the old version with the one in this new profile.
            if (sipAgent.getSessionData().getState() != SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE) {
                Document profile = getFinalProfile();
                DOMBuilder jdom = new DOMBuilder();
                org.jdom.Document jDoc = jdom.build(profile);
                Element jroot = jDoc.getRootElement();
                // The version is read from General_Info/Service_Identification/version; a missing
                // element on that path throws NullPointerException, which no catch here handles.
                String proformaVersion = jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText();
                sipAgent.getSessionData().setServiceVersion(proformaVersion);
            }

            // Once a ServiceRequestListener exists, each new PRACK profile is passed straight to
            // serverQNC.
            if (serviceRequestListener != null) {
                serverQNC.setFinalProfile(getFinalProfile());
            }

            // When si is set, or when there is neither si nor a GUI, the agent answers the PRACK
            // itself.
            if (sipAgent.si != null) {
                sipAgent.answerCall(null);
            }

            if ((sipAgent.si == null) && (gui == null)) {
                sipAgent.answerCall(null);
            }
        } catch (ParseException pe) {
            if (gui != null) {
                gui.showErrorMessage("Prack received, but could not send response! Status code not supported!", "Unable To Send Response", false);
            } else {
                System.out.println("Prack received, but could not send response! Status code not supported!");
                pe.printStackTrace();
            }
        } catch (SipException se) {
            if (gui != null) {
                gui.showErrorMessage("Invite received, but could not send response!", "Unable To Send Response", false);
            } else {
                System.out.println("Invite received, but could not send response!");
                se.printStackTrace();
            }
        } catch (ClassCastException cce) {
            if (gui != null) {
                gui.showErrorMessage("Received a corrupt invitation! Ignoring...", "Invalid Invite", false);
            } else {
                System.out.println("Received a corrupt invitation! Ignoring...");
                cce.printStackTrace();
            }
        } catch (InvalidArgumentException e) {
        }
    }

    /**
     * Handles UPDATE requests, which drive the session's state machine; the agent lookup,
     * transaction setup and session checks are the same as for PRACK.
     */
    public void processUPDATE(RequestEvent requestEvent) {
        SIPUserAgent sipAgent = null;

        try {
            Request request = requestEvent.getRequest();

            CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");

            if (callIdHeader == null)
                return;
            String callId = callIdHeader.getCallId();

            FromHeader fromHeader = (FromHeader) request.getHeader("From");

            if (fromHeader == null)
                return;
            Address fromAddress = fromHeader.getAddress();

            SipURI sipURI = (SipURI) fromAddress.getURI();

            String displayName = fromAddress.getDisplayName();

            if (displayName == null)
                displayName = sipURI.getUser();

            String remoteHost = sipURI.getHost();

            ToHeader toHeader = (ToHeader) request.getHeader("To");

            if (toHeader == null)
                return;
            Address toAddress = toHeader.getAddress();

            SipURI toSipURI = (SipURI) toAddress.getURI();

            int localport = toSipURI.getPort();

            Enumeration e = sipAgents.elements();

            while (e.hasMoreElements()) {
                sipAgent = (SIPUserAgent) e.nextElement();

                if (sipAgent.getSipProvider().getListeningPoint().getPort() == localport) {
                    break;
                }
            }

            if (sipAgent == null)
                return;

            ServerTransaction transaction = null;

            transaction = requestEvent.getServerTransaction();

            if (transaction == null) {
                try {
                    transaction = sipAgent.getSipProvider().getNewServerTransaction(request);
                } catch (TransactionAlreadyExistsException taee) {
                    // A retransmission: the existing transaction answers it.
                    taee.printStackTrace();
                    return;
                } catch (TransactionUnavailableException tue) {
                    tue.printStackTrace();
                    return;
                }
            }

            if (sipAgent.isClient == false) {
                // Send a decline message.
                Response response = sipAgent.getMessageFactory().createResponse(Response.DECLINE, request);

                transaction.sendResponse(response);

            }

            SessionData sessionData = sipAgent.getSessionData();

            // A mismatched sender or Call-ID gets 486 Busy Here; a matching UPDATE becomes the
            // last transaction.
            if (sipAgent.getSessionData() != null) {
                if (!sipURI.getUser().equals(sessionData.getRemoteUser())
                    || !sipURI.getHost().equals(sessionData.getRemoteHost())
                    || !callId.equals(sessionData.getCallId()))
                {
                    Response response = sipAgent.getMessageFactory().createResponse(Response.BUSY_HERE, request);
                    transaction.sendResponse(response);

                    if (gui != null) {
                        gui.postSentMessage(response.toString());
                    } else {
                        System.out.println("Sent message:");
                        System.out.println("-------------------------------------");
                        System.out.println(response.toString());
                        System.out.println("-------------------------------------");
                    }

                    return;
                }

                sipAgent.getSessionData().setLastTransaction(transaction);
            } else {
                sipAgent.setSessionData(new SessionData(toAddress, fromAddress, callIdHeader, transaction, false));
            }

            // The whole state machine runs only when si is set; the agent answers first, then each
            // UPDATE advances the state by one step.
            if (sipAgent.si != null) {
                sipAgent.answerCall(null);
                // Initial setup takes two UPDATEs: STARTING_NEGOTIATION goes to
                // ESTABLISHING_SESSION, then to IDLE.
                if (sipAgent.getSessionData().getState() == SessionData.STARTING_NEGOTIATION) {
                    sipAgent.getSessionData().setState(SessionData.ESTABLISHING_SESSION);
                } else if (sipAgent.getSessionData().getState() == SessionData.ESTABLISHING_SESSION) {
                    sipAgent.getSessionData().setState(SessionData.IDLE);
                } else if (sipAgent.getSessionData().getState() == SessionData.CHANGING_SERVICE) {
                    byte[] bodyInBytes = request.getRawContent();
                    String finalProfile = new String(bodyInBytes);
                    setFinalProfile(finalProfile);

                    Document profile = getFinalProfile();
                    DOMBuilder jdom = new DOMBuilder();
                    org.jdom.Document jDoc = jdom.build(profile);
                    Element jroot = jDoc.getRootElement();
                    String proformaVersion = jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText();
                    sipAgent.getSessionData().setServiceVersion(proformaVersion);
                    serverQNC.setFinalProfile(getFinalProfile());
                    sipAgent.getSessionData().setState(SessionData.STREAMING);
                } else if (sipAgent.getSessionData().getState() == SessionData.STREAMING) {
                    byte[] bodyInBytes = request.getRawContent();
                    String finalProfile = new String(bodyInBytes);
                    setFinalProfile(finalProfile);

                    Document profile = getFinalProfile();
                    DOMBuilder jdom = new DOMBuilder();
                    org.jdom.Document jDoc = jdom.build(profile);
                    Element jroot = jDoc.getRootElement();
                    String proformaVersion = jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText();
                    sipAgent.getSessionData().setServiceVersion(proformaVersion);

                    serverQNC.setFinalProfile(getFinalProfile());
                    sipAgent.getSessionData().setState(SessionData.CHANGING_RESOURCE);
                    sipAgent.sendUpdate(finalProfile, null);
                } else if (sipAgent.getSessionData().getState() == SessionData.CHANGING_RESOURCE) {
                    sipAgent.getSessionData().setState(SessionData.STREAMING);
                    serviceRequestListener.notifyGalleryProcessor(callId, null);
                } else if (sipAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_STREAMING) {
                    sipAgent.getSessionData().setState(SessionData.STREAMING);
                    serviceRequestListener.notifyGalleryProcessor(callId, null);
                }else if (sipAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_ONE) {
                    Document profile = getFinalProfile();
                    DOMBuilder jdom = new DOMBuilder();
                    org.jdom.Document jDoc = jdom.build(profile);
                    Element jroot = jDoc.getRootElement();
                    String proformaVersion = jroot.getChild("General_Info").getChild("Service_Identification").getChild("version").getText();

                     if(sipAgent.getSessionData().getServiceVersion().equals(proformaVersion)){
                         // Version equal case
                         sipAgent.getSessionData().setState(SessionData.IDLE);
                     }else{
                         // Version not equal case
                         sipAgent.getSessionData().setState(SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_TWO);
                     }
                } else if (sipAgent.getSessionData().getState() == SessionData.CHANGING_CLIENT_AFTER_IDLE_STEP_TWO) {
                    sipAgent.getSessionData().setState(SessionData.IDLE);
                }
                // Runs after every state step until establishDialog first succeeds; after that the
                // OK-invite flag on the agent skips this block.
                if(!sipAgent.getOKInviteSent()){
                    boolean result = sipAgent.si.establishDialog();
                    if(result){
                        sipAgent.setOKInviteSent(true);
                        // The listener is created and started once per server object, after
                        // serverQNC receives the current profile and with this UPDATE's Call-ID.
                        if(serviceRequestListener==null){
                            serverQNC.setFinalProfile(this.finalProfile);
                            serviceRequestListener = new ServiceRequestListener(callId, serverQNC);
                            this.serviceRequestListener.start();
                        }
                    }   
                }                               
            }

            // With neither si nor a GUI the agent answers the UPDATE without any state change.
            if ((sipAgent.si == null) && (gui == null)) {
                sipAgent.answerCall(null);
            }
        } catch (ParseException pe) {
            if (gui != null) {
                gui.showErrorMessage("Update received, but could not send response! Status code not supported!", "Unable To Send Response", false);
            } else {
                System.out.println("Update received, but could not send response! Status code not supported!");
                pe.printStackTrace();
            }
        } catch (SipException se) {
            if (gui != null) {
                gui.showErrorMessage("Invite received, but could not send response!", "Unable To Send Response", false);
            } else {
                System.out.println("Update received, but could not send response!");
                se.printStackTrace();
            }
        } catch (ClassCastException cce) {
            if (gui != null) {
                gui.showErrorMessage("Received a corrupt invitation! Ignoring...", "Invalid Invite", false);
            } else {
                System.out.println("Received a corrupt invitation! Ignoring...");
                cce.printStackTrace();
            }
        } catch (InvalidArgumentException e2) {
        }

    }

    /**
     * Returns the last profile that parsed successfully, or null if none has parsed or
     * setFinalProfile was given null.
     */
    public org.w3c.dom.Document getFinalProfile() {
        return finalProfile;
    }

    /**
     * A null argument clears the profile; otherwise the string is parsed into a DOM document.
     */
    void setFinalProfile(String finalProfile) {
        if (finalProfile == null) {
            this.finalProfile = null;
        } else {
            try {
                // On IOException or SAXException only the stack trace is printed and the previous
                // document stays in place.
                this.finalProfile = new ProfileManager().stringToDocument(finalProfile);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (SAXException saxe) {
                saxe.printStackTrace();
            }
        }

    }

    /**
     * I/O error events from the stack are ignored.
     */
    public void processIOException(IOExceptionEvent exceptionEvent) {
    }

    /**
     * Transaction and dialog termination events are ignored as well; sessions are cleared only by
     * the request, response and timeout handlers above.
     */
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

}
