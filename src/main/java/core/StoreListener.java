/*
 * No-op base class for ItemStore callbacks; subclasses override only the events they need.
 */
package core;

import unnamed.Contact;
import unnamed.TextNotice;

public class StoreListener {

    public void onItemAdded(Contact contact) {
    }

    public void onItemRemoved(Contact contact) {
    }

    public void onItemUpdated(Contact contact) {
    }

    public void onFolderAdded(TextNotice folder) {
    }

    public void onFolderRemoved(TextNotice folder) {
    }
}
