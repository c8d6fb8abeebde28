/*
 * Bob adds the "me" account and at once sends a message. The confirm form must appear and stay the
 * current screen while the chat receives that message. Confirming then sends ARes with auth(true)
 * and makes Bob see "me" online.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 18: a Peer adds the MIDlet's account; the locked request form stays until answered, OK allows. */
public class AuthRequestTest extends ChatCase {
    @BeforeClass
    public static void setUp() throws Exception {
        startOnline();
    }

    @Test
    public void okAllowsTheRequester() throws Exception {
        Peer bob = new Peer();
        bob.login('I', "bob", "pw");
        int m = mark();
        bob.send("Add tr(I) id(me) nick(Me) lgn(bob)", "Msg tr(I) id(me) text(hi) msgId(1)");
        ConfirmForm form = screen(ConfirmForm.class);
        assertEquals(Strings.get(Strings.AUTH_TITLE, "bob"), form.getTitle());
        chatShows('I', "bob", "<bob>: hi");
        // The incoming message must not replace the request form on display.
        assertSame(form, current());
        press(Strings.get(Strings.CONFIRM));
        gateSaw(m, "< \\S+ ARes tr\\(I\\) id\\(bob\\) auth\\(true\\) lgn\\(me\\)");
        bob.await("St tr\\(I\\) id\\(me\\) st\\(on\\).*");
    }
}
