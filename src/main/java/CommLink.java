import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/*
 * Generic communications link to the SoftRAID5 daemon.
 * Requests are queued on commQueue and processed by the link thread.
 */
public class CommLink implements GlobalConstants
{
    public static final String[] connectionTypeStrings = {"Local","Remote"};
    public static final int LOCAL_CONNECTION  = 0;
    public static final int REMOTE_CONNECTION = 1;
    public static final int MAX_SENT = 4;
    public static final int COM_LINK_STAT_GOOD               = 0;
    public static final int COM_LINK_STAT_ERR_OPEN_FAILED    = 1;
    public static final int COM_LINK_STAT_ERR_NO_CONTROLLER  = 2;
    public static final int STATE_INACTIVE                   = 0;
    public static final int STATE_ATTEMPTING_OPEN            = 1;
    public static final int STATE_ATTEMPTING_REOPEN          = 2;
    public static final int STATE_ATTEMPTING_CONNECTION      = 4;
    public static final int STATE_CONNECTED                  = 7;
    public long lastTransactions;
    public long transferred;

    public Date timeStamp;
    public String upDownStatus;
    public boolean enabled;
    public String offlineStatus;
    public String offlineDetails;
    public int transactions;
    public int lastEvent;
    public boolean local;
    public String ipAddress;
    public int serverPort;
    public int controller;
    public String controllerLabel;
    public int connectionTypeIndex;
    public String connectionType;
    public long lastMessagesReceived;
    public long messagesReceived;
    public int commErrors;
    public String lastError;
    public int initCount;

    public String newIpAddress;
    public int newServerPort;
    public int newController;
    private int newControllerCount;

    private String logFileName;

    private int receivedByteCount;
    private int transmittedByteCount;

    private LinkThread linkThread;
    MessageQueue commQueue;
    private MessageQueue commManagerMailbox;
    private CommManager commManager;
    private final String pingString = String.valueOf('\u0005');
    private SoftRAID5DaemonConnection connectionDaemon;

    private int tag;
    private int linkState;
    private int previousLinkState;
    private int controllerCount;

    private int prevController;
    private String prevControllerLabel;
    private String prevIpAddress;
    private int prevLinkState;
    private String prevUpDownStatus;
    private String prevOfflineStatus;
    private String prevOfflineDetails;
    private final String blankString = " ";
    private final String controllerLabelString = "Controller";

    private boolean verbose;
    private static final boolean abreviate = true;
    EventEmail eventEmail = new EventEmail();

    CommLink(CommManager pcommManager, MessageQueue pcommManagerMailbox, boolean pverbose)
    {
        commManager = pcommManager;
        commManagerMailbox = pcommManagerMailbox;
        verbose = pverbose;

        connectionDaemon = new   SoftRAID5DaemonConnection();

        linkState = STATE_INACTIVE;
        upDownStatus = "Down";
        ipAddress = "0.0.0.0";
        controller = 0;
        controllerCount = 0;
        controllerLabel = blankString;
        offlineStatus = "Link Disabled";
        offlineDetails = blankString;

        File f = new File(System.getProperty("user.dir") + System. getProperty("file.separator") + "debug.txt");
        if( f.exists() )
            logFileName = "CommLog.xml";
        else
            logFileName = null;
        if( logFileName != null )
        		ApplicationLog.flush(logFileName);

        commQueue = new MessageQueue();
        linkThread = new LinkThread(this);
        linkThread.start();
    }

    private void changeIpAddress(String newIpAddress)
    {
        ipAddress = newIpAddress;
        commManager.linkStatusChange(null, null);
    }

    public void closeLink()
    {
        Utility.println("received close link request");
        enabled = false;
        offlineStatus = "Closing link";
        offlineDetails = blankString;
        commManager.linkStatusChange(null, null);
        commQueue.putMessage( new Message( 3,"CloseLink") );
    }

    public int getControllerCount()
    {
        Utility.println("received get controller count request");
        return controllerCount;
    }

    private CommLinkChangeEvent getEvent()
    {
        CommLinkChangeEvent event = new CommLinkChangeEvent();

        event.local = local;
        event.ipAddress = ipAddress;
        event.controller = controller;
        return event;
    }

    public String getLastError()
    {
        return lastError;
    }

    public int getLinkState()
    {
        return linkState;
    }

    public String getLinkTime()
    {
        int time;
        GregorianCalendar c;
        Date newDate;

        if( upDownStatus.equals("Up") )
        {
            c = new GregorianCalendar();
            newDate = c.getTime();
            time = (int)((newDate.getTime() - timeStamp.getTime())/1000);
            return Utility.covertSecondsToHourMinuteSecond(time);
        }
        else
            return " ";
    }

    public String getTransferred()
    {
        return Utility.byteCountLongToString(transferred);
    }

    public String getUpDownStatus()
    {
        return upDownStatus;
    }

    public void goodbyeConnection()
    {
        Utility.println("received 'Goodbye' request");
        MessageQueue callBackMailBox = new MessageQueue();
        Message message = new Message( 3,"Goodbye" );
        message.controller = controller;
        message.callBackMailBox = callBackMailBox;
        message.callBackValid = true;
        commQueue.putMessage(message);
        message = (Message)callBackMailBox.getMessage(true);
        Utility.println("goodbyeConnection: received the callBack message with the status of: " + message.responseStatus);
    }

    public synchronized boolean isConnected()
    {
       return linkState == STATE_CONNECTED;
    }

    public int openEthernetLink(String newIpAddress, int controller, int serverPort)
    {
        Utility.println("received open link (ethernet) request for " + newIpAddress);
        MessageQueue callBackMailBox = new MessageQueue();
        Message message = new Message( 3,"OpenLink" );
        message.payload = newIpAddress;
        message.controller = controller;
        message.argument0 = serverPort;
        message.callBackMailBox = callBackMailBox;
        message.callBackValid = true;
        commQueue.putMessage(message);
        message = (Message)callBackMailBox.getMessage(true);
        Utility.println("openEthernetLink: received the callBack message with the status of: " + message.responseStatus);
        return message.responseStatus;
    }

    public int openLocalLink(int controller)
    {
        Utility.println("received open link (local) request");
        MessageQueue callBackMailBox = new MessageQueue();
        Message message = new Message( 3,"DirectConnect" );
        message.controller = controller;
        message.callBackMailBox = callBackMailBox;
        message.callBackValid = true;
        commQueue.putMessage(message);
        message = (Message)callBackMailBox.getMessage(true);
        Utility.println("openLocalLink: received the callBack message with the status of: " + message.responseStatus);
        return message.responseStatus;
    }

    private synchronized void preserveCurrentState()
    {
        prevLinkState = linkState;
        prevUpDownStatus = upDownStatus;
        prevIpAddress = ipAddress;
        prevController = controller;
        prevControllerLabel = controllerLabel;
        prevOfflineStatus = offlineStatus;
        prevOfflineDetails = offlineDetails;
    }

    public void reconnect()
    {
        Utility.println("AAAAAA received reconnect request");
        offlineStatus = "Reconnecting";
        offlineDetails = blankString;
        commManager.linkStatusChange(null, null);
        commQueue.putMessage( new Message( 3,"Reconnect") );
    }

    private synchronized void recoverPreviousState()
    {
        linkState = prevLinkState;
        upDownStatus = prevUpDownStatus;
        ipAddress = prevIpAddress;
        controller = prevController;
        controllerLabel = prevControllerLabel;
        offlineStatus = prevOfflineStatus;
        offlineDetails = prevOfflineDetails;
    }

    public void remoteDebug(boolean state)
    {
        Utility.println("received 'RemoteDebug " + (state ? "On" : "Off") + "' request");
        Message message = new Message( 3,"RemoteDebug" );
        message.controller = controller;
        message.argument0 = state ? 1 : 0;
        commQueue.putMessage( message );
    }

    public void removeDrive(int controller, int pathId, int targetId)
    {
        Message message = new Message( 3,"RemoveDrive" );
        message.controller = controller;
        message.argument0 = pathId;
        message.argument1 = targetId;
        commQueue.putMessage( message );
    }

    public void removeDriveDirect(int controller, int pathId, int targetId)
    {
        try
        {
            connectionDaemon.removeDrive(controller, pathId, targetId);
        }
        catch(Exception e)
        {
           String errMsg = ("CommLink:: removeDriveDirect: removeDrive failed");
           ErrorLog.put(e, errMsg);
           Utility.println(errMsg);
        }
    }

    public void resetLink()
    {
        offlineStatus = "Resetting link";
        offlineDetails = blankString;
        commManager.linkStatusChange(null, null);
        commQueue.putMessage( new Message( 3,"ResetLink") );
    }

    public void resetLinkState()
    {

        offlineStatus = "Resetting link";
        offlineDetails = blankString;
        commManager.linkStatusChange(null, null);
        commQueue.putMessage( new Message( 3,"ResetLink") );
    }

    public void scanDrive()
    {
        commQueue.putMessage( new Message( 3,"ScanDrive") );
    }

    public boolean scanDriveDirect()
    {
        boolean result = true;

        try
        {
            result = connectionDaemon.scanDrive();
        }
        catch(Exception e)
        {
            result = false;
            String errMsg = ("CommLink:: scanDriveDirect: scanDrive failed");
            ErrorLog.put(e, errMsg);
            Utility.println(errMsg);
        }
        return result;
    }

    public void sendMessage(Message message)
    {commQueue.putMessage(message);}

    /**
     * COM link thread class
     */
    static class LinkThread extends Thread
    {
        final CommLink commLink;              // the owning link object
        final String startOfEnvelope;                         // the first part of the envelope
        final int MAX_OUTSTANDING_MESSAGES;
        LinkedList sentList;                   // list of outstanding sent messages
        LinkedList waitingToSendList;          // list of queued messages waiting to be sent
        Timer timer;                           // timer to check for inactivity

        public LinkThread(CommLink pcommLink)
        {
            commLink = pcommLink;
            MAX_OUTSTANDING_MESSAGES = 8;
            startOfEnvelope = "<?xml version='1.0' ?><env:Envelope xmlns:env=\""
                                + "http://www.w3.org/2003/05/soap-envelope"
                                + "\" env:encodingStyle=\"http://www.w3.org/2003/05/soap-encoding\" si=\"http://www.siliconimage.com\">";
            sentList = new LinkedList();             // list of sent messages
            waitingToSendList = new LinkedList();    // list of messages waiting to be sent
            timer = new Timer( 3000, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Message message;

                    message = new Message( 3,"ExpiredTimer" );
                    commLink.commQueue.putMessage( message );
                }
            } );

        }

        private void establishConnection(int newConnectionTypeIndex, int newController)
        {
            commLink.upDownStatus = "Up";
            commLink.linkState = STATE_CONNECTED;
            commLink.controller = newController;
            commLink.ipAddress = commLink.newIpAddress;
            commLink.serverPort = commLink.newServerPort;
            commLink.controllerCount = commLink.newControllerCount;
            commLink.controllerLabel = commLink.controllerLabelString;
            commLink.connectionTypeIndex = newConnectionTypeIndex;
            ApplicationLog.put("Link logged in to " + commLink.controllerLabel + Integer.toString(commLink.controller));
            Utility.println("Link logged in to " + commLink.controllerLabel  + Integer.toString(commLink.controller));
            commLink.enabled = true;
            commLink.local = (commLink.connectionTypeIndex == LOCAL_CONNECTION);
            commLink.connectionType = connectionTypeStrings[commLink.connectionTypeIndex];

            if(commLink.local)
               commLink.ipAddress = "0.0.0.0";
            GregorianCalendar c = new GregorianCalendar();
            commLink.timeStamp = c.getTime();
            commLink.offlineStatus = "Connection Established with " + commLink.controllerLabel;
            commLink.offlineDetails = commLink.blankString;
            Utility.println("CommLink: establishConnection(): invoking LinkUp linkStatusChange");
            commLink.commManager.linkStatusChange(commLink.getEvent(), "LinkUp");
        }

        private String getBodyContents(String payload)
        {
            /* given the contents of a message parse it and return
               the contents of the "<Body>" element*/
            XmlData xmlData = new XmlData(payload);
            while( true )
            {
               if( !xmlData.getNextElement() )
                  return "";
               if( xmlData.element.equals("Body") )
               {
                  xmlData.nest();
                  return xmlData.elementStream;
               }
            }
        }

        private void goToSleep(int sleepDuration)
        {
           try{Thread.sleep(sleepDuration);}catch(Exception e){}
        }

        private void processCloseLink(boolean userSelected)
        {
           /* closes the link and returns all outstanding and queued messages with an error */
           Message message;
           boolean supressNotification;
           int previousLinkState;

           supressNotification = userSelected && commLink.upDownStatus.equals("Down");
           previousLinkState = commLink.linkState;
           commLink.linkState = STATE_INACTIVE;
           Utility.println("closed link");

           timer.stop();
           commLink.receivedByteCount = 0;
           commLink.transmittedByteCount = 0;
           commLink.transactions = 0;
           commLink.transferred = 0;

           commLink.controllerLabel = "None";
           commLink.upDownStatus = "Down";
           if (userSelected)
              commLink.offlineStatus = "Closed by user";
           else if (previousLinkState == STATE_CONNECTED)
              commLink.offlineStatus = "Connection lost";
           else if (previousLinkState == STATE_ATTEMPTING_CONNECTION)
              commLink.offlineStatus = "Connection attempt Failed";
           else
              commLink.offlineStatus = "Resetting link";
           commLink.offlineDetails = commLink.blankString;

           if (supressNotification)
           		commLink.commManager.linkStatusChange( null, "LinkDown");
           else
           		commLink.commManager.linkStatusChange( commLink.getEvent(), "LinkDown");

           // return the pending messages to the communication manager with an error
           while( sentList.size() > 0)
           {
              message = (Message)sentList.remove(0);
              message.status = 1;

              Utility.println("Return with error from sent list: \n  Action: " + message.action + "\n  Request: " + message.request
                              + "\n  Controller: " + message.controller);
              commLink.commManagerMailbox.putMessage( message );
           }
           while( waitingToSendList.size() > 0)
           {
              message = (Message)waitingToSendList.remove(0);
              message.status = 1;
              Utility.println("Return with error from wait list: \n  Action: " + message.action + "\n  Request: " + message.request
                              + "\n  Controller: " + message.controller);
              commLink.commManagerMailbox.putMessage( message );
           }
        }

        private void processExpiredTimer()
        {
           // periodically check the oldest outstanding message for inactivity
           Message sentMessage;
           boolean newMessagesReceived;

           newMessagesReceived = !(commLink.messagesReceived == commLink.lastMessagesReceived);
           commLink.messagesReceived = commLink.lastMessagesReceived;
           if (commLink.linkState == STATE_CONNECTED)
              commLink.transferred = commLink.receivedByteCount + commLink.transmittedByteCount;

           if (sentList.size() > 0)
           {

              sentMessage = (Message)sentList.get(0);
              if (newMessagesReceived)
                  sentMessage.ticker = 0;
              else
              {
                  ScheduleTime c = new ScheduleTime();
                  Utility.println(c.toString() + ": inactive " + commLink.lastTransactions + " ticker " + sentMessage.ticker);
                  sentMessage.ticker++;
                  if (sentMessage.ticker > 5)
                  {
                      Utility.println("Timed out response ");
                      if (commLink.linkState == STATE_ATTEMPTING_CONNECTION)
                      {
                          Utility.println("reset the Ethernet port");
                          processInternalResetLink();
                      }
                  }
              }
           }
        }


        private int processGetControllerCount()
        {
           int status = 0;
           Utility.println("CommLink: processGetControllerCount() host is connected: " + (commLink.isConnected() ? "true" : "false"));

           Utility.println("CommLink: processGetControllerCount() entered");
           try
           {
              status = commLink.connectionDaemon.getHandleCount();
           }
           catch(Exception e)
           {
              String errMsg = ("CommLink:: processGetControllerCount: getHandleCount failed");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
           }
           return status;
        }

       private void processGoodbyeDaemon()
       {
           Utility.println("Bye, Bye, Daemon");

           try
           {
              commLink.connectionDaemon.goodbye();
           }
           catch(Exception e)
           {
              String errMsg = ("CommLink:: processGoodbyeDaemon: 'Goodbye' failed");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
           }
       }

        private void processIncomingMessage(Message message)
        {
            /* process an incoming xml response */
           String resp;
           Message newMessage;
           int offset;

           offset = message.payload.indexOf("<env:Header>");
           if (offset == -1)
           {
               Utility.println("CommLink: Invalid Message Received " + message.payload);
           }
           else
           {
              resp = message.payload.substring(offset,message.payload.length());
              // put the body of the message in the response field
              message.response = getBodyContents(resp);
              if (commLink.linkState == STATE_CONNECTED)
                 {
                 commLink.transactions++;
                 commLink.messagesReceived++;
                 }

              // send the message to the communication manager
              commLink.commManagerMailbox.putMessage(message);
           }

           // if there are outgoing messages waiting to be sent, transmit the next one
            if (waitingToSendList.size() > 0)
            {
               newMessage = (Message)waitingToSendList.remove(0);
               newMessage.tag = Integer.toString(commLink.tag++);
               newMessage.ticker = 0;
               sentList.add(newMessage);
               transmitMessage(newMessage);
            }
        }

        private void processInternalMessage(Message message)
        {
            /* process internally generated messages */
           if (message.request.equals("ExpiredTimer") )
              processExpiredTimer();
           else if (message.request.equals("DirectConnect") )
              message.responseStatus = processOpenDirectConnect(message.controller);
           else if (message.request.equals("OpenLink") )
              message.responseStatus = processOpenLink(STATE_ATTEMPTING_OPEN, message.payload, message.controller, message.argument0);
           else if (message.request.equals("CloseLink") )
           {
              Utility.println("was told to close link");
              processCloseLink(true);
           }
           else if (message.request.equals("ControllerCount") )
              message.responseStatus = processGetControllerCount();
           else if (message.request.equals("ResetLink") )
              processInternalResetLink();
           else if (message.request.equals("Reconnect") )
           {
              Utility.println("was told to reconnect link");
              processCloseLink(false);
              goToSleep(1000);
              if (commLink.local && commLink.ipAddress.equals("0.0.0.0"))
                 processOpenDirectConnect(commLink.controller);
              else
                 processOpenLink( STATE_ATTEMPTING_REOPEN, commLink.ipAddress, commLink.controller, commLink.serverPort);
           }
           else if (message.request.equals("Goodbye") )
           {
              Utility.println("saying 'Goodbye' to Daemon");
              processGoodbyeDaemon();
           }
           else if (message.request.equals("RemoteDebug") )
           {
              Utility.println("was told to set 'RemoteDebug' " +  (message.argument0 == 1 ? "on" : "off"));
              processRemoteDebug(message.argument0);
           }
           else if (message.request.equals("ScanDrive") )
              processInternalScanDrive();
           else if (message.request.equals("RemoveDrive") )
              processInternalRemoveDrive(message);

           if( message.callBackValid )
           {
              Utility.println("CommLink: processInternalMessage(): callBack is being invoked for request: " + message.request);
              message.callBackMailBox.putMessage(message);
           }
        }

        private void processInternalRemoveDrive(Message message)
        {
           /* removes a drive */
           Utility.println("Removing drive");
           int pathId = message.argument0;
           int targetId = message.argument1;

           try
           {
              commLink.connectionDaemon.removeDrive(message.controller, pathId, targetId);
           }
           catch(Exception e)
           {
              String errMsg = ("CommLink:: processInternalRemoveDrive: removeDrive failed");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
           }
        }

        private void processInternalResetLink()
        {
           /* this closes a socket connection and open it again */
           int closingLinkState;

           Utility.println("Resetting the link");
           closingLinkState = commLink.linkState;
           processCloseLink(false);
           goToSleep(1000);

           if (commLink.local)
              processOpenDirectConnect(commLink.controller);
           else if (closingLinkState == STATE_ATTEMPTING_CONNECTION)
              processOpenLink( STATE_ATTEMPTING_OPEN, commLink.newIpAddress, commLink.newController, commLink.newServerPort);
           else
              processOpenLink( STATE_ATTEMPTING_REOPEN, commLink.newIpAddress, commLink.newController, commLink.newServerPort);
        }

        private void processInternalScanDrive()
        {
           /* scans for drive */
           Utility.println("Scanning drive");

           try
           {
              commLink.connectionDaemon.scanDrive();
           }
           catch(Exception e)
           {
              String errMsg = ("CommLink:: processInternalScanDrive: scanDrive failed");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
           }
        }

        private void processMessageResponse(String resp, Message message)
        {
           /* mark the message as inbound and queue it for processing */
           message.mailSort = 2;
           message.payload = resp;

           // write the received message to the log file
           if (commLink.logFileName != null)
           {
               int offset = resp.indexOf("<env:Body>");
               if (offset == -1)
               {
                  ApplicationLog.put(commLink.logFileName,"Rcvd: **** ERROR: <env:Body> not found");
                      ApplicationLog.put(commLink.logFileName,"Rcvd: " + resp);
        }
        else
        {
                      ApplicationLog.put(commLink.logFileName,"Rcvd: " + resp.substring(offset,resp.length()));
        }
       }

           // queue the response for processing
           commLink.commQueue.putMessage( message );
        }

        private int processOpenDirectConnect( int controller )
        {
           /* opens a local connection to the daemon */
           int returnStatus = 0;
           final String openedLocal = "CommLink: successfully opened local connection";
           final String failedLocal = "CommLink: failed to open local connection";
           boolean connectionOk;
           String errMsg;

           commLink.preserveCurrentState();
           connectionOk = true;
           try
           {
              commLink.connectionDaemon.directConnect();
           }
           catch(Exception e)
           {
              connectionOk = false;
              errMsg = ("CommLink:: processOpenDirectConnect: directConnect failed");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
              Utility.println(failedLocal);
           }

           if (connectionOk && validateConnection())
           {
              ApplicationLog.put(openedLocal);
              Utility.println(openedLocal);
              commLink.commManager.linkStatusChange( null, null );
              establishConnection(LOCAL_CONNECTION, controller);
           }
           else
           {
              ApplicationLog.put(failedLocal);
              Utility.println(failedLocal);
              commLink.recoverPreviousState();
              returnStatus = COM_LINK_STAT_ERR_NO_CONTROLLER;
           }

           return returnStatus;
       }

        private int processOpenEthernetLink(String ipAddress, int controller, int serverPort)
        {
           /* requests an ethernet connection through the daemon */
           int returnStatus = 0;
           final String openedSocket = "CommLink: successfully opened socket to '";
           final String failedSocket = "CommLink: failed to open socket to '";

           boolean connectionOk;
           String errMsg;

           connectionOk = true;
           try
           {
              commLink.connectionDaemon.netConnect( ipAddress, serverPort );
           }
           catch(Exception e)
           {
              connectionOk = false;
              errMsg = ("CommLink:: processOpenEthernetLink: netConnect to " + ipAddress + " failed");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
              ApplicationLog.put(failedSocket + ipAddress + "'. Returned error: " + commLink.lastError);
              Utility.println(failedSocket + ipAddress + "'. Returned error: " + commLink.lastError);
              returnStatus = COM_LINK_STAT_ERR_OPEN_FAILED;
           }

           if (connectionOk)
           {
               if( validateConnection() )  // make sure the controller is there
               {
                  ApplicationLog.put(openedSocket + ipAddress + "'");
                  Utility.println(openedSocket + ipAddress + "'");

                  if (commLink.linkState == STATE_ATTEMPTING_REOPEN)
                     commLink.offlineStatus = "Attempting to reconnect to controller...";
                  else
                     commLink.offlineStatus = "Attempting connection to controller...";
                  commLink.linkState = STATE_ATTEMPTING_CONNECTION;
                  commLink.offlineDetails = commLink.blankString;

                  commLink.commManager.linkStatusChange( null, null );

                  // establish the connection
                  establishConnection(REMOTE_CONNECTION, controller);
               }
               else
                  returnStatus = COM_LINK_STAT_ERR_NO_CONTROLLER;
           }
           return returnStatus;
       }

        private int processOpenLink(int state, String ipAddress, int controller, int serverPort)
        {
            /*
			 * start the inactivity timer and attempt the ethernet connection
			 */
            int retStatus;
            String type;

            // preserve the current state incase we are unsuccessful in the reopen
            commLink.preserveCurrentState();

            type = "connection...";
            if (state == STATE_ATTEMPTING_REOPEN)
               commLink.offlineStatus = "Attempting to reopen " + commLink.connectionType + " " + type;
            else
               commLink.offlineStatus = "Attempting to open " + commLink.connectionType + " " + type;
            commLink.offlineDetails = commLink.blankString;
            commLink.linkState = state;
            commLink.newIpAddress = ipAddress;
            commLink.newController = controller;
            commLink.newServerPort = serverPort;
            commLink.commManager.linkStatusChange( null, null );

            timer.start();
            retStatus = processOpenEthernetLink(commLink.newIpAddress, commLink.newController, commLink.newServerPort);

            if (retStatus != 0)
            {
                timer.stop();
                commLink.recoverPreviousState();
            }
            return retStatus;
        }

        private void processOutgoingMessage(Message message)
        {
            /* queue an outgoing request and transmit it if possible */
           waitingToSendList.add(message);
           if ((waitingToSendList.size() == 1) && (sentList.size() < MAX_SENT))
           {
               message = (Message)waitingToSendList.remove(0);
               message.tag = Integer.toString(commLink.tag++);
               message.ticker = 0;
               sentList.add(message);
               transmitMessage(message);
           }
        }

       private void processRemoteDebug(int state)
       {
           /* turn on/off remote debug */
           String stateStr = (state == 1 ? "on" : "off");
           Utility.println("RemoteDebug to " + stateStr);

           try
           {
              if( state == 1 )
                 commLink.connectionDaemon.turnRemoteDebugOn();
              else
                 commLink.connectionDaemon.turnRemoteDebugOff();
           }
           catch(Exception e)
           {
              String errMsg = ("CommLink:: processRemoteDebug: 'RemoteDebug' " + stateStr + " failed");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
           }
       }

        private void processRemoteInput()
        {
            commLink.eventEmail = EventEmail.getEventEmail();
            String resp = EventEmail.Receive(" ","");
            if (resp != null)
               processMessageResponse(resp, new Message());
        }

        /* main loop */
        public void run()
        {
            Message message;

            while (true) {
                // while remote input is polled, the queue is read without waiting
                boolean remote = DatabaseManager.RemoteAccessAllowed && DatabaseManager.RemoteAccessWanted;
                message = (Message)commLink.commQueue.getMessage(!remote);
                if (message == null) {
                    processRemoteInput();
                    goToSleep(250);
                } else {
                    if (message.mailSort == 3)
                        processInternalMessage(message);
                    else if (message.mailSort == 1)
                        processOutgoingMessage(message);
                    else if (message.mailSort == 2)
                        processIncomingMessage(message);
                    else
                        Utility.println("CommLink: Invalid Mail Sort Indicator: " + message.mailSort);
                }
            }
        }

        private void transmitMessage(Message message)
        {
            // wrap the request in an envelope and exchange it with the daemon
           String header, xmlMessage, resp, errMsg;
           boolean exchangeOk;
           Message newMessage;

           header = "<env:Header>" +
                    "<si:Reference>" + message.tag + "</si:Reference>" +
                    "<si:Direction>" + "Request" + "</si:Direction>" +
                    "<si:Action>" + message.action + "</si:Action>" + "</env:Header>";
           xmlMessage = startOfEnvelope + header;
           xmlMessage += "<env:Body>" +
                          message.request +
                         "</env:Body></env:Envelope>";

           try
           {
              if (commLink.logFileName != null)
              {// write the sent message to the log file
                int offset = xmlMessage.indexOf("<env:Body>");
                ApplicationLog.put(commLink.logFileName,"Sent: " + xmlMessage.substring(offset,xmlMessage.length()));
              }
           }
           catch(Exception e)
           {
              errMsg = ("CommLink:: transmitMessage: Error writing the " + commLink.logFileName + " file");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
           }

           resp = "";
           exchangeOk = true;

           try
           {
              resp = commLink.connectionDaemon.exchange( message.controller , xmlMessage );
           }
           catch(Exception e)
           {
              exchangeOk = false;
              errMsg = ("CommLink:: transmitMessage: exchange failed");
              ErrorLog.put(e, errMsg);
              Utility.println(errMsg);
              JOptionPane.showMessageDialog(null,"Error was reported from the transport layer:\n\n" + e.getMessage(), "Exchange Error", JOptionPane.ERROR_MESSAGE);
           }

           if( !exchangeOk )
           {
              // return the request to the communication manager with an error
              newMessage = (Message)sentList.remove(0);
              newMessage.status = 1;
              commLink.commManagerMailbox.putMessage( newMessage );
           }
           else
           {
              newMessage = (Message)sentList.remove(0);
              commLink.transmittedByteCount += xmlMessage.length();
              commLink.receivedByteCount += resp.length();
              processMessageResponse(resp, newMessage);
           }
                                                        
        }

        private boolean validateConnection()
        {
            /*
			 * verifies that controllers exist on the opened link
			 */
            String noControllers = "CommLink: no controllers found on the opened link";
            String errMsg;

            try
            {
               commLink.newControllerCount = commLink.connectionDaemon.getHandleCount();
            }
            catch(Exception e)
            {
               commLink.newControllerCount = 0;
               errMsg = ("CommLink:: validateConnection: getHandleCount failed");
               ErrorLog.put(e, errMsg);
               Utility.println(errMsg);
            }

            if (commLink.newControllerCount == 0)
            {
                ApplicationLog.put(noControllers);
                Utility.println(noControllers);
                return false;
            }
            else
                return true;
        }
    }
}
