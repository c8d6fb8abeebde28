/*
 * Holds a named group of Contact objects whose membership is decided by each contact's describe()
 * string, so two distinct Contact objects with the same describe() count as one member. Every
 * method that reads or changes the members synchronizes on the instance, and the private indexOf
 * lookup runs inside that lock. Equality and hash code use only the name, so two groups with the
 * same name but different members compare equal.
 */
package unnamed;

import java.util.Vector;

/**
 * A contact group (folder) of the contact list, named by the contacts' group. Members are matched
 * by their describe() key. Two folders are equal when their names are equal.
 */
public final class TextNotice {
    private final String name;
    private final Vector items = new Vector();

    public TextNotice(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final synchronized void addItem(Contact contact) {
        // Null and already-present contacts are ignored, so adding the same describe() key twice
        // leaves one member.
        if (contact != null && indexOf(contact) < 0) {
            items.addElement(contact);
        }
    }

    public final synchronized void removeItem(Contact contact) {
        int i = indexOf(contact);
        if (i >= 0) {
            items.removeElementAt(i);
        }
    }

    public final synchronized boolean containsItem(Contact contact) {
        return indexOf(contact) >= 0;
    }

    public final synchronized void removeItemsByType(char transport) {
        // Walks backwards so a removal never shifts an element that is still to be visited; with
        // [A, B] both matching, index 1 goes first, then index 0.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((Contact) items.elementAt(i)).getTransport() == transport) {
                items.removeElementAt(i);
            }
        }
    }

    public final synchronized void clear() {
        items.removeAllElements();
    }

    /** Number of members. */
    public final synchronized int count() {
        return items.size();
    }

    /** Number of members online (status other than 6). */
    public final synchronized int countOnline() {
        int online = 0;
        for (int i = 0; i < items.size(); i++) {
            // Only status 6 counts as offline; every other value is counted as online.
            if (((Contact) items.elementAt(i)).getStatus() != 6) {
                online++;
            }
        }
        return online;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof TextNotice)) {
            return false;
        }
        String other = ((TextNotice) o).name;
        // A group with a null name equals only another group with a null name.
        return name == null ? other == null : name.equals(other);
    }

    public final int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    private int indexOf(Contact contact) {
        if (contact == null) {
            return -1;
        }
        String key = contact.describe();
        for (int i = 0; i < items.size(); i++) {
            // Returns the first member whose describe() equals the key.
            if (((Contact) items.elementAt(i)).describe().equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
