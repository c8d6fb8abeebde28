/*
 * Timer task that keeps retrying an alert that IMLoader.showAlert could not show because another
 * alert was on screen. It holds the alert's arguments and cancels itself once showAlertNow manages
 * to display the alert.
 */
package core;

import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class AlertTask extends TimerTask {

    private String title;
    private String text;
    private Image image;
    private AlertType alertType;
    private int timeout;
    private Displayable screen;

    public AlertTask(String title, String text, Image image,
            AlertType alertType, int timeout, Displayable nextScreen) {
        this.title = title;
        this.text = text;
        this.image = image;
        this.alertType = alertType;
        this.timeout = timeout;
        this.screen = nextScreen;
    }

    /**
     * A false result leaves the task scheduled, so it tries again on the timer's next period,
     * which showAlert sets to one second.
     */
    public final void run() {
        if (IMLoader.showAlertNow(
                title, text, image, alertType, timeout, screen)) {
            cancel();
        }
    }
}
