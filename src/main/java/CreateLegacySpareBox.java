/*
 * Dialog for creating a legacy spare from an available segment for a chosen legacy RAID group. A
 * combo box lists used group numbers in the "Old" format, and a single-selection table lists
 * available segments. Choosing a group makes the table update for that group. Create sends a
 * CreateSpare request built from the selected segment's device and starting PLBN and the group's
 * member capacity. On success, initializeParameterPanel removes that group from the combo box. A
 * listener on the RAID group and device databases disables creation once two or more legacy spare
 * segments exist, and it reloads the group number list.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/*******************************************************************************
 *
 * This class creates a dialog box that displays the "Create Legacy Spare"
 * command functionality.
 *******************************************************************************/
public class CreateLegacySpareBox extends KDialog implements GlobalConstants
{
    /**
     * Wraps the titled parameters panel; it is disabled while a request is in flight and when no
     * groups or spares remain.
     */
    private JPanel borderPanel;
    private JButton createButton;
    private JComboBox legacyRaidGroupComboBox;
    private LegacyRaidGroupComboBoxListener legacyRaidGroupComboBoxListener;
    private LegacySpareUpdateListener legacySpareUpdateListener;
    private String[] metadataFormats = { "Old" };
    private String segmentFields = "Path ID,Target ID,Capacity,Starting LBN";
    private String[] segmentStatuses = { "Available" };
    private SegmentTable spareTable;
    /**
     * Still these 128 empty slots when buildParametersPanel creates the combo box, because the
     * constructor fetches the real list only afterwards; initializeParameterPanel then replaces
     * the items.
     */
    private String[] usedRaidGroupNumbers = new String[128];

    /***************************************************************************
     *
     * Constructor.
     *
     * @param databaseManager
     *            reference to the database manager
     * @param title
     *            fully qualified dialog title
     ***************************************************************************/
    public CreateLegacySpareBox ( DatabaseManager databaseManager, String title )
    {
        beginDialogInit(databaseManager, title, true);
        getContentPane().add(buildParametersPanel(), BorderLayout.NORTH);
        getContentPane().add(buildSpareTablePanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

        legacySpareUpdateListener = new LegacySpareUpdateListener();
        legacyRaidGroupComboBoxListener = new LegacyRaidGroupComboBoxListener();
        legacyRaidGroupComboBox.addActionListener(legacyRaidGroupComboBoxListener);
        // Both databases share one listener, and closeDialog removes it from each.
        databaseManager.raidGroupDatabase.addUpdateListener(legacySpareUpdateListener);
        databaseManager.deviceDatabase.addUpdateListener(legacySpareUpdateListener);
        usedRaidGroupNumbers = databaseManager.raidGroupDatabase.
            getUsedRaidGroupNumbers ( metadataFormats, true );
        // Passing "-1", which is no group number, as the skip value keeps every entry, since the
        // array is then sized one larger to allow for no match.
        initializeParameterPanel(Integer.toString(-1));
        // Run once up front to apply the two-spare limit; it also reloads usedRaidGroupNumbers but
        // does not refill the combo box.
        legacySpareUpdateListener.run();
        completeDialogInit(true);
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();

        createButton = new JButton("Create");
        JButton closeButton = new JButton("Close");
        createButton.setMnemonic(KeyEvent.VK_E);
        closeButton.setMnemonic(KeyEvent.VK_X);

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

        // Built from the placeholder array at this point; initializeParameterPanel refills it.
        legacyRaidGroupComboBox = new JComboBox(usedRaidGroupNumbers);
        Utility.addComponent(new JLabel("Legacy RAID Group:"), panel, layout,
            constraints, 0, 0, 0, 9,
            8, 10, 0);
        Utility.addComponent(legacyRaidGroupComboBox, panel, layout,
            constraints, 1, 0, 0, 9,
            8, 10, 1);
            // Disabled, so the group is chosen only by what the dialog selects, not by the user.
            legacyRaidGroupComboBox.setEnabled(false);

        Dimension dimension = legacyRaidGroupComboBox.getPreferredSize();
        // Doubles the preferred width, e.g. 90 pixels becomes 180.
        dimension.width = (int)(dimension.width * 2.00);
        legacyRaidGroupComboBox.setPreferredSize(dimension);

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
        spareTable = new SegmentTable(databaseManager, null,
            segmentFields, segmentStatuses, 6, "Old" );
        // Single selection, which is why sendRequest uses only the first selected segment.
        spareTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tablePanel.add(spareTable.getScrollPane());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(8, 14, 4, 14));
        return tablePanel;
    }

    /**
     * Removes the listeners added in the constructor, so the databases stop calling into this
     * closed dialog.
     */
    protected void closeDialog()
    {
        Utility.println("closeDialog");
        legacyRaidGroupComboBox.removeActionListener(legacyRaidGroupComboBoxListener);
        databaseManager.raidGroupDatabase.removeUpdateListener(legacySpareUpdateListener);
        databaseManager.deviceDatabase.removeUpdateListener(legacySpareUpdateListener);
        spareTable.dispose();
        dispose();
    }

    private void initializeParameterPanel ( String raidToSkip )
    {
        // Sized for exactly one removed entry, e.g. 3 groups with one skipped gives 2 slots; the
        // skip value "-1" adds the slot back.
        int newLength = usedRaidGroupNumbers.length - 1;

        if ( raidToSkip.equals(Integer.toString(-1)) ) ++newLength;

        String[] newUsedRaidGroupNumbers = new String[newLength];

        // Detached during the refill because removeAllItems and addItem can fire the listener,
        // which parses the selected item and reloads the spare table.
        legacyRaidGroupComboBox.removeActionListener(legacyRaidGroupComboBoxListener);
        legacyRaidGroupComboBox.removeAllItems();

        int index = 0;
        for ( int i = 0 ; i < usedRaidGroupNumbers.length ; i++ )
        {
            if ( !raidToSkip.equals ( usedRaidGroupNumbers[i] ) )
            {
                legacyRaidGroupComboBox.addItem(usedRaidGroupNumbers[i]);
                newUsedRaidGroupNumbers[index++] = usedRaidGroupNumbers[i];
            }
        }
        usedRaidGroupNumbers = newUsedRaidGroupNumbers;
        legacyRaidGroupComboBox.addActionListener(legacyRaidGroupComboBoxListener);
        // With no groups left, both the panel and the Create button are disabled.
        if ( usedRaidGroupNumbers.length == 0 )
        {
            borderPanel.setEnabled(false);
            createButton.setEnabled(false);
        }
    }

    private void sendRequest()
    {
        // An empty selection shows an error and sends nothing.
        ArrayList segmentList = spareTable.getSelectedSegments();
        if ( segmentList.size() == 0 )
        {
            new ErrorMessageBox(this, "Select a segment for the legacy spare.", "Create Legacy Spare Error");
            return;
        }
        // The selected item must be a numeric string, or parseInt throws.
        int legacyRaidGroup = Integer.parseInt((String) legacyRaidGroupComboBox.getSelectedItem());
        // The spare's capacity is the member capacity of the chosen group, not the selected
        // segment's own capacity.
        int capacityBlocks = databaseManager.raidGroupDatabase.getRaidGroupMemberCapacity(legacyRaidGroup);

        // Only the first selected segment is used; the table allows one selection.
        SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentList.get(0);
        String request = "<si:Request><si:Type>CreateSpare</si:Type>"
        + "<si:SpareParams><si:Type>Legacy</si:Type><si:Device>" + segmentDescriptor.device + "</si:Device>"
        + "<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>"
        + "<si:Capacity>" + capacityBlocks + "</si:Capacity>"
        + "</si:SpareParams>"
        + "</si:Request>";
        Utility.println ( request );
        // Refreshes the database and restores the cursor and panel on every reply; only a
        // non-fault reply removes the current group from the combo box.
        AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
        {
            public void handleMessage ( Message message )
            {
                databaseManager.refresh();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                borderPanel.setEnabled(true);
                XmlData xmlData = new XmlData ( message.response );
                if ( xmlData.getNextElement() )
                {
                    if ( xmlData.element.equals("Fault") )
                    {
                        FaultDescriptor faultDescriptor = new FaultDescriptor ( xmlData.elementValue );
                        new ErrorMessageBox (
                            CreateLegacySpareBox.this,
                            "The Requested Operation Failed: " + faultDescriptor.reason,
                            "Create Legacy Spare Error");
                    }
                    else
                    {
                        initializeParameterPanel ( (String) legacyRaidGroupComboBox.getSelectedItem() );
                    }
                }
            }
        };
        // The panel is disabled and a wait cursor set until the reply handler undoes both.
        borderPanel.setEnabled(false);
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        commManager.sendMessage ( "Execute", request, responseMessageHandler );
    }

    /**
     * Runs on each update of either database, and once from the constructor.
     */
    private class LegacySpareUpdateListener implements Runnable
    {
        public void run()
        {
            String[] segmentStatuses = { "Legacy Spare" };
            ArrayList segmentList = databaseManager.deviceDatabase.getSegmentList(segmentStatuses);
            // Two or more legacy spare segments disable the panel and the Create button; nothing
            // here enables them again.
            if ( segmentList.size() >= 2 )
            {
                borderPanel.setEnabled(false);
                createButton.setEnabled(false);
            }
            // Replaces the field only, so the combo box keeps its current items until
            // initializeParameterPanel runs again.
            usedRaidGroupNumbers = databaseManager.raidGroupDatabase.
                getUsedRaidGroupNumbers ( metadataFormats, true );
        }
    }

    private class LegacyRaidGroupComboBoxListener implements ActionListener
    {
        public void actionPerformed ( ActionEvent e )
        {
            // Each selection change reloads the spare table for the newly chosen group number.
            int legacyRaidGroup = Integer.parseInt((String) legacyRaidGroupComboBox.getSelectedItem());
            spareTable.segmentTableSpareUpdate ( legacyRaidGroup );
        }
    }
}
