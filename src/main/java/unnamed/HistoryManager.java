package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Singleton holding one HistoryStore per transport key, created on first use.
 */
public final class HistoryManager
{
	private Hashtable stores = new Hashtable();
	private static HistoryManager instance = null; //(Singleton)

	private HistoryManager() {}
	
	public static HistoryManager getInstance()  {
		if( instance == null )
			instance = new HistoryManager();
			
		return instance;
	}

	public final HistoryStore getStore( Character transportKey ) {
		// Character keys compare by value, so the same transport always gets the same store.
		if( !stores.containsKey( transportKey ) ) stores.put( transportKey, new HistoryStore( transportKey ) );
		return (HistoryStore) stores.get( transportKey );
	}
	
	public final synchronized void storeMessage(Contact contact, byte direction, String text) {
		
		// historySize serves here as the total record limit across all stores. A value of 0
		// turns history storage off.
		if (SettingsList.historySize == 0) return;

		int hashCode = contact.describe().hashCode() ;
		HistoryStore store = getStore( new Character( contact.getTransport()) );

		if( store != null ) {
			try {
				if (IMLoader.getHistory().countAllRecords() >= SettingsList.historySize)  {
					            //Only the record quantity is checked.
						cleanOldest(); //delete oldest contacts until we have half of max_records_allowed
						// Integer halving: a limit of 101 gives a target of 50. If trimming by
						// contact cannot reach the target, every known store is wiped.
						if (countAllRecords() > SettingsList.historySize / 2) {
										 //If there are still too many records
							Enumeration total_enum = stores.elements();
							HistoryStore store_to_clean = null;
							while (total_enum.hasMoreElements())
							{
								store_to_clean = (HistoryStore)total_enum.nextElement();
								store_to_clean.clearAll();	//clear every store completely
							}
						}
					IMLoader.showAlert("Please wait", "Cleaning history.", 
						null, AlertType.INFO ,5000, null);
				}
				store.addMessage(hashCode, direction, text);
			} catch (RecordStoreFullException e) {
				IMLoader.showAlertNow("Memory is full", "No memory to store message in history.",
				   null, AlertType.ERROR, 2000, IMLoader.getMainView());
				cleanOldest();
				return;
			} catch (RecordStoreException e) {
				return;
				}

		}
	}
/**
 * Sums only the stores already created in this table.
 */
private int countAllRecords()
	{
		int summ = 0; //Summarize is here
		Enumeration historystores = stores.elements(); //Enumerating stores
		while (historystores.hasMoreElements()) {
			HistoryStore store = (HistoryStore) historystores.nextElement();
			summ += store.countRecords( 0 );
		}
		return summ;
	}
	
	/**
	 * "Oldest" means the item store's enumeration order, not message age. Each contact taken loses
	 * its whole history.
	 */
	private void cleanOldest() //Delete contacts' history until at most half of the limit is left
	{
		Enumeration contacts = IMLoader.getItemStore().elements();
		Contact contact;
		while (contacts.hasMoreElements() && countAllRecords() > SettingsList.historySize / 2 ) {
			contact = (Contact)contacts.nextElement();
			deleteContactHistory(contact.getTransport(), contact.describe().hashCode(), true);
		}
	}
	
	/**
	 * Deletes from the end of the newest-first list, so the oldest go first. A hashCode of 0
	 * clears the whole store for that transport. Any failure returns false, and records already
	 * deleted stay deleted.
	 */
	public static boolean deleteContactHistory(char transport_key, int hashCode, boolean silent) {
		try {
		HistoryStore store;
			store = IMLoader.getHistory().getStore(new Character(transport_key));

			Vector messages = store.getMessages(hashCode);
			//OK we delete msgs one by one from the very last.
			while (!messages.isEmpty()) {
				HistoryRecord oldest = (HistoryRecord)messages.elementAt(messages.size() - 1);
				store.deleteRecord(oldest.getRecordId());
				messages.removeElementAt(messages.size() - 1);
			}
		} catch (Exception e) {return false;}
		return true;
		}
	}
