package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class MessageDialogListener implements CommandListener {
	
	private Contact message = null;
	
  public MessageDialogListener(ProtocolHandler handler, Contact contact) {
    
	  message = contact;
  }


  public final void commandAction(Command cmd, Displayable pending) {
    if (cmd == ConfirmForm.okCommand) {
      
      ContactForm cForm = new ContactForm("[" + MessengerManager.getProtocolName(message.getTransport()) + "]"
				+ " - " + Strings.get(Strings.ADD_CONTACT), message.getTransport());
      cForm.setPrimaryValue(message.getId());
	  IMLoader.show(cForm);
	  return;
    }
    
    IMLoader.show(IMLoader.getMainView());
  }
}
