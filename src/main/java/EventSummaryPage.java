/*
 * Shows the event database's entries in a six-column table and keeps it current. The constructor
 * registers a listener whose every call runs refresh, which replaces eventList with the database's
 * list and tells the table model to re-read it; closeFrame removes that listener before the window
 * closes. The table model reads eventList directly, so it shows whichever list refresh last
 * fetched. The Purge button runs purgeEventLog, which calls one of the database's purge methods
 * and then notifies listeners, so the table reloads through the same refresh path.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Window → Event Log: lists the event table, follows new events and purges the log.
 */
public class EventSummaryPage extends KFrame
{
    /**
     * The order here must match the switch in EventTableModel.getValueAt and the width array in
     * buildTablePanel.
     */
    private static final String[] columnNames = {"Date", "Time", "Source", "Type", "Level", "Message"};
    /**
     * Purge choices, in the order the purge methods are called in purgeEventLog.
     */
    private static final String[] purgeOptions = {"Purge without saving", "Purge, moving the log to the purge file",
        "Purge, replacing the purge file", "Purge, appending to the purge file"};
    /**
     * Kept in a field so closeFrame can remove the same instance the constructor registered.
     */
    private Runnable eventDatabaseUpdateListener;
    /**
     * Starts empty, so the first refresh sees an old size of zero and scrolls to the last event
     * whenever the database already holds events.
     */
    private ArrayList eventList = new ArrayList();
    private JTable eventTable;
    private EventTableModel eventTableModel = new EventTableModel();

    public EventSummaryPage ( DatabaseManager databaseManager, String title )
    {
        beginFrameInit(databaseManager, databaseManager.storageManagementUtility, title);
        getContentPane().add(buildTablePanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

        eventDatabaseUpdateListener = new Runnable()
        {
            public void run ()
            {
                refresh();
            }
        };
        databaseManager.eventDatabase.addUpdateListener(eventDatabaseUpdateListener);
        // Loads the current contents now instead of waiting for the first database change.
        refresh();
        completeFrameInit();
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();
        JButton purgeButton = new JButton("Purge...");
        JButton closeButton = new JButton("Close");
        purgeButton.setMnemonic(KeyEvent.VK_P);
        closeButton.setMnemonic(KeyEvent.VK_C);
        purgeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                purgeEventLog();
            }
        });
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                closeFrame();
            }
        });
        buttonPanel.add(purgeButton);
        buttonPanel.add(closeButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return buttonPanel;
    }

    private JPanel buildTablePanel ()
    {
        JPanel panel = new JPanel(new BorderLayout());
        eventTable = new JTable(eventTableModel);
        // The viewport is 720 pixels wide and 16 rows tall; with a 16-pixel row height, for
        // example, it is 256 pixels high.
        eventTable.setPreferredScrollableViewportSize(new Dimension(720, 16 * eventTable.getRowHeight()));
        // One preferred width per entry of columnNames, in the same order; together they come to
        // 810 pixels.
        int[] columnWidths = {70, 90, 170, 90, 90, 300};
        for (int column = 0; column < columnWidths.length; column++)
            eventTable.getColumnModel().getColumn(column).setPreferredWidth(columnWidths[column]);
        panel.add(new JScrollPane(eventTable));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
        return panel;
    }

    protected void closeFrame ()
    {
        // Removed before super.closeFrame so a later database change does not refresh this window
        // after it closes.
        databaseManager.eventDatabase.removeUpdateListener(eventDatabaseUpdateListener);
        super.closeFrame();
    }

    /**
     * Asks how to purge and purges. The saving purges work on the log file, so they are offered
     * only while logging is on; with logging off, purging clears the list only. The purges do not
     * notify listeners, so this does.
     */
    private void purgeEventLog ()
    {
        StorageManagementUtility smu = storageManagementUtility;
        EventDatabase eventDatabase = databaseManager.eventDatabase;
        // With logging off only the first option is offered, so the dialog can return that option
        // or null and nothing else.
        String[] options = smu.logFileGen ? purgeOptions : new String[] {purgeOptions[0]};
        Object choice = JOptionPane.showInputDialog(this,
            "Log file: " + smu.logFilePath + "\nPurge file: " + smu.purgeFilePath + "\n\nPurge the event log:",
            "Purge Event Log", JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        // Choices are compared by reference: showInputDialog returns the element of options that
        // was picked, and options holds the same String objects as purgeOptions. Cancel returns
        // null, which matches no branch and returns before notifying.
        if (choice == purgeOptions[0] && !smu.logFileGen)
            eventDatabase.nuke();
        else if (choice == purgeOptions[0])
            eventDatabase.purgeWithoutSave(smu.logFilePath);
        else if (choice == purgeOptions[1])
            eventDatabase.purgeWithSave(smu.logFilePath, smu.purgeFilePath);
        else if (choice == purgeOptions[2])
            eventDatabase.purgeWithDeleteAndSave(smu.logFilePath, smu.purgeFilePath);
        else if (choice == purgeOptions[3])
            eventDatabase.purgeWithAppendSave(smu.logFilePath, smu.purgeFilePath);
        else
            return;
        eventDatabase.notifyListeners();
    }

    /**
     * Reloads the event list and scrolls to the newest event when events were added.
     */
    private void refresh ()
    {
        // Taken before the list is replaced so the check below can tell whether events were added;
        // 10 events before and 12 after scrolls to row 11, while a purge that leaves 0 does not
        // scroll.
        int oldSize = eventList.size();
        eventList = databaseManager.eventDatabase.getEventList();
        // Makes the table re-read the row count and every cell from the new list.
        eventTableModel.fireTableDataChanged();
        if (eventList.size() > oldSize)
            eventTable.scrollRectToVisible(eventTable.getCellRect(eventList.size() - 1, 0, true));
    }

    class EventTableModel extends AbstractTableModel
    {
        public int getColumnCount ()
        {
            return columnNames.length;
        }

        public String getColumnName ( int column )
        {
            return columnNames[column];
        }

        public int getRowCount ()
        {
            return eventList.size();
        }

        public Object getValueAt ( int row, int column )
        {
            // Rows map straight onto eventList with no sorting, so row n shows the nth event of
            // the list.
            EventDescriptor event = (EventDescriptor) eventList.get(row);
            switch (column)
            {
                case 0: return event.EventDate;
                case 1: return event.EventTime;
                case 2: return event.EventSource;
                case 3: return event.EventType;
                case 4: return event.EventLevel;
                // Column 5, and any higher index, falls through to the message.
                default: return event.EventMessage;
            }
        }
    }
}
