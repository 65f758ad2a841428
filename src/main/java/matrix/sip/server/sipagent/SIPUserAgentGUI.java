/*
 * A Swing window that drives a SIP user agent. main asks for a listening port, stores it with
 * setPort, and only then calls init, which builds the SIPUserAgentServer and SIPUserAgent with
 * this frame as their GUI and starts the agent. A successful Login stores the login and display
 * names and enables Call and Browse. Call reads an optional SDP file and hands the URI, names and
 * SDP text to the agent. The agent is given this frame, so it can report back through the public
 * post, status and enable methods, which fill the three text areas and switch the call-control
 * buttons on and off.
 */
package matrix.sip.server.sipagent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.ObjectInUseException;
import javax.sip.SipException;
import javax.sip.TransactionDoesNotExistException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;

/**
 * Main window and the GUI callback target for the agent and server created in init; the many
 * layout and component fields are assembled once by jbInit.
 */
public class SIPUserAgentGUI extends JFrame implements SIPUserAgentGuiInterface{

	private static final long serialVersionUID = 1L;
	JPanel contentPane;
	
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel callPanel = new JPanel();
	JPanel statusPanel = new JPanel();
	JPanel clearMessagesPanel = new JPanel();
	Border border1;
	Border border2;
	JPanel callControlBtnsPanel = new JPanel();
	JPanel currentStatusPanel = new JPanel();
	JPanel currentStatusLblPanel = new JPanel();
	JLabel currentStatusLabel = new JLabel();
	JButton cancelButton = new JButton();
	JButton hangupButton = new JButton();
	JButton answerButton = new JButton();
	FlowLayout flowLayout2 = new FlowLayout();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JScrollPane inMsgsScrollPane = new JScrollPane();
	JScrollPane outMsgsScrollPane = new JScrollPane();
	JPanel messagesPanel = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JPanel sipURLPanel = new JPanel();
	JLabel sipURLLabel = new JLabel();
	JButton callButton = new JButton();
	JTextField sipURLTextField = new JTextField();
	FlowLayout flowLayout1 = new FlowLayout();
	JPanel sdpParametersPanel = new JPanel();
	FlowLayout flowLayout3 = new FlowLayout();
	JButton sdpParBrowseBtn = new JButton();
	JTextField sdpParTextField = new JTextField();
	JLabel sdpParLabel = new JLabel();
	GridLayout gridLayout3 = new GridLayout();
	JPanel messagesLabelsPanel = new JPanel();
	JLabel OutgoingLabel = new JLabel();
	JLabel IncomingLabel = new JLabel();
	Border border3;
	JTextArea outMsgsTextArea = new JTextArea();
	JTextArea inMsgsTextArea = new JTextArea();
	GridLayout gridLayout4 = new GridLayout();
	JPanel clearOutgoingPanel = new JPanel();
	JPanel clearIncomingPanel = new JPanel();
	JButton clearOutgoingButton = new JButton();
	JButton clearIncomingButton = new JButton();
	GridLayout gridLayout2 = new GridLayout();
	JPanel loginPanel = new JPanel();
	FlowLayout flowLayout4 = new FlowLayout();
	JButton loginButton = new JButton();
	JTextField displayNameTextField = new JTextField();
	JLabel displayNameLabel = new JLabel();
	JLabel loginLabel = new JLabel();
	JTextField loginTextField = new JTextField();
	
	/**
	 * Both stay null until init runs, and init runs only after main has accepted a port; every
	 * call-handling method reaches the stack through sipUserAgent.
	 */
	SIPUserAgent sipUserAgent;
	SIPUserAgentServer sipUserAgentServer;
	
	/**
	 * Filled only by a successful login and read by the Call handler when placing a call;
	 * displayName is null when the display name field was left empty.
	 */
	String loginName;
	String displayName;
	/**
	 * Set by setPort from main before init, which passes it to the SIPUserAgent constructor.
	 */
	int portNumber;
	
	JScrollPane currentStatusScrollPane = new JScrollPane();
	JTextArea currentStatusTextArea = new JTextArea();
	FlowLayout flowLayout5 = new FlowLayout();	
	
	public SIPUserAgentGUI() {

		// Enabling window events lets processWindowEvent see WINDOW_CLOSING even though no
		// WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// A failure while building the components is only printed, so the frame can still be
			// shown partly built.
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	//Component initialization
	private void jbInit() throws Exception  {
		
		contentPane = (JPanel) this.getContentPane();
		border1 = BorderFactory.createEmptyBorder(5,0,0,0);
		border2 = BorderFactory.createEmptyBorder(0,0,0,10);
		border3 = BorderFactory.createEtchedBorder(Color.white,new Color(178, 178, 178));
		contentPane.setLayout(borderLayout1);
		this.setResizable(false);
		this.setSize(new Dimension(601, 678));
		this.setTitle("SIP User Agent");
		callPanel.setLayout(gridLayout3);
		callPanel.setBorder(border1);
		statusPanel.setLayout(gridBagLayout1);
		currentStatusLabel.setText("Current status");
		// Cancel, Hang up and Answer start disabled and are switched by the agent through
		// cancelEnabled, hangupEnabled and answerEnabled, or by the results of the call methods
		// below.
		cancelButton.setEnabled(false);
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        cancelButton_actionPerformed(e);
		    }
		});
		hangupButton.setEnabled(false);
		hangupButton.setText("Hang up");
		hangupButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        hangupButton_actionPerformed(e);
		    }
		});
		answerButton.setEnabled(false);
		answerButton.setText("Answer");
		answerButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        answerButton_actionPerformed(e);
		    }
		});
		callControlBtnsPanel.setLayout(flowLayout2);
		flowLayout2.setHgap(15);
		clearMessagesPanel.setLayout(gridLayout2);
		messagesPanel.setLayout(gridLayout1);
		gridLayout1.setColumns(2);
		gridLayout1.setHgap(20);
		inMsgsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		inMsgsScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		inMsgsScrollPane.setMinimumSize(new Dimension(100, 100));
		outMsgsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		outMsgsScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		sipURLLabel.setText("SIP URL");
		// Call stays disabled until a login succeeds, because placing a call needs loginName.
		callButton.setEnabled(false);
		callButton.setToolTipText("Press this button to place a call to the specified URL");
		callButton.setText("Call");
		callButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        callButton_actionPerformed(e);
		    }
		});
		sipURLTextField.setToolTipText("SIP URL of the Callee");
		sipURLTextField.setText("sip:jdoe@sip.example:5060");
		sipURLTextField.setColumns(35);
		sipURLPanel.setLayout(flowLayout1);
		flowLayout1.setHgap(15);
		sdpParametersPanel.setLayout(flowLayout3);
		flowLayout3.setHgap(15);
		// Browse is also enabled only by a successful login.
		sdpParBrowseBtn.setEnabled(false);
		sdpParBrowseBtn.setToolTipText("Click here to browse for SDP parameters file");
		sdpParBrowseBtn.setText("Browse");
		sdpParBrowseBtn.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        sdpParBrowseBtn_actionPerformed(e);
		    }
		});
		sdpParTextField.setToolTipText("File containing SDP parameters to include into message");		 
		// The Call handler reads this path whenever the field is non-empty, so this default is
		// used unless the user changes or clears it.
		sdpParTextField.setText("D:\\Users\\jdoe\\Projects\\SIP_User_Agent_CVS\\SDPMessages\\sdpParameters.txt");
		sdpParTextField.setColumns(30);
		sdpParLabel.setText("SDP parameters");
		currentStatusPanel.setMinimumSize(new Dimension(150, 120));
		currentStatusPanel.setPreferredSize(new Dimension(645, 200));
		currentStatusPanel.setLayout(flowLayout5);
		// One column and three rows; the rows are filled in the order panels are added to
		// callPanel: login, SDP parameters, SIP URL.
		gridLayout3.setColumns(1);
		gridLayout3.setRows(3);
		messagesPanel.setMinimumSize(new Dimension(410, 250));
		messagesPanel.setPreferredSize(new Dimension(645, 250));
		OutgoingLabel.setText("Outgoing messages");
		messagesLabelsPanel.setLayout(gridLayout4);
		IncomingLabel.setText("Incoming messages");
		contentPane.setMinimumSize(new Dimension(650, 560));
		contentPane.setPreferredSize(new Dimension(650, 560));
		gridLayout4.setColumns(2);
		gridLayout4.setHgap(20);
		clearOutgoingButton.setText("Clear");
		clearOutgoingButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        clearOutgoingButton_actionPerformed(e);
		    }
		});
		clearIncomingButton.setHorizontalAlignment(SwingConstants.LEFT);
		clearIncomingButton.setText("Clear");
		clearIncomingButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        clearIncomingButton_actionPerformed(e);
		    }
		});
		outMsgsTextArea.setEditable(false);
		loginPanel.setLayout(flowLayout4);
		loginButton.setText("Login");
		loginButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        loginButton_actionPerformed(e);
		    }
		});
		displayNameTextField.setText("Jane Doe");
		displayNameTextField.setColumns(15);
		displayNameLabel.setText("Display name");		
		flowLayout4.setHgap(10);
		loginLabel.setText("Login name");
		loginTextField.setText("jdoe");
		loginTextField.setColumns(10);
		// The status area wraps words and has no horizontal scroll bar, so long status lines fold
		// instead of scrolling sideways.
		currentStatusScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		currentStatusScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		currentStatusScrollPane.setBorder(BorderFactory.createEtchedBorder());
		currentStatusScrollPane.setMinimumSize(new Dimension(150, 170));
		currentStatusScrollPane.setPreferredSize(new Dimension(150, 170));
		currentStatusTextArea.setEditable(false);
		currentStatusTextArea.setLineWrap(true);
		currentStatusTextArea.setWrapStyleWord(true);
		inMsgsTextArea.setEditable(false);
		// The Incoming label is added before the Outgoing label to match the message panes, where
		// the incoming pane is added first; both two-column grids therefore show incoming on the
		// left.
		messagesLabelsPanel.add(IncomingLabel, null);
		contentPane.add(callPanel, BorderLayout.NORTH);
		contentPane.add(statusPanel, BorderLayout.CENTER);
		callControlBtnsPanel.add(answerButton, null);
		callControlBtnsPanel.add(hangupButton, null);
		callControlBtnsPanel.add(cancelButton, null);
		contentPane.add(clearMessagesPanel, BorderLayout.SOUTH);
		// The GridBag rows run: 0 status label, 1 status area, 2 call buttons, 3 message labels, 4
		// message panes.
		statusPanel.add(messagesLabelsPanel,
				new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 15, 5, 15), 0, 0));
		messagesLabelsPanel.add(OutgoingLabel, null);
		// Only the message panes get weight 1.0, so they take any spare space, and ipady 31 adds
		// to their height.
		statusPanel.add(messagesPanel,
				new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 15), 0, 31));
		messagesPanel.add(inMsgsScrollPane, null);
		inMsgsScrollPane.getViewport().add(inMsgsTextArea, null);
		messagesPanel.add(outMsgsScrollPane, null);
		outMsgsScrollPane.getViewport().add(outMsgsTextArea, null);
		statusPanel.add(currentStatusLblPanel,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		currentStatusLblPanel.add(currentStatusLabel, null);
		// ipady 70 makes the status row 70 pixels taller than its preferred height.
		statusPanel.add(currentStatusPanel,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 70));
		currentStatusPanel.add(currentStatusScrollPane, null);
		currentStatusScrollPane.getViewport().add(currentStatusTextArea, null);
		statusPanel.add(callControlBtnsPanel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// gridLayout2 uses the default single row, so the two Clear panels sit side by side,
		// incoming first to match the panes above.
		clearMessagesPanel.add(clearIncomingPanel, null);
		clearIncomingPanel.add(clearIncomingButton, null);
		clearMessagesPanel.add(clearOutgoingPanel, null);
		clearOutgoingPanel.add(clearOutgoingButton, null);
		sipURLPanel.add(sipURLLabel, null);
		sipURLPanel.add(sipURLTextField, null);
		sipURLPanel.add(callButton, null);
		callPanel.add(loginPanel, null);
		callPanel.add(sdpParametersPanel, null);
		sdpParametersPanel.add(sdpParLabel, null);
		sdpParametersPanel.add(sdpParTextField, null);
		sdpParametersPanel.add(sdpParBrowseBtn, null);
		callPanel.add(sipURLPanel, null);
		loginPanel.add(loginLabel, null);
		loginPanel.add(loginTextField, null);
		loginPanel.add(displayNameLabel, null);
		loginPanel.add(displayNameTextField, null);
		loginPanel.add(loginButton, null);		
	}
	/**
	 * The server is created first because the agent's constructor takes it; the agent is then
	 * added to the server's sipAgents list and started. Every failure shows a modal dialog and
	 * exits with status 501.
	 */
	private void init(){
		
		try {
			sipUserAgentServer = new SIPUserAgentServer(null,this);
			sipUserAgent = new SIPUserAgent(null, this,portNumber,false,sipUserAgentServer);			
			sipUserAgentServer.sipAgents.add(sipUserAgent);			
			sipUserAgent.start();
		} 
		catch (InvalidArgumentException iae) {
			JOptionPane.showMessageDialog(this,
					"Error initializing the stack! The program will now exit!",
					"Sip Stack Error", JOptionPane.ERROR_MESSAGE);
			System.exit(501);
		}
		catch (ObjectInUseException oiue){
			JOptionPane.showMessageDialog(this,
					"The specified port is in use by another SIP stack! The program will now exit!",
					"Sip Stack Error", JOptionPane.ERROR_MESSAGE);
			System.exit(501);
		}
		catch (SipException se){
			JOptionPane.showMessageDialog(this,
					"Error initializing the stack! The program will now exit!",
					"Sip Stack Error", JOptionPane.ERROR_MESSAGE);
			System.exit(501);
		}
		catch(FileNotFoundException fnfe){
			JOptionPane.showMessageDialog(this,
					"The configuration file could not be found! The program will now exit!",
					"Configuration File Not Found", JOptionPane.ERROR_MESSAGE);
			fnfe.printStackTrace();
			System.exit(501);
		}
		catch(IOException ioe){
			JOptionPane.showMessageDialog(this,
					"Error reading the configuration file! Exiting!",
					"IO Error", JOptionPane.ERROR_MESSAGE);	
			System.exit(501);
		}
	}

	public void clearIncomingMessages(){
		
		inMsgsTextArea.setText("");
	}
	
	public void clearOutgoingMessages(){
		
		outMsgsTextArea.setText("");
	}
	/**
	 * Appends the text, then scrolls to the end: the text length is the last valid document
	 * offset, and modelToView gives the rectangle whose top-left becomes the viewport position. A
	 * bad offset is only printed.
	 */
	public void postSentMessage(String messageSent){
		
		outMsgsTextArea.append(messageSent);
		int size = outMsgsTextArea.getText().length();
		try {
			Rectangle view = outMsgsTextArea.modelToView(size);
			outMsgsScrollPane.getViewport().setViewPosition(view.getLocation());
		}
		catch(BadLocationException ble){
			ble.printStackTrace();
		}
		outMsgsScrollPane.validate();
	}
	/**
	 * Same append-and-scroll-to-end steps as postSentMessage, applied to the incoming pane.
	 */
	public void postReceivedMessage(String messageReceived){
		
		inMsgsTextArea.append(messageReceived);
		int size = inMsgsTextArea.getText().length();
		try {
			Rectangle view = inMsgsTextArea.modelToView(size);
			inMsgsScrollPane.getViewport().setViewPosition(view.getLocation());
		}
		catch(BadLocationException ble){
			ble.printStackTrace();
		}
		inMsgsScrollPane.validate();
	}
	/**
	 * Each status entry is followed by a blank line to separate entries, then the view scrolls to
	 * the end the same way as the message panes.
	 */
	public void updateStatus(String status){
		
		currentStatusTextArea.append(status+"\n\n");
		int size = currentStatusTextArea.getText().length();
		try {
			Rectangle view = currentStatusTextArea.modelToView(size);
			currentStatusScrollPane.getViewport().setViewPosition(view.getLocation());
		}
		catch(BadLocationException ble){
			ble.printStackTrace();
		}
		currentStatusScrollPane.validate();
	}
	/**
	 * Button switches exposed for the agent; they only change enabled state and do not touch call
	 * state.
	 */
	public void callEnabled(boolean enable){
		
		callButton.setEnabled(enable);
	}	
	public void cancelEnabled(boolean enable){
		
		cancelButton.setEnabled(enable);
	}
	public void answerEnabled(boolean enable){
		
		answerButton.setEnabled(enable);
	}	
	public void hangupEnabled(boolean enable){
		
		hangupButton.setEnabled(enable);
	}
	/**
	 * Answer is disabled only when the agent reports success; a false result leaves it enabled for
	 * another try. Every exception becomes a non-fatal dialog.
	 */
	public void answerCall(){
		
		try{
			if(sipUserAgent.answerCall(null))
				answerButton.setEnabled(false);
		}
		catch(TransactionDoesNotExistException tdne){
			showErrorMessage("Couldn't determine the invite request from the transactionId (or the corresponding response)!", "Could Not Find Transaction", false);
		}
		catch(ParseException pe){
			showErrorMessage("An error occured while parsing the Content-Type header!", "Message Parsing Error", false);
		}
		catch(SipException se){
			showErrorMessage("Invite received, but could not send response!", "Unable To Send Response", false);
		}
		catch(InvalidArgumentException iae){
			showErrorMessage("Invalid argument exception", "", false);
		}
	}	
	/**
	 * On success the buttons return to the idle state (Hang up and Answer off, Call on) so a new
	 * call can be placed. A missing transaction is treated as fatal and exits; the other failures
	 * only show a dialog.
	 */
	public void hangupCall(){
		
		try{
			if(sipUserAgent.hangupCall()){

				hangupButton.setEnabled(false);
				answerButton.setEnabled(false);
				callButton.setEnabled(true);
			}
		}
		catch(TransactionDoesNotExistException tdne){
			tdne.printStackTrace();
			showErrorMessage("Could not terminate session! TransactionId invalid. Exiting...", "Fatal Error", true);			
		}
		catch(SipException se){
			se.printStackTrace();
			showErrorMessage("Termination/Decline message could not be sent!", "Could Not Terminate/Decline Call", false);
		}
		catch(ParseException pe){
			pe.printStackTrace();
			showErrorMessage("Termination/Decline message could not be sent (parse error)!", "Could Not Terminate/Decline Call", false);
		}
		catch(InvalidArgumentException iae){
			iae.printStackTrace();
			showErrorMessage("Termination/Decline message could not be sent (invalid argument)!", "Could Not Terminate/Decline Call", false);
		}
	}
	
	/**
	 * A false result means there was nothing to cancel, and the Cancel button is then left as it
	 * was. A missing transaction exits the program.
	 */
	public void cancelCall(){

		try{
			if(sipUserAgent.cancelCall())
				cancelButton.setEnabled(false);
			else
				showErrorMessage("No call to cancel", "Cancel Error", false);
		}
		catch(TransactionDoesNotExistException tdne){
			tdne.printStackTrace();
			showErrorMessage("Could not cancel session! TransactionId invalid. Exiting...", "Fatal Error", true);
		}
		catch(SipException se){
			se.printStackTrace();
			showErrorMessage("Cancel message could not be sent!", "Could Not Cancel Call", false);
		}
	}
	
	/**
	 * The dialog is modal, so the exit for a fatal error happens only after the user dismisses it.
	 */
	public void showErrorMessage(String errorMessage, String errorTitle, boolean fatal){
		
		JOptionPane.showMessageDialog(this, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
		if(fatal)
			System.exit(501);
	}
	
	/**
	 * Must be called before init, which reads portNumber.
	 */
	protected void setPort(int portNumber){
		
		this.portNumber=portNumber;
	}
	
	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e) {
		// The superclass runs first so normal window-event handling still happens before the JVM
		// exits with status 0.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			
			System.exit(0);
		}
	}	
	/**
	 * This method displays the dialog where the user can select the SDP parameters
	 * file.
	 */
	void sdpParBrowseBtn_actionPerformed(ActionEvent e) {
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Select SDP Parameters File");
		fileChooser.setCurrentDirectory(new File("./SDPMessages"));
		int returnVal = fileChooser.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {            
            File selectedFile = fileChooser.getSelectedFile();
			sdpParTextField.setText(selectedFile.getAbsolutePath());
		}		
	}
	
	void clearIncomingButton_actionPerformed(ActionEvent e) {
		
		clearIncomingMessages();		
	}
	void clearOutgoingButton_actionPerformed(ActionEvent e) {
		
		clearOutgoingMessages();
	}
	
	//Main method
	public static void main(String[] args) {
		
		try{ 		
			// If the system look and feel cannot be set, the error is printed and Swing keeps its
			// default.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 		
		} 
		catch(Exception e){ 
			e.printStackTrace(); 
		} 		
		SIPUserAgentGUI frame = new SIPUserAgentGUI();
		//Validate frames that have preset sizes
		frame.validate();
		//Center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		// The frame stays disabled during the port prompt, so no button can be used before init
		// creates the agent.
		frame.setEnabled(false);
		frame.setVisible(true);
		
		// Repeats until the input parses to a value from 1025 to 65535: "5060" is accepted, "80"
		// and "70000" are rejected with a dialog, and "abc" fails parsing. Cancelling or closing
		// the prompt returns null and exits with status 0.
		while(true){
			String portNumber = JOptionPane.showInputDialog(frame,"Enter port number to listen for SIP messages!","Select Port",JOptionPane.QUESTION_MESSAGE);
			
			if(portNumber==null)
				System.exit(0);
			
			try{
				if(Integer.parseInt(portNumber)<1025)
					JOptionPane.showMessageDialog(frame,"Port number must be greater than 1025!","Invalid Port Number",JOptionPane.ERROR_MESSAGE);
				else if(Integer.parseInt(portNumber)>65535)
					JOptionPane.showMessageDialog(frame,"Port number must be less than 65536!","Invalid Port Number",JOptionPane.ERROR_MESSAGE);
				else{
					frame.setPort(Integer.parseInt(portNumber));
					frame.setEnabled(true);
					break;
				}
			}
			catch(NumberFormatException nfe){
				JOptionPane.showMessageDialog(frame,"Invalid port number!","Invalid Port Number",JOptionPane.ERROR_MESSAGE);
			}
		}
		// Runs on the main thread after the loop, so the stack starts only once a valid port has
		// been stored.
		frame.init();
	}
	
	/**
	 * This method handles clicking on the <b>Login</b> button. The function of this
	 * button is to set current user.
	 */
	void loginButton_actionPerformed(ActionEvent e) {
		
		// The login name must be non-empty and must contain neither "@" nor ":"; a rejected name
		// clears the field and nothing else changes.
		String loginName = loginTextField.getText();
		if(loginName.length()==0||loginName.indexOf("@")!=-1||loginName.indexOf(":")!=-1){
			JOptionPane.showMessageDialog(this,"Login name must not be empty and must not contain \"@\" or \":\"!","Invalid login",JOptionPane.ERROR_MESSAGE);
			loginTextField.setText("");
			return;
		}
		String displayName = displayNameTextField.getText();
		// An empty display name becomes null, which skips the length check and makes the welcome
		// and the later call use the login name alone; a name longer than 25 characters is
		// rejected.
		if(displayName.length()==0)
			displayName=null;
		if(displayName!=null && displayName.length()>25){
			JOptionPane.showMessageDialog(this,"User name too long!","Invalid User Name",JOptionPane.ERROR_MESSAGE);
			displayNameTextField.setText("");
			return;
		}
		// If the agent refuses the user, both fields are cleared and the stored names keep their
		// previous values.
		if(sipUserAgent.setUser(loginName, displayName)==false){
			JOptionPane.showMessageDialog(this,"Login Failed! Session may be in progress.","Login Failed",JOptionPane.ERROR_MESSAGE);
			displayNameTextField.setText("");
			loginTextField.setText("");
		}
		else{
			// The fields are stored only after the agent accepts the user, so the Call handler
			// never sees names the agent refused.
			JOptionPane.showMessageDialog(this,"Welcome "+(displayName!=null?displayName:loginName)+".","Welcome",JOptionPane.INFORMATION_MESSAGE);
			this.loginName = loginName;
			this.displayName = displayName;
			sdpParBrowseBtn.setEnabled(true);
			callButton.setEnabled(true);			
		}
	}
	
	/**
	 * This method handles clicking on the <b>Call</b> button. The function of this
	 * button is to initiate call to specified SIP URL.
	 */
	void callButton_actionPerformed(ActionEvent e) {
		
		// An empty URI is rejected without clearing the field; after that, the first four
		// characters must equal "sip:" ignoring case.
		if(sipURLTextField.getText().length()==0){
			JOptionPane.showMessageDialog(this,"SIP URI must not be empty!","Invalid SIP URI",JOptionPane.ERROR_MESSAGE);
			return;
		}
		try{
			if(sipURLTextField.getText().substring(0,4).equalsIgnoreCase("sip:")==false){
				JOptionPane.showMessageDialog(this,"URI scheme must be \"sip\" !","Invalid SIP URI",JOptionPane.ERROR_MESSAGE);
				sipURLTextField.setText("");
				return;
			}
		}
		catch(IndexOutOfBoundsException iobe){
			JOptionPane.showMessageDialog(this,"URI scheme must be \"sip\" !","Invalid SIP URI",JOptionPane.ERROR_MESSAGE);
			sipURLTextField.setText("");
			return;			
		}
		// Stays null when the SDP field is empty and is passed to placeCall unchanged; otherwise
		// it holds the whole file text once the reader confirms it is an SDP file.
		String sdpParameters = null;
		try{
			if(sdpParTextField.getText().length()!=0){
				SdpFileReader sdpFileReader = new SdpFileReader(sdpParTextField.getText());							
				
				if(sdpFileReader.isSDPFile()==false){
					JOptionPane.showMessageDialog(this,"The selected file does not contain a SDP message","Invalid SDP File",JOptionPane.ERROR_MESSAGE);
					sdpParTextField.setText("");
					return;
				}
				sdpParameters = sdpFileReader.getFileText();					
				sdpFileReader.close();
			}
		}
		catch(FileNotFoundException fnfe){
			JOptionPane.showMessageDialog(this,"Selected SDP file not found!","File Not Found",JOptionPane.ERROR_MESSAGE);
			sdpParTextField.setText("");
			return;			
		}				
		catch(IOException ioe){
			ioe.printStackTrace();
			JOptionPane.showMessageDialog(this,"Error reading SDP file!","IO Error",JOptionPane.ERROR_MESSAGE);
			return;			
		}
		// Guards placeCall; if the agent was never created, the program exits with status 501.
		if(sipUserAgent==null){
			JOptionPane.showMessageDialog(this,"Fatal Error! User agent not initialized!","Fatal Error",JOptionPane.ERROR_MESSAGE);
			System.exit(501);
		}
		try{
			// Buttons change only when placeCall returns normally: Call turns off and Cancel turns
			// on. After any exception the buttons stay as they were and a non-fatal dialog is
			// shown.
			sipUserAgent.placeCall(sipURLTextField.getText(), loginName, displayName, sdpParameters);
			callEnabled(false);
			cancelEnabled(true);			
			
		}
		catch(NullPointerException npe){
			npe.printStackTrace();
			showErrorMessage("The call could not be made! Stack not initialized!", "Call Error", false);
		}
		catch(InvalidArgumentException iae){
			iae.printStackTrace();
			showErrorMessage("The call could not be made! Check the SIP URI!", "Call Error", false);
		}
		catch(ParseException pe){
			pe.printStackTrace();
			showErrorMessage("The call could not be made! Check the SIP URI and message body!", "Call Error", false);
		}
		catch(SipException se){
			se.printStackTrace();
			showErrorMessage("The call could not be made! Could not send the INVITE!", "Call Error", false);
		}       
	}
	
	/**
	 * This method handles clicking on the <b>Answer</b> button. The function of this
	 * button is to answer an incoming call.
	 */
	void answerButton_actionPerformed(ActionEvent e) {
		
		// Delegates to answerCall, which the agent can also reach through this frame.
		answerCall();
	}
	
	/**
	 * This method handles clicking on the <b>Hangup</b> button. The function of this
	 * button is to terminate an ongoing call.
	 */
	void hangupButton_actionPerformed(ActionEvent e) {
		
		// Delegates to hangupCall, which resets the buttons on success.
		hangupCall();
	}
	
	/**
	 * This method handles clicking on the <b>Cancel</b> button. The function of this
	 * button is to cancel an ongoing call.
	 */
	void cancelButton_actionPerformed(ActionEvent e) {
		
		// Delegates to cancelCall, which disables Cancel only when a call was actually cancelled.
		cancelCall();		
	}	
}
