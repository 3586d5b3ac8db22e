package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Shows the central device's link channels to the logic layer as one remote control device: its key
 * channel n stands for CENTRAL_DEVICE channel n. The server puts the instance into the local map
 * "LegacyAPIVirtualRemoteControlMap" under "LegacyAPIVirtualRemoteControlInstanceKey".
 */
public class VirtualRemoteControl implements Shareable {

    private static final String DEVICE_TYPE = "VIRTUAL_REMOTE_CONTROL";
    /**
     * Sender id under which central links are named in LinkUtil.
     */
    private static final String CENTRAL_DEVICE = "CENTRAL_DEVICE";
    /**
     * Central channel 63 never gets a key channel, and link lookups skip it.
     */
    private static final int RESERVED_CHANNEL_INDEX = 63;

    private final String address;
    private final String formerAddress;
    private final int keyChannelCount;
    private final boolean enabled;

    /**
     * @param address         its legacy address
     * @param formerAddress   the address it had before, or null
     * @param keyChannelCount the number of key channels
     * @param enabled         true if it is on
     */
    public VirtualRemoteControl(String address, String formerAddress, int keyChannelCount, boolean enabled) {
        this.address = address;
        this.formerAddress = formerAddress;
        this.keyChannelCount = keyChannelCount;
        this.enabled = enabled;
    }

    public boolean isVirtualRemoteControlEnabled() {
        return enabled;
    }

    /**
     * @return the central channel that is no key; value reports are linked to it
     */
    public int getReservedChannelIndex() {
        return RESERVED_CHANNEL_INDEX;
    }

    /**
     * @param id a device or channel address
     * @return true if it is the address of this device or of one of its channels
     */
    public boolean isIdMatching(String id) {
        return isAddressOf(address, id);
    }

    /**
     * @return the legacy description of the device
     */
    public DeviceDescription getDeviceDescription() {
        DeviceDescription description = new DeviceDescription();
        description.setType(DEVICE_TYPE);
        description.setAddress(address);
        description.setParent("");
        description.setParentType("");
        description.setParamSets(new String[]{"MASTER"});
        // rangeClosed includes keyChannelCount. With 4 key channels there are 5 children, and
        // channel 0 is maintenance.
        description.setChildren(IntStream.rangeClosed(0, keyChannelCount).mapToObj(this::channelAddress).toArray(String[]::new));
        description.setFlags(1);
        return description;
    }

    /**
     * @return the legacy descriptions of its channels 0..n; the key channels are link senders
     */
    public List<DeviceDescription> getChannelDescriptions() {
        // Key channels may send every link type: all LinkType names, joined by spaces.
        String linkSourceRoles = Arrays.stream(LinkType.values()).map(Enum::name).collect(Collectors.joining(" "));
        List<DeviceDescription> channels = new ArrayList<>();
        // Uses the same 0..keyChannelCount range as the device's children, so the two lists match.
        for (int i = 0; i <= keyChannelCount; i++) {
            DeviceDescription channel = new DeviceDescription();
            channel.setType(i == 0 ? "MAINTENANCE" : "KEY");
            channel.setAddress(channelAddress(i));
            channel.setParent(address);
            channel.setParentType(DEVICE_TYPE);
            channel.setIndex(i);
            // Only key channels get a LINK paramset, and channel 0 gets no link roles.
            channel.setParamSets(i == 0 ? new String[]{"MASTER", "VALUES"} : new String[]{"MASTER", "VALUES", "LINK"});
            channel.setFlags(1);
            channel.setDirection(i == 0 ? 0 : 1);
            channel.setLinkSourceRoles(i == 0 ? "" : linkSourceRoles);
            channel.setLinkTargetRoles("");
            channels.add(channel);
        }
        return channels;
    }

    /**
     * @param flags the flags of the legacy call
     * @param vertx the vertx instance
     * @return a link from its key channel to every device channel linked to that central channel
     */
    public LinkInfo[] getLinkInfosForPhysicalDeviceAddress(Integer flags, Vertx vertx) {
        List<LinkInfo> links = new ArrayList<>();
        // Every device is scanned on each call, so the cost grows with the channels of all
        // devices.
        LocalMap<String, IDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        for (IDevice device : devices.values()) {
            List<IChannel> channels = device.getChannelList();
            // The list position is the receiver channel, both in the address and in the LinkUtil
            // key.
            for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
                for (LinkPartner partner : channels.get(channelIndex).getLinkPartners()) {
                    // Skips links being removed and links to the reserved channel, which has no
                    // key channel to send from.
                    if (partner.isCentralDeviceLink()
                            && partner.getState() != LinkState.TO_BE_REMOVED
                            && partner.getChannelIndex() != RESERVED_CHANNEL_INDEX) {
                        // Names are looked up under CENTRAL_DEVICE and the central channel, so
                        // setLinkInfo must use the same key to be found here.
                        LinkData data = LinkUtil.getLinkInfo(CENTRAL_DEVICE, partner.getChannelIndex(), device.getID(), channelIndex);
                        LinkInfo link = new LinkInfo();
                        link.setSender(channelAddress(partner.getChannelIndex()));
                        link.setReceiver(DeviceUtil.getChannelAddress(device.getID(), channelIndex));
                        link.setName(data.getName());
                        link.setDescription(data.getDescription());
                        link.setFlags(0);
                        links.add(link);
                    }
                }
            }
        }
        return links.toArray(new LinkInfo[0]);
    }

    /**
     * Deletes in the backend the entries of its former address (device and channels).
     *
     * @param interfaceId        the interface id
     * @param backendClient      the backend client
     * @param backendDescriptions the backend's descriptions
     * @return the backend's descriptions without those entries; as given where there are none
     */
    public DeviceDescription[] handleIDMigration(String interfaceId, IBackendApi backendClient,
                                                 DeviceDescription[] backendDescriptions) {
        // Without a former address there is nothing to migrate, and a null array comes back as
        // null.
        if (formerAddress == null || backendDescriptions == null) {
            return backendDescriptions;
        }
        // Collects only the former device and its channels, not addresses that merely start with
        // the same text.
        String[] formerAddresses = Arrays.stream(backendDescriptions)
                .map(DeviceDescription::getAddress)
                .filter(id -> isAddressOf(formerAddress, id))
                .toArray(String[]::new);
        // Skips the backend call when no former entries are present.
        if (formerAddresses.length == 0) {
            return backendDescriptions;
        }
        // Runs before filtering. If it throws, the exception propagates and no descriptions are
        // returned.
        backendClient.deleteDevices(interfaceId, formerAddresses);
        return Arrays.stream(backendDescriptions)
                .filter(description -> !isAddressOf(formerAddress, description.getAddress()))
                .toArray(DeviceDescription[]::new);
    }

    private String channelAddress(int channelIndex) {
        return address + DeviceUtil.ADDRESS_SEPERATOR + channelIndex;
    }

    /**
     * The separator suffix stops "ABC" from matching "ABC1", and the exact address matches the
     * device itself. A null id throws NullPointerException.
     */
    private static boolean isAddressOf(String deviceAddress, String id) {
        return id.equals(deviceAddress) || id.startsWith(deviceAddress + DeviceUtil.ADDRESS_SEPERATOR);
    }
}
