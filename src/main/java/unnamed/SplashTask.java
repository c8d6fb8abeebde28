package unnamed;

import java.util.TimerTask;

final class SplashTask extends TimerTask {
    private int ticks;
    private final SplashCanvas splash;

    SplashTask(SplashCanvas splash) {
        this.splash = splash;
    }

    // the first tick repaints, the second one ends the splash screen
    public final void run() {
        // The immediate first run counts and repaints; the run one period later ends the splash.
        if(this.ticks == 1) {
            SplashCanvas.finishSplash(this.splash);
        } else {
        	try{

                this.ticks += 1;
            } catch (Exception e) {
               
            }
            this.splash.repaint();
        }
    }
}
