package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import core.IMLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Error paths: Fail 2 and Fail 48 on an account, the gate gone (job 30), an install the gate no longer knows (Err 30), an answer cut off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailureTest extends ServiceCase {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        loginTrial();
    }

    /** Fail 2: a wrong password for an account the gate knows gives the service's error alert. */
    @Test
    public void a_wrongPassword() throws Exception {
        new Peer().login('I', "bob", "right");
        connect('I', "bob", "wrong");
        waitUntil("the error alert", () -> Strings.get(Strings.ERROR_TITLE).equals(current().getTitle()));
        assertEquals(Strings.get(Strings.FAIL_TRANSPORT, "ICQ"), ((Alert) current()).getString());
        press("OK");
        waitUntil("the alert gone", () -> !(current() instanceof Alert));
        LcduiAccess.key(current(), Canvas.KEY_NUM0);
    }

    /** Fail 48: the account signing in from another place ends it here; its row goes offline. */
    @Test
    public void b_signedInElsewhere() throws Exception {
        connect('I', "carol", "pw");
        awaitRow('I', "Online");
        screen(MainScreen.class);
        new Peer().login('I', "carol", "pw");
        awaitRow('I', "Offline");
        screen(MainScreen.class);
    }

    /** Job 30: with the gate gone the connection notice offers Confirm, Settings, Website and Exit; Confirm retries, then notices again. */
    @Test
    public void c_gateGone() throws Exception {
        gate.destroy();
        gate.waitFor();
        final MainMenuForm notice = screen(MainMenuForm.class);
        assertEquals(Strings.get(Strings.ERROR_NOTICE), ((StringItem) notice.get(0)).getText());
        assertEquals(new HashSet<Object>(Arrays.asList(Strings.get(Strings.CONFIRM), Strings.get(Strings.SETTINGS),
                Strings.get(Strings.WEBSITE), Strings.get(Strings.EXIT))), new HashSet<Object>(LcduiAccess.labels(notice)));
        press(Strings.get(Strings.CONFIRM));
        waitUntil("a second notice", () -> current() instanceof MainMenuForm && current() != notice);
    }

    /** Err 30: back up, the gate does not know the install; Confirm re-registers it as a trial and logs in. */
    @Test
    public void d_unknownInstallRegistersAgain() throws Exception {
        int from = mark();
        startGate();
        gateSaw(from, "# ready.*");
        press(Strings.get(Strings.CONFIRM));
        gateSaw(from, "> - Err code\\(30\\).*");
        gateSaw(from, "< - AskGateOpt lckey\\(\\) br\\(MAINFULL-TRIAL\\) .*");
        gateSaw(from, "> \\w+ Transp end\\(true\\)");
        screen(MainScreen.class);
        assertFalse(SettingsStore.getRememberFlag());
    }

    /** Over HTTP, an answer whose body breaks off gives the connection notice. */
    @Test
    public void e_answerCutOff() throws Exception {
        GateClient c = new GateClient(new ProtocolHandler(IMLoader.getSession()));
        try (ServerSocket s = new ServerSocket(0)) {
            s.setSoTimeout((int) WAIT);
            c.setGateUrl("http://127.0.0.1:" + s.getLocalPort() + "/gate");
            c.setRequestPath("/im");
            c.start();
            c.enqueue("");
            try (Socket a = s.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(a.getInputStream()));
                int len = 0;
                for (String l; !(l = r.readLine()).isEmpty();) {
                    len = l.toLowerCase().startsWith("content-length:") ? Integer.parseInt(l.substring(15).trim()) : len;
                }
                r.skip(len);
                a.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nNop".getBytes());
            }
        }
        screen(MainMenuForm.class);
        c.stop();
    }
}
