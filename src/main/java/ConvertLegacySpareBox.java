/*
 * Lets the user pick legacy spares from a table and, after a warning confirmation, sends one
 * ConvertLegacySpare Execute request per selected spare. Each spare is named in its request by its
 * device and starting PLBN. Each send raises the wait state; its reply handler clears it,
 * refreshes the databases, and shows an error box only when the reply's first element is Fault. A
 * successful reply shows nothing further.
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
 * This class creates a dialog box that displays the "Convert Legacy Spare"
 * command functionality. Each selected legacy spare becomes a global spare.
 *******************************************************************************/
public class ConvertLegacySpareBox extends KDialog
{
    /**
     * Created with the "Old" selector in buildSpareTablePanel and disposed in closeDialog along
     * with the dialog.
     */
    private SpareTable spareTable;

    private final String warningText = "Converting Legacy (Bootable) Spare(s) now may prevent you from booting at a later time.\n"
        + "A converted spare can no longer rebuild a Legacy (Bootable) RAID Group, where the "
        + "Operating System is stored.\nAre you sure you "
        + "want to convert the specified Legacy Spare(s)?";

    /***************************************************************************
     *
     * Constructor.
     *
     * @param databaseManager
     *            reference to the database manager
     * @param title
     *            fully qualified dialog title
     ***************************************************************************/
    public ConvertLegacySpareBox ( DatabaseManager databaseManager, String title )
    {
        beginDialogInit(databaseManager, title, true);
        getContentPane().add(buildSpareTablePanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        completeDialogInit(true);
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();

        JButton convertButton = new JButton("Convert");
        JButton cancelButton = new JButton("Cancel");
        convertButton.setMnemonic(KeyEvent.VK_O);
        cancelButton.setMnemonic(KeyEvent.VK_C);

        convertButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                // Shown modal over this dialog. The request is sent only on Yes; No, or closing
                // the confirmation, still closes this dialog.
                int answer = JOptionPane.showConfirmDialog(ConvertLegacySpareBox.this, warningText,
                    "Convert Legacy Spare Verification", JOptionPane.YES_NO_OPTION);
                if ( answer == JOptionPane.YES_OPTION ) sendRequest();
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
        return buttonPanel;
    }

    protected JPanel buildSpareTablePanel ()
    {
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout ( new BoxLayout(tablePanel, BoxLayout.Y_AXIS) );
        spareTable = new SpareTable(databaseManager, preferences, 12, "Old");
        tablePanel.add(new JLabel ( "Select Legacy Spare(s):"));
        tablePanel.add(Box.createRigidArea(new Dimension(0, 3)));
        tablePanel.add(spareTable.getScrollPane());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
        return tablePanel;
    }

    protected void closeDialog()
    {
        Utility.println("closeDialog");
        // The table is disposed before the window, so either button's close path releases it.
        spareTable.dispose();
        dispose();
    }

    /***************************************************************************
     *
     * Sends one convert legacy spare message for each selected spare.
     ***************************************************************************/
    private void sendRequest ()
    {
        // An empty selection sends nothing and never raises the wait state.
        ArrayList spareList = spareTable.getSelectedSpares();
        for ( int count = 0 ; count < spareList.size() ; count++ )
        {
            SpareDescriptor spareDescriptor = (SpareDescriptor) spareList.get(count);
            String request = "<si:Request><si:Type>ConvertLegacySpare</si:Type>"
                + "<si:SpareParams><si:Device>" + spareDescriptor.device + "</si:Device>"
                + "<si:StartingPlbn>" + spareDescriptor.startingPlbn + "</si:StartingPlbn>"
                + "</si:SpareParams>"
                + "</si:Request>";
            Utility.println ( request );
            AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
            {
                public void handleMessage ( Message message )
                {
                    // The refresh runs on fault and success alike, so the spare list reflects the
                    // controller's state after each reply.
                    databaseManager.refresh();
                    storageManagementUtility.clearWait();
                    XmlData xmlData = new XmlData ( message.response );
                    // Only the first element is checked; a reply with no elements, or with a
                    // different first element, is taken as done.
                    if ( xmlData.getNextElement() && xmlData.element.equals("Fault") )
                    {
                        // The fault text is parsed into a FaultDescriptor, and only its reason
                        // appears in the error box.
                        FaultDescriptor faultDescriptor = new FaultDescriptor ( xmlData.elementValue );
                        new ErrorMessageBox (
                            ConvertLegacySpareBox.this,
                            "The Requested Operation Failed: " + faultDescriptor.reason,
                            "Convert Legacy Spare Error");
                    }
                }
            };
            // One wait per request: converting two spares raises it twice, and each of the two
            // replies clears it once.
            storageManagementUtility.setWait();
            commManager.sendMessage ( "Execute", request, responseMessageHandler );
        }
    }
}
