/*
 * Builds a modal dialog where the user picks an unused RAID group number, a label, a configuration
 * and a set of Available segments, then sends one CreateRaidGroup request in the New metadata
 * format. The constructor builds three panels and then registers a device-update listener that
 * re-runs the table's create filter. closeDialog removes that listener and disposes the table.
 * sendRequest checks the member count against minimumMembers and the controller's maximum, and
 * gets one capacity per member, from ConcatCapacityBox for Concatenated and from the smallest
 * selected segment otherwise. It then builds the XML request, sends it and closes the dialog at
 * once, leaving the response handler to refresh the databases, clear the wait and show a fault or
 * start a scan pop-up.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Modal dialog for creating a New-format RAID group from the selected Available segments and
 * sending one CreateRaidGroup request.
 */
public class CreateRaidGroupBox extends KDialog
   {
   /**
    * Offered in this order and sent verbatim as the Configuration element. sendRequest looks up
    * minimumMembers by position in this array, so the two arrays must stay aligned: "Striped" sits
    * at index 2, which gives a minimum of 2.
    */
   private static final String[] configurations = {"Contiguous", "Concatenated", "Striped", "Mirrored", "Mirrored Striped", "Parity RAID"};
   /**
    * Fewest segments each configuration takes, in the order of configurations.
    */
   private static final int[] minimumMembers = {1, 1, 2, 2, 4, 3};
   private JComboBox raidGroupComboBox;
   private JTextField labelTextField;
   private JComboBox configurationComboBox;
   private SegmentTable segmentTable;
   /**
    * Kept in a field so closeDialog can remove the same instance it added.
    */
   private Runnable deviceUpdateListener;

   // =============================================================================================
   // =============================================================================================
   public CreateRaidGroupBox(DatabaseManager dm, String title)
      {
      // The build methods below read databaseManager, which this constructor does not assign
      // itself, so this call comes before them.
      beginDialogInit(dm,title,true);
      getContentPane().add(buildParametersPanel(), BorderLayout.NORTH);
      getContentPane().add(buildSegmentTablePanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

      // SegmentTable's own listener reloads the unfiltered list on every device update. This one
      // is registered after it, so it runs last and drops the devices at their limits again.
      deviceUpdateListener = new Runnable()
         {
         public void run()
            {
            segmentTable.segmentTableCreateUpdate();
            }
         };
      // Registered only on the device database, so group changes alone do not re-filter the table.
      databaseManager.deviceDatabase.addUpdateListener(deviceUpdateListener);
      completeDialogInit(true);
      }
   // =============================================================================================
   // =============================================================================================
   private JPanel buildButtonPanel()
      {
      ButtonPanel panel = new ButtonPanel();

      JButton createButton = new JButton("Create");
      JButton cancelButton = new JButton("Cancel");

      createButton.setMnemonic(KeyEvent.VK_E);
      cancelButton.setMnemonic(KeyEvent.VK_C);

      createButton.addActionListener(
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
      panel.add(createButton);
      panel.add(cancelButton);
      panel.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   private JPanel buildParametersPanel()
      {
      // Each number is a string that is put into the request as selected.
      String[] raidGroupNumbers = databaseManager.raidGroupDatabase.getAvailableRaidGroupNumbers();
      raidGroupComboBox = new JComboBox(raidGroupNumbers);
      // The default label belongs to the first number offered, unless a used group already has it.
      labelTextField = new JTextField(databaseManager.raidGroupDatabase.generateRaidGroupLabel(
         new String[] {"Online","Reduced","Offline"}, raidGroupNumbers), 16);
      // Only the configurations that the qualified Available segments can build are offered.
      configurationComboBox = new JComboBox();
      // Walks configurations in array order, so the combo box keeps that order and skips each
      // configuration without a qualified segment.
      for (int i = 0; i < configurations.length; i++)
         if (databaseManager.deviceDatabase.qualifiedSegmentExists("New", configurations[i]))
            configurationComboBox.addItem(configurations[i]);

      JPanel panel = new JPanel();
      GridBagLayout layout = new GridBagLayout();
      panel.setLayout(layout);
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.WEST;
      String[] names = {"RAID Group:", "Label:", "Configuration:"};
      JComponent[] fields = {raidGroupComboBox, labelTextField, configurationComboBox};
      // Row by row, a label goes in column 0 and its field in column 1 at the same row index, so
      // names and fields stay paired by position.
      for (int row = 0; row < names.length; row++)
         {
         Utility.addComponent(new JLabel(names[row]), panel, layout, constraints, 0, row, 0, 4, 8, 10, 0);
         Utility.addComponent(fields[row], panel, layout, constraints, 1, row, 0, 4, 8, 10, 1);
         }
      panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Parameters"));

      JPanel borderPanel = new JPanel();
      borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.Y_AXIS));
      borderPanel.setBorder(BorderFactory.createEmptyBorder(8,13,0,13));
      borderPanel.add(panel);
      return borderPanel;
      }
   // =============================================================================================
   // =============================================================================================
   protected JPanel buildSegmentTablePanel()
      {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      // Shows only Available segments in the New format, with the four listed columns.
      segmentTable = new SegmentTable(databaseManager,null,"Path ID,Target ID,Capacity,Starting LBN",new String[] {"Available"},12,"New");
      // A group can take several members, so several rows may be selected at once.
      segmentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      // Fills the table with the create filter from the start, before any device update arrives.
      segmentTable.segmentTableCreateUpdate();

      panel.add(new JLabel("Select Segment(s):"));
      panel.add(Box.createRigidArea(new Dimension(0,3)));
      panel.add(segmentTable.getScrollPane());
      panel.setBorder(BorderFactory.createEmptyBorder(10,14,0,14));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected void closeDialog()
      {
      // The listener is removed before the table is disposed, so a later device update does not
      // call segmentTableCreateUpdate on a disposed table.
      databaseManager.deviceDatabase.removeUpdateListener(deviceUpdateListener);
      segmentTable.dispose();
      dispose();
      }
   // =============================================================================================
   // Checks the member count, works out each member's capacity and sends the request. A wrong
   // count or a cancelled capacity box keeps the dialog open without sending anything.
   // =============================================================================================
   private void sendRequest()
      {
      // Captured as a final local so the anonymous handlers can use it after the dialog has
      // closed.
      final String title = getTitle();
      ArrayList segments = segmentTable.getSelectedSegments();
      String configuration = (String)configurationComboBox.getSelectedItem();
      // Finds the minimum by the configuration's position: "Mirrored Striped" is index 4, so at
      // least 4 segments.
      int minimum = minimumMembers[Arrays.asList(configurations).indexOf(configuration)];
      // Contiguous allows exactly one member, and every other configuration is capped by the
      // controller's maximum member count.
      int maximum = configuration.equals("Contiguous") ? 1 : databaseManager.controllerDatabase.getMaxMemberCount();
      boolean even = configuration.equals("Mirrored Striped");
      // With Mirrored Striped, a controller maximum of 16 and 5 segments selected, 5 lies within 4
      // to 16 but is odd, so the warning reads "Select an even number of 4 to 16 segment(s) for a
      // Mirrored Striped RAID Group." For Contiguous the minimum and maximum are both 1, so it
      // reads "exactly 1".
      if ((segments.size() < minimum) || (segments.size() > maximum) || (even && (segments.size() % 2 != 0)))
         {
         JOptionPane.showMessageDialog(this,
            "Select " + (minimum == maximum ? "exactly " + minimum : (even ? "an even number of " : "") + minimum + " to " + maximum) +
            " segment(s) for a " + configuration + " RAID Group.", title, JOptionPane.WARNING_MESSAGE);
         return;
         }

      // One block count string per segment, kept in selection order.
      ArrayList capacities = new ArrayList();
      if (configuration.equals("Concatenated"))
         {
         // The capacity box hands back one block count per segment. Closing it any other way
         // than with Create leaves the status false.
         setReturnStatus(false);
         // The status is read right after construction, so the capacity box must have finished by
         // the time its constructor returns.
         new ConcatCapacityBox(this, databaseManager, title, segments);
         if (!getReturnStatus()) return;
         capacities = getReturnList();
         }
      else
         {
         // The other configurations use equal members, so each gets the smallest selected size.
         long smallest = Long.MAX_VALUE;
         // With selected segments of 1000, 800 and 1200 blocks, smallest becomes 800 and
         // capacities becomes ["800","800","800"].
         for (int i = 0; i < segments.size(); i++)
            smallest = Math.min(smallest, Long.parseLong(((SegmentDescriptor)segments.get(i)).capacityInBlocks));
         for (int i = 0; i < segments.size(); i++)
            capacities.add(Long.toString(smallest));
         }

      // Values are joined into the XML as they stand. The group number is the selected string, and
      // the chunk size is always 128.
      String request = "<si:Request>" +
                       "<si:Type>CreateRaidGroup</si:Type>" +
                       "<si:RaidGroupParams>" +
                       "<si:RaidGroup>" + raidGroupComboBox.getSelectedItem() + "</si:RaidGroup>" +
                       "<si:Label>" + labelTextField.getText() + "</si:Label>" +
                       "<si:Configuration>" + configuration + "</si:Configuration>" +
                       "<si:MetadataFormat>New</si:MetadataFormat>" +
                       "<si:ChunkSize>128</si:ChunkSize>";
      // Members are numbered in the order their segments appear here.
      for (int i = 0; i < segments.size(); i++)
         {
         // capacities.get(i) belongs to this segment because both lists are in the same order.
         SegmentDescriptor sd = (SegmentDescriptor)segments.get(i);
         request += "<si:Segment>" +
                    "<si:Device>" + sd.device + "</si:Device>" +
                    "<si:StartingPlbn>" + sd.startingPlbn + "</si:StartingPlbn>" +
                    "<si:Capacity>" + capacities.get(i) + "</si:Capacity>" +
                    "</si:Segment>";
         }
      request += "</si:RaidGroupParams></si:Request>";
      Utility.println(request);
      // The handler sends no further request. It refreshes the databases, clears the wait set
      // below and inspects only the response's first element.
      AbstractMessageHandler amh = new AbstractMessageHandler()
         {
         public void handleMessage(Message msg)
            {
            databaseManager.refresh();
            storageManagementUtility.clearWait();
            XmlData xml = new XmlData(msg.response);
            // A Fault as the first element shows its reason, and any other response counts as
            // success.
            if ((xml.getNextElement()) && (xml.element.equals("Fault")))
               {
               FaultDescriptor fd = new FaultDescriptor(xml.elementValue);
               new ErrorMessageBox(
                  CreateRaidGroupBox.this,
                  "The Requested Operation Failed: "+fd.reason,
                  title + " Error");
               }
            else
               {
               storageManagementUtility.createdRaidGroupCount++;
               // The new volume is registered with the OS. The pop-up runs the scan and closes
               // itself; it is built on the event thread, not on this message thread.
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
      // Set before sending so that the clearWait in the handler pairs with it.
      storageManagementUtility.setWait();
      commManager.sendMessage("Execute",request,amh);
      // The dialog closes right after sending, without waiting for the response. The handler
      // reports through the captured title and uses this dialog as the error box's parent.
      closeDialog();
      }
   // =============================================================================================
   }
