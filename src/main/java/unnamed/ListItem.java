package unnamed;

import java.io.IOException;

/**
 * One contact in the stored contact-list cache (ItemList): nick, id and group note. Empty strings
 * are stored as zero length and come back as "".
 */
public final class ListItem implements SerialObject {
    private String nick = "";
    private String id = "";
    private String note = "";

    /** Needed by SerialReader. */
    public ListItem() {
    }

    public ListItem(String nick, String id, String note) {
        this.nick = nick;
        this.id = id;
        this.note = note;
    }

    public final String getNick() {
        return nick;
    }

    public final String getId() {
        return id;
    }

    public final String getNote() {
        return note;
    }

    public final void writeTo(DataWriter dataWriter) throws IOException {
        dataWriter.writeUTF(nick);
        dataWriter.writeUTF(id);
        dataWriter.writeUTF(note);
    }

    public final void readFrom(DataReader dataReader) throws IOException {
        nick = orEmpty(dataReader.readUTF());
        id = orEmpty(dataReader.readUTF());
        note = orEmpty(dataReader.readUTF());
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
