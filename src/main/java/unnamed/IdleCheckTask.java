/*
 * Timer task that, once the connection has been quiet longer than two minutes plus the poll
 * interval, notifies the owner, reconnects and restarts the idle clock.
 */
package unnamed;

import java.util.TimerTask;

final class IdleCheckTask extends TimerTask {
    public IdleCheckTask( GateConnection connection, GateConnection owner ) {
        this.connection = connection;
        this.owner = owner;
    }

    public final void run() {
        long now = System.currentTimeMillis();
        long lastActivity = GateConnection.getLastActivity( connection );
        long idleDuration = now - lastActivity;

        // With a 30000 ms poll interval, a reconnect needs more than 150000 ms without activity.
        if( idleDuration > 120000 + SettingsList.pollIntervalMs ) {
            owner.onIdle();
            connection.reconnect();
            GateConnection.setLastActivity( connection, System.currentTimeMillis() );
        }
    }

    private GateConnection owner;
    private final GateConnection connection;
}
