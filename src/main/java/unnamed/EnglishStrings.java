/*
 * Holds the English interface text as one static array of strings and hands it out whole through a
 * single accessor. The array carries no keys, so a message is identified only by its position, and
 * the German table in the same package follows the same order, e.g. position 0 is "Error" here and
 * "Fehler" there. Entries containing {%1} carry one slot for an inserted value, such as the
 * service name in "Connecting to {%1}...". The array literal is filled once when the class is
 * initialised, and nothing in this class changes it afterwards.
 */
package unnamed;

/**
 * Declared final, so it cannot be subclassed; every member is static, so the table is reached
 * through the class name.
 */
public final class EnglishStrings {
    /**
     * Position is the only key: entry 0 is "Error", 3 is "Online", 8 is "Offline" and 16 is an
     * empty string. Empty entries still take up a slot, so deleting one, or inserting a message
     * anywhere but the end, shifts every later position by one and puts the wrong text behind each
     * following index. The same text may sit at several positions, as "Contacts", "Send", "Back",
     * "Settings" and "Clear history" do, since an entry is found by index and never by its text.
     */
    private static String [] messages = {
        "Error", "Warning", "Information", "Online", "Away", "DND", "N/A", "Invisible",
        "Offline", "Cancel", "Yes", "Quit", "Continue",
        "Contact list", "Services", "Open dialog", "", "Details", "Back", "Send", "Contacts", "Clear dialog", "Prev",
        "You've received a message from {%1}",
        "No messages. There are no unread messages from this user", "System message", "From: ", "mes #{%1}",
        "Service List", "Contacts", "Connect", "Disconnect", "Status", "Configure", "Connect all", "Disconnect all",
        "Settings", "About", "Help",
        "\n Reason: ", "Connection to {%1} failed. ",
        "All services are already connected. ",
        "Connecting to all configured services... ",
        "All services are now disconnected. ",
        "You are already connected to this service. ",
        "", "Connecting to {%1}...",
        "{%1} settings", "Save", "Login: ", "Password: ", "Encoding: ", "Reconnect to use new login.",
        "Settings",
        "Server polling rate (min): ",
        "Online only mode: ",
        "Enabled",
        "Settings saved.",
        " NOTE: TCP/IP connection requires data plan with full Internet access.",
        " Restart IM+ now.", "\n NOTICE: Work with TCP/IP is more effective, but your phone and operator should support it.",
        "The \"Connection Type\" option was disabled because you phone has no socket support.",
        "Connection Type (needs restart!): ",
        "", "Send", "Back",
        "Can't send an empty message", "Can't send a message to offline MSN user",
        "Registration", "Register", "Register with the license. To purchase an unlimited license, please\n",
        "The license field cannot be empty, please enter the license.",
        "Can`t connect to server. Try one more time?",
        "Unknown critical error", "You can buy full-function, unlimited version at www.vendor.example\n",
        "User details", "Nick: ", "ID: ", "Service: ",
        "Status: ", "Change status", "Change",
        "Invalid command name: ",
        "Unsupported param name: ",
        "Parametr not set: paramName=",
        "Registering,\n please wait... ",
        "Logging in to server,\n please wait... ",
        "Invalid SessionID",
        "Connection to server lost, reconnecting... ",
        "Disconnecting from server",
        "Aim of the application", "Short description", "Use of keys",
        "Easy communications through {%1} systems",
        "IM+ supports {%1} systems.\nApplication requires GPRS connection.\nTechnical support form: http://www.vendor.example/en/support/immidp_support_form.php",
        "All features of IM+ are available from the main menu and labeled soft keys. ", "",
        "or select \"Try\" for trial mode.", "Make sure you have read and agreed with EULA, located here: http://eula.vendor.example/",
        "Keypad is locked.", "Press and hold \"#\" key", "to unlock the keypad.",
        "", "Block keypad", "Connecting... ", "",
        "Can't send a message to offline AOL user", "You", "Confirmation", "Delete {%1} from contact list ?",
        "No", "Delete contact", "Add contact", "Add user",
        "adding contact", "Getting contact list, please wait... ", "Can't add contacts. Please connect to service at first.",
        "Please connect to service.", "Try",
        "IM+ theme",
        "History", "Maximum history size (messages): ",
        "History for this user will be deleted. Continue? ",
        "Clear history", "Play sound: ", "Alert message: ", "Network", "Notification", "Clear history",
        "History is empty.",
        "When you have a new message: ",
        "Interface", "New message", "Add user {%1} to contact list? ", "Sort contacts ", "by status",
        "alphabetically", "Vibration: ",
        "Language",
        "English", "Simplified Chinese", "Traditional Chinese",
        "Set up the time interval between requests to the IM+ server (Polling Rate) to control your connection costs(for HTTP connection type) ",
        "IM+ is not allowed to use network connections now. Please allow connection for IM+. ",
        "Registration successful! ",
        "Authorization failed, please check your login and password. ",
        "Undefined",
        "Group: ", "Collapse", "Expand",
        "Default", "Forest", "Sky", "Midnight",
        "None", "New messages! ",
        "No new messages.", "Compose", "Dialog with ",
        "When user goes online: ", "Action: ",
        "Do nothing", "Play sound", "Vibrate",
        "Show groups",
        "IM+ support", "Please select the service you want to connect to and select \"Configure\" from the program menu.",
        "You are signed in to {%1} on another device.",
        "Messaging is not allowed.",
        "Contact is offline.",
        "You are in invisible mode.",
        "Please, enter correct ID. ",
        "Status message: ", "From IM+ on mobile",
        "Emoticons",
        "Allow user {%1} to add you to his contact list? ",
        "Close dialog",
        "Save settings?",
        "The license is typed incorrectly. The license consists of 15 symbols, letters and digits only, no spaces or special symbols. 0 is zero (not capital \"O\") 1 is one (not lowercase \"L\")."
        , "Active chats", "Insert template", "Host", "Port",
        "Send SMS", "SMS+", "Phone number:", "Text:", "Send SMS", "Check credits", "Add credits", "Add", "Buy Online",
        "Check price", "SMS+ info", "Voucher number:",
        "Please enter your voucher number. To buy a voucher please visit www.vendor.example.",
        "Please enter your voucher number. To buy a voucher please visit www.vendor.example or select commnad 'Buy Online'.",
        "Credits: ", "Price for phone number ",
        "Mail to reply", "Phone to reply",
        "Welcome! Have a pleasant experience! You need to have a license to register. If you don\u0432\u0402\u2122t have a code yet, select \"Try\" or \"Buy Online\"",
        "- go to www.vendor.example OR\n", "- select \"Buy Online\" from the menu on your mobile phone",
        "Buy Online", "Wipe User Information",
        "You are about to wipe all personal information stored by this application. It may include usernames, passwords, e-mail addresses, phone numbers etc. It will NOT remove your license key. Proceed?",
        "User information successfully deleted", "Advanced", "Allow messages from users not on your contact list:",
        "Maximum message length is {%1} characters",
        "You can see this message in ",
        "Can't send empty direct message",
        "Show avatars",
        "Autoconnect on startup",
        "{%1} Authorization request ",
        "Compose direct message", "Compose reply message",
        "Compose retweet message", "Update Timeline",
        "Mark as favorite", "Unmark as favorite", "Open URL",
        "have an authorization request from user: ",
        "Add user {%1} to contact list? ",
        "The username or password is incorrect",
        "Account is locked or suspended. Please login from website: https://login.yahoo.com/",
        "Security lock requiring the use of a CAPTCHA. Please login from website: https://login.yahoo.com/",
        "The account has been deactivated by Yahoo!. Please login from website: https://login.yahoo.com/",
        "The username does not exist",
        "The account is locked due to too many login attempts. Please try again later."
    };

    /**
     * Returns the array object held in the field, not a copy, so every caller sees the same
     * entries in the same order; a message is fetched by indexing into the result, e.g.
     * getMessages()[9] gives "Cancel" after Error, Warning, Information, Online, Away, DND, N/A,
     * Invisible and Offline at 0 to 8.
     */
    public static String[] getMessages() {
        // No bounds check happens here; an index beyond the last entry raises
        // ArrayIndexOutOfBoundsException at the caller's array access, and an empty entry comes
        // back as "" rather than null.
        return messages;
    }
}
