/**
 * The link the database is attached to: local or remote, the host address and the controller.
 */
public class Nexus implements Cloneable
{
    /**
     * A plain value holder with a getter and setter for each field and a shallow clone. Every
     * field is a primitive or an immutable String, so a clone shares no changeable state with its
     * source.
     */
    private boolean local;
    private String ipAddress;
    private int controller;


    public Nexus()
    {
    }


    public int getController()
    {
        return controller;
    }


    public String getIpAddress()
    {
        return ipAddress;
    }


    public boolean getLocal()
    {
        return local;
    }


    public void setController(int controller)
    {
        this.controller = controller;
    }


    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }


    public void setLocal(boolean local)
    {
        this.local = local;
    }


    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Not reached, since the class implements Cloneable.
            return null;
        }
    }
}
