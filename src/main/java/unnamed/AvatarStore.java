/*
 * Static helpers around AvatarLoader and ContactDatabase. avatarReady queues a load and ignores
 * any exception, and storeHash records a transport and id. getHash looks up the key that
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
	public static void avatarReady(char transportId, String id, String login, int size) {
		try {
			AvatarLoader.getInstance().enqueue(transportId, id, login, size);
		} catch (Exception e) {
		}
	}

	public static void storeHash(char transportId, String idAndHash) {
		ContactDatabase.getInstance().record(transportId, idAndHash);


	}

	/**
	 * Looks up the stored value for the given transport and id.
	 */
	public static String getHash(char transportId, String id) {
		id = Contact.makeKey(transportId, id);
		return ContactDatabase.getInstance().lookup(id);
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
