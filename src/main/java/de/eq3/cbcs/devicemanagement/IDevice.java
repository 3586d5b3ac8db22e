package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicedescription.DeviceType;

import java.util.ArrayList;

/**
 * A live device of an access point.
 */
public interface IDevice {

    /**
     * @return the device ID (SGTIN)
     */
    String getID();

    /**
     * @return the radio address as hex
     */
    String getAddress();

    DeviceType getDeviceType();

    DeviceDescription getDeviceDescription();

    IAccessPoint getAccessPoint();

    /**
     * HMIPDevice starts every device at INCLUDED.
     */
    InclusionState getInclusionState();

    /**
     * @return the firmware version as 0xMMmmpp
     */
    int getFirmwareVersion();

    /**
     * @return the available firmware version as 0xMMmmpp
     */
    int getAvailableFirmwareVersion();

    HMIPDeviceFirmwareUpdateState getUpdateState();

    HMIPDeviceFirmwareLiveUpdateState getLiveServerUpdateState();

    ListenerMode getListenerMode();

    boolean isReachable();

    boolean isAnyConfigurationTransmissionPending();

    long getLastCyclicInfoTelegramTimestamp();

    /**
     * HMIPDevice returns its own mutable list here, not a copy.
     */
    ArrayList<IChannel> getChannelList();

    /**
     * HMIPDevice indexes by list position and throws outside the list's range.
     */
    IChannel getChannel(int index);
}
