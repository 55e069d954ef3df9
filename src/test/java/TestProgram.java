/*
 * Lets the GUI tests start the program and the IoctlServer and work the Swing windows as a user
 * would. Windows and components are found by type, title or text, every check runs on the event
 * dispatch thread through edt, and every click is queued with invokeLater so that a modal dialog
 * it opens cannot block the test thread. waitFor polls a condition every 100 ms for up to 30 s,
 * and the lookups of dialogs, frames, enabled buttons and table rows go through it. The static
 * server is shared with the test classes, which read what it received and put faults into it.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * Starts the stand-in daemon and the program in the test's JVM and drives the program's windows the
 * way a user would. Modal dialogs block the thread that opens them, so every click is queued on the
 * event thread and the test waits for its outcome.
 */
final class TestProgram
   {
   /**
    * Set by start, or directly by a test class that needs other settings; the tests read it
    * afterwards.
    */
   static IoctlServer server;

   /** Starts the stand-in on port 4242 and the program with the given options switched on. */
   static StorageManagementUtility start(int taskSeconds, String... configuration) throws Exception
      {
      // Port 4242 is also the port that deleteElsewhere in the RAID group tests connects to.
      server = new IoctlServer(4242, taskSeconds);
      server.start();
      return startProgram(new String[] {"-min"}, configuration);
      }

   /** Clears the saved preferences, switches the options on and starts the program. */
   static StorageManagementUtility startProgram(String[] arguments, String... configuration) throws Exception
      {
      // Removing the whole /Sam node first keeps options from an earlier run out of this one; only
      // the named options are then set to true.
      Preferences.userRoot().node("/Sam").removeNode();
      Preferences options = Preferences.userRoot().node("/Sam/System/Configuration");
      for (String option : configuration) options.putBoolean(option, true);
      // Flushed so the stored values are written before main starts.
      options.flush();
      // main runs on its own thread, so the test thread can go on to wait for the window instead
      // of blocking in startup.
      new Thread(() -> StorageManagementUtility.main(arguments)).start();
      return mainWindow();
      }

   static StorageManagementUtility mainWindow()
      {
      // The menu bar check makes sure the window is built far enough for menuItem to work, not
      // just shown.
      waitFor("the main window", () -> StorageManagementUtility.storageManagementUtility != null
         && StorageManagementUtility.storageManagementUtility.isShowing()
         && StorageManagementUtility.storageManagementUtility.getJMenuBar() != null);
      return StorageManagementUtility.storageManagementUtility;
      }

   static RaidGroupDescriptor group(int raidGroup)
      {
      // Reads through the static main window, so it works only after mainWindow has returned.
      return StorageManagementUtility.storageManagementUtility.databaseManager.raidGroupDatabase.get(raidGroup);
      }

   /** Status of the segment of a device at a starting LBN (hex), or null if there is none. */
   static String segment(int device, String startingPlbn)
      {
      DeviceDescriptor d = StorageManagementUtility.storageManagementUtility.databaseManager.deviceDatabase.getDevice(device);
      // Compared as strings, so the hex LBN must be written exactly as the database holds it.
      for (Object o : d.segmentArray)
         if (((SegmentDescriptor) o).startingPlbn.equals(startingPlbn)) return ((SegmentDescriptor) o).status;
      return null;
      }

   static void waitFor(String what, BooleanSupplier condition)
      {
      // The deadline is 30 s from the call; each pass runs the condition on the event thread and
      // then sleeps 100 ms.
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end)
         {
         // A RuntimeException, such as one thrown because a window or row is not there yet, counts
         // as false and the poll is repeated.
         try { if (edt(() -> condition.getAsBoolean())) return; }
         catch (RuntimeException e) { /* not there yet */ }
         // An interrupt ends the loop early, and the test then fails as a timeout.
         try { Thread.sleep(100); } catch (InterruptedException e) { break; }
         }
      fail("timed out waiting for " + what);
      }

   static <T> T edt(Callable<T> task)
      {
      // invokeAndWait throws when called on the event thread, so the task runs directly there.
      if (SwingUtilities.isEventDispatchThread())
         {
         try { return task.call(); } catch (Exception e) { throw new RuntimeException(e); }
         }
      AtomicReference<T> result = new AtomicReference<>();
      AtomicReference<Exception> failure = new AtomicReference<>();
      try
         {
         SwingUtilities.invokeAndWait(() -> {
            // Exceptions from the task are carried back through failure instead of being lost on
            // the event thread.
            try { result.set(task.call()); } catch (Exception e) { failure.set(e); }
            });
         }
      catch (Exception e) { throw new RuntimeException(e); }
      // Every failure reaches the caller as a RuntimeException, which waitFor treats as "not yet".
      if (failure.get() != null) throw new RuntimeException(failure.get());
      return result.get();
      }

   static JMenuItem menuItem(String menuName, String itemName)
      {
      return edt(() -> {
         JMenuBar bar = StorageManagementUtility.storageManagementUtility.getJMenuBar();
         for (int m = 0; m < bar.getMenuCount(); m++)
            {
            JMenu menu = bar.getMenu(m);
            // JMenuBar.getMenu returns null for entries that are not JMenus, and JMenu.getItem
            // returns null for components such as separators, so both are skipped.
            if (menu == null || !menu.getText().equals(menuName)) continue;
            for (int i = 0; i < menu.getItemCount(); i++)
               if (menu.getItem(i) != null && menu.getItem(i).getText().equals(itemName)) return menu.getItem(i);
            }
         // null when the menu or the item is missing, which lets a test assert that an item is
         // absent.
         return null;
         });
      }

   /** Chooses an enabled menu item without waiting for what it opens. */
   static void choose(String menuName, String itemName)
      {
      JMenuItem item = menuItem(menuName, itemName);
      // Fails at once, without waiting, if the item is missing or disabled.
      assertTrue(item != null && edt(() -> item.isEnabled()), menuName + " > " + itemName + " is enabled");
      click(item);
      }

   static void click(AbstractButton button)
      {
      // invokeLater returns at once, so the test thread is not held while a modal dialog opened by
      // the click is showing.
      SwingUtilities.invokeLater(button::doClick);
      }

   static JDialog dialog(String title)
      {
      AtomicReference<JDialog> found = new AtomicReference<>();
      waitFor("dialog " + title, () -> {
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) found.set((JDialog) w);
         return found.get() != null;
         });
      return found.get();
      }

   static JFrame frame(String title)
      {
      AtomicReference<JFrame> found = new AtomicReference<>();
      waitFor("window " + title, () -> {
         for (Window w : Window.getWindows())
            if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) found.set((JFrame) w);
         return found.get() != null;
         });
      return found.get();
      }

   static boolean closed(Window window)
      {
      // Fails the test rather than returning false, so the result is true whenever it returns;
      // getName is used only in the timeout message.
      waitFor("closing of " + window.getName(), () -> !window.isShowing());
      return true;
      }

   /** The first component of the given type under the container that passes the test. */
   static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test)
      {
      return edt(() -> search(container, type, test));
      }

   private static <T extends Component> T search(Container container, Class<T> type, Predicate<T> test)
      {
      // Depth-first in component order, each component tested before its children, so the first
      // match found is returned.
      for (Component c : container.getComponents())
         {
         if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
         if (c instanceof Container)
            {
            T found = search((Container) c, type, test);
            if (found != null) return found;
            }
         }
      return null;
      }

   static AbstractButton button(Container container, String text)
      {
      // The text must match exactly, and the assertion fails the test if no such button exists.
      AbstractButton b = find(container, AbstractButton.class, x -> text.equals(x.getText()));
      assertTrue(b != null, "button " + text);
      return b;
      }

   /** Clicks a button of a dialog once it is enabled. */
   static void press(Container container, String text)
      {
      AbstractButton b = button(container, text);
      // A button may stay disabled until a selection or a background step completes, so the press
      // waits until it is enabled.
      waitFor(text + " enabled", b::isEnabled);
      click(b);
      }

   /** Answers a confirmation box. */
   static void confirm(String title)
      {
      press(dialog(title), "Yes");
      }

   /** Selects the rows of the table whose cells, joined by '|', contain the text. */
   static void selectRows(JTable table, String... texts)
      {
      waitFor("rows " + String.join(",", texts), () -> {
         // The selection is cleared on each poll, so rows selected by an earlier unsuccessful pass
         // do not pile up.
         table.clearSelection();
         int selected = 0;
         for (int row = 0; row < table.getRowCount(); row++)
            {
            StringBuilder line = new StringBuilder("|");
            // Each cell is followed by '|' after a leading '|'; cells "a" and "b" give "|a|b|",
            // which contains "|a|" but not "|b|a|".
            for (int col = 0; col < table.getColumnCount(); col++) line.append(table.getValueAt(row, col)).append('|');
            for (String text : texts)
               if (line.indexOf(text) >= 0)
                  {
                  table.addRowSelectionInterval(row, row);
                  selected++;
                  }
            }
         // Each text that matches a row adds one, so the wait ends when the matches add up to the
         // number of texts, as when each text picks out exactly one row.
         return selected == texts.length;
         });
      }

   static JTable table(Container container, int index)
      {
      return edt(() -> {
         java.util.List<JTable> tables = new java.util.ArrayList<>();
         collect(container, tables);
         // Index 0 is the first JTable in depth-first order; an index past the end throws, and edt
         // passes that on as a RuntimeException.
         return tables.get(index);
         });
      }

   /** Clicks the header of the table's column at the given view index. */
   static void clickHeader(JTable table, int column)
      {
      edt(() -> {
         JTableHeader h = table.getTableHeader();
         // A single left click two pixels inside the column's header rectangle, sent straight to
         // the header's listeners.
         h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, h.getHeaderRect(column).x + 2, 2, 1, false, MouseEvent.BUTTON1));
         return null;
         });
      }

   private static void collect(Container container, java.util.List<JTable> tables)
      {
      for (Component c : container.getComponents())
         {
         // A JTable's own children are not searched, so only the outermost tables are listed.
         if (c instanceof JTable) tables.add((JTable) c);
         else if (c instanceof Container) collect((Container) c, tables);
         }
      }
   }
