/*
 * Opens a link passed on by a Goto response once the user confirms the alert. The main screen is
 * hidden and made current, and then the URL goes to the MIDlet's platformRequest.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class PlatformLinkListener implements CommandListener {
	private final String url;

	PlatformLinkListener(ProtocolHandler handler, String url) {
		this.url = url;
	}

	public final void commandAction(Command cmd, Displayable pending) {
		try {
			MainScreen.getInstance().hide();
			IMLoader.show(MainScreen.getInstance());
			IMLoader.getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
		}
	}
}
