/*
 * Presents the settings menu as a singleton implicit list whose entries open one shared detail
 * form holding the matching widgets, and persists choices in the record store "ImMIDPSettings" as
 * 4-byte ints keyed by fixed record ids. show records where to return and calls populate, which
 * rebuilds every widget, resets the static settings to defaults and then overlays the stored
 * values. Saving clamps the input, writes the records, updates the public static fields that other
 * classes read, and asks the session, status and main view to refresh as the changes require.
 * Language is stored as a fixed code and mapped to list positions in both directions, and
 * getDefaultSetting supplies a default for each record id.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsList extends List implements CommandListener {

	private Command saveCommand = null;
	private Command backCommand = null;
	private Command resetCommand, cancelCommand;
	private TextField pollRateField,historySizeField;

	/**
	 * Public record ids for other classes; the code in this class uses literal ids instead.
	 */
	public static final int enabledSlot = 2;
	public static final int modeSlot = 3;
	public static final int sessionSlot = 4;
	public static final int languageSlot = 5;
	public static final int secondarySlot = 6;
	public static final int protocolSlot = 7;
	public static final int slotTen = 10;
	public static final int slotEleven = 11;
	public static final int slotTwelve = 12;
	public static final int slotThirteen = 13;
	public static final int slotFourteen = 14;
	public static final int slotFifteen = 15;
	public static final int slotSeventeen = 17;
	public static final int slotEighteen = 18;
	public static final int slotNineteen = 19;
	public static final int slotTwenty = 20;
	public static final int slotTwentyOne = 21;
	public static final int slotTwentyTwo = 22;
	public static final int slotTwentyThree = 23;
	public static final int slotTwentyFive = 25;
	public static final int slotTwentySix = 26;
	public static final int slotTwentySeven = 27;
	public static final int wapSlot = 28;

	/**
	 * List positions of each language in languageGroup, set when populate appends them; -1 until
	 * then.
	 */
	private int englishIndex = -1;
	private int frenchIndex = -1;
	private int chineseIndex = -1; 
	private int arabicIndex = -1;

	/**
	 * One form serves every category; its items are cleared and re-added each time an entry is
	 * selected.
	 */
	private Form detailForm;
	/**
	 * Screen shown after back, cancel or save; save replaces a null value with the main screen.
	 */
	private Displayable returnScreen;
	private ChoiceGroup onlineOnlyGroup, sortGroup, protocolGroup, skinGroup, soundGroup, alertGroup, onlineActionGroup;
	private ChoiceGroup groupsGroup, languageGroup,avatarsGroup, allowNonContactsGroup;
	private Gauge volumeGauge;

	private int spanishIndex = -1;
	private int germanIndex = -1;
	private int italianIndex = -1;

	private static RecordStore settingsStore;
	private static SettingsList instance = null;
	/**
	 * After populate, holds the list position of the loaded language, so save can tell whether the
	 * selection changed.
	 */
	private static int languageIndex = 0;

	/**
	 * Polling interval in milliseconds, derived from the minutes setting: 60000 in TCP mode,
	 * otherwise minutes times 60000.
	 */
	public static int pollIntervalMs = 120000;
	private static boolean onlineOnly = false;
	public static boolean tcpMode = true;
	/**
	 * When false, the general page shows a note in place of the connection choice.
	 */
	private static boolean supportsExtendedMenu = true;
	public static int stateA = 0;
	public static int skinIndex = 1;
	public static boolean soundEnabled = true;
	public static int sortMode = 0;
	public static boolean alertEnabled = true;
	public static int onlineAction = 0;
	public static boolean groupsEnabled = true;
	public static int historySize = 0;
	private static boolean avatarsEnabled = true;
	private static boolean allowNonContacts = false;
	/**
	 * Volume in steps of ten, matching the 0-10 gauge multiplied by ten.
	 */
	public static byte volume = 40;

	/**
	 * Builds only the empty detail form and the platform check; list items and widgets come from
	 * populate, which show calls.
	 */
	private SettingsList() {
		super(Strings.get(Strings.settingsTitle), List.IMPLICIT);
		this.detailForm = new Form("");
		this.returnScreen = null;
		SettingsStore.initRecords();
		String platform = System.getProperty("microedition.platform");
		// These older Nokia models get no connection type choice
		supportsExtendedMenu = !platform.startsWith("Nokia3650") && !platform.startsWith("Nokia7650") && !platform.startsWith("Nokia7210") && !platform.startsWith("Nokia7250") && !platform.startsWith("NokiaN-Gage");
		this.setCommandListener(this);
	}

	/**
	 * Rebuilds every item and widget, so it can run on each show and pick up labels in the current
	 * language.
	 */
	public final void populate() {
		this.deleteAll();
		this.detailForm.deleteAll();
		// Two digits allow up to 99 minutes here, though saving clamps to 10.
		this.pollRateField = new TextField(Strings.get(Strings.pollRateLabel), "", 2, TextField.NUMERIC);
		this.onlineOnlyGroup = new ChoiceGroup(Strings.get(Strings.onlineOnlyLabel), ChoiceGroup.MULTIPLE);
		this.onlineOnlyGroup.append(Strings.get(Strings.checkOption), null);
		this.protocolGroup = new ChoiceGroup(Strings.get(Strings.connectionLabel), ChoiceGroup.EXCLUSIVE);
		this.protocolGroup.append("TCP/IP", null);
		this.protocolGroup.append("HTTP", null);
		this.historySizeField = new TextField(Strings.get(Strings.historySizeLabel), new StringBuffer().append(historySize).append("").toString(), 3, TextField.NUMERIC);
		this.groupsGroup = new ChoiceGroup(Strings.get(Strings.groupsLabel), ChoiceGroup.MULTIPLE);
		this.groupsGroup.append(Strings.get(Strings.checkOption), null);
		this.avatarsGroup = new ChoiceGroup(Strings.get(Strings.avatarsLabel), ChoiceGroup.MULTIPLE);
		this.avatarsGroup.append(Strings.get(Strings.checkOption), null);
		this.skinGroup = new ChoiceGroup(Strings.get(Strings.skinLabel), ChoiceGroup.EXCLUSIVE);
		this.skinGroup.append(Strings.get(Strings.skinDefault), null);
		this.skinGroup.append("1", null);
		this.skinGroup.append("2", null);
		this.skinGroup.append("3", null);
		this.skinGroup.setSelectedIndex(0, true);
		// The gauge runs 0 to 10, so the default volume 40 starts it at 4.
		this.volumeGauge = new Gauge("Volume:", true, 10, volume/10);
		this.onlineActionGroup = new ChoiceGroup(Strings.get(Strings.onlineActionLabel), ChoiceGroup.EXCLUSIVE);
		this.onlineActionGroup.append(Strings.get(Strings.onlineActionNone), null);
		this.onlineActionGroup.append(Strings.get(Strings.onlineActionSound), null);
		this.onlineActionGroup.append(Strings.get(Strings.onlineActionVibrate), null);
		this.onlineActionGroup.setSelectedIndex(0, true);
		this.soundGroup = new ChoiceGroup(Strings.get(Strings.soundLabel), ChoiceGroup.MULTIPLE);
		this.soundGroup.append(Strings.get(Strings.checkOption), null);
		this.soundGroup.setSelectedIndex(0, false);
		this.alertGroup = new ChoiceGroup(Strings.get(Strings.alertLabel), ChoiceGroup.MULTIPLE);
		this.alertGroup.append(Strings.get(Strings.checkOption), null);
		this.alertGroup.setSelectedIndex(0, true);
		this.sortGroup = new ChoiceGroup(Strings.get(Strings.sortLabel), ChoiceGroup.EXCLUSIVE);
		this.sortGroup.append(Strings.get(Strings.sortByStatus), null);
		this.sortGroup.append(Strings.get(Strings.sortAlphabetically), null);
		this.sortGroup.setSelectedIndex(0, true);
		this.allowNonContactsGroup = new ChoiceGroup(Strings.get(Strings.allowNonContactsLabel), ChoiceGroup.MULTIPLE);
		this.allowNonContactsGroup.append(Strings.get(Strings.okLabel), null);
		this.languageGroup = new ChoiceGroup(Strings.get(Strings.languageLabel), ChoiceGroup.EXCLUSIVE);
		// append returns the new position, which is recorded so the code mapping does not depend
		// on this order; englishIndex through spanishIndex end up 0, 1, 2, 3, then germanIndex 4,
		// italianIndex 5, spanishIndex 6.
		this.englishIndex = this.languageGroup.append("English", null);
		this.frenchIndex = this.languageGroup.append("Fran\u00e7aise", null);
		this.chineseIndex = this.languageGroup.append("\u7b80\u4f53\u4e2d\u6587", null);
		this.arabicIndex = this.languageGroup.append("\u0627\u0644\u0639\u0631\u0628\u064a\u0629", null);
		this.germanIndex = this.languageGroup.append("Deutsch", null);
		this.italianIndex = this.languageGroup.append("Italiano", null);
		this.spanishIndex = this.languageGroup.append("Espa\u00f1ol", null);
		this.append(Strings.get(Strings.generalItem), null);
		this.append(Strings.get(Strings.alertsItem), null);
		this.append(Strings.get(Strings.appearanceItem), null);
		this.append(Strings.get(Strings.networkItem), null);
		this.append(Strings.get(Strings.vibrationItem), null);
		this.append(Strings.get(Strings.advancedItem), null);
		this.append(Strings.get(Strings.languageLabel), null);
		this.setSelectedIndex(0, true);
		// Commands are recreated with current labels on each call, so the old ones are removed
		// from both screens first.
		if (this.saveCommand != null) {
			this.removeCommand(this.saveCommand);
			this.detailForm.removeCommand(this.saveCommand);
		}
		if (this.backCommand != null) {
			this.removeCommand(this.backCommand);
			this.detailForm.removeCommand(this.backCommand);
		}
		this.backCommand = new Command(Strings.get(Strings.backLabel), Command.BACK, 2);
		this.addCommand(this.backCommand);
		this.saveCommand = new Command(Strings.get(Strings.saveLabel), Command.OK, 1);
		this.addCommand(this.saveCommand);
		// Used only on the advanced page, in place of save.
		this.resetCommand = new Command(Strings.get(Strings.okLabel), Command.OK, 1);
		this.cancelCommand = new Command(Strings.get(Strings.cancelLabel), Command.CANCEL, 2);
		// Defaults apply when the store is empty or reading fails partway; fields read before a
		// failure keep their stored values.
		int pollRate = 2;
		this.onlineOnly = false;
		this.tcpMode = true;
		this.sortMode = 0;
		this.volume = (byte)40;
		this.skinIndex = 0;
		this.alertEnabled = true;
		this.onlineAction = 0;
		this.groupsEnabled = true;
		this.avatarsEnabled = true;
		// Slots 21 and 7 are read through SettingsStore, apart from the store opened below.
		allowNonContacts = SettingsStore.readIntRecord(21) != 0;
		tcpMode = SettingsStore.readIntRecord(7) != 0;
		try {
			this.settingsStore = RecordStore.openRecordStore("ImMIDPSettings", true);
			// Stored values are read only once the store holds a record; a new, empty store keeps
			// the defaults above.
			if (this.settingsStore.getNumRecords() > 0) {
				languageIndex = (pollRate = loadInt(1));
				// Zero minutes, which is also what a missing record reads as, becomes one.
				if (pollRate == 0) {
					pollRate = 1;
				}
				this.onlineOnly = loadBoolean(2);
				this.historySize = loadInt(11);
				this.skinIndex = loadInt(12);
				this.soundEnabled = loadBoolean(13);
				// Any nonzero stored sort mode becomes 1, keeping it a valid index into the two
				// sort choices.
				if ((this.sortMode = loadInt(14)) == 0) {
					this.sortMode = 0;
				} else {
					this.sortMode = 1;
				}
				this.alertEnabled = loadBoolean(15);
				this.onlineAction = loadInt(16);
				this.groupsEnabled = loadBoolean(17);
				this.avatarsEnabled = loadBoolean(22);
				this.volume = (byte)loadInt(20);
			}
		}
		catch (Exception e) {
		}
		finally {
			try {
				this.settingsStore.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
		this.protocolGroup.setSelectedIndex(tcpMode ? 0 : 1, true);
		this.pollRateField.setString(new StringBuffer().append("").append(pollRate).toString());
		// For example HTTP with 3 minutes gives 180000 ms, while TCP always gives 60000.
		this.pollIntervalMs = tcpMode ? 60000 : pollRate * 60000;
		this.onlineOnlyGroup.setSelectedIndex(0, onlineOnly);
		this.historySizeField.setString(new StringBuffer().append("").append(historySize).toString());
		this.skinGroup.setSelectedIndex(skinIndex, true);
		this.volumeGauge.setValue(volume/10);
		this.soundGroup.setSelectedIndex(0, soundEnabled);
		this.sortGroup.setSelectedIndex(sortMode, true);
		this.alertGroup.setSelectedIndex(0, alertEnabled);
		this.onlineActionGroup.setSelectedIndex(onlineAction, true);
		this.groupsGroup.setSelectedIndex(0, groupsEnabled);
		this.avatarsGroup.setSelectedIndex(0, avatarsEnabled);
		this.allowNonContactsGroup.setSelectedIndex(0, allowNonContacts);
		// A code outside 0-6 falls back to 0, the English entry.
		int code = SettingsStore.readIntRecordOrDefault(5);
		if (code < 0 || code > 6) {
			code = 0;
		}
		// Codes 0 to 3 map to the first four positions, but codes 4, 5 and 6 map to spanishIndex,
		// italianIndex and germanIndex, which are positions 6, 5 and 4.
		code = code == 0 ? this.englishIndex : (code == 1 ? this.frenchIndex : (code == 2 ? this.chineseIndex : (code == 3 ? this.arabicIndex : (code == 4 ? this.spanishIndex : (code == 5 ? this.italianIndex : (code == 6 ? this.germanIndex : 0))))));
		languageIndex = code;
		this.languageGroup.setSelectedIndex(languageIndex, true);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.saveCommand) {
			int pollRate = 1;
			String msg = "";
			try {
				pollRate = Integer.parseInt(this.pollRateField.getString());
			}
			catch (NumberFormatException e) {
			}
			// Unparsable text keeps 1 minute; values are clamped to 1-10 and only the upper clamp
			// adds a message, so "15" saves 10 with a notice.
			if (pollRate <= 0) {
				pollRate = 1;
			} else if (pollRate > 10) {
				pollRate = 10;
				msg = new StringBuffer().append(msg).append(" Polling rate is set to 10 min.").toString();
			}
			this.pollRateField.setString(new StringBuffer().append("").append(pollRate).toString());
			// A restart notice is added when the chosen protocol differs from the one loaded;
			// switching to TCP also adds a hint.
			if (this.protocolGroup.getSelectedIndex() == 0 && !this.tcpMode) {
				msg = new StringBuffer().append(msg).append(Strings.get(Strings.restartNotice)).append(Strings.get(Strings.restartHint)).toString();
			} else if (this.protocolGroup.getSelectedIndex() == 1 && this.tcpMode) {
				msg = new StringBuffer().append(msg).append(Strings.get(Strings.restartNotice)).toString();
			}
			int newHistorySize = 0;
			try {
				newHistorySize = Integer.parseInt(this.historySizeField.getString());
			}
			catch (Exception e) {
			}
			// The history size is clamped to 0-300. Unparsable input gives 0.
			if (newHistorySize < 0) {
				newHistorySize = 0;
			}
			if (newHistorySize > 300) {
				newHistorySize = 300;
			}
			this.historySize = newHistorySize;
			// Compared with the position recorded by populate, so only an actual change asks for a
			// restart.
			if (this.languageGroup.getSelectedIndex() != languageIndex) {
				msg = new StringBuffer().append(msg).append(Strings.get(Strings.restartNotice)).toString();
			}
			if (this.returnScreen == null) {
				this.returnScreen = MainScreen.getInstance();
			}
			// From here the static fields take the widget values before anything is written.
			this.skinIndex = this.skinGroup.getSelectedIndex();
			this.volume = (byte)(this.volumeGauge.getValue() * 10);
			// getSelectedFlags returns how many entries are checked, so for a one-checkbox group
			// more than zero means checked.
			this.soundEnabled = this.soundGroup.getSelectedFlags(new boolean[1]) > 0;
			this.sortMode = this.sortGroup.getSelectedIndex();
			this.alertEnabled = this.alertGroup.getSelectedFlags(new boolean[1]) > 0;
			this.onlineAction = this.onlineActionGroup.getSelectedIndex();
			this.groupsEnabled = this.groupsGroup.getSelectedFlags(new boolean[1]) > 0;
			this.avatarsEnabled = this.avatarsGroup.getSelectedFlags(new boolean[1]) > 0;
			boolean newAllowNonContacts = this.allowNonContactsGroup.getSelectedFlags(new boolean[1]) > 0;
			// Slot 21 is written through SettingsStore before the local store is opened, so it is
			// kept even if the later writes fail.
			SettingsStore.writeIntRecord(newAllowNonContacts ? 1: 0, 21);
			// Derived from the previous interval, so HTTP at 3 minutes gives 3, and TCP mode
			// always gives 1.
			int oldPollRate = this.pollIntervalMs / 60000;
			int oldSortMode = SettingsStore.readIntRecord(14);
			// Sort mode and the groups flag already hold the new values, so they are compared with
			// stored slots 14 and 17; a change in any of the three reloads the main view at the
			// end.
			boolean rebootNeeded = this.onlineOnly != this.onlineOnlyGroup.isSelected(0) || oldSortMode != this.sortMode || this.groupsEnabled != (SettingsStore.readIntRecord(17) != 0);
			// These locals shadow the static fields. The static onlineOnly changes only after
			// every record is written, so a failed save leaves the loaded value.
			boolean onlineOnly = this.onlineOnlyGroup.isSelected(0);
			boolean tcpMode = this.protocolGroup.isSelected(0);
			boolean avatarsChanged = false;
			try {
				this.settingsStore = RecordStore.openRecordStore("ImMIDPSettings", true);
				// Compared with the stored value before slot 22 is overwritten. Turning avatars
				// on enables it, and any change refreshes the session manager, once the store is
				// closed: the refresh opens and closes it too.
				avatarsChanged = this.avatarsEnabled != loadBoolean(22);
				this.saveLanguage();
				saveInt(1, pollRate);
				saveBoolean(2, onlineOnly);
				saveBoolean(7, tcpMode);
				saveInt(11, this.historySize);
				saveInt(12, this.skinIndex);
				saveBoolean(13, this.soundEnabled);
				saveInt(14, this.sortMode);
				saveInt(16, this.onlineAction);
				saveBoolean(15, this.alertEnabled);
				saveBoolean(22, this.avatarsEnabled);
				saveBoolean(17, this.groupsEnabled);
				saveInt(20, this.volume);
				// Closed here so the confirmation follows a complete write; the close in the
				// finally block then raises an error that is ignored.
				this.settingsStore.closeRecordStore();
				// The interval and the online-only flag change only here, after every write has
				// succeeded.
				this.pollIntervalMs = tcpMode ? 60000 : pollRate * 60000;
				this.onlineOnly = onlineOnly;
				// The confirmation, or the error below, returns to returnScreen, which defaults to
				// the main screen when show() was never given one.
				IMLoader.showAlertNow(Strings.get(Strings.saveTitle), msg.length() > 0 ? msg : null, null, AlertType.CONFIRMATION, IMLoader.noTimeout, this.returnScreen);
			} catch (Exception exception) {
				IMLoader.showAlertNow(Strings.get(Strings.ERROR_TITLE), exception.toString(), null, AlertType.ERROR, Alert.FOREVER, this.returnScreen);
			} finally {
				try {
					this.settingsStore.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			} 
			if (avatarsChanged) {
				if (this.avatarsEnabled) {
					IMLoader.getSession().sendAvatarOptions();
				}
				SessionManager.getInstance().reloadAll();
			}
			// Runs after every save, whether or not writing succeeded.
			StatusManager.getInstance().restartIfActive();
			// The mode is resent when the minutes changed or the non-contacts flag changed;
			// allowNonContacts is updated only afterwards, so here it still holds the old value.
			if (oldPollRate != pollRate || allowNonContacts != newAllowNonContacts) {
				IMLoader.getSession().sendModeCommand();
			}
			allowNonContacts = newAllowNonContacts;
			if (rebootNeeded) {
				IMLoader.getMainView().reload();
			}
		} else if (c == this.backCommand || c == this.cancelCommand) {
			IMLoader.show(this.returnScreen);
		} else if (c == List.SELECT_COMMAND) {
			// The category is found by comparing label text, so each entry's label must stay
			// distinct.
			String item = this.getString(this.getSelectedIndex());
			boolean skipSaveCommand = false;
			this.detailForm.deleteAll();
			if (item.equals(Strings.get(Strings.generalItem))) {
				if (supportsExtendedMenu) {
					this.detailForm.append(Strings.get(Strings.supportedNote));
					this.detailForm.append(this.protocolGroup);
				} else {
					this.detailForm.append(Strings.get(Strings.unsupportedNote));
				}
				this.detailForm.append(this.pollRateField);
			} else if (item.equals(Strings.get(Strings.alertsItem))) {
				this.detailForm.append(this.onlineOnlyGroup);
				this.detailForm.append(this.sortGroup);
				this.detailForm.append(this.groupsGroup);
				this.detailForm.append(this.avatarsGroup);
			} else if (item.equals(Strings.get(Strings.appearanceItem))) {
				this.detailForm.append(Strings.get(Strings.appearanceHeader));
				this.detailForm.append(this.soundGroup);
				this.detailForm.append(this.alertGroup);
				// Skin, volume and the online action choice are offered only when the media API is
				// present.
				if (IMLoader.hasMediaApi()) {
					this.detailForm.append(this.skinGroup);
					this.detailForm.append(this.volumeGauge);
				}
				if (IMLoader.hasMediaApi()) {
					this.detailForm.append(Strings.get(Strings.themeHeader));
					this.detailForm.append(this.onlineActionGroup);
				}
			} else if (item.equals(Strings.get(Strings.networkItem))) {
				this.detailForm.append(this.historySizeField);
				// The field is refreshed from stored slot 11 on each visit, discarding unsaved
				// edits.
				this.historySizeField.setString(String.valueOf(SettingsStore.readIntRecord(11)));
			} else if (item.equals(Strings.get(Strings.advancedItem))) {
				this.detailForm.removeCommand(this.saveCommand);
				this.detailForm.append(Strings.get(Strings.advancedText));
				this.detailForm.addCommand(this.resetCommand);
				this.detailForm.addCommand(this.cancelCommand);
				// The advanced page replaces save with reset and cancel, so save is not added
				// again below.
				skipSaveCommand = true;
			} else if (item.equals(Strings.get(Strings.vibrationItem))) {
				this.detailForm.append(this.allowNonContactsGroup);
			} else if (item.equals(Strings.get(Strings.languageLabel))) {
				this.detailForm.append(this.languageGroup);
			}
			if (!skipSaveCommand) {
				this.detailForm.addCommand(this.saveCommand);
			}
			this.detailForm.addCommand(this.backCommand);
			this.detailForm.setCommandListener(new CommandRouter(this));
			IMLoader.show(this.detailForm);
			// Slot 10 marks that the first-run message was shown; it is set to 1 before the alert,
			// so the message appears once.
			if (item.equals(Strings.get(Strings.generalItem)) && SettingsStore.readIntRecord(10) == 0) {
				SettingsStore.writeIntRecord(1, 10);
				IMLoader.showAlertNow("", Strings.get(Strings.firstRunMessage), null, AlertType.INFO, Alert.FOREVER, this.detailForm);
			}
		} else if (c == this.resetCommand) {
			SettingsStore.getInstance();
			// Connections are closed before the settings are cleared, then the list reappears with
			// a 3-second notice; widgets keep their old values until the next populate.
			MessengerManager.getInstance().disconnectAll();
			SettingsStore.clearAllSettings();
			IMLoader.show(instance);
			IMLoader.showAlert("", Strings.get(Strings.resetDone), null, AlertType.INFO, 3000, instance);
		}
	}

	public static SettingsList getInstance() {
		if (instance == null) {
			instance = new SettingsList();
		}
		return instance;
	}

	/**
	 * populate runs on every show, so the widgets reflect the stored values each time.
	 */
	public final void show(Displayable returnScreen) {
		this.returnScreen = returnScreen;
		this.populate();
		IMLoader.show(getInstance());
	}

	/**
	 * Writes the flag as a 4-byte int, 1 or 0, over an existing record; setRecord fails for an id
	 * that does not exist, and that error reaches the caller and ends the save.
	 */
	private static void saveBoolean(int key, boolean b) throws IOException, RecordStoreException {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream;
		(dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(b ? 1 : 0);
		settingsStore.setRecord(key, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
	}

	private static void saveInt(int key, int i) throws IOException, RecordStoreException {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream;
		(dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(i);
		settingsStore.setRecord(key, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
	}

	/**
	 * Returns 0 when the record cannot be read or holds fewer than four bytes, so absent ints read
	 * as zero.
	 */
	private static int loadInt(int slot) {
		byte[] data;
		try {
			data = settingsStore.getRecord(slot);
		}
		catch (RecordStoreException recordstoreexception) {
			return 0;
		}
		ByteArrayInputStream bytearrayinputstream;
		DataInputStream datainputstream;
		try {
			return (datainputstream = new DataInputStream(bytearrayinputstream = new ByteArrayInputStream(data))).readInt();
		}
		catch (IOException ioexception) {
			return 0;
		}
	}

	/**
	 * Same format as loadInt; an unreadable value prints a console line naming the slot and reads
	 * as false.
	 */
	private static boolean loadBoolean(int slot) {
		byte[] data;
		try {
			data = settingsStore.getRecord(slot);
		}
		catch (RecordStoreException recordstoreexception) {
			System.out.println(new StringBuffer().append("EXCEPTION1 READING SETTING ").append(slot).toString());
			return false;
		}
		ByteArrayInputStream bytearrayinputstream;
		DataInputStream datainputstream;
		try {
			return (datainputstream = new DataInputStream(bytearrayinputstream = new ByteArrayInputStream(data))).readInt() != 0;
		}
		catch (IOException ioexception) {
			System.out.println(new StringBuffer().append("EXCEPTION2 READING SETTING ").append(slot).toString());
			return false;
		}
	}

	// Stores the selected language as its fixed code, independent of list order
	private void saveLanguage() {
		int index = this.languageGroup.getSelectedIndex();
		// Positions outside 0-6, or ones that match no language, leave record 5 unchanged, and
		// write errors are ignored; for example spanishIndex, position 6, saves code 4.
		if (index >= 0 && index <= 6) {
			int mappedIndex;
			if (index == this.englishIndex) {
				mappedIndex = 0;
			} else if (index == this.frenchIndex) {
				mappedIndex = 1;
			} else if (index == this.chineseIndex) {
				mappedIndex = 2;
			} else if (index == this.arabicIndex) {
				mappedIndex = 3;
			} else if (index == this.spanishIndex) {
				mappedIndex = 4;
			} else if (index == this.italianIndex) {
				mappedIndex = 5;
			} else if (index == this.germanIndex) {
				mappedIndex = 6;
			} else {
				return;
			}
			try {
				saveInt(5, mappedIndex);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the default for each record id, and any id not listed, such as 24 to 27, gives 0.
	 * Slot 13 defaults to 1 only when the loader's uiMode is 2, slot 20 gives volume 40, and slot
	 * 23 gives 60000.
	 */
	public static int getDefaultSetting(int key) {
		return key == 1 ? 120000 : (
				key == 2 ? 0 : (
						key == 3 ? 0 : (
								key == 4 ? 0 : (
										key == 5 ? -1 : (
												key == 6 ? 0 : (
														key == 7 ? 1 : (
																key == 8 ? 0 : (
																		key == 9 ? 0 : (
																				key == 10 ? 0 : (
																						key == 11 ? 0 : (
																								key == 12 ? 0 : (
																										key == 13 ? (IMLoader.getInstance().uiMode == 2 ? 1 : 0) :
																											(key == 14 ? 0 : (
																													key == 15 ? 1 : (
																															key == 16 ? 0 : (
																																	key == 17 ? 1 : (
																																			key == 18 ? 0 : (
																																					key == 19 ? 0 : (
																																							key == 20 ? 40 : (
																																									key == 21 ? 1 : (
																																											key == 22 ? 1 : (
																																													key == 28 ? 0 : (
																																															key == 23 ? 60000 : (
																																																	0))))))))))))))))))))))));
	}

	/**
	 * Reflects the value loaded by populate or set by the last save; it is true before either has
	 * run.
	 */
	public static boolean isAvatarsEnabled() {
		return avatarsEnabled;
	}

	// Read by CommandRouter, which compares the detail form's commands by identity.
	final Command getBackCommand() {
		return this.backCommand;
	}

	final Command getCancelCommand() {
		return this.cancelCommand;
	}

	final Command getSaveCommand() {
		return this.saveCommand;
	}

	final Command getResetCommand() {
		return this.resetCommand;
	}

	final Form getDetailForm() {
		return this.detailForm;
	}
}
