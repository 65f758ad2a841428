/*
 * Runs a ServerQNC made with no arguments, which keeps sessions per Call-ID, and drives it over
 * loopback SIP from SipPeers. The tests cover the offer in a reliable 183 and its retransmission,
 * the PRACK that picks the final profile, and the UPDATE that releases the 200. They also cover
 * ACK and content delivery, INVITEs without Require, declines, BYE, CANCEL, busy answers,
 * re-INVITE versions and concurrent calls. session(callId) reads state from the user agent's
 * session mapping, and awaitState polls for a state number before asserting it. One test starts
 * the server in a separate JVM.
 */
package sydeno.qnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sydeno.qnc.SipPeer.body;
import static sydeno.qnc.SipPeer.header;
import static sydeno.qnc.SipPeer.profile;
import static sydeno.qnc.SipPeer.toTag;
import static sydeno.qnc.SipPeer.waitFor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sydeno.qnc.sipagent.SessionData;

/**
 * The QNC server as its main starts it, driven over loopback by SIP peers.
 */
public class ServerQNCTest {

    /**
     * With this header the server answers with a reliable 183; without it,
     * inviteWithoutRequireIsAnswered200 shows a plain 200.
     */
    static final String REQUIRE = "Require: 100rel";
    static ServerQNC server;
    static SipPeer alice;

    @BeforeClass
    public static void start() throws IOException {
        server = new ServerQNC();
        // The peer listens on 5070 and sends to the server's SIP port 5060.
        alice = new SipPeer("alice", 5070, 5060);
    }

    @AfterClass
    public static void stop() {
        alice.close();
    }

    /**
     * Sessions are looked up by Call-ID; the lookup gives null once a session has ended.
     */
    static SessionData session(String callId) {
        return server.getSIPUserAgent().getSessionDataMapping().getSessionData(callId);
    }

    static void awaitState(String callId, int state) throws InterruptedException {
        waitFor(() -> session(callId).getState() == state);
        assertEquals(state, session(callId).getState());
    }

    @Test
    public void offerFinalProfileAndSetUp() throws Exception {
        String callId = "setup@test";
        alice.request("INVITE", "gallery.service", callId, 1, null, REQUIRE, "v=0\n");
        // A 180 comes before the 183 that carries the offer.
        alice.expect(180, "INVITE");
        String offer = alice.expect(183, "INVITE");
        String body = body(offer);
        // The offer body opens with the text of the SDP parameter file, followed by the service's
        // profiles, so both gallery names appear.
        assertTrue(body.startsWith(new String(Files.readAllBytes(Paths.get("sdpmediadescription/sdpParameters.txt")), "UTF-8")));
        assertTrue(body.contains("<name>sea_gallery</name>") && body.contains("<name>city_gallery</name>"));
        // unacknowledged, the reliable 183 is sent again with the same RSeq
        assertEquals(header(offer, "RSeq"), header(alice.expect(183, "INVITE"), "RSeq"));

        String tag = toTag(offer);
        // The PRACK with CSeq 2 acknowledges the 183 through RAck "<RSeq> 1 INVITE" and carries
        // profile version 2. That profile becomes the session's version and final profile, with
        // state 0.
        alice.request("PRACK", "gallery", callId, 2, tag, "RAck: " + header(offer, "RSeq") + " 1 INVITE", profile(2));
        alice.expect(200, "PRACK");
        assertEquals("2", session(callId).getServiceVersion());
        assertNotNull(session(callId).getFinalProfile());
        assertEquals(0, session(callId).getState());

        // The UPDATE releases the INVITE's 200, which has the same to-tag and an empty body. State
        // moves to 1, but the session becomes active only after the ACK.
        alice.request("UPDATE", "gallery", callId, 3, tag, null, null);
        alice.expect(200, "UPDATE");
        String ok = alice.expect(200, "INVITE");
        assertEquals(tag, toTag(ok));
        assertEquals("", body(ok));
        assertEquals(1, session(callId).getState());
        assertFalse(session(callId).isSessionActive());

        alice.request("ACK", "gallery", callId, 1, tag, null, null);
        waitFor(() -> session(callId).isSessionActive());
        assertTrue(session(callId).isSessionActive());
        // the content service serves the gallery of the final profile
        Socket content = new Socket("127.0.0.1", 8095);
        content.getOutputStream().write(("Call-ID:" + callId + "\u001a").getBytes());
        assertEquals(Arrays.asList("square.png", "tower.png"), SipPeer.readPictures(content));
        content.close();

        // A further UPDATE moves the active session to state 2.
        alice.request("UPDATE", "gallery", callId, 4, tag, null, null);
        alice.expect(200, "UPDATE");
        awaitState(callId, 2);
    }

    @Test
    public void startWithoutConfigurationPrintsTheError() throws Exception {
        // Runs ServerQNC's main in a fresh JVM inside an empty temporary directory, with output
        // and errors merged into one log. The log must then show a FileNotFoundException.
        File log = new File("target/no-configuration.log").getAbsoluteFile();
        new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "sydeno.qnc.ServerQNC")
                .directory(Files.createTempDirectory("qnc").toFile()).redirectErrorStream(true).redirectOutput(log).start().waitFor();
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("java.io.FileNotFoundException"));
    }

    @Test
    public void inviteWithoutRequireIsAnswered200() throws Exception {
        // Without the Require header the server answers 180 and then a 200 that carries the
        // profiles directly, version 1 among them.
        alice.request("INVITE", "gallery", "plain@test", 1, null, null, "v=0\n");
        alice.expect(180, "INVITE");
        assertTrue(body(alice.expect(200, "INVITE")).contains("<version>1</version>"));
        // an INVITE without a body is answered too
        alice.request("INVITE", "gallery", "nobody@test", 1, null, REQUIRE, null);
        alice.expect(183, "INVITE");
    }

    @Test
    public void serviceWithoutProfilesIsDeclined() throws Exception {
        // No profiles exist for the service "nothing", so the 180 is followed by 603 and the
        // session is removed.
        alice.request("INVITE", "nothing", "none@test", 1, null, REQUIRE, "v=0\n");
        alice.expect(180, "INVITE");
        alice.expect(603, "INVITE");
        waitFor(() -> session("none@test") == null);
        assertNull(session("none@test"));
    }

    @Test
    public void byeEndsTheSession() throws Exception {
        String tag = alice.setUpCall("bye@test", profile(1));
        // The BYE uses the dialog's to-tag and a CSeq after those that setUpCall sent.
        alice.request("BYE", "gallery", "bye@test", 5, tag, null, null);
        alice.expect(200, "BYE");
        waitFor(() -> session("bye@test") == null);
        assertNull(session("bye@test"));
    }

    @Test
    public void cancelEndsAPendingInviteOnly() throws Exception {
        // While the INVITE is pending, CANCEL ends it with 487, answers 200 itself, and the
        // session is removed.
        alice.request("INVITE", "gallery", "cancel@test", 1, null, REQUIRE, "v=0\n");
        alice.expect(183, "INVITE");
        alice.request("CANCEL", "gallery", "cancel@test", 1, null, null, null);
        alice.expect(487, "INVITE");
        alice.expect(200, "CANCEL");
        waitFor(() -> session("cancel@test") == null);
        assertNull(session("cancel@test"));

        // the stack itself answers a CANCEL that matches the completed INVITE; any other is 481
        String tag = alice.setUpCall("active@test", profile(1));
        alice.request("CANCEL", "gallery", "active@test", 1, tag, null, null);
        alice.expect(481, "CANCEL");
        // The refused CANCEL leaves the established session in place.
        assertNotNull(session("active@test"));

        // A Call-ID the server has never seen also gets 481.
        alice.request("CANCEL", "gallery", "unknown@test", 1, null, null, null);
        alice.expect(481, "CANCEL");
    }

    @Test
    public void anotherPartyOnAKnownCallIdIsBusy() throws Exception {
        alice.request("INVITE", "gallery", "busy@test", 1, null, REQUIRE, "v=0\n");
        alice.expect(183, "INVITE");
        SipPeer bob = new SipPeer("bob", 5071, 5060);
        try {
            // The second peer reuses a Call-ID whose INVITE is still pending, and gets 486. The
            // session stays with the first caller.
            bob.request("INVITE", "gallery", "busy@test", 1, null, REQUIRE, "v=0\n");
            bob.expect(486, "INVITE");
        } finally {
            bob.close();
        }
        assertEquals("alice", session("busy@test").getRemoteUser());
    }

    @Test
    public void reInviteComparesTheServiceVersions() throws Exception {
        String callId = "reinvite@test";
        String tag = alice.setUpCall(callId, profile(1));
        // Brings the call to state 2, where each re-INVITE starts and ends.
        alice.request("UPDATE", "gallery", callId, 4, tag, null, null);
        alice.expect(200, "UPDATE");
        awaitState(callId, 2);

        // same version: 2 -> 8 -> 2
        int cseq = reInvite(callId, tag, 5, 1);
        assertEquals("1", session(callId).getServiceVersion());
        // With cseq now 7, this UPDATE releases the re-INVITE's 200 and state returns to 2.
        alice.request("UPDATE", "gallery", callId, cseq, tag, null, null);
        alice.expect(200, "UPDATE");
        alice.expect(200, "INVITE");
        awaitState(callId, 2);

        // another version: 2 -> 8 -> 9 -> 2, the old version kept
        cseq = reInvite(callId, tag, cseq + 1, 2);
        // The final profile takes version 2, while the session's service version stays 1.
        assertEquals("2", session(callId).getFinalProfile().getElementsByTagName("version").item(0).getTextContent());
        assertEquals("1", session(callId).getServiceVersion());
        alice.request("UPDATE", "gallery", callId, cseq, tag, null, null);
        alice.expect(200, "UPDATE");
        // A changed version passes through state 9, and a second UPDATE brings it back to 2.
        awaitState(callId, 9);
        alice.request("UPDATE", "gallery", callId, cseq + 1, tag, null, null);
        alice.expect(200, "UPDATE");
        awaitState(callId, 2);
    }

    /** Sends a re-INVITE and its PRACK with the profile of that version; returns the next CSeq. */
    static int reInvite(String callId, String tag, int cseq, int version) throws Exception {
        // For cseq 5 the INVITE has CSeq 5 and the PRACK has CSeq 6 with RAck "<RSeq> 5 INVITE",
        // and 7 is returned. A re-INVITE's 183 puts the session in state 8.
        alice.request("INVITE", "gallery", callId, cseq, tag, REQUIRE, "v=0\n");
        String offer = alice.expect(183, "INVITE");
        assertEquals(8, session(callId).getState());
        alice.request("PRACK", "gallery", callId, cseq + 1, tag, "RAck: " + header(offer, "RSeq") + " " + cseq + " INVITE", profile(version));
        alice.expect(200, "PRACK");
        return cseq + 2;
    }

    @Test
    public void callsAtOnceAreKeptApartByCallId() throws Exception {
        // A second peer on 5072, sending to the same server port.
        SipPeer bob = new SipPeer("bob", 5072, 5060);
        // a caller named by a host name
        bob.fromHost = "bob.example";
        try {
            // Both INVITEs are sent before either offer is read, so two sessions are pending at
            // once. Each gets its own to-tag, and PRACKs sent in reverse order still set each
            // session's own version.
            alice.request("INVITE", "gallery", "one@test", 1, null, REQUIRE, "v=0\n");
            bob.request("INVITE", "gallery", "two@test", 1, null, REQUIRE, "v=0\n");
            String aliceOffer = alice.expect(183, "INVITE");
            String bobOffer = bob.expect(183, "INVITE");
            assertNotEquals(toTag(aliceOffer), toTag(bobOffer));
            bob.request("PRACK", "gallery", "two@test", 2, toTag(bobOffer), "RAck: " + header(bobOffer, "RSeq") + " 1 INVITE", profile(2));
            bob.expect(200, "PRACK");
            alice.request("PRACK", "gallery", "one@test", 2, toTag(aliceOffer), "RAck: " + header(aliceOffer, "RSeq") + " 1 INVITE", profile(1));
            alice.expect(200, "PRACK");
            assertEquals("1", session("one@test").getServiceVersion());
            assertEquals("2", session("two@test").getServiceVersion());
        } finally {
            bob.close();
        }
    }
}
