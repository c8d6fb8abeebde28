package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import core.IMLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12, 11 and 13: receiving, sending and the active chats, with Peers on ICQ. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends ChatCase {
    static Peer bob;
    static Peer carol;

    @BeforeClass
    public static void setUp() throws Exception {
        startOnline();
        noMessageAlerts();
        bob = new Peer();
        bob.login('I', "bob", "pw");
    }

    /** Job 12: MsgAck, the add-sender prompt, the message in the chat, unread until viewed. */
    @Test
    public void a_receive() throws Exception {
        int m = mark();
        bob.send("Msg tr(I) id(me) text(hello) msgId(1)");
        gateSaw(m, "< \\S+ MsgAck msgId\\(g\\d+\\)");
        ConfirmForm ask = screen(ConfirmForm.class);
        assertEquals("Add user bob to contact list? ", ((StringItem) ask.get(0)).getText());
        chatShows('I', "bob", "<bob>: hello");
        unread("bob");
        press(Strings.get(Strings.DECLINE));
        open(screen(SessionManager.class), "bob");
        screen(ChatCanvas.class);
        assertFalse(ControlHub.getInstance().hasUnread(contact('I', "bob")));
    }

    /** Job 11: Send opens the compose box; the gate gets the escaped Msg and the chat shows it, and paints a reply with a colon before a smiley. */
    @Test(timeout = 60000)
    public void b_send() throws Exception {
        press(Strings.get(Strings.MENU));
        open(screen(SessionManager.class), "bob");
        press(Strings.get(Strings.SEND));
        screen(TextBox.class).setString("hi :)");
        int m = mark();
        press(Strings.get(Strings.SEND));
        gateSaw(m, "< \\S+ Msg tr\\(I\\) lgn\\(me\\) id\\(bob\\) text\\(hi :%29\\) msgId\\(\\d+\\) time\\(\\d+\\)");
        ChatCanvas chat = screen(ChatCanvas.class);
        chat.paint(Image.createImage(chat.getWidth(), chat.getHeight()).getGraphics());
        chatShows('I', "bob", "<You>: hi :)");
        bob.await("Msg tr\\(I\\) id\\(me\\) lgn\\(bob\\) text\\(hi :%29\\).*");
        bob.send("Msg tr(I) id(me) text(note: ok :%29) msgId(9)");
        chatShows('I', "bob", "<bob>: note: ok :)");
        chat.paint(Image.createImage(chat.getWidth(), chat.getHeight()).getGraphics());
    }

    /** Job 13: Close asks first only for a chat with unread messages; Close All leads to the contacts. */
    @Test
    public void c_activeChats() throws Exception {
        carol = new Peer();
        carol.login('I', "carol", "pw");
        carol.send("Msg tr(I) id(me) text(yo) msgId(2)");
        unread("carol");
        press(Strings.get(Strings.DECLINE));
        open(screen(SessionManager.class), "bob");
        press(Strings.get(Strings.BACK));
        ActiveChatsScreen list = screen(ActiveChatsScreen.class);
        assertEquals(2, list.getItemCount());
        list.setSelected(1);
        press("Close");
        assertEquals("Attention", screen(ConfirmForm.class).getTitle());
        press(Strings.get(Strings.CONFIRM));
        screen(ActiveChatsScreen.class);
        assertEquals(1, list.getItemCount());
        assertEquals("bob", list.getItemText(0));
        press("Close All");
        screen(SessionManager.class);
        assertFalse(ControlHub.getInstance().hasActiveChats());
    }

    /** Job 13: the active chats list on display gains the row of a chat a message opens; Open shows that chat, and a drag down scrolls it without a switch. */
    @Test
    public void d_activeChatsFollowAMessage() throws Exception {
        open(screen(SessionManager.class), "bob");
        press(Strings.get(Strings.BACK));
        final ActiveChatsScreen list = screen(ActiveChatsScreen.class);
        assertEquals(1, list.getItemCount());
        carol.send("Msg tr(I) id(me) text(again) msgId(3)");
        waitUntil("carol's row", () -> list.getItemCount() == 2);
        assertEquals("carol", list.getItemText(1));
        list.setSelected(1);
        press("Open");
        assertSame(ControlHub.getInstance().getContacts().get(Contact.makeKey('I', "carol")), screen(ChatCanvas.class));
        chatShows('I', "carol", "<carol>: again");
        ChatCanvas chat = screen(ChatCanvas.class);
        chat.pointerPressed(40, 60);
        chat.pointerDragged(40, 100);
        chat.pointerReleased(40, 100);
        sleep(300);
        assertSame(chat, current());
    }

    /** Job 13: scrolled down, each row of the active chats shows its own contact's avatar. */
    @Test
    public void d_scrolledActiveChatsShowTheirOwnAvatars() throws Exception {
        for (String id : new String[] {"dan", "eve", "fay", "gus"}) {
            Peer p = new Peer();
            p.login('I', id, "pw");
            p.send("Msg tr(I) id(me) text(hi) msgId(4)");
            unread(id);
            press(Strings.get(Strings.DECLINE));
        }
        press(Strings.get(Strings.ACTIVE_CHATS));
        ActiveChatsScreen list = screen(ActiveChatsScreen.class);
        for (int i = 0; i < 4; i++) {
            LcduiAccess.key(list, list.getKeyCode(Canvas.DOWN));
        }
        assertEquals(1, list.topIndex);
        Image red = Image.createImage(32, 32);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 32, 32);
        contact('I', "carol").setImage(red);
        Image shot = Image.createImage(list.getWidth(), list.getHeight());
        list.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 20, list.lineHeight + 20, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        press("Open");
    }

    /** Job 11's error path: Send after the account was signed in elsewhere asks to connect and sends nothing. */
    @Test
    public void e_sendWhileDisconnected() throws Exception {
        screen(ChatCanvas.class);
        new Peer().login('I', "me", "pw");
        waitUntil("ICQ signed off", () -> !IMLoader.getSession().isConnected('I'));
        int m = mark();
        press(Strings.get(Strings.SEND));
        assertEquals("Please connect to service.", screen(Alert.class).getString());
        assertFalse(gateLogged(m, "< \\S+ Msg .*"));
    }
}
