import java.awt.Cursor;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class manages the host connections to
 * the controllers in the system.
 *
 */
public class HostConnectionManager implements GlobalConstants
{

  protected ArrayList notifyList;

  // reference to the storage management utility
  public StorageManagementUtility storageManagementUtility;

  // instance of the nexus utilities
  private Nexus nexus;

  // instance of the communications manager
  public CommManager commManager;

  // arraylist for host connection descriptors
  private ArrayList hostConnections;

  // variables for host connection list
  private int numberOfConnections;
  private int currentConnectionIndex;

  // string variables for preferences retrieval
  private final String hostConnectionManager = "HostConnectionManager Exception\n";
  private final String retrieval             = " retrieval from preferences";

  private boolean localHostConnection   = false; // flag signifying 'local host' connection presence
  private boolean defaultHostConnection = false; // flag signifying 'default host' connection presence


  /**
   * Constructor. Initialzies the connection list.
   */
  public HostConnectionManager(StorageManagementUtility storageManagementUtility)
  {

    //======================
    // LOCAL DECLARATIONS
    //======================
    int status;
    ArrayList retrievedConnections;
    HostConnectionDescriptor retrievedConnection;
    int numberOfRetrievedConnections;
    boolean preferredFound;
    int preferredIndex;
    int tablePreferredIndex;
    HostConnectionDescriptor hostConnection;
    HostConnectionDescriptor localConnection;
    NoControllerBox noControllerBox;
    String errMsg;


    boolean verbose = false; //debug


    //=======================
    // INITIALIZE HOST LINKS
    //=======================
    this.storageManagementUtility = storageManagementUtility;

    // create an instance of nexus
    nexus = new Nexus();

    // instantiate the array list for observers
    notifyList = new ArrayList();

    // create the comm manager
    commManager = new CommManager(storageManagementUtility, this, verbose);
    Utility.println("HostConnectionManager: commManager initialized");

    // add host connection descriptor for this machine
    hostConnections   = new ArrayList();
    // -1 means no entry is current yet; the startup code keys off this value to decide whether it
    // still has to open a connection itself.
    currentConnectionIndex = -1;
    // Starts as 2 so that if openRemoteConnection throws, status is left non-zero and the probe
    // counts as failed.
    status = 2;

    // testing for controllers behind the loopback server
    try
    {
      status = commManager.openRemoteConnection(
        "127.0.0.1",
        0,
        4242);
    }
    catch ( Exception e )
    {
      errMsg = "HostConnectionManager:: constructor: openRemoteConnection() to '127.0.0.1' failed";
      ErrorLog.put ( e, errMsg );
      Utility.println(errMsg);
    }
    if (status == 0)
    {
      defaultHostConnection = true;
	  Utility.println("Local connection exists");

      hostConnection = new HostConnectionDescriptor();

      hostConnection.setNumberOfControllers(commManager.getControllerCount());
      hostConnection.alias            = "Local Host";
      hostConnection.type             = "Remote";
      hostConnection.ipAddress        = "127.0.0.1";
      hostConnection.serverPort       = Integer.toString(4242);
      hostConnection.controller       = 0;
      hostConnections.add(hostConnection);

      // The probe only counts the controllers for the descriptor. The real connection is opened
      // later by the normal selection path.
      commManager.closeConnection();
    }

    // testing for local controllers
    else
    {
      // Reset to non-zero so an exception from openLocalConnection is treated as a failure and not
      // as a leftover success.
      status = 2;
      try
      {
        status = commManager.openLocalConnection(0);
      }
      catch ( Exception e )
      {
        errMsg = "HostConnectionManager:: constructor: openLocalConnection() failed";
        ErrorLog.put ( e, errMsg );
        Utility.println(errMsg);
      }
      if (status == 0)
      {
        // if here, we have found local connect, so add the host connection entry for it
		localHostConnection  = true;
	    Utility.println("Local connection exists");

        hostConnection = new HostConnectionDescriptor();

        hostConnection.setNumberOfControllers(commManager.getControllerCount());
        hostConnection.alias            = "Local Host";
        hostConnection.type             = "Local";
        hostConnection.controller       = 0; // always attach first local controller in RAID mode
        hostConnections.add(hostConnection);

        commManager.closeConnection();
      }
      else
      {
        // if we are here, no controllers were found anywhere
        Utility.println ( "HostConnectionManager: No controllers found in the Local host" );
        noControllerBox = new NoControllerBox ( storageManagementUtility );
        noControllerBox = null;
        // With neither the loopback server nor a local controller found, the application ends
        // here. Everything after this point can assume hostConnections holds exactly one entry at
        // index 0.
        System.exit(0);
      }
    }

    // no host connections are retrieved from the preferences
    retrievedConnections = null;
    // No preferences are read, so this loop never runs and preferredFound stays false. The merge
    // logic below is kept but has nothing to act on.
    numberOfRetrievedConnections = 0;

    // search for a preferred connection
    preferredFound = false;
    preferredIndex = 0;

    // go through all the retrieved host connections, add them to the list
    // and note a preferred one if present
    for (int index = 0; index < numberOfRetrievedConnections; index ++)
    {
      retrievedConnection = (HostConnectionDescriptor)retrievedConnections.get(index);

      // if the retrieved connection is a LOCAL connection, see if there is
      // a locally detected connection to map to. If not, just skip it
      if (retrievedConnection.type.equals("Local"))
      {
        if (localHostConnection)
		{
	      // Index 0 is the locally detected entry added above. A stored "Local" entry only passes
	      // its preferred flag onto it and is never added itself.
	      localConnection             = (HostConnectionDescriptor)hostConnections.get(0);
	      localConnection.preferred   = retrievedConnection.preferred;

          if (retrievedConnection.preferred)
          {
		    preferredFound = true;
		    preferredIndex = index;
		  }
		}
	  }

      // otherwise add the connection to the list
      else
      {
        if (retrievedConnection.preferred)
        {
	      preferredFound = true;
		  // Record the index it will have after the add on the next line, not the index in the
		  // retrieved list.
		  preferredIndex = hostConnections.size();
	    }
		// Non-local retrieved entries are appended after the detected entry, so index 0 always
		// stays the detected one.
		hostConnections.add(retrievedConnection);
      }
	}

    // if there was at least one connection retieved, connect to it. If
    // a preferred connection is present, try that one
    if (hostConnections.size() > 0)
    {
	  Utility.println("Preference connections retrieved");

      // If a preferred connection exits, then try that one
      if (preferredFound)
	  {
	    Utility.println("Preferred connections found");
        // A successful open sets currentConnectionIndex only if the descriptor is already in
        // hostConnections, which it is here.
        status = openNewHostConnection((HostConnectionDescriptor)hostConnections.get(preferredIndex), 0);

        // if preferred connection open failed, try default connection if present,
        // else try local connection if present
	    if (status != 0)
	    {
	      Utility.println("Failed to open preferred connection");

		  // If a default connection exits, then try that one
		  if (defaultHostConnection)
	      {
	        Utility.println("Default connection exits, opening default connection");
            // tryDefaultConnection and tryLocalConnection both set currentConnectionIndex to 0 on
            // success. That matches the detected entry, which is always first.
            tryDefaultConnection();
		  }

          // If we are here no default connection present, check for local connection
		  else if (localHostConnection)
		  {
            Utility.println("Opening local connection");
            tryLocalConnection();
		  }
        }
      }

	// if no preferred connection is present, try default connection,
	// if default no preset, try local connection
	  else
	  {
	    Utility.println("NO Preferred connection found");

		// If a default connection exits, then try that one
        if (defaultHostConnection)
		{
	      Utility.println("Default connection exits, opening default connection");
	      tryDefaultConnection();
		}

	    // If we are here no default, check for local connection
	    else if (localHostConnection)
	    {
	      Utility.println("Local connection exits, opening local connection");
	      tryLocalConnection();
		}
	  }
	}

	//=========================
	// NO CONNECTIONS PRESENT
	//=========================
    else
	{
	  Utility.println("NO Preference connections retrieved");

	  // If a default connection exits, then try that one
      if (defaultHostConnection)
	  {
	    Utility.println("Default connection exits, opening default connection");
        tryDefaultConnection();
	  }

	  // If we are here no default, check for local connection
      else if (localHostConnection)
	  {
		Utility.println("Local connection exits, opening local connection");
		tryLocalConnection();
	  }

	  // If we are here, no default and no local, take them to the connection table
      else
	  {
		Utility.println("NO Preference connections retrieved & NO local connection exists");
        new ImmediateConnectionTableBox ( storageManagementUtility, this );
	  }
	}

	// if no connection is current & at least one connection does exist, attach a
	// connection
    numberOfConnections = hostConnections.size();

    // The probe guarantees one entry, and ImmediateConnectionTableBox may have added more, so this
    // count is re-read after all the attempts above.
    if (numberOfConnections > 0)
    {
      // Still -1 means every earlier attempt failed, or none was made.
      if (currentConnectionIndex == -1)
      {
        Utility.println("number of connections: " + numberOfConnections);

        // OPEN the first node if not the preferred connection
        if ((!preferredFound) || (preferredIndex != 0))
        {
          status = openNewHostConnection((HostConnectionDescriptor)hostConnections.get(0), 0);

          // We failed to open the first preferences connection. Solicit new connection info
          if (status != 0)
          {
            Utility.println("We failed to open the first preferences connection. Solicit new connection info");
            // The table box can add, remove or select connections, so both size and
            // currentConnectionIndex are checked again afterwards.
            new ImmediateConnectionTableBox ( storageManagementUtility, this );

            // Determine whether the preferred node is in the table. If there is none, select the first node in the list.
            if (hostConnections.size() > 0)
            {
              if (currentConnectionIndex == -1)
              {
                // on return from the connection table box, attempt to open up a new connection to a
                // preferred node if it exists, closing the interface if not
                tablePreferredIndex = getPreferredConnectionIndex();
                // getPreferredConnectionIndex returns -1 only for an empty list, which the size
                // check already rules out. The increment just guards that case and falls back to
                // index 0.
                if (tablePreferredIndex == -1)
                {
                  tablePreferredIndex++;
                }

                // open the selected link connection if not the preferred connection
                if ((!preferredFound) || (preferredIndex != tablePreferredIndex))
                {
				  status = openNewHostConnection((HostConnectionDescriptor)hostConnections.get(tablePreferredIndex), 0);

                  // Failed to open other host connections. Must exit.
                  if (status != 0)
                  {
                    // Every route to a working connection has failed, so the application ends.
                    System.exit(0);
                  }
                }
              }
            }
            else
            {
              // The user removed every connection. Must exit.
              System.exit(0);
            }
          }
        }
      }

      // get the current connection
      hostConnection = (HostConnectionDescriptor)hostConnections.get(currentConnectionIndex);

      // set the nexus
      setNexusToConnection(hostConnection.type.equals("Local"), hostConnection.ipAddress, hostConnection.controller);
    }
    else
	{
	  // No connections exist. Must exit.
      System.exit(0);
    }
  }


  /**
   * This method adds a host connection.
   */
  public void addHostConnection(HostConnectionDescriptor hostConnection, boolean notify)
  {

    // Duplicates are not checked here. Callers that need uniqueness must test with
    // findHostConnectionIndex first, as mergeHostConnections does.
    hostConnections.add(hostConnection);

    if (notify)
    {
      // Listeners are queued on the Swing event thread and not run inline, so they see the list
      // after this method returns.
      notifyListeners();
    }
  }


  /**
   * This method adds a reference to an update listener.
   */
  public synchronized void addUpdateListener ( Runnable listener )
  {
    notifyList.add ( listener );
  }


  /**
   * This method finds a host connection based on Ip address, controller & type.
   */
  public int findHostConnectionIndex(HostConnectionDescriptor hostCon)
  {

    //======================
    // LOCAL DECLARATIONS
    //======================
    int                     index;
    HostConnectionDescriptor hostConnection;


    for (index = 0; index < hostConnections.size(); index++)
    {
      hostConnection = (HostConnectionDescriptor)hostConnections.get(index);

      // Matching is done by HostConnectionDescriptor.same, not by reference, so a clone of a list
      // entry still finds its index.
      if (hostConnection.same(hostCon))
      {
        return index;
      }
    }

    return -1;
  }


  /**
   * This method returns the reference to the comm manager.
   */
  public CommManager getCommManager()
  {
    return commManager;
  }


  /**
   * This method gets the number of controllers for the current connection.
   */
  public int getControllerCount()
  {
    return commManager.getControllerCount();
  }


  /**
   * This method gets the number of controllers for a connection.
   */
  public int getControllerCount(String ipAddress, int serverPort)
  {

    //======================
    // LOCAL DECLARATIONS
    //======================
    int numberOfControllers;
    int status;


    // The probe reuses the shared commManager, so any open connection is affected. The link is
    // closed again only on success.
    status = commManager.openRemoteConnection( ipAddress, 0, serverPort);

    if (status != 0)
    {
      // -1 means the link could not be opened. It is kept separate from a real count of zero.
      numberOfControllers = -1;
    }
    else
    {
      numberOfControllers = commManager.getControllerCount();

      commManager.closeConnection();
    }

    return numberOfControllers;
  }


  /**
   * This method returns the current connection index.
   */
  public int getCurrentConnectionIndex()
  {
    return currentConnectionIndex;
  }


  /**
   * This method returns the current host connection.
   */
  public HostConnectionDescriptor getCurrentHostConnection()
  {
    return getHostConnection(currentConnectionIndex);
  }


  /**
   * This method gets the host connection.
   */
  public HostConnectionDescriptor getHostConnection(int connectionIndex)
  {
    return ((HostConnectionDescriptor)hostConnections.get(connectionIndex));
  }


  /**
   * This method gets the number of host connections.
   */
  public int getHostConnectionCount()
  {
    return hostConnections.size();
  }


  /**
   * This method returns a copy of the host connections list.
   */
  public ArrayList getHostConnectionList()
  {

    //======================
    // LOCAL DECLARATIONS
    //======================
    int                     connectionIndex;
    HostConnectionDescriptor hostConnection;
    ArrayList               returnHostConnectionList;


    returnHostConnectionList = new ArrayList();

    for (connectionIndex = 0; connectionIndex < hostConnections.size(); connectionIndex++)
    {
	  hostConnection = (HostConnectionDescriptor)hostConnections.get(connectionIndex);
      // Each descriptor is cloned so callers can edit the returned list without changing the
      // manager's state.
      returnHostConnectionList.add(hostConnection.clone());
    }

    return returnHostConnectionList;
  }


  /**
   * This method returns the Nexus associated with the active connection.
   */
  public Nexus getNexus()
  {
    // A clone is returned so callers cannot change which connection the manager considers active.
    return (Nexus)nexus.clone();
  }


  /**
   * This method returns the Nexus controller associated with the active connection.
   */
  public int getNexusController()
  {
    return nexus.getController();
  }


  /**
   * This method returns the Nexus ipAddress associated with the active connection.
   */
  public String getNexusIpAddress()
  {
    return nexus.getIpAddress();
  }


  /**
   * This method returns the Nexus local associated with the active connection.
   */
  public boolean getNexusLocal()
  {
    return nexus.getLocal();
  }


  /**
   * This method returns the first preferred connection index. If there is
   * none, it returns zero if the list is non empty. Return
   * -1 if the list is empty
   */
  private int getPreferredConnectionIndex()
  {
    if (hostConnections.size() == 0)
    {
      return -1;
    }

    for (int index = 0; index < hostConnections.size(); index++)
    {
      HostConnectionDescriptor hostConnection;
      hostConnection = (HostConnectionDescriptor)hostConnections.get(index);
      if (hostConnection.preferred)
      {
        return index;
      }
    }

    // 0 is a fallback meaning "the first entry", not a preferred match, so callers cannot tell it
    // apart from a preferred entry at index 0.
    return 0;
  }


  /**
   * This method returns true if a local connection exists.
   */
  private boolean localConnectionExists()
  {
    for (int index = 0; index < hostConnections.size(); index++)
    {
      HostConnectionDescriptor hostConnection;
      hostConnection = (HostConnectionDescriptor)hostConnections.get(index);
      if (hostConnection.type.equals("Local"))
      {
        return true;
      }
    }

    return false;
  }


  /**
   * This method merges the host connections passed to the method with those
   * in the host connections array.
   */
  public void mergeHostConnections(ArrayList newHostConnections)
  {

    //======================
    // LOCAL DECLARATIONS
    //======================
    int                     srcIndex;
    int                     mstIndex;
    HostConnectionDescriptor hostSrcConnection;
    HostConnectionDescriptor hostMstConnection;
    boolean                 found;
    int                     hostConnectionsSize;


    Utility.println("mergeHostConnections() entered");
    Utility.println("mergeHostConnections(): newHostConnections.size = " + newHostConnections.size());
    Utility.println("mergeHostConnections(): hostConnections.size    = " + hostConnections.size());

    // if the list of new connections is empty, just return
    if (newHostConnections.size() == 0)
    {
      return;
    }

    // if the list of current connections is empty, just replace it with the new list
    else if (hostConnections.size() == 0)
    {
      // Entries are moved and not copied, so the caller's list is left empty after this call.
      while (newHostConnections.size() > 0)
      {
        hostSrcConnection = (HostConnectionDescriptor)newHostConnections.remove(0);
        hostConnections.add(hostSrcConnection);
      }

      notifyListeners();

      return;
    }

    // if both lists contain entries, merge the two lists as follows:
    // step 1 - loop thru the new host connections and for each one, search the
    // current list. If there exists a record with the same identifiers, its a match
    // and check the next record. If no match is found,
    // add the node to the master list.
    // step 2 - go thru all the node from the master list and check for ones
    // that are no longer in the source list. if not found, delete it
    for (srcIndex = 0; srcIndex < newHostConnections.size(); srcIndex++)
    {
      hostSrcConnection = (HostConnectionDescriptor)newHostConnections.get(srcIndex);

      found = false;

      Utility.println("mergeHostConnections(): step1: src node dump");



      // Entries added during this pass come from newHostConnections itself, so the bound is taken
      // per source entry. A new entry is still matched against earlier additions on later passes.
      hostConnectionsSize = hostConnections.size();
      for (mstIndex = 0; mstIndex < hostConnectionsSize; mstIndex++)
      {

        hostMstConnection = (HostConnectionDescriptor)hostConnections.get(mstIndex);

        Utility.println("mergeHostConnections(): step1: master node dump");




        if (hostSrcConnection.same(hostMstConnection))
        {
          Utility.println("mergeHostConnections(): step1: match found");

          found = true;
          break;
        }
      }

      if (!found)
      {
        Utility.println("mergeHostConnections(): step1: match NOT found - adding to the master list");

        // A clone is stored so the caller's descriptor and the master entry do not share state.
        // Notification waits until the end of the merge.
        addHostConnection((HostConnectionDescriptor)hostSrcConnection.clone(), false);
      }
    }

    // Size is re-read on each pass because entries are removed inside the loop.
    for (mstIndex = 0; mstIndex < hostConnections.size(); mstIndex++)
    {
      hostMstConnection = (HostConnectionDescriptor)hostConnections.get(mstIndex);

      found = false;

      Utility.println("mergeHostConnections(): step2: master node dump");




      for (srcIndex = 0; srcIndex < newHostConnections.size(); srcIndex++)
      {
        hostSrcConnection = (HostConnectionDescriptor)newHostConnections.get(srcIndex);

        Utility.println("mergeHostConnections(): step2: src node dump");




        if (hostMstConnection.same(hostSrcConnection))
        {
          Utility.println("mergeHostConnections(): step2: match found");

          found = true;
          break;
        }
      }

      if (!found)
      {
        Utility.println("mergeHostConnections(): step2: match NOT found - removing from master list");

        // If this entry is the current connection, removeHostConnection closes it.
        removeHostConnection(hostMstConnection, false);
        // Step back one so the entry that shifted into this slot is not skipped. Example: removing
        // index 2 of 5 moves the old index 3 to 2.
        mstIndex--;
      }
    }

    notifyListeners();
  }


  /**
   * This method notifies all listeners of a list contents
   * change.
   */
  public void notifyListeners()
  {
    for (int index = 0; index < notifyList.size(); index++)
    {
      // Each listener is posted separately, so runs are asynchronous and their order follows
      // registration order.
      SwingUtilities.invokeLater ( (Runnable) notifyList.get ( index ) );
    }
  }


  /**
   * This method attempts to open up a new host connection.
   */
  public synchronized int openNewHostConnection(HostConnectionDescriptor connection, int controller)
  {
    //======================
    // LOCAL DECLARATIONS
    //======================
    int                     retStatus;
    int                     index;


    Utility.println("openNewHostConnection entered: connection.ipAddress = " + connection.ipAddress + " controller = " + controller);



    Utility.println("openNewHostConnection: currentConnectionIndex on entry: " + currentConnectionIndex);


    // if an old connection is currently open, close it
    commManager.closeConnection();

    retStatus = 0;

    int answer = JOptionPane.YES_OPTION;

    // open the connection
    if (!connection.type.equals("Local"))
    {
      // Only status 1 (the link failed to open) offers a retry. Status 2 (no controllers) shows an
      // error once and leaves the loop.
      while ( answer == JOptionPane.YES_OPTION )
      {
        answer = JOptionPane.NO_OPTION;

        storageManagementUtility.setCursor  ( new Cursor ( Cursor.WAIT_CURSOR ) );
        // serverPort is a string. A non-numeric value makes parseInt throw NumberFormatException,
        // and that escapes this method.
        retStatus = commManager.openRemoteConnection( connection.ipAddress, controller, Integer.parseInt(connection.serverPort));
        storageManagementUtility.setCursor  ( new Cursor ( Cursor.DEFAULT_CURSOR ) );

        // if the open remote connection comm link failed, offer the user a retry option
        if (retStatus == 1)
        {
          answer = JOptionPane.showConfirmDialog(
                              null,
                              "Attempt to open the " + connection.ipAddress +
                              " connection failed.\nDo you wish to retry the operation?",
                              "Failed Open operation",
                              JOptionPane.YES_NO_OPTION);
        }
        // if controllers were not found on the remote link, post an error
        else if ( retStatus == 2 )
        {
          Utility.println ( "HostConnectionManager: No controllers found on the opened link" );
          JOptionPane.showMessageDialog ( null,
                                          "No controllers found on the " + connection.ipAddress +
                                          " connection", "Invalid Connection Error",
                                          JOptionPane.ERROR_MESSAGE );
        }
      }
    }
    else
    {
      storageManagementUtility.setCursor  ( new Cursor ( Cursor.WAIT_CURSOR ) );
      retStatus = commManager.openLocalConnection(controller);
      storageManagementUtility.setCursor  ( new Cursor ( Cursor.DEFAULT_CURSOR ) );

      // if no controllers were found on the local link, post an error
      if ( retStatus == 2 )
      {
        Utility.println ( "HostConnectionManager: No controllers found on the Local link" );
        JOptionPane.showMessageDialog ( null,
                                        "Invalid Local Connection. No controllers were found in the system",
                                        "Invalid Local Connection Error",
                                        JOptionPane.ERROR_MESSAGE );
      }
    }

    // if the connection was successfully made, cycle thru the host connections and
    // test to see if there exists a prexisting connection to this one
    if (retStatus == 0)
    {
      // The controller count is written into the caller's descriptor, which is the list entry
      // itself when the caller passed one from hostConnections.
      connection.setNumberOfControllers(commManager.getControllerCount());

      Utility.println("openNewHostConnection: number of controllers set: " + connection.controllers);

      index = findHostConnectionIndex(connection);

      // If the descriptor is not in the list, the link stays open but currentConnectionIndex keeps
      // its old value.
      if (index != -1)
      {
        currentConnectionIndex = index;
      }

      Utility.println("openNewHostConnection: currentConnectionIndex on exit: " + currentConnectionIndex);

      notifyListeners();
    }

    return retStatus;
  }


  /**
   * This method returns true if a preferred connection exists.
   */
  private boolean preferredConnectionExists()
  {
    for (int index = 0; index < hostConnections.size(); index++)
    {
      HostConnectionDescriptor hostConnection;
      hostConnection = (HostConnectionDescriptor)hostConnections.get(index);
      if (hostConnection.preferred)
      {
        return true;
      }
    }

    return false;
  }


  /**
   * This method attempts to reconnect to the previously connected host
   * connection.
   */
  public synchronized void reconnectPreviousConnection()
  {
    Utility.println("reconnectPreviousConnection entered");

    commManager.reconnectConnection();
  }


  /**
   * This method removes a host connection.
   */
  public void removeHostConnection(int connectionIndex, boolean notify)
  {
    // if the deleted connection is the currently active one, drop it
    if (connectionIndex == currentConnectionIndex)
    {
      commManager.closeConnection();
      currentConnectionIndex = -1;
    }

    // A -1 index coming from the descriptor overload makes remove throw IndexOutOfBoundsException.
    hostConnections.remove(connectionIndex);

    // the connections after the removed one move up a place
    if (connectionIndex < currentConnectionIndex)
    {
      currentConnectionIndex--;
    }

    if (notify)
    {
      notifyListeners();
    }
  }


  /**
   * This method removes a host connection.
   */
  public void removeHostConnection(HostConnectionDescriptor connection, boolean notify)
  {

    //======================
    // LOCAL DECLARATIONS
    //======================
    int connectionIndex;

    connectionIndex = findHostConnectionIndex(connection);

    removeHostConnection(connectionIndex, notify);
  }


  /**
   * This method removes a reference to an update listener.
   */
  public synchronized void removeUpdateListener ( Runnable listener )
  {
	 for ( int index = 0; index < notifyList.size(); index++ )
     {
       // Listeners are compared by reference, and only the first matching registration is removed.
       if ( notifyList.get ( index ) == listener )
       {
         notifyList.remove ( index );
		 break;
       }
     }
  }


  /**
   * Retrieve the host connection preferences.
   */
  private synchronized ArrayList retrieveHostConnectionPreferences()
  {

    //======================
    // LOCAL DECLARATIONS
    //======================
    ArrayList            retrievedConnections;
    Preferences            connectionPreferences;
    int                    connectionIndex;
    Preferences            connectionNode;
    String                connection;
    String                ipAddress;
    HostConnectionDescriptor connectionDescriptor;
    int                    numberOfConnections;

    retrievedConnections = new ArrayList();

    //=======================
    // RETRIEVE PRERENCES
    //=======================

    // retrieve the preferences system node
    try
    {
      connectionPreferences = Preferences.userRoot().node ( "/Sam/System/Connections" );
      // sync pulls in changes other processes may have written to the backing store before the
      // values are read.
      connectionPreferences.sync();
    }
    catch ( Exception exception )
    {
      ErrorLog.put(exception, hostConnectionManager +
                   "connection preferences retrieval");

      Utility.println ( "HostConnectionManager: connection preferences retrieval exception" );

      return retrievedConnections;
    }

    // retrieve the number of connections
    numberOfConnections = connectionPreferences.getInt ( "NumberOfConnections", 0 );

    Utility.println("retrieveHostConnectionPreferences: numberOfConnections = " + numberOfConnections);

    // retrieve the host connection list
    for ( connectionIndex = 0; connectionIndex < numberOfConnections; connectionIndex++ )
    {
      // retrieve the host connection node
      connection           = "Connection";
      connectionDescriptor = new HostConnectionDescriptor();

      try
      {
        // Nodes are named Connection0, Connection1 and so on, the same scheme
        // saveHostConnectionPreferences writes.
        connectionNode = connectionPreferences.node ( connection + Integer.toString ( connectionIndex ) );
        connectionNode.sync();

        Utility.println("retrieveHostConnectionPreferences: connection node retrieved");
      }
      catch ( Exception exception )
      {
        ErrorLog.put ( exception, hostConnectionManager + connection +
                       " Node" + retrieval );

        Utility.println ( "HostConnectionManager: connection node preferences retrieval exception" );

        // A failed node read drops every entry, so the caller never gets a partial list.
        retrievedConnections.clear();

        return retrievedConnections;
      }

      connectionDescriptor.alias       = connectionNode.get( "Alias", "" );
      connectionDescriptor.type        = connectionNode.get( "Type", "" );
      connectionDescriptor.controller  = 0; // always attach first local controller in RAID mode

      // disassemble the ipAddress & port number
      if (connectionDescriptor.type.equals("Remote"))
      {
        ipAddress = connectionNode.get( "IpAddress", "0.0.0.0" );
        connectionDescriptor.ipAddress = ipAddress;
        if (connectionDescriptor.disassembleAndSetEtherPortAddress(ipAddress))
        {
          connectionDescriptor.serverPort  = connectionNode.get( "ServerPort", Integer.toString(4242) );
        }
        else
        {

          // A Remote entry whose address fails to parse is dropped. Later entries are still read,
          // so the result may be shorter than NumberOfConnections.
          continue; // skip invalid entry
        }
      }

      // Only an exact "Y" counts as preferred. A missing key reads as "" and gives false.
      connectionDescriptor.preferred   = connectionNode.get( "Preferred", "" ).equals("Y");

      Utility.println("retrieveHostConnectionPreferences: connection retrieved: ");

      retrievedConnections.add(connectionDescriptor);
    }

    return retrievedConnections;
  }


  /**
   * Save the host connection preferences.
   */
  public void saveHostConnectionPreferences()
  {

    //======================
    // LOCAL DECLARATIONS
    //======================
    Preferences            connectionPreferences;
    Preferences            connectionNode;
    int                    connectionIndex;
    String                connection;
    HostConnectionDescriptor connectionDescriptor;
    int                    numberOfConnections;

    Utility.println("saveHostConnectionPreferences() entered");

    //=======================
    // SAVE PRERENCES
    //=======================

    // retrieve the preferences system node
    try
    {
      connectionPreferences = Preferences.userRoot().node("/Sam/System/Connections");
    }
    catch (Exception exception)
    {
      ErrorLog.put(exception, hostConnectionManager +
                   "connection preferences retrieval");

      Utility.println("HostConnectionManager: connection preferences retrieval exception");

      return;
    }

    // delete the system node and all its children
    try
    {
      // Removing the whole node drops the old ConnectionN children, so stale entries beyond the
      // new count cannot remain.
      connectionPreferences.removeNode();
    }
    catch (Exception exception)
    {
      ErrorLog.put(exception, hostConnectionManager +
                   "connection preferences clearing");

      Utility.println("HostConnectionManager: connection preferences clearing exception");

      return;
    }
    try
    {
      // The removal has to be flushed before the node is recreated, or the backing store may still
      // hold the old children.
      connectionPreferences.flush();
    }
    catch (Exception exception)
    {
      ErrorLog.put(exception, hostConnectionManager +
                   "connection preferences flush after remove");

      Utility.println("HostConnectionManager: connection preferences flush after remove exception");
    }

    try
    {
      // A removed Preferences node rejects further use, so the path is looked up again to get a
      // fresh node.
      connectionPreferences = Preferences.userRoot().node("/Sam/System/Connections");
    }
    catch (Exception exception)
    {
      ErrorLog.put(exception, hostConnectionManager +
                   "connection preferences retrieval");

      Utility.println("HostConnectionManager: connection preferences retrieval exception");

      return;
    }

    // save the number of connections
    numberOfConnections = hostConnections.size();
    connectionPreferences.putInt("NumberOfConnections", numberOfConnections);

    Utility.println("saveHostConnectionPreferences: numberOfConnections = " + numberOfConnections);

    // save the host connection list
    numberOfConnections = hostConnections.size();

    for (connectionIndex = 0; connectionIndex < numberOfConnections; connectionIndex++)
    {
      // retrieve the host connection node
      connection = "Connection";

      try
      {

        connectionNode = connectionPreferences.node(connection + Integer.toString(connectionIndex));
      }
      catch (Exception exception)
      {
        ErrorLog.put(exception, hostConnectionManager +
                     connection + " Node creation");

        Utility.println("HostConnectionManager: connection preferences node creation exception");

        // A failure here leaves NumberOfConnections already written while fewer nodes exist.
        // Readers then hit a node failure and get an empty list.
        return;
      }

      connectionDescriptor = (HostConnectionDescriptor)hostConnections.get(connectionIndex);

      Utility.println("saveHostConnectionPreferences: saving connection:");

      connectionNode.put("Alias", connectionDescriptor.alias);
      connectionNode.put("Type", connectionDescriptor.type);

      // Preferences.put throws NullPointerException on a null value, so Local entries with no
      // ipAddress or serverPort set would fail here.
      connectionNode.put("IpAddress", connectionDescriptor.ipAddress);
      connectionNode.put("Preferred", connectionDescriptor.preferred ? "Y" : "N");
      connectionNode.put("ServerPort", connectionDescriptor.serverPort);

      try
      {
        connectionNode.flush();
      }
      catch (Exception exception)
      {
        ErrorLog.put(exception, hostConnectionManager +
                     "connection node flush");

        Utility.println("HostConnectionManager: connection node flush exception");
      }
    }

    // flush the preferences
    try
    {
      connectionPreferences.flush();
    }
    catch (Exception exception)
    {
      ErrorLog.put(exception, hostConnectionManager +
                   "connection preferences flush");

      Utility.println("HostConnectionManager: connection preferences flush exception");
    }
  }


  /**
   * Set nexus attributes based on a connection.
   */
  public void setNexusToConnection ( boolean local, String ipAddress, int controller )
  {

  	this.nexus.setLocal( local );
	this.nexus.setIpAddress ( ipAddress );
	this.nexus.setController ( controller );

	System.out.println ( ":::: Established connection: type = " + ((local) ? "Local" : "Remote") + " ipAddress = " + ipAddress + " controller = " + controller );
  }


  /**
   * Try to establish a connection to the default connection.
   */
  private void tryDefaultConnection()
  {	  int status;
      Utility.println("tryDefaultConnection: Opening default connection 127.0.0.1");

	  status = 2;
      try
      {
        // This is the same loopback address and port as the constructor's probe, so it only
        // succeeds if that server is still answering.
        status = commManager.openRemoteConnection(
          "127.0.0.1",
          0,
          4242);
      }
      catch ( Exception e )
      {
        String errMsg = "HostConnectionManager:: tryDefaultConnection: openRemoteConnection() to '127.0.0.1' failed";
        ErrorLog.put ( e, errMsg );
        Utility.println(errMsg);
      }

      if (status != 0)
      {
        new ImmediateConnectionTableBox ( storageManagementUtility, this );
	  }
	  else
	  {
	    // Index 0 is valid only because the constructor always puts the detected connection first.
	    // This bypasses openNewHostConnection, so listeners are not notified and the controller
	    // count is not refreshed.
	    currentConnectionIndex = 0;
	  }
  }


  /**
   * Try to establish a connection to the local connection.
   */
  private void tryLocalConnection()
  {
    Utility.println ( "tryLocalConnection: Opening local connection" );

    // Unlike tryDefaultConnection, an exception thrown here is not caught and propagates to the
    // constructor.
    int status = commManager.openLocalConnection ( 0 );
    if ( status != 0 )
    {
      new ImmediateConnectionTableBox ( storageManagementUtility, this );
    }
	else
	{
	  currentConnectionIndex = 0;
	}
  }

}
