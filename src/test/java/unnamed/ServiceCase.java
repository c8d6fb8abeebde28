/*
 * Helpers that drive the MIDlet through its own screens as a user would, for the test classes
 * built on this one. The account helpers build on each other: connect calls configure, configure
 * uses pick to select a service row on MainScreen and fill AccountForm, and online or awaitRow
 * then poll until the session or the row text shows the result. The contact-list helpers read
 * SessionManager's rows while holding its lock. select moves the selection one key press at a
 * time, so it needs the list screen to be current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import core.IMLoader;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.TextField;

/** The service list and contact list as a user reaches them: trial login, rows, Configure, Connect, Settings, keys on the list. */
abstract class ServiceCase extends MidletCase {
    /**
     * Takes the trial path: Continue, then the activation form is closed without a key, and the
     * call blocks until the gate log shows a sent Transp end(true). Later steps therefore start
     * only after the gate has answered the login.
     */
    static void loginTrial() {
        press(Strings.get(Strings.CONTINUE));
        screen(ActivationForm.class);
        press(Strings.get(Strings.closeLabel));
        gateSaw("> \\S+ Transp end\\(true\\)");
    }

    /**
     * Selects the first MainScreen row whose text contains the protocol name for code and returns
     * the screen; throws AssertionError when no row matches.
     */
    static MainScreen pick(char code) {
        MainScreen m = screen(MainScreen.class);
        for (int i = 0; i < m.size(); i++) {
            if (m.getString(i).contains(MessengerManager.getProtocolName(code))) {
                m.setSelectedIndex(i, true);
                return m;
            }
        }
        throw new AssertionError("no row for " + code);
    }

    /**
     * Reads the navigator from IMLoader rather than through screen(), so it works whichever screen
     * is shown. A match needs the name followed by " - ", and the result is null when no row
     * matches.
     */
    static String row(char code) {
        MainScreen m = IMLoader.getNavigator();
        for (int i = 0; i < m.size(); i++) {
            if (m.getString(i).startsWith(MessengerManager.getProtocolName(code) + " - ")) {
                return m.getString(i);
            }
        }
        return null;
    }

    /**
     * Polls row(code) until it ends with " - " plus status; awaitRow('I', "Online") waits for the
     * ICQ row to read "<name> - Online".
     */
    static void awaitRow(final char code, final String status) {
        waitUntil(code + " " + status, new Check() {
            public boolean ok() {
                return row(code).endsWith(" - " + status);
            }
        });
    }

    /**
     * Fills the form by position. Item 0 is the login and item 1 the password, which is left as it
     * is when password is null. The first box of the last item is set to onStart.
     */
    static void configure(char code, String login, String password, boolean onStart) {
        pick(code);
        // The command labelled by string 33 must open AccountForm, which the next line checks.
        press(Strings.get(33));
        Form f = screen(AccountForm.class);
        ((TextField) f.get(0)).setString(login);
        if (password != null) {
            ((TextField) f.get(1)).setString(password);
        }
        ((ChoiceGroup) f.get(f.size() - 1)).setSelectedIndex(0, onStart);
        press(Strings.get(Strings.SAVE));
        screen(MainScreen.class);
    }

    /**
     * Saves the account with onStart false, picks its row again and presses the command labelled
     * by string 30. It does not wait for the connection; online or awaitRow do that.
     */
    static void connect(char code, String login, String password) {
        configure(code, login, password, false);
        pick(code);
        press(Strings.get(30));
    }

    static void online(final char code) {
        waitUntil("the account connected", new Check() {
            public boolean ok() {
                return IMLoader.getSession().isConnected(code);
            }
        });
    }

    /**
     * entry is a string id, and the list row whose text equals its label is selected.
     */
    static Form settingsPage(int entry) {
        press(Strings.get(Strings.SETTINGS));
        SettingsList settings = screen(SettingsList.class);
        for (int i = 0; i < settings.size(); i++) {
            if (settings.getString(i).equals(Strings.get(entry))) {
                LcduiAccess.select(settings, i);
            }
        }
        return screen(Form.class);
    }

    /**
     * Save is followed by OK on the confirmation before the service list returns.
     */
    static void saveSettings() {
        press(Strings.get(Strings.SAVE));
        press("OK");
        screen(MainScreen.class);
    }

    static List<String> rows() {
        SessionManager s = IMLoader.getMainView();
        List<String> r = new ArrayList<String>();
        // Count and texts are read while holding the SessionManager's monitor, so code that
        // changes the rows under the same lock cannot run between them.
        synchronized (s) {
            for (int i = 0; i < s.getItemCount(); i++) {
                r.add(s.getItemText(i));
            }
        }
        return r;
    }

    /**
     * Polls every 50 ms until the rows equal expected or WAIT runs out, then asserts, so a timeout
     * fails with both lists in the message.
     */
    static void waitRows(String what, List<String> expected) {
        long end = System.currentTimeMillis() + WAIT;
        while (!rows().equals(expected) && System.currentTimeMillis() < end) {
            sleep(50);
        }
        assertEquals(what, expected, rows());
    }

    static SessionManager select(String text) {
        SessionManager s = screen(SessionManager.class);
        int target = rows().indexOf(text);
        if (target < 0) {
            throw new AssertionError("no row " + text + " in " + rows());
        }
        // Presses DOWN or UP one key at a time until the selection reaches the row; going from row
        // 0 to row 2 takes two DOWN presses.
        while (s.getSelected() != target) {
            LcduiAccess.key(s, s.getKeyCode(s.getSelected() < target ? Canvas.DOWN : Canvas.UP));
        }
        return s;
    }
}
