/*
 * Deletes RAID groups, either a single group given by number without showing any dialog, or
 * several chosen from a RaidGroupTable in a dialog after a Yes in a confirmation box. Both paths
 * hand the work to a background thread, RemoveSingleThread or RemoveMultipleThread, which sets the
 * wait state and wait cursor and calls sendRequest(int) for each group. sendRequest(int) sends one
 * DeleteRaidGroup Execute request through commManager; its reply handler shows an ErrorMessageBox
 * on a Fault and then refreshes databaseManager. The multiple path opens a RemovePopUpBox before
 * its thread starts, and the thread closes it after the last request has been passed to
 * sendRequest.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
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

public class DeleteRaidGroupBox extends KDialog 
   {
   private RaidGroupTable raidGroupTable;
   String metadataFormat;
   /**
    * Started only by the single-group constructor; as a static nested class it reaches the dialog
    * through an explicit owner reference.
    */
   private RemoveSingleThread removeSingleThread;
   private RemoveMultipleThread removeMultipleThread;
   private RemovePopUpBox removePopUpBox;
   /**
    * Group number for the no-dialog path, read by RemoveSingleThread when it calls
    * sendRequest(int).
    */
   private int selectedRaidGroup;
   /**
    * Snapshot of the table selection taken on the event thread, read later by
    * RemoveMultipleThread, after the table may already be disposed.
    */
   private ArrayList selectedRaidGroups;

   // =============================================================================================
   // ==================
   // Deletes the given RAID group directly, without showing a dialog
   // ==================
   public DeleteRaidGroupBox(DatabaseManager dm, int selectedRaidGroup, String metadataFormat)
      {
      // This constructor skips beginDialogInit, so it assigns here the fields that
      // sendRequest(int) and RemoveSingleThread read; no table or buttons are built on this path.
      databaseManager = dm;
      this.metadataFormat = metadataFormat;
      this.selectedRaidGroup = selectedRaidGroup;
      storageManagementUtility = dm.storageManagementUtility;
      commManager = dm.commManager;
      removeSingleThread = new RemoveSingleThread(this);
      // The dialog is never packed or made visible on this path; the thread sends the request away
      // from the caller's thread.
      removeSingleThread.start();
      }
   // ==================
   // Shows a dialog for selecting the RAID groups to delete
   // ==================
   public DeleteRaidGroupBox(DatabaseManager dm, String title, String metadataFormat)
      {
      this.metadataFormat = metadataFormat;
      beginDialogInit(dm,title,true);
      getContentPane().add(buildRaidGroupTablePanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
      // Passing true keeps the dialog at its centered bounds, ignoring any remembered size and
      // position.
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
               // Let's ask again by popping up a confirmation box.
               int button = JOptionPane.showConfirmDialog(DeleteRaidGroupBox.this,"Are you sure you want to delete specified RAID Group(s)?","Delete RAID Group Verification",JOptionPane.YES_NO_OPTION);
               // The selection is read inside sendRequest, so it must run before closeDialog
               // disposes the table; closeDialog runs for every answer.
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
   protected JPanel buildRaidGroupTablePanel()
      {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      // Uses the inherited databaseManager and preferences, so both must already be set when the
      // dialog constructor calls this builder.
      raidGroupTable = new RaidGroupTable(databaseManager,preferences,12,metadataFormat);

      panel.add(new JLabel("Select RAID Groups(s):"));
      panel.add(Box.createRigidArea(new Dimension(0,3)));
      panel.add(raidGroupTable.getScrollPane());
      panel.setBorder(BorderFactory.createEmptyBorder(10,14,0,14));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected void closeDialog()
      {
      Utility.println("DeleteRaidGroup: closeDialog() entered");
      // Only the dialog constructor creates raidGroupTable, so this disposal belongs to that path.
      raidGroupTable.dispose();
      dispose();
      }
   // =============================================================================================
   // Sends a delete request for the given RAID group and refreshes the database on the response.
   // =============================================================================================
   public void sendRequest(int raidGroup)
      {
      String request = "<si:Request>" +
                         "<si:Type>DeleteRaidGroup</si:Type>" +
                         "<si:RaidGroupParams>" +
                            "<si:RaidGroup>" + raidGroup + "</si:RaidGroup>" +
                         "</si:RaidGroupParams>" +
                       "</si:Request>";
      Utility.println(request);
      AbstractMessageHandler amh = new AbstractMessageHandler()
         {
         // The Fault check comes first and the refresh follows unconditionally, so the database is
         // refreshed whether the deletion succeeded or failed.
         public void handleMessage(Message msg)
            {
            XmlData xml = new XmlData(msg.response);
            if ((xml.getNextElement()) && (xml.element.equals("Fault")))
               {
               FaultDescriptor fd = new FaultDescriptor(xml.elementValue);
               new ErrorMessageBox(
                  DeleteRaidGroupBox.this,
                  "The Requested Operation Failed: "+fd.reason,
                  "Delete RAID Group Error");
               }
            databaseManager.refresh();
            }
         };
      // Each call sends one request with its own handler, so deleting three groups produces three
      // separate replies, three possible error boxes and three refreshes.
      commManager.sendMessage("Execute",request,amh);
      }
   // =============================================================================================
   // =============================================================================================
   private void sendRequest()
      {
      // The selection is read here, on the event thread, before closeDialog disposes the table.
      selectedRaidGroups = raidGroupTable.getSelectedRaidGroups();
      // The pop-up is created before the thread starts, so closeRemovePopUpBox in the thread
      // always has an object to close.
      removePopUpBox = new RemovePopUpBox(databaseManager, getTitle());
      removeMultipleThread = new RemoveMultipleThread(this);
      removeMultipleThread.start();
      }
   // =============================================================================================
   // =============================================================================================
   // =============================================================================================
   private static class RemoveSingleThread extends Thread
      {
      private final DeleteRaidGroupBox owner;
      private RemoveSingleThread(DeleteRaidGroupBox owner)
         {
         this.owner = owner;
         }
      public void run()
         {
         // The wait state and wait cursor bracket the send and are reset once sendRequest(int)
         // returns.
         owner.storageManagementUtility.setWait();
         owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
         owner.sendRequest(owner.selectedRaidGroup);
         owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         owner.storageManagementUtility.clearWait();
         }
      }
   // =============================================================================================
   // =============================================================================================
   // =============================================================================================
   private static class RemoveMultipleThread extends Thread
      {
      private final DeleteRaidGroupBox owner;
      private RemoveMultipleThread(DeleteRaidGroupBox owner)
         {
         this.owner = owner;
         }
      public void run()
         {
         owner.storageManagementUtility.setWait();
         owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
         ArrayList raidGroups = owner.selectedRaidGroups;
         // Requests go out in selection order, one per group; an empty selection sends nothing but
         // still opens and closes the pop-up and sets and clears the wait.
         for (int i = 0; i < raidGroups.size(); i++)
            {
            RaidGroupDescriptor rgd =(RaidGroupDescriptor)raidGroups.get(i);
            owner.sendRequest(rgd.raidGroup);
            }
         // Closed after the loop, once every selected group has been handed to sendRequest(int).
         owner.removePopUpBox.closeRemovePopUpBox();
         owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         owner.storageManagementUtility.clearWait();
         }
      }
   // =============================================================================================
   }
