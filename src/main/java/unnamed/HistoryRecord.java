package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

/**
 * One stored history message, decoded from the record HistoryStore.addMessage writes: contact
 * hash (int), direction (byte, 2 = own), time (long millis), text (writeUTF). Null or broken data
 * leaves the fields that could not be read at 0 / "".
 */
final class HistoryRecord {
    private final int recordId;
    private byte direction;
    private long time;
    private String text = "";

    public HistoryRecord(int recordId, byte[] data) {
        this.recordId = recordId;
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readInt(); // contact hash
            direction = in.readByte();
            time = in.readLong();
            text = in.readUTF();
            in.close();
        } catch (Exception e) {
        }
    }

    public final int getRecordId() {
        return recordId;
    }

    public final byte getDirection() {
        return direction;
    }

    public final Date getDate() {
        return new Date(time);
    }

    public final String getText() {
        return text;
    }

    /** The time label printed before the sender's name, e.g. "6/03 9:05 ". */
    public final String getTimeLabel() {
        return TextUtil.formatDateTime(time) + " ";
    }
}
