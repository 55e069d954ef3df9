import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Event notice dialog that takes modality away from the current top modal dialog and keeps raising
 * itself until it is closed.
 */
public class PopUpBox extends KDialog implements GlobalConstants
{
    private volatile PopBoxPollingThread popBoxPollingThread;


    public PopUpBox(DatabaseManager databaseManager, String title)
    {
            // Intialize dialog
        beginDialogInit(databaseManager, title, false);

            // Disable any modal windows
        if (storageManagementUtility.anyModalWindows())
            ((JDialog) storageManagementUtility.getTopModalWindow()).setModal(false);

            // Put up a modal dialog
        setModal(true);

            // Create the panels and add it to the dialog
        getContentPane().add(buildPopUpMainPanel(), BorderLayout.CENTER);

            // Start the polling thread that will continuously bring
            // this window to the front
        popBoxPollingThread = new PopBoxPollingThread(this);
        // The thread starts before completeDialogInit, because showing a modal dialog blocks until
        // it closes.
        popBoxPollingThread.start();

            // Pack and display window
        completeDialogInit(true);
    }


    private JPanel buildButtonPanel()
    {
        JButton okButton;
        ButtonPanel buttonPanel;

            // Create the button panel
        buttonPanel = new ButtonPanel();
        okButton = new JButton("OK");
        okButton.setMnemonic('O');
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog();
            }
        });
        buttonPanel.add(okButton);

            // Add a blank border.
            // Top, left, bottom, right
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return buttonPanel;
    }


    protected JPanel buildPopUpLabelPanel()
    {
        GridBagConstraints constraints;
        GridBagLayout layout;
        JPanel paramsPanel;
        JPanel compoundPanel;

            // Create panel for the event message
        paramsPanel = new JPanel();
        layout = new GridBagLayout();
        paramsPanel.setLayout(layout);
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

            // Set up and add all components
        Utility.addComponent(new JLabel(storageManagementUtility.applicationName + " detected a new event."), paramsPanel, layout, constraints, 0, 0, 0, 0, 8, 8, 0.0);

            // Double the panel height and add a blank border around it
        Dimension dim = paramsPanel.getPreferredSize();
        // Doubles the single label's height for vertical room, e.g. 16 to 32 pixels.
        dim.height *= 2;
        paramsPanel.setPreferredSize(dim);
        paramsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

            // Create a containing panel to make the panel smaller
        compoundPanel = new JPanel();
        compoundPanel.add(paramsPanel);
        return compoundPanel;
    }


    protected JPanel buildPopUpMainPanel()
    {
        JPanel mainPanel;

            // Create a temporary panel so we can add all
            // created panels to create the main message panel
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

            // Add the components
        mainPanel.add(buildPopUpLabelPanel());
        mainPanel.add(buildButtonPanel());

            // Add a blank border around an etched border
        mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12,8,12,8), BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "")));
        return mainPanel;
    }


    /**
     * Clearing the reference ends the polling loop within about 100 ms.
     */
    protected void closeDialog()
    {
            // Clear the polling thread
        popBoxPollingThread = null;

            // Enable any prior modal windows
        if (storageManagementUtility.anyModalWindows())
            ((JDialog) storageManagementUtility.getTopModalWindow()).setModal(true);

            // Close the dialog
        dispose();
    }


    private static class PopBoxPollingThread extends Thread
    {
        private final PopUpBox popUpBox;

        private PopBoxPollingThread(PopUpBox popUpBox)
        {
                // Save the pop-up box object
            this.popUpBox = popUpBox;
        }


        /**
         * Re-checks every 100 ms. All exceptions, including interruption, are ignored, so only
         * clearing the field stops the thread.
         */
        public void run()
        {
            // Keep polling to bring this window to the front
            // until the polling thread reference in the PopUpBox
            // object is cleared by someone
            while (popUpBox.popBoxPollingThread != null)
            {
                try
                {
                        // Sleep for a tenth of a second
                    sleep(100);
                    popUpBox.toFront();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
