/*
 * Maps numeric message ids to text in the active language table, loading a table the first time
 * one is needed. init reads the language code from settings record 5 and sets both the table and
 * the shift; get applies that shift to ids at or above EXTRA_ENTRY, checks bounds and returns the
 * entry, or "" when the id falls outside the table. get(id, arg) builds on get by filling every
 * {%1} placeholder, and getString, format and getImportantText are thin entry points over those
 * two.
 */
package unnamed;

/**
 * The one access point to the language tables. init() picks the table for the language code in
 * settings record 5; the constants are positions in the tables. The Italian (UiStrings) and
 * Arabic (StringTable) tables have one extra entry at 225, so for them every position from 225
 * on is read one further down, and a constant means the same text in every language.
 */
public final class Strings {
    /**
     * Several names share one position, e.g. CONFIRM and okLabel are both 10, EXIT and exitLabel
     * 11, and AUTH_REQUEST, OWN_NICK and YOU all 107, so renumbering one changes the text the
     * others show.
     */
    public static final int ERROR_TITLE = 0;
    public static final int ALERT_TITLE = 1;
    public static final int INFO_TITLE = 2;
    public static final int cancelLabel = 9;
    public static final int CONFIRM = 10;
    public static final int okLabel = 10;
    public static final int EXIT = 11;
    public static final int exitLabel = 11;
    public static final int CONTINUE = 12;
    public static final int SESSIONS_TITLE = 13;
    public static final int MAIN_MENU = 14;
    public static final int CHAT = 15;
    public static final int CONTACT_INFO = 17;
    public static final int BACK = 18;
    public static final int backLabel = 18;
    public static final int SEND = 19;
    public static final int MENU = 20;
    public static final int SETTINGS = 36;
    public static final int HELP = 38;
    public static final int FAIL_TRANSPORT = 40;
    public static final int titleFormat = 47;
    public static final int SAVE = 48;
    public static final int saveLabel = 48;
    public static final int loginLabel = 49;
    public static final int passwordLabel = 50;
    public static final int encodingLabel = 51;
    public static final int accountChangedMessage = 52;
    public static final int settingsTitle = 53;
    public static final int pollRateLabel = 54;
    public static final int onlineOnlyLabel = 55;
    public static final int checkOption = 56;
    public static final int connectOnStartText = 56;
    public static final int saveTitle = 57;
    public static final int restartHint = 58;
    public static final int restartNotice = 59;
    public static final int supportedNote = 60;
    public static final int unsupportedNote = 61;
    public static final int connectionLabel = 62;
    public static final int RETURN = 65;
    public static final int activationTitle = 68;
    public static final int appName = 68;
    public static final int submitLabel = 69;
    public static final int activationIntro = 70;
    public static final int ERROR_NOTICE = 72;
    public static final int GENERIC_NOTICE = 73;
    public static final int UPDATE_NOTICE = 74;
    public static final int NICKNAME = 76;
    public static final int CONTACT_ID = 77;
    public static final int PROTOCOL = 78;
    public static final int STATUS = 79;
    public static final int CHANGE_STATUS = 80;
    public static final int SELECT = 81;
    public static final int ACTIVATION_INFO = 85;
    public static final int NOT_CONNECTED = 86;
    public static final int INVALID_SESSION = 87;
    public static final int CONNECTION_LOST = 88;
    public static final int EXIT_MESSAGE = 89;
    public static final int HELP_TOPIC_FIRST = 90;
    public static final int HELP_TOPIC_SECOND = 91;
    public static final int HELP_TOPIC_THIRD = 92;
    public static final int HELP_TEXT_FIRST = 93;
    public static final int HELP_TEXT_SECOND = 94;
    public static final int HELP_TEXT_THIRD = 95;
    public static final int trialNotice = 97;
    /**
     * Private: this position is only reached through getImportantText.
     */
    private static final int IMPORTANT_TEXT = 98;
    public static final int helpTitle = 99;
    public static final int helpLine1 = 100;
    public static final int helpLine2 = 101;
    public static final int helpLine3 = 102;
    public static final int AUTH_REQUEST = 107;
    public static final int OWN_NICK = 107;
    public static final int YOU = 107;
    public static final int DELETE_CONFIRM_TITLE = 108;
    public static final int DELETE_CONFIRM_TEXT = 109;
    public static final int DECLINE = 110;
    public static final int DELETE_CONTACT = 111;
    public static final int ADD_CONTACT = 112;
    public static final int LOADING = 115;
    public static final int closeLabel = 118;
    public static final int skinLabel = 119;
    public static final int networkItem = 120;
    public static final int historySizeLabel = 121;
    public static final int CLEAR_CONFIRM_TEXT = 122;
    public static final int CLEAR = 123;
    public static final int soundLabel = 124;
    public static final int alertLabel = 125;
    public static final int generalItem = 126;
    public static final int appearanceItem = 127;
    public static final int CLEAR_CONFIRM_TITLE = 128;
    public static final int NO_HISTORY = 129;
    public static final int appearanceHeader = 130;
    public static final int alertsItem = 131;
    public static final int NEW_MESSAGE = 132;
    public static final int ADD_SENDER_QUESTION = 133;
    public static final int sortLabel = 134;
    public static final int sortByStatus = 135;
    public static final int sortAlphabetically = 136;
    public static final int languageLabel = 138;
    public static final int firstRunMessage = 142;
    public static final int SECURITY_ERROR = 143;
    public static final int REGISTERED_PREFIX = 144;
    public static final int DEFAULT_CONTACT_NAME = 146;
    public static final int DEFAULT_GROUP = 146;
    public static final int NOTE = 147;
    public static final int COLLAPSE_GROUP = 148;
    public static final int EXPAND_GROUP = 149;
    public static final int skinDefault = 150;
    public static final int showMessageOnLabel = 155;
    public static final int showMessageOffLabel = 156;
    public static final int themeHeader = 159;
    public static final int onlineActionLabel = 160;
    public static final int onlineActionNone = 161;
    public static final int onlineActionSound = 162;
    public static final int onlineActionVibrate = 163;
    public static final int groupsLabel = 164;
    public static final int WEBSITE = 165;
    public static final int EMPTY_ID_ERROR = 171;
    public static final int STATUS_MESSAGE = 172;
    public static final int DEFAULT_PSM = 173;
    public static final int AUTH_QUESTION = 175;
    public static final int OPTIONS = 176;
    public static final int invalidKeyMessage = 178;
    public static final int ACTIVE_CHATS = 179;
    public static final int hostLabel = 181;
    public static final int portLabel = 182;
    public static final int keyHint = 202;
    public static final int keyHelp = 203;
    public static final int websiteLabel = 204;
    public static final int advancedItem = 205;
    public static final int advancedText = 206;
    public static final int resetDone = 207;
    public static final int vibrationItem = 208;
    public static final int allowNonContactsLabel = 209;
    public static final int avatarsLabel = 213;
    public static final int connectOnStartLabel = 214;
    public static final int AUTH_TITLE = 215;
    public static final int FROM = 223;
    public static final int ADD_CONTACT_PROMPT = 224;
    /**
     * Positions 225 to 230 are at or above EXTRA_ENTRY, so in the Italian and Arabic tables they
     * read entries 226 to 231.
     */
    public static final int ERROR_1212 = 225;
    public static final int ERROR_GENERIC = 226;
    public static final int ERROR_1214 = 227;
    public static final int ERROR_1218 = 228;
    public static final int ERROR_1235 = 229;
    public static final int ERROR_1236 = 230;

    /** EULA link opened from the first-run "Important!" form (the one in its text). */
    public static final String URL = "http://eula.vendor.example/";
    /** Vendor site opened by the "IM+ support" command. */
    public static final String SITE_URL = "http://wap.vendor.example";

    /** First position where the Italian and Arabic tables, with their extra entry, differ. */
    private static final int EXTRA_ENTRY = 225;

    /**
     * Replaced on every init call, so a changed language record takes effect at the next init;
     * strings already handed out keep their old text.
     */
    private static String[] table = null;
    /** 1 for the Italian and Arabic tables, which hold one entry more at EXTRA_ENTRY. */
    private static int shift = 0;

    private Strings() {
    }

    /**
     * Selects the table by the language code SettingsList.saveLanguage stores in record 5:
     * 0 English, 1 French, 2 Chinese (no table, English), 3 Arabic, 4 Spanish, 5 Italian,
     * 6 German. No record or any other code gives English.
     */
    public static void init() {
        int code = SettingsStore.readIntRecord(5);
        // shift is reset before the switch so changing from Italian or Arabic to another language
        // does not keep the offset.
        shift = 0;
        // Codes 0 and 2, a missing record and any code not listed all reach default and get the
        // English table.
        switch (code) {
            case 1:
                table = FrenchStrings.getStrings();
                break;
            case 3:
                table = StringTable.getStrings();
                // Shift 1 pairs with this table's extra entry; tables without that entry must
                // leave shift at 0.
                shift = 1;
                break;
            case 4:
                table = SpanishStrings.getStrings();
                break;
            case 5:
                table = UiStrings.getMessages();
                shift = 1;
                break;
            case 6:
                table = GermanStrings.getMessages();
                break;
            default:
                table = EnglishStrings.getMessages();
        }
    }

    /**
     * Static initialisers call this before init() has run; the first call then picks the table
     * itself.
     */
    public static String get(int id) {
        if (table == null) {
            init();
        }
        // Example: with shift 1, ERROR_GENERIC 226 reads index 227 while SETTINGS 36 stays 36;
        // with shift 0 no id moves.
        if (id >= EXTRA_ENTRY) {
            id += shift;
        }
        // The bounds check comes after shifting, so a negative id, or an id past the end of a
        // shorter table, gives "" instead of an exception.
        if (id < 0 || id >= table.length) {
            return "";
        }
        return table[id];
    }

    /**
     * Same lookup as get(int), shift and bounds check included.
     */
    public static String getString(int id) {
        return get(id);
    }

    /**
     * The entry with every "{%1}" replaced by arg.
     */
    public static String get(int id, String arg) {
        // An unknown id gives "", which holds no placeholder and is returned as it is; a null arg
        // is appended as the text "null".
        String text = get(id);
        int pos = text.indexOf("{%1}");
        if (pos < 0) {
            return text;
        }
        // Example: "Hi {%1}, {%1}" with arg "Bo": pos 3 appends "Hi Bo" and start becomes 7; pos 9
        // appends ", Bo" and start becomes 13; the empty tail is added, giving "Hi Bo, Bo".
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (pos >= 0) {
            sb.append(text.substring(start, pos)).append(arg);
            // 4 is the length of "{%1}", so the search resumes just past it; arg is never searched
            // again because only text is scanned, not the buffer.
            start = pos + 4;
            pos = text.indexOf("{%1}", start);
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    /**
     * Same as get(id, arg): every {%1} in the entry is replaced by arg.
     */
    public static String format(int id, String arg) {
        return get(id, arg);
    }

    /**
     * Text of the first-run "Important!" form: the notice to read and agree with the EULA.
     */
    public static String getImportantText() {
        // Goes through get, so the language shift and the "" fallback apply here too.
        return get(IMPORTANT_TEXT);
    }
}
