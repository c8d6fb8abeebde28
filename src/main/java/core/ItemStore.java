/*
 * Contact registry keyed by each contact's describe() string, with a separate vector of TextNotice
 * folders matched by group name. A single StoreListener hears about added, removed and updated
 * items and about folder changes. The constructor registers a StoreSyncListener with the session,
 * so session events reach the store through addItem, removeItem and the folder methods. saveType
 * and loadType move the contacts of one transport between the store and SettingsStore.
 */
package core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AvatarStore;
import unnamed.Contact;
import unnamed.ItemList;
import unnamed.ListItem;
import unnamed.SettingsList;
import unnamed.SettingsStore;
import unnamed.TextNotice;

public final class ItemStore extends Hashtable {

    /**
     * Holds at most one listener; addStoreListener replaces any earlier one, and null turns
     * notification off.
     */
    private StoreListener listener = null;
    /**
     * Folder names are matched with equals in findFolder, and addFolder skips a folder the vector
     * already contains.
     */
    private Vector folders = new Vector(1);

    public ItemStore() {
        // Needs IMLoader's instance and session to be set before this constructor runs.
        IMLoader.getSession().addListener(new StoreSyncListener(this));
    }

    public final void addStoreListener(StoreListener newListener) {
        this.listener = newListener;
    }

    public final Contact getContact(String key) {
        return (Contact) this.get(key);
    }

    /**
     * Null contacts and contacts whose describe() key is already present are ignored; the first
     * entry stays. A missing folder for the contact's group is created only when
     * SettingsList.groupsEnabled is set. Otherwise the contact is stored without a folder.
     */
    public final void addItem(Contact contact) {
        if (contact == null) {
            return;
        }
        String key = contact.describe();
        if (this.containsKey(key)) {
            return;
        }
        this.put(key, contact);
        TextNotice folder = this.findFolder(contact.getGroup());
        if (folder != null) {
            if (!folder.containsItem(contact)) {
                folder.addItem(contact);
            }
        } else {
            // The new folder is announced to the listener before the contact is placed in it.
            // onItemAdded is still fired below when no folder is created.
            if (SettingsList.groupsEnabled) {
                TextNotice newFolder = new TextNotice(contact.getGroup());
                this.addFolder(newFolder);
                if (listener != null) {
                    listener.onFolderAdded(newFolder);
                }

                newFolder.addItem(contact);
            }

        }
        if (listener != null) {
            this.listener.onItemAdded(contact);
        }
    }

    /**
     * The stored avatar is dropped only when the contact carries an image. Removal is reported
     * through onItemRemoved.
     */
    public final synchronized void removeItem(Contact contact) {
        if (contact == null) {
            return;
        }
        // Removal uses the describe() key, so a different Contact object with the same key removes
        // the stored entry.
        remove(contact.describe());
        TextNotice folder = this.findFolder(contact.getGroup());
        if (folder != null) {
            folder.removeItem(contact);
        }
        if (contact.getImage() != null) {
            AvatarStore.getInstance();
            AvatarStore.deleteIfPresent(contact);
        }
        if (listener != null) {
            this.listener.onItemRemoved(contact);
        }
    }

    /**
     * Removes every contact whose transport equals type. Each removed contact's sync state is
     * flipped and refreshed in ControlHub and then reported. Afterwards the folders drop that
     * type, and folders left empty are removed and reported.
     */
    public final void removeItemsByType(char type) {
        synchronized (this) {
            for (Enumeration enumeration = keys(); enumeration.hasMoreElements();) {
                Object k = enumeration.nextElement();
                Contact contact = (Contact) get(k);
                if (contact == null) {
                    continue;
                }
                if (contact.getTransport() == type) {
                    remove(k);
                    if (!IMLoader.getInstance().getSyncManager().isSynced(contact)) {
                        IMLoader.getInstance().getSyncManager().sync(contact);
                    } else {
                        IMLoader.getInstance().getSyncManager().unsync(contact);
                    }
                    IMLoader.getInstance().getSyncManager().refreshSync(contact);
                    if (listener != null) {
                        listener.onItemRemoved(contact);
                    }
                }
            }
        }
        synchronized (folders) {
            // The loop walks backwards so that removeElementAt does not shift folders that have
            // not been visited yet.
            for (int i = folders.size() - 1;
                    i >= 0; --i) {
                TextNotice folder =
                        (TextNotice) folders.elementAt(i);
                folder.removeItemsByType(type);
                if (folder.count() == 0) {
                    folders.removeElementAt(i);
                    if (listener != null) {
                        listener.onFolderRemoved(folder);
                    }
                }
            }
        }
    }

    /**
     * Empties the store and calls sync on each removed contact, unlike removeItemsByType, which
     * chooses sync or unsync. Folders whose count is zero after their own clear are dropped and
     * reported.
     */
    public final void clear() {
        synchronized (this) {
            for (Enumeration enumeration = keys(); enumeration.hasMoreElements();) {
                Object k = enumeration.nextElement();
                Contact contact = (Contact) get(k);
                if (contact == null) {
                    continue;
                }
                remove(k);
                IMLoader.getInstance().getSyncManager().sync(contact);
                if (listener != null) {
                    listener.onItemRemoved(contact);
                }
            }
        }
        synchronized (folders) {
            for (int i = folders.size() - 1; i >= 0;
                    --i) {
                TextNotice folder =
                        (TextNotice) folders.elementAt(i);
                folder.clear();
                if (folder.count() == 0) {
                    folders.removeElementAt(i);
                    if (listener != null) {
                        listener.onFolderRemoved(folder);
                    }
                }
            }
        }
    }

    public final void addFolder(TextNotice folder) {
        if (!folders.contains(folder)) {
            folders.addElement(folder);
        }
    }

    public final void removeGroup(TextNotice folder) {
        if (folder == null) {
            return;
        }
        if (folders.contains(folder)) {
            folders.removeElement(folder);
        }
    }

    public final boolean containsFolder(String key) {
        TextNotice folder = findFolder(key);
        if (folder != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear scan that returns the first folder whose name equals key, or null. The found flag is
     * needed because after the loop the folder variable holds the last element even when nothing
     * matched.
     */
    public final TextNotice findFolder(String key) {
        TextNotice folder = null;
        synchronized (folders) {
            boolean found = false;
            for (Enumeration enumeration = folders.elements(); enumeration.hasMoreElements();) {
                folder = (TextNotice) enumeration.nextElement();
                if (folder.getName().equals(key)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return folder;
            }
        }
        return null;
    }

    /**
     * A group with no folder counts as 0 here and in getOnlineCount.
     */
    public final int getTotalCount(String key) {
        TextNotice folder = findFolder(key);
        if (folder != null) {
            return folder.count();
        } else {
            return 0;
        }
    }

    public final int getOnlineCount(String key) {
        TextNotice folder = findFolder(key);
        if (folder != null) {
            return folder.countOnline();
        } else {
            return 0;
        }
    }

    public static void setItemGroup(Contact contact, String group) {
        contact.setGroup(group);
    }

    /**
     * Rebuilds the stored list for one transport from the current contacts, tagged with that
     * transport's "login" setting, and hands it to setContactList.
     */
    public final void saveType(char type) {
        Hashtable settings = SettingsStore.getInstance().loadSettings(type);
        String username = (String) settings.get("login");
        ItemList list = new ItemList(username);
        for (Enumeration enumeration = keys(); enumeration.hasMoreElements();) {
            Object key = enumeration.nextElement();
            Contact contact = (Contact) get(key);
            if (contact != null) {
                if (contact.getTransport() == type) {
                    list.addItem(new ListItem(contact.getNick(), contact.getId(), contact.getGroup()));
                }
            }
        }
        SettingsStore.getInstance().setContactList(type, list);
    }

    /**
     * Each stored item is passed to the session's addOrUpdateContact, whose events can then reach
     * the store through StoreSyncListener.
     */
    public static void loadType(char type) {
        ItemList list = SettingsStore.getInstance().getContactList(type);
        if (list != null) {
            for (Enumeration enumeration = list.getItems().elements(); enumeration.hasMoreElements();) {
                ListItem item = (ListItem) enumeration.nextElement();
                IMLoader.getSession().addOrUpdateContact(type, item.getId(), item.getNick(), item.getNote());
            }
        }
    }

    /**
     * True only when a stored list exists for the transport, its name equals username, and it
     * holds at least one item.
     */
    public static boolean hasStoredItems(char type, String username) {
        ItemList list = SettingsStore.getInstance().getContactList(type);
        if (list != null) {
            if (list.getName().equals(username)) {
                Vector items = list.getItems();
                if (items != null && items.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The enumeration walks the live folder vector and is not a copy.
     */
    public final Enumeration getFolders() {
        return folders.elements();
    }

    final StoreListener getListener() {
        return listener;
    }
}
