package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The names and descriptions of links, by (sender id, sender channel, receiver id, receiver channel),
 * held in memory.
 */
public class LinkUtil {

    /**
     * One shared instance returned for every link without an entry.
     */
    private static final LinkData NO_LINK_DATA = new LinkData("", "");

    /**
     * List.of keys compare all four parts by value, with the channels boxed to Integer. List.of
     * rejects null, so a null id throws NullPointerException.
     */
    private static final Map<List<Object>, LinkData> LINK_DATA = new ConcurrentHashMap<>();

    /**
     * @return the name and description of the link; empty texts where none is stored
     */
    public static LinkData getLinkInfo(String senderId, int senderChannel, String receiverId, int receiverChannel) {
        return LINK_DATA.getOrDefault(List.of(senderId, senderChannel, receiverId, receiverChannel), NO_LINK_DATA);
    }

    public static void setLinkInfo(String senderId, int senderChannel, String receiverId, int receiverChannel,
                                   String name, String description) {
        // Replaces any entry stored for the same four parts.
        LINK_DATA.put(List.of(senderId, senderChannel, receiverId, receiverChannel), new LinkData(name, description));
    }

    public static void removeLinkInfo(String senderId, int senderChannel, String receiverId, int receiverChannel) {
        LINK_DATA.remove(List.of(senderId, senderChannel, receiverId, receiverChannel));
    }
}
