import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Every reply is read with XmlData: one level at a time, prefixes stripped, and into the body. */
class XmlDataTest
   {
   @Test
   void readsAReplyLevelByLevel()
      {
      XmlData xml = new XmlData("<?xml version='1.0' ?><env:Envelope xmlns:env=\"URI\"><env:Header><si:Reference>7"
         + "</si:Reference></env:Header><env:Body><si:A><si:A>1</si:A><si:B/></si:A><si:B>2</si:B></env:Body></env:Envelope>");
      assertTrue(xml.getNextElement());
      assertEquals("Envelope", xml.element);
      xml.nest();
      assertTrue(xml.getNextElement());
      assertEquals("Header", xml.element);
      assertTrue(xml.getNextElement());
      assertEquals("Body", xml.element);
      assertFalse(xml.getNextElement());
      xml.nest();
      assertTrue(xml.getNextElement());
      assertEquals("A", xml.element);
      assertEquals("<si:A>1</si:A><si:B/>", xml.elementValue);
      assertTrue(xml.getNextElement());
      assertEquals("2", xml.elementValue);
      assertFalse(xml.getNextElement());
      assertFalse(new XmlData("").getNextElement());
      }
   }
