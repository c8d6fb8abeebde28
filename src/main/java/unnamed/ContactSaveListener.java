/*
 * Handles the confirm shown when leaving a ContactForm that still has an id typed: OK adds the
 * contact from the form's current fields without checking the connection, and either answer then
 * resets navigation and shows the navigator screen.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ContactSaveListener implements CommandListener {
    private final ContactForm form;

    ContactSaveListener(ContactForm contactForm) {
        this.form = contactForm;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == ConfirmForm.okCommand) {
            IMLoader.getSession().addContact(this.form.type, this.form.primaryField.getString(), this.form.secondaryField.getString());
        }

        IMLoader.resetNavigation();
        IMLoader.getNavigator().showScreen();
    }
}
