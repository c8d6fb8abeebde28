/*
 * Keeps one list row per service code, with the codes array in the same order as the rows, and
 * rewrites each row's text and icon from the session state. init fills codes by an insertion sort
 * on protocol name, appends blank rows and fills them through refresh, so after one init row i
 * describes codes[i]. commandAction maps the selected row back to its code and either acts on the
 * session or opens another screen through IMLoader. Status changes reported from elsewhere arrive
 * through markConnecting, markConnected, updateStatus and reset, which look the code up and
 * rewrite only that row.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The navigator: the home screen listing every service with its status, and the program menu
 * that opens the other screens. The show() and hide() hooks are called by IMLoader.setScreen,
 * which puts the screen on the display itself, so show() only brings the rows up to date.
 */
public final class MainScreen extends List implements CommandListener {
    /**
     * Created on the first getInstance call; the static disconnect goes through it to bring this
     * screen forward without holding a reference.
     */
    private static MainScreen instance = null;
    /**
     * Service codes in row order, parallel to the list rows; empty until init, so row updates
     * before init match nothing and commandAction falls back to '?'.
     */
    private char[] codes = new char[0];
    /**
     * The plain title is kept apart so setBusy can add or drop the " ..." suffix without it piling
     * up on repeated calls.
     */
    private String title;
    private Command contactsCommand;
    private Command connectCommand;
    private Command disconnectCommand;
    private Command statusCommand;
    private Command configureCommand;
    private Command connectAllCommand;
    private Command disconnectAllCommand;
    private Command settingsCommand;
    private Command aboutCommand;
    private Command helpCommand;
    private Command lockCommand;
    private Command quitCommand;

    private MainScreen() {
        super(Strings.get(28), List.IMPLICIT);
        title = Strings.get(28);
    }

    public static MainScreen getInstance() {
        if (instance == null) {
            instance = new MainScreen();
        }
        return instance;
    }

    /**
     * One row per service, sorted by name; selecting a row opens its status form.
     */
    public final void init() {
        // The table's keys are Character objects holding the service codes, and its size fixes how
        // many rows the list gets.
        Hashtable accounts = MessengerManager.getAccounts();
        codes = new char[accounts.size()];
        int n = 0;
        for (Enumeration e = accounts.keys(); e.hasMoreElements(); ) {
            char c = ((Character) e.nextElement()).charValue();
            // Insertion sort: the new code is placed after every earlier code whose protocol name
            // compares lower or equal, shifting greater ones right. Example: names B then A
            // arrive, giving [B] and then, after one shift, [A, B].
            int i = n++;
            while (i > 0 && MessengerManager.getProtocolName(codes[i - 1])
                    .compareTo(MessengerManager.getProtocolName(c)) > 0) {
                codes[i] = codes[i - 1];
                i--;
            }
            codes[i] = c;
        }
        // Rows are appended blank first so the list length matches codes; only then can refresh
        // and setRow write into them by index.
        for (int i = 0; i < codes.length; i++) {
            append("", null);
        }
        refresh();
        // Priorities 1 to 12 fix the menu order. statusCommand becomes the implicit list's select
        // action instead of a separate menu entry, so choosing a row opens that service's status
        // form.
        contactsCommand = new Command(Strings.get(29), Command.SCREEN, 1);
        connectCommand = new Command(Strings.get(30), Command.SCREEN, 2);
        disconnectCommand = new Command(Strings.get(31), Command.SCREEN, 3);
        statusCommand = new Command(Strings.get(32), Command.SCREEN, 4);
        configureCommand = new Command(Strings.get(33), Command.SCREEN, 5);
        connectAllCommand = new Command(Strings.get(34), Command.SCREEN, 6);
        disconnectAllCommand = new Command(Strings.get(35), Command.SCREEN, 7);
        settingsCommand = new Command(Strings.get(Strings.SETTINGS), Command.SCREEN, 8);
        aboutCommand = new Command(Strings.get(37), Command.SCREEN, 9);
        helpCommand = new Command(Strings.get(Strings.HELP), Command.SCREEN, 10);
        lockCommand = new Command(Strings.get(103), Command.SCREEN, 11);
        quitCommand = new Command(Strings.get(Strings.EXIT), Command.EXIT, 12);
        setSelectCommand(statusCommand);
        addCommand(contactsCommand);
        addCommand(connectCommand);
        addCommand(disconnectCommand);
        addCommand(configureCommand);
        addCommand(connectAllCommand);
        addCommand(disconnectAllCommand);
        addCommand(settingsCommand);
        addCommand(aboutCommand);
        addCommand(helpCommand);
        addCommand(lockCommand);
        addCommand(quitCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        MessengerManager session = IMLoader.getSession();
        int index = getSelectedIndex();
        // A selected index outside codes, such as -1 when the list has no rows, gives the code
        // '?', which is then passed to whichever action was chosen.
        char code = (index >= 0 && index < codes.length) ? codes[index] : '?';
        if (c == contactsCommand) {
            showContacts();
        } else if (c == connectCommand) {
            connect(code, (byte) -1);
        } else if (c == disconnectCommand) {
            // The disconnect only runs for a service that is connected or still queued to connect;
            // otherwise the command does nothing.
            if (session.isConnected(code) || session.queuedAccounts.contains(new Character(code))) {
                disconnect(code);
            }
        } else if (c == statusCommand) {
            new ChoiceForm(code);
        } else if (c == configureCommand) {
            IMLoader.show(new AccountForm(code));
        } else if (c == connectAllCommand) {
            connectAll();
        } else if (c == disconnectAllCommand) {
            session.disconnectAll();
            // refresh runs after disconnectAll so the rows show the session's new state before the
            // notice appears.
            refresh();
            showInfo(Strings.get(43));
        } else if (c == settingsCommand) {
            SettingsList.getInstance().show(this);
        } else if (c == aboutCommand) {
            IMLoader loader = IMLoader.getInstance();
            // The about text is built from the application properties; Alert.FOREVER keeps it up
            // until dismissed, then this screen returns.
            IMLoader.showAlertNow(Strings.get(37), loader.getProperty("MIDlet-Name") + " "
                    + loader.getProperty("MIDlet-Version") + "\n(c) " + loader.getProperty("CP-Date")
                    + " " + loader.getProperty("MIDlet-Vendor"), null, AlertType.INFO,
                    Alert.FOREVER, this);
        } else if (c == helpCommand) {
            new OptionsList();
        } else if (c == lockCommand) {
            HelpCanvas lock = new HelpCanvas(this);
            lock.setShowMessage(ControlHub.getInstance().hasUnreadMessages());
            IMLoader.setScreen(lock, true);
        } else if (c == quitCommand) {
            IMLoader.getInstance().quit(true);
        }
    }

    /**
     * Connects every configured service that is not connected yet.
     */
    private void connectAll() {
        // Counts only services with stored credentials, and among them the ones not yet connected.
        // Example: three services, two with credentials, one of those connected: configured 2,
        // waiting 1, so connectAll runs.
        MessengerManager session = IMLoader.getSession();
        int configured = 0;
        int waiting = 0;
        for (int i = 0; i < codes.length; i++) {
            if (SettingsStore.getInstance().hasCredentials(codes[i])) {
                configured++;
                if (!session.isConnected(codes[i])) {
                    waiting++;
                }
            }
        }
        if (configured == 0) {
            showInfo(Strings.get(166));
        } else if (waiting == 0) {
            showInfo(Strings.get(41));
        } else {
            // The notice depends on session.ready, but connectAll is called either way once at
            // least one service is waiting.
            if (session.ready) {
                showInfo(Strings.get(42));
            }
            session.connectAll();
        }
    }

    /**
     * Checks run in order, already connected first and missing credentials second; only when both
     * pass does this screen come forward and the session start the service with the given status,
     * which commandAction passes as -1.
     */
    public final void connect(char code, byte status) {
        MessengerManager session = IMLoader.getSession();
        if (session.isConnected(code)) {
            showInfo(Strings.get(44));
        } else if (!SettingsStore.getInstance().hasCredentials(code)) {
            showInfo(Strings.get(166));
        } else {
            IMLoader.show(this);
            session.connectAccount(code, status);
        }
    }

    /**
     * Static so callers without the instance can use it; the navigator is shown before the session
     * is asked to drop the service.
     */
    public static void disconnect(char code) {
        IMLoader.show(getInstance());
        IMLoader.getSession().disconnectAccount(code);
    }

    /**
     * A timed notice of 3000 ms that falls back to this screen when it closes.
     */
    private void showInfo(String text) {
        IMLoader.showAlertNow(Strings.get(Strings.INFO_TITLE), text, null, AlertType.INFO, 3000,
                this);
    }

    public final void show() {
        refresh();
    }

    public final void hide() {
    }

    /**
     * showScreen, back, openScreen and showMainMenu each only put this screen on the display.
     */
    public final void showScreen() {
        IMLoader.show(this);
    }

    public final void back() {
        IMLoader.show(this);
    }

    public final void openScreen() {
        IMLoader.show(this);
    }

    public final void showMainMenu() {
        IMLoader.show(this);
    }

    /**
     * The contact list is complete (or asked for): bring the rows up to date and show the list.
     */
    public final void showContacts() {
        // Rows are refreshed before switching away so they are current when the user returns; the
        // contact list itself is IMLoader's main view.
        refresh();
        IMLoader.show(IMLoader.getMainView());
    }

    /**
     * The gate session is up: the login notice gives way to this screen.
     */
    public final void close() {
        // Only an empty display or an alert is replaced, so a screen the user opened in the
        // meantime stays in front.
        Displayable current = IMLoader.getDisplay().getCurrent();
        if (current == null || current instanceof Alert) {
            IMLoader.show(this);
        }
    }

    public final void reset() {
        // Every row is set to status 6, the offline icon, without asking the session, and the busy
        // mark is cleared.
        setBusy(false);
        for (int i = 0; i < codes.length; i++) {
            setRow(i, (byte) 6);
        }
    }

    /**
     * Marks the title while a request to the gate is under way.
     */
    public final void setBusy(boolean busy) {
        setTitle(busy ? title + " ..." : title);
    }

    public final void markConnecting(char code) {
        // An unknown code gives -1 and is ignored. The row shows string 46 with the protocol name
        // filled into its {%1} slot, plus the offline icon until a real status arrives.
        int i = indexOf(code);
        if (i >= 0) {
            set(i, Strings.get(46, MessengerManager.getProtocolName(code)),
                    ImageCache.getStatusIcon((byte) 6));
        }
    }

    public final void markConnected(char code) {
        // The status is read from the session at call time; an unknown code gives -1, which setRow
        // ignores.
        setRow(indexOf(code), IMLoader.getSession().getStatus(code));
    }

    public final void updateStatus(char code, byte status) {
        setRow(indexOf(code), status);
    }

    public final void setContactState(char code, byte status) {
        // Same effect as updateStatus; both names write the service's row.
        updateStatus(code, status);
    }

    final void closeHelp() {
        IMLoader.resetNavigation();
        IMLoader.show(this);
    }

    /**
     * Rows from the session: connected services show their status, started ones the connecting
     * text, the rest offline.
     */
    private void refresh() {
        // Order matters: a connected service shows its status even if it is also queued, and only
        // unconnected queued ones show the connecting text.
        MessengerManager session = IMLoader.getSession();
        for (int i = 0; i < codes.length; i++) {
            if (session.isConnected(codes[i])) {
                setRow(i, session.getStatus(codes[i]));
            } else if (session.queuedAccounts.contains(new Character(codes[i]))) {
                markConnecting(codes[i]);
            } else {
                setRow(i, (byte) 6);
            }
        }
    }

    private void setRow(int i, byte status) {
        // Out-of-range indexes, such as -1 from indexOf, are ignored, so callers need no check.
        // The row reads "protocol name - status text", and ImageCache turns any status outside 1
        // to 6 into the offline icon.
        if (i >= 0 && i < codes.length) {
            set(i, MessengerManager.getProtocolName(codes[i]) + " - " + Contact.statusText(status),
                    ImageCache.getStatusIcon(status));
        }
    }

    private int indexOf(char code) {
        // Linear scan returning the first match, or -1 when the code has no row.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                return i;
            }
        }
        return -1;
    }
}
