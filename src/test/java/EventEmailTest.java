/*
 * Sends an event mail through an in-memory GreenMail server on the loopback SMTP and POP3 ports
 * and reads it back with EventEmail.Receive. The EventEmail.preferences map is static and shared,
 * and both tests set the SMTP host in it before calling EventEmail. The tests expect Receive to
 * return the text of a message whose subject is EventEmail.MAILSUBJECT, to pass over other
 * messages, and to remove what it returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Event mail goes out through the SMTP host of the preferences and comes back from POP3 once. */
class EventEmailTest
   {
   @Test
   void sentEventMailIsReceivedOnceAndDeleted() throws Exception
      {
      GreenMail mail = new GreenMail(new ServerSetup[] {
         new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
         new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
      mail.start();
      try
         {
         mail.setUser("operator@localhost", "eventuser", "secret");
         // Each test sets the host itself, so neither depends on what the other left in the shared
         // preferences.
         EventEmail.preferences.put(EventEmail.MAILSMTPHOST, "127.0.0.1");
         EventEmail.preferences.put("mailfrom", "array@localhost");
         EventEmail.preferences.put("mailto", "operator@localhost");

         EventEmail.Send("RAID Group 2 (Volume C) is Reduced");

         // GreenMail counts the message when it arrives over SMTP, so this checks Send before any
         // POP3 read.
         assertEquals(1, mail.getReceivedMessages().length);
         assertEquals("RAID Group 2 (Volume C) is Reduced", EventEmail.Receive("eventuser", "secret").trim());
         // A second Receive finding nothing shows that the first one took the message out of the
         // mailbox.
         assertNull(EventEmail.Receive("eventuser", "secret"));
         }
      finally
         {
         mail.stop();
         }
      }

   @Test
   void aMessageWithoutSubjectIsPassedOver() throws Exception
      {
      GreenMail mail = new GreenMail(new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
      mail.start();
      try
         {
         GreenMailUser user = mail.setUser("operator@localhost", "eventuser", "secret");
         EventEmail.preferences.put(EventEmail.MAILSMTPHOST, "127.0.0.1");
         // The message with no subject is delivered first, so Receive has to skip it to reach the
         // matching one behind it.
         for (String subject : new String[] {null, EventEmail.MAILSUBJECT})
            {
            // A null Session is enough to build the message in memory, because deliver puts it
            // straight into the mailbox and this test starts no SMTP server.
            MimeMessage message = new MimeMessage((Session) null);
            message.setSubject(subject);
            message.setText(subject == null ? "no subject" : "Device at path 0 target 0 failed");
            user.deliver(message);
            }
         assertEquals("Device at path 0 target 0 failed", EventEmail.Receive("eventuser", "secret").trim());
         }
      finally
         {
         mail.stop();
         }
      }
   }
