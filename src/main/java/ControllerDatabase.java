/*
 * Keeps one ControllerDescriptor per controller and fills them in through a chain of
 * ControllerInfo requests. initialize() asks controller 0, and each reply or fault received while
 * initializing asks the next controller, until the last one ends the chain with
 * initializationComplete(). After initialization, a new ControllerInfo reply replaces that
 * controller's entry and notifies listeners. Getters work on clones of stored descriptors, mostly
 * the one at the index from databaseManager.getNexusController(), and several derive limits from
 * its path, target and RAID group counts.
 */
import java.io.FileOutputStream;

/*******************************************************************************
*
* This class maintains the controller configuration database for the Java
* GUI Storage Simplicity Storage Management Utility.
*******************************************************************************/

public class ControllerDatabase extends AbstractDatabase
{
    /**
     * One slot per controller count reported at construction, indexed by controller number; a
     * ControllerInfo reply replaces the whole slot.
     */
    private ControllerDescriptor[] controllerArray;
    /**
     * Cleared by the first ControllerInfo reply seen while initializing, so only that reply sets
     * databaseManager.maximumRaidGroups.
     */
    private boolean firstController = true;

    /**
     * Every slot gets a descriptor built from the controller number alone, so getters have an
     * object to clone before any reply arrives.
     */
    ControllerDatabase ( DatabaseManager databaseManager )
    {
        super(databaseManager, "Controller");
        controllerArray = new ControllerDescriptor[databaseManager.getControllerCount()];
        for ( int controller = 0 ; controller < controllerArray.length ; controller++ )
        {
            controllerArray[controller] = new ControllerDescriptor ( controller );
        }
    }

    public ControllerDescriptor getConnectedController ()
    {
        // The index comes from the database manager, so it must lie within the array sized at
        // construction.
        return (ControllerDescriptor) controllerArray[databaseManager.getNexusController()].clone();
    }

    public ControllerDescriptor getController ( int controller )
    {
        return (ControllerDescriptor) controllerArray[controller].clone();
    }

    private void getControllerInfo ( int controller )
    {
        String request = "<si:Request><si:Type>ControllerInfo</si:Type></si:Request>";
        // The request is asynchronous; its reply is delivered through infoMessageHandler.
        databaseManager.commManager.sendMessage(controller, "Get", request, infoMessageHandler);
    }

    public synchronized String getControllerType()
    {
        ControllerDescriptor controller = getConnectedController();
        return ( controller.chipType );
    }

    public synchronized int getMaxContRaidGrpsPerDev()
    {
        ControllerDescriptor controller = getConnectedController();
        return ( controller.maxContRaidGrpsPerDev );
    }

    public synchronized int getMaxMemberCount()
    {
        ControllerDescriptor controller = getConnectedController();
        return ( controller.maxMemberCount );
    }

    public synchronized int getMaxMembersPerDevice()
    {
        ControllerDescriptor controller = getConnectedController();
        return ( controller.maxMembersPerDevice );
    }

    public synchronized int getMaxMultiMemRaidGrps()
    {
        ControllerDescriptor controller = getConnectedController();
        return ( controller.maxMultiMemRaidGrps );
    }

    public synchronized int getMaxNumberContRaidGrps()
    {
        ControllerDescriptor controller = getConnectedController();
        // Example: 2 paths times 16 targets times 4 groups per device gives 128, which is then
        // passed with maxRaidGroups, say 64, to Utility.minInt.
        int maxContRaidGroups =
            controller.pathIdCount * controller.targetIdCount * controller.maxContRaidGrpsPerDev;
        return ( Utility.minInt(maxContRaidGroups, controller.maxRaidGroups) );
    }

    public int getMaxNumberPhysDevs()
    {
        ControllerDescriptor controller = getConnectedController();
        // One device per path and target pair, e.g. 2 paths and 16 targets give 32.
        return ( controller.pathIdCount * controller.targetIdCount );
    }

    public int getMaxNumberRaidGroups()
    {
        ControllerDescriptor controller = getConnectedController();
        return ( controller.maxRaidGroups );
    }

    public int getMaxPhysicalPathCount()
    {
        ControllerDescriptor controller = getConnectedController();
        return ( controller.pathIdCount );
    }

    public int getMaxTargetsPerPathCount()
    {
        ControllerDescriptor controller = getConnectedController();
        return ( controller.targetIdCount );
    }

    public void initialize()
    {
        super.initialize();
        // Starts the chain at controller 0; later controllers are asked one at a time as replies
        // arrive.
        getControllerInfo(0);
    }

    public synchronized void nuke()
    {
        super.nuke();
    }

    protected synchronized void processNewData ( Message message )
    {
        try
        {
            XmlData xmlData = new XmlData ( message.response );
            if ( xmlData.getNextElement() )
            {
                // A fault reply leaves the stored descriptor of that controller unchanged; while
                // initializing, the chain still moves on to the next controller or completes.
                if ( xmlData.element.equals("Fault") )
                {
                    @SuppressWarnings("unused")
                    FaultDescriptor faultDescriptor = new FaultDescriptor ( xmlData.elementValue );
                    if ( initializing )
                    {
                        // With 3 controllers, a fault from 0 or 1 asks the next controller, while
                        // a fault from 2 completes initialization.
                        if ( message.controller < controllerArray.length - 1 )
                        {
                            getControllerInfo ( message.controller + 1 );
                        }
                        else
                        {
                            initializationComplete();
                        }
                    }
                }
                else if ( xmlData.element.equals("ControllerInfo") )
                {
                    ControllerDescriptor controllerDescriptor =
                        new ControllerDescriptor ( message.controller, xmlData.elementValue );
                    // Stored at the descriptor's own controller index, replacing the placeholder
                    // or an earlier reply.
                    controllerArray[controllerDescriptor.controller] = controllerDescriptor;
                    if ( initializing )
                    {
                        if ( firstController )
                        {
                            // maximum number of RAID groups is taken from the first controller reported
                            databaseManager.maximumRaidGroups = controllerDescriptor.maxRaidGroups;
                            firstController = false;
                        }
                        // Same chaining as the fault branch, so a controller that faults does not
                        // stall initialization.
                        if ( controllerDescriptor.controller < controllerArray.length - 1 )
                        {
                            getControllerInfo ( controllerDescriptor.controller + 1 );
                        }
                        else
                        {
                            initializationComplete();
                        }
                    }
                    else
                    {
                        // Only replies after initialization notify listeners; a fault reply at
                        // that time changes nothing.
                        notifyListeners();
                    }
                }
            }
        }
        catch ( Exception exception )
        {
            // Logs the exception together with the raw response text.
            ErrorLog.put(exception, "Controller Database Exception\nMessage "+message.response);
        }
    }

    public void snapshot(FileOutputStream outputStream)
    {
    }
}
