package sydeno.qnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.security.Permission;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives a window's handlers on the event thread and answers the dialogs they open.
 */
public class Dialogs {

    public static void click(Runnable handler) {
        SwingUtilities.invokeLater(handler);
    }

    /** Waits up to five seconds for a frame of that type that the condition accepts. */
    public static <T extends Frame> T frame(Class<T> type, Predicate<T> condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (Frame frame : Frame.getFrames())
                if (type.isInstance(frame) && condition.test(type.cast(frame)))
                    return type.cast(frame);
            Thread.sleep(20);
        }
        fail("no " + type.getName());
        return null;
    }

    /**
     * Waits for a dialog, types the input into its text field when given, presses its first
     * button, lets the handler that opened it finish, and returns the dialog's message.
     */
    public static String answer(String input) throws Exception {
        for (int i = 0; i < 250; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    Component pane = ((JDialog) window).getContentPane().getComponent(0);
                    if (input != null)
                        find((Container) pane, JTextField.class).setText(input);
                    JButton button = find((Container) pane, JButton.class);
                    SwingUtilities.invokeAndWait(button::doClick);
                    SipPeer.waitFor(() -> !window.isShowing());
                    // the first wakes the dialog's loop up; the second runs after the handler
                    SwingUtilities.invokeAndWait(() -> { });
                    SwingUtilities.invokeAndWait(() -> { });
                    return pane instanceof JOptionPane ? String.valueOf(((JOptionPane) pane).getMessage()) : null;
                }
            }
            Thread.sleep(20);
        }
        fail("no dialog");
        return null;
    }

    /**
     * Runs a program's main on a thread of its own with System.exit trapped, answers its port
     * prompt and then the dialog that must hold the message, and returns the exit status (0 when
     * the program has not exited within five seconds).
     */
    public static int exitStatus(Runnable main, String port, String message) throws Exception {
        int[] status = { 0 };
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException();
            }
        });
        try {
            new Thread(main).start();
            answer(port);
            assertEquals(message, answer(null));
            SipPeer.waitFor(() -> status[0] != 0);
            return status[0];
        } finally {
            System.setSecurityManager(null);
        }
    }

    public static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
