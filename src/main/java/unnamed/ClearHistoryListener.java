package unnamed;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

final class ClearHistoryListener implements CommandListener {
	private final HistoryForm form; //Storing form for later commands
	
	ClearHistoryListener(HistoryForm form) {
		this.form = form;
	}

	/**
	 * OK deletes the contact's records, but only after the sync manager accepts the request. Any
	 * other command shows the history again.
	 */
	public final void commandAction( Command c, Displayable d ) {
		if (c == ConfirmForm.okCommand) { //If we got OK
			IMLoader.getInstance();
			boolean request_added = IMLoader.getSyncManager().confirmClearHistory( form.getContact());
			if( request_added ) { //if confirmed, delete all contact's records
				try {
				int hashCode = form.getContact().describe().hashCode();
				Vector contact_messages = form.getHistory().getMessages(hashCode);
				if (contact_messages == null || contact_messages.size() == 0) return;
				
				// Deletes in list order by record id, shrinking the vector in step. A
				// RecordStoreException stops the loop and leaves the remaining records in place.
				while (contact_messages.size() > 0) { //deleting all of them
					HistoryRecord first_record = (HistoryRecord)contact_messages.elementAt(0);
					form.getHistory().deleteRecord(first_record.getRecordId());
					contact_messages.removeElementAt(0);
				}
				form.getSelf().deleteAll(); //every record is gone, so the form shows no history
				form.getSelf().append(Strings.get(Strings.NO_HISTORY));
				IMLoader.show( form.getSelf() );
				} catch (RecordStoreException e) {return;}
			} else { return; }
		} else { //If cancel pressed, show history again
			IMLoader.show( form.getSelf() );
		}
	}
}
