/**
 * One unit of mail between the GUI, CommManager and the link thread. mailSort tells the link
 * thread what to do with it: 1 = outgoing request, 2 = incoming reply, 3 = internal command.
 */
public class Message
{
    public int mailSort;
    public String request;                      // request XML, or the internal command name
    public String response;                     // the Body contents of the reply
    public String action;                       // "Get" or "Execute"
    public String payload;                      // raw reply text, or a command argument
    public String tag;                          // envelope reference number
    public int controller;
    public int status;                          // 0 = good, nonzero = failed
    public int responseStatus;                  // result of an internal command
    public int argument0;
    public int argument1;
    public int ticker;                          // timer ticks spent waiting for the reply
    public boolean mainPageWait;
    public boolean callBackValid;
    public MessageQueue callBackMailBox;
    public AbstractMessageHandler messageHandler;


    /**
     * All fields start at their defaults, and mailSort 0 matches none of the three kinds.
     */
    public Message()
    {
    }


    /**
     * The other fields keep their defaults: status 0 reads as good, and callBackValid is false
     * until it is set.
     */
    public Message(int mailSort, String request)
    {
        this.mailSort = mailSort;
        this.request = request;
    }
}
