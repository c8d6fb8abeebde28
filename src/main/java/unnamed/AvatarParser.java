package unnamed;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the multipart reply of get_avatar. Each part, after a "--boundary" line, has the headers
 * X-Tr (transport), X-Id (contact id), X-Hash and Content-Length, an empty line and that many bytes
 * of PNG. The image is set on the contact in the item store, its hash is remembered, and the
 * contact's row is redrawn. "--boundary--" ends the reply.
 */
final class AvatarParser {
    private AvatarParser() {
    }

    static void parse(InputStream input, String boundary) throws IOException {
        String start = "--" + boundary;
        String end = start + "--";
        DataInputStream in = new DataInputStream(input);
        String line;
        while ((line = readLine(in)) != null) {
            if (line.equals(end)) {
                break;
            }
            if (!line.equals(start)) {
                continue;
            }
            char transport = 0;
            String id = null;
            String hash = "";
            int length = -1;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (name.equals("x-tr") && value.length() > 0) {
                    transport = value.charAt(0);
                } else if (name.equals("x-id")) {
                    id = value;
                } else if (name.equals("x-hash")) {
                    hash = value;
                } else if (name.equals("content-length")) {
                    length = Integer.parseInt(value);
                }
            }
            if (length < 0) {
                continue;
            }
            byte[] data = new byte[length];
            in.readFully(data);
            if (id == null) {
                continue;
            }
            Contact contact = IMLoader.getItemStore().getContact(Contact.makeKey(transport, id));
            if (contact == null) {
                continue;
            }
            try {
                contact.setImage(Image.createImage(data, 0, length));
            } catch (IllegalArgumentException e) {
                // not a decodable image: this part is skipped
                continue;
            }
            AvatarStore.storeHash(transport, id + " " + hash);
            SessionManager.getInstance().refreshContact(contact);
        }
    }

    /** One line without its "\r\n" (or "\n"), read byte by byte; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b >= 0 && b != '\n') {
            sb.append((char) b);
            b = in.read();
        }
        int len = sb.length();
        if (len > 0 && sb.charAt(len - 1) == '\r') {
            sb.setLength(len - 1);
        }
        return sb.toString();
    }
}
