/*
 * Collects a product key and hands it to the session for registration, as a lazily created
 * singleton form. The constructor builds the text, the key field and the commands, and adds the
 * trial notice and the close and website commands only while the stored remember flag is false.
 * commandAction validates the key, then either updates an existing registration or registers anew,
 * while the close, website and exit commands go to login, the site opener or quitting. showError
 * is called from elsewhere to raise a numbered error alert and, once, to append website text.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ActivationForm extends Form implements CommandListener {

	private Command submitCommand;
	private Command backCommand;
	private Command websiteCommand, exitCommand;
	/**
	 * Holds up to 18 characters, although submission accepts exactly 15.
	 */
	private TextField keyField = new TextField(null, "", 18, TextField.ANY);

	private static ActivationForm instance = null;
	private boolean websiteShown = false;

	private ActivationForm() {
		super(Strings.get(Strings.activationTitle));
		this.append(Strings.get(Strings.activationIntro));
		this.append(Strings.get(Strings.keyHint));
		this.append(Strings.get(Strings.keyHelp));
		this.append(this.keyField);
		this.submitCommand = new Command(Strings.get(Strings.submitLabel), Command.OK, 20);
		this.backCommand = new Command(Strings.get(Strings.closeLabel), Command.BACK, 10);
		this.websiteCommand = new Command(Strings.get(Strings.websiteLabel), Command.ITEM, 25);
		this.exitCommand = new Command(Strings.get(Strings.exitLabel), Command.ITEM, 100);
		SettingsStore.getInstance();
		if (!SettingsStore.getRememberFlag()) {
			this.append(Strings.get(Strings.trialNotice));
		}
		this.addCommand(this.exitCommand);
		this.addCommand(this.submitCommand);
		SettingsStore.getInstance();
		if (!SettingsStore.getRememberFlag()) {
			this.addCommand(this.backCommand);
			this.addCommand(this.websiteCommand);
		}
		// The key can be preset through the application property KEY; when it is absent the field
		// stays empty.
		String key = ((MIDlet)IMLoader.getInstance()).getAppProperty("KEY");
		if (key != null) {
			this.keyField.setString(key);
		}
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			String key = this.keyField.getString();
			// Any length other than 15 gets the same invalid-key alert as a bad character.
			if (key.length() == 15) {
				// Only the first character is lowercased, so "Abc..." is submitted as "abc..."
				// with the rest unchanged.
				key = new StringBuffer().append(String.valueOf(Character.toLowerCase(key.charAt(0)))).append(key.substring(1)).toString();
				if (isAlphanumeric(key)) {
					String string = SettingsStore.getInstance().getUserName();
					// A non-empty stored user name means an account exists, so the key updates it;
					// a null or empty name registers from scratch.
					if (string != null && string.length() != 0) {
						IMLoader.getSession().updateRegistration(key);
					} else {
						IMLoader.getSession().register(key);
					}
				} else {
					IMLoader.showAlertNow(Strings.get(Strings.appName), Strings.get(Strings.invalidKeyMessage), null, AlertType.INFO, Alert.FOREVER, null);
				}
			} else {
				IMLoader.showAlertNow(Strings.get(Strings.appName), Strings.get(Strings.invalidKeyMessage), null, AlertType.INFO, Alert.FOREVER, null);
			}
		} else if (c.getCommandType() == Command.BACK) {
			SettingsStore.getInstance();
			// With the remember flag false this logs in with an empty key; otherwise close quits
			// the application.
			if (!SettingsStore.getRememberFlag()) {
				IMLoader.getSession().registerOrLogin("");
			} else {
				IMLoader.getInstance().quit(true);
			}
		} else if (c == this.websiteCommand) {
			// Any exception while opening the site is swallowed, leaving this form on screen.
			try {
				new SiteOpener();
				SiteOpener.openUrl("http://wap.vendor.example");
			}
			catch (Exception localException) {}
		} else if (c == this.exitCommand) {
			IMLoader.getInstance().quit(true);
		}
	}

	/**
	 * Lowercases before testing, so uppercase letters pass; any character outside 0-9 and a-z,
	 * such as '-' or a space, fails.
	 */
	private static boolean isAlphanumeric(String s) {
		s = s.toLowerCase();
		char[] chars = s.toCharArray();
		boolean isAlpha = true;
		for (int i = 0; i < chars.length; i++) {
			if ((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'a' || chars[i] > 'z')) {
				isAlpha = false;
				break;
			}
		}
		return isAlpha;
	}

	public static final void show() {
		IMLoader.show(getInstance());
	}

	public static final ActivationForm getInstance() {
		if (instance == null) {
			instance = new ActivationForm();
		}
		return instance;
	}

	public final void showError(byte errorCode, String message) {
		// The title joins the application name with " #" and the code, so code 3 ends in " #3";
		// dismissing the alert returns to this form.
		IMLoader.showAlert(new StringBuffer().append(Strings.get(Strings.appName)).append(" #").append(errorCode).toString(), message, null, AlertType.ERROR, Alert.FOREVER, getInstance());
		// websiteShown keeps repeated errors from appending the website text more than once.
		if (!this.websiteShown) {
			this.append("\n\n");
			this.append(new StringBuffer().append("Website: \n").append("www.vendor.example").append("\n").toString());
			this.websiteShown = true;
		}
	}
}
