/*
 * Checks the per-contact message history and its size cap, talking to a peer, bob, who signs in
 * once. Test a sets the cap to 50 through the network settings page, exchanges three messages,
 * reads them newest first on the history form, and clears them. Test b starts on the history form
 * that a leaves open, lowers the cap in memory, and checks that reaching it trims the stored
 * history. The tests run in name order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 14 and the history cap of record 11. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest extends ChatCase {
    /**
     * Shared by both tests, so b's messages arrive in the chat a opened.
     */
    static Peer bob;

    @BeforeClass
    public static void setUp() throws Exception {
        startOnline();
        noMessageAlerts();
        bob = new Peer();
        bob.login('I', "bob", "pw");
    }

    /** Job 14: with a history size set, the chat's history lists the messages newest first; Clear empties it. */
    @Test
    public void a_viewAndClear() throws Exception {
        ((TextField) settingsPage(Strings.networkItem).get(0)).setString("50");
        // Saving stores the typed cap in record 11.
        saveSettings();
        assertEquals(50, SettingsStore.readIntRecord(11));
        bob.send("Msg tr(I) id(me) text(one) msgId(1)");
        // This first message arrives with no chat open, so its prompt is declined and the chat is
        // opened by hand.
        press(Strings.get(Strings.DECLINE));
        open(screen(SessionManager.class), "bob");
        press(Strings.get(Strings.SEND));
        screen(TextBox.class).setString("two");
        press(Strings.get(Strings.SEND));
        screen(ChatCanvas.class);
        bob.send("Msg tr(I) id(me) text(three) msgId(2)");
        // Incoming messages are stored asynchronously, so the test polls the store until all three
        // are there.
        waitUntil("three messages stored", new Check() {
            public boolean ok() throws Exception {
                return bobsHistory().size() == 3;
            }
        });
        // On the chat screen this command opens the HistoryForm.
        press(Strings.get(Strings.SETTINGS));
        HistoryForm form = screen(HistoryForm.class);
        assertEquals(3, form.size());
        // Entries are numbered from 1, newest first: bob's "three", the user's own "two" shown as
        // You, then bob's "one".
        assertTrue(entry(form, 0).matches("1\\) .+ bob:\nthree\n"));
        assertTrue(entry(form, 1).matches("2\\) .+ You:\ntwo\n"));
        assertTrue(entry(form, 2).matches("3\\) .+ bob:\none\n"));
        press(Strings.get(Strings.CLEAR));
        press(Strings.get(Strings.CONFIRM));
        screen(HistoryForm.class);
        // After Clear the form holds one item, the NO_HISTORY text, and the store for bob is
        // empty.
        assertEquals(1, form.size());
        assertEquals(Strings.get(Strings.NO_HISTORY), entry(form, 0));
        assertEquals(0, bobsHistory().size());
    }

    /** At the cap, the next message first deletes whole contact histories down to half the cap. */
    @Test
    public void b_capTrims() throws Exception {
        // Sets the cap in memory only, so record 11 still holds 50.
        SettingsList.historySize = 4;
        press(Strings.get(Strings.BACK));
        screen(ChatCanvas.class);
        // History is empty after a's Clear. m1 to m4 fill the cap of 4; m5 finds the cap reached,
        // and deleting whole contact histories down to half the cap (2) removes bob's four, so
        // only m5 remains.
        bob.send("Msg tr(I) id(me) text(m1) msgId(11)", "Msg tr(I) id(me) text(m2) msgId(12)", "Msg tr(I) id(me) text(m3) msgId(13)",
                "Msg tr(I) id(me) text(m4) msgId(14)", "Msg tr(I) id(me) text(m5) msgId(15)");
        waitUntil("only the fifth message kept", new Check() {
            public boolean ok() throws Exception {
                Vector left = bobsHistory();
                return left.size() == 1 && ((HistoryRecord) left.elementAt(0)).getText().equals("m5");
            }
        });
        assertEquals("Cleaning history.", screen(Alert.class).getString());
    }

    static String entry(Form form, int i) {
        return ((StringItem) form.get(i)).getText();
    }

    static Vector bobsHistory() throws Exception {
        // Looks up the store for transport 'I' and reads messages keyed by the hash code of the
        // contact's describe() string.
        return HistoryManager.getInstance().getStore(new Character('I')).getMessages(contact('I', "bob").describe().hashCode());
    }
}
