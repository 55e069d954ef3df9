import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/*******************************************************************************
*
* Base class of the controller, device, RAID group, task and event databases.
* It holds the update count for its type, sends the Info and UpdateCounts
* requests, routes their replies to the subclass and notifies listeners.
*******************************************************************************/

public abstract class AbstractDatabase
{
    protected DatabaseManager databaseManager;
    protected String updateCountType;
    protected boolean initializing;
    protected long updateCount;
    protected AbstractMessageHandler infoMessageHandler;
    protected AbstractMessageHandler countsMessageHandler;
    /**
     * Holds the Runnable listeners. Adding and removing are synchronized on this database.
     */
    private ArrayList notifyList = new ArrayList();

    protected AbstractDatabase ( DatabaseManager databaseManager, String updateCountType )
    {
        this.databaseManager = databaseManager;
        this.updateCountType = updateCountType;
        // Info replies carry the items themselves; counts replies list the per-item update counts.
        infoMessageHandler = new AbstractMessageHandler()
        {
            public void handleMessage ( Message message )
            {
                processNewData(message);
            }
        };
        countsMessageHandler = new AbstractMessageHandler()
        {
            public void handleMessage ( Message message )
            {
                processUpdateCountsMessage(message);
            }
        };
    }

    public synchronized void addUpdateListener ( Runnable listener )
    {
        notifyList.add(listener);
    }

    public synchronized void removeUpdateListener ( Runnable listener )
    {
        notifyList.remove(listener);
    }

    /**
     * Listeners update Swing components, so each one runs later on the event dispatch thread.
     */
    public void notifyListeners ()
    {
        // Each call queues every listener once. Several notifications that arrive before the event
        // thread runs will run the same listener several times.
        for ( int index = 0 ; index < notifyList.size() ; index++ )
        {
            SwingUtilities.invokeLater((Runnable) notifyList.get(index));
        }
    }

    /**
     * Marks the start-up chain as running. Only initializationComplete or nuke clears the flag.
     */
    public void initialize ()
    {
        initializing = true;
    }

    /**
     * Hands the start-up chain on to the next database; the manager keys on the class name.
     */
    protected void initializationComplete ()
    {
        initializing = false;
        databaseManager.initializationComplete(getClass().getName());
    }

    /**
     * With the count at zero, the next nonzero master count always differs from it and asks for
     * the per-item counts again.
     */
    public void nuke ()
    {
        initializing = false;
        updateCount = 0;
    }

    /**
     * The manager stops and restarts the update count polling itself; a database has nothing of
     * its own running while the link is down.
     */
    public void suspend ()
    {
    }

    public void resume ()
    {
    }

    /**
     * Sets the baseline and sends nothing. A later master count equal to it sends no request.
     */
    public void setInitialUpdateCount ( long updateCount )
    {
        this.updateCount = updateCount;
    }

    /**
     * Asks for the per-item counts only when the master count for this type has moved.
     */
    public synchronized void processUpdateCount ( long latestUpdateCount )
    {
        // The new count is stored before the request goes out. The same value arriving again while
        // the reply is pending therefore sends nothing.
        if ( latestUpdateCount != updateCount )
        {
            updateCount = latestUpdateCount;
            // With updateCountType "Task", the type element is
            // "<si:Type>TaskUpdateCounts</si:Type>".
            String request = "<si:Request><si:Type>" + updateCountType + "UpdateCounts</si:Type></si:Request>";
            databaseManager.commManager.sendMessage("Get", request, countsMessageHandler);
        }
    }

    protected void getFirst ()
    {
        sendInfoRequest("<si:Select>First</si:Select>");
    }

    protected void getNext ( int index )
    {
        sendInfoRequest("<si:Select>Next</si:Select>" + indexParameter(index));
    }

    protected void getThis ( int index )
    {
        sendInfoRequest(indexParameter(index));
    }

    protected void getNew ()
    {
        sendInfoRequest("<si:Select>New</si:Select>");
    }

    private String indexParameter ( int index )
    {
        // With updateCountType "Device" and index 3, this gives "<si:Device>3</si:Device>".
        return "<si:" + updateCountType + ">" + index + "</si:" + updateCountType + ">";
    }

    private void sendInfoRequest ( String parameters )
    {
        // For example, getNext(3) on type "Task" sends type TaskInfo, then
        // "<si:Select>Next</si:Select>", then "<si:Task>3</si:Task>".
        String request = "<si:Request><si:Type>" + updateCountType + "Info</si:Type>" + parameters + "</si:Request>";
        databaseManager.commManager.sendMessage("Get", request, infoMessageHandler);
    }

    /**
     * Called with every Info reply, on CommManager's message thread.
     */
    protected abstract void processNewData ( Message message );

    /**
     * By default the per-item counts reply is ignored.
     */
    protected void processUpdateCountsMessage ( Message message )
    {
    }

    /**
     * By default nothing is written.
     */
    public void snapshot ( FileOutputStream outputStream )
    {
    }
}
