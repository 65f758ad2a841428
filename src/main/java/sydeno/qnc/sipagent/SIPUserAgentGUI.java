/*
 * A Swing window that drives a SIP user agent: main asks for a listening port, stores it with
 * setPort, and only then calls init, which builds the SIPUserAgentServer and SIPUserAgent around
 * this frame and starts the agent. Those objects call back through the SIPUserAgentGuiInterface
 * methods to append sent and received messages, add status lines and switch the call-control
 * buttons. The Login button checks and stores the login and display names and unlocks the Call and
 * Browse buttons. The Call button checks the URI and the optional SDP file, then stores the
 * Call-ID returned by placeCall, which hangupCall and cancelCall later pass back to the agent.
 */
package sydeno.qnc.sipagent;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;

/**
 * The same instance is handed to the server and agent constructors in init, so every status line,
 * message log entry and button change they request lands in this frame's components.
 */
public class SIPUserAgentGUI extends JFrame implements SIPUserAgentGuiInterface {
    /**
     * Holds the frame's content pane, cast to JPanel in jbInit. Its BorderLayout puts callPanel at
     * the north, statusPanel in the centre and clearMessagesPanel at the south.
     */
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
     * Stays null until init runs after the port prompt; callButton_actionPerformed checks for null
     * and exits with status 501.
     */
    SIPUserAgent sipUserAgent;
    SIPUserAgentServer sipUserAgentServer;
    /**
     * Set only by a successful login, together with displayName, and passed unchanged to placeCall
     * for every later call.
     */
    String loginName;
    /**
     * Null when the display-name field was empty at login, so the welcome text and placeCall fall
     * back to the login name or no display name.
     */
    String displayName;
    /**
     * The Call-ID of the call this window placed last.
     */
    String callId;
    /**
     * Zero until setPort runs, so init must not be called before main has stored a valid port.
     */
    int portNumber;
    JScrollPane currentStatusScrollPane = new JScrollPane();
    JTextArea currentStatusTextArea = new JTextArea();
    FlowLayout flowLayout5 = new FlowLayout();

    // Construct the frame
    public SIPUserAgentGUI()
    {
        // Enabling window events makes processWindowEvent receive them even with no listener
        // attached, which is how closing the window ends the program.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            // A failure while building the layout is only printed, so the constructor can still
            // return a partly built frame.
            e.printStackTrace();
        }
    }
    // Component initialization
    private void jbInit() throws Exception
    {
        contentPane = (JPanel) this.getContentPane();
        // Gives callPanel a 5-pixel top margin so the login row does not touch the title bar.
        border1 = BorderFactory.createEmptyBorder(5,0,0,0);
        border2 = BorderFactory.createEmptyBorder(0,0,0,10);
        border3 = BorderFactory.createEtchedBorder(Color.white,new Color(178, 178, 178));
        contentPane.setLayout(borderLayout1);
        this.setResizable(false);
        // The size is set directly and resizing is off, so the preferred sizes set on the panels
        // below shape the layout inside this fixed 601 by 678 frame.
        this.setSize(new Dimension(601, 678));
        this.setTitle("SIP User Agent");
        callPanel.setLayout(gridLayout3);
        callPanel.setBorder(border1);
        statusPanel.setLayout(gridBagLayout1);
        currentStatusLabel.setText("Current status");
        // Answer, Hang up and Cancel all start disabled; they are switched later through the
        // interface methods or by the call handlers in this class.
        cancelButton.setEnabled(false);
        cancelButton.setText("Cancel");
        // Each listener only forwards the event to a package-private handler, so the button logic
        // can be changed without touching the layout code.
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                cancelButton_actionPerformed(e);
            }
        });
        hangupButton.setEnabled(false);
        hangupButton.setText("Hang up");
        hangupButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                hangupButton_actionPerformed(e);
            }
        });
        answerButton.setEnabled(false);
        answerButton.setText("Answer");
        answerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                answerButton_actionPerformed(e);
            }
        });
        callControlBtnsPanel.setLayout(flowLayout2);
        flowLayout2.setHgap(15);
        clearMessagesPanel.setLayout(gridLayout2);
        messagesPanel.setLayout(gridLayout1);
        // Two equal columns with a 20-pixel gap; the incoming pane is added first, so it sits on
        // the left and the outgoing pane on the right.
        gridLayout1.setColumns(2);
        gridLayout1.setHgap(20);
        inMsgsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        inMsgsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        inMsgsScrollPane.setMinimumSize(new Dimension(100, 100));
        outMsgsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        outMsgsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        sipURLLabel.setText("SIP URL");
        // Call stays disabled until loginButton_actionPerformed has accepted a login name, so
        // placeCall never runs with loginName still null from the button.
        callButton.setEnabled(false);
        callButton.setToolTipText("Press this button to place a call to the specified URL");
        callButton.setText("Call");
        callButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                callButton_actionPerformed(e);
            }
        });
        sipURLTextField.setToolTipText("SIP URL of the Callee");
        sipURLTextField.setText("sip:peer@sipserver.example:5060");
        sipURLTextField.setColumns(35);
        sipURLPanel.setLayout(flowLayout1);
        flowLayout1.setHgap(15);
        sdpParametersPanel.setLayout(flowLayout3);
        flowLayout3.setHgap(15);
        // Browse is locked behind login as well, so the SDP path can only be picked once the user
        // is logged in.
        sdpParBrowseBtn.setEnabled(false);
        sdpParBrowseBtn.setToolTipText("Click here to browse for SDP parameters file");
        sdpParBrowseBtn.setText("Browse");
        sdpParBrowseBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                sdpParBrowseBtn_actionPerformed(e);
            }
        });
        sdpParTextField.setToolTipText("File containing SDP parameters to include into message");
        sdpParTextField.setText("D:\\Users\\alex\\Projects\\SIP_User_Agent_CVS\\SDPMessages\\sdpParameters.txt");
        sdpParTextField.setColumns(30);
        sdpParLabel.setText("SDP parameters");
        currentStatusPanel.setMinimumSize(new Dimension(150, 120));
        currentStatusPanel.setPreferredSize(new Dimension(645, 200));
        currentStatusPanel.setLayout(flowLayout5);
        // One column of three rows: login, SDP parameters and SIP URL, in the order they are added
        // to callPanel further down.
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
            public void actionPerformed(ActionEvent e)
            {
                clearOutgoingButton_actionPerformed(e);
            }
        });
        clearIncomingButton.setHorizontalAlignment(SwingConstants.LEFT);
        clearIncomingButton.setText("Clear");
        clearIncomingButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                clearIncomingButton_actionPerformed(e);
            }
        });
        // Both message areas are read-only; their text changes only through the post and clear
        // methods.
        outMsgsTextArea.setEditable(false);
        loginPanel.setLayout(flowLayout4);
        loginButton.setText("Login");
        loginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                loginButton_actionPerformed(e);
            }
        });
        displayNameTextField.setText("Alex Sample");
        displayNameTextField.setColumns(15);
        displayNameLabel.setText("Display name");
        flowLayout4.setHgap(10);
        loginLabel.setText("Login name");
        loginTextField.setText("alex");
        loginTextField.setColumns(10);
        // The status area wraps at word boundaries and never scrolls sideways, so long status
        // lines stay fully visible.
        currentStatusScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        currentStatusScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        currentStatusScrollPane.setBorder(BorderFactory.createEtchedBorder());
        currentStatusScrollPane.setMinimumSize(new Dimension(150, 170));
        currentStatusScrollPane.setPreferredSize(new Dimension(150, 170));
        currentStatusTextArea.setEditable(false);
        currentStatusTextArea.setLineWrap(true);
        currentStatusTextArea.setWrapStyleWord(true);
        inMsgsTextArea.setEditable(false);
        // IncomingLabel is added before OutgoingLabel, which keeps the label columns in the same
        // order as the scroll panes below them.
        messagesLabelsPanel.add(IncomingLabel, null);
        contentPane.add(callPanel, BorderLayout.NORTH);
        contentPane.add(statusPanel, BorderLayout.CENTER);
        callControlBtnsPanel.add(answerButton, null);
        callControlBtnsPanel.add(hangupButton, null);
        callControlBtnsPanel.add(cancelButton, null);
        contentPane.add(clearMessagesPanel, BorderLayout.SOUTH);
        // statusPanel's grid stacks rows 0 to 4: status label, status area, call buttons, message
        // labels and message panes.
        statusPanel.add(messagesLabelsPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                                                                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 15, 5, 15), 0, 0));
        messagesLabelsPanel.add(OutgoingLabel, null);
        // Only the messages row has nonzero weights, so it takes any extra space; the internal
        // padding of 31 adds height to it.
        statusPanel.add(messagesPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
                                                              ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 15), 0, 31));
        messagesPanel.add(inMsgsScrollPane, null);
        inMsgsScrollPane.getViewport().add(inMsgsTextArea, null);
        messagesPanel.add(outMsgsScrollPane, null);
        outMsgsScrollPane.getViewport().add(outMsgsTextArea, null);
        statusPanel.add(currentStatusLblPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                                      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        currentStatusLblPanel.add(currentStatusLabel, null);
        // An internal vertical padding of 70 keeps the status area taller than its own preferred
        // height.
        statusPanel.add(currentStatusPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                                   ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 70));
        currentStatusPanel.add(currentStatusScrollPane, null);
        currentStatusScrollPane.getViewport().add(currentStatusTextArea, null);
        statusPanel.add(callControlBtnsPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                                     ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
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
     * Must run after setPort, because the agent is built with portNumber. The agent is added to
     * the server's sipAgents before start is called. Every failure shows a dialog and exits with
     * status 501.
     */
    private void init()
    {
        try
        {
            sipUserAgentServer = new SIPUserAgentServer(this);
            sipUserAgent = new SIPUserAgent(null, this, portNumber, false, sipUserAgentServer);
            sipUserAgentServer.sipAgents.add(sipUserAgent);
            sipUserAgent.start();
        }
        catch(InvalidArgumentException iae)
        {
            JOptionPane.showMessageDialog(this,
                                          "Error initializing the stack! The program will now exit!",
                                          "Sip Stack Error", JOptionPane.ERROR_MESSAGE);
            System.exit(501);
        }
        catch(ObjectInUseException oiue)
        {
            JOptionPane.showMessageDialog(this,
                                          "The specified port is in use by another SIP stack! The program will now exit!",
                                          "Sip Stack Error", JOptionPane.ERROR_MESSAGE);
            System.exit(501);
        }
        catch(SipException se)
        {
            JOptionPane.showMessageDialog(this,
                                          "Error initializing the stack! The program will now exit!",
                                          "Sip Stack Error", JOptionPane.ERROR_MESSAGE);
            System.exit(501);
        }
        catch(FileNotFoundException fnfe)
        {
            JOptionPane.showMessageDialog(this,
                                          "The configuration file could not be found! The program will now exit!",
                                          "Configuration File Not Found", JOptionPane.ERROR_MESSAGE);
            fnfe.printStackTrace();
            System.exit(501);
        }
        catch(IOException ioe)
        {
            JOptionPane.showMessageDialog(this,
                                          "Error reading the configuration file! Exiting!", "IO Error",
                                          JOptionPane.ERROR_MESSAGE);
            System.exit(501);
        }
    }

    /**
     * Clears the text area with the incoming messages.
     *
     */
    public void clearIncomingMessages()
    {
        inMsgsTextArea.setText("");
    }

    /**
     * Clears the text area with the outgoing messages.
     *
     */
    public void clearOutgoingMessages()
    {
        outMsgsTextArea.setText("");
    }

    /**
     * Appends <code>messageSent</code> to the JTextArea component holding the
     * sent messages and scrolls to its end.
     *
     * @param   messageSent   the String representation of the sent message.
     */
    public void postSentMessage(String messageSent)
    {
        // The text length is used as the model offset, and that offset is the end of the document.
        // For example, after appending "abc" to an empty area the size is 3, which is the position
        // just after the last character.
        outMsgsTextArea.append(messageSent);
        int size = outMsgsTextArea.getText().length();
        try
        {
            Rectangle view = outMsgsTextArea.modelToView(size);
            // Moving the viewport to that rectangle's location puts the end of the text at the
            // top-left of the visible area, so the newest output is in view.
            outMsgsScrollPane.getViewport().setViewPosition(view.getLocation());
        }
        catch(BadLocationException ble)
        {
            ble.printStackTrace();
        }
        outMsgsScrollPane.validate();
    }

    /**
     * Appends <code>messageReceived</code> to the JTextArea component holding
     * the received messages and scrolls to its end.
     *
     * @param   messageReceived   the String representation of the received message.
     */
    public void postReceivedMessage(String messageReceived)
    {
        // Uses the same scroll-to-end steps as postSentMessage, applied to the incoming area and
        // its scroll pane.
        inMsgsTextArea.append(messageReceived);
        int size = inMsgsTextArea.getText().length();
        try
        {
            Rectangle view = inMsgsTextArea.modelToView(size);
            inMsgsScrollPane.getViewport().setViewPosition(view.getLocation());
        }
        catch(BadLocationException ble)
        {
            ble.printStackTrace();
        }
        inMsgsScrollPane.validate();
    }

    /**
     * Appends the given status to the current status text area.
     *
     * @param   status   The String representation of the status to append to
     * the status text area.
     */
    public void updateStatus(String status)
    {
        // Two newlines leave a blank line between entries; for example, "Ringing" is stored as
        // "Ringing\n\n". The end offset computed next therefore falls after that blank line.
        currentStatusTextArea.append(status + "\n\n");
        int size = currentStatusTextArea.getText().length();
        try
        {
            Rectangle view = currentStatusTextArea.modelToView(size);
            currentStatusScrollPane.getViewport().setViewPosition(view.getLocation());
        }
        catch(BadLocationException ble)
        {
            ble.printStackTrace();
        }
        currentStatusScrollPane.validate();
    }

    /**
     * Enables or disables the call button.
     *
     * @param   enable   if true, the button is enabled, else it is disabled.
     */
    public void callEnabled(boolean enable)
    {
        // The Call button handler uses this to lock Call while a call is outgoing, and the agent
        // can reach it through the interface.
        callButton.setEnabled(enable);
    }

    /**
     * Enables or disables the cancel button.
     *
     * @param   enable   if true, the button is enabled, else it is disabled.
     */
    public void cancelEnabled(boolean enable)
    {
        cancelButton.setEnabled(enable);
    }

    /**
     * Enables or disables the answer button.
     *
     * @param   enable   if true, the button is enabled, else it is disabled.
     */
    public void answerEnabled(boolean enable)
    {
        answerButton.setEnabled(enable);
    }

    /**
     * Enables or disables the hang up button.
     *
     * @param   enable   if true, the button is enabled, else it is disabled.
     */
    public void hangupEnabled(boolean enable)
    {
        hangupButton.setEnabled(enable);
    }

    /**
     *     A method that calls the sipUserAgent's method answerCall().
     */
    public void answerCall()
    {
        try
        {
            // The button is disabled only when the agent reports success; on false it stays
            // enabled so the user can try again.
            if(sipUserAgent.answerCall(null, null) == true)
            {
                answerButton.setEnabled(false);
            }
        }
        catch(TransactionDoesNotExistException tdne)
        {
            showErrorMessage(
                    "Couldn't determine the invite request from the transactionId (or the corresponding response)!",
                    "Could Not Find Transaction", false);
        }
        catch(ParseException pe)
        {
            showErrorMessage("An error occured while parsing the Content-Type header!",
                             "Message Parsing Error", false);
        }
        catch(SipException se)
        {
            showErrorMessage("Invite received, but could not send response!",
                             "Unable To Send Response", false);
        }
        catch(InvalidArgumentException iae)
        {
            showErrorMessage("Invalid argument exception", "", false);
        }
    }

    /**
     *     Hangs up the call this window placed, or declines an incoming one.
     */
    public void hangupCall()
    {
        try
        {
            // On success the buttons return to the idle set: Hang up and Answer off, Call on.
            // Cancel is not touched here. On false nothing changes and no message is shown.
            if(sipUserAgent.hangupCall(callId))
            {
                hangupButton.setEnabled(false);
                answerButton.setEnabled(false);
                callButton.setEnabled(true);
            }
        }
        catch(SipException se)
        {
            se.printStackTrace();
            showErrorMessage("Termination/Decline message could not be sent!",
                             "Could Not Terminate/Decline Call", false);
        }
        catch(ParseException pe)
        {
            pe.printStackTrace();
            showErrorMessage("Termination/Decline message could not be sent (parse error)!",
                             "Could Not Terminate/Decline Call", false);
        }
        catch(InvalidArgumentException iae)
        {
            iae.printStackTrace();
            showErrorMessage("Termination/Decline message could not be sent (invalid argument)!",
                             "Could Not Terminate/Decline Call", false);
        }
    }

    /**
     *     Cancels the pending call this window placed.
     */
    public void cancelCall()
    {
        try
        {
            // Only Cancel is disabled on success; re-enabling Call is left to whoever calls
            // callEnabled. A false result is reported as having no call to cancel.
            if(sipUserAgent.cancelCall(callId))
            {
                cancelButton.setEnabled(false);
            }
            else
            {
                showErrorMessage("No call to cancel", "Cancel Error", false);
            }
        }
        catch(SipException se)
        {
            se.printStackTrace();
            showErrorMessage("Cancel message could not be sent!", "Could Not Cancel Call", false);
        }
    }

    /**
     * Displays an error message dialog with the selected message and title.
     * The message type used is ERROR_MESSAGE. If the fatal variable is set to
     * true, the method calls System.exit(501).
     *
     * @param   errorMessage   the message to display.
     * @param   errorTitle   title for the message dialog box.
     * @param   fatal   if true, this will call System.exit(501)
     *
     */
    public void showErrorMessage(String errorMessage, String errorTitle,
                                 boolean fatal)
    {
        // showMessageDialog is modal, so with fatal set the exit happens only after the user
        // closes the dialog.
        JOptionPane.showMessageDialog(this, errorMessage, errorTitle,
                                      JOptionPane.ERROR_MESSAGE);
        if(fatal == true)
        {
            System.exit(501);
        }
    }

    /**
     * A method that is used to initialize the port number.
     *
     * @param portNumber the port number.
     */
    protected void setPort(int portNumber)
    {
        // Called by main once the entered port has passed the range checks, and before init reads
        // the value.
        this.portNumber = portNumber;
    }

    /**
     * Overridden so we can exit when window is closed
     */
    protected void processWindowEvent(WindowEvent e)
    {
        // The superclass runs first so any registered window listeners still see the event. A
        // closing request then exits with status 0 whatever the call state.
        super.processWindowEvent(e);
        if(e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            System.exit(0);
        }
    }

    void sdpParBrowseBtn_actionPerformed(ActionEvent e)
    {
        // The path is relative to the working directory. Cancelling the dialog leaves the text
        // field unchanged; the chosen file is only read when a call is placed.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select SDP Parameters File");
        fileChooser.setCurrentDirectory(new File("./SDPMessages"));

        int returnVal = fileChooser.showOpenDialog(this);

        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedFile = fileChooser.getSelectedFile();
            sdpParTextField.setText(selectedFile.getAbsolutePath());
        }
    }

    void clearIncomingButton_actionPerformed(ActionEvent e)
    {
        clearIncomingMessages();
    }

    void clearOutgoingButton_actionPerformed(ActionEvent e)
    {
        clearOutgoingMessages();
    }

    /**
     * Main method that will initialize a SIPUserAgentGUI and run it.
     */
    public static void main(String[] args)
    {
        try
        {
            // The look and feel is set before the frame is built so its components pick it up; on
            // failure the default look is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        SIPUserAgentGUI frame = new SIPUserAgentGUI();
        //packComponents even though it is not being shown as yet.
        frame.validate();
        //center the jframe on screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        // The size is clamped to the screen so the centring below never yields a negative
        // position. For example, a 601 by 678 frame on a 1024 by 768 screen is placed at (211,
        // 45).
        if(frameSize.height > screenSize.height)
        {
            frameSize.height = screenSize.height;
        }
        if(frameSize.width > screenSize.width)
        {
            frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

        //disable the frame while the user is asked for a port number
        frame.setEnabled(false);

        frame.setVisible(true); //draw the frame
        String portNumber = "";
        //ask the user for the port number to listen on
        while(true)
        {
            // showInputDialog returns null when the dialog is cancelled or closed, and that branch
            // ends the program with status 0.
            portNumber = JOptionPane.showInputDialog(frame,
                                                     "Enter port number to listen for SIP messages!", "Select Port",
                                                     JOptionPane.QUESTION_MESSAGE);
            if(portNumber != null)
            {
                try
                {
                    // 1025 to 65535 are accepted, 1024 and lower and 65536 and higher are refused.
                    // Text that is not a number, including an empty entry, falls to the
                    // NumberFormatException handler and the prompt repeats.
                    if(Integer.parseInt(portNumber) < 1025)
                    {
                        JOptionPane.showMessageDialog(frame,
                                                      "Port number must be greater than 1025!",
                                                      "Invalid Port Number", JOptionPane.ERROR_MESSAGE);
                    }
                    else if(Integer.parseInt(portNumber) > 65535)
                    {
                        JOptionPane.showMessageDialog(frame,
                                                      "Port number must be less than 65536!",
                                                      "Invalid Port Number", JOptionPane.ERROR_MESSAGE);
                    }
                    else
                    {
                        // A valid port is stored, the frame is re-enabled and the loop ends; init
                        // then runs on the main thread after the loop.
                        frame.setPort(Integer.parseInt(portNumber));
                        frame.setEnabled(true);
                        break;
                    }
                }
                catch(NumberFormatException nfe)
                {
                    JOptionPane.showMessageDialog(frame, "Invalid port number!", "Invalid Port Number",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
            else
            {
                System.exit(0);
            }
        }//end while
        frame.init();
    }//end main()

    void loginButton_actionPerformed(ActionEvent e)
    {
        String loginName = loginTextField.getText();
        // The name is rejected if it is empty or contains "@" or ":"; for example, "bob@host" is
        // refused and the field is cleared.
        if(loginName.length() == 0 || loginName.indexOf("@") != -1 || loginName.indexOf(":") != -1)
        {
            JOptionPane.showMessageDialog(this,
                                          "Login name must not be empty and must not contain \"@\" or \":\"!",
                                          "Invalid login", JOptionPane.ERROR_MESSAGE);
            loginTextField.setText("");
            return;
        }

        String displayName = displayNameTextField.getText();
        // An empty display name becomes null, which lets the welcome text and placeCall fall back
        // to the login name alone.
        if(displayName.length() == 0)
        {
            displayName = null;
        }

        // The limit is 25 characters: a 25-character name passes and a 26-character one is refused
        // and cleared.
        if(displayName != null && displayName.length() > 25)
        {
            JOptionPane.showMessageDialog(this, "User name too long!",
                                          "Invalid User Name", JOptionPane.ERROR_MESSAGE);
            displayNameTextField.setText("");
            return;
        }

        JOptionPane.showMessageDialog(this,
                                      new StringBuffer("Welcome ").append(
                                              displayName != null ? displayName : loginName).append(".").
                                      toString(),
                                      "Welcome", JOptionPane.INFORMATION_MESSAGE);

        // The fields are stored only after every check has passed. Logging in again replaces the
        // names used by the next call without affecting a call already placed.
        this.loginName = loginName;
        this.displayName = displayName;
        sdpParBrowseBtn.setEnabled(true);
        callButton.setEnabled(true);
    }

    void callButton_actionPerformed(ActionEvent e)
    {
        String sdpParameters = null;

        // The empty check comes first so the prefix test below is not run on blank input.
        if(sipURLTextField.getText().length() == 0)
        {
            JOptionPane.showMessageDialog(this, "SIP URI must not be empty!", "Invalid SIP URI",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        try
        {
            // The comparison ignores case, so "SIP:" and "sip:" both pass. Text shorter than four
            // characters, such as "sip", makes substring throw, and that is caught below with the
            // same message.
            if( ! sipURLTextField.getText().substring(0, 4).equalsIgnoreCase("sip:"))
            {
                JOptionPane.showMessageDialog(this, "URI scheme must be \"sip\" !",
                                              "Invalid SIP URI", JOptionPane.ERROR_MESSAGE);
                sipURLTextField.setText("");
                return;
            }

        }
        catch(IndexOutOfBoundsException iobe)
        {
            JOptionPane.showMessageDialog(this, "URI scheme must be \"sip\" !", "Invalid SIP URI",
                                          JOptionPane.ERROR_MESSAGE);
            sipURLTextField.setText("");
            return;
        }

        try
        {
            // The SDP file is optional: an empty path leaves sdpParameters null, so placeCall gets
            // no body text.
            if(sdpParTextField.getText().length() != 0)
            {
                SdpFileReader sdpFileReader = new SdpFileReader(sdpParTextField.
                        getText());
                // If the reader reports no SDP content, the path is cleared and no call is placed.
                if( ! sdpFileReader.isSDPFile())
                {
                    JOptionPane.showMessageDialog(this,
                                                  "The selected file does not contain a SDP message",
                                                  "Invalid SDP File", JOptionPane.ERROR_MESSAGE);
                    sdpParTextField.setText("");
                    return;
                }
                else
                {
                    sdpParameters = sdpFileReader.getFileText();
                    sdpFileReader.close();
                }
            }
        }
        catch(FileNotFoundException fnfe)
        {
            JOptionPane.showMessageDialog(this,
                                          "Selected SDP file not found!",
                                          "File Not Found", JOptionPane.ERROR_MESSAGE);
            sdpParTextField.setText("");
            return;
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error reading SDP file!", "IO Error",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The agent can be null here only if init has not completed; this branch exits with status
        // 501 rather than trying the call.
        if(sipUserAgent == null)
        {
            JOptionPane.showMessageDialog(this,
                                          "Fatal Error! User agent not initialized!",
                                          "Fatal Error", JOptionPane.ERROR_MESSAGE);
            System.exit(501);
        }

        try
        {
            // The returned Call-ID replaces any earlier one. Call is then locked and Cancel
            // unlocked, so this window has only one outgoing call in progress.
            callId = sipUserAgent.placeCall(sipURLTextField.getText(), loginName,
                                            displayName, sdpParameters);
            callEnabled(false);
            cancelEnabled(true);
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
            showErrorMessage("The call could not be made! Stack not initialized!",
                             "Call Error", false);
        }
        catch(InvalidArgumentException iae)
        {
            iae.printStackTrace();
            showErrorMessage("The call could not be made! Check the SIP URI!",
                             "Call Error", false);
        }
        catch(ParseException pe)
        {
            pe.printStackTrace();
            showErrorMessage(
                    "The call could not be made! Check the SIP URI and message body!",
                    "Call Error", false);
        }
        catch(SipException se)
        {
            se.printStackTrace();
            showErrorMessage("The call could not be made! Could not send the INVITE!",
                             "Call Error", false);
        }
    }

    /**
     * The button handlers delegate to the public interface methods, so the buttons and any caller
     * through SIPUserAgentGuiInterface go through the same code.
     */
    void answerButton_actionPerformed(ActionEvent e)
    {
        answerCall();
    }

    void hangupButton_actionPerformed(ActionEvent e)
    {
        hangupCall();
    }

    void cancelButton_actionPerformed(ActionEvent e)
    {
        cancelCall();
    }
}
