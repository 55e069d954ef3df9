/*
 * Dialog for converting legacy RAID groups, with two entry paths. The constructor that takes a
 * group number builds no content: it asks for confirmation and converts that one group. The titled
 * constructor builds a group table and Convert/Cancel buttons, and starts a background thread that
 * re-checks every 500 ms whether the Convert button should be enabled. Each conversion first
 * prompts for a label, then sends an Execute request while a wait state is set. The reply clears
 * the wait state, reports any fault and refreshes the database. closeDialog() stops the polling
 * thread by nulling its field.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/*******************************************************************************
*
* This class creates a dialog box that displays the "Convert Legacy Raid Group"
* metadata format command functionality.
*******************************************************************************/
public class ConvertLegacyRaidGroupBox extends KDialog
{
    /**
     * Enabled by updateButtonState only while the table has at least one selected group.
     */
    private JButton convertButton;
    /**
     * Volatile so the polling thread sees the null written by closeDialog and leaves its loop.
     */
    private volatile PickDetectThread pickDetectThread;
    private RaidGroupTable raidGroupTable;
    @SuppressWarnings("unused")
    private int selectedRaidGroup;

    /**
     * Shown by both confirmation paths, the single-group constructor and the button-driven
     * sendRequest().
     */
    private final String warningText = "Converting Legacy (Bootable) RAID Group(s) now may prevent you from booting at a later time.\n"
        + "Legacy (Bootable) RAID Group is where Operating System is stored and "
        + "then is loaded from when the system reboots.\nAre you sure you "
        + "want to convert the specified Legacy RAID Group(s)?";

    /***************************************************************************
    *
    * Converts the given raid group without showing the dialog.
    * We pop a confirmation dialog to make sure that is really what they want.
    ***************************************************************************/
    public ConvertLegacyRaidGroupBox ( DatabaseManager databaseManager, int selectedRaidGroup )
    {
        // Unlike the titled constructor, this one calls neither beginDialogInit nor
        // completeDialogInit and sets only the fields that sendRequest(int) uses.
        this.databaseManager = databaseManager;
        this.storageManagementUtility = databaseManager.storageManagementUtility;
        commManager = databaseManager.commManager;

        int answer = JOptionPane.showConfirmDialog(this, warningText,
            "Convert Legacy RAID Group Verification", JOptionPane.YES_NO_OPTION);
        // Any answer other than YES, including closing the prompt, sends nothing.
        if ( answer == JOptionPane.YES_OPTION )
        {
            sendRequest(selectedRaidGroup);
        }
    }

    /***************************************************************************
    *
    * Constructor.
    *
    * @param databaseManager
    *            reference to the database manager
    * @param title
    *            fully qualified dialog title
    ***************************************************************************/
    public ConvertLegacyRaidGroupBox ( DatabaseManager databaseManager, String title )
    {
        beginDialogInit(databaseManager, title, true);

        getContentPane().add(buildRaidGroupTablePanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        // Runs once before polling starts, so Convert begins disabled when nothing is selected.
        updateButtonState();

        // Polls until closeDialog clears the field.
        pickDetectThread = new PickDetectThread(this);
        pickDetectThread.start();

        completeDialogInit(true);
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();

        convertButton = new JButton("Convert");
        JButton cancelButton = new JButton("Cancel");
        convertButton.setMnemonic(KeyEvent.VK_O);
        cancelButton.setMnemonic(KeyEvent.VK_C);

        convertButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                // sendRequest() asks for confirmation itself; the dialog closes whether or not the
                // user confirms.
                sendRequest();
                closeDialog();
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                closeDialog();
            }
        });
        buttonPanel.add(convertButton);
        buttonPanel.add(cancelButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // On macOS the Convert button is made 20 pixels wider than its preferred width, e.g. 80
        // becomes 100, at the same height.
        if ( GlobalConstants.MAC_OS )
        {
            Dimension dimPS = convertButton.getPreferredSize();
            Dimension dimCB = new Dimension();
            dimCB.height = dimPS.height;
            dimCB.width = dimPS.width + 20;
            convertButton.setMinimumSize(dimCB);
            convertButton.setMinimumSize(dimCB);
            convertButton.setPreferredSize(dimCB);
        }
        return buttonPanel;
    }

    protected JPanel buildRaidGroupTablePanel ()
    {
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout ( new BoxLayout(tablePanel, BoxLayout.Y_AXIS) );
        // The table is disposed again in closeDialog.
        raidGroupTable = new RaidGroupTable(databaseManager, preferences, 12, "Old" );
        tablePanel.add(new JLabel ( "Select RAID Groups(s):"));
        tablePanel.add(Box.createRigidArea(new Dimension(0, 3)));
        tablePanel.add(raidGroupTable.getScrollPane());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
        return tablePanel;
    }

    protected void closeDialog()
    {
        // Clearing this field is the stop signal; the poller exits at its next check, within about
        // one 500 ms sleep.
        pickDetectThread = null;
        Utility.println("closeDialog");
        raidGroupTable.dispose();
        dispose();
    }

    /***************************************************************************
    *
    * Sends the convert legacy raid group message.
    ***************************************************************************/
    public void sendRequest ( int raidGroup )
    {
        // Get the RAID group label and write check pointing value from the user
        RaidGroupLabelBox labelInputBox = new RaidGroupLabelBox(
            databaseManager,"Enter RAID Group Label", raidGroup );

        // An invalid or cancelled label entry sends no request and leaves the wait state
        // untouched.
        if ( !labelInputBox.raidGroupLabelIsValid() ) return;

        String request = "<si:Request><si:Type>ConvertLegacyRaidGroup</si:Type>"
            + "<si:RaidGroupParams><si:RaidGroup>"
            + raidGroup
            + "</si:RaidGroup>"
            + "<si:Label>"
            + labelInputBox.getRaidGroupLabel ()
            + "</si:Label>"
            + "<si:WriteCheckPointing>"
            + labelInputBox.getCheckPointing ()
            + "</si:WriteCheckPointing>"
            + "<si:ReturnDirtyData>"
            + labelInputBox.getDirtyData ()
            + "</si:ReturnDirtyData>"
            + "</si:RaidGroupParams>"
            + "</si:Request>";

        Utility.println ( request );
        // Runs when the reply arrives; clearWait comes first so every reply ends the wait state,
        // and the database is refreshed whether or not a fault came back.
        AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
        {
            public void handleMessage ( Message message )
            {
                storageManagementUtility.clearWait();

                XmlData xmlData = new XmlData ( message.response );
                if ( xmlData.getNextElement() )
                {
                    if ( xmlData.element.equals("Fault") )
                    {
                        FaultDescriptor faultDescriptor = new FaultDescriptor ( xmlData.elementValue );
                        new ErrorMessageBox (
                            ConvertLegacyRaidGroupBox.this,
                            "The Requested Operation Failed: " + faultDescriptor.reason,
                            "Convert RAID Group Metadata Error");
                    }
                }
                // Refresh the database
                databaseManager.refresh();
            }
        };
        // Set before sending so that the handler's clearWait pairs with it.
        storageManagementUtility.setWait();
        commManager.sendMessage ( "Execute", request, responseMessageHandler );
    }

    /***************************************************************************
    *
    * Asks for confirmation, then converts each selected raid group.
    ***************************************************************************/
    private void sendRequest ()
    {
        // popup dialog to warn users before converting
        int answer = JOptionPane.showConfirmDialog(this, warningText,
            "Convert Legacy RAID Group Verification", JOptionPane.YES_NO_OPTION);

        if ( answer == JOptionPane.YES_OPTION )
        {
            // An empty selection sends nothing even after the user confirms.
            ArrayList raidGroupList = raidGroupTable.getSelectedRaidGroups();
            for ( int count = 0 ; count < raidGroupList.size() ; count++ )
            {
                RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor) raidGroupList.get(count);
                sendRequest ( raidGroupDescriptor.raidGroup );
            }
        }
    }

    /***************************************************************************
    *
    * Enables the convert button only while a raid group is selected.
    ***************************************************************************/
    private void updateButtonState ()
    {
        // Example: a selection of size 0 gives false, and any other size gives true.
        ArrayList raidGroupList = raidGroupTable.getSelectedRaidGroups();
        boolean enable = true;
        if (raidGroupList.size() == 0) enable = false;
        // Calls setEnabled only when the state changes, since this runs every half second.
        if ( convertButton.isEnabled() != enable ) convertButton.setEnabled(enable);
    }

    /**
     * Holds the dialog it polls and reads the dialog's pickDetectThread field to decide when to
     * stop.
     */
    private static class PickDetectThread extends Thread
    {
        private final ConvertLegacyRaidGroupBox dialog;

        private PickDetectThread ( ConvertLegacyRaidGroupBox dialog )
        {
            this.dialog = dialog;
        }

        public void run()
        {
            while ( true )
            {
                // Checked before each sleep, so a null set during the sleep still allows one more
                // updateButtonState call.
                if ( dialog.pickDetectThread == null ) break;
                try
                {
                    Thread.sleep(500);
                    // Runs on this background thread, not on the Swing event thread.
                    dialog.updateButtonState();
                }
                catch ( Exception ex ) { }
            }
        }
    }
}
