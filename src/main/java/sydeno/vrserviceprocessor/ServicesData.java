package sydeno.vrserviceprocessor;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps, per session id, the stream on which that session's content is served.
 */
public class ServicesData {

    private Map outputStreams = new Hashtable();

    public void setOutputStream(String sessionId, OutputStream out) {
        outputStreams.put(sessionId, out);
    }

    public OutputStream getOutputStream(String sessionId) {
        return (OutputStream) outputStreams.get(sessionId);
    }
}
