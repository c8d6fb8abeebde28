/*
 * Shows the open chats as a list, one row per id in ControlHub's active-chat Vector, and turns
 * soft-key commands into open, close, close-all and back actions. Closing while unread messages
 * exist first shows a ConfirmForm, whose listener (CloseChatListener or CloseAllListener) calls
 * back into closeChat or closeAllChats. A BlinkTask on blinkTimer flips blinkOn once a second, and
 * paint draws the unread icon at the top-right corner only while it is set. Row order from
 * rebuildList, selection lookup in commandAction and the avatar lookup in paintItems all index
 * that same Vector, so they must stay in step.
 */
package unnamed;

import core.IMLoader;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Chat list screen. The constructor stores itself in the static instance, so the most recently
 * built screen is the one getInstance hands out.
 */
public final class ActiveChatsScreen extends ItemListScreen implements CommandListener {
    private static ActiveChatsScreen instance;
    private Command backCommand;
    private Command openCommand;
    private Command closeCommand;
    private Command closeAllCommand;
    /**
     * The screen the back command returns to; show replaces it only with a non-null argument, so
     * it keeps the last screen it was given.
     */
    private Displayable previousScreen;
    private ChatSelectListener selectListener;
    private Timer blinkTimer;
    /**
     * Written by BlinkTask on the timer thread and read by paint; package-private so that task can
     * toggle it.
     */
    boolean blinkOn = false;

    public ActiveChatsScreen() {
        super("Active Chats", 1);

        instance = this;


        this.recalcVisibleItems();

        selectListener = new ChatSelectListener(this);
        // Open and Close share the left soft key with priorities 1 and 3, so Open ranks first;
        // Close All uses the EXIT type with priority 4.
        backCommand = new Command(Strings.get(Strings.RETURN), IMLoader.rightSoftKey, 1);
        openCommand = new Command("Open", IMLoader.leftSoftKey, 1);
        closeCommand = new Command("Close", IMLoader.leftSoftKey, 3);
        closeAllCommand = new Command("Close All", Command.EXIT, 4);

        this.addCommand(openCommand);
        this.addCommand(backCommand);
        this.addCommand(closeCommand);
        this.addCommand(closeAllCommand);

        addListener(selectListener);
        this.setCommandListener(this);

        // This first timer is never scheduled; showNotify cancels it and schedules a fresh one
        // when unread messages exist.
        blinkTimer = new Timer();
    }

    public static final ActiveChatsScreen getInstance() {
        if (instance == null) {
            new ActiveChatsScreen();
        }
        return instance;
    }

    /**
     * The selected row is looked up by position in getActiveChats(), so list rows must stay in
     * that order; rebuildList builds them that way. c is null when nothing is selected or there are no
     * active chats.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int selectedIndex = this.getSelected();
        Vector chatIds = ControlHub.getInstance().getActiveChats();
        // The size check keeps elementAt from running on an empty Vector; for example, selected
        // row 1 with chats [a, b] resolves to contact b.
        Contact c = selectedIndex >= 0 && chatIds.size() > 0 ? IMLoader.getItemStore().getContact((String) chatIds.elementAt(selectedIndex)) : null;

        // SELECT and Open both fall through to the last branch, which opens the chat only when a
        // contact was resolved.
        if (command != List.SELECT_COMMAND && command != this.openCommand) {
            if (command == this.closeCommand) {
                // A chat with unread messages asks for confirmation first; the CloseChatListener
                // keeps c and closes it on OK.
                if (ControlHub.getInstance().hasUnread(c)) {
                    ConfirmForm confirm;
                    (confirm = new ConfirmForm("Attention",
                            "You have unread messages from '" + c.getNick() + "'.\nAre you sure you want to close this chat(messages will be deleted)?"))
                            .setCommandListener(new CloseChatListener(this, c));
                    IMLoader.show(confirm);
                } else {
                    this.closeChat(c);
                }
            } else if (command == this.closeAllCommand) {
                // Any unread message in any chat routes Close All through the confirm form;
                // otherwise every chat closes at once.
                if (ControlHub.getInstance().hasUnreadMessages()) {
                    ConfirmForm confirm;
                    (confirm = new ConfirmForm("Attention",
                            "You have unread messages.\nAre you sure you want to close all Active Chats(messages will be deleted?"))
                            .setCommandListener(new CloseAllListener(this));
                    IMLoader.show(confirm);
                } else {
                    this.closeAllChats();
                }
            } else if (command == this.backCommand) {
                IMLoader.show(this.previousScreen);
            }
        } else if (c != null) {
            IMLoader.getSyncManager().openChat(c);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);

        // Any exception while drawing the icon is swallowed, so the list itself is still painted.
        try {
            // The icon shows only on the "on" phases, so with the 1 s toggle it is visible every
            // other second.
            if (blinkOn) {
                if (IMLoader.getSyncManager().hasUnread()) {
                    g.drawImage(ImageCache.getUnreadIcon(), this.getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void show(Displayable previous) {
        if (previous != null) {
            this.previousScreen = previous;
        }

        this.rebuildList();
        IMLoader.show(this);
    }

    // Rebuilds the list from the active chats, keeping the selection where possible.
    void rebuildList() {
        // The old selection is kept only when this screen is currently displayed; otherwise the
        // rebuilt list starts at row 0.
        int selectedIndex = 0;
        if (IMLoader.getDisplay().getCurrent() == this) {
            selectedIndex = this.getSelected();
        }

        int count = this.getItemCount();

        // Index 0 is removed count times because each removal shifts the remaining rows down.
        for (int i = 0; i < count; ++i) {
            this.removeItem(0);
        }

        Vector chatIds = ControlHub.getInstance().getActiveChats();

        for (int i = 0; i < chatIds.size(); ++i) {
            Contact contact = IMLoader.getItemStore().getContact((String) chatIds.elementAt(i));
            this.addItem(contact.getNick(), null, ImageCache.getContactImage(contact), ImageCache.getTransportImage(contact), false);
        }

        // If the old index is past the new end, say row 3 with only 2 chats left, the selection
        // falls back to row 0, not the last row.
        if (selectedIndex >= this.getItemCount()) {
            this.setSelected(0);
        } else {
            this.setSelected(selectedIndex);
        }
    }

    void closeChat(Contact contact) {
        ControlHub.getInstance().closeChat(contact);
        // The item count still reflects the list before the close, so 1 means the closed chat was
        // the last row; the session screen is shown instead of an empty list.
        if (this.getItemCount() == 1) {
            SessionManager.getInstance().showScreen();
        } else {
            this.rebuildList();
        }
    }

    // Closes every active chat.
    void closeAllChats() {
        Vector chatIds = ControlHub.getInstance().getActiveChats();
        // The count is taken before the loop, and each pass reads index 0, so every chat is
        // visited only if removeChat drops that entry from this same Vector.
        int count = chatIds.size();

        for (int i = 0; i < count; ++i) {
            Contact contact = IMLoader.getItemStore().getContact((String) chatIds.elementAt(0));
            // Messages are cleared before the chat is removed, then the session screen refreshes
            // that contact.
            ControlHub.getInstance().clearMessages(contact);
            ControlHub.getInstance().removeChat(contact);
            SessionManager.getInstance().updateContact(contact);
        }

        // The rows are cleared directly rather than rebuilt, since the session screen is shown
        // next.
        this.clearItems();
        SessionManager.getInstance().showScreen();
    }

    /**
     * Blinking starts only if unread messages exist, with a 1 s delay and 1 s period. A new Timer
     * is created on every such show, after the previous one is cancelled. IllegalStateException
     * from scheduling is ignored.
     */
    protected final void showNotify() {
        super.showNotify();
        try {
            if (ControlHub.getInstance().hasUnreadMessages()) {
                blinkOn = true;
                blinkTimer.cancel();
                blinkTimer = new Timer();
                blinkTimer.schedule(new BlinkTask(this), 1000L, 1000L);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Paints only the visible rows, from y = lineHeight + 2 down; that area is cleared to the
     * background first.
     */
    protected final void paintItems(int index, Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(this.backgroundColor);
        g.fillRect(0, this.lineHeight + 2, this.width, this.height - (this.lineHeight + 2));
        Vector items = this.collectVisibleItems();
        boolean showAvatars = SettingsList.isAvatarsEnabled();
        int y = this.lineHeight + 2;
        int count = items.size();
        Vector chatIds = ControlHub.getInstance().getActiveChats();

        for (int i = 0; i < count; ++i) {
            ListItem2 item = (ListItem2) items.elementAt(i);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            int itemHeight = item.getItemHeight();
            int left = 8;
            int right = 8;
            // The highlight is drawn only when no bottom bar is enabled; i is compared with
            // selected - topIndex because items holds visible rows only, so selected 5 with
            // topIndex 3 highlights the third visible row.
            if ((this.bottomBar == null || !this.bottomBar.isEnabled()) && i == this.selected - this.topIndex) {
                g.setColor(this.highlightColor);
                g.fillRect(6, y, this.width - left - right + 4, itemHeight);
                g.setColor(13355727);
                g.drawRect(6, y, this.width - left - right + 4, itemHeight);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            }

            if (showAvatars) {
                // The avatar is looked up at topIndex + i in the active chats, which matches the
                // row order built by rebuildList.
                Contact contact = IMLoader.getItemStore().getContact((String) chatIds.elementAt(this.topIndex + i));
                Image avatar = contact.getImage();
                g.drawImage(avatar, left, y + itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                // left moves past the avatar plus a 2 px gap, so the badge follows it.
                left += avatar.getWidth() + 2;
            }

            Image badge = item.getBadge();
            // Anchor 6 is LEFT | VCENTER (4 + 2), the same anchor as the avatar.
            g.drawImage(badge, left, y + itemHeight / 2, 6);
            int textX = left + (badge.getWidth() + 2);
            Image icon;
            if ((icon = item.getIcon()) != null) {
                // An icon widens the right margin to its own width plus 8, and 2 px more
                // afterwards, which shrinks the space left for the title.
                right = 8 + icon.getWidth();
                g.drawImage(icon, this.width - right, y + itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                right += 2;
            }

            g.setColor(this.textColor);
            String title = item.getDisplayTitle();
            // The title is cut to the width between textX and the right margin; for example, width
            // 176, textX 30 and right 8 leave 138 px.
            String fitted = TextUtil.truncateWithEllipsis(g.getFont(), title, this.width - textX - right);
            g.drawString(fitted, textX + 2, y + 1, Graphics.LEFT | Graphics.TOP);
            y += itemHeight;
        }
    }
}
