package sydeno.vrserviceprocessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import matrix.sip.server.ServerSipController;

import sydeno.vrserviceprocessor.galleryservice.GalleryProcessor;

/**
 * Takes user interactions on the INTERACTION port. Each interaction holds the session's Call-ID
 * and ends with character 26; the session's gallery is served again, with the current final
 * profile, on the stream kept for it.
 */
public class UserInteractionListener extends Thread {

	/*
	 * Port on which server listens for user interactions
	 */
	private static final int userInteractionListeningPort = 8096;

	private boolean listening = true;

	private GalleryProcessor galleryProcessor;

	private ServerSipController serverSipController;

	public UserInteractionListener(GalleryProcessor galleryProcessor, ServerSipController serverSipController) {
		super("UserInteractionListenerThread");
		this.galleryProcessor = galleryProcessor;
		this.serverSipController = serverSipController;
	}

	public void run() {

		ServerSocket serverSocket = null;
		System.out.println("Starting User Interaction Listener....");

		try {
			serverSocket = new ServerSocket(userInteractionListeningPort);
			System.out.println("\tOpened socket at port: " + userInteractionListeningPort);
		} catch (IOException ioe) {
			System.err.println("\tCould not listen on port: " + userInteractionListeningPort);
			return;
		}
		try {
			while (listening) {
				Socket socket = serverSocket.accept();
				InputStream in = socket.getInputStream();
				StringBuffer interaction = new StringBuffer();
				for (int byteRead = in.read(); byteRead != 26 && byteRead != -1; byteRead = in.read())
					interaction.append((char) byteRead);
				socket.close();

				// an interaction without a Call-ID names no session
				int index = interaction.lastIndexOf("Call-ID:");
				if (index != -1)
					galleryProcessor.processService(null, serverSipController.getFinalProfile(), null, interaction.substring(index + 8));
			}

			System.out.println("\n Closing interaction socket.............");
			serverSocket.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public void setListening(boolean listening) {
		this.listening = listening;
	}
}
