/*
 * Record filter that keeps records whose first four bytes, read as a big-endian int, equal the
 * stored contact hash; a hash of 0 keeps every record.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

final class RecordIdFilter implements RecordFilter {
	private int contact_hash;
	
	public RecordIdFilter (HistoryStore store, int contact_hash) {
		this.contact_hash = contact_hash;
	}
	
	public final boolean matches ( byte[] record ) {
		
		if (contact_hash == 0)	{
			return true;
		} else if ((record[0] << 24) + ((record[1] & 0xFF) << 16) + 
				((record[2] & 0xFF) << 8) + (record[3] & 0xFF) == contact_hash) {
			return true; //See byte array construction of a message in HistoryStore.addMessage()
		} else {
			return false;
		}
	}
}
