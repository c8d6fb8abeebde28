/*
 * Drives account setup, connecting, disconnecting and status changes through the emulated screens,
 * then checks the screen rows, the stored settings and the lines the gate logged. The tests share
 * one MIDlet and one gate and run in name order, each starting from the state the previous one
 * left. For example, b stores the "me" account that c to f connect with, d leaves it offline for
 * e, and h changes its login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 7, 8, 9: configure an account, connect/disconnect one or all, connect on start, change status. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends ServiceCase {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        // Bob logs in and the desk session for "me" adds him; once Bob authorizes, the desk
        // session goes offline, so the MIDlet's own later login finds Bob already in the list.
        Peer bob = new Peer();
        bob.login('I', "bob", "b");
        Peer desk = new Peer();
        desk.login('I', "me", "pw");
        desk.send("Add tr(I) id(bob) nick(Bob) lgn(me)");
        bob.await("AReq.*");
        bob.send("ARes tr(I) id(me) auth(true) lgn(bob)", "Nop");
        desk.send("ChS tr(I) lgn(me) st(off)");
        // Settings are written only after the first Form is showing.
        screen(Form.class);
        // G is marked "1" and X "0", which test a relies on: only G connects right after login.
        SettingsStore.saveSettings('G', account("gil", "1"));
        SettingsStore.saveSettings('X', account("xan", "0"));
        loginTrial();
        screen(MainScreen.class);
    }

    /**
     * Builds the settings table as SettingsStore holds it; the password is always "p".
     */
    static Hashtable account(String login, String onStart) {
        Hashtable h = new Hashtable();
        h.put("login", login);
        h.put("password", "p");
        h.put("connectOnStart", onStart);
        return h;
    }

    /**
     * FIRE on the service row opens the status form, where field 0 takes the status text and group
     * 1 the status choice. Choice 1 is expected to give st(away) and choice 2 st(dnd).
     */
    static void status(char code, int choice, String psm) {
        MainScreen m = pick(code);
        LcduiAccess.key(m, IMLoader.getMainView().getKeyCode(Canvas.FIRE));
        Form f = screen(ChoiceForm.class);
        ((TextField) f.get(0)).setString(psm);
        ((ChoiceGroup) f.get(1)).setSelectedIndex(choice, true);
        press(Strings.get(Strings.SELECT));
    }

    @Test
    public void a_accountsMarkedConnectOnStartConnectAfterLogin() {
        // pwd must be word characters only, not the plain password.
        gateSaw("< \\S+ Login tr\\(G\\) enc\\(Cp1252\\) lgn\\(gil\\) pwd\\(\\w+\\).*");
        awaitRow('G', "Online");
        assertEquals("Yandex IM - Offline", row('X'));
    }

    @Test
    public void b_configureSavesTheAccountStore() {
        pick('I');
        // Strings entry 33 opens the account form; it is cancelled first so that only the title is
        // checked before configure saves.
        press(Strings.get(33));
        assertEquals("ICQ settings", screen(AccountForm.class).getTitle());
        press(Strings.get(Strings.cancelLabel));
        configure('I', "me", "pw", true);
        Hashtable h = new Hashtable();
        h.put("login", "me");
        h.put("password", "pw");
        h.put("connectOnStart", "1");
        h.put("enc", "0");
        // The stored table holds connectOnStart "1" from the true flag and enc "0" besides login
        // and password.
        assertEquals(h, SettingsStore.loadSettings('I'));
    }

    @Test
    public void c_connectShowsTheGateContactsAndDisconnectClearsThem() {
        pick('I');
        // mark() makes the following gateSaw calls look only at log lines written after this
        // point, skipping the login test a caused.
        int m = mark();
        press(Strings.get(30));
        String login = gateSaw(m, "< \\S+ Login tr\\(I\\) enc\\(Cp1252\\) lgn\\(me\\) pwd\\(\\w+\\).*");
        // The second space-separated token of the logged line, matched by \S+, is used as the xor
        // key. The logged pwd must equal the hex form of "pw" xored with it.
        assertTrue(login.contains(" pwd(" + Message.encodeHex(Message.xorCipher("pw", login.split(" ")[1])) + ")"));
        screen(SessionManager.class);
        waitRows("ICQ contacts", Arrays.asList("Undefined (1 / 1 contact)", "Bob"));
        awaitRow('I', "Online");
        press(Strings.get(Strings.MAIN_MENU));
        pick('I');
        m = mark();
        press(Strings.get(31));
        gateSaw(m, "< \\S+ ChS tr\\(I\\) lgn\\(me\\) st\\(off\\)");
        waitRows("no contacts", Collections.<String>emptyList());
        assertEquals("ICQ - Offline", row('I'));
    }

    @Test
    public void d_connectAllAndDisconnectAll() {
        int m = mark();
        press(Strings.get(34));
        gateSaw(m, "< \\S+ Login tr\\(I\\) .*lgn\\(me\\).*");
        gateSaw(m, "< \\S+ Login tr\\(X\\) .*lgn\\(xan\\).*");
        awaitRow('I', "Online");
        awaitRow('X', "Online");
        waitRows("ICQ contacts", Arrays.asList("Undefined (1 / 1 contact)", "Bob"));
        m = mark();
        press(Strings.get(35));
        // Disconnect all sends ChS off for each connected account, including G, which has been
        // online since login.
        gateSaw(m, "< \\S+ ChS tr\\(G\\) lgn\\(gil\\) st\\(off\\)");
        gateSaw(m, "< \\S+ ChS tr\\(I\\) lgn\\(me\\) st\\(off\\)");
        gateSaw(m, "< \\S+ ChS tr\\(X\\) lgn\\(xan\\) st\\(off\\)");
        assertEquals(Strings.get(43), screen(Alert.class).getString());
        press("OK");
        waitRows("no contacts", Collections.<String>emptyList());
        assertEquals("ICQ - Offline", row('I'));
        assertEquals("Google Talk - Offline", row('G'));
    }

    @Test
    public void e_statusOnAnOfflineServiceConnectsWithIt() {
        int m = mark();
        // ICQ is offline after d, so choosing a status sends a Login carrying st(dnd) rather than
        // a ChS.
        status('I', 2, "");
        gateSaw(m, "< \\S+ Login tr\\(I\\) .*lgn\\(me\\) pwd\\(\\w+\\) st\\(dnd\\) .*");
        awaitRow('I', "DND");
    }

    @Test
    public void f_statusChangeSendsChSAndIsStored() {
        int m = mark();
        status('I', 1, "busy");
        gateSaw(m, "< \\S+ ChS tr\\(I\\) lgn\\(me\\) st\\(away\\) psm\\(busy\\)");
        awaitRow('I', "Away");
        // Choice 1 (away) is stored as status "2" along with the status text.
        assertEquals("2", SettingsStore.loadSettings('I').get("status"));
        assertEquals("busy", SettingsStore.loadSettings('I').get("psm"));
    }

    @Test
    public void g_connectingAnUnconfiguredServiceOnlyAsksToConfigureIt() {
        // K has no stored account, so Connect only raises alert 166 and the row stays offline.
        pick('K');
        press(Strings.get(30));
        assertEquals(Strings.get(166), screen(Alert.class).getString());
        press("OK");
        assertEquals("Skype - Offline", row('K'));
    }

    @Test
    public void h_changingTheLoginWhileConnectedDisconnects() {
        int m = mark();
        // While connected, saving a new login sends ChS off under the old login and stores the new
        // one.
        configureNoWait('I', "me2");
        gateSaw(m, "< \\S+ ChS tr\\(I\\) lgn\\(me\\) st\\(off\\)");
        assertEquals(Strings.get(Strings.accountChangedMessage), screen(Alert.class).getString());
        assertEquals("ICQ - Offline", row('I'));
        assertEquals("me2", SettingsStore.loadSettings('I').get("login"));
    }

    static void configureNoWait(char code, String login) {
        pick(code);
        press(Strings.get(33));
        ((TextField) screen(AccountForm.class).get(0)).setString(login);
        press(Strings.get(Strings.SAVE));
    }
}
