/*
 * Lets the user pick Offline RAID groups whose validation state is Minimum and asks the controller
 * to bring each one online. The table of candidates is built with the metadata format passed in.
 * The Bring Online button asks for confirmation, and sendRequest then sends one Execute request
 * per selected group, each with its own reply handler. Each send raises the wait state; its
 * handler clears it, refreshes the databases, and either reports the fault or opens the scan
 * pop-up. Both buttons close through closeDialog, which disposes the table with the dialog.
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
import javax.swing.SwingUtilities;

/**
 * Modal dialog for choosing Offline RAID groups whose validation state is Minimum and sending one
 * BringRaidGroupOnline request for each selected group.
 */
public class BringRaidGroupOnlineBox extends KDialog
   {
   private RaidGroupTable raidGroupTable;
   String metadataFormat;

   // =============================================================================================
   // =============================================================================================
   public BringRaidGroupOnlineBox(DatabaseManager dm, String title, String metadataFormat)
      {
      // Assigned before the dialog is built because buildRaidGroupTablePanel reads it while the
      // content pane is filled.
      this.metadataFormat = metadataFormat;
      beginDialogInit(dm,title,true);
      getContentPane().add(buildRaidGroupTablePanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
      completeDialogInit(true);
      }
   // =============================================================================================
   // =============================================================================================
   private JPanel buildButtonPanel()
      {
      ButtonPanel panel = new ButtonPanel();

      JButton onlineButton = new JButton("Bring Online");
      JButton cancelButton = new JButton("Cancel");

      onlineButton.setMnemonic(KeyEvent.VK_B);
      cancelButton.setMnemonic(KeyEvent.VK_C);

      onlineButton.addActionListener(
         new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               // Let's ask again by popping up a confirmation box.
               int button = JOptionPane.showConfirmDialog(BringRaidGroupOnlineBox.this,"Are you sure you want to bring specified RAID Group(s) online?",
                                                          getTitle() + " Verification",
                                                          JOptionPane.YES_NO_OPTION);
               // The dialog closes whether or not the user confirmed; replies to any requests sent
               // arrive later on the message thread.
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
      panel.add(onlineButton);
      panel.add(cancelButton);
      panel.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected JPanel buildRaidGroupTablePanel()
      {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      // Lists only the redundant Offline groups of this format whose validation state is Minimum.
      raidGroupTable = new RaidGroupTable(databaseManager,preferences,12,"Minimum",metadataFormat);

      panel.add(new JLabel("Select RAID Group(s):"));
      panel.add(Box.createRigidArea(new Dimension(0,3)));
      panel.add(raidGroupTable.getScrollPane());
      panel.setBorder(BorderFactory.createEmptyBorder(10,14,0,14));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected void closeDialog()
      {
      // The table is disposed before the window, so closing by either button releases it.
      raidGroupTable.dispose();
      dispose();
      }
   // =============================================================================================
   // =============================================================================================
   private void sendRequest()
      {
      // Captured once so that each reply handler can title its error box or scan pop-up after this
      // dialog has been closed.
      final String title = getTitle();
      // With nothing selected the loop sends no request and the wait state is never raised.
      ArrayList raidGroups = raidGroupTable.getSelectedRaidGroups();
      for (int i = 0; i < raidGroups.size(); i++)
         {
         RaidGroupDescriptor rgd = (RaidGroupDescriptor)raidGroups.get(i);
         String request = "<si:Request>" +
                          "<si:Type>BringRaidGroupOnline</si:Type>" +
                          "<si:RaidGroupParams>" +
                          "<si:RaidGroup>" + rgd.raidGroup + "</si:RaidGroup>" +
                          "</si:RaidGroupParams>" +
                          "</si:Request>";
         Utility.println(request);
         AbstractMessageHandler amh = new AbstractMessageHandler()
            {
            public void handleMessage(Message msg)
               {
               // The databases are refreshed on fault and success alike, before the reply is
               // examined.
               databaseManager.refresh();
               storageManagementUtility.clearWait();
               XmlData xml = new XmlData(msg.response);
               // Only the first element of the reply is examined; any reply whose first element is
               // not Fault, including one with no elements at all, is treated as success.
               if ((xml.getNextElement()) && (xml.element.equals("Fault")))
                  {
                  FaultDescriptor fd = new FaultDescriptor(xml.elementValue);
                  new ErrorMessageBox(
                     BringRaidGroupOnlineBox.this,
                     "The Requested Operation Failed: "+fd.reason,
                     title + " Error");
                  }
               else
                  {
                  // The group's volume is visible again, so it is registered with the OS. The
                  // pop-up runs the scan and closes itself.
                  SwingUtilities.invokeLater(new Runnable()
                     {
                     public void run()
                        {
                        new ScanPopUpBox(databaseManager, title);
                        }
                     });
                  }
               }
            };
         // Raised once per request, so selecting three groups raises it three times and each of
         // the three handlers clears it once.
         storageManagementUtility.setWait();
         commManager.sendMessage("Execute",request,amh);
         }
      }
   // =============================================================================================
   }
