package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import core.IMLoader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 2 and 35: Try registers a trial install, it logs in and uses the session, Quit signs off and ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends MidletCase {
    static String inst;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    /** Job 3: Try sends a trial AskGateOpt; the install id lands in record 3 and the licence flag stays false. */
    @Test
    public void a_tryRegistersTrialInstall() {
        press(Strings.get(Strings.CONTINUE));
        screen(ActivationForm.class);
        press(Strings.get(Strings.closeLabel));
        gateSaw("< - AskGateOpt lckey\\(\\) br\\(MAINFULL-TRIAL\\) .*");
        inst = gateSaw("> - Id inst\\(\\d+\\)").replaceAll("\\D", "");
        waitUntil("record 3 = " + inst, () -> inst.equals(SettingsStore.readRecordString(3)));
        assertFalse(SettingsStore.getRememberFlag());
    }

    /** Job 2: the install id logs in as a trial; the client then speaks in the session the gate gave. */
    @Test
    public void b_loginUsesTheSession() {
        gateSaw("< - Id inst\\(" + inst + "\\) .*br\\(MAINFULL-TRIAL\\)");
        String sid = gateSaw("> \\w+ Id sid\\(\\w+\\)").split(" ")[1];
        gateSaw("< " + sid + " Mode ignoreNonCLMsg\\(\\w+\\) pltime\\(\\d+\\) msgAck\\(true\\)");
        gateSaw("< " + sid + " AvatarOpt .*");
        gateSaw("< " + sid + " Feature name\\(oauth\\) tr\\(W\\) on\\(true\\)");
        screen(MainScreen.class);
    }

    /** Job 35: Quit sends st(off) for the connected account, then the MIDlet ends. */
    @Test
    public void c_quitSignsOffAndEnds() {
        waitRow(connectIcq("quitter", "pw"), (byte) 1);
        int from = mark();
        press(Strings.get(Strings.EXIT));
        gateSaw(from, "< \\w+ ChS tr\\(I\\) lgn\\(quitter\\) st\\(off\\)");
        assertNull(IMLoader.getInstance());
    }

    static void loginTrial() {
        press(Strings.get(Strings.CONTINUE));
        screen(ActivationForm.class);
        press(Strings.get(Strings.closeLabel));
        gateSaw("> \\w+ Transp end\\(true\\)");
    }

    static int pick(String service) {
        MainScreen m = screen(MainScreen.class);
        for (int i = 0; i < m.size(); i++) {
            if (m.getString(i).contains(service)) {
                m.setSelectedIndex(i, true);
                return i;
            }
        }
        throw new AssertionError("no row " + service);
    }

    static int connectIcq(String login, String pw) {
        pick("ICQ");
        press(Strings.get(33));
        Form f = screen(AccountForm.class);
        ((TextField) f.get(0)).setString(login);
        ((TextField) f.get(1)).setString(pw);
        ((ChoiceGroup) f.get(f.size() - 1)).setSelectedIndex(0, false);
        press(Strings.get(Strings.SAVE));
        int row = pick("ICQ");
        press(Strings.get(30));
        return row;
    }

    static void waitRow(int row, byte status) {
        waitUntil("ICQ status " + status, () -> current() == MainScreen.getInstance() && MainScreen.getInstance().getString(row).equals("ICQ - " + Contact.statusText(status)));
    }
}
