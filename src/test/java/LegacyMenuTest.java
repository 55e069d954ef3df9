/*
 * Runs every Legacy Support menu item against the daemon in TestProgram.server, in an order where
 * each test leaves the groups and segments the next one needs. open waits for an item to become
 * enabled, because the program enables items from the state it polls. Checks read group
 * descriptors through TestProgram.group, segment uses through TestProgram.segment, and the
 * connection tree through treeRows. Waits poll until the daemon's changes appear in the program.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Legacy Support menu against the stand-in. The jobs run in an order that keeps each item
 * enabled: RG4 comes online, is rebuilt onto the bootable segment of device 6 and deleted, which
 * frees the bootable segments of devices 4 and 6 for the legacy spares and the new legacy group.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LegacyMenuTest
   {
   static final String MENU = "Legacy Support";
   /**
    * Kept so treeRows can reach the connection tree pane.
    */
   static StorageManagementUtility program;

   @BeforeAll
   static void start() throws Exception
      {
      // legacySupportOption is turned on at start-up, so the Legacy Support menu is there.
      program = TestProgram.start(2, "legacySupportOption");
      }

   @Test
   @Order(0)
   void createLegacySpareOffersALegacyGroupNumberedTwo()
      {
      // Setting RG2 to the Old format makes it one of the groups offered in the spare box's first
      // combo box. The format is set back afterwards, so later tests see RG2 unchanged.
      TestProgram.server.setMetadataFormat(2, "Old");
      TestProgram.waitFor("legacy RG2", () -> TestProgram.group(2).metadataFormat.equals("Old"));
      JDialog box = open("Create Legacy Spare");
      assertEquals(List.of("0", "2", "4"), items(box, 0));
      TestProgram.press(box, "Close");
      TestProgram.closed(box);
      TestProgram.server.setMetadataFormat(2, "New");
      TestProgram.waitFor("RG2 back", () -> TestProgram.group(2).metadataFormat.equals("New"));
      }

   @Test
   @Order(1)
   void bringLegacyGroupOnlineLeavesTheIncompleteMirrorReduced()
      {
      JDialog box = open("Bring Legacy RAID Group Online");
      TestProgram.selectRows(TestProgram.table(box, 0), "| 4|");
      TestProgram.press(box, "Bring Online");
      TestProgram.confirm("Bring Legacy RAID Group Online Verification");
      // The group comes online Reduced, and its validation state is N/A.
      TestProgram.waitFor("RG4 reduced", () -> TestProgram.group(4).status.equals("Reduced"));
      assertEquals("N/A", TestProgram.group(4).validateState);
      }

   @Test
   @Order(2)
   void rebuildLegacyGroupOntoTheBootableSegment()
      {
      JDialog box = open("Rebuild Legacy RAID Group");
      // The Reduced New-format RG2 is not listed.
      assertEquals(1, TestProgram.edt(() -> TestProgram.table(box, 0).getRowCount()));
      // Selects RG4 as the only group offered.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 4|");
      // Device 6 (path 3, target 0) at LBN 0.
      TestProgram.selectRows(TestProgram.table(box, 1), "| 3| 0|");
      // The rebuild is done only when RG4 is Online and device 6's segment at LBN 0 has become a
      // member.
      TestProgram.press(box, "Rebuild");
      TestProgram.waitFor("rebuild of RG4 done", () -> TestProgram.group(4).status.equals("Online")
         && "Member".equals(TestProgram.segment(6, "0")));
      }

   @Test
   @Order(3)
   void deleteLegacyGroupFreesItsMembers()
      {
      JDialog box = open("Delete Legacy RAID Group");
      TestProgram.selectRows(TestProgram.table(box, 0), "| 4|");
      TestProgram.press(box, "Delete");
      TestProgram.confirm("Delete RAID Group Verification");
      // Deleting RG4 must free the first segments of both its members, on devices 4 and 6, and
      // remove it from the tree.
      TestProgram.waitFor("RG4 deleted", () -> TestProgram.group(4).status.equals("Unused")
         && "Available".equals(TestProgram.segment(4, "0")) && "Available".equals(TestProgram.segment(6, "0"))
         && !treeRows().contains("Legacy RG 4"));
      }

   @Test
   @Order(4)
   void createLegacySpareOffersEachLegacyMirrorOnce()
      {
      JDialog box = open("Create Legacy Spare");
      // The box opens with RG0 selected in its combo box.
      assertEquals("0", TestProgram.edt(() -> TestProgram.find(box, JComboBox.class, c -> true).getSelectedItem()));
      // Path 2, target 0 is device 4, whose segment is checked below.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 2| 0|");
      TestProgram.press(box, "Create");
      TestProgram.waitFor("legacy spare on device 4", () -> "Legacy Spare".equals(TestProgram.segment(4, "0")));
      // RG0, the only legacy mirror, has its spare now.
      TestProgram.waitFor("Create disabled", () -> !TestProgram.button(box, "Create").isEnabled());
      // The box is closed and reopened because Create stays disabled in it now.
      TestProgram.press(box, "Close");
      TestProgram.closed(box);

      // A second legacy spare goes onto device 6, the other freed bootable segment.
      JDialog again = open("Create Legacy Spare");
      TestProgram.selectRows(TestProgram.table(again, 0), "| 3| 0|");
      TestProgram.press(again, "Create");
      TestProgram.waitFor("legacy spare on device 6", () -> "Legacy Spare".equals(TestProgram.segment(6, "0")));
      TestProgram.press(again, "Close");
      // No bootable segment is left.
      TestProgram.waitFor("menus", () -> !enabled("Create Legacy Spare") && !enabled("Create Legacy RAID Group")
         && enabled("Delete Legacy Spare") && enabled("Convert Legacy Spare"));
      }

   @Test
   @Order(5)
   void deleteLegacySpareReturnsItToAvailable()
      {
      JDialog box = open("Delete Legacy Spare");
      // Sized to a member of RG0.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 4| Legacy Spare| 0| 40.0 GB|");
      // The row is matched by device 4, use, LBN 0 and size together, so only device 4's legacy
      // spare is chosen.
      TestProgram.press(box, "Delete");
      TestProgram.confirm("Delete Legacy Spare Verification");
      TestProgram.waitFor("device 4 available", () -> "Available".equals(TestProgram.segment(4, "0")));
      assertEquals("Legacy Spare", TestProgram.segment(6, "0"));
      }

   @Test
   @Order(6)
   void convertLegacySpareMakesItAGlobalSpare()
      {
      JDialog box = open("Convert Legacy Spare");
      // Only device 6 still holds a legacy spare after the previous test.
      TestProgram.selectRows(TestProgram.table(box, 0), "| 6| Legacy Spare|");
      TestProgram.press(box, "Convert");
      TestProgram.confirm("Convert Legacy Spare Verification");
      TestProgram.waitFor("global spare on device 6", () -> "Global Spare".equals(TestProgram.segment(6, "0")));
      TestProgram.waitFor("menus", () -> !enabled("Delete Legacy Spare") && !enabled("Convert Legacy Spare"));
      }

   @Test
   @Order(7)
   void createLegacyGroupFromTheBootableSegment()
      {
      JDialog box = open("Create Legacy RAID Group");
      JTable segments = TestProgram.table(box, 0);
      // Only device 4 still has its first segment Available at LBN 0 on target 0.
      TestProgram.waitFor("bootable segments", () -> segments.getRowCount() == 1);
      // The first combo box offers group numbers 4 to 6, and the second offers the two
      // configurations.
      assertEquals(List.of("4", "5", "6"), items(box, 0));
      assertEquals(List.of("Contiguous", "Concatenated"), items(box, 1));
      // Nothing selected: refused in the dialog, which stays open.
      TestProgram.press(box, "Create");
      // The error box is answered, and RG4 stays Unused, so nothing was sent.
      TestProgram.press(TestProgram.dialog("Create Legacy RAID Group Error"), "OK");
      assertEquals("Unused", TestProgram.group(4).status);

      // Picks group number 5 and device 4's segment at path 2, target 0.
      TestProgram.edt(() -> { TestProgram.find(box, JComboBox.class, c -> true).setSelectedItem("5"); return null; });
      TestProgram.selectRows(segments, "| 2| 0|");
      TestProgram.press(box, "Create");
      TestProgram.waitFor("RG5 created", () -> TestProgram.group(5).status.equals("Online")
         && treeRows().contains("Legacy RG 5"));
      RaidGroupDescriptor group = TestProgram.group(5);
      // The new group is legacy, in the Old format, and Contiguous, with device 4's first segment
      // as its member.
      assertEquals("Old", group.metadataFormat);
      assertEquals("Contiguous", group.configuration);
      assertEquals("Member", TestProgram.segment(4, "0"));
      }

   @Test
   @Order(8)
   void convertRefusesEmptyUsedAndInvalidLabels()
      {
      JDialog label = convertRaidGroup5();
      JTextField field = TestProgram.find(label, JTextField.class, f -> true);
      // The label box opens with Volume F already filled in.
      assertEquals("Volume F", TestProgram.edt(field::getText));
      // An empty label and Volume B, which is already in use, are refused before anything is sent,
      // and the label box stays open after each error box.
      for (String refused : new String[] {"", "Volume B"})
         {
         TestProgram.edt(() -> { field.setText(refused); return null; });
         TestProgram.press(label, "OK");
         JDialog error = TestProgram.dialog("RAID Group Label Error");
         TestProgram.press(error, "OK");
         TestProgram.closed(error);
         assertTrue(TestProgram.edt(label::isShowing), refused);
         }
      // The daemon refuses labels over 32 characters.
      TestProgram.edt(() -> { field.setText("A label far too long for the daemon"); return null; });
      // This label passes the program's own checks, but the daemon refuses it, so a metadata error
      // box appears and RG5 stays Old.
      TestProgram.press(label, "OK");
      TestProgram.press(TestProgram.dialog("Convert RAID Group Metadata Error"), "OK");
      assertEquals("Old", TestProgram.group(5).metadataFormat);
      }

   @Test
   @Order(9)
   void convertLegacyGroupGivesItTheLabel()
      {
      JDialog label = convertRaidGroup5();
      TestProgram.edt(() -> { TestProgram.find(label, JTextField.class, f -> true).setText("Boot Volume"); return null; });
      TestProgram.press(label, "OK");
      // The tree shows a converted group by its label followed by its number in parentheses.
      TestProgram.waitFor("RG5 converted", () -> TestProgram.group(5).metadataFormat.equals("New")
         && treeRows().contains("Boot Volume (RG5)"));
      assertEquals("Boot Volume", TestProgram.group(5).label);
      }

   /** Opens Convert Legacy RAID Group for RG5 and returns the label box it asks with. */
   private static JDialog convertRaidGroup5()
      {
      JDialog box = open("Convert Legacy RAID Group");
      TestProgram.selectRows(TestProgram.table(box, 0), "| 5|");
      TestProgram.press(box, "Convert");
      TestProgram.confirm("Convert Legacy RAID Group Verification");
      // The label box appears only after the verification box has been confirmed.
      return TestProgram.dialog("Enter RAID Group Label");
      }

   /** Chooses a Legacy Support item once it is enabled and returns the dialog of that title. */
   private static JDialog open(String item)
      {
      // The dialog opened by an item has the item's text as its title, so the same string finds
      // both.
      TestProgram.waitFor(item + " enabled", () -> enabled(item));
      TestProgram.choose(MENU, item);
      return TestProgram.dialog(item);
      }

   private static boolean enabled(String item)
      {
      return TestProgram.edt(() -> TestProgram.menuItem(MENU, item).isEnabled());
      }

   /** The items of the box's combo box with the given index. */
   private static List<String> items(JDialog box, int index)
      {
      return TestProgram.edt(() -> {
         List<JComboBox> boxes = new ArrayList<>();
         // The predicate never matches, so every combo box is visited and collected in order.
         TestProgram.find(box, JComboBox.class, c -> !boxes.add(c));
         List<String> items = new ArrayList<>();
         // String.valueOf turns each item into text, so the lists compare equal to lists of
         // strings.
         for (int i = 0; i < boxes.get(index).getItemCount(); i++) items.add(String.valueOf(boxes.get(index).getItemAt(i)));
         return items;
         });
      }

   private static List<String> treeRows()
      {
      JTree tree = TestProgram.find(program.hostConnectionTreePane, JTree.class, t -> true);
      return TestProgram.edt(() -> {
         List<String> rows = new ArrayList<>();
         // Each row is the text of its last path node, such as "Legacy RG 4" or "Boot Volume
         // (RG5)".
         for (int row = 0; row < tree.getRowCount(); row++) rows.add(tree.getPathForRow(row).getLastPathComponent().toString());
         return rows;
         });
      }
   }
