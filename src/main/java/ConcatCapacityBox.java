import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Dialog for choosing a capacity per selected segment; Create hands the parent a block total and a
 * list of per-segment block counts as strings, and Cancel or a device database update hands back
 * status false.
 */
public class ConcatCapacityBox extends KDialog implements GlobalConstants
{

    // Module name for debug output
    private final String moduleName = "ConcatCapacityBox";

    // Private data
    private final int BORDER_WIDTH = 10;
    /**
     * Read by nothing in the code shown here.
     */
    private boolean DebugParam = true;
    private JButton createButton;
    private JButton cancelButton;
    private KDialog parent;
    private ArrayList segmentList;

    /**
     * True while the components are built, so combo box action events fired by addItem and
     * setSelectedIndex don't run updateButtonState on half-built arrays.
     */
    private boolean disableDocumentListener;
    private DeviceDatabaseChangeHandler deviceDatabaseChangeHandler;
    /**
     * Non-null while the dialog is open; the polling thread loops only while this field is set, so
     * closeDialog stops it by clearing the field.
     */
    private volatile ComboBoxesPollingThread comboBoxesPollingThread;

    // GUI components
    private int selectionCount;
    /**
     * pathIdLabels, targetIdLabels and comboBoxes all have selectionCount entries, one per
     * segmentList entry in the same order.
     */
    private JLabel[] pathIdLabels;
    private JLabel[] targetIdLabels;
    private JComboBox[] comboBoxes;
    private JTextField totalCapacity;
    private boolean selectionValidity = false;

    /**
     * The parent receives the result through setReturnValue, setReturnList and setReturnStatus.
     * segmentList must hold SegmentDescriptor objects and should not change size while the dialog
     * is open, because the loops mix segmentList.size() and selectionCount.
     */
    public ConcatCapacityBox(KDialog parent, DatabaseManager databaseManager,
        String title, ArrayList segmentList)
    {
        super();

        beginDialogInit(databaseManager, title, true);

        this.parent = parent;
        this.segmentList = segmentList;

        // If this fails, the arrays may be null or partly filled, and the panel builders below
        // will then throw.
        try {
            // Initialize local component arrays
            initializeBoxComponents();
        } catch (Exception ie) {
            String errorMsg = "ConcatCapacityBox constructor: Failed initialize box components";
            ErrorLog.put(ie, errorMsg);
            Utility.println(errorMsg);
        }

        // Build segment list panel:
        // header panel, scroll panel, and border panel
        JPanel sbp = buildSegmentPanel();

        // Add segment panel to the content pane
        getContentPane().add(sbp, BorderLayout.NORTH);

        // Build capacity panel with border
        JPanel panel = buildCapacityPanel();

        // Add capacity panel to the content pane
        getContentPane().add(panel, BorderLayout.CENTER);

        // Build button panel
        panel = buildButtonPanel();

        // Add button panel below the selector panel
        getContentPane().add(panel, BorderLayout.SOUTH);

        // Start thread to poll combo box status
        comboBoxesPollingThread = new ComboBoxesPollingThread(this);
        // The thread starts before completeDialogInit, so its first poll can run while the dialog
        // is still being shown. The 500 ms sleep comes before each poll.
        comboBoxesPollingThread.start();

        completeDialogInit(true);
    }

    private JPanel buildButtonPanel()
    {
        ButtonPanel buttonPanel = new ButtonPanel();

        createButton = new JButton("Create");
        // This local hides the cancelButton field, so the field stays null.
        JButton cancelButton = new JButton("Cancel");
        createButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.setMnemonic(KeyEvent.VK_X);

        createButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reads the combo boxes again here, so the result matches what is on screen when
                // the button is clicked. Text changed after the last poll is checked first, as a
                // poll would; text that is no capacity disables the button and nothing is returned.
                updateButtonState();
                if (!createButton.isEnabled())
                    return;
                parent.setReturnValue(getTotalCapacityInBlocks());
                parent.setReturnList(fetchUpdatedCapacities());
                parent.setReturnStatus(true);
                // Also stops the polling thread and removes the database listener.
                closeDialog();
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                parent.setReturnStatus(false);
                closeDialog();
            }
        });

        // Append the two buttons
        buttonPanel.add(createButton);
        buttonPanel.add(cancelButton);

        // Set panel border
        buttonPanel.setBorder(BorderFactory.
            createEmptyBorder(4, 8, 4, 8));

        return buttonPanel;
    }

    private JPanel buildCapacityPanel()
    {
        // Capacity panel
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        panel.setLayout(layout);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.top = 0;
        constraints.insets.bottom = 4;

        // Total capacity panel
        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        namePanel.setBorder(BorderFactory.createEmptyBorder
            (0, 0, 0, 0));
        namePanel.add(new JLabel("Total Capacity: " ));
        namePanel.add(totalCapacity);
        // The numeric arguments are Utility.addComponent's own placement and inset parameters; see
        // that method for their meaning.
        Utility.addComponent(namePanel, panel, layout, constraints, 0, 5, 0, 4, 8, 8, 0);

        // Set capacity panel border
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
            createEtchedBorder(), "RAID Group"));

        // New border panel with some extra space around the capacity panel
        JPanel cp = new JPanel();
        // First let the border panel flow from top to bottom
        cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
        // BORDER_WIDTH+3 gives 13 pixels on each side. This is wider than the 8 used around the
        // segment panel.
        cp.setBorder(BorderFactory.createEmptyBorder
            (0, BORDER_WIDTH+3, 0, BORDER_WIDTH+3));

        // Then add the capacity panel to the border panel
        cp.add(panel);

        // Return the border version capacity panel
        return cp;
    }

    private JPanel buildHeaderPanel()
    {
        // Header panel
        JPanel headerPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        headerPanel.setLayout(layout);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.top = 0;
        constraints.insets.bottom = 4;

        // "Path ID" label column
        constraints.gridx = 0;
        constraints.insets.left = BORDER_WIDTH;
        constraints.ipadx = 0;
        // The second assignment wins, so ipadx is 8.
        constraints.ipadx = 8;
        // The header label is sized from "Path ID " with a trailing space, so the column is a
        // little wider than its text.
        JLabel template = new JLabel("Path ID ");
        Dimension dim = template.getPreferredSize();
        JLabel headerLabel = new JLabel("Path ID");
        headerLabel.setPreferredSize(dim);
        layout.setConstraints(headerLabel, constraints);
        headerPanel.add(headerLabel);

        // "Target ID" label
        constraints.insets.bottom = 0;
        constraints.gridx = 1;
        constraints.insets.left = 4;
        headerLabel = new JLabel("Target ID");
        layout.setConstraints(headerLabel, constraints);
        headerPanel.add(headerLabel);

        // "Capacity" label
        constraints.insets.bottom = 0;
        constraints.gridx = 2;
        constraints.insets.left = BORDER_WIDTH;
        headerLabel = new JLabel("Capacity");
        layout.setConstraints(headerLabel, constraints);
        headerPanel.add(headerLabel);

        // Padding
        constraints.insets.bottom = 0;
        constraints.gridx = 3;
        constraints.weightx = 1.0;
        headerLabel = new JLabel("");
        layout.setConstraints(headerLabel, constraints);
        headerPanel.add(headerLabel);

        return headerPanel;
    }

    private JPanel buildScrollPanel()
    {
        // Scroll panel, not the complete scroll pane
        JPanel scrollPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        scrollPanel.setLayout(layout);
        constraints.anchor = GridBagConstraints.WEST;

        // Path ID column labels
        constraints.gridx = 0;
        constraints.insets.left = BORDER_WIDTH;
        // Every Path ID and Target ID row label gets the preferred size of "Target ID ", so both
        // columns share one width.
        JLabel template = new JLabel("Target ID ");
        Dimension dim = template.getPreferredSize();
        for (int count = 0; count < selectionCount; count++)
        {
            // Only the last row gets the larger bottom gap. The inset stays set after the loop, so
            // the next column resets it first.
            if (count == (selectionCount - 1))
                constraints.insets.bottom = 8;

            constraints.gridy = count;
            // First label need extra top space below the header labels
            if (count == 0)
                constraints.insets.top = 8;
            else
                constraints.insets.top = 2;

            layout.setConstraints(pathIdLabels[count], constraints);
            pathIdLabels[count].setPreferredSize(dim);
            scrollPanel.add(pathIdLabels[count]);
        }

        // Target ID column labels
        constraints.insets.left = 6;
        constraints.insets.bottom = 0;
        constraints.gridx = 1;
        for (int count = 0; count < selectionCount; count++)
        {
            if (count == (selectionCount - 1))
                constraints.insets.bottom = 8;

            constraints.gridy = count;
            // First label need extra top space below the header labels
            if (count == 0)
                constraints.insets.top = 8;
            else
                constraints.insets.top = 2;

            layout.setConstraints(targetIdLabels[count], constraints);
            targetIdLabels[count].setPreferredSize(dim);
            scrollPanel.add(targetIdLabels[count]);
        }

        // Combo boxes, aligned under the "Capacity" header label
        constraints.insets.bottom = 0;
        constraints.gridx = 2;
        for (int count = 0; count < selectionCount; count++)
        {
            // BORDER_WIDTH/2 is integer division, so 10/2 gives 5.
            if (count == (selectionCount - 1))
                constraints.insets.bottom = BORDER_WIDTH/2;

            constraints.gridy = count;
            // First label need extra top space below the list box
            if (count == 0)
                constraints.insets.top = 4;

            layout.setConstraints(comboBoxes[count], constraints);

            // Add the left aligned combo boxes
            scrollPanel.add(comboBoxes[count]);
        }

        // Padding
        constraints.insets.bottom = 0;
        // Column 3 is skipped. Empty columns take no width in GridBagLayout, so padding sits
        // directly after the combo boxes.
        constraints.gridx = 4;
        // weightx is only set on this column, so all extra width goes here and the real columns
        // stay left-aligned.
        constraints.weightx = 1.0;
        for (int count = 0; count < selectionCount; count++)
        {
            if (count == (selectionCount - 1))
                constraints.insets.bottom = 8;

            constraints.gridy = count;

            JLabel jlabel = new JLabel("");
            layout.setConstraints(jlabel, constraints);

            // Add the padding label
            scrollPanel.add(jlabel);
        }

        return scrollPanel;
    }

    private JPanel buildSegmentPanel()
    {
        // Header panel
        JPanel headerPanel = buildHeaderPanel();

        // Scroll panel
        JPanel scrollPanel = buildScrollPanel();

        // Add scroll panel to scroll pane
        JScrollPane scrollingPane = new JScrollPane(scrollPanel);
        // Both scroll bars are disabled, so the pane only wraps the rows. Long segment lists are
        // not scrollable.
        scrollingPane.setVerticalScrollBarPolicy
            (JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollingPane.setHorizontalScrollBarPolicy
            (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Segment panel
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        panel.setLayout(layout);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        // Add the header panel
        Utility.addComponent(headerPanel, panel, layout, constraints,
            0, 0, 0, 0, 0, 0, 0);

        // Add the scroll panel, using scroll pane for scroll bars
        Utility.addComponent(scrollingPane, panel, layout, constraints,
            0, 1, 0, 0, 0, 0, 0);

        // Padding
        constraints.weighty = 1.0;
        Utility.addComponent(new JLabel(""), panel, layout, constraints,
            0, 2, 0, 0, 0, 0, 0);

        // Set segment panel border
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
            createEtchedBorder(), "Segment"));

        // Border panel with some extra space around the segment panel
        JPanel sbp = new JPanel();
        sbp.setBorder(BorderFactory.createEmptyBorder
            (0, 8, 0, 8));

        // Then add the segment panel to the border panel
        sbp.add(panel);

        // Return the border version segment panel
        return sbp;
    }

    /**
     * Accepts MAX, HALF, or a number followed by " MB" or " GB". The suffix must be exactly 3
     * characters, as in "12 GB". Whole numbers may have 1 to 3 digits. With a decimal point, the
     * text after the point may have at most 2 characters, and the digits before the point are not
     * counted. A bare number with no suffix fails this check, even though getComboCapacityInBlocks
     * reads it as MB.
     */
    private synchronized boolean checkCapacityValidity()
    {
        // Loops over segmentList.size(), which must match comboBoxes.length.
        for (int count = 0; count < segmentList.size(); count++)
        {
            String capacityString;
            int endIndex;
            String suffix;
            int suffixLength;
            String digits;
            int digitsLen;
            int decpointIndex;

            // Fetch the capacity string from the combo box entry
            capacityString = comboBoxes[count].getEditor().getItem().toString().
                toUpperCase().trim();

            // MAX and HALF capacities are always valid, move on to the
            // next entry
            if (capacityString.equals("MAX") || capacityString.equals("HALF"))
                continue;

            // Make sure number of characters for each capacity string
            // is less than three and the string contains all digits
            endIndex = capacityString.indexOf(" MB");
            // MB is searched first, so the GB branch only runs when " MB" is absent.
            if (endIndex == -1)
            {
                endIndex =  capacityString.indexOf(" GB");
                if (endIndex == -1)
                {
                    // No MB or GB capacity string suffix
                    return false;
                }
                else
                {
                    // GB capacity size
                    suffix =
                        capacityString.substring(endIndex);

                    suffixLength = suffix.length();
                    if (suffixLength > 3)
                        return false;
                }
            }
            else
            {
                // MB capacity size
                suffix =
                    capacityString.substring(endIndex, capacityString.length());

                suffixLength = suffix.length();
                if (suffixLength > 3)
                    return false;
            }

            // Trim leading and trailing blank space so the length()
            // calculation will tell if there are any digits left

            // Set digitsLen based upon the presence or absence of a decimal
            digits = capacityString.substring(0, endIndex).trim();
            digitsLen = digits.length();
            // Searches the whole string, not just the digits. Any "." in the text counts.
            decpointIndex = capacityString.indexOf(".");
            if (decpointIndex != -1)
            {
                // Make sure number of digits after the decimal point is
                // less than or equal to two
                decpointIndex = decpointIndex + 1;
                digitsLen = capacityString.substring(decpointIndex, endIndex).
                    trim().length();
                if (digitsLen > 2)
                    return false;
            }
            else
            {
                // Repeats the computation above; digits and digitsLen already hold these values.
                digits = capacityString.substring(0, endIndex).trim();
                digitsLen = digits.length();
                if ( (digitsLen == 0) || (digitsLen > 3) )
                    return false;
            }

            // Make sure all digits after the trim of the suffix only contain
            // digits or a period
            for (int index = 0; index < digits.length(); index++)
            {
                char digit = digits.charAt(index);
                if ( (digit < '0' || digit > '9') && (digit != '.') )
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Limit is 0xffffffff, the unsigned 4-byte maximum, applied to the block count. It runs the
     * full conversion, so text that fails to parse throws here.
     */
    private synchronized boolean checkTotalCapacity()
    {
        // Use longs to be able to determine if the total will fit in a
        // four byte integer
        return (getTotalCapacityInBlocks() <= 0x00000000ffffffffL);
    }

    protected void closeDialog()
    {
        // Clearing this field ends the polling loop after its current sleep.
        comboBoxesPollingThread = null;

        // Clean up
        databaseManager.deviceDatabase.
            removeUpdateListener(deviceDatabaseChangeHandler);

        // Close the dialog
        dispose();
    }

    /**
     * Returns one decimal string of blocks per row, in segmentList order. Nothing in segmentList
     * is changed.
     */
    private synchronized ArrayList fetchUpdatedCapacities()
    {
        ArrayList capacitiesList = new ArrayList();

        // For every segment get the capacity in blocks, converting capacity
        // strings as needed
        for (int index = 0; index < selectionCount; index++)
        {
            long capacityBlocks = getComboCapacityInBlocks(index);

            // Append to the array list an updated capacity
            // This is a copy so the input segment list will be unchanged
            // All new parameter values will go back to the calling routine
            // with the "parent.setReturnList(...)" call
            capacitiesList.add(Long.toString(capacityBlocks));
        }

        return capacitiesList;
    }

    /**
     * Converts one row to 512-byte blocks. 1 MB is 2048 blocks and 1 GB is 2097152 blocks. For
     * example, "3 GB" gives 6291456 blocks and "100" gives 204800 blocks. Any text with a "." maps
     * to the segment's full capacity. Text that isn't a number makes Long.parseLong throw
     * NumberFormatException.
     */
    private synchronized long getComboCapacityInBlocks(int index)
    {
        long capacityBlocks;
        String capacityString;
        int endIndex;

        SegmentDescriptor segment = (SegmentDescriptor)segmentList.get(index);

        // Do the long version every time so we won't miss if
        // the total capacity in bytes now exceeds 4 byte signed integer range
        // Have to use really big long value conversion, to catch if a user
        // enters a value larger than 0x000000007fffffff but smaller than
        // the limit

        // Fetch the capacity string from the combo box entry
        capacityString = comboBoxes[index].getEditor().getItem().toString().
            toUpperCase().trim();

        // Check for string containing MAX or HALF capacity
        if (capacityString.equals("MAX"))
        {
            // Highest capacity value requested
            capacityBlocks = Long.parseLong(segment.capacityInBlocks);
        }
        else if (capacityString.equals("HALF"))
        {
            // Half the highest capacity value requested
            capacityBlocks = Long.parseLong(segment.capacityInBlocks) / 2;
        }
        else
        {
            // Look for the presence of a decimal point and
            // if found then assume capacity is MAX

            // Decimal point present implies MAX capacity
            if (capacityString.indexOf(".") != -1)
            {
                // Highest capacity value requested if decimal point present
                capacityBlocks = Long.parseLong(segment.capacityInBlocks);
            }
            else
            {
                // Otherwise convert normal capacity sizes to blocks, which
                // involves assuming user has remembered to type the integer
                // or assuming the default capacity size of MB or GB

                // First determine if data capacity text has MB or GB suffix
                endIndex = capacityString.indexOf(" MB");
                if (endIndex == -1)
                {
                    endIndex = capacityString.indexOf(" GB");
                    if (endIndex == -1)
                    {
                        // No capacity string suffix, assume MBytes
                        endIndex = capacityString.length();
                        // With no suffix, the whole trimmed string must be digits.
                        capacityBlocks = Long.parseLong(capacityString.
                            substring(0, endIndex)) * 2048L;
                    }
                    else
                    {
                        // Capacity size is in GBytes
                        capacityBlocks = Long.parseLong(capacityString.
                            substring(0, endIndex)) * 2097152L;
                    }
                }
                else
                {
                    // Capacity size is in MBytes
                    capacityBlocks = Long.parseLong(capacityString.
                        substring(0, endIndex)) * 2048L;
                }
            }
        }

        return capacityBlocks;
    }

    /**
     * Sums the rows with no overflow check. The 4-byte limit is applied by checkTotalCapacity, not
     * here.
     */
    private synchronized long getTotalCapacityInBlocks()
    {
        long accumCapacity = 0;

        // For every segment get the capacity in blocks, converting capacity
        // strings as needed
        for (int index = 0; index < selectionCount; index++)
        {
            accumCapacity += getComboCapacityInBlocks(index);
        }

        return accumCapacity;
    }

    private synchronized long getTotalCapacityInBytes()
    {
        // Use longs to be able to determine if the total will fit in a
        // four byte integer
        long capacityInBlocksLong = getTotalCapacityInBlocks();

        // Convert capacity blocks to bytes (512 bytes per block)
        long capacityInBytes = capacityInBlocksLong * 512L;

        return capacityInBytes;
    }

    private void initializeBoxComponents()
    {
        // Initialize local data member arrays and fill them in with data
        // from the parent database
        selectionCount = segmentList.size();

        // Disable document listeners as registering component and filling in
        // DATABASE data causes overwrites
        disableDocumentListener = true;

        // Instantiate text object arrays
        pathIdLabels = new JLabel[selectionCount];
        targetIdLabels = new JLabel[selectionCount];
        comboBoxes = new JComboBox[selectionCount];
        totalCapacity = new JTextField();
        totalCapacity.setEditable(false);

        // Fill in selector panel with text data
        // Create combo box components
        ComboBoxActionListener comboBoxActionListener =
            new ComboBoxActionListener();
        ComboBoxKeyListener comboBoxKeyListener =
            new ComboBoxKeyListener();

        long segmentCapacityInBlocks;
        SegmentDescriptor segmentDescriptor;
        boolean sameFound;
        for (int index = 0; index < selectionCount; index++)
        {
            // Fetch the segment descriptor for this row
            sameFound = false;
            segmentDescriptor = (SegmentDescriptor)segmentList.get(index);

            pathIdLabels[index] = new JLabel("  " + segmentDescriptor.pathId);
            targetIdLabels[index] = new JLabel("  " + segmentDescriptor.targetId);
            comboBoxes[index] = new JComboBox();

            // capacities and capacityStrings are parallel tables from GlobalConstants. An entry is
            // listed when it is smaller than the segment's block count. The entry exactly equal to
            // it is listed and selected.
            for (int count = 0; count < capacityStrings.length; count++)
            {
                // Convert incoming capacity string to an integer
                segmentCapacityInBlocks = 0;
                try {
                    // Parsed again on each pass of the inner loop. If parsing fails, the value is
                    // 0, so no table entry is listed, and the row falls back to
                    // segmentDescriptor.capacity below.
                    segmentCapacityInBlocks =
                        Long.parseLong(segmentDescriptor.capacityInBlocks);
                } catch (Exception ie) {
                    String errorMsg = "ConcatCapacityBox initializeBoxComponents(): Failed string>>int conversion";
                    ErrorLog.put(ie, errorMsg);
                    Utility.println(errorMsg);
                }

                // Copy over capacity data strings to combo boxes, only
                // those sizes less that the current segment capacity
                if (capacities[count] > 0 &&
                    capacities[count] < segmentCapacityInBlocks)
                    comboBoxes[index].addItem(capacityStrings[count]);
                else if (capacities[count] == segmentCapacityInBlocks)
                {
                    comboBoxes[index].addItem(capacityStrings[count]);
                    comboBoxes[index].setSelectedIndex
                        (comboBoxes[index].getItemCount() - 1);
                    sameFound = true;
                }
            }

            // If the "same as size" value wasn't found, then add it as an
            // index just after the last string in the list and set it as the
            // selected index
            if (!sameFound)
            {
                comboBoxes[index].addItem(segmentDescriptor.capacity);
                comboBoxes[index].setSelectedIndex
                     (comboBoxes[index].getItemCount() - 1);
            }

            // Add some extra entries to the end to help speed having
            // to do repetitive typing
            // Add the HALF and MAX strings to the box
            comboBoxes[index].addItem("HALF");
            comboBoxes[index].addItem("MAX");

            // Add event listeners for combo boxes (non-editable combo boxes)
            comboBoxes[index].addActionListener(comboBoxActionListener);

            // Add event listeners for editable combo text boxes
            comboBoxes[index].getEditor().getEditorComponent().
                addKeyListener(comboBoxKeyListener);
            // Set editable last. The key listener above is attached to the editor component before
            // this call.
            comboBoxes[index].setEditable(true);
        }

        // Fill in the read only capacity total text field only if capacity
        // will fit in a 4 byte unsigned integer
        if (checkTotalCapacity())
            totalCapacity.setText(Utility.
                byteCountLongToString(getTotalCapacityInBytes()));
        else
            totalCapacity.setText("        ");

        // Register a changes to database data handler
        deviceDatabaseChangeHandler = new DeviceDatabaseChangeHandler();
        // The handler runs on any device database update and always closes the dialog.
        databaseManager.deviceDatabase.
            addUpdateListener(deviceDatabaseChangeHandler);

        // Enable document listeners now that register and database data
        // filling of components has completed
        disableDocumentListener = false;
    }

    /**
     * Called every 500 ms by the polling thread and on combo actions, always on the event thread.
     */
    private void updateButtonState()
    {
        // Enable the Create button only if capacity isn't too big and
        // doesn't contain bogus characters

        // Check data and update the dialog state
        if (checkCapacityValidity() && checkTotalCapacity())
        {
            // Update the capacity in GBytes and MBytes in the text string
            // Use longs to be able to determine if the total will fit in a
            // four byte integer
            totalCapacity.setText(Utility.
                byteCountLongToString(getTotalCapacityInBytes()));

            // Update the Create button enable/disable status
            updateDoneButtonState(true);
        }
        else
        {
            // Total capacity will not fit in a four byte integer or
            // is otherwise invalid, so clear out the total text string
            totalCapacity.setText("        ");
            updateDoneButtonState(false);
        }
    }

    private void updateDoneButtonState(boolean newState)
    {
        // Don't do anything unless the state is actually changing
        if (createButton.isEnabled() != newState)
        {
            createButton.setEnabled(newState);
        }
    }

    // Polling thread implementation
    private static class ComboBoxesPollingThread extends Thread {

        // This reference exists to allow the outer class's functions to be
        // called
        private final ConcatCapacityBox owner;

        // Keep a reference to the owning dialog
        private ComboBoxesPollingThread(ConcatCapacityBox dialog) {
            owner = dialog;
        }

        /**
         * Loop poll update if this object is active
         */
        public void run() {
            // Exceptions, including NumberFormatException from partly typed text, are swallowed,
            // and polling simply continues.
            while (owner.comboBoxesPollingThread != null) {
                try {
                    Thread.sleep(500); // sleep for half second before each poll
                    // check the polling update status on the event thread
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            owner.updateButtonState();
                        }
                    });
                } catch(Exception ex) { }
            }
        }
    }

    // Key listener class object definitions
    private class ComboBoxKeyListener implements KeyListener
    {
        public void keyPressed(KeyEvent e)
        {
        }

        public void keyReleased(KeyEvent e)
        {
        }

        /**
         * The key listener is registered on each editor component, not on the combo box. The
         * getSource comparison with comboBoxes[count] therefore never matches as registered, and
         * this filter never consumes anything. Validation comes from checkCapacityValidity
         * instead.
         */
        public void keyTyped(KeyEvent e)
        {
            char digit;
            // See which list fired the event
            Object eSource = e.getSource();

            // Find the combo box that fired the event
            for (int count = 0; count < segmentList.size(); count++)
            {
                if (eSource.equals(comboBoxes[count]))
                {
                    digit = e.getKeyChar();

                    // First check if typed character is valid and there
                    // isn't already a G or B
                    String capacityString = comboBoxes[count].
                        getEditor().getItem().toString().trim();

                    // Allows backspace, tab, space, the arrow key codes (the same values as '%',
                    // quote and 0xE2), and G/B in either case. Any other non-digit is consumed. M
                    // is not in this list.
                    if (digit == KeyEvent.VK_BACK_SPACE ||
                        digit == KeyEvent.VK_TAB ||
                        digit == KeyEvent.VK_SPACE ||
                        digit == KeyEvent.VK_LEFT || digit == KeyEvent.VK_RIGHT ||
                        digit == KeyEvent.VK_KP_LEFT || digit == KeyEvent.VK_KP_LEFT ||
                        digit == 'G' || digit == 'B' ||
                        digit == 'g' || digit == 'b')
                    {
                        if ((digit == 'G' &&
                             (capacityString.indexOf("G") != -1 ||
                              capacityString.indexOf("g") != -1)) ||
                            (digit == 'g' && (capacityString.indexOf("g") != -1
                                || capacityString.indexOf("G") != -1)))
                        {
                            // Destroy 2nd G or B or g or b character
                            e.consume();
                            return;
                        }

                        if ((digit == 'B' &&
                             (capacityString.indexOf("B") != -1 ||
                             capacityString.indexOf("b") != -1)) ||
                            (digit == 'b' &&
                             (capacityString.indexOf("b") != -1 ||
                              capacityString.indexOf("B") != -1)))
                        {
                            // Destroy 2nd G or B or g or b character
                            e.consume();
                            return;
                        }

                        // digit was OK, but didn't repeat G B g b
                    }
                    else if (digit < '0' || digit > '9')
                    {
                        e.consume();
                        return;
                    }

                    // If there are already more than five characters, reject
                    // this keystroke and destroy the typed character
                    if (digit != KeyEvent.VK_BACK_SPACE &&
                        capacityString.length() > 5)
                    {
                        e.consume(); // Destroy the extra character
                        return;
                    }
                }
            }
        }
    }

    // Action listener class object definitions
    class ComboBoxActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            Utility.println("comboBox action listener");

            // Skips the events fired while initializeBoxComponents fills and selects items.
            if (!disableDocumentListener)
            {
                updateButtonState();
            }
        }
    }

    // Class for handling database update events
    private class DeviceDatabaseChangeHandler implements Runnable
    {
        public DeviceDatabaseChangeHandler()
        {
        }

        /**
         * Checks that each segment's path/target pair is still present and marked "Healthy". The
         * warning shows only if one is missing, but the dialog is closed with status false on
         * every update either way. Integer.parseInt throws if a segment id is not numeric.
         */
        public void run()
        {
            Utility.println("DeviceDatabaseChangeHandler() entered");

            // Get current database data
            ArrayList deviceList =
                databaseManager.deviceDatabase.getDeviceList();

            // See if the selected paths and target devices still exist in the
            // newly updated database
            SegmentDescriptor segment;
            DeviceDescriptor device;
            boolean same = false;
            // With an empty segmentList, same stays false and the warning is shown.
            for (int count = 0; count < segmentList.size(); count++)
            {
                same = false;
                segment = (SegmentDescriptor)segmentList.get(count);
                for (int index = 0; index < deviceList.size(); index++)
                {
                    device = (DeviceDescriptor)deviceList.get(index);
                    if ( (Integer.parseInt(segment.pathId) == device.pathId) &&
                         (Integer.parseInt(segment.targetId) ==
                          device.targetId) && (device.status.equals("Healthy")) )
                    {
                        // This selection still exists
                        same = true;
                        break;
                    }
                }

                // Break now if this device was deleted
                if (!same)
                {
                    break;
                }
            }

            // If one or more selection(s) has been deleted then tell the user
            if (!same)
            {
                JOptionPane.showMessageDialog(ConcatCapacityBox.this,
                    "One or more segments previously selected no longer exist." +
                    "\nPlease, make a new selection.", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            }

            parent.setReturnStatus(false);
            closeDialog();
        }
    }
}
