/*
 * Turns a list selection into a SELECT command on the session screen, so selection takes the same
 * path as the select key.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.List;

/*
 * Forwards list selection to the session screen as a SELECT command.
 */
final class SelectListenerAdapter implements SelectionListener {
    private final SessionManager outer;

    private SelectListenerAdapter(SessionManager sessionManager, byte marker) {
        this.outer=sessionManager;
    }

    public final void onItemSelected(int index) {
        // Nothing is forwarded while the main view list is empty.
        if (((ItemListScreen) IMLoader.getMainView()).getItemCount() > 0) {
            outer.commandAction(List.SELECT_COMMAND, IMLoader.getMainView());
        }
    }

    SelectListenerAdapter(SessionManager sessionManager) {
        this(sessionManager, (byte) 0);
    }

}
