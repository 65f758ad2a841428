/*
 * Starts one agent on the port getFreePort gives and checks that it binds 5060 and that the
 * transport property is udp. It then places a call with no SDP argument to a loopback SipPeer,
 * expects the INVITE body to be the text from setSdpParameters, and cancels the call.
 */
package sydeno.qnc.sipagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sydeno.qnc.SipPeer;

/**
 * An agent's ports, its configuration and its default SDP.
 */
public class SIPUserAgentTest {

    @Test
    public void portsPropertiesAndDefaultSdp() throws Exception {
        SIPUserAgentServer listener = new SIPUserAgentServer(null);
        SIPUserAgent agent = new SIPUserAgent(null, null, SIPUserAgent.getFreePort(), false, listener);
        listener.sipAgents.add(agent);
        agent.start();
        assertEquals(5060, agent.getSipProvider().getListeningPoint().getPort());
        // Asked again while the agent holds 5060, getFreePort gives the next port.
        assertEquals(5061, SIPUserAgent.getFreePort());
        assertEquals("udp", agent.getStackProperty("sydeno.qnc.sipagent.TRANSPORT"));

        agent.setSdpParameters("v=0\ns=default\n");
        try (SipPeer peer = new SipPeer("grace", 5076, 5060)) {
            String callId = agent.placeCall("sip:grace@127.0.0.1:5076", "heidi", null, null);
            assertEquals("v=0\ns=default\n", SipPeer.body(peer.expectRequest("INVITE")));
            assertTrue(agent.cancelCall(callId));
            peer.expectRequest("CANCEL");
        }
    }
}
