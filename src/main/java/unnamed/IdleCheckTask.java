package unnamed;

import java.util.TimerTask;

final class IdleCheckTask extends TimerTask {
    public IdleCheckTask( GateConnection outer, GateConnection parent ) {
        this.cacheOwner = outer;
        this.owner = null;
        this.owner = parent;
    }

    public final void run() {
        long now = System.currentTimeMillis();
        long lastActivity = GateConnection.getLastActivity( cacheOwner );
        long idleDuration = now - lastActivity;

        // Example: a 30000 ms poll interval triggers a reconnect after more than 150000 ms idle.
        if( idleDuration > 120000 + SettingsList.pollIntervalMs ) {
            owner.onIdle();
            cacheOwner.reconnect();
            // The timestamp is reset so the next timer run does not reconnect again straight away.
            GateConnection.setLastActivity( cacheOwner, System.currentTimeMillis() );
        }
    }

    private GateConnection owner;
    private final GateConnection cacheOwner;
}
