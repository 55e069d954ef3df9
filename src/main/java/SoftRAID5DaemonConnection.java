import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

//=====================================
// SoftRAID5DaemonConnection Class
//=====================================

class SoftRAID5DaemonConnection
   {

   /**
    * Every message in both directions ends with this byte. The reader stops on it, so a payload
    * must never contain it.
    */
   static final int ctrlZ = 0x1a;
   /**
    * Initial capacity of the read buffer, 32768 chars. Longer responses still work because the
    * buffer grows.
    */
   static final int maxMessageSize = 32767 + 1;

   /**
    * Port used by the no-argument directConnect().
    */
   static final int wellKnownPort = 4242;

   // Connection variables
   private Socket so = null;
   private OutputStream os = null;
   private InputStream is = null;
   private boolean connected = false;

   /**
    * High-water marks only. They grow monotonically and are never reset, even across reconnects.
    */
   private int maxOutgoingSize = 0;
   private int maxIncomingSize = 0;

   private int bufferSize;

   // Set when reporting messages:
   private boolean debugMode = false;

   public SoftRAID5DaemonConnection ()
      {
      connected = false;
      } // SoftRAID5DaemonConnection()

   public synchronized void directConnect (int port)
      throws UnknownHostException, IOException, Exception
      {
      // Direct connect opens a connection with the IOCTL server
      // on the local host.

      // Tear down any existing socket
      //-------------------------------------------------------
      try { internal_goodbye (); }  // does nothing if not connected
      catch (Exception e) { }  // a failed goodbye on the old socket does not stop the new one

      // Open local socket on the given port
      ApplicationLog.put(getClass ().getName () +
			 " directConnect(): localHost ='" +
			 InetAddress.getLocalHost () + "'");

      // Connects by host address to the local machine, not to the loopback address.
      so = new Socket (InetAddress. getLocalHost (), port);

      // Obtain I/O streams from the socket
      //------------------------------------
      os = so.getOutputStream ();
      is = so.getInputStream ();

      // Update state variables
      connected = true;

      } // directConnect()

   public synchronized void directConnect ()
      throws UnknownHostException, IOException, Exception
      {
      directConnect (wellKnownPort);
      } // directConnect()

   /**
    * Sends inStr as the payload of an exch request addressed to interface ifc_num. Returns the
    * reply with the ioctl-server tags stripped. The outgoing maximum counts only the payload, not
    * the framing.
    */
   public synchronized String exchange (int ifc_num, String inStr)
      throws Exception, IOException
      {

      if (maxOutgoingSize < inStr.length ()) maxOutgoingSize = inStr.length ();
      String request = "exch ifc-num=" + Integer.toString (ifc_num, 10);

      String response = netExchange (request, inStr);

      // Eliminate outer tags:
      response = response.replaceAll ("<ioctl-server>", "");
      // replaceAll treats its argument as a regex. These tags contain no metacharacters, so each
      // one matches literally everywhere it appears.
      response = response.replaceAll ("</ioctl-server>", "");

      if (maxIncomingSize < response.length ()) maxIncomingSize = response.length ();

      return response;
      } // exchange()

   public synchronized int getHandleCount ()
      throws Exception, IOException
      {
      int handleCount = 0;

      // The count comes from the header tag, not the body. For example, <ioctl-server ifc-count=3>
      // splits into tokens "", "ioctl-server", "ifc-count", "3".
      String response = netExchange ("get-ifc-count");

      // A minimum of 2 tokens does not guarantee that tokens[3] exists. A short header surfaces
      // here as an index exception rather than a parse error.
      String[] tokens = getServerHeaderTag (response, 2);
      if (!tokens[2].equals ("ifc-count")) throw (new Exception ("IOCTL Server response" +
	 " message has bad header tag format. ifc-count variable missing"));
         
      try
         { handleCount = Integer.parseInt (tokens[3]); }
      catch (NumberFormatException e)
         { throw (new Exception ("IOCTL Server response message has bad header tag" +
            " format")); }

      return handleCount;
      } // getHandleCount()

   /**
    * Reads bytes up to the ctrl-Z terminator, one byte per char, so only single-byte text survives
    * intact. Returns null on end of stream. Throws if the server reported an error or the framing
    * is wrong.
    */
   private String getNetString ()
      throws Exception, IOException
      {
      StringBuffer readBuffer = new StringBuffer (maxMessageSize);
      int ii;

      String response;

      if (debugMode) System.out.println ("Waiting for network data...");

      while (true)
         {
         ii = is.read ();

         if (ii == ctrlZ) break;
         // End of stream before the terminator drops any partial data. Callers that parse the
         // result will fail on the null.
         if (ii == -1) return null;

         // Append the character to the accumulated response
         readBuffer.append ((char) ii);
         } // while (true)


      // Got a ctrl-Z terminated string here.  Now process the string content
      response = readBuffer.toString ();
      response = response.trim ();

      readBuffer = null;

      // The response should be an error message or an <ioctl-server> formatted
      // success message.
      if (!response.startsWith ("<ioctl-server"))
         throw (new Exception ("Bad IOCTL Server response: no <ioctl-server> tag at" +
            " start of response\n" + response));

      if (!response.endsWith ("</ioctl-server>"))
         throw (new Exception ("Bad IOCTL Server response: no </ioctl-server> tag at" +
            " end of response"));

      // The error check runs after the framing checks, so an error reply must still be fully
      // wrapped in ioctl-server tags.
      if (response.startsWith ("<ioctl-server error>"))
         {
         response = response.replaceFirst ("<ioctl-server error>", "");
         response = response.replaceFirst ("</ioctl-server>", "");

         response = response.trim ();

         throw (new Exception ("IOCTL-DAEMON Error: " + response));
         } // if error

      if (debugMode) System.out.println ("rx: '" + response + "^Z'");

      return response;

      } // getNetString()

   /**
    * Splits the first <...> tag on whitespace, '<', '=' and '>'. The leading '<' yields an empty
    * token 0, so the tag name is token 1 and the first key/value pair is tokens 2 and 3.
    */
   private String[] getServerHeaderTag (String s, int min_tokens)
      throws Exception
      {

      int left = s.indexOf ("<");
      int right = s. indexOf (">");
      // Fails only when '>' comes before '<'. If both are missing, both indexes are -1 and
      // substring(-1,-1) throws instead.
      if (left > right) throw (new Exception ("Bad IOCTL Server response:" +
         " can't find header tag"));

      // The end index excludes the closing '>', so the last value is not followed by an empty
      // token.
      String headerTag = s.substring (left, right);

      String[] tokens = headerTag.split ("[\\s<=>]");

      if (tokens.length < min_tokens)
         throw (new Exception ("IOCTL(5) Server response message has too few args"));

      if (!tokens[1].equals ("ioctl-server"))
         throw (new Exception ("Bad IOCTL Server response message: unexpected header tag"));

      return tokens;
      } // getServerHeaderTag ()

   public synchronized void goodbye ()
      throws IOException, Exception
      {
      ApplicationLog.put(getClass ().getName () + ": goodbye");

      internal_goodbye ();
      } // goodbye()

   /**
    * Sends goodbye before closing, while the socket is still open. The socket is closed even if
    * that exchange throws; the exception is still passed on.
    */
   private void internal_goodbye ()
      throws IOException, Exception
      {
      if (connected)
         {
         try
            {
            netExchange ("goodbye");
            }
         finally
            {
            connected = false;
            so.close ();
            so = null;
            os = null;
            is = null;
            }
         } // if connected
      } // internal_goodbye()

   public synchronized int largestIncomingMessage ()
      {
      return maxIncomingSize;
      } // largestIncomingMessage()

   public synchronized int largestOutgoingMessage ()
      {
      return maxOutgoingSize;
      } // largestOutgoingMessage()

   /**
    * Manual exercise of the protocol against the host named by the first argument (by default a
    * fixed host). Each call depends on the previous one succeeding, and any exception ends the run.
    */
   public static void main (String[] args)
      {
      SoftRAID5DaemonConnection sr5dc = null;
      int handleCount;

      sr5dc = new SoftRAID5DaemonConnection ();
      try
         {
         System.out.println ("Connecting to remote system...");
         sr5dc.netConnect (args.length > 0 ? args[0] : "172.16.3.9", wellKnownPort);

         System.out.println ("getHandleCount()");
         handleCount = sr5dc.getHandleCount ();

         System.out.println ("setBufferSize()");
         sr5dc.setBufferSize (0x4000);

         System.out.println ("\nsending exchange() all adapters....");
         for (int ii = 0; ii < handleCount; ++ii)
            {
            sr5dc.exchange (ii, "<ping></ping>");
            } // for all handles
         System.out.println ("scanDrive()");
         sr5dc.scanDrive();
         System.out.println ("removeDrive(0,0,0)");
         sr5dc.removeDrive(0,  0,  0);
         }
      catch (UnknownHostException e) { System.out.println (e.toString ()); }
      catch (IOException e) { System.out.println (e.toString ()); }
      catch (Exception e) { System.out.println (e.toString ()); }
      catch (java.lang.NoClassDefFoundError e) { System.out.println (e.toString ()); }

      } // main()

   public synchronized void netConnect (String host, int port)
      throws UnknownHostException, IOException, Exception
      {
      // Close any existing connection
      //-------------------------------------------------------
      try { internal_goodbye (); } // does nothing if not connected
      catch (Exception e) { } // a failed goodbye on the old socket does not stop the new one

      // Open a tcp/ip socket connection to the IOCTL server on the given host:
      ApplicationLog.put(getClass ().getName () + " netConnect(): remoteHost ='" +
	 InetAddress.getByName (host) + "'");
      // The name is resolved twice, once for the log and once here, so the two lookups can differ.
      so = new Socket (InetAddress. getByName (host), port);

      // Obtain I/O streams from the socket
      //------------------------------------
      os = so.getOutputStream ();
      is = so.getInputStream ();

      // Update state variables
      connected = true;
      } // netConnect()

   // Send args framed in <ioctl-client> tags and return the server's response
   private String netExchange(String args)
      throws Exception, IOException
      {
      return netExchange (args, "");
      } // netExchange()

   /**
    * Every request is one ioctl-client element with args inside the opening tag. For example,
    * "goodbye" becomes <ioctl-client goodbye></ioctl-client> followed by ctrl-Z. The payload is
    * sent only after the connection check passes.
    */
   private String netExchange (String args, String payload)
      throws Exception, IOException
      {
      String response;  // received

      if (!connected)
         throw (new Exception ("Not connected to IOCTL Server"));

      // Exactly one response is read per request. The protocol is strictly request/reply over a
      // single stream.
      sendNetString ("<ioctl-client " + args + ">" + payload + "</ioctl-client>");

      response = getNetString ();
      return response;
      } // netExchange()

   public synchronized void removeDrive (int ctrlIdx, int pathId, int targetId)
      throws Exception, IOException
      {

      String request;

      request = "remove-drive controller-index=" + Integer.toString (ctrlIdx, 10) +
         " path-id=" + Integer.toString (pathId, 10) + " target-id=" +
         Integer.toString (targetId, 10);

      // The response is discarded. A failure shows up only as the exception raised for an error
      // reply.
      netExchange (request);

      } // removeDrive()

   public synchronized boolean scanDrive ()
      throws Exception, IOException
      {
      String response = netExchange ("scan-drive");

      // Five tokens are required, so tokens[4] (the status value) is always present here.
      String[] tokens = getServerHeaderTag (response, 5);

      if (!tokens[2].equals ("scan-drive"))
         throw (new Exception ("IOCTL Server response message has bad header tag" +
            " format"));

      if (!tokens[3].equals ("return-status"))
         throw (new Exception ("IOCTL Server response message has bad header tag" +
            " format"));

      // The status must be the exact lowercase text true or false. Anything else is a format
      // error.
      if (tokens[4].equals ("true")) return true;

      if (tokens[4].equals ("false")) return false;
  
      throw (new Exception ("IOCTL Server response message has bad header tag format"));
      } // scanDrive()

   private void sendNetString (String s)
      throws IOException
      {
      // Uses the platform default charset, while the reader decodes byte by byte.
      os.write (s.getBytes ());
      os.write (ctrlZ);
      os.flush ();

      if (debugMode) System.out.println ("\ntx: '" + s + "'^Z");
      } // sendNetString()

   public synchronized void setBufferSize (int size)
      throws Exception, IOException
      {
      String response;
      String request;

      String[] tokens;

      request = "set-buffer-size=" + Integer.toString (size, 10);

      response = netExchange (request);

      // Requiring only 3 tokens means tokens[3] can still be out of range.
      tokens = getServerHeaderTag (response, 3);
      if (!tokens[2].equals ("buffer-size"))
         throw (new Exception ("IOCTL Server response message has bad header tag" +
            " format"));

      try
         { bufferSize = Integer.parseInt (tokens[3]); }
      catch (NumberFormatException e)
         { throw (new Exception ("IOCTL Server response message has bad header tag" +
            " format")); }

      // The server may grant more than was asked for, but not less. bufferSize has already been
      // overwritten when this throws.
      if (size > bufferSize)
         throw (new Exception ("IOCTL Server returned smaller buffer size"));

      return;
      } // setBufferSize()

   public synchronized void turnDebugOff ()
      {
      debugMode = false;
      } // turnDebugOff()

   public synchronized void turnDebugOn ()
      {
      debugMode = true;
      } // turnDebugOn()

   public synchronized void turnRemoteDebugOff ()
      throws Exception, IOException
      {
      netExchange ("nodebug");
      } // turnRemoteDebugOff()

   public synchronized void turnRemoteDebugOn ()
      throws Exception, IOException
      {
      netExchange ("debug");
      } // turnRemoteDebugOn()

   } // class SoftRAID5DaemonConnection
