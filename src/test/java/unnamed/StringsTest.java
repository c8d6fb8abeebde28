package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.LcduiAccess;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules: the ActivationForm's empty-key check, Strings substitution and the language chosen by record 5. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StringsTest extends MidletCase {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    /** Job 4 rule: Submit with an empty key shows the invalid-key alert and sends nothing. */
    @Test
    public void a_emptyKeyIsRejected() {
        press(Strings.get(Strings.CONTINUE));
        screen(ActivationForm.class);
        int m = mark();
        press(Strings.get(Strings.submitLabel));
        Alert alert = screen(Alert.class);
        assertEquals(Strings.get(Strings.invalidKeyMessage), alert.getString());
        LcduiAccess.press(alert, "OK");
        screen(ActivationForm.class);
        assertFalse(gateLogged(m, ".*(AskGateOpt|UpdRg).*"));
    }

    /** Every {%1} is replaced by the value; an entry without one is unchanged. */
    @Test
    public void b_substitution() {
        assertEquals("ICQ settings", Strings.get(Strings.titleFormat, "ICQ"));
        assertEquals("Add user {%1} to contact list? ", Strings.get(Strings.ADD_CONTACT_PROMPT, "{%1}"));
        assertEquals("Settings", Strings.get(Strings.settingsTitle, "x"));
        assertEquals("", Strings.get(9999, "x"));
    }

    /** Record 5 codes pick the table (Chinese has none: English); Italian and Arabic skip their extra entry. */
    @Test
    public void c_languageChoice() {
        String[] settings = {"Settings", "R\u00e9glages", "Settings", "\u0625\u0639\u062f\u0627\u062f\u0627\u062a",
            "Configuraciones", "Impostazioni", "Einstellungen"};
        String locked = "The account is locked due to too many login attempts. Please try again later.";
        for (int code = 0; code <= 7; code++) {
            SettingsStore.writeIntRecord(code, 5);
            Strings.init();
            assertEquals("code " + code, settings[code % 7], Strings.get(Strings.settingsTitle));
            assertEquals("code " + code, locked, Strings.get(Strings.ERROR_1236));
        }
        SettingsStore.writeIntRecord(0, 5);
        Strings.init();
    }
}
