/*
 * Full-screen notice picked by a type byte: 1 an error notice, 2 an update notice with the source
 * scrolling as a ticker, 3 the source text itself, anything else a generic notice. Building it
 * clears MessengerManager's connected state and shows the form at once. Exit quits, Confirm
 * resends the login, Settings opens the settings list with this form to return to, and Website
 * opens the site URL with failures ignored.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

public final class MainMenuForm extends Form implements CommandListener {
    private Command exitCommand;
    private Command confirmCommand;
    private Command settingsCommand;
    private Command websiteCommand;

    public MainMenuForm(String source) {
        // The single-argument form uses type 1, the error notice.
        this((byte) 1, source);
    }

    public MainMenuForm(byte type, String source) {
        super("");
        // All four commands sit on the left soft key; priorities 10, 20, 25 and 100 rank Confirm
        // first and Exit last.
        this.exitCommand = new Command(Strings.get(Strings.EXIT), IMLoader.leftSoftKey, 100);
        this.confirmCommand = new Command(Strings.get(Strings.CONFIRM), IMLoader.leftSoftKey, 10);
        this.settingsCommand = new Command(Strings.get(Strings.SETTINGS), IMLoader.leftSoftKey, 20);
        this.websiteCommand = new Command(Strings.get(Strings.WEBSITE), IMLoader.leftSoftKey, 25);
        String text;
        switch (type) {
            case 1:
                text = Strings.get(Strings.ERROR_NOTICE);
                break;
            case 2:
                this.setTitle("");
                this.setTicker(new Ticker(source));
                IMLoader.getInstance().getProperty("MIDlet-Info-URL");
                text = Strings.get(Strings.UPDATE_NOTICE);
                break;
            case 3:
                text = source;
                break;
            default:
                text = Strings.get(Strings.GENERIC_NOTICE);
        }

        this.append(text);
        this.addCommand(this.exitCommand);
        // Types 1 and 3 get Website and Settings. Adding settingsCommand again for type 1 has no
        // further effect, since MIDP ignores a command already on the screen.
        if (type == 3 || type == 1) {
            this.addCommand(this.websiteCommand);
            this.addCommand(this.settingsCommand);
        }

        if (type == 1) {
            this.addCommand(this.confirmCommand);
            this.addCommand(this.settingsCommand);
        }

        this.setCommandListener(this);
        // Runs for every type, before the form is shown.
        MessengerManager.getInstance().clearConnected();
        IMLoader.show(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            IMLoader.getInstance().quit(true);
        } else if (command == this.confirmCommand) {
            IMLoader.getSession().sendLogin();
        } else if (command == this.settingsCommand) {
            SettingsList.getInstance().show(this);
        } else if (command == this.websiteCommand) {
            try {
                SiteOpener.openUrl(Strings.SITE_URL);
            } catch (Exception e) {
            }
        }

    }
}
