/*
 * Handles the confirm shown before closing one chat that has unread messages, keeping the contact
 * chosen when the prompt was built. OK shows the chat list before calling closeChat, so if that
 * chat was the last row, closeChat's switch to the session screen comes after and wins.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CloseChatListener implements CommandListener {
    private final Contact chat;
    private final ActiveChatsScreen owner;

    CloseChatListener(ActiveChatsScreen screen, Contact contact) {
        this.owner = screen;
        this.chat = contact;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == ConfirmForm.okCommand) {
            IMLoader.show(this.owner);
            this.owner.closeChat(this.chat);
        } else if (command == ConfirmForm.cancelCommand) {
            IMLoader.show(this.owner);
        }

    }
}
