/*
 * Reading side of the serial format, which SerialReader implements over its buffered bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public interface DataReader {
    Object readObject() throws IOException, ClassNotFoundException;

    int readInt();

    String readUTF() throws UnsupportedEncodingException;
}
