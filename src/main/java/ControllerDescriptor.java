/*******************************************************************************
*
* The configuration limits of one controller, from a ControllerInfo reply.
*******************************************************************************/

public class ControllerDescriptor implements Cloneable
{
    /**
     * The controller number; the XML constructor overwrites it when the reply carries a Controller
     * element.
     */
    public int controller;
    /**
     * Stays Unknown when the reply has no ChipType element.
     */
    public String chipType = "Unknown";
    public int pathIdCount;
    public int targetIdCount;
    public int maxRaidGroups;
    public int maxContRaidGrpsPerDev;
    public int maxMemberCount;
    public int maxMembersPerDevice;
    public int maxMultiMemRaidGrps;

    /**
     * Placeholder used until the controller's ControllerInfo reply arrives; every count is 0.
     */
    public ControllerDescriptor ( int controller )
    {
        this.controller = controller;
    }

    public ControllerDescriptor ( int controller, String xml )
    {
        this(controller);
        XmlData xmlData = new XmlData ( xml );
        // Each element is matched by name. An unknown name is skipped, and a missing one leaves
        // its default of 0. The numeric elements go through Integer.parseInt, so a non-numeric
        // value throws NumberFormatException out of the constructor.
        while ( xmlData.getNextElement() )
        {
            String value = xmlData.elementValue;
            if ( xmlData.element.equals("Controller") ) this.controller = Integer.parseInt(value);
            else if ( xmlData.element.equals("ChipType") ) chipType = value;
            else if ( xmlData.element.equals("MaxRaidGroups") ) maxRaidGroups = Integer.parseInt(value);
            else if ( xmlData.element.equals("PathIdCount") ) pathIdCount = Integer.parseInt(value);
            else if ( xmlData.element.equals("TargetIdCount") ) targetIdCount = Integer.parseInt(value);
            else if ( xmlData.element.equals("MaxMemberCount") ) maxMemberCount = Integer.parseInt(value);
            else if ( xmlData.element.equals("MaxMembersPerDevice") ) maxMembersPerDevice = Integer.parseInt(value);
            else if ( xmlData.element.equals("MaxMultiMemRaidGrps") ) maxMultiMemRaidGrps = Integer.parseInt(value);
            else if ( xmlData.element.equals("MaxContRaidGrpsPerDev") ) maxContRaidGrpsPerDev = Integer.parseInt(value);
        }
    }

    /**
     * A field-by-field copy that shares the chipType string, which cannot change because Java
     * strings are immutable. The catch is unreachable because the class implements Cloneable.
     */
    public Object clone ()
    {
        try
        {
            return super.clone();
        }
        catch ( CloneNotSupportedException exception )
        {
            return null;
        }
    }
}
