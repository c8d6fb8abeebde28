package javax.microedition.lcdui;

import java.util.Vector;

/** Test access to what MicroEmulator keeps package-private: a screen's commands, its listener, and key presses. */
public final class LcduiAccess {
    private LcduiAccess() {
    }

    /** The labels of the commands on the screen. */
    public static Vector labels(Displayable d) {
        Vector labels = new Vector();
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** Chooses the command with that label, as a soft key would. */
    public static void press(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                d.getCommandListener().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + d + ": " + labels(d));
    }

    /** Selects an entry of an implicit List, as the select key does. */
    public static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
    }

    public static void key(Displayable d, int keyCode) {
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
    }

    public static void holdKey(Displayable d, int keyCode) {
        d.keyPressed(keyCode);
        d.keyRepeated(keyCode);
        d.keyReleased(keyCode);
    }

    public static void tap(Displayable d, int x, int y) {
        d.pointerPressed(x, y);
        d.pointerReleased(x, y);
    }
}
