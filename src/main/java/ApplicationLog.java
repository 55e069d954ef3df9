import java.io.FileWriter;

/**
 * Appends lines of text to log files in the working directory. Messages without a file name go
 * to ApplicationLog.txt.
 */
public class ApplicationLog
{
    private static final String defaultFileName = "ApplicationLog.txt";


    /**
     * Empties the file, creating it if it does not exist.
     */
    public static synchronized void flush(String fileName)
    {
        try
        {
            // Opening without append cuts the file to zero length. Closing at once leaves it
            // empty.
            new FileWriter(fileName).close();
        }
        catch (Exception e)
        {
            Utility.println("ApplicationLog: cannot flush " + fileName);
        }
    }


    public static void put(String message)
    {
        put(defaultFileName, message);
    }


    /**
     * Shares the class lock with flush, so lines from different threads never interleave and never
     * race a flush.
     */
    public static synchronized void put(String fileName, String message)
    {
        try
        {
            // Opened in append mode and closed for each line, so no handle stays open between
            // calls.
            FileWriter writer = new FileWriter(fileName, true);
            writer.write(message + System.getProperty("line.separator"));
            writer.close();
        }
        catch (Exception e)
        {
            Utility.println("ApplicationLog: cannot write " + fileName);
        }
    }
}
