/*
 * Builds an account settings screen for one messenger protocol, chosen by the char code given to
 * the constructor, and writes the edited values back through SettingsStore. The constructor picks
 * which items to show for that protocol and then fills them from the stored Hashtable.
 * commandAction reads the same items on save and stores a fresh Hashtable under the same account
 * code. The keys shared by loading and saving are login, password and connectOnStart, plus enc for
 * ICQ and AIM, and host, port and use_ssl for Jabber.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form implements CommandListener {

    private TextField loginField;

    private TextField passwordField;


    private ChoiceGroup portChoice;

    private ChoiceGroup sslChoice;

    private TextField hostField;

    private ChoiceGroup encodingChoice;

    private ChoiceGroup connectOnStartChoice;

    private Command saveCommand;

    private Command cancelCommand;

    private char accountType;

    /**
     * Login as loaded at construction; commandAction compares the edited login against it to
     * decide whether a connected account must be dropped.
     */
    private String savedLogin = "";

    private String savedPassword = "";

    public AccountForm(char accountType) {
        super(Strings.get(Strings.titleFormat, MessengerManager.getProtocolName(accountType)));

        this.accountType = accountType;

        saveCommand = new Command(Strings.get(Strings.saveLabel), IMLoader.leftSoftKey, 1);

        cancelCommand = new Command(Strings.get(Strings.cancelLabel), IMLoader.rightSoftKey, 2);

            // Accounts with the vkontakteCode or renrenCode get an "id :" label instead of the
            // localized login label; the field takes up to 128 characters.
            this.loginField = new TextField((this.accountType==MessengerManager.vkontakteCode.charValue()|| this.accountType==MessengerManager.renrenCode.charValue())?"id :":Strings.get(Strings.loginLabel),
             "", 128, TextField.EMAILADDR);  

        this.passwordField = new TextField(Strings.get(Strings.passwordLabel), "", 128,
                TextField.ANY | TextField.PASSWORD);
        this.encodingChoice = new ChoiceGroup(Strings.get(Strings.encodingLabel), ChoiceGroup.EXCLUSIVE);
        this.connectOnStartChoice = new ChoiceGroup(Strings.get(Strings.connectOnStartLabel), ChoiceGroup.MULTIPLE);
        this.connectOnStartChoice.append(Strings.get(Strings.connectOnStartText), null);

        this.hostField = new TextField(Strings.get(Strings.hostLabel), "", 128, TextField.URL);
        this.portChoice = new ChoiceGroup(Strings.get(Strings.portLabel), ChoiceGroup.EXCLUSIVE);
        this.sslChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        this.sslChoice.append("Use SSL", null);

        // Items are appended in display order: login, password, then the protocol-specific items,
        // with the connect-on-start box last.
        append(loginField);

    // The Facebook and Twitter codes get no password field on screen, but the field is still
    // filled on load and its contents are saved.
    if (this.accountType != MessengerManager.facebookCode.charValue() && this.accountType != MessengerManager.twitterCode.charValue()) {
            append(passwordField);
        }

        
            // The port items keep a fixed order, index 0 for 5222 and index 1 for 5223, which both
            // loading and saving rely on.
            if (accountType == MessengerManager.jabberCode.charValue()) {
                this.portChoice.append("5222", null);
                this.portChoice.append("5223", null);
                append(hostField);
                append(portChoice);
                append(sslChoice);
            }
           // The stored enc value is an index into this list, so 1 means Cp1251.
           if (this.accountType == MessengerManager.icqCode.charValue() || this.accountType == MessengerManager.aimCode.charValue()) {
            this.encodingChoice.append("Cp1252", null);
            this.encodingChoice.append("Cp1251", null);
            this.encodingChoice.append("Cp1250", null);
            this.encodingChoice.append("Latin-1", null);
            append(encodingChoice);
        }
      
          append(connectOnStartChoice);

        addCommand(cancelCommand);
        addCommand(saveCommand);
        setCommandListener(this);

        Hashtable ht = SettingsStore.getInstance().loadSettings(accountType);

        String temp = null;
        temp = (String) ht.get("login");
        savedLogin = ((temp != null) ? temp : "");
        this.loginField.setString(savedLogin);

        temp = (String) ht.get("password");
        savedPassword = ((temp != null) ? temp : "");
        this.passwordField.setString(savedPassword);

        // The value is the number of checked boxes, so "0" unchecks the box and any other value
        // checks it; a missing key leaves it checked.
        if (ht.containsKey("connectOnStart")) {
            this.connectOnStartChoice.setSelectedIndex(0, !((String) ht.get("connectOnStart")).equals("0"));
        } else {
            this.connectOnStartChoice.setSelectedIndex(0, true);
        }

          if (this.accountType == MessengerManager.icqCode.charValue() || this.accountType == MessengerManager.aimCode.charValue()) {
            // A missing or non-numeric enc makes parseInt throw, which leaves index 0 (Cp1252);
            // negative values are also turned into 0.
            int enc = 0;
            try {
                enc = Integer.parseInt((String) ht.get("enc"));
                if (enc < 0) {
                    enc = 0;
                }
            } catch (Exception e) {
            }
            this.encodingChoice.setSelectedIndex(enc, true);
        }

                  if (this.accountType == MessengerManager.jabberCode.charValue()) {
            temp = (String) ht.get("host");
    
            if (temp == null) {
                temp = "";
            }
          hostField.setString(temp);

           // 5223 is selected first and replaced by 5222 only when the stored port is missing,
           // empty or "5222"; the group is exclusive, so the second selection clears the first. A
           // stored "5223", or any other non-empty value, shows 5223.
           portChoice.setSelectedIndex(1, true);
           Object useSsl = ht.get("use_ssl");
          
            // Only the exact string "1" checks the SSL box.
            sslChoice.setSelectedIndex(0, "1".equals(useSsl));
           temp = (String) ht.get("port");
           if (temp == null || "".equals(temp) || "5222".equals(temp)) {
               portChoice.setSelectedIndex(0, true);
            } 

           }
            
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
           String newStr = loginField.getString();
           // This compares the untrimmed text with the login loaded at construction. If they
           // differ while that account is connected, the session is dropped and an info alert with
           // no timeout leads back to MainScreen; otherwise the screen simply goes back. In both
           // cases the settings are saved below.
           if (!newStr.equals(savedLogin) && IMLoader.getSession().isConnected(accountType)) {
               IMLoader.getSession().disconnectAccount(accountType);
               IMLoader.showAlertNow("", Strings.get(Strings.accountChangedMessage), null, AlertType.INFO, IMLoader.noTimeout, MainScreen.getInstance());
           } else {
              MainScreen.getInstance().back();
           }    
           Hashtable ht = new Hashtable();
            String loginStr = this.loginField.getString().trim();
            String passStr = this.passwordField.getString().trim();
           
           ht.put("login", loginStr);
            ht.put("password", passStr);
           
           // getSelectedFlags returns how many boxes are checked, so this stores "1" or "0", which
           // matches the check done on load.
           ht.put("connectOnStart", String.valueOf(this.connectOnStartChoice.getSelectedFlags(new boolean[1])));

          if (this.accountType == MessengerManager.icqCode.charValue() || this.accountType == MessengerManager.aimCode.charValue()) {
                int enc = this.encodingChoice.getSelectedIndex();
                if (enc < 0) {
                    enc = 0;
                }
                ht.put("enc", new StringBuffer().append("").append(enc).toString());
            }

         
        if (this.accountType == MessengerManager.jabberCode.charValue()) {
                String host = this.hostField.getString().trim();
                String port = "5222";
           // Index 1 gives 5223; any other result, including no selection, keeps 5222.
           if (this.portChoice.getSelectedIndex() == 1) {
                    port = "5223";
                }

              ht.put("host", host);
                ht.put("port", port);
                ht.put("login", loginStr);
               ht.put("use_ssl", String.valueOf(this.sslChoice.getSelectedFlags(new boolean[1])));
            }

           SettingsStore.getInstance().saveSettings(accountType, ht); 
        } else {
            // Any command other than save leaves the screen without storing anything.
            MainScreen.getInstance().back();
        }
    }


}
