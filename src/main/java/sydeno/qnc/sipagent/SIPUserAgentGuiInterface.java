package sydeno.qnc.sipagent;

/**
 * This interface should be implemented by the GUI.  It is shared between the
 * <code>SIPUserAgentServer</code> and <code>SIPUserAgent</code> to show these
 * classes how to access methods and components belonging to the GUI.
 *
 */
public interface SIPUserAgentGuiInterface
{

  /**
   * Each implementing class must provide an implementation for this method.
   * It should clear all the incoming messages displayed on the interface.
   */
  public void clearIncomingMessages();

  /**
   * Each implementing class must provide an implementation for this method.
   * It should clear all the outgoing messages displayed on the interface.
   */
  public void clearOutgoingMessages();

  /**
   * Each implementing class must provide an implementation for this method.
   * It should display the sent message on the interface.
   * @param   messageSent   String representation of the message sent.
   */
  public void postSentMessage(String messageSent);

  /**
   * Each implementing class must provide an implementation for this method.
   * It should display the received message on the interface.
   * @param   messageReceived   String representation of the message received.
   */
  public void postReceivedMessage(String messageReceived);

  /**
   * Each implementing class must provide an implementation for this method.
   * It displays an error message and error title. If "fatal" is set to true,
   * it terminates the program.
   * @param   errorMessage   String message to be displayed.
   * @param   errorTitle     String title of the message dialog box.
   * @param   fatal          If true, terminates the program.
   */
  public void showErrorMessage(String errorMessage,
                               String errorTitle,
                               boolean fatal);

  /**
   * Each implementing class must provide an implementation for this method.
   * This method is used to update the status of the program.
   * @param   status   String representation of the program status.
   */
  public void updateStatus(String status);

  /**
   * Each implementing class must provide an implementation for this method.
   * This method is used to set the call button enabled/disabled.
   * @param   enable   If true, sets the call button enabled.
   */
  public void callEnabled(boolean enable);

  /**
   * Each implementing class must provide an implementation for this method.
   * This method is used to set the answer button enabled/disabled.
   * @param   enable   If true, sets the answer button enabled.
   */
  public void answerEnabled(boolean enable);

  /**
   * Each implementing class must provide an implementation for this method.
   * This method is used to set the hang up button enabled/disabled.
   * @param   enable   If true, sets the hang up button enabled.
   */
  public void hangupEnabled(boolean enable);

  /**
   * Each implementing class must provide an implementation for this method.
   * This method is used to set the cancel button enabled/disabled.
   * @param   enable   If true, sets the cancel button enabled.
   */
  public void cancelEnabled(boolean enable);

  /**
   * Each implementing class must provide an implementation for this method.
   * This method is used to accept the call invitation.
   */
  public void answerCall();

  /**
   * Each implementing class must provide an implementation for this method.
   * This method is used to hang up the current call.
   */
  public void hangupCall();


}
