/*
 * Setup happens in two steps: a subclass calls beginDialogInit first, because it fills in the
 * manager references and preference nodes that completeDialogInit reads. The subclass then builds
 * its content and calls completeDialogInit to pack and show the dialog. For a modal dialog,
 * showing blocks, so the caller reads the return slots after completeDialogInit returns. Closing
 * from the window frame goes through closeDialog, which subclasses can override, and dispose
 * undoes the modal registration made during setup.
 */
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

/**
 * Base of the application's dialogs. Holds the manager references and the preference nodes,
 * registers modal dialogs with the main frame, and carries the return slots a child dialog fills
 * in for its parent.
 */
public class KDialog extends JDialog
   {
   protected DatabaseManager databaseManager;
   protected StorageManagementUtility storageManagementUtility;
   protected CommManager commManager;
   protected Preferences preferences;
   protected Preferences systemPreferences;

   private long returnValue;
   /**
    * The list is kept by reference exactly as the child dialog passed it.
    */
   private ArrayList returnList;
   /**
    * Stays false unless the child sets it, so a dialog closed without setting it reports false.
    */
   private boolean returnStatus;

   // =============================================================================================
   // =============================================================================================
   public KDialog()
      {
      super();
      }
   // =============================================================================================
   // Sets the references, title, modality and preferences. A modal dialog is registered with the
   // main frame so pop-ups can take its modality away and give it back.
   // =============================================================================================
   protected void beginDialogInit(DatabaseManager dm, String title, boolean modal)
      {
      databaseManager = dm;
      storageManagementUtility = dm.storageManagementUtility;
      commManager = dm.commManager;
      setTitle(title);
      setModal(modal);
      // The node path is built from the title, so dialogs with the same title share their stored
      // size and position.
      preferences = Preferences.userRoot().node("/Sam/" + title);
      // Holds settings common to every window, such as RememberLocations, which completeDialogInit
      // reads.
      systemPreferences = Preferences.userRoot().node("/Sam/System");
      // Registration uses storageManagementUtility from the lines above, so that assignment must
      // come first; a non-modal dialog is never registered.
      if (modal) storageManagementUtility.addModalWindow(this);
      }
   // =============================================================================================
   // Packs, places and shows the dialog. Showing blocks until the dialog closes when it is modal.
   // =============================================================================================
   protected void completeDialogInit(boolean centered)
      {
      // pack runs first so the dialog has its preferred size when the centered bounds are
      // computed.
      pack();
      Rectangle r = Utility.getCenteredBounds(this);
      // Stored bounds replace the centered ones only for a dialog that is not forced to center and
      // only while RememberLocations is true or unset. Each missing key falls back on its own: a
      // stored width of 500 with no stored X keeps the width of 500 and the centered X.
      if ((!centered) && (systemPreferences.getBoolean("RememberLocations",true)))
         {
         r.width = preferences.getInt("Frame Width",r.width);
         r.height = preferences.getInt("Frame Height",r.height);
         r.x = preferences.getInt("Frame X",r.x);
         r.y = preferences.getInt("Frame Y",r.y);
         }
      // Sends the window close button through closeDialog, so a subclass that overrides
      // closeDialog also handles this path.
      addWindowListener(new WindowAdapter(){
         public void windowClosing(WindowEvent e)
            {
            closeDialog();
            }
         });
      // The size comes from the rectangle rather than from pack, so a remembered width or height
      // overrides the packed size.
      setBounds(r);
      setResizable(false);
      // For a modal dialog this call returns only after the dialog is disposed.
      setVisible(true);
      }
   // =============================================================================================
   // =============================================================================================
   protected void closeDialog()
      {
      dispose();
      }
   // =============================================================================================
   // Dialogs built without beginDialogInit have no main frame reference and were never registered.
   // =============================================================================================
   public void dispose()
      {
      if (storageManagementUtility != null) storageManagementUtility.removeModalWindow(this);
      super.dispose();
      }
   // =============================================================================================
   // =============================================================================================
   public void setReturnValue(long value)
      {
      returnValue = value;
      }
   // =============================================================================================
   // =============================================================================================
   public void setReturnList(ArrayList list)
      {
      returnList = list;
      }
   // =============================================================================================
   // =============================================================================================
   public ArrayList getReturnList()
      {
      return returnList;
      }
   // =============================================================================================
   // =============================================================================================
   public void setReturnStatus(boolean status)
      {
      returnStatus = status;
      }
   // =============================================================================================
   // =============================================================================================
   public boolean getReturnStatus()
      {
      return returnStatus;
      }
   // =============================================================================================
   }
