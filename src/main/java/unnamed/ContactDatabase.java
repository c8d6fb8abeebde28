package unnamed;

import java.util.Hashtable;

/**
 * The last avatar hash of each contact, keyed by Contact.makeKey(transport, id) (= describe()).
 * It is kept in memory only, as the pictures are, so that an unchanged avatar is not fetched again
 * while the program runs and is fetched anew after a restart. record() takes the value
 * "<id> <hash>" (split at the last space); a value without a space is an id with hash "".
 */
final class ContactDatabase {
    private static ContactDatabase instance;

    private final Hashtable hashes = new Hashtable();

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
        hashes.put(Contact.makeKey(transport, id), hash);
    }

    /** The stored hash for a contact key, or null when there is none. */
    public final synchronized String lookup(String key) {
        if (key == null) {
            return null;
        }
        return (String) hashes.get(key);
    }

    public final synchronized void remove(Contact contact) {
        hashes.remove(contact.describe());
    }
}
