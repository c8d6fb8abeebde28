package unnamed;

final class DeferredDispatch implements Runnable {
    DeferredDispatch(MessengerManager manager, char key, byte status) {
        this.manager = manager;
        this.key = key;
        this.status = status;
    }

    public final void run() {
        String cmd = manager.buildLoginCommand(key, status);
        // A null or empty command sends nothing and leaves the protocol status unchanged.
        if (cmd != null && cmd.length() > 0) {
            MessengerManager.getConnectionOf(manager).enqueue(cmd);
            // The status is set only after the command is queued.
            StatusManager.getInstance().setProtocolStatus(key, 3);
        }
    }

    private final MessengerManager manager;
    private final char key;
    private final byte status;
}
