/*
 * Gives DeviceUtil a live Vert.x whose local maps hold the access point and four devices at fixed
 * ids. Field initializers create Vert.x first, then register event-bus consumers that copy every
 * message body into an unbounded queue, so messages sent during a test wait there in arrival order
 * until command() or next() takes them. The static builders type, channel, state and config
 * assemble device types, with type always inserting a maintenance channel 0 ahead of the given
 * ones. close resets DeviceUtil's statics before blocking until Vert.x has shut down.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicemanagement.AccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Stands in for the server around DeviceUtil: a real Vert.x with the local maps filled as the server
 * fills them, and queues of what DeviceUtil sends on the event bus. Closing it resets DeviceUtil's static settings.
 */
final class TestServer implements AutoCloseable {

    /**
     * Device ids are PREFIX plus a fourteen-digit tail, and tests address devices by the tail
     * alone.
     */
    static final String PREFIX = "3014F711A0";
    static final String AP = PREFIX + "00000000000001";
    static final String SWITCH = PREFIX + "00000000000010";
    static final String SMOKE = PREFIX + "00000000000020";
    static final String BLIND = PREFIX + "00000000000030";

    /**
     * State parameters get read, write and event; config parameters built below get only read and
     * write.
     */
    static final int RWE = IOOperations.READ | IOOperations.WRITE | IOOperations.EVENT;

    /**
     * Declared before the queues, because each queue registers a consumer on this instance during
     * field initialization.
     */
    final Vertx vertx = Vertx.vertx();
    final AccessPoint accessPoint = new AccessPoint(AP, true);
    final BlockingQueue<JsonObject> commands = queue("backend.command.hmip");
    final BlockingQueue<JsonObject> blindCommands = queue("QUEUE_LEGACY_BLIND_LEVEL_CORRECTION");
    final BlockingQueue<JsonObject> notifications = queue("backend.notification.hmip");
    final ShareableHMIPDevice accessPointDevice;
    final ShareableHMIPDevice switchActuator;
    final ShareableHMIPDevice smokeDetector;
    final ShareableHMIPDevice blindActuator;

    TestServer() {
        // The prefix and the access point entry are set before any device is added, so DeviceUtil
        // can resolve short addresses and the access point from the first call.
        DeviceUtil.setAddressPrefix(PREFIX);
        vertx.sharedData().getLocalMap(AccessPointUtil.SHARED_MAP_ACCESS_POINTS).put(AP, accessPoint);
        accessPointDevice = add(AP, type(1000, "ACCESS_POINT", "AP", 1, null));
        switchActuator = add(SWITCH, type(1001, "SWITCH_ACTUATOR", "SW", 1,
                new ConfigurationDescription(List.of(config("SERVICE_MODE", LogicalType.BOOLEAN, false))),
                channel(ChannelType.SWITCH_VIRTUAL_RECEIVER, LinkRole.RECEIVER,
                        List.of(state("STATE", LogicalType.BOOLEAN, false), state("ON_TIME", LogicalType.FLOAT, 0.0),
                                state("PRESS_LONG", LogicalType.ACTION, false)),
                        List.of(config("POWERUP_STATE", LogicalType.ENUM, "OFF", "OFF", "ON")),
                        List.of(config("SHORT_ON_TIME", LogicalType.FLOAT, 0.0)))));
        // Update mode 0, no device-level configuration, and one sender channel whose enum lists
        // ALARM_OFF then ALARM_ON.
        smokeDetector = add(SMOKE, type(1002, "SMOKE_DETECTOR", "SD", 0, null,
                channel(ChannelType.ALARM_COND_SWITCH_TRANSMITTER, LinkRole.SENDER,
                        List.of(state("SMOKE_DETECTOR_COMMAND", LogicalType.ENUM, "ALARM_OFF", "ALARM_OFF", "ALARM_ON")),
                        null, null)));
        // Channel 1 is a transmitter and channel 2 a receiver with LEVEL and LEVEL_2; the blind
        // tests address channel 2.
        blindActuator = add(BLIND, type(406, "BLIND_ACTUATOR", "BL", 1, null,
                channel(ChannelType.BLIND_TRANSMITTER, LinkRole.SENDER, List.of(state("LEVEL", LogicalType.FLOAT, 0.0)), null, null),
                channel(ChannelType.BLIND_VIRTUAL_RECEIVER, LinkRole.RECEIVER,
                        List.of(state("LEVEL", LogicalType.FLOAT, 0.0), state("LEVEL_2", LogicalType.FLOAT, 0.0)), null, null)));
        blindActuator.setFirmwareVersion(0x010600);
    }

    /**
     * Registers a device as the server does: in the access point's device map and in "devicemanagement.hmip.devices".
     */
    ShareableHMIPDevice add(String id, DeviceType type) {
        // The radio address is the last six characters of the id, for example 000010 for SWITCH.
        ShareableHMIPDevice device = new ShareableHMIPDevice(id, id.substring(id.length() - 6), type, accessPoint);
        accessPoint.getDeviceMap().put(id, device);
        vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(id, device);
        return device;
    }

    /**
     * A device type whose channel 0 is a maintenance channel with router and multicast filter parameters.
     */
    static DeviceType type(int id, String label, String deviceClass, int updateMode, ConfigurationDescription service,
                           ChannelTypeDescription... channels) {
        // Channel numbers equal list positions: maintenance is 0 and the first given channel is 1.
        List<ChannelDescription> descriptions = new ArrayList<>();
        descriptions.add(new ChannelDescription(0, channel(ChannelType.MAINTENANCE, LinkRole.NONE,
                List.of(state("UNREACH", LogicalType.BOOLEAN, false), state("LOW_BAT", LogicalType.BOOLEAN, false)),
                List.of(config("ROUTER_MODULE_ENABLED", LogicalType.BOOLEAN, false),
                        config("MULTICAST_FILTER_PASS_ALL", LogicalType.BOOLEAN, false)), null)));
        for (ChannelTypeDescription channel : channels) {
            descriptions.add(new ChannelDescription(descriptions.size(), channel));
        }
        return new DeviceType(id, label, 1, updateMode, new DeviceDescription(label, deviceClass, 3, service, descriptions));
    }

    static ChannelTypeDescription channel(ChannelType type, LinkRole role, List<StateParameter> states,
                                          List<ConfigurationParameter> configs, List<ConfigurationParameter> linkConfigs) {
        // Every role other than NONE gets link types SWITCH and ALARM; null parameter lists stay
        // null rather than becoming empty descriptions.
        return new ChannelTypeDescription(type, role, role == LinkRole.NONE ? List.of() : List.of(LinkType.SWITCH, LinkType.ALARM),
                states == null ? null : new StateDescription(states),
                configs == null ? null : new ConfigurationDescription(configs),
                linkConfigs == null ? null : new ConfigurationDescription(linkConfigs));
    }

    /**
     * @param enumNames for an ENUM, its names in ordinal order
     */
    static StateParameter state(String name, LogicalType type, Object defaultValue, String... enumNames) {
        // Without enum names, the parameter gets no converter.
        return new StateParameter(name, type, new IOOperations(RWE), defaultValue, null, null,
                enumNames.length == 0 ? null : new StringEnumToInteger(enumNames));
    }

    static ConfigurationParameter config(String name, LogicalType type, Object defaultValue, String... enumNames) {
        return new ConfigurationParameter(name, type, new IOOperations(IOOperations.READ | IOOperations.WRITE),
                defaultValue, null, null, enumNames.length == 0 ? null : new StringEnumToInteger(enumNames));
    }

    static Properties properties(String... keysAndValues) {
        Properties properties = new Properties();
        // Arguments alternate key and value, so the count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    /**
     * Delegates to DeviceUtil, so tests build channel addresses the way DeviceUtil does.
     */
    static String address(String id, int channel) {
        return DeviceUtil.getChannelAddress(id, channel);
    }

    /**
     * @return the next command sent on "backend.command.hmip"
     */
    JsonObject command() throws InterruptedException {
        return next(commands);
    }

    static JsonObject next(BlockingQueue<JsonObject> queue) throws InterruptedException {
        // Waits up to 5 seconds, since event-bus delivery is asynchronous.
        JsonObject message = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(message, "no message sent");
        return message;
    }

    void assertNoCommand() throws InterruptedException {
        // Only a 200 ms window is watched, so a command sent later would not be noticed.
        assertNull(commands.poll(200, TimeUnit.MILLISECONDS));
    }

    private BlockingQueue<JsonObject> queue(String address) {
        BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        // Runs on the event loop; the thread-safe queue hands each body over to the test thread.
        vertx.eventBus().<JsonObject>consumer(address, message -> queue.add(message.body()));
        return queue;
    }

    @Override
    public void close() throws Exception {
        // Static settings are reset first, so they are back to defaults before the next test
        // builds its server.
        DeviceUtil.setAddressPrefix("");
        DeviceUtil.setLegacyParameters(new Properties());
        DeviceUtil.setReplaceEnumValueWithOrdinal(false);
        // Blocks until Vert.x has finished closing.
        vertx.close().toCompletionStage().toCompletableFuture().get();
    }
}
