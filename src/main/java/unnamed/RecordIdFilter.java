package unnamed;

import javax.microedition.rms.RecordFilter;

final class RecordIdFilter implements RecordFilter {
	private int contact_hash;
	
	public RecordIdFilter (HistoryStore store, int contact_hash) {
		this.contact_hash = contact_hash;
	}
	
	public final boolean matches ( byte[] rInfo ) {
		
		if (contact_hash == 0)	{
			return true;
		} else if ((rInfo[0] << 24) + ((rInfo[1] & 0xFF) << 16) + 
				((rInfo[2] & 0xFF) << 8) + (rInfo[3] & 0xFF) == contact_hash) {
			return true; //See byte array construction of a message in HistoryStore.addMessage()
		} else {
			return false;
		}
	}
}
