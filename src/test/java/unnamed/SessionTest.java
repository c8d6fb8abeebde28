package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 31 and 33: the gate's update offer, and a session the gate forgot (Err 1) taken up again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest extends ServiceCase {
    static final String UPDATE = "New version of IM+ available!";

    @BeforeClass
    public static void setUp() throws Exception {
        start("--expire", "5", "--version", "9.9", "--update-url", "http://127.0.0.1/u", "--update-notes", "faster (and smaller)");
    }

    /** Job 31: after login the update form shows the offered version and notes; Cancel returns to the service list. */
    @Test
    public void a_updateOffered() {
        loginTrial();
        waitUntil("the update form", () -> UPDATE.equals(current().getTitle()));
        assertTrue(((StringItem) ((Form) current()).get(1)).getText().startsWith("9.9"));
        assertEquals("faster (and smaller)\n", ((StringItem) ((Form) current()).get(2)).getText());
        press("Cancel");
        screen(MainScreen.class);
    }

    /** Job 33: after Err 1 the client logs in again and reconnects ICQ; the update offer is not shown twice. */
    @Test
    public void b_forgottenSessionIsTakenUp() {
        connect('I', "dave", "pw");
        awaitRow('I', "Online");
        gateSaw("# session \\w+ ended: expired");
        int from = mark();
        LcduiAccess.key(screen(MainScreen.class), IMLoader.getMainView().getKeyCode(Canvas.FIRE));
        ((ChoiceGroup) screen(ChoiceForm.class).get(1)).setSelectedIndex(1, true);
        press(Strings.get(Strings.SELECT));
        gateSaw(from, "> - Err code\\(1\\).*");
        String sid = gateSaw(from, "> \\w+ Id sid\\(\\w+\\)").split(" ")[1];
        gateSaw(from, "< " + sid + " Login tr\\(I\\) .*lgn\\(dave\\).*");
        gateSaw(from, "> " + sid + " UpdAvail .*");
        awaitRow('I', "Online");
        screen(MainScreen.class);
    }
}
