package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the images bundled in the JAR root once and keeps them in a static table. Bare names map
 * to "/" + name + ".png". A file that cannot be loaded gives null.
 */
public final class ImageCache {
    private static Hashtable images = new Hashtable();

    private ImageCache() {
    }

    public static synchronized Image loadImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                images.put(path, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    public static Image getCachedImage(String name) {
        if (!name.startsWith("/")) {
            name = "/" + name + ".png";
        }
        return loadImage(name);
    }

    /**
     * Status 1 online .. 6 offline; any other value gets the offline icon.
     */
    public static Image getStatusIcon(byte status) {
        if (status < 1 || status > 6) {
            status = 6;
        }
        return loadImage("/status_" + status + ".png");
    }

    /**
     * One icon per service letter; an unknown letter gets the generic service icon.
     */
    public static Image getTransportIcon(char transport) {
        String path = "/tr_" + transport + ".png";
        Image image = loadImage(path);
        if (image == null) {
            image = loadImage("/tr_default.png");
            if (image != null) {
                images.put(path, image);
            }
        }
        return image;
    }

    public static Image getContactImage(Contact contact) {
        return getStatusIcon(contact.getStatus());
    }

    public static Image getTransportImage(Contact contact) {
        return getTransportIcon(contact.getTransport());
    }

    public static Image getUnreadIcon() {
        return loadImage("/message.png");
    }

    public static Image getDefaultAvatar() {
        return loadImage("/avatar.png");
    }
}
