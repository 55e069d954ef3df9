import java.util.LinkedList;

/**
 * A first-in first-out mailbox of Message objects shared between threads.
 */
public class MessageQueue
{
    private LinkedList queue = new LinkedList();


    public synchronized void putMessage(Message message)
    {
        queue.add(message);
        // Wakes every waiting reader, but only one of them takes this message.
        notifyAll();
    }


    /**
     * Returns the oldest message. With wait set, blocks until one arrives; otherwise returns null
     * when the queue is empty.
     */
    public synchronized Object getMessage(boolean wait)
    {
        // This is a loop, so a reader woken after another has emptied the queue waits again.
        while (wait && queue.isEmpty())
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // An interrupt returns null, the same as an empty queue, and the thread's
                // interrupt status is left cleared.
                return null;
            }
        }
        if (queue.isEmpty())
            return null;
        return queue.removeFirst();
    }
}
