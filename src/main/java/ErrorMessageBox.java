import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows an error message with an OK button. The box is shown later on the Swing thread, so the
 * constructor returns at once and never holds up the thread that reports the error.
 */
public class ErrorMessageBox
{
    public ErrorMessageBox(final Component owner, final String message, final String title)
    {
        // The arguments are final so the queued Runnable can read them when it runs.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // With a null owner the dialog has no parent window.
                JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
