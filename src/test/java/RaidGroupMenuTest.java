/*
 * Drives the RAID Group menu of a running StorageManagementUtility through its dialogs, then
 * checks the results in the program's databases, its host tree, its device panel and the requests
 * the IoctlServer received. The tests share one program and one server, both started once in
 * start, and run in @Order sequence. Each test therefore begins from the groups, segments and
 * tasks that the earlier tests left behind. Every wait and click goes through TestProgram, which
 * runs each check on the event thread and polls for up to 30 s.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The RAID Group menu: create, rebuild, delete, bring online and the summary window, each from the
 * stand-in's starting configuration as the earlier jobs leave it. Rebuilds run for 2 s.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaidGroupMenuTest
   {
   /**
    * Set once by start before the first test and shared by every test.
    */
   static StorageManagementUtility program;

   @BeforeAll
   static void start() throws Exception
      {
      // The argument is the task length in seconds given to the IoctlServer, so a rebuild ends
      // well inside the 30 s limit of waitFor. The program starts with the -min argument.
      program = TestProgram.start(2);
      }

   @Test
   @Order(0)
   void capacityBoxRefusesTextThatIsNoCapacity()
      {
      TestProgram.choose("RAID Group", "Create RAID Group");
      JDialog box = TestProgram.dialog("Create RAID Group");
      pick(box, "Concatenated");
      TestProgram.selectRows(TestProgram.table(box, 0), "| 3| 0| 120.0 GB| 0|");
      TestProgram.press(box, "Create");
      // Create on the main box opens a second window of type ConcatCapacityBox instead of creating
      // the group, so that window is looked up by class rather than by title.
      Window capacities = window("the capacity box", w -> w instanceof ConcatCapacityBox);
      // The predicate accepts any combo box, so this is the first JComboBox of the capacity box in
      // depth-first order.
      JComboBox size = TestProgram.find(capacities, JComboBox.class, c -> true);
      AbstractButton create = TestProgram.button(capacities, "Create");
      // Typed and clicked before the next poll.
      assertFalse(TestProgram.edt(() -> { size.getEditor().setItem("abc"); create.doClick(0); return create.isEnabled(); }));
      // Both windows are cancelled, so no group is created and the next test still sees the
      // starting configuration.
      TestProgram.press(capacities, "Cancel");
      TestProgram.press(box, "Cancel");
      TestProgram.closed(box);
      }

   @Test
   @Order(1)
   void bringOnlineListsOnlyNewMinimumGroupsAndBringsTheChosenOneOnline()
      {
      // Baseline count of scan-drive requests; bringing the group online must add exactly one.
      int scans = scans();
      TestProgram.choose("RAID Group", "Bring RAID Group Online");
      JDialog box = TestProgram.dialog("Bring RAID Group Online");
      // RG1 is Online, RG2 Reduced and RG4 a legacy group: only RG3 qualifies.
      assertEquals(List.of("3"), firstColumn(TestProgram.table(box, 0)));
      TestProgram.selectRows(TestProgram.table(box, 0), "| 3|");
      TestProgram.press(box, "Bring Online");
      TestProgram.confirm("Bring RAID Group Online Verification");
      // Once the request completes, RG3 reads Reduced in the database, and waiting on that status
      // is how the test knows the step is done.
      TestProgram.waitFor("RG3 online", () -> TestProgram.group(3).status.equals("Reduced"));
      assertEquals("N/A", TestProgram.group(3).validateState);
      TestProgram.waitFor("the scan", () -> scans() == scans + 1);
      // Only RG3 qualified, so after the program refreshes its menus the item must be disabled.
      TestProgram.waitFor("menu update", () -> !TestProgram.menuItem("RAID Group", "Bring RAID Group Online").isEnabled());
      }

   @Test
   @Order(2)
   void rebuildRunsAsATaskAndLeavesTheGroupOnline()
      {
      TestProgram.choose("RAID Group", "Rebuild RAID Group");
      JDialog box = TestProgram.dialog("Rebuild RAID Group");
      // Row texts are matched as substrings of the cells joined by '|'; this picks RG2 in the
      // first table, and the second table lists the segments to rebuild onto.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 2|");
      // d1@0 (path 0, target 1) holds no member of RG2 and is as large as its missing member.
      TestProgram.selectRows(TestProgram.table(box, 1), "| 0| 1| 20.0 GB| 0|");
      TestProgram.press(box, "Rebuild");
      // The task database must hold exactly one task, tagged with group 2, so an unrelated task
      // would keep this wait from passing.
      TestProgram.waitFor("the rebuild task", () -> {
         ArrayList tasks = program.databaseManager.taskDatabase.getTaskList();
         return tasks.size() == 1 && ((TaskDescriptor) tasks.get(0)).raidGroup.equals("2");
         });
      // Checked right after the task is first seen, so the chosen segment must already be a Member
      // of RG2 at that point.
      assertEquals("Member", TestProgram.segment(1, "0"));
      // The rebuild counts as done only when RG2 is Online and the task list is empty again; with
      // 2 s tasks this takes about 2 s.
      TestProgram.waitFor("RG2 online", () -> TestProgram.group(2).status.equals("Online")
         && program.databaseManager.taskDatabase.getTaskList().isEmpty());
      }

   @Test
   @Order(3)
   void concatenatedCreateTakesTheCapacitiesOfTheCapacityBox()
      {
      // Baseline scan count; creating RG6 must add one scan-drive request.
      int scans = scans();
      TestProgram.choose("RAID Group", "Create RAID Group");
      JDialog box = TestProgram.dialog("Create RAID Group");
      // "6" is chosen in whichever combo box offers it.
      pick(box, "6");
      // labelField skips the text fields inside combo boxes, so this sets the group's label field.
      TestProgram.edt(() -> { labelField(box).setText("Archive"); return null; });
      pick(box, "Concatenated");
      // Two segments on two devices; selectRows keeps polling until both row texts match rows.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 0| 1| 20.0 GB| 7800000|", "| 1| 1| 30.0 GB| 6400000|");
      TestProgram.press(box, "Create");
      // The next find uses a predicate that sets the item and then returns false, so the search
      // never stops early and every combo box in the capacity box gets 10 GB.
      Window capacities = window("the capacity box", w -> w instanceof ConcatCapacityBox);
      // Every segment gives 10 GB to the group.
      TestProgram.find(capacities, JComboBox.class, c -> { c.setSelectedItem("10 GB"); return false; });
      TestProgram.press(capacities, "Create");

      TestProgram.waitFor("RG6", () -> TestProgram.group(6).status.equals("Online"));
      RaidGroupDescriptor rg = TestProgram.group(6);
      // Two segments at 10 GB each give the 20.0 GB capacity checked here.
      assertEquals(List.of("Concatenated", "Archive", "20.0 GB"), List.of(rg.configuration, rg.label, rg.capacity));
      assertEquals("Member", TestProgram.segment(1, "7800000"));
      assertEquals("Available", TestProgram.segment(1, "8C00000"));
      TestProgram.waitFor("the scan", () -> scans() == scans + 1);

      // The host tree is the first JTree inside the host connection pane.
      JTree tree = TestProgram.find(program.hostConnectionTreePane, JTree.class, t -> true);
      TestProgram.waitFor("tree row", () -> treeRows(tree).contains("Archive (RG6)"));
      // Selecting the RG6 row puts that group in focus in the device panel, whose drawn strings
      // must then include its label and configuration.
      TestProgram.edt(() -> { tree.setSelectionRow(treeRows(tree).indexOf("Archive (RG6)")); return null; });
      assertTrue(panelTexts().containsAll(List.of("Archive (RG6)", "Concatenated")));
      // Row 0 is selected again so that later tests start with no group in focus.
      TestProgram.edt(() -> { tree.setSelectionRow(0); return null; });
      }

   @Test
   @Order(4)
   void refusedCreatesShowTheirMessageAndChangeNothing()
      {
      // This count must be unchanged at the end, showing that neither refused create led to a
      // scan.
      int scans = scans();
      TestProgram.choose("RAID Group", "Create RAID Group");
      JDialog box = TestProgram.dialog("Create RAID Group");
      // With a single segment selected, Create shows the 2-to-8 message and leaves the box open.
      pick(box, "Mirrored");
      TestProgram.selectRows(TestProgram.table(box, 0), "| 3| 0| 120.0 GB| 0|");
      TestProgram.press(box, "Create");
      TestProgram.press(optionPane("Select 2 to 8 segment(s) for a Mirrored RAID Group."), "OK");
      assertTrue(TestProgram.edt(box::isShowing), "the box stays open");

      // The daemon refuses an empty label.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 3| 0| 120.0 GB| 0|", "| 0| 0| 120.0 GB| 5000000|");
      TestProgram.edt(() -> { labelField(box).setText(""); return null; });
      TestProgram.press(box, "Create");
      // The failure text is the server's refusal of the request, shown in a message box.
      TestProgram.press(optionPane("The Requested Operation Failed: Invalid Label"), "OK");
      // RG5 stays Unused and both segments stay Available, so the refused request changed nothing
      // in the databases.
      assertEquals("Unused", TestProgram.group(5).status);
      assertEquals("Available", TestProgram.segment(6, "0"));
      assertEquals("Available", TestProgram.segment(0, "5000000"));
      assertEquals(scans, scans());
      }

   @Test
   @Order(5)
   void deleteRemovesTheSelectedGroupsBehindTheRemovePopUp()
      {
      // Every window event whose source is a RemovePopUpBox is recorded, so the test can tell the
      // pop-up was shown even if it closes before any poll sees it.
      List<Object> popUps = new CopyOnWriteArrayList<>();
      AWTEventListener watch = e -> { if (e.getSource() instanceof RemovePopUpBox) popUps.add(e.getSource()); };
      // Registered before the menu choice so that the pop-up's first window event is not missed.
      Toolkit.getDefaultToolkit().addAWTEventListener(watch, AWTEvent.WINDOW_EVENT_MASK);
      try
         {
         TestProgram.choose("RAID Group", "Delete RAID Group");
         JDialog box = TestProgram.dialog("Delete RAID Group");
         // RG6, created by the concatenated test, is deleted together with RG3.
         TestProgram.selectRows(TestProgram.table(box, 0), "| 3|", "| 6|");
         TestProgram.press(box, "Delete");
         TestProgram.confirm("Delete RAID Group Verification");
         TestProgram.waitFor("RG3 and RG6 deleted", () -> TestProgram.group(3).status.equals("Unused")
            && TestProgram.group(6).status.equals("Unused"));
         // The segments that RG3 and RG6 used on devices 5 and 1 are freed.
         assertEquals("Available", TestProgram.segment(5, "2800000"));
         assertEquals("Available", TestProgram.segment(1, "7800000"));
         // The wait needs at least one recorded event and the first recorded pop-up hidden again,
         // which covers a pop-up that opens and closes between polls.
         TestProgram.waitFor("pop-up shown and closed", () -> !popUps.isEmpty() && !((Window) popUps.get(0)).isShowing());
         }
      finally
         {
         // Removed in finally, so the global listener does not outlive this test even when an
         // assertion fails.
         Toolkit.getDefaultToolkit().removeAWTEventListener(watch);
         }
      JTree tree = TestProgram.find(program.hostConnectionTreePane, JTree.class, t -> true);
      TestProgram.waitFor("tree rows gone", () -> !treeRows(tree).contains("Archive (RG6)") && !treeRows(tree).contains("Volume D (RG3)"));
      }

   @Test
   @Order(6)
   void summaryFollowsChangesAndOpensOnce() throws Exception
      {
      TestProgram.choose("RAID Group", "RAID Group Summary");
      JFrame page = TestProgram.frame("RAID Group Summary");
      JTable table = TestProgram.table(page, 0);
      // firstColumn sorts the values, so only the set of group numbers is compared; the deleted
      // and unused groups must be absent.
      TestProgram.waitFor("every used group", () -> firstColumn(table).equals(List.of("0", "1", "2", "4")));
      // Another client of the daemon deletes RG1; the next poll brings the change in.
      deleteElsewhere(1);
      TestProgram.waitFor("RG1 gone", () -> firstColumn(table).equals(List.of("0", "2", "4")));

      // Choosing the item again while the summary is open must bring back the same frame rather
      // than open a second one.
      TestProgram.choose("RAID Group", "RAID Group Summary");
      assertSame(page, TestProgram.frame("RAID Group Summary"));
      // frame returns a single match, so the showing frames with this title are counted directly
      // to catch a duplicate.
      assertEquals(1, (long) TestProgram.edt(() -> java.util.Arrays.stream(Window.getWindows())
         .filter(w -> w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().equals("RAID Group Summary")).count()));

      // After a close, the next choice must build a new frame, and that frame still lists only
      // RG0, RG2 and RG4.
      close(page);
      TestProgram.choose("RAID Group", "RAID Group Summary");
      TestProgram.waitFor("a new summary", () -> TestProgram.frame("RAID Group Summary") != page);
      JFrame again = TestProgram.frame("RAID Group Summary");
      assertEquals(List.of("0", "2", "4"), firstColumn(TestProgram.table(again, 0)));
      close(again);
      }

   @Test
   @Order(7)
   void summaryHeaderClickSortsByItsFieldFirstAndARightReleaseBelowTheRowsIsHarmless()
      {
      TestProgram.choose("RAID Group", "RAID Group Summary");
      JFrame page = TestProgram.frame("RAID Group Summary");
      JTable table = TestProgram.table(page, 0);
      // Configuration, then Status twice: Status ascending comes first, so Offline RG4 leads.
      for (int column : new int[] {1, 2, 2}) TestProgram.clickHeader(table, column);
      // Rows are read in view order and not sorted, unlike firstColumn, to see the order the
      // header clicks produced.
      assertEquals(List.of("4", "0", "2"), TestProgram.edt(() -> List.of(0, 1, 2).stream()
         .map(row -> table.getValueAt(row, 0).toString().trim()).toList()));
      // A right-button press on a row dragged below the last row is released there.
      TestProgram.edt(() -> { table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0,
         InputEvent.BUTTON3_MASK, 5, table.getHeight() + 5, 1, true, MouseEvent.BUTTON3)); return null; });
      // The release has no assertion; the test fails only if handling it throws back through edt.
      // Closing the frame leaves no summary open.
      close(page);
      }

   /**
    * Counts the scan-drive entries among everything the server has received; tests compare this
    * before and after an action.
    */
   private static int scans()
      {
      return Collections.frequency(TestProgram.server.received, "scan-drive");
      }

   /** Selects the item in the combo box that offers it. */
   private static void pick(Container box, String item)
      {
      // Only combo boxes with a DefaultComboBoxModel can pass; with any other model the cast
      // throws and find fails with a RuntimeException.
      JComboBox c = TestProgram.find(box, JComboBox.class, x -> ((DefaultComboBoxModel) x.getModel()).getIndexOf(item) >= 0);
      TestProgram.edt(() -> { c.setSelectedItem(item); return null; });
      }

   private static JTextField labelField(Container box)
      {
      // An editable JComboBox holds its own text field whose parent is the combo box; skipping
      // those leaves the label field.
      return TestProgram.find(box, JTextField.class, f -> !(f.getParent() instanceof JComboBox));
      }

   /** The first showing window that passes the test. */
   private static Window window(String what, Predicate<Window> test)
      {
      // Windows are gathered on the poll that succeeds, so the result is the first match in
      // Window.getWindows order.
      List<Window> found = new ArrayList<>();
      TestProgram.waitFor(what, () -> {
         for (Window w : Window.getWindows()) if (w.isShowing() && test.test(w)) found.add(w);
         return !found.isEmpty();
         });
      return found.get(0);
      }

   /** The showing message box whose text contains the given text. */
   private static Window optionPane(String text)
      {
      // String.valueOf lets a null or non-string message be compared as well.
      return window(text, w -> TestProgram.find(w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text)) != null);
      }

   private static List<String> firstColumn(JTable table)
      {
      // Values are trimmed and sorted, so the comparison ignores padding in the cells and the
      // table's current sort order.
      return TestProgram.edt(() -> {
         List<String> values = new ArrayList<>();
         for (int row = 0; row < table.getRowCount(); row++) values.add(table.getValueAt(row, 0).toString().trim());
         Collections.sort(values);
         return values;
         });
      }

   private static List<String> treeRows(JTree tree)
      {
      return TestProgram.edt(() -> {
         List<String> rows = new ArrayList<>();
         // getRowCount counts only visible rows, so nodes under collapsed parents are not listed.
         for (int row = 0; row < tree.getRowCount(); row++) rows.add(tree.getPathForRow(row).getLastPathComponent().toString());
         return rows;
         });
      }

   /** The texts the device panel draws. */
   private static List<String> panelTexts()
      {
      List<String> texts = new ArrayList<>();
      // The 1×1 image only supplies a real Graphics to paint into; the drawString override records
      // each string instead of drawing it.
      java.awt.Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
      TestProgram.edt(() -> {
         program.deviceChannelPanel.paintComponent(new DebugGraphics(g) {
            public void drawString(String text, int x, int y) { texts.add(text); }
            });
         return null;
         });
      return texts;
      }

   private static void close(JFrame page)
      {
      // Sends the same event a title-bar close would, so the frame's own close handling runs;
      // closed then waits until the frame is hidden.
      TestProgram.edt(() -> { page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING)); return null; });
      TestProgram.closed(page);
      }

   /** Sends DeleteRaidGroup on a connection of its own and waits for the reply. */
   private static void deleteElsewhere(int raidGroup) throws Exception
      {
      // Uses a connection of its own, so the program learns of the deletion only through its own
      // polling.
      try (Socket s = new Socket("127.0.0.1", 4242))
         {
         // The request ends with byte 0x1A, the same byte the reply is read up to.
         s.getOutputStream().write(("<ioctl-client exch ifc-num=0><env:Envelope><env:Body><si:Request><si:Type>DeleteRaidGroup</si:Type>"
            + "<si:RaidGroupParams><si:RaidGroup>" + raidGroup + "</si:RaidGroup></si:RaidGroupParams></si:Request>"
            + "</env:Body></env:Envelope></ioctl-client>\u001a").getBytes());
         InputStream in = s.getInputStream();
         // Reads and discards the reply up to 0x1A or the end of the stream, so the deletion has
         // been answered before the test waits on the table.
         for (int b = in.read(); b != 0x1A && b != -1; b = in.read()) { }
         }
      }
   }
