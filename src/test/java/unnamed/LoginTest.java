package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import core.IMLoader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 2 and 35: Try registers a trial install, it logs in and uses the session, Quit signs off and ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends ServiceCase {
    static String inst;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    /** Job 3: Try sends a trial AskGateOpt; the install id lands in record 3 and the licence flag stays false. */
    @Test
    public void a_tryRegistersTrialInstall() {
        loginTrial();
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
        connect('I', "quitter", "pw");
        awaitRow('I', "Online");
        screen(MainScreen.class);
        int from = mark();
        press(Strings.get(Strings.EXIT));
        gateSaw(from, "< \\w+ ChS tr\\(I\\) lgn\\(quitter\\) st\\(off\\)");
        assertNull(IMLoader.getInstance());
    }
}
