/*
 * Handles the commands on the SettingsList detail form. Back and cancel return to the SettingsList
 * screen, while save and reset are passed on to the SettingsList singleton's own commandAction.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandRouter implements CommandListener {
 
 private final SettingsList settingsList;
 CommandRouter(SettingsList settingslist) {
    settingsList = settingslist;
    
}
 public void commandAction(Command c, Displayable d) {

        if (c==settingsList.getBackCommand() || c==settingsList.getCancelCommand()){
           IMLoader.show(SettingsList.getInstance());
        } else if (c==settingsList.getSaveCommand() || c==settingsList.getResetCommand()) {
           SettingsList.getInstance().commandAction(c,d);
        }
        // This runs after every command, so reset and cancel are removed from the detail form
        // whichever command was pressed.
        settingsList.getDetailForm().removeCommand(settingsList.getResetCommand());
        settingsList.getDetailForm().removeCommand(settingsList.getCancelCommand());
    }

}
