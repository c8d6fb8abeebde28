package unnamed;

import java.util.TimerTask;

/**
 * Repaints only the 25x20 top-right area holding the unread icon, then flips the phase for the
 * next paint.
 */
final class BlinkTask extends TimerTask {
    private final ActiveChatsScreen activechat;

    BlinkTask(ActiveChatsScreen paramActiveChatsScreen) {
        this.activechat = paramActiveChatsScreen;
    }

    public final void run() {
        this.activechat.repaint(this.activechat.getWidth() - 25, 1, 25, 20);
        this.activechat.blinkOn = !this.activechat.blinkOn;
    }
}
