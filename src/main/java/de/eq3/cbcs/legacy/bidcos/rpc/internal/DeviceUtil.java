/*
 * Translates between the legacy RPC interface and the device model held in the Vert.x shared map
 * "devicemanagement.hmip.devices" and on the first master access point. Addresses are "<id>" or
 * "<id>:<channel>"; most public methods resolve them with getDeviceID, getChannelIndex and
 * getDevice before acting. Read calls build device, paramset and value structures from the device
 * descriptions. Write, link, exclusion and update calls become command DTOs sent as JSON on
 * "backend.command.hmip", and blind levels go to a correction queue instead. Static state shared
 * by all callers shapes every result: the address prefix, the legacy Properties, the enum-ordinal
 * mode and one buffered partial setValue command.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.channelspecification.EpaperTextColor;
import de.eq3.cbcs.devicedescription.channelspecification.OpticalSignalBehaviour;
import de.eq3.cbcs.devicedescription.channelspecification.Repetitions;
import de.eq3.cbcs.devicedescription.channelspecification.SignalAcoustic;
import de.eq3.cbcs.devicedescription.channelspecification.SimpleRGBColor;
import de.eq3.cbcs.devicedescription.channelspecification.SoundFile;
import de.eq3.cbcs.devicedescription.channelspecification.TextIcon;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.GeneralStateParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.UndefinedValue;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.internal.MulticastFilterUtil;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceRawApplicationFrameCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceUpdateCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Auxilary methods for the legacy api.
 */
public class DeviceUtil {

    /**
     * Name of a value that no device reports. addSpecialParameter advertises it on maintenance
     * channels, and getValue answers it from the device's firmware update state rather than from
     * channel values.
     */
    public static final String DEVICE_STATE_UPDATE_PENDING = "UPDATE_PENDING";
    /**
     * Write-only string pseudo parameter. setValue never forwards it as such; it parses it into
     * real state values and sends them through putParameterSet, one command per combined group.
     */
    public static final String DEVICE_STATE_COMBINED_PARAMETER = "COMBINED_PARAMETER";
    /**
     * Pseudo event parameters announced next to a channel's PRESS_LONG parameter, so a VALUES
     * description containing PRESS_LONG also lists these two ACTION entries.
     */
    public static final String DEVICE_STATE_PRESS_LONG_RELEASE = "PRESS_LONG_RELEASE";
    public static final String DEVICE_STATE_PRESS_LONG_START = "PRESS_LONG_START";

    /**
     * Special value key accepted on any address of a device. getValue returns the last stored OEM
     * container, and setValue sends the given text as raw application frame bytes; in both methods
     * this check runs before the device-level rejection.
     */
    public static final String DEVICE_VALUE_KEY_OEM_CONTAINER = "OEM";
    /**
     * Shared local map keyed by full device ID, holding the last OEM container as text. This class
     * only reads it, so getValue returns null for a device with no entry.
     */
    public static final String SHARED_MAP_DEVICE_LAST_OEM_CONTAINER = "device.last.oem.container";


    /**
     * Bit tested in the excludeDevice flags: when it is set and the device is unreachable, the
     * exclusion command is sent with its request flag cleared. For example flags 6 has the bit and
     * flags 4 does not.
     */
    public static final int DELETE_FLAG_FORCE = 2;
    public static final int DELETE_FLAG_DEFER = 4;

    /**
     * Splits a legacy address into a device part and a channel index, e.g. "XYZ:3". Any address
     * without it counts as a device address, and only the pieces before the first separator and
     * between the first and second are read.
     */
    public static final String ADDRESS_SEPERATOR = ":";
    /**
     * Returned by getChannelIndex for device addresses. A channel-list size is never at most -1,
     * so the usual "size <= channelIndex" mismatch check always passes for it, and each method
     * must handle it on its own before calling getChannel.
     */
    public static final int DEVICE_CHANNEL_INDEX = -1;
    /**
     * Index of the maintenance channel. INSTALL_TEST, UPDATE_PENDING and
     * MULTICAST_ROUTER_MODULE_ENABLED are added only on it, and addVirtualConfigurationParameter
     * reports the last of these only for it.
     */
    public static final int MAINTANCE_CHANNEL_IDX = 0;

    /**
     * Key in the legacy Properties; if it is absent or holds anything but "true" (in any case),
     * backup channels are off. That takes away the LINK paramset, link flag and link direction of
     * alarm condition switch channels, and drops zone and alarm mode parameters from every
     * paramset description.
     */
    private static final String BACKUP_CHANNEL_ENABLED = "BACKUP_CHANNEL_ENABLED";

    /**
     * Values of the per-channel "channelMode" metadata. "shutter" turns off blind level correction
     * in checkBlindLevel, and "blind" makes migrateConfiguration write CHANNEL_OPERATION_MODE to
     * the device.
     */
    private static final String CHANNEL_MODE_SHUTTER = "shutter";
    private static final String CHANNEL_MODE_BLIND = "blind";
    private static final String CHANNEL_MODE_DATA_ID = "channelMode";


    /**
     * Enum strings for the blind channel operation mode
     */
    private static final String[] blindChannelOperationModeStrings = {"SHUTTER", "BLIND"};

    /**
     * Enum strings for the on time list
     */
    private static final String[] enumStringsOnTimeList = {"100MS", "200MS", "300MS", "400MS", "500MS", "700MS", "1S",
            "2S", "3S", "5S", "7S", "10S", "20S", "40S", "60S", "PERMANENTLY_ON"};

    /**
     * Enum strings for RepetionType
     */
    private static final String[] enumStringsRepetitions = Repetitions.getNames(16);

    /**
     * Enum strings for TextIconType
     */
    private static final String[] enumStringsTextIcon = TextIcon.getNames();

    /**
     * Enum strings for SignalAcoustic
     */
    private static final String[] enumStringsSignalAcoustic = SignalAcoustic.getNotificationNames();

    /**
     * Enum strings for SimpleRGBColor
     */
    private static final String[] enumStringsColors = SimpleRGBColor.getNames(true);

    /**
     * Enum strings for SoundFileType
     */
    private static final String[] enumStringsSoundFiles = SoundFile.getNames();

    /**
     * Prefix for device addresses
     */
    private static String addressPrefix = "";

    /**
     * Legacy hmip parameter descriptions
     */
    private static Properties legacyParameters = new Properties();

    /**
     * Legacy parameter mode: return a numeric value for string enumeration parameter
     */
    private static boolean replaceEnumValueWithOrdinal = false;

    /**
     * Default logger
     */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceUtil.class);

    /**
     * Holds at most one setValue command whose companion values were incomplete. setValue copies
     * its keys into the next command for the same device ID and channel index, and the new values
     * win. checkRequiredValues clears it once a grouped command is complete and overwrites it with
     * any new incomplete command, whatever its channel.
     */
    private static DeviceChannelValuesCommandDTO storedDeviceChannelValuesCommandDTO;

    /**
     * Channel index used for the central device end of links made by createCentralLink, both when
     * checking for an existing link partner and in the LINK_CREATE command.
     */
    private static int CENTRAL_DEVICE_REPORT_VALUE_USAGE_CHANNEL = 63;


    /**
     * @param backendClient                     The backend client
     * @param interfaceId                       The interface id
     * @param deviceAddresses                   map of device addresses for each device id
     * @param callDeleteDeviceForChangedDevices flag to call delete if device description changed
     * @param vertx                             vertx instance
     * @throws AccessPointNotFoundException on error
     */
    public static void synchronizedBackendDevices(IBackendApi backendClient, String interfaceId,
                                                  Map<String, List<String>> deviceAddresses,
                                                  boolean callDeleteDeviceForChangedDevices,
                                                  Vertx vertx) throws AccessPointNotFoundException {
        logger.trace("before listDevices");
        VirtualRemoteControl virtualRemoteControl = null;
        // The virtual remote control, if any, comes from a shared map. A missing entry or an
        // object of another type leaves it null, which skips both the ID migration and the virtual
        // descriptions below.
        Object remoteControlInstance = vertx.sharedData()
                .getLocalMap("LegacyAPIVirtualRemoteControlMap")
                .get("LegacyAPIVirtualRemoteControlInstanceKey");
        if (remoteControlInstance instanceof VirtualRemoteControl) {
            virtualRemoteControl = (VirtualRemoteControl) remoteControlInstance;
        }

        // get all device descriptions from the backend
        DeviceDescription[] backendDeviceDescriptions = backendClient.listDevices(interfaceId);
        // listDevices may return null. That case is only logged here; the diff below then deletes
        // nothing and still adds every local description.
        if (backendDeviceDescriptions != null) {
            logger.trace("after listDevices; count: " + backendDeviceDescriptions.length);
        } else {
            logger.trace("after listDevices; count: 0 (backendDeviceDescriptions==null)");
        }

        // get all device ids from cbcs
        IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
        // With no device map the whole synchronisation is skipped: nothing is deleted or added,
        // and deviceAddresses stays as the caller passed it.
        ConcurrentHashMap<String, HMIPDevice> deviceMap = accessPoint.getDeviceMap();
        if (deviceMap != null) {
            // temp tracking variables, we have to do this first and then call the backend
            List<String> devicesToDelete = new ArrayList<>();
            List<DeviceDescription> devicesToAdd = new ArrayList<>();

            // Only INCLUDED devices are offered to the backend. Devices in other inclusion states
            // get neither descriptions nor an entry in deviceAddresses, so their backend copies
            // are deleted below unless an addition shares their address.
            for (HMIPDevice device : deviceMap.values()) {
                // only consider included devices
                if (device.getInclusionState() == InclusionState.INCLUDED) {
                    List<DeviceDescription> legacyDevices = getDeviceDescriptions(device);

                    // collect the descriptions of the device and its channels
                    devicesToAdd.addAll(legacyDevices);

                    // return the legacy addresses of each device
                    List<String> legacyDeviceAddresses = legacyDevices.stream()
                            .map(legacyDevice -> legacyDevice.getAddress())
                            .collect(Collectors.toList());
                    // Maps the full device ID to the legacy addresses of the device followed by
                    // its channels. For example "ABXYZ" with prefix "AB" and two channels gives
                    // ["XYZ", "XYZ:0", "XYZ:1"]; an existing entry for the same ID is replaced.
                    deviceAddresses.put(device.getID(), legacyDeviceAddresses);
                }
            }

            // add virtual remote control device description, if present
            if (virtualRemoteControl != null && virtualRemoteControl.isVirtualRemoteControlEnabled()) {
                // Migration runs before the diff, so the backend list compared below already
                // carries any IDs rewritten by the virtual remote control.
                backendDeviceDescriptions = virtualRemoteControl.handleIDMigration(interfaceId, backendClient, backendDeviceDescriptions);
                devicesToAdd.add(virtualRemoteControl.getDeviceDescription());
                devicesToAdd.addAll(virtualRemoteControl.getChannelDescriptions());
            }

            // check all backend descriptions
            if (backendDeviceDescriptions != null) {
                // Each backend description equal to a local one is struck from the additions so it
                // is not sent again. contains and remove rely on DeviceDescription.equals, and
                // remove takes out only one occurrence.
                for (DeviceDescription deviceDescription : backendDeviceDescriptions) {
                    if (devicesToAdd.contains(deviceDescription)) {
                        devicesToAdd.remove(deviceDescription);
                    } else {
                        // Without the delete flag a changed description is not deleted. If any
                        // pending addition has the same address, newDevices alone replaces it, and
                        // only addresses with no local counterpart are deleted.
                        if (!callDeleteDeviceForChangedDevices) {
                            String backendAddr = deviceDescription.getAddress();
                            boolean foundMatch = false;
                            for (DeviceDescription devDescriptionToAdd : devicesToAdd) {
                                if (devDescriptionToAdd.getAddress().equals(backendAddr)) {
                                    foundMatch = true;
                                    break;
                                }
                            }
                            if (!foundMatch) {
                                devicesToDelete.add(backendAddr);
                            }
                        } else {
                            // With the delete flag, every backend description that differs from
                            // all local ones is deleted by address. A changed device is therefore
                            // deleted here and then added again by newDevices below.
                            devicesToDelete.add(deviceDescription.getAddress());
                        }
                    }
                }
            }

            // Deletion is issued before addition. In the reverse order, deleteDevices would remove
            // addresses that newDevices had just re-created.
            if (devicesToDelete.size() > 0) {
                logger.info(String.format("updateDevicesForClient %s -> %d device addresses will be deleted",
                        interfaceId,
                        devicesToDelete.size()));

                String[] devicesToDeleteArray = new String[devicesToDelete.size()];
                logger.trace("before deleteDevices: " + devicesToDelete.size());
                backendClient.deleteDevices(interfaceId,
                        devicesToDelete.toArray(devicesToDeleteArray));
                logger.trace("after deleteDevices");
            }

            if (devicesToAdd.size() > 0) {
                logger.info(String.format("updateDevicesForClient %s -> %d device addresses will be added",
                        interfaceId,
                        devicesToAdd.size()));

                DeviceDescription[] devicesToAddArray = new DeviceDescription[devicesToAdd.size()];
                logger.trace("before newDevices: " + devicesToAdd.size());
                backendClient.newDevices(interfaceId,
                        devicesToAdd.toArray(devicesToAddArray));
                logger.trace("after newDevices");
            }
        }
        logger.trace("Ended synchronizedBackendDevices");
    }

    /**
     * @param vertx Vertx instance
     * @return список устройств
     * @throws AccessPointNotFoundException если первая точка доступа не найдена
     */
    public static List<DeviceDescription> listDevices(Vertx vertx) throws AccessPointNotFoundException {
        // Returns the same descriptions that synchronizedBackendDevices offers the backend. For
        // each INCLUDED device of the first master access point, in device-map iteration order,
        // the device entry comes first and then its channel entries.
        IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
        ConcurrentHashMap<String, HMIPDevice> deviceMap = accessPoint.getDeviceMap();

        List<DeviceDescription> devicesAndChannels = new ArrayList<>();

        for (IDevice device : deviceMap.values()) {
            if (device.getInclusionState() == InclusionState.INCLUDED) {
                devicesAndChannels.addAll(getDeviceDescriptions(device));
            }
        }
        return devicesAndChannels;
    }


    /**
     * @param address device's current address
     * @param vertx   vertx instance
     * @return описание device-а и его каналов
     * @throws DeviceNotFoundException if there is no such device
     */
    public static List<DeviceDescription> getDeviceDescriptions(String address, Vertx vertx) throws DeviceNotFoundException {
        // getDeviceID throws DeviceNotFoundException when no device key equals or ends with the
        // device part of the address.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        // The channel part is only range-checked. Whichever channel was named, the result
        // describes the whole device and all of its channels.
        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }

        return getDeviceDescriptions(device);
    }

    /**
     * @param deviceID ID of the device
     * @param vertx    vertx instance
     * @return описание device-а и его каналов
     * @throws DeviceNotFoundException if there is no such device
     */
    public static List<DeviceDescription> getDeviceDescriptionsByID(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        // getDevice resolves the argument through getDeviceID first, so a suffix or a channel
        // address works as well as a full ID. It throws rather than returning null.
        IDevice device = getDevice(deviceID, vertx);
        if (device == null) {
            throw new DeviceNotFoundException();
        }

        return getDeviceDescriptions(device);
    }

    /**
     * @param device The device
     * @return описание device-а и его каналов
     */
    public static List<DeviceDescription> getDeviceDescriptions(IDevice device) {
        // The list starts with the device entry, followed by one entry per channel in channel-list
        // order. The device entry's children array is set only after the loop, once every channel
        // address is known.
        List<DeviceDescription> deviceAndChannels = new ArrayList<>();

        // 1. описание самого device-а (без каналов)
        DeviceDescription deviceDescription = new DeviceDescription();
        // When the service property Legacy.SwitchTypeAndSubtype is true, the device type label and
        // the description type swap places between TYPE and SUBTYPE. Channels later copy whichever
        // value ended up in TYPE as their parent type.
        if (ServiceProperties.getBool("Legacy.SwitchTypeAndSubtype", false)) {
            deviceDescription.setType(device.getDeviceType().getLabel());
            deviceDescription.setSubtype(device.getDeviceDescription().getType());
        } else {
            deviceDescription.setType(device.getDeviceDescription().getType());
            deviceDescription.setSubtype(device.getDeviceType().getLabel());
        }

        // The legacy address is the device ID with as many leading characters removed as the
        // configured prefix has; see getDeviceLegacyAddress.
        deviceDescription.setAddress(getDeviceLegacyAddress(device.getID()));
        try {
            // The radio address is the device address bytes read as one integer. On
            // InvalidParameterLengthException it is left unset and only traced, and the
            // description is still returned.
            byte[] addressBytes = ByteArrayUtils.getBytes(device.getAddress());
            deviceDescription.setRadioAddress(ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length));
        } catch (InvalidParameterLengthException e) {
            logger.trace("The rf-address has an invalid length", e);
        }

        // A device entry has no parent, so parent and parent type are empty strings.
        deviceDescription.setParent("");
        deviceDescription.setParentType("");
        deviceDescription.setAesActive(1);
        // This list is reused. The device gets MASTER, plus SERVICE when a service description
        // exists, and each channel below clears the list and builds its own set.
        List<String> paramsets = new ArrayList<>();
        paramsets.add("MASTER");
        if (device.getDeviceDescription().getServiceDescription() != null) {
            paramsets.add("SERVICE");
        }

        deviceDescription.setParamSets(paramsets.toArray(new String[paramsets.size()]));

        // Firmware versions are packed as major*0x10000 + minor*0x100 + patch. For example
        // 0x010602 gives 0x010602/0x10000 = 1, 0x0602/0x100 = 6 and 0x02 = 2, so "1.6.2".
        int version = device.getFirmwareVersion();
        deviceDescription.setFirmwareVersion(String.format("%d.%d.%d",
                version / 0x10000,
                (version & 0xFFFF) / 0x100,
                version & 0xFF));

        // The available firmware uses the same packing; a version of 0 becomes "0.0.0".
        version = device.getAvailableFirmwareVersion();
        deviceDescription.setAvailableFirmwareVersion(String.format("%d.%d.%d",
                version / 0x10000,
                (version & 0xFFFF) / 0x100,
                version & 0xFF));

        deviceDescription.setVersion(device.getDeviceDescription().getVersion());

        // Null unless the background or the live update state is set to something other than its
        // not-supported value; see translate_firmwareUpdateState.
        deviceDescription.setFirmwareUpdateState(translate_firmwareUpdateState(device.getUpdateState(), device.getLiveServerUpdateState()));

        // A device whose ID equals its access point's ID is the access point itself.
        if (device.getID().equals(device.getAccessPoint().getID())) {
            deviceDescription.setFlags(9); //flag for itself
        } else {
            deviceDescription.setFlags(1); //flag for external Device
        }

        // RX_MODE is the numeric value of the device's listener mode.
        deviceDescription.setRxMode(device.getListenerMode().getValue());

        deviceAndChannels.add(deviceDescription);

        // 2. описание каналов device-а
        ArrayList<IChannel> channels = device.getChannelList();

        // Children are indexed by channel-list position, the same index used in each channel
        // address.
        String[] children = new String[channels.size()];

        for (int i = 0; i < channels.size(); ++i) {
            IChannel channel = channels.get(i);
            DeviceDescription channelDescription = new DeviceDescription();

            // The channel type enum name, or its replacement when the legacy Properties contain
            // that name as a key.
            String channelType = getChannelType(channel);

            channelDescription.setType(channelType);


            // Channel addresses use the position in the channel list, not the index stored in the
            // channel description. For example position 2 of device XYZ gives "XYZ:2".
            String channelAddress = getChannelAddress(device.getID(), i);
            channelDescription.setAddress(channelAddress);
            children[i] = channelAddress;

            // Parent type copies the device entry's TYPE, so it follows the type/subtype switch
            // above.
            channelDescription.setParent(getDeviceLegacyAddress(device.getID()));
            channelDescription.setParentType(deviceDescription.getType());
            channelDescription.setIndex(i);
            channelDescription.setAesActive(1);

            // children and team channels
            channelDescription.setChildren(new String[0]);
            // Channels never report children or team channels; both are empty arrays.
            channelDescription.setTeamChannels(new String[0]);

            // add a list of supported parametersets, depending on the available channel description elements

            paramsets.clear();
            // MASTER and VALUES are offered only when the channel type has a configuration or a
            // state description. A channel with neither can still list LINK and SERVICE.
            if (channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription() != null) {
                paramsets.add("MASTER");
            }
            if (channel.getChannelDescription().getChannelTypeDescription().getStateDescription() != null) {
                paramsets.add("VALUES");
            }
            // LINK is offered only for channels with a link role. Alarm condition switch channels
            // also need backup channels enabled, and no channel of a device whose description ID
            // is "ASIR_V1" gets it.
            if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.NONE) {
                //check if an backupchannel exists
                boolean addLink = true;
                if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                        ChannelType.ALARM_COND_SWITCH_RECEIVER ||
                        channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                                ChannelType.ALARM_COND_SWITCH_TRANSMITTER) {
                    addLink = isBackupChannelEnabled();
                }
                if ("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId())) {
                    addLink = false;
                }
                if (addLink) {
                    paramsets.add("LINK");
                }
            }

            // add service paramset to every channel if a service channel exists
            if (device.getDeviceDescription().getServiceDescription() != null) {
                // When the device has a service description, every channel lists SERVICE too,
                // because getParamsetDescription answers SERVICE from the device-wide service
                // description whatever channel is named.
                paramsets.add("SERVICE");
            }

            channelDescription.setParamSets(paramsets.toArray(new String[paramsets.size()]));

            // Channel version is the device description version, raised by 10 for channels with a
            // PRESS_LONG state parameter; for example 5 becomes 15. These are the same channels
            // that get the PRESS_LONG pseudo parameters in getParamsetDescription.
            int typeVersion = device.getDeviceDescription().getVersion();
            // channels with a long press parameter get a higher version
            if (channel.getStateParameter("PRESS_LONG") != null) {
                typeVersion = typeVersion + 10;
            }
            channelDescription.setVersion(typeVersion);

            // Flags are 1 except for fixed combinations of device type ID, firmware and channel
            // position, and for alarm condition switch channels while backup channels are off.
            // Firmware limits compare packed versions: with the packing above, "< 0x10600" holds
            // for 1.5.x but not for 1.6.0.
            int flags = 0;

            // Example: a device with type ID 262 on firmware 0x10000 gets flags 0 on positions 4,
            // 5 and 7, and flags 1 on every ordinary channel that reaches the final else.
            if ((device.getDeviceType().getId() == 263 || device.getDeviceType().getId() == 262)
                    && device.getFirmwareVersion() < 0x1FFFF
                    && (i == 4 || i == 5 || i == 7)) {
                // no links for this channel
                flags = 0x00;
            }
            else if (device.getFirmwareVersion() < 0x10600
                    && (device.getDeviceType().getId() == 277 || device.getDeviceType().getId() == 279)
                    && i == 8) {
                // no links for this channel
                flags = 0x00;
            }
            else if (device.getFirmwareVersion() < 0x10600
                    && (device.getDeviceType().getId() == 278 || device.getDeviceType().getId() == 280)
                    && i == 12) {
                // no links for this channel
                flags = 0x00;
            }
            else if ("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId()) && i == 1) {
                // no links for this channel
                flags = 0x00;
            }
            else if ((device.getDeviceType().getId() == 305 || device.getDeviceType().getId() == 306)
                    && (i == 9 || i == 11 || i == 12)) {
                // Type IDs 305 and 306 lose the link flag on positions 9, 11 and 12 whatever their
                // firmware.
                flags = 0x00;
            }
            else if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                    ChannelType.ALARM_COND_SWITCH_RECEIVER ||
                    channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                            ChannelType.ALARM_COND_SWITCH_TRANSMITTER) {
                //remove link flag, if backup channels are not active
                if (isBackupChannelEnabled()) {
                    flags = 0x01;

                }
                else {
                    flags = 0x00;
                }
            }
            else {
                flags = 0x01;
            }
            channelDescription.setFlags(flags);

            // Direction and role strings follow the link role: NONE gives direction 0 and empty
            // roles, SENDER gives 1 with source roles, and RECEIVER gives 2 with target roles. The
            // same ASIR_V1 and backup-channel exceptions used for the LINK paramset force
            // direction 0.
            switch (channel.getChannelDescription().getChannelTypeDescription().getLinkRole()) {
                case NONE:
                    // sender and target roles empty, direction is none
                    channelDescription.setDirection(0);
                    channelDescription.setLinkSourceRoles("");
                    channelDescription.setLinkTargetRoles("");
                    break;
                case SENDER:
                    // sourceroles with values, direction sender
                    //remove senderflag from backup
                    if ("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId()) ||
                            (
                                    (channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                                            ChannelType.ALARM_COND_SWITCH_RECEIVER ||
                                            channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                                                    ChannelType.ALARM_COND_SWITCH_TRANSMITTER) &&
                                            !isBackupChannelEnabled()
                            )) {
                        //set direction to none to ignore direction flag
                        channelDescription.setDirection(0);
                        channelDescription.setLinkSourceRoles("");
                        channelDescription.setLinkTargetRoles("");
                    }
                    else {
                        channelDescription.setDirection(1);
                        String linkSourceRoles = "";
                        // Roles are the channel's LinkType names joined by single spaces; for
                        // example two types named A and B give "A B", and no link types give an
                        // empty string.
                        for (LinkType linkType : channel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
                            if (linkSourceRoles.length() != 0) {
                                linkSourceRoles += " ";
                            }
                            linkSourceRoles += linkType.name();
                        }
                        channelDescription.setLinkSourceRoles(linkSourceRoles);
                        channelDescription.setLinkTargetRoles("");
                    }
                    break;
                case RECEIVER:
                    // targetroles with values, direction receiver
                    //remove receiverflag from backup
                    if ("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId()) ||
                            (
                                    (channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                                            ChannelType.ALARM_COND_SWITCH_RECEIVER ||
                                            channel.getChannelDescription().getChannelTypeDescription().getChannelType() ==
                                                    ChannelType.ALARM_COND_SWITCH_TRANSMITTER) &&
                                            !isBackupChannelEnabled()
                            )) {
                        //set direction to none to ignore direction flag
                        channelDescription.setDirection(0);
                        channelDescription.setLinkSourceRoles("");
                        channelDescription.setLinkTargetRoles("");
                    }
                    else {
                        channelDescription.setDirection(2);
                        String linkTargetRoles = "";
                        for (LinkType linkType : channel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
                            if (linkTargetRoles.length() != 0) {
                                linkTargetRoles += " ";
                            }
                            linkTargetRoles += linkType.name();
                        }
                        channelDescription.setLinkSourceRoles("");
                        channelDescription.setLinkTargetRoles(linkTargetRoles);
                    }
                    break;
                // Any other link role leaves direction and roles unset on the description.
                default:
                    break;
            }

            deviceAndChannels.add(channelDescription);
        }

        // Set only now, after every channel address has been computed. The device entry was added
        // to the list before the loop, so it stays in front.
        deviceDescription.setChildren(children);
        deviceDescription.setTeamChannels(new String[0]);

        return deviceAndChannels;
    }

    /**
     * Prefers the background update state, returning its enum text unless it is null or
     * BACKGROUND_UPDATE_NOT_SUPPORTED. Otherwise a supported live update state is returned with
     * "LIVE_" in front, so NEW_FIRMWARE_AVAILABLE gives "LIVE_NEW_FIRMWARE_AVAILABLE". When both
     * are unset or unsupported the result is null.
     */
    private static String translate_firmwareUpdateState(HMIPDeviceFirmwareUpdateState updateState, HMIPDeviceFirmwareLiveUpdateState liveUpdateState) {
        String ret = null;

        if (updateState != null && !HMIPDeviceFirmwareUpdateState.BACKGROUND_UPDATE_NOT_SUPPORTED.equals(updateState)) {
            ret = updateState.toString();
        }
        else if (liveUpdateState != null && !HMIPDeviceFirmwareLiveUpdateState.LIVE_UPDATE_NOT_SUPPORTED.equals(liveUpdateState)) {
            ret = "LIVE_" + liveUpdateState.toString();
        }

        return ret;
    }


    /**
     * @param address          the device address
     * @param parameterSetType the parameterSetType
     * @param vertx            the vertx instance
     * @return struct description of device and channels
     * @throws DeviceNotFoundException If device was not found.
     */
    public static RpcStruct getParamsetDescription(String address, String parameterSetType, Vertx vertx) throws DeviceNotFoundException {
        // Answers SERVICE from the device, device-level MASTER with an empty struct, and MASTER,
        // LINK or VALUES from the channel type description. Any other set type raises the
        // unknown-paramset RPC error.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        // A device-level address yields index -1, which always passes this check; getDevice itself
        // throws for unknown devices.
        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }

        // if the command is to be send to a service channel we need to handle this different
        if (parameterSetType.equals("SERVICE")) {
            // check if we have a service channel description
            ConfigurationDescription serviceDescription = device.getDeviceDescription().getServiceDescription();
            // A device without a service description gets an empty struct rather than an error.
            // Service parameters use the device type label as the type name for legacy Properties
            // lookups, while channel sets use the channel type enum name.
            if (serviceDescription != null) {
                ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
                for (AbstractParameter parameter : serviceDescription.getParameters()) {
                    addDesriptionOfParameter(paramsetDescription, parameter, device.getDeviceType().getLabel());
                }
                return paramsetDescription;
            }
            else {
                return new RpcStruct();
            }
        }
        // на уровне устройства еще может выясняться paramsetID MASTER
        else if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // At device level only MASTER is accepted, and it has no parameters.
            if (parameterSetType.equals("MASTER")) {
                //leere description
                return new RpcStruct();
            }
            throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
        }

        IChannel channel = device.getChannel(channelIndex);
        if (parameterSetType.equals("MASTER") || parameterSetType.equals("LINK")) {
            ConfigurationDescription configurationDescription = null;
            // LINK reads the link configuration description and MASTER reads the channel
            // configuration description. Each parameter goes through addDesriptionOfParameter,
            // which drops disabled parameters and hidden backup parameters.
            if (parameterSetType.equals("LINK")) {
                configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
            }
            else {
                configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
            }
            if (configurationDescription != null) {
                ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
                for (AbstractParameter parameter : configurationDescription.getParameters()) {
                    addDesriptionOfParameter(paramsetDescription, parameter, channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                }
                // Add a special virtual parameter. It does not exists on the device.
                if (parameterSetType.equals("MASTER")
                        && channelIndex == MAINTANCE_CHANNEL_IDX
                        && !device.getID().equals(device.getAccessPoint().getID())
                        && configurationDescription.getParameter("ROUTER_MODULE_ENABLED") != null
                        && !DeviceAddressingUtil.isBackboneRouter(device.getDeviceType().getId(),
                        device.getDeviceType().getManufacturerCode())) {
                    // The virtual MULTICAST_ROUTER_MODULE_ENABLED entry is added only to MASTER of
                    // channel 0, on devices other than the access point that have
                    // ROUTER_MODULE_ENABLED and are not backbone routers. putParameterSet later
                    // replaces a written value with the multicast filter values.
                    addMulticastRoutingEnabledParameter(paramsetDescription);
                }

                return paramsetDescription;
            }
            else {
                return new RpcStruct();
            }
        }
        else if (parameterSetType.equals("VALUES")) {
            // VALUES is built from the state description; without one the result is an empty
            // struct.
            StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
            if (stateDescription != null) {
                ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
                for (AbstractParameter parameter : stateDescription.getParameters()) {
                    addDesriptionOfParameter(paramsetDescription, parameter, channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                }
                //add special parameters
                if (parameterSetType.equals("VALUES")
                        && channelIndex == MAINTANCE_CHANNEL_IDX
                        && !device.getID().equals(device.getAccessPoint().getID())) {
                    // Maintenance channels of devices other than the access point get INSTALL_TEST
                    // and, depending on the device type's update mode, UPDATE_PENDING.
                    addSpecialParameter(paramsetDescription, device.getDeviceType());
                }
                // add special long press pseudo parameter
                if (parameterSetType.equals("VALUES")
                        && paramsetDescription.get("PRESS_LONG") != null) {
                    // Checked on the finished description, so a PRESS_LONG parameter disabled in
                    // the legacy Properties does not bring the two pseudo parameters with it.
                    addLongPressParameter(paramsetDescription, channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                }
                // add special comma separated pseudo parameter
                boolean commaSeparatedSupportedChannel = false;

                // COMBINED_PARAMETER is offered for fixed channel positions of type IDs 339, 364
                // and 424, and for blind, dimmer and optical signal receivers. It is also offered
                // for switch virtual receivers on types outside isBWTHDevice, and for any channel
                // with week program lock or identification mode parameters.
                if (device.getDeviceType().getId() == 339
                        && (channelIndex == 2 || channelIndex == 6 || channelIndex == 7 || channelIndex == 8)) {
                    commaSeparatedSupportedChannel = true;
                }
                else if ((device.getDeviceType().getId() == 364
                        || device.getDeviceType().getId() == 424)
                        && channelIndex == 3) {
                    commaSeparatedSupportedChannel = true;
                }
                else if (device.getChannel(channelIndex) != null
                        && device.getChannel(channelIndex).getChannelDescription() != null
                        && device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription() != null) {

                    if (device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.BLIND_VIRTUAL_RECEIVER) {
                        commaSeparatedSupportedChannel = true;
                    }
                    else if (device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.SWITCH_VIRTUAL_RECEIVER
                            && !isBWTHDevice(device.getDeviceType().getId())) {
                        commaSeparatedSupportedChannel = true;
                    }
                    else if (device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.DIMMER_VIRTUAL_RECEIVER) {
                        commaSeparatedSupportedChannel = true;
                    }
                    else if (device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.OPTICAL_SIGNAL_RECEIVER) {
                        commaSeparatedSupportedChannel = true;
                    }
                }
                // special entry for week program target channel locks
                if (stateDescription.getParameter("WEEK_PROGRAM_TARGET_CHANNEL_LOCK") != null
                        || stateDescription.getParameter("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS") != null) {
                    // These state-parameter checks run after the type checks and can only turn the
                    // flag on, never off.
                    commaSeparatedSupportedChannel = true;
                }
                // special entry for identify mode parameters
                if (stateDescription.getParameter("IDENTIFICATION_MODE_LCD_BACKLIGHT") != null
                        || stateDescription.getParameter("IDENTIFICATION_MODE_KEY_VISUAL") != null) {
                    commaSeparatedSupportedChannel = true;
                }
                if (parameterSetType.equals("VALUES") && commaSeparatedSupportedChannel) {
                    addSpecialCommaSeparatedParameter(paramsetDescription, channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                }

                return paramsetDescription;
            }
            else {
                return new RpcStruct();
            }
        }
        else {
            // The literal "LINK" is the only link form accepted here; a link partner address
            // passed as the set type reaches this branch and is rejected.
            logger.debug(String.format("Unknown parameterset %s for device %s (%s)", parameterSetType, address, deviceID));
            throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
        }
    }

    /**
     * True only for the four type IDs 305, 306, 397 and 402. Its only use is to keep switch
     * virtual receivers of these types from offering COMBINED_PARAMETER.
     */
    private static boolean isBWTHDevice(int deviceId) {
        if (deviceId == 305
                || deviceId == 306
                || deviceId == 397
                || deviceId == 402) {
            return true;
        }
        return false;
    }

    /**
     * @deprecated use {@link DeviceUtil#addSpecialParameter(ParamsetDescription, DeviceType)} instead
     *
     * @param paramsetDescription The paramset description
     */
    @Deprecated
    public static void addSpecialParameter(ParamsetDescription paramsetDescription) {
        // A null device type makes the overload below add UPDATE_PENDING unconditionally.
        addSpecialParameter(paramsetDescription, null);
    }

    /**
     * @param paramsetDescription the paramset description
     * @param deviceType the device type
     */
    public static void addSpecialParameter(ParamsetDescription paramsetDescription, DeviceType deviceType) {

        // UPDATE_PENDING is added when there is no device type or when bit 0 of its update mode is
        // set; mode 3 adds it and mode 2 does not. INSTALL_TEST is added in every case.
        if (deviceType == null || (deviceType.getUpdateMode() & 1) == 1) {
            //Add a special update pending parameter. It does not exists on the device.
            ParameterDescription updatePendingParameterDescription = new ParameterDescription(new RpcStruct());
            updatePendingParameterDescription.setIdentifier(DEVICE_STATE_UPDATE_PENDING);
            updatePendingParameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
            // Read and event only, with false as default and minimum and true as maximum. getValue
            // computes the value from the firmware update state, not from a channel.
            updatePendingParameterDescription.setOperations(IOOperations.READ | IOOperations.EVENT);
            updatePendingParameterDescription.setFlags(9);
            updatePendingParameterDescription.setDefaultValue(Boolean.FALSE);
            updatePendingParameterDescription.setMinimumValue(Boolean.FALSE);
            updatePendingParameterDescription.setMaximumValue(Boolean.TRUE);
            paramsetDescription.setParameterDesciption(updatePendingParameterDescription.getIdentifier(), updatePendingParameterDescription);

        }

        // add pseudo parameter INSTALL_TEST
        ParameterDescription installTestParameterDescription = new ParameterDescription(new RpcStruct());
        installTestParameterDescription.setIdentifier("INSTALL_TEST");
        installTestParameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
        // INSTALL_TEST is readable and writable and carries flags 2 instead of the 9 used for
        // UPDATE_PENDING.
        installTestParameterDescription.setOperations(IOOperations.READ | IOOperations.WRITE);
        installTestParameterDescription.setFlags(2);
        installTestParameterDescription.setDefaultValue(Boolean.FALSE);
        installTestParameterDescription.setMinimumValue(Boolean.FALSE);
        installTestParameterDescription.setMaximumValue(Boolean.TRUE);
        paramsetDescription.setParameterDesciption(installTestParameterDescription.getIdentifier(), installTestParameterDescription);
    }

    /**
     * Adds PRESS_LONG_START and PRESS_LONG_RELEASE, both ACTION type, event only, with default and
     * minimum false and maximum true. fillLegacyParameter may then set TabOrder, Unit and Control
     * from Properties keys built from typeName and the pseudo name.
     */
    private static void addLongPressParameter(ParamsetDescription paramsetDescription, String typeName) {
        //add new pseudo parameter "PRESS_LONG_START"
        ParameterDescription longPressStartParameterDescription = new ParameterDescription(new RpcStruct());
        longPressStartParameterDescription.setIdentifier(DEVICE_STATE_PRESS_LONG_START);
        longPressStartParameterDescription.setDataType(getDataType(LogicalType.ACTION));
        longPressStartParameterDescription.setOperations(IOOperations.EVENT);
        longPressStartParameterDescription.setFlags(1);
        longPressStartParameterDescription.setDefaultValue(false);
        longPressStartParameterDescription.setMinimumValue(false);
        longPressStartParameterDescription.setMaximumValue(true);
        fillLegacyParameter(DEVICE_STATE_PRESS_LONG_START, longPressStartParameterDescription, typeName);
        paramsetDescription.setParameterDesciption(longPressStartParameterDescription.getIdentifier(), longPressStartParameterDescription);

        //add new pseudo parameter "PRESS_LONG_RELEASE"
        ParameterDescription longPressStopParameterDescription = new ParameterDescription(new RpcStruct());
        longPressStopParameterDescription.setIdentifier(DEVICE_STATE_PRESS_LONG_RELEASE);
        longPressStopParameterDescription.setDataType(getDataType(LogicalType.ACTION));
        longPressStopParameterDescription.setOperations(IOOperations.EVENT);
        longPressStopParameterDescription.setFlags(1);
        longPressStopParameterDescription.setDefaultValue(false);
        longPressStopParameterDescription.setMinimumValue(false);
        longPressStopParameterDescription.setMaximumValue(true);
        fillLegacyParameter(DEVICE_STATE_PRESS_LONG_RELEASE, longPressStopParameterDescription, typeName);
        paramsetDescription.setParameterDesciption(longPressStopParameterDescription.getIdentifier(), longPressStopParameterDescription);

    }

    /**
     * COMBINED_PARAMETER is a write-only STRING with empty default, minimum and maximum. What it
     * accepts is set by setValue, convertCombinedParameter and convertMultiCombinedParameter.
     */
    private static void addSpecialCommaSeparatedParameter(ParamsetDescription paramsetDescription, String typeName) {
        //Add a special comma separated parameter. It does not exists on the device.
        ParameterDescription commaSeparatedParameterDescription = new ParameterDescription(new RpcStruct());
        commaSeparatedParameterDescription.setIdentifier(DEVICE_STATE_COMBINED_PARAMETER);
        commaSeparatedParameterDescription.setDataType(getDataType(LogicalType.STRING));
        commaSeparatedParameterDescription.setOperations(IOOperations.WRITE);
        commaSeparatedParameterDescription.setFlags(1);
        commaSeparatedParameterDescription.setDefaultValue("");
        commaSeparatedParameterDescription.setMinimumValue("");
        commaSeparatedParameterDescription.setMaximumValue("");
        fillLegacyParameter(DEVICE_STATE_COMBINED_PARAMETER, commaSeparatedParameterDescription, typeName);
        paramsetDescription.setParameterDesciption(commaSeparatedParameterDescription.getIdentifier(), commaSeparatedParameterDescription);
    }

    /**
     * A read/write boolean defaulting to false. addVirtualConfigurationParameter fills in reads,
     * and replaceMulticastRouterEnabledParameter expands writes.
     */
    private static void addMulticastRoutingEnabledParameter(ParamsetDescription paramsetDescription) {
        //Add a special MULTICAST_ROUTER_MODULE_ENABLED parameter. It does not exists on the device.

        ParameterDescription parameterDescription = new ParameterDescription(new RpcStruct());
        parameterDescription.setIdentifier("MULTICAST_ROUTER_MODULE_ENABLED");
        parameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
        parameterDescription.setOperations(IOOperations.READ | IOOperations.WRITE);
        parameterDescription.setFlags(1);
        parameterDescription.setDefaultValue(Boolean.FALSE);
        parameterDescription.setMinimumValue(Boolean.FALSE);
        parameterDescription.setMaximumValue(Boolean.TRUE);
        paramsetDescription.setParameterDesciption(parameterDescription.getIdentifier(), parameterDescription);
    }

    /**
     * Пока предпочтительно отдавать одинаковое значение paramsetID для getParamsetDescription(addr, paramsetID) и putParamset(addr, paramsetID)
     *
     * @param address          the device address
     * @param parameterSetType the parameterSetType
     * @param vertx            the vertx instance
     * @return the paramsetID
     * @throws DeviceNotFoundException If the device was not found.
     */
    public static String getParamsetID(String address, String parameterSetType, Vertx vertx) throws DeviceNotFoundException {
        // Builds a lowercase ID from the device type label, the channel index and the set type,
        // checking Properties overrides first for "<label>_<index>" and then for the label alone.
        // Label "ABC", channel 2 and MASTER give "abc_2_master". A property "ABC_2=XY" gives
        // "xy_master", a property "ABC=Q" gives "q_2_master", and a device address gives
        // "abc_master".
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }

        StringBuilder sb = new StringBuilder();
        String label = device.getDeviceType().getLabel();
        // A per-channel override replaces label and index together, so "ABC_2=XY" leaves no index
        // in the result. At device level the key checked is "<label>_-1".
        if (legacyParameters.containsKey(String.format("%s_%d", label, channelIndex))) {
            sb.append(legacyParameters.getProperty(String.format("%s_%d", label, channelIndex)));
        }
        else {
            if (legacyParameters.containsKey(label)) {
                label = legacyParameters.getProperty(label);
            }
            sb.append(label);
            if (channelIndex != DEVICE_CHANNEL_INDEX) {
                sb.append("_");
                sb.append(channelIndex);
            }
        }
        sb.append("_");
        sb.append(parameterSetType);
        // Lowercasing applies to the whole result, override text included.
        return sb.toString().toLowerCase();
    }

    /**
     * Send всех параметров в функцию callback.
     *
     * @param address             the device address
     * @param parameterSetType    the parameterSetType
     * @param requestID           the requestID
     * @param vertx               the vertx
     * @throws AccessPointNotFoundException the access point not found exception
     * @throws DeviceNotFoundException      the device not found exception
     */
    public static void getParameterSet(String address, String parameterSetType, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        // Nothing is returned. Each branch sends a request whose answer arrives later under
        // requestID, except the device-level case, which publishes its empty answer at once.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        // if the command is to be send to a service channel we need to handle this different
        if (parameterSetType.equals("SERVICE")) {
            // SERVICE and ROUTING_TABLE are device-wide requests. They are tested before the
            // device-level and range checks, so any address of the device works for them.
            DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_SERVICE_ASK);
            vertx.eventBus().send("backend.command.hmip", deviceCommandDTO.toJson());
        }
        else if (parameterSetType.equals("ROUTING_TABLE")) {
            DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.ROUTING_TABLE_ASK);
            vertx.eventBus().send("backend.command.hmip", deviceCommandDTO.toJson());
        }
        // device level: answer with an empty config
        else if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // Device-level requests get an empty RESPONSE_CONFIG_DATA notification carrying index
            // -1. publish delivers it to every consumer of the notification address, unlike the
            // point-to-point send used for commands.
            DeviceChannelValuesNotificationDTO notificationDTO = new DeviceChannelValuesNotificationDTO(
                    device.getAccessPoint().getID(),
                    deviceID,
                    channelIndex,
                    "legacy",
                    requestID,
                    BackendNotificationType.RESPONSE_CONFIG_DATA,
                    new HashMap<>());

            vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());
        }
        else if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }
        else if (parameterSetType.equals("VALUES")) {
            // VALUES and MASTER both become channel commands, DEVICE_VALUE_GET and
            // DEVICE_CONFIG_GET respectively.
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_GET);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
        else if (parameterSetType.equals("MASTER")) {
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_CONFIG_GET);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
        else {
            // address is a link partner
            // check if parameterSetType is a linkPartner
            boolean validLinkPartner = false;
            // Any other set type is taken as the address of a link partner; getDeviceID throws
            // DeviceNotFoundException if it names no device, before the partner check runs. The
            // partner counts only if a link partner of this channel has that device ID and channel
            // index.
            String linkPartnerDeviceID = getDeviceID(parameterSetType, vertx);
            int linkPartnerChannelIndex = getChannelIndex(parameterSetType);
            if (device != null && device.getChannelList().size() > channelIndex) {
                IChannel channel = device.getChannel(channelIndex);
                for (LinkPartner linkPartner : channel.getLinkPartners()) {
                    if (linkPartner.getLinkPartnerID().equals(linkPartnerDeviceID) && linkPartner.getChannelIndex() == linkPartnerChannelIndex) {
                        validLinkPartner = true;
                        break;
                    }
                }
            }

            // A valid partner yields LINK_CONFIG_GET for the pair; otherwise the call raises the
            // unknown-paramset RPC error.
            if (validLinkPartner) {
                LinkCommandDTO commandDTO = new LinkCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.LINK_CONFIG_GET, linkPartnerDeviceID, linkPartnerChannelIndex);
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            }
            else {
                throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
            }
        }
    }

    /**
     * Sets for system.multicall with undefined values
     *
     * @param address          device address
     * @param paramSetType     the parameterSetType
     * @param values           the values
     * @param vertx            the vertx instance
     * @return the rpc struct
     * @throws DeviceNotFoundException If the device was not found.
     */
    public static RpcStruct getUndefinedValueParamset(String address, String paramSetType, RpcStruct values, Vertx vertx) throws DeviceNotFoundException {
        // Returns one UndefinedValue per described parameter: the caller's value marked defined
        // when present, otherwise the parameter default marked undefined. MASTER skips parameters
        // disabled in the legacy Properties and passes values unchanged, and VALUES converts them
        // through convertParameterValue. Any other set type reads the link configuration
        // description.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Device-level addresses are rejected here, before the channel range check.
        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            throw NotificationUtil.getUnknownParamsetRpcRemoteException(paramSetType);
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }

        RpcStruct response = new RpcStruct();
        IChannel channel = device.getChannel(channelIndex);
        if (paramSetType.equals("MASTER")) {
            ConfigurationDescription configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
            if (configurationDescription != null) {
                for (ConfigurationParameter configurationParameter : configurationDescription.getParameters()) {
                    String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled",
                            device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), configurationParameter.getName()));
                    if (disabled != null && Boolean.parseBoolean(disabled)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("getUndefinedParamset(): Skip disabled parameter " + configurationParameter.getName());
                        }
                        continue;
                    }
                    // add values - set to undefined if value isn't in values struct
                    UndefinedValue undefinedValue = new UndefinedValue();
                    // A key present with a null value counts as missing and gets the default.
                    Object value = values.get(configurationParameter.getName());
                    if (value == null) {
                        undefinedValue.setUndefined(true);
                        undefinedValue.setValue(configurationParameter.getDefaultValue());
                    }
                    else {
                        undefinedValue.setUndefined(false);
                        undefinedValue.setValue(value);
                    }
                    response.put(configurationParameter.getName(), undefinedValue);
                }
            }
        }
        else if (paramSetType.equals("VALUES")) {
            StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
            if (stateDescription != null) {
                for (AbstractParameter parameter : stateDescription.getParameters()) {
                    addConvertedValueAsUndefinedValueToResponse(values, response, parameter);
                }
            }
        }
        else {
            // Every set type other than MASTER and VALUES, link partner addresses included, is
            // answered from the link configuration description without conversion.
            ConfigurationDescription configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
            if (configurationDescription != null) {
                for (AbstractParameter parameter : configurationDescription.getParameters()) {
                    addValueAsUndefinedValueToResponse(values, response, parameter);
                }
            }
        }

        return response;
    }

    /**
     * @param address          device address
     * @param paramSetType     the parameterSetType
     * @param values           the values
     * @param vertx            the vertx instance
     * @return the converted values
     * @throws DeviceNotFoundException If the device was not found.
     */
    public static RpcStruct convertValues(String address, String paramSetType, RpcStruct values, Vertx vertx) throws DeviceNotFoundException {
        // Converts each value outwards with convertParameterValue and drops keys disabled in the
        // legacy Properties. Values pass unchanged unless the enum-ordinal mode is on.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // At device level the caller's own struct comes back, not a copy, and disabled keys are
        // kept.
        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // nothing to do
            return values;
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }
        RpcStruct response = new RpcStruct();

        // add converted values
        for (String valueKey : values.keySet()) {
            Object value = values.get(valueKey);

            // Disabled keys are left out of the result instead of raising an error, unlike in
            // putParameterSet and getValue.
            boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), valueKey);
            if (disabled) {
                if (logger.isTraceEnabled()) {
                    logger.trace("convertValues(): Skip disabled parameter " + valueKey);
                }
                continue;
            }

            response.put(valueKey, convertParameterValue(device,
                    channelIndex,
                    valueKey,
                    value,
                    true,
                    paramSetType));
        }
        return response;
    }

    /**
     * Устанавливает значения набора параметров.
     *
     * @param address             the device address
     * @param parameterSetType    the parameterSetType
     * @param parameterSet        the parameter set
     * @param requestID           the requestID
     * @param vertx               the vertx
     * @throws AccessPointNotFoundException the access point not found exception
     * @throws DeviceNotFoundException      the device not found exception
     */
    public static void putParameterSet(String address, String parameterSetType, RpcStruct parameterSet, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        //Integration of the special address F00005 that triggers all smoke detectors at once.
        //For ALL_SMOKE_DETECTORS the first Smoke Detector (SD) is used as device and F00005 as deviant address.
        String deviantAddress = null;
        // Values are converted inwards, and a disabled key aborts the call with an RPC error
        // before anything is sent. VALUES goes to the blind correction queue or as a value set,
        // and MASTER as a configuration set. Any other set type must name a link partner of the
        // channel.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
        }

        LocalMap<String, ShareableHMIPDevice> deviceMap =
                vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // ALL_SMOKE_DETECTORS is replaced by the first device, in map iteration order, whose
        // description type is "SD". If there is none the name stays, getDevice finds no such key,
        // and DeviceNotFoundException follows.
        if ("ALL_SMOKE_DETECTORS".equalsIgnoreCase(deviceID)) {
            deviantAddress = "F00005";
            for (IDevice device : deviceMap.values()) {
                if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
                    deviceID = device.getID();
                    break;
                }
            }
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }

        // Values are collected before the disabled check, but a disabled key throws inside the
        // loop. One disabled key therefore stops the whole set, and no command is sent.
        HashMap<String, Object> values = new HashMap<>();

        // convert values
        for (String valueKey : parameterSet.keySet()) {
            // false means inwards: in ordinal mode a number for an enum parameter becomes its enum
            // string, e.g. 1 becomes the second name of the value list.
            Object value = convertParameterValue(device,
                    channelIndex,
                    valueKey,
                    parameterSet.get(valueKey),
                    false,
                    parameterSetType);
            values.put(valueKey, value);
            boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), valueKey);
            if (disabled) {
                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
            }
        }

        if (parameterSetType.equals("VALUES")) {
            // Blind levels for blind virtual receivers go to the correction queue together with
            // the deviant address, which is null outside the smoke detector case.
            if (checkBlindLevel(address, device, channelIndex, values)) {
                setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, values, deviantAddress);
            }
            else if (deviantAddress == null) {
                DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET, values);
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            }
            else {
                DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, values, deviantAddress);
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            }
        }
        else if (parameterSetType.equals("MASTER")) {
            // Virtual parameter MULTICAST_ROUTER_MODULE_ENABLED
            if (values.containsKey("MULTICAST_ROUTER_MODULE_ENABLED")) {
                // The virtual key is removed and replaced by the multicast filter values before
                // the command is built.
                replaceMulticastRouterEnabledParameter(values);
            }
            DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_CONFIG_SET, values);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
        }
        else {
            // address is a link partner
            // check if parameterSetType is a linkPartner
            boolean validLinkPartner = false;
            // Link partner sets are checked against this channel's link partners exactly as in
            // getParameterSet; an unknown partner address throws DeviceNotFoundException first.
            String linkPartnerDeviceID = getDeviceID(parameterSetType, vertx);
            int linkPartnerChannelIndex = getChannelIndex(parameterSetType);
            if (device != null && device.getChannelList().size() > channelIndex) {
                IChannel channel = device.getChannel(channelIndex);
                for (LinkPartner linkPartner : channel.getLinkPartners()) {
                    if (linkPartner.getLinkPartnerID().equals(linkPartnerDeviceID) && linkPartner.getChannelIndex() == linkPartnerChannelIndex) {
                        validLinkPartner = true;
                        break;
                    }
                }
            }

            if (validLinkPartner) {
                LinkValuesCommandDTO commandDTO = new LinkValuesCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.LINK_CONFIG_SET, linkPartnerDeviceID, linkPartnerChannelIndex, values);
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            }
            else {
                throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
            }
        }
    }

    /**
     * Создаёт требование обновить значение параметра на стороне бэкенда.<br>
     * Значение примется через определённое время и перешлётся потребителю по подписке.
     *
     * @param address             the device address
     * @param valueKey            the value key
     * @param requestID           the requestID
     * @param vertx               the vertx
     * @return the channel index
     * @throws DeviceNotFoundException the device not found exception
     * @throws AccessPointNotFoundException the access point not found exception
     */
    public static int askValue(String address, String valueKey, int requestID, Vertx vertx) throws DeviceNotFoundException, AccessPointNotFoundException {
        // Only requests a fresh value: the answer arrives asynchronously, and getValue reads the
        // stored state afterwards. The channel index is returned so the caller can match the
        // answer.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);
        IDevice device = getDevice(deviceID, vertx);

        // The range check runs before the device-level check, and -1 always passes it.
        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }

        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // for device we do nothing in this push model
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
        }

        DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_ASK);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());

        return channelIndex;
    }

    /**
     * Возвращает текущее значение. В режиме mode=1 с указанием времени получения значения.<br>
     * <p>
     * Обновление значения необходимо вызвать перед чтением через askValue.
     *
     * @param address             the device address
     * @param valueKey            the value key
     * @param mode                the mode
     * @param vertx               the vertx
     * @return value
     * @throws DeviceNotFoundException the device not found exception
     */
    public static Object getValue(String address, String valueKey, int mode, Vertx vertx) throws DeviceNotFoundException {
        // After the range check, the checks run in a fixed order: OEM container, device-level
        // rejection, disabled parameter, CONFIG_PENDING, UPDATE_PENDING, and finally the channel
        // value. Mode 1 wraps results in UndefinedValue with a timestamp; any other mode returns
        // the bare value.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);
        IDevice device = getDevice(deviceID, vertx);

        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }

        // last OEM container of the device
        if (DEVICE_VALUE_KEY_OEM_CONTAINER.equals(valueKey)) {
            // The OEM container is answered before the device-level rejection, so a device address
            // works. The result is whatever text the shared map holds for the device ID, or null.
            LocalMap<String, String> deviceLastOemContainer =
                    vertx.sharedData().getLocalMap(SHARED_MAP_DEVICE_LAST_OEM_CONTAINER);

            return deviceLastOemContainer.get(device.getID());
        }

        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // for device we do nothing in this push model
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
        }

        // for disabled legacy parameter
        boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), valueKey);
        // A disabled parameter reads as unknown, with the same error as for a device address.
        if (disabled) {
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
        }

        // for internal value CONFIG_PENDING
        if ("CONFIG_PENDING".equals(valueKey)) {
            // CONFIG_PENDING comes from the device, not from a channel value. In mode 1 it is
            // marked defined and stamped with the time of the device's last cyclic info telegram.
            Boolean cfgPendingValue = device.isAnyConfigurationTransmissionPending();
            if (mode == 1) {
                UndefinedValue response = new UndefinedValue();
                response.setUndefined(false);
                response.setValue(cfgPendingValue);

                //возвращать timestamp последнего полученного сообщения об изменении статуса
                response.setTime(device.getLastCyclicInfoTelegramTimestamp());
                return response;
            }

            return cfgPendingValue;
        }

        // for internal value UPDATE_PENDING
        if (DeviceUtil.DEVICE_STATE_UPDATE_PENDING.equals(valueKey)) {
            // UPDATE_PENDING is true in exactly three update states: DO_UPDATE_PENDING,
            // PERFORMING_UPDATE and READY_FOR_UPDATE.
            Boolean updatePendingValue = HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING.equals(device.getUpdateState())
                    || HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE.equals(device.getUpdateState())
                    || HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE.equals(device.getUpdateState());
            if (mode == 1) {
                UndefinedValue response = new UndefinedValue();
                response.setUndefined(false);
                response.setValue(updatePendingValue);

                //возвращать timestamp последнего полученного сообщения об изменении статуса
                response.setTime(device.getLastCyclicInfoTelegramTimestamp());
                return response;
            }

            return updatePendingValue;
        }

        IChannel channel = device.getChannel(channelIndex);

        IParameterValue value = channel.getParameterValue(valueKey);
        // In mode 1 a missing value falls back to the parameter default, converted outwards and
        // marked undefined without a timestamp. Only a parameter unknown to the channel's state
        // description raises the error.
        if (mode == 1) {
            AbstractParameter abstractParameter = channel.getStateParameter(valueKey);
            UndefinedValue response = new UndefinedValue();
            if (value == null) {
                // returning RPCResult with error structure
                // fallback for special parameters
                if (abstractParameter == null) {
                    // Here the second argument is always true, reporting the parameter as unknown.
                    throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, abstractParameter == null);
                }
                response.setUndefined(true);
                response.setValue(convertParameterValue(device, channelIndex, valueKey,
                        abstractParameter.getDefaultValue(),
                        true,
                        "VALUES"));
            }
            else {
                response.setUndefined(false);
                //возвращать timestamp последнего полученного сообщения об изменении параметра
                response.setValue(convertParameterValue(device, channelIndex, valueKey,
                        value.getValue(),
                        true,
                        "VALUES"));
                // A present value carries its own timestamp, not the device telegram time.
                response.setTime(value.getTimestamp());
            }

            return response;
        }

        // Outside mode 1 a missing value is an error. Its flag tells whether the parameter is
        // unknown or merely has no value yet.
        if (value == null) {
            AbstractParameter abstractParameter = channel.getStateParameter(valueKey);
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, abstractParameter == null);
        }

        return convertParameterValue(device, channelIndex, valueKey,
                value.getValue(),
                true,
                "VALUES");
    }

    /**
     * Устанавливает значение параметра на стороне бэкенда.
     *
     * @param address             the device address
     * @param valueKey            the value key
     * @param value               the value
     * @param requestID           the requestID
     * @param vertx               the vertx
     * @return false, if the command is stored until all required values are given
     * @throws DeviceNotFoundException the device not found exception
     * @throws AccessPointNotFoundException the access point not found exception
     */
    public static boolean setValue(String address, String valueKey, Object value, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        //Integration of the special address F00005 that triggers all smoke detectors at once.
        //For ALL_SMOKE_DETECTORS the first Smoke Detector (SD) is used as device and F00005 as deviant address.
        String deviantAddress = null;
        // Returns false when the value was only buffered because its companion values are still
        // missing, and true once something was sent. The OEM container and COMBINED_PARAMETER keys
        // are handled first. Ordinary keys are converted, checked for disabling, merged with a
        // buffered command and then sent.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        LocalMap<String, ShareableHMIPDevice> deviceMap =
                vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        if ("ALL_SMOKE_DETECTORS".equalsIgnoreCase(deviceID)) {
            deviantAddress = "F00005";
            for (IDevice device : deviceMap.values()) {
                if (device.getDeviceType().getDeviceDescription().getType().equals("SD")) {
                    deviceID = device.getID();
                    break;
                }
            }
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device == null || device.getChannelList().size() <= channelIndex) {
            // mismatch
            throw new DeviceNotFoundException();
        }

        // for own values (special keys) channelIndex isn't relevant
        if (DEVICE_VALUE_KEY_OEM_CONTAINER.equals(valueKey)) {
            // ByteArrayUtils.getBytes turns the text into bytes, which are sent as an OEM
            // container frame; the channel index plays no part.
            byte[] oemContainerData = ByteArrayUtils.getBytes(value.toString());
            DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_OEM_CONTAINER_SEND, oemContainerData);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            return true;
        }

        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // for device we do nothing in this push model
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
        }

        // for internal parameter
        if (DeviceUtil.DEVICE_STATE_COMBINED_PARAMETER.equals(valueKey)) {

            // new combined format -> multiple singles combined parameters - send each in extra DTO
            if (value.toString().startsWith("{")) {

                // Braced input such as "{DDBC=A,DDS=x},{DDBC=B,DDS=y}" is split into groups. Each
                // group becomes its own putParameterSet call with the same requestID, so one call
                // can send several commands.
                List<String> splittedValues = createSeperatedStrings(value.toString());

                for (String combinedParameter : splittedValues) {
                    RpcStruct parameterSet = convertMultiCombinedParameter(device, channelIndex, combinedParameter);
                    // putParameterSet receives the original address, so the smoke detector
                    // redirection, conversion and disabled checks run again, and the buffering of
                    // checkRequiredValues is bypassed. If a later group fails, earlier groups have
                    // already been sent.
                    putParameterSet(address, "VALUES", parameterSet, requestID, vertx);
                }

            }
            else {
                // Unbraced input like "S=true,OT=10" is a single group handled by
                // convertCombinedParameter.
                RpcStruct parameterSet = convertCombinedParameter(device, channelIndex, value);
                putParameterSet(address, "VALUES", parameterSet, requestID, vertx);
            }
            return true;
        }

        Object newValue = convertParameterValue(device, channelIndex, valueKey,
                value,
                false,
                "VALUES");

        // The disabled check uses the channel type enum name, as the paramset descriptions do.
        boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), valueKey);
        if (disabled) {
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
        }

        if (deviantAddress == null) {
            // The new command starts with this one key. Buffered keys for the same device ID and
            // channel index are added afterwards only where the new command has no value, so the
            // latest value always wins.
            DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET, new HashMap<>());
            commandDTO.putDeviceParameter(valueKey, newValue);

            // handle last command
            if (storedDeviceChannelValuesCommandDTO != null
                    && storedDeviceChannelValuesCommandDTO.getChannelIndex() == channelIndex
                    && storedDeviceChannelValuesCommandDTO.getDeviceId().equals(deviceID)) {
                for (String key : storedDeviceChannelValuesCommandDTO.getDeviceParameterKeys()) {
                    if (commandDTO.getDeviceParameter(key) == null) {
                        commandDTO.putDeviceParameter(key, storedDeviceChannelValuesCommandDTO.getDeviceParameter(key));
                    }
                }
            }

            // check if all required values are transmitted. If not save this DTO to send it with next filling command
            if (!checkRequiredValues(device, channelIndex, valueKey, commandDTO)) {
                // The merged command is now buffered and nothing is sent; the false result tells
                // the caller so.
                return false;
            }
            // The blind check sees the merged values, so a buffered LEVEL can route the command to
            // the correction queue.
            if (checkBlindLevel(address, device, channelIndex, commandDTO.getValues())) {
                setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, commandDTO.getValues(), deviantAddress);
            }
            else {
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            }
        }
        else {
            // Smoke detector commands skip buffering and the required value checks, and are sent
            // straight away with the deviant address.
            DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, new HashMap<>(), deviantAddress);
            commandDTO.putDeviceParameter(valueKey, newValue);
            if (checkBlindLevel(address, device, channelIndex, commandDTO.getValues())) {
                setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, commandDTO.getValues(), deviantAddress);
            }
            else {
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            }
        }

        return true;
    }

    /**
     * Splits braced combined values into groups without braces. For example
     * "{DDBC=W,DDS=a},{DDBC=B,DDS=b}" splits on "},{" into "{DDBC=W,DDS=a" and "DDBC=B,DDS=b}",
     * and stripping gives "DDBC=W,DDS=a" and "DDBC=B,DDS=b".
     */
    private static List<String> createSeperatedStrings(String value) {
        List<String> result = new ArrayList<String>();

        // new special format for special case !!!with separator check first!!!
        if (value.contains("{DDS=XXX,DDID")) {
            // A value holding "{DDS=XXX,DDID" is one group, and every brace in it is removed,
            // including braces inside the display text.
            String tmp = value.replace("{", "");
            tmp = tmp.replace("}", "");
            result.add(tmp);
        }
        // old special format for special case !!!with separator check first!!!
        else if (!value.contains("{DDBC=") && value.contains("{R=")) {
            // Likewise, a value with "{R=" but no "{DDBC=" is one group with all braces removed.
            String tmp = value.replace("{", "");
            tmp = tmp.replace("}", "");
            result.add(tmp);
        }
        // general case for multi combined format -> split list
        else {
            String[] splittedString = value.split("\\},\\{");

            // loop -> change first and last, because first and last has different delimiter

            for (int i = 0; i < splittedString.length; i++) {
                // At most one leading and one trailing brace are stripped from each piece;
                // everything between is kept as it is.
                if (splittedString[i].startsWith("{")) {
                    splittedString[i] = splittedString[i].substring(1);
                }
                if (splittedString[i].endsWith("}")) {
                    splittedString[i] = splittedString[i].substring(0, splittedString[i].length() - 1);
                }
                // A piece that starts a new group begins with "DDBC=" or "R="; any other piece
                // belongs to the previous group and is joined back with the "},{" that the split
                // removed. The first piece must start with one of the two; otherwise there is no
                // previous group, and get(-1) throws IndexOutOfBoundsException.
                if (splittedString[i].startsWith("DDBC=") || splittedString[i].startsWith("R=")) {
                    result.add(splittedString[i]);
                }
                else {
                    String tmp = result.get(result.size() - 1);
                    tmp += "}," + "{" + splittedString[i];
                    result.remove(result.size() - 1);
                    result.add(tmp);
                }
            }
        }
        return result;
    }

    /**
     * Rewrites the known keys so a group can be split without touching commas or equals signs
     * inside values: "=" after a key becomes "§", and the comma before a key becomes "°". For
     * example "DDBC=W,DDS=a,b" becomes "DDBC§W°DDS§a,b".
     */
    private static String replaceDelimiter(Object combinedParameterString) {
        String tmpString = combinedParameterString.toString();
        if (tmpString.contains("DDS=XXX,DDID")) {
            // This form is checked first, and only the DDS, DDID and DDC keys are rewritten here.
            tmpString = tmpString.replace("DDS=", "DDS§");
            tmpString = tmpString.replace(",DDID=", "°DDID§");
            tmpString = tmpString.replace(",DDC=", "°DDC§");
        }
        // old special format for special case !!!with separator check first!!!
        else if (tmpString.contains("R=") && tmpString.contains("IN=") && tmpString.contains("ANS=")) {
            // The R, IN and ANS form needs all three keys present. With one missing, the general
            // key set below is used, and R, IN and ANS stay unrewritten.
            tmpString = tmpString.replace("R=", "R§");
            tmpString = tmpString.replace(",IN=", "°IN§");
            tmpString = tmpString.replace(",ANS=", "°ANS§");
        }
        // general case for multi combined format
        else {
            // General form: DDBC starts a group and the other display keys follow after commas.
            // DDS text that itself contains ",DDA=" is split at that point as well.
            tmpString = tmpString.replace("DDBC=", "DDBC§");
            tmpString = tmpString.replace(",DDTC=", "°DDTC§");
            tmpString = tmpString.replace(",DDA=", "°DDA§");
            tmpString = tmpString.replace(",DDS=", "°DDS§");
            tmpString = tmpString.replace(",DDI=", "°DDI§");
            tmpString = tmpString.replace(",DDID=", "°DDID§");
            tmpString = tmpString.replace(",DDC=", "°DDC§");

        }
        return tmpString;
    }

    /**
     * Drops every "Â" and "Ã", then maps "²" to "{", "³" to "}" and "µ" to an apostrophe; for
     * example "a²b³" becomes "a{b}".
     */
    private static String replaceCharForISO(Object value) {
        String tmpString = value.toString();
        tmpString = tmpString.replace("Â", "");
        tmpString = tmpString.replace("Ã", "");
        tmpString = tmpString.replace("²", "{");
        tmpString = tmpString.replace("³", "}");
        tmpString = tmpString.replace("µ", "'");
        return tmpString;
    }

    /**
     * Turns one group into display and acoustic notification values. After replaceDelimiter, each
     * "°" part is split on "§" and must give exactly two pieces, so "DDBC§W°DDS§Hi" gives
     * DISPLAY_DATA_BACKGROUND_COLOR "W" and DISPLAY_DATA_STRING "Hi". Values are stored
     * unconverted; putParameterSet converts them later.
     */
    private static RpcStruct convertMultiCombinedParameter(IDevice device, int channelIndex, Object combinedParameterString) {
        RpcStruct parameterSet = new RpcStruct();
        int maxOutputSelect = 0;

        if (combinedParameterString != null) {
            // first replace the delimiters with special characters
            combinedParameterString = replaceDelimiter(combinedParameterString);
            String[] splittedParameter = combinedParameterString.toString().split("°");
            for (String valuePair : splittedParameter) {
                String[] pair = valuePair.split("§");
                // A part with an empty value, like "DDS§", gives one piece because split drops
                // trailing empty strings, so it is logged and skipped rather than sent as empty
                // text. A value containing "§" gives three pieces and is skipped the same way.
                if (pair.length == 2) {
                    String key = null;
                    Object value = null;
                    switch (pair[0]) {
                        case "DDBC":
                            key = "DISPLAY_DATA_BACKGROUND_COLOR";
                            value = pair[1];
                            break;
                        case "DDTC":
                            key = "DISPLAY_DATA_TEXT_COLOR";
                            value = pair[1];
                            break;
                        case "DDI":
                            key = "DISPLAY_DATA_ICON";
                            // index of the text icon
                            value = enumStringsTextIcon[Integer.parseInt(pair[1])];
                            break;
                        case "DDA":
                            key = "DISPLAY_DATA_ALIGNMENT";
                            value = pair[1];
                            break;
                        case "DDS":
                            key = "DISPLAY_DATA_STRING";
                            // replace ISO special characters
                            value = replaceCharForISO(pair[1]);
                            break;
                        case "DDID":
                            key = "DISPLAY_DATA_ID";
                            value = Integer.parseInt(pair[1]);
                            break;
                        case "DDC":
                            key = "DISPLAY_DATA_COMMIT";
                            // boolean as string -> true, false
                            value = Boolean.parseBoolean(pair[1]);
                            break;
                        case "ANS":
                            key = "ACOUSTIC_NOTIFICATION_SELECTION";
                            // index of the acoustic notification
                            value = enumStringsSignalAcoustic[Integer.parseInt(pair[1])];
                            break;
                        case "IN":
                            key = "INTERVAL";
                            value = Integer.parseInt(pair[1]);
                            break;
                        case "R":
                            key = "REPETITIONS";
                            // index of the repetitions
                            value = enumStringsRepetitions[Integer.parseInt(pair[1])];
                            break;
                        // Unknown keys are logged and dropped, and the rest of the group is still
                        // used.
                        default:
                            logger.debug("SYSTEM: Unrecognized combined parameter with identifier {} and value {}", pair[0], pair[1]);
                            break;
                    }

                    if (key != null) {
                        parameterSet.put(key, value);
                    }
                }
                else if (valuePair.trim().length() != 0) {
                    logger.debug("SYSTEM: Unrecognized combined parameter format {}", valuePair);
                }
            }
        }

        // add parameter OUTPUT_SELECT_SIZE
        if (maxOutputSelect > 0) {
            parameterSet.put("OUTPUT_SELECT_SIZE", maxOutputSelect);
        }
        return parameterSet;
    }

    /**
     * Parses "KEY=VALUE" pairs separated by commas into state values; for example
     * "S=true,L=50,OT=10" gives STATE true, LEVEL 0.5 and ON_TIME 10.0. Each value then goes
     * inwards through convertParameterValue. Finally migrateDurations adapts the duration keys to
     * the channel's own duration format.
     */
    private static RpcStruct convertCombinedParameter(IDevice device, int channelIndex, Object combinedParameterString) {
        RpcStruct parameterSet = new RpcStruct();
        int maxOutputSelect = 0;
        if (combinedParameterString != null) {
            // Values here cannot contain commas or equals signs; a pair that does not split into
            // exactly two pieces is logged and ignored.
            String[] splittedParameter = combinedParameterString.toString().split(",");
            for (String valuePair : splittedParameter) {
                String[] pair = valuePair.split("=");
                if (pair.length == 2) {
                    String key = null;
                    Object value = null;
                    switch (pair[0]) {
                        case "S":
                            key = "STATE";
                            value = Boolean.parseBoolean(pair[1]);
                            break;
                        case "L":
                            key = "LEVEL";
                            // Percentages become fractions: 50 becomes 0.5 and 100 becomes 1.0.
                            value = Double.parseDouble(pair[1]) / 100.0;
                            break;
                        case "L2":
                            key = "LEVEL_2";
                            value = Double.parseDouble(pair[1]) / 100.0;
                            break;
                        case "OT":
                            key = "ON_TIME";
                            // ON_TIME and RAMP_TIME are taken as the numbers given;
                            // migrateDurations may later turn them into a unit and a value.
                            value = Double.parseDouble(pair[1]);
                            break;
                        case "DU":
                            key = "DURATION_UNIT";
                            // In ordinal mode the enum stays an Integer; migrateDurations reads it
                            // as the text of that number.
                            if (replaceEnumValueWithOrdinal) {
                                value = Integer.parseInt(pair[1]);
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "DV":
                            key = "DURATION_VALUE";
                            value = Integer.parseInt(pair[1]);
                            break;
                        case "RTU":
                            key = "RAMP_TIME_UNIT";
                            if (replaceEnumValueWithOrdinal) {
                                value = Integer.parseInt(pair[1]);
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "RTV":
                            key = "RAMP_TIME_VALUE";
                            value = Integer.parseInt(pair[1]);
                            break;

                        case "RT":
                            key = "RAMP_TIME";
                            value = Double.parseDouble(pair[1]);
                            break;
                        case "R":
                            key = "REPETITIONS";
                            // Index into the sixteen repetition names; for example "R=0" gives the
                            // first name.
                            value = enumStringsRepetitions[Integer.parseInt(pair[1])];
                            break;
                        case "C":
                            key = "COLOR";
                            if (replaceEnumValueWithOrdinal) {
                                value = Integer.parseInt(pair[1]);
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        // A numbered list key sets entry n of an output list, and n also raises
                        // maxOutputSelect, so "1OT=..,3OT=.." ends with OUTPUT_SELECT_SIZE 3 even
                        // without entry 2. In ordinal mode the value indexes the on-time names, so
                        // "3OT=6" gives "1S"; otherwise the text is kept.
                        case "1OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 1);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(1);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "2OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 2);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(2);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "3OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 3);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(3);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "4OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 4);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(4);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "5OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 5);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(5);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "6OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 6);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(6);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "7OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 7);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(7);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "8OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 8);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(8);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "9OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 9);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(9);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "10OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 10);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(10);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "11OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 11);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(11);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "12OT":
                            maxOutputSelect = Math.max(maxOutputSelect, 12);
                            key = GeneralStateParameterFactory.getOnTimeListValueName(12);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsOnTimeList[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;

                        // Colour list entries work the same way, indexing the SimpleRGBColor names
                        // in ordinal mode.
                        case "1C":
                            maxOutputSelect = Math.max(maxOutputSelect, 1);
                            key = GeneralStateParameterFactory.getColorListValueName(1);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "2C":
                            maxOutputSelect = Math.max(maxOutputSelect, 2);
                            key = GeneralStateParameterFactory.getColorListValueName(2);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "3C":
                            maxOutputSelect = Math.max(maxOutputSelect, 3);
                            key = GeneralStateParameterFactory.getColorListValueName(3);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "4C":
                            maxOutputSelect = Math.max(maxOutputSelect, 4);
                            key = GeneralStateParameterFactory.getColorListValueName(4);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "5C":
                            maxOutputSelect = Math.max(maxOutputSelect, 5);
                            key = GeneralStateParameterFactory.getColorListValueName(5);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "6C":
                            maxOutputSelect = Math.max(maxOutputSelect, 6);
                            key = GeneralStateParameterFactory.getColorListValueName(6);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "7C":
                            maxOutputSelect = Math.max(maxOutputSelect, 7);
                            key = GeneralStateParameterFactory.getColorListValueName(7);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "8C":
                            maxOutputSelect = Math.max(maxOutputSelect, 8);
                            key = GeneralStateParameterFactory.getColorListValueName(8);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "9C":
                            maxOutputSelect = Math.max(maxOutputSelect, 9);
                            key = GeneralStateParameterFactory.getColorListValueName(9);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "10C":
                            maxOutputSelect = Math.max(maxOutputSelect, 10);
                            key = GeneralStateParameterFactory.getColorListValueName(10);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "11C":
                            maxOutputSelect = Math.max(maxOutputSelect, 11);
                            key = GeneralStateParameterFactory.getColorListValueName(11);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "12C":
                            maxOutputSelect = Math.max(maxOutputSelect, 12);
                            key = GeneralStateParameterFactory.getColorListValueName(12);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsColors[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;

                        // Sound file list entries work the same way, indexing the SoundFile names
                        // in ordinal mode.
                        case "1S":
                            maxOutputSelect = Math.max(maxOutputSelect, 1);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(1);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "2S":
                            maxOutputSelect = Math.max(maxOutputSelect, 2);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(2);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "3S":
                            maxOutputSelect = Math.max(maxOutputSelect, 3);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(3);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "4S":
                            maxOutputSelect = Math.max(maxOutputSelect, 4);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(4);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "5S":
                            maxOutputSelect = Math.max(maxOutputSelect, 5);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(5);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "6S":
                            maxOutputSelect = Math.max(maxOutputSelect, 6);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(6);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "7S":
                            maxOutputSelect = Math.max(maxOutputSelect, 7);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(7);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "8S":
                            maxOutputSelect = Math.max(maxOutputSelect, 8);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(8);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "9S":
                            maxOutputSelect = Math.max(maxOutputSelect, 9);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(9);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "10S":
                            maxOutputSelect = Math.max(maxOutputSelect, 10);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(10);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "11S":
                            maxOutputSelect = Math.max(maxOutputSelect, 11);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(11);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "12S":
                            maxOutputSelect = Math.max(maxOutputSelect, 12);
                            key = GeneralStateParameterFactory.getSoundFileListValueName(12);
                            if (replaceEnumValueWithOrdinal) {
                                value = enumStringsSoundFiles[Integer.parseInt(pair[1])];
                            }
                            else {
                                value = pair[1];
                            }
                            break;

                        //sound abspielen liste
                        case "SL":
                            // SL fills sound list entries 1 to 12 from a semicolon list, and empty
                            // entries are skipped without using up a slot: "SL=4;;7" sets entries
                            // 1 and 2 and raises maxOutputSelect to 2. These values are stored
                            // directly; key stays null, so the convertParameterValue step below is
                            // bypassed.
                            String[] sounds = pair[1].split(";");
                            int soundCounter = 1;
                            String soundKey = null;
                            String soundValue = null;
                            for (int i = 0; i < sounds.length && soundCounter <= 12; i++) {
                                if (sounds[i] != null && !sounds[i].isEmpty()) {
                                    maxOutputSelect = Math.max(maxOutputSelect, soundCounter);
                                    soundKey = GeneralStateParameterFactory.getSoundFileListValueName(soundCounter);
                                    if (replaceEnumValueWithOrdinal) {
                                        soundValue = enumStringsSoundFiles[Integer.parseInt(sounds[i])];
                                    }
                                    else {
                                        soundValue = sounds[i];
                                    }
                                    //add value to map
                                    parameterSet.put(soundKey, soundValue);
                                    //add one to counter
                                    soundCounter++;
                                }
                            }
                            break;

                        //week program target channel locks and color behaviour
                        case "WPTCL":
                            // The week program lock, colour behaviour and ramp-to-off unit are
                            // integers in ordinal mode and raw text otherwise; WPTCLS and RTTOV
                            // are always integers.
                            key = "WEEK_PROGRAM_TARGET_CHANNEL_LOCK";
                            if (replaceEnumValueWithOrdinal) {
                                value = Integer.parseInt(pair[1]);
                            }
                            else {
                                value = pair[1];
                            }

                            break;
                        case "WPTCLS":
                            key = "WEEK_PROGRAM_TARGET_CHANNEL_LOCKS";
                            value = Integer.parseInt(pair[1]);
                            break;
                        case "CB":
                            key = "COLOR_BEHAVIOUR";
                            if (replaceEnumValueWithOrdinal) {
                                value = Integer.parseInt(pair[1]);
                            }
                            else {
                                value = pair[1];
                            }
                            break;

                        //RAMP_TIME_TO_OFF_UNIT and RAMP_TIME_TO_OFF_VALUE
                        case "RTTOU":
                            key = "RAMP_TIME_TO_OFF_UNIT";
                            if (replaceEnumValueWithOrdinal) {
                                value = Integer.parseInt(pair[1]);
                            }
                            else {
                                value = pair[1];
                            }
                            break;
                        case "RTTOV":
                            key = "RAMP_TIME_TO_OFF_VALUE";
                            value = Integer.parseInt(pair[1]);
                            break;

                        // identification mode parameters
                        case "IMLB":
                            key = "IDENTIFICATION_MODE_LCD_BACKLIGHT";
                            value = Boolean.parseBoolean(pair[1]);
                            break;
                        case "IMKV":
                            key = "IDENTIFICATION_MODE_KEY_VISUAL";
                            value = Boolean.parseBoolean(pair[1]);
                            break;
                        case "IMTL":
                            key = "IDENTIFY_TARGET_LEVEL";
                            // IMTL is a percentage turned into a fraction like L; IMDU is used as
                            // given.
                            value = Double.parseDouble(pair[1]) / 100.0;
                            break;
                        case "IMDU":
                            key = "IDENTIFY_DURATION";
                            value = Double.parseDouble(pair[1]);
                            break;

                        default:
                            logger.debug("SYSTEM: Unrecognized combined parameter with identifier {} and value {}", pair[0], pair[1]);
                            break;
                    }

                    // Only the key set by this pair is converted. In ordinal mode a number for an
                    // enum parameter of this channel becomes its name, and a key the channel does
                    // not describe stays as parsed.
                    if (key != null) {
                        Object newValue = convertParameterValue(device, channelIndex, key,
                                value,
                                false,
                                "VALUES");
                        parameterSet.put(key, newValue);
                    }
                }
                else if (valuePair.trim().length() != 0) {
                    logger.debug("SYSTEM: Unrecognized combined parameter format {}", valuePair);
                }
            }
        }

        // handle durations
        migrateDurations(device, channelIndex, parameterSet);

        // add parameter OUTPUT_SELECT_SIZE
        if (maxOutputSelect > 0) {
            // OUTPUT_SELECT_SIZE is the highest list index seen. It is added after
            // migrateDurations and is not converted.
            parameterSet.put("OUTPUT_SELECT_SIZE", maxOutputSelect);
        }

        return parameterSet;
    }

    /**
     * Rewrites duration keys into the format the channel understands, chosen by whether the
     * channel has an ON_TIME state parameter. With ON_TIME, unit/value pairs become seconds;
     * without it, ON_TIME and RAMP_TIME seconds become a unit and an integer value. Durations of
     * 31 hours or more are capped in either direction.
     */
    private static void migrateDurations(IDevice device, int channelIndex, RpcStruct parameterSet) {
        boolean onTimeFormat = device.getChannel(channelIndex).getStateParameter("ON_TIME") != null;
        if (onTimeFormat) {
            // channel uses ON_TIME / RAMP_TIME: migrate unit and value parameters

            logger.debug("DEV: migrate durations for DEC with old duration format for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(), channelIndex, parameterSet.toString());

            // migrate DURATION_UNIT and DURATION_VALUE to ON_TIME
            double durationUnitFaktor = 1.0;
            // Numeric units are turned into text so the comparisons below match; for example
            // Integer 1 becomes "1" and selects minutes.
            for (String unitKey : new String[]{"DURATION_UNIT", "RAMP_TIME_UNIT"}) {
                if (parameterSet.get(unitKey) instanceof Number) {
                    parameterSet.put(unitKey, parameterSet.get(unitKey).toString());
                }
            }
            // An unknown unit text leaves the factor at 1.0, as if seconds were given.
            if (parameterSet.containsKey("DURATION_UNIT")) {
                // Units arrive either as ordinal strings ("0".."3") or as names. Both forms are
                // accepted because convertCombinedParameter keeps DURATION_UNIT as the raw string
                // unless ordinal mode turns it into an Integer, which is read as its text.
                if ("0".equals(parameterSet.get("DURATION_UNIT")) || "S".equals(parameterSet.get("DURATION_UNIT"))) {
                    durationUnitFaktor = 1.0;
                }
                else if ("1".equals(parameterSet.get("DURATION_UNIT")) || "M".equals(parameterSet.get("DURATION_UNIT"))) {
                    durationUnitFaktor = 60.0;
                }
                else if ("2".equals(parameterSet.get("DURATION_UNIT")) || "H".equals(parameterSet.get("DURATION_UNIT"))) {
                    durationUnitFaktor = 60.0 * 60.0;
                }
                else if ("3".equals(parameterSet.get("DURATION_UNIT")) || "10MS".equals(parameterSet.get("DURATION_UNIT"))) {
                    durationUnitFaktor = 0.01;
                }
            }

            // set the key for ON_TIME
            if (parameterSet.containsKey("DURATION_VALUE")) {
                // Without DURATION_VALUE the unit key stays in the set unchanged. The value must
                // be numeric; convertCombinedParameter always stores it as an Integer.
                double durationValueFaktor = ((Number) parameterSet.get("DURATION_VALUE")).doubleValue();
                double onTime = durationUnitFaktor * durationValueFaktor;
                // 31 h is 111600 s, so unit "H" with value 31 gives 111600 and is capped to
                // 8.58E06. Below that cap, unit "M" with value 5 gives 300.0.
                if (onTime >= 31d * 3600d) {
                    onTime = 8.58E06;
                }
                parameterSet.put("ON_TIME", onTime);
                parameterSet.remove("DURATION_UNIT");
                parameterSet.remove("DURATION_VALUE");
            }

            // Ramp time follows the same rules with its own unit and value keys.
            double rampUnitFaktor = 1.0;
            if (parameterSet.containsKey("RAMP_TIME_UNIT")) {
                if ("0".equals(parameterSet.get("RAMP_TIME_UNIT")) || "S".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    rampUnitFaktor = 1.0;
                }
                else if ("1".equals(parameterSet.get("RAMP_TIME_UNIT")) || "M".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    rampUnitFaktor = 60.0;
                }
                else if ("2".equals(parameterSet.get("RAMP_TIME_UNIT")) || "H".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    rampUnitFaktor = 60.0 * 60.0;
                }
                else if ("3".equals(parameterSet.get("RAMP_TIME_UNIT")) || "10MS".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    rampUnitFaktor = 0.01;
                }
            }

            // set the key for RAMP_TIME
            if (parameterSet.containsKey("RAMP_TIME_VALUE")) {
                double rampValueFaktor = ((Number) parameterSet.get("RAMP_TIME_VALUE")).doubleValue();
                double rampTime = rampUnitFaktor * rampValueFaktor;
                if (rampTime >= 31d * 3600d) {
                    rampTime = 8.58E06;
                }
                parameterSet.put("RAMP_TIME", rampTime);
                parameterSet.remove("RAMP_TIME_UNIT");
                parameterSet.remove("RAMP_TIME_VALUE");
            }
        }
        else {
            // handle migration of ON_TIME to DURATION_UNIT and DURATION_VALUE
            logger.debug("DEV: migrate durations for DEC with new duration format for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(), channelIndex, parameterSet.toString());

            // migrate value from old ON_TIME duration format to new
            if (parameterSet.containsKey("ON_TIME")) {
                // ON_TIME seconds are bucketed: below 1 s in 10 ms steps (0.5 gives 50), below
                // 16000 s in seconds (90.7 gives 90), below 960000 s in minutes (20000 gives 333),
                // and otherwise in hours. Each value is truncated, not rounded.
                double onTime = ((Number) parameterSet.get("ON_TIME")).doubleValue();

                // remove old key
                parameterSet.remove("ON_TIME");

                // set the key for DURATION_UNIT and DURATION_VALUE
                if (onTime < (100d / 100d)) {
                    parameterSet.put("DURATION_UNIT", "10MS");
                    parameterSet.put("DURATION_VALUE", (int) (onTime * 100d));
                }
                else if (onTime < (256 * 62.5)) {
                    parameterSet.put("DURATION_UNIT", "S");
                    parameterSet.put("DURATION_VALUE", (int) (onTime));
                }
                else if (onTime < (256 * 62.5 * 60)) {
                    parameterSet.put("DURATION_UNIT", "M");
                    parameterSet.put("DURATION_VALUE", (int) (onTime / 60d));
                }
                else {
                    parameterSet.put("DURATION_UNIT", "H");
                    parameterSet.put("DURATION_VALUE", (int) (onTime / (60d * 60d)));
                }
            }

            logger.debug("DEV: check if duration unit is present in parameterSet for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(), channelIndex, parameterSet.toString());

            // treat a duration of 31 h or more as infinity (16383)
            if (parameterSet.containsKey("DURATION_UNIT")) {
                logger.debug("DEV: duration unit is present in parameterSet for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(), channelIndex, parameterSet.toString());
                // Only the hour unit is capped. A value of 31 or more becomes 16383; for example
                // an ON_TIME of 1,000,000 s gives 277 hours and is capped.
                if ("2".equals(parameterSet.get("DURATION_UNIT")) || "H".equals(parameterSet.get("DURATION_UNIT"))) {
                    logger.debug("DEV: duration unit is H in parameterSet for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(), channelIndex, parameterSet.toString());
                    double durationValueFaktor = ((Number) parameterSet.get("DURATION_VALUE")).doubleValue();
                    if (durationValueFaktor >= 31d) {
                        logger.debug("DEV: handle duration of 31h as infinity (0x3FFF)");
                        parameterSet.put("DURATION_VALUE", 16383);
                    }
                }
            }

            // migrate value from RAMP_TIME format to unit and value
            if (parameterSet.containsKey("RAMP_TIME")) {
                // RAMP_TIME uses the same buckets and cap as ON_TIME.
                double rampTime = ((Number) parameterSet.get("RAMP_TIME")).doubleValue();

                // remove old key
                parameterSet.remove("RAMP_TIME");

                // set the key for RAMP_TIME_UNIT and RAMP_TIME_VALUE
                if (rampTime < (100d / 100d)) {
                    parameterSet.put("RAMP_TIME_UNIT", "10MS");
                    parameterSet.put("RAMP_TIME_VALUE", (int) (rampTime * 100d));
                }
                else if (rampTime < (256 * 62.5)) {
                    parameterSet.put("RAMP_TIME_UNIT", "S");
                    parameterSet.put("RAMP_TIME_VALUE", (int) (rampTime));
                }
                else if (rampTime < (256 * 62.5 * 60)) {
                    parameterSet.put("RAMP_TIME_UNIT", "M");
                    parameterSet.put("RAMP_TIME_VALUE", (int) (rampTime / 60d));
                }
                else {
                    parameterSet.put("RAMP_TIME_UNIT", "H");
                    parameterSet.put("RAMP_TIME_VALUE", (int) (rampTime / (60d * 60d)));
                }
            }

            // treat a ramp time of 31 h or more as infinity (16383)
            if (parameterSet.containsKey("RAMP_TIME_UNIT")) {
                if ("2".equals(parameterSet.get("RAMP_TIME_UNIT")) || "H".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    double durationValueFaktor = ((Number) parameterSet.get("RAMP_TIME_VALUE")).doubleValue();
                    if (durationValueFaktor >= 31d) {
                        parameterSet.put("RAMP_TIME_VALUE", 16383);
                    }
                }
            }
        }
    }

    /**
     * Decides whether a setValue command may be sent or must wait for companion values, and
     * updates the single buffered command to match. Keys that must travel together are gathered
     * into paramSet by channel type and by which keys are present. Channel types with no rule fall
     * to the default and are sent at once.
     */
    private static boolean checkRequiredValues(IDevice device, int channelIndex, String valueKey, DeviceChannelValuesCommandDTO commandDTO) {
        IChannel channel = device.getChannel(channelIndex);
        ChannelType channelType = channel.getChannelDescription().getChannelTypeDescription().getChannelType();

        boolean ret = false;
        Set<String> paramSet = new HashSet<String>();

        // duration needs both parameters
        if (commandDTO.getValues().containsKey("DURATION_UNIT") || commandDTO.getValues().containsKey("DURATION_VALUE")) {
            // The duration, ramp time and identify duration pairs are independent checks that
            // apply to every channel type, before the type-specific chain.
            paramSet.add("DURATION_UNIT");
            paramSet.add("DURATION_VALUE");
        }
        // ramp time needs both parameters
        if (commandDTO.getValues().containsKey("RAMP_TIME_UNIT") || commandDTO.getValues().containsKey("RAMP_TIME_VALUE")) {
            paramSet.add("RAMP_TIME_UNIT");
            paramSet.add("RAMP_TIME_VALUE");
        }
        // Identify service needs both parameters
        if (commandDTO.getValues().containsKey("IDENTIFY_DURATION")) {
            paramSet.add("IDENTIFY_TARGET_LEVEL");
            paramSet.add("IDENTIFY_DURATION");
        }
        // IDENTIFICATION_MODE_LCD_BACKLIGHT and IDENTIFICATION_MODE_KEY_VISUAL need the target level
        if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_LCD_BACKLIGHT") || commandDTO.getValues().containsKey("IDENTIFICATION_MODE_KEY_VISUAL")) {
            // From here the branches form one else-if chain: identification or week program keys
            // decide first, and only without them is the channel type consulted.
            if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_LCD_BACKLIGHT")) {
                paramSet.add("IDENTIFICATION_MODE_LCD_BACKLIGHT");
            }
            if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_KEY_VISUAL")) {
                paramSet.add("IDENTIFICATION_MODE_KEY_VISUAL");
            }
            paramSet.add("IDENTIFY_TARGET_LEVEL");
        }
        else if (commandDTO.getValues().containsKey("IDENTIFY_TARGET_LEVEL")) {
            // A target level on its own needs both identification mode flags as well.
            paramSet.add("IDENTIFICATION_MODE_LCD_BACKLIGHT");
            paramSet.add("IDENTIFICATION_MODE_KEY_VISUAL");
            paramSet.add("IDENTIFY_TARGET_LEVEL");
        }
        // week program target channel needs both parameters
        else if (commandDTO.getValues().containsKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCK") || commandDTO.getValues().containsKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS")) {
            paramSet.add("WEEK_PROGRAM_TARGET_CHANNEL_LOCK");
            paramSet.add("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS");
        }

            // alarm actuator need both values
        else if (channelType == ChannelType.ALARM_SWITCH_VIRTUAL_RECEIVER) {
            // Alarm switch virtual receivers need duration, optical selection and acoustic
            // selection together once any of them is present. Zone keys already present join the
            // group but are not demanded.
            if (commandDTO.getValues().containsKey("DURATION_UNIT")
                    || commandDTO.getValues().containsKey("DURATION_VALUE")
                    || commandDTO.getValues().containsKey("OPTICAL_ALARM_SELECTION")
                    || commandDTO.getValues().containsKey("ACOUSTIC_ALARM_SELECTION")) {
                paramSet.add("DURATION_UNIT");
                paramSet.add("DURATION_VALUE");
                paramSet.add("OPTICAL_ALARM_SELECTION");
                paramSet.add("ACOUSTIC_ALARM_SELECTION");
            }

            //add zones to required parameters
            if (commandDTO.getValues().containsKey("ZONE_1_ACTIVE")) {
                paramSet.add("ZONE_1_ACTIVE");
            }
            if (commandDTO.getValues().containsKey("ZONE_2_ACTIVE")) {
                paramSet.add("ZONE_2_ACTIVE");
            }
            if (commandDTO.getValues().containsKey("ZONE_3_ACTIVE")) {
                paramSet.add("ZONE_3_ACTIVE");
            }
            if (commandDTO.getValues().containsKey("ZONE_4_ACTIVE")) {
                paramSet.add("ZONE_4_ACTIVE");
            }
            if (commandDTO.getValues().containsKey("ZONE_5_ACTIVE")) {
                paramSet.add("ZONE_5_ACTIVE");
            }
            if (commandDTO.getValues().containsKey("ZONE_6_ACTIVE")) {
                paramSet.add("ZONE_6_ACTIVE");
            }
            if (commandDTO.getValues().containsKey("ZONE_7_ACTIVE")) {
                paramSet.add("ZONE_7_ACTIVE");
            }

        }
        else if (channelType == ChannelType.SWITCH_VIRTUAL_RECEIVER) {
            // Switch virtual receivers always require STATE, and ON_TIME only if it is given; so
            // ON_TIME alone is buffered until STATE arrives.
            if (commandDTO.getValues().containsKey("ON_TIME")) {
                paramSet.add("ON_TIME");
            }
            paramSet.add("STATE");
        }
        else if (channelType == ChannelType.DIMMER_VIRTUAL_RECEIVER && channel.getStateParameter("COLOR") == null) {
            // Dimmers without COLOR require LEVEL, plus RAMP_TIME and ON_TIME when given.
            if (commandDTO.getValues().containsKey("RAMP_TIME")) {
                paramSet.add("RAMP_TIME");
            }
            if (commandDTO.getValues().containsKey("ON_TIME")) {
                paramSet.add("ON_TIME");
            }
            paramSet.add("LEVEL");
        }
        // dimmer with color
        else if (channelType == ChannelType.DIMMER_VIRTUAL_RECEIVER && channel.getStateParameter("COLOR") != null && channel.getStateParameter("OUTPUT_SELECT_SIZE") == null) {
            // Colour dimmers need LEVEL or COLOR. Whichever is present is required, and with
            // neither present both are.
            boolean mandatoryGiven = false;
            if (commandDTO.getValues().containsKey("LEVEL")) {
                paramSet.add("LEVEL");
                mandatoryGiven = true;
            }
            if (commandDTO.getValues().containsKey("COLOR")) {
                paramSet.add("COLOR");
                mandatoryGiven = true;
            }

            if (!mandatoryGiven) {
                paramSet.add("LEVEL");
                paramSet.add("COLOR");
            }
        }
        // dimmer with color and output select lists
        else if (channelType == ChannelType.DIMMER_VIRTUAL_RECEIVER && channel.getStateParameter("COLOR") != null && channel.getStateParameter("OUTPUT_SELECT_SIZE") != null) {
            boolean mandatoryGiven = false;
            if (commandDTO.getValues().containsKey("LEVEL")) {
                paramSet.add("LEVEL");
                mandatoryGiven = true;
            }
            if (commandDTO.getValues().containsKey("COLOR")) {
                paramSet.add("COLOR");
                mandatoryGiven = true;
            }
            // handle by new index list format
            for (String key : commandDTO.getValues().keySet()) {
                int index = -1;
                if (key.startsWith("COLOR_LIST_")) {
                    // A list key such as COLOR_LIST_3 requires entries 1 to 3 of both the colour
                    // and the on-time lists, plus REPETITIONS and OUTPUT_SELECT_SIZE. The suffix
                    // must be an integer, or parseInt throws.
                    index = Integer.parseInt(key.replace("COLOR_LIST_", ""));
                }
                else if (key.startsWith("ON_TIME_LIST_")) {
                    index = Integer.parseInt(key.replace("ON_TIME_LIST_", ""));
                }
                if (index > 0) {
                    paramSet.add("REPETITIONS");
                    paramSet.add("OUTPUT_SELECT_SIZE");
                    for (int i = index; i > 0; i--) {
                        paramSet.add(GeneralStateParameterFactory.getColorListValueName(i));
                        paramSet.add(GeneralStateParameterFactory.getOnTimeListValueName(i));
                    }
                }
            }
            // REPETITIONS or OUTPUT_SELECT_SIZE requires at least list entry 1.
            if (commandDTO.getValues().containsKey("OUTPUT_SELECT_SIZE") || commandDTO.getValues().containsKey("REPETITIONS")) {
                paramSet.add("REPETITIONS");
                paramSet.add("OUTPUT_SELECT_SIZE");
                paramSet.add(GeneralStateParameterFactory.getColorListValueName(1));
                paramSet.add(GeneralStateParameterFactory.getOnTimeListValueName(1));
                mandatoryGiven = true;
            }

            if (!mandatoryGiven) {
                paramSet.add("LEVEL");
                paramSet.add("COLOR");
                paramSet.add("REPETITIONS");
                paramSet.add("OUTPUT_SELECT_SIZE");
                paramSet.add(GeneralStateParameterFactory.getColorListValueName(1));
                paramSet.add(GeneralStateParameterFactory.getOnTimeListValueName(1));
            }
        }
        // acoustic signal receiver on channel 3 or 4
        else if (channelType == ChannelType.ACOUSTIC_SIGNAL_VIRTUAL_RECEIVER && (channelIndex == 3 || channelIndex == 4)) {
            // only level
            paramSet.add("LEVEL");
        }
        // acoustic signal receiver on channel 2
        else if (channelType == ChannelType.ACOUSTIC_SIGNAL_VIRTUAL_RECEIVER && channelIndex == 2) {
            // Acoustic receivers on channel 2 follow the same pattern with SOUNDFILE and sound
            // file lists; channels 3 and 4 need only LEVEL.
            boolean mandatoryGiven = false;
            if (commandDTO.getValues().containsKey("LEVEL")) {
                paramSet.add("LEVEL");
                mandatoryGiven = true;
            }
            if (commandDTO.getValues().containsKey("SOUNDFILE")) {
                paramSet.add("SOUNDFILE");
                mandatoryGiven = true;
            }
            // handle by new index list format
            for (String key : commandDTO.getValues().keySet()) {
                int index = -1;
                if (key.startsWith("SOUNDFILE_LIST_")) {
                    index = Integer.parseInt(key.replace("SOUNDFILE_LIST_", ""));
                }
                if (index > 0) {
                    paramSet.add("REPETITIONS");
                    paramSet.add("OUTPUT_SELECT_SIZE");
                    for (int i = index; i > 0; i--) {
                        paramSet.add(GeneralStateParameterFactory.getSoundFileListValueName(i));
                    }
                }
            }
            if (commandDTO.getValues().containsKey("OUTPUT_SELECT_SIZE") || commandDTO.getValues().containsKey("REPETITIONS")) {
                paramSet.add("REPETITIONS");
                paramSet.add("OUTPUT_SELECT_SIZE");
                paramSet.add(GeneralStateParameterFactory.getSoundFileListValueName(1));
                mandatoryGiven = true;
            }

            if (!mandatoryGiven) {
                paramSet.add("LEVEL");
                paramSet.add("SOUNDFILE");
                paramSet.add("REPETITIONS");
                paramSet.add("OUTPUT_SELECT_SIZE");
                paramSet.add(GeneralStateParameterFactory.getSoundFileListValueName(1));
            }
        }
        // heat transceiver
        else if (channelType == ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER) {
            // The climate transceiver always requires SET_POINT_TEMPERATURE, and SET_POINT_MODE
            // when it is given.
            if (commandDTO.getValues().containsKey("SET_POINT_MODE")) {
                paramSet.add("SET_POINT_MODE");
            }
            paramSet.add("SET_POINT_TEMPERATURE");
        }
        // blind needs LEVEL, LEVEL_2 if given
        else if (channelType == ChannelType.BLIND_VIRTUAL_RECEIVER) {
            // Blind virtual receivers always require LEVEL, and LEVEL_2 only if it is given.
            if (commandDTO.getValues().containsKey("LEVEL_2")) {
                paramSet.add("LEVEL_2");
            }
            paramSet.add("LEVEL");
        }
        else if (channelType == ChannelType.SHADING_RECEIVER) {
            if (commandDTO.getValues().containsKey("LEVEL_2")) {
                paramSet.add("LEVEL_2");
                //disable 100% backup if level 2 are given
                if (!commandDTO.getValues().containsKey("LEVEL")) {
                    // For shading receivers a lone LEVEL_2 gets LEVEL 1.01 added, which completes
                    // the pair, so the command is sent without waiting.
                    commandDTO.getValues().put("LEVEL", 1.01);
                }
            }
            paramSet.add("LEVEL");
        }
        else if (channelType == ChannelType.ACOUSTIC_DISPLAY_RECEIVER) {
            if (commandDTO.getValues().containsKey("DISPLAY_DATA_STRING")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_TEXT_COLOR")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_BACKGROUND_COLOR")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_ALIGNMENT")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_ICON")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_COMMIT")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_ID")
            ) {
                // Any display key makes all seven display keys required. Missing optional ones are
                // filled with black text on white, no icon, left alignment and no commit, so
                // DISPLAY_DATA_STRING and DISPLAY_DATA_ID together are enough.
                paramSet.add("DISPLAY_DATA_ICON");
                paramSet.add("DISPLAY_DATA_ALIGNMENT");
                paramSet.add("DISPLAY_DATA_BACKGROUND_COLOR");
                paramSet.add("DISPLAY_DATA_TEXT_COLOR");
                paramSet.add("DISPLAY_DATA_STRING");
                paramSet.add("DISPLAY_DATA_COMMIT");
                paramSet.add("DISPLAY_DATA_ID");
                // fill optional value
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_TEXT_COLOR")) {
                    commandDTO.getValues().put("DISPLAY_DATA_TEXT_COLOR", EpaperTextColor.BLACK.name());
                }
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_BACKGROUND_COLOR")) {
                    commandDTO.getValues().put("DISPLAY_DATA_BACKGROUND_COLOR", EpaperTextColor.WHITE.name());
                }
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_ICON")) {
                    commandDTO.getValues().put("DISPLAY_DATA_ICON", TextIcon.NO_ICON.name());
                }
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_ALIGNMENT")) {
                    commandDTO.getValues().put("DISPLAY_DATA_ALIGNMENT", "LEFT");
                }
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_COMMIT")) {
                    commandDTO.getValues().put("DISPLAY_DATA_COMMIT",
                            false);
                }
            }
            if (
                    commandDTO.getValues().containsKey("REPETITIONS") ||
                            commandDTO.getValues().containsKey("INTERVAL")
            ) {
                // REPETITIONS or INTERVAL needs both, plus ACOUSTIC_NOTIFICATION_SELECTION, which
                // is not filled in.
                paramSet.add("REPETITIONS");
                paramSet.add("INTERVAL");
                paramSet.add("ACOUSTIC_NOTIFICATION_SELECTION");
            }

        }
        // motion detector
        else if (channelType == ChannelType.MOTIONDETECTOR_TRANSCEIVER && commandDTO.getValues().containsKey("MOTION_DETECTION_ACTIVE") && channel.getStateParameter("ON_TIME") != null) {
            // Motion and presence detectors with an ON_TIME parameter get ON_TIME 0 when only the
            // activation flag is given, so they are sent at once.
            paramSet.add("ON_TIME");
            paramSet.add("MOTION_DETECTION_ACTIVE");

            // fill optional value
            if (!commandDTO.getValues().containsKey("ON_TIME")) {
                commandDTO.getValues().put("ON_TIME", 0);
            }
        }
        // presensedetector
        else if (channelType == ChannelType.PRESENCEDETECTOR_TRANSCEIVER && commandDTO.getValues().containsKey("PRESENCE_DETECTION_ACTIVE") && channel.getStateParameter("ON_TIME") != null) {
            paramSet.add("ON_TIME");
            paramSet.add("PRESENCE_DETECTION_ACTIVE");

            // fill optional value
            if (!commandDTO.getValues().containsKey("ON_TIME")) {
                commandDTO.getValues().put("ON_TIME", 0);
            }
        }

        // optical signal receiver needs color and color behaviour
        else if (channelType == ChannelType.OPTICAL_SIGNAL_RECEIVER && (commandDTO.getValues().containsKey("COLOR") || commandDTO.getValues().containsKey("COLOR_BEHAVIOUR"))) {
            // Optical signal receivers fill a missing COLOR or COLOR_BEHAVIOUR with DO_NOT_CARE,
            // so either key alone completes the pair.
            paramSet.add("COLOR_BEHAVIOUR");
            paramSet.add("COLOR");

            // fill optional values
            if (!commandDTO.getValues().containsKey("COLOR_BEHAVIOUR")) {
                commandDTO.getValues().put("COLOR_BEHAVIOUR", OpticalSignalBehaviour.DO_NOT_CARE.name());
            }
            if (!commandDTO.getValues().containsKey("COLOR")) {
                commandDTO.getValues().put("COLOR", SimpleRGBColor.DO_NOT_CARE.name());
            }
        }
        else {
            // default
            ret = true;
        }

        // check if paramset are set, request if needed
        if (paramSet.size() > 0 &&
                (!paramSet.contains(valueKey) || (paramSet.contains(valueKey) && paramSet.size() == commandDTO.getValues().size()))) {
            // The command is sent when the key just set lies outside the group, or when the
            // command holds exactly as many values as the group has members; the check compares
            // sizes, not names. For a switch receiver, ON_TIME alone gives 1 of 2 and is buffered.
            // A following STATE merges ON_TIME back in, gives 2 of 2, and the command is sent.
            ret = true;
            // reset buffered command dto
            storedDeviceChannelValuesCommandDTO = null;
        }

        if (!ret) {
            // An incomplete command replaces whatever was buffered, even a command for another
            // channel.
            storedDeviceChannelValuesCommandDTO = commandDTO;
        }

        // In the default branch ret is true without touching the buffer, so an earlier buffered
        // command stays for a later call.
        return ret;
    }

    /**
     * Decides whether a value set goes to the blind level correction queue. True only for a
     * BLIND_VIRTUAL_RECEIVER channel carrying LEVEL or LEVEL_2, with each present level at most
     * 1.001, on a device whose manufacturer code is not 7 and whose channel mode metadata is not
     * "shutter". LEVEL 0.5 gives true; LEVEL 1.01 gives false and is sent normally.
     */
    private static boolean checkBlindLevel(String address, IDevice device, int channelIndex, Map<String, Object> values) {
        if (device.getDeviceType().getManufacturerCode() == 7) {
            return false;
        }

        // Metadata is looked up with the address exactly as the caller gave it.
        Object channelMode = MetadataUtil.getMetaData(address, CHANNEL_MODE_DATA_ID);
        if (channelMode != null && CHANNEL_MODE_SHUTTER.equals(channelMode.toString())) {
            return false;
        }
        IChannel channel = device.getChannel(channelIndex);
        if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.BLIND_VIRTUAL_RECEIVER) {
            return false;
        }
        if (!values.containsKey("LEVEL")
                && !values.containsKey("LEVEL_2")) {
            return false;
        }
        // Levels are cast to Number, so a non-numeric level that is present throws
        // ClassCastException.
        if (values.get("LEVEL") != null
                && ((Number) values.get("LEVEL")).doubleValue() > 1.001) {
            return false;
        }
        if (values.get("LEVEL_2") != null
                && ((Number) values.get("LEVEL_2")).doubleValue() > 1.001) {
            return false;
        }
        return true;
    }

    /**
     * Wraps the values in a deviant address command and sends it to the correction queue instead
     * of the backend command address. The deviant address is null unless the smoke detector case
     * set it.
     */
    private static void setBlindLevel(Vertx vertx, String accessPoinId, IDevice device, int channelIndex, int requestID, Map<String, Object> values, String deviantAddress) {
        // send different message
        DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(accessPoinId, device.getID(), channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, values, deviantAddress);
        // share received blind level command
        vertx.eventBus().send("QUEUE_LEGACY_BLIND_LEVEL_CORRECTION", commandDTO.toJson());
    }


    /**
     * @param flags           the flags
     * @param vertx           the vertx
     * @param virtualRemoteControl the virtualRemoteControl
     * @return the links
     */
    public static LinkInfo[] getAllLinks(Integer flags, Vertx vertx, VirtualRemoteControl virtualRemoteControl) {
        // Collects every link of every channel of every device in the shared map, whatever its
        // inclusion state, skipping duplicates by LinkInfo.equals and keeping first-seen order;
        // flags takes no part. virtualRemoteControl must not be null whenever a channel has a link
        // partner that is not marked TO_BE_REMOVED.
        List<LinkInfo> allLinks = new ArrayList<>();
        LocalMap<String, ShareableHMIPDevice> deviceMap =
                vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        for (IDevice device : deviceMap.values()) {
            int numberOfChannels = device.getChannelList().size();
            for (int i = 0; i < numberOfChannels; i++) {
                List<LinkInfo> links = getLinksOfChannel(device, i, virtualRemoteControl);

                for (LinkInfo linkInfo : links) {
                    if (!allLinks.contains(linkInfo)) {
                        allLinks.add(linkInfo);
                    }
                }
            }
        }

        return allLinks.toArray(new LinkInfo[allLinks.size()]);
    }

    /**
     * Get all links of a device/channel address.
     *
     * @param address         the device address
     * @param flags           the flags
     * @param vertx           the vertx
     * @param virtualRemoteControl the virtualRemoteControl
     * @return the links
     * @throws DeviceNotFoundException If the device was not found.
     */
    public static LinkInfo[] getLinks(String address, Integer flags, Vertx vertx, VirtualRemoteControl virtualRemoteControl) throws DeviceNotFoundException {
        // Addresses belonging to an enabled virtual remote control are answered by it.
        // virtualRemoteControl must not be null, since it is used before any check.
        if (virtualRemoteControl.isVirtualRemoteControlEnabled() && virtualRemoteControl.isIdMatching(address)) {
            return virtualRemoteControl.getLinkInfosForPhysicalDeviceAddress(flags, vertx);
        }
        else {
            String deviceID = getDeviceID(address, vertx);
            int channelIndex = getChannelIndex(address);

            IDevice device = getDevice(deviceID, vertx);

            // A device address passes the range check with -1, and getLinksOfChannel then gathers
            // the links of all channels.
            if (device != null && device.getChannelList().size() > channelIndex) {
                List<LinkInfo> links = getLinksOfChannel(device, channelIndex, virtualRemoteControl);
                return links.toArray(new LinkInfo[links.size()]);
            }

            throw new DeviceNotFoundException();
        }
    }


    /**
     * @param device               the device
     * @param channelIndex         the channelIndex
     * @param virtualRemoteControl the virtual remote control
     * @return list of LinkInfo objects
     */
    public static List<LinkInfo> getLinksOfChannel(IDevice device, int channelIndex, VirtualRemoteControl virtualRemoteControl) {
        List<LinkInfo> links = new ArrayList<>();

        // Index -1 walks every channel; any other index reads only the named channel.
        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // traverse through all channels to add all links of the device
            for (int i = 0; i < device.getChannelList().size(); ++i) {
                IChannel channel = device.getChannel(i);
                fillLinksOfChannel(device, i, links, channel, virtualRemoteControl);
            }
        }
        else {
            IChannel channel = device.getChannel(channelIndex);
            fillLinksOfChannel(device, channelIndex, links, channel, virtualRemoteControl);
        }
        return links;
    }

    private static void fillLinksOfChannel(IDevice device, int channelIndex, List<LinkInfo> links, IChannel channel, VirtualRemoteControl virtualRemoteControl) {
        // Links marked TO_BE_REMOVED are hidden. With the virtual remote control enabled, central
        // device links on its reserved channel are hidden too.
        List<LinkPartner> linkPartners = new ArrayList<>();
        for (LinkPartner linkPartner : channel.getLinkPartners()) {
            if (linkPartner.getState() != LinkState.TO_BE_REMOVED) {
                if (virtualRemoteControl.isVirtualRemoteControlEnabled() && linkPartner.isCentralDeviceLink()) {
                    if (linkPartner.getChannelIndex() != virtualRemoteControl.getReservedChannelIndex()) {
                        // add all but the reserved channel
                        linkPartners.add(linkPartner);
                    }
                }
                else {
                    linkPartners.add(linkPartner);
                }
            }
        }

        for (int i = 0; i < linkPartners.size(); i++) {
            LinkPartner linkPartner = linkPartners.get(i);
            LinkInfo linkInfo = new LinkInfo();
            // Sender and receiver follow the channel's link role. The stored name and description
            // are looked up with the sender's ID and channel first.
            if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.RECEIVER) {
                linkInfo.setReceiver(getChannelAddress(device.getID(), channelIndex));
                linkInfo.setSender(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                LinkData data =
                        LinkUtil.getLinkInfo(linkPartner.getLinkPartnerID(),
                                linkPartner.getChannelIndex(),
                                device.getID(),
                                channelIndex);
                linkInfo.setName(data.getName());
                linkInfo.setDescription(data.getDescription());
            }
            else if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.SENDER) {
                linkInfo.setReceiver(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                linkInfo.setSender(getChannelAddress(device.getID(), channelIndex));
                LinkData data =
                        LinkUtil.getLinkInfo(device.getID(),
                                channelIndex,
                                linkPartner.getLinkPartnerID(),
                                linkPartner.getChannelIndex());
                linkInfo.setName(data.getName());
                linkInfo.setDescription(data.getDescription());
            }
            // Flag ist nicht benutzt in HmIP Links.
            linkInfo.setFlags(0);

            // Duplicates within the collected list are skipped by LinkInfo.equals.
            if (!links.contains(linkInfo)) {
                links.add(linkInfo);
            }
        }
    }


    /**
     * @param address the device address
     * @param vertx   the vertx instance
     * @return link peers [LinkDirection] "linkPeer"
     * @throws DeviceNotFoundException If the device was not found.
     */
    public static String[] getLinkPeers(String address, Vertx vertx) throws DeviceNotFoundException {
        //Legacy: If the device address is submitted, all link partner of all channels are to be back to sent !!!

        String deviceID = getDeviceID(address, vertx);
        // Returns partner channel addresses, leaving out central device links. At device level all
        // channels are walked, and a partner linked to several channels appears once per link.
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        if (device != null && device.getChannelList().size() > channelIndex) {
            List<String> linkPeers = new ArrayList<>();

            if (channelIndex == DEVICE_CHANNEL_INDEX) {
                // traverse through all channels to add all links of the device
                for (int i = 0; i < device.getChannelList().size(); ++i) {
                    IChannel channel = device.getChannel(i);
                    for (LinkPartner linkPartner : channel.getLinkPartners()) {
                        if (!linkPartner.isCentralDeviceLink()) {
                            linkPeers.add(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                        }
                    }
                }
            }
            else {
                IChannel channel = device.getChannel(channelIndex);
                for (LinkPartner linkPartner : channel.getLinkPartners()) {
                    if (!linkPartner.isCentralDeviceLink()) {
                        linkPeers.add(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                    }
                }
            }

            return linkPeers.toArray(new String[linkPeers.size()]);
        }
        throw new DeviceNotFoundException();
    }


    /**
     * @param sender   the sender
     * @param receiver the receiver
     * @param vertx    the vertx instance
     * @return the link info
     * @throws DeviceNotFoundException def
     */
    public static LinkShortInfo getLinkInfo(String sender, String receiver, Vertx vertx) throws DeviceNotFoundException {
        // Only resolves both addresses to device IDs; it does not check that a link between them
        // exists. LinkUtil is asked with the sender first.
        String deviceIdA = getDeviceID(sender, vertx);
        int channelIndexA = getChannelIndex(sender);

        String deviceIdB = getDeviceID(receiver, vertx);
        int channelIndexB = getChannelIndex(receiver);

        LinkShortInfo info = new LinkShortInfo();
        LinkData data = LinkUtil.getLinkInfo(deviceIdA, channelIndexA, deviceIdB, channelIndexB);

        info.setName(data.getName());
        info.setDescription(data.getDescription());

        return info;
    }

    /**
     * @param sender      the sender
     * @param receiver    the receiver
     * @param name        the name
     * @param description the description
     * @param vertx       the vertx instance
     * @throws DeviceNotFoundException def
     */
    public static void setLinkInfo(String sender, String receiver, String name, String description, Vertx vertx) throws DeviceNotFoundException {
        String deviceIdA = getDeviceID(sender, vertx);
        int channelIndexA = getChannelIndex(sender);

        String deviceIdB = getDeviceID(receiver, vertx);
        int channelIndexB = getChannelIndex(receiver);

        // Stores the name and description only; nothing is sent to any device.
        LinkUtil.setLinkInfo(deviceIdA, channelIndexA, deviceIdB, channelIndexB, name, description);
    }

    /**
     * @param  objectId the object id
     * @param  dataId  the data id
     * @return value
     */
    public static Object getMetaData(String objectId, String dataId) {
        return MetadataUtil.getMetaData(objectId, dataId);
    }

    /**
     * @param objectId    the object id
     * @param dataId      the data id
     * @param value       the value
     */
    public static void setMetaData(String objectId, String dataId, Object value) {
        MetadataUtil.setMetaData(objectId, dataId, value);
    }


    /**
     * Создаёт линк.
     * Возвращает число ответов, на которое надо рассчитывать
     *
     * @param sender      the sender
     * @param receiver    the receiver
     * @param name        the name
     * @param description the description
     * @param requestID   the requestID
     * @param vertx       the vertx
     * @return the int
     * @throws AccessPointNotFoundException the access point not found exception
     * @throws DeviceNotFoundException      the device not found exception
     */
    public static int addLink(String sender, String receiver, String name, String description, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        // Stores the name and description, sends LINK_CREATE through the access point of the
        // non-central end, and returns how many answers to expect. That is 2 when both ends are
        // real, reachable devices, and 1 otherwise.
        int expectedResponses = 1;

        String senderDeviceID = getDeviceID(sender, vertx);
        int senderChannelIndex = getChannelIndex(sender);

        String receiverDeviceID = getDeviceID(receiver, vertx);
        int receiverChannelIndex = getChannelIndex(receiver);

        IDevice physicalDevice = null;
        // getDevice throws for unknown devices, so physicalDevice is null only when both ends are
        // CENTRAL_DEVICE.
        if (!"CENTRAL_DEVICE".equals(senderDeviceID)) {
            physicalDevice = getDevice(senderDeviceID, vertx);
        }
        else if (!"CENTRAL_DEVICE".equals(receiverDeviceID)) {
            physicalDevice = getDevice(receiverDeviceID, vertx);
        }

        if (physicalDevice == null) {
            logger.debug("SYSTEM: At least one device must not be CENTRAL_DEVICE");
            throw new DeviceNotFoundException();
        }

        // Name and description are stored before the command is sent, and they stay stored
        // whatever the devices answer.
        LinkUtil.setLinkInfo(senderDeviceID, senderChannelIndex, receiverDeviceID, receiverChannelIndex, name, description);

        // The command always names the sender as its device, even CENTRAL_DEVICE when the access
        // point came from the receiver.
        LinkCommandDTO commandDTO = new LinkCommandDTO(physicalDevice.getAccessPoint().getID(), senderDeviceID, senderChannelIndex, "legacy", requestID, BackendCommandType.LINK_CREATE, receiverDeviceID, receiverChannelIndex);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());


        if (!"CENTRAL_DEVICE".equals(senderDeviceID) && !"CENTRAL_DEVICE".equals(receiverDeviceID)) {
            IDevice firstDevice = getDevice(senderDeviceID, vertx);
            IDevice secondDevice = getDevice(receiverDeviceID, vertx);
            // If either end is unreachable, the count stays at 1.
            if (firstDevice.isReachable() && secondDevice.isReachable()) {
                // both devices answer
                expectedResponses = 2;
            }
        }
        return expectedResponses;
    }

    /**
     * Remove link
     *
     * @param sender      the sender
     * @param receiver    the receiver
     * @param requestID   the requestID
     * @param vertx       the vertx instance
     * @return the int
     * @throws AccessPointNotFoundException the access point not found exception
     * @throws DeviceNotFoundException      the device not found exception
     */

    public static int removeLink(String sender, String receiver, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        // Mirror of addLink: the stored name and description are removed first, then LINK_REMOVE
        // is sent, and the same response count rule applies.
        int expectedResponses = 1;

        String senderDeviceID = getDeviceID(sender, vertx);
        int senderChannelIndex = getChannelIndex(sender);

        String receiverDeviceID = getDeviceID(receiver, vertx);
        int receiverChannelIndex = getChannelIndex(receiver);

        IDevice physicalDevice = null;
        if (!"CENTRAL_DEVICE".equals(senderDeviceID)) {
            physicalDevice = getDevice(senderDeviceID, vertx);
        }
        else if (!"CENTRAL_DEVICE".equals(receiverDeviceID)) {
            physicalDevice = getDevice(receiverDeviceID, vertx);
        }

        if (physicalDevice == null) {
            logger.debug("SYSTEM: At least one device must not be CENTRAL_DEVICE");
            throw new DeviceNotFoundException();
        }

        LinkUtil.removeLinkInfo(senderDeviceID, senderChannelIndex, receiverDeviceID, receiverChannelIndex);

        LinkCommandDTO commandDTO = new LinkCommandDTO(physicalDevice.getAccessPoint().getID(), senderDeviceID, senderChannelIndex, "legacy", requestID, BackendCommandType.LINK_REMOVE, receiverDeviceID, receiverChannelIndex);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());

        if (!"CENTRAL_DEVICE".equals(senderDeviceID) && !"CENTRAL_DEVICE".equals(receiverDeviceID)) {
            IDevice firstDevice = getDevice(senderDeviceID, vertx);
            IDevice secondDevice = getDevice(receiverDeviceID, vertx);
            if (firstDevice.isReachable() && secondDevice.isReachable()) {
                // both devices answer
                expectedResponses = 2;
            }
        }
        return expectedResponses;
    }

    /**
     * @param address   the device address
     * @param requestID the requestID
     * @param vertx     the vertx instance
     * @return true if link was created
     * @throws AccessPointNotFoundException the access point not found exception
     * @throws DeviceNotFoundException      If the device was not found.
     */
    public static boolean createCentralLink(String address, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        LocalMap<String, ShareableHMIPDevice> deviceMap =
                vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // Looks the ID up directly in the shared map; getDeviceID above has already turned a
        // suffix into the full ID.
        IDevice device = deviceMap.get(deviceID);
        if (device != null && device.getChannelList().size() > channelIndex) {
            IChannel channel = device.getChannel(channelIndex);
            // Channels without a link role return false, and so does a channel already linked to
            // the central device on the constant channel index. true means a LINK_CREATE was sent,
            // not that it succeeded.
            if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.NONE) {
                // check if a link already exists to this channel
                LinkPartner linkpartner = channel.getLinkPartner("CENTRAL_DEVICE", CENTRAL_DEVICE_REPORT_VALUE_USAGE_CHANNEL);
                if (linkpartner == null) {
                    LinkCommandDTO commandDTO = new LinkCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID, BackendCommandType.LINK_CREATE, "CENTRAL_DEVICE", CENTRAL_DEVICE_REPORT_VALUE_USAGE_CHANNEL);
                    vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }

        throw new DeviceNotFoundException();
    }

    /**
     * Sends the exclusion command for the device.
     *
     * @param address     the device address
     * @param flags       the flags
     * @param requestID   the requestID
     * @param vertx       the vertx instance
     * @param sendExclude the send exclude
     * @throws AccessPointNotFoundException the access point not found exception
     * @throws DeviceNotFoundException      the device not found exception
     */
    public static void excludeDevice(String address, int flags, int requestID, Vertx vertx, boolean sendExclude) throws AccessPointNotFoundException, DeviceNotFoundException {
        // Removes the device's stored metadata and sends DEVICE_EXCLUDE; only a device address
        // without a channel part is accepted.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        if (channelIndex != DEVICE_CHANNEL_INDEX) {
            // address must be a device address
            throw NotificationUtil.getDeviceExpectedException();
        }

        LocalMap<String, ShareableHMIPDevice> deviceMap =
                vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // Looked up directly, after getDeviceID has resolved any suffix.
        IDevice device = deviceMap.get(deviceID);
        if (device == null) {
            throw new DeviceNotFoundException();
        }

        // Remove Metadata for the deleted device
        MetadataUtil.removeAllMetaData(getDeviceLegacyAddress(deviceID));

        DeviceExclusionCommandDTO commandDTO = new DeviceExclusionCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_EXCLUDE, true);
        // The request to the device is left out when sendExclude is false, or when the device is
        // unreachable and the force bit is set. With an unreachable device, flags 2 sends no
        // request, while flags 4 still does.
        if (!sendExclude || (!device.isReachable() && (flags & DELETE_FLAG_FORCE) != 0)) {
            commandDTO.setSendRequest(false);
        }
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
    }

    /**
     * Returns true if a firmware update is ready to be installed.
     *
     * @param device device address or ID
     * @param vertx  the vertx instance
     * @return true if an update is installable
     * @throws DeviceNotFoundException If the device was not found.
     */
    public static boolean isUpdateInstallable(String device, Vertx vertx) throws DeviceNotFoundException {
        // True if the background update is READY_FOR_UPDATE or the live update is
        // NEW_FIRMWARE_AVAILABLE or DELIVER_FIRMWARE_IMAGE; any address of the device is accepted.
        String deviceID = getDeviceID(device, vertx);
        LocalMap<String, ShareableHMIPDevice> deviceMap =
                vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        ShareableHMIPDevice dev = deviceMap.get(deviceID);
        if (dev == null) {
            throw new DeviceNotFoundException();
        }
        boolean installable = false;
        installable |= dev.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE;
        installable |= dev.getLiveServerUpdateState() == HMIPDeviceFirmwareLiveUpdateState.NEW_FIRMWARE_AVAILABLE;
        installable |= dev.getLiveServerUpdateState() == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE;
        return installable;
    }

    /**
     * Sends the DEVICE_DO_UPDATE command for the device.
     *
     * @param deviceAddress the device address
     * @param requestID     the requestID
     * @param vertx         the vertx instance
     * @throws AccessPointNotFoundException the access point not found exception
     * @throws DeviceNotFoundException      the device not found exception
     */
    public static void installUpdate(String deviceAddress, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        String deviceID = getDeviceID(deviceAddress, vertx);
        LocalMap<String, ShareableHMIPDevice> deviceMap =
                vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        IDevice device = deviceMap.get(deviceID);
        if (device == null) {
            throw new DeviceNotFoundException();
        }

        // Sent without checking isUpdateInstallable.
        ICommandDTO command = new DeviceUpdateCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_DO_UPDATE);
        vertx.eventBus().send("backend.command.hmip", command.toJson());
    }


    /**
     * @param deviceID the device id
     * @param channelIndex the channel index
     * @return the channel address
     */
    public static String getChannelAddress(String deviceID,
                                           int channelIndex) {
        // With prefix "AB", ID "ABXYZ" and index 3 this gives "XYZ:3"; index -1 would give
        // "XYZ:-1".
        return getDeviceLegacyAddress(deviceID) + ADDRESS_SEPERATOR + channelIndex;
    }

    /**
     * Converts the deviceID to the old legacy address.
     *
     * @param id deviceID
     * @return legacy device address
     */
    public static String getDeviceLegacyAddress(String id) {
        // Removes as many leading characters as the prefix has, without checking that the ID
        // actually starts with the prefix; with prefix "AB", "ABXYZ" becomes "XYZ". IDs no longer
        // than the prefix, and CENTRAL_DEVICE, stay unchanged.
        if (id.length() > addressPrefix.length() && !"CENTRAL_DEVICE".equals(id)) {
            return id.substring(addressPrefix.length());
        }
        else {
            return id;
        }
    }

    /**
     * @param address the address
     * @return true, if address is a device address
     */
    public static boolean isDevice(String address) {
        // Any address without ":" is a device address, including special names such as
        // CENTRAL_DEVICE.
        return !address.contains(ADDRESS_SEPERATOR);
    }

    /**
     * Gets the device id.
     *
     * @param address current device address (device or channel)
     * @param vertx   the vertx instance
     * @return deviceID for the address
     * @throws DeviceNotFoundException If the device was not found.
     */
    public static String getDeviceID(String address, Vertx vertx) throws DeviceNotFoundException {
        // Resolution order: the special names CENTRAL_DEVICE and ALL_SMOKE_DETECTORS come back
        // unchanged, then an exact key of the device map is tried, then the first key ending with
        // the device part. So "XYZ:3" finds "ABXYZ"; if two keys share the suffix, map iteration
        // order decides which one is returned.
        String sgtinSuffix = address;
        if (!isDevice(address)) {
            sgtinSuffix = address.split(ADDRESS_SEPERATOR)[0];
        }
        // Special names are returned without checking the map, so getDevice then throws
        // DeviceNotFoundException for them.
        if ("CENTRAL_DEVICE".equals(sgtinSuffix)) {
            return sgtinSuffix;
        }
        if ("ALL_SMOKE_DETECTORS".equals(sgtinSuffix)) {
            return sgtinSuffix;
        }
        LocalMap<String, IDevice> devices =
                vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        if (devices.get(sgtinSuffix) != null) {
            return sgtinSuffix;
        }
        for (String sgtin : devices.keySet()) {
            if (sgtin.endsWith(sgtinSuffix)) {
                return sgtin;
            }
        }

        throw new DeviceNotFoundException();
    }


    /**
     * Gets the channel index.
     *
     * @param address the address
     * @return the channel index, DEVICE_CHANNEL_INDEX if address is a device address
     */
    public static int getChannelIndex(String address) {
        // "XYZ:3" gives 3 and "XYZ" gives -1. "XYZ:abc" throws NumberFormatException, and "XYZ:"
        // throws ArrayIndexOutOfBoundsException because split drops the empty tail.
        if (isDevice(address)) {
            return DEVICE_CHANNEL_INDEX;
        }
        return Integer.parseInt(address.split(ADDRESS_SEPERATOR)[1]);
    }

    /**
     * Get the data type.
     *
     * @param logicalType the HmIP logical type
     * @return the data type
     */
    private static String getDataType(LogicalType logicalType) {
        // INTEGER and LONG both map to "INTEGER", and BOOLEAN maps to "BOOL"; other types fall
        // back to their enum name.
        switch (logicalType) {
            case ACTION:
                return "ACTION";
            case BOOLEAN:
                return "BOOL";
            case ENUM:
                return "ENUM";
            case FLOAT:
                return "FLOAT";
            case INTEGER:
            case LONG:
                return "INTEGER";
            case STRING:
                return "STRING";
            default:
                return logicalType.name();
        }
    }

    /**
     * Returns whether backup channels are enabled in the legacy parameters.
     *
     * @return true, if backup channels are enabled
     */
    private static boolean isBackupChannelEnabled() {
        // Read on each call, so Properties installed by setLegacyParameters take effect at once;
        // only "true" in any case enables backup channels.
        return Boolean.parseBoolean(legacyParameters.getProperty(BACKUP_CHANNEL_ENABLED,
                Boolean.FALSE.toString()));
    }

    /**
     * True for every name while backup channels are enabled. Otherwise it is false for the seven
     * zone active names, the seven zone alarm names and the alarm mode type and zone names, and
     * true for all others.
     */
    public static boolean isBackupChannelParameterOrEnabled(String parameterName) {
        boolean result = true;

        if (!isBackupChannelEnabled()) {
            switch (parameterName) {
                case "ZONE_1_ACTIVE":
                case "ZONE_2_ACTIVE":
                case "ZONE_3_ACTIVE":
                case "ZONE_4_ACTIVE":
                case "ZONE_5_ACTIVE":
                case "ZONE_6_ACTIVE":
                case "ZONE_7_ACTIVE":
                case "ZONE_1_ALARM":
                case "ZONE_2_ALARM":
                case "ZONE_3_ALARM":
                case "ZONE_4_ALARM":
                case "ZONE_5_ALARM":
                case "ZONE_6_ALARM":
                case "ZONE_7_ALARM":
                    result = false;
                    break;

                case "ALARM_MODE_TYPE":
                case "ALARM_MODE_ZONE_1":
                case "ALARM_MODE_ZONE_2":
                case "ALARM_MODE_ZONE_3":
                case "ALARM_MODE_ZONE_4":
                case "ALARM_MODE_ZONE_5":
                case "ALARM_MODE_ZONE_6":
                case "ALARM_MODE_ZONE_7":
                    result = false;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * @param paramsetDescription paramset container
     * @param parameter          the parameter to add to the paramset container
     * @param typeName           the channel typename
     */
    public static void addDesriptionOfParameter(ParamsetDescription paramsetDescription, AbstractParameter parameter, String typeName) {

        // Disabled parameters and hidden backup parameters are left out entirely. Flags are 25 for
        // UNREACH, 9 for ERROR_CODE and for the service message parameters named by
        // ServiceMessage, 2 for repetitions, output select size and list entries, and 1 otherwise.
        // Properties may then add TabOrder, Unit and Control.
        boolean disabled = isLegacyParameterDisabled(typeName, parameter.getName());
        if (disabled) {
            return;
        }
        //skip backup channel parameters if backup channels are disabled
        if (!isBackupChannelParameterOrEnabled(parameter.getName())) {
            return;
        }
        ParameterDescription parameterDescription = new ParameterDescription(new RpcStruct());
        parameterDescription.setIdentifier(parameter.getName());
        parameterDescription.setDataType(getDataType(parameter.getLogicalType()));
        // add the io operations
        parameterDescription.setOperations(parameter.getIoOperations().getValue());

        if (parameter.getName().equals("UNREACH")) {
            parameterDescription.setFlags(25);
        }
        else if (parameter.getName().equals("ERROR_CODE") ||
                ServiceMessage.isServiceMessageParameter(parameter.getName())) {
            parameterDescription.setFlags(9);
        }
        else if (
                parameter.getName().equals("REPETITIONS") ||
                        parameter.getName().equals("OUTPUT_SELECT_SIZE") ||
                        parameter.getName().startsWith("COLOR_LIST_") ||
                        parameter.getName().startsWith("ON_TIME_LIST_") ||
                        parameter.getName().startsWith("SOUNDFILE_LIST_")
        ) {
            parameterDescription.setFlags(2);
        }
        else {
            parameterDescription.setFlags(1);
        }
        // add minimum and maximum values
        parameterDescription.setDefaultValue(parameter.getDefaultValue());
        parameterDescription.setMinimumValue(parameter.getMinValue());
        parameterDescription.setMaximumValue(parameter.getMaxValue());

        // Only enum parameters with a StringEnumToInteger converter get its names as a value list;
        // other enum parameters get none.
        if (parameter.getLogicalType() == LogicalType.ENUM
                && parameter.getTypeConverter() instanceof StringEnumToInteger) {
            StringEnumToInteger converter = (StringEnumToInteger) parameter.getTypeConverter();
            parameterDescription.setValueList(converter.getEnumString());
        }
        // fill the parameter with specific information (TabOrder, Unit, Control) by properties file
        fillLegacyParameter(parameter.getName(), parameterDescription, typeName);

        paramsetDescription.setParameterDesciption(parameter.getName(), parameterDescription);
    }

    /**
     * Return a converted value for mapping string enumeration to a numeric value
     *
     * @param device             the device
     * @param channelIndex       the channelIndex
     * @param parameterName      the parameter name
     * @param value              the value
     * @param out                the direction (true = out, false = in)
     * @param parameterSetType   the parameterset type
     * @return the rpc value
     */
    public static Object convertParameterValue(IDevice device, int channelIndex, String parameterName, Object value, boolean out, String parameterSetType) {
        // Looks up the parameter that describes this name for the set type and converts through
        // the overload below. Outside ordinal mode, or with a null device, the value comes back
        // unchanged.
        if (replaceEnumValueWithOrdinal && device != null) {
            AbstractParameter parameter = null;
            if (parameterSetType.equals("VALUES")) {
                parameter = device.getChannel(channelIndex).getStateParameter(parameterName);
            }
            else if (parameterSetType.equals("MASTER")) {
                parameter = device.getChannel(channelIndex).getConfigurationParameter(parameterName);
            }
            else if (parameterSetType.equals("SERVICE")) {
                // For SERVICE the device must have a service description.
                parameter = device.getDeviceDescription().getServiceDescription().getParameter(parameterName);
            }
            else {
                // Every other set type, link partner addresses included, reads the link
                // configuration description of the channel at this position in the device
                // description's channel list.
                parameter = device.getDeviceDescription()
                        .getChannelDescriptionList()
                        .get(channelIndex)
                        .getChannelTypeDescription()
                        .getLinkConfigurationDescription()
                        .getParameter(parameterName);
            }

            // Pseudo parameters such as COMBINED_PARAMETER have no description and pass through
            // unchanged.
            if (parameter == null) {
                // for internal parameter without parameter description nothing to convert
                return value;
            }

            return convertParameterValue(parameter, value, out);
        }
        else {
            return value;
        }
    }

    /**
     * Return a converted value for mapping string enumeration to a numeric value
     *
     * @param parameter          the parameter
     * @param value              the value
     * @param out                the direction (true = out, false = in)
     * @return the rpc value
     */
    public static Object convertParameterValue(AbstractParameter parameter, Object value, boolean out) {
        // Applies only in ordinal mode, and only to ENUM parameters with a StringEnumToInteger
        // converter. Outwards a name becomes its position, so with names ["OFF", "ON"], "ON" gives
        // 1; inwards a number becomes the name, so 1 gives "ON". Unknown names, inward strings,
        // out-of-range numbers and other types return the value unchanged; the last two are
        // logged.
        if (replaceEnumValueWithOrdinal
                && parameter.getLogicalType() == LogicalType.ENUM
                && parameter.getTypeConverter() instanceof StringEnumToInteger) {
            String[] values = ((StringEnumToInteger) parameter.getTypeConverter()).getEnumString();
            if (out && value instanceof String) {
                Integer ordinal = 0;
                for (String enumValue : values) {
                    if (enumValue.equals(value)) {
                        return ordinal;
                    }
                    ordinal = ordinal + 1;
                }
            }
            else if (!out && value instanceof Number) {
                Number numberValue = (Number) value;
                // The range check uses intValue, so 1.9 selects index 1.
                if (numberValue.intValue() >= 0 && numberValue.intValue() < values.length) {
                    return values[numberValue.intValue()];
                }
                else {
                    logger.debug("DEV: invalid parameter value {} = {} (out of range)", parameter.getName(), value);
                }
            }
            else if (!out && value instanceof String) {
                // string value is also allowed for input
            }
            else {
                logger.debug("DEV: invalid call of convert parameter value {} = {}", parameter.getName(), value);
            }
        }

        return value;
    }

    /**
     * Defined values and defaults are taken as they are, without ordinal conversion; used for link
     * configuration parameters.
     */
    private static void addValueAsUndefinedValueToResponse(RpcStruct values, RpcStruct response, AbstractParameter parameter) {
        // add values - set to undefined if value isn't in values struct
        UndefinedValue undefinedValue = new UndefinedValue();
        Object value = values.get(parameter.getName());
        if (value == null) {
            undefinedValue.setUndefined(true);
            undefinedValue.setValue(parameter.getDefaultValue());
        }
        else {
            undefinedValue.setUndefined(false);
            undefinedValue.setValue(value);
        }
        response.put(parameter.getName(), undefinedValue);
    }

    /**
     * Like the method above, except that both value and default pass through outward conversion,
     * as VALUES entries do in getValue.
     */
    private static void addConvertedValueAsUndefinedValueToResponse(RpcStruct values, RpcStruct response, AbstractParameter parameter) {
        // add values - set to undefined if value isn't in values struct
        UndefinedValue undefinedValue = new UndefinedValue();
        Object value = values.get(parameter.getName());
        if (value == null) {
            undefinedValue.setUndefined(true);
            undefinedValue.setValue(convertParameterValue(parameter, parameter.getDefaultValue(), true));
        }
        else {
            undefinedValue.setUndefined(false);
            undefinedValue.setValue(convertParameterValue(parameter, value, true));
        }
        response.put(parameter.getName(), undefinedValue);
    }


    /**
     * A channel type name found as a key in the legacy Properties is replaced by that property's
     * value.
     */
    private static String getChannelType(IChannel channel) {
        String channelType = channel.getChannelDescription().getChannelTypeDescription().getChannelType().name();

        if (legacyParameters.containsKey(channelType)) {
            channelType = legacyParameters.getProperty(channelType, channelType);
        }

        return channelType;
    }

    private static void fillLegacyParameter(String parameterName,
                                            ParameterDescription parameterDescription,
                                            String typeName) {
        String tabOrderValue = legacyParameters.getProperty(String.format("%s.%s.TabOrder", typeName, parameterName));
        if (tabOrderValue != null) {
            parameterDescription.setTabOrder(Integer.parseInt(tabOrderValue));
        }
        String unitValue = legacyParameters.getProperty(String.format("%s.%s.Unit", typeName, parameterName));
        if (unitValue != null) {
            parameterDescription.setUnit(unitValue);
        }
        String controlValue = legacyParameters.getProperty(String.format("%s.%s.Control", typeName, parameterName));
        if (controlValue != null) {
            parameterDescription.setControl(controlValue);
        }
    }

    /**
     * Sets the address prefix.
     *
     * @param prefix sgtin of base station
     */
    public static synchronized void setAddressPrefix(String prefix) {
        // getDeviceLegacyAddress strips this many characters, so changing the prefix changes every
        // address produced afterwards.
        addressPrefix = prefix;
    }

    /**
     * Sets the legacy parameters.
     *
     * @param legacyParameters the legacy parameters
     */
    public static synchronized void setLegacyParameters(Properties legacyParameters) {
        // The given Properties object itself is kept, so later changes to it are seen by every
        // lookup.
        DeviceUtil.legacyParameters = legacyParameters;
    }


    /**
     * Sets the legacy parameter mode: convert enum value to int
     *
     * @param replaceEnumValueWithOrdinal true to convert enum values to ordinals
     */
    public static synchronized void setReplaceEnumValueWithOrdinal(boolean replaceEnumValueWithOrdinal) {
        // Switches enum values between names and positions for all conversions in this class,
        // including the combined parameter parsing.
        DeviceUtil.replaceEnumValueWithOrdinal = replaceEnumValueWithOrdinal;
    }

    /**
     * Получает устройство.
     *
     * @param deviceID ID or address of device
     * @param vertx    the vertx instance
     * @return the device
     * @throws DeviceNotFoundException if there is no such device
     */
    public static IDevice getDevice(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        // Accepts full IDs, suffixes and channel addresses because the ID is resolved first; it
        // never returns null.
        deviceID = getDeviceID(deviceID, vertx);
        final IDevice dev =
                (IDevice) vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").get(deviceID);
        if (dev == null) {
            throw new DeviceNotFoundException();
        }
        return dev;
    }

    /**
     * @param deviceID the device id
     * @param vertx    the vertx instance
     * @return true, if device is NonPermanentListener
     * @throws DeviceNotFoundException an exception if device wasn't found
     */
    public static boolean isDeviceNonPermanentListener(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        IDevice dev = getDevice(deviceID, vertx);
        return dev.getListenerMode().isNonPermanentListener();
    }

    /**
     * @param deviceID device id
     * @param vertx the vertx instance
     * @return true, if device type is SMOKE_DETECTOR
     * @throws DeviceNotFoundException an exception if device wasn't found
     */
    public static boolean isDeviceSmokeDetector(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        // Uses the same "SD" type test as the ALL_SMOKE_DETECTORS redirection.
        IDevice dev = getDevice(deviceID, vertx);
        return dev.getDeviceType().getDeviceDescription().getType().equals("SD");
    }

    /**
     * add virtual configuration parameter
     * @param address device address
     * @param convertedValues the converted values
     * @param internalMode the internal mode
     * @param vertx    the vertx instance
     * @throws DeviceNotFoundException if device not found
     */
    public static void addVirtualConfigurationParameter(String address, RpcStruct convertedValues, int internalMode, Vertx vertx) throws DeviceNotFoundException {
        // Adds the virtual MULTICAST_ROUTER_MODULE_ENABLED to values read from channel 0 when they
        // hold ROUTER_MODULE_ENABLED and the device is not a backbone router. MulticastFilterUtil
        // computes the boolean from the values read. Mode 1 wraps it as a defined UndefinedValue.
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);

        // Virtual parameter for maintance channel has to be added (except for backbone routers)
        if (device != null
                && channelIndex == MAINTANCE_CHANNEL_IDX
                && convertedValues.containsKey("ROUTER_MODULE_ENABLED")
                && !DeviceAddressingUtil.isBackboneRouter(device.getDeviceType().getId(),
                device.getDeviceType().getManufacturerCode())
        ) {
            boolean multicastRoutingEnabledValue =  MulticastFilterUtil.isMulticastFilterEnabled(convertedValues);
            if (internalMode == 1) {
                UndefinedValue undefinedValue = new UndefinedValue();
                undefinedValue.setUndefined(false);
                undefinedValue.setValue(multicastRoutingEnabledValue);
                convertedValues.put("MULTICAST_ROUTER_MODULE_ENABLED", undefinedValue);
            }
            else {
                convertedValues.put("MULTICAST_ROUTER_MODULE_ENABLED", multicastRoutingEnabledValue);
            }
        }
    }

    private static void replaceMulticastRouterEnabledParameter(HashMap<String, Object> values) {
        //Replace MULTICAST_ROUTER_MODULE_ENABLED by enhanced multicast filter values
        boolean multicastRoutingEnabled = Boolean.TRUE.equals(values.get("MULTICAST_ROUTER_MODULE_ENABLED"));
        // Only a real Boolean TRUE counts as enabled, so the text "true" turns routing off. The
        // virtual key is replaced by the filter values, which overwrite any same-named keys
        // already present.
        values.remove("MULTICAST_ROUTER_MODULE_ENABLED");
        values.putAll(MulticastFilterUtil.getMulticastFilterParameterValues(multicastRoutingEnabled));
    }

    public static boolean isLegacyParameterDisabled(String channelTypeName, String parmeterName) {
        String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled", channelTypeName, parmeterName));
        try {
            return disabled != null && Boolean.parseBoolean(disabled);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("isLegacyParameterDisabled(): Error parsing value to boolean", e);
            }
        }
        return false;
    }

    /**
     * Writes CHANNEL_OPERATION_MODE "BLIND" to each BLIND_TRANSMITTER channel whose channel mode
     * metadata is "blind", only for type IDs 406 and 344 on firmware 0x10600 or later. Commands
     * use requestID -1, and the metadata is left in place, so each call sends them again.
     */
    public static void migrateConfiguration(String deviceId, Vertx vertx) throws DeviceNotFoundException {
        IDevice device = getDevice(deviceId, vertx);

        // Migrate blind values from metadata to real blind device parameter
        if (device.getDeviceType().getId() != 406 && device.getDeviceType().getId() != 344) {
            // not supported
            return;
        }

        if (device.getFirmwareVersion() < 0x10600) {
            // not supported
            return;
        }

        for (IChannel channel : device.getChannelList()) {

            HashMap<String, Object> values = new HashMap<>();

            if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.BLIND_TRANSMITTER) {
                //check channel mode
                String address = getDeviceLegacyAddress(device.getID()) + ADDRESS_SEPERATOR + channel.getChannelDescription().getIndex();
                // The metadata address uses the index from the channel description, while channel
                // addresses elsewhere use the list position.
                Object channelMode = MetadataUtil.getMetaData(address, CHANNEL_MODE_DATA_ID);
                if (channelMode != null && CHANNEL_MODE_BLIND.equals(channelMode.toString())) {
                    values.put("CHANNEL_OPERATION_MODE", blindChannelOperationModeStrings[1]);

                    DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), device.getID(), channel.getChannelDescription().getIndex(), "legacy", -1, BackendCommandType.DEVICE_CONFIG_SET, values);
                    vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
                }
            }
        }
    }

}
