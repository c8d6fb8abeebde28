package unnamed;

import java.util.TimerTask;

/**
 * ProgressCanvas timer task: repaints only the bar, which slides its segment on every paint.
 */
final class AnimationTask extends TimerTask {
    private final ProgressCanvas canvas;

    AnimationTask(ProgressCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        canvas.repaint(ProgressCanvas.getBarX(canvas), ProgressCanvas.getBarY(canvas),
                ProgressCanvas.getBarWidth(canvas) + 1, ProgressCanvas.getBarHeight(canvas) + 1);
    }
}
