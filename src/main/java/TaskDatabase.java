/*
 * Keeps a local copy of the controller's background tasks, sorted by task number. initialize
 * clears the list and starts a chain of queries: each TaskInfo reply is stored and asks for the
 * next task, until a None Found fault completes initialization. Later, processUpdateCountsMessage
 * compares the listed counts with the stored ones, requests each task that is new or changed, and
 * removes tasks that are no longer listed. The requested replies arrive through processNewData,
 * which notifies listeners. Readers get a new list through getTaskList, and the public and
 * protected methods that touch the list are synchronized on the instance.
 */
import java.io.FileOutputStream;
import java.util.ArrayList;

/*******************************************************************************
*
* This class maintains the background task database (rebuilds and the like)
* of the selected controller. Tasks have no fixed slots: the list holds the
* tasks the controller reports, in ascending task order.
*******************************************************************************/

public class TaskDatabase extends AbstractDatabase
{
    /**
     * Holds TaskDescriptor entries in ascending numeric task order. A task number appears at most
     * once, because processNewData replaces an existing entry instead of adding one.
     */
    private ArrayList taskList = new ArrayList();

    TaskDatabase ( DatabaseManager databaseManager )
    {
        super(databaseManager, "Task");
    }

    /**
     * Builds a new list from each entry's clone() result, so adding to or removing from the
     * returned list leaves this database untouched.
     */
    public synchronized ArrayList getTaskList ()
    {
        ArrayList requestedTaskList = new ArrayList();
        for ( int index = 0 ; index < taskList.size() ; index++ )
        {
            requestedTaskList.add(((TaskDescriptor) taskList.get(index)).clone());
        }
        return requestedTaskList;
    }

    private int indexOf ( int task )
    {
        for ( int index = 0 ; index < taskList.size() ; index++ )
        {
            // Task numbers are stored as text and parsed on each comparison. Text that is not a
            // number throws, and the callers' catch blocks receive it.
            if ( Integer.parseInt(((TaskDescriptor) taskList.get(index)).task) == task )
            {
                return index;
            }
        }
        return -1;
    }

    public synchronized void initialize ()
    {
        super.initialize();
        // Cleared before getFirst so the start-up replies build the list from empty.
        taskList.clear();
        // Starts the chained query; processNewData asks for each next task until "None Found".
        getFirst();
    }

    public synchronized void nuke ()
    {
        super.nuke();
        taskList.clear();
    }

    protected synchronized void processNewData ( Message message )
    {
        try
        {
            XmlData xmlData = new XmlData ( message.response );
            if ( xmlData.getNextElement() )
            {
                if ( xmlData.element.equals("Fault") )
                {
                    // "None Found" ends the start-up chain. Afterwards it only means a task asked
                    // for has already finished, and the counts reply has dropped it.
                    FaultDescriptor faultDescriptor = new FaultDescriptor ( xmlData.elementValue );
                    // Outside start-up, or for any other reason, a fault is ignored and the list
                    // is unchanged.
                    if ( initializing && faultDescriptor.reason.equals("None Found") )
                    {
                        initializationComplete();
                    }
                }
                else if ( xmlData.element.equals("TaskInfo") )
                {
                    TaskDescriptor taskDescriptor = new TaskDescriptor ( xmlData.elementValue );
                    int task = Integer.parseInt(taskDescriptor.task);
                    int index = indexOf(task);
                    if ( index != -1 )
                    {
                        // The entry is replaced in place, which keeps its position in the order.
                        taskList.set(index, taskDescriptor);
                    }
                    else
                    {
                        // Keeps the list in ascending task order.
                        for ( index = 0 ; index < taskList.size() ; index++ )
                        {
                            // Example: stored tasks 2, 5 and 9 with new task 7 stop at index 2,
                            // giving 2, 5, 7, 9. A new task 12 finds no larger task, so index ends
                            // at 3 and it is appended.
                            if ( Integer.parseInt(((TaskDescriptor) taskList.get(index)).task) > task )
                            {
                                break;
                            }
                        }
                        taskList.add(index, taskDescriptor);
                    }
                    // During start-up each reply asks for the task after this one, and listeners
                    // are not notified for each reply.
                    if ( initializing )
                    {
                        getNext(task);
                    }
                    else
                    {
                        notifyListeners();
                    }
                }
            }
        }
        catch ( Exception exception )
        {
            ErrorLog.put(exception, "Task Database Exception\nMessage " + message.response);
        }
    }

    /**
     * Fetches every listed task that is new or whose count changed, and drops the stored tasks
     * that are no longer listed, since those have finished.
     */
    protected synchronized void processUpdateCountsMessage ( Message message )
    {
        String data = message.response;
        try
        {
            ArrayList listedTasks = new ArrayList();
            XmlData xmlData = new XmlData ( data );
            while ( xmlData.getNextElement() )
            {
                if ( xmlData.element.equals("TaskUpdateCount") )
                {
                    String task = null;
                    String count = null;
                    XmlData updateXmlData = new XmlData ( xmlData.elementValue );
                    while ( updateXmlData.getNextElement() )
                    {
                        if ( updateXmlData.element.equals("Task") )
                        {
                            task = updateXmlData.elementValue;
                        }
                        else if ( updateXmlData.element.equals("Count") )
                        {
                            count = updateXmlData.elementValue;
                        }
                    }
                    // An update entry without both Task and Count is skipped and not recorded as
                    // listed, so a stored task with such an entry is dropped below.
                    if ( task != null && count != null )
                    {
                        int taskNumber = Integer.parseInt(task);
                        listedTasks.add(Integer.valueOf(taskNumber));
                        int index = indexOf(taskNumber);
                        // Example: a stored count of "4" and a listed count of "5" differ, so the
                        // task is fetched again. Its reply then replaces the entry in
                        // processNewData.
                        if ( index == -1 || !((TaskDescriptor) taskList.get(index)).updateCount.equals(count) )
                        {
                            getThis(taskNumber);
                        }
                    }
                }
            }
            boolean dropped = false;
            // Walks backwards so that removing an entry does not shift the indexes still to be
            // visited.
            for ( int index = taskList.size() - 1 ; index >= 0 ; index-- )
            {
                Integer task = Integer.valueOf(((TaskDescriptor) taskList.get(index)).task);
                if ( !listedTasks.contains(task) )
                {
                    taskList.remove(index);
                    dropped = true;
                }
            }
            // Listeners are notified once for all dropped tasks. Fetched tasks notify when their
            // own replies arrive.
            if ( dropped )
            {
                notifyListeners();
            }
        }
        catch ( Exception exception )
        {
            // An exception part way through stops the message: requests already sent still stand,
            // but no tasks are dropped for this message.
            ErrorLog.put(exception, "Task Database Process Update Counts Exception\n" + data);
        }
    }

    public void snapshot ( FileOutputStream outputStream )
    {
    }
}
