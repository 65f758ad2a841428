package sydeno.vrserviceprocessor.galleryservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;

import sydeno.vrserviceprocessor.ServicesData;

/**
 * Serves a picture gallery: every file in the folder galleries/<name>, where name is the
 * General_Info/Service_Description/name of the final profile. Each picture goes out preceded by a
 * line holding its file name and its length in bytes.
 */
public class GalleryProcessor {

    private static final String galleryRepository = "galleries";

    private ServicesData serviceData;

    public GalleryProcessor(ServicesData serviceData) {
        this.serviceData = serviceData;
    }

    /**
     * Serves the gallery that the final profile names.
     * 
     * @param out the stream to serve on; null serves on the stream kept for the session
     * @param finalProfile the session's final profile
     * @param socket the client's socket (null when serving on the kept stream)
     * @param sessionId the session's Call-ID
     */
    public synchronized void processService(OutputStream out, Document finalProfile, Socket socket, String sessionId) throws IOException {
        if (out != null)
            serviceData.setOutputStream(sessionId, out);
        else
            out = serviceData.getOutputStream(sessionId);
        if (out == null || finalProfile == null) {
            System.out.println("No stream or no final profile for session " + sessionId);
            return;
        }

        Element description = new DOMBuilder().build(finalProfile).getRootElement().getChild("General_Info").getChild("Service_Description");
        String name = description.getChildText("name");
        File[] pictures = new File(galleryRepository, name).listFiles();
        if (pictures == null) {
            System.out.println("Gallery " + name + " has no folder in " + galleryRepository);
            return;
        }
        Arrays.sort(pictures);

        for (int i = 0; i < pictures.length; i++) {
            out.write((pictures[i].getName() + " " + pictures[i].length() + "\n").getBytes("US-ASCII"));
            InputStream in = new FileInputStream(pictures[i]);
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer))
                out.write(buffer, 0, read);
            in.close();
        }
        out.flush();
        System.out.println("Gallery " + name + " served to session " + sessionId);
    }
}
