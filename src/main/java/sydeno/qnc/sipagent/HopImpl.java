/*
 * Turns a SIP next-hop description into a host, a port and a transport, then requires the port to
 * be in 1024–65535 and the transport to be UDP or TCP, ignoring case. The string constructor
 * accepts a bracketed IPv6 form "[addr]:port/transport", a bare IPv6 address with an optional
 * "/transport", and "host:port/transport". A missing port defaults to 5060 and a missing transport
 * to UDP. The three-argument constructor skips parsing and defaults but applies the same checks,
 * and the getters return the stored values unchanged.
 */
package sydeno.qnc.sipagent;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Hop;

/**
 * This class implements a Java SIP <code>Hop</code> interface.
 * 
 */
public class HopImpl implements Hop {

	/**
	 * String describing the hop's Host
	 */
	private String host;
	
	/**
	 * Integer describing the hop's host port 
	 */
	private int port;
	
	/**
	 * String describing the hop's transport
	 */
	private String transport;
	
	/**
	 * Static definitions
	 */
	public static final String UDP = "UDP";
	public static final String TCP = "TCP";
	
	public HopImpl(String hopString) throws InvalidArgumentException {
		
		StringTokenizer l_st;
		String l_hport = null;
		boolean l_igotport = false;
		boolean l_igottrans = false;
		
		if (hopString == null) throw new InvalidArgumentException("Hop mustn't be null");
		if (hopString.equals("") == true) throw new InvalidArgumentException("Hop mustn't be empty");
		if (hopString.indexOf('[') != -1) {
			// A bracket is valid only as the first character with a closing bracket present;
			// anything else is rejected as bad IPv6.
			if ((hopString.indexOf(']') != -1) && (hopString.indexOf('[') == 0)) {
				// The host keeps its brackets, e.g. "[::1]:5070" gives host "[::1]".
				host = hopString.substring(0, hopString.indexOf(']') + 1);
				if (hopString.length() > hopString.indexOf(']') + 1) {
					l_hport = hopString.substring(hopString.indexOf(']') + 1, hopString.length());
					if (l_hport.indexOf(':') != -1) {
						l_hport = l_hport.substring(l_hport.indexOf(':') + 1, l_hport.length());
						l_st = new StringTokenizer(l_hport, "/");
						try {
							// The port is the text between the colon and the first "/"; "[::1]:"
							// leaves no token and "[::1]:x" is not a number, so both are rejected.
							port = Integer.valueOf(l_st.nextToken()).intValue();
						}
						catch (NumberFormatException n) {
							throw new InvalidArgumentException("Port number is invalid");
						}
						catch (NoSuchElementException n) {
							throw new InvalidArgumentException("Port number is invalid");
						}
						try {
							transport = l_st.nextToken();
						}
						catch (NoSuchElementException n) {
							transport = "UDP";
						}
					} 
					else {
						port = 5060;
						// With no colon after the bracket, the text that follows minus its first
						// character is the transport, so "[::1]/TCP" gives port 5060 and transport
						// "TCP".
						transport = l_hport.substring(1, l_hport.length());
					}
				} 
				else {
					port = 5060;
					transport = "UDP";
				}
			} 
			else throw new InvalidArgumentException("Invalid format for IPv6 address!");
		} 
		else {
			// More than one colon without brackets is read as a bare IPv6 address, which can't
			// carry a port: "fe80::1/TCP" gives host "[fe80::1]", port 5060 and transport TCP.
			if (hopString.indexOf(':') != hopString.lastIndexOf(':')) {
				port = 5060;
				l_st = new StringTokenizer(hopString,"/");
				host="[" + l_st.nextToken() + "]";
				try {
					transport = l_st.nextToken();
				}
				catch (NoSuchElementException n) {
					transport = "UDP";
				}
			} 
			else {
				// For "proxy:5070/TCP" the host is "proxy" and "5070/TCP" gives port 5070 and
				// transport TCP.
				l_st = new StringTokenizer(hopString, ":");
				try {
					host = l_st.nextToken();
				}
				catch (NoSuchElementException n) {
					throw new InvalidArgumentException("Hop mustn't be \":\"");
				}
				try {
					l_hport = l_st.nextToken();
					l_igotport = true;
				} 
				catch (NoSuchElementException n) {
					port = 5060;
				}
				if (l_igotport == false) {
					// With no colon, the transport can still follow the host, as in "proxy/TCP".
					l_st = new StringTokenizer(host, "/");
					host = l_st.nextToken();
					try {
						transport = l_st.nextToken();
					}
					catch (NoSuchElementException n) {
						transport = "UDP";
					}
				} 
				else {
					l_st = new StringTokenizer(l_hport, "/");
					try {
						port = Integer.valueOf(l_st.nextToken()).intValue();
					}
					catch (NumberFormatException n) {
						throw new InvalidArgumentException("Port number is invalid");
					}
					try {
						transport = l_st.nextToken();
					} 
					catch (NoSuchElementException n) {
						transport = "UDP";
					}
				}
			}
		}
		
		// Sanity check for argument
		if ((port < 1024) || (port > 65535)) throw new InvalidArgumentException("Port number out of range");
		// The transport is stored as given, so "udp" passes with its case kept.
		if (!transport.equalsIgnoreCase(UDP) && !transport.equalsIgnoreCase(TCP))
			throw new InvalidArgumentException("Transport not suppported");
		
	}

	public HopImpl(String host, int port, String transport) throws InvalidArgumentException {
		this.host = host;
		this.port = port;
		this.transport = transport;
		
		// Sanity check for argument
		if ((port < 1024) || (port > 65535)) throw new InvalidArgumentException("Port number out of range");
		if (!transport.equalsIgnoreCase(UDP) && !transport.equalsIgnoreCase(TCP))
			throw new InvalidArgumentException("Transport not suppported");
	}
		
	/**
	 * @return Returns <code>String</code> with the hop's Host Name
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return Returns <code>int</code> with the hop's Port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return Returns <code>String</code> with the hop's Transport
	 */
	public String getTransport() {
		return transport;
	}

}
