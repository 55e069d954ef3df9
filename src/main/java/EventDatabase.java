/*
 * Keeps an ordered in-memory table of events, from both the selected controller and the
 * application itself, and mirrors each one as a line in a log file when logging is enabled.
 * initialize rebuilds the table by parsing that log file and then fetches pending controller
 * events if the inherited updateCount is positive. Controller events arrive one per reply:
 * processUpdateCountsMessage sets updateCount and calls getNew, and each processNewData reply
 * stores and logs one event, counts down and requests the next until the count reaches zero or a
 * Fault arrives. The purge methods rotate, copy or delete the log file and then call nuke, so the
 * table and the file start over together. State shared across these paths is the static key
 * counter EventTableIndex, updateCount and the inherited initializing flag, which decides whether
 * a qualifying event raises a popup now or only sets initEvents.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

/**
 * Most methods that touch eventTable or updateCount are synchronized on this instance, but
 * UpdateApplicationEvents and the purge methods are not, apart from the nuke they call.
 */
public class EventDatabase extends AbstractDatabase {
    public static int CurrentEvent = 0;
    public static int Event = 0;
    /**
     * Running key for eventTable entries: every put uses its string form and then increments it,
     * and nuke resets it to 0. It is static, so it is shared by every instance.
     */
    public static int EventTableIndex = 0;
    public static int EventsExpected = 0;
    private DatabaseManager databaseManager;
    private static EventDatabase eventDatabase;
    Runnable eventDatabaseChangeHandler;
    /**
     * Events in arrival order, addressed by position for get and stored with an EventTableIndex
     * key; it is created in initialize, so it is null until then.
     */
    private ListTable eventTable;
    /**
     * Set when an event at or above the popup threshold arrives during initialization, where
     * processNewData records it instead of showing a popup.
     */
    private boolean initEvents = false;

    // Threads spawned by us
    private PopUpBoxThread popUpBoxThread = null;

    // Constant
    final char unitSeparator = (char)31;
    /**
     * Log record layout: each field is wrapped in a pair of unitSeparator characters with a tab
     * between fields, except the source, which is wrapped in recordSeparator. readLogFile depends on
     * exactly this layout.
     */
    final char recordSeparator = (char)30;

    /**
     * The table is not built here; nuke checks eventTable for null because it can be called before
     * initialize.
     */
    EventDatabase(DatabaseManager databaseManager) {
        super(databaseManager, "Event");
        this.databaseManager = databaseManager;
    } //EventDatabase()

    /**
     * Records an event raised by the application itself, stamped with the current local time as
     * MM/dd/yy and hh:mm.ss AM/PM, then stores, logs and announces it like a controller event.
     */
    public void UpdateApplicationEvents(String EventLevel, String EventMessage) {
        int value;
        String date;

        String dateSeparator = "/", timeSeparator = ":", descriptionSeparator = ".";

        //get the date/time string
        GregorianCalendar calendar = new GregorianCalendar();
        Date trialTime = new Date();
        calendar.setTime(trialTime);

        String zero = "";
        // Calendar.MONTH is zero-based, so 1 is added to get the usual month number before it is
        // zero-padded to two digits.
        value = calendar.get(calendar.MONTH) + 1;
        if (value < 10) { zero = "0"; }
        String month = zero + Integer.toString(value);

        zero = "";
        value = calendar.get(calendar.DAY_OF_MONTH);
        if (value < 10) { zero = "0"; }
        String day = zero + Integer.toString(value);

        zero = "";
        // Only the last two digits of the year are kept and then padded, so year 2007 gives 7 and
        // is written as "07".
        value = calendar.get(calendar.YEAR) % 100;
        if (value < 10) { zero = "0"; }
        String year = zero + Integer.toString(value);

        date = month + dateSeparator + day + dateSeparator + year;

        zero = "";
        // HOUR is the 12-hour field running 0 to 11, so noon and midnight both appear as "00" and
        // AM_PM tells them apart.
        value = calendar.get(calendar.HOUR);
        if (value < 10) { zero = "0"; }
        String hour = zero + Integer.toString(value);

        zero = "";
        value = calendar.get(calendar.MINUTE);
        if (value < 10) { zero = "0"; }
        String minute = zero + Integer.toString(value);

        zero = "";
        value = calendar.get(calendar.SECOND);
        if (value < 10) { zero = "0"; }
        String second = zero + Integer.toString(value);

        String amPM = "AM";
        // AM_PM is 0 for AM, so any other value gives "PM".
        value = calendar.get(calendar.AM_PM);
        if (value != 0) { amPM = "PM"; }

        // Minutes and seconds are joined with "." rather than ":", so 3:05:07 in the afternoon
        // becomes "03:05.07 PM".
        String time = hour + timeSeparator + minute + descriptionSeparator + second + " " + amPM;

        //build an event descriptor
        EventDescriptor eventDescriptor;
        ControllerDescriptor controllerDescriptor;
        eventDescriptor = new EventDescriptor();
        // The event is attributed to whichever controller is currently selected, in the same
        // "Controller n - chipType" form that processNewData uses.
        controllerDescriptor = databaseManager.getSelectedController();
        eventDescriptor.EventSource = "Controller "+ Integer.toString(controllerDescriptor.controller) + " - "
                        + controllerDescriptor.chipType;
        eventDescriptor.EventDate = date;
        eventDescriptor.EventTime = time;
        eventDescriptor.EventType = "Application";
        eventDescriptor.EventLevel = EventLevel;
        eventDescriptor.EventMessage = EventMessage;
        // Appends at the end of the table; the key comes from EventTableIndex and is independent
        // of the position.
        eventTable.put(eventTable.size(),Integer.toString(EventTableIndex++),eventDescriptor);

        //write the event to the log file if the proper flag is set
        String logEvent = ""
            + unitSeparator + eventDescriptor.EventDate    + unitSeparator + "\t"
            + unitSeparator + eventDescriptor.EventTime    + unitSeparator + "\t"
            + recordSeparator + eventDescriptor.EventSource  + recordSeparator + "\t"
            + unitSeparator + eventDescriptor.EventType    + unitSeparator + "\t"
            + unitSeparator + eventDescriptor.EventLevel   + unitSeparator + "\t"
            + unitSeparator + eventDescriptor.EventMessage + unitSeparator + "\n";
        // The record uses the same separator layout that readLogFile parses, so the application
        // event survives a reload; nothing is written when logging is off.
        appendLogFile(logEvent);

        // Listeners are told only after the table has the new entry.
        notifyListeners();

    } //UpdateApplicationEvents()

    /**
     * Opens the file in append mode for each record and closes it again, so every event reaches
     * disk as soon as it is recorded. The string is encoded with the platform default charset,
     * which is the same charset the FileReader in readLogFile decodes with. Failures go to
     * ErrorLog and are not thrown, so the event stays in the table even when writing fails.
     */
    private void appendLogFile(String logMessage) {

        if (!databaseManager.storageManagementUtility.logFileGen) { return; }

        File logFile = new File(databaseManager.storageManagementUtility.logFilePath);

        try {
            if (!logFile.exists()) { logFile.createNewFile(); }
            FileOutputStream eventLogFileOutputStream = new FileOutputStream(logFile, true);//append = true
            eventLogFileOutputStream.write(logMessage.getBytes());
            eventLogFileOutputStream.close();
        } catch (Exception e) {
                ErrorLog.put(e, getClass().getName() + ": appendLogFile()");
        } //try-catch

    } //appendLogFile()

    /**
     * Returns a clone of the descriptor at that table position, so changes made by the caller do
     * not reach the stored event.
     */
    public synchronized EventDescriptor getEvent(int event) {
        return (EventDescriptor)((EventDescriptor)eventTable.get(event)).clone();
    } //getEvent()

    /**
     * Maps a level name to a rank: "Disabled" gives 0, "Error" 1, "Warning" 2, and any other
     * string 3. With a popup level of "Warning" (2), an "Error" event (1) or a "Warning" event (2)
     * passes the check in processNewData, and a level such as "Info" (3) does not. A null name
     * throws.
     */
    protected int getEventLevelValue(String eventLevel) {
        int eventLevelValue = 0;  //0 = disabled, error = 1,2 = warning,
		if (!eventLevel.equals("Disabled")) {
			eventLevelValue = eventLevelValue + 1;
			if (!eventLevel.equals("Error")) {
				eventLevelValue = eventLevelValue + 1;
				if (!eventLevel.equals("Warning")) {
					eventLevelValue = eventLevelValue + 1;
				}
			}
		}
        return eventLevelValue;
    } //getEventLevelValue()

    /**
     * Builds a new list holding a clone of every stored descriptor in table order, so callers can
     * keep it while the table changes.
     */
    public synchronized ArrayList getEventList() {
        ArrayList requestedEventList = new ArrayList();
        for (int event = 0; event < eventTable.size(); event++) {
            requestedEventList.add(((EventDescriptor)eventTable.get(event)).clone());
        } //for
        return requestedEventList;
    } //getEventList()

    /**
     * Tells callers whether an event qualifying for a popup arrived during initialization.
     */
    public boolean initializationEvents() {
        return initEvents;
    } //initializationEvents()

    /**
     * Replaces the table, reloads the saved events from the log file first so that they come
     * before newly fetched ones, then either starts fetching pending events or ends initialization
     * at once.
     */
    public void initialize() {

        super.initialize();

        eventTable = new ListTable();

        //read the event file and add the events to the table
        try {
            // The log file is read only when logging is enabled; with logging off, only events
            // fetched from the controller fill the table.
            if (databaseManager.storageManagementUtility.logFileGen) { readLogFile(); }
            if (updateCount > 0) {
                getNew(); //get the new events
            } else {
                initializationComplete();
            } //if
        } catch (Exception e) {
            ErrorLog.put(e, getClass().getName() + ": initialize()");
        } //try-catch

    } //initialize()

    public void newEventNotification() {
        if (popUpBoxThread == null) {
            popUpBoxThread = new PopUpBoxThread(this);
            popUpBoxThread.start();
        } //if
    } //newEventNotification()

    /**
     * Empties the table and resets the key counter and updateCount, which drops any count still
     * pending from a fetch.
     */
    public synchronized void nuke() {
        if (eventTable != null) { eventTable.clear(); }
        EventTableIndex = 0;
        updateCount = 0;
    } //nuke()

    /**
     * Returns the JOptionPane answer; readLogFile keeps the records parsed so far on YES and exits
     * the process on any other answer.
     */
    protected int popUpDamagedFileWarning() {
        int answer = JOptionPane.showConfirmDialog(null, "File holding the saved events appears to be damaged.\nIf you choose to continue, the rest of the event log file will be skipped.\nIf you choose not to continue, the application will exit back to the system.\nAre you sure you want to continue?", "Event File Damage Warning", JOptionPane.YES_NO_OPTION);
        return answer;
    } //popUpDamagedFileWarning()

    /**
     * Handles a single event reply. Each event lowers updateCount, and the next event is requested
     * until the count reaches zero, so events are fetched one at a time.
     */
    protected synchronized void processNewData(Message message) {
        int eventLevel;
        // The threshold is read on every reply, so a change to popUpLevel applies from the next
        // event on.
        int appEventLevel = getEventLevelValue(databaseManager.storageManagementUtility.popUpLevel);

        // Replies are ignored unless the manager state is 3 or initialization is under way.
        if ((databaseManager.state != 3)
            && (!initializing)) {
            return; //not ready for new data
        } //if

        try {
            EventDescriptor eventDescriptor;
            // Only the first element of the reply is examined, so each reply carries at most one
            // event.
            XmlData xmlData = new XmlData(message.response);
            if (xmlData.getNextElement()){
                if (xmlData.element.equals("Fault")) {
                    // A fault (such as None Found) ends this fetch; the next poll starts a new one
                    // for whatever is still pending.
                    FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
                    // Zeroing the count lets the next counts reply start a new fetch, because
                    // processUpdateCountsMessage starts one only when updateCount is 0.
                    updateCount = 0;
                    if (initializing) { initializationComplete(); }
                    notifyListeners();
                } else if (xmlData.element.equals("EventInfo")) {
                    // The date, time, type, level and message come from the reply; the source is
                    // set below.
                    eventDescriptor = new EventDescriptor(xmlData.elementValue);

                    //get the source of the message
                    ControllerDescriptor controllerDescriptor;
                    // The source is overwritten with the selected controller, because the reply is
                    // taken to come from it.
                    controllerDescriptor = databaseManager.getSelectedController();
                    eventDescriptor.EventSource = "Controller "+ Integer.toString(controllerDescriptor.controller) + " - "
                    + controllerDescriptor.chipType;
                    String logEvent = ""
                        + unitSeparator + eventDescriptor.EventDate    + unitSeparator + "\t"
                        + unitSeparator + eventDescriptor.EventTime    + unitSeparator + "\t"
                        + recordSeparator + eventDescriptor.EventSource  + recordSeparator + "\t"
                        + unitSeparator + eventDescriptor.EventType    + unitSeparator + "\t"
                        + unitSeparator + eventDescriptor.EventLevel   + unitSeparator + "\t"
                        + unitSeparator + eventDescriptor.EventMessage + unitSeparator + "\n";

                    // The event is logged before it is stored, in the same layout as application
                    // events.
                    appendLogFile(logEvent);
                    eventTable.put(eventTable.size(),Integer.toString(EventTableIndex++),eventDescriptor);

                    eventLevel = getEventLevelValue(eventDescriptor.EventLevel);
                    // Lower ranks are more severe, so the check passes when the event is at least
                    // as severe as the popup level.
                    if (eventLevel <= appEventLevel) {
                        if (initializing) {
                            // During initialization no popup is shown; the flag lets callers
                            // report such events once initialization ends.
                            initEvents = true;
                        } else {
                            newEventNotification();
                        } //if
                    } //if
                    // For example, with updateCount at 3, three EventInfo replies each take it
                    // down by one and call getNew for the first two; the third reaches 0, ends
                    // initialization if it is running and notifies listeners.
                    updateCount--;
                    if (updateCount > 0) {
                        getNew();
                    } else {
                        if (initializing) { initializationComplete(); }
                        notifyListeners();
                    } //if
                } //if
            } //if
        } catch (Exception exception) {
            // The failure is also recorded as an "Error" application event, which reaches the
            // table, the log file and the listeners.
            UpdateApplicationEvents("Error","EventDatabase Process New Event Exception");

            ErrorLog.put(exception,"EventDatabase Process New Event Exception" + "\nMessage " + message.response);
            // The fetch ends here as on a fault, so the next poll can start a new one.
            updateCount = 0;
            if (initializing) { initializationComplete(); }
        } //try/catch
    } //processNewData()

    /**
     * Requests the current counts only when the given count is positive; the reply goes to
     * countsMessageHandler.
     */
    public synchronized void processUpdateCount(long latestUpdateCount) {
        String request;

        if (latestUpdateCount > 0) {
            request = "<si:Request>" +
                "<si:Type>" +updateCountType + "UpdateCounts" + "</si:Type>" +
            "</si:Request>";
            databaseManager.commManager.sendMessage("Get",request,countsMessageHandler);
        } //if
    } //processUpdateCount()

    /**
     * Reads the count from the reply and starts a fetch only when none is in progress (updateCount
     * is 0), so a counts reply that arrives mid-fetch neither restarts nor enlarges it.
     */
    protected synchronized void processUpdateCountsMessage(Message message){
        XmlData xmlData;
        XmlData updateXmlData;
        String event;
        long xmlUpdateCount = 0;
        String data;

        data = message.response;

        try {
        xmlData = new XmlData(data);
        Utility.println("event counts "+data);
        // Every EventUpdateCount element is scanned, and each Count found overwrites
        // xmlUpdateCount, so the last one in the reply wins.
        while (xmlData.getNextElement()){
           if (xmlData.element.equals("EventUpdateCount")) {
              event = null;
              updateXmlData = new XmlData(xmlData.elementValue);
              while (updateXmlData.getNextElement()){
                  if (updateXmlData.element.equals("Event")) {
                      event = updateXmlData.elementValue;
                  } else if (updateXmlData.element.equals("Count")) {
                      xmlUpdateCount = Long.parseLong(updateXmlData.elementValue);
                  } //if
              } //while
           } //if
        } //while

        if ((xmlUpdateCount > 0) && (updateCount == 0)) {
            updateCount = xmlUpdateCount;
            getNew();
        } //if
        return;

        } catch (Exception exception) {
            // A Count that is not a number ends up here; it is logged both as an application event
            // and in ErrorLog, and no fetch starts.
            UpdateApplicationEvents("Error","Event Database Process Update Counts Exception " + data);
            ErrorLog.put(exception,"Event Database Process Update Counts Exception" + "\nController " + data);
        } //try/catch

    } //processUpdateCountsMessage()

    /**
     * Copies the whole log file onto the end of the backup file, then empties the log and the
     * table.
     */
    public void purgeWithAppendSave(String logFilePath, String backupFilePath) {
        int beginIndex = 0;
        int endIndex = 0;
        boolean append = true;
        File logFile;
        File backupFile;

        try{
            logFile = new File(logFilePath);
            backupFile = new File(backupFilePath);

            //put the information in the log file into a char array
            int i=0, fileLength = (int) logFile.length();
            // The buffer size is the file length in bytes, but it is read as characters. With
            // multibyte text fewer characters arrive, so only the i characters read are written.
            char[] logData = new char[fileLength];

            FileReader logFileReader = new FileReader(logFile);
            FileWriter backupFileWriter = new FileWriter(backupFile, append);

            // Reads until the reader reports no more buffered input, each read filling from
            // position i onward; i ends as the number of characters actually read.
            while (logFileReader.ready()) {
                i += logFileReader.read(logData, i, (fileLength - i));
            } //while

            logFileReader.close();
            backupFileWriter.write(logData, 0, i);
            backupFileWriter.close();

            // The log is deleted and created again empty, then the table is reset so that it
            // matches the file.
            logFile.delete();
            logFile.createNewFile();;
            nuke();
        } catch (IOException e) {
            ErrorLog.put(e, getClass().getName() + ": purgeWithAppendSave()");
        } //try-catch
    } //purgeWithAppendSave

    /**
     * Deletes any old backup before renaming the log to it, so the backup holds only the current
     * log. A missing log file is not an error and an empty one is created; a failed rename throws
     * before nuke, leaving the log and the table unchanged.
     */
    public void purgeWithDeleteAndSave(String logFilePath, String backupFilePath) {
        File backupFile = new File(backupFilePath);
        File logFile = new File(logFilePath);

        try {
            backupFile.delete();
            if (logFile.exists() && !logFile.renameTo(backupFile)) { throw new IOException("cannot rename " + logFilePath); }
            logFile.createNewFile();
            nuke();
        } catch(Exception e) {
            ErrorLog.put(e, getClass().getName() + ": purgeWithDeleteAndSave()");
        } //try-catch
    } //purgeWithDeleteAndSave()

    /**
     * Renames the log to the save path without deleting the target first; if renameTo returns
     * false, the IOException skips the reset and the table keeps its events.
     */
    public void purgeWithSave(String logFilePath, String saveFilePath) {
        File saveFile = new File(saveFilePath);
        File logFile = new File(logFilePath);

        try {
            if (logFile.exists() && !logFile.renameTo(saveFile)) { throw new IOException("cannot rename " + logFilePath); }
            logFile.createNewFile();
            nuke();
        } catch(Exception e) {
            ErrorLog.put(e, getClass().getName() + ": purgeWithSave()");
        } //catch
    } //purgeWithSave()

    /**
     * Discards the log file and the table with no copy.
     */
    public void purgeWithoutSave(String logFilePath) {
        File logFile = new File(logFilePath);

        try {
            logFile.delete();
            logFile.createNewFile();
            nuke();
        } catch(Exception e) {
            ErrorLog.put(e, getClass().getName() + ": purgeWithoutSave()");
        } //catch
    } //purgeWithoutSave()


    /**
     * Parses the log file into descriptors appended to the table, one record per pass. Each field
     * is located as a pair of separators, and its text is the part between them. A separator
     * missing at the start of a record means the end of the file, and the method returns.
     */
    private void readLogFile() {
        EventDescriptor logFileEventDescriptor;
        int beginIndex = 0;
        int endIndex = 0;

        try{
            File logFile = new File(databaseManager.storageManagementUtility.logFilePath);

            //put the information in the log file into a char array
            int fileLength = (int) logFile.length();
            char[] logData = new char[fileLength];

            FileReader logFileReader = new FileReader(logFile);

            int i=0;
            while (logFileReader.ready()) {
                i += logFileReader.read(logData, i, (fileLength - i));
            } //while

            logFileReader.close();

            //convert the character array into a string
            String logDataString = new String(logData, 0, fileLength);

            //break the string into event descriptors
            while (endIndex <= fileLength) {
                // The loop test stays true because indexOf never returns a value past the length,
                // so a pass ends only by return, break or an exception.
                logFileEventDescriptor = new EventDescriptor();

                //get the date
                beginIndex = logDataString.indexOf(unitSeparator, beginIndex);
                // The search starts one past the opening separator so that the same character is
                // not taken as the closing one.
                endIndex = logDataString.indexOf(unitSeparator, beginIndex + 1);

                //check for end of file
                if (beginIndex < 0) { return; } //it is safe to just return here

                //check validity of file
                 if (beginIndex < 0 || endIndex < 0) {
                     // A record with an opening separator but no closing one is treated as damage;
                     // the user chooses between keeping what was read and exiting the application.
                     if (popUpDamagedFileWarning() == JOptionPane.YES_OPTION) {
                        break;
                    } else {
                        System.exit(0);
                    } //if
                } //if

                // The text between the separators; for a record starting at index 0 whose next
                // separator is at index 9, this takes characters 1 through 8.
                logFileEventDescriptor.EventDate = logDataString.substring(beginIndex + 1, endIndex);
                beginIndex = endIndex + 1;

                //get the time
                beginIndex = logDataString.indexOf(unitSeparator, beginIndex);
                endIndex = logDataString.indexOf(unitSeparator, beginIndex + 1);

                //check validity of file
                 if (beginIndex < 0 || endIndex < 0) {
                     if (popUpDamagedFileWarning() == JOptionPane.YES_OPTION) {
                        break;
                    } else {
                        System.exit(0);
                    } //if
                 } //if

                logFileEventDescriptor.EventTime = logDataString.substring(beginIndex + 1, endIndex);
                beginIndex = endIndex + 1;

                //get the event source - this is not critical information so just continue rather than error out
                beginIndex = logDataString.indexOf(recordSeparator, beginIndex);
                // A missing source is tolerated: the field keeps its default and the scan goes on.
                if (beginIndex >= 0) {
                    endIndex = logDataString.indexOf(recordSeparator, beginIndex + 1);

                    //check validity of file
                    if (beginIndex < 0 || endIndex < 0) {
                        if (popUpDamagedFileWarning() == JOptionPane.YES_OPTION) {
                            break;
                        } else {
                            System.exit(0);
                        } //if
                     } //if

                    logFileEventDescriptor.EventSource = logDataString.substring(beginIndex + 1, endIndex);
                } //if
                // When no source was found, endIndex still marks the end of the time field, so the
                // scan resumes right after the time.
                beginIndex = endIndex + 1;

                //get the event type
                beginIndex = logDataString.indexOf(unitSeparator, beginIndex);
                endIndex = logDataString.indexOf(unitSeparator, beginIndex + 1);

                 //check validity of file
                  if (beginIndex < 0 || endIndex < 0) {
                      if (popUpDamagedFileWarning() == JOptionPane.YES_OPTION) {
                         break;
                     } else {
                         System.exit(0);
                     } //if
                 } //if

                logFileEventDescriptor.EventType = logDataString.substring(beginIndex + 1, endIndex);
                beginIndex = endIndex + 1;

                //get the event level
                beginIndex = logDataString.indexOf(unitSeparator, beginIndex);
                endIndex = logDataString.indexOf(unitSeparator, beginIndex + 1);

                //check validity of file
                if (beginIndex < 0 || endIndex < 0) {
                    if (popUpDamagedFileWarning() == JOptionPane.YES_OPTION) {
                        break;
                    } else {
                        System.exit(0);
                    } //if
                } //if

                logFileEventDescriptor.EventLevel = logDataString.substring(beginIndex + 1, endIndex);
                beginIndex = endIndex + 1;

                //get the event description
                beginIndex = logDataString.indexOf(unitSeparator, beginIndex);
                endIndex = logDataString.indexOf(unitSeparator, beginIndex + 1);

                //check validity of file
                if (beginIndex < 0 || endIndex < 0) {
                    if (popUpDamagedFileWarning() == JOptionPane.YES_OPTION) {
                        break;
                    } else {
                        System.exit(0);
                    } //if
                } //if

                // The message is the last field; the trailing newline is skipped by the next
                // search for a separator.
                logFileEventDescriptor.EventMessage = logDataString.substring(beginIndex + 1, endIndex);
                beginIndex = endIndex + 1;

                //add the descriptor to the event table
                eventTable.put(eventTable.size(),Integer.toString(EventTableIndex++),logFileEventDescriptor);
            } //while

        } catch (IOException e) {
            // Only IOException is caught here; other exceptions propagate to the caller, where
            // initialize and reloadLogFile log them.
            ErrorLog.put(e, getClass().getName() + ": readLogFile()");
        } //try-catch
    } //readLogFile()

    /**
     * Clears the table first so that the reread events are not duplicated and keys restart at 0;
     * unlike initialize, it reads the file even when logging is disabled.
     */
    public synchronized void reloadLogFile() {
        try {
            nuke();
            readLogFile();
            notifyListeners();
        }catch (Exception e){
            ErrorLog.put(e, getClass().getName() + ": reloadLogFile()");
        } //catch
    } //reloadLogFile()

    /**
     * Runs the popup on its own thread, so the synchronized caller in processNewData is not held
     * while the popup is created.
     */
    private static class PopUpBoxThread extends Thread {
        private final EventDatabase owner;

        private PopUpBoxThread(EventDatabase owner) {
            this.owner = owner;
        } //PopUpBoxThread

        public void run() {
            new PopUpBox(owner.databaseManager,"New event notification");
            // Clearing the reference after PopUpBox returns lets the next qualifying event start a
            // new popup.
            owner.popUpBoxThread = null;
        } //run()
    } //EventDatabase.PopUpBoxThread

}
