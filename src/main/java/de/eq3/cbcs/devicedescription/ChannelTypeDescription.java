package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * The description of a channel type: its function, its link role and its parameters.
 */
public class ChannelTypeDescription {

    private final ChannelType channelType;
    private final LinkRole linkRole;
    /**
     * The caller's list is kept, not copied. The example passes immutable List.of values, so code
     * must not add to it.
     */
    private final List<LinkType> linkTypes;
    /**
     * Each of the three descriptions may be null when the channel type has none.
     * Channel.getStateParameter and getConfigurationParameter check for null and return null
     * instead of throwing.
     */
    private final StateDescription stateDescription;
    private final ConfigurationDescription configurationDescription;
    private final ConfigurationDescription linkConfigurationDescription;

    /**
     * @param channelType                  the function of the channel
     * @param linkRole                     its part in a link
     * @param linkTypes                    the kinds of link it offers
     * @param stateDescription             its VALUES parameters, or null
     * @param configurationDescription     its MASTER parameters, or null
     * @param linkConfigurationDescription its LINK parameters, or null
     */
    public ChannelTypeDescription(ChannelType channelType, LinkRole linkRole, List<LinkType> linkTypes,
                                  StateDescription stateDescription,
                                  ConfigurationDescription configurationDescription,
                                  ConfigurationDescription linkConfigurationDescription) {
        this.channelType = channelType;
        this.linkRole = linkRole;
        this.linkTypes = linkTypes;
        this.stateDescription = stateDescription;
        this.configurationDescription = configurationDescription;
        this.linkConfigurationDescription = linkConfigurationDescription;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public LinkRole getLinkRole() {
        return linkRole;
    }

    public List<LinkType> getLinkTypes() {
        return linkTypes;
    }

    public StateDescription getStateDescription() {
        return stateDescription;
    }

    public ConfigurationDescription getConfigurationDescription() {
        return configurationDescription;
    }

    public ConfigurationDescription getLinkConfigurationDescription() {
        return linkConfigurationDescription;
    }
}
