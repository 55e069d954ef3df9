/*
 * Shows the task database's tasks in a single-selection table and opens ModifyTaskBox on a copy of
 * the selected one. The constructor registers a listener with databaseManager.taskDatabase that
 * calls refresh, and closeFrame removes it again. refresh stores a new taskList and fires a data
 * change. TaskTableModel reads taskList on every call, so the table shows the list that refresh
 * stored last, and refresh then reselects the previously selected task by its task value.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Window → Task Manager: lists the controller's background tasks and lets the user change the
 * priority of the selected one.
 */
public class TaskManagerPage extends KFrame
{
    /**
     * Column order must match the cases in TaskTableModel.getValueAt, where column 6, Priority, is
     * the default branch.
     */
    private static final String[] columnNames = {"Task", "Type", "RAID Group", "Member", "Status", "Progress", "Priority"};
    private JButton modifyButton;
    private JTable taskTable;
    private TaskTableModel taskTableModel = new TaskTableModel();
    private Runnable taskDatabaseUpdateListener;
    /**
     * Starts empty, so the table has no rows until the first refresh. The model is indexed with
     * view rows, which match model rows because no sorter is set.
     */
    private ArrayList taskList = new ArrayList();

    public TaskManagerPage ( DatabaseManager databaseManager, String title )
    {
        beginFrameInit(databaseManager, databaseManager.storageManagementUtility, title);
        // Both panels exist before the first refresh, since refresh may select a row and the
        // selection listener then uses modifyButton.
        getContentPane().add(buildTablePanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

        taskDatabaseUpdateListener = new Runnable()
        {
            public void run ()
            {
                refresh();
            }
        };
        // The same Runnable is kept in a field so closeFrame can remove exactly this listener.
        databaseManager.taskDatabase.addUpdateListener(taskDatabaseUpdateListener);
        refresh();
        completeFrameInit();
    }

    private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();
        modifyButton = new JButton("Modify...");
        JButton closeButton = new JButton("Close");
        modifyButton.setMnemonic(KeyEvent.VK_M);
        closeButton.setMnemonic(KeyEvent.VK_C);
        // Stays disabled until a row is selected, so the click handler always finds a valid
        // selected row.
        modifyButton.setEnabled(false);
        modifyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                // ModifyTaskBox writes into the descriptor it is given, so it gets its own copy.
                TaskDescriptor taskDescriptor = (TaskDescriptor) ((TaskDescriptor) taskList.get(taskTable.getSelectedRow())).clone();
                new ModifyTaskBox(databaseManager, "Modify Task", taskDescriptor);
            }
        });
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                closeFrame();
            }
        });
        buttonPanel.add(modifyButton);
        buttonPanel.add(closeButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return buttonPanel;
    }

    private JPanel buildTablePanel ()
    {
        JPanel panel = new JPanel(new BorderLayout());
        taskTable = new JTable(taskTableModel);
        taskTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        taskTable.setPreferredScrollableViewportSize(new Dimension(560, 8 * taskTable.getRowHeight()));
        taskTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged ( ListSelectionEvent e )
            {
                // A data change clears the selection, which disables the button until refresh
                // reselects the task.
                modifyButton.setEnabled(taskTable.getSelectedRowCount() == 1);
            }
        });
        panel.add(new JScrollPane(taskTable));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
        return panel;
    }

    protected void closeFrame ()
    {
        databaseManager.taskDatabase.removeUpdateListener(taskDatabaseUpdateListener);
        super.closeFrame();
    }

    /**
     * Reloads the task list and keeps the selected task selected while it still exists.
     */
    private void refresh ()
    {
        // The selected task's name must be read from the old list before it is replaced, because
        // the old row index means nothing in the new list.
        int row = taskTable.getSelectedRow();
        String selectedTask = (row == -1) ? null : ((TaskDescriptor) taskList.get(row)).task;
        taskList = databaseManager.taskDatabase.getTaskList();
        taskTableModel.fireTableDataChanged();
        // Example: task "7" was at row 2 and is now at row 0, so row 0 is selected. If it is gone,
        // or nothing was selected, no row is selected and Modify stays disabled. The loop does not
        // stop at a match, so with two equal task values the last one wins.
        for (row = 0; row < taskList.size(); row++)
            if (((TaskDescriptor) taskList.get(row)).task.equals(selectedTask))
                taskTable.setRowSelectionInterval(row, row);
    }

    class TaskTableModel extends AbstractTableModel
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
            return taskList.size();
        }

        public Object getValueAt ( int row, int column )
        {
            TaskDescriptor task = (TaskDescriptor) taskList.get(row);
            switch (column)
            {
                case 0: return task.task;
                case 1: return task.taskType;
                case 2: return task.raidGroup;
                case 3: return task.member;
                case 4: return task.status;
                // Appends a percent sign to real values, so "45" shows as "45%", while "N/A" is
                // shown as it is.
                case 5: return task.progress.equals("N/A") ? task.progress : task.progress + "%";
                default: return task.priority;
            }
        }
    }
}
