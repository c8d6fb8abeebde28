/*
 * Helpers the chat-related tests build on; each waiting helper passes a Check to waitUntil, which
 * polls it until it holds. Contacts are looked up by the key Contact.makeKey builds from transport
 * and id.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.LcduiAccess;

import core.IMLoader;

/** Steps shared by the chat, history, authorization, avatar and Twitter tests. */
abstract class ChatCase extends ServiceCase {
    /** Starts the MIDlet with the ICQ account "me" connected. */
    static void startOnline() throws Exception {
        start();
        loginTrial();
        connect('I', "me", "pw");
        online('I');
    }

    static Contact contact(char tr, String id) {
        return IMLoader.getItemStore().getContact(Contact.makeKey(tr, id));
    }

    static void chatShows(final char tr, final String id, final String message) {
        waitUntil("the chat with " + id + " showing " + message, new Check() {
            public boolean ok() throws Exception {
                // Reads the private "lines" field, by reflection, of the ChatCanvas that
                // ControlHub keeps for the key. It joins the lines and compares only the trimmed
                // end of the text, so earlier lines do not matter.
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
        // The index lives in a one-element array so the Check can set it; if several rows match,
        // the last one wins.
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
        // The matched row is selected and then FIRE opens it.
        list.setSelected(at[0]);
        LcduiAccess.key(list, list.getKeyCode(Canvas.FIRE));
    }

    static void noMessageAlerts() {
        ((ChoiceGroup) settingsPage(Strings.appearanceItem).get(2)).setSelectedIndex(0, false);
        saveSettings();
    }
}
