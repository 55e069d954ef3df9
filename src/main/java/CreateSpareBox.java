/*
 * Builds a dialog that turns one Available New-format segment into a Global spare or a spare
 * Dedicated to a chosen RAID group. A change in either parameter combo box enables or disables the
 * group box and re-filters the table through updateSegmentTable. One SpareUpdateListener,
 * registered on both the RAID group and the device databases, re-applies the Dedicated filter
 * after reloads and allows Create only below the spare limit, and closeDialog removes it from
 * both. The dialog stays open after sending: it disables borderPanel and shows a wait cursor until
 * the response handler restores them and reports any Fault.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/*******************************************************************************
 *
 * This class creates a dialog box that displays the "Create Spare"
 * command functionality: an Available segment becomes a Global spare or a
 * spare Dedicated to one redundant RAID group.
 *******************************************************************************/
public class CreateSpareBox extends KDialog implements GlobalConstants
{
    /**
     * Kept as a field so sendRequest and its response handler can toggle it.
     */
    private JPanel borderPanel;
    /**
     * A field because SpareUpdateListener enables and disables it.
     */
    private JButton createButton;
    private JComboBox raidGroupComboBox;
    private String segmentFields = "Path ID,Target ID,Capacity,Starting LBN";
    private String[] segmentStatuses = { "Available" };
    private SegmentTable spareTable;
    /**
     * One instance serves both databases, so both add and remove calls use this reference.
     */
    private SpareUpdateListener spareUpdateListener;
    private JComboBox spareTypeComboBox;

    /***************************************************************************
     *
     * Constructor.
     *
     * @param databaseManager
     *            reference to the database manager
     * @param title
     *            fully qualified dialog title
     ***************************************************************************/
    public CreateSpareBox ( DatabaseManager databaseManager, String title )
    {
        beginDialogInit(databaseManager, title, true);
        getContentPane().add(buildParametersPanel(), BorderLayout.NORTH);
        getContentPane().add(buildSpareTablePanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

        // Registered after the table's own listener, so the Dedicated filter is applied again
        // after the table has reloaded the full list.
        spareUpdateListener = new SpareUpdateListener();
        databaseManager.raidGroupDatabase.addUpdateListener(spareUpdateListener);
        databaseManager.deviceDatabase.addUpdateListener(spareUpdateListener);
        // Run once now so Create reflects the current spare count from the start. The type box
        // starts on Global, so no re-filter happens here.
        spareUpdateListener.run();
        completeDialogInit(true);
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();

        createButton = new JButton("Create");
        JButton closeButton = new JButton("Close");
        createButton.setMnemonic(KeyEvent.VK_E);
        closeButton.setMnemonic(KeyEvent.VK_X);

        // Create sends a request without closing the dialog, so several spares can be made in one
        // session.
        createButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                sendRequest();
            }
        });
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                closeDialog();
            }
        });
        buttonPanel.add(createButton);
        buttonPanel.add(closeButton);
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

        // "Global" is the first item, so it is the initial selection and isDedicated starts false.
        spareTypeComboBox = new JComboBox(new String[] { "Global", "Dedicated" });
        // Group numbers are strings; updateSegmentTable and sendRequest parse the selected one
        // with Integer.parseInt.
        raidGroupComboBox = new JComboBox(databaseManager.raidGroupDatabase.
            getUsedRaidGroupNumbers(new String[] { "New" }, true));
        Utility.addComponent(new JLabel("Spare Type:"), panel, layout,
            constraints, 0, 0, 0, 9, 8, 10, 0);
        Utility.addComponent(spareTypeComboBox, panel, layout,
            constraints, 1, 0, 0, 9, 8, 10, 1);
        Utility.addComponent(new JLabel("RAID Group:"), panel, layout,
            constraints, 0, 1, 0, 9, 8, 10, 0);
        Utility.addComponent(raidGroupComboBox, panel, layout,
            constraints, 1, 1, 0, 9, 8, 10, 1);
        // A group is chosen only for a Dedicated spare, and Dedicated is offered only when a
        // redundant group exists.
        raidGroupComboBox.setEnabled(false);
        // With no group listed, the type box stays disabled on Global, so Dedicated, and the group
        // parse it needs, cannot be reached.
        spareTypeComboBox.setEnabled(raidGroupComboBox.getItemCount() > 0);

        Dimension dimension = spareTypeComboBox.getPreferredSize();
        // The preferred width is doubled, for example 70 pixels to 140, and both boxes get that
        // size so they line up.
        dimension.width = (int)(dimension.width * 2.00);
        spareTypeComboBox.setPreferredSize(dimension);
        raidGroupComboBox.setPreferredSize(dimension);

        // Shared by both boxes. Switching back to Global disables the group box and reloads the
        // unfiltered table through segmentTableUpdate.
        ActionListener parameterListener = new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                raidGroupComboBox.setEnabled(isDedicated());
                updateSegmentTable();
            }
        };
        spareTypeComboBox.addActionListener(parameterListener);
        raidGroupComboBox.addActionListener(parameterListener);

        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Parameters"));
        borderPanel = new JPanel();
        borderPanel.setLayout ( new BoxLayout(borderPanel, BoxLayout.Y_AXIS) );
        borderPanel.setBorder(BorderFactory.createEmptyBorder(0, 13, 0, 13));
        borderPanel.add(panel);
        return borderPanel;
    }

    protected JPanel buildSpareTablePanel ()
    {
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout ( new BoxLayout(tablePanel, BoxLayout.Y_AXIS) );
        // Lists Available New-format segments with the columns in segmentFields.
        spareTable = new SegmentTable(databaseManager, null,
            segmentFields, segmentStatuses, 6, "New" );
        // One segment becomes one spare, so only one row may be selected.
        spareTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tablePanel.add(spareTable.getScrollPane());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(8, 14, 4, 14));
        return tablePanel;
    }

    protected void closeDialog()
    {
        Utility.println("closeDialog");
        // Removed from both databases, matching the two registrations in the constructor.
        databaseManager.raidGroupDatabase.removeUpdateListener(spareUpdateListener);
        databaseManager.deviceDatabase.removeUpdateListener(spareUpdateListener);
        spareTable.dispose();
        dispose();
    }

    private boolean isDedicated ()
    {
        // The items are the fixed pair "Global" and "Dedicated", so a selection is always present.
        return spareTypeComboBox.getSelectedItem().equals("Dedicated");
    }

    /**
     * A Dedicated spare may not share a device with its group, so those segments are hidden;
     * a Global spare may use any Available segment.
     */
    private void updateSegmentTable ()
    {
        // Reached as Dedicated only when the group box has items, so the selected number is not
        // null.
        if ( isDedicated() )
            spareTable.segmentTableSpareUpdate(Integer.parseInt((String) raidGroupComboBox.getSelectedItem()));
        else
            spareTable.segmentTableUpdate();
    }

    private void sendRequest()
    {
        // The table allows one selection; an empty selection throws here.
        SegmentDescriptor segmentDescriptor = (SegmentDescriptor) spareTable.getSelectedSegments().get(0);
        // "Global" or "Dedicated", sent as the spare's Type element.
        String spareType = (String) spareTypeComboBox.getSelectedItem();
        String raidGroupParam = "";
        // A Global spare takes the whole segment; a Dedicated spare is sized to one member of its
        // group.
        String capacityBlocks = segmentDescriptor.capacityInBlocks;
        if ( isDedicated() )
        {
            int raidGroup = Integer.parseInt((String) raidGroupComboBox.getSelectedItem());
            // The capacity comes from the group's member size, not from the segment. A 1000-block
            // segment for a group whose members hold 800 blocks is requested at 800.
            capacityBlocks = Integer.toString(databaseManager.raidGroupDatabase.getRaidGroupMemberCapacity(raidGroup));
            // Only a Dedicated spare names its group; for Global, raidGroupParam stays empty and
            // the element is left out.
            raidGroupParam = "<si:RaidGroup>" + raidGroup + "</si:RaidGroup>";
        }

        String request = "<si:Request><si:Type>CreateSpare</si:Type>"
        + "<si:SpareParams><si:Type>" + spareType + "</si:Type><si:Device>" + segmentDescriptor.device + "</si:Device>"
        + "<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>"
        + "<si:Capacity>" + capacityBlocks + "</si:Capacity>"
        + raidGroupParam
        + "</si:SpareParams>"
        + "</si:Request>";
        Utility.println ( request );
        // The handler undoes the wait state set below and refreshes the databases. Only a Fault as
        // the first element is reported, and success shows nothing.
        AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
        {
            public void handleMessage ( Message message )
            {
                databaseManager.refresh();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                borderPanel.setEnabled(true);
                XmlData xmlData = new XmlData ( message.response );
                if ( xmlData.getNextElement() && xmlData.element.equals("Fault") )
                {
                    FaultDescriptor faultDescriptor = new FaultDescriptor ( xmlData.elementValue );
                    new ErrorMessageBox (
                        CreateSpareBox.this,
                        "The Requested Operation Failed: " + faultDescriptor.reason,
                        "Create Spare Error");
                }
            }
        };
        // Marks the parameter panel disabled and shows a wait cursor until the handler restores
        // both.
        borderPanel.setEnabled(false);
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        commManager.sendMessage ( "Execute", request, responseMessageHandler );
    }

    /**
     * Runs on database updates: re-applies the Dedicated filter that the table's own reload
     * undoes, and allows Create only while the spare count is below the maximum.
     */
    private class SpareUpdateListener implements Runnable
    {
        /**
         * Runs on every update of either database. With a maximum of 8 and 8 New spares already
         * present, Create is disabled.
         */
        public void run()
        {
            if ( isDedicated() ) updateSegmentTable();
            createButton.setEnabled(databaseManager.deviceDatabase.getNumberOfNewSpares()
                < databaseManager.maximumRaidGroups);
        }
    }
}
