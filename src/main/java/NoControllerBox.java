import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal notice shown when no controllers are found. The constructor does not return until the
 * dialog is closed, because it ends by showing the modal dialog.
 */
public class NoControllerBox extends JDialog implements GlobalConstants
{
    StorageManagementUtility storageManagementUtility;


    public NoControllerBox(StorageManagementUtility storageManagementUtility)
    {
            // Initialize dialog
        super(storageManagementUtility, storageManagementUtility.companyName + " Controllers NOT Present", true);
        this.storageManagementUtility = storageManagementUtility;

            // Create the panels and add them to the dialog
        getContentPane().add(buildMessagePanel(), BorderLayout.NORTH);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

            // Size the dialog
        pack();

            // Position the window
        Dimension screen;
        screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers on screen using the packed size, so this must follow pack(). Example: a
        // 1024-pixel-wide screen and a 400-pixel dialog give x = 312.
        setLocation((screen.width - getBounds().width) / 2, (screen.height - getBounds().height) / 2);

            // Add listeners to the dialog
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Closing from the title bar ends the whole application. OK only disposes, leaving
                // the next step to the caller.
                System.exit(0);
            }
        } );

            // Make the window visible
        setResizable(false);
        setVisible(true);
    }


    private JPanel buildButtonPanel()
    {
        JButton okButton;
        JButton helpButton;
        ButtonPanel buttonPanel;

            // Create the button panel and the OK button
        buttonPanel = new ButtonPanel();
        okButton = new JButton("OK");
        okButton.setMnemonic('O');
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        buttonPanel.add(okButton);

            // Add in optional help button if there is help data
        if (storageManagementUtility.noControllerMessage != null)
        {
            helpButton = new JButton("Help");
            helpButton.setMnemonic('H');
            helpButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JOptionPane.showMessageDialog(null, storageManagementUtility.noControllerMessage, "Additional Information", JOptionPane.PLAIN_MESSAGE);
                }
            });
            buttonPanel.add(helpButton);
        }

            // Add a blank border.
            // Top, left, bottom, right
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return buttonPanel;
    }


    private JPanel buildMessagePanel()
    {
        JPanel panel;
        JPanel returnPanel;
        GridBagLayout layout;
        GridBagConstraints constraints;
        String msgLine1;
        String msgLine2;
        String msgLine3;
        String padding;
        int delta;

            // Construct the information display
        msgLine1 = storageManagementUtility.companyName + " RAID controllers are NOT detected in the system.  Please make";
        msgLine2 = "sure that all controllers are installed and configured correctly.  Press \"OK\" to exit";
        msgLine3 = "this application.";

            // Pad the first line with one leading space for each
            // character the company name is shorter than the reference name
        padding = "";
        // Each character the company name is shorter than the 13-character reference name adds one
        // leading space. A 10-character name gets 3 spaces. A longer name gets none.
        delta = "Example Corp.".length() - storageManagementUtility.companyName.length();
        while (delta-- > 0)
            padding += " ";
        msgLine1 = padding + msgLine1;

            // Create panel for the main window information
        panel = new JPanel();
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

            // Set everything up
        panel.setLayout(layout);
        Utility.addComponent(new JLabel(""), panel, layout, constraints, 0, 0, 0, 2, 12, 12, 0.0);
        Utility.addComponent(new JLabel(msgLine1), panel, layout, constraints, 0, 1, 0, 0, 12, 12, 0.0);
        Utility.addComponent(new JLabel(msgLine2), panel, layout, constraints, 0, 2, 0, 0, 12, 12, 0.0);
        Utility.addComponent(new JLabel(msgLine3), panel, layout, constraints, 0, 3, 0, 2, 12, 12, 0.0);
        // Only the last blank row takes extra vertical space, which keeps the message lines at the
        // top.
        constraints.weighty = 1.0;
        Utility.addComponent(new JLabel(""), panel, layout, constraints, 0, 4, 0, 2, 0, 0, 1.0);
        panel.setBorder(BorderFactory.createEtchedBorder());

            // Create a containing panel to make the panel smaller
        returnPanel = new JPanel();
        returnPanel.add(panel);
        returnPanel.setBorder(BorderFactory.createEmptyBorder(8,4,0,4));
        return returnPanel;
    }
}
