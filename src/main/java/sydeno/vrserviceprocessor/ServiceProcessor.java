/*
 * Serves one client connection on its own thread. The constructor opens the socket's streams and
 * turns on keep-alive; run then reads one request, may hand it to the gallery service, and closes
 * everything. A request is the characters read up to a SUB character (26) or end of stream. Two
 * conditions decide whether GalleryProcessor.processService gets the socket's output stream: a
 * Call-ID must follow the last "Call-ID:" marker, and the service name in the controller's final
 * profile must contain "gallery". The ServicesData and GalleryProcessor come from the listener and
 * are shared by every connection it accepts.
 */
package sydeno.vrserviceprocessor;

import hr.fer.teletk.dsa.serviceprofile.ProfileParser;
import hr.fer.teletk.dsa.serviceprofile.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import matrix.sip.server.ServerSipController;

import sydeno.vrserviceprocessor.galleryservice.GalleryProcessor;

public class ServiceProcessor extends Thread {

    /*
     * context socket i stream-ovi
     */
    private Socket socket = null;
    private InputStream socketInput = null;
    private OutputStream socketOutput = null;
    private ServerSipController serverSipController = null;
    private ServicesData serviceData = null;
   
    private GalleryProcessor galleryProcessor;

    public ServiceProcessor(Socket socket,
            ServicesData serviceData,
            GalleryProcessor galleryProcessor, ServerSipController serverSipController) throws IOException {
        super("ServiceProcessorThread");
        this.socket = socket;
        this.serviceData = serviceData;
        this.galleryProcessor = galleryProcessor;
        this.serverSipController = serverSipController;
        System.out.print(
                new StringBuffer("\nNVR content server's socket opened to ").append(
                        this.socket.getInetAddress().getHostName()).toString());

        System.out.println(new StringBuffer(":").append(this.socket.getPort()).toString());
        // If either stream cannot be opened, the socket is closed but construction continues with
        // that stream left null; closeSocket skips null streams.
        try {
            socketOutput = socket.getOutputStream();
            System.out.println("\tSocket output stream opened");
        } catch (IOException ioe) {
            System.out.println("Unable to open socket output stream!");
            this.socket.close();
        }

        try {
            socketInput = socket.getInputStream();
            System.out.println("\tSocket input stream opened");
        } catch (IOException ioe) {
            System.out.println("Unable to open socket input stream!");
            this.socket.close();
        }

        try {
            socket.setKeepAlive(true);
        } catch (SocketException se) {
            se.printStackTrace();
        }
    }

    public void run() {
        try {
            receiveClientRequest();
            System.out.println("ServiceProcessor zatvara sockete.");
            closeSocket();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            closeSocket();
        }
    }

    private void receiveClientRequest() throws IOException {

        String clientRequest = new String("");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socketInput));
        int byteRead = 0;
        // the request ends with character 26 (SUB) or end of stream
        while ((byteRead = bufferedReader.read()) != 26 && byteRead != -1) {
            clientRequest = new StringBuffer(clientRequest).append((char) byteRead).toString();
        }

        if (clientRequest.isEmpty()) {
            System.out.println("The client request is empty!");
        } else {
            System.out.println(clientRequest);
        }
        
        
        // A request without a Call-ID names no session and is not served
        int index = clientRequest.lastIndexOf("Call-ID:");
        // The 8 is the length of "Call-ID:", so the id is everything from the marker to the end of
        // the request, including any leading space; for "INFO Call-ID: a1" it is " a1".
        String sessionId = index == -1 ? null : clientRequest.substring(index+8);
        
        // Three lookups narrow the final profile step by step, each result string feeding the
        // next: General_Info, then Service_Description inside it, then the value of its name
        // element.
        ProfileParser profileParser = new ProfileParser();
        XmlElement xmlElement = new XmlElement("General_Info", "", null, null);
        String result = profileParser.getParameter(serverSipController.getFinalProfile(), xmlElement);
        xmlElement = new XmlElement("Service_Description", "", null, null);
        result = profileParser.getParameter(result, xmlElement);
        xmlElement = new XmlElement("name", "", null, null);
        result = profileParser.getParameterValue(result, xmlElement);
        
        // Any other request is only read before the connection is closed.
        if (sessionId != null && result.contains("gallery") ){
            
            galleryProcessor.processService(socketOutput, serverSipController.getFinalProfile(), socket, sessionId);
        }

        // After the service returns, input is read up to the next SUB or end of stream, so run
        // closes the socket only once the client has sent one or closed its side.
        while ((byteRead = bufferedReader.read()) != 26 && byteRead != -1) {
            clientRequest = new StringBuffer(clientRequest).append((char) byteRead).toString();
        }
    }

    /**
     * Closes input, then output, then the socket, each only if non-null. An IOException at any
     * step is printed and skips the steps after it.
     */
    private void closeSocket() {
        try {
            if (socketInput != null) {
                socketInput.close();
                System.out.println("\t Socket input stream closed");
            }

            if (socketOutput != null) {
                socketOutput.close();
                System.out.println("\t Socket output stream closed");
            }

            if (socket != null) {
                System.out.println(
                        new StringBuffer("\n Closing (client) socket at port: ").append(
                                socket.getPort()).toString());
                socket.close();
            }

            socket = null;
            System.out.println("\t Socket closed");

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
