package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The stored contact list of one account: the login it belongs to and its ListItems. Written as
 * name, count, then each item as an object. A null or empty name comes back as "".
 */
public final class ItemList implements SerialObject {
    private String name = "";
    private final Vector items = new Vector();

    /** Needed by SerialReader. */
    public ItemList() {
    }

    public ItemList(String name) {
        this.name = ListItem.orEmpty(name);
    }

    public final String getName() {
        return name;
    }

    public final void addItem(ListItem item) {
        items.addElement(item);
    }

    public final Vector getItems() {
        return items;
    }

    public final void writeTo(DataWriter dataWriter) throws IOException {
        dataWriter.writeUTF(name);
        dataWriter.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            dataWriter.writeObject(items.elementAt(i));
        }
    }

    public final void readFrom(DataReader dataReader) throws IOException, ClassNotFoundException {
        name = ListItem.orEmpty(dataReader.readUTF());
        items.removeAllElements();
        int count = dataReader.readInt();
        for (int i = 0; i < count; i++) {
            items.addElement(dataReader.readObject());
        }
    }
}
