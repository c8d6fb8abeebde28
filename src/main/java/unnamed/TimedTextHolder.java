/*
 * Stores the given text; its screen and timer start null and its counter starts at zero.
 */
package unnamed;

import java.util.Timer;

public final class TimedTextHolder implements Callback {
	private String text;
	private Timer timer;
	private BaseScreen screen;
	private int counter;
	
    public TimedTextHolder(String text) {
        counter = 0;
        screen = null;
        timer = null;
        this.text = null;
        this.text = text;
    }
}
