/**
 * A database update listener. run(), called on the Swing thread, hands over to processChange().
 */
public abstract class AbstractListener implements Runnable
{
    public void run()
    {
        processChange();
    }


    /**
     * Runs on the event dispatch thread, so it may update Swing components directly.
     */
    public abstract void processChange();
}
