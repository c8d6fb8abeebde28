package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * One reply line from the gate: "Name attr(value) attr(value)...". The name is the first word
 * (callers compare it ignoring case); attributes come in any order, a value runs from its '(' to
 * the first ')' and may hold spaces. Attribute names are looked up ignoring case. getAttribute
 * gives the raw value, every other getter the percent-decoded one (%XX bytes read as UTF-8; a '%'
 * without two hex digits stays as it is). Parsing never throws: a blank or odd line gives an
 * empty type and no attributes.
 */
final class Message {
    private static final String HEX = "0123456789ABCDEF";

    private String type = "";
    private final Hashtable attributes = new Hashtable();

    public Message(String line) {
        if (line == null) {
            return;
        }
        line = line.trim();
        int space = line.indexOf(' ');
        if (space < 0) {
            type = line;
            return;
        }
        type = line.substring(0, space);

        int pos = space + 1;
        while (pos < line.length()) {
            int open = line.indexOf('(', pos);
            if (open < 0) {
                break;
            }
            String name = line.substring(pos, open).trim();
            // Stray words before the name are skipped: only the last word counts.
            int gap = name.lastIndexOf(' ');
            if (gap >= 0) {
                name = name.substring(gap + 1);
            }
            int close = line.indexOf(')', open + 1);
            String value;
            if (close < 0) {
                value = line.substring(open + 1);
                pos = line.length();
            } else {
                value = line.substring(open + 1, close);
                pos = close + 1;
            }
            if (name.length() > 0) {
                String key = name.toLowerCase();
                // The first occurrence of an attribute wins.
                if (!attributes.containsKey(key)) {
                    attributes.put(key, value);
                }
            }
        }
    }

    public final String getType() {
        return type;
    }

    public final boolean hasAttribute(String name) {
        return name != null && attributes.containsKey(name.toLowerCase());
    }

    /** The raw (still escaped) value, or null when absent. */
    public final Object getAttribute(String name) {
        if (name == null) {
            return null;
        }
        return attributes.get(name.toLowerCase());
    }

    /** The decoded value, or null when absent. */
    public final String getString(String name) {
        return decode((String) getAttribute(name));
    }

    /** The decoded value as a number; 0 when absent or not a number. */
    public final int getInt(String name) {
        String value = getString(name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The first char of tr(..), or 0 when absent or empty. */
    public final char getTransport() {
        String value = getString("tr");
        if (value == null || value.length() == 0) {
            return (char) 0;
        }
        return value.charAt(0);
    }

    public final String getId() {
        return getString("id");
    }

    public final String getNick() {
        return getString("nick");
    }

    public final String getLgn() {
        return getString("lgn");
    }

    public final String getInst() {
        return getString("inst");
    }

    /** The st(..) token, for Contact.parseStatus. */
    public final String getStatus() {
        return getString("st");
    }

    public final byte getCode() {
        return (byte) getInt("code");
    }

    public final String getDesc() {
        return getString("desc");
    }

    /** Never null: "" when absent. */
    public final String getHash() {
        String value = getString("hash");
        return value == null ? "" : value;
    }

    public final int getSize() {
        return getInt("size");
    }

    public final String getText() {
        return getString("text");
    }

    public final String getExtOpts() {
        return getString("extOpts");
    }

    public final String getTime() {
        return getString("time");
    }

    public final String getCleHash() {
        return getString("clehash");
    }

    /** True for end(true). */
    public final boolean isEnd() {
        return "true".equalsIgnoreCase(getString("end"));
    }

    /**
     * Makes a value safe inside "attr(...)": '%', '(', ')' and control chars (CR, LF...) become
     * %XX with uppercase hex. Other chars, non-ASCII included, stay as they are. Null gives "".
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' || c == '(' || c == ')' || c < 0x20) {
                sb.append('%');
                sb.append(HEX.charAt((c >> 4) & 0xF));
                sb.append(HEX.charAt(c & 0xF));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * XORs each char of text with the key char at the same position modulo the key length. Null
     * text gives ""; a null or empty key leaves the text as it is.
     */
    public static String xorCipher(String text, String key) {
        if (text == null) {
            return "";
        }
        if (key == null || key.length() == 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            sb.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        }
        return sb.toString();
    }

    /** Two uppercase hex digits per char (its low byte). Null gives "". */
    public static String encodeHex(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(HEX.charAt((c >> 4) & 0xF));
            sb.append(HEX.charAt(c & 0xF));
        }
        return sb.toString();
    }

    // Turns each run of %XX into bytes read as UTF-8; everything else is copied.
    private static String decode(String value) {
        if (value == null || value.indexOf('%') < 0) {
            return value;
        }
        StringBuffer sb = new StringBuffer(value.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length() && hexValue(value.charAt(i + 1)) >= 0
                    && hexValue(value.charAt(i + 2)) >= 0) {
                bytes.write(hexValue(value.charAt(i + 1)) * 16 + hexValue(value.charAt(i + 2)));
                i += 3;
            } else {
                flush(bytes, sb);
                sb.append(c);
                i++;
            }
        }
        flush(bytes, sb);
        return sb.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, StringBuffer sb) {
        if (bytes.size() == 0) {
            return;
        }
        byte[] b = bytes.toByteArray();
        bytes.reset();
        try {
            sb.append(new String(b, "UTF-8"));
        } catch (Exception e) {
            for (int i = 0; i < b.length; i++) {
                sb.append((char) (b[i] & 0xFF));
            }
        }
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }
}
