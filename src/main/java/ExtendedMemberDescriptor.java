/*******************************************************************************
*
* One member of a RAID group, from a RaidGroupMember element of a
* RaidGroupInfo reply, together with the number of its group. The device
* values are "N/A" while the member is Missing.
*******************************************************************************/

public class ExtendedMemberDescriptor implements Cloneable
{
    /**
     * A field's index in this array is the number that getFieldValue, compare and
     * SortDescriptor.field use for it; maxFieldText has one entry per name, in the same order.
     */
    public static final String[] fieldNames =
        {"Device", "RAID Group", "Member", "Status", "Capacity", "Starting LBN", "Path ID", "Target ID"};
    public static final String[] maxFieldText =
        {"Device", "RAID Group", "Member", "Rebuilding", "9999.9 GB", "Starting LBN", "Path ID", "Target ID"};

    /**
     * Has no default, because it comes from the constructor argument and not from the XML.
     */
    public String raidGroup;
    public String member = "N/A";
    public String status = "N/A";
    public String device = "N/A";
    public String pathId = "N/A";
    public String targetId = "N/A";
    public String startingPlbn = "N/A";
    public String capacity = "N/A";
    /**
     * capacity holds the text shown in the table; the Capacity column sorts by this block count
     * instead.
     */
    public String capacityInBlocks = "N/A";

    public ExtendedMemberDescriptor ( String raidGroup, String xml )
    {
        this.raidGroup = raidGroup;
        XmlData xmlData = new XmlData ( xml );
        while ( xmlData.getNextElement() )
        {
            String value = xmlData.elementValue;
            if ( xmlData.element.equals("Member") ) member = value;
            else if ( xmlData.element.equals("Status") ) status = value;
            else if ( xmlData.element.equals("Device") ) device = value;
            else if ( xmlData.element.equals("PathId") ) pathId = value;
            else if ( xmlData.element.equals("TargetId") ) targetId = value;
            else if ( xmlData.element.equals("StartingPlbn") ) startingPlbn = value;
            else if ( xmlData.element.equals("Capacity") ) capacity = value;
            else if ( xmlData.element.equals("CapacityInBlocks") ) capacityInBlocks = value;
        }
    }

    /**
     * Returns 1 or more when this member sorts before the other in the descriptor's direction.
     */
    public int compare ( ExtendedMemberDescriptor other, SortDescriptor sortDescriptor )
    {
        // A null descriptor counts as a tie, so the next descriptor decides; ExtendedMemberTable
        // leaves a slot null when a sort field name matches no field.
        if ( sortDescriptor == null ) return 0;
        int field = sortDescriptor.field;
        // Status is the only field compared as text, in plain String order.
        if ( field == 3 ) return SegmentDescriptor.order(status.compareTo(other.status), sortDescriptor);
        if ( field == 4 ) return SegmentDescriptor.order(Long.compare(SegmentDescriptor.number(capacityInBlocks, 10),
            SegmentDescriptor.number(other.capacityInBlocks, 10)), sortDescriptor);
        // Starting LBN is parsed in radix 16, every other field that reaches here in radix 10.
        int radix = ( field == 5 ) ? 16 : 10;
        // Device, RAID Group, Member, Path ID and Target ID reach this line and are compared as
        // numbers, not as text.
        return SegmentDescriptor.order(Long.compare(SegmentDescriptor.number(getFieldValue(field), radix),
            SegmentDescriptor.number(other.getFieldValue(field), radix)), sortDescriptor);
    }

    public String getFieldValue ( int field )
    {
        switch ( field )
        {
            case 0: return device;
            case 1: return raidGroup;
            case 2: return member;
            case 3: return status;
            case 4: return capacity;
            case 5: return startingPlbn;
            case 6: return pathId;
            case 7: return targetId;
        }
        // Any field number outside 0 to 7 yields an empty string.
        return "";
    }

    public Object clone ()
    {
        try
        {
            // A shallow copy is enough because every field is an immutable String.
            return super.clone();
        }
        catch ( CloneNotSupportedException exception )
        {
            return null;
        }
    }
}
