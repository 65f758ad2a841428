/*
 * Accepts connections on a fixed port and starts a ServiceProcessor thread for each one. All of
 * these threads share one ServicesData and one GalleryProcessor, and the constructor also
 * registers that GalleryProcessor with the SIP controller. The first accepted connection also
 * starts a UserInteractionListener, which is stopped when the accept loop ends.
 */
package sydeno.vrserviceprocessor;

import sydeno.qnc.sipagent.SessionData;

import java.io.IOException;
import java.net.ServerSocket;

import matrix.sip.server.ServerSipController;

import sydeno.vrserviceprocessor.galleryservice.GalleryProcessor;

/**
 * This class receives socket and creates thread,
 * responsible for processing client requests from
 * CONTENT port.
 */
public class ServiceRequestListener extends Thread{

	/*
	 * Port on which server listens for service requests
	 */
	private static final int serviceRequestListeningPort = 8095;

	/**
	 * Checked only between accepts, so setListening(false) takes effect only after the next
	 * connection arrives.
	 */
	private boolean listening = true;

	private UserInteractionListener userInteractionListener ;

	private ServicesData serviceData = new ServicesData();
	
	private GalleryProcessor galleryProcessor = new GalleryProcessor(serviceData);

	private String callId;
	private ServerSipController serverSipController;
	
	public ServiceRequestListener(String callId, ServerSipController serverSipController){
		super("ServiceRequestListenerThread");
		this.callId = callId;
		this.serverSipController =  serverSipController;
		serverSipController.setGalleryProcessor(galleryProcessor);
	}

	public void run(){

		ServerSocket serverSocket = null;
		System.out.println("Starting Service Request Listener....");

		try {
			serverSocket = new ServerSocket(serviceRequestListeningPort);
			System.out.println("\tOpened socket at port: " + serviceRequestListeningPort);
		} catch (IOException ioe) {
			System.err.println("\tCould not listen on port: " + serviceRequestListeningPort);
			// Failing to bind the port ends the whole JVM, not just this thread.
			System.exit(-1);
		}
		boolean start = true;
		try {
			while (listening) {
				new ServiceProcessor(serverSocket.accept(), serviceData, galleryProcessor,serverSipController).start();
				if (start){
					userInteractionListener = new UserInteractionListener(galleryProcessor,serverSipController);
					userInteractionListener.start();
					start = false;
				}
				
			}

			userInteractionListener.setListening(false);

			System.out.println("\n Closing server socket.............");
			serverSocket.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Runs the gallery service for the given Call-ID with the controller's current final profile
	 * but with no output stream or socket. An IOException is printed, not thrown.
	 */
	public void notifyGalleryProcessor(String callId, SessionData sessionData){
	
		try {
			galleryProcessor.processService(null, serverSipController.getFinalProfile(),null, callId);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	
	public void setListening(boolean listening){	
		this.listening =listening; 
	}

}
