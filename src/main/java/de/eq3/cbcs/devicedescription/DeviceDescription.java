package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * The static description of a device type: its channels and its service parameters.
 */
public class DeviceDescription {

    private final String id;
    private final String type;
    private final int version;
    private final ConfigurationDescription serviceDescription;
    /**
     * A position in this list must equal that entry's ChannelDescription index. HMIPDevice builds
     * one channel per entry in this order, and getChannel(i) returns list position i. The example
     * lists channel 0, then channel 1.
     */
    private final List<ChannelDescription> channelDescriptionList;

    /**
     * @param id                     the description id, e.g. "ASIR_V1"
     * @param type                   the device class, e.g. "SD" for smoke detectors
     * @param version                the description version
     * @param serviceDescription     the service parameters, or null
     * @param channelDescriptionList the channels in index order
     */
    public DeviceDescription(String id, String type, int version, ConfigurationDescription serviceDescription,
                             List<ChannelDescription> channelDescriptionList) {
        this.id = id;
        this.type = type;
        this.version = version;
        this.serviceDescription = serviceDescription;
        this.channelDescriptionList = channelDescriptionList;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public ConfigurationDescription getServiceDescription() {
        return serviceDescription;
    }

    public List<ChannelDescription> getChannelDescriptionList() {
        return channelDescriptionList;
    }
}
