/*
 * Shows a splash image centred on a white screen until a timer, a key press or a pointer tap ends
 * it, then starts the application's services through IMLoader. The constructor schedules a
 * SplashTask to run at once and then every 2000 ms. That task repaints on its first run and calls
 * finishSplash on its second, so the splash lasts about two seconds unless input ends it sooner.
 */
package unnamed;

import core.IMLoader;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    private static int screenWidth = 0;

    private static int screenHeight = 0;

    private int splashDelay = 2000;

    private static Image splashImage = null;

    private int centerX = 0;

    private int centerY = 0;

    private Timer timer = new Timer();

  public SplashCanvas() {
        super();
        
        splashImage = ImageCache.loadImage("/splash.png");
        // The size is read once here; paint uses these stored values and the centre point derived
        // from them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        timer.schedule(new SplashTask(this), 0, splashDelay);
    }
  
  public final void paint(Graphics g) {
      try {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, screenWidth, screenHeight);
          if (splashImage != null) {
              g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
          }
      } catch (Exception e) {
          // A drawing failure ends the splash instead of leaving it on screen.
          finish();
      }
  }

  public final void keyPressed(int keyCode) {
      finish();
  }
  
 public final void pointerPressed(int px, int py) {
      finish();
  }
 
 /**
  * Reached from the timer, keys, pointer or paint; only the first call cancels the timer and
  * runs initServices.
  */
 private synchronized void finish() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
        IMLoader.getInstance().initServices();
            
        
    }

 // lets the timer task end the splash screen
 static void finishSplash(SplashCanvas splash) {
        splash.finish();
    }
}
