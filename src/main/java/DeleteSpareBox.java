/*
 * Builds a dialog that lists spares of the given metadata format in a SpareTable and, after a
 * yes/no confirmation, sends one DeleteSpare request per selected spare. Each spare is identified
 * by its device and starting PLBN. Delete and Cancel both end in closeDialog, which disposes the
 * table and then the dialog. Each request's handler refreshes the databases, clears the wait set
 * before that send and shows an error box for a Fault response.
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

/**
 * Modal dialog for choosing spares and sending one DeleteSpare request for each selected spare.
 * "New" lists Global and Dedicated spares; "Old" lists Legacy spares.
 */
public class DeleteSpareBox extends KDialog 
   {
   private SpareTable spareTable;
   String metadataFormat;

   // =============================================================================================
   // =============================================================================================
   public DeleteSpareBox(DatabaseManager dm, String title, String metadataFormat)
      {
      // Assigned before the panels are built, since buildSpareTablePanel passes it to SpareTable.
      this.metadataFormat = metadataFormat;
      beginDialogInit(dm,title,true);
      getContentPane().add(buildSpareTablePanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
      completeDialogInit(true);
      }
   // =============================================================================================
   // =============================================================================================
   private JPanel buildButtonPanel()
      {
      ButtonPanel panel = new ButtonPanel();

      JButton deleteButton = new JButton("Delete");
      JButton cancelButton = new JButton("Cancel");

      deleteButton.setMnemonic(KeyEvent.VK_D);
      cancelButton.setMnemonic(KeyEvent.VK_C);

      deleteButton.addActionListener(
         new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               // Only the Yes answer returns YES_OPTION; No, or closing the confirmation, sends
               // nothing.
               int button = JOptionPane.showConfirmDialog(DeleteSpareBox.this,"Are you sure you want to delete specified Spare(s)?",
                                                          getTitle() + " Verification",
                                                          JOptionPane.YES_NO_OPTION);
               // Requests are sent while the table selection is still readable; the dialog
               // closes either way.
               if (button == JOptionPane.YES_OPTION) sendRequest();
               closeDialog();
               }
            }
         );
      cancelButton.addActionListener(
         new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               closeDialog();
               }
            }
         );
      panel.add(deleteButton);
      panel.add(cancelButton);
      panel.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected JPanel buildSpareTablePanel()
      {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      // SpareTable reads and writes its column preferences, so it needs this dialog's node.
      spareTable = new SpareTable(databaseManager,preferences,6,metadataFormat);

      panel.add(new JLabel("Select Spare(s):"));
      panel.add(Box.createRigidArea(new Dimension(0,3)));
      panel.add(spareTable.getScrollPane());
      panel.setBorder(BorderFactory.createEmptyBorder(10,14,0,14));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected void closeDialog()
      {
      spareTable.dispose();
      dispose();
      }
   // =============================================================================================
   // =============================================================================================
   private void sendRequest()
      {
      // Each selected spare gets its own request and its own wait.
      ArrayList spares = spareTable.getSelectedSpares();
      // With three spares selected, three requests go out, setWait is called three times and each
      // handler calls clearWait once. An empty selection sends nothing.
      for (int i = 0; i < spares.size(); i++)
         {
         SpareDescriptor sd = (SpareDescriptor)spares.get(i);
         // Device and starting PLBN alone identify the spare; no type or capacity is sent.
         String request = "<si:Request>" +
                          "<si:Type>DeleteSpare</si:Type>" +
                          "<si:SpareParams>" +
                          "<si:Device>" + sd.device + "</si:Device>" +
                          "<si:StartingPlbn>" + sd.startingPlbn + "</si:StartingPlbn>" +
                          "</si:SpareParams>" +
                          "</si:Request>";
         Utility.println(request);
         AbstractMessageHandler amh = new AbstractMessageHandler()
            {
            public void handleMessage(Message msg)
               {
               // Each response refreshes the databases on its own, so the spare list is reloaded
               // once per deleted spare.
               databaseManager.refresh();
               storageManagementUtility.clearWait();
               XmlData xml = new XmlData(msg.response);
               // Only a Fault as the first element is reported; a successful delete shows nothing.
               if ((xml.getNextElement()) && (xml.element.equals("Fault")))
                  {
                  FaultDescriptor fd = new FaultDescriptor(xml.elementValue);
                  new ErrorMessageBox(
                     DeleteSpareBox.this,
                     "The Requested Operation Failed: "+fd.reason,
                     getTitle() + " Error");
                  }
               }
            };
         storageManagementUtility.setWait();
         commManager.sendMessage("Execute",request,amh);
         }
      }
   // =============================================================================================
   }
