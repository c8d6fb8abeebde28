/*
 * Handles the close-all ConfirmForm: OK closes every active chat through the screen, Cancel shows
 * the chat list again, and any other command does nothing.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CloseAllListener implements CommandListener {
    private final ActiveChatsScreen screen;

    CloseAllListener(ActiveChatsScreen screen) {
        this.screen = screen;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == ConfirmForm.okCommand) {
            this.screen.closeAllChats();
        } else if (command == ConfirmForm.cancelCommand) {
            IMLoader.show(this.screen);
        }

    }
}
