package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import core.IMLoader;

/** Jobs 27-29: Help topics, the About alert and the keypad lock, from MainScreen's menu. */
public class HelpAboutLockTest extends ChatCase {
    @BeforeClass
    public static void setUp() throws Exception {
        startOnline();
        noMessageAlerts();
    }

    /** Job 27: Help lists Website and the three topics; a topic opens its text form; Back twice returns. */
    @Test
    public void help() {
        press(Strings.get(Strings.HELP));
        OptionsList help = screen(OptionsList.class);
        assertEquals(4, help.size());
        assertEquals("Aim of the application", help.getString(1));
        assertEquals("Use of keys", help.getString(3));
        LcduiAccess.select(help, 2);
        Form topic = screen(Form.class);
        assertEquals("Short description", topic.getTitle());
        assertTrue(((StringItem) topic.get(0)).getText().contains("ICQ"));
        press(Strings.get(Strings.BACK));
        assertSame(help, screen(OptionsList.class));
        press(Strings.get(Strings.BACK));
        screen(MainScreen.class);
    }

    /** Job 28: About shows name, version, year and vendor. */
    @Test
    public void about() {
        screen(MainScreen.class);
        press(Strings.get(37));
        Alert about = screen(Alert.class);
        assertEquals("Messenger 4.0.3\n(c) 2012 ExampleVendor", about.getString());
        LcduiAccess.press(about, "OK");
        screen(MainScreen.class);
    }

    /**
     * Job 29: the lock holds against other screens and a single '#', and tells of a message that arrives; holding '#'
     * returns to MainScreen.
     */
    @Test
    public void lock() throws Exception {
        screen(MainScreen.class);
        press(Strings.get(103));
        final HelpCanvas lock = screen(HelpCanvas.class);
        waitUntil("the lock shown", () -> lock.isShown());
        final Field newMessages = HelpCanvas.class.getDeclaredField("showMessage");
        newMessages.setAccessible(true);
        assertFalse(newMessages.getBoolean(lock));
        Peer zoe = new Peer();
        zoe.login('I', "zoe", "pw");
        zoe.send("Msg tr(I) id(me) text(hi) msgId(1)");
        waitUntil("New messages! on the lock", () -> newMessages.getBoolean(lock));
        IMLoader.show(IMLoader.getMainView());
        LcduiAccess.key(lock, 35);
        LcduiAccess.key(lock, 53);
        assertSame(lock, current());
        LcduiAccess.holdKey(lock, 35);
        screen(MainScreen.class);
    }
}
