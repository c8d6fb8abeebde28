package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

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
    if (cmd == this.updateCommand) {
      try {
        ((MIDlet)IMLoader.getInstance()).platformRequest(updateUrl);
      } catch (Exception e) {
      }

      IMLoader.getInstance().quit(false);
      return;
    }

    IMLoader.getNavigator().back();
  }
}
