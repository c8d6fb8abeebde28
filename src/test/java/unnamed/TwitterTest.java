/*
 * Drives Twitter (network 'W') against the gate in two ordered steps. On the first Connect the
 * gate answers with a sign-in alert and a Params line of tokens, and the test captures the browser
 * request. The second Connect must send those same tokens back. The second test reuses that online
 * account to tweet and refresh the timeline.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Jobs 6 and 32: Twitter sign-in on the web, then tweeting and the timeline. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwitterTest extends ChatCase {
    static final List<String> opened = new ArrayList<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        // Installed before start() so that no message the emulator shows is missed. The text of
        // each message is kept, and the opened URL is looked for in it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                opened.add(text);
            }
        });
        start();
    }

    /** Job 6: Goto alert, OK opens the page, Params are kept and the next Login carries them. */
    @Test
    public void a_signInOnTheWeb() throws Exception {
        int m = mark();
        loginTrial();
        // The password is null, so the form's password field is left untouched; the account signs
        // in with tokens.
        connect('W', "me", null);
        assertTrue(screen(Alert.class).getString().startsWith("Account details will require validation on official Twitter page."));
        // Captures token and secret from the gate's Params line. The rest of the test checks that
        // the client stored and resent exactly these values.
        Matcher p = Pattern.compile(".*accessToken\\((\\w+)\\) accessTokenSecret\\((\\w+)\\)")
                .matcher(gateSaw(m, "> \\S+ Params tr\\(W\\) .*"));
        assertTrue(p.matches());
        press("OK");
        waitUntil("the browser", new Check() {
            public boolean ok() {
                return opened.toString().contains(" http://127.0.0.1:" + PORT + "/gate/oauth?tr=W");
            }
        });
        screen(MainScreen.class);
        // Waits until the saved W settings hold the captured secret, meaning the MIDlet kept the
        // Params.
        waitUntil("the tokens kept", () -> p.group(2).equals(SettingsStore.loadSettings('W').get("accessTokenSecret")));
        m = mark();
        press("Connect");
        // The second Login must carry both tokens in extOpts, accessToken first and then
        // accessTokenSecret.
        gateSaw(m, "< \\S+ Login tr\\(W\\) .* extOpts\\(accessToken=" + p.group(1) + "&accessTokenSecret=" + p.group(2) + "\\)");
        online('W');
    }

    /** Job 32: a tweet starting with "d" goes to the own timeline; Update Timeline brings it into the chat. */
    @Test
    public void b_tweetAndRefresh() throws Exception {
        // Relies on a_signInOnTheWeb having left W online. The first Send opens the compose box
        // and the second one sends the text.
        open(screen(SessionManager.class), "FriendsTimeline");
        press(Strings.get(Strings.SEND));
        screen(TextBox.class).setString("dinner at 8");
        int m = mark();
        press(Strings.get(Strings.SEND));
        gateSaw(m, "< \\S+ Msg tr\\(W\\) lgn\\(me\\) id\\(me\\) text\\(dinner at 8\\) msgId\\(\\d+\\) time\\(\\d+\\) extOpts\\(twMsgId=\\w+\\)");
        screen(ChatCanvas.class);
        press("Update Timeline");
        // Update Timeline must send a refresh for the account before the tweet appears in the
        // FriendsTimeline chat.
        gateSaw(m, "< \\S+ Tw action\\(refresh\\) lgn\\(me\\)");
        chatShows('W', "FriendsTimeline", "<FriendsTimeline>: me: dinner at 8");
    }
}
