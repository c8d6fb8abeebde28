package unnamed;

import java.util.TimerTask;

/**
 * SessionManager timer task: repaints the 25x20 top-right area holding the unread icon and flips
 * the visible flag, so the icon blinks while the list is shown.
 */
final class RefreshTask extends TimerTask {
    private final SessionManager screen;

    RefreshTask(SessionManager screen) {
        this.screen = screen;
    }

    public final void run() {
        screen.repaint(screen.getWidth() - 25, 1, 25, 20);
        SessionManager.setVisibleFlag(screen, !SessionManager.isVisibleFlag(screen));
    }
}
