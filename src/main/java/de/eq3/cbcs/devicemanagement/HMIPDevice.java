/*
 * Models one radio device at run time. The constructor builds one Channel per ChannelDescription
 * of the type, in list order, and those channels then collect received values and link partners.
 * The other fields are volatile run-time state, each with its own setter, so a read sees the
 * latest write from any thread, but no two fields are ever updated together atomically.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicedescription.DeviceType;

import java.util.ArrayList;

/**
 * A live radio device: one channel per channel description of its type, and the state that changes
 * at run time.
 */
public class HMIPDevice implements IDevice {

    private final String id;
    private final String address;
    private final DeviceType deviceType;
    private final IAccessPoint accessPoint;
    /**
     * Filled in the constructor; getChannel indexes by list position, not by
     * ChannelDescription.getIndex, so the two agree only when the descriptions come in index
     * order.
     */
    private final ArrayList<IChannel> channelList = new ArrayList<>();

    /**
     * A new device starts as included, up to date, always listening and reachable; firmware
     * versions and the cyclic info timestamp stay zero until set.
     */
    private volatile InclusionState inclusionState = InclusionState.INCLUDED;
    private volatile int firmwareVersion;
    private volatile int availableFirmwareVersion;
    private volatile HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
    private volatile HMIPDeviceFirmwareLiveUpdateState liveServerUpdateState =
            HMIPDeviceFirmwareLiveUpdateState.LIVE_UPDATE_NOT_SUPPORTED;
    private volatile ListenerMode listenerMode = ListenerMode.ALWAYS;
    private volatile boolean reachable = true;
    private volatile boolean configurationTransmissionPending;
    private volatile long lastCyclicInfoTelegramTimestamp;

    /**
     * @param id          the device ID (SGTIN)
     * @param address     the radio address as hex
     * @param deviceType  the device type
     * @param accessPoint the access point that serves the device
     */
    public HMIPDevice(String id, String address, DeviceType deviceType, IAccessPoint accessPoint) {
        this.id = id;
        this.address = address;
        this.deviceType = deviceType;
        this.accessPoint = accessPoint;
        // deviceType and its description must be non-null; an empty channel list leaves the device
        // with no channels.
        for (ChannelDescription channelDescription : deviceType.getDeviceDescription().getChannelDescriptionList()) {
            channelList.add(new Channel(channelDescription));
        }
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        // Read through the type on each call, so it always matches getDeviceType.
        return deviceType.getDeviceDescription();
    }

    @Override
    public IAccessPoint getAccessPoint() {
        return accessPoint;
    }

    @Override
    public InclusionState getInclusionState() {
        return inclusionState;
    }

    public void setInclusionState(InclusionState inclusionState) {
        this.inclusionState = inclusionState;
    }

    @Override
    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Stored as given; in the 0xMMmmpp layout IDevice documents, 0x010203 reads as 1.2.3.
     */
    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public int getAvailableFirmwareVersion() {
        return availableFirmwareVersion;
    }

    public void setAvailableFirmwareVersion(int availableFirmwareVersion) {
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    @Override
    public HMIPDeviceFirmwareUpdateState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
        this.updateState = updateState;
    }

    @Override
    public HMIPDeviceFirmwareLiveUpdateState getLiveServerUpdateState() {
        return liveServerUpdateState;
    }

    public void setLiveServerUpdateState(HMIPDeviceFirmwareLiveUpdateState liveServerUpdateState) {
        this.liveServerUpdateState = liveServerUpdateState;
    }

    @Override
    public ListenerMode getListenerMode() {
        return listenerMode;
    }

    public void setListenerMode(ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    @Override
    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    @Override
    public boolean isAnyConfigurationTransmissionPending() {
        // Reports only the single flag set by setConfigurationTransmissionPending; nothing here
        // derives it from the channels.
        return configurationTransmissionPending;
    }

    public void setConfigurationTransmissionPending(boolean configurationTransmissionPending) {
        this.configurationTransmissionPending = configurationTransmissionPending;
    }

    @Override
    public long getLastCyclicInfoTelegramTimestamp() {
        return lastCyclicInfoTelegramTimestamp;
    }

    public void setLastCyclicInfoTelegramTimestamp(long lastCyclicInfoTelegramTimestamp) {
        this.lastCyclicInfoTelegramTimestamp = lastCyclicInfoTelegramTimestamp;
    }

    @Override
    public ArrayList<IChannel> getChannelList() {
        // Returns the internal list itself, so changes a caller makes to it change the device's
        // channels.
        return channelList;
    }

    @Override
    public IChannel getChannel(int index) {
        // Throws IndexOutOfBoundsException for a negative index or one at or past the channel
        // count; with channels 0 and 1, getChannel(2) throws.
        return channelList.get(index);
    }
}
