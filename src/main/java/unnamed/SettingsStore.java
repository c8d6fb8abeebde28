/*
 * Persists messenger settings in MIDP record stores of two kinds. The shared store
 * "ImMIDPSettings" holds values at fixed record ids, such as the user name at 3, the remember flag
 * at 4 and int or long settings at other ids. Each account also has its own store, named
 * "im_tr_settings" plus the account char, holding one key/value record per entry. Per-account
 * accessors load the whole store into a Hashtable with loadSettings, change one key, then call
 * saveSettings to bring the store in line with the table. Each store is opened and closed within
 * one call, and failures are swallowed so that reads fall back to defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore {
	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static SettingsStore instance = null;
	/**
	 * Set only by setUserName; getUserName returns it before going to the store.
	 */
	private String cachedUserName = null;
	private static boolean settingsFlag = false;

	private SettingsStore() {
	}

	public static SettingsStore getInstance() {
		if (instance == null) {
			instance = new SettingsStore();
		}
		return instance;
	}

	public static boolean isUnsupported() {
		return false;
	}

	/**
	 * saveSettings writes the list in serial form when it is a SerialObject, otherwise as its
	 * string value.
	 */
	public final void setContactList(char accountKey, ItemList contactList) {
		Hashtable accountData = loadSettings(accountKey);
		accountData.put("cl", contactList);
		saveSettings(accountKey, accountData);
	}

	public final ItemList getContactList(char accountKey) {
		Hashtable accountData = loadSettings(accountKey);
		ItemList contactList = null;
		if (accountData.containsKey("cl")) {
			contactList = (ItemList)accountData.get("cl");
		}
		return contactList;
	}

	public final void setKeyHash(char accountKey, String hash) {
		Hashtable accountData = loadSettings(accountKey);
		accountData.put("cleHash", hash);
		saveSettings(accountKey, accountData);
	}

	public final String getKeyHash(char accountKey) {
		Hashtable accountData = loadSettings(accountKey);
		// An account with no stored hash yields an empty string, not null.
		String hash = "";
		if (accountData.containsKey("cleHash")) {
			hash = (String)accountData.get("cleHash");
		}
		return hash;
	}

	public final void setPsm(char accountKey, String psm) {
		Hashtable accountData = loadSettings(accountKey);
		// Removes one newline per pass, then trims, so "a\nb " is stored as "ab".
		while (psm.indexOf('\n') != -1) {
			psm = psm.substring(0, psm.indexOf('\n')) + psm.substring(psm.indexOf('\n') + 1);
		}
		accountData.put("psm", psm.trim());
		saveSettings(accountKey, accountData);
	}

	public final void setStatus(char accountKey, byte status) {
		Hashtable accountData = loadSettings(accountKey);
		// saveSettings stores this Byte through String.valueOf, so after a reload the value is a
		// String such as "3", which getStatus parses.
		accountData.put("status", new Byte(status));
		saveSettings(accountKey, accountData);
	}

	public final byte getStatus(char accountKey) {
		Hashtable accountData = loadSettings(accountKey);
		if (accountData.containsKey("status")) {
			try {
				// Returns -1 both when no status is stored and when the stored text does not parse
				// as a byte.
				return Byte.parseByte((String)accountData.get("status"));
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}

	public final String getPsm(char accountKey) {
		String psm;
		Hashtable accountData = loadSettings(accountKey);
		if (accountData.containsKey("psm")) {
			psm = (String)accountData.get("psm");
		} else {
			// Falls back to the localized default text when the account has no "psm" record.
			psm = Strings.get(Strings.DEFAULT_PSM);
		}
		return psm;
	}

	/**
	 * A login is always required; accounts matching the Facebook or Twitter code pass without a
	 * password, and any other account also needs a non-empty one.
	 */
	public final boolean hasCredentials(char accountKey) {
		Hashtable accountData = loadSettings(accountKey);
		String userName = (String)accountData.get("login");
		String password = (String)accountData.get("password");
		if (userName == null || userName.length() == 0) {
			return false;
		}
		if (accountKey == MessengerManager.facebookCode.charValue() ||
				accountKey == MessengerManager.twitterCode.charValue() ||
				password != null && password.length() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The value read from record 3 is not cached, so until setUserName runs each call reads the
	 * store again; it returns null if the store or record cannot be read.
	 */
	public final String getUserName() {
		if (cachedUserName != null) {
			return cachedUserName;
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte buffer[] = recordStore.getRecord(3);
			java.io.InputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			return dataInputStream.readUTF();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				// If the open failed, recordStore is still null, and the resulting
				// NullPointerException is caught here.
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * The cache is updated before writing, so getUserName returns the new name even if the write
	 * fails. setRecord needs records 3 and 4 to exist already, as initRecords creates them.
	 */
	public final void setUserName(String userName, boolean saveFlag) {
		java.io.ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
		DataOutputStream nameOutput = new DataOutputStream(nameBytes);
		java.io.ByteArrayOutputStream flagBytes = new ByteArrayOutputStream();
		DataOutputStream flagOutput = new DataOutputStream(flagBytes);
		RecordStore recordStore = null;
		cachedUserName = userName;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
			nameOutput.writeUTF(userName);
			flagOutput.writeBoolean(saveFlag);
			recordStore.setRecord(3, nameBytes.toByteArray(), 0, nameBytes.toByteArray().length);
			recordStore.setRecord(4, flagBytes.toByteArray(), 0, flagBytes.toByteArray().length);
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception exception2) {
			}
		}
	}

	/**
	 * Returns an empty string if the store, the record or its UTF data cannot be read.
	 */
	public static String readRecordString(int recordId) {
		String str = "";
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte buffer[] = recordStore.getRecord(recordId);
			java.io.InputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			str = dataInputStream.readUTF();
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return str;
	}

	/**
	 * Reads the flag that setUserName writes to record 4, and gives false on any failure.
	 */
	public static boolean getRememberFlag() {
		boolean flag = false;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte buffer[] = recordStore.getRecord(4);
			java.io.InputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			flag = dataInputStream.readBoolean();
		} catch (Exception e) {
			flag = false;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return flag;
	}

	/**
	 * Replaces the record with the 4-byte big-endian int; the record must already exist, and
	 * errors are dropped without notice.
	 */
	public static void writeIntRecord(int value, int recordId) {
		java.io.ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
			dataOutputStream.writeInt(value);
			recordStore.setRecord(recordId, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * A failed read returns 0, which cannot be told apart from a stored 0.
	 */
	public static int readIntRecord(int recordId) {
		int value = 0;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte buffer[] = recordStore.getRecord(recordId);
			java.io.InputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			value = dataInputStream.readInt();
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return value;
	}

	/**
	 * Same as writeIntRecord but stores an 8-byte long.
	 */
	public static void writeLongRecord(long value, int recordId) {
		java.io.ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
			dataOutputStream.writeLong(value);
			recordStore.setRecord(recordId, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Returns 0 on any failure, the same as a stored 0.
	 */
	public static long readLongRecord(int recordId) {
		long ret = 0;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte buffer[] = recordStore.getRecord(recordId);
			java.io.InputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			ret = dataInputStream.readLong();
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return ret;
	}

	/**
	 * checks whether the int setting at the given record (or its default) is non-zero
	 */
	public static boolean isRecordNonZero(int recordId) {
		if (readIntRecordOrDefault(recordId) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Unlike readIntRecord, a failed read falls back to SettingsList's default for this id. A
	 * one-byte placeholder left by initRecords makes readInt throw EOFException, so the default is
	 * returned for it.
	 */
	public static int readIntRecordOrDefault(int recordId) {
		int value = 0;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte buffer[] = recordStore.getRecord(recordId);
			java.io.InputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			value = dataInputStream.readInt();
		} catch (Exception e) {
			value = SettingsList.getDefaultSetting(recordId);
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return value;
	}

	/**
	 * Pads the shared store up to 29 records. For a fresh store the counter runs from 0 to 28,
	 * each pass adding one record, so ids 1 to 29 exist afterwards, and a store that already holds
	 * 29 or more records is left alone.
	 */
	public static void initRecords() {
		RecordStore recordStore = null;
		int counter = 0;
		try {
			recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
			counter = recordStore.getNumRecords();
			for (; counter <= 28; counter++) {
				// Each new record is a single zero byte, enough for setRecord to address it later.
				recordStore.addRecord(new byte[1], 0, 1);
				// Only these ids receive an int default. At counter 5, six records have been
				// added, so id 5 exists; this relies on the record ids matching the counter. The
				// other ids keep the one-byte placeholder.
				if (counter == 7 || counter == 13 || counter == 11 || counter == 10 || counter == 6
						|| counter == 12 || counter == 14 || counter == 15 || counter == 17 || counter == 5
						|| counter == 18 || counter == 19 || counter == 20 || counter == 21 || counter == 22) {
					java.io.ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
					dataOutputStream.writeInt(SettingsList.getDefaultSetting(counter));
					recordStore.setRecord(counter, byteArrayOutputStream.toByteArray(), 0,
							byteArrayOutputStream.toByteArray().length);
					byteArrayOutputStream.close();
					dataOutputStream.close();
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Syncs the account store with accountData and removes matching entries from the caller's
	 * table as it goes. An empty table deletes every record.
	 */
	public static void saveSettings(char accountKey, Hashtable accountData) {
		RecordStore recordStore = null;
		String recordStoreName = "im_tr_settings" + accountKey;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			// A stored record whose key and value equal the table entry is kept and its key is
			// dropped from the table; every other record is deleted, and whatever stays in the
			// table is appended. A status record read back as the String "3" never equals a Byte
			// 3, so it is always rewritten.
			if (accountData.size() > 0) {
				// keep unchanged records, delete the rest; what remains in accountData is written below
				for (; recordEnumeration.hasNextElement();) {
					int currentRecordId = recordEnumeration.nextRecordId();
					byte buffer[] = recordStore.getRecord(currentRecordId);
					java.io.InputStream inputStream = new ByteArrayInputStream(buffer);
					DataInputStream dataInputStream = new DataInputStream(inputStream);
					String currentKey = null;
					Object currentObject = null;
					try {
						String concatenated = dataInputStream.readUTF();
						// Splits at the first newline, so "psm\nhello" gives the key "psm" and the
						// value "hello".
						currentKey = concatenated.substring(0, concatenated.indexOf("\n"));
						currentObject = concatenated.substring(concatenated.indexOf("\n") + 1);
					} catch (EOFException e) {
						// EOFException from readUTF means the record was not written as
						// "key\nvalue", so it is read again in serial form with a key and an
						// ItemList.
						SerialReader serialReader = new SerialReader(new ByteArrayInputStream(buffer));
						currentKey = serialReader.readUTF();
						currentObject = (ItemList)serialReader.readObject();
						serialReader.close();
					}
					if (accountData.containsKey(currentKey)) {
						if (accountData.get(currentKey).equals(currentObject)) {
							accountData.remove(currentKey);
						} else {
							recordStore.deleteRecord(currentRecordId);
						}
					} else {
						recordStore.deleteRecord(currentRecordId);
					}
				}

				Enumeration keyEnum = accountData.keys();
				while (keyEnum.hasMoreElements()) {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					Object key = keyEnum.nextElement();
					Object value = accountData.get(key);
					if (value instanceof SerialObject) {
						SerialWriter serialWriter = new SerialWriter(byteArrayOutputStream);
						serialWriter.writeUTF((String)key);
						serialWriter.writeObject(value);
						serialWriter.flush();
						serialWriter.close();
					} else {
						DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
						// A non-serial value is stored as its key, a newline and the value's
						// string form, the format that the readers above split.
						dataOutputStream.writeUTF(String.valueOf(key) + "\n" + String.valueOf(value));
					}
					recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0,
							byteArrayOutputStream.toByteArray().length);
				}

			} else {
				// With nothing to keep, every record in the account store is deleted.
				for (; recordEnumeration.hasNextElement();) {
					int currentRecordId = recordEnumeration.nextRecordId();
					recordStore.deleteRecord(currentRecordId);
				}

			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Opens without creating, so an account with no store yields an empty table through the caught
	 * exception. Values come back as Strings, except records in serial form, which come back as
	 * ItemList.
	 */
	public static Hashtable loadSettings(char accountKey) {
		Hashtable accountData = new Hashtable();
		RecordStore recordStore = null;
		String recordStoreName = "im_tr_settings" + accountKey;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			if (recordEnumeration.numRecords() > 0) {
				for (; recordEnumeration.hasNextElement();) {
					byte buffer[] = recordEnumeration.nextRecord();
					java.io.InputStream inputStream = new ByteArrayInputStream(buffer);
					DataInputStream dataInputStream = new DataInputStream(inputStream);
					try {
						String concatenated = dataInputStream.readUTF();
						String currentKey = concatenated.substring(0, concatenated.indexOf("\n"));
						String currentValue = concatenated.substring(concatenated.indexOf("\n") + 1);
						accountData.put(currentKey, currentValue);
					} catch (EOFException e) {
						SerialReader serialReader = new SerialReader(new ByteArrayInputStream(buffer));
						String currentKey = serialReader.readUTF();
						ItemList contactList = (ItemList)serialReader.readObject();
						serialReader.close();
						accountData.put(currentKey, contactList);
					}
				}

			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return accountData;
	}

	/**
	 * Deletes the store of every account known to MessengerManager and ignores stores that cannot
	 * be deleted; the shared "ImMIDPSettings" store is not touched.
	 */
	public static void clearAllSettings() {
		Enumeration accountKeys = MessengerManager.getAccounts().keys();
		while (accountKeys.hasMoreElements()) {
			Character accountKey = (Character)accountKeys.nextElement();
			try {
				String recordStoreName = "im_tr_settings" + accountKey.charValue();
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (javax.microedition.rms.RecordStoreException recordStoreException) {
			}
		}
	}
}
