/*
 * Starts the QNC server as a separate JVM on the test class path and drives a SIPUserAgent on port
 * 5080 against it. The server's merged stdout and stderr go to target/qnc-server.log, which is the
 * test's only view of the server, so the test reads that file to check the server's state. The
 * Initiator callback PRACKs each negotiation-in-progress event with the version 1 profile and
 * counts the PRACKs. The test checks that log and the Initiator's counters after placing a call,
 * after sending an UPDATE and after sending a re-INVITE.
 */
package sydeno.qnc.sipagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.sip.ResponseEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sydeno.qnc.SipPeer;
import sydeno.qnc.sipinitiator.SipInitiator;

/**
 * The client side of SIPUserAgent against the QNC server started by its main in another process.
 */
public class SIPUserAgentClientTest {

    static Process server;
    static String serverOutput;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "sydeno.qnc.ServerQNC")
                .redirectErrorStream(true).redirectOutput(new File("target/qnc-server.log")).start();
        // Polls every 100 ms, at most 100 times, so the class goes on after about ten seconds even
        // if the start line never appears; the test's first assertion then reports a server that
        // did not start.
        for (int i = 0; i < 100 && !output().contains("Server's QNC module started..."); i++)
            Thread.sleep(100);
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        // Blocks until the destroyed process has actually exited, not just been asked to stop.
        server.waitFor();
    }

    static String output() throws IOException {
        return new String(Files.readAllBytes(Paths.get("target/qnc-server.log")), "UTF-8");
    }

    /** PRACKs each reliable provisional answer with the version 1 profile. */
    static class Initiator implements SipInitiator {
        /**
         * Volatile so that the test thread's waitFor polls see increments made from whichever
         * thread the agent calls back on.
         */
        volatile int pracksSent;
        volatile boolean success;

        public void sipNegotiationSuccessHandling() {
            success = true;
        }

        public void sipNegotiationFailureHandling() {
        }

        public void callIncoming(SessionData sessionData) {
        }

        public boolean establishDialog(String destinationURI) {
            return false;
        }

        public void NegotiationInProgress(String remoteHost, Vector acceptContacts, String content, ResponseEvent responseEvent,
                SIPUserAgent sipUserAgent) {
            try {
                sipUserAgent.sendPRACK(new String(Files.readAllBytes(Paths.get("serviceprofilerepository/gallery/profiles/gallery_v1.xml"))),
                        responseEvent);
                // Counted only after sendPRACK returns without throwing, so a failed PRACK leaves
                // the count short and the waitFor runs out into a failed assertEquals.
                pracksSent++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Test
    public void callNegotiatedFromTheClientSide() throws Exception {
        assertTrue(output().contains("SIP User Agent started @ port: 5060"));
        Initiator initiator = new Initiator();
        SIPUserAgentServer listener = new SIPUserAgentServer(null);
        SIPUserAgent agent = new SIPUserAgent(initiator, null, 5080, false, listener);
        listener.sipAgents.add(agent);
        agent.start();

        String callId = agent.placeCall("sip:gallery@127.0.0.1:5060", "carol", "Carol", "v=0\n");
        SipPeer.waitFor(() -> initiator.pracksSent == 1);
        assertEquals(1, initiator.pracksSent);
        // The log is read only once, so the pause gives the server time to write the final profile
        // after the PRACK.
        Thread.sleep(300);
        assertTrue(output().contains("Final profile:"));

        agent.sendUpdate(null, callId);
        SipPeer.waitFor(() -> initiator.success);
        assertTrue(initiator.success);

        // the re-INVITE asks for 100rel too: the server's reliable answer is PRACKed again
        agent.sendReInvite("carol", "Carol", null, callId);
        SipPeer.waitFor(() -> initiator.pracksSent == 2);
        assertEquals(2, initiator.pracksSent);
    }
}
