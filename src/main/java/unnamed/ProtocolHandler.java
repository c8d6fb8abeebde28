/*
 * Receives text responses from the gate connection and turns each line into session changes and
 * screens. onResult splits the text on newlines, parses every trimmed line as a Message and
 * dispatches on its type name without regard to case. Most types go to a private handler, while
 * Cle, Goto, Rdr, AReq, Params and UpdAvail are handled inline. All handlers work on the one
 * MessengerManager given to the constructor: they read and change its account vectors, ready flag
 * and connection, and they fan events out to its EventAdapter listeners. onFailure is the path
 * taken when the connection itself fails.
 */
package unnamed;

import core.IMLoader;

import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Implements GateListener so a GateConnection can deliver responses here; a Rdr response builds a
 * fresh instance for the replacement connection over the same session.
 */
final class ProtocolHandler implements GateListener {
	/**
	 * Shared session whose account lists, flags and listeners every handler reads and changes; it
	 * is set once in the constructor.
	 */
	private final MessengerManager session;

	public final void onResult(String text) {
		// The timestamp is taken before any parsing, so a response containing only unknown types
		// still updates lastActivity.
		session.lastActivity = new Date().getTime();

		// pos always points at the start of the next unread line. For example, text "a\nb" yields
		// "a", then "b", and ends with pos at 3. A trailing newline ends the loop without an extra
		// empty line.
		for (int pos = 0; pos < text.length();) {
			String line = null;
			int newline;

			if ((newline = text.indexOf('\n', pos)) < 0) {
				line = text.substring(pos);
				pos = text.length();
			} else {
				line = text.substring(pos, newline);
				pos = newline + 1;
			}

			if (line != null) {
				// Trimming removes surrounding whitespace, including a carriage return left by
				// CRLF line ends, before the line is parsed.
				line = line.trim();
			} else {
				continue;
			}

			Message msg = new Message(line);
			String msgname = msg.getType();

			// Each line has its own try, so a failure on one line is reported and the loop goes on
			// with the next. IllegalArgumentException is only printed; any other exception shows
			// an error alert naming the message type.
			try {
				if ("Id".equalsIgnoreCase(msgname)) {
					handleId(msg);
				} else if ("Transp".equalsIgnoreCase(msgname)) {
					handleTransp(msg);
				} else if ("Rem".equalsIgnoreCase(msgname)) {
					handleRem(msg);
				} else if ("AvatarReady".equalsIgnoreCase(msgname)) {
					handleAvatarReady(msg);
				} else if ("Auth".equalsIgnoreCase(msgname)) {
					handleAuth(msg);
				} else if ("MsgAck".equalsIgnoreCase(msgname)
						|| "Cle".equalsIgnoreCase(msgname)) {
					// MsgAck lines enter this branch but do nothing; only Cle adds a contact.
					if ("Cle".equalsIgnoreCase(msgname)) {
						// Contact entries for a transport not in connectedAccounts are skipped,
						// and continue moves straight to the next line.
						if (!session.connectedAccounts.contains(new Character(msg.getTransport()))) {
							continue;
						}

						// The end marker shows the contact list and refreshes the hub, and the
						// same line is still added as a contact below.
						if (msg.hasAttribute("end") && msg.isEnd()) {
							IMLoader.getNavigator().showContacts();
							ControlHub.getInstance().refresh();
						}

						// When grpid is absent the group falls back to the localized default
						// group. For the twitterCode transport the protocol name replaces any
						// group, so all its contacts share one group.
						String group = msg.hasAttribute("grpid") ? msg
								.getString("grpid") : Strings.get(Strings.DEFAULT_GROUP);

						if (msg.getTransport() == MessengerManager.twitterCode.charValue()) {
							group = MessengerManager.getProtocolName(msg
									.getTransport());
						}

						session.addOrUpdateContact(msg.getTransport(), msg
								.getId(), msg.getNick(), group);
					}
				} else if ("St".equalsIgnoreCase(msgname)) {
					handleStatus(msg);
				} else if ("Msg".equalsIgnoreCase(msgname)) {
					handleMessage(msg);
				} else if ("AvatarHash".equalsIgnoreCase(msgname)) {
					handleAvatarHash(msg);
				} else if ("Err".equalsIgnoreCase(msgname)) {
					handleError(msg);
				} else if ("Goto".equalsIgnoreCase(msgname)) {
					String url = null;
					if (msg.hasAttribute("url")) {
						url = (String) msg.getAttribute("url");
					}

					// An absent or empty url shows nothing. For transports other than facebookCode
					// and twitterCode, the alert text stays empty.
					if (url != null && !url.equals("")) {
						url = TextUtil.urlDecode(url);
						String platformWarning = "";
						
						if (msg.getTransport() == MessengerManager.facebookCode.charValue()) {
							platformWarning = "Account details will require validation on official Facebook page. \n Please press \"OK\" to validate.";
						}
						else if (msg.getTransport() == MessengerManager.twitterCode.charValue()){
							platformWarning = "Account details will require validation on official Twitter page. \n Please press \"OK\" to validate.";
						}
						
						Alert alert = new Alert("", platformWarning, null,
								AlertType.INFO);
						final Command okCommand = new Command("OK", Command.OK, 1);
						alert.addCommand(okCommand);
						// Pressing OK hands the decoded URL to PlatformLinkListener.
						alert.setCommandListener(new PlatformLinkListener(this, url));
						IMLoader.show(alert);
					}
				} else if ("Fail".equalsIgnoreCase(msgname)) {
					handleFail(msg);
				} else if ("Rdr".equalsIgnoreCase(msgname)) {
					// Over http only the gate URL changes. For any other scheme, the current
					// connection is dropped and cleared, then replaced by a new socket
					// GateConnection with its own ProtocolHandler, which is started before the URL
					// is set.
					String ip = msg.getString("ip");
					String port = msg.getString("port");
					String urladdr;

					if (MessengerManager.getConnectionOf(session).getScheme().equals(
							"http")) {
						urladdr = "http://" + ip + ":" + port + "/gate";
					} else {
						urladdr = "socket://" + ip + ":" + port;

						MessengerManager.getConnectionOf(session).dropConnection();
						MessengerManager.setConnection(session, null);

						MessengerManager.setConnection(session, new GateConnection(
								new ProtocolHandler(session), urladdr));
						MessengerManager.getConnectionOf(session).start();
					}

					// These calls act on whatever connection is current, which is the new one in
					// the socket case.
					MessengerManager.setRedirected(session, true);
					MessengerManager.getConnectionOf(session).setGateUrl(urladdr);

					// The operation in flight when the redirect arrived is repeated on the new
					// gate. Registration and registration update reuse the last key, while Id and
					// Session disconnect all accounts and log in again. Any other operation is not
					// retried.
					if ("AskGateOpt".equals(MessengerManager
							.getLastOperation(session))) {
						session.register(MessengerManager.getLastKey(session));
					} else if ("UpdRg".equals(MessengerManager
							.getLastOperation(session))) {
						session.updateRegistration(MessengerManager
								.getLastKey(session));
					} else if ("Id".equals(MessengerManager
							.getLastOperation(session))
							|| "Session".equals(MessengerManager
									.getLastOperation(session))) {
						session.disconnectAllAccounts(true);
						session.sendLogin();
					} else {
						continue;
					}
				} else if ("AReq".equalsIgnoreCase(msgname)) {
					// The id is shown in the prompt, while the login name is handed to
					// AuthRequestListener as its label.
					final String uin = msg.getId();
					final String nick = msg.getLgn();
					final char proto = msg.getTransport();
					// The screen showing now is kept so the listener can return to it after the
					// answer.
					Displayable previous = IMLoader.getDisplay().getCurrent();

					String protocolNick = MessengerManager.getProtocolName(proto);
					// The prompt text is the request line, then the optional msg attribute, then
					// the question, each separated by a newline.
					String requestText = Strings.get(Strings.AUTH_REQUEST) + " " + Strings.get(Strings.FROM) + uin + " (" + protocolNick + ")";

					requestText += "\n";
					requestText += msg.hasAttribute("msg") ? msg.getString("msg") : "";
					requestText += "\n";
					requestText += Strings.get(Strings.AUTH_QUESTION,
									uin);

					ConfirmForm window = new ConfirmForm(Strings.get(Strings.AUTH_TITLE,
							uin), requestText);
					window
							.setCommandListener(new AuthRequestListener(this, uin, proto, nick, previous));
					IMLoader.setScreen(window, true);
				} else if ("Params".equalsIgnoreCase(msgname)) {
					// Token values are stored in the per-protocol settings: twitterCode needs both
					// a non-empty token and a non-empty secret, and facebookCode needs a non-empty
					// sessionKey. The settings are loaded, changed and saved back, so other stored
					// entries carry over.
					char protocol = msg.getTransport();
					String key = msg.getString("sessionKey");
					String token = msg.getString("accessToken");
					String secret = msg.getString("accessTokenSecret");

					if (protocol == MessengerManager.twitterCode.charValue()) {
						if (token != null && token.length() > 0
								&& secret != null && secret.length() > 0) {
							Hashtable settings = SettingsStore.getInstance()
									.loadSettings(protocol);

							settings.put("accessToken", token);
							settings.put("accessTokenSecret", secret);

							SettingsStore.getInstance().saveSettings(protocol,
									settings);
						}
					}

					if (protocol == MessengerManager.facebookCode.charValue()) {
						if (key != null && key.length() > 0) {
							Hashtable settings = SettingsStore.getInstance()
									.loadSettings(protocol);
							settings.put("sessionKey", key);
							SettingsStore.getInstance().saveSettings(protocol,
									settings);
						}
					}
				}
				else if ("UpdAvail".equalsIgnoreCase(msgname)) {
					// Update reminders appear only when uiMode is 2 and ulevel, uversion and uurl
					// are all present.
					if (IMLoader.getInstance().uiMode == 2) {
						if (msg.hasAttribute("ulevel") && msg.hasAttribute("uversion") && msg.hasAttribute("uurl")) {
							// ulevel sets how long to wait between reminders:
							// 0 - 5 days, 1 - 2 days, 2 - 1 day

							long periodBetweenReminders = 0;
							boolean showReminder = false;
							// Record 18 holds the time the last reminder was shown; it is
							// rewritten only when a reminder is actually shown.
							long lastReminderTime = SettingsStore.readLongRecord(18);

							switch (msg.getInt("ulevel")) {
							case 0:
								// 432000000 ms is 5 × 86400000. For example, a reminder last shown
								// 3 days ago is not repeated at level 0, but it is at level 1,
								// whose limit is 172800000 ms (2 days).
								periodBetweenReminders = 432000000;
								if ((System.currentTimeMillis() - lastReminderTime) > periodBetweenReminders) {
									showReminder = true;
								}
								
								break;
							case 1:
								periodBetweenReminders = 172800000;
								if ((System.currentTimeMillis() - lastReminderTime) > periodBetweenReminders) {
									showReminder = true;
								}
								
								break;
							case 2:
								periodBetweenReminders = 86400000;
								if ((System.currentTimeMillis() - lastReminderTime) > periodBetweenReminders) {
									showReminder = true;
								}
								
								break;
							// Any other ulevel leaves showReminder false, so no form appears and
							// the stored time is kept.
							default:
								break;
							}

							if (showReminder) {
								long currentTime = System.currentTimeMillis();
								SettingsStore.writeLongRecord(currentTime, 18);
								Form f = new Form("New version of IM+ available!");

								Command updateButton = new Command("Update", IMLoader.leftSoftKey, 1);
								Command cancelUpdateButton = new Command("Cancel", IMLoader.rightSoftKey, 2);

								final String updateUrl = msg.getString("uurl");

								f.append("Do you wish to update IM+ now?\n");
								f.append(new StringItem("Version: ", msg.getString("uversion") + "\n"));
								if (msg.hasAttribute("unotes")) {
									f.append(new StringItem(
											"Update notes: ", msg.getString("unotes") + "\n"));
								}
								f.addCommand(updateButton);
								f.addCommand(cancelUpdateButton);

								// The listener compares against this exact updateButton instance
								// to tell Update apart from Cancel.
								f.setCommandListener(new UpdateDialogListener(this, updateButton, updateUrl));

								IMLoader.show(f);
							}
						}
					} 
				}
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				IMLoader.showAlertNow("Error", msgname + "\n"+ ex.toString(), null, AlertType.ERROR, -2, null);
			}
		}
	}
	/**
	 * An inst attribute saves the user name for the main or alternate connection and sends the
	 * login. An sid attribute marks the session ready and gives the connection its client id and
	 * the /im path. If a reconnect is pending, it also reconnects every account saved by
	 * handleError code 1 and then clears that list. Any failure is rethrown as a plain Exception,
	 * which ends in onResult's alert.
	 */
	private void handleId(Message msg) throws Exception {
		try 
		{
			if (msg.hasAttribute("inst")) {
				SettingsStore.getInstance().setUserName(msg.getInst(),
						MessengerManager.isAltConnection(session));
				MessengerManager.setReconnecting(session, false);
				session.sendLogin();
			}

			if (msg.hasAttribute("sid")) {
				session.ready = true;
				MessengerManager.getConnectionOf(session).setClientId(msg.getString("sid"));
				MessengerManager.getConnectionOf(session).setRequestPath("/im");

				if (MessengerManager.isReconnecting(session)) {
					for (int i = 0; i < MessengerManager
							.getSavedAccounts(session).length; ++i) {
						char proto = ((Character) MessengerManager
								.getSavedAccounts(session)[i]).charValue();
						session.connectAccount(proto, (byte) -1);
					}

					MessengerManager.setReconnecting(session, false);
					MessengerManager.setSavedAccounts(session, null);
				}
			}
		} catch (Exception ex) {
			throw new Exception("Process Rem error: " + ex);
		}
	}
	/**
	 * Only the end marker of a transport listing acts. It closes the main screen, builds one login
	 * command per connected account from its stored status, and marks each account connected. It
	 * sends the mode, avatar and feature commands before the joined logins, and then calls onStart
	 * on every listener.
	 */
	private void handleTransp(Message msg) throws Exception {
		try 
		{
			if (msg.hasAttribute("end") && msg.isEnd()) {
				MainScreen.getInstance().close();
				MessengerManager.returnFalse(session, false);
				StatusManager.getInstance().setProtocolStatus(MessengerManager.aimCode.charValue(), 2);
				String cmdstr = "";
				MessengerManager manager = IMLoader.getSession();

				// With two connected accounts, cmdstr ends up holding two login lines, each ending
				// in a newline, and they are sent as one command.
				for (int i = 0; i < session.connectedAccounts.size(); ++i) {

					char proto = ((Character) session.connectedAccounts
							.elementAt(i)).charValue();

					byte status = SettingsStore.getInstance().getStatus(proto);
					cmdstr = cmdstr
							+ manager.buildLoginCommand(proto,
									status) + "\n";
					IMLoader.getNavigator().markConnected(
							((Character) session.connectedAccounts.elementAt(i))
									.charValue());
				}

				session.sendModeCommand();
				session.sendAvatarOptions();
				MessengerManager.sendOAuthFeature(session);
				session.sendCommand(cmdstr);

				for (int i = 0; i < MessengerManager.getListeners(session).size(); ++i) {
					EventAdapter listener = (EventAdapter) MessengerManager.getListeners(session)
							.elementAt(i);
					MessengerManager.getInstance();
					listener.onStart();
				}

			}
		} catch (Exception ex) {
			throw new Exception("Process TranspCmd error: " + ex);
		}
	}
	/**
	 * Tells every listener that the contact identified by this transport and id was removed.
	 */
	private void handleRem(Message msg) throws Exception {
		try 
		{
			Contact contact = new Contact(msg.getTransport(), msg.getId());
			for (int i = 0; i < MessengerManager.getListeners(session).size(); ++i) {
				((EventAdapter) MessengerManager.getListeners(session)
						.elementAt(i))
						.onRemoved(contact);
			}
		} catch (Exception ex) {
			throw new Exception("Process Rem error: " + ex);
		}
	}
	/**
	 * Passes the transport, id, login name and size of a finished avatar to the AvatarStore; it is
	 * static because it touches no session state.
	 */
	private static void handleAvatarReady(Message msg) throws Exception {

		try 
		{
			char proto = msg.getTransport();
			String id = msg.getId();
			String nick = msg.getLgn();
			int size = msg.getSize();
			AvatarStore.getInstance().avatarReady(proto, id, nick, size);
		} catch (Exception ex) {
			throw new Exception("Process AvatarReady error: " + ex);
		}
	}
	/**
	 * Records a transport as logged in. It is added to connectedAccounts and removed from
	 * queuedAccounts, and its parsed status is stored in the session statuses. Then the navigator
	 * and main view are updated, and every listener gets onConnected with the contact-list hash. A
	 * message carrying an end attribute is ignored.
	 */
	private void handleAuth(Message msg) {
		if (msg.hasAttribute("end")) {
			return;
		}

		byte status = Contact.parseStatus(msg.getStatus());

		session.connectedAccounts.addElement(new Character(msg.getTransport()));

		try {
			session.queuedAccounts
					.removeElement(new Character(msg.getTransport()));
		} catch (Exception ex) {
		}

		MessengerManager.getStatuses(session).put(
				new Character(msg.getTransport()), new Byte(status));
		IMLoader.getNavigator().markConnected(msg.getTransport());
		IMLoader.getMainView().update();

		for (int i = 0; i < MessengerManager.getListeners(session).size(); ++i) {
			((EventAdapter) MessengerManager.getListeners(session).elementAt(i))
					.onConnected(msg.getTransport(), status, msg
							.getCleHash());
		}
	}
	/**
	 * Status updates count only for transports that are connected or still queued. Listeners
	 * receive a new Contact carrying the parsed status, plus the psm status message when that
	 * attribute is present.
	 */
	private void handleStatus(Message msg) {
		if (!session.connectedAccounts.contains(new Character(msg.getTransport()))
				&& !session.queuedAccounts.contains(new Character(msg
						.getTransport()))) {
			return;
		}

		Contact contact = new Contact(msg.getTransport(), msg.getId());

		byte status = Contact.parseStatus(msg.getStatus());
		contact.setStatus(status);

		if (msg.hasAttribute("psm")) {
			contact.setStatusMessage(msg.getString("psm"));
		}

		for (int i = 0; i < MessengerManager.getListeners(session).size(); ++i) {
			((EventAdapter) MessengerManager.getListeners(session).elementAt(i))
					.onStatus(contact);
		}
	}
	/**
	 * Code 1 saves the connected accounts, flags a reconnect and logs in again, so handleId
	 * reconnects them once a new sid arrives. Codes 10, 115 and 116 disconnect everything and open
	 * the main menu form with the description. The listed codes from 22 to 37 go to the activation
	 * form. Code 30 clears the user name and registers again, and code 35 is ignored. Any other
	 * code goes to every listener's onError.
	 */
	private void handleError(Message msg) {
		byte code = msg.getCode();

		switch (code) {

		case 1:
			// The array is sized from connectedAccounts before Vector.copyInto, which needs room
			// for every element.
			MessengerManager.setSavedAccounts(session, new Object[session.connectedAccounts.size()]);
			session.connectedAccounts.copyInto(MessengerManager.getSavedAccounts(session));
			MessengerManager.setReconnecting(session, true);
			// ready is cleared before logging in, so a connection failure during this login skips
			// checkProtocolStatuses in onFailure.
			session.ready = false;
			session.sendLogin();
			session.disconnectAllAccounts(false);
			break;

		case 10:
		case 115:
		case 116: {
			session.disconnectAllAccounts(false);
			String errdesc = "";
			if (msg.hasAttribute("desc")) {
				errdesc = msg.getDesc();
			}
			new MainMenuForm((byte) 3, errdesc);
			break;
		}

		case 22:
		case 25:
		case 26:
		case 27:
		case 29:
		case 31:
		case 32:
		case 33:
		case 37: {
			String errorMessage = "";
			if (msg.hasAttribute("desc")) {
				errorMessage = msg.getDesc();
			}
			ActivationForm af = ActivationForm.getInstance();
			af.showError(code, errorMessage);
			break;
		}

		case 30:
			SettingsStore.getInstance().setUserName("", false);
			session.register("");
			break;

		case 35:
			break;

		default: {
			for (int i = 0; i < MessengerManager.getListeners(session).size();i++) {
				((EventAdapter) MessengerManager.getListeners(session).elementAt(i)).onError(msg.getDesc());
			}
		}
		break;
		}
	}
	/**
	 * Codes 5, 6 and 7 end the whole session: every account is disconnected, statuses are reset,
	 * the connection is dropped and the main menu form is shown with the message. Every other code
	 * stays per transport.
	 */
	private void handleFail(Message msg) {
		String message = null;
		String reason = null;

		// code stays -1 when the attribute is absent, which leads to the per-transport path.
		byte code = -1;

		if (msg.hasAttribute("code")) {
			code = msg.getCode();
		}

		if (msg.hasAttribute("rsn")) {
			reason = msg.getString("rsn");
			// For example, rsn "timeout" with code 9 gives the message "timeout (9)". Without rsn,
			// message stays null.
			message = reason + " (" + code + ")";
		}

		if (code != 5
				&& code != 6
				&& code != 7) {
			// Code 2 with tr replaces the reason with a localized transport-failure text naming
			// the protocol. Code 4 clears the message, so listeners receive null.
			if (code == 2 && msg.hasAttribute("tr")) {
				message = Strings.get(Strings.FAIL_TRANSPORT, MessengerManager.getProtocolName(msg.getTransport()));
			} else if (code == 4) {
				message = null;
			}

			// Code 3 refreshes the main view and still goes on to the listeners below.
			if (code == 3) {
				IMLoader.getMainView().update();
			}

			// Code 14 shows an info alert, and code 48 with tr disconnects only that transport.
			// Neither reaches the listeners.
			if (code == 14) {
				IMLoader.showAlertNow(Strings.get(Strings.INFO_TITLE),
						message, null, AlertType.INFO, -2, null);
			} else if (code == 48) {
				if (msg.hasAttribute("tr")) {
					session.disconnect(msg.getTransport(), false);
				}
			} else {
				for (int i = 0; i < MessengerManager.getListeners(session).size(); ++i) {
					((EventAdapter) MessengerManager.getListeners(session)
							.elementAt(i)).onServiceFailure(msg.getTransport(),
									message);
				}
			}

			return;
		}

		session.disconnectAllAccounts(false);

		StatusManager.getInstance().reset();
		IMLoader.getSession().getConnection().dropConnection();
		new MainMenuForm((byte) 2, message);
	}
	/**
	 * Compares the announced avatar hash with the stored one. An empty hash deletes any stored
	 * avatar, a different hash requests the new image, and an equal hash does nothing.
	 */
	private void handleAvatarHash(Message msg) {

		try {
			char proto = msg.getTransport();
			String id = msg.getId();
			String hash = msg.getHash();
			String nick = msg.getLgn();

			String lastHash = AvatarStore.getInstance().getHash(proto, id);

			if (hash.equals("")) {
				AvatarStore.getInstance().deleteIfPresent(new Contact(proto, id));
			} else if (!hash.equals(lastHash)) {
				session.requestAvatar(proto, id, nick);
			}
		} catch (Exception ex) {
			// a broken avatar hash is ignored
		}
	}
	/**
	 * Looks up the sender by key or builds a new Contact, and acknowledges any msgId at once. A
	 * sender missing from the store gets status 1 or 6 depending on whether its transport is
	 * connected. Every listener then receives onIncomingMessage with the text, extra options and
	 * time.
	 */
	private void handleMessage(Message msg) {
		char proto = msg.getTransport();
		String id = msg.getId();

		String key = Contact.makeKey(proto, id);
		String time = msg.getTime();

		Contact contact = IMLoader.getItemStore().getContact(key);

		if (contact == null) {
			contact = new Contact(proto, id);
		}

		if (msg.hasAttribute("msgId")) {
			session.sendMessageAck(msg.getString("msgId"));
		}

		if (!IMLoader.getItemStore().containsKey(contact.describe())) {
			if (IMLoader.getSession().isConnected(contact.getTransport())) {
				contact.setStatus((byte) 1);
			} else {
				contact.setStatus((byte) 6);
			}

			// Senders on the twitterCode transport are not added to the store and get no add
			// prompt.
			if (!MessengerManager.twitterCode.equals(new Character(proto))){
				
				String group = Strings.get(Strings.DEFAULT_GROUP);

				IMLoader.getItemStore().setItemGroup(contact, group);
				// When groups are enabled and the default group has no folder yet, listeners are
				// told of the new folder before the contact is added.
				if (SettingsList.groupsEnabled
						&& !IMLoader.getItemStore().containsFolder(group)) {
					for (int i = 0; i < MessengerManager.getListeners(session).size(); ++i) {
						((EventAdapter) MessengerManager.getListeners(session)
								.elementAt(i)).onFolderAdded(new TextNotice(group));
					}
				}

				IMLoader.getItemStore().addItem(contact);

				// The add-sender prompt appears only while the transport is connected;
				// MessageDialogListener handles the answer.
				if (IMLoader.getSession().isConnected(proto)) {
					final ConfirmForm window = new ConfirmForm(Strings.get(Strings.NEW_MESSAGE),
							Strings.get(Strings.ADD_SENDER_QUESTION,
									contact.getId()));
					window
							.setCommandListener(new MessageDialogListener(this, contact));
					IMLoader.show(window);
				}
			}
		}

		for (int i = 0; i < MessengerManager.getListeners(session).size(); ++i) {
			((EventAdapter) MessengerManager.getListeners(session).elementAt(i))
					.onIncomingMessage(contact, msg.getText(), msg
							.getExtOpts(), time);
		}
	}
/* (non-Javadoc)
 * @see unnamed.GateListener#onFailure(java.lang.String)
 */
public final boolean onFailure(String message) {
	// Both branches show the main menu form with the failure text, but only a session already
	// marked ready also rechecks protocol statuses. The method always returns false.
	if (!session.ready) {
		new MainMenuForm(message);
	} else {
		// show notice and check the protocol statuses
		new MainMenuForm(message);
		MessengerManager.checkProtocolStatuses(session);
	}

	return false;
}
/**
 * Binds the handler to one session; Rdr creates another handler for the same session when it swaps
 * connections.
 */
ProtocolHandler(MessengerManager session) {
	this.session = session;
}
}
