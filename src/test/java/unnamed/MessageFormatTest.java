package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules: the gate line format (escape, parse, decode) and the status tokens shared with the gate. */
public class MessageFormatTest {
    /** Escaped values reach the gate as %XX (uppercase) and decode back to the same text. */
    @Test
    public void escapeRoundTrip() {
        String value = "a (b) 100% ok\r\nü";
        String escaped = Message.escape(value);
        assertEquals("a %28b%29 100%25 ok%0D%0Aü", escaped);
        Message m = new Message("Msg tr(I) text(" + escaped + ") id(1)");
        assertEquals(value, m.getText());
        assertEquals(escaped, m.getAttribute("text"));
        assertEquals("1", m.getId());
        assertEquals("", Message.escape(null));
    }

    /** Lines from the gate: spaces in values, names in any case, UTF-8 escapes, a literal '%'; a Goto url's escapes. */
    @Test
    public void parsesGateLines() {
        Message m = new Message("MSG TR(I) Text(hello world) LGN(me) desc(%C3%BC 50% %zz)");
        assertEquals("MSG", m.getType());
        assertEquals('I', m.getTransport());
        assertEquals("hello world", m.getText());
        assertTrue(m.hasAttribute("lgn"));
        assertEquals("me", m.getLgn());
        assertEquals("ü 50% %zz", m.getDesc());
        assertEquals(7, new Message("Err code( 7 ) code(9)").getCode());
        assertEquals("http://h/a b?c=1\td", TextUtil.urlDecode("http%3A//h/%61%20b?c=%31%09d"));
    }

    /** Blank, null and odd lines give an empty or partial message and never throw. */
    @Test
    public void oddLinesDoNotThrow() {
        for (String line : new String[] {null, "", "   ", "Nop", "( ) ((", ")x(", "Msg text(unclosed", "Msg a b c", "St id() st(on"}) {
            Message m = new Message(line);
            m.getType();
            m.getInt("code");
            m.getTransport();
            m.isEnd();
        }
        assertEquals("", new Message(null).getType());
        assertFalse(new Message("Msg a b c").hasAttribute("a"));
        assertEquals("unclosed", new Message("Msg text(unclosed").getText());
        assertEquals((char) 0, new Message("St id() tr()").getTransport());
        assertNull(new Message("Nop").getText());
        assertEquals("", new Message("Nop").getHash());
    }

    /** Status bytes 1-6 and the tokens on/away/dnd/na/inv/off map both ways; anything unknown is offline. */
    @Test
    public void statusTokens() {
        String[] tokens = {"on", "away", "dnd", "na", "inv", "off"};
        for (byte b = 1; b <= 6; b++) {
            assertEquals(tokens[b - 1], Contact.statusAbbrev(b));
            assertEquals(b, Contact.parseStatus(tokens[b - 1]));
            assertEquals(b, Contact.parseStatus(tokens[b - 1].toUpperCase()));
            assertEquals(b, Contact.parseStatus("" + b));
        }
        assertEquals("off", Contact.statusAbbrev((byte) 0));
        assertEquals("off", Contact.statusAbbrev((byte) 7));
        assertEquals(6, Contact.parseStatus("busy"));
        assertEquals(6, Contact.parseStatus(""));
        assertEquals(6, Contact.parseStatus(null));
    }
}
