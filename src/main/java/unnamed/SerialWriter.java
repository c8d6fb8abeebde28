package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Everything is buffered in memory. The header lists class codes that are known only after every
 * object has been written, so nothing reaches the underlying stream before flush.
 */
public final class SerialWriter extends OutputStream implements DataWriter {

    private final OutputStream out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();


    private final Hashtable classCodes = new Hashtable(3); // class name -> Byte code
    /**
     * Codes are given out in order of first appearance. The first class gets 0x50 and the second
     * gets 0x51.
     */
    private byte nextCode = (byte) 0x50;

    private boolean flushed;


    private static final int MAX = 65535;


    public SerialWriter(OutputStream out) {
        this.out = out;

    }

    /**
     * Writes the type marker, the class code and the object's own data.
     */
    public final void writeObject(Object obj) throws IOException {
        if (obj == null) {
            throw new IOException("Object is null");
        }
        if (!(obj instanceof SerialObject)) {
            throw new IOException("Object is't implement ISerializable interface.");
        }

        // write type,  class code and data.
        buffer.write(0x0a);

        // Classes are keyed by full name. A repeated class reuses its code, so the header lists
        // each class once.
        String className = obj.getClass().getName();
        Object o;
        o = this.classCodes.get(className);
        if (o == null) {
            this.classCodes.put(className, new Byte(this.nextCode));
            // write classcode
            writeByte(this.nextCode);
            this.nextCode++;
        } else {
            // write classcode
            writeByte(((Byte) o).byteValue());
        }

        ((SerialObject) obj).writeTo(this);

    }


    /**
     * Writes a <code>byte</code> to the buffer.
     *
     * @param v the byte value to be written.
     */
    private void writeByte(byte v) {
        this.buffer.write(v);
    }


    /**
     * Writes an <code>int</code> as four bytes, high byte first.
     */
    public final void writeInt(int v) {

        // write(int) keeps only the low 8 bits. For example, 300 is written as 00 00 01 2C.
        this.buffer.write(v >>> 24);
        this.buffer.write(v >>> 16);
        this.buffer.write(v >>> 8);
        this.buffer.write(v);

    }

    /**
     * Writes a string as UTF-8 preceded by a two-byte length, high byte first.
     * A null or empty string is written as a zero length.
     */
    public final void writeUTF(String val) throws IOException {

        // null and "" are both written as 00 00, and SerialReader returns null for both.
        if (val == null || val.length() == 0) {
            this.buffer.write(0x00);
            this.buffer.write(0x00);
            return;
        }

        byte[] bytes = val.getBytes("utf-8");

        int length = bytes.length;
        // The limit counts UTF-8 bytes, not chars. 65535 is the largest value that fits in the two
        // length bytes.
        if (length > MAX) {
            throw new IOException("writeUTF(): Value too large");
        }

        // For example, a length of 300 is written as 0x01 0x2C.
        buffer.write(length >>> 8);
        buffer.write(length);
        for (int i = 0; i < length; i++) {
            buffer.write(bytes[i]);
        }
    }

    /**
     * Writes the specified byte to this output stream. The general
     * contract for <code>write</code> is that one byte is written
     * to the output stream. The byte to be written is the eight
     * low-order bits of the argument <code>b</code>. The 24
     * high-order bits of <code>b</code> are ignored.
     *
     * @param b the <code>byte</code>.
     */
    public final void write(int b) {
        this.buffer.write(b);
    }

    /**
     * Writes the header with the class names followed by the buffered data
     * to the underlying stream. Does nothing after the first call.
     */
    public final void flush() throws IOException {
        if (flushed)
            return;
        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
        headerStream.write(SerialReader.MAGIC, 0, SerialReader.MAGIC.length);
        // count of class names
        headerStream.write(this.classCodes.size());

        // Entry order does not matter, because the reader maps each name by its code.
        Enumeration en = this.classCodes.keys();
        while (en.hasMoreElements()) {
            String className = (String) en.nextElement();
            byte code = ((Byte) this.classCodes.get(className)).byteValue();
            // write class code
            headerStream.write(code);

            // write class name
            int length = className.length();
            headerStream.write(length);
            for (int i = 0; i < length; i++) {
                headerStream.write(className.charAt(i));
            }
        }

        // composite header and data
        byte[] header = headerStream.toByteArray();
        byte[] body = this.buffer.toByteArray();

        byte[] data = new byte[header.length + body.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(body, 0, data, header.length, body.length);


        // The header and body are sent in a single write.
        this.out.write(data);
        this.out.flush();

        this.flushed = true;

    }


    /**
     * Flushes the data if not done yet and closes the underlying stream.
     *
     * @throws IOException If an I/O error has occurred.
     */
    public final void close() throws IOException {
        // Flushing first keeps buffered data from being lost when the stream closes.
        try {
            if (!this.flushed)
                flush();
        } finally {
            this.out.close();
        }
    }
}
