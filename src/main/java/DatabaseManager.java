import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Coordinates the five database components through one lifecycle held in state (0 stopped, 1
 * initializing, 2 suspended, 3 running). Link changes and update count replies drive every
 * transition between those values.
 */
public class DatabaseManager implements GlobalConstants
   {
   public CommManager commManager;
   // ---------------------------------------------------------------------------------------------
   public static boolean RemoteAccessAllowed = false;
   public static boolean RemoteAccessWanted = false;
   // ---------------------------------------------------------------------------------------------
   public ControllerDatabase controllerDatabase;
   public DeviceDatabase deviceDatabase;
   public RaidGroupDatabase raidGroupDatabase;
   public TaskDatabase taskDatabase;
   public EventDatabase eventDatabase;
   public StorageManagementUtility storageManagementUtility;
   // Database state: 0 = stopped, 1 = initializing, 2 = suspended, 3 = running
   public int state;
   public int maximumRaidGroups;
   /**
    * Static and shared by all instances. It holds the last link seen, so linkUp can tell a resumed
    * link from a new one.
    */
   static CommLinkChangeEvent localEvent;
   protected ArrayList notifyList;
   protected ArrayList notifyNukeList;
   public HostConnectionManager hostConnectionManager;
   private ControllerUpdateListener controllerUpdateListener;
   /**
    * Set when a MasterUpdateCounts request is sent and cleared by either reply path. Nothing in
    * this class reads it before sending, so requests can overlap.
    */
   private boolean outstandingUpdateCountRequest;
   private Timer updateCountPollTimer;
   /**
    * The order here must match updateCountNames in UpdateCountMessageHandler, because counts are
    * handed out by index.
    */
   private AbstractDatabase[] databaseComponents;
   public boolean snapshot;
   public int selectedController;
   // =============================================================================================
   //
   // This constructor creates the databaseComponents, the LinkChangeListener, our own  private
   //   UpdateListeners, and builds the ArrayList of UpdateListeners. Well, also creates a local
   //   global that we track state in.. So we know when either link state or connection state
   //   (local/remote) changes and if those changes are actual changes.
   // =============================================================================================
   public DatabaseManager(StorageManagementUtility storageManagementUtility,
                          HostConnectionManager hostConnectionManager)
      {
      this.storageManagementUtility = storageManagementUtility;
      this.hostConnectionManager = hostConnectionManager;
      this.commManager = hostConnectionManager.commManager;
      maximumRaidGroups = 0;
      controllerDatabase = new ControllerDatabase(this);
      deviceDatabase = new DeviceDatabase(this);
      raidGroupDatabase = new RaidGroupDatabase(this);
      taskDatabase = new TaskDatabase(this);
      eventDatabase = new EventDatabase(this);
      // The index order (controller, device, raid group, task, event) pairs each component with
      // its update count in the reply handler.
      databaseComponents = new AbstractDatabase[5];
      databaseComponents[0] = controllerDatabase;
      databaseComponents[1] = deviceDatabase;
      databaseComponents[2] = raidGroupDatabase;
      databaseComponents[3] = taskDatabase;
      databaseComponents[4] = eventDatabase;
      // Starts as an empty event, so the first linkUp with real link data is expected to look like
      // a new configuration and trigger a full startup.
      localEvent = new CommLinkChangeEvent();
      LinkChangeListener linkCngLst = new LinkChangeListener();
      commManager.addChangeListener(linkCngLst);
      controllerUpdateListener = new ControllerUpdateListener();
      notifyList = new ArrayList();
      notifyNukeList = new ArrayList();
      // Polls every 5000 ms. The listener sends a request only while state is 3, so ticks during
      // initialization or suspension do nothing.
      updateCountPollTimer = new Timer(5000, new TimerActionListener());
      }
   // =============================================================================================
   //
   // Add a nuke listener to our array of listeners
   //
   // =============================================================================================
   public synchronized void addNukeListener(Runnable l)
      {
      notifyNukeList.add(l);
      }
   // =============================================================================================
   //
   // Add an update listener to our array of listeners
   //
   // =============================================================================================
   public synchronized void addUpdateListener(Runnable l)
      {
      notifyList.add(l);
      }
   // =============================================================================================
   // =============================================================================================
   public int getControllerCount()
      {
      return commManager.getControllerCount();
      }
   // =============================================================================================
   // =============================================================================================

    public Nexus getNexus()
    {
        return hostConnectionManager.getNexus();
    }

    public int getNexusController()
    {
        return hostConnectionManager.getNexusController();
    }

    public String getNexusIpAddress()
    {
        return hostConnectionManager.getNexusIpAddress();
    }

    // =============================================================================================
   // =============================================================================================
   public ControllerDescriptor getSelectedController()
      {
      return controllerDatabase.getConnectedController();
      }
   // =============================================================================================
   // ===========================================
   // This method sends a MasterUpdateCounts request
   // ===========================================
   private void getUpdateCounts(boolean initialRequest)
      {
      String request = "<si:Request><si:Type>" +
                          "MasterUpdateCounts" +
                          "</si:Type></si:Request>";
      outstandingUpdateCountRequest = true;
      commManager.sendMessage("Get",request,new UpdateCountMessageHandler(initialRequest));
      }
   // =============================================================================================
   // ==================================================================
   // Someone has completed their local initialization, process this fact
   // ==================================================================
   public synchronized void initializationComplete(String source)
      {
      if (source.equals("UpdateCounts")) controllerDatabase.initialize();
      else if (source.equals("ControllerDatabase")) deviceDatabase.initialize();
      else if (source.equals("DeviceDatabase")) raidGroupDatabase.initialize();
      else if (source.equals("RaidGroupDatabase")) taskDatabase.initialize();
      else if (source.equals("TaskDatabase")) eventDatabase.initialize();
      else if (source.equals("EventDatabase"))
         {
         // Reaching running state only after the event database completes means the poll timer
         // sends nothing until the whole chain is done.
         state = 3;
         // Registered only here and removed in notifyNukeListeners. This keeps maximumRaidGroups
         // updates tied to an initialized database.
         controllerDatabase.addUpdateListener(controllerUpdateListener);
         storageManagementUtility.databaseInitialized();
         eventDatabase.UpdateApplicationEvents("Informational","Database initialized..");
         // Since everyone has already initialized, notify them all of the change so they know
         // that the database is initialized.
         controllerDatabase.notifyListeners();
         deviceDatabase.notifyListeners();
         raidGroupDatabase.notifyListeners();
         taskDatabase.notifyListeners();
         eventDatabase.notifyListeners();
         notifyListeners();
         }
      }
   // =============================================================================================
   // So callers can check if we're remote access mode...
   // =============================================================================================
   public boolean isNexusLocal()
      {
      return (hostConnectionManager.getNexusLocal());
      }
   // =============================================================================================
   // =============================================================================================
   //
   // Notify registered listeners of an update.
   //
   // =============================================================================================
   public void notifyListeners()
      {
      for (int i = 0; i < notifyList.size(); i++)
         {
         Runnable r = (Runnable)notifyList.get(i);
         SwingUtilities.invokeLater(r);
         }
      }
   // =============================================================================================
   //
   // Notify registered listeners of an impending Nuke!
   //
   // =============================================================================================
   public synchronized void notifyNukeListeners()
      {
      // Detached first, so the controller listener stops refreshing maximumRaidGroups from data
      // that is about to be discarded.
      controllerDatabase.removeUpdateListener(controllerUpdateListener);
      for (int i = 0; i < notifyNukeList.size(); i++)
         {
         Runnable r = (Runnable)notifyNukeList.get(i);
         SwingUtilities.invokeLater(r);
         }
      }
   // =============================================================================================
   //
   // The Comm link is down, or our connection state changed from LOCAL to REMOTE or REMOTE to
   // LOCAL, kill all our database components.
   //
   // =============================================================================================
   public synchronized void nukeDatabase()
      {
      Utility.println("nukeDatabase() entered");
      state = 0;
      updateCountPollTimer.stop();
      notifyNukeListeners();
      for (int i = 0; i < databaseComponents.length; i++)
         {
         databaseComponents[i].nuke();
         }
      maximumRaidGroups = 0;
      }
   // =============================================================================================
   //
   // The GUI is telling us they want to refresh the database, so request fresh update counts.
   //
   // =============================================================================================
   public void refresh()
      {
      getUpdateCounts(false);
      }
   // =============================================================================================
   //
   // Remove a listener from our array of listeners
   //
   // =============================================================================================
   public synchronized void removeNukeListener(Runnable r)
      {
      for (int i = 0; i < notifyNukeList.size(); i++)
         {
         Runnable rn = (Runnable)notifyNukeList.get(i);
         if (rn == r)
            {
            notifyNukeList.remove(i);
            break;
            }
         }
      }
   // =============================================================================================
   //
   // Remove a listener from our array of listeners
   //
   // =============================================================================================
   public synchronized void removeUpdateListener(Runnable r)
      {
      for (int i = 0; i < notifyList.size(); i++)
         {
         Runnable rn = (Runnable)notifyList.get(i);
         if (rn == r)
            {
            notifyList.remove(i);
            break;
            }
         }
      }
   // =============================================================================================
   //
   // Reconnect to the same controller with the same address after downlink.
   //
   // =============================================================================================
   private void resumeDatabase()
      {
      Utility.println("resumeDatabase() entered");
      getUpdateCounts(false);
      for (int i = 0; i < databaseComponents.length; i++)
         {
         databaseComponents[i].resume();
         }
      updateCountPollTimer.start();
      state = 3;
      }
   // =============================================================================================
   // ==============================================================================================
   // Startup initilaization for the database. If no controllers are present, remote access is
   // disallowed but flagged as wanted.
   // ==============================================================================================
   public void startUpInitialization()
      {
      if (getControllerCount() == 0)
         {
         RemoteAccessAllowed = false;
         RemoteAccessWanted = true;
         }
      state = 1;
      updateCountPollTimer.start();
      getUpdateCounts(true);
      }
   // =============================================================================================
   //
   // The link went down; stop polling and suspend all database components.
   //
   // =============================================================================================
   private void suspendDatabase()
      {
      Utility.println("suspendDatabase() entered");
      state = 2;
      updateCountPollTimer.stop();
      for (int i = 0; i < databaseComponents.length; i++)
         {
         databaseComponents[i].suspend();
         }
      }
   // =============================================================================================
   // =============================================================================================
   private class ControllerUpdateListener extends AbstractListener
      {

      public void processChange()
         {
         Utility.println("ControllerUpdateListener(): processChange() entered");
         ControllerDescriptor connectedController = controllerDatabase.getConnectedController();
         // Uses the connected controller without a null check, so this relies on one being present
         // whenever the controller database notifies.
         maximumRaidGroups = connectedController.maxRaidGroups;
         storageManagementUtility.menubar.update();
         }
      }
   // =============================================================================================
   // ==================================================================================================
   private class LinkChangeListener extends CommLinkChangeListener
      {

      public void linkDown(CommLinkChangeEvent evt)
         {
         Utility.println("LinkChangeListener(): linkDown() entered"); 
         // The link went down... However, if we never got up, we still shouldn't be getting down.
         if (state == 3) suspendDatabase();
         else if (state == 1) nukeDatabase();
         // Remember the state...
         evt.copyTo(localEvent);
         }
      public void linkUp(CommLinkChangeEvent evt)
         {
         Utility.println("LinkChangeListener(): linkUp() entered");
         // We have an up-link. The question here is, are we resuming the SAME link we just dropped
         // or have we moved to a new IP/Controller/or connection type (local/remote).
         if (!localEvent.same(evt))
            {
            // It appears we have moved to a new configuration. Remember the link info, and
            // nuke our current database state to get ready for recreation with the new info.
            evt.copyTo(localEvent);
            nukeDatabase();
            // Tell the host connection manager who we are connected to.
            hostConnectionManager.setNexusToConnection(evt.local,
                                                       evt.ipAddress,
                                                       evt.controller);
            // Now start things back up with the new connection.
            startUpInitialization();
            }
         else
            {
            // We appear to be coming back from a transient outage. Resume with the current
            // controller, or start again if the outage stopped or stalled initialization.
            if (state == 2) resumeDatabase();
            else if (state != 3) startUpInitialization();
            }
         }
      }
   // =============================================================================================
   // =============================================================================================
   // =============================================================================================
   // =============================================================================================
   // =============================================================================================
   // =============================================================================================
   private class TimerActionListener implements ActionListener
      {
      public void actionPerformed(ActionEvent e)
         {
         if (state == 3) getUpdateCounts(false);
         }
      }
   // =============================================================================================
   // =============================================================================================
   // =============================================================================================
   // ===============================================================================================
   private class UpdateCountMessageHandler extends AbstractMessageHandler
      {
      /**
       * The order matches databaseComponents. A reply element is matched case-insensitively, and
       * its count lands at the same index.
       */
      final String[] updateCountNames = {"Controller","Device","RaidGroup","Task","Event"};
      long[] updateCounts;
      boolean firstTime;

      public UpdateCountMessageHandler(boolean firstTime)
         {
         this.firstTime = firstTime;
         // Counts absent from a reply stay 0 and are still passed on to that component.
         updateCounts = new long[updateCountNames.length];
         }
      public void handleError(Message msg)
         {
         outstandingUpdateCountRequest = false;
         }
      public void handleMessage(Message msg)
         {
         outstandingUpdateCountRequest = false;
         try
            {
            XmlData xml = new XmlData(msg.response);
            if (xml.getNextElement())
               {
               if (xml.element.equals("Fault"))
                  {
                  FaultDescriptor fd = new FaultDescriptor(xml.elementValue);
                  // If Value out of Sync Fault, re-download DB
                  if ((fd.code.equals("System")) &&
                      (fd.subcode.equals("Database Error")) &&
                      (fd.reason.equals("GUI Database Out Of Sync")))
                     {
                     // An out-of-sync fault discards all local data and restarts the full
                     // initialization chain. Other faults are ignored.
                     nukeDatabase();
                     startUpInitialization();
                     }
                  }
               else if (xml.element.equals("MasterUpdateCounts"))
                  {
                  // Chomp down to the content of the message
                  xml = new XmlData(xml.elementValue);
                  // Get the UpdateCounts from the message
                  while (xml.getNextElement())
                     {
                     // See if its one of the types we expect
                     for (int i = 0; i < updateCountNames.length; i++)
                        {
                        if (xml.element.equalsIgnoreCase(updateCountNames[i]))
                           {
                           // A non-numeric value throws and lands in the catch. Counts parsed
                           // before that point are then never passed on.
                           long updateCount = Long.parseLong(xml.elementValue);
                           updateCounts[i] = updateCount;
                           break;
                           }
                        }
                     }
                  // If we're not initialized, we are now...
                  if (firstTime)
                     {
                     // Starts the initialization chain before handing over initial counts. The
                     // chain therefore begins before components have their starting values.
                     initializationComplete("UpdateCounts");
                     for (int i = 0; i < databaseComponents.length; i++)
                        {
                        databaseComponents[i].setInitialUpdateCount(updateCounts[i]);
                        }
                     }
                  else
                     {
                     for (int i = 0; i < databaseComponents.length; i++)
                        {
                        databaseComponents[i].processUpdateCount(updateCounts[i]);
                        }
                     }
                  }
               }
            }
         catch (Exception e)
            {
            ErrorLog.put(e,"DatabaseManager Exception\nMessage "+msg.response);
            }
         }
      }
   // ===============================================================================================
   }
