/*
 * Handles the update prompt built for an UpdAvail notice. The Update command hands the download
 * URL to the platform and then quits the application; any other command navigates back.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class UpdateDialogListener implements CommandListener
{
  private final Command updateCommand;
  private final String updateUrl;

  UpdateDialogListener(ProtocolHandler handler, Command updateCommand, String updateUrl)
  {
    this.updateCommand = updateCommand;
    this.updateUrl = updateUrl;
  }

  public final void commandAction(Command cmd, Displayable pending)
  {
    // The command is compared by identity with the exact Command instance the form was built with,
    // so only that button starts the update.
    if (cmd == this.updateCommand) {
      try {
        IMLoader.getInstance().platformRequest(updateUrl);
      } catch (Exception e) {
        IMLoader.showAlertNow(Strings.get(Strings.ERROR_TITLE), e.toString(), null, AlertType.ERROR, Alert.FOREVER, null);
        return;
      }

      IMLoader.getInstance().quit(false);
      return;
    }

    IMLoader.getNavigator().back();
  }
}
