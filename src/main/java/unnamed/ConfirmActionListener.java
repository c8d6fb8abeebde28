/*
 * Handles the delete-contact confirmation dialog.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/*
 * Deletes the contact once the confirmation dialog is accepted.
 */
final class ConfirmActionListener implements CommandListener {
	private final Contact target;

	ConfirmActionListener(SessionManager sessionManager, Contact contact) {
		target = contact;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Only OK deletes: the contact is removed from the session and ControlHub, and its
		// history, keyed by transport and the hash of its describe() key, is deleted. Any command
		// then returns to the main screen.
		if (command == ConfirmForm.okCommand) {
			IMLoader.getSession().removeContact(target);
			ControlHub.getInstance().forgetContact(target);
			IMLoader.getHistory();
			HistoryManager.deleteContactHistory(target.getTransport(), target.describe().hashCode(), true);
		}
		MainScreen.getInstance().openScreen();
	}
}
