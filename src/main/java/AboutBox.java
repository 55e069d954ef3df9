/*
 * Builds a modal About dialog with the application name and company name stacked in the centre and
 * one OK button below; both names come from the shared StorageManagementUtility, which also
 * supplies the title.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal Help → About dialog showing the application and company names read from OEM.dat (or
 * their defaults).
 */
public class AboutBox extends KDialog
{
    public AboutBox ( DatabaseManager databaseManager )
    {
        beginDialogInit(databaseManager, "About " + databaseManager.storageManagementUtility.applicationName, true);
        getContentPane().add(buildInformationPanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        completeDialogInit(true);
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();
        JButton okButton = new JButton("OK");
        okButton.setMnemonic(KeyEvent.VK_O);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                closeDialog();
            }
        });
        buttonPanel.add(okButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // Making OK the default button lets Enter close the dialog, as well as the mnemonic or a
        // click.
        getRootPane().setDefaultButton(okButton);
        return buttonPanel;
    }

    private JPanel buildInformationPanel ()
    {
        // Zero rows and one column give one row per label added, with 6 pixels between the two
        // names.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 6));
        panel.add(new JLabel(storageManagementUtility.applicationName, JLabel.CENTER));
        panel.add(new JLabel(storageManagementUtility.companyName, JLabel.CENTER));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 24, 10, 24));
        return panel;
    }
}
