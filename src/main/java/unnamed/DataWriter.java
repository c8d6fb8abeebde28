/*
 * Writing side of the serial format, which SerialWriter buffers until flush.
 */
package unnamed;

import java.io.IOException;

public interface DataWriter {

    void writeObject(Object object) throws IOException;

    void writeInt(int i);

    void writeUTF(String str) throws IOException;
}
