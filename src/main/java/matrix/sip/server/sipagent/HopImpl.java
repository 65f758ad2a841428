package matrix.sip.server.sipagent;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Hop;

/**
 * This class is used to represent <I>Hop</I> interfaces ,
 */
public class HopImpl implements Hop
{
	/*
   * Host of the receiver
	 */
	private String host;
	
	/*
	 * Port of the receiver -if not specified 5060 is taken
	 */
	private int port;
	
	/*
   * Transport used to send -if not specified udp is taken
   */
	private String transport;
	
	/*
   * Udp transport names
	 */
	public static final String UDP="UDP";

	/*
   * tcp transport names
	 */
	public static final String TCP="TCP";

  /**
   * Constructor of a <i>Hop</i> interface
   *
   * @param hop The String representation of the hop "IPaddr (IPv4 or IPv6):port/transport
	 * If no port (and delimiter) is specified then 5060 assumed 
   * If no transport specified but port then UDP transport assumed
	 * @throws InvalidArgumentException if invalid transport or port
   */

  public HopImpl(String hop) throws InvalidArgumentException
  {
  	boolean portSpecified=false;
  	String portandtrans=null;
  	
  	if(hop==null)
  	{
  		throw new InvalidArgumentException("Hop mustn't be null");
  	}
  	if(hop.equals(""))
  	{
  		throw new InvalidArgumentException("Hop mustn't be empty");
  	}
  	//PROCESSING IPv6
  	if(hop.indexOf('[')!=-1)
  	{
  		if((hop.indexOf(']')==-1)||(hop.indexOf('[')!=0))
  		{
  			throw new InvalidArgumentException("Invalid format for IPv6 address!");
  		}
  		host=hop.substring(0,hop.indexOf(']')+1);
  		
  		if(hop.length()>hop.indexOf(']')+1)
  		{
  			portandtrans=hop.substring(hop.indexOf(']')+1,hop.length());
  			
  			if(portandtrans.indexOf(':')!=-1)
  			{
  				portandtrans=portandtrans.substring(portandtrans.indexOf(':')+1,portandtrans.length());
        	
  				StringTokenizer st=new StringTokenizer(portandtrans,"/");
        	
  				try
  				{
  					port=Integer.valueOf(st.nextToken()).intValue();
  				}catch(NumberFormatException nfe)
  				{
  					throw new InvalidArgumentException("Port number is invalid");
  				}catch(NoSuchElementException nsee)
  				{
  					throw new InvalidArgumentException("Port number is invalid");
  				}
        	
  				try
  				{
  					transport=st.nextToken();
  				}catch(NoSuchElementException nsee)
  				{
  					transport=UDP;
  				}
  			}
  			else
  			{
  				port=5060;
  				transport=portandtrans.substring(1,portandtrans.length());
  			}
  		}
  		else
  		{
  			port=5060;
  			transport=UDP;
  		}
  	}
  	else
  	{
  		//PROCESSING IPv4
    	if(hop.indexOf(':')==hop.lastIndexOf(':'))
    	{
    		StringTokenizer st=new StringTokenizer(hop,":");
    		try
    		{
    			host=st.nextToken();
    		}catch(NoSuchElementException nsee)
    		{
    			throw new InvalidArgumentException("Hop mustn't be \":\"");
    		}
    		try
    		{
    			portandtrans=st.nextToken();
    			portSpecified=true;
    		}catch(NoSuchElementException nsee)
    		{
    			port=5060;
    		}
   			
    		// No port but maybe transport 
   			if(!portSpecified)
   			{
   				st=new StringTokenizer(host,"/");
   				host=st.nextToken();
   				try
   				{
   					transport=st.nextToken();
   				}catch(NoSuchElementException nsee)
   				{
   					transport=UDP;
   				}
   			}
   			// Port specified
   			else
   			{
   				st=new StringTokenizer(portandtrans,"/");
   				try
   				{
   					port=Integer.valueOf(st.nextToken()).intValue();
   				}catch(NumberFormatException nfe)
   				{
   					throw new InvalidArgumentException("Port number is invalid");
   				}

   				try
   				{
   					transport=st.nextToken();
   				}catch(NoSuchElementException nsee)
   				{
   					transport=UDP;
   				}
   			}
    	}
    	// Symbols ':' in hostname
    	else
    	{
    		//Suppose port was not specified and host was specified as IPv6
    		port=5060;
    		StringTokenizer st=new StringTokenizer(hop,"/");
    		host='['+st.nextToken()+']';
        try
        {
     			transport=st.nextToken();
     	   }catch(NoSuchElementException nsee)
  	     {
  		      transport=UDP;
  	    }
    	}    
  	}
  	    	
    if(port<1024||port>65535)
    {
    	throw new InvalidArgumentException("Port number out of range");
    }
    
    if(!(transport.equalsIgnoreCase(UDP))&&!(transport.equalsIgnoreCase(TCP)))
    {
    	throw new InvalidArgumentException("Transport not suppported");
    }
  }
  	
  /**
   * Constructor of a <i>Hop</i> interface
   *
   * @param host The String representation of the IP address of the receiver
   * @param port The port of the receiver
   * @param transport The transport used to communicate with the receiver
	 * @throws InvalidArgumentException if invalid transport or port
   */
  public HopImpl(String host,int port,String transport) throws InvalidArgumentException
	{
		this.host=host;
		this.port=port;
		this.transport=transport;
		
		if(port<1024||port>65535)
    {
    	throw new InvalidArgumentException("Port number out of range");
    }
		
		if(!(transport.equalsIgnoreCase(UDP))&&!(transport.equalsIgnoreCase(TCP)))
		{
			throw new InvalidArgumentException("Transport not suppported");
		}
	}

	/**
	 * This method gets the receiver's host name to send the request. 
	 * @return String getHost.
	 */
	public String getHost() 
	{
    return host;
	}

	/**
	 * Gets the port of the receiver to send the request to.
	 * @return int getPort.
	 */
	public int getPort() 
	{
    return port;
	}

	/**
	 * Gets the transport the request to be used while sending the request.
	 * @return String getTransport().
	 */
	public String getTransport()
	{
		return transport;
	}
}
