import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Base of the main frame and the summary pages. Each frame keeps its size, position and open
 * state in a preference node named after its title.
 */
public class KFrame extends JFrame {

  protected DatabaseManager databaseManager;
  protected StorageManagementUtility storageManagementUtility;

  /** preference objects */
  protected Preferences preferences;
  protected Preferences systemPreferences;

  public KFrame() {
    super();
  }

  /**
   * Sets the references, title and preference nodes. The main frame passes a null database
   * manager, because it builds its managers afterwards.
   */
  protected void beginFrameInit(DatabaseManager dm, StorageManagementUtility smu, String title) {
    databaseManager = dm;
    storageManagementUtility = smu;
    setTitle(title);
    // Uses the same node naming as KDialog, so a dialog and a frame with the same title share
    // stored bounds.
    preferences = Preferences.userRoot().node("/Sam/" + title);
    systemPreferences = Preferences.userRoot().node("/Sam/System");
  }

  /**
   * Packs, places and shows the frame. Returns at once.
   */
  protected void completeFrameInit() {
    pack();
    // Stays true until closeFrame clears it, so it outlasts the run if the program exits with the
    // frame open.
    preferences.putBoolean("Frame Open", true);
    Rectangle r = Utility.getCenteredBounds(this);
    if (systemPreferences.getBoolean("RememberLocations", true)) {
      r.width = preferences.getInt("Frame Width", r.width);
      r.height = preferences.getInt("Frame Height", r.height);
      r.x = preferences.getInt("Frame X", r.x);
      r.y = preferences.getInt("Frame Y", r.y);
    }

    // Every move and resize is stored at once, so the stored bounds track the frame without
    // waiting for it to close.
    addComponentListener(new ComponentAdapter() {

      public void componentMoved(ComponentEvent e) {
        saveFrameBounds();
      }

      public void componentResized(ComponentEvent e) {
        saveFrameBounds();
      }
    });

    addWindowListener(new WindowAdapter() {

      public void windowClosing(WindowEvent event) {
        closeFrame();
      }
    });

    setBounds(r);
    // Unlike dialogs, frames can be resized.
    setResizable(true);
    setVisible(true);
  }

  /**
   * Marks the frame closed, drops it from the main frame's open window list and disposes it.
   */
  protected void closeFrame() {
    preferences.putBoolean("Frame Open", false);
    // storageManagementUtility must have been set by beginFrameInit before the frame closes.
    storageManagementUtility.closeNotification(this);
    dispose();
  }

  /**
   * Stores the current size and position.
   */
  protected void saveFrameBounds() {
    Rectangle r = getBounds();
    preferences.putInt("Frame Width", r.width);
    preferences.putInt("Frame Height", r.height);
    preferences.putInt("Frame X", r.x);
    preferences.putInt("Frame Y", r.y);
  }
}
