/*
 * Shows one help topic's text, reusing the owning OptionsList's back command as its only command;
 * Back returns to that list.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class OptionDetailForm extends Form implements CommandListener {
    private final OptionsList owner;

    public OptionDetailForm(OptionsList owner, String title, String text) {
        super(title);
        this.owner = owner;
        this.append(text);
        this.addCommand(owner.backCommand);
        this.setCommandListener(this);
        IMLoader.show(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.owner.backCommand) {
            IMLoader.show(this.owner);
        }

    }
}
