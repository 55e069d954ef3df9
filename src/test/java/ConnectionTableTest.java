import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * A daemon that answers the start-up probe but then goes away: the program offers its host
 * connection table, and the user adds and connects to a daemon on another port.
 */
class ConnectionTableTest
   {
   @Test
   void failedConnectionLetsTheUserAddAHostAndCarryOn() throws Exception
      {
      ServerSocket probe = new ServerSocket();
      // Must be set before bind, hence the unbound constructor. It lets 4242 be bound again while
      // an earlier socket on it is still closing.
      probe.setReuseAddress(true);
      probe.bind(new InetSocketAddress(4242));
      new Thread(() -> answerProbeThenLeave(probe)).start();
      // This daemon on 4243 is the one the user adds by hand in the connection table.
      TestProgram.server = new IoctlServer(4243, 30);
      TestProgram.server.start();
      new Thread(() -> StorageManagementUtility.main(new String[] {"-min"})).start();

      // The lost daemon on 4242 is what brings up this box.
      JDialog box = TestProgram.dialog("Host Connections");
      JTextField address = TestProgram.find(box, JTextField.class, f -> true);
      TestProgram.edt(() -> { address.setText("127.0.0.1:4243"); return null; });
      TestProgram.press(box, "Add");
      // The new entry is picked by its port.
      TestProgram.selectRows(TestProgram.table(box, 0), "4243");
      TestProgram.press(box, "Connect");

      StorageManagementUtility program = TestProgram.mainWindow();
      assertEquals("Volume B", TestProgram.group(1).label);
      assertEquals("127.0.0.1", program.hostConnectionManager.getCurrentHostConnection().ipAddress);
      assertEquals("4243", program.hostConnectionManager.getCurrentHostConnection().serverPort);

      // Removing the entry before the current one leaves the same connection current.
      program.hostConnectionManager.removeHostConnection(0, true);
      assertEquals("4243", program.hostConnectionManager.getCurrentHostConnection().serverPort);
      }

   /** Answers get-ifc-count and goodbye on one connection, refusing any later one. */
   private static void answerProbeThenLeave(ServerSocket probe)
      {
      try (Socket s = probe.accept())
         {
         // The listener is closed right after the first accept, so any later connection to 4242 is
         // refused.
         probe.close();
         InputStream in = s.getInputStream();
         OutputStream out = s.getOutputStream();
         StringBuilder request = new StringBuilder();
         for (int b = in.read(); b != -1; b = in.read())
            {
            // 0x1A ends each message in both directions; the bytes before it make up the request.
            if (b != 0x1A) { request.append((char) b); continue; }
            boolean goodbye = request.indexOf("goodbye") >= 0;
            out.write((goodbye ? "<ioctl-server goodbye></ioctl-server>" : "<ioctl-server ifc-count=1></ioctl-server>").getBytes());
            out.write(0x1A);
            out.flush();
            // The connection ends once goodbye is answered, and try-with-resources closes the
            // socket.
            if (goodbye) return;
            request.setLength(0);
            }
         }
      catch (Exception e)
         {
         throw new RuntimeException(e);
         }
      }
   }
