import java.util.ArrayList;

/**
 * An ordered list of values, each stored with a key. Values are read back by position.
 */
public class ListTable
{
    private ArrayList keys = new ArrayList();
    private ArrayList values = new ArrayList();


    public ListTable()
    {
    }


    /**
     * Inserts the value and its key at index; index equal to size() appends.
     */
    public void put(int index, String key, Object value)
    {
        keys.add(index, key);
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
        keys.clear();
        values.clear();
    }
}
