/*
 * Shows the application's general options and event log settings in a modal dialog, loading every
 * control from the StorageManagementUtility fields as the panels are built. OK copies the controls
 * back into those fields, saves them through saveConfigurationPreferences and may reload the event
 * table from a newly named log file. Cancel closes without changing anything.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for the general options held by StorageManagementUtility. OK stores them in the
 * configuration preferences; the caller rebuilds the menus once the dialog has closed.
 */
public class ConfigurationBox extends KDialog
{
    private JCheckBox advancedRaidCheckBox = new JCheckBox("Advanced RAID");
    private JCheckBox deleteMemberCheckBox = new JCheckBox("Delete RAID Group Member");
    private JCheckBox legacySupportCheckBox = new JCheckBox("Legacy Support");
    private JCheckBox logFileGenCheckBox = new JCheckBox("Write Events To Log File");
    private JTextField logFilePathField = new JTextField(28);
    /**
     * The pop-up levels offered; the stored popUpLevel string is matched against these items when
     * the panel is built, and the selected string is stored back on OK.
     */
    private JComboBox popUpLevelComboBox = new JComboBox(new String[] {"Disabled", "Error", "Warning", "Informational"});
    private JTextField purgeFilePathField = new JTextField(28);
    private JCheckBox resourceInfoCheckBox = new JCheckBox("Resource Information");

    public ConfigurationBox ( DatabaseManager databaseManager, String title )
    {
        beginDialogInit(databaseManager, title, true);
        getContentPane().add(buildOptionsPanel(), BorderLayout.NORTH);
        getContentPane().add(buildEventLogPanel(), BorderLayout.CENTER);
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
                saveConfiguration();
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
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // Enter in either path field also fires OK, so it saves the configuration just as a click
        // does.
        getRootPane().setDefaultButton(okButton);
        return buttonPanel;
    }

    private JPanel buildEventLogPanel ()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        logFileGenCheckBox.setSelected(storageManagementUtility.logFileGen);
        logFilePathField.setText(storageManagementUtility.logFilePath);
        purgeFilePathField.setText(storageManagementUtility.purgeFilePath);
        // For this non-editable combo box, a stored level that is not one of the four items leaves
        // the selection as it was, so the first item, Disabled, is shown and would be saved on OK.
        popUpLevelComboBox.setSelectedItem(storageManagementUtility.popUpLevel);

        // With a null label nothing is placed in column 0 of row 0, so the check box sits in
        // column 1, lined up with the fields beneath it.
        addRow(panel, 0, null, logFileGenCheckBox);
        addRow(panel, 1, "Log File:", logFilePathField);
        addRow(panel, 2, "Purge File:", purgeFilePathField);
        addRow(panel, 3, "Pop-Up Level:", popUpLevelComboBox);
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Event Log"));
        return wrap(panel);
    }

    private JPanel buildOptionsPanel ()
    {
        // Zero rows and one column stack the four option check boxes vertically in the order they
        // are added.
        JPanel panel = new JPanel(new GridLayout(0, 1));
        legacySupportCheckBox.setSelected(storageManagementUtility.legacySupportOption);
        // Legacy support exists only when OEM.dat supplies its message.
        legacySupportCheckBox.setEnabled(storageManagementUtility.legacySupportMessage != null);
        deleteMemberCheckBox.setSelected(storageManagementUtility.deleteMemberOption);
        resourceInfoCheckBox.setSelected(storageManagementUtility.resourceInfoOption);
        advancedRaidCheckBox.setSelected(storageManagementUtility.advancedRaidOption);

        panel.add(legacySupportCheckBox);
        panel.add(deleteMemberCheckBox);
        panel.add(resourceInfoCheckBox);
        panel.add(advancedRaidCheckBox);
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Options"));
        return wrap(panel);
    }

    /**
     * Places an optional label in column 0 and the component in column 1 of the given row.
     */
    private void addRow ( JPanel panel, int row, String label, Component component )
    {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridy = row;
        if (label != null)
            panel.add(new JLabel(label), constraints);
        // Only the component column takes extra width and fills it, so the fields grow with the
        // dialog while the labels keep their size.
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(component, constraints);
    }

    /**
     * Copies the controls into StorageManagementUtility and saves them. With logging on, a new log
     * path that names an existing file reloads the event table from it. Otherwise the events
     * already shown are kept; they are not in the file yet.
     */
    private void saveConfiguration ()
    {
        StorageManagementUtility smu = storageManagementUtility;
        // Must be computed before the field is overwritten below; afterwards both sides would hold
        // the new text and the path would never count as changed.
        boolean pathChanged = !smu.logFilePath.equals(logFilePathField.getText());

        smu.legacySupportOption = legacySupportCheckBox.isSelected();
        smu.deleteMemberOption = deleteMemberCheckBox.isSelected();
        smu.resourceInfoOption = resourceInfoCheckBox.isSelected();
        smu.advancedRaidOption = advancedRaidCheckBox.isSelected();
        smu.logFileGen = logFileGenCheckBox.isSelected();
        smu.logFilePath = logFilePathField.getText();
        smu.purgeFilePath = purgeFilePathField.getText();
        smu.popUpLevel = (String) popUpLevelComboBox.getSelectedItem();
        smu.saveConfigurationPreferences();

        // Example: with logging on and the path changed from events1.txt to events2.txt, the table
        // reloads only if events2.txt already exists. An unchanged path, logging turned off or a
        // missing file leaves the shown events as they are.
        if (pathChanged && smu.logFileGen && new File(smu.logFilePath).exists())
            databaseManager.eventDatabase.reloadLogFile();
    }

    private JPanel wrap ( JPanel panel )
    {
        JPanel borderPanel = new JPanel(new BorderLayout());
        // The empty border gives each titled group a margin from the dialog's sides, with no gap
        // above, so the stacked groups sit close together.
        borderPanel.setBorder(BorderFactory.createEmptyBorder(8, 13, 0, 13));
        borderPanel.add(panel);
        return borderPanel;
    }
}
