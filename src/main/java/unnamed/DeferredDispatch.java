package unnamed;

final class DeferredDispatch implements Runnable {
    DeferredDispatch(MessengerManager mgr, char key, byte section) {
        this.target = mgr;
        this.key = key;
        this.mode = section;
    }

    public final void run() {
        String cmd = target.buildLoginCommand(key, mode);
        // A null or empty command sends nothing and leaves the contact status unchanged.
        if (cmd != null && cmd.length() > 0) {
            GateClient conn = MessengerManager.getConnectionOf(target);
            conn.enqueue(cmd);
            // The status is set only after the command is queued.
            StatusManager.getInstance().setContactStatus(key, 3);
        }
    }

    private final MessengerManager target;
    private final char key;
    private final byte mode;
}
