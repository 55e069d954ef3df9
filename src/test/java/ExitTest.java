/*
 * Runs ChildProgram in a JVM of its own for each way the program ends, and checks that each child
 * exits with 0. Each child gets this JVM's class path and preferences root. An IoctlServer in this
 * JVM, kept in TestProgram.server, records what the children send. The test counts the goodbye
 * messages in that record.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The jobs that end the process, each run in a JVM of its own. */
class ExitTest
   {
   private static int run(String mode) throws Exception
      {
      // The child's output is discarded rather than read, so it cannot stall on a full pipe.
      Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
         "-cp", System.getProperty("java.class.path"),
         "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "ChildProgram", mode)
         .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // The 60-second limit makes a child that never ends fail the test rather than hang it.
      assertTrue(child.waitFor(60, TimeUnit.SECONDS), mode + " ended");
      return child.exitValue();
      }

   private static int goodbyes()
      {
      // Counts every "goodbye" received since the server started, so the count keeps growing over
      // both runs.
      return Collections.frequency(TestProgram.server.received, "goodbye");
      }

   @Test
   void exitAndClosingTheWindowSayGoodbyeToTheDaemonAndEnd() throws Exception
      {
      TestProgram.server = new IoctlServer(4242, 30);
      TestProgram.server.start();
      try
         {
         assertEquals(0, run("exit"));
         // One goodbye ends the probe connection, the other the working one.
         assertEquals(2, goodbyes());
         assertEquals(0, run("close"));
         // Each run adds two goodbyes, so after the exit run and the close run the total is 4.
         assertEquals(4, goodbyes());
         }
      finally
         {
         TestProgram.server.stop();
         }
      }

   @Test
   void withoutADaemonTheNoControllerBoxShowsAndTheProgramEnds() throws Exception
      {
      // No server is started here, and the child must still end with exit code 0.
      assertEquals(0, run("no-daemon"));
      }
   }
