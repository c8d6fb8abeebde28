/*
 * Answers a pending authorization request: it sends an accept or decline for the stored user and
 * network, resets navigation, and returns to the screen that was showing when the request arrived.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class AuthRequestListener implements CommandListener {
	private final String userId;
	private final char network;
	private final String label;
	private final Displayable returnScreen;

	AuthRequestListener(ProtocolHandler handler, String userId, char network, String label, Displayable returnScreen) {
		this.userId = userId;
		this.network = network;
		this.label = label;
		this.returnScreen = returnScreen;
	}

	public final void commandAction(Command cmd, Displayable pending) {
		// Only the shared ConfirmForm OK command counts as acceptance; any other command sends a
		// refusal.
		IMLoader.getSession().sendAuthResponse(userId, network,
				cmd == ConfirmForm.okCommand, label);
		IMLoader.resetNavigation();
		IMLoader.show(returnScreen);
	}
}
