import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This dialog pops up during a "Remove" to show that something is
 * happening in the background.
 *
 */

public class RemovePopUpBox extends KDialog implements GlobalConstants {

    /**
     * Constructs the pop up dialog box.
     *
     * @param databaseManager The database manager.
     * @param title The title of the dialog.
     */

    public RemovePopUpBox(DatabaseManager databaseManager, String title) {

        /*
         * Initialize:
         *   (1) Initialize the dialog.
         *   (2) Add the main panel to the ContentPane of this JDialog.
         *   (3) Complete the dialog initialization.
         */

        beginDialogInit(databaseManager, title, false);
        // The panel must be added before completeDialogInit so the dialog is sized and shown with
        // its content in place.
        getContentPane().add(buildPopUpMainPanel(), BorderLayout.CENTER);
        completeDialogInit(true);

        /*
         * Set a wait cursor for this dialog, and a wait for the storage management utility.
         *
         */

        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // The wait set here is only cleared by closeDialog, so every path that ends this dialog
        // must go through closeRemovePopUpBox or the wait state stays set.
        storageManagementUtility.setWait();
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
                       " is removing " + "device(s) from the OS support. Please wait."), paramsPanel, layout,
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
     *
     */

    protected void closeDialog() {

        Utility.println("RemovePopUpBox: closeDialog() entered");

        /*
         * Reset the storage management utility wait, and set the wait cursors to default.
         */

        storageManagementUtility.clearWait();
        // Clearing the wait and restoring the cursor come before dispose so the cursor is not left
        // as a wait cursor if the window is reused.
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        dispose();
    }

    /**
     * Closes this dialog from outside the class.
     *
     */

    public void closeRemovePopUpBox() {
        // Public entry point for the code that runs the removal, since closeDialog is protected;
        // this dialog never closes itself.
        closeDialog();
    }


}  // End RemovePopUpBox dialog
