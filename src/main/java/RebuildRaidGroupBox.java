/*
 * Lets the user pick one Reduced RAID group of the given metadata format and one Available
 * segment, then sends a RebuildRaidGroup request for that pair. A 500 ms timer calls updateState,
 * which reads the group selection, refills the segment table for a changed group, and enables
 * Rebuild only when both picks exist. A device database listener filters the segment table again
 * after each device update. sendRequest checks the segment capacity and sends the request with a
 * handler that refreshes the database and reports a fault. It then closes the dialog at once.
 * closeDialog stops the timer and releases the listener and both tables.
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
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

/**
 * Modal dialog for choosing a Reduced RAID group of one metadata format and an Available segment,
 * and sending one RebuildRaidGroup request onto that segment.
 */
public class RebuildRaidGroupBox extends KDialog
   {
   private RaidGroupTable raidGroupTable;
   private SegmentTable segmentTable;
   private JButton rebuildButton;
   /**
    * Kept so closeDialog can remove the same instance that was registered.
    */
   private Runnable deviceUpdateListener;
   /**
    * Must be stopped in closeDialog, because a Swing timer keeps firing until stopped.
    */
   private Timer pickDetectTimer;
   String metadataFormat;
   /**
    * The group whose rebuild candidates the segment table shows, or -1 for none.
    */
   private int selectedRaidGroup = -1;

   // =============================================================================================
   // =============================================================================================
   public RebuildRaidGroupBox(DatabaseManager dm, String title, String metadataFormat)
      {
      // Set before buildTablePanel runs, because that method passes it to both tables.
      this.metadataFormat = metadataFormat;
      beginDialogInit(dm,title,true);
      getContentPane().add(buildTablePanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

      // SegmentTable's own listener reloads the unfiltered list on every device update. This one
      // is registered after it, so it runs last and filters the list for the chosen group again.
      deviceUpdateListener = new Runnable()
         {
         public void run()
            {
            updateSegmentTable();
            }
         };
      databaseManager.deviceDatabase.addUpdateListener(deviceUpdateListener);
      // No group is chosen yet, so this clears the segment table, and updateState then leaves
      // Rebuild disabled.
      updateSegmentTable();
      updateState();

      // The tables have no selection callback, so the selection is polled every 500 ms on the
      // event thread.
      pickDetectTimer = new Timer(500, new ActionListener()
         {
         public void actionPerformed(ActionEvent e)
            {
            updateState();
            }
         });
      // Started before completeDialogInit so polling is already running while the dialog is shown.
      pickDetectTimer.start();
      completeDialogInit(true);
      }
   // =============================================================================================
   // =============================================================================================
   private JPanel buildButtonPanel()
      {
      ButtonPanel panel = new ButtonPanel();

      rebuildButton = new JButton("Rebuild");
      JButton cancelButton = new JButton("Cancel");

      rebuildButton.setMnemonic(KeyEvent.VK_R);
      cancelButton.setMnemonic(KeyEvent.VK_C);

      rebuildButton.addActionListener(
         new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               sendRequest();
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
      panel.add(rebuildButton);
      panel.add(cancelButton);
      panel.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected JPanel buildTablePanel()
      {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      // The filter lists only groups with status Reduced, and the selection is limited to one row.
      raidGroupTable = new RaidGroupTable(databaseManager,preferences,6,"Reduced",ListSelectionModel.SINGLE_SELECTION);
      // The format filter is set after construction, so the table's listener is run by hand to
      // reload the rows with the filter applied.
      raidGroupTable.metadataFormat = metadataFormat;
      raidGroupTable.raidGroupDatabaseUpdateListener.run();
      // With "Old" the segment table lists the PLBN-0 segments of target-0 devices.
      segmentTable = new SegmentTable(databaseManager,null,"Path ID,Target ID,Capacity,Starting LBN",new String[] {"Available"},6,metadataFormat);
      // A single selection lets sendRequest take the first selected segment as the one to use.
      segmentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      panel.add(new JLabel("Select RAID Group:"));
      panel.add(Box.createRigidArea(new Dimension(0,3)));
      panel.add(raidGroupTable.getScrollPane());
      panel.add(Box.createRigidArea(new Dimension(0,10)));
      panel.add(new JLabel("Select Segment:"));
      panel.add(Box.createRigidArea(new Dimension(0,3)));
      panel.add(segmentTable.getScrollPane());
      panel.setBorder(BorderFactory.createEmptyBorder(10,14,0,14));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected void closeDialog()
      {
      // The timer is stopped first so no poll runs on tables that are being disposed.
      pickDetectTimer.stop();
      databaseManager.deviceDatabase.removeUpdateListener(deviceUpdateListener);
      raidGroupTable.dispose();
      segmentTable.dispose();
      dispose();
      }
   // =============================================================================================
   // Shows the segments the selected group can be rebuilt onto, or none without a group.
   // =============================================================================================
   private void updateSegmentTable()
      {
      // selectedRaidGroup is -1 when no group is selected.
      if (selectedRaidGroup == -1)
         segmentTable.segmentTableClearUpdate();
      else
         segmentTable.segmentTableSpareUpdate(selectedRaidGroup);
      }
   // =============================================================================================
   // Follows the group selection into the segment table, and enables Rebuild only while a group
   // and a segment are both selected.
   // =============================================================================================
   private void updateState()
      {
      // In single selection mode the list has zero or one entry, and an empty list maps to -1.
      ArrayList raidGroups = raidGroupTable.getSelectedRaidGroups();
      int raidGroup = -1;
      if (raidGroups.size() > 0)
         raidGroup = ((RaidGroupDescriptor)raidGroups.get(0)).raidGroup;
      // The table is refilled only when the group changes, so the poll does not reload the segment
      // table every 500 ms.
      if (raidGroup != selectedRaidGroup)
         {
         selectedRaidGroup = raidGroup;
         updateSegmentTable();
         }
      // For example, with group 3 chosen but no segment row selected, Rebuild stays disabled until
      // the next poll after a segment is picked.
      rebuildButton.setEnabled((selectedRaidGroup != -1) && (segmentTable.getSelectedRow() != -1));
      }
   // =============================================================================================
   // =============================================================================================
   private void sendRequest()
      {
      final String title = getTitle();
      // Rebuild is enabled only while a segment row was selected at the last poll.
      SegmentDescriptor sd = (SegmentDescriptor)segmentTable.getSelectedSegments().get(0);
      // The new member must hold as much as each existing member of the group.
      if (Long.parseLong(sd.capacityInBlocks) < databaseManager.raidGroupDatabase.getRaidGroupMemberCapacity(selectedRaidGroup))
         {
         JOptionPane.showMessageDialog(this, "The selected segment is smaller than a member of RAID Group " +
            selectedRaidGroup + ".", title, JOptionPane.WARNING_MESSAGE);
         return;
         }
      // StartingPlbn is sent as the text the controller reported for the segment, and the group is
      // sent as its number.
      String request = "<si:Request>" +
                       "<si:Type>RebuildRaidGroup</si:Type>" +
                       "<si:RaidGroupParams>" +
                       "<si:RaidGroup>" + selectedRaidGroup + "</si:RaidGroup>" +
                       "<si:Device>" + sd.device + "</si:Device>" +
                       "<si:StartingPlbn>" + sd.startingPlbn + "</si:StartingPlbn>" +
                       "</si:RaidGroupParams>" +
                       "</si:Request>";
      Utility.println(request);
      AbstractMessageHandler amh = new AbstractMessageHandler()
         {
         public void handleMessage(Message msg)
            {
            // The handler runs when the reply arrives, after this dialog has closed. It refreshes
            // the databases whether or not the request failed.
            databaseManager.refresh();
            // Clears the wait state set just before sending.
            storageManagementUtility.clearWait();
            XmlData xml = new XmlData(msg.response);
            // Only a reply whose first element is Fault is reported, and any other reply is
            // treated as success without a message.
            if ((xml.getNextElement()) && (xml.element.equals("Fault")))
               {
               FaultDescriptor fd = new FaultDescriptor(xml.elementValue);
               new ErrorMessageBox(
                  RebuildRaidGroupBox.this,
                  "The Requested Operation Failed: "+fd.reason,
                  title + " Error");
               }
            }
         };
      // The wait state is set before sending so the handler's clearWait always follows it.
      storageManagementUtility.setWait();
      commManager.sendMessage("Execute",request,amh);
      // Closes without waiting for the reply. The outcome is shown only through the handler.
      closeDialog();
      }
   // =============================================================================================
   }
