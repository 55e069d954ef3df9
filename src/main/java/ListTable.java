import java.util.ArrayList;

/**
 * An ordered list of values, read back by position. The key given with each value is not kept.
 */
public class ListTable
{
    private ArrayList values = new ArrayList();


    public ListTable()
    {
    }


    /**
     * Inserts the value at index; index equal to size() appends.
     */
    public void put(int index, String key, Object value)
    {
        // index must be from 0 to size(), or IndexOutOfBoundsException is thrown. The key is
        // ignored.
        values.add(index, value);
    }


    public Object get(int index)
    {
        return values.get(index);
    }


    public int size()
    {
        return values.size();
    }


    public void clear()
    {
        values.clear();
    }
}
