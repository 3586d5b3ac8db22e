package de.eq3.cbcs.devicemanagement;

/**
 * The other end of a channel's link.
 */
public class LinkPartner {

    /**
     * This is a pseudo device ID that marks a link to the central device rather than to another
     * device.
     */
    private static final String CENTRAL_DEVICE = "CENTRAL_DEVICE";

    private final String linkPartnerID;
    private final int channelIndex;
    private final LinkState state;

    /**
     * @param linkPartnerID the partner's device ID, or "CENTRAL_DEVICE"
     * @param channelIndex  the partner's channel index
     * @param state         the link's state
     */
    public LinkPartner(String linkPartnerID, int channelIndex, LinkState state) {
        this.linkPartnerID = linkPartnerID;
        this.channelIndex = channelIndex;
        this.state = state;
    }

    public String getLinkPartnerID() {
        return linkPartnerID;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public LinkState getState() {
        return state;
    }

    /**
     * @return true if the partner is the central device
     */
    public boolean isCentralDeviceLink() {
        // The constant is compared first, so a null partner ID gives false instead of throwing.
        // The match is exact and case-sensitive.
        return CENTRAL_DEVICE.equals(linkPartnerID);
    }
}
