/*
 * Shows a dialog listing orphan segments in a SegmentTable and, after a Yes in a confirmation box,
 * sends one DeleteOrphan Execute request per selected segment through commManager. The constructor
 * builds the table panel and the Delete/Cancel button panel, then completeDialogInit sizes, places
 * and shows the dialog. Each reply handler asks databaseManager to refresh, clears the wait that
 * was set before its send, and shows an ErrorMessageBox when the reply starts with a Fault
 * element. Every way out of the dialog, whether Delete, Cancel or the window close box, goes
 * through closeDialog, which disposes the table before the dialog itself.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DeleteOrphanBox extends KDialog 
   {
   private SegmentTable orphanTable;
   /**
    * Comma-separated column names, handed unchanged to SegmentTable when the table panel is built.
    */
   private String segmentFields = "Path ID,Target ID,Capacity,Starting LBN";
   private ArrayList spareList;
   /**
    * Single-entry status list passed to SegmentTable alongside the column string.
    */
   private String[] segmentStatuses = {"Orphan"};
   /**
    * Stored before beginDialogInit and the panel builders run, because buildSegmentTablePanel
    * passes it straight to SegmentTable.
    */
   String metadataFormat;

   // =============================================================================================
   // =============================================================================================
   public DeleteOrphanBox(DatabaseManager dm, String title, String metadataFormat)
      {
      this.metadataFormat = metadataFormat;
      beginDialogInit(dm,title,true);
      getContentPane().add(buildSegmentTablePanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
      // Passing true makes completeDialogInit skip any remembered size and position and keep the
      // centered bounds.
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
               int button = JOptionPane.showConfirmDialog(DeleteOrphanBox.this,"Are you sure you want to delete specified Orphan(s)?",
                                                          "Delete Orphan Verification",
                                                          JOptionPane.YES_NO_OPTION);
               // sendRequest reads the table selection, so it has to run before closeDialog
               // disposes the table; closeDialog then runs whether the answer was Yes, No or the
               // box was closed.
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
   protected JPanel buildSegmentTablePanel()
      {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      // Reads the inherited databaseManager and the metadataFormat field, so both must already be
      // set when the constructor calls this builder.
      orphanTable = new SegmentTable(databaseManager,null,segmentFields,segmentStatuses,6,metadataFormat);

      panel.add(new JLabel("Select Orphan(s):"));
      panel.add(Box.createRigidArea(new Dimension(0,3)));
      panel.add(orphanTable.getScrollPane());
      panel.setBorder(BorderFactory.createEmptyBorder(10,14,0,14));
      return panel;
      }
   // =============================================================================================
   // =============================================================================================
   protected void closeDialog()
      {
      // The table is disposed first, then the dialog; both buttons and the window-close listener
      // all end here.
      orphanTable.dispose();
      dispose();
      }
   // =============================================================================================
   // =============================================================================================
   protected void completeDialogInit(boolean centered)
      {
      // pack runs first so the dialog has a laid-out size when its bounds are computed.
      pack();
      Rectangle r = Utility.getCenteredBounds(this);
      // Saved values apply only when centered is false and RememberLocations is on (default true);
      // each getInt falls back to the centered value, so with only Frame X saved as 40 the dialog
      // keeps its centered width, height and y but moves to x 40.
      if ((!centered) && (systemPreferences.getBoolean("RememberLocations",true)))
         {
         r.width = preferences.getInt("Frame Width",r.width);
         r.height = preferences.getInt("Frame Height",r.height);
         r.x = preferences.getInt("Frame X",r.x);
         r.y = preferences.getInt("Frame Y",r.y);
         }
      // Routes the close box through closeDialog, so the table is disposed just as it is for the
      // buttons.
      addWindowListener(new WindowAdapter(){
         public void windowClosing(WindowEvent e)
            {
            closeDialog();
            }
         });
      setBounds(r);
      setResizable(false);
      setVisible(true);
      }
   // =============================================================================================
   // =============================================================================================
   private void sendRequest()
      {
      // Each selected segment gets its own request and its own wait. Every reply clears one wait;
      // the waits are counted, so the wait cursor stays until the last reply.
      ArrayList segments = orphanTable.getSelectedSegments();
      for (int i = 0; i < segments.size(); i++)
         {
         SegmentDescriptor sd = (SegmentDescriptor)segments.get(i);
         String request = "<si:Request>" +
                          "<si:Type>DeleteOrphan</si:Type>" +
                          "<si:OrphanParams>" +
                          "<si:Device>" + sd.device + "</si:Device>" +
                          "<si:StartingPlbn>" + sd.startingPlbn + "</si:StartingPlbn>" +
                          "</si:OrphanParams>" +
                          "</si:Request>";
         Utility.println(request);
         // The handler refreshes the database on every reply, Fault or not, and clears the wait
         // before inspecting the reply, so showing an error box never leaves a wait outstanding.
         AbstractMessageHandler amh = new AbstractMessageHandler()
            {
            public void handleMessage(Message msg)
               {
               databaseManager.refresh();
               storageManagementUtility.clearWait();
               XmlData xml = new XmlData(msg.response);
               if ((xml.getNextElement()) && (xml.element.equals("Fault")))
                  {
                  FaultDescriptor fd = new FaultDescriptor(xml.elementValue);
                  new ErrorMessageBox(
                     DeleteOrphanBox.this,
                     "The Requested Operation Failed: "+fd.reason,
                     "Delete Orphan Error");
                  }
               }
            };
         // setWait is called before sendMessage so the matching clearWait in the handler cannot
         // run ahead of it.
         storageManagementUtility.setWait();
         commManager.sendMessage("Execute",request,amh);
         }
      }
   // =============================================================================================
   }
