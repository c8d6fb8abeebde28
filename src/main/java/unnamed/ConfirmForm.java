/*
 * Yes/no prompt whose two commands are shared statics of types 4 and 2 (Command.OK and
 * Command.BACK), so every listener tells them apart by identity with ConfirmForm.okCommand and
 * cancelCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public final class ConfirmForm extends Form {
    public static final Command okCommand = new Command(Strings.get(Strings.CONFIRM), 4, 1);
    public static final Command cancelCommand = new Command(Strings.get(Strings.DECLINE), 2, 2);

    public ConfirmForm(String title, String text) {
        super(title);
        this.append(text);
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
    }
}
