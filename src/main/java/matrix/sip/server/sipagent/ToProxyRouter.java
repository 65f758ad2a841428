package matrix.sip.server.sipagent;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.sip.InvalidArgumentException;
import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.message.Request;

/**
 * This class is a simple router that sends every request
 * to the outbound proxy.
 */
public class ToProxyRouter implements Router
{
    /*
     * SipStack object this router was created for.
     */
    private SipStack sipStack;
    
    /*
     * Outbound proxy host.
     */
    private Hop outboundProxy;

    /**
    * Constructor - instantiates with the parameter representing the outbound proxy.
    * The outbound proxy is passed as String and parsed into Hop object.
    *
    * @throws InvalidArgumentException If arguments are not valid.
    */
    public ToProxyRouter (SipStack stack, String outProxy) throws InvalidArgumentException 
    {
        this.sipStack = stack;
        
        if (outProxy==null) throw new InvalidArgumentException("Outbound Proxy String mustn't be null");
        if (outProxy.length()>0){ 
          outboundProxy = new HopImpl (outProxy);
        }else throw new InvalidArgumentException("Outbound proxy String mustn't be empty");
    }

    /**
     * Interface method - return a ListIterator over Hop objects representing the next hops 
     * that a particular request should be routed through.
     * The list always holds only the outbound proxy.
     * @return a ListIterator that can be used to access Hop objects representing locations that request should be sent to
     */
   	public ListIterator getNextHops (Request request) {
		LinkedList list = null;
		if(outboundProxy!=null){
			list = new LinkedList();
			list.add(outboundProxy);
		}
		return list == null ? null : list.listIterator();
    }

    // Return the next hop of a request: the outbound proxy
    public Hop getNextHop(Request request) {
		return outboundProxy;
	}
    
    // Return the outbound proxy as a Hop object
    public Hop getOutboundProxy() {
		return outboundProxy;
	}
}
