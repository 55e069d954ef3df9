/*
 * Drives the menus, dialogs and tables of one running program through TestProgram in a fixed
 * order, with TestProgram.server acting as the daemon. The tests build on one another. The
 * configuration saved in order 3 sets the log and purge paths, the Warning pop-up level and the
 * Resources option that later tests rely on. Order 4 makes COPY the log file, and orders 5 and 6
 * purge it. The helpers read Swing state inside TestProgram.edt. They turn each table row into
 * bar-separated text, so the tests can match rows as substrings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The File, Window and Help jobs: About, the Event Log window, the configuration options and their
 * effect on the menus, the event log file and its purges, the Task Summary and the resources.
 * Logging goes to files of this test in the working directory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileWindowHelpTest
   {
   /**
    * Resolved against the working directory once, so the same text is typed into the configuration
    * fields and compared with the saved preferences.
    */
   static final Path LOG = Path.of("fwh-events.evl").toAbsolutePath();
   static final Path COPY = Path.of("fwh-earlier.evl").toAbsolutePath();
   static final Path PURGE = Path.of("fwh-events.bak").toAbsolutePath();
   /**
    * Check-box labels of the configuration box, in the same order as the preference keys checked
    * after the first save.
    */
   static final String[] OPTIONS = {"Legacy Support", "Delete RAID Group Member", "Resource Information", "Advanced RAID",
      "Write Events To Log File"};
   /**
    * The one program all tests act on; its windows, lists and files carry over from one test to
    * the next.
    */
   static StorageManagementUtility program;

   @BeforeAll
   static void start() throws Exception
      {
      program = TestProgram.start(60);
      }

   @AfterAll
   static void cleanUp() throws Exception
      {
      // deleteIfExists lets cleanup finish even when a failed test never created one of the files.
      for (Path file : new Path[] {LOG, COPY, PURGE}) Files.deleteIfExists(file);
      }

   @Test
   @Order(1)
   void aboutShowsTheNamesAndCloses()
      {
      TestProgram.choose("Help", "About");
      JDialog box = TestProgram.dialog("About SATARAID5");
      for (String name : new String[] {"SATARAID5", "Example Storage Corp"})
         assertTrue(TestProgram.find(box, JLabel.class, l -> name.equals(l.getText())) != null, name);
      TestProgram.press(box, "OK");
      TestProgram.closed(box);
      }

   @Test
   @Order(2)
   void eventLogListsTheApplicationAndDaemonEventsAndFollowsNewOnes()
      {
      TestProgram.choose("Window", "Event Log");
      JFrame page = TestProgram.frame("Event Log");
      JTable events = TestProgram.table(page, 0);
      String[] expected = {"|Controller 0 - SR5 Stand-in|Controller|Informational|Controller 0 started|",
         "|RAID Group|Warning|RAID Group 2 (Volume C) is Reduced|", "|Application|Informational|Database initialized..|"};
      // waitFor polls, because the start-up events may not all be listed when the window opens.
      // The expected strings leave out the date and time cells at the start of each row, so
      // contains matches the rest.
      TestProgram.waitFor("start-up events", () -> rows(events).size() == 3);
      for (int row = 0; row < 3; row++) assertTrue(rows(events).get(row).contains(expected[row]), expected[row]);
      // The open window must show an event queued on the server as a fourth row without being
      // reopened.
      TestProgram.server.queueEvent("Device", "Informational", "Device at path 3 target 1 detected");
      TestProgram.waitFor("new event", () -> rows(events).size() == 4
         && rows(events).get(3).contains("|Device|Informational|Device at path 3 target 1 detected|"));
      TestProgram.press(page, "Close");
      TestProgram.closed(page);
      }

   @Test
   @Order(3)
   void configurationIsSavedAndRebuildsTheMenus()
      {
      JDialog box = configuration();
      // Before any change, all options are off, the paths are eventlog.evl and eventlog.bak in the
      // working directory, and the pop-up level is Error.
      for (String option : OPTIONS) assertFalse(TestProgram.edt(() -> checkBox(box, option).isSelected()), option);
      // field returns text fields in component order, so index 0 is the log path and index 1 is
      // the purge path.
      assertEquals(Path.of("eventlog.evl").toAbsolutePath().toString(), TestProgram.edt(() -> field(box, 0).getText()));
      assertEquals(Path.of("eventlog.bak").toAbsolutePath().toString(), TestProgram.edt(() -> field(box, 1).getText()));
      assertEquals("Error", TestProgram.edt(() -> TestProgram.find(box, JComboBox.class, c -> true).getSelectedItem()));
      // The changes run inside save, on the event dispatch thread, before OK is pressed.
      save(box, () -> {
         for (String option : OPTIONS) checkBox(box, option).setSelected(true);
         field(box, 0).setText(LOG.toString());
         field(box, 1).setText(PURGE.toString());
         TestProgram.find(box, JComboBox.class, c -> true).setSelectedItem("Warning");
         });
      // Each option brings its own items: Delete Member under Device, Resources under Window and
      // the Legacy Support menu. waitFor is used because the rebuild may not be done when the box
      // has closed.
      TestProgram.waitFor("menus", () -> TestProgram.menuItem("Device", "Delete Member") != null
         && TestProgram.menuItem("Window", "Resources") != null
         && TestProgram.menuItem("Legacy Support", "Create Legacy Spare") != null);
      // The saved configuration is read straight from this user-preferences node, key by key.
      Preferences saved = Preferences.userRoot().node("/Sam/System/Configuration");
      for (String key : new String[] {"legacySupportOption", "deleteMemberOption", "resourceInfoOption", "advancedRaidOption",
         "logfilegen"}) assertTrue(saved.getBoolean(key, false), key);
      assertEquals(LOG.toString(), saved.get("logfilepath", ""));
      assertEquals(PURGE.toString(), saved.get("purgefilepath", ""));
      assertEquals("Warning", saved.get("popUpLevel", ""));
      // The new log file does not exist yet, so the events shown stay.
      assertFalse(program.databaseManager.eventDatabase.getEventList().isEmpty());

      // The saved options are shown next time; without two of them their menus go.
      JDialog again = configuration();
      for (String option : OPTIONS) assertTrue(TestProgram.edt(() -> checkBox(again, option).isSelected()), option);
      assertEquals(LOG.toString(), TestProgram.edt(() -> field(again, 0).getText()));
      // Clearing two options must remove their menus while Resources stays, so each menu follows
      // only its own option.
      save(again, () -> {
         checkBox(again, "Legacy Support").setSelected(false);
         checkBox(again, "Delete RAID Group Member").setSelected(false);
         });
      TestProgram.waitFor("menus gone", () -> TestProgram.menuItem("Device", "Delete Member") == null
         && TestProgram.menuItem("Legacy Support", "Create Legacy Spare") == null);
      assertTrue(TestProgram.menuItem("Window", "Resources") != null);
      assertFalse(saved.getBoolean("legacySupportOption", true));
      assertFalse(saved.getBoolean("deleteMemberOption", true));
      }

   @Test
   @Order(4)
   void eventsGoToTheLogFileAndAreReadBackFromIt() throws Exception
      {
      EventDatabase database = program.databaseManager.eventDatabase;
      int shown = database.getEventList().size();
      // Only the Warning event reaches the Warning pop-up level set earlier, so the test dismisses
      // one notification box.
      TestProgram.server.queueEvent("Device", "Informational", "Device at path 3 target 0 is cool");
      TestProgram.server.queueEvent("Device", "Warning", "Device at path 3 target 0 is hot");
      // Warnings pop up at the configured level.
      TestProgram.press(TestProgram.dialog("New event notification"), "OK");
      TestProgram.waitFor("two events", () -> database.getEventList().size() == shown + 2);
      // Keeps the fields of the two new events so they can be compared after the log file is read
      // back.
      List<String> written = fields(database.getEventList().subList(shown, shown + 2));
      // The log line must end with Device, Warning and the message, each wrapped in the character
      // with code 31, separated by tabs and ended by a newline.
      char u = 31;
      assertTrue(Files.readString(LOG).endsWith("" + u + "Device" + u + "\t" + u + "Warning" + u + "\t"
         + u + "Device at path 3 target 0 is hot" + u + "\n"));

      // The log of an earlier session is read when it becomes the log file.
      Files.copy(LOG, COPY);
      // COPY holds only the events written since LOG was set, so making it the log file must leave
      // exactly those two events in the list.
      JDialog box = configuration();
      save(box, () -> field(box, 0).setText(COPY.toString()));
      TestProgram.waitFor("events read back", () -> fields(database.getEventList()).equals(written));
      }

   @Test
   @Order(5)
   void purgeMovesTheLogToThePurgeFileAndEmptiesTheList() throws Exception
      {
      TestProgram.choose("Window", "Event Log");
      JTable events = TestProgram.table(TestProgram.frame("Event Log"), 0);
      // The two rows are the events read back from COPY in the previous test.
      TestProgram.waitFor("events from the log file", () -> rows(events).size() == 2);
      String log = Files.readString(COPY);
      // COPY is the log file now, so this purge must move its text into PURGE and leave COPY
      // empty.
      purge("Purge, moving the log to the purge file");
      TestProgram.waitFor("list emptied", () -> events.getRowCount() == 0);
      assertTrue(program.databaseManager.eventDatabase.getEventList().isEmpty());
      assertEquals("", Files.readString(COPY));
      assertEquals(log, Files.readString(PURGE));
      }

   @Test
   @Order(6)
   void otherPurgesAppendToReplaceOrLeaveThePurgeFile() throws Exception
      {
      JTable events = TestProgram.table(TestProgram.frame("Event Log"), 0);
      // Each purge way below is checked against PURGE as it stood just before: append adds the new
      // log, replace keeps only it, and no-save leaves PURGE unchanged.
      String saved = Files.readString(PURGE);
      // The list is empty after the previous purge, so the one logged event is all that COPY
      // holds.
      String log = logOneEvent(events, "appended");
      purge("Purge, appending to the purge file");
      TestProgram.waitFor("list emptied", () -> events.getRowCount() == 0);
      assertEquals(saved + log, Files.readString(PURGE));
      assertEquals("", Files.readString(COPY));

      log = logOneEvent(events, "replacing");
      purge("Purge, replacing the purge file");
      TestProgram.waitFor("list emptied", () -> events.getRowCount() == 0);
      assertEquals(log, Files.readString(PURGE));
      assertEquals("", Files.readString(COPY));

      // The event dropped here must leave PURGE holding only the event logged for replacing.
      logOneEvent(events, "dropped");
      purge("Purge without saving");
      TestProgram.waitFor("list emptied", () -> events.getRowCount() == 0);
      assertEquals(log, Files.readString(PURGE));
      assertEquals("", Files.readString(COPY));

      // With logging off the purge clears the list only and leaves the file alone.
      JDialog box = configuration();
      // With logging off, COPY gets text written by hand, which the next purge must leave as it
      // is.
      save(box, () -> checkBox(box, "Write Events To Log File").setSelected(false));
      Files.writeString(COPY, "earlier session");
      logOneEvent(events, "not logged");
      purge("Purge without saving");
      TestProgram.waitFor("list emptied", () -> events.getRowCount() == 0);
      assertEquals("earlier session", Files.readString(COPY));
      }

   @Test
   @Order(7)
   void taskSummaryFollowsTheRebuildAndModifyChangesItsPriority()
      {
      TestProgram.choose("RAID Group", "Rebuild RAID Group");
      JDialog rebuild = TestProgram.dialog("Rebuild RAID Group");
      // Selects RAID group 2 to rebuild, and the segment at path 3, target 0, to rebuild onto.
      TestProgram.selectRows(TestProgram.table(rebuild, 0), "| 2|");
      TestProgram.selectRows(TestProgram.table(rebuild, 1), "| 3| 0|");
      TestProgram.press(rebuild, "Rebuild");
      TestProgram.closed(rebuild);
      TestProgram.choose("Window", "Task Manager");
      JFrame page = TestProgram.frame("Task Summary");
      JTable tasks = TestProgram.table(page, 0);
      // The row's last two cells are progress and priority. Progress must move from 0% to 10%
      // while the window stays open.
      TestProgram.waitFor("rebuild listed", () -> rows(tasks).equals(List.of("|0|Rebuild|2|1|Running|0%|5|")));
      TestProgram.waitFor("progress followed", () -> rows(tasks).equals(List.of("|0|Rebuild|2|1|Running|10%|5|")));

      TestProgram.selectRows(tasks, "|Rebuild|");
      TestProgram.press(page, "Modify...");
      JDialog box = TestProgram.dialog("Modify Task");
      AbstractButton ok = TestProgram.button(box, "OK");
      // OK waits for a priority other than the task's.
      assertFalse(TestProgram.edt(ok::isEnabled));
      // Choosing priority 8 differs from the task's 5, which enables OK.
      TestProgram.edt(() -> { TestProgram.find(box, JComboBox.class, c -> true).setSelectedItem("8"); return null; });
      TestProgram.press(box, "OK");
      TestProgram.closed(box);
      // Only the daemon's reply to the next poll brings the new priority in.
      TestProgram.waitFor("priority 8", () -> rows(tasks).get(0).endsWith("|8|"));
      // The task list keeps the priority as the string "8", the same text the table shows.
      assertEquals("8", ((TaskDescriptor) program.databaseManager.taskDatabase.getTaskList().get(0)).priority);
      }

   @Test
   @Order(8)
   void resourcesShowTheLimitsAgainstUseAndTheLink()
      {
      TestProgram.choose("Window", "Resources");
      JFrame page = TestProgram.frame("Resource Information");
      // Counts read as used of maximum, for example 5 of 8 RAID groups, after the changes of the
      // earlier tests. The Connection row names the server's port.
      String[][] expected = {{"Controller Type", "SR5 Stand-in"}, {"RAID Groups", "5 of 8"},
         {"Multiple Member RAID Groups", "5 of 8"}, {"Single Member RAID Groups", "0"},
         {"Contiguous RAID Groups", "0 of 8"}, {"Legacy RAID Groups", "2 of 4"},
         {"Spares", "1 of 8"}, {"Legacy Spares", "0"}, {"Maximum Devices", "8"}, {"Paths x Targets", "4 x 2"},
         {"Maximum Members Per RAID Group", "8"}, {"Maximum Members Per Device", "4"},
         {"Maximum Contiguous RAID Groups Per Device", "4"}, {"Link Status", "Up"},
         {"Connection", "Remote 127.0.0.1:4242, controller 0"}};
      // Each row is polled, since the values can arrive after the window opens.
      for (String[] row : expected) TestProgram.waitFor(row[0], () -> value(page, row[0]).equals(row[1]));
      // Start-up alone moves about 34 KB.
      TestProgram.waitFor("bytes counted", () -> program.databaseManager.commManager.getCommLink().transferred > 30000);
      }

   private static JDialog configuration()
      {
      TestProgram.choose("File", "Configuration...");
      return TestProgram.dialog("Configuration Screen");
      }

   /** Changes the configuration box's controls and presses OK. */
   private static void save(JDialog box, Runnable change)
      {
      // The change runs on the event dispatch thread, wrapped in a task that returns null for edt.
      TestProgram.edt(() -> { change.run(); return null; });
      TestProgram.press(box, "OK");
      TestProgram.closed(box);
      }

   private static JCheckBox checkBox(JDialog box, String text)
      {
      return TestProgram.find(box, JCheckBox.class, c -> text.equals(c.getText()));
      }

   private static JTextField field(JDialog box, int index)
      {
      List<JTextField> fields = new ArrayList<>();
      // The predicate adds each field and returns false, so find never matches and visits every
      // text field in component order.
      TestProgram.find(box, JTextField.class, f -> !fields.add(f));
      return fields.get(index);
      }

   /** Chooses a way in the purge box of the open Event Log window. */
   private static void purge(String way)
      {
      TestProgram.press(TestProgram.frame("Event Log"), "Purge...");
      JDialog box = TestProgram.dialog("Purge Event Log");
      // The way is chosen by its exact item text in the first combo box of the purge box.
      TestProgram.edt(() -> { TestProgram.find(box, JComboBox.class, c -> true).setSelectedItem(way); return null; });
      TestProgram.press(box, "OK");
      TestProgram.closed(box);
      }

   /** Has the daemon send one event, waits for it in the list and returns the log file. */
   private static String logOneEvent(JTable events, String text) throws Exception
      {
      TestProgram.server.queueEvent("Device", "Informational", text);
      // Waits until the list holds only this event, which works because every purge before it
      // empties the list. The return value is whatever COPY holds at that moment.
      TestProgram.waitFor(text, () -> rows(events).size() == 1 && rows(events).get(0).endsWith("|" + text + "|"));
      return Files.readString(COPY);
      }

   private static List<String> fields(List<?> events)
      {
      List<String> fields = new ArrayList<>();
      for (Object o : events)
         {
         EventDescriptor e = (EventDescriptor) o;
         // Joins the six fields with bars, so lists of events compare as lists of strings.
         fields.add(String.join("|", e.EventDate, e.EventTime, e.EventSource, e.EventType, e.EventLevel, e.EventMessage));
         }
      return fields;
      }

   /** The value shown beside a row name of the Resource Information window. */
   private static String value(Container page, String name)
      {
      return TestProgram.edt(() -> {
         // A row name is a label ending in a colon, and its value is the next component in the
         // same parent. null comes back when the name label is the last component.
         JLabel label = TestProgram.find(page, JLabel.class, l -> (name + ":").equals(l.getText()));
         Container row = label.getParent();
         for (int i = 0; i < row.getComponentCount() - 1; i++)
            if (row.getComponent(i) == label) return ((JLabel) row.getComponent(i + 1)).getText();
         return null;
         });
      }

   private static List<String> rows(JTable table)
      {
      return TestProgram.edt(() -> {
         List<String> rows = new ArrayList<>();
         for (int row = 0; row < table.getRowCount(); row++)
            {
            StringBuilder line = new StringBuilder("|");
            // Each cell ends with a bar after a leading one, giving "|a|b|". contains and endsWith
            // can then match whole cells, not parts of a cell.
            for (int col = 0; col < table.getColumnCount(); col++) line.append(table.getValueAt(row, col)).append('|');
            rows.add(line.toString());
            }
         return rows;
         });
      }
   }
