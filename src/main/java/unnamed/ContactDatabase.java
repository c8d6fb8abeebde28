package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The last avatar hash of each contact, keyed by Contact.makeKey(transport, id) (= describe()),
 * kept in the record store "im_avatar_hashes" (one record per contact: key and hash as UTF), so
 * that an unchanged avatar is not fetched again after a restart. record() takes the value
 * "<id> <hash>" (split at the last space); a value without a space is an id with hash "".
 * Storage errors are ignored: the table in memory still works.
 */
final class ContactDatabase {
    private static final String STORE_NAME = "im_avatar_hashes";
    private static ContactDatabase instance;

    private final Hashtable hashes = new Hashtable();
    private final Hashtable recordIds = new Hashtable();

    private ContactDatabase() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                String key = in.readUTF();
                hashes.put(key, in.readUTF());
                recordIds.put(key, new Integer(recordId));
            }
            records.destroy();
        } catch (Exception e) {
        }
        close(store);
    }

    public static synchronized ContactDatabase getInstance() {
        if (instance == null) {
            instance = new ContactDatabase();
        }
        return instance;
    }

    /** Stores the hash of one contact; value is "<id> <hash>". */
    public final synchronized void record(char transport, String value) {
        if (value == null) {
            return;
        }
        String id = value;
        String hash = "";
        int space = value.lastIndexOf(' ');
        if (space >= 0) {
            id = value.substring(0, space);
            hash = value.substring(space + 1);
        }
        String key = Contact.makeKey(transport, id);
        hashes.put(key, hash);

        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeUTF(hash);
            out.close();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            Integer recordId = (Integer) recordIds.get(key);
            if (recordId != null) {
                store.setRecord(recordId.intValue(), data, 0, data.length);
            } else {
                recordIds.put(key, new Integer(store.addRecord(data, 0, data.length)));
            }
        } catch (Exception e) {
        }
        close(store);
    }

    /** The stored hash for a contact key, or null when there is none. */
    public final synchronized String lookup(String key) {
        if (key == null) {
            return null;
        }
        return (String) hashes.get(key);
    }

    public final synchronized void remove(Contact contact) {
        String key = contact.describe();
        hashes.remove(key);
        Integer recordId = (Integer) recordIds.remove(key);
        if (recordId == null) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            store.deleteRecord(recordId.intValue());
        } catch (Exception e) {
        }
        close(store);
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
