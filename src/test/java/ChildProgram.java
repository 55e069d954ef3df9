import java.awt.event.WindowEvent;

/**
 * Runs the program in a JVM of its own for the jobs that end the process: "exit" chooses
 * File > Exit, "close" closes the main window, "no-daemon" answers the box shown when no daemon is
 * found. Exits with 3 if the program did not end the process itself.
 */
public class ChildProgram
   {
   public static void main(String[] args) throws Exception
      {
      // The program runs on its own thread so that this thread can drive its windows.
      new Thread(() -> StorageManagementUtility.main(new String[] {"-min"})).start();
      if (args[0].equals("no-daemon"))
         TestProgram.press(TestProgram.dialog("Example Storage Corp Controllers NOT Present"), "OK");
      else
         {
         StorageManagementUtility program = TestProgram.mainWindow();
         if (args[0].equals("exit")) TestProgram.choose("File", "Exit");
         else TestProgram.edt(() -> { program.dispatchEvent(new WindowEvent(program, WindowEvent.WINDOW_CLOSING)); return null; });
         }
      // Gives the program 20 seconds to end the process. Reaching exit(3) means it did not.
      Thread.sleep(20000);
      System.exit(3);
      }
   }
