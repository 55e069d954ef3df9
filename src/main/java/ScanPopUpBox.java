import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This dialog pops up while new devices are being registered with the OS.
 * A background thread runs the scan and closes the dialog once it is done.
 *
 */

public class ScanPopUpBox extends KDialog implements GlobalConstants {

    private ScanPollingThread scanPollingThread;

    /**
     * Constructs the pop up dialog box.
     *
     * @param databaseManager The database manager.
     * @param title The title of the dialog.
     */

    public ScanPopUpBox(DatabaseManager databaseManager, String title) {

        /*
         * Initialize:
         *   (1) Initialize the dialog.
         *   (2) Add the main panel to the ContentPane of this JDialog.
         *   (3) Complete the dialog initialization.
         */

        beginDialogInit(databaseManager, title, false);
        getContentPane().add(buildPopUpMainPanel(), BorderLayout.CENTER);
        completeDialogInit(true);

        /*
         * Start the thread that runs the scan and closes this dialog
         * when the scan returns.
         */

        scanPollingThread = new ScanPollingThread(this);
        // The thread is started only after completeDialogInit, so closeDialog cannot be called on
        // a dialog that is still being built.
        scanPollingThread.start();

    }

    /**
     * Builds the labels panel.
     */

    protected JPanel buildPopUpLabelPanel() {

        /*
         * Build the panel for the params section.
         */

        JPanel paramsPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        paramsPanel.setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

        Utility.addComponent (
            new JLabel(storageManagementUtility.applicationName +
                       " is registering new " + "device(s) with the OS. Please wait."), paramsPanel, layout,
                         constraints, 0, 0, 0, 0, 8, 8, 0.0);

        /*
         * Double the preferred height of the panel.
         */


        Dimension dim = paramsPanel.getPreferredSize();
        // Preferred height is doubled from the single label's measured height; a 16 pixel label
        // row becomes 32, leaving blank space below the text.
        dim.height *= 2;
        paramsPanel.setPreferredSize(dim);

        /*
         * Set an empty border for the panel.
         */

        paramsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        /*
         * Wrap the paramsPanel in a compoundPanel.
         */

        JPanel compoundPanel = new JPanel();
        // The default FlowLayout of the wrapper keeps paramsPanel at its preferred size instead of
        // letting the vertical BoxLayout stretch it.
        compoundPanel.add(paramsPanel);

        /*
         * Return the panel to be added to the main one.
         */

        return compoundPanel;
    }

    /**
     * Builds the panel that contains everything that will be on this dialog pop up box.
     */

    protected JPanel buildPopUpMainPanel() {

        /*
         * Create the base panel and set it into a vertical box layout.
         */

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        /*
         * Add the various panels to the main one.
         */

        mainPanel.add(buildPopUpLabelPanel());

        /*
         * Set a compound border for the main panel
         */

        mainPanel.setBorder
            (BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 8, 12, 8),
                                                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "")));

        return mainPanel;
    }

    /**
     * Closes the dialog, clearing the wait state and resetting the cursor.
     */

    protected void closeDialog() {

        Utility.println("ScanPopUpBox: closeDialog() entered");

        /*
         * Reset the storage management utility wait, and set the wait cursors to default.
         */

        storageManagementUtility.clearWait();
        // Clearing the wait and restoring the cursor come before dispose so the storage management
        // utility leaves its wait state even though the window goes away.
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        dispose();
    }

    /*
     * ============================= PRIVATE INNER CLASSES ============================
     */

    /**
     * This thread starts the scan function, then waits for it to return.
     */

    private static class ScanPollingThread extends Thread {

        /**
         * The thread holds the dialog so it can set the cursor, reach the storage management
         * utility, and close the dialog once the scan ends.
         */
        private final ScanPopUpBox scanPopUpBox;

        private ScanPollingThread(ScanPopUpBox scanPopUpBox) {
            this.scanPopUpBox = scanPopUpBox;
        }

        /**
         * scanDriveDirect reports a failed scan by returning false, so closeDialog runs either way.
         */
        public void run() {

            /*
             * Set wait for the storage management utility, and then start the scan.
             */

            scanPopUpBox.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            scanPopUpBox.storageManagementUtility.setWait();
            // This call runs on the polling thread, not the Swing event thread, so the dialog
            // stays painted while the scan blocks; closeDialog below runs, on the event thread,
            // only after it returns.
            scanPopUpBox.storageManagementUtility.commManager.commLink.scanDriveDirect();

            /*
             * The scan is done. Finally, close things out.
             */

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    scanPopUpBox.closeDialog();
                }
            });
        }
    }

}  // End ScanPopUpBox dialog
