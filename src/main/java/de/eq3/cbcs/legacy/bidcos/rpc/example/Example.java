/*
 * Drives a short run of DeviceUtil's legacy RPC calls against in-memory devices. It first sets up
 * what a server would: an event-bus consumer that queues commands, the address prefix, a master
 * access point, two devices and a virtual remote control, placed in Vert.x local maps. It then
 * synchronizes with a printing logic layer and lists devices, reads a paramset description, sets a
 * value, adds a link and reads links back, printing each result.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.example;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicemanagement.AccessPoint;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.AccessPointUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.VirtualRemoteControl;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs a few of DeviceUtil's public calls. It stands in for the server around the library: it fills the local
 * maps, reads the commands on "backend.command.hmip" and hands in a logic layer that prints what it is told.
 */
public class Example {

    private static final String PREFIX = "3014F711A0";

    public static void main(String[] args) throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            run(vertx);
        } finally {
            // Closing in finally releases Vert.x's threads even when run throws, and get() waits
            // for the close, so main does not return before it ends.
            vertx.close().toCompletionStage().toCompletableFuture().get();
        }
    }

    private static void run(Vertx vertx) throws Exception {
        BlockingQueue<JsonObject> commands = new LinkedBlockingQueue<>();
        // The consumer only queues message bodies; each commands.take() later blocks the main
        // thread until one arrives, so a call that publishes nothing leaves main waiting forever.
        vertx.eventBus().<JsonObject>consumer("backend.command.hmip", message -> commands.add(message.body()));

        // the server's part: the master access point, its devices and the virtual remote control
        DeviceUtil.setAddressPrefix(PREFIX);
        // Device IDs are PREFIX plus a 14-digit suffix, 24 characters in all; this one is the
        // master access point.
        AccessPoint accessPoint = new AccessPoint(PREFIX + "00000000000001", true);
        vertx.sharedData().getLocalMap(AccessPointUtil.SHARED_MAP_ACCESS_POINTS).put(accessPoint.getID(), accessPoint);
        // STATE allows READ | WRITE | EVENT, that is 1 | 2 | 4 = 7, with default false and range
        // false to true.
        ShareableHMIPDevice switchActuator = register(vertx, accessPoint, "00000000000010", "01A2B3",
                new DeviceType(1001, "SWITCH_ACTUATOR", 1, 1, description("SWITCH_ACTUATOR", "SW",
                        ChannelType.SWITCH_VIRTUAL_RECEIVER, LinkRole.RECEIVER, LinkType.SWITCH,
                        new StateParameter("STATE", LogicalType.BOOLEAN,
                                new IOOperations(IOOperations.READ | IOOperations.WRITE | IOOperations.EVENT),
                                false, false, true, null))));
        // SMOKE_ALARM allows READ | EVENT = 5, lacking the WRITE bit; its channel is an ALARM
        // sender, while the switch's is a SWITCH receiver.
        ShareableHMIPDevice smokeDetector = register(vertx, accessPoint, "00000000000020", "01A2B4",
                new DeviceType(1002, "SMOKE_DETECTOR", 1, 1, description("SMOKE_DETECTOR", "SD",
                        ChannelType.ALARM_COND_SWITCH_TRANSMITTER, LinkRole.SENDER, LinkType.ALARM,
                        new StateParameter("SMOKE_ALARM", LogicalType.BOOLEAN,
                                new IOOperations(IOOperations.READ | IOOperations.EVENT), false, false, true, null))));
        // The remote control goes into its own local map under a fixed key before synchronization
        // runs.
        VirtualRemoteControl remoteControl = new VirtualRemoteControl("VRC0000001", null, 2, true);
        vertx.sharedData().getLocalMap("LegacyAPIVirtualRemoteControlMap")
                .put("LegacyAPIVirtualRemoteControlInstanceKey", remoteControl);

        // The logic layer starts empty, since PrintingBackend.listDevices returns no descriptions;
        // whatever DeviceUtil then reports to it is printed by deleteDevices and newDevices.
        DeviceUtil.synchronizedBackendDevices(new PrintingBackend(), "example", new HashMap<>(), false, vertx);

        System.out.println("listDevices:");
        DeviceUtil.listDevices(vertx).forEach(device -> System.out.println("  " + device.getAddress() + " " + device.getType()));

        // Channel 1 is the function channel built by description(); channel 0 is the maintenance
        // channel.
        String switchChannel = DeviceUtil.getChannelAddress(switchActuator.getID(), 1);
        System.out.println("getParamsetDescription " + switchChannel + " VALUES: "
                + DeviceUtil.getParamsetDescription(switchChannel, "VALUES", vertx));

        System.out.println("setValue " + switchChannel + " STATE true: "
                + DeviceUtil.setValue(switchChannel, "STATE", true, 1, vertx));
        System.out.println("  command: " + commands.take());

        String alarmChannel = DeviceUtil.getChannelAddress(smokeDetector.getID(), 1);
        System.out.println("addLink " + alarmChannel + " -> " + switchChannel + ", expected responses: "
                + DeviceUtil.addLink(alarmChannel, switchChannel, "Smoke alarm", "Switches on at smoke", 2, vertx));
        System.out.println("  command: " + commands.take());
        // the devices confirm the link
        smokeDetector.getChannel(1).getLinkPartners().add(new LinkPartner(switchActuator.getID(), 1, LinkState.ESTABLISHED));
        // Each side gets the other as an ESTABLISHED partner at channel 1, added straight to the
        // list getLinkPartners returns, which is the channel's own list.
        switchActuator.getChannel(1).getLinkPartners().add(new LinkPartner(smokeDetector.getID(), 1, LinkState.ESTABLISHED));

        System.out.println("getLinks " + switchChannel + ": "
                + Arrays.toString(DeviceUtil.getLinks(switchChannel, 0, vertx, remoteControl)));
        System.out.println("getLinkInfo: " + DeviceUtil.getLinkInfo(alarmChannel, switchChannel, vertx));
    }

    /**
     * Builds a two-channel description: channel 0 is MAINTENANCE with no links or parameters,
     * channel 1 carries the given function, link role, single link type and single state
     * parameter; the service description is null and the version is 1.
     */
    private static DeviceDescription description(String id, String type, ChannelType channelType, LinkRole linkRole,
                                                 LinkType linkType, StateParameter parameter) {
        ChannelTypeDescription maintenance = new ChannelTypeDescription(ChannelType.MAINTENANCE, LinkRole.NONE,
                List.of(), null, null, null);
        ChannelTypeDescription function = new ChannelTypeDescription(channelType, linkRole, List.of(linkType),
                new StateDescription(List.of(parameter)), null, null);
        // The list is in index order, so HMIPDevice's list positions match the ChannelDescription
        // indexes.
        return new DeviceDescription(id, type, 1, null,
                List.of(new ChannelDescription(0, maintenance), new ChannelDescription(1, function)));
    }

    private static ShareableHMIPDevice register(Vertx vertx, AccessPoint accessPoint, String idSuffix, String radioAddress,
                                                DeviceType deviceType) {
        // The access point's map holds HMIPDevice values, so ShareableHMIPDevice must be one; its
        // firmware 0x010203 reads as 1.2.3.
        ShareableHMIPDevice device = new ShareableHMIPDevice(PREFIX + idSuffix, radioAddress, deviceType, accessPoint);
        device.setFirmwareVersion(0x010203);
        accessPoint.getDeviceMap().put(device.getID(), device);
        // The device goes into both the access point's own map and a shared local map, each keyed
        // by device ID.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(device.getID(), device);
        return device;
    }

    /**
     * The logic layer: it knows no devices yet and prints what it is told.
     */
    private static class PrintingBackend implements IBackendApi {

        @Override
        public de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription[] listDevices(String interfaceId) {
            return new de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription[0];
        }

        @Override
        public void deleteDevices(String interfaceId, String[] addresses) {
            System.out.println("backend deleteDevices: " + Arrays.toString(addresses));
        }

        @Override
        public void newDevices(String interfaceId, de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription[] descriptions) {
            System.out.println("backend newDevices:");
            // Prints one line per description, address then type; an empty array prints only the
            // heading.
            Arrays.stream(descriptions).forEach(description ->
                    System.out.println("  " + description.getAddress() + " " + description.getType()));
        }
    }
}
