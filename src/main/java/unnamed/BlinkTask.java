/*
 * Timer task that asks for a repaint of the 25×20 area at the screen's top-right corner and then
 * flips blinkOn, so successive runs alternate the unread icon.
 */
package unnamed;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {
    private final ActiveChatsScreen screen;

    BlinkTask(ActiveChatsScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        this.screen.repaint(this.screen.getWidth() - 25, 1, 25, 20);
        this.screen.blinkOn = !this.screen.blinkOn;
    }
}
