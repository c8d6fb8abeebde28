package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The compose box of a chat: a TextBox whose Send sends the text to the contact, shows it in the
 * chat and stores it in the history, then returns to the chat. Back returns without sending.
 */
final class Uploader extends Thread implements CommandListener {
    private final ChatCanvas canvas;
    private final Contact contact;
    private TextBox textBox;
    private Command sendCommand;
    private Command backCommand;

    Uploader(ChatCanvas canvas, Contact contact) {
        this.canvas = canvas;
        this.contact = contact;
    }

    public final void run() {
        // 157: "Compose"
        textBox = new TextBox(Strings.get(157), "", 1000, TextField.ANY);
        sendCommand = new Command(Strings.get(Strings.SEND), IMLoader.leftSoftKey, 1);
        backCommand = new Command(Strings.get(Strings.BACK), IMLoader.rightSoftKey, 2);
        textBox.addCommand(sendCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        IMLoader.show(textBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == sendCommand) {
            String text = textBox.getString();
            if (text.trim().length() == 0) {
                // 66: "Can't send an empty message"
                IMLoader.showAlertNow(Strings.get(Strings.ALERT_TITLE), Strings.get(66), null, AlertType.WARNING, 3000, textBox);
                return;
            }
            String twMsgId = contact.isTwitter() ? ControlHub.getInstance().getLastMessageId(contact) : null;
            IMLoader.getSession().sendMessage(contact, text, twMsgId, null);
            canvas.addMessage((byte) 2, text);
            HistoryManager.getInstance().storeMessage(contact, (byte) 2, text);
            IMLoader.show(canvas);
        } else if (command == backCommand) {
            IMLoader.show(canvas);
        }
    }
}
