/*
 * Passes item store callbacks to the session screen: added and updated contacts rerun
 * updateContact and repaint, a removed contact goes to handleContactRemoved, and both folder
 * callbacks add a header row through addGroupHeader.
 */
package unnamed;

import core.StoreListener;

/*
 * Forwards item store events to the session screen.
 */
final class ContactListListener extends StoreListener {
	private final SessionManager outer;

	ContactListListener(SessionManager sessionManager) {
		super();
		outer = sessionManager;
	}

	public final void onItemAdded(Contact contact) {
		outer.updateContact(contact);
		outer.repaint();
	}

	public final void onItemUpdated(Contact contact) {
		outer.updateContact(contact);
		outer.repaint();
	}

	public final void onItemRemoved(Contact contact) {
		SessionManager.handleContactRemoved(outer, contact);
	}

	public final void onFolderAdded(TextNotice textNotice) {
		SessionManager.addGroupHeader(outer, textNotice.getName());
	}

	public final void onFolderRemoved(TextNotice textNotice) {
		SessionManager.addGroupHeader(outer, textNotice.getName());
	}

}
