import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

/**
 * Dialog for choosing a new task priority from 1 to 10. On OK it sends a PrioritizeTask request
 * for the task in the descriptor.
 */
public class ModifyTaskBox extends KDialog implements GlobalConstants
{
    private JButton cancelButton;
    private String configurationStrings[] = {"Contiguous", "Concatenated", "Striped", "Mirrored", "Mirrored Striped", "Parity RAID"};
    private JButton okButton;
    private String priority;
    private JComboBox priorityComboBox;
    private String priorityStrings[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    private TaskDescriptor taskDescriptor;


    public ModifyTaskBox(DatabaseManager databaseManager, String title, TaskDescriptor taskDescriptor)
    {
            // Intialize dialog
        beginDialogInit(databaseManager, title, true);
        this.taskDescriptor = taskDescriptor;
        // Must run before buildPriorityPanel, because it creates priorityComboBox and that panel
        // adds and resizes it.
        initializeComponents();
        getContentPane().add(buildPriorityPanel(), BorderLayout.NORTH);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        completeDialogInit(true);
    }


    private JPanel buildButtonPanel()
    {
        JPanel buttonPanel;
        Insets insets;

            // Create the button panel and the dialog buttons
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        okButton.setMnemonic('O');
        cancelButton.setMnemonic('C');

            // Make all buttons the same width
        insets = cancelButton.getMargin();
        // Only the side margins change. Both buttons share these insets, so their text padding
        // matches.
        insets.left = 6;
        insets.right = 6;
        okButton.setMargin(insets);
        cancelButton.setMargin(insets);
        // Both buttons take Cancel's preferred size, which is measured after the margin change, so
        // OK and Cancel come out the same width.
        Dimension dimension = cancelButton.getPreferredSize();
        okButton.setPreferredSize(dimension);
        cancelButton.setPreferredSize(dimension);

            // Add listeners to the buttons
        okButton.addActionListener(new OkButtonActionListener());
        cancelButton.addActionListener(new CancelButtonActionListener());

            // Add the buttons to the panel,
            // and right-align all buttons
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        // This checks the system look and feel class name, not the one installed, so the 12-pixel
        // gutter and the wider border depend on the platform.
        if (!UIManager.getSystemLookAndFeelClassName().equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel"))
            buttonPanel.add(Box.createRigidArea(new Dimension(12, 0)));	// put in a fixed-width gutter
        buttonPanel.add(cancelButton);

            // The "OK" button stays disabled until the priority changes
        okButton.setEnabled(false);

            // Set the default button
        getRootPane().setDefaultButton(okButton);

            // Add a blank border.
        if (!UIManager.getSystemLookAndFeelClassName().equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel"))
        {
                // Top, left, bottom, right
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(7,12,12,14));
        }
        else
        {
                // Top, left, bottom, right
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(1,6,6,7));
        }

        return buttonPanel;
    }


    protected JPanel buildPriorityPanel()
    {
        JPanel panel;
        GridBagLayout layout;
        GridBagConstraints constraints;

            // Create panel for the information contained in the
            // Task Parameters sub-panel
        panel = new JPanel();
        layout = new GridBagLayout();
        panel.setLayout(layout);
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

            // Create a dummy combo box so its preferred size
            // can be used for the priority list
        JComboBox configurationComboBox = new JComboBox(configurationStrings);

        Utility.addComponent(new JLabel("Dynamic Priority: "), panel, layout, constraints, 0, 0, 0, 0, 8, 8, 0.0);
        Utility.addComponent(priorityComboBox, panel, layout, constraints, 1, 0, 0, GridBagConstraints.REMAINDER, 4, 8, 1.0);
        // The configuration box is never added to a panel. It only gives the priority list a wider
        // size than its short "1" to "10" items would produce.
        priorityComboBox.setPreferredSize(configurationComboBox.getPreferredSize());

            // Add a titled border and a blank border around the panel
        TitledBorder titled = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Task Parameters");
        titled.setTitlePosition(TitledBorder.DEFAULT_POSITION);
        panel.setBorder(new CompoundBorder(titled, BorderFactory.createEmptyBorder(0,6,8,8)));

            // Create a containing panel to make the panel smaller
        JPanel returnPanel = new JPanel();
        // Wrapping the panel in a plain FlowLayout panel keeps it at its preferred size instead of
        // stretching it across the North region.
        returnPanel.add(panel);
        returnPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        return returnPanel;
    }


    private void closeBox()
    {
        dispose();
    }


    protected void closeDialog()
    {
        Utility.println("closeDialog");
        dispose();
    }


    /**
     * Turns the descriptor's priority text into a list selection. "N/A" and "0" both select "1". A
     * value that fails to parse or lies outside 1 to 10 also falls back to "1".
     */
    private void initializeComponents()
    {
        int index;
        int taskIntPriority = 0;
        String priority = "1";

        // This writes "0" back into the shared descriptor. Later, choosing "1" differs from that
        // text and so counts as a change.
        if (taskDescriptor.priority.equals("N/A"))
            taskDescriptor.priority = "0";

        try
        {
            taskIntPriority = Integer.parseInt(taskDescriptor.priority);
            if (taskIntPriority == 0)
                taskIntPriority++;
            priority = Integer.toString(taskIntPriority);
        }
        catch(Exception e)
        {
            System.err.println("ModifyTaskBox: initializeComponents: string-to-int conversion\nDetails: " + e);
            priority = "1";
        }

            // Find the index number
        for (index=0; index < priorityStrings.length; index++)
        {
            // The loop stops at the first entry that matches. With no match, index ends at
            // priorityStrings.length.
            if (priority.equals(priorityStrings[index]))
                break;
        }
        if (index == priorityStrings.length)
            index = 0;

            // Initialize the priority list box
        priorityComboBox = new JComboBox(priorityStrings);
        // The selection is set before the listener is attached. Otherwise priorityComponentChanged
        // would run while okButton does not exist yet.
        priorityComboBox.setSelectedIndex(index);
        PriorityFieldActionListener priorityFieldActionListener = new PriorityFieldActionListener();
        priorityComboBox.addActionListener(priorityFieldActionListener);
    }


    /**
     * OK is enabled only when the selected text differs from the descriptor's priority text. The
     * comparison is on strings, not numbers.
     */
    private void priorityComponentChanged()
    {
        boolean boxValid;

            // Get the priority component
        priority = (String) priorityComboBox.getSelectedItem();

            // Check if all fields are valid
        boxValid = false;
        if (!priority.equals(taskDescriptor.priority))
            boxValid = true;

            // Enable or disable the OK button
        okButton.setEnabled(boxValid);
    }


    /**
     * Sends the currently selected priority for the task. The response handler reports only a
     * Fault that arrives as the first element of the reply.
     */
    private void sendPrioritizeTaskRequest()
    {
        String request;
        AbstractMessageHandler responseMessageHandler;

            // Construct the request
        request = "<si:Request><si:Type>PrioritizeTask</si:Type><si:Task>" + taskDescriptor.task + "</si:Task>" + "<si:Priority>" + priority + "</si:Priority>" + "</si:Request>";

            // Create the message handler
        responseMessageHandler = new AbstractMessageHandler()
        {
            public void handleMessage(Message message)
            {
                // The wait state is cleared before the reply is parsed, so it ends whether or not
                // the reply is a fault.
                ModifyTaskBox.this.databaseManager.storageManagementUtility.clearWait();
                XmlData xmlData = new XmlData(message.response);
                if (xmlData.getNextElement())
                {
                    if (xmlData.element.equals("Fault"))
                    {
                        FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
                        new ErrorMessageBox(ModifyTaskBox.this, "The Requested Operation Failed: " + faultDescriptor.reason, "Modify Task Error");
                    }
                }
            }
        };

            // Send the request
        databaseManager.storageManagementUtility.setWait();
        // setWait comes before sending, so a reply that clears the wait can never arrive ahead of
        // it.
        databaseManager.commManager.sendMessage("Execute", request, responseMessageHandler);
    }


    class CancelButtonActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            closeBox();
        }
    }


    class OkButtonActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // The dialog closes right after sending. Any failure is shown later by the response
            // handler, with this box as the owner.
            sendPrioritizeTaskRequest();
            closeBox();
        }
    }


    class PriorityFieldActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            priorityComponentChanged();
        }
    }
}
