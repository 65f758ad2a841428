/*
 * Builds a NIST JAIN-SIP stack from configuration.properties for each of the two ToProxyRouter
 * classes, with the router named in ROUTER_PATH and a loopback outbound proxy. Each stack sends an
 * OPTIONS addressed to port 5099, and the test expects it to arrive at a SipPeer listening on the
 * proxy's port. The shared PARSERS table also runs both HopImpl classes over accepted and refused
 * hop strings.
 */
package sydeno.qnc.sipagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.address.Hop;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;

import org.junit.Test;

import sydeno.qnc.SipPeer;

/**
 * Both generations' outbound proxy routing, loaded by the stack from javax.sip.ROUTER_PATH, and
 * the hop strings they parse.
 */
public class ToProxyRouterTest {

    /**
     * Lets both HopImpl constructors, which throw InvalidArgumentException, be used as method
     * references in one array.
     */
    interface HopParser {
        Hop parse(String hop) throws InvalidArgumentException;
    }

    static final HopParser[] PARSERS = { HopImpl::new, matrix.sip.server.sipagent.HopImpl::new };

    @Test
    public void everyRequestGoesToTheProxy() throws Exception {
        // The stacks differ in IP address, proxy port and STACK_NAME, so both can bind port 5096
        // in the same JVM.
        sendThroughProxy(ToProxyRouter.class.getName(), "127.0.0.1", 5097);
        sendThroughProxy(matrix.sip.server.sipagent.ToProxyRouter.class.getName(), "127.0.0.2", 5098);
    }

    /** Sends an OPTIONS to another port than the proxy's through a stack with that router. */
    static void sendThroughProxy(String router, String address, int proxyPort) throws Exception {
        Properties properties = new Properties();
        properties.load(new FileInputStream("configuration.properties"));
        properties.setProperty("javax.sip.STACK_NAME", router);
        properties.setProperty("javax.sip.IP_ADDRESS", address);
        properties.setProperty("javax.sip.ROUTER_PATH", router);
        properties.setProperty("javax.sip.OUTBOUND_PROXY", "127.0.0.1:" + proxyPort + "/udp");
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        SipStack stack = factory.createSipStack(properties);
        // Confirms the stack loaded the router named in ROUTER_PATH rather than its default one.
        assertEquals(router, stack.getRouter().getClass().getName());
        SipProvider provider = stack.createSipProvider(stack.createListeningPoint(5096, ListeningPoint.UDP));
        AddressFactory addresses = factory.createAddressFactory();
        HeaderFactory headers = factory.createHeaderFactory();

        SipURI to = addresses.createSipURI("bob", "127.0.0.1");
        to.setPort(5099);
        Request options = factory.createMessageFactory().createRequest(to, Request.OPTIONS, provider.getNewCallId(),
                headers.createCSeqHeader(1, Request.OPTIONS),
                headers.createFromHeader(addresses.createAddress(addresses.createSipURI("alice", address)), "a"),
                headers.createToHeader(addresses.createAddress(to), null),
                new ArrayList(Arrays.asList(headers.createViaHeader(address, 5096, "udp", null))),
                headers.createMaxForwardsHeader(70));
        // The peer listens on the proxy port and sends to 5096, the stack's port. The OPTIONS
        // still names port 5099 in its request URI, so receiving it here shows the router sent it
        // to the proxy instead.
        try (SipPeer proxy = new SipPeer("proxy", proxyPort, 5096)) {
            provider.getNewClientTransaction(options).sendRequest();
            assertTrue(proxy.expectRequest("OPTIONS").startsWith("OPTIONS sip:bob@127.0.0.1:5099 SIP/2.0"));
        }
    }

    @Test
    public void hopsAreParsed() throws Exception {
        for (HopParser parser : PARSERS) {
            // A bare host gets port 5060 and transport "UDP" in upper case, while a given
            // transport keeps its case as written; a bare IPv6 address comes back in brackets.
            assertHop(parser.parse("proxy.example"), "proxy.example", 5060, "UDP");
            assertHop(parser.parse("10.0.0.1:5070"), "10.0.0.1", 5070, "UDP");
            assertHop(parser.parse("10.0.0.1:5070/tcp"), "10.0.0.1", 5070, "tcp");
            assertHop(parser.parse("[::1]:5071/udp"), "[::1]", 5071, "udp");
            assertHop(parser.parse("fe80::1"), "[fe80::1]", 5060, "UDP");
        }
    }

    static void assertHop(Hop hop, String host, int port, String transport) {
        assertEquals(host, hop.getHost());
        assertEquals(port, hop.getPort());
        assertEquals(transport, hop.getTransport());
    }

    @Test
    public void badHopsAreRefused() {
        for (HopParser parser : PARSERS) {
            // Each string must throw InvalidArgumentException: null, empty, a non-numeric port,
            // port 80 although it lies in 1 to 65535, port 65536 and an sctp transport.
            for (String hop : new String[] { null, "", "10.0.0.1:port", "10.0.0.1:80", "10.0.0.1:65536", "10.0.0.1:5060/sctp" }) {
                try {
                    parser.parse(hop);
                    fail(hop + " accepted");
                } catch (InvalidArgumentException refused) {
                    // refused, as it should be
                }
            }
        }
    }
}
