/*
 * Collects a RAID group label and two on/off options in a modal dialog, without sending anything
 * to the controller. The constructor builds the parameters panel, which prefills the label from
 * the RAID group database, and then the button panel. OK runs acceptLabel, which checks the
 * trimmed text against the database and only then stores it and sets the valid flag. Cancel closes
 * with the flag still false. The caller should check raidGroupLabelIsValid before using
 * getRaidGroupLabel, while the two option getters report the check boxes whichever button closed
 * the dialog.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*******************************************************************************
 *
 * This modal dialog asks for the label and the write check pointing and
 * return dirty data options of a RAID group. It sends no request; the caller
 * reads the entered values once the constructor returns.
 *******************************************************************************/
public class RaidGroupLabelBox extends KDialog
{
    /**
     * Created in buildParametersPanel and read by the getters after the dialog has closed.
     */
    private JCheckBox checkPointingCheckBox;
    private JCheckBox dirtyDataCheckBox;
    private JTextField labelTextField;
    /**
     * Both stay at these starting values unless acceptLabel passes both checks, so Cancel returns
     * an empty label and false.
     */
    private String raidGroupLabel = "";
    private boolean raidGroupLabelValid = false;
    /**
     * Labels only need to differ from those of the used New-format groups.
     */
    private String[] raidGroupStatuses = { "Online", "Reduced", "Offline" };

    /***************************************************************************
     *
     * Constructor. Returns only after the dialog has closed.
     *
     * @param databaseManager
     *            reference to the database manager
     * @param title
     *            fully qualified dialog title
     * @param raidGroup
     *            the RAID group the default label is generated for
     ***************************************************************************/
    public RaidGroupLabelBox ( DatabaseManager databaseManager, String title, int raidGroup )
    {
        // The panels are added between beginDialogInit and completeDialogInit, so they are in
        // place before the dialog is completed.
        beginDialogInit(databaseManager, title, true);
        getContentPane().add(buildParametersPanel(raidGroup), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        completeDialogInit(true);
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okButton.setMnemonic(KeyEvent.VK_O);
        cancelButton.setMnemonic(KeyEvent.VK_C);

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                // The dialog may stay open here if the label is refused.
                acceptLabel();
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                closeDialog();
            }
        });
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // Enter in the text field presses OK, so it goes through the same checks.
        getRootPane().setDefaultButton(okButton);
        return buttonPanel;
    }

    protected JPanel buildParametersPanel ( int raidGroup )
    {
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

        // The default label is generated from this group number and raidGroupStatuses. The 20 sets
        // the visible column width, not a length limit.
        labelTextField = new JTextField(databaseManager.raidGroupDatabase.
            generateRaidGroupLabel(raidGroupStatuses, raidGroup), 20);
        checkPointingCheckBox = new JCheckBox("Write Check Pointing", true);
        dirtyDataCheckBox = new JCheckBox("Return Dirty Data", false);

        Utility.addComponent(new JLabel("RAID Group Label:"), panel, layout,
            constraints, 0, 0, 0, 9, 8, 10, 0);
        Utility.addComponent(labelTextField, panel, layout,
            constraints, 1, 0, 0, 9, 8, 10, 1);
        Utility.addComponent(checkPointingCheckBox, panel, layout,
            constraints, 1, 1, 0, 9, 8, 10, 1);
        Utility.addComponent(dirtyDataCheckBox, panel, layout,
            constraints, 1, 2, 0, 9, 8, 10, 1);

        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(10, 13, 0, 13),
            BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Parameters")));
        return panel;
    }

    /**
     * Closes the dialog with a valid label, or reports why the label is refused and keeps the
     * dialog open.
     */
    private void acceptLabel ()
    {
        // Trimming makes a label of blanks count as empty and keeps surrounding spaces out of the
        // stored label and the duplicate check.
        String label = labelTextField.getText().trim();

        if ( label.length() == 0 )
        {
            new ErrorMessageBox(this, "Please enter a RAID Group label.", "RAID Group Label Error");
            return;
        }
        if ( databaseManager.raidGroupDatabase.raidGroupLabelExists(raidGroupStatuses, label) )
        {
            new ErrorMessageBox(this, "The label \"" + label + "\" is already used by another RAID Group.",
                "RAID Group Label Error");
            return;
        }
        // The flag is set only on this path, after both checks, which is how the caller tells an
        // accepted label from Cancel.
        raidGroupLabel = label;
        raidGroupLabelValid = true;
        closeDialog();
    }

    public boolean raidGroupLabelIsValid ()
    {
        return raidGroupLabelValid;
    }

    public String getRaidGroupLabel ()
    {
        return raidGroupLabel;
    }

    public String getCheckPointing ()
    {
        // Returned as the text Enabled or Disabled rather than a boolean. For example, the default
        // checked box gives Enabled.
        return checkPointingCheckBox.isSelected() ? "Enabled" : "Disabled";
    }

    public String getDirtyData ()
    {
        return dirtyDataCheckBox.isSelected() ? "Enabled" : "Disabled";
    }
}
