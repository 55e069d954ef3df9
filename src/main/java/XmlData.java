/**
 * Steps through the elements of an XML text one level at a time. After each successful
 * getNextElement(), element holds the tag name without its namespace prefix and elementValue the
 * raw text between the opening and the closing tag. nest() steps into the current element.
 * Attributes, processing instructions, comments and declarations are skipped; no entities are
 * decoded.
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
        while (true)
        {
            int start = elementStream.indexOf('<', position);
            if (start == -1 || start + 1 >= elementStream.length())
                return false;
            char next = elementStream.charAt(start + 1);
            if (next == '/')
                return false;
            int end = elementStream.indexOf('>', start);
            if (end == -1)
                return false;
            if (next == '?' || next == '!')
            {
                position = end + 1;
                continue;
            }

            String name = tagName(start + 1);
            int colon = name.indexOf(':');
            element = (colon == -1) ? name : name.substring(colon + 1);
            if (elementStream.charAt(end - 1) == '/')
            {
                elementValue = "";
                position = end + 1;
                return true;
            }

            // Find the matching closing tag, counting any element of the same name inside
            int depth = 1;
            int search = end + 1;
            while (true)
            {
                int tag = elementStream.indexOf('<', search);
                if (tag == -1)
                    return false;
                int tagEnd = elementStream.indexOf('>', tag);
                if (tagEnd == -1)
                    return false;
                if (elementStream.charAt(tag + 1) == '/')
                {
                    if (tagName(tag + 2).equals(name) && --depth == 0)
                    {
                        elementValue = elementStream.substring(end + 1, tag);
                        position = tagEnd + 1;
                        return true;
                    }
                }
                else if (tagName(tag + 1).equals(name) && elementStream.charAt(tagEnd - 1) != '/')
                    depth++;
                search = tagEnd + 1;
            }
        }
    }


    /**
     * Makes the current element's contents the text being stepped through, starting at its
     * first child.
     */
    public void nest()
    {
        elementStream = elementValue;
        position = 0;
    }


    /**
     * Returns the tag name that starts at index, ending at white space, '/' or '>'.
     */
    private String tagName(int index)
    {
        int end = index;
        while (end < elementStream.length())
        {
            char c = elementStream.charAt(end);
            if (c == '>' || c == '/' || Character.isWhitespace(c))
                break;
            end++;
        }
        return elementStream.substring(index, end);
    }
}
