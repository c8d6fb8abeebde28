package unnamed;

import core.IMLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket variant of GateClient: one persistent socket://host:port connection. Each queued
 * command is written as one UTF-8 line ended by "\n" (an empty command as "Nop"); every line read
 * back goes to the listener's onResult. The socket is opened by the first write and reopened by
 * the next write after it was closed. Connect or write errors are retried like GateClient's POSTs
 * (3 tries, 3 s apart) before onFailure; a read error or the gate closing the socket goes to
 * onFailure at once. While a socket is open, IdleCheckTask watches it.
 */
final class GateConnection extends GateClient {
    private final GateListener listener;
    private final Vector pendingMessages = new Vector();
    private final Object socketLock = new Object();
    private volatile boolean stopped = false;
    private int retryCount = 3;
    private Thread worker = null;

    private StreamConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    private Timer idleTimer = null;
    private volatile long lastActivity = System.currentTimeMillis();

    /** Takes the address from the GATE-SOCKET application property. */
    public GateConnection(GateListener listener) {
        this(listener, getConfigValue("GATE-SOCKET", "socket://gates.vendor.example:443"));
    }

    public GateConnection(GateListener listener, String url) {
        super();
        this.listener = listener;
        // AvatarLoader takes the host from this URL after its "socket://" prefix.
        setGateUrl(url);
    }

    public void start() {
        worker = new Thread(this);
        worker.start();
    }

    public String getScheme() {
        return "socket";
    }

    public synchronized void enqueue(String msg) {
        if (msg == null) {
            return;
        }
        pendingMessages.addElement(msg.trim());
        notify();
    }

    public void run() {
        Vector batch = new Vector();
        while (!stopped) {
            synchronized (this) {
                while (pendingMessages.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                    if (stopped) {
                        return;
                    }
                }
                // Messages enqueued while this batch is written go into the next one.
                batch.removeAllElements();
                for (int i = 0; i < pendingMessages.size(); i++) {
                    batch.addElement(pendingMessages.elementAt(i));
                }
                pendingMessages.removeAllElements();
            }
            send(batch);
        }
    }

    private void send(Vector batch) {
        String errorMessage = null;
        boolean hasError = false;

        StringBuffer text = new StringBuffer();
        for (int i = 0; i < batch.size(); i++) {
            String msg = (String) batch.elementAt(i);
            text.append("".equals(msg) ? "Nop" : msg).append('\n');
        }

        for (int attempt = retryCount; attempt > 0 && !stopped;) {
            try {
                if (null != IMLoader.getInstance()) {
                    IMLoader.getNavigator().setBusy(true);
                }
                OutputStream out = openSocket();
                out.write(text.toString().getBytes("UTF-8"));
                out.flush();
                lastActivity = System.currentTimeMillis();
                attempt = 0;
            } catch (SecurityException se) {
                // As in GateClient: no listener call, and the busy flag is cleared.
                new MainMenuForm((byte) 3, Strings.get(Strings.SECURITY_ERROR));
                if (null != IMLoader.getInstance()) {
                    IMLoader.getNavigator().setBusy(false);
                }
                return;
            } catch (IOException ioe) {
                closeSocket();
                attempt--;
                if (attempt <= 0) {
                    hasError = true;
                    errorMessage = ioe.getMessage();
                }
                // While the application is paused, the retry waits for enqueue, wakeUp or stop.
                if (IMLoader.paused) {
                    synchronized (this) {
                        try {
                            wait();
                        } catch (Exception e) {
                        }
                    }
                }
                try {
                    Thread.sleep(3000L);
                } catch (Exception e) {
                }
            } catch (Exception ex) {
                closeSocket();
                hasError = true;
                errorMessage = ex.getMessage();
                attempt = 0;
            }
        }

        if (null != IMLoader.getInstance()) {
            if (hasError) {
                listener.onFailure(errorMessage);
            }
            IMLoader.getNavigator().setBusy(false);
            IMLoader.getInstance().wakeUp();
        }
    }

    // Returns the open socket's stream, opening the socket (with its reader and idle check) first
    // when there is none.
    private OutputStream openSocket() throws IOException {
        synchronized (socketLock) {
            if (output != null) {
                return output;
            }
            final StreamConnection opened = (StreamConnection) Connector.open(getGateUrl());
            final InputStream in;
            try {
                in = opened.openInputStream();
                output = opened.openOutputStream();
            } catch (IOException e) {
                try {
                    opened.close();
                } catch (IOException ignored) {
                }
                output = null;
                throw e;
            }
            connection = opened;
            input = in;
            lastActivity = System.currentTimeMillis();
            new Thread(new Runnable() {
                public void run() {
                    readLines(opened, in);
                }
            }).start();
            idleTimer = new Timer();
            idleTimer.schedule(new IdleCheckTask(this, this), 10000L, 10000L);
            return output;
        }
    }

    // Hands each line read to the listener. When the socket fails or is closed by the gate while
    // it is still the current one, it is closed and the listener told.
    private void readLines(StreamConnection opened, InputStream in) {
        String errorMessage = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) != -1) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                String text = new String(line.toByteArray(), "UTF-8").trim();
                line.reset();
                lastActivity = System.currentTimeMillis();
                if (text.length() > 0 && null != IMLoader.getInstance()) {
                    try {
                        listener.onResult(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            errorMessage = "Connection closed";
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }
        boolean current;
        synchronized (socketLock) {
            current = (connection == opened);
            if (current) {
                closeSocket();
            }
        }
        if (current && !stopped && null != IMLoader.getInstance()) {
            listener.onFailure(errorMessage);
        }
    }

    // Closes the current socket, if any, and stops its idle check. Its reader then ends quietly.
    private void closeSocket() {
        synchronized (socketLock) {
            if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer = null;
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
                input = null;
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
                output = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignored) {
                }
                connection = null;
            }
        }
    }

    public void stop() {
        stopped = true;
        closeSocket();
        super.stop();
    }

    /** Drops the socket (fatal Fail, Rdr); a later write opens a new one. */
    protected void dropConnection() {
        closeSocket();
    }

    /** Called by IdleCheckTask: drops the stale socket. */
    void onIdle() {
        closeSocket();
    }

    /**
     * Called by IdleCheckTask after onIdle: when a session was up, starts it again on a new socket
     * (reset: pending accounts cleared, navigator reset, login sent).
     */
    void reconnect() {
        if (!"".equals(getClientId())) {
            reset();
        }
    }

    static long getLastActivity(GateConnection connection) {
        return connection.lastActivity;
    }

    static void setLastActivity(GateConnection connection, long time) {
        connection.lastActivity = time;
    }
}
