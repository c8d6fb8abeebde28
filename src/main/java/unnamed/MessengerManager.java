/*
 * Keeps the table of protocol codes and display names and builds the text commands that go to the
 * gate server, each a verb followed by key(value) fields. Every command is enqueued on one
 * GateClient, or on a GateConnection when TCP mode is on, and both are given a ProtocolHandler
 * that points back at this instance. connectAccount, disconnect, disconnectAllAccounts and
 * setStatus share connectedAccounts, queuedAccounts and accountStatuses, and keep the navigator
 * and StatusManager in step. Registration (register, updateRegistration) or sendLogin sets the
 * request path to "/register" or "/login" before it enqueues. connectAccount does nothing until
 * the public ready flag is true. The static accessors at the end let the handler and dispatcher
 * read and replace private fields.
 */
package unnamed;

import core.IMLoader;
import core.TimelineGroup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Central controller for messenger connections, commands, and events.
 */
public final class MessengerManager {

    // ---- Static constants ----
    private static Character defaultCode = new Character('?');

    // Protocol identifier characters

    /** MSN identifier. */
    public static final Character msnCode = new Character('M');
    
    /** Icq identifier. */
    public static final Character icqCode = new Character('I');

    /** Aim identifier. */
    public static final Character aimCode = new Character('A');

    /** Jabber identifier. */
    public static final Character jabberCode = new Character('J');

    /** Yahoo identifier. */
    public static final Character yahooCode = new Character('Y');
    /**
     * Registered in protocolNames by the constructor, so connectAll, connectOnStart and
     * getConfiguredCount visit it.
     */
    public static final Character googleCode = new Character('G');

    /** Tlen identifier. */
    private static Character tlenCode = new Character('T');

    /**
     * Not put in protocolNames, so getProtocolName returns "?" for it and the connect-all loops
     * skip it; getProtocolIndex still ranks it 9.
     */
    public static final Character myspaceCode = new Character('P');
    /**
     * Also absent from protocolNames; getProtocolIndex ranks it 11.
     */
    public static final Character smsCode = new Character('Z');
    /**
     * One of the three codes for which supportsPsm returns false; buildLoginCommand adds a
     * sessionKey extOpts for it.
     */
    public static final Character facebookCode = new Character('F');
    /**
     * Also excluded by supportsPsm; buildLoginCommand sends OAuth tokens for it, and sendMessage
     * routes its text by "@" and "d " prefixes.
     */
    public static final Character twitterCode = new Character('W');
    public static final Character skypeCode = new Character('K');
    /**
     * In protocolNames, but getProtocolIndex has no branch for it and returns 99.
     */
    public static final Character yandexCode = new Character('X');
    /**
     * In protocolNames, excluded by supportsPsm, and ranked 99 by getProtocolIndex.
     */
    public static final Character vkontakteCode = new Character('V');

    /**
     * Not in protocolNames and not ranked, so getProtocolName gives "?" and getProtocolIndex gives
     * 99.
     */
    public static final Character renrenCode = new Character('D');

    // ---- Instance state ----

    /** Event listeners registered for protocol events. */
    private Vector listeners = new Vector();

    /**
     * Maps each Character code to its display name. It is static and is filled only by the
     * constructor, so lookups made before the first getInstance see an empty table. Hashtable key
     * order is unspecified, so loops over it connect accounts in no fixed order.
     */
    private static Hashtable protocolNames;

    /** Accounts that are currently connected. */
    public volatile Vector connectedAccounts = new Vector();
    /** Accounts whose connection has been started. */
    public volatile Vector queuedAccounts = new Vector();
    /** Current presence state for each protocol account. */
    private Hashtable accountStatuses = new Hashtable();
    /**
     * The transport every command is enqueued on. recreateConnection replaces it, and so does
     * setConnection, which does not stop the old one.
     */
    private GateClient connection = null;
    /**
     * Chooses between the first-login and lost-connection texts of the alert that sendLogin shows;
     * set through setReconnecting.
     */
    private boolean reconnecting = false;
    /**
     * connectAccount refuses to start any account while this is false; nothing in this class sets
     * it.
     */
    public boolean ready = false;
    /**
     * Held only for the handler through getSavedAccounts and setSavedAccounts.
     */
    private Object[] savedAccounts = null;
    /**
     * True after register gets a non-empty key or updateRegistration runs; it picks the full or
     * trial brand suffix and is what isAltConnection reports.
     */
    private boolean keyProvided = false;
    /** Value of the rdr flag sent with register and login commands. */
    private boolean renderer = false;
    /**
     * Holds "AskGateOpt", "UpdRg" or "Id", the verb of the last registration or login call; it is
     * read together with lastKey through the static getters.
     */
    private String lastOperation = null;
    private String lastKey = null;

    /**
     * Snapshot of SettingsList.tcpMode from the last recreateConnection, so changing the setting
     * matters only once the connection is recreated.
     */
    private boolean useNewConnection = false;
    public long lastActivity;
    /** True after a registration command has been sent. */
    private boolean registered = false;

    // ---- Configuration ----

    public boolean autoReconnect = true;

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static MessengerManager instance;

    static {
        if (System.getProperty("microedition.platform") != null) {
            System.getProperty("microedition.platform").startsWith("Nokia6600");
        }

        // The table starts empty here; the constructor fills it.
        protocolNames = new Hashtable();
    }

    /**
     * The first call also runs the constructor, which fills the name table and builds the
     * connection.
     */
    public static MessengerManager getInstance() {
        if(instance == null)
            instance = new MessengerManager();
        return instance;
    }



    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private MessengerManager() {

        IMLoader.isTrialMode();

        // Eleven codes are registered here. Because the table is static, put overwrites by key and
        // never adds duplicates.
        protocolNames.put(skypeCode, "Skype");
        protocolNames.put(aimCode, "AIM/iCHAT");
        protocolNames.put(yahooCode, "Yahoo!");
        protocolNames.put(msnCode, "MSN/Live Messenger");
        protocolNames.put(googleCode, "Google Talk");
        protocolNames.put(icqCode, "ICQ");
        protocolNames.put(jabberCode, "Jabber");
        protocolNames.put(facebookCode, "Facebook");
        protocolNames.put(twitterCode, "Twitter");
        protocolNames.put(yandexCode, "Yandex IM");
        protocolNames.put(vkontakteCode, "Vkontakte");

        // Done last so the ProtocolHandler receives a manager whose name table is already filled.
        recreateConnection();

    }

    /**
     * Stops and drops any current connection before building the new one, so two transports never
     * run together through this method.
     */
    public final void recreateConnection() {
        if (connection != null) {
            connection.stop();
            connection = null;
        }

        useNewConnection = SettingsList.tcpMode;

        // Both branches give the new transport its own ProtocolHandler bound to this manager.
        if (useNewConnection) {
            connection = new GateConnection(new ProtocolHandler(this));
        } else {
            connection = new GateClient(new ProtocolHandler(this));
        }
    }

    /**
     * No duplicate check is made: a listener added twice receives every event twice.
     */
    public final void addListener(EventAdapter listener) {
        listeners.addElement(listener);
    }

    // ---- Public query methods ----

    /**
     * Resolve display name for a protocol identifier.
     *
     * @param code protocol identifier character
     * @return protocol display name, or "?" for unknown codes
     */
    public static String getProtocolName(char code) {
        // Hashtable needs object keys; Character equality compares the char value, so a fresh
        // wrapper finds the stored entry.
        Character key = new Character(code);

        if(!protocolNames.containsKey(key))
            return "?";
        else
            return (String) protocolNames.get(key);
    }

    /**
     * Resolve protocol identifier for a display name.
     *
     * @param name protocol display name
     * @return protocol identifier, or '?' if not found
     */
    public static char getProtocolCode(String name) {
        // A null name would make name.equals fail below, so it returns the default '?' at once.
        if(name == null) {
            return defaultCode.charValue();
        }
        // Reverse lookup by a linear scan of values, e.g. "Jabber" returns 'J'. The match is
        // case-sensitive and must be the whole string.
        Enumeration e = protocolNames.keys();

        while(e.hasMoreElements()) {
            Object key = e.nextElement();

            if(name.equals(protocolNames.get(key))) {
                return ((Character) key).charValue();
            }
        }

        return defaultCode.charValue();
    }

    public final void sendModeCommand() {
        try {
            // The stored record is inverted: if record 21 is non-zero, the command carries
            // ignoreNonCLMsg(false).
            String ignoreNonContacts = "" + (!SettingsStore.isRecordNonZero(21));
            // Integer division turns milliseconds into whole seconds, e.g. 45000 gives pltime(45)
            // and anything under 1000 gives pltime(0).
            String pollSeconds = "" + (SettingsList.pollIntervalMs / 1000);

            String command =
                    "Mode " + "ignoreNonCLMsg(" + ignoreNonContacts + ") " +
                    "pltime(" + pollSeconds + ") " +
                    "msgAck(true)";

            // Any exception while building or enqueueing is dropped with no alert, unlike
            // sendCommand.
            connection.enqueue(command);
        } catch (Exception e) {
        }
    }

    /**
     * The same size goes into width and height, so the avatars asked for are square and in png
     * format.
     */
    public final void sendAvatarOptions() {
            String command =
                    "AvatarOpt " +
                    "width(" + TextUtil.getAvatarSize() + ") " +
                    "height(" + TextUtil.getAvatarSize() + ") " +
                    "format(" + "png" + ") " +
                    "enable(" + SettingsList.isAvatarsEnabled() + ")";

            connection.enqueue(command);
    }

    public final void sendTwitterRefresh() {
        SettingsStore ss = SettingsStore.getInstance();
        Hashtable settings;
        settings = ss.loadSettings(twitterCode.charValue());

        // The stored login goes in as it is, without Message.escape.
        String login = (String) settings.get("login");
        String command = "Tw " + "action(" + "refresh" + ") " + "lgn(" + login + ")";
        connection.enqueue(command);
    }

    public final void sendTwitterFavorite(boolean setFavorite,
        String messageId) {
        SettingsStore ss = SettingsStore.getInstance();
        Hashtable settings;
        settings = ss.loadSettings(twitterCode.charValue());

        String login = (String) settings.get("login");
        // The boolean picks the action verb, and the message id travels in extOpts as
        // twMsgId=<id>.
        String command =
            "Tw action(" + (setFavorite ? "setFavoriteMsg" : "unsetFavoriteMsg") +
                ") " + "lgn(" + login + ") " + "extOpts(" + "twMsgId" + "=" +
                messageId + ")";
        connection.enqueue(command);
    }

    public final void requestAvatar(char transport, String contact, String avatarUrl) {
        // Returns silently when the transport is not connected, so nothing is queued for an
        // offline account.
        if (!isConnected(transport))
            return;
        // The avatar URL is sent in the lgn field, and both values are escaped.
        connection.enqueue("AvatarReq tr("+
                     transport +
                     ") id(" +
                     Message.escape(contact) +
                     ") lgn(" +
                     Message.escape(avatarUrl) +
                     ")");
    }

    public final void register(String hover) {
        lastOperation = "AskGateOpt";
        lastKey = hover;
        // keyProvided is true only for a non-null, non-empty key, so null and "" both lead to the
        // trial brand suffix.
        if (hover != null) {
            if (hover.length() == 0)
                keyProvided = false;
            else
                keyProvided = true;
        } else {
            keyProvided = false;
        }

        String platform = System.getProperty("microedition.platform");

        // Falls back to "Unknown" so detectVibrator always gets a non-null name to escape.
        if (platform == null)
            platform = "Unknown";  
    
        String imei = TextUtil.getImei(); 

        // Escaped because the key sits inside parentheses in the command text.
        String lckey = "lckey(" + Message.escape(hover) + ") ";

        String clrs = "ver(1.6) " + "clrs(" + IMLoader.getDisplay().numColors() +") ";
        // Java string concatenation turns a missing system property into the text "null" inside
        // its field.
        String loc = "conf(" + System.getProperty("microedition.configuration")+ ") " +
                     "prf(" + System.getProperty("microedition.profiles") + ") " +
                     "plt(" + detectVibrator(platform) + ") " +
                     "loc(" + System.getProperty("microedition.locale") + ") " +
                     "enc(" + System.getProperty("microedition.encoding") + ") " +
                     "pltime(" + (SettingsList.pollIntervalMs / 1000) + ") " +
                     "rdr(" + renderer + ") ";


        // Without an IMEI the imei() field is left out, rather than sent empty.
        if (imei != null) 
            imei = "imei(" + imei + ") ";
        else
            imei= "";

        // Field order: key, brand, version and colour count, device details, then the optional
        // IMEI.
        String command = "AskGateOpt " + lckey + getBrandSuffix(keyProvided) + clrs + loc + imei;

        // The information alert is shown before sending, whether or not the enqueue succeeds.
        showRegistrationInfo();
        try {
            // The path must be set before the enqueue so that this command goes to the
            // registration endpoint and not to "/login".
            connection.setRequestPath("/register");
            connection.enqueue(command);
            // Only set when the enqueue did not throw; sendLogin then adds the registered prefix
            // to its alert.
            registered = true;
        } catch (Exception e) {
            showRegistrationError(e);
        }
    }

    /** Returns the escaped platform name, replaced by a vendor tag when vendor classes are present. */
    private static String detectVibrator(String platform) {
        // Class.forName throws if the class is absent. The second vendor class is tried only when
        // the first is missing.
        try {
            Class.forName("com.motorola.multimedia.Vibrator");
            platform = "Motorola_vib";
        } catch (Exception e) {
            try {
                Class.forName("com.motorola.lwt.ComponentScreen");
                platform = "Motorola_lwt";
            } catch (Exception ee) {
            }
        }
        // Checked after the vendor checks above, so if classes from both vendors load, "Samsung"
        // wins.
        try {
            Class.forName("com.samsung.util.Vibration");
            platform = "Samsung";
        } catch (Exception en) {
        }
        return Message.escape(platform);
    }

    public final void updateRegistration(String key) {
        // Unlike register, this always marks keyProvided true, so the full brand suffix is sent.
        lastOperation = "UpdRg";
        lastKey = key;
        keyProvided = true;
        String lckey = "lckey(" + Message.escape(key) + ") ";
        String inst = "inst(" + SettingsStore.getInstance().getUserName() + ") ";
        String rdr = "rdr(" + renderer + ")";

        // Sends the installation user name from SettingsStore with the new key, so the server can
        // tie the key to an existing installation.
        String command = "UpdRg " + lckey + inst + getBrandSuffix(keyProvided) + "ver(1.6) " + rdr;
        showRegistrationInfo();
        try {
            connection.setRequestPath("/register");
            connection.enqueue(command);
            registered = true;
        } catch (Exception e) {
            showRegistrationError(e);
        }
    }

    /**
     * Maps the flag to the full or trial brand field, each with a trailing space so it can be
     * placed between other fields.
     */
    public static String getBrandSuffix(boolean rgd) {
        if (rgd) {
            return "br(" + "MAINFULL" + ") ";
        } else
            return "br(" + "MAINFULL-TRIAL" + ") ";
    }

    private static void showRegistrationInfo() {
        // Shown for 3000 ms, after which display returns to the navigator.
        IMLoader.showAlertNow(
            IMLoader.getInstance().getProperty("MIDlet-Name"),
            Strings.getString(Strings.ACTIVATION_INFO), null,
                AlertType.INFO, 3000, IMLoader.getNavigator());

    }

    private static void showRegistrationError(Throwable t) {
        IMLoader.showAlertNow(
            "Registration error", t.getMessage(), null,
                AlertType.ERROR, -2, null);
    }

    public final String buildLoginCommand(char protocolCode,
        byte status) {
        SettingsStore ss = SettingsStore.getInstance();

        String login;
        String password;
        Hashtable settings;
        settings = ss.loadSettings(protocolCode);
        // The login is escaped for the command. The password stays raw because it is XORed and
        // hex-encoded further down.
        login = Message.escape((String)settings.get("login"));
        password = (String)settings.get("password");

        String enc = (String)settings.get("enc");
        
        String encoding = null;

        // The account's enc setting picks the charset, e.g. "2" gives Cp1250. Any other value,
        // including a missing one, gives Cp1252.
        if("1".equals(enc)) {
            encoding = "Cp1251";
        } else if("2".equals(enc)) {
            encoding = "Cp1250";
        } else if("3".equals(enc)) {
            encoding = "ISO8859_1";
        } else {
            encoding = "Cp1252";
        }

        String psm = null;

        // psm stays null for the three codes supportsPsm rejects, which leaves out the psm()
        // field.
        if(MessengerManager.supportsPsm(protocolCode))
            psm = ss.getPsm(protocolCode);

        String host = "";

        // Only Jabber sends server details. use_ssl must equal "1" to give ssl(true), and a
        // missing host or port becomes "null" in the field.
        if(protocolCode == MessengerManager.jabberCode.charValue()) {
            boolean use_ssl = "1".equals(settings.get("use_ssl"));
            host =
                    " hst(" + settings.get("host") + ")" +
                    " prt(" + settings.get("port") + ")" +
                    " ssl(" + use_ssl + ")";
        }

        String extOpts = null;
        String sessionKey;

        if(protocolCode == MessengerManager.facebookCode.charValue()) {
            sessionKey = (String) settings.get("sessionKey");
            // extOpts is added only when a non-empty session key is stored; it is URL-encoded so
            // it fits inside extOpts.
            if (sessionKey != null && sessionKey.length() > 0) {
                extOpts = " extOpts(" + "sessionKey=" +
                    TextUtil.urlEncode(sessionKey) + ")";
            }
        }

        if(protocolCode == MessengerManager.twitterCode.charValue())
        {
            String accessToken = (String) settings.get("accessToken");
            String accessTokenSecret = (String) settings.get(
                    "accessTokenSecret");

            // Both tokens must be non-empty; if either is missing, the login goes without extOpts.
            if(((accessToken != null) &&
                    (accessToken.length() > 0)) &&
                    ((accessTokenSecret != null) &&
                    (accessTokenSecret.length() > 0))) {
                extOpts = " extOpts(" + "accessToken" + "=" +
                TextUtil.urlEncode(accessToken) + "&" +
                "accessTokenSecret" + "=" +
                TextUtil.urlEncode(accessTokenSecret) + ")";
            }
        }

        if(protocolCode == MessengerManager.msnCode.charValue()) {
            // Fetches a security token on the calling thread. The token is Base64-encoded and then
            // URL-encoded; a null result means no extOpts.
            PassportTokenRequester requester = new PassportTokenRequester();
            String securityToken = requester.fetchSecurityTokens(login, password);

            if (securityToken != null) {
                byte[] encodedToken = Base64.encode(TextUtil.copyToBytes(securityToken));
                extOpts = " extOpts(" + "token" + "=" + TextUtil.urlEncode(new String(encodedToken)) + ")";

            }
        }

        if(protocolCode == MessengerManager.yahooCode.charValue()) {
            // A null token still logs in without extOpts, but any exception, including the one
            // fetchYahooToken throws on a server error code, makes this method return "".
            try {
                String token = fetchYahooToken(login);
                if (token != null) {
                    extOpts = " extOpts(" + token + ")";
                }
            } catch(Exception e) {
                return "";
            }
        }

        // Example for Jabber with status -1: "Login tr(J) enc(Cp1252) hst(h) prt(p) ssl(false)
        // lgn(user) pwd(<hex>)". The password is XORed with the connection's client id, so it
        // depends on the current session. A status of -1 leaves out st().
        String result = "Login " + "tr(" + protocolCode + ")" + " enc(" + encoding + ")" + host + " lgn("+ login + ")" +
             " pwd(" + Message.encodeHex(Message.xorCipher(password, connection.getClientId())) + ")" +
             ((status == -1) ? "" : " st(" + Contact.statusAbbrev(status) + ")") +
         ((psm != null) ? " psm(" + Message.escape(psm) + ")" : "")  +
         ((extOpts != null) ? extOpts : "");

        // The key hash is appended only when it is non-empty and the item store holds items for
        // this protocol and login. Otherwise a non-empty hash is cleared, so it is not offered
        // again later.
        String keyHash = SettingsStore.getInstance().getKeyHash(protocolCode);
        boolean hasCreds = IMLoader.getItemStore().hasStoredItems(protocolCode, login) ;

        if((keyHash != null) && (!keyHash.equals(""))
                && hasCreds
                )
            result +=
                " clehash(" + keyHash + ")";
        else if(keyHash != null && !keyHash.equals("")) {
            SettingsStore.getInstance().setKeyHash(protocolCode, "");
        }
        return result;
    }

    /**
     * Makes two HTTPS requests. The first trades login and password for a token; the second trades
     * the token for the crumb, Y, T and B values that make up the extOpts body.
     */
    private String fetchYahooToken(String login) throws Exception {
        SettingsStore ss = SettingsStore.getInstance();
        Hashtable settings;
        settings = ss.loadSettings(yahooCode.charValue());

        String password = (String)settings.get("password");

        String url =
            "https://login.yahoo.com/config/pwtoken_get?" +
                "src=ymsgrb" +
                "&login=" + TextUtil.urlEncode(login) +
                "&passwd=" + TextUtil.urlEncode(password) +
                "&v=2";

        byte[] response = null;

        try {
            // A failed request returns null, so the caller logs in without a token instead of
            // aborting.
            response = HttpUtil.fetchBytes(url);
        } catch(Exception e) {
            return null;
        }

        String responseText = new String(response);

        // When the token marker is missing, the whole body is read as a numeric error code; a body
        // that is not a number returns null.
        int tokenStart = responseText.indexOf("ymsgrb=");

        if(tokenStart < 0) {
            int errorCode = 0;
            try {
                errorCode = Integer.parseInt(responseText.trim());
            } catch(NumberFormatException e) {
                return null;
            }

            String errorText = null;
            boolean openBrowser = false;

            // Each known code picks a message string, and 1213, 1214 and 1218 also open the login
            // page in the browser. Unknown codes use the generic message.
            switch(errorCode) {
            case 1212:
                errorText = Strings.getString(Strings.ERROR_1212);
                break;

            case 1213:
                errorText = Strings.getString(Strings.ERROR_GENERIC);
                openBrowser = true;
                break;

            case 1214:
                errorText = Strings.getString(Strings.ERROR_1214);
                openBrowser = true;
                break;

            case 1218:
                errorText = Strings.getString(Strings.ERROR_1218);
                openBrowser = true;
                break;

            case 1235:
                errorText = Strings.getString(Strings.ERROR_1235);
                break;

            case 1236:
                errorText = Strings.getString(Strings.ERROR_1236);
                break;

            default:
                errorText = Strings.getString(Strings.ERROR_GENERIC);
                break;
            }

            String error = errorText + " Code(" + errorCode + ")";
            // Every registered listener gets the failure, keyed with the Yahoo code.
            for(int i = 0; i < this.listeners.size(); i++) {
                ((EventAdapter)this.listeners.elementAt(i)).onServiceFailure(yahooCode.charValue(), error);
            }

            if(openBrowser) {
                IMLoader.getInstance().platformRequest(
                    "https://login.yahoo.com/");
            }

            // Throwing here, not returning null, is what makes buildLoginCommand give up and
            // return an empty command.
            throw new Exception("Can't connect. Error" + errorCode);
        }

        // Moves past the marker so the token starts at its first character.
        tokenStart += "ymsgrb=".length();

        // The token ends at CRLF. A body with no CRLF after it makes indexOf return -1 and
        // substring throw, which ends up in buildLoginCommand's catch.
        int tokenEnd = responseText.indexOf("\r\n", tokenStart);
        String token = responseText.substring(tokenStart, tokenEnd);

        url =
            "https://login.yahoo.com/config/pwtoken_login?" +
                "&src=ymsgrb" +
                "&token=" + token +
                "&ext_err=1" +
                "&v=2";

        response = null;

        try {
            response = HttpUtil.fetchBytes(url);
        } catch(Exception e) {
            return null;
        }

        responseText = new String(response);

        // crumb, Y, T and B are each searched from the end of the previous value, so they must
        // come in that order; any one missing returns null.
        tokenStart = responseText.indexOf("crumb=");

        if(tokenStart < 0)
            return null;

        tokenStart += "crumb=".length();

        tokenEnd = responseText.indexOf("\r\n", tokenStart);

        token = responseText.substring(tokenStart, tokenEnd);

        String crumb = token;

        tokenStart = responseText.indexOf("Y=", tokenEnd);

        if(tokenStart < 0)
            return null;

        tokenStart += "Y=".length();

        tokenEnd = responseText.indexOf("\r\n", tokenStart);

        token = responseText.substring(tokenStart, tokenEnd);

        String y = token;

        tokenStart = responseText.indexOf("T=", tokenEnd);

        if(tokenStart < 0)
            return null;

        tokenStart += "T=".length();

        tokenEnd = responseText.indexOf("\r\n", tokenStart);

        token = responseText.substring(tokenStart, tokenEnd);

        String t = token;

        tokenStart = responseText.indexOf("B=", tokenEnd);

        if(tokenStart < 0)
            return null;

        tokenStart += "B=".length();

        // B also ends at CRLF, found inline rather than kept in tokenEnd.
        token = responseText.substring(tokenStart, responseText.indexOf("\r\n", tokenStart));

        String b = token;

        // Joined like a query string with each value URL-encoded; buildLoginCommand wraps it in
        // extOpts(...).
        String result =
            "crumb=" + TextUtil.urlEncode(crumb) + "&" +
                "Y=" + TextUtil.urlEncode(y) + "&" +
                "T=" + TextUtil.urlEncode(t) + "&" +
                "B=" + TextUtil.urlEncode(b);

        return result;
    }

    public final void clearConnected() {
        // Only empties the list; statuses, queuedAccounts and the navigator are left as they are.
        connectedAccounts.removeAllElements();
    }

    public final void connectAccount(char protocolCode, byte status)
    {

        // Before the gate session is ready, the user gets an alert and nothing is queued or
        // started.
        if(!ready)
        {
            IMLoader.showAlertNow(null, Strings.getString(Strings.NOT_CONNECTED), null,
                    AlertType.INFO, 2000, IMLoader.getNavigator());
            return;
        }

        // Only connected accounts are skipped. A second call while the first is still pending adds
        // the code to queuedAccounts again, and disconnect's removeElement removes just one copy.
        if (isConnected(protocolCode))
            return;

        queuedAccounts.addElement(new Character(protocolCode));
        // Starts the main view when it has no items yet, so the first account to connect has
        // somewhere to show contacts.
        if (IMLoader.getMainView().getItemCount() == 0)
            IMLoader.getMainView().ensureStarted();

        IMLoader.getNavigator().markConnecting(protocolCode);

        // The login work runs on a new thread, so this method returns before it runs.
        new Thread(new DeferredDispatch(this, protocolCode, status)).start();
    }

    public final void disconnectAccount(char protocolCode) {
        disconnect(protocolCode, true);
    }

    public final void disconnect(char protocolCode, boolean notifyServer) {
        // Records 6, the same value getStatus reports for an account with no recorded status, and
        // drops the code from both account lists.
        accountStatuses.put(new Character(protocolCode), new Byte((byte) 6));
        queuedAccounts.removeElement(new Character(protocolCode));
        connectedAccounts.removeElement(new Character(protocolCode));
        IMLoader.getNavigator().updateStatus(protocolCode,
                                (byte) 6);
        try {
            SettingsStore ss = SettingsStore.getInstance();
            Hashtable settings;
            settings = ss.loadSettings(protocolCode);

            String login = (String)settings.get("login");

            // StatusManager gets 2 for this protocol, next to the navigator update above.
            StatusManager.getInstance().setProtocolStatus(protocolCode,
                    2);
            
            // With notifyServer false, only local state changes and no ChS command is sent.
            if (notifyServer)
                connection.enqueue("ChS tr(" + protocolCode + ") " + "lgn(" + login + ") st(" +
                                   Contact.statusAbbrev((byte) 6) + ")");
        } catch(Exception e) {
            IMLoader.showAlertNow(
                "Disconnect error", e.getMessage(),
                null, AlertType.ERROR,
                -2, null);
        }

        // saveType runs before removeItemsByType, so it still sees this protocol's items.
        IMLoader.getItemStore().saveType(protocolCode);
        IMLoader.getItemStore().removeItemsByType(protocolCode);
    }

    public final void connectAll() {
        // Only the eleven registered codes are visited. Status -1 asks for a login without an st()
        // field.
        for(Enumeration e = protocolNames.keys(); e.hasMoreElements(); ) {
            if (IMLoader.getMainView().getItemCount() == 0)
                IMLoader.getMainView().ensureStarted();
            char protocolCode = ((Character)e.nextElement()).charValue();
            boolean hasCredentials = SettingsStore.getInstance().hasCredentials(protocolCode);
            if( hasCredentials && !isConnected(protocolCode))
                connectAccount(protocolCode, (byte) -1);
        }
    }

    public final void connectOnStart() {
        for(Enumeration e = protocolNames.keys(); e.hasMoreElements(); ) {
            char protocolCode = ((Character)e.nextElement()).charValue();

            SettingsStore ss = SettingsStore.getInstance();
            Hashtable settings;
            settings = ss.loadSettings(protocolCode);

            // A missing key or "0" skips the account; any other stored value enables
            // connect-on-start.
            if (settings.containsKey("connectOnStart") && !settings.get("connectOnStart").equals("0")) {
                if (IMLoader.getMainView().getItemCount() == 0)
                    IMLoader.getMainView().ensureStarted();
                boolean hasCredentials = SettingsStore.getInstance().hasCredentials(protocolCode);

                if (hasCredentials && !isConnected(protocolCode))
                    connectAccount(protocolCode, (byte) -1);
            }
      }
    }

    public final void disconnectAll() {
        disconnectAllAccounts(true);
    }

    /**
     * Collects one ChS line per connected account, separated by "\n", and sends them in a single
     * enqueue. With two accounts the payload has two lines.
     */
    public final void disconnectAllAccounts(boolean byConnection) {
        String offline = "";

        for(Enumeration e = connectedAccounts.elements();
            e.hasMoreElements(); ) {
            Character protocolCode = (Character) e.nextElement();
            SettingsStore ss = SettingsStore.getInstance();
            Hashtable settings;
            settings = ss.loadSettings(protocolCode.charValue());

            String login = (String)settings.get("login");

            offline = offline + "ChS tr(" + protocolCode.charValue() + ") " + "lgn(" + login + ") st(" +
                      Contact.statusAbbrev((byte) 6) + ")\n";
            accountStatuses.put(protocolCode,
                                new Byte((byte) 6));

            StatusManager.getInstance().setProtocolStatus(protocolCode.charValue(),
                    2);

            IMLoader.getNavigator().updateStatus(protocolCode.charValue(),
                                     (byte) 6);
        }
        try {
            // With byConnection false, or with no connected accounts, nothing is sent, but local
            // state is still reset.
            if(!"".equals(offline) && (byConnection))
                connection.enqueue(offline);

            // connectedAccounts is cleared after the enqueue. queuedAccounts is not touched.
            connectedAccounts.removeAllElements();

            if (IMLoader.getItemStore().size() > 0) {
                IMLoader.getItemStore().clear();
            }
        } catch(Exception e) {
            IMLoader.showAlertNow(
                "DisconnectAll error", e.getMessage(),
                null, AlertType.ERROR,
                -2, null);
        }
    }

    public final boolean isConnected(char protocolCode) {
        // Looks the code up by Character equality in the connected list only; queued accounts
        // count as not connected.
        return connectedAccounts.contains(new Character(protocolCode));
    }

    public final boolean hasConnected() {
        return !connectedAccounts.isEmpty();
    }
    public final int getConnectedCount() {
        return connectedAccounts.size();
    }

    /**
     * Counts the registered codes that have stored credentials, so the result runs from 0 to 11.
     */
    public static int getConfiguredCount() {
        int count = 0;
        for(Enumeration e = protocolNames.keys(); e.hasMoreElements(); ) {
            Character protocolCode = (Character)e.nextElement();
            boolean hasCredentials = SettingsStore.getInstance().hasCredentials(protocolCode.charValue());
            if( hasCredentials ) {
                count++;
            }
            }

        return count;
    }

    public static Hashtable getAccounts() {
        // Returns the live static table, so a caller that changes it changes every lookup in this
        // class.
        return protocolNames;
    }

    public final byte getStatus(char protocolCode) {
        Byte status = (Byte) accountStatuses.get(new Character(protocolCode));
        // An account never given a status reports 6, the value disconnect stores.
        if(status == null) {
            return 6;
        } else {
            return status.byteValue();
        }
    }

    public final void setStatus(char protocolCode,
                                      byte status, String statusMsg) {
        // Does nothing for an account that is not connected.
        if(!isConnected(protocolCode))
            return;

        SettingsStore ss = SettingsStore.getInstance();
        Hashtable settings;
        settings = ss.loadSettings(protocolCode);

        String login = (String)settings.get("login");

        // A null statusMsg leaves out psm(); a non-null one is escaped.
        String statusCmd = "ChS tr(" + protocolCode + ") " + "lgn(" + login +
             ") " + "st(" + Contact.statusAbbrev(status) + ")" +
             ((statusMsg != null) ? " psm(" + Message.escape(statusMsg) + ")" : "");
        try {
            // The local status is stored only after the enqueue returns, so a failed send keeps
            // the old status.
            connection.enqueue(statusCmd);
            accountStatuses.put(new Character(protocolCode),
                                new Byte(status));
        } catch(Exception e) {
            IMLoader.showAlertNow(
                "SetStatus error", e.getMessage(),
                null, AlertType.ERROR,
                -2, null);
        }
    }

    public final void sendMessageAck(String msgId) {
        // The message id goes in without escaping.
        String ack = "MsgAck msgId(" + msgId + ")";
        try {
             connection.enqueue(ack);
        } catch (Exception e) {
            IMLoader.showAlertNow("SendMessageAck error", e.getMessage(), null, AlertType.ERROR, -2, null);
        }
    }

    public final void sendMessage(Contact contact, String text, String sMsgId, String msgId) {
        if(contact == null) {
            return;
        }
        String clientId = msgId;
        // Without a caller id, the current time in milliseconds is used as both msgId and time.
        if (clientId == null) {
            clientId = "" + System.currentTimeMillis();
        }
        char transport = contact.getTransport();

        SettingsStore ss = SettingsStore.getInstance();
        Hashtable settings;
        settings = ss.loadSettings(transport);

        String mylogin = (String)settings.get("login");
        // A missing or empty login drops the lgn() field from the command.
        if (mylogin != null && !mylogin.equals("")) {
            mylogin = Message.escape(mylogin);
        } else {
            mylogin = "";
        }

        String contactId = Message.escape(contact.getId());

        // These messages are routed by their prefix. "@bob hi" goes to "@bob" (index > 1 needs at
        // least one character after '@'), "d bob hi" goes to "bob", and anything else, or a prefix
        // with no following space, goes to the user's own login.
        if (contact.isTwitter()) {
            if (text.startsWith("@")) {
                int index = text.indexOf(' ');
                if (index > 1) {
                    contactId = Message.escape(text.substring(0, index));
                } else {
                    contactId = mylogin;
                }
            } else {
                if (text.startsWith("d ")) {
                    String rest = text.substring(2, text.length());
                    int index = rest.indexOf(' ');
                    if (index > 0) {
                        contactId = Message.escape(rest.substring(0, index));
                    } else {
                        contactId = mylogin;
                    }
                } else {
                    contactId = mylogin;
                }
            }
        }

        String msgCmd = "Msg " + "tr(" + transport + ") " + ((!mylogin.equals("")) ? "lgn(" + mylogin + ") " : "") + "id(" + contactId + ") " + 
                "text(" + Message.escape(text) + ") " + "msgId(" + clientId + ") " + "time(" + clientId + ")";

        // The server message id travels in extOpts as twMsgId=<id>.
        if (contact.isTwitter())
            msgCmd += " extOpts(" + "twMsgId" + "=" + sMsgId + ")";

        try {
            connection.enqueue(msgCmd);
            // StatusManager gets 3 for this transport after a successful enqueue, as addContact
            // and removeContact also do.
            StatusManager.getInstance().setProtocolStatus(contact.getTransport(),
                    3);
        } catch(Exception e) {
            IMLoader.showAlertNow(
                "SendMessage error", e.getMessage(),
                null, AlertType.ERROR,
                -2, null);
        }
    }

    public final void poll() {
        // Goes through sendCommand, so a failure shows the same error alert as any other command.
        sendCommand("");
    }

    public final void sendCommand(String command) {
        try {
            connection.enqueue(command);
        } catch(Exception e) {
            IMLoader.showAlertNow(
                "Program error", e.getMessage(),
                null, AlertType.ERROR,
                -2, null);
        }
    }

    public final void flushCommands() {
        // Only wakes the connection; the commands themselves were queued earlier by enqueue.
        connection.wakeUp();
    }


    public final void sendLogin() {
        // reconnecting picks the alert title and text: the app name and "not connected" on a first
        // login, an invalid-session title and "connection lost" after a drop.
        String ntitle = !reconnecting ? IMLoader.getInstance().getProperty("MIDlet-Name") : Strings.getString(Strings.INVALID_SESSION);
        String regtitle = "";
        if (registered)
            regtitle = Strings.getString(Strings.REGISTERED_PREFIX);

        String msg = !reconnecting ? Strings.getString(Strings.NOT_CONNECTED) : Strings.getString(Strings.CONNECTION_LOST);

        // Shown for 20000 ms, with the navigator as the screen that follows.
        IMLoader.showAlertNow(ntitle, regtitle + msg, null,
                              AlertType.INFO, 20000, IMLoader.getNavigator());

        String user;
        String operation = "Id";
        lastOperation = operation;

        user = SettingsStore.getInstance().getUserName();

        // Without an installation user name, the activation form is shown and registerOrLogin("")
        // runs, which calls register with an empty key and so sends the trial brand.
        if (user == null) {
            ActivationForm.show();
            IMLoader.showAlertNow("Error",
                                  "Your installation ID is incorrect. Re-registering...",
                                  null,
                                  AlertType.INFO,
                                  IMLoader.noTimeout,
                                  null);
            registerOrLogin("");
            return;
        }

        // Set before any command is sent, so the Id command goes to the login endpoint.
        connection.setRequestPath("/login");

        String imei = TextUtil.getImei();

        // operation is always "Id" here, so this branch always runs.
        if (operation.equals("Id")) {
            user = operation + " inst(" + user + ")";

            if (imei != null)
                imei = " imei(" + imei + ")";
            else
                imei = "";
           // The IMEI field is left out when the device gives none, as in register.
           user +=  imei + " rdr(" + renderer + ")";

            user += " cversion(" + Message.escape(TextUtil.getAppVersion()) + ")" + " prtcl(" + "320" + ") ";

            getInstance();
            SettingsStore ss = SettingsStore.getInstance();

            // The brand comes from the stored remember flag, not from keyProvided.
            sendCommand(user +
                    getBrandSuffix(ss.getRememberFlag()));
        }
    }

    public final GateClient getConnection() {
        return connection;
    }

    public final void registerOrLogin(String lckey) {
        String user = SettingsStore.getInstance().getUserName();

        // A null or empty user name means no installation is registered yet, so the lckey is used
        // to register; otherwise the stored installation logs in.
        if (user == null || user.length() == 0)
            register(lckey);
        else
            sendLogin();
    }

    public final void addContact(char transport, String id, String nick) {
        try {
            SettingsStore ss = SettingsStore.getInstance();
            Hashtable settings;
            settings = ss.loadSettings(transport);

            // The account's own login is sent as stored, while id and nick are escaped.
            String mylogin = (String) settings.get("login");

            sendCommand("Add " + "tr(" + transport + ") " + "id(" +
                        Message.escape(id) + ") " +
                        "nick(" + Message.escape(nick) + ") " +
                        "lgn(" + mylogin + ")");

            StatusManager.getInstance().setProtocolStatus(transport,
                    3);
        } catch(Exception e) {
            IMLoader.showAlertNow(
                "Connecting error", e.getMessage(),
                null, AlertType.ERROR,
                -2, null);
        }
    }

    public final void removeContact(Contact contact) {
        try {
            SettingsStore ss = SettingsStore.getInstance();
            Hashtable settings;
            settings = ss.loadSettings(contact.getTransport());

            String mylogin = (String) settings.get("login");

            // Both transport and id come from the Contact, so the contact's transport decides
            // which account's login goes in lgn().
            sendCommand("Rem " + "tr(" + contact.getTransport() + ") " +
                        "id(" + Message.escape(contact.getId()) + ") " + "lgn(" + mylogin + ")");

            StatusManager.getInstance().setProtocolStatus(contact.getTransport(),
                    3);
        } catch(Exception e) {
            IMLoader.showAlertNow(
                "Connecting error", e.getMessage(),
                null, AlertType.ERROR,
                -2, null);
        }
    }

    public final void sendAuthResponse(String contact, char transport, boolean auth, String mylogin) {
        try {
            // sendCommand catches its own exceptions, so the command is built and enqueued there.
            sendCommand("ARes " + "tr(" + transport + ") " + "id(" + Message.escape(contact) +
                        ") " + "auth(" + auth + ") " + "lgn(" + mylogin + ")");
        } catch(Exception e) {
        }
    }

    public final String getGateAddress() {
        return connection.getGateUrl();
    }

    public final String getSessionId() {
        return connection.getClientId();
    }

    public final void addOrUpdateContact(char transport, String id, String nick, String group) {
        // Contacts are found by a key made from transport and id, so the same id on another
        // transport is a separate contact.
        Contact contact = IMLoader.getItemStore().getContact(Contact.makeKey(transport, id));

        // An existing contact only gets its group and nick updated, and no listener events fire.
        if (contact != null) {
            contact.setGroup(group);
            contact.setNick(nick);
            return;
        }

        contact = new Contact(transport, id);
        // New contacts for this transport are wrapped in a TimelineGroup before being stored.
        if (contact.isTwitter()) {
            contact = new TimelineGroup(contact, null, contact.getId(), false, null);
        }

        contact.setNick(nick);

        // group must not be null. An empty group is stored under the default group name.
        if (group.equals("")) {
            group = Strings.getString(Strings.DEFAULT_GROUP);
        }
        IMLoader.getItemStore().setItemGroup(contact, group);

        // The folder event fires only when groups are enabled and the store does not yet report
        // that folder.
        if (SettingsList.groupsEnabled) {
            if (!IMLoader.getItemStore().containsFolder(group)) {
                for (int i = 0; i < listeners.size(); i++) {
                    ((EventAdapter) listeners.elementAt(i)).onFolderAdded(new TextNotice(group));
                }
            }
        }

        // Every listener is told about each new contact after it has been placed in its group.
        for(int i = 0; i < listeners.size(); i++)
            ((EventAdapter) listeners.elementAt(i)).onContactAdded(contact);
    }

    /**
     * Gives a fixed rank for ordering protocols, e.g. skypeCode gives 0 and jabberCode 7. Codes
     * without a branch, such as yandexCode or renrenCode, get 99 and sort last.
     */
    public static int getProtocolIndex(Character key) {
        if(key.equals(MessengerManager.skypeCode))
            return 0;
        if(key.equals(MessengerManager.aimCode))
            return 1;
        if(key.equals(MessengerManager.msnCode))
            return 2;
        if(key.equals(MessengerManager.twitterCode))
            return 3;
        if(key.equals(MessengerManager.facebookCode))
            return 4;
        if(key.equals(MessengerManager.yahooCode))
            return 5;
        if(key.equals(MessengerManager.googleCode))
            return 6;
        if(key.equals(MessengerManager.jabberCode))
            return 7;
        if(key.equals(MessengerManager.icqCode))
            return 8;
        if(key.equals(MessengerManager.myspaceCode))
            return 9;

        if(key.equals(MessengerManager.tlenCode))
            return 10;
        if(key.equals(MessengerManager.smsCode))
            return 11;
        return 99;
    }

    public static boolean supportsPsm(char protocolCode) {
        Character code = new Character(protocolCode);

        // Only the facebook, twitter and vkontakte codes return false; every other char, including
        // unknown ones, returns true.
        if(!code.equals(MessengerManager.facebookCode) && !code.equals(
                MessengerManager.twitterCode) && !code.equals(vkontakteCode)) {
            return true;
        } else {
            return false;
        }
    }

    // ---- Accessors for the protocol handler and dispatcher ----

    static GateClient getConnectionOf(MessengerManager manager) {
        // Lets the handler reach the private connection without a public getter call on the
        // instance.
        return manager.connection;
    }

    static boolean isAltConnection(MessengerManager manager) {
        return manager.keyProvided;
    }

    static boolean setReconnecting(MessengerManager manager, boolean value) {
        // Returns the value it stored so callers can set the flag inside an expression.
        manager.reconnecting = value;
        return value;
    }

    static boolean isReconnecting(MessengerManager manager) {
        return manager.reconnecting;
    }

    static Object[] getSavedAccounts(MessengerManager manager) {
        return manager.savedAccounts;
    }

    static Object[] setSavedAccounts(MessengerManager manager, Object[] accounts) {
        // Stores the reference as given and returns it.
        manager.savedAccounts = accounts;
        return accounts;
    }

    /** Accepts a flag value and always reports false. */
    static boolean returnFalse(MessengerManager manager, boolean value) {
        return false;
    }

    static void sendOAuthFeature(MessengerManager manager) {
        // Turns on the oauth feature for the W transport; it is enqueued like any other command.
        manager.connection.enqueue("Feature name(oauth) tr(W) on(true)");
    }

    static Vector getListeners(MessengerManager manager) {
        // Returns the live listener Vector, so changes through it affect every later notification.
        return manager.listeners;
    }

    static Hashtable getProtocolTable() {
        return protocolNames;
    }

    static Hashtable getStatuses(MessengerManager manager) {
        // The live status table; writes through it change what getStatus reports.
        return manager.accountStatuses;
    }

    static GateClient setConnection(MessengerManager manager, GateClient connection) {
        // Replaces the connection without stopping the old one, unlike recreateConnection.
        manager.connection = connection;
        return connection;
    }

    static boolean setRedirected(MessengerManager manager, boolean value) {
        // This flag feeds the rdr() field of register, updateRegistration and sendLogin.
        manager.renderer = value;
        return value;
    }

    static String getLastOperation(MessengerManager manager) {
        // Returns the verb of the last registration or login call, or null if none has run.
        return manager.lastOperation;
    }

    static String getLastKey(MessengerManager manager) {
        return manager.lastKey;
    }

    /** Sets status 1 on every listed protocol that is not connected. */
    static void checkProtocolStatuses(MessengerManager manager) {
        // Seven codes are checked here; the twitter, facebook, skype, yandex, vkontakte and sms
        // codes are never touched.
        if (!manager.isConnected(icqCode.charValue())) {
            StatusManager.getInstance().setProtocolStatus(icqCode.charValue(), 1);
        }
        if (!manager.isConnected(yahooCode.charValue())) {
            StatusManager.getInstance().setProtocolStatus(yahooCode.charValue(), 1);
        }
        if (!manager.isConnected(googleCode.charValue())) {
            StatusManager.getInstance().setProtocolStatus(googleCode.charValue(), 1);
        }
        if (!manager.isConnected(myspaceCode.charValue())) {
            StatusManager.getInstance().setProtocolStatus(myspaceCode.charValue(), 1);
        }
        if (!manager.isConnected(aimCode.charValue())) {
            StatusManager.getInstance().setProtocolStatus(aimCode.charValue(), 1);
        }
        if (!manager.isConnected(msnCode.charValue())) {
            StatusManager.getInstance().setProtocolStatus(msnCode.charValue(), 1);
        }
        if (!manager.isConnected(jabberCode.charValue())) {
            StatusManager.getInstance().setProtocolStatus(jabberCode.charValue(), 1);
        }
    }

}
