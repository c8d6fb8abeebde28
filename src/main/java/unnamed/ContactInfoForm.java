/*
 * Read-only form showing a contact's avatar when avatars are enabled, then nickname, id, status,
 * status message, protocol name and group, each under its label. It is shown as soon as it is
 * built, and Back returns to whatever Display showed at that moment.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ContactInfoForm extends Form implements CommandListener {
    private Command backCommand;
    private Displayable previousScreen;

    public ContactInfoForm(Contact contact) {
        super(Strings.get(Strings.CONTACT_INFO));
        this.backCommand = new Command(Strings.get(Strings.BACK), IMLoader.rightSoftKey, 1);
        this.previousScreen = null;
        // Captured before IMLoader.show(this), so it holds the screen that opened this form rather
        // than the form itself.
        this.previousScreen = Display.getDisplay(IMLoader.getInstance()).getCurrent();
        String protocolName = MessengerManager.getProtocolName(contact.getTransport());
        String statusText = contact.getStatusText();
        if (SettingsList.isAvatarsEnabled()) {
            this.append(contact.getImage());
        }

        // Each value ends with a newline, so the next labelled item starts on a new line.
        this.append(new StringItem(Strings.get(Strings.NICKNAME), contact.getNick() + '\n'));
        this.append(new StringItem(Strings.get(Strings.CONTACT_ID), contact.getId() + '\n'));
        this.append(new StringItem(Strings.get(Strings.STATUS), statusText + '\n'));
        // The status message is listed under its label, and only when it is non-null.
        if (contact.getStatusMessage() != null) {
            this.append(new StringItem(Strings.get(Strings.STATUS_MESSAGE), contact.getStatusMessage() + '\n'));
        }

        this.append(new StringItem(Strings.get(Strings.PROTOCOL), protocolName + '\n'));
        // The NOTE label shows the contact's group text.
        this.append(new StringItem(Strings.get(Strings.NOTE), contact.getGroup() + '\n'));
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        IMLoader.show(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            IMLoader.show(this.previousScreen);
        }

    }
}
