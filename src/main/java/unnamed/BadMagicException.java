package unnamed;

import java.io.IOException;

/**
 * Thrown when the stream header does not start with the expected magic bytes.
 */
final class BadMagicException extends IOException {

    /**
     * Constructs an <code>IOException</code> with
     * <code>null</code> as its error detail message.
     */
    public BadMagicException() {
        // Thrown by SerialReader when the first three bytes differ from MAGIC.
        super();
    }
}
