/**
 * One sort key of a table: the field index and its direction (1 ascending, 0 descending).
 */
public class SortDescriptor
{
    public int field;
    public int direction;
    public boolean isAscending;


    public SortDescriptor(int field, int direction)
    {
        this.field = field;
        this.direction = direction;
        // Any direction other than 1 is treated as descending.
        isAscending = (direction == 1);
    }


    public SortDescriptor(SortDescriptor other)
    {
        this(other.field, other.direction);
    }
}
