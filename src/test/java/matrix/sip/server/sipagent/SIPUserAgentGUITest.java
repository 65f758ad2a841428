/*
 * Starts SIPUserAgentGUI's main, answers its port prompt with 5082 and logs in. It then drives the
 * window's button handlers on the event thread through Dialogs, with loopback SipPeers playing the
 * remote parties. One frame is shared by every test, and its text areas and session data are read
 * back to check what each handler did. The last test starts a second main on the same port and
 * expects the program to exit.
 */
package matrix.sip.server.sipagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sydeno.qnc.Dialogs.answer;
import static sydeno.qnc.Dialogs.click;
import static sydeno.qnc.SipPeer.waitFor;


import org.junit.BeforeClass;
import org.junit.Test;

import sydeno.qnc.Dialogs;
import sydeno.qnc.SipPeer;

/**
 * The matrix window as its main starts it, its handlers driven on the event thread against
 * loopback SIP peers.
 */
public class SIPUserAgentGUITest {

    static SIPUserAgentGUI frame;

    @BeforeClass
    public static void start() throws Exception {
        // main is run off the test thread so that the test can answer the port dialog it opens.
        new Thread(() -> SIPUserAgentGUI.main(new String[0])).start();
        answer("5082");
        // Waits first for a frame whose user agent exists, then for its SIP provider, before
        // checking that it listens on the port typed in.
        frame = Dialogs.frame(SIPUserAgentGUI.class, f -> f.sipUserAgent != null);
        waitFor(() -> frame.sipUserAgent.getSipProvider() != null);
        assertEquals(5082, frame.sipUserAgent.getSipProvider().getListeningPoint().getPort());
        // the Login button shows whole in the login row of the fixed-size frame
        assertTrue(frame.loginButton.getY() + frame.loginButton.getHeight() <= frame.loginPanel.getHeight());
        // Login opens a dialog whose message starts with "Welcome"; answer presses its button and
        // returns that message.
        click(() -> frame.loginButton_actionPerformed(null));
        assertTrue(answer(null).startsWith("Welcome "));
        // The SDP parameter field is set to a path relative to the working directory before any
        // call is placed.
        frame.sdpParTextField.setText("SDPMessages/sdpParameters.txt");
    }

    @Test
    public void callIsSetUpRefusesLoginAndIsHungUp() throws Exception {
        // The peer listens on 5093, the port in the SIP URL typed below, and sends to the window's
        // port 5082.
        try (SipPeer peer = new SipPeer("bob", 5093, 5082)) {
            frame.sipURLTextField.setText("sip:bob@127.0.0.1:5093");
            click(() -> frame.callButton_actionPerformed(null));
            String invite = peer.expectRequest("INVITE");
            // The INVITE's Contact must name the window's own loopback address and port 5082.
            assertTrue(SipPeer.header(invite, "Contact").contains("@127.0.0.1:5082>"));
            // A 180 and then a 200 must bring an ACK from the window and enable the Hang up
            // button.
            peer.respond(invite, 180);
            peer.respond(invite, 200);
            peer.expectRequest("ACK");
            waitFor(() -> frame.hangupButton.isEnabled());
            assertTrue(frame.outMsgsTextArea.getText().startsWith("INVITE sip:bob@127.0.0.1:5093"));
            assertTrue(frame.inMsgsTextArea.getText().contains("SIP/2.0 200 Answer"));
            assertTrue(frame.currentStatusTextArea.getText().contains("Session successfully setup with bob at 127.0.0.1"));

            // While the call is up, login is refused with a dialog instead of the welcome message.
            click(() -> frame.loginButton_actionPerformed(null));
            assertEquals("Login Failed! Session may be in progress.", answer(null));

            // Hanging up sends BYE; after the peer answers 200, the Call button returns and the
            // session data is gone.
            click(() -> frame.hangupButton_actionPerformed(null));
            peer.respond(peer.expectRequest("BYE"), 200);
            waitFor(() -> frame.callButton.isEnabled());
            assertNull(frame.sipUserAgent.getSessionData());
        }
    }

    @Test
    public void pendingCallIsCancelled() throws Exception {
        // Logs in again and dismisses the resulting dialog whatever its message.
        click(() -> frame.loginButton_actionPerformed(null));
        answer(null);
        try (SipPeer peer = new SipPeer("carol", 5094, 5082)) {
            frame.sipURLTextField.setText("sip:carol@127.0.0.1:5094");
            click(() -> frame.callButton_actionPerformed(null));
            String invite = peer.expectRequest("INVITE");
            peer.respond(invite, 180);
            // Cancel is pressed only once the 180 shows as Ringing in the status area.
            waitFor(() -> frame.currentStatusTextArea.getText().endsWith("Ringing...\n\n"));

            click(() -> frame.cancelButton_actionPerformed(null));
            peer.respond(peer.expectRequest("CANCEL"), 200);
            // The call is already back to idle after the CANCEL's 200; the INVITE's 487 only needs
            // an ACK.
            waitFor(() -> frame.callButton.isEnabled());
            peer.respond(invite, 487);
            peer.expectRequest("ACK");
            assertTrue(frame.currentStatusTextArea.getText().contains("Call to carol at <sip:carol@127.0.0.1:5094> has been cancelled"));
            assertNull(frame.sipUserAgent.getSessionData());
        }
    }

    @Test
    public void aRefusedCallFailsAndAnIncomingCallIsDeclined() throws Exception {
        click(() -> frame.loginButton_actionPerformed(null));
        answer(null);
        try (SipPeer peer = new SipPeer("dan", 5085, 5082)) {
            frame.sipURLTextField.setText("sip:dan@127.0.0.1:5085");
            click(() -> frame.callButton_actionPerformed(null));
            // A 486 answer must make the window report the failure and drop its session data.
            peer.respond(peer.expectRequest("INVITE"), 486);
            waitFor(() -> frame.sipUserAgent.getSessionData() == null && frame.currentStatusTextArea.getText().contains("Failed"));
            assertTrue(frame.currentStatusTextArea.getText().contains("Failed to setup a session with dan"));
            assertNull(frame.sipUserAgent.getSessionData());

            // the window takes no calls: 603 and nothing after it
            peer.request("INVITE", "jdoe", "declined@test", 1, null, null, "v=0\n");
            peer.expect(603, "INVITE");
            Thread.sleep(300);
            assertNull(frame.sipUserAgent.getSessionData());
            // Both clear handlers are only queued on the event thread here.
            click(frame::clearIncomingMessages);
            click(frame::clearOutgoingMessages);
        }
    }

    @Test
    public void aPortInUseEndsTheProgram() throws Exception {
        // A second main asking for port 5082, still held by the first frame's stack, must show the
        // port-in-use message and exit with 501, which exitStatus traps.
        assertEquals(501, Dialogs.exitStatus(() -> SIPUserAgentGUI.main(new String[0]), "5082",
                "The specified port is in use by another SIP stack! The program will now exit!"));
        // The frame that the second main created is the one other than the shared frame; it is
        // disposed so it does not stay open.
        Dialogs.frame(SIPUserAgentGUI.class, f -> f != frame).dispose();
    }
}
