/*
 * Objects that write their fields and read them back in the same order.
 */
package unnamed;

import java.io.IOException;

public interface SerialObject {
    void writeTo(DataWriter dataWriter) throws IOException;

    void readFrom(DataReader dataReader) throws IOException, ClassNotFoundException;
}
