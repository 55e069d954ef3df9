/*******************************************************************************
*
* One segment of a device, from a Segment element of a DeviceInfo reply. All
* values are kept as the text the controller sent; StartingPlbn is hex.
*******************************************************************************/

public class SegmentDescriptor implements Cloneable
{
    /**
     * The array index is the field number used by getFieldValue and compare.
     */
    public static final String[] fieldNames =
        {"Device", "Path ID", "Target ID", "Status", "RAID Group", "Capacity", "Starting LBN"};
    public static final String[] maxFieldText =
        {"Device", "Path ID", "Target ID", "Dedicated Spare", "RAID Group", "9999.9 GB", "Starting LBN"};

    /**
     * "N/A" stays when the reply lacks an element, and number() reads it as -1.
     */
    public String device = "N/A";
    public String pathId = "N/A";
    public String targetId = "N/A";
    public String status = "N/A";
    public String raidGroup = "N/A";
    public String startingPlbn = "N/A";
    public String capacity = "N/A";
    public String capacityInBlocks = "N/A";

    public SegmentDescriptor ( String xml )
    {
        XmlData xmlData = new XmlData ( xml );
        // Unknown elements are ignored. A repeated element keeps its last value.
        while ( xmlData.getNextElement() )
        {
            String value = xmlData.elementValue;
            if ( xmlData.element.equals("Device") ) device = value;
            else if ( xmlData.element.equals("PathId") ) pathId = value;
            else if ( xmlData.element.equals("TargetId") ) targetId = value;
            else if ( xmlData.element.equals("Status") ) status = value;
            else if ( xmlData.element.equals("RaidGroup") ) raidGroup = value;
            else if ( xmlData.element.equals("StartingPlbn") ) startingPlbn = value;
            else if ( xmlData.element.equals("Capacity") ) capacity = value;
            else if ( xmlData.element.equals("CapacityInBlocks") ) capacityInBlocks = value;
        }
    }

    /**
     * The same segment: same device and the same starting block.
     */
    public boolean same ( SegmentDescriptor other )
    {
        // Starting blocks compare as hex numbers, so "00FF" and "FF" are the same segment.
        return device.equals(other.device) && number(startingPlbn, 16) == number(other.startingPlbn, 16);
    }

    /**
     * Returns 1 or more when this segment sorts before the other in the descriptor's direction.
     */
    public int compare ( SegmentDescriptor other, SortDescriptor sortDescriptor )
    {
        if ( sortDescriptor == null ) return 0;
        int field = sortDescriptor.field;
        // Status sorts as text. Capacity sorts by block count rather than the displayed text, and
        // the starting block as hex. All other fields are read as decimal.
        if ( field == 3 ) return order(status.compareTo(other.status), sortDescriptor);
        if ( field == 5 ) return order(Long.compare(number(capacityInBlocks, 10), number(other.capacityInBlocks, 10)), sortDescriptor);
        if ( field == 6 ) return order(Long.compare(number(startingPlbn, 16), number(other.startingPlbn, 16)), sortDescriptor);
        return order(Long.compare(number(getFieldValue(field), 10), number(other.getFieldValue(field), 10)), sortDescriptor);
    }

    public String getFieldValue ( int field )
    {
        switch ( field )
        {
            case 0: return device;
            case 1: return pathId;
            case 2: return targetId;
            case 3: return status;
            case 4: return raidGroup;
            case 5: return capacity;
            case 6: return startingPlbn;
        }
        return "";
    }

    /**
     * Reads a numeric field; "N/A" sorts before every number.
     */
    static long number ( String text, int radix )
    {
        return text.equals("N/A") ? -1 : Long.parseLong(text, radix);
    }

    /**
     * Turns a natural order (negative when the first value is smaller) into the table rule:
     * 1 when the first item sorts before the second in the requested direction.
     */
    static int order ( int natural, SortDescriptor sortDescriptor )
    {
        if ( natural == 0 ) return 0;
        // For example, natural -3 gives 1 when ascending and -1 when descending.
        return ( ( natural < 0 ) == sortDescriptor.isAscending ) ? 1 : -1;
    }

    public Object clone ()
    {
        try
        {
            // A shallow copy suffices because every field is an immutable String.
            return super.clone();
        }
        catch ( CloneNotSupportedException exception )
        {
            return null;
        }
    }
}
