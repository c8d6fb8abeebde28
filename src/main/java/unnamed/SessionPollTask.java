/*
 * Timer task that asks the session to poll on every run.
 */
package unnamed;

import core.IMLoader;

import java.util.TimerTask;

final class SessionPollTask extends TimerTask {
	SessionPollTask(StatusManager manager)  {
	}

	public final void run() {
		IMLoader.getSession().poll();
	}
}
