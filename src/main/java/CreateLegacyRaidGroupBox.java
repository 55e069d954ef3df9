/*
 * Collects a free legacy group number, a configuration and a set of bootable segments. It checks
 * that the segment count suits the configuration and sends one CreateRaidGroup Execute request in
 * the old metadata format. The constructor builds the parameters, segment table and buttons in
 * that order, then enables Create only when both combo boxes have items. sendRequest validates the
 * selection, sizes each member, builds the request and sends it with a handler that clears the
 * wait state, refreshes the databases, and either shows the fault or opens the scan pop-up on the
 * event thread. A failed check keeps the dialog open.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/*******************************************************************************
 *
 * This class creates a dialog box that displays the "Create Legacy RAID Group"
 * command functionality. Legacy groups use the old (bootable) metadata format,
 * are built from the bootable segments and carry no label.
 *******************************************************************************/
public class CreateLegacyRaidGroupBox extends KDialog implements GlobalConstants
{
    private JComboBox configurationComboBox;
    /**
     * Candidate configurations in display order; buildParametersPanel keeps, in this order, only
     * those for which the device database reports a qualified "Old" segment.
     */
    private String[] configurationStrings = { "Contiguous", "Concatenated", "Striped", "Mirrored",
        "Mirrored Striped", "Parity RAID" };
    /**
     * Kept as a field because the constructor enables it only after all three panels exist.
     */
    private JButton createButton;
    private JComboBox raidGroupComboBox;
    private SegmentTable segmentTable;

    /***************************************************************************
     *
     * Constructor.
     *
     * @param databaseManager
     *            reference to the database manager
     * @param title
     *            fully qualified dialog title
     ***************************************************************************/
    public CreateLegacyRaidGroupBox ( DatabaseManager databaseManager, String title )
    {
        beginDialogInit(databaseManager, title, true);
        getContentPane().add(buildParametersPanel(), BorderLayout.NORTH);
        getContentPane().add(buildSegmentTablePanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        // Nothing can be created without a free legacy group number and a qualified configuration.
        createButton.setEnabled(raidGroupComboBox.getItemCount() > 0 && configurationComboBox.getItemCount() > 0);
        completeDialogInit(true);
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();

        createButton = new JButton("Create");
        JButton cancelButton = new JButton("Cancel");
        createButton.setMnemonic(KeyEvent.VK_E);
        cancelButton.setMnemonic(KeyEvent.VK_C);

        createButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                // The dialog stays open when the selection does not fit the configuration.
                if ( sendRequest() ) closeDialog();
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                closeDialog();
            }
        });
        buttonPanel.add(createButton);
        buttonPanel.add(cancelButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return buttonPanel;
    }

    protected JPanel buildParametersPanel ()
    {
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

        // Offers the group numbers the RAID group database reports as free for legacy groups; if
        // there are none, the combo box is empty and Create stays disabled.
        raidGroupComboBox = new JComboBox(databaseManager.raidGroupDatabase.getAvailableLegacyRaidGroupNumbers());
        // Only configurations the bootable segments can satisfy are offered.
        configurationComboBox = new JComboBox();
        for ( int i = 0 ; i < configurationStrings.length ; i++ )
        {
            if ( databaseManager.deviceDatabase.qualifiedSegmentExists("Old", configurationStrings[i]) )
                configurationComboBox.addItem(configurationStrings[i]);
        }

        Utility.addComponent(new JLabel("Legacy RAID Group:"), panel, layout,
            constraints, 0, 0, 0, 9, 8, 10, 0);
        Utility.addComponent(raidGroupComboBox, panel, layout,
            constraints, 1, 0, 0, 9, 8, 10, 1);
        Utility.addComponent(new JLabel("Configuration:"), panel, layout,
            constraints, 0, 1, 0, 9, 8, 10, 0);
        Utility.addComponent(configurationComboBox, panel, layout,
            constraints, 1, 1, 0, 9, 8, 10, 1);

        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, 13, 0, 13),
            BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Parameters")));
        return panel;
    }

    protected JPanel buildSegmentTablePanel ()
    {
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout ( new BoxLayout(tablePanel, BoxLayout.Y_AXIS) );
        // Shows path ID, target ID, capacity and starting LBN for segments matching the
        // "Available" and "Old" selectors; no preferences object is passed.
        segmentTable = new SegmentTable(databaseManager, null,
            "Path ID,Target ID,Capacity,Starting LBN", new String[] { "Available" }, 6, "Old");
        // Several segments may be picked at once, since Striped, Mirrored, Mirrored Striped and
        // Parity RAID each need at least two.
        segmentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tablePanel.add(new JLabel ( "Select Segment(s):"));
        tablePanel.add(Box.createRigidArea(new Dimension(0, 3)));
        tablePanel.add(segmentTable.getScrollPane());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
        return tablePanel;
    }

    protected void closeDialog()
    {
        Utility.println("closeDialog");
        // The segment table is disposed before the window, so every close path through here
        // releases it.
        segmentTable.dispose();
        dispose();
    }

    /***************************************************************************
     *
     * Sends the create raid group message for an old-format group.
     *
     * @return false if the selected segments do not fit the configuration and
     *         nothing was sent
     ***************************************************************************/
    private boolean sendRequest ()
    {
        ArrayList segmentList = segmentTable.getSelectedSegments();
        // Not null here: Create is enabled only when this combo box has items, and a JComboBox
        // filled with addItem selects its first item.
        String configuration = (String) configurationComboBox.getSelectedItem();
        int count = segmentList.size();
        // Minimum member counts: Parity RAID 3, Mirrored Striped 4, Striped and Mirrored 2,
        // Contiguous and Concatenated 1.
        int minimum = configuration.equals("Parity RAID") ? 3 : configuration.equals("Mirrored Striped") ? 4
            : ( configuration.equals("Striped") || configuration.equals("Mirrored") ) ? 2 : 1;

        // Example: Mirrored Striped with 5 segments passes the minimum of 4 but fails the
        // even-count rule. Contiguous with 2 fails because it takes exactly one. Any count above
        // the controller database's maximum member count fails for every configuration.
        if ( count < minimum || count > databaseManager.controllerDatabase.getMaxMemberCount()
            || ( configuration.equals("Contiguous") && count != 1 )
            || ( configuration.equals("Mirrored Striped") && count % 2 != 0 ) )
        {
            new ErrorMessageBox(this, count + " selected segment(s) cannot form a "
                + configuration + " RAID Group.", "Create Legacy RAID Group Error");
            // Returning false leaves the dialog open with the selection intact, so the user can
            // adjust it.
            return false;
        }

        // Members of every configuration but Concatenated are sized to the smallest selected
        // segment.
        long capacityBlocks = Long.MAX_VALUE;
        // The minimum check guarantees at least one segment, so the Long.MAX_VALUE start is always
        // replaced by a parsed capacity.
        for ( int i = 0 ; i < count ; i++ )
            capacityBlocks = Math.min(capacityBlocks,
                Long.parseLong(((SegmentDescriptor) segmentList.get(i)).capacityInBlocks));

        // Legacy groups are sent with fixed chunk size, write check pointing and dirty data
        // settings; the dialog offers no control for any of them.
        String request = "<si:Request><si:Type>CreateRaidGroup</si:Type>"
            + "<si:RaidGroupParams><si:RaidGroup>" + raidGroupComboBox.getSelectedItem() + "</si:RaidGroup>"
            + "<si:Label>N/A</si:Label>"
            + "<si:Configuration>" + configuration + "</si:Configuration>"
            + "<si:MetadataFormat>Old</si:MetadataFormat>"
            + "<si:ChunkSize>128</si:ChunkSize>"
            + "<si:WriteCheckPointing>Disabled</si:WriteCheckPointing>"
            + "<si:ReturnDirtyData>Disabled</si:ReturnDirtyData>";
        for ( int i = 0 ; i < count ; i++ )
        {
            SegmentDescriptor segmentDescriptor = (SegmentDescriptor) segmentList.get(i);
            // Example: segments of 1000 and 800 blocks give Striped members of 800 each, while
            // Concatenated uses each segment whole, sending 1000 and 800.
            request += "<si:Segment><si:Device>" + segmentDescriptor.device + "</si:Device>"
                + "<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>"
                + "<si:Capacity>" + ( configuration.equals("Concatenated")
                    ? segmentDescriptor.capacityInBlocks : Long.toString(capacityBlocks) ) + "</si:Capacity>"
                + "</si:Segment>";
        }
        request += "</si:RaidGroupParams></si:Request>";
        Utility.println ( request );

        // Captured now for the scan pop-up, which the handler opens after this dialog has closed.
        final String title = getTitle();
        AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
        {
            public void handleMessage ( Message message )
            {
                databaseManager.refresh();
                storageManagementUtility.clearWait();
                XmlData xmlData = new XmlData ( message.response );
                // A reply with no elements is neither a fault nor a success; only the refresh and
                // the clearing of the wait take place.
                if ( xmlData.getNextElement() )
                {
                    if ( xmlData.element.equals("Fault") )
                    {
                        FaultDescriptor faultDescriptor = new FaultDescriptor ( xmlData.elementValue );
                        new ErrorMessageBox (
                            CreateLegacyRaidGroupBox.this,
                            "The Requested Operation Failed: " + faultDescriptor.reason,
                            "Create Legacy RAID Group Error");
                    }
                    else
                    {
                        // The new volume is registered with the operating system; the pop-up is
                        // built on the event thread, not on this message thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run ()
                            {
                                new ScanPopUpBox(databaseManager, title);
                            }
                        });
                    }
                }
            }
        };
        // Raised just before sending; the handler clears it when the reply arrives.
        storageManagementUtility.setWait();
        commManager.sendMessage ( "Execute", request, responseMessageHandler );
        // Tells the Create button's listener to close the dialog; the reply is handled afterwards
        // on the message thread.
        return true;
    }
}
