/*
 * Drives a ServerQNC built around a MatrixD over loopback SIP with one peer. It checks call setup,
 * content delivery, re-INVITE version handling, BYE, CANCEL, declines and busy answers. The server
 * holds a single session, read through session(), so the @After hook clears it, whatever order the
 * tests run in. The update and reInvite helpers each send in-dialog requests and check the session
 * state the server reaches.
 */
package matrix.sip.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static sydeno.qnc.SipPeer.header;
import static sydeno.qnc.SipPeer.profile;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import matrix.server.MatrixD;
import matrix.sip.server.sipagent.SessionData;
import sydeno.qnc.SipPeer;

/**
 * The matrix server, started the way MatrixD starts it, driven over loopback.
 */
public class MatrixServerTest {

    static ServerQNC server;
    static SipPeer peer;

    @BeforeClass
    public static void start() throws IOException {
        // Built the same way MatrixD.main builds it, so the startup path is the one the program
        // uses; the one instance serves every test of the class.
        server = new ServerQNC(new MatrixD());
        // The peer listens on 5074 and sends to the server's SIP port 5062.
        peer = new SipPeer("erin", 5074, 5062);
    }

    @AfterClass
    public static void stop() {
        peer.close();
    }

    /** The server keeps one session: each test leaves none behind. */
    @After
    public void clear() {
        // Both fields are reset, because a session left pending by one test would make a later
        // INVITE with another Call-ID get 486, as anotherPartyIsBusy shows.
        server.getSIPUserAgent().setSessionData(null);
        server.getSIPUserAgent().setOKInviteSent(false);
    }

    static SessionData session() {
        return server.getSIPUserAgent().getSessionData();
    }

    /**
     * Sends an UPDATE in the dialog and expects its 200. It then polls until the session reaches
     * the given state; the assert after waitFor reports the real state if polling gave up first.
     */
    static void update(String callId, String tag, int cseq, int state) throws Exception {
        peer.request("UPDATE", "gallery", callId, cseq, tag, null, null);
        peer.expect(200, "UPDATE");
        SipPeer.waitFor(() -> session().getState() == state);
        assertEquals(state, session().getState());
    }

    @Test
    public void setUpServesContentAndReInviteComparesVersions() throws Exception {
        String callId = "matrix@test";
        // setUpCall returns the dialog's to-tag, which every later in-dialog request must carry.
        String tag = peer.setUpCall(callId, profile(1));
        // Gives the server time to store the profile's version before it is read.
        Thread.sleep(300);
        assertEquals("1", session().getServiceVersion());
        // Asks the content port for this call's gallery: the Call-ID after "Call-ID:", ended by
        // character 26. GalleryProcessor sorts the folder, so the picture names arrive
        // alphabetically.
        Socket socket = new Socket("127.0.0.1", 8095);
        socket.getOutputStream().write(("Call-ID:" + callId + "\u001a").getBytes("US-ASCII"));
        assertEquals(Arrays.asList("beach.png", "harbour.png"), SipPeer.readPictures(socket));
        socket.close();
        // Moves the established session to state 2, the state each re-INVITE below starts from.
        update(callId, tag, 4, 2);

        // same version: 2 -> 7 -> 2
        reInvite(callId, tag, 5, 1);
        update(callId, tag, 7, 2);
        // another version: 2 -> 7 -> 8 -> 2, the old version kept
        reInvite(callId, tag, 8, 2);
        // The PRACK carried profile version 2, yet the session still reports version 1.
        assertEquals("1", session().getServiceVersion());
        // A changed version passes through state 8, so two UPDATEs are needed to reach 2 again.
        update(callId, tag, 10, 8);
        update(callId, tag, 11, 2);
        // The final profile is now the version-2 profile, although getServiceVersion still says 1.
        assertEquals("city_gallery", server.getFinalProfile().getElementsByTagName("name").item(0).getTextContent());
    }

    /**
     * Sends a re-INVITE that requires reliable provisional responses, expects a 183 and state 7,
     * then sends a PRACK carrying the given version's profile. For cseq 5 the PRACK has CSeq 6 and
     * RAck "<RSeq> 5 INVITE", where RSeq is copied from the 183.
     */
    static void reInvite(String callId, String tag, int cseq, int version) throws Exception {
        peer.request("INVITE", "gallery", callId, cseq, tag, "Require: 100rel", "v=0\n");
        String offer = peer.expect(183, "INVITE");
        assertEquals(7, session().getState());
        peer.request("PRACK", "gallery", callId, cseq + 1, tag, "RAck: " + header(offer, "RSeq") + " " + cseq + " INVITE", profile(version));
        peer.expect(200, "PRACK");
    }

    @Test
    public void terminateSessionSendsBye() throws Exception {
        peer.setUpCall("terminate@test", profile(1));
        Thread.sleep(300);
        // Ending the session from the server sends a BYE; once the peer answers 200 no session
        // remains.
        server.terminateSession();
        peer.respond(peer.expectRequest("BYE"), 200);
        assertNull(session());
    }

    @Test
    public void byeAndCancelEndTheSession() throws Exception {
        String tag = peer.setUpCall("bye@matrix", profile(1));
        peer.request("BYE", "gallery", "bye@matrix", 4, tag, null, null);
        peer.expect(200, "BYE");
        Thread.sleep(200);
        assertNull(session());

        // A new INVITE with no to-tag. The CANCEL repeats its Call-ID and CSeq 1, and both the
        // INVITE's 487 and the CANCEL's 200 are expected.
        peer.request("INVITE", "gallery", "cancel@matrix", 1, null, "Require: 100rel", "v=0\n");
        peer.expect(183, "INVITE");
        peer.request("CANCEL", "gallery", "cancel@matrix", 1, null, null, null);
        peer.expect(487, "INVITE");
        peer.expect(200, "CANCEL");
        Thread.sleep(200);
        assertNull(session());
    }

    @Test
    public void serviceWithoutProfilesIsDeclined() throws Exception {
        // No profiles exist for the service "nothing", so the INVITE is declined with 603 and no
        // session is left behind.
        peer.request("INVITE", "nothing", "none@matrix", 1, null, "Require: 100rel", "v=0\n");
        peer.expect(603, "INVITE");
        SipPeer.waitFor(() -> session() == null);
        assertNull(session());
    }

    @Test
    public void anotherPartyIsBusy() throws Exception {
        // Left pending at 183, this INVITE occupies the single session, and the @After hook clears
        // it afterwards.
        peer.request("INVITE", "gallery", "busy@matrix", 1, null, "Require: 100rel", "v=0\n");
        peer.expect(183, "INVITE");
        // A second peer on its own port, sending to the same server port, with another Call-ID.
        SipPeer frank = new SipPeer("frank", 5075, 5062);
        try {
            frank.request("INVITE", "gallery", "other@matrix", 1, null, "Require: 100rel", "v=0\n");
            frank.expect(486, "INVITE");
        } finally {
            frank.close();
        }
    }
}
