package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.TextField;

import core.IMLoader;

/** Steps shared by the chat, history, authorization, avatar and Twitter tests. */
abstract class ChatCase extends MidletCase {
    static void signIn(char tr, String login, String password) {
        press(Strings.get(Strings.CONTINUE));
        press(Strings.get(Strings.closeLabel));
        waitUntil("the service list after login", new Check() {
            public boolean ok() {
                Displayable d = current();
                if (IMLoader.getSession().ready && d instanceof Alert) {
                    LcduiAccess.press(d, "OK");
                }
                return IMLoader.getSession().ready && d instanceof MainScreen;
            }
        });
        MainScreen main = (MainScreen) current();
        for (int i = 0; i < main.size(); i++) {
            if (main.getString(i).startsWith(MessengerManager.getProtocolName(tr) + " - ")) {
                main.setSelectedIndex(i, true);
            }
        }
        press("Configure");
        AccountForm form = screen(AccountForm.class);
        ((TextField) form.get(0)).setString(login);
        if (password != null) {
            ((TextField) form.get(1)).setString(password);
        }
        press(Strings.get(Strings.SAVE));
        screen(MainScreen.class);
        press("Connect");
    }

    static void online(final char tr) {
        waitUntil("the account connected", new Check() {
            public boolean ok() {
                return IMLoader.getSession().isPending(tr);
            }
        });
    }

    static Contact contact(char tr, String id) {
        return IMLoader.getItemStore().getContact(Contact.makeKey(tr, id));
    }

    static void chatShows(final char tr, final String id, final String message) {
        waitUntil("the chat with " + id + " showing " + message, new Check() {
            public boolean ok() throws Exception {
                Field f = ChatCanvas.class.getDeclaredField("lines");
                f.setAccessible(true);
                Vector lines = (Vector) f.get(ControlHub.getInstance().getContacts().get(Contact.makeKey(tr, id)));
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < lines.size(); i++) {
                    text.append(lines.elementAt(i));
                }
                return text.toString().trim().endsWith(message);
            }
        });
    }

    static void unread(final String id) {
        waitUntil(id + " marked unread", new Check() {
            public boolean ok() {
                return ControlHub.getInstance().hasUnread(contact('I', id));
            }
        });
    }

    static void open(final ItemListScreen list, final String row) {
        final int[] at = {-1};
        waitUntil("a row " + row, new Check() {
            public boolean ok() {
                for (int i = 0; i < list.getItemCount(); i++) {
                    if (list.getItemText(i).equals(row)) {
                        at[0] = i;
                    }
                }
                return at[0] >= 0;
            }
        });
        list.setSelected(at[0]);
        LcduiAccess.key(list, list.getKeyCode(Canvas.FIRE));
    }

    static Form settingsPage(int entry) {
        press(Strings.get(Strings.SETTINGS));
        SettingsList settings = screen(SettingsList.class);
        for (int i = 0; i < settings.size(); i++) {
            if (settings.getString(i).equals(Strings.get(entry))) {
                LcduiAccess.select(settings, i);
            }
        }
        return screen(Form.class);
    }

    static void saveSettings() {
        press(Strings.get(Strings.SAVE));
        press("OK");
        screen(MainScreen.class);
    }

    static void noMessageAlerts() {
        ((ChoiceGroup) settingsPage(Strings.appearanceItem).get(2)).setSelectedIndex(0, false);
        saveSettings();
    }
}
