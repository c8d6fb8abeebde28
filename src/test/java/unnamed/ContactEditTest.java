/*
 * Drives the MIDlet through adding an unknown message sender as a contact, showing its info,
 * deleting it, and the contact form's refusal and Back paths. Each step is checked on the current
 * screen and in the protocol lines the gate process logs. The tests run in name order and share
 * state: a lists Zed, b and c use that row, and c removes it. messageFrom is the common entry: a
 * peer sends a message, the alert is dismissed, and the add prompt is answered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15, 16, 17: add an unknown sender through the prompt, contact info, delete a contact; the form's error paths. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactEditTest extends ServiceCase {
    /**
     * Kept so test a can answer the AReq that adding it triggers on this same connection.
     */
    static Peer zed;

    @BeforeClass
    public static void setUp() throws Exception {
        // Order matters: zed signs in before the MIDlet logs in as kim, and awaitRow waits until
        // kim's account row reads Online before any test sends.
        start();
        zed = new Peer();
        zed.login('I', "zed", "z");
        loginTrial();
        configure('I', "kim", "k", true);
        pick('I');
        press(Strings.get(30));
        awaitRow('I', "Online");
    }

    static void messageFrom(String id, String answer) throws Exception {
        // Only "zed" reuses the shared peer; any other id gets a fresh peer signed in with
        // password "p", so tests d and e add contacts nobody authorizes.
        Peer p = id.equals("zed") ? zed : new Peer();
        p.login('I', id, "p");
        p.send("Msg tr(I) id(kim) text(hi) msgId(1)");
        // The incoming message first raises an Alert; OK leads on to the ConfirmForm whose text,
        // trailing space included, must match exactly.
        screen(Alert.class);
        press("OK");
        Form ask = screen(ConfirmForm.class);
        assertEquals(Strings.get(Strings.NEW_MESSAGE), ask.getTitle());
        assertEquals("Add user " + id + " to contact list? ", ((StringItem) ask.get(0)).getText());
        press(answer);
    }

    @Test
    public void a_unknownSenderIsAddedThroughThePrompt() throws Exception {
        messageFrom("zed", Strings.get(Strings.CONFIRM));
        Form f = screen(ContactForm.class);
        assertEquals("[ICQ] - Add contact", f.getTitle());
        assertEquals("zed", ((TextField) f.get(0)).getString());
        ((TextField) f.get(1)).setString("Zed");
        // The mark makes gateSaw look only at lines logged after it, so an earlier Add cannot
        // satisfy the check.
        int m = mark();
        press(Strings.get(Strings.SAVE));
        // The Add carries the nick typed into field 1 and lgn(kim), the account the MIDlet is
        // logged in as.
        gateSaw(m, "< \\S+ Add tr\\(I\\) id\\(zed\\) nick\\(Zed\\) lgn\\(kim\\)");
        screen(MainScreen.class);
        // The row appears only after zed receives the AReq and answers auth(true); the header then
        // counts 1 online of 1.
        zed.await("AReq tr\\(I\\) id\\(kim\\).*");
        zed.send("ARes tr(I) id(kim) auth(true) lgn(zed)");
        waitRows("Zed listed", Arrays.asList("Undefined (1 / 1 contact)", "Zed"));
    }

    @Test
    public void b_contactInfoShowsTheContactAndBackReturns() {
        press(Strings.get(29));
        select("Zed");
        press(Strings.get(Strings.CONTACT_INFO));
        Form f = screen(ContactInfoForm.class);
        StringBuilder text = new StringBuilder();
        // Only StringItems count; each adds its label and its text, so the expected string reads
        // label, value, newline per line.
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem) {
                text.append(f.get(i).getLabel()).append(((StringItem) f.get(i)).getText());
            }
        }
        assertEquals("Nick: Zed\nID: zed\nStatus: Online\nService: ICQ\nGroup: Undefined\n", text.toString());
        press(Strings.get(Strings.BACK));
        // Back lands on SessionManager, the screen the contact was selected from.
        screen(SessionManager.class);
    }

    @Test
    public void c_deleteContactSendsRemAndDropsTheRow() {
        select("Zed");
        press(Strings.get(Strings.DELETE_CONTACT));
        Form ask = screen(ConfirmForm.class);
        assertEquals("Delete Zed from contact list ?", ((StringItem) ask.get(0)).getText());
        // Marked before Confirm so only the Rem sent by this deletion can match.
        int m = mark();
        press(Strings.get(Strings.CONFIRM));
        gateSaw(m, "< \\S+ Rem tr\\(I\\) id\\(zed\\) lgn\\(kim\\)");
        // The group header goes too: Undefined held only Zed, so the list ends empty.
        waitRows("Zed gone", Collections.<String>emptyList());
    }

    @Test
    public void d_saveWithoutAnIdIsRefused() throws Exception {
        messageFrom("amy", Strings.get(Strings.CONFIRM));
        ((TextField) screen(ContactForm.class).get(0)).setString("");
        press(Strings.get(Strings.SAVE));
        assertEquals(Strings.get(Strings.EMPTY_ID_ERROR), screen(Alert.class).getString());
        press("OK");
        screen(ContactForm.class);
        // With the id empty, Back goes straight to MainScreen; test e shows that with an id
        // present it asks first.
        press(Strings.get(Strings.BACK));
        screen(MainScreen.class);
    }

    @Test
    public void e_backWithAnIdAsksAndAdds() throws Exception {
        messageFrom("ned", Strings.get(Strings.CONFIRM));
        screen(ContactForm.class);
        press(Strings.get(Strings.BACK));
        // Back with the prefilled id repeats the add prompt instead of discarding.
        assertEquals("Add user ned to contact list? ", ((StringItem) screen(ConfirmForm.class).get(0)).getText());
        int m = mark();
        press(Strings.get(Strings.CONFIRM));
        // The nick field was never filled, so the Add carries an empty nick().
        gateSaw(m, "< \\S+ Add tr\\(I\\) id\\(ned\\) nick\\(\\) lgn\\(kim\\)");
        screen(MainScreen.class);
    }
}
