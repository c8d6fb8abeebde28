/*
 * Form for adding a contact to one protocol: an id field, plus a nickname field except for the AIM
 * and Yahoo codes. Save with an empty id shows an error alert and stays; otherwise the contact is
 * added and navigation resets only when the protocol is connected, and the form stays up when it
 * is not. Back with an empty id leaves at once; with a typed id it asks through
 * ContactSaveListener whether to add it first.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ContactForm extends Form implements CommandListener {
    /**
     * Package-private so ContactSaveListener can read the fields and type.
     */
    TextField primaryField = null;
    TextField secondaryField = new TextField(Strings.get(Strings.NICKNAME), "", 50, 0);
    /**
     * Stays '?' only until the constructor sets the protocol code.
     */
    char type = '?';
    private Command saveCommand = new Command(Strings.get(Strings.SAVE), 4, 1);
    private Command cancelCommand = new Command(Strings.get(Strings.BACK), 2, 2);

    public ContactForm(String title, char type) {
        super(title);
        this.type = type;
        this.primaryField = new TextField(Strings.get(Strings.CONTACT_ID), "", 50, 0);
        this.append(this.primaryField);
        // The nickname field is still read on save even when not appended, so AIM and Yahoo
        // contacts are added with its initial empty text.
        if (type != MessengerManager.aimCode.charValue() && type != MessengerManager.yahooCode.charValue()) {
            this.append(this.secondaryField);
        }

        this.addCommand(this.saveCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public final void setPrimaryValue(String value) {
        this.primaryField.setString(value);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String id = this.primaryField.getString();
        if (command == this.saveCommand) {
            if (id.length() == 0) {
                IMLoader.showAlertNow("", Strings.get(Strings.EMPTY_ID_ERROR), null, AlertType.ERROR, 3000, this);
                return;
            }

            // When the protocol is not connected, Save does nothing further and the form stays
            // shown.
            if (IMLoader.getSession().isConnected(this.type)) {
                IMLoader.getSession().addContact(this.type, this.primaryField.getString(), this.secondaryField.getString());
                IMLoader.resetNavigation();
                IMLoader.getNavigator().showScreen();
            }
        } else if (command == this.cancelCommand) {
            if (id.length() == 0) {
                IMLoader.resetNavigation();
                IMLoader.getNavigator().showScreen();
            } else {
                ConfirmForm confirm;
                (confirm = new ConfirmForm("", Strings.format(Strings.ADD_CONTACT_PROMPT, id))).setCommandListener(new ContactSaveListener(this));
                IMLoader.show(confirm);
            }
        }

    }
}
