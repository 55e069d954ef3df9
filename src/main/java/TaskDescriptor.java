/*******************************************************************************
*
* One background task, from a TaskInfo reply. Priority is "1" to "10", or
* "N/A" for a task that cannot be prioritized; progress is a percentage.
*******************************************************************************/

public class TaskDescriptor implements Cloneable
{
    /**
     * Each field keeps "N/A" when the reply lacks its element; updateCount starts empty instead.
     */
    public String task = "N/A";
    public String taskType = "N/A";
    public String raidGroup = "N/A";
    public String member = "N/A";
    public String status = "N/A";
    public String progress = "N/A";
    public String priority = "N/A";
    public String updateCount = "";

    public TaskDescriptor ( String xml )
    {
        XmlData xmlData = new XmlData ( xml );
        // Reads only the top level of the reply. Each known element sets its field to its raw
        // text, any other element is skipped, and a repeated element overwrites the earlier value.
        while ( xmlData.getNextElement() )
        {
            String value = xmlData.elementValue;
            if ( xmlData.element.equals("Task") ) task = value;
            else if ( xmlData.element.equals("TaskType") ) taskType = value;
            else if ( xmlData.element.equals("RaidGroup") ) raidGroup = value;
            else if ( xmlData.element.equals("Member") ) member = value;
            else if ( xmlData.element.equals("Status") ) status = value;
            else if ( xmlData.element.equals("Progress") ) progress = value;
            else if ( xmlData.element.equals("Priority") ) priority = value;
            else if ( xmlData.element.equals("UpdateCount") ) updateCount = value;
        }
    }

    /**
     * Shallow copy. The fields are all Strings, which are immutable, so changing the copy's fields
     * leaves the original as it was. The class implements Cloneable, so super.clone() does not
     * throw here.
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
