/*
 * Loading screen drawn as a boxed label with a short segment sliding along a bar. startTimer
 * schedules an AnimationTask every 100 ms. stopTimer, or any key press, cancels it and returns to
 * the main screen if this canvas is still current.
 */
package unnamed;

import core.IMLoader;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/*
 * Canvas showing a loading message with an animated bar.
 */
final class ProgressCanvas extends Canvas {
    private int barX;
    private int barY;
    private int barHeight;
    private int barWidth;
    private String label;
    private int offset;
    private long startTime;

    private Timer timer;
    /** Set once the display has shown this canvas; setCurrent is deferred, so that can come late. */
    private volatile boolean shown;

    public ProgressCanvas(SessionManager owner, Displayable previousScreen) {
        this.label = Strings.get(Strings.LOADING);
        this.timer = null;
        // The bar is 61 pixels wide, so width / 2 - 31 centres it: a 240-pixel screen gives x =
        // 89, spanning 89 to 150.
        this.barX = this.getWidth() / 2 - 31;
        // On a 320-pixel-high screen the bar sits at y = 160 - 15 + 53 - 12 = 186 with height 6,
        // inside the lower part of the message box.
        this.barY = this.getHeight() / 2 - 15 + this.getHeight() / 6 - 2
                * this.getHeight() / 50;
        this.barHeight = this.getHeight() / 50;
        this.barWidth = 61;
    }

    protected final void paint(Graphics graphics) {
        int displayW = this.getWidth();
        int displayH = this.getHeight();
        int verticalOffset;
        int dialogX;
        int dialogWidth;
        int dialogHeight;
        int savedColor;

        // The 4-pixel segment advances 4 per paint and wraps when offset reaches 60, so it is
        // drawn at offsets 0 to 56.
        if (this.offset >= this.barWidth - 1) {
            this.offset = 0;
        }

        verticalOffset = displayH / 2 - 15 + 2;
        // The box is two thirds of the width and centred: for 240 by 320 it is 160 wide at x = 40,
        // with the frame starting at y = 147.
        dialogWidth = ((displayW) * 2) / 3;
        dialogHeight = displayH / 6 - 4;
        dialogX = (displayW - dialogWidth) / 2;
        savedColor = graphics.getColor();

        graphics.setColor(0xCBCACF);

        graphics.fillRect(dialogX, verticalOffset - 2, dialogWidth,
                dialogHeight + 4);

        graphics.setColor(0x000000);

        graphics.drawRect(dialogX + 2, verticalOffset, dialogWidth - 4,
                dialogHeight);

        graphics.setColor(savedColor);
        graphics.drawString(this.label, displayW / 2, 2 + verticalOffset, Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0x3C67F5);

        graphics.drawRect(this.barX, this.barY, this.barWidth, this.barHeight);
        graphics.fillRect(this.barX + this.offset, this.barY + 1, 4,
                this.barHeight - 1);
        this.offset += 4;
    }

    public final void startTimer() {
        // Repeated calls keep the timer that is already running.
        if (this.timer != null) {
            return;
        }

        this.startTime = System.currentTimeMillis();
        this.timer = new Timer();
        this.timer.schedule(new AnimationTask(this), 0L, 100L);
    }

    public final void stopTimer() {
        this.offset = 0;
        try {
            this.timer.cancel();
            this.timer = null;
        } catch (Exception exception) {
        }
        // Navigates away only while this canvas is still showing (or not shown yet), so a screen
        // that has already taken over stays in place.
        if (IMLoader.getDisplay().getCurrent() == this || !this.shown) {
            IMLoader.show(MainScreen.getInstance());
        }
    }

    protected final void showNotify() {
        this.shown = true;
    }

    public synchronized final void keyPressed(int keycode) {
        this.stopTimer();
    }

    /**
     * Package-level read access to the bar geometry and the start time.
     */
    static int getBarX(ProgressCanvas progressCanvas){
        return progressCanvas.barX;
    }

    static int getBarY(ProgressCanvas progressCanvas){
        return progressCanvas.barY;
    }

    static int getBarWidth(ProgressCanvas progressCanvas){
        return progressCanvas.barWidth;
    }

    static int getBarHeight(ProgressCanvas progressCanvas){
        return progressCanvas.barHeight;
    }

    static long getStartTime(ProgressCanvas progressCanvas){
        return progressCanvas.startTime;
    }
}
