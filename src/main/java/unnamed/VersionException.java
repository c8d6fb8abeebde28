package unnamed;

import java.io.IOException;

/**
 * Thrown when the stream version does not match the expected one.
 */
final class VersionException extends IOException {

    /**
     * Constructs an <code>IOException</code> with
     * <code>null</code> as its error detail message.
     */
    public VersionException() {
        super();
    }

    /**
     * Constructs an <code>IOException</code> with the specified
     * detail message. The string <code>s</code> can be
     * retrieved later by the
     * <code>{@link Throwable#getMessage}</code>
     * method of class <code>java.lang.Throwable</code>.
     *
     * @param s the detail message.
     */
    public VersionException(String s) {
        // SerialReader passes the version byte it found, as decimal text. For example, a version
        // byte of 2 gives "2".
        super(s);
    }
}
