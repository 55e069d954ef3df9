/**
 * Describes the link a change refers to: whether it is local, the host address and the
 * controller.
 */
public class CommLinkChangeEvent implements Cloneable
{
    public boolean local;
    public String ipAddress;
    public int controller;


    /**
     * The empty event has an empty address, so it matches no real link.
     */
    public CommLinkChangeEvent()
    {
        ipAddress = "";
    }


    /**
     * Strings cannot change, so sharing the address needs no copy.
     */
    public void copyTo(CommLinkChangeEvent target)
    {
        target.local = local;
        target.ipAddress = ipAddress;
        target.controller = controller;
    }


    /**
     * True when both events describe the same link.
     */
    public boolean same(CommLinkChangeEvent other)
    {
        // This event's ipAddress must not be null. A null in other only gives false.
        return (local == other.local) && ipAddress.equals(other.ipAddress) &&
               (controller == other.controller);
    }


    public Object clone()
    {
        try
        {
            // A shallow copy is enough because every field is a primitive or a String.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, since the class implements Cloneable.
            return null;
        }
    }
}
