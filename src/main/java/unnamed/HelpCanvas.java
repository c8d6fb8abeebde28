/*
 * Draws a fixed help screen: a red title and three black text lines on white, plus a fourth row
 * showing whether message display is on or off. MainScreen owns the canvas, sets that row through
 * setShowMessage and is asked to close the help through closeHelp.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

 final class HelpCanvas extends Canvas {
  private boolean showMessage;
  private final MainScreen owner;
   
  public HelpCanvas(MainScreen owner) {
        this.owner = owner;
        this.showMessage = false;
  }

  /**
   * Repaints at once so the fourth row matches the new flag.
   */
  public final void setShowMessage(boolean showMessage) {
        this.showMessage=showMessage;
        repaint();
    }

    // holding '#' closes the help screen
    public final void keyRepeated(int keyCode) {
        // Only repeats reach this handler, so a single press does nothing.
        if (keyCode == KEY_POUND) {
            this.owner.closeHelp();
        }
    }

    public final void paint(Graphics g) {
        // 16777215 is 0xFFFFFF (white) and 16711680 is 0xFF0000 (red) as RGB values.
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16711680);
        g.drawString(Strings.get(Strings.helpTitle), 2, 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        // Rows start at y=25 and step down by the default font height; with a 15-pixel font the
        // fourth row sits at 25 + 3*15 = 70.
        g.drawString(Strings.get(Strings.helpLine1), 2, 25, Graphics.TOP | Graphics.LEFT);
        g.drawString(Strings.get(Strings.helpLine2), 2, 25 + Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawString(Strings.get(Strings.helpLine3), 2, 25 + 2 * Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        if (showMessage) {
            // The icon is drawn at x=2 and its label at x=15 to its right; the off state draws
            // only the label.
            g.drawImage(ImageCache.loadImage("/message.png"), 2, 25 + 3 * Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            g.setColor(16711680);
            g.drawString(Strings.get(Strings.showMessageOnLabel), 15, 25 + 3 * Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.drawString(Strings.get(Strings.showMessageOffLabel), 15, 25 + 3 * Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

  
}
