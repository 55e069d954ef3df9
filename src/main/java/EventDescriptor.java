/*******************************************************************************
*
* One entry of the event log, from an EventInfo reply, the log file or the
* application itself. The source is filled in by the event database.
*******************************************************************************/

public class EventDescriptor implements Cloneable
{
    /**
     * All six fields start as empty strings, so an element missing from the reply leaves a blank
     * value rather than null.
     */
    public String EventDate = "";
    public String EventTime = "";
    public String EventSource = "";
    public String EventType = "";
    public String EventLevel = "";
    public String EventMessage = "";

    /**
     * Leaves every field empty.
     */
    public EventDescriptor ()
    {
    }

    public EventDescriptor ( String xml )
    {
        XmlData xmlData = new XmlData ( xml );
        while ( xmlData.getNextElement() )
        {
            String value = xmlData.elementValue;
            // Element names match case-sensitively; unknown elements are skipped, and a repeated
            // element keeps its last value.
            if ( xmlData.element.equals("EventDate") ) EventDate = value;
            else if ( xmlData.element.equals("EventTime") ) EventTime = value;
            else if ( xmlData.element.equals("EventSource") ) EventSource = value;
            else if ( xmlData.element.equals("EventType") ) EventType = value;
            else if ( xmlData.element.equals("EventLevel") ) EventLevel = value;
            else if ( xmlData.element.equals("EventMessage") ) EventMessage = value;
        }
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
            // Cannot be reached while the class implements Cloneable; the catch exists only
            // because the exception is checked.
            return null;
        }
    }
}
