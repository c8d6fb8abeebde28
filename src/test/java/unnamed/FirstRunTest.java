package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the first-run notice on a fresh record store; Continue records the acceptance and goes on. */
public class FirstRunTest extends MidletCase {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void continueRecordsAcceptanceAndShowsSplash() {
        Form notice = screen(Form.class);
        assertEquals("Important!", notice.getTitle());
        assertTrue(((StringItem) notice.get(0)).getText().length() > 0);
        press(Strings.get(Strings.CONTINUE));
        screen(SplashCanvas.class);
        assertEquals(1, SettingsStore.readIntRecord(6));
    }
}
