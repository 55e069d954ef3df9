/*
 * Reads a text file into a static character buffer and pulls out values written between <OEM:tag>
 * and </OEM:tag> markers. The constructor loads the buffer, and each public getter calls getData
 * with its own tag. Because the buffer is static, every instance reads whatever file was loaded
 * most recently.
 */
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class OEMData
{
                                    // OEM data strings
    private static char oemDataBuffer[] = new char[10000];


    public OEMData(String dataFilePath) throws IOException
    {
        FileReader fileReader;
        String errorString;

            // Open the OEM data file
        try
        {
            fileReader = new FileReader(dataFilePath);
            // Zero-filling first keeps characters left over from an earlier, longer file out of
            // this file's data.
            Arrays.fill(oemDataBuffer, '\0');
            fileReader.read(oemDataBuffer);
            fileReader.close();
        }
        catch (Exception e)
        {
            errorString = "OEMData: OEMData(): " + dataFilePath + " not found";
            ErrorLog.put(e, errorString);
            Utility.println(errorString);
            // Any failure to open or read the file is rethrown as FileNotFoundException.
            throw new FileNotFoundException();
        }
    }


    public String getApplicationName()
    {
        return getData("ApplicationName");
    }


    public String getCompanyName()
    {
        return getData("CompanyName");
    }


    /**
     * Returns null when either tag is missing or the text between them is empty. For
     * "<OEM:X>ab</OEM:X>", start is 0, the tag is 7 characters long, end is 9, and the result is
     * "ab".
     */
    private String getData(String tag)
    {
        String OEMString;
        String dataString;
        String endTag;
        String startTag;
        int end, start;

            // Construct the starting and ending tags
        OEMString = new String(oemDataBuffer);
        startTag = "<OEM:" + tag + ">";
        endTag = "</OEM:" + tag + ">";

            // Look for the data
        start = OEMString.indexOf(startTag, 0);
        if (start == -1)
            return null;
        // The search begins at start, so a closing tag that comes before the opening tag is not
        // matched.
        end = OEMString.indexOf(endTag, start);
        if (end == -1)
            return null;

            // If there's nothing in between, return null
        if (start + startTag.length() == end)
            return null;

            // Return the data
        dataString = OEMString.substring(start + startTag.length(), end);
        return dataString;
    }


    public String getLegacySupportMessage()
    {
        return getData("LegacySupportMessage");
    }


    public String getNoControllerMessage()
    {
        return getData("NoControllerMessage");
    }


    public String getProjectName()
    {
        return getData("ProjectName");
    }
}
