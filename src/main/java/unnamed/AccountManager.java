/*
 * Keeps one shared manager for the messaging accounts of several services, each identified by a
 * single character, and turns account actions into text commands sent over a single server
 * connection. Registration (registerAskGate, updateRegistration) posts to the /register path and
 * login() to /login, with registerOrLogin choosing between them by whether an install id is
 * stored. connect records a service in connectingKeys and starts a ConnectTask thread, and
 * buildLoginCommand assembles each service's login line, fetching a token first for some services.
 * The key vectors, the status table, the listener list and the connection are also reached by
 * helper classes through the static package-level accessors at the end.
 */
package unnamed;

import core.ContactList;
import core.IMLoader;
import core.TwitterMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDlet;

public final class AccountManager {
	/**
	 * Returned by getServiceKey when no service name matches; getServiceName uses the string "?"
	 * for the same case.
	 */
	private static Character UNKNOWN = new Character('?');
	
	/**
	 * The char value of each code is what appears inside tr(...) in every command, and the
	 * Character objects are the keys of SERVICE_NAMES and statuses. MYSPACE, SMS and RENREN get no
	 * entry in SERVICE_NAMES, so connectAll, connectOnStart and enabledCount never visit them.
	 */
	public static final Character MSN = new Character('M');
	public static final Character ICQ = new Character('I');
	public static final Character AIM = new Character('A');
	public static final Character JABBER = new Character('J');
	public static final Character YAHOO = new Character('Y');
	public static final Character GOOGLE = new Character('G');
	/**
	 * Only getServiceIndex refers to this code, mapping it to index 10.
	 */
	private static Character RESERVED = new Character('T');
	public static final Character MYSPACE = new Character('P');
	public static final Character SMS = new Character('Z');
	public static final Character FACEBOOK = new Character('F');
	public static final Character TWITTER = new Character('W');
	public static final Character SKYPE = new Character('K');
	public static final Character YANDEX = new Character('X');
	public static final Character VKONTAKTE = new Character('V');
	public static final Character RENREN = new Character('D');

	/**
	 * Computed once at class load; the null check keeps startsWith from running on a missing
	 * platform property.
	 */
	public static final boolean IS_NOKIA_6600 = System
			.getProperty("microedition.platform") != null
			&& System.getProperty("microedition.platform").startsWith(
					"Nokia6600");

	/**
	 * Receives onError from the Yahoo token step and onNotice/onMessage from addOrUpdateContact,
	 * in the order added; helpers reach it through listenersOf.
	 */
	private Vector listeners = new Vector();

	/**
	 * Static, but filled by the constructor, so lookups made before the first getInstance call see
	 * an empty table.
	 */
	private static Hashtable SERVICE_NAMES = new Hashtable();

	/**
	 * connect adds only to connectingKeys; disconnect removes a service from both, while
	 * clearConnected and disconnectAll empty only connectedKeys.
	 */
	public volatile Vector connectedKeys = new Vector();
	public volatile Vector connectingKeys = new Vector();

	/**
	 * Last status byte per service, written by setStatus after a successful send and by the
	 * disconnect paths (value 6); getStatus reads it.
	 */
	private Hashtable statuses = new Hashtable();

	/**
	 * Replaced by resetConnection, which closes the old one first, or by setConnection, which does
	 * not.
	 */
	private ServerConnection connection = null;
	/**
	 * When true, login() shows the reconnect title and text instead of the first-connect ones.
	 */
	private boolean loginReset = false;
	public boolean registrationRequired = false;
	private Object[] savedState = null;
	/**
	 * Set by registerAskGate only for a non-empty key and always by updateRegistration; read
	 * through registrationKeyGiven.
	 */
	private boolean hasRegistrationKey = false;
	/**
	 * Sent as rdr(true|false) in registration and login commands; only setRdrEnabled changes it.
	 */
	private boolean rdrEnabled = false;
	/**
	 * Records which request went out last: "AskGateOpt", "UpdRg" or "Id"; requestKey holds the key
	 * sent with the registration requests.
	 */
	private String requestType = null;
	private String requestKey = null;
	private boolean secureMode = false;
	public long lastActivity;
	/**
	 * Set only after a registration send returns normally; makes login() put the REGISTERED text
	 * in front of the connecting text.
	 */
	private boolean registerSent = false;
	public boolean ready = true;

	private static AccountManager instance;

	/**
	 * Lazily creates the single manager; since the constructor fills SERVICE_NAMES, static lookups
	 * such as getServiceName depend on this having run once.
	 */
	public static AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return (instance);
	}

	/**
	 * IMLoader is initialized before anything else, then the name table is filled and the
	 * connection object is created.
	 */
	private AccountManager() {
		
		IMLoader.initialize();

		SERVICE_NAMES.put(SKYPE, "Skype");
		SERVICE_NAMES.put(AIM, "AIM/iCHAT");
		SERVICE_NAMES.put(YAHOO, "Yahoo!");
		SERVICE_NAMES.put(MSN, "MSN/Live Messenger");
		SERVICE_NAMES.put(GOOGLE, "Google Talk");
		SERVICE_NAMES.put(ICQ, "ICQ");
		SERVICE_NAMES.put(JABBER, "Jabber");
		SERVICE_NAMES.put(FACEBOOK, "Facebook");
		SERVICE_NAMES.put(TWITTER, "Twitter");
		SERVICE_NAMES.put(YANDEX, "Yandex IM");
		SERVICE_NAMES.put(VKONTAKTE, "Vkontakte");

		resetConnection();
	}

	/**
	 * Config.useSecureConnection is read on every call, so a changed setting takes effect at the
	 * next reset; either connection type gets a fresh ConnectionListener bound to this manager.
	 */
	public final void resetConnection() {
		if (this.connection != null) {
			this.connection.close();
			this.connection = null;
		}

		this.secureMode = Config.useSecureConnection;

		if (this.secureMode) {
			this.connection = new SecureServerConnection(new ConnectionListener(
					this));
		} else {
			this.connection = new ServerConnection(new ConnectionListener(this));
		}
	}
	
	public final void addListener(AccountEventListener listener) {
		this.listeners.addElement(listener);
	}

    /**
     * Maps a code to its short protocol string by sequential comparison; null or any unlisted code
     * (RESERVED included) gives "", since equals(null) is false.
     */
    public static String getProtocolId(Character protocol)
    {
        if ( MSN.equals(protocol) )
            return "msn";
        if ( ICQ.equals(protocol) )
            return "icq";
        if ( AIM.equals(protocol) )
            return "aol";
        if ( YAHOO.equals(protocol) )
            return "yah";
        if ( MYSPACE.equals(protocol) )
            return "mys";
        if ( GOOGLE.equals(protocol) )
            return "ggl";
        if ( JABBER.equals(protocol) )
            return "jbr";
        if ( SMS.equals(protocol) )
            return "sms";
        if ( TWITTER.equals(protocol) )
            return "twitter";
        if ( FACEBOOK.equals(protocol) )
            return "facebook";
        if ( SKYPE.equals(protocol) )
            return "skype";
        if ( YANDEX.equals(protocol) )
            return "yandex";
        if ( VKONTAKTE.equals(protocol) )
            return "vk";
        if ( RENREN.equals(protocol) )
            return "renren";
        
        return "";
    }
    
    /**
     * Codes missing from SERVICE_NAMES, such as MYSPACE, SMS or RENREN, give "?".
     */
    public static String getServiceName(char protocolId) 
    {
        Character key = new Character(protocolId);
            
        if ( !SERVICE_NAMES.containsKey(key) )
            return "?";
        
        return (String) SERVICE_NAMES.get(key);
    }

    /**
     * Reverse lookup by linear scan of the name table; for example "ICQ" yields 'I', while a name
     * not stored exactly, such as "Google", yields '?'.
     */
    public static char getServiceKey(String serviceName) 
    {
        if ( serviceName == null )
            return UNKNOWN.charValue();
        
        for (Enumeration keys = SERVICE_NAMES.keys(); keys.hasMoreElements();) 
        {
            final Object key = keys.nextElement();
            String value = (String) SERVICE_NAMES.get(key);
            
            if ( serviceName.equals(value) ) 
            {
                return ((Character) key).charValue();
            }
        }
            
        return UNKNOWN.charValue();
    }

	/**
	 * ignoreNonCLMsg carries the inverse of acceptNonContactMessages and pltime is in whole
	 * seconds, e.g. platformTime 90500 gives pltime(90); sendCommand already handles send
	 * failures, so the outer catch sees only errors from building the string.
	 */
	public final void setIgnoreNonClMessages() {
		try {
			String str = "Mode ignoreNonCLMsg(" + String.valueOf(!Config.acceptNonContactMessages)
					+ ") pltime(" + String.valueOf(Config.platformTime / 1000) + ") msgAck(true)";
			sendCommand(str);
		} catch (Exception ex) {
		}
	}

	/**
	 * The same avatar size is sent as both width and height; a send failure is not caught here and
	 * reaches the caller.
	 */
	public final void sendAvatarOptions() {
		String str = "AvatarOpt width(" + CodecUtil.getAvatarSize() + ")" + " height("
				+ CodecUtil.getAvatarSize() + ") " + "format(" + "png" + ") "
				+ "enable(" + Config.avatarsEnabled() + ")";
		
		this.connection.send(str);
	}
	
	/**
	 * Uses the login stored for the TWITTER account; the send is not wrapped in a try, so failures
	 * propagate.
	 */
	public final void refreshTwitter() {
		AccountStore.getInstance();
		String login = (String) AccountStore.getAccount(TWITTER.charValue()).get("login");

		String out = "Tw action(refresh)" + " lgn(" + login + ")";

		this.connection.send(out);
	}
	
	/**
	 * on chooses between the set and unset actions; twMsgId is inserted as given.
	 */
	public final void setTwitterFavorite(boolean on, String twMsgId) {
		AccountStore.getInstance();
		String login = (String) AccountStore.getAccount(TWITTER.charValue()).get("login");

		String out = "Tw action(" + (on ? "setFavoriteMsg" : "unsetFavoriteMsg") + ")" + " lgn(" + login + ")" + " extOpts(twMsgId=" + twMsgId + ")";

		this.connection.send(out);
	}

	/**
	 * Both the contact id and the account login are escaped before being placed in the command.
	 */
	public final void requestAvatar(char protocolId, String id, String login) {
		id = TextEncoder.escape(id);
		login = TextEncoder.escape(login);

		String str = "AvatarReq tr(" + protocolId + ") " + "id(" + id + ") "
				+ "lgn(" + login + ")";
		this.connection.send(str);
	}

	/**
	 * A null or empty key leaves hasRegistrationKey false, which is then passed to getBrandTag.
	 */
	public final void registerAskGate(String key) {
		this.requestType = "AskGateOpt";
		this.requestKey = key;
		if (key != null) {
			this.hasRegistrationKey = (key.length() != 0);
		} else {
			this.hasRegistrationKey = false;
		}

		// Falls back to "Unknown" so detectPlatform and the plt field never see null.
		String deviceName = System.getProperty("microedition.platform");
		if (deviceName == null) {
			deviceName = "Unknown";
		}

		String imei = CodecUtil.getImei();
		// The imei(...) field is appended only when CodecUtil.getImei returns a value; the other
		// fields come from system properties, the display's color count and Config.platformTime in
		// seconds.
		String str = "" + "AskGateOpt lckey(" + TextEncoder.escape(key) + ") "
				+ getBrandTag(this.hasRegistrationKey) + "ver(1.6) " + "clrs("
				+ IMLoader.getDisplay().numColors() + ") " + "conf("
				+ System.getProperty("microedition.configuration") + ") "
				+ "prf(" + System.getProperty("microedition.profiles") + ") "
				+ "plt(" + detectPlatform(deviceName) + ") " + "loc("
				+ System.getProperty("microedition.locale") + ") " + "enc("
				+ System.getProperty("microedition.encoding") + ") "
				+ "pltime(" + Config.platformTime / 1000 + ") " + "rdr(" + this.rdrEnabled
				+ ") "
				+ (imei != null ? new StringBuffer().append("imei(")
						.append(imei).append(") ").toString() : "");

		// The alert is shown before sending; the path must be set to /register before send, and
		// registerSent is set only if send returns without throwing.
		showWelcomeAlert();
		try {
			this.connection.setPath("/register");
			this.connection.send(str);

			this.registerSent = true;
		} catch (Exception ex) {
			showRegistrationError(ex);
		}
	}

	/**
	 * Probes for vendor-specific classes with Class.forName: the second class is tried only when
	 * the first is missing, and the last probe runs regardless and overrides any earlier match.
	 * With none found, the escaped device name comes back unchanged.
	 */
	private static String detectPlatform(String basePlatform) {
		String wrapper = basePlatform;
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			wrapper = "Motorola_vib";
		} catch (Exception ex1) {
			try {
				Class.forName("com.motorola.lwt.ComponentScreen");
				wrapper = "Motorola_lwt";
			} catch (Exception ex2) {
			}
		}
		try {
			Class.forName("com.samsung.util.Vibration");
			wrapper = "Samsung";
		} catch (Exception ex3) {
		}
		return TextEncoder.escape(wrapper);
	}

	/**
	 * Unlike registerAskGate, this always marks a key as given and includes the stored install id.
	 */
	public final void updateRegistration(String key) {
		this.requestType = "UpdRg";
		this.requestKey = key;
		this.hasRegistrationKey = true;

		String str = "UpdRg lckey(" + TextEncoder.escape(key) + ") " + "inst("
				+ AccountStore.getInstance().getInstallId() + ") "
				+ getBrandTag(this.hasRegistrationKey) + "ver(1.6) " + "rdr("
				+ this.rdrEnabled + ")";

		showWelcomeAlert();
		try {
			this.connection.setPath("/register");
			this.connection.send(str);
			this.registerSent = true;
		} catch (Exception ex) {
			showRegistrationError(ex);
		}
	}

	/**
	 * The argument does not affect the result; the tag ends with a space so callers can append the
	 * next field directly.
	 */
	public static String getBrandTag(boolean hasKey) {
		return "br(CELLMANIA) ";
	}

	/**
	 * Informational alert lasting 3000 ms that returns to the main screen.
	 */
	private static void showWelcomeAlert() {
		IMLoader.showAlert(IMLoader.getApp()
				.getProperty("MIDlet-Name"),
				ResourceStrings.get(ResourceStrings.REGISTERING), null,
				AlertType.INFO, 3000, IMLoader.getMainScreen());
	}

	/**
	 * Shows the exception's message, which may be null for some exceptions.
	 */
	private static void showRegistrationError(Throwable ex) {
		IMLoader.showAlert("Registration error", ex.getMessage(), null,
				AlertType.ERROR, -2, null);
	}

	/**
	 * Builds the Login line from the stored account for the service: escaped login, an encoding
	 * name, optional host/port, the password encrypted with the connection's session id, an
	 * optional status and status message, and per-service extOpts. It returns "" when the Yahoo
	 * token step throws, and appends clehash only when a cached contact list matches.
	 */
	public final String buildLoginCommand(char service, byte status) {
		AccountStore.getInstance();
		Hashtable config = AccountStore.getAccount(service);

		String id = TextEncoder.escape((String) config.get("login"));
		// For example login "12345" becomes "id12345", while "id12345" stays as it is.
		if ( service == VKONTAKTE.charValue() && !id.startsWith("id") ) {
			id = "id" + id;
		}

		String password = (String) config.get("password");
		String encoding = (String) config.get("enc");

		// "1", "2" and "3" select specific code pages; any other value, including a missing one,
		// selects Cp1252.
		String encodingCode;
		if ("1".equals(encoding)) {
			encodingCode = "Cp1251";
		} else if ("2".equals(encoding)) {
			encodingCode = "Cp1250";
		} else if ("3".equals(encoding)) {
			encodingCode = "ISO8859_1";
		} else {
			encodingCode = "Cp1252";
		}

		// AIM, ICQ and FACEBOOK logins carry no status message; for the others it comes from
		// AccountStore.
		String psm = null;
		if ((service != AIM.charValue())
				&& (service != ICQ.charValue())
				&& (service != FACEBOOK.charValue())) {
			psm = AccountStore.getInstance().getStatusMessage(service);
		}
		
		String hostPortStr = "";

		// Only Jabber sends host and port; missing values appear as the text "null" through string
		// concatenation.
		if (service == JABBER.charValue()) {
			String host = (String) config.get("host");
			String port = (String) config.get("port");

			hostPortStr = " hst(" + host + ") " + "prt(" + port + ")";
		}

		// Each block below applies to a different service, so at most one of them sets this value.
		String extOptsStr = null;

		String sessionKey;

		// Facebook sends the session key only when it is stored and non-empty.
		if ((service == FACEBOOK.charValue())
			&& (sessionKey = (String) config.get("sessionKey")) != null
			&& (sessionKey != null) && (sessionKey.length() > 0))
			extOptsStr = " extOpts(sessionKey=" + CodecUtil.urlEncode(sessionKey) + ")";

		// Both Twitter token values must be non-empty, otherwise no extOpts is sent.
		if (service == TWITTER.charValue()) {
			String accessToken = (String) config.get("accessToken");
			String accessTokenSecret = (String) config.get("accessTokenSecret");

			if ( accessToken != null && accessToken.length() > 0 
					&& accessTokenSecret != null && accessTokenSecret.length() > 0 ) {
				extOptsStr = " extOpts(accessToken=" + CodecUtil.urlEncode(accessToken) + "&accessTokenSecret=" + CodecUtil.urlEncode(accessTokenSecret) + ")";
			}
		}
		
		// For MSN a null token from TokenFetcher leaves extOpts out; otherwise the token is
		// decoded, transformed by ByteCodec, turned into a String with the default charset and
		// URL-encoded.
		String token;
		if ((service == MSN.charValue())
				&& (token = new TokenFetcher().fetchToken(id, password)) != null) {
			byte[] rawToken = CodecUtil.decode(token);
			
			rawToken = ByteCodec.encode(rawToken);
			
			extOptsStr = " extOpts(token=" + CodecUtil.urlEncode(new String(rawToken)) + ")";
		}
		
		// fetchYahooToken throws for a server error code, which aborts the whole login by
		// returning ""; a null token only leaves extOpts out.
		if ( service == YAHOO.charValue() ) {
			try {
				token = fetchYahooToken(id);
				if ( token != null ) {
					extOptsStr = " extOpts(" + token + ")";
				}
			} catch (Exception e) {
				return "";
			}
		}

		// The connection must already have a session id, since it keys the password encryption. A
		// status of -1, as passed by connectAll and connectOnStart, leaves out the st(...) field.
		String out = "Login tr(" + service + ")" + " enc(" + encodingCode + ")"
				+ hostPortStr + " " + "lgn(" + id + ")" + " " + "pwd("
				+ TextEncoder.encode(TextEncoder.encrypt(password, this.connection.getSessionId()))
				+ ")" + (status == -1 ? "" : " st(" + Message.statusName(status) + ")")
				+ (psm != null ? " psm(" + TextEncoder.escape(psm) + ")" : "")
				+ (extOptsStr != null ? extOptsStr : "");

		// A stored contact hash is sent only if the contact list is cached for this service and
		// login; a non-empty hash without a cache is cleared, so later logins also omit it until a
		// new one is stored.
		String hash = AccountStore.getInstance().getContactHash(service);

		IMLoader.getContactList();
		boolean cached = ContactList.isCached(service, id);

		if ((hash != null) && (!hash.equals("")) && (cached)) {
			out = out + " clehash(" + hash + ")";
		} else {
			if ((hash != null) && (!hash.equals(""))) {
				AccountStore.getInstance().setContactHash(service, "");
			}
		}

		return out;
	}

	/**
	 * Two HTTP steps: the first returns a token after "ymsgrb=" or a numeric error code, the
	 * second returns crumb, Y, T and B values. Each value runs to the next CRLF and is searched
	 * only after the previous one, so that order must hold. A network failure, a non-numeric body
	 * or a missing field gives null, while an error code notifies listeners and throws.
	 */
	private String fetchYahooToken(String login) throws Exception
	{
		AccountStore.getInstance();
		Hashtable config = AccountStore.getAccount(YAHOO.charValue());

		String password = (String) config.get("password");
		String url = "https://login.yahoo.com/config/pwtoken_get?src=ymsgrb&login=" + CodecUtil.urlEncode(login) + "&passwd=" + CodecUtil.urlEncode(password) + "&v=2";

		byte[] response = null;
		try {
			response = HttpFetcher.fetch(url);
		} catch (Exception e) {
			return null;
		}

		// Decoded with the platform default charset.
		String responseStr = new String(response);

		int ymsgrbPos = responseStr.indexOf("ymsgrb=");
		if (ymsgrbPos < 0) {
			int code;
			try {
				code = Integer.parseInt(responseStr.trim());
			} catch (NumberFormatException e) {
				return null;
			}

			boolean openBrowser = false;

			String errorText;
			
			// Each code chooses a resource string; 1213 sets openBrowser and then falls into the
			// default text, while 1214 and 1218 open the browser with their own text.
			switch (code) {
			case 1212:
				errorText = ResourceStrings.get(ResourceStrings.YAHOO_ERROR_1212);
				break;
			case 1235:
				errorText = ResourceStrings.get(ResourceStrings.YAHOO_ERROR_1235);
				break;
			case 1236:
				errorText = ResourceStrings.get(ResourceStrings.YAHOO_ERROR_1236);
				break;
			case 1213:
				openBrowser = true;
			default:
				errorText = ResourceStrings.get(ResourceStrings.YAHOO_ERROR_OTHER);
				break;
			case 1214:
				openBrowser = true;
				errorText = ResourceStrings.get(ResourceStrings.YAHOO_ERROR_1214);
				break;
			case 1218:
				openBrowser = true;
				errorText = ResourceStrings.get(ResourceStrings.YAHOO_ERROR_1218);
				break;
			}
			
			// For example code 1235 yields its resource text followed by " Code(1235)".
			errorText = errorText + " Code(" + code + ")";
			
			// Every listener is told before the exception is thrown, so the error reaches the UI
			// even though buildLoginCommand then returns "".
			for(int i = 0; i < listeners.size(); i++) {
				((AccountEventListener) listeners.elementAt(i)).onError(YAHOO.charValue(), errorText);
			}
			
			if (openBrowser) {
				((MIDlet) IMLoader.getApp())
						.platformRequest("https://login.yahoo.com/");
			}

			throw new Exception("Can't connect. Error" + code);
		}

		// If the CRLF after a value is missing, indexOf returns -1 and substring throws, which
		// buildLoginCommand turns into an empty login command.
		int token_start = ymsgrbPos + "ymsgrb=".length();
		int token_end = responseStr.indexOf("\r\n", token_start);

		String token = responseStr.substring(token_start, token_end);

		url = "https://login.yahoo.com/config/pwtoken_login?&src=ymsgrb&token=" + token + "&ext_err=1" + "&v=2";

		try {
			response = HttpFetcher.fetch(url);
		} catch (Exception e) {
			return null;
		}

		responseStr = new String(response);

		int crumbPos = responseStr.indexOf("crumb=");
		if (crumbPos < 0) {
			return null;
		}

		int crumb_start = crumbPos + "crumb=".length();
		int crumb_end = responseStr.indexOf("\r\n", crumb_start);
		String crumb = responseStr.substring(crumb_start, crumb_end);

		// Searching from crumb_end means a "Y=" appearing before the crumb line is not picked up.
		int yPos = responseStr.indexOf("Y=", crumb_end);
		if (yPos < 0) {
			return null;
		}

		int y_start = yPos + "Y=".length();
		int y_end = responseStr.indexOf("\r\n", y_start);

		String y = responseStr.substring(y_start, y_end);

		int tPos = responseStr.indexOf("T=", y_end);
		if (tPos < 0) {
			return null;
		}

		int t_start = tPos + "T=".length();
		int t_end = responseStr.indexOf("\r\n", t_start);

		String t = responseStr.substring(t_start, t_end);

		int bPos = responseStr.indexOf("B=", t_end);
		if (bPos < 0) {
			return null;
		}

		int b_start = bPos + "B=".length();

		String b = responseStr.substring(b_start,
				responseStr.indexOf("\r\n", b_start));

		// Every piece is URL-encoded again and joined as a query string that buildLoginCommand
		// wraps in extOpts(...).
		String result = "crumb=" + CodecUtil.urlEncode(crumb) + "&" + "Y="
				+ CodecUtil.urlEncode(y) + "&" + "T=" + CodecUtil.urlEncode(t) + "&" + "B="
				+ CodecUtil.urlEncode(b);
		
		return result;
	}

	/**
	 * Only connectedKeys is emptied; connectingKeys and the recorded statuses stay as they are.
	 */
	public final void clearConnected() {
		this.connectedKeys.removeAllElements();
	}

	/**
	 * Returns at once if the service is already connected; connectingKeys is not checked, so a
	 * second call during a connection attempt adds another entry and starts another ConnectTask.
	 */
	public final void connect(char service, byte status) {
		if (this.connectedKeys.contains(new Character(service))) {
			return;
		}
		this.connectingKeys.addElement(new Character(service));

		// The network is opened first when its state is 0, and the connecting indicator is shown
		// before the worker thread starts.
		if ( ((NetworkState) IMLoader.getNetwork()).getState() == 0) {
			IMLoader.getNetwork().open();
		}
		
		IMLoader.getMainScreen().showConnecting(service);

		new Thread(new ConnectTask(this, service, status)).start();
	}

	public final void disconnect(char protocolId) {
		disconnect(protocolId, true);
	}

	/**
	 * Local state is updated first: screen status 6, stored status 6, and removal from both key
	 * vectors. The ChS command is sent only when orderly is true, and the contact list entries for
	 * the service are removed even if the try block failed.
	 */
	public final void disconnect(char protocolId, boolean orderly) {
		IMLoader.getMainScreen().updateStatus(protocolId, (byte) 6);
		this.statuses.put(new Character(protocolId), new Byte((byte) 6));

		this.connectingKeys.removeElement(new Character(protocolId));
		this.connectedKeys.removeElement(new Character(protocolId));

		try {
			AccountStore.getInstance();
			Hashtable config = AccountStore.getAccount(protocolId);
			String login = (String) config.get("login");

			StatusNotifier.getInstance().setState(protocolId, 2);

			if (orderly) {
				this.connection.send("ChS tr(" + protocolId + ") " + "lgn("
						+ login + ") " + "st("
						+ Message.statusName((byte) 6) + ")");
			}
		} catch (Exception ex) {
			IMLoader.showAlert("Disconnect error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}

		IMLoader.getContactList().setOffline(protocolId);
		IMLoader.getContactList().removeProtocol(protocolId);
	}

	/**
	 * Walks the named services, skipping disabled and already connected ones; the network state is
	 * checked on each pass, so it is opened before the first connect is needed.
	 */
	public final void connectAll() {
		Enumeration serviceKeys = SERVICE_NAMES.keys();

		while (serviceKeys.hasMoreElements()) {
			if ( ((NetworkState) IMLoader.getNetwork()).getState() == 0) {
				IMLoader.getNetwork().open();
			}

			char currentKey = ((Character) serviceKeys.nextElement())
					.charValue();

			if (!AccountStore.getInstance().isEnabled(currentKey)) {
				continue;
			}

			if (!isConnected(currentKey)) {
				connect(currentKey, (byte) -1);
			}
		}
	}

	/**
	 * Only accounts whose config has connectOnStart set to something other than "0" are
	 * considered; the network is opened before the enabled check, so an enabled flag is not
	 * required for that step.
	 */
	public final void connectOnStart() {
		Enumeration serviceKeys = SERVICE_NAMES
				.keys();

		while (serviceKeys.hasMoreElements()) {
			char key = ((Character) serviceKeys.nextElement()).charValue();

			AccountStore.getInstance();
			Hashtable config = AccountStore.getAccount(key);

			if ( !config.containsKey("connectOnStart") || config.get("connectOnStart").equals("0"))
					continue;

			if ( ((NetworkState) IMLoader.getNetwork()).getState() == 0 ) {
					IMLoader.getNetwork().open();
			}

			if (!AccountStore.getInstance().isEnabled(key)) {
					continue;
			}

			if (!AccountManager.getInstance().isConnected(key)) {
					AccountManager.getInstance().connect(key, (byte) -1);
			}
		}
	}

	public final void disconnectAll() {
		disconnectAll(true);
	}

	/**
	 * Collects one ChS line per connected service, newline-separated, and sends them as one batch.
	 * For two connected services out holds two lines, and both get status 6 locally before
	 * anything is sent.
	 */
	public final void disconnectAll(boolean orderly) {
		String out = "";

		for (Enumeration connectedKeysEnum = this.connectedKeys.elements(); connectedKeysEnum
				.hasMoreElements();) {
			Character key = (Character) connectedKeysEnum.nextElement();

			AccountStore.getInstance();
			Hashtable config = AccountStore.getAccount(key
							.charValue());
			String login = (String) config.get("login");

			out = out + "ChS tr(" + key.charValue() + ") " + "lgn("
					+ login + ") " + "st("
					+ Message.statusName((byte) 6) + ")\n";

			this.statuses.put(key, new Byte((byte) 6));
			StatusNotifier.getInstance().setState(key.charValue(), 2);
			IMLoader.getMainScreen()
					.updateStatus(key.charValue(), (byte) 6);
		}
		// If the send throws, connectedKeys and the contact list are left as they were and an
		// alert is shown instead.
		try {
			if (!"".equals(out) && orderly) {
				this.connection.send(out);
			}
			this.connectedKeys.removeAllElements();

			if (IMLoader.getContactList().size() > 0)
				IMLoader.getContactList().clear();
		} catch (Exception ex) {
			IMLoader.showAlert("DisconnectAll error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	/**
	 * Character compares by value, so a fresh Character matches the stored one.
	 */
	public final boolean isConnected(char protocolId) {
		return connectedKeys.contains(new Character(protocolId));
	}

	public final boolean hasConnected() {
		if ( !connectedKeys.isEmpty() )
			return true;
		return false;
	}

	public final int connectedCount() {
		return this.connectedKeys.size();
	}

	/**
	 * Counts enabled accounts only among services listed in SERVICE_NAMES.
	 */
	public static int enabledCount() {
		int count = 0;

		for (Enumeration keys = SERVICE_NAMES.keys(); keys.hasMoreElements();) {
			Character currentKey = (Character) keys.nextElement();

			if (AccountStore.getInstance().isEnabled(currentKey
					.charValue())) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns the shared table itself, so changes by a caller affect every lookup.
	 */
	public static Hashtable getServiceNames() {
		return SERVICE_NAMES;
	}

	/**
	 * Returns 6, the same value disconnect stores, when no status has been recorded for the
	 * service.
	 */
	public final byte getStatus(char protocolId) {
		Byte returnStatus = (Byte) this.statuses.get(new Character(protocolId));
		
		if ( returnStatus == null ) {
			return 6;
		}
		
		return returnStatus.byteValue();
	}

	public final void setStatus(char protocolId, byte status) {
		setStatus(protocolId, status, null);
	}

	/**
	 * The status is recorded only after send returns normally; a null psm leaves out the psm(...)
	 * field, while the account login is inserted as stored.
	 */
	public final void setStatus(char protocolId, byte status, String psm) {
		AccountStore.getInstance();
		Hashtable config = AccountStore.getAccount(protocolId);
		String login = (String) config.get("login");

		String out = "ChS tr(" + protocolId + ") " + "lgn(" + login + ") "
				+ "st(" + Message.statusName(status) + ")"
				+ (psm != null ? " psm(" + TextEncoder.escape(psm) + ")" : "");
		try {
			this.connection.send(out);
			this.statuses.put(new Character(protocolId), new Byte(status));
		} catch (Exception ex) {
			IMLoader.showAlert("SetStatus error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}
	
	public final void sendMessageAck(String msgId) {
		String out = "MsgAck msgId(" + msgId + ")";

		try {
			this.connection.send(out);
		} catch (Exception ex) {
			IMLoader.showAlert("SendMessageAck error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	/**
	 * After each SMS request is sent the SMS notifier state is set to 3; on failure an alert is
	 * shown instead.
	 */
	public final void smsCheckCredits() {
		try {
			this.connection.send("SmsCheckCredits");
			StatusNotifier.getInstance().setState(SMS.charValue(), 3);
		} catch (Exception ex) {
			IMLoader.showAlert("SmsPlusCheckCredits error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	/**
	 * Parentheses are stripped before escaping, e.g. "(555) 123" becomes "555 123".
	 */
	public final void smsCheckPrice(String phone) {
		phone = CodecUtil.removeChars(phone, new char[] { '(', ')' });

		String out = "SmsPrice phnnm(" + TextEncoder.escape(phone) + ")";
		try {
			this.connection.send(out);
			StatusNotifier.getInstance().setState(SMS.charValue(), 3);
		} catch (Exception ex) {
			IMLoader.showAlert("SmsPlusCheckPrice error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	public final void smsSendMessage(String phone, String text) {
		AccountStore.getInstance();
		Hashtable config = AccountStore.getAccount(SMS.charValue());

		// Phones are added after a newline; if no e-mail is stored but phones are, concatenation
		// yields "null" followed by the phones.
		String emails = (String) config.get("mailReplyTo");

		String phones = (String) config.get("phoneReplyTo");
		if ((phones != null) && (!phones.equals(""))) {
			emails = emails + "\n" + phones;
		}

		phone = CodecUtil.removeChars(phone, new char[] {
				'(', ')' });

		String out = "Sms to(" + TextEncoder.escape(phone) + ") " + "replyto("
				+ TextEncoder.escape(emails) + ") " + "text("
				+ TextEncoder.escape(text) + ")";
		try {
			this.connection.send(out);
			StatusNotifier.getInstance().setState(SMS.charValue(), 3);
		} catch (Exception ex) {
			IMLoader.showAlert("SmsPlusSendMessage error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	public final void smsAddCredits(String serialNo) {
		String out = "SmsAddCredits voucher(" + TextEncoder.escape(serialNo) + ")";
		try {
			this.connection.send(out);
			StatusNotifier.getInstance().setState(SMS.charValue(), 3);
		} catch (Exception ex) {
			IMLoader.showAlert("SmsPlusAddCredit error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	/**
	 * A null message is ignored. A missing msgId is replaced by the current time in milliseconds,
	 * and the same value fills both msgId(...) and time(...).
	 */
	public final void sendMessage(Message message, String text, String twMsgId, String msgId) {
		if ( message == null ) {
			return;
		}
		
		if ( msgId == null ) {
			msgId = "" + System.currentTimeMillis();
		}
		
		String id = msgId;
		char service = message.getProtocol();
		
		AccountStore.getInstance();
		Hashtable config = AccountStore.getAccount(service);
		String sender = (String) config.get("login");
		
		if ( sender == null || sender.equals("") )
			sender = "";
		else
			sender = TextEncoder.escape(sender);
		
		String receiver = TextEncoder.escape(message.getId());

		// Twitter messages go to the own login unless the text names someone: "@alice hi" sends to
		// "@alice" (the @ kept), and "d bob hello" sends to "bob"; "@ x" and "d bob" keep the
		// default.
		if ( message.isTwitter() ) {
			receiver = sender;

			if ( text.startsWith("@") ) 
			{
				int spacePos = text.indexOf(' ');
				
				if ( spacePos > 1 ) {
					receiver = TextEncoder.escape(text.substring(0, spacePos));
				}
			} else if (text.startsWith("d ")) // Twitter DM message
			{
				String rest = text.substring(2, text.length());
				
				int spacePos = rest.indexOf(' ');
				
				if ( spacePos > 0 ) { 
					receiver = TextEncoder.escape(rest.substring(0, spacePos));
				}
			}
		}

		String out = "Msg tr(" + service + ") " + (!sender.equals("") ? "lgn("
				+ sender + ") " : "") + "id(" + receiver + ") " + "text("
				+ TextEncoder.escape(text) + ") " + "msgId(" + id + ") time(" + msgId + ")";
		
		// Only Twitter messages carry extOpts, with twMsgId inserted as given, so a null appears
		// as "twMsgId=null".
		if (message.isTwitter()) {
			out += " extOpts(" + "twMsgId=" + twMsgId + ")";
		}

		try {
			this.connection.send(out);
			
			// The notifier state is set only after a successful send.
			StatusNotifier.getInstance().setState(message.getProtocol(), 3);
		} catch (Exception ex) {
			IMLoader.showAlert("SendMessage error", ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	/**
	 * Sends an empty command through the normal send path, so failures show the same alert as
	 * sendCommand.
	 */
	public final void sendEmpty() {
		sendCommand("");
	}

	public final void sendCommand(String command) {
		try {
			this.connection.send(command);
		} catch (Exception ex) {
			IMLoader.showAlert("Program error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	public final void sendPing() {
		this.connection.ping();
	}

	/**
	 * Shows a connecting or reconnecting alert, then sends the Id login with install id, optional
	 * IMEI, digest, client version and brand tag to /login. Without a stored install id it resets
	 * the installation and starts registration with an empty key instead.
	 */
	public final void login() {
		String loginStr;
		if (!this.loginReset) {
			loginStr = IMLoader.getApp()
					.getProperty("MIDlet-Name");
		} else {
			loginStr = ResourceStrings.get(ResourceStrings.RECONNECT_TITLE);
		}
		String connStr = "";
		if (registerSent) {
			connStr = ResourceStrings.get(ResourceStrings.REGISTERED);
		}
		if (!this.loginReset) {
			connStr = connStr
					+ ResourceStrings
							.get(ResourceStrings.CONNECTING);
		} else {
			connStr = connStr
					+ ResourceStrings
							.get(ResourceStrings.RECONNECTING);
		}
		IMLoader.showAlert(loginStr, connStr, null,
				AlertType.INFO, 2000, IMLoader.getMainScreen());

		// loginType is always "Id", so the digest field is always included.
		String loginType = "Id";
		this.requestType = loginType;

		String installId = AccountStore.getInstance().getInstallId();
		if (installId == null) {
			InstallReset.reset();
			IMLoader.showAlert("Error",
					"Your installation ID is incorrect. Re-registering...",
					null, AlertType.INFO, IMLoader.DEFAULT_ALERT_TIMEOUT, null);
			// After the reset, registerOrLogin finds no install id and goes through
			// registerAskGate.
			registerOrLogin("");

			return;
		}

		this.connection.setPath("/login");

		String imei = CodecUtil.getImei();

		String digest = "";
		if (loginType.equals("Id")) {
			digest = " digest(" + CodecUtil.digest(installId) + ") ";
		}

		String loginCommand = loginType + " inst(" + installId + ")"
				+ (imei != null ? new StringBuffer().append(" imei(")
						.append(imei).append(")").toString() : "") + " rdr("
				+ this.rdrEnabled + ")" + " cversion("
				+ TextEncoder.escape(CodecUtil.getClientVersion()) + ")"
				+ " prtcl(" + "320" + ") " + getBrandTag(this.hasRegistrationKey);

		getInstance();
		AccountStore.getInstance();
		// Stored account data is flushed before the login command is sent.
		AccountStore.flush();

		sendCommand(loginCommand);
	}

	public final ServerConnection getConnection() {
		return this.connection;
	}

	/**
	 * A null or empty install id triggers registration with the given key; otherwise login() runs.
	 */
	public final void registerOrLogin(String lckey) {
		String id = AccountStore.getInstance().getInstallId();
		if ((id == null) || (id.length() == 0)) {
			registerAskGate(lckey);
		} else {
			login();
		}
	}

	/**
	 * The contact login and nick are escaped, the account login is inserted as stored, and the
	 * service's notifier state becomes 3 after sending.
	 */
	public final void addContact(char protocolId, String login, String nick) {
		try {
			AccountStore.getInstance();
			String accountLogin = (String) AccountStore
					.getAccount(protocolId).get("login");
			sendCommand("Add tr(" + protocolId + ") " + "id("
					+ TextEncoder.escape(login) + ") " + "nick("
					+ TextEncoder.escape(nick) + ") " + "lgn(" + accountLogin + ")");
			StatusNotifier.getInstance().setState(protocolId, 3);
		} catch (Exception ex) {
			IMLoader.showAlert("Connecting error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	/**
	 * The contact's id is escaped while the account login is inserted as stored, and the service's
	 * notifier state becomes 3 after sending.
	 */
	public final void removeContact(Message message) {
		try {
			AccountStore.getInstance();
			String accountLogin = (String) AccountStore.getAccount(
					message.getProtocol()).get("login");
			sendCommand("Rem tr(" + message.getProtocol() + ") " + "id("
					+ TextEncoder.escape(message.getId()) + ") " + "lgn("
					+ accountLogin + ")");
			StatusNotifier.getInstance().setState(message.getProtocol(), 3);
		} catch (Exception ex) {
			IMLoader.showAlert("Connecting error",
					ex.getMessage(), null,
					AlertType.ERROR, -2, null);
		}
	}

	/**
	 * status is written as auth(true) or auth(false); sendCommand already reports send failures,
	 * so nothing reaches this catch from the send.
	 */
	public final void sendAuthResponse(String id, char protocolId, boolean status, String login) {
		try {
			sendCommand("ARes tr(" + protocolId + ") " + "id(" + id
					+ ") auth(" + status + ") " + "lgn(" + login + ")");
		} catch (Exception ex) {
		}
	}

	public final String getServerHost() {
		return this.connection.getHost();
	}

	public final String getSessionId() {
		return this.connection.getSessionId();
	}

	/**
	 * An existing contact only gets its group and nick updated and no listener is notified. A new
	 * one, wrapped as TwitterMessage for Twitter, is added to the list, after which every listener
	 * gets onMessage.
	 */
	public final void addOrUpdateContact(char service, String id, String nick, String group) {
		Message contact = IMLoader.getContactList().find(
				Message.makeKey(service, id));

		if (contact != null) 
		{
			contact.setGroup(group);
			contact.setNick(nick);

			return;
		}

		contact = new Message(service, id);

		if (contact.isTwitter()) {
			contact = new TwitterMessage(contact, null,
					contact.getId(), false, null);
		}
		contact.setNick(nick);

		// An empty group name is replaced with the default group; group must not be null here.
		if (group.equals("")) {
			group = ResourceStrings
					.get(ResourceStrings.DEFAULT_GROUP);
		}

		// Checked before the add, so a group that the add itself creates still counts as new and
		// triggers onNotice with an ErrorNotice on every listener.
		boolean newGroup = Config.createGroups && !IMLoader.getContactList().hasGroup(group);
		IMLoader.getContactList();
		ContactList.add(contact, group);

		if (newGroup) {
			for (int i = 0; i < this.listeners.size(); i++) {
				((AccountEventListener) this.listeners
						.elementAt(i)).onNotice(new ErrorNotice(group));
			}
		}
		
		for (int i = 0; i < this.listeners.size(); i++) 
		{
			((AccountEventListener) this.listeners.elementAt(i)).onMessage(contact);
		}
	}

	/**
	 * Fixed display order from 0 (SKYPE) to 11 (SMS), e.g. TWITTER gives 3; YANDEX, VKONTAKTE,
	 * RENREN and unknown codes give 99, and a null service throws because equals is called on it.
	 */
	public static int getServiceIndex(Character service) {
		if (service.equals(SKYPE)) {
			return 0;
		}

		if (service.equals(AIM)) {
			return 1;
		}

		if (service.equals(MSN)) {
			return 2;
		}
		
		if ( service.equals(TWITTER) ) {
			return 3;
		}

		if ( service.equals(FACEBOOK) ) {
			return 4;
		}
		
		if (service.equals(YAHOO)) {
			return 5;
		}

		if (service.equals(GOOGLE)) {
			return 6;
		}

		if (service.equals(JABBER)) {
			return 7;
		}

		if (service.equals(ICQ)) {
			return 8;
		}

		if (service.equals(MYSPACE)) {
			return 9;
		}
		
		if (service.equals(RESERVED)) {
			return 10;
		}

		if (service.equals(SMS)) {
			return 11;
		}

		return 99;
	}

	// Package-level access to the manager's state for its helper classes
	static ServerConnection connectionOf(AccountManager manager) {
		return manager.connection;
	}

	static boolean registrationKeyGiven(AccountManager manager) {
		return manager.hasRegistrationKey;
	}

	/**
	 * The setters in this group return the value they store, so callers can assign and test in one
	 * expression.
	 */
	static boolean setLoginReset(AccountManager manager, boolean value) {
		manager.loginReset = value;
		return value;
	}

	static boolean isLoginReset(AccountManager manager) {
		return manager.loginReset;
	}

	static Object[] savedStateOf(AccountManager manager) {
		return manager.savedState;
	}

	static Object[] setSavedState(AccountManager manager, Object[] state) {
		manager.savedState = state;
		return state;
	}

	/**
	 * Ignores both arguments, changes nothing and always returns false.
	 */
	static boolean clearFlag(AccountManager manager, boolean value) {
		return false;
	}

	/**
	 * Sends a fixed feature command for the Twitter service; send failures are not caught here.
	 */
	static void enableTwitterOAuth(AccountManager manager) {
		manager.connection.send("Feature name(oauth) tr(W) on(true)");
	}

	static Vector listenersOf(AccountManager manager) {
		return manager.listeners;
	}

	static Hashtable serviceNameTable() {
		return SERVICE_NAMES;
	}

	static Hashtable statusesOf(AccountManager manager) {
		return manager.statuses;
	}

	/**
	 * Unlike resetConnection, the previous connection is not closed before being replaced.
	 */
	static ServerConnection setConnection(AccountManager manager, ServerConnection connection) {
		manager.connection = connection;
		return connection;
	}

	static boolean setRdrEnabled(AccountManager manager, boolean value) {
		manager.rdrEnabled = value;
		return value;
	}

	/**
	 * Gives the type recorded by the last registration or login call, or null before any of them.
	 */
	static String requestTypeOf(AccountManager manager) {
		return manager.requestType;
	}

	static String requestKeyOf(AccountManager manager) {
		return manager.requestKey;
	}

	// Puts every service that is not connected into state 1
	static void markOffline(AccountManager manager) {
		// Only ICQ, YAHOO, GOOGLE, MYSPACE, AIM, MSN and JABBER are checked; other services keep
		// their notifier state.
		if (!manager.isConnected(ICQ.charValue())) {
			StatusNotifier.getInstance().setState(ICQ.charValue(), 1);
		}
		if (!manager.isConnected(YAHOO.charValue())) {
			StatusNotifier.getInstance().setState(YAHOO.charValue(), 1);
		}
		if (!manager.isConnected(GOOGLE.charValue())) {
			StatusNotifier.getInstance().setState(GOOGLE.charValue(), 1);
		}
		if (!manager.isConnected(MYSPACE.charValue())) {
			StatusNotifier.getInstance().setState(MYSPACE.charValue(), 1);
		}
		if (!manager.isConnected(AIM.charValue())) {
			StatusNotifier.getInstance().setState(AIM.charValue(), 1);
		}
		if (!manager.isConnected(MSN.charValue())) {
			StatusNotifier.getInstance().setState(MSN.charValue(), 1);
		}
		if (!manager.isConnected(JABBER.charValue())) {
			StatusNotifier.getInstance().setState(JABBER.charValue(), 1);
		}
	}
}
