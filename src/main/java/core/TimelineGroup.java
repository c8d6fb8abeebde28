/*
 * Contact built from another contact's transport, id and nick, with the byte 1 and an empty string
 * as its remaining constructor arguments.
 */
package core;

import unnamed.Contact;
import unnamed.ImageCache;

public final class TimelineGroup extends Contact {

    public TimelineGroup(Contact contact, String url,
            String coords, boolean addGroup, String ticks) {
        super(contact.getTransport(), contact.getId(),
                contact.getNick(), (byte) 1, "");
        // Ids are compared exactly and case-sensitively. Only the four ids listed get a cached
        // icon, and any other id leaves the image as the super constructor set it.
        if (contact.getId().equals("Favorites")) {
            setImage(ImageCache.getCachedImage("/tw_favorite.png"));
        } else if (contact.getId().equals("Replies")) {
            setImage(ImageCache.getCachedImage("/tw_reply.png"));
        } else if (contact.getId().equals("DirectMessages")) {
            setImage(ImageCache.getCachedImage("/tw_direct.png"));
        } else if (contact.getId().equals("FriendsTimeline")) {
            setImage(ImageCache.getCachedImage("/tw_timeline.png"));
        }
    }
}
