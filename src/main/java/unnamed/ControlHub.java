package unnamed;

import core.IMLoader;
import core.ItemStore;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The chat manager. It keeps one ChatCanvas per open chat, keyed by the contact's describe() key,
 * the active chats in tab order, and the unread marks (a contact is marked when a message arrives
 * while its chat is not on display; showing the chat clears the mark). It is also the session
 * listener that brings gate events to the user: incoming messages, service failures, gate error
 * texts, connected services (contact-list hash) and the end of the login (connect on start).
 */
public final class ControlHub extends EventAdapter {
    private static ControlHub instance;

    /** Tab arrows, drawn in the chat header while several chats are open. */
    public final Image leftImage;
    public final Image rightImage;
    /** Its height sets the strip CursorBlinkTask repaints. */
    public final Image cursorImage;

    /** describe() key -> ChatCanvas. */
    private final Hashtable chats = new Hashtable();
    /** describe() keys of the active chats, in tab order. */
    private final Vector activeChats = new Vector();
    /** describe() keys of the contacts with messages not yet seen. */
    private final Vector unread = new Vector();
    /** describe() key -> twMsgId of the last message received in that (Twitter) chat. */
    private final Hashtable lastMessageIds = new Hashtable();

    private ControlHub() {
        leftImage = ImageCache.getCachedImage("/tab_left.png");
        rightImage = ImageCache.getCachedImage("/tab_right.png");
        cursorImage = ImageCache.getCachedImage("/cursor.png");
    }

    public static synchronized ControlHub getInstance() {
        if (instance == null) {
            instance = new ControlHub();
        }
        return instance;
    }

    /** Registers for the session events. */
    public final void start() {
        IMLoader.getSession().addListener(this);
    }

    /**
     * A contact went online: the "When user goes online" action (record 16: 0 nothing, 1 play
     * sound, 2 vibrate).
     */
    public final void onContactOnline() {
        if (SettingsList.onlineAction == 1) {
            AlertType.INFO.playSound(IMLoader.getDisplay());
        } else if (SettingsList.onlineAction == 2) {
            IMLoader.getDisplay().vibrate(500);
        }
    }

    /**
     * Repaints the screen on display, so tab arrows and marks follow the chats; the active chats
     * list on display gets its rows rebuilt first.
     */
    public final void refresh() {
        Displayable current = IMLoader.getDisplay().getCurrent();
        if (current instanceof ActiveChatsScreen) {
            ((ActiveChatsScreen) current).rebuildList();
        }
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
        }
    }

    // ---- chats ----

    /** The contact's chat, created (and added to the active chats) when there is none. */
    public final ChatCanvas getContactView(Contact contact) {
        String key = contact.describe();
        ChatCanvas chat = (ChatCanvas) chats.get(key);
        if (chat == null) {
            chat = new ChatCanvas(contact);
            chats.put(key, chat);
        }
        if (!activeChats.contains(key)) {
            activeChats.addElement(key);
        }
        return chat;
    }

    /** Shows the contact's chat; true when a chat is open. */
    public final boolean openChat(Contact contact) {
        if (contact == null) {
            return false;
        }
        IMLoader.show(getContactView(contact));
        return true;
    }

    public final boolean hasConversation(Contact contact) {
        return contact != null && chats.containsKey(contact.describe());
    }

    public final boolean hasActiveChats() {
        return activeChats.size() > 0;
    }

    /** The live list of describe() keys in tab order. */
    public final Vector getActiveChats() {
        return activeChats;
    }

    /** Drops the contact's chat with its messages and its unread mark. */
    public final void clearMessages(Contact contact) {
        if (contact == null) {
            return;
        }
        chats.remove(contact.describe());
        unread.removeElement(contact.describe());
    }

    /** Takes the contact out of the active chats. */
    public final void removeChat(Contact contact) {
        if (contact == null) {
            return;
        }
        activeChats.removeElement(contact.describe());
        lastMessageIds.remove(contact.describe());
    }

    /** Closes the chat and re-places the contact's row (online-only mode hides it again). */
    public final void closeChat(Contact contact) {
        if (contact == null) {
            return;
        }
        clearMessages(contact);
        removeChat(contact);
        if (IMLoader.getItemStore().containsKey(contact.describe())) {
            SessionManager.getInstance().updateContact(contact);
        }
    }

    /** The contact was deleted: nothing of its chat is kept. */
    public final void forgetContact(Contact contact) {
        clearMessages(contact);
        removeChat(contact);
    }

    /** The history form may delete the records; the chat is shown again. */
    public final boolean confirmClearHistory(Contact contact) {
        if (contact == null) {
            return false;
        }
        IMLoader.show(getContactView(contact));
        return true;
    }

    /**
     * Called by the chat's "Close dialog" command after it has moved to the next tab or the
     * contact list: the chat left is closed.
     */
    public final void select(Contact contact) {
        closeChat(contact);
    }

    // ---- tabs ----

    /** The tab arrows show while more than one chat is open. */
    public final boolean isVisible() {
        return activeChats.size() > 1;
    }

    public final void moveLeft() {
        move(-1);
    }

    public final void moveRight() {
        move(1);
    }

    private void move(int step) {
        int count = activeChats.size();
        if (count < 2) {
            return;
        }
        Displayable current = IMLoader.getDisplay().getCurrent();
        int index = -1;
        for (int i = 0; i < count; i++) {
            if (chats.get(activeChats.elementAt(i)) == current) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        ChatCanvas next = (ChatCanvas) chats.get(activeChats.elementAt((index + step + count) % count));
        if (next != null) {
            IMLoader.show(next);
        }
    }

    // ---- unread marks ----

    public final boolean hasUnread(Contact contact) {
        return contact != null && unread.contains(contact.describe());
    }

    public final boolean hasUnread() {
        return unread.size() > 0;
    }

    public final boolean hasUnreadMessages() {
        return unread.size() > 0;
    }

    /** Same mark as hasUnread(contact): the chat has not been seen since its last message. */
    public final boolean hasPending(Contact contact) {
        return hasUnread(contact);
    }

    /** The chat is on display: its messages are seen. */
    public final void clearPending(Contact contact) {
        if (contact != null) {
            unread.removeElement(contact.describe());
        }
    }

    /** The chat header's unread icon blinks while any message is unread. */
    public final boolean isBlinking() {
        return hasUnreadMessages();
    }

    // ---- the unread icon tap (ItemListScreen.purgeStaleEntries) ----

    public final boolean isSyncing() {
        return hasUnreadMessages();
    }

    /** describe() key -> ChatCanvas of the open chats. */
    public final Hashtable getContacts() {
        return chats;
    }

    public final boolean isStale(Contact contact) {
        return hasUnread(contact);
    }

    /** Opens the chat that holds unread messages. */
    public final void openUnreadChat(Contact contact) {
        openChat(contact);
    }

    // ---- contacts leaving the item store (account disconnected) ----

    public final boolean isSynced(Contact contact) {
        return hasConversation(contact);
    }

    /** The contact is gone from the list, so its chat goes too. */
    public final void sync(Contact contact) {
        forgetContact(contact);
    }

    /** Same as sync: a chat is only kept for contacts in the list. */
    public final void unsync(Contact contact) {
        forgetContact(contact);
    }

    public final void refreshSync(Contact contact) {
        refresh();
    }

    /** twMsgId of the last message received in the contact's chat, or null. */
    final String getLastMessageId(Contact contact) {
        return (String) lastMessageIds.get(contact.describe());
    }

    // ---- session events ----

    /** After login: connect the accounts set to connect on start. */
    public final void onStart() {
        IMLoader.getSession().connectOnStart();
    }

    /**
     * A service is connected. Its contact-list hash is kept; when the gate sends the hash already
     * stored, the gate sends no list and the cached one is loaded.
     */
    public final void onConnected(char transport, byte status, String cleHash) {
        if (cleHash == null || cleHash.equals("")) {
            return;
        }
        if (cleHash.equals(SettingsStore.getInstance().getKeyHash(transport))) {
            ItemStore.loadType(transport);
        }
        SettingsStore.getInstance().setKeyHash(transport, cleHash);
    }

    /** A service failure. */
    public final void onServiceFailure(char transport, String message) {
        if (message != null) {
            IMLoader.showAlert(Strings.get(Strings.ERROR_TITLE), message, null, AlertType.ERROR, Alert.FOREVER, null);
        }
    }

    /** An error text from the gate. */
    public final void onError(String text) {
        if (text != null) {
            IMLoader.showAlert(Strings.get(Strings.ERROR_TITLE), text, null, AlertType.ERROR, Alert.FOREVER, null);
        }
    }

    /**
     * An incoming message: it goes to the contact's chat and to the history. Unless that chat is
     * on display, the contact is marked unread and the new-message notification runs.
     */
    public final void onIncomingMessage(Contact contact, String text, String extOpts, String time) {
        if (contact == null || text == null) {
            return;
        }
        String msgId = getOption(extOpts, "twMsgId");
        if (msgId != null) {
            lastMessageIds.put(contact.describe(), msgId);
        }
        ChatCanvas chat = getContactView(contact);
        chat.addMessage((byte) 1, text);
        HistoryManager.getInstance().storeMessage(contact, (byte) 1, text);

        if (IMLoader.getDisplay().getCurrent() != chat) {
            if (!unread.contains(contact.describe())) {
                unread.addElement(contact.describe());
            }
            if (IMLoader.getItemStore().containsKey(contact.describe())) {
                SessionManager.getInstance().updateContact(contact);
            }
            refresh();
            // the keypad lock ignores setScreen, so its own line tells of the message
            if (IMLoader.getDisplay().getCurrent() instanceof HelpCanvas) {
                ((HelpCanvas) IMLoader.getDisplay().getCurrent()).setShowMessage(true);
            }
            // "When you have a new message": record 13 play sound, record 15 alert message
            if (SettingsList.soundEnabled) {
                AlertType.INFO.playSound(IMLoader.getDisplay());
            }
            if (SettingsList.alertEnabled) {
                // 23: "You've received a message from {%1}"; shown after the screen changes already
                // asked for (the add-sender prompt), so that the alert returns to that screen
                final String notice = Strings.get(23, contact.getNick());
                IMLoader.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        IMLoader.showAlert(Strings.get(Strings.NEW_MESSAGE), notice, null, AlertType.INFO, 3000, null);
                    }
                });
            }
        }
    }

    /** The value of key in extOpts "k=v&k=v", or null. */
    private static String getOption(String extOpts, String key) {
        if (extOpts == null) {
            return null;
        }
        int start = 0;
        while (start < extOpts.length()) {
            int end = extOpts.indexOf('&', start);
            if (end < 0) {
                end = extOpts.length();
            }
            String pair = extOpts.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return pair.substring(eq + 1);
            }
            start = end + 1;
        }
        return null;
    }
}
