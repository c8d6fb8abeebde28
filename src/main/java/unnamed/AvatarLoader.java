package unnamed;

import core.IMLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A single background thread gathers avatar requests into batches and sends each batch as one
 * POST.
 */
final class AvatarLoader implements Runnable {
    private Vector pending;
    private int pendingSize;
    private boolean hasData;
    private boolean flushRequested;
    private static AvatarLoader instance;
    private HttpConnection connection;
    private OutputStream output;
    private InputStream input;
    private byte retries = 3;
    private boolean stopped = false;

    /**
     * The thread starts with the first instance and loops forever.
     */
    private AvatarLoader() {
        this.pending = new Vector();
        Thread thread = new Thread(this);
        thread.start();
    }

    public static AvatarLoader getInstance() {
        if (AvatarLoader.instance == null) {
            AvatarLoader.instance = new AvatarLoader();
        }
        return AvatarLoader.instance;
    }

    /**
     * WAITS FOR REQUESTS FOR 0 OR 2000ms (2s).<br/>
     * IS NOTIFIED EVERY TIME DATA IS ADDED.<br/>
     * ON 50KB WARNING it UPDATES PACKET. ON 2s of AWAITANCE it automaticly SERVES PACKET.<br/>
     * IS RUNNING AS Thread.
     */
    public void run() {
        int i;
        StringBuffer data = new StringBuffer();
        do {
            synchronized (this) {
                // The batch is sent once the summed dSize exceeds 51200 (50 KB) or a flush is
                // requested.
                while (pendingSize <= 51200 && !flushRequested) {
                    long start = System.currentTimeMillis();
                    try {
                        // With nothing pending, wait(0) blocks until enqueue notifies. Once data
                        // is pending, each wait lasts at most 2 s. Every enqueue wakes the loop
                        // and restarts the 2 s window, so a batch goes out after 2 s without a new
                        // request.
                        wait((hasData) ? 2000 : 0);
                    } catch (Exception e) { /* These exceptions are not logged onto server. */
                    }
                    long delay = System.currentTimeMillis() - start;
                    if ((delay >= 2000) && hasData) {
                        flushRequested = true;
                    }
                }

                // The batch is copied and the state is reset inside the lock. Posting happens
                // outside it, so enqueue is not blocked during network I/O.
                for (i = 0; i < pending.size(); ++i) {
                    data.append((String) pending.elementAt(i));
                }

                pending.removeAllElements();
                pendingSize = 0;
                hasData = false;
                flushRequested = false;
            }
            postRequest(data.toString());
            data.delete(0, data.length());
        } while (true);
    }

    /**
     * Prepares packet for uploading.<br/>
     * Wakes up the waiting thread by notify() method after update and promote to sending of request.
     *
     * @param transport  transport
     * @param id    id
     * @param login   login of the own account
     * @param dSize size
     */
    public synchronized void enqueue(char transport, String id, String login, int dSize) {
        if (!hasData)
            hasData = true;

        // Parameters are numbered from 1 by position in the batch. For example, the third request
        // adds &tr3=..&lgn3=..&id3=...
        int size = this.pending.size();
        ++size;

        StringBuffer request = new StringBuffer();
        request.append("&tr" + size).append("=").append(String.valueOf(transport)).append("&lgn" + size).append("=")
                .append(TextUtil.urlEncode(login)).append("&id" + size).append("=").append(
                TextUtil.urlEncode(id));
        pending.addElement(request.toString());
        // dSize only counts toward the 51200 threshold. It is not the length of the request text.
        pendingSize += dSize;
        this.notify();
    }

    /**
     * Posts the request data to the gate's avatar location and parses the multipart
     * response. Tries up to three times on failure.
     *
     * @param data POST request data
     */
    private void postRequest(String data) {
        String requestDataStringPost;
        connection = null;
        output = null;
        input = null;
        this.retries = 3;
        while (retries > 0) {
            try {

                String sid = IMLoader.getSession().getSessionId();
                requestDataStringPost = "";

                // The sid goes first, and only when it is non-empty. Each batch entry starts with
                // '&', so the entries follow it directly.
                if (sid != null && !sid.equals("")) {
                    requestDataStringPost = "sid=" + sid;
                }

                String gate = IMLoader.getSession().getGateAddress();
                String host;
                String port = "80";
                String url;

                // Here the host keeps its scheme and drops everything from the last ':' on.
                if (gate.startsWith("http")) {
                    host = gate.substring(0, gate.lastIndexOf(':'));
                    // Hosts starting with "gatevatel" use port 8090, and all others use 80. The name
                    // follows the scheme's "//".
                    if (host.startsWith("gatevatel", host.indexOf("//") + 2))
                        port = "8090";
                    url = host + ":" + port + "/gate/get_avatar";
                } else {
                    host = gate.substring(9, gate.length());
                    host = host.substring(0, host.lastIndexOf(':'));
                    if (host.startsWith("gatevatel"))
                        port = "8090";
                    url = "http://" + host + ":" + port + "/gate/get_avatar";
                }

                connection = (HttpConnection) Connector
                        .open(url, Connector.READ_WRITE, false);
                connection.setRequestMethod("POST");

                requestDataStringPost += data;

                // This counts chars, which equals the byte count only when every character is a
                // single byte.
                connection.setRequestProperty("Content-Length", "" + requestDataStringPost.length());
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


                output = connection.openDataOutputStream();
                output.write(requestDataStringPost.getBytes());

                connection.getResponseCode();
                String contentType = connection.getHeaderField("Content-Type");
                // The boundary is taken from Content-Type. A surrounding " or ' is stripped from
                // both ends, so boundary="abc" gives abc.
                int boundaryPos = contentType.indexOf("boundary=");
                String quote = contentType.substring(boundaryPos + 9, boundaryPos + 10);
                int shift = 0;
                if (quote.equals("\"") || (quote.equals("'"))) {
                    shift = 1;
                }

                String boundary = contentType.substring(boundaryPos + 9 + shift, contentType.length() - shift);

                input = connection.openInputStream();
                AvatarParser.parse(input, boundary);
                // Success ends the retry loop.
                retries = 0;
            } catch (Exception ex) {
                System.out.println(" AvatarsHTTPLoader exception" + ex.toString());
                System.out.println(ex);
                // Any exception uses up one of the three tries. After the third failure the batch
                // is dropped.
                retries--;
            } finally {
                // Everything is closed after each attempt, so a retry opens a new connection.
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ex) {
                        /* These exceptions are not logged onto server. */
                    }
                    output = null;
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ex) {
                        /* These exceptions are not logged onto server. */
                    }
                    input = null;
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception ex) {
                        /* These exceptions are not logged onto server. */
                    }
                    connection = null;
                }
            }
        }
    }
}
