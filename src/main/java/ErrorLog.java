/*
 * Appends a report for an exception to Errors.txt in the working directory and overwrites
 * LastError.txt with the same report. put builds a header holding the host name, OS and Java
 * runtime properties, a timestamp and the caller's message. recordError writes that header, then
 * the exception message and stack trace, then closes the stream. Because put is static and
 * synchronized, concurrent reports do not interleave. When logging itself fails, "double
 * exception" is printed and nothing is thrown.
 */
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.GregorianCalendar;

public class ErrorLog implements GlobalConstants
{
   public static synchronized void put(Exception exception, String callerMessage)
   {
      String details;
      String system;

      try
      {
         // If the host name cannot be looked up, the report shows "Unknown".
         system = InetAddress.getLocalHost().getHostName();
      }
      catch (Exception e)
      {
         system = "Unknown";
      }
      try
      {
         GregorianCalendar calendar = new GregorianCalendar();
         Date timeStamp = calendar.getTime();
         details =
         "Application Exception\n" +
         "App:  smu.jar version X.0.0\n" +
         "Sys:  " + system + "\n" +
         "OS:   " + System.getProperty("os.name") + " version " + System.getProperty("os.version") + "\n" +
         "Java: JRE version " + System.getProperty("java.version") + " from " + System.getProperty("java.vendor") + "\n" +
         "Time: " + timeStamp.toString() + "\n\n" +
         callerMessage + "\n";
         FileOutputStream totalErrorStream = new FileOutputStream(System.getProperty("user.dir") + System.getProperty("file.separator") + "Errors.txt", true);
         // Only the cumulative file gets the separator border between entries. It is written and
         // closed before the other file is opened, so a failure there cannot leave it open.
         recordError(totalErrorStream, exception, details, true);
         // This stream is opened without append, so the file holds only the latest report.
         FileOutputStream lastErrorStream = new FileOutputStream(System.getProperty("user.dir") + System.getProperty("file.separator") + "LastError.txt");
         recordError(lastErrorStream, exception, details, false);
      }
      catch (Exception e)
      {
         Utility.println("double exception");
      }
   }
   private static void recordError(FileOutputStream outputStream, Exception exception, String details, boolean border)
   {
      String borderString = "\n--------------------------------------------------------------------------------\n\n";
      try
      {
         outputStream.write(details.getBytes());
         if (exception.getMessage() != null)
         {
            outputStream.write(exception.getMessage().getBytes());
         }
         // The stack trace goes through a PrintStream wrapped around the same stream, after the
         // message text and before the border.
         exception.printStackTrace(new PrintStream(outputStream));
         if (border)
         {
            outputStream.write(borderString.getBytes());
         }
         outputStream.close();
      }
      catch (Exception e)
      {
         Utility.println("double exception");
      }
   }
}
