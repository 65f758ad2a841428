package matrix.sip.server.sipagent;

/**
 * This interface declares some functions which can be used to update GUI.
 */
public interface SIPUserAgentGuiInterface {
    public void clearIncomingMessages();
    
    public void clearOutgoingMessages();

    public void postSentMessage(String message);

    public void postReceivedMessage(String message);
    
    public void showErrorMessage(String title, String message, boolean statusBar);
    
    /**
     * Update GUI with status bar objects with new status string.
     *
     * @param status A status string to be shown on current status bar.
     */
    public void updateStatus(String status);
    
    /**
     * Enables the Call button. If enabled=true then enable, else disable
     * button.
     *
     * @param enabled Is Call button enabled or disabled.
     */
    public void callEnabled(boolean enabled);

    /**
     * Enables the Cancel button. If enabled=true then enable, else disable
     * button.
     *
     * @param enabled Is Cancel button enabled or disabled.
     */
    public void cancelEnabled(boolean enabled);

    /**
     * Enables the Answer button. If enabled=true then enable, else disable
     * button.
     *
     * @param enabled Is Answer button enabled or disabled.
     */
    public void answerEnabled(boolean enabled);
    
    /**
     * Enables the Hangup button. If enabled=true then enable, else disable
     * button.
     *
     * @param enabled Is Hangup button enabled or disabled.
     */
    public void hangupEnabled(boolean enabled);
    
    /**
     * Call has been answered. Update GUI components accordingly.
     */
    public void answerCall();
    
    /**
     * Call has been hangud up. Update GUI components accordingly.
     */
    public void hangupCall();
}
