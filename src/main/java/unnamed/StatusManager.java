package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that tracks each protocol's status (1, 2 or 3). It polls the session at the rate of the
 * highest status held by any contact.
 */
public final class StatusManager
{
	private static StatusManager instance = null;
	private Timer periodicTimer = null;
	private Timer taskTimer = null;
	private Hashtable idleTasks = new Hashtable();
	private Hashtable statuses = new Hashtable();
        private int status; // 1: no polling, 2: regular polling, 3: polling every 30 s

	private StatusManager() {
		taskTimer = new Timer();
		status = 1;
	}
	
	/**
	 * Get instance
	 **/
	public static StatusManager getInstance()
	{
		if( instance == null )
			instance = new StatusManager();
			
		return instance;
	}
	
	/**
	 * Cancels any running poll timer first, so at most one polls. The first poll comes after one
	 * interval, not at once.
	 */
	private void startTimer( int status ) {
		/* Starts the timer that polls the session periodically. */
		
                if( periodicTimer != null ) {
			periodicTimer.cancel();
			periodicTimer = null;
		}
                this.status = status;
		int interval = ( status == 3 ? 30000 : SettingsList.pollIntervalMs );
                // A cancelled java.util.Timer rejects new tasks, so a fresh Timer is needed each
                // time. taskTimer is never cancelled, which lets it be reused.
                periodicTimer = new Timer();
                periodicTimer.schedule( new SessionPollTask(this), interval, interval);
	}
	
	/**
	 * Reset Status Manager's timer
	 **/
	public final void reset() {
		/* Cancel idle tasks and the poll timer */
		
		if( periodicTimer == null )
			return;

		for( Enumeration itt = idleTasks.elements(); itt.hasMoreElements(); ) {
			IdleTimerTask task = (IdleTimerTask) itt.nextElement();
			task.cancel();
		}
		
		idleTasks.clear();
		status = 1;
		statuses.clear();
		periodicTimer.cancel();
		periodicTimer = null;
	}
	
	public final void setProtocolStatus( char protocolCode, int status ) {
		/* This method controls idle time for a protocol */
                IdleTimerTask oldIdleTask;
                // The char is turned into a one-character String key.
                String key = protocolCode + "";
		
		if( ( oldIdleTask = (IdleTimerTask) idleTasks.remove( key ) ) != null ) {
			// The flag also covers a task the timer has already picked up: run() checks it and
			// returns.
			oldIdleTask.markCancelled();
			oldIdleTask.cancel();
		}
		
		if( status == 3 ) { // +buddy is idle
			IdleTimerTask idleTask = new IdleTimerTask(this, protocolCode);
			idleTasks.put(key, idleTask);
			// After 72000 ms the task moves this protocol from 3 to 2.
			taskTimer.schedule(idleTask, 72000L); // 1.2 m
		} else if( status == 1 ) { // buddy not idle 
			IMLoader.getNavigator().setContactState( protocolCode, (byte)6 );
		}
		
		statuses.put( key, new Integer( status ) ); //saving or updating status on hashtable

		updateStatus();
	}
	
	/**
	 * The global status is the highest stored status, or 1 if none. Example: statuses {2, 3} give
	 * 3, which means 30 s polling. An unchanged global status does nothing.
	 */
	private void updateStatus() {
		Integer status;
		int globalStatus = 1;
		Enumeration itt = statuses.elements();
		
		while( itt.hasMoreElements() ) {
			if( ( status = (Integer) itt.nextElement() ).intValue() > globalStatus ) {
				globalStatus = status.intValue();
			}
		}
		
		if( this.status == globalStatus ) {
			return;
		}
		
		switch( globalStatus ) {
			case 1: {
				reset();
				break;
			}
			
			case 2: {
				startTimer( 2 );
				break;
			}
			
			case 3: {
				startTimer( 3 );
				break;
			}
		}
	}
	
	/**
	 * Only in status 2, restarts polling so the next poll is one full interval from now. startTimer
	 * cancels the running timer; the stored statuses are kept.
	 */
	public final void restartIfActive() {
		if( status == 2 ) {
			startTimer( 2 );
		}
	}
}
