/*
 * Shows one contact's stored message history as numbered text entries, or a placeholder when there
 * is none, and offers back and clear commands. The constructor loads the records once from the
 * transport's store. Clearing goes through a confirm form, whose listener later reads the contact,
 * store and form back through the package-level getters to delete the records and redraw the form.
 */
package unnamed;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

public final class HistoryForm extends Form implements CommandListener {
		
	private HistoryStore history = null; //Cache store
	private Vector messages = null; //Cached messages
	private HistoryForm self;
	private Command backCommand = new Command(Strings.get(Strings.BACK), IMLoader.rightSoftKey, 90); //Buttons
	private Command clearCommand = new Command(Strings.get(Strings.CLEAR), IMLoader.leftSoftKey, 90); //Buttons
	private Contact contact = null; //Caching contact for event propagation
	
	public HistoryForm( Contact contact )  {
		super( contact.getNick() ); //Creating new form
		this.contact = contact; //Storing contact
		addCommand( backCommand);
		addCommand( clearCommand);
		setCommandListener( this ); //Addingcommands and setting listener
		
		try { //Getting history storage pointer
			// There is one store per transport character; inside it, records are picked out by the
			// hash of the contact's describe() string.
			history = IMLoader.getHistory().getStore( new Character(contact.getTransport()));
			messages = history.getMessages(contact.describe().hashCode());
			StringBuffer tmp = new StringBuffer("");
			for (int i = 0; i < messages.size(); i++){ //Format history
				// The buffer is reused, so after the loop it holds only the last entry; it stays
				// empty only when there were no messages.
				tmp = tmp.delete(0, tmp.length());
				HistoryRecord current = (HistoryRecord)messages.elementAt(i);
				tmp.append(( i + 1) + ")" + " ");
				tmp.append(current.getTimeLabel());
				// Direction 2 is labelled as the user's own message; any other value gets the
				// contact's nick.
				tmp.append((current.getDirection() == 2  ? Strings.get(Strings.YOU) : contact.getNick()) + ":\n");
				tmp.append(current.getText() + "\n");
				this.append(tmp.toString());
				}
			if (tmp.toString().equals("")) {
				this.append(Strings.get(Strings.NO_HISTORY));
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		self = this; //This is needed to pass "this" to confirm form
	}
	 /**
	 * Handles back and clear commands
	 */
	public final void commandAction( Command c, Displayable d ) {
		if ( c == backCommand) {
			IMLoader.getInstance();
			IMLoader.show(IMLoader.getSyncManager().getContactView(contact));
		}else if ( c == clearCommand) { 
			// An empty history shows only the placeholder.
			if (this.size() == 0 || Strings.get(Strings.NO_HISTORY).equals(((StringItem) this.get(0)).getText())) {
				IMLoader.showAlertNow("", Strings.get(Strings.NO_HISTORY),null,AlertType.INFO
					 , 3000,null); //Showing alert
				return;
			}
			ConfirmForm cForm = new ConfirmForm(Strings.get(Strings.CLEAR_CONFIRM_TITLE), Strings.get(Strings.CLEAR_CONFIRM_TEXT));
			// The listener keeps this form so it can delete the records and redraw the form.
			cForm.setCommandListener( new ClearHistoryListener( this ) );

			IMLoader.show(cForm);
		}
	}

	final Contact getContact() {
		return contact;
	}

	final HistoryStore getHistory() {
		return history;
	}

	final HistoryForm getSelf() {
		return self;
	}
}
