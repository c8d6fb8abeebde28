package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The whole input is copied into memory at construction. A read past the end throws
 * ArrayIndexOutOfBoundsException rather than returning a marker.
 */
public final class SerialReader extends InputStream implements DataReader {

    /**
     * The first three bytes identify the format and the fourth is the version. SerialWriter writes
     * this same array as its header.
     */
    static final byte[] MAGIC = {115, 100, 97, 1};
    private final byte[] data;
    private int position = 0;
    private final Hashtable classNames = new Hashtable(3);


    public SerialReader(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;

        while ((b = in.read()) != -1) {
            bos.write(b);
        }

        bos.close();
        // The caller's stream is closed here and must not be used afterwards.
        in.close();

        this.data = bos.toByteArray();

        // Empty input is rejected before any header byte is read.
        if (this.data.length == 0)
            throw new IOException("Data is empty");

        readHeader();
    }

    /**
     * Reads header of stream read class names.
     *
     * @throws BadMagicException bad header
     * @throws VersionException  bad version
     */
    private void readHeader() throws BadMagicException, VersionException {

        // read MAGIC
        byte[] magic = MAGIC;
        // All three format bytes must match, compared in order.
        if (!(magic[0] == readByte() &&
                magic[1] == readByte() &&
                magic[2] == readByte())) {
            throw new BadMagicException();
        }

        // read version

        byte version = readByte();
        // The version must equal MAGIC[3] exactly, so there is no older or newer version to fall
        // back to.
        if (magic[3] != version) {
            throw new VersionException(version + "");
        }

        // read classnames

        byte count;
        // A count byte is followed by that many pairs, each a code byte and then a name with a
        // one-byte length.
        count = readByte();
        byte classCode;
        String className;

        for (int i = 0; i < count; i++) {
            classCode = readByte();
            className = readString();
            this.classNames.put(new Byte(classCode), className);
        }

    }

    /**
     * Reads SerialObject from stream.
     *
     * @return readed SerialObject
     * @throws IOException
     */
    public final Object readObject() throws IOException, ClassNotFoundException {

        // read type
        byte type = readByte();
        // 0x0A is the object marker that SerialWriter.writeObject puts before every object.
        if (type != 0x0A) {
            throw new IOException("Expected Object");
        }

        // read class code
        byte classCode;
        classCode = readByte();


        // find className by code
        Object o;
        o = this.classNames.get(new Byte(classCode));
        if (o == null) {
            throw new IOException("Class code not found: " + classCode);
        }

        String className = (String) o;
        // The name stored in the header must be the fully qualified name of a class that can be
        // loaded here.
        Class cls = Class.forName(className);

        // instance client object
        Object obj;
        try {
            obj = cls.newInstance();
        } catch (Exception ex) {
            throw new IOException("Error create instance. Maybe not found constructor without parameters : " +
                    ex.getMessage());
        }

        if (!(obj instanceof SerialObject)) {
            throw new IOException("Object is not implement ISerializable interface");
        }

        // read all data
        SerialObject serObj = (SerialObject) obj;
        // The object fills itself from this reader. Nested objects come back through readObject
        // recursively.
        serObj.readFrom(this);

        return obj;

    }

    /**
     * Reads byte from array.
     *
     * @return byte by current position
     */
    private byte readByte() {
        return this.data[this.position++];
    }


    /**
     * Returns an <code>int</code> by reading four bytes from the input
     * stream, with the first byte first. The returned value is:
     * <blockquote><pre>
     * (((first &amp; 0xFF) &lt;&lt; 24) | ((second &amp; 0xFF) &lt;&lt; 16) |
     * ((third &amp; 0xFF) &lt;&lt; 8) | ((fourth &amp; 0xFF) &lt;&lt; 0))
     * </pre></blockquote>
     * where the bytes are numbered 1 to 4 in the order they were read.
     *
     * @return the <code>int</code>  that was read.
     */
    public final int readInt() {
        // Reads high byte first. For example, the bytes 00 00 01 2C give 300.
        return ((this.data[this.position++] & 0xFF) << 24) |
                ((this.data[this.position++] & 0xFF) << 16) |
                ((this.data[this.position++] & 0xFF) << 8) |
                ((this.data[this.position++] & 0xFF));
    }

    /**
     * Returns a <code>String</code> read from stream.
     * The first byte is the length of the string.
     *
     * @return the <code>String</code>  that was read, or null if the length is zero.
     */
    private String readString() {
        byte length;
        // A zero length returns null.
        length = readByte();
        if (length == 0)
            return null;

        byte[] buf = new byte[length];

        for (int i = 0; i < length; i++) {
            buf[i] = this.data[this.position++];
        }
        return new String(buf);
    }

    /**
     * Reads a UTF-8 string preceded by a two-byte length, high byte first.
     *
     * @return the decoded string, or null if the length is zero.
     */
    public final String readUTF() throws UnsupportedEncodingException {
        // Reads a two-byte length, high byte first. For example, 0x01 0x2C is 300 bytes.
        short length = (short) (((this.data[this.position++] & 0xFF) << 8) |
                ((this.data[this.position++] & 0xFF)));
        // the length is written unsigned, up to 65535
        int realLength = length & 0xFFFF;
        // Both null and "" are written as length zero, so both read back as null.
        if (length == 0)
            return null;

        byte[] buf = new byte[realLength];

        for (int i = 0; i < realLength; i++) {
            buf[i] = this.data[this.position++];
        }

        return new String(buf, "utf-8");
    }

    /**
     * Reads the next byte of the buffered data.
     *
     * @return the next byte of data.
     */
    public final int read() {
        // Bytes come from the in-memory copy. The original stream is already closed by this point.
        return readByte() & 0xFF;
    }
}
