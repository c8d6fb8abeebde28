/*
 * Help menu listing three topics, with an extra Website row in front when uiMode is 2. Building it
 * joins the account names from MessengerManager into one comma-separated string, fills the first
 * two topic texts with it, and shows the list. Selecting a topic opens an OptionDetailForm with
 * the matching title and text; Back returns to the navigator screen.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class OptionsList extends List implements CommandListener {
    /**
     * Package-private because OptionDetailForm adds and checks this same command.
     */
    Command backCommand = new Command(Strings.get(Strings.BACK), IMLoader.rightSoftKey, 1);
    private static final String[] optionTitles = new String[]{Strings.get(Strings.HELP_TOPIC_FIRST), Strings.get(Strings.HELP_TOPIC_SECOND), Strings.get(Strings.HELP_TOPIC_THIRD)};
    /**
     * Static and rewritten by each constructor, so the account names of the newest list apply to
     * every instance.
     */
    private static String[] optionTexts;

    public OptionsList() {
        // List type 3 is List.IMPLICIT, so picking a row sends SELECT_COMMAND.
        super(Strings.get(Strings.HELP), 3);
        String accountNames = "";
        IMLoader.getSession();
        Hashtable accounts;
        Enumeration keys = (accounts = MessengerManager.getAccounts()).keys();

        // Names "a" and "b" give "a, b"; the order follows the Hashtable's key enumeration.
        while (keys.hasMoreElements()) {
            if (accountNames.length() > 0) {
                accountNames = accountNames + ", ";
            }

            String name = (String) accounts.get(keys.nextElement());
            accountNames = accountNames + name;
        }

        optionTexts = new String[]{Strings.format(Strings.HELP_TEXT_FIRST, accountNames), Strings.format(Strings.HELP_TEXT_SECOND, accountNames), Strings.get(Strings.HELP_TEXT_THIRD)};
        if (IMLoader.getInstance().uiMode == 2) {
            this.append(Strings.get(Strings.WEBSITE), null);
        }

        this.append(Strings.get(Strings.HELP_TOPIC_FIRST), null);
        this.append(Strings.get(Strings.HELP_TOPIC_SECOND), null);
        this.append(Strings.get(Strings.HELP_TOPIC_THIRD), null);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        IMLoader.show(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            IMLoader.getNavigator().showScreen();
        } else if (command == List.SELECT_COMMAND) {
            int selectedIndex;
            if ((selectedIndex = this.getSelectedIndex()) < 0) {
                return;
            }

            // The Website row shifts the topics down by one, so in mode 2 row 2 becomes index 1,
            // the second topic.
            if (IMLoader.getInstance().uiMode == 2) {
                if (selectedIndex == 0) {
                    try {
                        SiteOpener.openUrl(Strings.SITE_URL);
                        // Both paths return, so a failed open neither shows a form nor reports the
                        // error.
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }

                --selectedIndex;
            }

            new OptionDetailForm(this, optionTitles[selectedIndex], optionTexts[selectedIndex]);
        }

    }
}
