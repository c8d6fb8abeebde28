/*
 * While the hub reports blinking, each run repaints the canvas's top strip and flips its shown
 * flag, so successive runs toggle the cursor.
 */
package unnamed;

import java.util.TimerTask;

final class CursorBlinkTask extends TimerTask
{
  private final ChatCanvas screen;

  CursorBlinkTask(ChatCanvas screen) {
    this.screen = screen;
  }

  public final void run()
  {
    if (ControlHub.getInstance().isBlinking())
    {
      this.screen.repaint(0, 1, ChatCanvas.widthOf(this.screen), this.screen.lineHeight - 2 + ControlHub.getInstance().cursorImage.getHeight());

      ChatCanvas.setShown(this.screen, !ChatCanvas.isShown(this.screen));
    }
  }
}
