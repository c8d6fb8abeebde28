/*
 * Walks from the first-run notice to the activation form and tries licence keys on it. Two
 * malformed keys are refused by the client with the invalid-key alert and never reach the gate. A
 * well-formed key is sent in AskGateOpt, the gate refuses it with a #22 alert, the form returns,
 * and the remember flag stays false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: a licence key on the activation form. */
public class LicenceTest extends MidletCase {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    /** Malformed keys get the invalid-key alert and send nothing; a good one goes to the gate, whose refusal shows as #22. */
    @Test
    public void keyIsCheckedSentAndRefused() {
        press(Strings.get(Strings.CONTINUE));
        ActivationForm form = screen(ActivationForm.class);
        int from = mark();
        // One key is too short; the other has the good key's 15 characters but contains a '!'.
        for (String bad : new String[] {"abc", "abcdefghij1234!"}) {
            submit(form, bad);
            assertEquals(Strings.get(Strings.invalidKeyMessage), screen(Alert.class).getString());
            press("OK");
        }
        submit(form, "ABCDEFGHIJ12345");
        // The logged key arrives with its first letter in lowercase.
        gateSaw(from, "< - AskGateOpt lckey\\(aBCDEFGHIJ12345\\) br\\(MAINFULL\\) .*");
        // No lckey other than the good key may appear after the mark, which shows the malformed
        // keys were never sent.
        assertFalse(gateLogged(from, "< .*lckey\\((?!aBCDEFGHIJ12345\\)).*"));
        waitUntil("the #22 alert", () -> (Strings.get(Strings.appName) + " #22").equals(current().getTitle()));
        assertEquals("This licence key is not valid.", ((Alert) current()).getString());
        press("OK");
        screen(ActivationForm.class);
        assertTrue(((StringItem) form.get(form.size() - 1)).getText().contains("www.vendor.example"));
        assertFalse(SettingsStore.getRememberFlag());
    }

    /**
     * Field 3 of the activation form holds the key.
     */
    static void submit(ActivationForm form, String key) {
        ((TextField) form.get(3)).setString(key);
        press(Strings.get(Strings.submitLabel));
    }
}
