/*
 * Static helpers that return a URL's body as bytes. fetchBytes sends a GET, follows up to ten 302
 * redirects by recursing on the Location header, and throws any failure unchecked; postBytes sends
 * a form-encoded body and returns null for a non-200 status, dropping exceptions. Both read an
 * announced Content-Length exactly and otherwise collect 1024-byte chunks, and both close their
 * stream and connection in finally.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpUtil {

    /**
     * Static and shared across calls; it counts consecutive 302 redirects and resets when each
     * fetch of the chain ends, whether it returns or throws.
     */
    private static int redirectCount = 0;

    public static byte[] fetchBytes( String url ) {
        HttpConnection conn = null;
        InputStream stream = null;
        byte[] result = null;

        try {
            // Opened without timeout exceptions.
            conn = ( HttpConnection )Connector.open( url, Connector.READ_WRITE, false );
            conn.setRequestProperty( "Connection", "keep-alive" );

            int statusCode = conn.getResponseCode();

            if( statusCode != HttpConnection.HTTP_OK ) {
                // redirectCount values 0 through 9 allow a follow, so ten redirects pass and an
                // eleventh 302 throws; any other non-200 status throws at once.
                if( statusCode != HttpConnection.HTTP_MOVED_TEMP || redirectCount >= 10 ) {
                    throw new IOException( new StringBuffer().append( "NetTools::ConnectHTTPAndGetData() " ).append( "HTTP response code: " ).append( statusCode ).toString() );
                }
                redirectCount++;
                String location = conn.getHeaderField( "Location" );

                if( location != null ) {
                    // The inner call's bytes are returned; this call's finally still closes its
                    // own connection and zeroes the counter.
                    return fetchBytes( location );
                }
            }

            // A redirect without a Location header falls through and reads its body
            redirectCount = 0;
            stream = conn.openInputStream();

            // getLength is -1 when the server sends no length, which selects the chunked read
            // below.
            int contentLength = ( int )conn.getLength();

            if( contentLength > 0 ) {
                int totalRead = 0;
                result = new byte[contentLength];

                // Each read asks only for the bytes still missing, so a 5000-byte body read as
                // 4096 then 904 fills the array exactly.
                for( int read = 0; totalRead != contentLength && read != -1; totalRead += read ) {
                    read = stream.read( result, totalRead, contentLength - totalRead );
                }
            } else {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream( 1024 );
                byte[] chunk = new byte[1024];
                int bytesRead;

                // Ends when read returns -1 at end of stream, or 0.
                while( ( bytesRead = stream.read( chunk ) ) > 0 ) {
                    byteStream.write( chunk, 0, bytesRead );
                }

                result = byteStream.toByteArray();
            }
        } catch( ClassCastException e ) {
            // Reached when Connector returns a connection that is not an HttpConnection, so the
            // cast fails.
            throw new IllegalArgumentException( "NetTools::ConnectHTTPAndGetData() Not an HTTP URL" );
        } catch( Exception e ) {
            // Everything else, including the status IOException above, is rethrown as the same
            // object without a throws clause.
            throw sneakyThrow( e );
        } finally {
            // Zeroed on every exit so a failed chain does not leave the shared counter raised for
            // the next call.
            redirectCount = 0;
            try {
                if( stream != null ) {
                    stream.close();
                }
                if( conn != null ) {
                    conn.close();
                }
            } catch( Exception ignored ) {
            }
        }

        return result;
    }

    static byte[] postBytes( String url, String body ) {
        HttpConnection conn = null;
        InputStream stream = null;
        OutputStream outStream = null;
        byte[] result = null;

        // Exceptions below are dropped; the method then returns whatever result holds, null if the
        // failure came before the body array was made.
        try {
            conn = ( HttpConnection )Connector.open( url, Connector.READ_WRITE );
            conn.setRequestMethod( HttpConnection.POST );
            conn.setRequestProperty( "Connection", "keep-alive" );
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            conn.setRequestProperty( "User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0" );

            outStream = conn.openDataOutputStream();
            // getBytes uses the platform default encoding, not a fixed charset.
            byte[] postData = body.getBytes();
            conn.setRequestProperty( "Content-Length", new StringBuffer().append( "" ).append( postData.length ).toString() );
            outStream.write( postData );

            int statusCode = conn.getResponseCode();

            // Any status other than 200 leaves result null.
            if( statusCode == HttpConnection.HTTP_OK ) {
                stream = conn.openInputStream();
                int contentLength = ( int )conn.getLength();

                if( contentLength > 0 ) {
                    int totalRead = 0;
                    result = new byte[contentLength];

                    for( int read = 0; totalRead != contentLength && read != -1; totalRead += read ) {
                        read = stream.read( result, totalRead, contentLength - totalRead );
                    }
                } else {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream( 1024 );
                    byte[] chunk = new byte[1024];
                    int bytesRead;

                    while( ( bytesRead = stream.read( chunk ) ) > 0 ) {
                        byteStream.write( chunk, 0, bytesRead );
                    }

                    result = byteStream.toByteArray();
                }
            }
        } catch( Exception e ) {
        } finally {
            try {
                if( stream != null ) {
                    stream.close();
                }
                if( outStream != null ) {
                    outStream.close();
                }
                if( conn != null ) {
                    conn.close();
                }
            } catch( Exception ignored ) {
            }
        }

        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        // The cast is unchecked, so the original throwable propagates; the RuntimeException return
        // type only lets callers write throw sneakyThrow(e).
        throw ( T )thrown;
    }
}
