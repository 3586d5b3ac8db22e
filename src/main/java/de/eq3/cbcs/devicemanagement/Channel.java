/*
 * Holds the run-time side of one channel: the static ChannelDescription answers parameter lookups,
 * while a map of received values and a list of link partners change as the device reports. Both
 * collections are concurrent, so threads can read and write them without an outside lock.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live channel: the received values and the link partners of a channel description.
 */
public class Channel implements IChannel {

    private final ChannelDescription channelDescription;
    /**
     * Keyed by parameter name; each put replaces the earlier value for that name whatever the
     * timestamps, and names must not be null because ConcurrentHashMap rejects null keys.
     */
    private final Map<String, IParameterValue> parameterValues = new ConcurrentHashMap<>();
    private final List<LinkPartner> linkPartners = new CopyOnWriteArrayList<>();

    public Channel(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public ChannelDescription getChannelDescription() {
        return channelDescription;
    }

    @Override
    public AbstractParameter getStateParameter(String name) {
        ChannelTypeDescription type = channelDescription.getChannelTypeDescription();
        // Returns null both when the channel type has no VALUES parameters and when none of them
        // has this name.
        return type.getStateDescription() == null ? null : type.getStateDescription().getParameter(name);
    }

    @Override
    public AbstractParameter getConfigurationParameter(String name) {
        ChannelTypeDescription type = channelDescription.getChannelTypeDescription();
        return type.getConfigurationDescription() == null ? null : type.getConfigurationDescription().getParameter(name);
    }

    @Override
    public IParameterValue getParameterValue(String name) {
        return parameterValues.get(name);
    }

    /**
     * Stores a value received from the device.
     *
     * @param name      the parameter name
     * @param value     the value
     * @param timestamp the time it was received
     */
    public void setParameterValue(String name, Object value, long timestamp) {
        parameterValues.put(name, new ParameterValue(value, timestamp));
    }

    @Override
    public List<LinkPartner> getLinkPartners() {
        return linkPartners;
    }

    @Override
    public LinkPartner getLinkPartner(String linkPartnerID, int channelIndex) {
        // Matches on both partner ID and channel index and returns the first hit, whatever its
        // LinkState.
        return linkPartners.stream()
                .filter(partner -> partner.getLinkPartnerID().equals(linkPartnerID) && partner.getChannelIndex() == channelIndex)
                .findFirst()
                .orElse(null);
    }
}
