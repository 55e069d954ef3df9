import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class StorageManagementUtility extends KFrame implements GlobalConstants {

  /**
   * database listeners
   */
  UpdateListener updateListener;
  CommLinkUpdateListener commLinkUpdateListener;
  DatabaseNukeListener databaseNukeListener;

  /**
   * Options
   */
  public int createdRaidGroupCount;
  public String applicationName;
  public String companyName;
  public String noControllerMessage;
  public String legacySupportMessage;
  public String popUpLevel;

  // General Configuration Properties
  public boolean legacySupportOption;
  public boolean deleteMemberOption;
  public boolean resourceInfoOption;
  public boolean advancedRaidOption;
  public boolean logFileGen;
  public String logFilePath;
  public String purgeFilePath;

  /**
   * references to managers and panels
   */
  CommManager commManager;
  DatabaseManager databaseManager;
  HostConnectionManager hostConnectionManager;

  /**
   * local references
   */
  DeviceChannelPanel deviceChannelPanel;
  HostConnectionTreePane hostConnectionTreePane;
  MenuBar menubar;

  /** preference objects*/
  private static Preferences configPreferences = Preferences.userRoot().node("/Sam/System/Configuration");

  /** static utility preference controls */
  static boolean firstTime = true;
  /**
   * This is set by the -min argument in main and read once the frame is shown.
   */
  static boolean minimized = false;

  /** sets the waiting count of the frame */
  int waitCount;

  /** static object reference */
  static StorageManagementUtility storageManagementUtility;

  /** text label on built in status bar */
  JLabel subsystemStatusLabel;

  /** build check object */
  static BuildCheck buildCheck = new BuildCheck();

  /** array list of open windows */
  ArrayList openWindows = new ArrayList();

  /**
   * list of modal windows controlled - maintained to enable this JFrame's
   * window listener to place all managed windows into the modal state
   */
  ArrayList modalWindows = new ArrayList();

  /** link 0 status label */
  JLabel link0Label;

  /**
   * creates the StorageManagementUtility object
   */
  private StorageManagementUtility(String[] arguments) {

    // read OEMData
    readOEMData();

    // preparing frame
    beginFrameInit(databaseManager, this, applicationName + " (Array Manager)");
    // The order matters here. hostConnectionManager must exist before its comm manager can be
    // fetched, and the DatabaseManager needs the hostConnectionManager. The comm manager only gets
    // the database manager once both are built.
    hostConnectionManager = new HostConnectionManager(this);
    commManager = hostConnectionManager.getCommManager();
    databaseManager = new DatabaseManager(this, hostConnectionManager);
    commManager.addDatabaseManager(databaseManager);

    // loading preferences
    loadConfigurationPreferences();

    // setting frame parameters
    waitCount = 0;
    // loadConfigurationPreferences above must stay after readOEMData, because it forces
    // legacySupportOption off whenever legacySupportMessage is still null. Window events are
    // enabled so that processWindowEvent sees WINDOW_CLOSING.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    commManager.remoteDebug(false);

    // starting frame initialization
    databaseManager.startUpInitialization();

  }

  /**
   * read OEM information from OEM.dat
   */
  private void readOEMData() {
    // Missing names fall back to defaults. The two messages may stay null when OEM.dat omits them,
    // and a null legacySupportMessage later hides legacy support.
    try {
      OEMData oemData = new OEMData("OEM.dat");
      applicationName = oemData.getApplicationName();
      if (applicationName == null) {
        applicationName = "SATARAID5";
      }
      companyName = oemData.getCompanyName();
      if (companyName == null) {
        companyName = "Example Storage Corp";
      }
      noControllerMessage = oemData.getNoControllerMessage();
      legacySupportMessage = oemData.getLegacySupportMessage();
    } catch (Exception e) {
      // If reading fails for any reason, all four values get defaults. legacySupportMessage
      // becomes non-null here, so the legacy option is not forced off.
      applicationName = "SATARAID5";
      companyName = "Example Storage Corp";
      noControllerMessage = "This utility is used to configure RAID capable chips and host bus adapters.\n" +
              "If there are chips or host bus adapters installed in this system which are not being\n" +
              "detected, please perform the following steps.\n\n" +
              "1.  If the RAID controller is a PCI Host Bus Adapter card, turn power off and make sure\n" +
              "    the card is fully inserted into its PCI slot.\n" +
              "2.  Verify that all motherboard BIOS settings are set according to the manufacturers   \n" +
              "    recommendations.\n" +
              "3.  Check that all disks and cables are connected and powered on.\n  ";
      legacySupportMessage = "Yes";
    }
  }

  /**
   * add current update listeners to database managers
   */
  public synchronized void addListeners() {
    // The same UpdateListener goes on all four databases, so a change in any of them refreshes the
    // menus. removeListeners must detach exactly this set.
    databaseManager.raidGroupDatabase.addUpdateListener(updateListener);
    databaseManager.deviceDatabase.addUpdateListener(updateListener);
    databaseManager.eventDatabase.addUpdateListener(updateListener);
    databaseManager.controllerDatabase.addUpdateListener(updateListener);
    commManager.addUpdateListener(commLinkUpdateListener);
    databaseManager.addNukeListener(databaseNukeListener);

    // force first update
    updateListener.run();
    commLinkUpdateListener.run();
  }

  /**
   * Add an object to the modal window list.
   *
   * @param thing object reference which can cast into a JDialog
   */
  public void addModalWindow(Object thing) {
    // The window is wrapped in a Node; getModalWindow unwraps it, so callers only ever see the
    // original object.
    Node node = getNewNode();
    node.thing = thing;
    modalWindows.add(node);
  }

  /**
   * determines if an open window has the same caption as the given string
   *
   * @param windowCaption - string to compare with open window captions
   * @return boolean true if found with the same caption
   */
  final boolean alreadyOpen(String windowCaption) {
    // The match is on the exact title, and the first match wins. A matching frame is brought to
    // the front as a side effect. Every entry in openWindows must be a JFrame.
    for (int i = 0; i < openWindows.size(); i++) {
      JFrame frame = (JFrame) openWindows.get(i);
      if (frame.getTitle().equals(windowCaption)) {
        frame.toFront();
        return true;
      }
    }
    return false;
  }

  /**
   * Determine if any managed modal windows exist.
   *
   * @return boolean true if there are any modal windows being managed by this
   * frame
   */
  public boolean anyModalWindows() {
    return (getNumberOfModalWindows() > 0);
  }

  /**
   * builds the status bar <BR>
   */
  private void buildStatusBar() {
    JPanel statusBar;
    GridBagLayout statusBarLayout;

    // preparing status bar
    statusBar = new JPanel();
    statusBarLayout = new GridBagLayout();
    statusBar.setLayout(statusBarLayout);

    // adding status bar
    getContentPane().add(statusBar, BorderLayout.SOUTH);

    // creating and adding components
    ControllerDescriptor c = databaseManager.controllerDatabase.getConnectedController();
    // This requires a connected controller descriptor. Its chip type is shown after the "
    // Controller: " prefix.
    subsystemStatusLabel = new JLabel(" Controller: " + c.chipType);
    Utility.setLabelAtrributes(subsystemStatusLabel, 10, 0, 1, 2, statusBarLayout);
    statusBar.add(subsystemStatusLabel);
    link0Label = new JLabel(" Link Status: Connected");
    Utility.setLabelAtrributes(link0Label, 4, 1, 0, 0, statusBarLayout);
    statusBar.add(link0Label);
  }

  /**
   * Clears the StorageManagementUtility wait cursor if it was set.
   */
  public synchronized void clearWait() {
    // The cursor returns to default only when the count goes from 1 to 0.
    if (--waitCount == 0)
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * deems the specified window closed from the openWindow array
   *
   * @param closingObject object reference in the openWindows arrayList
   */
  public synchronized void closeNotification(Object closingObject) {
    // Matching is by identity, and only the first occurrence is removed.
    for (int i = 0; i < openWindows.size(); i++) {
      if (closingObject == openWindows.get(i)) {
        openWindows.remove(i);
        break;
      }
    }
  }

  /**
   * Complete the frame initialization that involves communication with the
   * database manager.
   */
  protected void completeFrameInit() {
    pack();
    preferences.putBoolean("Frame Open", true);
    Rectangle r = Utility.getCenteredBounds(this);
    // The flag is written as true just before it is read, so saved bounds are always applied when
    // they exist. Otherwise the centered bounds stay.
    systemPreferences.putBoolean("RememberLocations", true);
    if (systemPreferences.getBoolean("RememberLocations", true)) {
      r.width = preferences.getInt("Frame Width", r.width);
      r.height = preferences.getInt("Frame Height", r.height);
      r.x = preferences.getInt("Frame X", r.x);
      r.y = preferences.getInt("Frame Y", r.y);
    }

    // Add the component listener
    addComponentListener(new ComponentListener() {

      public void componentHidden(ComponentEvent e) {
      }

      // Every move or resize stores the bounds, so the next start reopens at the last position and
      // size.
      public void componentMoved(ComponentEvent e) {
        saveFrameBounds();
      }

      public void componentResized(ComponentEvent e) {
        saveFrameBounds();
      }

      public void componentShown(ComponentEvent e) {
      }
    });

    // Add the window listener
    addWindowListener(new WindowAdapter() {

      public void windowClosing(WindowEvent event) {
        // The host is told goodbye before the frame closes. processWindowEvent then exits the
        // process.
        commManager.goodbyeConnection();
        closeFrame();
      }
    });

    setBounds(r);
    setResizable(true);
    // minimized comes from the -min argument, so the frame starts iconified.
    if (minimized)
      storageManagementUtility.setExtendedState(JFrame.ICONIFIED);

    setVisible(true);
  }

  /**
   * The first call builds the whole UI later on the event thread and returns at once. Later calls,
   * made after a nuke has detached the listeners, only re-register them and refresh the status
   * bar.
   */
  public void databaseInitialized() {
    if (!firstTime) {
      deviceChannelPanel.addListeners();
      hostConnectionTreePane.addListeners();
      addListeners();
      updateStatusBar();
    } else {
      // Swing components must be built on the event dispatch thread. firstTime is cleared only at
      // the end of this runnable, so the else branch cannot run before the panels it touches
      // exist.
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {

          // The menu bar must exist before addListeners, because UpdateListener.run calls
          // menubar.update.
          menubar = new MenuBar(StorageManagementUtility.this);
          setJMenuBar(menubar);
          // buildStatusBar needs a connected controller from the controller database, and
          // link0Label must exist before CommLinkUpdateListener runs.
          buildStatusBar();

          deviceChannelPanel = new DeviceChannelPanel(StorageManagementUtility.this, databaseManager);
          JScrollPane deviceChannelPane = new JScrollPane(deviceChannelPanel);
          deviceChannelPane.getHorizontalScrollBar().setUnitIncrement(deviceChannelPanel.getHorizontalScrollUnitIncrement());
          deviceChannelPane.getVerticalScrollBar().setUnitIncrement(deviceChannelPanel.getVerticalScrollUnitIncrement());
          Dimension dim = deviceChannelPane.getPreferredSize();
          // Only the width is taken from the panel. The height stays whatever the scroll pane
          // preferred.
          dim.width = deviceChannelPanel.getPreferredWidth();
          deviceChannelPane.setPreferredSize(dim);

          hostConnectionTreePane = new HostConnectionTreePane(StorageManagementUtility.this, databaseManager);
          JScrollPane raidTreePane = new JScrollPane(hostConnectionTreePane);
          raidTreePane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
          dim = hostConnectionTreePane.getPreferredSize();
          // The tree gets a fixed 200-pixel preferred width. Its horizontal scroll bar is
          // disabled, so wider content is clipped rather than scrolled.
          dim.width = 200;
          hostConnectionTreePane.setPreferredSize(dim);

          JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, raidTreePane, deviceChannelPane);
          // A resize weight of 0 sends all extra width from resizing to the right-hand device
          // pane, so the tree keeps its width.
          mainPane.setResizeWeight(0);
          dim = mainPane.getPreferredSize();
          dim.height = 360;
          dim.width = 640;
          mainPane.setPreferredSize(dim);
          getContentPane().add(mainPane, BorderLayout.CENTER);
          pack();
          // The divider is at 220 pixels, slightly wider than the 200-pixel tree. It is set after
          // pack, once the split pane has its size.
          mainPane.setDividerLocation(220);

          // This makes the frame visible. It runs before the listeners are attached, so the first
          // forced updates below happen on a shown frame.
          completeFrameInit();

          updateListener = new UpdateListener();
          commLinkUpdateListener = new CommLinkUpdateListener();
          databaseNukeListener = new DatabaseNukeListener();
          addListeners();

          // force first update of status bar components
          updateListener.run();
          commLinkUpdateListener.run();

          firstTime = false;

          // Events gathered during start-up are announced only once the frame and listeners are in
          // place.
          if (databaseManager.eventDatabase.initializationEvents()) {
            databaseManager.eventDatabase.newEventNotification();
          }
        }
      });
    }
  }

  /** window closing event occurred, close window */
  public void fileExit_actionPerformed(ActionEvent e) {
    System.exit(0);
  }

  /**
   * Get a reference to the specified modal window.
   *
   * @param index integer index of object in arraylist
   * @return Object reference as retained in the arraylist
   */
  public Object getModalWindow(int index) {
    Node node = (Node) modalWindows.get(index);
    return node.thing;
  }

  /**
   * Obtain a new node
   *
   * @return Node object reference
   */
  public Node getNewNode() {
    return new Node();
  }

  /**
   * Get the number of modal windows
   *
   * @return integer number of modal windows being managed
   */
  public int getNumberOfModalWindows() {
    return modalWindows.size();
  }

  /**
   * Get a reference to the top modal window
   *
   * @return Object reference to top modal window
   */
  public Object getTopModalWindow() {
    // The list is used as a stack whose top is the last entry. Callers must check anyModalWindows
    // first, because on an empty list get(-1) throws IndexOutOfBoundsException.
    return getModalWindow(modalWindows.size() - 1);
  }

  /**
   * search modal window arraylist for window reference passed in
   *
   * @param window Object reference
   * @return boolean true if specified object tracked by this frame
   */
  public boolean isManagedModalWindow(Object window) {
    for (int i = 0; i < getNumberOfModalWindows(); i++) {
      if (getModalWindow(i) == window)
        return true;
    }
    return false;
  }

  /**
   * loads all preference settings
   */
  public void loadConfigurationPreferences() {
    // load general options
    logFileGen = configPreferences.getBoolean("logfilegen", false);
    logFilePath = configPreferences.get(
            "logfilepath", "");
    // An empty stored path falls back to eventlog.evl under the user directory.
    if (logFilePath.equals("")) {
      logFilePath = userDirectory + separatorChar + "eventlog.evl";
    }
    purgeFilePath = configPreferences.get("purgefilepath", "");
    // An empty stored path falls back to eventlog.bak under the user directory.
    if (purgeFilePath.equals("")) {
      purgeFilePath = userDirectory + separatorChar + "eventlog.bak";
    }
    popUpLevel = configPreferences.get("popUpLevel", "");
    // An empty stored level falls back to "Error".
    if (popUpLevel.equals("")) {
      popUpLevel = "Error";
    }

    // controlled Access to legacy support
    legacySupportOption = configPreferences.getBoolean(
            "legacySupportOption", false);
    deleteMemberOption = configPreferences.getBoolean(
            "deleteMemberOption", false);
    resourceInfoOption = configPreferences.getBoolean(
            "resourceInfoOption", false);
    advancedRaidOption = configPreferences.getBoolean(
            "advancedRaidOption", false);

    // only enabled for systems with chips that support Legacy Boot
    if (legacySupportMessage == null) {
      legacySupportOption = false;
    }
  }

  /**
   * main entry point for the StorageManagementUtility
   */
  public static void main(String[] args) {

    // verifying call arguments
    try {
      for (int i = 0; i < args.length; i++) {
        // Arguments are compared case-insensitively, so -MIN also works. Other arguments are
        // ignored.
        String argument = args[i].toLowerCase();
        if (argument.equals("-min"))
          minimized = true;
      }
    } catch (Exception e) {
      String errorString = "StorageManagementUtility: main(): unable to extract call arguments";
      ErrorLog.put(e, errorString);
      Utility.println(errorString);
    }

    // initializing Look and Feel
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      // This font adjustment applies only under the Windows look and feel.
      if (UIManager.getSystemLookAndFeelClassName().equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {

        // setting scroll bar track to a lighter color
        UIManager.put("ScrollBar.track", new Color(230, 230, 230));

        // iterating through defaults hashtable
        UIDefaults defaults = UIManager.getDefaults();
        Font newFont = new Font("Dialog", Font.PLAIN, 12);
        Enumeration enumeration = defaults.keys();
        while (enumeration.hasMoreElements()) {

          // getting key objects
          Object key = enumeration.nextElement();
          Object value = defaults.get(key);

          // processing values
          String name = key.toString();
          // Only defaults whose key ends in "font" and whose value is 11-point plain MS Sans Serif
          // are swapped for 12-point plain Dialog. Other fonts are left alone.
          if (name.endsWith("font") && value.toString().endsWith("[family=sansserif,name=MS Sans Serif,style=plain,size=11]"))
            UIManager.put(name, new FontUIResource(newFont));
        }
      }
    } catch (Exception e) {
      String errorString = "StorageManagementUtility: main(): unable to load application look and feel \nDetails: ";
      ErrorLog.put(e, errorString);
      Utility.println(errorString);
    }

    // starting splash screen
    if (!minimized) {
      // The splash screen is skipped when starting minimized.
      try {
        new SplashScreen("SplashScreen.jpg", 5);
      } catch (Exception e) {
        String errorString = "StorageManagementUtility: main(): unable to launch splash screen";
        ErrorLog.put(e, errorString);
        Utility.println(errorString);
      }
    }

    // starting Graphical user interface
    try {
      // Each start-up step logs its own failure and carries on. If construction fails,
      // storageManagementUtility stays null and no frame appears.
      storageManagementUtility = new StorageManagementUtility(args);
    } catch (Exception e) {
      String errorString = "StorageManagementUtility: main(): unable to instantiate StorageManagementUtility class";
      ErrorLog.put(e, errorString);
      Utility.println(errorString);
    }
  }

  /**
   * Determines if the specified window was open prior to the application
   * closing
   *
   * @param windowCaption - title to match
   * @return boolean true if the specified window was previously open
   */
  private boolean previouslyOpen(String windowCaption) {
    Preferences p;
    // Each window caption has its own node under /Sam/. A window that has never been saved reads
    // as not open.
    p = Preferences.userRoot().node("/Sam/" + windowCaption);
    return p.getBoolean("Frame Open", false);
  }

  /**
   * process window close
   */
  protected void processWindowEvent(WindowEvent e) {
    // The superclass call runs first, so registered WindowListeners, including the one in
    // completeFrameInit that sends goodbyeConnection, get the closing event before the process
    // exits.
    super.processWindowEvent(e);
    // Any closing of this frame ends the whole process, whatever other windows are open.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      fileExit_actionPerformed(null);
  }

  /**
   * remove listeners from database managers
   */
  private synchronized void removeListeners() {
    databaseManager.raidGroupDatabase.removeUpdateListener(updateListener);
    databaseManager.deviceDatabase.removeUpdateListener(updateListener);
    databaseManager.eventDatabase.removeUpdateListener(updateListener);
    databaseManager.controllerDatabase.removeUpdateListener(updateListener);
    commManager.removeUpdateListener(commLinkUpdateListener);
    databaseManager.removeNukeListener(databaseNukeListener);
  }

  /**
   * Remove a modal window from the list of managed modal windows.
   *
   * @param window Object reference of the window to remove
   */
  public void removeModalWindow(Object window) {
    // i is an int, so this resolves to removeModalWindow(int) and is not a recursive call. Windows
    // are matched by identity, not equals.
    for (int i = 0; i < getNumberOfModalWindows(); i++)
      if (getModalWindow(i) == window)
        removeModalWindow(i);
  }

  /**
   * Remove the modal window specified by the index
   *
   * @param index integer index into the arraylist of modal windows
   */
  public void removeModalWindow(int index) {
    modalWindows.remove(index);
  }

  /**
   * Remove the top modal window from the list.
   */
  public void removeTopModalWindow() {
    removeModalWindow(modalWindows.size() - 1);
  }

  /**
   * saves all preference settings
   */
  public void saveConfigurationPreferences() {
    // save general options
    configPreferences.putBoolean("logfilegen", logFileGen);
    configPreferences.put("logfilepath", logFilePath);
    configPreferences.put("purgefilepath", purgeFilePath);
    configPreferences.put("popUpLevel", popUpLevel);

    // controlled access to legacy support
    if (legacySupportMessage != null) {
      // This is written only when legacy support is available, so a session that forced the option
      // off never overwrites the saved choice.
      configPreferences.putBoolean("legacySupportOption", legacySupportOption);
    }
    configPreferences.putBoolean("deleteMemberOption", deleteMemberOption);
    configPreferences.putBoolean("resourceInfoOption", resourceInfoOption);
    configPreferences.putBoolean("advancedRaidOption", advancedRaidOption);
  }

  /**
   * save the log file path to the configuration preferences
   *
   * @param newLogFilePath path and file name of log file
   */
  public void saveLogFilePathConfiguration(String newLogFilePath) {
    logFilePath = newLogFilePath;
    configPreferences.put("logfilepath", logFilePath);
  }

  /**
   * save the purge file path to the configuration preferences
   *
   * @param newPurgeFilePath path and file name of purge file
   */
  public void savePurgeFilePathConfiguration(String newPurgeFilePath) {
    purgeFilePath = newPurgeFilePath;
    configPreferences.put("purgefilepath", purgeFilePath);
  }

  /**
   * Sets the Storage Management Utility wait cursor if it was not already set.
   */
  public synchronized void setWait() {
    // The cursor changes only when the count goes from 0 to 1, so nested setWait calls are
    // allowed. Example: two setWait calls followed by one clearWait leave the count at 1 and the
    // wait cursor showing. Each setWait needs a matching clearWait.
    if (waitCount++ == 0)
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
  }

  /**
   * set the modal state of the managed dialogs
   *
   * @param modal boolean state of modal window
   */
  public void setWindowsModality(boolean modal) {
    // Every object passed to addModalWindow must be a JDialog, or this cast throws
    // ClassCastException partway through the loop.
    for (int i = 0; i < getNumberOfModalWindows(); i++)
      ((JDialog) getModalWindow(i)).setModal(modal);
  }

  /**
   * update subsystem controller text label in status bar
   */
  private void updateStatusBar() {
    ControllerDescriptor c = databaseManager.controllerDatabase.getConnectedController();
    subsystemStatusLabel.setText(" Controller: " + c.chipType);
  }

  /**
   * list node holding a managed modal window reference
   */
  private class Node {

    Object thing;
  }

  /**
   * inner class for listening to the communication link's up down and setting
   * the link 0 status label
   * 
   */
  private class CommLinkUpdateListener implements Runnable {

    /**
     * update the displayed communication link status
     */
    public void run() {
      // upDownStatus is shown as is after the prefix, replacing the initial "Connected" text set
      // in buildStatusBar.
      link0Label.setText(" Link Status: " + commManager.commLink.upDownStatus);
    }
  }

  /**
   * inner class for listening to the nuke of the databases
   * 
   */
  private class DatabaseNukeListener implements Runnable {

    /**
     * The listener will be automatically removed and deleted
     * from the database it is listening to
     */
    public void run() {
      // This detaches everything addListeners registered, including this listener itself.
      // databaseInitialized re-adds them on its later calls.
      removeListeners();
    }
  }

  /**
   * inner class for listening to any updates in database managers
   * 
   */
  protected class UpdateListener implements Runnable {

    /**
     *  update the enabled state of the menu items...
     */
    public void run() {

      // menubar must already be assigned. databaseInitialized creates it before any listener is
      // registered.
      menubar.update();
    }
  }

  /**
   * sub class for menubar access
   *
   */
  static class MenuBar extends JMenuBar {

    final StorageManagementUtility utility;
    JMenu fileMenu, deviceMenu, raidGroupMenu, legacyMenu, debugMenu, helpMenu, systemMenu, windowMenu;
    JMenuItem createSpareMenuItem, deleteSpareMenuItem, checkRaidSetMenuItem,
            reconfigureRaidSetMenuItem, rebuildRaidGroupMenuItem, deleteMemberMenuItem, deleteOrphanMenuItem,
            deleteRaidGroupMenuItem, createRaidGroupMenuItem, bringRaidGroupOnlineMenuItem,
            raidGroupParametersMenuItem, raidGroupSummaryMenuItem, deviceSummaryMenuItem,
            nukeMetadataMenuItem, eventLogMenuItem, breakpointMenuItem,
            shutdownMenuItem, firmwareMenuItem, rebuildLegacyRaidGroupMenuItem,
            deleteLegacyRaidGroupMenuItem, createLegacyRaidGroupMenuItem,
            createLegacySpareMenuItem, deleteLegacySpareMenuItem,
            bringLegacyRaidGroupOnlineMenuItem, convertLegacyRaidGroupMenuItem,
            convertLegacySpareMenuItem, resourceInfoMenuItem, performanceMenuItem,
            taskManagerMenuItem, processInfoMenuItem;

    /**
     * constructor builds all menus
     */
    public MenuBar(StorageManagementUtility utility) {
      // The menus are built before createMenuBar adds them. update() then runs last, because it
      // needs every item to exist.
      this.utility = utility;
      fileMenu = buildFileMenu();
      deviceMenu = buildDeviceMenu();
      raidGroupMenu = buildRaidGroupMenu();
      windowMenu = buildWindowMenu();
      legacyMenu = buildLegacySupportMenu();
      debugMenu = buildDebugMenu();
      helpMenu = buildHelpMenu();
      createMenuBar();
      update();
    }

    /**
     * build the debug menu
     *
     * @return JMenu reference
     */
    public JMenu buildDebugMenu() {

      // debug menu
      debugMenu = new JMenu("Debug");
      debugMenu.setMnemonic(KeyEvent.VK_G);
      nukeMetadataMenuItem = new JMenuItem("Nuke Metadata", KeyEvent.VK_N);
      debugMenu.add(nukeMetadataMenuItem);
      nukeMetadataMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          int answer = JOptionPane.showConfirmDialog(utility, "Are you sure you want to Clear All Metadata?", "Clear All Metadata", JOptionPane.YES_NO_OPTION);
          // JOptionPane.OK_OPTION and YES_OPTION are both 0, so a Yes answer passes this test.
          // Metadata is cleared only after two Yes answers in a row.
          if (answer == JOptionPane.OK_OPTION) {
            answer = JOptionPane.showConfirmDialog(utility, "Last chance!!! Are you REALLY sure you want to Clear All Metadata? " +
                    "All data will be irretrievably lost!!!", "Clear All Metadata", JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.OK_OPTION) {
              String request = "<si:Request><si:Type>NukeAllMetadata</si:Type></si:Request>";
              // No reply handler is passed. Menu state catches up through the update listeners
              // when the databases change.
              utility.databaseManager.commManager.sendMessage("Execute", request, null);
            }
          }
          // update menu items
          utility.menubar.update();
        }
      });
      return debugMenu;
    }

    /**
     * build the device menu
     *
     * @return JMenu reference
     */
    public JMenu buildDeviceMenu() {
      // device menu...
      deviceMenu = new JMenu("Device");
      deviceMenu.setMnemonic(KeyEvent.VK_D);
      createSpareMenuItem = new JMenuItem("Create Spare", KeyEvent.VK_C);
      deleteSpareMenuItem = new JMenuItem("Delete Spare", KeyEvent.VK_D);
      deleteMemberMenuItem = new JMenuItem("Delete Member", KeyEvent.VK_M);
      deleteOrphanMenuItem = new JMenuItem("Delete Orphan", KeyEvent.VK_O);
      deviceSummaryMenuItem = new JMenuItem("Device Summary", KeyEvent.VK_V);
      createSpareMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // The box is built for its side effects and the reference is then dropped. The menus are
          // refreshed as soon as the constructor returns.
          CreateSpareBox createSpareBox = new CreateSpareBox(utility.databaseManager, "Create Spare");
          createSpareBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      deleteSpareMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          DeleteSpareBox deleteSpareBox = new DeleteSpareBox(utility.databaseManager, "Delete Spare", "New");
          deleteSpareBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      deleteMemberMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          DeleteRaidGroupMemberBox deleteRaidGroupMemberBox = new DeleteRaidGroupMemberBox(utility.databaseManager, "Delete RAID Group Member");
          deleteRaidGroupMemberBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      deleteOrphanMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          DeleteOrphanBox deleteOrphanBox = new DeleteOrphanBox(utility.databaseManager, "Delete Orphan Segment", "New");
          deleteOrphanBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      deviceSummaryMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String windowCaption = "Device Summary";
          if (!utility.alreadyOpen(windowCaption)) {
            DeviceSummaryPage deviceSummaryPage = new DeviceSummaryPage(utility.databaseManager, windowCaption);
            utility.openWindows.add(deviceSummaryPage);
          }
        }
      });
      deviceMenu.add(createSpareMenuItem);
      deviceMenu.add(deleteSpareMenuItem);
      // The item is added only when deleteMemberOption is set. rebuildDeviceMenu repeats this
      // layout and must be kept in the same order.
      if (utility.deleteMemberOption)
        deviceMenu.add(deleteMemberMenuItem);
      deviceMenu.addSeparator();
      deviceMenu.add(deleteOrphanMenuItem);
      deviceMenu.addSeparator();
      deviceMenu.add(deviceSummaryMenuItem);
      return deviceMenu;
    }

    /**
     * build the file menu
     *
     * @return JMenu reference
     */
    public JMenu buildFileMenu() {
      // file menu...
      fileMenu = new JMenu("File");
      fileMenu.setMnemonic(KeyEvent.VK_F);
      JMenuItem connectionMenuItem = new JMenuItem("Connections...", KeyEvent.VK_C);
      JMenuItem configurationMenuItem = new JMenuItem("Configuration...", KeyEvent.VK_K);
      JMenuItem exitMenuItem = new JMenuItem("Exit", KeyEvent.VK_X);
      fileMenu.add(configurationMenuItem);
      fileMenu.addSeparator();
      fileMenu.add(exitMenuItem);
      //file - connections
      connectionMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          new PostponedConnectionTableBox(utility, utility.hostConnectionManager);
        }
      });
      configurationMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // The menus are rebuilt from the current option flags, and the bar is installed again,
          // so changed flags take effect without a restart.
          ConfigurationBox configurationBox = new ConfigurationBox(utility.databaseManager, "Configuration Screen");
          configurationBox = null;
          utility.menubar.updateMenuBar();
          utility.setJMenuBar(utility.menubar);
        }
      });
      //file - exit
      exitMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // The host is told goodbye before the process exits.
          utility.commManager.goodbyeConnection();
          System.exit(0);
        }
      });
      return fileMenu;
    }

    /**
     * build the help menu
     *
     * @return JMenu reference
     */
    public JMenu buildHelpMenu() {

      // help menu...
      JMenu helpMenu = new JMenu("Help");
      helpMenu.setMnemonic(KeyEvent.VK_H);
      JMenuItem helpTopicsMenuItem = new JMenuItem("Help Topics", KeyEvent.VK_T);
      breakpointMenuItem = new JMenuItem("Breakpoint", KeyEvent.VK_B);
      JMenuItem aboutMenuItem = new JMenuItem("About", KeyEvent.VK_A);

      helpTopicsMenuItem.setEnabled(false);
      helpMenu.add(helpTopicsMenuItem);
      helpMenu.addSeparator();
      helpMenu.add(aboutMenuItem);
      aboutMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          new AboutBox(utility.databaseManager);
        }
      });
      return helpMenu;
    }

    /**
     * build the legacy support menu
     *
     * @return JMenu reference
     */
    public JMenu buildLegacySupportMenu() {

      // These captions serve as both the menu item text and the dialog title. They are final
      // because the anonymous listeners below read them.
      final String rebuildOldRaidGroupMetaDataStr = "Rebuild Legacy RAID Group";
      final String deleteOldRaidGroupMetaDataStr = "Delete Legacy RAID Group";

      // legacy support menu...
      legacyMenu = new JMenu("Legacy Support");
      legacyMenu.setMnemonic(KeyEvent.VK_W);
      createLegacyRaidGroupMenuItem = new JMenuItem("Create Legacy RAID Group", KeyEvent.VK_R);
      rebuildLegacyRaidGroupMenuItem = new JMenuItem(rebuildOldRaidGroupMetaDataStr, KeyEvent.VK_G);
      deleteLegacyRaidGroupMenuItem = new JMenuItem(deleteOldRaidGroupMetaDataStr, KeyEvent.VK_E);
      convertLegacyRaidGroupMenuItem = new JMenuItem("Convert Legacy RAID Group", KeyEvent.VK_C);
      bringLegacyRaidGroupOnlineMenuItem = new JMenuItem("Bring Legacy RAID Group Online", KeyEvent.VK_B);
      createLegacySpareMenuItem = new JMenuItem("Create Legacy Spare", KeyEvent.VK_A);
      deleteLegacySpareMenuItem = new JMenuItem("Delete Legacy Spare", KeyEvent.VK_D);
      convertLegacySpareMenuItem = new JMenuItem("Convert Legacy Spare", KeyEvent.VK_O);
      legacyMenu.add(createLegacyRaidGroupMenuItem);
      legacyMenu.add(rebuildLegacyRaidGroupMenuItem);
      legacyMenu.add(deleteLegacyRaidGroupMenuItem);
      legacyMenu.add(convertLegacyRaidGroupMenuItem);
      legacyMenu.addSeparator();
      legacyMenu.add(bringLegacyRaidGroupOnlineMenuItem);
      legacyMenu.addSeparator();
      legacyMenu.add(createLegacySpareMenuItem);
      legacyMenu.add(deleteLegacySpareMenuItem);
      legacyMenu.add(convertLegacySpareMenuItem);
      //raidgroup - create
      createLegacyRaidGroupMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          CreateLegacyRaidGroupBox createLegacyRaidGroupBox = new CreateLegacyRaidGroupBox(utility.databaseManager, "Create Legacy RAID Group");
          createLegacyRaidGroupBox = null;
          // update menu items
          utility.menubar.update();
        }
      });
      //raidgroup - rebuild
      rebuildLegacyRaidGroupMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // "Old" selects legacy groups and "New" the standard ones. The same markers are passed
          // to minimumRaidGroupExists and getRaidGroupList in update.
          RebuildRaidGroupBox rebuildRaidGroupBox = new RebuildRaidGroupBox(utility.databaseManager, rebuildOldRaidGroupMetaDataStr, "Old");
          rebuildRaidGroupBox = null;
          // update menu items
          utility.menubar.update();
        }
      });
      deleteLegacyRaidGroupMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          DeleteRaidGroupBox deleteRaidGroupBox = new DeleteRaidGroupBox(utility.databaseManager, deleteOldRaidGroupMetaDataStr, "Old");
          deleteRaidGroupBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      convertLegacyRaidGroupMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          ConvertLegacyRaidGroupBox convertLegacyRaidGroupBox = new ConvertLegacyRaidGroupBox(utility.databaseManager, "Convert Legacy RAID Group");
          convertLegacyRaidGroupBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      bringLegacyRaidGroupOnlineMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String windowCaption = "Bring Legacy RAID Group Online";
          BringRaidGroupOnlineBox bringRaidGroupOnlineBox = new BringRaidGroupOnlineBox(utility.databaseManager, windowCaption, "Old");
          bringRaidGroupOnlineBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      createLegacySpareMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          CreateLegacySpareBox createLegacySpareBox = new CreateLegacySpareBox(utility.databaseManager, "Create Legacy Spare");
          createLegacySpareBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      deleteLegacySpareMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          DeleteSpareBox deleteSpareBox = new DeleteSpareBox(utility.databaseManager, "Delete Legacy Spare", "Old");
          deleteSpareBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      convertLegacySpareMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          ConvertLegacySpareBox convertLegacySpareBox = new ConvertLegacySpareBox(utility.databaseManager, "Convert Legacy Spare");
          convertLegacySpareBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      return legacyMenu;
    }

    /**
     * build the raidgroup menu
     *
     * @return JMenu reference
     */
    public JMenu buildRaidGroupMenu() {

      // raidgroup menu...
      raidGroupMenu = new JMenu("RAID Group");
      raidGroupMenu.setMnemonic(KeyEvent.VK_R);
      raidGroupParametersMenuItem = new JMenuItem("RAID Group Parameters", KeyEvent.VK_P);
      createRaidGroupMenuItem = new JMenuItem("Create RAID Group", KeyEvent.VK_C);
      reconfigureRaidSetMenuItem = new JMenuItem("Reconfigure RAID Group", KeyEvent.VK_G);
      rebuildRaidGroupMenuItem = new JMenuItem("Rebuild RAID Group", KeyEvent.VK_R);
      checkRaidSetMenuItem = new JMenuItem("Check RAID Group", KeyEvent.VK_H);
      deleteRaidGroupMenuItem = new JMenuItem("Delete RAID Group", KeyEvent.VK_D);
      bringRaidGroupOnlineMenuItem = new JMenuItem("Bring RAID Group Online", KeyEvent.VK_B);
      raidGroupSummaryMenuItem = new JMenuItem("RAID Group Summary", KeyEvent.VK_S);
      createRaidGroupMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // Verify if RAID Group has to be created. For Systems which support
          // Bootable Raid groups, these RAID groups has to be created only through
          // legacy support option
          int answer = JOptionPane.OK_OPTION;
          // With no warning shown, the box opens directly. The warning appears only when the devices
          // support legacy boot and the legacy option is on; there, answering No (1) or closing the
          // dialog (-1) skips creation.
          boolean bootableSupported = utility.databaseManager.deviceDatabase.legacyBootSupportable();
          if (bootableSupported && utility.legacySupportOption) {
            String message = "Creation of RAID Group(s) now may prevent you from creating Bootable RAID Group(s) at a later time.\n" +
                    "Operating System can only be stored on and started from a Bootable RAID Group.\n" +
                    "To create Bootable RAID Group(s), use the Create Legacy RAID Group option under the Legacy Support.\n" +
                    "Are you sure you want to continue?";
            answer = JOptionPane.showConfirmDialog(utility, message, "RAID Group Creation Verification", JOptionPane.YES_NO_OPTION);
          }

          if (answer == JOptionPane.OK_OPTION) {
            CreateRaidGroupBox createRaidGroupBox = new CreateRaidGroupBox(utility.databaseManager, "Create RAID Group");
            createRaidGroupBox = null;
            // update menu items
            utility.menubar.update();
          }
        }
      });
      rebuildRaidGroupMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String windowCaption = "Rebuild RAID Group";
          RebuildRaidGroupBox rebuildRaidGroupBox = new RebuildRaidGroupBox(utility.databaseManager, windowCaption, "New");
          rebuildRaidGroupBox = null;

          // update menu items
          utility.menubar.update();
        }
      });

      deleteRaidGroupMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String windowCaption = "Delete RAID Group";
          DeleteRaidGroupBox deleteRaidGroupBox = new DeleteRaidGroupBox(utility.databaseManager, windowCaption, "New");
          deleteRaidGroupBox = null;

          // update menu items
          utility.menubar.update();
        }
      });

      bringRaidGroupOnlineMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String windowCaption = "Bring RAID Group Online";
          BringRaidGroupOnlineBox bringRaidGroupOnlineBox = new BringRaidGroupOnlineBox(utility.databaseManager, windowCaption, "New");
          bringRaidGroupOnlineBox = null;

          // update menu items
          utility.menubar.update();
        }
      });
      raidGroupSummaryMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String windowCaption = "RAID Group Summary";
          if (!utility.alreadyOpen(windowCaption)) {
            RaidGroupSummaryPage raidGroupSummaryPage = new RaidGroupSummaryPage(utility.databaseManager, windowCaption);
            utility.openWindows.add(raidGroupSummaryPage);
          }
        }
      });
      raidGroupMenu.add(createRaidGroupMenuItem);
      raidGroupMenu.add(rebuildRaidGroupMenuItem);
      raidGroupMenu.add(deleteRaidGroupMenuItem);
      raidGroupMenu.addSeparator();
      raidGroupMenu.add(bringRaidGroupOnlineMenuItem);
      raidGroupMenu.addSeparator();
      raidGroupMenu.add(raidGroupSummaryMenuItem);
      return raidGroupMenu;
    }

    /**
     * build the system menu
     *
     * @return JMenu reference
     */
    public JMenu buildSystemMenu() {

      // system menu...
      systemMenu = new JMenu("System");
      systemMenu.setMnemonic(KeyEvent.VK_S);
      JMenuItem parametersMenuItem = new JMenuItem("System Parameters", KeyEvent.VK_P);
      JMenuItem deviceParametersMenuItem = new JMenuItem("Device Parameters", KeyEvent.VK_D);
      JMenuItem flashMenuItem = new JMenuItem("Flash Images", KeyEvent.VK_F);
      firmwareMenuItem = new JMenuItem("Update Firmware", KeyEvent.VK_U);
      shutdownMenuItem = new JMenuItem("Shutdown System", KeyEvent.VK_S);
      systemMenu.add(parametersMenuItem);
      systemMenu.add(deviceParametersMenuItem);
      systemMenu.add(flashMenuItem);
      systemMenu.add(firmwareMenuItem);
      systemMenu.add(shutdownMenuItem);
      return systemMenu;
    }

    /**
     * build the window menu
     *
     * @return JMenu reference
     */
    public JMenu buildWindowMenu() {
      windowMenu = new JMenu("Window");
      windowMenu.setMnemonic(KeyEvent.VK_W);
      taskManagerMenuItem = new JMenuItem("Task Manager", KeyEvent.VK_T);
      eventLogMenuItem = new JMenuItem("Event Log", KeyEvent.VK_E);
      performanceMenuItem = new JMenuItem("I/O Statistics", KeyEvent.VK_I);
      resourceInfoMenuItem = new JMenuItem("Resources", KeyEvent.VK_R);
      processInfoMenuItem = new JMenuItem("Processes", KeyEvent.VK_P);

      windowMenu.add(taskManagerMenuItem);
      windowMenu.add(eventLogMenuItem);
      // The Resources item is added only with resourceInfoOption. rebuildWindowMenu repeats this
      // layout.
      if (utility.resourceInfoOption)
        windowMenu.add(resourceInfoMenuItem);
      taskManagerMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String windowCaption = "Task Summary";
          if (!utility.alreadyOpen(windowCaption)) {
            TaskManagerPage taskManagerPage = new TaskManagerPage(utility.databaseManager, windowCaption);
            utility.openWindows.add(taskManagerPage);
          }
        }
      });
      eventLogMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          new EventSummaryPage(utility.databaseManager, "Event Log");
        }
      });
      resourceInfoMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String windowCaption = "Resource Information";
          if (!utility.alreadyOpen(windowCaption)) {
            ResourcePage resourcePage = new ResourcePage(utility.databaseManager, windowCaption);
            utility.openWindows.add(resourcePage);
          }
        }
      });
      return windowMenu;
    }

    /**
     * adds all menu items to the menu bar
     */
    private void createMenuBar() {

      // This order fixes the left-to-right order on the bar. The legacy menu appears only with
      // legacySupportOption, just before Help.
      add(fileMenu);
      add(deviceMenu);
      add(raidGroupMenu);
      add(windowMenu);
      if (utility.legacySupportOption)
        add(legacyMenu);
      add(helpMenu);
    }

    /**
     * rebuilds the device menu
     */
    private void rebuildDeviceMenu() {
      deviceMenu.removeAll();
      deviceMenu.add(createSpareMenuItem);
      deviceMenu.add(deleteSpareMenuItem);
      if (utility.deleteMemberOption)
        deviceMenu.add(deleteMemberMenuItem);
      deviceMenu.addSeparator();
      deviceMenu.add(deleteOrphanMenuItem);
      deviceMenu.addSeparator();
      deviceMenu.add(deviceSummaryMenuItem);
    }

    /**
     * rebuilds the window menu
     */
    private void rebuildWindowMenu() {
      windowMenu.removeAll();
      windowMenu.add(taskManagerMenuItem);
      windowMenu.add(eventLogMenuItem);
      if (utility.resourceInfoOption)
        windowMenu.add(resourceInfoMenuItem);
    }

    /**
     * update the enabled state of all the menu items...
     */
    public void update() {

      // While the comm link is disabled, this returns without changing anything, so every item
      // keeps its last enabled state.
      if (!utility.commManager.commLink.enabled)
        return;
      // This state filter selects only new-format groups that are Online. Delete Member needs at
      // least one such group.
      String[] onLine = {
        "Online"
      };

      // all raidgroup/devices menu items not enabled until config queried
      reconfigureRaidSetMenuItem.setEnabled(false);
      checkRaidSetMenuItem.setEnabled(false);
      deleteRaidGroupMenuItem.setEnabled(false);
      deleteMemberMenuItem.setEnabled(false);

      // enable delete raid group and delete member
      if (utility.databaseManager.raidGroupDatabase.newRaidGroupExists()) {
        rebuildRaidGroupMenuItem.setEnabled(true);
        deleteRaidGroupMenuItem.setEnabled(true);
        ArrayList groups = utility.databaseManager.raidGroupDatabase.getRaidGroupList(onLine, true, "New");
        if (groups.size() > 0)
          deleteMemberMenuItem.setEnabled(true);
      }

      // check for orphaned segments
      deleteOrphanMenuItem.setEnabled(false);
      if (utility.databaseManager.deviceDatabase.orphanedSegmentExists())
        deleteOrphanMenuItem.setEnabled(true);

      // check for rebuilding degraded/faulted RAID Groups
      rebuildRaidGroupMenuItem.setEnabled(false);
      if (utility.databaseManager.raidGroupDatabase.newReducedRaidGroupExists() && utility.databaseManager.deviceDatabase.availableSegmentExists())
        rebuildRaidGroupMenuItem.setEnabled(true);

      // enable create spare and create raid group
      createRaidGroupMenuItem.setEnabled(false);
      createSpareMenuItem.setEnabled(false);
      if (utility.databaseManager.deviceDatabase.availableSegmentExists()) {
        // Spares are capped by maximumRaidGroups. Example: with a maximum of 4, three new spares
        // still allow Create Spare, and a fourth disables it.
        if (utility.databaseManager.deviceDatabase.getNumberOfNewSpares() < utility.databaseManager.maximumRaidGroups)
          createSpareMenuItem.setEnabled(true);
        // getNextAvailableRaidGroup returns -1 when no group number is free, and Create RAID Group
        // then stays disabled.
        if (utility.databaseManager.deviceDatabase.qualifiedSegmentExists() && (utility.databaseManager.raidGroupDatabase.getNextAvailableRaidGroup() != -1))
          createRaidGroupMenuItem.setEnabled(true);
      }

      // check for minimum raid group to bring online
      bringRaidGroupOnlineMenuItem.setEnabled(false);
      if (utility.databaseManager.raidGroupDatabase.minimumRaidGroupExists("New"))
        bringRaidGroupOnlineMenuItem.setEnabled(true);

      // enable delete spare
      deleteSpareMenuItem.setEnabled(false);
      if (utility.databaseManager.deviceDatabase.newSpareExists())
        deleteSpareMenuItem.setEnabled(true);

      // LEGACY SUPPORT MENU OPTIONS //
      createLegacyRaidGroupMenuItem.setEnabled(false);
      if (utility.databaseManager.deviceDatabase.legacyBootSupportable() &&
              utility.databaseManager.deviceDatabase.qualifiedSegmentExists() &&
              !utility.databaseManager.raidGroupDatabase.legacyRaidGroupMaxReached()) {
        createLegacyRaidGroupMenuItem.setEnabled(true);
      }

      // create legacy spare
      createLegacySpareMenuItem.setEnabled(false);
      if (utility.databaseManager.raidGroupDatabase.legacyRaidGroupExists()) {
        // This overload takes no state filter. It lists every legacy ("Old") group, and a bootable
        // segment is also required.
        ArrayList groups = utility.databaseManager.raidGroupDatabase.getRaidGroupList(true, "Old");
        if (groups.size() > 0) {
          if (utility.databaseManager.deviceDatabase.getBootableSegmentCount() > 0)
            createLegacySpareMenuItem.setEnabled(true);
        }
      }

      // check for convert/delete raidgroup
      convertLegacyRaidGroupMenuItem.setEnabled(false);
      deleteLegacyRaidGroupMenuItem.setEnabled(false);
      if (utility.databaseManager.raidGroupDatabase.legacyRaidGroupExists()) {
        convertLegacyRaidGroupMenuItem.setEnabled(true);
        deleteLegacyRaidGroupMenuItem.setEnabled(true);
      }

      // check for rebuilding legacy raidgroup
      rebuildLegacyRaidGroupMenuItem.setEnabled(false);
      // A legacy rebuild needs a reduced legacy group and an available Lbn0 segment.
      if (utility.databaseManager.raidGroupDatabase.legacyReducedRaidGroupExists() &&
              utility.databaseManager.deviceDatabase.availableLbn0SegmentExists()) {
        rebuildLegacyRaidGroupMenuItem.setEnabled(true);
      }

      // check for legacy spares
      convertLegacySpareMenuItem.setEnabled(false);
      deleteLegacySpareMenuItem.setEnabled(false);
      if (utility.databaseManager.deviceDatabase.legacySpareExists()) {
        convertLegacySpareMenuItem.setEnabled(true);
        deleteLegacySpareMenuItem.setEnabled(true);
      }

      // check for minimum legacy raid group to bring online
      bringLegacyRaidGroupOnlineMenuItem.setEnabled(false);
      if (utility.databaseManager.raidGroupDatabase.minimumRaidGroupExists("Old"))
        bringLegacyRaidGroupOnlineMenuItem.setEnabled(true);
    }

    /**
     * Only the device and window menus are rebuilt. The file, RAID group, legacy and help menus
     * are reused as built, and createMenuBar adds back the legacy menu only if legacySupportOption
     * is set.
     */
    final void updateMenuBar() {
      this.removeAll();
      rebuildDeviceMenu();
      rebuildWindowMenu();
      createMenuBar();
    }
  }
}
