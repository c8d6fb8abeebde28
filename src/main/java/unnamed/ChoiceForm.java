/*
 * Builds a status picker for one protocol code: the code decides which status bytes are offered,
 * the current status is preselected, and a status-message field is added where supportsPsm allows.
 * On Select, the choice and message go to SettingsStore and are then applied: a disconnected
 * protocol connects with the status, a connected one gets the new status sent. Status 6 is never
 * stored; it disconnects a connected protocol, or just returns to the main screen otherwise. Back
 * returns to the main screen without changes.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ChoiceForm extends Form implements CommandListener {
    private Command okCommand = new Command(Strings.get(Strings.SELECT), IMLoader.leftSoftKey, 1);
    private Command backCommand = new Command(Strings.get(Strings.BACK), IMLoader.rightSoftKey, 2);
    /**
     * Protocol code compared against the codes in MessengerManager.
     */
    private char type;
    private ChoiceGroup choiceGroup = null;
    private TextField valueField = null;
    /**
     * Status bytes in list order; a selected index maps to its status by position in this array.
     */
    private byte[] choiceValues;

    public ChoiceForm(char type) {
        super(Strings.get(Strings.CHANGE_STATUS));
        this.type = type;
        this.choiceGroup = new ChoiceGroup(Strings.get(Strings.STATUS), ChoiceGroup.EXCLUSIVE);
        this.valueField = new TextField(Strings.get(Strings.STATUS_MESSAGE), SettingsStore.getInstance().getPsm(type), 50, TextField.ANY);
        // Every branch's array ends with 6, so each protocol offers that entry last.
        if (type == MessengerManager.aimCode.charValue()) {
            this.choiceValues = new byte[]{1, 2, 5, 6};
        } else if (type == MessengerManager.yahooCode.charValue()) {
            this.choiceValues = new byte[]{1, 3, 5, 6};
        } else if (type != MessengerManager.renrenCode.charValue() && type != MessengerManager.icqCode.charValue() && type != MessengerManager.msnCode.charValue() && type != MessengerManager.skypeCode.charValue()) {
            if (type == MessengerManager.googleCode.charValue()) {
                this.choiceValues = new byte[]{1, 2, 3, 6};
            } else if (type != MessengerManager.twitterCode.charValue() && type != MessengerManager.facebookCode.charValue() && type != MessengerManager.vkontakteCode.charValue()) {
                if (type == MessengerManager.yandexCode.charValue()) {
                    this.choiceValues = new byte[]{1, 2, 3, 6};
                } else if (type == MessengerManager.jabberCode.charValue()) {
                    this.choiceValues = new byte[]{1, 2, 3, 6};
                } else {
                    this.choiceValues = new byte[]{1, 2, 4, 6};
                }
            } else {
                this.choiceValues = new byte[]{1, 6};
            }
        } else {
            this.choiceValues = new byte[]{1, 2, 3, 5, 6};
        }

        byte currentStatus = IMLoader.getSession().getStatus(type);

        for (int i = 0; i < this.choiceValues.length; ++i) {
            byte status = this.choiceValues[i];
            this.choiceGroup.append(Contact.statusText(status), ImageCache.getStatusIcon(status));
            // If the current status is not in this protocol's list, nothing is selected here and
            // the exclusive group keeps its default first entry.
            if (status == currentStatus) {
                this.choiceGroup.setSelectedIndex(i, true);
            }
        }

        // The status-message field is shown only for protocols where supportsPsm is true;
        // the same check gates saving it.
        if (MessengerManager.supportsPsm(type)) {
            this.append(this.valueField);
        }

        this.append(this.choiceGroup);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        IMLoader.show(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand || command == List.SELECT_COMMAND) {
            byte status;
            // Status 6 is acted on below but never written to settings.
            if ((status = this.choiceValues[this.choiceGroup.getSelectedIndex()]) != 6) {
                SettingsStore.getInstance().setStatus(this.type, status);
            }

            if (MessengerManager.supportsPsm(this.type)) {
                // Surrounding spaces are trimmed, so "  away " is saved as "away".
                String psm = this.valueField.getString().trim();
                SettingsStore.getInstance().setPsm(this.type, psm);
            }

            if (!IMLoader.getSession().isConnected(this.type)) {
                if (status == 6) {
                    MainScreen.getInstance().showScreen();
                } else {
                    IMLoader.getNavigator().connect(this.type, status);
                }
            } else {
                if (status != 6) {
                    // The message is read back from settings, so it is the trimmed text just saved
                    // when the protocol supports one.
                    IMLoader.getSession().setStatus(this.type, status, SettingsStore.getInstance().getPsm(this.type));
                    IMLoader.getNavigator().updateStatus(this.type, status);
                    MainScreen.getInstance().showScreen();
                    // Returning here skips the disconnect below, which is reached only for status
                    // 6 on a connected protocol.
                    return;
                }

                MainScreen.disconnect(this.type);
            }
        } else if (command == this.backCommand) {
            MainScreen.getInstance().showScreen();
        }

    }
}
