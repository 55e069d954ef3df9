/*
 * Builds a RAID group record either as an Unused placeholder or by parsing a RaidGroupInfo reply
 * one element at a time, so any element missing from the reply keeps its field default. compare
 * and getFieldValue use the same field numbering as fieldNames, so a sort descriptor and a table
 * column select the same field. clone copies the member list deeply.
 */
import java.util.ArrayList;

/*******************************************************************************
*
* One RAID group slot, from a RaidGroupInfo reply, with one
* ExtendedMemberDescriptor per member (Missing members included).
*******************************************************************************/

public class RaidGroupDescriptor implements Cloneable
{
    /**
     * The reduced names are the first entries of fieldNames, so a column index and a sort field
     * index mean the same field.
     */
    public static final String[] fieldNames =
        {"RAID Group", "Configuration", "Status", "Capacity", "Label"};
    public static final String[] reducedFieldNames =
        {"RAID Group", "Configuration", "Status"};
    public static final String[] reducedMaxFieldText =
        {"RAID Group", "Mirrored Striped", "Reduced"};

    public int raidGroup;
    /**
     * These defaults are what an Unused placeholder shows and what a field keeps when its element
     * is absent from the reply.
     */
    public String status = "Unused";
    public String configuration = "N/A";
    public String metadataFormat = "N/A";
    public String validateState = "N/A";
    public String label = "N/A";
    public String memberCount = "0";
    public String capacity = "N/A";
    public String updateCount = "";
    public boolean receivedUpdateCount;
    public long capacityInBlocks;
    public int chunkSizeInt = 128;
    public ArrayList memberArray = new ArrayList();

    /**
     * Placeholder for a slot whose RaidGroupInfo has not arrived yet; it reads as Unused.
     */
    public RaidGroupDescriptor ( int raidGroup )
    {
        this.raidGroup = raidGroup;
    }

    public RaidGroupDescriptor ( String xml )
    {
        XmlData xmlData = new XmlData ( xml );
        while ( xmlData.getNextElement() )
        {
            String value = xmlData.elementValue;
            // Numeric elements go through parseInt or parseLong, which throw NumberFormatException
            // on non-numeric text and end construction. A RaidGroupMember element that comes
            // before RaidGroup is tagged with group 0.
            if ( xmlData.element.equals("RaidGroup") ) raidGroup = Integer.parseInt(value);
            else if ( xmlData.element.equals("Status") ) status = value;
            else if ( xmlData.element.equals("Configuration") ) configuration = value;
            else if ( xmlData.element.equals("MetadataFormat") ) metadataFormat = value;
            else if ( xmlData.element.equals("ValidateState") ) validateState = value;
            else if ( xmlData.element.equals("Label") ) label = value;
            else if ( xmlData.element.equals("MemberCount") ) memberCount = value;
            else if ( xmlData.element.equals("Capacity") ) capacity = value;
            else if ( xmlData.element.equals("CapacityInBlocks") ) capacityInBlocks = Long.parseLong(value);
            else if ( xmlData.element.equals("ChunkSize") ) chunkSizeInt = Integer.parseInt(value);
            else if ( xmlData.element.equals("UpdateCount") ) updateCount = value;
            else if ( xmlData.element.equals("RaidGroupMember") )
                memberArray.add(new ExtendedMemberDescriptor ( Integer.toString(raidGroup), value ));
        }
    }

    /**
     * Returns 1 or more when this group sorts before the other in the descriptor's direction.
     */
    public int compare ( RaidGroupDescriptor other, SortDescriptor sortDescriptor )
    {
        // With no descriptor, every pair compares as equal.
        if ( sortDescriptor == null ) return 0;
        switch ( sortDescriptor.field )
        {
            // Group number and capacity compare as numbers: groups 2 and 10 order 2 first, where
            // comparing their text would put 10 first. Capacity uses the block count, not the
            // capacity text.
            case 0: return SegmentDescriptor.order(Integer.compare(raidGroup, other.raidGroup), sortDescriptor);
            case 3: return SegmentDescriptor.order(Long.compare(capacityInBlocks, other.capacityInBlocks), sortDescriptor);
        }
        // The remaining fields compare their text with String.compareTo, which is case-sensitive.
        // SegmentDescriptor.order then applies the sort direction.
        return SegmentDescriptor.order(getFieldValue(sortDescriptor.field).compareTo(
            other.getFieldValue(sortDescriptor.field)), sortDescriptor);
    }

    public String getFieldValue ( int field )
    {
        switch ( field )
        {
            case 0: return Integer.toString(raidGroup);
            case 1: return configuration;
            case 2: return status;
            case 3: return capacity;
            case 4: return label;
        }
        // A field number outside 0 to 4 gives an empty string, so two such values compare as
        // equal.
        return "";
    }

    /**
     * The members are copied too, so the clone shares nothing with the stored descriptor.
     */
    public Object clone ()
    {
        try
        {
            RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor) super.clone();
            // super.clone copies only the list reference, so a fresh list is needed here; without
            // it the clone and the source would share one member list.
            raidGroupDescriptor.memberArray = new ArrayList();
            for ( int index = 0 ; index < memberArray.size() ; index++ )
            {
                raidGroupDescriptor.memberArray.add(((ExtendedMemberDescriptor) memberArray.get(index)).clone());
            }
            return raidGroupDescriptor;
        }
        catch ( CloneNotSupportedException exception )
        {
            return null;
        }
    }
}
