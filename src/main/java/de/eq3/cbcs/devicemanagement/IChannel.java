package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelDescription;

import java.util.List;

/**
 * A live channel of a device.
 */
public interface IChannel {

    /**
     * Channel's implementation returns the live link partner list and gives null from the
     * parameter lookups when its type lacks a state or configuration description.
     */
    ChannelDescription getChannelDescription();

    /**
     * @param name the parameter name
     * @return the state parameter of that name, or null
     */
    AbstractParameter getStateParameter(String name);

    /**
     * @param name the parameter name
     * @return the configuration parameter of that name, or null
     */
    AbstractParameter getConfigurationParameter(String name);

    /**
     * @param name the parameter name
     * @return the last received value of that parameter, or null
     */
    IParameterValue getParameterValue(String name);

    /**
     * @return the channel's list of link partners
     */
    List<LinkPartner> getLinkPartners();

    /**
     * @param linkPartnerID the partner's device ID
     * @param channelIndex  the partner's channel index
     * @return that link partner, or null
     */
    LinkPartner getLinkPartner(String linkPartnerID, int channelIndex);
}
