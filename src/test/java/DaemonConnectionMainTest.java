/*
 * Four tests that drive SoftRAID5DaemonConnection and CommManager over loopback, against
 * IoctlServer or a bare ServerSocket. Each test stops its server in a finally block so ports 4242
 * and 4243 are free for the next test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The daemon connection and the link over it, against the daemon on this machine. */
class DaemonConnectionMainTest
   {
   @Test
   void everyStepSucceedsAgainstTheDaemon() throws Exception
      {
      IoctlServer server = new IoctlServer(4242, 30);
      server.start();
      // main reports to the console, so its output is captured and then restored before the
      // assertions read the whole text.
      PrintStream console = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try
         {
         SoftRAID5DaemonConnection.main(new String[] {"127.0.0.1"});
         }
      finally
         {
         System.setOut(console);
         server.stop();
         }
      // The captured text is the failure message, so a failing run shows what main printed.
      assertFalse(out.toString().contains("Exception"), out.toString());
      // The requests must reach the server in exactly this order and number.
      assertEquals(Arrays.asList("get-ifc-count", "set-buffer-size=16384", "exch ifc-num=0", "scan-drive",
         "remove-drive controller-index=0 path-id=0 target-id=0"), server.received);
      }

   @Test
   void aNewConnectionOpensAfterTheOldDaemonWentAway() throws Exception
      {
      SoftRAID5DaemonConnection connection = new SoftRAID5DaemonConnection();
      try (ServerSocket gone = new ServerSocket(4243))
         {
         // The connect completes against the listening socket before accept is called.
         connection.netConnect("127.0.0.1", 4243);
         Socket s = gone.accept();
         s.setSoLinger(true, 0); // ends abruptly, so the goodbye on this socket fails
         s.close();
         }
      IoctlServer server = new IoctlServer(4242, 30);
      server.start();
      try
         {
         // The second connect on the same object must replace the broken link, and the count read
         // through the new link is expected to be 1.
         connection.netConnect("127.0.0.1", 4242);
         assertEquals(1, connection.getHandleCount());
         }
      finally
         {
         server.stop();
         }
      }

   @Test
   void aResetLocalLinkIsOpenedAgainDirectly() throws Exception
      {
      IoctlServer server = new IoctlServer(4242, 30);
      server.start();
      try
         {
         CommManager manager = new CommManager(null, null, false);
         assertEquals(0, manager.openLocalConnection(0));
         manager.resetLink();
         // The reset link comes back on its own. The test waits for the status text rather than a
         // fixed time, and the link must still be local afterwards.
         TestProgram.waitFor("link up again", () -> manager.commLink.offlineStatus.startsWith("Connection Established"));
         assertEquals("Local", manager.commLink.connectionType);
         }
      finally
         {
         server.stop();
         }
      }

   @Test
   void aLinkOpensWhileRemoteInputIsPolled() throws Exception
      {
      EventEmail.preferences.put(EventEmail.MAILSMTPHOST, "127.0.0.1");
      DatabaseManager.RemoteAccessAllowed = DatabaseManager.RemoteAccessWanted = true;
      IoctlServer server = new IoctlServer(4242, 30);
      server.start();
      try
         {
         // The opening call runs in a separate thread and fails the test if it has not returned 0
         // within 20 seconds.
         assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> new CommManager(null, null, false).openRemoteConnection("127.0.0.1", 0, 4242)));
         }
      finally
         {
         DatabaseManager.RemoteAccessAllowed = false;
         server.stop();
         }
      }
   }
