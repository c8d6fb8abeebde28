package unnamed;

import java.util.TimerTask;

/**
 * Runs on taskTimer's thread. It resets the protocol to status 2 unless markCancelled was called
 * first.
 */
final class IdleTimerTask extends TimerTask {
	private final StatusManager manager;
	private boolean cancelled;
	private char protocolCode;
	
	public IdleTimerTask( StatusManager manager, char protocolCode ) {
		this.manager = manager;
		cancelled = false;
		this.protocolCode = protocolCode;
	}

	public final void run() {
		if (cancelled)
			return;

		manager.setProtocolStatus( protocolCode, 2 );
	}
	
	public final void markCancelled() {
		cancelled = true;
	}
}
