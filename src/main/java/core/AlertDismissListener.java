/*
 * Command listener that each alert built by IMLoader.showAlertNow gets, so pressing any of the
 * alert's commands makes IMLoader.show display the screen recorded when the alert was created.
 */
package core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class AlertDismissListener implements CommandListener {

    private final Displayable target;

    AlertDismissListener(Displayable target) {
        this.target = target;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The target is the screen that was current when the alert was created, which can be null;
        // with no target the alert is left on screen.
        if (target != null) {
            IMLoader.show(target);
        }
    }
}
