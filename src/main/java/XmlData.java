/**
 * Steps through the elements of an XML text one level at a time. After each successful
 * getNextElement(), element holds the tag name without its namespace prefix and elementValue the
 * raw text between the opening and the closing tag. nest() steps into the current element.
 * Attributes are skipped; no entities are decoded. The daemon's replies hold no declarations,
 * comments, self-closing tags or elements nested in one of the same name.
 */
public class XmlData
{
    public String element;
    public String elementValue;
    public String elementStream;            // the text being stepped through
    private int position;                   // where the next search starts in elementStream


    public XmlData(String xml)
    {
        elementStream = xml;
        position = 0;
    }


    /**
     * Moves to the next element at the current level. Returns false at the end of the text, at a
     * closing tag of the enclosing level, or when the element is not closed.
     */
    public boolean getNextElement()
    {
        if (elementStream == null)
            return false;
        int start = elementStream.indexOf('<', position);
        // A '<' as the last character, or a closing tag, ends the current level.
        if (start == -1 || start + 1 >= elementStream.length() || elementStream.charAt(start + 1) == '/')
            return false;
        int end = elementStream.indexOf('>', start);
        if (end == -1)
            return false;

        String name = tagName(start + 1);
        int colon = name.indexOf(':');
        element = (colon == -1) ? name : name.substring(colon + 1);
        // The closing tag is matched with its prefix kept, so <ns:Task> closes at the first
        // </ns:Task>.
        int close = elementStream.indexOf("</" + name + ">", end);
        if (close == -1)
            return false;
        elementValue = elementStream.substring(end + 1, close);
        // The 3 counts "</" and ">". For name "Task" with close at 10, the next search starts at
        // 17.
        position = close + name.length() + 3;
        return true;
    }


    /**
     * Makes the current element's contents the text being stepped through, starting at its
     * first child.
     */
    public void nest()
    {
        // The outer text is dropped, so stepping cannot return to the enclosing level.
        elementStream = elementValue;
        position = 0;
    }


    /**
     * Returns the tag name that starts at index, ending at white space or '>'.
     */
    private String tagName(int index)
    {
        int end = index;
        // Without white space or '>', the name runs to the end of the text.
        while (end < elementStream.length())
        {
            char c = elementStream.charAt(end);
            if (c == '>' || Character.isWhitespace(c))
                break;
            end++;
        }
        return elementStream.substring(index, end);
    }
}
