package unnamed;

import java.util.TimerTask;

/**
 * Runs on taskTimer's thread. It resets the contact to status 2 unless markCancelled was called
 * first.
 */
final class IdleTimerTask extends TimerTask {
	private final StatusManager manager;
	private boolean cancelled;
	private char contactKey;
	
	public IdleTimerTask( StatusManager manager, char contact_key ) {
		this.manager = manager;
		cancelled = false;
		this.contactKey = contact_key;
	}

	public final void run() {
		if (cancelled)
			return;

		manager.setContactStatus( contactKey, 2 );
	}
	
	public final void markCancelled() {
		cancelled = true;
	}
}
