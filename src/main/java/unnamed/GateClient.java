/*
 * Sends queued text messages to a gateway by HTTP POST on its own worker thread and hands each
 * reply to a GateListener. Other threads call enqueue, which trims the message and notifies the
 * worker; run joins everything queued into one newline-separated body and calls post outside the
 * lock. post builds the URL from requestPath plus query parameters, retries I/O failures, then
 * reports onResult or onFailure and clears the navigator's busy flag. setRequestPath must follow
 * any change of the gate URL, and start must run before queued messages are sent.
 */
package unnamed;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class GateClient implements Runnable {
    private String gateUrl = "http://gateway.example/gate";
    private String requestPath;

    private String clientId = "";

    /**
     * Volatile because post sets these on the worker thread while isSending and stop are called
     * from other threads.
     */
    private volatile boolean sending = false;
    private volatile boolean stopped = false;

    private int retryCount;
    private Vector pendingMessages = new Vector();

    private GateListener callback = null;

    private String scheme = "http";

    private Thread worker = null;

    public GateClient( GateListener listener ) {
        this.callback = listener;
        gateUrl = getConfigValue( "GATE-URL", "http://gateway.example/gate" );
        retryCount = 3;
        // requestPath is built here from the gate URL just read, so a path must be set after the
        // URL it depends on.
        setRequestPath( "/register" );
    }

    /**
     * With this constructor retryCount stays 0 and callback null; with retryCount 0 the loop in
     * post makes no request attempt.
     */
    protected GateClient() {
    }

    public void start() {
        worker = new Thread( this );
        worker.start();
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * Order matters: the connected state and navigator are cleared before a fresh login is sent.
     */
    public void reset() {
        IMLoader.getSession().clearConnected();
        IMLoader.getNavigator().reset();
        IMLoader.getSession().sendLogin();
    }

    // Returns the configured value when it looks like a URL (contains ':'), otherwise the fallback.
    public static String getConfigValue( String key, String fallback ) {
        String url = fallback;
        // If the property lookup throws, url still holds the fallback set just above.
        try {
            url = IMLoader.getInstance().getProperty( key );
            if( url == null || "".equals( url ) || url.indexOf( ':' ) == -1 ) {
                url = fallback;
            }
        } catch( Exception e ) {
        }

        return url;
    }

    public final String getClientId() {
        return clientId;
    }

    public final void setClientId( String id ) {
        this.clientId = id;
    }

    public void setRequestPath( String urlPath ) {
        // The base URL is copied in now, so a later setGateUrl leaves requestPath unchanged until
        // this runs again.
        requestPath = new StringBuffer().append( gateUrl ).append( urlPath ).toString();
    }

    public String getGateUrl() {
        return gateUrl;
    }

    public void setGateUrl( String url ) {
        // Changes only gateUrl; requestPath keeps the old base until setRequestPath is called.
        gateUrl = url;
    }

    public synchronized void enqueue( String msg ) {
        // Null is ignored; notify wakes the worker whether it waits in run or in post's paused
        // wait.
        if( msg == null ) {
            return;
        }
        pendingMessages.addElement( msg.trim() );
        notify();
    }

    public final void wakeUp() {
        synchronized( this ) {
            try {
                // A wake with an empty queue makes run check stopped and wait again, and lets a
                // paused post go on to its retry.
                notify();
            } catch( Exception e ) {
            }
        }
    }

    public void run() {
        String msg = null;
        while( !stopped ) {
            synchronized( this ) {
                // Loops so a wake with nothing queued waits again, and returns as soon as stopped
                // has been set.
                while( pendingMessages.size() == 0 ) {
                    try {
                        wait();
                    } catch( InterruptedException ignored ) {
                    }
                    if( stopped ) {
                        return;
                    }
                }

                // For queued "a" and "b" the body becomes "a\nb"; no separator precedes the first
                // message.
                msg = "";

                // Join all queued messages into one newline-separated request body
                for( int i = 0; i < pendingMessages.size(); i++ ) {
                    msg = new StringBuffer().append( msg ).append( i == 0 ? "" : "\n" ).append( ( String )pendingMessages.elementAt( i ) ).toString();
                }

                // Cleared under the same lock as the join, so messages enqueued during post wait
                // for the next batch.
                pendingMessages.removeAllElements();
            }

            if( msg != null ) {
                // Posting outside the lock keeps enqueue from blocking during the network call.
                post( msg );
            }
        }
    }

    private void post( String message ) {
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        DataOutputStream outputStream = null;
        String responseString = null;
        String errorMessage = null;
        boolean hasError = false;

        // A queue holding only empty messages produces an empty body, which is sent as Nop.
        if( "".equals( message ) ) {
            message = "Nop";
        }

        // With retryCount 3, I/O failures take attempt 3, 2, 1, 0, so at most three tries; success
        // or a non-I/O error sets attempt to 0 at once.
        for( int attempt = retryCount; attempt > 0; ) {
            try {
                outputStream = null;
                inputStream = null;
                connection = null;
                sending = true;
                if( null != IMLoader.getInstance() ) {
                    IMLoader.getNavigator().setBusy( sending );
                }

                String urlParams = "?";
                // The id parameter appears only for a non-empty clientId, giving
                // ?id=abc&isSimpleFormat=true for id abc, otherwise ?isSimpleFormat=true.
                String clientParams = ( clientId != null && !clientId.equals( "" ) ) ? new StringBuffer().append( "id=" ).append( clientId ).append( "&" ).toString() : "";
                String allParams = new StringBuffer().append( urlParams ).append( clientParams ).append( "isSimpleFormat=true" ).toString();

                connection = ( HttpConnection )Connector.open( new StringBuffer().append( requestPath ).append( allParams ).toString() );
                connection.setRequestMethod( HttpConnection.POST );
                outputStream = connection.openDataOutputStream();
                outputStream.write( message.getBytes( "UTF-8" ) );
                // Forces the request to be sent; the code is not inspected, so the body is read
                // for any status.
                connection.getResponseCode();
                inputStream = connection.openDataInputStream();

                System.out.println();

                // getLength gives -1 when unknown and may throw; either way readResponse then
                // starts with its 4096-byte buffer.
                int contentLen = 0;
                try {
                    contentLen = ( int )connection.getLength();
                } catch( Exception e ) {
                }
                try {
                    responseString = readResponse( inputStream, contentLen );
                    attempt = 0;
                } catch( IOException ex ) {
                    ex.printStackTrace();
                    // A read failure also ends retries, and goes to onFailure.
                    hasError = true;
                    errorMessage = ex.getMessage();
                    attempt = 0;
                }

                // A close that throws IOException is handled below; with attempt already 0 the
                // post is then reported as a failure.
                outputStream.close();
                inputStream.close();
                connection.close();

            } catch( SecurityException se ) {
                // Returns without calling the listener, after clearing the busy flag.
                new MainMenuForm( ( byte )3, Strings.get( Strings.SECURITY_ERROR ) );
                sending = false;
                if( null != IMLoader.getInstance() ) {
                    IMLoader.getNavigator().setBusy( sending );
                }
                return;
            } catch( IOException ioe ) {
                // Only the last failed attempt records hasError and its message; earlier failures
                // just retry.
                attempt--;
                if( attempt <= 0 ) {
                    hasError = true;
                    errorMessage = ioe.getMessage();
                }
                try {
                    if( inputStream != null ) {
                        inputStream.close();
                    }
                } catch( IOException ignored ) {
                }
                if( outputStream != null ) {
                    try {
                        outputStream.close();
                    } catch( IOException ignored ) {
                    }
                }
                if( connection != null ) {
                    try {
                        connection.close();
                    } catch( IOException ignored ) {
                    }
                }
                // While the loader is paused the worker blocks here until enqueue, wakeUp or stop
                // notifies this object, then sleeps 3 s before retrying.
                if( IMLoader.paused ) {
                    synchronized( this ) {
                        try {
                            wait();
                        } catch( Exception e ) {
                        }
                    }
                }

                try {
                    Thread.sleep( 3000L );
                } catch( Exception e ) {
                }
            } catch( Exception ex ) {
                // Any other exception ends retries at once and is reported through onFailure.
                hasError = true;
                errorMessage = ex.getMessage();
                if( inputStream != null ) {
                    try {
                        inputStream.close();
                    } catch( Exception e ) {
                    }
                }
                if( outputStream != null ) {
                    try {
                        outputStream.close();
                    } catch( Exception e ) {
                    }
                }
                if( connection != null ) {
                    try {
                        connection.close();
                    } catch( Exception e ) {
                    }
                }
                attempt = 0;
            }
        }

        // Reporting and clearing the busy flag happen only while a loader instance exists;
        // otherwise sending stays true. The boolean from onFailure is not used.
        if( null != IMLoader.getInstance() ) {
            if( hasError ) {
                callback.onFailure( errorMessage );
            } else {
                callback.onResult( responseString );
            }
            sending = false;
            IMLoader.getNavigator().setBusy( sending );
            IMLoader.getInstance().wakeUp();
        }
    }

    public void stop() {
        // run notices the flag on this wake or after its current post finishes; messages still
        // queued are then not sent.
        stopped = true;
        wakeUp();
    }

    public final boolean isSending() {
        return sending;
    }

    protected void dropConnection() {
    }

    // Reads the response byte by byte; without a known length the buffer doubles up to 32 KB.
    private static String readResponse( InputStream stream, int expectedLength ) throws IOException {
        // A known length fixes the buffer, so at most expectedLength bytes are read.
        int bufferSize = expectedLength > 0 ? expectedLength : 4096;
        byte[] buffer = new byte[bufferSize];
        int position = 0;
        byte currentByte = new Integer( stream.read() ).byteValue();

        for( ; position < bufferSize && currentByte != -1; currentByte = new Integer( stream.read() ).byteValue() ) {
            buffer[position++] = currentByte;

            // Growth happens one byte before full: at position 4095 the buffer becomes 8192, then
            // 16384, then 32768, after which reading stops once 32768 bytes are stored.
            if( expectedLength <= 0 && position == bufferSize - 1 && bufferSize < 32768 ) {
                byte[] newBuffer = new byte[ bufferSize << 1 ];
                System.arraycopy( buffer, 0, newBuffer, 0, bufferSize );
                buffer = newBuffer;
                bufferSize = bufferSize << 1;
            }
        }

        // Only the filled part of the buffer is decoded, as UTF-8.
        return new String( buffer, 0, position, "UTF-8" );
    }
}
