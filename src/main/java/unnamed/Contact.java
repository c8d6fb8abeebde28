package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One contact of an IM account: transport char, id, nick, group, status message,
 * status byte (1 Online, 2 Away, 3 DND, 4 N/A, 5 Invisible, 6 Offline) and avatar image. It is
 * keyed everywhere by describe() = makeKey(transport, id). A null status message means "none
 * given".
 */
public class Contact {
    private static final String[] STATUS_TOKENS = {"on", "away", "dnd", "na", "inv", "off"};

    private final char transport;
    private final String id;
    private String nick;
    private String group;
    private String statusMessage;
    private byte status;
    private Image image;

    /** A contact known only by its key; the nick starts as the id and the status as offline. */
    public Contact(char transport, String id) {
        this(transport, id, id, (byte) 6, null);
    }

    public Contact(char transport, String id, String nick, byte status, String statusMessage) {
        this.transport = transport;
        this.id = id;
        this.nick = nick;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public final String describe() {
        return makeKey(transport, id);
    }

    public final char getTransport() {
        return transport;
    }

    public final String getId() {
        return id;
    }

    public final String getNick() {
        return nick;
    }

    public final void setNick(String nick) {
        this.nick = nick;
    }

    /** The group name. */
    public final String getGroup() {
        return group;
    }

    public final void setGroup(String group) {
        this.group = group;
    }

    /** The status message. */
    public final String getStatusMessage() {
        return statusMessage;
    }

    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public final byte getStatus() {
        return status;
    }

    public final void setStatus(byte status) {
        this.status = status;
    }

    public final String getStatusText() {
        return statusText(status);
    }

    public final Image getImage() {
        return image != null ? image : ImageCache.getDefaultAvatar();
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    public final boolean isTwitter() {
        return transport == 'W';
    }

    /** True for contacts that may be deleted from the list: all but the Twitter timelines. */
    public final boolean isOtherNetwork() {
        return !isTwitter();
    }

    /** True while ControlHub holds unread messages from this contact. */
    public final boolean hasUnread() {
        return ControlHub.getInstance().hasUnread(this);
    }

    /** The key of a contact, e.g. 'I' and "12345" give "I12345". */
    public static String makeKey(char transport, String id) {
        return transport + (id == null ? "" : id);
    }

    /** The gate's st(..) token of a status byte: 1 on, 2 away, 3 dnd, 4 na, 5 inv, else off. */
    public static String statusAbbrev(byte status) {
        if (status < 1 || status > 6) {
            status = 6;
        }
        return STATUS_TOKENS[status - 1];
    }

    /** Reads an st(..) token or "1".."6", ignoring case; anything else, null included, is 6. */
    public static byte parseStatus(String token) {
        if (token == null) {
            return 6;
        }
        token = token.trim().toLowerCase();
        for (int i = 0; i < STATUS_TOKENS.length; i++) {
            if (STATUS_TOKENS[i].equals(token) || String.valueOf(i + 1).equals(token)) {
                return (byte) (i + 1);
            }
        }
        return 6;
    }

    /** The localized status name: the string tables hold Online .. Offline at 3..8. */
    public static String statusText(byte status) {
        return Strings.get(2 + status);
    }
}
