/**
 * Receives the reply to a request. CommManager calls the dispatch methods on its message thread;
 * a message that could not be sent is handed to the error handler on the sender's thread.
 */
public abstract class AbstractMessageHandler
{
    /**
     * Runs on CommManager's message thread. Swing work must go through SwingUtilities.invokeLater.
     */
    public abstract void handleMessage(Message message);


    /**
     * Called when the request failed. Does nothing unless overridden.
     */
    public void handleError(Message message)
    {
    }


    public void dispatchMessageHandler(Message message)
    {
        handleMessage(message);
    }


    /**
     * Only forwards the message. Behaviour is changed by overriding handleError.
     */
    public void dispatchErrorHandler(Message message)
    {
        handleError(message);
    }
}
