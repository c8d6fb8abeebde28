/*
 * MIDlet entry point and central holder for the application's managers. The constructor stores
 * itself in a static field, creates the session, item store, views and sync hub, and starts the
 * hub. startApp shows an acceptance notice until record 6 holds 1, then the splash screen. Other
 * code reaches the managers through static getters that read that instance. setScreen routes every
 * screen change and runs the show or hide hooks of MainScreen, SessionManager and ChatCanvas.
 * Alerts go through showAlertNow, and when another alert is already visible showAlert retries them
 * on the shared timer.
 */
package core;

import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ActivationForm;
import unnamed.HistoryManager;
import unnamed.ControlHub;
import unnamed.Strings;
import unnamed.SettingsStore;
import unnamed.StatusManager;
import unnamed.MessengerManager;
import unnamed.ItemListScreen;
import unnamed.SettingsList;
import unnamed.SplashCanvas;
import unnamed.MainScreen;
import unnamed.SessionManager;
import unnamed.ChatCanvas;

public class IMLoader extends MIDlet implements CommandListener {

    /**
     * Sentinel timeout. When showAlertNow receives this value it does not call setTimeout, so the
     * Alert keeps its default timeout.
     */
    public static int noTimeout = -3;
    private static Timer timer = null;
    private static IMLoader instance = null;
    private SessionManager mainView;
    private MainScreen navigator;
    private MessengerManager session;
    private ItemStore itemStore;
    private HistoryManager history;
    private ControlHub syncManager;
    /**
     * Set by pauseApp. showMain clears it, and if it was set, showMain first wakes the connection.
     */
    public static transient boolean paused = false;
    private Command continueCommand;
    private Command exitCommand;
    /**
     * True until the first showMain call shows the splash screen; later calls show the current
     * screen again instead.
     */
    private boolean splashPending = true;
    /**
     * quit stores its argument here just before destroyApp reads it.
     */
    private boolean showExitAlert = true;
    /**
     * Stays 1 unless the CustomItem class can be loaded, which raises it to 2.
     */
    public int uiMode = 1;
    public String platformName = null;
    private Form importantForm;
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * screenLocked and lockedScreen are set together by setScreen(screen, true) and cleared
     * together by resetNavigation.
     */
    private static boolean screenLocked = false;
    private static Displayable lockedScreen = null;

    public IMLoader() {
        // The timer and instance are assigned first because the managers created below reach
        // IMLoader through its static getters.
        timer = new Timer();
        instance = this;
        try {
            Class.forName("javax.microedition.lcdui.CustomItem");
            uiMode = 2;
        } catch (Exception e) {
        }
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            if (platform.startsWith("SonyEricsson")) {
                platformName = "SE";
            }
        }
        if (instance.platformName != null) {
            instance.platformName.startsWith("SE");
        }
        leftSoftKey = 4;
        rightSoftKey = 2;
        Strings.init();
        SettingsList.getInstance().populate();
        session = MessengerManager.getInstance();
        // The session must be assigned before ItemStore is built, because the ItemStore
        // constructor calls IMLoader.getSession() to register its listener.
        itemStore = new ItemStore();
        mainView = SessionManager.getInstance();
        navigator = MainScreen.getInstance();
        history = HistoryManager.getInstance();
        navigator.init();
        syncManager = ControlHub.getInstance();
        syncManager.start();
    }

    protected void startApp() {
        // Any value other than 1, including a record that has never been written, shows the notice
        // again.
        int noticeAccepted = SettingsStore.readIntRecord(6);
        if (noticeAccepted != 1) {
            importantForm = new Form("Important!");
            importantForm.append(Strings.getImportantText());
            continueCommand =
                    new Command(Strings.get(Strings.CONTINUE), Command.OK, 1);
            exitCommand = new Command(Strings.get(Strings.EXIT), Command.BACK, 2);
            importantForm.addCommand(continueCommand);
            importantForm.addCommand(exitCommand);
            importantForm.setCommandListener(this);
            // Returning here keeps the main flow from starting until Continue is pressed; Exit
            // quits from the notice instead.
            setScreen(importantForm, false);
            return;
        }
        showMain();
    }

    private void showMain() {
        if (paused) {
            session.getConnection().wakeUp();
        }
        paused = false;
        Display display = Display.getDisplay(this);
        Displayable current = display.getCurrent();
        // After the first call, the current screen is passed through setScreen again so the show
        // and hide hooks run once more.
        if (!splashPending) {
            setScreen(current, false);
            return;
        }
        setScreen(new SplashCanvas(), false);
        splashPending = false;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == continueCommand) {
            SettingsStore.writeIntRecord(1, 6);
            showMain();
        } else if (command == exitCommand) {
            quit(false);
        } else if (command == null) {
            try {
                IMLoader.getInstance().
                        platformRequest(Strings.URL);
            } catch (ConnectionNotFoundException ce) {
                showAlertNow(Strings.get(Strings.ERROR_TITLE),
                        "Error open URL " + Strings.URL,
                        null, AlertType.ERROR, 3000, importantForm);
            }
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    /**
     * Disconnects all sessions and resets status. If the connection is still sending, it waits up
     * to one second, or less if wakeUp notifies first, and then stops the connection.
     */
    protected void destroyApp(boolean unconditional) {
        session.disconnectAll();
        if (showExitAlert) {
            showAlertNow(null, Strings.get(Strings.EXIT_MESSAGE),
                    null, AlertType.INFO, 1000, null);
        }
        StatusManager.getInstance().reset();
        if (!session.getConnection().isSending()) {
            return;
        }
        synchronized (this) {
            try {
                wait(1000);
            } catch (Exception e) {
            }
        }
        session.getConnection().stop();
    }

    public final void quit(boolean exitAlert) {
        showExitAlert = exitAlert;
        // destroyApp runs before instance is cleared, because destroyApp itself reaches the
        // session and the display through instance.
        destroyApp(true);
        instance = null;
        notifyDestroyed();
    }

    public final void wakeUp() {
        synchronized (this) {
            try {
                // Ends the one-second wait in destroyApp early, once sending is done.
                notify();
            } catch (Exception e) {
            }
        }
    }

    public static boolean isTrialMode() {
        return false;
    }

    public static boolean hasMediaApi() {
        boolean available = false;
        try {
            Class.forName("javax.microedition.media.Manager");
            available = true;
        } catch (Exception e) {
        }
        return available;
    }

    /**
     * instance is null before the constructor runs and after quit, so the getters below that
     * dereference it throw NullPointerException in those windows.
     */
    public static final IMLoader getInstance() {
        return instance;
    }

    public static final Display getDisplay() {
        return Display.getDisplay(instance);
    }

    public static final MessengerManager getSession() {
        return instance.session;
    }

    public static final ItemStore getItemStore() {
        return instance.itemStore;
    }

    public static final HistoryManager getHistory() {
        return instance.history;
    }

    public static ControlHub getSyncManager() {
        return instance.syncManager;
    }

    public static final SessionManager getMainView() {
        return instance.mainView;
    }

    public static final MainScreen getNavigator() {
        return instance.navigator;
    }

    /**
     * When the application attribute is missing or empty, known keys fall back to built-in values.
     * Any other key gives an empty string, so callers never receive null from here.
     */
    public final String getProperty(String param) {
        String property = getAppProperty(param);
        if (property == null || "".equals(property)) {
            if ("GATE-URL".equals(param)) {
                return "http://gates.vendor.example/gate";
            } else if ("MIDlet-Info-URL".equals(param)) {
                return "http://www.vendor.example";
            } else if ("MIDlet-Version".equals(param)) {
                return "4.0.3";
            } else if ("MIDlet-Name".equals(param)) {
                return "IM+";
            } else if ("CP-Date".equals(param)) {
                return "2012";
            } else if ("MIDlet-Vendor".equals(param)) {
                return "ExampleVendor";
            }
            return "";
        }
        return property;
    }

    /**
     * Starts the connection, then logs in automatically if the remember flag is set, or else shows
     * the activation form.
     */
    public final void initServices() {
        ItemListScreen.initMetrics();
        session.getConnection().start();
        if (SettingsStore.getInstance().
                getRememberFlag()) {
            session.sendLogin();
        } else {
            ActivationForm.show();
        }
    }

    /**
     * Returns true when the alert appeared at once. Otherwise it schedules an AlertTask that first
     * fires after 1000 ms and repeats every 1000 ms until an attempt succeeds, and returns false.
     */
    public static boolean showAlert(String title, String text, Image image,
            AlertType alertType, int timeout, Displayable displayable) {
        boolean shown = true;
        if (!showAlertNow(title, text, image, alertType,
                timeout, displayable)) {
            timer.schedule(new AlertTask(title, text, image, alertType,
                    timeout, displayable), 1000L, 1000L);
            shown = false;
        }
        return shown;
    }

    /**
     * Synchronized, so two callers cannot both see a non-alert screen and then replace each
     * other's alerts.
     */
    public static synchronized boolean showAlertNow(String title, String text,
            Image image, AlertType alertType, int timeout, Displayable displayable) {
        Display display = Display.getDisplay(instance);
        // When displayable is null, the screen to return to is whatever was current before the
        // alert, which may be null.
        Displayable next = null;
        if (displayable != null) {
            next = displayable;
        } else {
            next = display.getCurrent();
        }
        // Only one alert is shown at a time. When the current screen is already an Alert, nothing
        // is shown and false is returned, which tells showAlert to retry.
        if (display.getCurrent() instanceof Alert) {
            return false;
        }
        Alert alert = new Alert(title, text, image, alertType);
        if (timeout != noTimeout) {
            alert.setTimeout(timeout);
        }
        alert.addCommand(new Command("OK", Command.OK, 0));
        // Every command on the alert, including the OK command added above, goes to
        // AlertDismissListener, which shows the recorded next screen.
        alert.setCommandListener(new AlertDismissListener(next));
        setScreen(alert, false);
        return true;
    }

    public static void show(Displayable screen) {
        setScreen(screen, false);
    }

    /**
     * Releases the lock taken by setScreen(screen, true), so later calls change the screen again.
     */
    public static void resetNavigation() {
        screenLocked = false;
        lockedScreen = null;
    }

    /**
     * With lock true, the screen becomes locked after it is shown. Until resetNavigation()
     * runs, every later call is ignored while that screen stays visible. The show and hide hooks
     * keep MainScreen and SessionManager in step with the display.
     */
    public static void setScreen(Displayable screen, boolean lock) {
        // a locked screen stays as long as it is shown
        if (screenLocked && lockedScreen != null
                && lockedScreen.isShown()) {
            return;
        }
        // Every call runs one hook on each of MainScreen and SessionManager: show when that class
        // is the target, hide otherwise.
        if (screen instanceof MainScreen) {
            MainScreen.getInstance().show();
        } else {
            MainScreen.getInstance().hide();
        }
        if (screen instanceof SessionManager) {
            SessionManager.getInstance().show();
        } else {
            SessionManager.getInstance().hide();
        }
        // Entering a chat clears its notifications. Leaving a ChatCanvas for any other screen
        // resets that chat's notifications, and the display is checked before setCurrent changes
        // it.
        if (screen instanceof ChatCanvas) {
            ChatCanvas.clearNotifications();
        } else {
            if (Display.getDisplay(instance).
                    getCurrent() instanceof ChatCanvas) {
                ((ChatCanvas) Display.getDisplay(instance).
                        getCurrent()).resetNotifications();
            }
        }
        Display.getDisplay(instance).setCurrent(screen);
        // The lock is recorded only after the screen has been set, so the lock check at the top
        // affects only later calls.
        if (lock) {
            screenLocked = true;
            lockedScreen = screen;
        }
    }
}
