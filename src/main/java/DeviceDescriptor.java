import java.util.ArrayList;

/*******************************************************************************
*
* One device slot, from a DeviceInfo reply, with its segments in ascending
* starting block order.
*******************************************************************************/

public class DeviceDescriptor implements Cloneable
{
    public int device;
    public int pathId;
    public int targetId;
    public String status = "Unknown";
    public String updateCount = "";
    public boolean receivedUpdateCount;
    public ArrayList segmentArray = new ArrayList();

    /**
     * Placeholder for a slot whose DeviceInfo has not arrived yet. The "Unknown" status keeps it
     * out of the device and segment lists.
     */
    public DeviceDescriptor ( int pathId, int targetId, int device )
    {
        this.pathId = pathId;
        this.targetId = targetId;
        this.device = device;
    }

    /**
     * Elements missing from the reply keep their defaults and unknown elements are ignored.
     * Segment elements are appended in the order the reply lists them. A non-numeric Device,
     * PathId or TargetId throws NumberFormatException.
     */
    public DeviceDescriptor ( String xml )
    {
        XmlData xmlData = new XmlData ( xml );
        while ( xmlData.getNextElement() )
        {
            String value = xmlData.elementValue;
            if ( xmlData.element.equals("Device") ) device = Integer.parseInt(value);
            else if ( xmlData.element.equals("PathId") ) pathId = Integer.parseInt(value);
            else if ( xmlData.element.equals("TargetId") ) targetId = Integer.parseInt(value);
            else if ( xmlData.element.equals("Status") ) status = value;
            else if ( xmlData.element.equals("UpdateCount") ) updateCount = value;
            else if ( xmlData.element.equals("Segment") ) segmentArray.add(new SegmentDescriptor ( value ));
        }
    }

    /**
     * The segments are copied too, so the clone shares nothing with the stored descriptor.
     */
    public Object clone ()
    {
        try
        {
            DeviceDescriptor deviceDescriptor = (DeviceDescriptor) super.clone();
            // A fresh list is needed because super.clone copies only the reference to the original
            // list.
            deviceDescriptor.segmentArray = new ArrayList();
            for ( int index = 0 ; index < segmentArray.size() ; index++ )
            {
                deviceDescriptor.segmentArray.add(((SegmentDescriptor) segmentArray.get(index)).clone());
            }
            return deviceDescriptor;
        }
        catch ( CloneNotSupportedException exception )
        {
            // Not reached in practice: the class implements Cloneable, so super.clone does not
            // throw.
            return null;
        }
    }
}
