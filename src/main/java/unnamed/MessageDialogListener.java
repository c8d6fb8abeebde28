/*
 * Handles the answer to the add-sender prompt raised for a message from an unknown contact. OK
 * opens a contact form prefilled with that contact's id; any other command goes back to the main
 * view.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class MessageDialogListener implements CommandListener {
	
	private Contact contact = null;
	
  public MessageDialogListener(ProtocolHandler handler, Contact contact) {
    
	  this.contact = contact;
  }


  public final void commandAction(Command cmd, Displayable pending) {
    if (cmd == ConfirmForm.okCommand) {
      
      // The title joins the bracketed protocol name of the contact's transport with the localized
      // add-contact string, and the form is bound to that same transport.
      ContactForm cForm = new ContactForm("[" + MessengerManager.getProtocolName(contact.getTransport()) + "]"
				+ " - " + Strings.get(Strings.ADD_CONTACT), contact.getTransport());
      cForm.setPrimaryValue(contact.getId());
	  IMLoader.show(cForm);
	  return;
    }
    
    IMLoader.show(IMLoader.getMainView());
  }
}
