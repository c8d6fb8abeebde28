package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One record store per transport key. Every operation opens the store and closes it again before
 * returning.
 */
public final class HistoryStore {
	private RecordStore store = null;	//< Database handle 
	private String storeName = "IM_HISTORY_"; //< This is basic store name
	
	public HistoryStore (Character transportKey) {
		try {
			// The Character is appended as text, so key 'a' gives the store name "IM_HISTORY_a".
			storeName += transportKey;
			// Creates the store if needed, then closes it at once. Later opens find it existing.
			store = RecordStore.openRecordStore(storeName, true);
			store.closeRecordStore();
			} 
		catch (Exception e) {
			e.printStackTrace();
			}
	}
	/**
	 * Adds message to history
	 * @param contact_hash Hashcode of contact describe()
	 * @param direction Direction of a message
	 * @param text Message itself.
	 * @return record id on success, else -1 
	 */
	public final synchronized int addMessage(int contact_hash, byte direction, String text ) throws RecordStoreException {
		
		// Record layout: 4-byte contact hash, 1-byte direction, 8-byte millis, then writeUTF text
		// (2-byte length plus bytes). RecordIdFilter reads bytes 0..3 as the hash, so the hash
		// must stay first.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		try {
			openStore();			//Opening storage
			out.writeInt(contact_hash); 	//contact hash is stored first
			out.writeByte(direction); 	//then message direction...
			out.writeLong(System.currentTimeMillis()); // getTime...
			out.writeUTF( text ); 		//and message text.
			int id = store.addRecord(bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();	//Closing storage
			return id;			//Returning record ID
		}
		catch ( IOException e ) { 			//If error
			store.closeRecordStore();		//Closing storage
			return -1;				//and returning -1 
		}
		catch ( RecordStoreException e ) {	//If the store is full
			store.closeRecordStore();		//Closing storage
			throw e;				//and passing it on
		}
	}
	/**
	 * Deletes every record in this store, whatever contact it belongs to.
	 */
	public final void clearAll () throws RecordStoreException {
		openStore();
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		while (records.hasNextElement()) {
			int index = 0;
			try {
				index = records.nextRecordId();
			} catch (Exception ign) {	}
			store.deleteRecord(index);
		}
		records.destroy();
		store.closeRecordStore();
		return;
	}
	
	/**
	 * Gets all messages related to a specific contact.
	 * @param contact_hash Related contact hashcode
	 * @return Vector of history class
	 */
	public final synchronized Vector getMessages ( int contact_hash ) throws RecordStoreException {
		openStore();
		Vector messages = new Vector();
                RecordEnumeration records = store.enumerateRecords((contact_hash == 0 ? null : new RecordIdFilter( this, contact_hash )), null, false );
		
		while ( records.hasNextElement()) {
			int recordId = 0;
			byte[] data = null;
			
			try {
				recordId = records.nextRecordId();
			} catch ( Exception e ){}
			try {
				data = store.getRecord ( recordId );
			} catch ( Exception e ){}
			
			// A failed read still adds an entry, built with id 0 or null bytes.
			HistoryRecord message = new HistoryRecord(recordId, data);
			messages.addElement(message);
		} //This returns all messages sorted by date (downward)
		sortByTimeDesc(messages);
		records.destroy();
		store.closeRecordStore();
		return messages;
	}
	/**
	 * Sorts history record by date in time in descending order (downward)
	 */
	private static void sortByTimeDesc (Vector vec) {
		HistoryRecord current; //Stored here before switch. First, it is source for second, and then first gets current value.
		HistoryRecord candidate; 
		for (int i = 0; i < vec.size() - 1; i++) {
			for (int j = i; j < vec.size() - 1; j++) {
				current = (HistoryRecord)vec.elementAt(i);
				candidate = (HistoryRecord)vec.elementAt(j+1);
				if (current.getDate().getTime() < candidate.getDate().getTime()) {
					vec.setElementAt(candidate, i);
					vec.setElementAt(current, j+1);
				}
				
			}
		}
	}
	/**
	 * Simply returns num. of records in this store
	 * @param contact_hash not used, all records are counted
	 * @return int with num of records, 0 on error
	 */
	
	public final int countRecords (int contact_hash) {
		try {
			openStore();
			RecordEnumeration records = store.enumerateRecords( new RecordIdFilter( this, 0 ), null, true );
			int num = records.numRecords();
			records.destroy();
			store.closeRecordStore();
			return num;
		} catch ( RecordStoreException e ) {
			return 0;
		}
	}
	/**
	 * Deletes record in record store
	 * @param record_id Record's id to be deleted
	 */
	public final synchronized void deleteRecord (int record_id) throws RecordStoreException {
		openStore();
		store.deleteRecord(record_id);
		store.closeRecordStore();
	}
	
	//Opens storage
	private void openStore() throws RecordStoreException {
		// MIDP counts opens. Each open must be paired with closeRecordStore, or the store stays
		// open.
		store = RecordStore.openRecordStore (storeName, true);
	}
}
