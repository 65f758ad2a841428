package sydeno.qnc;

import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A SIP party on a loopback UDP port for the tests: it writes requests as text and reads what the
 * server sends back.
 */
public class SipPeer implements Closeable {

    private final DatagramSocket socket;
    private final String user;
    private final int serverPort;
    private final Map<String, String> inviteBranches = new HashMap<String, String>();
    private static int branches;
    private String callId;
    private String lastRequest;
    /** The host of the From URI of the requests. */
    public String fromHost = "127.0.0.1";

    public SipPeer(String user, int port, int serverPort) throws IOException {
        this.user = user;
        this.serverPort = serverPort;
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Sends a request of the call to sip:service@127.0.0.1:serverPort. A CANCEL without To tag
     * takes the branch of the call's INVITE, so that it matches that transaction.
     */
    public void request(String method, String service, String callId, int cseq, String toTag, String extraHeaders, String body)
            throws IOException {
        this.callId = callId;
        String branch = "z9hG4bK" + user + (++branches);
        if (method.equals("INVITE") && toTag == null)
            inviteBranches.put(callId, branch);
        if (method.equals("CANCEL") && toTag == null)
            branch = inviteBranches.get(callId);
        int port = socket.getLocalPort();
        String uri = "sip:" + service + "@127.0.0.1:" + serverPort;
        String message = send(method + " " + uri + " SIP/2.0\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=" + branch + "\n"
                + "From: <sip:" + user + "@" + fromHost + ":" + port + ">;tag=" + user + "tag\n"
                + "To: <" + uri + ">" + (toTag == null ? "" : ";tag=" + toTag) + "\n"
                + "Call-ID: " + callId + "\n"
                + "CSeq: " + cseq + " " + method + "\n"
                + "Contact: <sip:" + user + "@127.0.0.1:" + port + ">\n"
                + "Max-Forwards: 70\n"
                + (extraHeaders == null ? "" : extraHeaders + "\n"),
                body);
        lastRequest = method.equals("ACK") ? null : message;
    }

    /** The service profile of that version in the gallery's repository. */
    public static String profile(int version) throws IOException {
        return new String(Files.readAllBytes(Paths.get("serviceprofilerepository/gallery/profiles/gallery_v" + version + ".xml")), "UTF-8");
    }

    /**
     * Sets a call to the gallery service up: INVITE with 100rel, PRACK with the profile, the first
     * UPDATE and the ACK. Returns the server's To tag.
     */
    public String setUpCall(String callId, String profile) throws IOException {
        request("INVITE", "gallery", callId, 1, null, "Require: 100rel", "v=0\n");
        String offer = expect(183, "INVITE");
        String tag = toTag(offer);
        request("PRACK", "gallery", callId, 2, tag, "RAck: " + header(offer, "RSeq") + " 1 INVITE", profile);
        expect(200, "PRACK");
        request("UPDATE", "gallery", callId, 3, tag, null, null);
        expect(200, "UPDATE");
        expect(200, "INVITE");
        request("ACK", "gallery", callId, 1, tag, null, null);
        return tag;
    }

    /** Answers a request that the server sent with the given status, a To tag and a Contact. */
    public void respond(String request, int status) throws IOException {
        StringBuilder response = new StringBuilder("SIP/2.0 " + status + " Answer\n");
        for (String name : new String[] { "Via", "From", "To", "Call-ID", "CSeq" })
            response.append(name).append(": ").append(header(request, name)).append('\n');
        if (!header(request, "To").contains(";tag="))
            response.insert(response.indexOf("\nCall-ID:"), ";tag=" + user + "tag");
        response.append("Contact: <sip:" + user + "@127.0.0.1:" + socket.getLocalPort() + ">\n");
        callId = header(request, "Call-ID");
        send(response.toString(), null);
    }

    private String send(String headers, String body) throws IOException {
        String message = (headers + "Content-Length: " + (body == null ? 0 : body.length()) + "\n\n"
                + (body == null ? "" : body)).replace("\r\n", "\n").replace("\n", "\r\n");
        send(message);
        return message;
    }

    private void send(String message) throws IOException {
        byte[] bytes = message.getBytes("UTF-8");
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), serverPort));
    }

    /**
     * Reads the messages of the call last requested until a response of that status to that
     * method, sending the last request again every half second; fails after 5 s.
     */
    public String expect(int status, String method) throws IOException {
        return expect("SIP/2.0 " + status + " ", method);
    }

    /** Reads the messages of the call last requested until a request of that method. */
    public String expectRequest(String method) throws IOException {
        return expect(method + " ", method);
    }

    private String expect(String startLine, String method) throws IOException {
        List<String> seen = new ArrayList<String>();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            String message = receive(Math.min(500, end - System.currentTimeMillis()));
            if (message == null) {
                // as a UDP client transaction does, the request is sent again
                if (lastRequest != null)
                    send(lastRequest);
                continue;
            }
            if (callId != null && !callId.equals(header(message, "Call-ID")))
                continue;
            if (message.startsWith(startLine) && header(message, "CSeq").endsWith(" " + method))
                return message;
            seen.add(message.substring(0, message.indexOf('\r')) + " / " + header(message, "CSeq"));
        }
        fail("no " + startLine + method + "; received " + seen);
        return null;
    }

    private String receive(long millis) throws IOException {
        if (millis <= 0)
            return null;
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.setSoTimeout((int) millis);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(buffer, 0, packet.getLength(), "UTF-8");
    }

    /** Waits up to five seconds for what a program does after it has answered. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
    }

    public static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.isEmpty())
                break;
            if (line.toLowerCase().startsWith(name.toLowerCase() + ":"))
                return line.substring(name.length() + 1).trim();
        }
        return null;
    }

    public static String body(String message) {
        return message.substring(message.indexOf("\r\n\r\n") + 4);
    }

    public static String toTag(String message) {
        String to = header(message, "To");
        return to.substring(to.indexOf(";tag=") + 5);
    }

    /**
     * Reads pictures of a gallery from the content service's stream until none follows within a
     * second, and returns their names.
     */
    public static List<String> readPictures(java.net.Socket socket) throws IOException {
        List<String> names = new ArrayList<String>();
        socket.setSoTimeout(1000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try {
            for (String line; (line = readLine(in)) != null;) {
                String[] parts = line.split(" ");
                in.readFully(new byte[Integer.parseInt(parts[1])]);
                names.add(parts[0]);
            }
        } catch (SocketTimeoutException e) {
            // nothing more within a second
        }
        return names;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1)
                return null;
            line.append((char) c);
        }
        return line.toString();
    }

    public void close() {
        socket.close();
    }
}
