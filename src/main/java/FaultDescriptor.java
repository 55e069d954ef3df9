/*******************************************************************************
*
* The contents of a Fault reply: Code, Subcode and Reason.
*******************************************************************************/

public class FaultDescriptor
{
    /**
     * Each field stays an empty string when its element is missing from the reply.
     */
    public String code = "";
    public String subcode = "";
    public String reason = "";

    public FaultDescriptor ( String xml )
    {
        XmlData xmlData = new XmlData ( xml );
        // Elements other than Code, Subcode and Reason are skipped; if one of them repeats, its
        // last value wins.
        while ( xmlData.getNextElement() )
        {
            if ( xmlData.element.equals("Code") )
            {
                code = xmlData.elementValue;
            }
            else if ( xmlData.element.equals("Subcode") )
            {
                subcode = xmlData.elementValue;
            }
            else if ( xmlData.element.equals("Reason") )
            {
                reason = xmlData.elementValue;
            }
        }
    }
}
