/*
 * Static helpers around AvatarLoader and ContactDatabase. avatarReady queues a load and ignores
 * any exception, and storeEvent records a transport and id. getHash looks up the key that
 * Contact.makeKey builds from the transport and id.
 */
package unnamed;

public final class AvatarStore {
	private static AvatarStore instance;

	public static AvatarStore getInstance() {
		if (instance == null) {
			instance = new AvatarStore();
		}
		return instance;
	}

	/**
	 * Hands the entry to the loader; failures are ignored.
	 */
	public static void avatarReady(char transportId, String bareJid, String mimeType, int offset) {
		try {
			AvatarLoader.getInstance().enqueue(transportId, bareJid, mimeType, offset);
		} catch (Exception e) {
		}
	}

	public static void storeEvent(char transportId, String hashCont) {
		String hash = Contact.makeKey(transportId, hashCont);
		ContactDatabase.getInstance().record(transportId, hashCont);


	}

	/**
	 * Looks up the stored value for the given transport and id.
	 */
	public static String getHash(char transportId, String bareJid) {
		bareJid = Contact.makeKey(transportId, bareJid);
		return ContactDatabase.getInstance().lookup(bareJid);
	}

	/**
	 * Removes the stored entry of the contact, if there is one.
	 */
	public static void deleteIfPresent(Contact contact) {

		// The lookup uses the contact's describe() key, and remove runs only when that lookup
		// finds an entry.
		if (ContactDatabase.getInstance().lookup(contact.describe()) != null) {
			ContactDatabase.getInstance().remove(contact);
		}
	}
}
