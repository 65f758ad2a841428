package sydeno.qnc.sipagent;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.sip.InvalidArgumentException;
import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.message.Request;

/**
 * This class is used to provide routing for specific destination, regardless what is the request
 * sent. Every request is routed to the proxy destination.
 */

public class ToProxyRouter implements Router {

    private Hop outboundProxy;

    private SipStack sipStack;

    /**
     * Creates a new instance of ToProxyRouter
     */
    public ToProxyRouter(SipStack sipStack, String outboundProxy) throws InvalidArgumentException {
        this.sipStack = sipStack;

        if (outboundProxy == null) {
            throw new InvalidArgumentException("Outbound Proxy String mustn't be null");
        } else if (outboundProxy.length() > 0) {
            this.outboundProxy = new HopImpl(outboundProxy);
        } else {
            throw new InvalidArgumentException("Outbound proxy String mustn't be empty");
        }
    }

    /**
     * Gets an iterator over Hop coresponding to the next hops to which this request
     * should be forwarded to. The only hop returned is the <b>outbound proxy</b>.
     *
     * @param request - the request to be sent out
     * @return a ListIterator of Hop
     */
    public ListIterator getNextHops(Request request) {
        LinkedList hops = null;
        if (outboundProxy != null) {
            hops = new LinkedList();
            hops.add(outboundProxy);
        }
        return hops == null ? null : hops.listIterator();
    }

    /**
     * Gets the next hop of a request: the <b>outbound proxy</b>.
     */
    public Hop getNextHop(Request request) {
        return this.outboundProxy;
    }

    /**
     * Gets the outbound proxy of this router, or null if none is set.
     *
     * @return outbound proxy
     */
    public Hop getOutboundProxy() {
        return this.outboundProxy;
    }
}
