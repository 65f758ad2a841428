/*
 * Runs SIPUserAgentGUI.main on its own thread and answers its port prompts through the Dialogs
 * helpers: two refused values first, then 5081. It then logs in once as the default user, and
 * every test shares that one frame and its agent. Each test sets text fields, calls a button
 * handler through click and then reads the shown message with answer or waits on frame state with
 * waitFor, because the handlers' effects show up after click returns. Outgoing calls go to SipPeer
 * instances on their own loopback ports, each answering by hand, so every request the frame sends
 * can be checked.
 */
package sydeno.qnc.sipagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sydeno.qnc.Dialogs.answer;
import static sydeno.qnc.Dialogs.click;
import static sydeno.qnc.Dialogs.find;
import static sydeno.qnc.SipPeer.waitFor;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.BeforeClass;
import org.junit.Test;

import sydeno.qnc.Dialogs;
import sydeno.qnc.SipPeer;

/**
 * The sydeno window as its main starts it, its handlers driven on the event thread against
 * loopback SIP peers.
 */
public class SIPUserAgentGUITest {

    static SIPUserAgentGUI frame;

    @BeforeClass
    public static void start() throws Exception {
        new Thread(() -> SIPUserAgentGUI.main(new String[0])).start();
        // 1024 breaks the "greater than 1025" rule, so the prompt asks again only after that
        // message is read with answer(null); "x" then exercises the non-numeric case the same way.
        answer("1024");
        assertEquals("Port number must be greater than 1025!", answer(null));
        answer("x");
        assertEquals("Invalid port number!", answer(null));
        answer("5081");
        // The frame is taken once its sipUserAgent is set, but the provider may still be null at
        // that moment, so it is polled separately before its port is checked.
        frame = Dialogs.frame(SIPUserAgentGUI.class, f -> f.sipUserAgent != null);
        waitFor(() -> frame.sipUserAgent.getSipProvider() != null);
        assertEquals(5081, frame.sipUserAgent.getSipProvider().getListeningPoint().getPort());
        // the Login button shows whole in the login row of the fixed-size frame
        assertTrue(frame.loginButton.getY() + frame.loginButton.getHeight() <= frame.loginPanel.getHeight());
        click(() -> frame.loginButton_actionPerformed(null));
        assertEquals("Welcome Alex Sample.", answer(null));
        // Set once here for all calls in later tests; callRefusesABadURIOrSDPFile puts this same
        // path back after its missing-file case.
        frame.sdpParTextField.setText("SDPMessages/sdpParameters.txt");
    }

    @Test
    public void loginRules() throws Exception {
        frame.loginTextField.setText("bob@host");
        click(() -> frame.loginButton_actionPerformed(null));
        // A name containing '@' is refused with the empty-name message and the field is cleared,
        // so the second click on the now empty field must give the same message.
        assertTrue(answer(null).startsWith("Login name must not be empty"));
        assertEquals("", frame.loginTextField.getText());
        click(() -> frame.loginButton_actionPerformed(null));
        assertTrue(answer(null).startsWith("Login name must not be empty"));

        frame.loginTextField.setText("bob");
        frame.displayNameTextField.setText("A display name of 26 chars");
        click(() -> frame.loginButton_actionPerformed(null));
        assertEquals("User name too long!", answer(null));
        // The 26-character display name is refused, and loginName keeps "alex" from the login in
        // start.
        assertEquals("alex", frame.loginName);

        frame.displayNameTextField.setText("Bob");
        click(() -> frame.loginButton_actionPerformed(null));
        assertEquals("Welcome Bob.", answer(null));
        assertEquals("bob", frame.loginName);
        assertTrue(frame.callButton.isEnabled() && frame.sdpParBrowseBtn.isEnabled());
    }

    @Test
    public void browseStartsInSDPMessages() throws Exception {
        click(() -> frame.sdpParBrowseBtn_actionPerformed(null));
        JFileChooser chooser = null;
        // Polls up to 250 times at 20 ms for a showing JDialog that holds a JFileChooser, since
        // the dialog may not be showing yet when click returns.
        for (int i = 0; i < 250 && chooser == null; i++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    chooser = find(((JDialog) window).getContentPane(), JFileChooser.class);
            Thread.sleep(20);
        }
        assertEquals("SDPMessages", chooser.getCurrentDirectory().getName());
        // Cancelled on the event thread so that no chooser window is left for later tests.
        click(chooser::cancelSelection);
    }

    @Test
    public void callRefusesABadURIOrSDPFile() throws Exception {
        frame.sipURLTextField.setText("");
        click(() -> frame.callButton_actionPerformed(null));
        assertEquals("SIP URI must not be empty!", answer(null));
        frame.sipURLTextField.setText("tel:123");
        click(() -> frame.callButton_actionPerformed(null));
        assertEquals("URI scheme must be \"sip\" !", answer(null));
        frame.sipURLTextField.setText("sip:bob@127.0.0.1:5091");
        frame.sdpParTextField.setText("SDPMessages/missing.txt");
        click(() -> frame.callButton_actionPerformed(null));
        assertEquals("Selected SDP file not found!", answer(null));
        // Put back so that the call tests, in whatever order JUnit runs them, use an existing SDP
        // file.
        frame.sdpParTextField.setText("SDPMessages/sdpParameters.txt");
    }

    @Test
    public void callIsSetUpAndHungUp() throws Exception {
        try (SipPeer peer = new SipPeer("bob", 5091, 5081)) {
            frame.sipURLTextField.setText("sip:bob@127.0.0.1:5091");
            click(() -> frame.callButton_actionPerformed(null));
            String invite = peer.expectRequest("INVITE");
            assertTrue(SipPeer.body(invite).contains("s=SIP call"));
            assertTrue(SipPeer.header(invite, "Contact").contains("@127.0.0.1:5081>"));
            // The INVITE's To has no tag, so respond adds one to both the 180 and the 200, and the
            // frame must then send the ACK awaited below.
            peer.respond(invite, 180);
            peer.respond(invite, 200);
            peer.expectRequest("ACK");
            // The peer sees the ACK before the frame has necessarily updated its buttons and text
            // areas, so the hangup button is awaited before they are checked.
            waitFor(() -> frame.hangupButton.isEnabled());
            assertTrue(frame.outMsgsTextArea.getText().startsWith("INVITE sip:bob@127.0.0.1:5091"));
            assertTrue(frame.inMsgsTextArea.getText().contains("SIP/2.0 200 Answer"));
            assertTrue(frame.currentStatusTextArea.getText().contains("Session successfully setup with bob at 127.0.0.1"));
            assertFalse(frame.cancelButton.isEnabled());

            click(() -> frame.hangupButton_actionPerformed(null));
            // The BYE is answered with 200; afterwards the status must say terminated and the
            // mapping must hold no session for frame.callId.
            peer.respond(peer.expectRequest("BYE"), 200);
            waitFor(() -> frame.inMsgsTextArea.getText().contains("BYE"));
            assertTrue(frame.currentStatusTextArea.getText().contains("terminated"));
            assertNull(frame.sipUserAgent.getSessionDataMapping().getSessionData(frame.callId));

            click(frame::clearIncomingMessages);
            click(frame::clearOutgoingMessages);
            // Clearing runs through click, so both areas are awaited before asserting that they
            // are empty.
            waitFor(() -> frame.inMsgsTextArea.getText().isEmpty() && frame.outMsgsTextArea.getText().isEmpty());
            assertEquals("", frame.inMsgsTextArea.getText() + frame.outMsgsTextArea.getText());
        }
    }

    @Test
    public void pendingCallIsCancelled() throws Exception {
        try (SipPeer peer = new SipPeer("carol", 5092, 5081)) {
            frame.sipURLTextField.setText("sip:carol@127.0.0.1:5092");
            click(() -> frame.callButton_actionPerformed(null));
            String invite = peer.expectRequest("INVITE");
            peer.respond(invite, 180);
            // Waiting for the ringing line ensures the CANCEL is sent only after the 180 has been
            // handled.
            waitFor(() -> frame.currentStatusTextArea.getText().endsWith("Ringing...\n\n"));

            click(() -> frame.cancelButton_actionPerformed(null));
            // 200 to the CANCEL, then 487 to the INVITE, which the frame must ACK.
            peer.respond(peer.expectRequest("CANCEL"), 200);
            waitFor(() -> frame.callButton.isEnabled());
            peer.respond(invite, 487);
            peer.expectRequest("ACK");
            assertTrue(frame.currentStatusTextArea.getText().contains("Call to carol at <sip:carol@127.0.0.1:5092> has been cancelled"));
            assertNull(frame.sipUserAgent.getSessionDataMapping().getSessionData(frame.callId));
        }
    }

    @Test
    public void aRefusedCallFailsAndAnIncomingCallIsDeclined() throws Exception {
        try (SipPeer peer = new SipPeer("dan", 5086, 5081)) {
            frame.sipURLTextField.setText("sip:dan@127.0.0.1:5086");
            click(() -> frame.callButton_actionPerformed(null));
            peer.respond(peer.expectRequest("INVITE"), 486);
            // After the 486 the test waits on both the empty mapping and the failure text, since
            // either may be updated last.
            waitFor(() -> frame.sipUserAgent.getSessionDataMapping().isEmpty() && frame.currentStatusTextArea.getText().contains("Failed"));
            assertTrue(frame.currentStatusTextArea.getText().contains("Failed to setup a session with dan"));
            assertNull(frame.sipUserAgent.getSessionDataMapping().getSessionData(frame.callId));

            // the window takes no calls: 603 and nothing after it
            peer.request("INVITE", "alex", "declined@test", 1, null, null, "v=0\n");
            peer.expect(603, "INVITE");
            // The pause gives any late handling time to run before checking that no session was
            // stored for the declined call.
            Thread.sleep(300);
            assertNull(frame.sipUserAgent.getSessionDataMapping().getSessionData("declined@test"));
        }
    }

    @Test
    public void aPortInUseEndsTheProgram() throws Exception {
        // A second main given port 5081 must show the in-use message and exit with status 501; its
        // frame is then found as the one that is not the shared frame, and disposed.
        assertEquals(501, Dialogs.exitStatus(() -> SIPUserAgentGUI.main(new String[0]), "5081",
                "The specified port is in use by another SIP stack! The program will now exit!"));
        Dialogs.frame(SIPUserAgentGUI.class, f -> f != frame).dispose();
    }
}
