/**
 * Told by CommManager when the link comes up or goes down. Each call gets its own copy of the
 * event.
 */
public abstract class CommLinkChangeListener
{
    /**
     * The event may be kept or changed freely, because no other listener holds it.
     */
    public abstract void linkUp(CommLinkChangeEvent event);


    public abstract void linkDown(CommLinkChangeEvent event);
}
