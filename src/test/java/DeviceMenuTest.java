/*
 * Ordered tests against one program started once for the class, each test working on the device,
 * spare and RAID group state the earlier ones left. Each test drives menus and dialogs through
 * TestProgram, then polls with waitFor until the database and the menu items show the expected
 * result. The private helpers read tables and the window list on the event thread. They render a
 * row as a leading '|' followed by each cell value and a '|', so one pattern can match several
 * adjacent columns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Device menu: orphans, members and spares go back to Available, spares are created up to the
 * controller's maximum, and the Device Summary window follows the segments.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceMenuTest
   {
   /**
    * Shared by every test and set once in start.
    */
   static StorageManagementUtility program;

   @BeforeAll
   static void start() throws Exception
      {
      program = TestProgram.start(30, "deleteMemberOption");
      }

   @Test
   @Order(1)
   void deleteOrphanMakesTheSegmentAvailable()
      {
      TestProgram.choose("Device", "Delete Orphan");
      JDialog box = TestProgram.dialog("Delete Orphan Segment");
      TestProgram.selectRows(TestProgram.table(box, 0), "5000000");
      TestProgram.press(box, "Delete");
      TestProgram.confirm("Delete Orphan Verification");
      TestProgram.waitFor("orphan freed", () -> "Available".equals(TestProgram.segment(3, "5000000")));
      // Freeing the orphan is expected to turn the menu item off.
      TestProgram.waitFor("Delete Orphan disabled", () -> !TestProgram.menuItem("Device", "Delete Orphan").isEnabled());
      }

   @Test
   @Order(2)
   void deleteMemberReducesTheGroupAndFreesItsSegment()
      {
      TestProgram.choose("Device", "Delete Member");
      JDialog box = TestProgram.dialog("Delete RAID Group Member");
      JTable members = TestProgram.table(box, 0);
      // Only the members of RG1, the one Online redundant New group, are offered.
      TestProgram.waitFor("RG1 members", () -> members.getRowCount() == 2);
      // The pattern picks the member row by three adjacent column values.
      TestProgram.selectRows(members, "| 3| 1| 1|");
      TestProgram.press(box, "Delete");
      TestProgram.waitFor("RG1 reduced", () -> TestProgram.group(1).status.equals("Reduced")
         && "Available".equals(TestProgram.segment(3, "0")));
      // The member left in RG1 stays Online while the group is Reduced.
      assertEquals("Online", ((ExtendedMemberDescriptor) TestProgram.group(1).memberArray.get(0)).status);
      // No Online redundant group is left to take a member from.
      TestProgram.waitFor("Delete Member disabled", () -> !TestProgram.menuItem("Device", "Delete Member").isEnabled());
      }

   @Test
   @Order(3)
   void createSpareMakesGlobalAndDedicatedSpares()
      {
      TestProgram.choose("Device", "Create Spare");
      JDialog box = TestProgram.dialog("Create Spare");
      JTable segments = TestProgram.table(box, 0);
      // With the combo boxes as the dialog opens them, the spare created is a global one.
      TestProgram.selectRows(segments, "| 3| 0| 120.0 GB| 0|");
      TestProgram.press(box, "Create");
      TestProgram.waitFor("global spare on d6", () -> "Global Spare".equals(TestProgram.segment(6, "0")));

      // Before RG2 is chosen, the segment at path 2, target 1 is offered.
      assertTrue(rowsContaining(segments, "| 2| 1|") > 0);
      // Combo box 0 is the spare type and combo box 1 the RAID group, in the order choose finds
      // them.
      choose(box, 0, "Dedicated");
      choose(box, 1, "2");
      // RG2 has a member on d5 (path 2, target 1), so d5 cannot hold its dedicated spare.
      TestProgram.waitFor("d5 hidden", () -> rowsContaining(segments, "| 2| 1|") == 0);
      TestProgram.selectRows(segments, "| 2| 0| 100.0 GB|");
      TestProgram.press(box, "Create");
      TestProgram.waitFor("dedicated spare on d4", () -> "Dedicated Spare".equals(TestProgram.segment(4, "2800000")));
      SegmentDescriptor spare = segment(4, "2800000");
      assertEquals("2", spare.raidGroup);
      // The dedicated spare is cut to the size of one RG2 member, and the rest of the segment
      // stays Available from 5000000.
      assertEquals(Integer.toString(program.databaseManager.raidGroupDatabase.getRaidGroupMemberCapacity(2)),
         spare.capacityInBlocks);
      assertEquals("Available", TestProgram.segment(4, "5000000"));
      // The table reloads on the change and hides path 2 again: d5 holds a member of RG2, d4 now its spare.
      TestProgram.waitFor("table reloaded", () -> segments.getRowCount() == 5 && rowsContaining(segments, "| 2|") == 0);
      // Three new spares now exist, and the later tests count on this figure.
      assertEquals(3, program.databaseManager.deviceDatabase.getNumberOfNewSpares());
      TestProgram.press(box, "Close");
      TestProgram.closed(box);
      }

   @Test
   @Order(4)
   void refusedSpareShowsTheReasonAndChangesNothing()
      {
      TestProgram.choose("Device", "Create Spare");
      JDialog box = TestProgram.dialog("Create Spare");
      choose(box, 0, "Dedicated");
      choose(box, 1, "1");
      // A member of RG1 needs 40 GB; the 30 GB segment on d5 is too small.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 2| 1| 30.0 GB|");
      TestProgram.press(box, "Create");
      JDialog error = TestProgram.dialog("Create Spare Error");
      JOptionPane pane = TestProgram.find(error, JOptionPane.class, p -> true);
      assertEquals("The Requested Operation Failed: Insufficient Capacity", pane.getMessage());
      TestProgram.press(error, "OK");
      // After the refusal the segment is still Available, the spare count is unchanged, and the
      // Create Spare dialog stays open for another try.
      assertEquals("Available", TestProgram.segment(5, "6400000"));
      assertEquals(3, program.databaseManager.deviceDatabase.getNumberOfNewSpares());
      assertTrue(TestProgram.edt(box::isShowing));
      TestProgram.press(box, "Close");
      TestProgram.closed(box);
      }

   @Test
   @Order(5)
   void createSpareIsRefusedAtTheMaximum()
      {
      // Starting from the three spares left by the earlier tests, one spare is created per pass
      // until the count reaches the maximum.
      int maximum = program.databaseManager.maximumRaidGroups;
      TestProgram.choose("Device", "Create Spare");
      JDialog box = TestProgram.dialog("Create Spare");
      JTable segments = TestProgram.table(box, 0);
      for (int spares = 3; spares < maximum; spares++)
         {
         // next is a fresh variable on each pass, since the lambda below can only capture an
         // effectively final value.
         int next = spares + 1;
         // The first remaining row is taken on each pass, whatever segment it holds.
         TestProgram.edt(() -> { segments.setRowSelectionInterval(0, 0); return null; });
         TestProgram.press(box, "Create");
         TestProgram.waitFor("spare " + next, () -> program.databaseManager.deviceDatabase.getNumberOfNewSpares() == next);
         }
      AbstractButton create = TestProgram.button(box, "Create");
      TestProgram.waitFor("Create disabled", () -> !create.isEnabled());
      // An available segment is still left, so it is the spare limit and not a lack of space that
      // disables Create.
      assertTrue(program.databaseManager.deviceDatabase.availableSegmentExists());
      TestProgram.press(box, "Close");
      TestProgram.closed(box);
      TestProgram.waitFor("Create Spare disabled", () -> !TestProgram.menuItem("Device", "Create Spare").isEnabled());
      }

   @Test
   @Order(6)
   void deleteSpareReturnsTheSelectedSparesToAvailable()
      {
      TestProgram.choose("Device", "Delete Spare");
      JDialog box = TestProgram.dialog("Delete Spare");
      // Both rows are selected together, so one confirmation deletes both spares.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 6| Global Spare|", "| 4| Dedicated Spare|");
      TestProgram.press(box, "Delete");
      TestProgram.confirm("Delete Spare Verification");
      TestProgram.waitFor("spares freed", () -> "Available".equals(TestProgram.segment(6, "0"))
         && "Available".equals(TestProgram.segment(4, "2800000")));
      assertEquals(6, program.databaseManager.deviceDatabase.getNumberOfNewSpares());
      // Below the maximum again, Create Spare must be offered once more.
      TestProgram.waitFor("Create Spare enabled", () -> TestProgram.menuItem("Device", "Create Spare").isEnabled());
      }

   @Test
   @Order(7)
   void deviceSummaryListsEverySegmentFollowsChangesAndOpensOnce()
      {
      TestProgram.choose("Device", "Device Summary");
      JFrame page = TestProgram.frame("Device Summary");
      JTable summary = TestProgram.table(page, 0);
      // The segment count is read on the event thread, as the table is.
      int segments = TestProgram.edt(() -> program.databaseManager.deviceDatabase.getSegmentList(null).size());
      assertEquals(segments, (int) TestProgram.edt(summary::getRowCount));
      // Device 5 has a global spare starting at 5000000 and a member starting at 0 at this point.
      assertEquals(1, rowsContaining(summary, "| 5| Global Spare| 10.0 GB| 5000000|"));
      assertEquals(1, rowsContaining(summary, "| 5| Member| 20.0 GB| 0|"));

      TestProgram.choose("Device", "Delete Spare");
      JDialog box = TestProgram.dialog("Delete Spare");
      TestProgram.selectRows(TestProgram.table(box, 0), "| 5| Global Spare|");
      TestProgram.press(box, "Delete");
      TestProgram.confirm("Delete Spare Verification");
      // After the spare at 5000000 is deleted, that row reads Available with 40.0 GB instead of a
      // 10.0 GB spare, and the table has one row fewer, so the freed space joined a neighbouring
      // segment.
      TestProgram.waitFor("summary follows", () -> rowsContaining(summary, "| 5| Available| 40.0 GB| 5000000|") == 1
         && summary.getRowCount() == segments - 1);

      TestProgram.choose("Device", "Device Summary");
      // An empty task on the event thread lets the work queued by the menu choice finish before
      // the windows are counted.
      TestProgram.edt(() -> null);
      assertEquals(1, summaryWindows());
      // Choosing the item again keeps the open window instead of making a second one.
      assertSame(page, TestProgram.frame("Device Summary"));

      TestProgram.edt(() -> { page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING)); return null; });
      TestProgram.closed(page);
      // Closing the window removes it from the program's open-window list, so the next choice
      // builds a new frame.
      assertFalse(program.openWindows.contains(page));
      TestProgram.choose("Device", "Device Summary");
      TestProgram.waitFor("reopened", () -> summaryWindows() == 1);
      assertNotSame(page, TestProgram.frame("Device Summary"));
      }

   @Test
   @Order(8)
   void deviceSummaryHeaderClickKeepsTheSelectionAndTheOrderIsRemembered()
      {
      TestProgram.choose("Device", "Device Summary");
      JTable summary = TestProgram.table(TestProgram.frame("Device Summary"), 0);
      TestProgram.selectRows(summary, "| 5| Member| 20.0 GB| 0|");
      // Clicking the header of column 2 sorts by it, and the selection must follow the same row to
      // its new position.
      TestProgram.clickHeader(summary, 2);
      assertEquals("| 5| Member| 20.0 GB| 0|", line(summary, TestProgram.edt(summary::getSelectedRow)));
      // The first row in the sorted order is kept to check that a new window opens with the same
      // order.
      String first = line(summary, 0);
      JFrame page = TestProgram.frame("Device Summary");
      TestProgram.edt(() -> { page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING)); return null; });
      TestProgram.closed(page);
      TestProgram.choose("Device", "Device Summary");
      TestProgram.waitFor("reopened", () -> summaryWindows() == 1);
      assertEquals(first, line(TestProgram.table(TestProgram.frame("Device Summary"), 0), 0));
      }

   private static String line(JTable table, int row)
      {
      return TestProgram.edt(() -> {
         StringBuilder line = new StringBuilder("|");
         for (int col = 0; col < table.getColumnCount(); col++) line.append(table.getValueAt(row, col)).append('|');
         return line.toString();
         });
      }

   private static SegmentDescriptor segment(int device, String startingPlbn)
      {
      // Matches by starting block number within the device's segments and returns null when none
      // matches.
      for (Object o : program.databaseManager.deviceDatabase.getDevice(device).segmentArray)
         if (((SegmentDescriptor) o).startingPlbn.equals(startingPlbn)) return (SegmentDescriptor) o;
      return null;
      }

   /** Picks an item of the dialog's combo box, as the user would. */
   private static void choose(JDialog box, int index, String item)
      {
      TestProgram.edt(() -> {
         java.util.List<JComboBox> combos = new java.util.ArrayList<>();
         // add always returns true, so the predicate never accepts. It only collects each combo
         // box it is given, in the order find visits them, and index picks from that list.
         TestProgram.find(box, JComboBox.class, c -> !combos.add(c));
         combos.get(index).setSelectedItem(item);
         return null;
         });
      }

   private static int rowsContaining(JTable table, String text)
      {
      return TestProgram.edt(() -> {
         int rows = 0;
         for (int row = 0; row < table.getRowCount(); row++)
            {
            StringBuilder line = new StringBuilder("|");
            // The match is a substring match, so a pattern may span adjacent columns, and a row
            // counts once however often it matches.
            for (int col = 0; col < table.getColumnCount(); col++) line.append(table.getValueAt(row, col)).append('|');
            if (line.indexOf(text) >= 0) rows++;
            }
         return rows;
         });
      }

   private static int summaryWindows()
      {
      return TestProgram.edt(() -> {
         int count = 0;
         // Counts only showing frames with this title, so a closed summary window is not counted.
         for (Window w : Window.getWindows())
            if (w instanceof JFrame && w.isShowing() && "Device Summary".equals(((JFrame) w).getTitle())) count++;
         return count;
         });
      }
   }
