/*
 * Carries session events into an ItemStore. An added contact replaces any stored entry with the
 * same describe() key. A status event updates the stored contact in place and notifies the store's
 * listener. A removal goes through removeItem and then reloads the main view. A folder event
 * registers the folder and forwards it to the store's listener.
 */
package core;

import unnamed.Contact;
import unnamed.ControlHub;
import unnamed.EventAdapter;
import unnamed.TextNotice;

final class StoreSyncListener extends EventAdapter {

    private final ItemStore store;

    StoreSyncListener(ItemStore store) {
        this.store = store;
    }

    public final void onContactAdded(Contact contact) {
        if (contact == null) {
            return;
        }
        // addItem ignores keys that are already present, so the old entry is removed first;
        // otherwise the newer contact would never be stored. The old entry's group decides which
        // folder is searched.
        if (store.containsKey(contact.describe())) {
            Contact old = (Contact) store.remove(contact.describe());
            TextNotice folder = store.findFolder(old.getGroup());
            if (folder != null) {
                folder.removeItem(contact);
            }
        }
        // addItem files the contact in a folder and fires onItemAdded, or only fires it when there
        // is no folder and groups are disabled.
        store.addItem(contact);
    }

    public final void onFolderAdded(TextNotice folder) {
        if (folder == null) {
            return;
        }
        store.addFolder(folder);
        if (store.getListener() != null) {
            store.getListener().onFolderAdded(folder);
        }
    }

    /**
     * Updates the stored contact in place. Leaving status 6 calls onContactOnline. A null status
     * message keeps the old one.
     */
    public final void onStatus(Contact contact) {
        if (contact == null) {
            return;
        }
        if (store.containsKey(contact.describe())) {
            Contact stored = (Contact) store.get(contact.describe());
            if ((stored.getStatus() == 6)
                    && (contact.getStatus() != 6)) {
                ControlHub.getInstance().onContactOnline();
            }
            stored.setStatus(contact.getStatus());
            if (contact.getStatusMessage() != null) {
                stored.setStatusMessage(contact.getStatusMessage());
            }
            // The same stored object goes back under its key, so the store keeps the original
            // Contact, now holding the new status.
            store.put(contact.describe(), stored);
            StoreListener listener = store.getListener();
            if (null != listener) {
                store.getListener().onItemUpdated(stored);
            }
        }
    }

    public final void onRemoved(Contact contact) {
        if (contact == null) {
            return;
        }
        if (store.containsKey(contact.describe())) {
            if (store.containsKey(contact.describe())) {
                // removeItem also updates the folder, drops the avatar and notifies the listener
                // before the main view reloads.
                store.removeItem(store.getContact(contact.describe()));
                IMLoader.getMainView().reloadAll();
            }
        }
    }
}
