/*
 * Starts the program once, without -min and with legacySupportOption set, against an IoctlServer
 * on port 4242 with 30 s tasks. It then checks what a user sees at start: the splash screen, the
 * title and labels, the enabled menus, the host tree and its pop-up menus, event notifications and
 * the CommLog.xml the program writes. Later tests put faults into the server's faults map and
 * check that polling and initialization recover from them. The tests share one program and run in
 * @Order sequence, so each relies on the state the earlier ones leave.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program's start against the stand-in: splash, main window, host tree, event pop-ups and the
 * communication log. OEM.dat and debug.txt lie in the working directory for this start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest
   {
   /**
    * Set once in start and shared by every test.
    */
   static StorageManagementUtility program;
   /**
    * Written only by the splash watch thread and read by the first test once the main window is
    * up.
    */
   static boolean splashShown;

   @BeforeAll
   static void start() throws Exception
      {
      // Written before the program starts so that the file is there when the program reads it; the
      // title checked in the first test carries the ApplicationName entry.
      Files.writeString(Path.of("OEM.dat"), "<OEM:ApplicationName>Acme RAID</OEM:ApplicationName>"
         + "<OEM:CompanyName>Acme Storage</OEM:CompanyName><OEM:LegacySupportMessage>Yes</OEM:LegacySupportMessage>");
      // An empty debug.txt is also in place for this start; cleanUp removes both files.
      Files.writeString(Path.of("debug.txt"), "");
      // TestProgram.start is not used, because this start needs 30 s tasks and no -min argument.
      TestProgram.server = new IoctlServer(4242, 30);
      TestProgram.server.start();
      // Queued before the program starts, so the first notification the program shows is for this
      // error.
      TestProgram.server.queueEvent("Device", "Error", "Device at path 3 target 1 failed");
      // Polls all windows in a tight loop until a showing SplashScreen appears; it runs from
      // before the start because the splash may be gone by the time the main window is up.
      Thread splashWatch = new Thread(() -> {
         while (!splashShown)
            for (Window w : Window.getWindows()) if (w instanceof SplashScreen && w.isShowing()) splashShown = true;
         });
      // A daemon thread, so the loop cannot keep the JVM alive if the splash is never seen.
      splashWatch.setDaemon(true);
      splashWatch.start();
      program = TestProgram.startProgram(new String[0], "legacySupportOption");
      }

   @AfterAll
   static void cleanUp()
      {
      // CommLog.xml is written by the program during the run; all three files are removed so that
      // a later start sees none of them.
      for (String name : new String[] {"OEM.dat", "debug.txt", "CommLog.xml"}) new File(name).delete();
      }

   @Test
   @Order(1)
   void startShowsTheSplashThenTheControllerAndItsMenus()
      {
      assertTrue(splashShown);
      assertEquals("Acme RAID (Array Manager)", TestProgram.edt(program::getTitle));
      // label compares the whole text, so the leading space is part of the expected value.
      assertTrue(label(" Controller: SR5 Stand-in"));
      // The link status may be set after the main window shows, so it is waited for.
      TestProgram.waitFor("link status", () -> label(" Link Status: Up"));
      assertEquals(8, program.databaseManager.deviceDatabase.getDeviceList().size());
      String[][] enabled = {{"Device", "Create Spare"}, {"Device", "Delete Spare"}, {"Device", "Delete Orphan"},
         {"RAID Group", "Create RAID Group"}, {"RAID Group", "Rebuild RAID Group"}, {"RAID Group", "Delete RAID Group"},
         {"RAID Group", "Bring RAID Group Online"}, {"Legacy Support", "Create Legacy RAID Group"},
         {"Legacy Support", "Bring Legacy RAID Group Online"}, {"Legacy Support", "Create Legacy Spare"}};
      // Each item is checked on the event thread, and its text becomes the failure message.
      for (String[] item : enabled)
         assertTrue(TestProgram.edt(() -> TestProgram.menuItem(item[0], item[1]).isEnabled()), item[1]);
      assertFalse(TestProgram.edt(() -> TestProgram.menuItem("Legacy Support", "Rebuild Legacy RAID Group").isEnabled()));
      // menuItem returns null when no item has that text, so Delete Member must be absent from the
      // Device menu.
      assertNull(TestProgram.menuItem("Device", "Delete Member"));
      }

   @Test
   @Order(2)
   void eventsAtThePopUpLevelAreAnnounced()
      {
      // The error queued before the start is announced once the window is up.
      TestProgram.press(TestProgram.dialog("New event notification"), "OK");
      TestProgram.waitFor("pop-up closed", () -> !anyShowing("New event notification"));
      TestProgram.server.queueEvent("Device", "Warning", "Device at path 3 target 1 is hot");
      TestProgram.server.queueEvent("Device", "Error", "Device at path 2 target 1 failed");
      // Two more events are queued but only one notification is answered; the event database must
      // then hold at least five events.
      TestProgram.press(TestProgram.dialog("New event notification"), "OK");
      assertTrue(program.databaseManager.eventDatabase.getEventList().size() >= 5);
      }

   @Test
   @Order(3)
   void hostTreeShowsTheGroupsAndHighlightsTheSelectedOne()
      {
      JTree tree = TestProgram.find(program.hostConnectionTreePane, JTree.class, t -> true);
      List<String> rows = rows(tree);
      assertEquals(List.of("Local Host (127.0.0.1)", "SR5 Stand-in", "Legacy RG 0", "Volume B (RG1)", "Volume C (RG2)",
         "Volume D (RG3)", "Legacy RG 4"), rows);
      // Selecting the RG2 row puts group 2 in focus in the device panel; selecting the root row 0
      // clears the focus to -1.
      TestProgram.edt(() -> { tree.setSelectionRow(rows.indexOf("Volume C (RG2)")); return null; });
      assertEquals(2, program.deviceChannelPanel.raidGroupInFocus);
      TestProgram.edt(() -> { tree.setSelectionRow(0); return null; });
      assertEquals(-1, program.deviceChannelPanel.raidGroupInFocus);
      }

   @Test
   @Order(4)
   void treePopUpDeletesAGroupAfterConfirmationAndOffersConvertForLegacyGroups()
      {
      JTree tree = TestProgram.find(program.hostConnectionTreePane, JTree.class, t -> true);
      // popUp leaves each menu open, so the RG3 menu is still showing for the next lines.
      assertEquals(List.of("Delete", "Convert"), popUp(tree, "Legacy RG 4"));
      assertEquals(List.of("Delete"), popUp(tree, "Volume D (RG3)"));
      // popUpItem searches the pop-up that is showing now, which is RG3's, so this deletes RG3.
      TestProgram.click(popUpItem("Delete"));
      TestProgram.confirm("Delete RAID Group Verification");
      TestProgram.waitFor("RG3 deleted", () -> TestProgram.group(3).status.equals("Unused")
         && !rows(tree).contains("Volume D (RG3)"));
      // The segment RG3 used on device 5 is freed again.
      assertEquals("Available", TestProgram.segment(5, "2800000"));
      }

   @Test
   @Order(5)
   void communicationLogRecordsSentAndReceivedBodies() throws Exception
      {
      // Read after the earlier tests, by which time the log must hold a sent MasterUpdateCounts
      // body and a received RaidGroupInfo body; the whole log is the failure message.
      String log = Files.readString(Path.of("CommLog.xml"));
      assertTrue(log.contains("Sent: ") && log.contains("MasterUpdateCounts"), log);
      assertTrue(log.contains("Rcvd: ") && log.contains("RaidGroupInfo"), log);
      }

   @Test
   @Order(6)
   void aFaultAnsweringAnEventRequestDoesNotStopLaterFetches()
      {
      // The next EventInfo request is answered with this fault, and the event queued after it must
      // still reach the event database through a later request.
      TestProgram.server.faults.put("EventInfo", "None Found");
      TestProgram.server.queueEvent("Device", "Informational", "Device at path 0 target 0 checked");
      TestProgram.waitFor("the event", () -> program.databaseManager.eventDatabase.getEventList().stream()
         .anyMatch(e -> ((EventDescriptor) e).EventMessage.equals("Device at path 0 target 0 checked")));
      }

   @Test
   @Order(7)
   void aFaultAnsweringControllerInfoDoesNotStopInitialization()
      {
      TestProgram.server.faults.put("ControllerInfo", "Invalid Device");
      // The out-of-sync fault makes the program drop its data and initialize again.
      TestProgram.server.faults.put("MasterUpdateCounts", "GUI Database Out Of Sync");
      // The wait ends only once both faults are gone from the server's map and state is 3 again.
      TestProgram.waitFor("initialized again",
         () -> TestProgram.server.faults.isEmpty() && program.databaseManager.state == 3);
      }

   @Test
   @Order(8)
   void aLinkDroppedDuringInitializationStartsItAgainWhenItComesBack() throws Exception
      {
      // Forces a new initialization, as the previous test does.
      TestProgram.server.faults.put("MasterUpdateCounts", "GUI Database Out Of Sync");
      // Bounds the loop below to 30 s, the same limit that waitFor uses.
      long end = System.currentTimeMillis() + 30000;
      synchronized (TestProgram.server)
         {
         // Holding the stand-in keeps the device chain of the new initialization waiting.
         while (!program.databaseManager.deviceDatabase.initializing && System.currentTimeMillis() < end)
            TestProgram.server.wait(1);
         // The connection is restarted while the device database is still initializing, and the
         // program must still get back to state 3 afterwards.
         program.hostConnectionManager.reconnectPreviousConnection();
         }
      TestProgram.waitFor("initialized again", () -> program.databaseManager.state == 3);
      }

   private static boolean label(String text)
      {
      // The label text must match exactly, leading space included.
      return TestProgram.find(program.getContentPane(), JLabel.class, l -> text.equals(l.getText())) != null;
      }

   private static boolean anyShowing(String title)
      {
      // Any AWT Dialog counts, not only a JDialog, and the windows are read without going through
      // edt.
      for (Window w : Window.getWindows())
         if (w.isShowing() && w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle())) return true;
      return false;
      }

   private static List<String> rows(JTree tree)
      {
      return TestProgram.edt(() -> {
         List<String> rows = new ArrayList<>();
         for (int row = 0; row < tree.getRowCount(); row++) rows.add(tree.getPathForRow(row).getLastPathComponent().toString());
         return rows;
         });
      }

   /** Right-clicks the tree row and returns the texts of the pop-up menu that opens. */
   private static List<String> popUp(JTree tree, String row)
      {
      // Clears any menu left open by an earlier call, so popUpMenu cannot return the previous
      // menu.
      MenuSelectionManager.defaultManager().clearSelectedPath();
      TestProgram.edt(() -> {
         java.awt.Rectangle r = tree.getRowBounds(rows(tree).indexOf(row));
         // A right-button press 5 pixels inside the row's bounds with the pop-up trigger flag set,
         // the event a user's press would deliver.
         tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
            InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
         return null;
         });
      // The pop-up may open after the press returns, so it is waited for; its item texts are then
      // read in menu order.
      TestProgram.waitFor("pop-up menu", () -> popUpMenu() != null);
      return TestProgram.edt(() -> {
         List<String> items = new ArrayList<>();
         for (MenuElement e : popUpMenu().getSubElements()) items.add(((JMenuItem) e).getText());
         return items;
         });
      }

   private static JPopupMenu popUpMenu()
      {
      // An open pop-up shows up in the menu selection path, so the first showing JPopupMenu there
      // is the open menu.
      for (MenuElement e : MenuSelectionManager.defaultManager().getSelectedPath())
         if (e instanceof JPopupMenu && ((JPopupMenu) e).isShowing()) return (JPopupMenu) e;
      return null;
      }

   private static AbstractButton popUpItem(String text)
      {
      // Returns null if no item has the text, and fails inside edt if no pop-up is showing.
      return TestProgram.edt(() -> {
         for (MenuElement e : popUpMenu().getSubElements())
            if (((JMenuItem) e).getText().equals(text)) return (JMenuItem) e;
         return null;
         });
      }
   }
