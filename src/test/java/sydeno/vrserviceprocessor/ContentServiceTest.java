/*
 * Starts a ServerQNC in the test's own JVM and a SipPeer "dave" that sets up gallery calls with
 * setUpCall. The tests then ask for pictures over TCP port 8095 with a GALLERY request naming the
 * Call-ID and read them with readPictures. Session state and service version are read straight
 * from the server's session mapping, so a test can force a state and walk the renegotiation rows
 * with UPDATEs and re-INVITEs. The peer and the server are shared by all tests, so each test uses
 * its own Call-IDs.
 */
package sydeno.vrserviceprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sydeno.qnc.SipPeer.profile;
import static sydeno.qnc.SipPeer.readPictures;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sydeno.qnc.ServerQNC;
import sydeno.qnc.SipPeer;
import sydeno.qnc.sipagent.SessionData;

/**
 * The content service as the QNC server starts it after a negotiation over loopback.
 */
public class ContentServiceTest {

    static ServerQNC server;
    static SipPeer peer;

    @BeforeClass
    public static void start() throws IOException {
        server = new ServerQNC();
        peer = new SipPeer("dave", 5073, 5060);
    }

    @AfterClass
    public static void stop() {
        peer.close();
    }

    static SessionData session(String callId) {
        return server.getSIPUserAgent().getSessionDataMapping().getSessionData(callId);
    }

    static Socket request(String callId) throws IOException {
        Socket socket = new Socket("127.0.0.1", 8095);
        socket.getOutputStream().write(("GALLERY\r\nCall-ID:" + callId + "\u001a").getBytes("US-ASCII"));
        return socket;
    }

    static void update(String callId, String tag, int cseq, String body, int state) throws Exception {
        peer.request("UPDATE", "gallery", callId, cseq, tag, null, body);
        peer.expect(200, "UPDATE");
        // The state may change only after the 200 has been read, so it is polled for up to five
        // seconds and then asserted, which reports the last state if it never matched.
        SipPeer.waitFor(() -> session(callId).getState() == state);
        assertEquals(state, session(callId).getState());
    }

    @Test
    public void aProfileNamingAnotherServiceGetsNothing() throws Exception {
        // a folder for the other service, so that only the name rule keeps it from being served
        File folder = new File("galleries/weather");
        File picture = new File(folder, "rain.png");
        folder.mkdir();
        // The folder gets a copy of beach.png so that it is not empty; the finally block removes
        // both even if the call or a check fails.
        Files.copy(new File("galleries/sea_gallery/beach.png").toPath(), picture.toPath());
        try {
            // The version 1 profile with sea_gallery replaced by weather names the other service.
            peer.setUpCall("weather@test", profile(1).replace("sea_gallery", "weather"));
            Thread.sleep(300);
            Socket socket = request("weather@test");
            assertEquals(Collections.emptyList(), readPictures(socket));
            socket.close();
        } finally {
            picture.delete();
            folder.delete();
        }
    }

    @Test
    public void aRequestWithoutCallIdGetsNothing() throws Exception {
        peer.setUpCall("nocallid@test", profile(1));
        Thread.sleep(300);
        Socket socket = new Socket("127.0.0.1", 8095);
        // With no Call-ID line, readPictures finds no picture within its one-second timeout and
        // returns an empty list.
        socket.getOutputStream().write("GALLERY\u001a".getBytes("US-ASCII"));
        assertEquals(Collections.emptyList(), readPictures(socket));
        socket.close();
    }

    @Test
    public void renegotiatedProfileIsServedOnTheKeptStream() throws Exception {
        String callId = "renegotiate@test";
        String tag = peer.setUpCall(callId, profile(1));
        Thread.sleep(300);
        Socket socket = request(callId);
        assertEquals(Arrays.asList("beach.png", "harbour.png"), readPictures(socket));

        // rows 3 to 5 of the state table: 3 -> 4 stores the profile, 4 -> 5 echoes it back in an
        // UPDATE, 5 -> 4 serves the gallery again
        session(callId).setState(3);
        // Forcing state 3 puts the session on the row where an UPDATE stores the profile; version
        // 2's profile then sets the service version to "2".
        update(callId, tag, 4, profile(2), 4);
        assertEquals("2", session(callId).getServiceVersion());
        update(callId, tag, 5, profile(2), 5);
        // In state 5 the server sends an UPDATE of its own carrying the city_gallery profile,
        // which the peer must answer before its next UPDATE.
        String echo = peer.expectRequest("UPDATE");
        assertTrue(SipPeer.body(echo).contains("city_gallery"));
        peer.respond(echo, 200);
        // The bodyless UPDATE returns the session to 4, and the same socket then gets version 2's
        // pictures.
        update(callId, tag, 6, null, 4);
        assertEquals(Arrays.asList("square.png", "tower.png"), readPictures(socket));

        // a re-INVITE in 4 goes to 6; the same version returns to 4 and serves again, another
        // goes to 7 and then 2
        reInvite(callId, tag, 7, profile(2));
        // reInvite uses CSeq n for the INVITE and n+1 for the PRACK, so the following UPDATE takes
        // n+2: 7 gives 9 here and 10 gives 12 below.
        update(callId, tag, 9, null, 4);
        assertEquals(Arrays.asList("square.png", "tower.png"), readPictures(socket));
        reInvite(callId, tag, 10, profile(1));
        update(callId, tag, 12, null, 7);
        update(callId, tag, 13, null, 2);
        socket.close();
    }

    static void reInvite(String callId, String tag, int cseq, String profile) throws Exception {
        peer.request("INVITE", "gallery", callId, cseq, tag, "Require: 100rel", "v=0\n");
        String offer = peer.expect(183, "INVITE");
        // The 183 must find the session already moved to 6 by the re-INVITE.
        assertEquals(6, session(callId).getState());
        // The RAck carries the 183's RSeq and the re-INVITE's CSeq: with CSeq 7 it reads "RAck:
        // <RSeq> 7 INVITE".
        peer.request("PRACK", "gallery", callId, cseq + 1, tag, "RAck: " + SipPeer.header(offer, "RSeq") + " " + cseq + " INVITE", profile);
        peer.expect(200, "PRACK");
    }

    @Test
    public void interactionServesTheSessionAgain() throws Exception {
        String callId = "interaction@test";
        peer.setUpCall(callId, profile(2));
        Thread.sleep(300);
        Socket socket = request(callId);
        assertEquals(Arrays.asList("square.png", "tower.png"), readPictures(socket));
        // a second session's client is served while the first one's connection stays open
        peer.setUpCall("second@test", profile(2));
        Thread.sleep(300);
        Socket second = request("second@test");
        assertEquals(Arrays.asList("square.png", "tower.png"), readPictures(second));
        second.close();

        Socket interaction = null;
        // Tries port 8096 up to 50 times, pausing 100 ms after each refused connection.
        for (int i = 0; i < 50 && interaction == null; i++) {
            try {
                interaction = new Socket("127.0.0.1", 8096);
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // an empty interaction names no session; the listener goes on taking interactions
        interaction.close();
        interaction = new Socket("127.0.0.1", 8096);
        interaction.getOutputStream().write(("CLICK\r\nCall-ID:" + callId + "\u001a").getBytes("US-ASCII"));
        interaction.close();
        // After the CLICK, the first session's kept connection receives its two pictures again.
        assertEquals(Arrays.asList("square.png", "tower.png"), readPictures(socket));
        socket.close();
    }
}
