/*
 * Shows the contact list as rows of an ItemListScreen and keeps a Vector of row ids (contactIds)
 * in step with the rows. A contact row holds the contact's describe() key and a group header row
 * holds the group name. Item store events arrive through ContactListListener and run
 * updateContact, which removes the contact's row and reinserts it in status or alphabetical order
 * depending on SettingsList.sortMode. Collapsing a group moves its rows' ids into groupedChildren,
 * and expanding puts them back through updateContact. updateCommands rebuilds the context commands
 * after each selection or layout change, and showNotify/hideNotify start and stop a refresh timer.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Contact list screen, optionally grouped under collapsible group headers.
 */
public final class SessionManager extends ItemListScreen implements CommandListener {
	/**
	 * Screen title, read from Strings once when the class loads and passed to the superclass by
	 * the constructor.
	 */
	public static String publicTitle;
	static {
		publicTitle = Strings.get(Strings.SESSIONS_TITLE);
	}

	private Command chatCommand;
	private Command profileCommand;
	private Command deleteCommand;
	private Command mainCommand;
	private Command activeChatsCommand;
	private Command collapseCommand;
	private Command expandCommand;
	private ProgressCanvas progressCanvas;
	/**
	 * Row ids parallel to the list rows: entry i is the describe() key of the contact on row i, or
	 * the group name when row i is a group header. Every insert or removal must change both, as
	 * removeEntry does, or selection and painting map to the wrong contact.
	 */
	private Vector contactIds;
	/**
	 * Number of rows that fit on screen; addEntry recalculates the visible items while fewer than
	 * this are visible.
	 */
	private int rowsPerPage;
	private SelectListenerAdapter selectListener;
	private Image messageIcon;
	/**
	 * Names of groups whose header is collapsed; contains() on this decides whether selecting a
	 * header expands or collapses it.
	 */
	private Vector collapsedGroups;
	/**
	 * Ids of contacts whose rows are hidden under a collapsed group, kept so the expand path can
	 * reinsert them.
	 */
	private Vector groupedChildren;
	/**
	 * True between showNotify and hideNotify; paint draws the unread icon only while it is set.
	 */
	private boolean visible;
	private Timer refreshTimer;
	private TimedTextHolder listStyle;
	private static SessionManager instance;

	// returns the shared instance, creating it on first use
	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}

		return instance;
	}

	public SessionManager() {
		super(publicTitle, 5);
		this.contactIds = new Vector();
		this.rowsPerPage = 1;
		this.collapsedGroups = new Vector();
		this.groupedChildren = new Vector();
		this.visible = false;
		// showNotify cancels this first timer and replaces it with a fresh one each time.
		this.refreshTimer = new Timer();
		this.listStyle = new TimedTextHolder(Strings
				.get(Strings.LOADING));
		// Rows per page is the screen height divided by one bold medium line plus 5 pixels, so a
		// 320-pixel screen with a 16-pixel font gives 320 / 21 = 15 rows.
		rowsPerPage = getHeight()
				/ (5 + Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight());
		this.selectListener = new SelectListenerAdapter(this);
		messageIcon = ImageCache.loadImage("/message.png");

		this.mainCommand = new Command(Strings
				.get(Strings.MAIN_MENU), Command.ITEM, 1);

		this.chatCommand = new Command(Strings
				.get(Strings.CHAT), Command.ITEM, 2);

		this.profileCommand = new Command(Strings
				.get(Strings.CONTACT_INFO), Command.ITEM, 4);

		this.deleteCommand = new Command(Strings
				.get(Strings.DELETE_CONTACT), Command.ITEM, 7);

		this.collapseCommand = new Command(Strings
				.get(Strings.COLLAPSE_GROUP), Command.ITEM, 8);
		this.expandCommand = new Command(Strings
				.get(Strings.EXPAND_GROUP), Command.ITEM, 9);
		this.activeChatsCommand = new Command(Strings
				.get(Strings.ACTIVE_CHATS), Command.ITEM, 10);
		// Only the main-menu command is added here permanently; updateCommands removes and re-adds
		// all the others according to the selected row.
		addCommand(mainCommand);
		updateCommands();

		setCommandListener(this);

		// mark the title while TCP mode is on
		if (SettingsList.tcpMode) {
			setTitle("*" + Strings.get(Strings.SESSIONS_TITLE));
		}

		// From here on, store changes reach this screen through ContactListListener, even before
		// it is shown.
		IMLoader.getItemStore().addStoreListener(new ContactListListener(this));
	}

	public final void paint(Graphics g) {
		super.paint(g);
		try {
			// Any exception from the sync manager lookup or the draw is swallowed, so the list
			// itself still paints.
			if (visible && IMLoader.getInstance().getSyncManager().hasUnreadMessages()) {
				g.drawImage(messageIcon, getWidth() - 2, 1, Graphics.TOP
						| Graphics.RIGHT);
			}
		} catch (Exception e) {
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// The main-menu command does not return here; it goes on through the selection check, and
		// no branch below matches it.
		if (c == mainCommand) {
			IMLoader.getNavigator().showMainMenu();
		}

		int segIdx = getSelected();
		// Guards every elementAt call below against no selection or a row with no matching id.
		if (segIdx == -1 || segIdx >= contactIds.size()) {
			return;
		}

		// Select, collapse and expand share one path: on a contact row they open the chat, and on
		// a header row they toggle the group according to collapsedGroups.
		if (c == List.SELECT_COMMAND || c == collapseCommand || c == expandCommand) {
			String contactId = (String) contactIds.elementAt(segIdx);

			// A null store lookup marks a group header row, because header ids are group names
			// rather than contact keys.
			if (IMLoader.getItemStore().getContact(contactId) != null) {
				openChat(segIdx);
			} else {
				if (collapsedGroups.contains(contactId)) {
					// expand the group
					collapsedGroups.removeElement(contactId);

					// The header subtitle counts online over total members, and the online count
					// picks the plural: 1 online of 5 gives "1 / 5 contact", 3 of 5 gives "3 / 5
					// contacts".
					String label = "contact";
					if (IMLoader.getItemStore().getOnlineCount(contactId) != 1) {
						label += "s";
					}
					String msg = "" + IMLoader.getItemStore().getOnlineCount(contactId) + " / "
							+ IMLoader.getItemStore().getTotalCount(contactId) + " " + label;

					Image icon = ImageCache.getCachedImage("arrow_down");
					// updateEntry replaces the header row in place through updateItem, swapping in
					// the down arrow and fresh counts.
					updateEntry(segIdx, contactId, msg, icon, null);

					// Each matching hidden contact is reinserted through updateContact and dropped
					// from groupedChildren; i steps back after the removal so the element that
					// slid into slot i is not skipped.
					for (int i = 0; i < groupedChildren.size(); i++) {
						String subId = (String) groupedChildren.elementAt(i);
						if (IMLoader.getItemStore().getContact(subId) != null) {
							// if part of this group
							if (IMLoader.getItemStore().getContact(subId).getGroup().equals(contactId)) {
								// Insert them back into main list
								updateContact(IMLoader.getItemStore().getContact(subId));
								groupedChildren.removeElement(groupedChildren.elementAt(i));
								i--;
							}
						}
					}
					repaint();
					updateCommands();
				} else {
					collapseGroup(contactId, segIdx);
				}
			}
		} else if (c == deleteCommand) {
			String key = (String) contactIds.elementAt(segIdx);
			Contact item = IMLoader.getItemStore().getContact(key);
			if (item != null) {
				int selectedIdx = getSelected();
				if (selectedIdx != -1) {
					String selectedId = (String) contactIds.elementAt(getSelected());
					Contact contact = IMLoader.getItemStore().getContact(selectedId);

					// When confirmed, the dialog's listener removes the contact and its history;
					// the nick shown is read from the contact on the currently selected row.
					ConfirmForm confirm = new ConfirmForm(
							Strings.get(Strings.DELETE_CONFIRM_TITLE),
							Strings.format(Strings.DELETE_CONFIRM_TEXT, contact.getNick())
					);
					confirm.setCommandListener(new ConfirmActionListener(this, contact));
					IMLoader.show(confirm);
				}
			}
		} else if (c == chatCommand) {
			openChat(segIdx);
		} else if (c == profileCommand) {
			// View contact profile information
			String contactId = (String) contactIds.elementAt(segIdx);
			Contact contact = IMLoader.getItemStore().getContact(contactId);

			// Nothing happens for a header row, since its id has no contact.
			if (contact != null) {
				new ContactInfoForm(IMLoader.getItemStore().getContact((String) contactIds
						.elementAt(segIdx)));
			}
		} else if (c == activeChatsCommand) {
			// Display active groups/conferences
			ActiveChatsScreen.getInstance().show(this);
		}
	}

	/**
	 * Asks the sync manager to open a chat with the contact on row idx; when openChat returns true
	 * and ActiveChatsScreen has no items yet, the active-chats command is added.
	 */
	private void openChat(int idx) {
		String rowId = (String) contactIds.elementAt(idx);

		boolean opened = IMLoader.getSyncManager().openChat(IMLoader.getItemStore().getContact(rowId));
		if (opened) {
			if (ActiveChatsScreen.getInstance().getItemCount() <= 0) {
				this.addCommand(activeChatsCommand);
			}
		}
	}

	/**
	 * Marks the group collapsed and turns its header row into a right arrow with fresh counts. It
	 * then removes every row whose contact is in the group, saving those ids in
	 * groupedChildren. headerIdx must be the header's row index.
	 */
	private void collapseGroup(String group, int headerIdx) {
		collapsedGroups.addElement(group);

		String label = "contact";
		if (IMLoader.getItemStore().getOnlineCount(group) != 1) {
			label += "s";
		}
		String msg = "" + IMLoader.getItemStore().getOnlineCount(group) + " / "
				+ IMLoader.getItemStore().getTotalCount(group) + " " + label;
		Image icon = ImageCache.getCachedImage("arrow_right");
		updateEntry(headerIdx, group, msg, icon, null);

		for (int i = 0; i < this.contactIds.size(); i++) {
			String matcher = (String) contactIds.elementAt(i);

			if (matcher == null) {
				continue;
			}
			if (IMLoader.getItemStore().getContact(matcher) == null) {
				continue;
			}

			// if part of this group
			if (IMLoader.getItemStore().getContact(matcher).getGroup().equals(group)) {
				//so we can readd them later
				this.groupedChildren.addElement(matcher);
				this.removeEntry(i);
				// Stepping back after removeEntry keeps the scan from skipping the row that moved
				// up into slot i.
				i--;
			}
		}
		repaint();
		updateCommands();
	}

	/**
	 * Shows a ProgressCanvas over the current screen and starts its animation; update may only
	 * follow this call, since progressCanvas is assigned only here.
	 */
	public final void ensureStarted() {
		Displayable prevScreen = Display.getDisplay(IMLoader.getInstance()).getCurrent();
		progressCanvas = new ProgressCanvas(this, prevScreen);
		IMLoader.show(progressCanvas);
		progressCanvas.startTimer();
	}

	public final void update() {
		progressCanvas.stopTimer();
	}

	/**
	 * Re-places one contact. Its old row, if any, is removed first; indexOf gives -1 when the
	 * contact is absent, and removeEntry ignores -1. The contact is then reinserted by
	 * SettingsList.sortMode: 0 for status order, 1 for alphabetical order, and any other mode
	 * leaves it out. Because the old row goes first, repeated calls for one contact do not add a
	 * second row.
	 */
	public final synchronized void updateContact(Contact item) {
		if (item == null) {
			return;
		}

		int idx = contactIds.indexOf(item.describe());
		// When record 2 is set, a contact in status 6 that has no conversation is dropped and not
		// reinserted.
		if (SettingsStore.isRecordNonZero(2) && item.getStatus() == 6
				&& !IMLoader.getInstance().getSyncManager().hasConversation(IMLoader.getItemStore().getContact(item.describe()))) {
			this.removeEntry(idx);
			return;
		}

		this.removeEntry(idx);
		if (SettingsList.sortMode == 0) {
			this.insertContact(item);
		} else if (SettingsList.sortMode == 1) {
			this.insertContactSorted(item);
		}
	}

	/**
	 * Places a contact by status rank. The start position is just after its group's header, or row
	 * 0, and the scan moves past the last higher-ranked row in the same group. Statuses 1 and 5 go
	 * straight to the start, then come 2 and 4, then 3, then 6. Example: header at row 3, rows 4
	 * and 5 in status 1, row 6 in status 3. A status-2 contact gets last = 5 and lands at row 6.
	 */
	synchronized private void insertContact(Contact item) {
		int pos = 0;

		// Members of a collapsed group are only recorded in groupedChildren; no row is added until
		// the group is expanded.
		if (this.collapsedGroups.contains(item.getGroup())) {
			//dont insert it right away, we still hide group
			this.groupedChildren.addElement(item.describe());
			return;
		} else {
			if ((SettingsList.groupsEnabled) && contactIds.contains(item.getGroup())) {
				// add it just after parent
				pos = contactIds.indexOf(item.getGroup()) + 1;
			} else {
				pos = 0;
			}
		}

		// place it after the last contact whose status ranks before it
		if (item.getStatus() == 2 || item.getStatus() == 4) {
			int last = pos - 1;
			// The scan runs to the end of the list rather than stopping at the group's end; with
			// grouping on, the group comparison keeps rows of other groups from moving the
			// position.
			for (int i = pos; i < this.contactIds.size(); i++) {
				String matcher = (String) contactIds.elementAt(i);

				if (matcher == null) {
					continue;
				}
				if (IMLoader.getItemStore().getContact(matcher) == null) {
					continue;
				}

				if (IMLoader.getItemStore().getContact(matcher).getStatus() == 1
						|| IMLoader.getItemStore().getContact(matcher).getStatus() == 5) {
					// if part of this group
					if (!SettingsList.groupsEnabled
							|| IMLoader.getItemStore().getContact(matcher)
							.getGroup().equals(item.getGroup())) {
						last = i;
					}
				}
			}
			pos = last + 1;
		} else if (item.getStatus() == 3) {
			int last = pos - 1;
			for (int i = pos; i < this.contactIds.size(); i++) {
				String matcher = (String) contactIds.elementAt(i);

				if (matcher == null) {
					continue;
				}
				if (IMLoader.getItemStore().getContact(matcher) == null) {
					continue;
				}

				if (IMLoader.getItemStore().getContact(matcher).getStatus() == 1
						|| IMLoader.getItemStore().getContact(matcher).getStatus() == 5
						|| IMLoader.getItemStore().getContact(matcher).getStatus() == 2
						|| IMLoader.getItemStore().getContact(matcher).getStatus() == 4) {
					// if part of this group
					if (!SettingsList.groupsEnabled
							|| IMLoader.getItemStore().getContact(matcher)
							.getGroup().equals(item.getGroup())) {
						last = i;
					}
				}
			}
			pos = last + 1;
		} else if (item.getStatus() == 6) {
			int last = pos - 1;
			for (int i = pos; i < this.contactIds.size(); i++) {
				String matcher = (String) contactIds.elementAt(i);

				if (matcher == null) {
					continue;
				}
				if (IMLoader.getItemStore().getContact(matcher) == null) {
					continue;
				}

				if (IMLoader.getItemStore().getContact(matcher).getStatus() != 6) {
					// if part of this group
					if (!SettingsList.groupsEnabled
							|| IMLoader.getItemStore().getContact(matcher)
							.getGroup().equals(item.getGroup())) {
						last = i;
					}
				}
			}
			pos = last + 1;
		}
		// The id goes into contactIds before addEntry inserts the list row, so both land at the
		// same index.
		contactIds.insertElementAt(item.describe(), pos);

		if (this.collapsedGroups.contains(item.getGroup())) {
			//dont insert it right away, we still hide group
			this.groupedChildren.addElement(item.describe());
			return;
		}

		String title = item.getStatusMessage();
		if (title == null || title.equals("")) {
			title = item.getStatusText();
		}
		// present the contact as is
		Image icon = ImageCache.getContactImage(item);
		// Contacts for which isTwitter() is true get no contact image and an empty subtitle.
		if (item.isTwitter()) {
			icon = null;
			title = "";
		}
		addEntry(pos, item.getNick(), title, icon, ImageCache
				.getTransportImage(item));
		// The header is refreshed after each insert so that its online/total counts follow the
		// change.
		this.refreshGroupHeader(pos);

	}

	/**
	 * Updates the header row of the group that the entry at index n belongs
	 * to. Returns the header index, or -1 when grouping is off.
	 */
	private int refreshGroupHeader(int n) {
		int startIdx = -1;
		if (SettingsList.groupsEnabled) {
			boolean found = false;
			// groupName is the group of the contact on row n, and the header row is the nearest
			// earlier row whose id equals it.
			String subName = (String) contactIds.elementAt(n);
			String groupName = "";
			if (IMLoader.getItemStore().getContact(subName) != null) {
				groupName = IMLoader.getItemStore().getContact(subName).getGroup();
			}

			// walk back to the group's header row
			while (!found) {
				n--;
				if (n >= 0) {
					subName = (String) contactIds.elementAt(n);
					if (subName.equals(groupName)) {
						found = true;
					}
				} else {
					break;
				}
			}

			String label = "contact";
			if (IMLoader.getItemStore().getOnlineCount(groupName) != 1) {
				label += "s";
			}
			String msg = "" + IMLoader.getItemStore().getOnlineCount(groupName) + " / "
					+ IMLoader.getItemStore().getTotalCount(groupName) + " " + label;

			// The arrow points down unless the id on the header row is listed in groupedChildren.
			if (groupedChildren.indexOf(subName) == -1) {
				updateEntry(n, groupName, msg, ImageCache.getCachedImage("arrow_down"), null);

			} else {
				updateEntry(n, groupName, msg, ImageCache.getCachedImage("arrow_right"), null);
			}
			startIdx = n;

		}
		return startIdx;
	}

	/**
	 * Places a contact alphabetically in its group by lower-cased nick. From just after the
	 * header, or row 0, the scan stops at the first non-contact row or, with grouping on, another
	 * group's row. The contact goes before the first nick that sorts after it. Example: for "anna"
	 * and "carl" with "Bob" added, anna sorts first so pos moves past it, and Bob takes carl's
	 * index.
	 */
	synchronized private void insertContactSorted(Contact item) {
		int pos;
		if (this.collapsedGroups.contains(item.getGroup())) {
			//dont insert it right away, we still hide group
			this.groupedChildren.addElement(item.describe());
			return;
		} else if ((SettingsList.groupsEnabled) && contactIds.contains(item.getGroup())) {
			// add it just after parent
			pos = contactIds.indexOf(item.getGroup()) + 1;
		} else {
			pos = 0;
		}
		Contact subItem = null;
		String matcher = null;
		// find the alphabetical position within the group
		for (int i = pos; i < this.contactIds.size(); i++) {
			matcher = (String) contactIds.elementAt(i);

			subItem = IMLoader.getItemStore().getContact(matcher);
			if (subItem == null
					|| (SettingsList.groupsEnabled && !subItem.getGroup().equals(item.getGroup()))) {
				// end of the contacts of this group
				break;
			}
			if (subItem.getNick().toLowerCase().compareTo(item.getNick().toLowerCase()) > 0) {
				pos = i;
				break;
			} else {
				pos = i + 1;
			}
		}

		contactIds.insertElementAt(item.describe(), pos);

		String title = item.getStatusMessage();
		if (title == null || title.equals("")) {
			title = item.getStatusText();
		}
		// present the contact as is
		Image icon = ImageCache.getContactImage(item);
		addEntry(pos, item.getNick(), title, icon, ImageCache.getTransportImage(item));
		this.refreshGroupHeader(pos);
	}

	/**
	 * Removes the contact's row and any hidden entry in groupedChildren. It then removes the group
	 * header when the header is the last row or the next row is not a contact, and no hidden
	 * member is left, meaning no member remains under it.
	 */
	synchronized private void removeContact(Contact item) {
		if (item == null) {
			return;
		}
		int idx = contactIds.indexOf(item.describe());
		this.removeEntry(idx);
		if (this.groupedChildren.contains(item.describe())) {
			this.groupedChildren.removeElement(item.describe());
		}
		idx = contactIds.indexOf(item.getGroup()); // idx is here the index of group header rather than contact
		if (idx == -1) {
			return;
		}

		// keep the header while the row below it is still a contact
		if ((idx + 1 < this.contactIds.size())
				&& (IMLoader.getItemStore().getContact((String) contactIds.elementAt(idx + 1)) != null)) {
			return;
		}
		// or while the collapsed group still hides a member
		for (int i = 0; i < groupedChildren.size(); i++) {
			Contact hidden = IMLoader.getItemStore().getContact((String) groupedChildren.elementAt(i));
			if (hidden != null && hidden.getGroup().equals(item.getGroup())) {
				return;
			}
		}
		String groupName = item.getGroup();
		int pos = contactIds.indexOf(groupName);
		if (pos >= 0) {
			removeEntry(pos);
		}
		updateCommands();
		// The group is removed from the item store as well, not only from the list.
		IMLoader.getItemStore().removeGroup(IMLoader.getItemStore().findFolder(item.getGroup()));
		return;
	}

	public static void init() {
	}

	/**
	 * Shows the screen and then rebuilds every row from the store.
	 */
	public final void showScreen() {
		IMLoader.getDisplay().setCurrent(this);
		reloadAll();
	}

	protected final boolean needsScrollbar() {
		return true;
	}

	public final void refreshContact(Contact item) {
		refreshContactById(item.describe());
	}

	/**
	 * Redraws one row in place. It keeps the row's main text and takes a fresh subtitle (status message,
	 * else status text), contact image and transport image. Ids that are not listed or not in the
	 * store are ignored.
	 */
	public final void refreshContactById(String contactId) {
		int idx = contactIds.indexOf(contactId);
		if (idx == -1) {
			return;
		}

		Contact contact;
		if ((contact = IMLoader.getItemStore().getContact(contactId)) == null) {
			return;
		}

		Image ribbon = ImageCache.getTransportImage(contact);

		String title = contact.getStatusMessage();
		if (title == null || title.equals("")) {
			title = contact.getStatusText();
		}
		Image icon = ImageCache.getContactImage(contact);
		updateEntry(idx, getItemText(idx), title, icon, ribbon);
	}

	/**
	 * Runs updateContact for every contact in the item store; because updateContact removes before
	 * reinserting, reloading a filled list does not duplicate rows.
	 */
	public final void reloadAll() {
		Enumeration e = IMLoader.getItemStore().keys();
		while (e.hasMoreElements()) {
			updateContact((Contact) IMLoader.getItemStore().get(e.nextElement()));
		}
		updateCommands();
	}

	/**
	 * Rebuilds every row from the item store, group headers included, as a reconnect leaves the
	 * list: with grouping on, each contact joins its group's folder, and each folder gets its
	 * header, in the store's order.
	 */
	public final synchronized void reload() {
		clearItems();
		contactIds.removeAllElements();
		groupedChildren.removeAllElements();
		if (SettingsList.groupsEnabled) {
			for (Enumeration e = IMLoader.getItemStore().elements(); e.hasMoreElements();) {
				Contact contact = (Contact) e.nextElement();
				if (!IMLoader.getItemStore().containsFolder(contact.getGroup())) {
					IMLoader.getItemStore().addFolder(new TextNotice(contact.getGroup()));
				}
				IMLoader.getItemStore().findFolder(contact.getGroup()).addItem(contact);
			}
			for (Enumeration e = IMLoader.getItemStore().getFolders(); e.hasMoreElements();) {
				addGroupHeader(this, ((TextNotice) e.nextElement()).getName());
			}
		}
		reloadAll();
	}

	/**
	 * Rebuilds the context commands for the selected row; every row command is removed first. A
	 * header row gets expand if collapsed, otherwise collapse. A contact row gets chat, plus
	 * delete for contacts on another network, profile unless isTwitter() is true, and active chats
	 * when ControlHub reports any. Nothing is added when the list or the selection is empty.
	 */
	private void updateCommands() {
		if (chatCommand != null) {
			this.removeCommand(chatCommand);
		}
		if (deleteCommand != null) {
			this.removeCommand(deleteCommand);
		}
		if (collapseCommand != null) {
			this.removeCommand(collapseCommand);
		}
		if (profileCommand != null) {
			this.removeCommand(profileCommand);
		}
		if (expandCommand != null) {
			this.removeCommand(expandCommand);
		}
		if (activeChatsCommand != null) {
			this.removeCommand(activeChatsCommand);
		}

		String rowId;
		if (this.getItemCount() > 0) {
			int selectedIdx = this.getSelected();
			if (selectedIdx == -1) {
				return;
			}
			if (contactIds.size() == 0) {
				return;
			}
			rowId = (String) contactIds.elementAt(selectedIdx);
			if (IMLoader.getItemStore().getContact(rowId) == null) {
				if (collapsedGroups.contains(rowId)) {
					this.addCommand(expandCommand);
				} else {
					this.addCommand(collapseCommand);
				}
			} else {
				this.addCommand(chatCommand);

				Contact item = null;
				int row = this.getSelected();
				String id = null;
				// This looks up the same selected row as rowId, whose contact was found non-null
				// above.
				item = (row < 0) ? null : ((id = (String) contactIds
						.elementAt(row)) == null ? null : IMLoader
								.getItemStore().getContact(id));

				if (item != null && item.isOtherNetwork()) {
					this.addCommand(deleteCommand);
				}

				if (!item.isTwitter()) {
					this.addCommand(profileCommand);
				}

				if (ControlHub.getInstance().hasActiveChats()) {
					this.addCommand(activeChatsCommand);
				}

			}

		}
	}

	// Hook onto the showNotify
	protected final void showNotify() {
		super.showNotify();
		this.addListener(selectListener);
		this.visible = true;
		// Each show needs a new Timer, because hideNotify cancels the old one and a cancelled
		// java.util.Timer cannot schedule again; RefreshTask first runs after 500 ms and then
		// every second.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		refreshTimer.schedule(
				new RefreshTask(
						this), 500, 1000);
	}

	// Hook onto the hideNotify
	protected final void hideNotify() {
		this.removeListener(selectListener);
		this.visible = false;
		try {
			// If the timer is already null, the resulting exception is ignored.
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Removes a row and its id together; -1, the indexOf result for an absent id, is ignored.
	 */
	private void removeEntry(int idx) {
		if (idx != -1) {
			super.removeItem(idx);
			contactIds.removeElementAt(idx);
		}
	}

	/**
	 * Inserts a new list row at i, first recalculating the visible items while fewer than
	 * rowsPerPage are visible; callers put the id into contactIds at the same index.
	 */
	private void addEntry(int i, String listItem, String listSubItem, Image icon, Image ribbon) {
		if (getVisibleItems() < rowsPerPage) {
			recalcVisibleItems();
		}
		super.insertItem(i, listItem, listSubItem, icon, ribbon);
	}

	/**
	 * Replaces the row at i in place through updateItem; the row count and contactIds do not
	 * change.
	 */
	private void updateEntry(int i, String listItem, String listSubItem, Image icon, Image ribbon) {
		super.updateItem(i, listItem, listSubItem, icon, ribbon);
	}

	/**
	 * Every selection change rebuilds the context commands.
	 */
	public final void onSelectionChanged() {
		updateCommands();
	}

	public final void onMenuKey() {
		this.pageDown();
	}

	/**
	 * Paints the visible rows below the title bar. The selected row is highlighted unless the
	 * bottom bar is open. Contact rows get a status image (when isAvatarsEnabled and the row is
	 * not extended), then the contact image and a right-hand icon. Title and subtitle are fitted
	 * to the width left between the indents.
	 */
	protected final void paintItems(int n, Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(backgroundColor);
		g.fillRect(0, lineHeight + 2, width,
				height - (lineHeight + 2));

		Vector visible = this.collectVisibleItems();
		boolean keepIconSpace = SettingsList.isAvatarsEnabled();

		int cY = lineHeight + 2;
		int len = visible.size();
		for (int i = 0; i < len; i++) {
			ListItem2 item = (ListItem2) visible.elementAt(i);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			int rowHeight = item.getItemHeight();

			int leftIndent = 8;
			int rightIndent = 8;

			if (bottomBar == null || !bottomBar.isEnabled()) {
				// highlight the selected row
				if (i == this.selected - this.topIndex) {
					g.setColor(highlightColor);
					g.fillRect(6, cY, width - 8 - 8 + 4, rowHeight);
					g.setColor(0xCBCACF);
					g.drawRect(6, cY, width - 8 - 8 + 4, rowHeight);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				}
			}

			// Screen row i is list row topIndex + i, so contactIds must stay parallel to the list
			// for this lookup to find the right contact.
			int contactIdx = i + topIndex;
			String contactId = (String) contactIds.elementAt(contactIdx);
			Contact contact = IMLoader.getItemStore().getContact(contactId);

			if (contact != null) {
				// status icon in front of the entry
				if (keepIconSpace && !item.isExtended()) {
					Image status = contact.getImage();
					g.drawImage(status, 8, (cY + (rowHeight / 2)), Graphics.VCENTER | Graphics.LEFT);
					leftIndent += (status.getWidth() + 2);
				}

				Image cImg = ImageCache.getContactImage(contact);
				if (cImg != null) {
					g.drawImage(cImg, leftIndent, (cY + (rowHeight / 2)), Graphics.VCENTER | Graphics.LEFT);
					leftIndent += (cImg.getWidth() + 2);
				}

				Image icon = item.getIcon();
				if (icon != null) {
					// The right indent grows by the icon width so that the text stops before the
					// icon.
					rightIndent = 8 + icon.getWidth();
					g.drawImage(icon, width - rightIndent,
							(cY + (rowHeight / 2)), Graphics.VCENTER | Graphics.LEFT);
					rightIndent += 2;
				}
			}

			// Without a subtitle the title is centred vertically: a 30-pixel row with a 14-pixel
			// font moves it down by (30 - 14) / 2 = 8 pixels.
			int effectiveY = cY + 1;
			if (!item.isExtended() && item.getVisibleSubtitle() != null
					&& item.getVisibleSubtitle().length() > 0) {
				String subtitle = TextUtil.truncateWithEllipsis(g.getFont(), item.getVisibleSubtitle(), width
						- leftIndent
						- rightIndent);
				g.setColor(0xCBCACF);
				g.drawString(subtitle, 2 + leftIndent,
						(cY + (rowHeight / 2) + 1), 20);
			} else {
				effectiveY += (rowHeight - g.getFont().getHeight()) / 2;
			}
			// main foreground color
			g.setColor(foregroundColor);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
			g.drawString(TextUtil.truncateWithEllipsis(g.getFont(), item.getDisplayTitle(),
					width - leftIndent - rightIndent), 2 + leftIndent,
					effectiveY, 20);

			cY += rowHeight;
		}

	}

	/**
	 * Lets ContactListListener reach the private removeContact.
	 */
	static void handleContactRemoved(SessionManager sessionManager, Contact contact) {
		sessionManager.removeContact(contact);
	}

	/**
	 * Adds a header row for a group, with a down arrow and online/total counts. The row is
	 * appended, or placed at row 0 when the name equals "Twitter" ignoring case. The id goes into
	 * contactIds at the same position, so the two stay parallel.
	 */
	static void addGroupHeader(SessionManager sessionManager, String groupName) {
		String label = "contact";
		if (IMLoader.getItemStore().getOnlineCount(groupName) != 1) {
			label += "s";
		}
		String msg = "" + IMLoader.getItemStore().getOnlineCount(groupName) + " / " + IMLoader
				.getItemStore().getTotalCount(groupName) + " " + label;

		String listItem = groupName;
		String listSubItem = msg;
		Image icon = ImageCache.getCachedImage("arrow_down");
		Image ribbon = null;
		if (sessionManager.getVisibleItems() < sessionManager.rowsPerPage) {
			sessionManager.recalcVisibleItems();
		}

		if (listItem.equalsIgnoreCase("Twitter")) {
			sessionManager.contactIds.insertElementAt(groupName, 0);
			sessionManager.prependItem(0, listItem, listSubItem, icon, ribbon, true);
		} else {
			sessionManager.contactIds.addElement(groupName);
			sessionManager.addItem(listItem, listSubItem, icon, ribbon, true);
		}
		sessionManager.updateCommands();
	}

	/**
	 * Static accessors for the visible flag; setVisibleFlag returns the value it stored.
	 */
	static boolean setVisibleFlag(SessionManager sessionManager, boolean bool) {
		sessionManager.visible = bool;
		return bool;
	}

	static boolean isVisibleFlag(SessionManager sessionManager) {
		return sessionManager.visible;
	}
}
