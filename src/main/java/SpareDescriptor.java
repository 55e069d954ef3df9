/*******************************************************************************
*
* One spare segment as listed by the spare table: its device, spare type,
* RAID group (Dedicated spares only), starting block (hex) and capacity text.
*******************************************************************************/

public class SpareDescriptor
{
    public static final String[] fieldNames =
        {"Device", "Type", "RAID Group", "Starting LBN", "Capacity"};
    public static final String[] maxFieldText =
        {"Device", "Dedicated Spare", "RAID Group", "Starting LBN", "9999.9 GB"};

    public String device;
    public String type;
    public String raidGroup;
    public String startingPlbn;
    public String capacity;

    public SpareDescriptor ()
    {
    }

    /**
     * Returns 1 or more when this spare sorts before the other in the descriptor's direction.
     */
    public int compare ( SpareDescriptor other, SortDescriptor sortDescriptor )
    {
        if ( sortDescriptor == null ) return 0;
        switch ( sortDescriptor.field )
        {
            // Type sorts as text, and the starting block as hex.
            case 1: return SegmentDescriptor.order(type.compareTo(other.type), sortDescriptor);
            case 3: return SegmentDescriptor.order(Long.compare(SegmentDescriptor.number(startingPlbn, 16),
                SegmentDescriptor.number(other.startingPlbn, 16)), sortDescriptor);
            // For example, "20.0 GB" is 20480 MB and so sorts after "512.0 MB". Device and RAID
            // Group fall through to decimal, with "N/A" first.
            case 4: return SegmentDescriptor.order(Double.compare(megabytes(capacity), megabytes(other.capacity)), sortDescriptor);
        }
        return SegmentDescriptor.order(Long.compare(SegmentDescriptor.number(getFieldValue(sortDescriptor.field), 10),
            SegmentDescriptor.number(other.getFieldValue(sortDescriptor.field), 10)), sortDescriptor);
    }

    /**
     * Capacity text such as "20.0 GB" or "512.0 MB" as a number of MB.
     */
    private static double megabytes ( String capacity )
    {
        // Without a blank the whole text is the number. Only a GB suffix is scaled, and anything
        // else is taken as MB.
        int blank = capacity.indexOf(' ');
        double value = Double.parseDouble(( blank == -1 ) ? capacity : capacity.substring(0, blank));
        return capacity.endsWith("GB") ? value * 1024 : value;
    }

    public String getFieldValue ( int field )
    {
        switch ( field )
        {
            case 0: return device;
            case 1: return type;
            case 2: return raidGroup;
            case 3: return startingPlbn;
            case 4: return capacity;
        }
        return "";
    }
}
