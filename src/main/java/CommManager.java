import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Connects application code to a CommLink. Outgoing messages go straight to the link. Replies
 * arrive in a shared MessageQueue that a background thread drains. Link up and down changes are
 * passed on to registered listeners and Swing update callbacks.
 */
public class CommManager
    implements GlobalConstants {

  private DatabaseManager databaseManager;
  private StorageManagementUtility storageManagementUtility;
  private HostConnectionManager hostConnectionManager;
  private String enclosure;

  public CommLink commLink;
  private MessageProcessingThread messageProcessingThread;

  private MessageQueue mailbox;
  private String logFileName;

  /**
   * Holds the listeners that linkUp or linkDown is called on, in the order they were added. add
   * and remove are synchronized on this manager.
   */
  private ArrayList listenerList; // of CommLinkChangeListeners
  /**
   * Holds Runnables that are queued on the Swing event thread after every link status change,
   * whether it was up or down.
   */
  private ArrayList notifyList; // of Runnable (swing components)

  /**
   * Consumer of the mailbox. Every Message the CommLink or addMessageHandler puts there is handed
   * to that message's handler from this single thread, so handlers run one at a time.
   */
  private static class MessageProcessingThread
      extends Thread {
    final static String commThread = "CommManager Thread - ";

    private final CommManager commManager;

    //private constructor because this class is only intended to be used by CommManager.
    private MessageProcessingThread(CommManager parent) {
      commManager = parent;
    }

    public void run() {
      // Never exits, and every exception is logged inside the loop, so one bad message cannot stop
      // later ones from being processed.
      while (true) {
        Message inMsg = null;

        try {

          // Blocks until a message is available, going by the true argument and its comment.
          inMsg = (Message) commManager.mailbox.getMessage(true); //wait for messages

          Utility.println(commThread + "msg received");

          // Any nonzero status counts as a failed transaction. sendMessage sets 1 when the link is
          // down, but that case calls the error handler directly and never reaches this queue.
          if (inMsg.status != 0) {
            Utility.println(commThread + "No Good Status: " + inMsg.status);

            // Releases the wait that sendMessage set with setWait for mainPageWait messages. It
            // runs before the handler on both the error and success paths, so the wait is released
            // whatever the handler then does.
            if (inMsg.mainPageWait) {
              commManager.storageManagementUtility.clearWait();
            }

            if (inMsg.messageHandler != null) {
              Utility.println(commThread + "Calling error handler method for:\n" +
                              "  Action: " + inMsg.action + "\n" +
                              "  Request: " + inMsg.request + "\n" +
                              "  Controller:" +
                              inMsg.controller);
              inMsg.messageHandler.dispatchErrorHandler(inMsg);
            }
            else {
              Utility.println(commThread +
                              "No Message Handler Specified for:\n" +
                              "  Action: " + inMsg.action + "\n" +
                              "  Request: " + inMsg.request + "\n" +
                              "  Response: " + inMsg.response);
            }
          }
          else { //Message transaction successful - dispatch handler.

            if ( (inMsg != null) && (inMsg.messageHandler != null)) {
              Utility.println(commThread + "Dispatching msg handler");

              if (inMsg.mainPageWait) {
                commManager.storageManagementUtility.clearWait();
              }
              inMsg.messageHandler.dispatchMessageHandler(inMsg);
            }
            else if (inMsg == null) {
              Utility.println(commThread + "Null message received");
            }
            else {
              Utility.println(commThread +
                              "No Message Handler Specified for:\n" +
                              "  Action: " +
                              inMsg.action + "\n" +
                              "  Request: " +
                              inMsg.request + "\n" +
                              "  Response: " +
                              inMsg.response);
            }
          }
        } /* try */
        catch (Exception ex) {
          // Runs when getMessage or a handler throws. When the message was already taken, its
          // action, request and response go into the log to identify the failing transaction.
          if (inMsg != null) {
            ErrorLog.put(
                ex,
                commThread + "Exception: Message Received:\n" +
                "  Action: " + inMsg.action + "\n" +
                "  Request: " + inMsg.request + "\n" +
                "  Response: " + inMsg.response);
          }
          else {
            ErrorLog.put(ex, commThread + "Exception");
          }
        }
      } /* while */
    } //run
  }

  /**
   * Order matters here. The mailbox and both lists must exist before CommLink is built around this
   * manager and the mailbox. The processing thread then starts and runs for as long as the program
   * does.
   */
  public CommManager(StorageManagementUtility storageManagementUtility,
                     HostConnectionManager hostConnectionManager,
                     boolean verbose) {

    this.storageManagementUtility = storageManagementUtility;
    this.hostConnectionManager = hostConnectionManager;

    // setup message processing thread
    mailbox = new MessageQueue();
    notifyList = new ArrayList();
    listenerList = new ArrayList();

    // try to start Comm Link; without it the manager is of no use, so a failure is passed on
    try {
      commLink = new CommLink(this, mailbox, verbose);
    }
    catch (Exception e) {
      Utility.println("X exception");
      throw e;
    }

    MessageProcessingThread messageProcessingThread = new MessageProcessingThread(this);
    messageProcessingThread.start();

    // Logging is switched on only by a file named debug.txt in the working directory. Its content
    // is never read.
    File debugFile = new File(System.getProperty("user.dir")
                              + System.getProperty("file.separator") +
                              "debug.txt");
    if (debugFile.exists()) {
      logFileName = "CommLog.xml";
    }
    else {
      logFileName = null;
    }

    if (logFileName != null) {
      ApplicationLog.flush(logFileName);
    }
  }

  /**
   * Add a CommLinkChangeListener to this class's list of listener.
   * @param l  CommLinkChangeListener object being added.
   */
  public synchronized void addChangeListener(CommLinkChangeListener l) {
    listenerList.add(l);
  }

  public void addDatabaseManager(DatabaseManager databaseManager) {
    this.databaseManager = databaseManager;

  }

  /**
   * The type argument is not used. A Message with request "AddMessageHandler" is placed on the
   * local mailbox, not sent over the link, so the processing thread picks it up and dispatches it
   * to the given handler.
   */
  public void addMessageHandler(String type, AbstractMessageHandler handler) {
    Message mailbox_message = new Message();
    mailbox_message.request = "AddMessageHandler";
    mailbox_message.messageHandler = handler;
    mailbox.putMessage(mailbox_message);
  }

  public synchronized void addUpdateListener(Runnable update) {
    notifyList.add(update);
  }

  public void closeConnection() {
    if (commLink.enabled) {
      commLink.closeLink();
    }
  }

  public CommLink getCommLink() {
    // Callers get null unless the link reports exactly "Up", so they must check for null before
    // using it.
    if (commLink.upDownStatus.equals("Up")) {
      return commLink;
    }
    return null;
  }

  public int getControllerCount() {
    return commLink.getControllerCount();
  }

  public String getLastError() {
    return commLink.getLastError();
  }

  public void goodbyeConnection() {
    commLink.goodbyeConnection();
  }

  public boolean linkActive() {
    if (commLink.upDownStatus.equals("Up")) {
      return true;
    }
    return false;
  }

  //If the current status of CommLink has changed, launch the CommLinkchangeEvent
  //processing.
  public void linkStatusChange(CommLinkChangeEvent event, String upDown) {
    CommLinkChangeListener listener;

    // A null event skips the listeners but still fires the Swing updates below. Each listener gets
    // its own clone, so a change one listener makes is not seen by the others. Any upDown value
    // other than "LinkUp" is treated as link down.
    if (event != null) {
      for (int i = 0; i < listenerList.size(); i++) {
        listener = (CommLinkChangeListener) listenerList.get(i);
        if (upDown.equals("LinkUp")) {
          listener.linkUp( (CommLinkChangeEvent) event.clone());
        }
        else {
          listener.linkDown( (CommLinkChangeEvent) event.clone());
        }
      }
    }

    for (int i = 0; i < notifyList.size(); i++) {
      // invokeLater only queues each Runnable, so this method returns before any Swing update
      // runs.
      SwingUtilities.invokeLater( (Runnable) notifyList.get(i));
    }
  }

  public int openLocalConnection(int controller) {
    return commLink.openLocalLink(controller);
  }

  public int openRemoteConnection(String remoteAddress, int controller,
                                  int serverPort) {
    return commLink.openEthernetLink(remoteAddress, controller, serverPort);
  }

  public void reconnectConnection() {
    commLink.reconnect();
  }

  public void remoteDebug(boolean debug) {
    commLink.remoteDebug(debug);
  }

  public synchronized void removeChangeListener(CommLinkChangeListener l) {
    listenerList.remove(l);
  }

  public void removeDriveRequest(int nChan, int nLoop, int nID) {
    commLink.removeDrive(nChan, nLoop, nID);
  }

  public synchronized void removeUpdateListener(Runnable update) {
    // Matches by identity, not equals, and removes only the first match. A Runnable added twice
    // stays registered once.
    for (int i = 0; i < notifyList.size(); i++) {
      if (notifyList.get(i) == update) {
        notifyList.remove(i);
        break;
      }
    }
  }

  public void resetLink() {
    commLink.resetLink();
  }

  public void scanDriveRequest() {
    commLink.scanDrive();
  }

  /**
   * Targets the controller that hostConnectionManager reports at the time of the call. The
   * overload below takes an explicit controller instead. Both set mailSort to 1 and pass to
   * sendMessage(Message).
   */
  public void sendMessage(String action, String request,
                          AbstractMessageHandler messageHandler) {
    Message message = new Message();
    message.mailSort = 1;
    message.controller = hostConnectionManager.getNexusController();
    message.action = action;
    message.request = request;
    message.messageHandler = messageHandler;

    sendMessage(message);
  }

  public void sendMessage(int controller, String action, String request,
                          AbstractMessageHandler messageHandler) {
    Message message = new Message();
    message.mailSort = 1;
    message.controller = controller;
    message.action = action;
    message.request = request;
    message.messageHandler = messageHandler;

    sendMessage(message);
  }

  /**
   * Succeeds only when a link exists and is connected. Otherwise the message is marked with status
   * 1 and its error handler runs at once on the calling thread, not on the processing thread.
   */
  public void sendMessage(Message message) {
    if ( (commLink != null) && commLink.isConnected()) {
      if (message.mainPageWait) {
        // Set here and cleared by the processing thread once the reply arrives. It is not set on
        // the inactive-link path, so nothing needs clearing there.
        storageManagementUtility.setWait();
      }
      commLink.sendMessage(message);
    }
    else {
      Utility.println("Selected connection inactive " + message.action + ": " +
                      message.request);
      message.status = 1;
      if (message.messageHandler != null) {
        Utility.println("Call handle error method for " + message.action + ": " +
                        message.request + " on controller " +
                        message.controller);
        message.messageHandler.dispatchErrorHandler(message);
      }
    }
  }
}
