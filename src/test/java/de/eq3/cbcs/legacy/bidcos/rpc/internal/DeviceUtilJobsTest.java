/*
 * Drives each public DeviceUtil call against a TestServer and checks its answers, the JSON
 * commands it queues and the notifications it publishes. JUnit makes a new instance per test, so
 * every test gets its own server, closed after it. Queued commands are read back with
 * server.command() and checked by the field names the command DTOs write in toJson. Link info and
 * metadata are set through static calls that take no server, so some tests remove what they stored
 * at their end. RecordingBackend stands in for the logic layer in the synchronization test.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.Channel;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.ListenerMode;
import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.AP;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.BLIND;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.SMOKE;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.SWITCH;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.address;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.properties;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each public call of DeviceUtil, run through the library as the server wires it up.
 */
class DeviceUtilJobsTest {

    private final TestServer server = new TestServer();

    @AfterEach
    void close() throws Exception {
        server.close();
    }

    /**
     * Requires the call to throw RpcRemoteException and compares its fault code; another exception
     * type, or none, fails the test.
     */
    static void assertFault(int faultCode, Executable call) {
        assertEquals(faultCode, assertThrows(RpcRemoteException.class, call).getFaultCode());
    }

    /**
     * Reads the nested values object the values command DTOs write in toJson, so expected values
     * can be compared with Map.of.
     */
    static Map<String, Object> values(JsonObject command) {
        return command.getJsonObject("values").getMap();
    }

    /**
     * Keeps only each description's address, in list order, so results compare with plain address
     * lists.
     */
    private static List<String> addresses(List<DeviceDescription> descriptions) {
        return descriptions.stream().map(DeviceDescription::getAddress).collect(Collectors.toList());
    }

    /**
     * A logic layer that knows the given descriptions and records what it is told.
     */
    static class RecordingBackend implements IBackendApi {
        /**
         * listDevices returns this array for any interface ID; it is filled once from the list
         * given to the constructor.
         */
        DeviceDescription[] known;
        /**
         * deleteDevices and newDevices append here in call order, so assertions see every address
         * and description the sync sent.
         */
        final List<String> deleted = new ArrayList<>();
        final List<DeviceDescription> added = new ArrayList<>();

        RecordingBackend(List<DeviceDescription> known) {
            this.known = known.toArray(new DeviceDescription[0]);
        }

        @Override
        public DeviceDescription[] listDevices(String interfaceId) {
            return known;
        }

        @Override
        public void deleteDevices(String interfaceId, String[] addresses) {
            deleted.addAll(Arrays.asList(addresses));
        }

        @Override
        public void newDevices(String interfaceId, DeviceDescription[] descriptions) {
            added.addAll(Arrays.asList(descriptions));
        }
    }

    @Test
    void listDevicesDescribesIncludedDevicesOfTheMasterAccessPoint() throws Exception {
        // A pending inclusion is expected to keep the smoke detector out of the listing.
        server.smokeDetector.setInclusionState(InclusionState.INCLUSION_PENDING);

        List<String> listed = addresses(DeviceUtil.listDevices(server.vertx));

        // The switch is expected with its device entry and channels 0 and 1.
        assertTrue(listed.containsAll(List.of("00000000000010", "00000000000010:0", "00000000000010:1")));
        assertFalse(listed.contains("00000000000020"));
        assertEquals(2 + 3 + 4, listed.size()); // access point, switch actuator, blind actuator with their channels
    }

    @Test
    void getDeviceDescriptionsDescribesDeviceAndChannels() throws Exception {
        // 0x010203 is expected back as FIRMWARE 1.2.3, one byte per part.
        server.switchActuator.setFirmwareVersion(0x010203);
        // A channel address still yields the whole device, device first and then channels 0 and 1,
        // so index 2 is channel 1.
        List<DeviceDescription> byAddress = DeviceUtil.getDeviceDescriptions("00000000000010:1", server.vertx);
        DeviceDescription device = byAddress.get(0);
        DeviceDescription channel = byAddress.get(2);

        assertEquals("SW", device.getType());
        assertEquals("SWITCH_ACTUATOR", device.get("SUBTYPE"));
        assertEquals("1.2.3", device.get("FIRMWARE"));
        assertEquals(1, device.get("FLAGS"));
        assertEquals(0x000010, device.get("RF_ADDRESS"));
        assertEquals(List.of("MASTER", "SERVICE"), device.get("PARAMSETS"));
        assertEquals(List.of("00000000000010:0", "00000000000010:1"), device.get("CHILDREN"));
        assertEquals(List.of("MASTER", "VALUES", "LINK", "SERVICE"), channel.get("PARAMSETS"));
        assertEquals(2, channel.get("DIRECTION"));
        assertEquals("SWITCH ALARM", channel.get("LINK_TARGET_ROLES"));
        assertEquals(13, channel.get("VERSION"));
        // Looking up by device ID must give the same list as by legacy address.
        assertEquals(byAddress, DeviceUtil.getDeviceDescriptionsByID(SWITCH, server.vertx));
        assertEquals(9, DeviceUtil.getDeviceDescriptionsByID(AP, server.vertx).get(0).get("FLAGS"));

        // System properties are JVM-wide; clearing it in finally keeps it from leaking into later
        // tests even when the assertion fails.
        System.setProperty("Legacy.SwitchTypeAndSubtype", "true");
        try {
            assertEquals("SWITCH_ACTUATOR", DeviceUtil.getDeviceDescriptions(server.switchActuator).get(0).getType());
        } finally {
            System.clearProperty("Legacy.SwitchTypeAndSubtype");
        }
        assertThrows(DeviceNotFoundException.class, () -> DeviceUtil.getDeviceDescriptions("00000000000099", server.vertx));
    }

    @Test
    void synchronizedBackendDevicesSendsOnlyDifferences() throws Exception {
        // Starts from the switch's own descriptions, swaps channel 1 for a copy with VERSION 1 and
        // adds an address the server lacks, so the sync sees unchanged entries, one changed and
        // one vanished.
        List<DeviceDescription> known = new ArrayList<>(DeviceUtil.getDeviceDescriptions(server.switchActuator));
        DeviceDescription changed = new DeviceDescription();
        changed.putAll(known.remove(2));
        changed.setVersion(1);
        known.add(changed);
        DeviceDescription vanished = new DeviceDescription();
        vanished.setAddress("00000000000077");
        known.add(vanished);
        RecordingBackend backend = new RecordingBackend(known);
        // Filled by the call with each device ID's legacy addresses, device first.
        Map<String, List<String>> deviceAddresses = new HashMap<>();

        DeviceUtil.synchronizedBackendDevices(backend, "if", deviceAddresses, false, server.vertx);

        // Without the force flag only the vanished address is deleted and only the changed channel
        // is sent again; unchanged channel 0 is not.
        assertEquals(List.of("00000000000077"), backend.deleted);
        assertTrue(addresses(backend.added).contains("00000000000010:1"));
        assertFalse(addresses(backend.added).contains("00000000000010:0"));
        assertEquals(List.of("00000000000010", "00000000000010:0", "00000000000010:1"), deviceAddresses.get(SWITCH));

        // With the force flag true, the changed channel 1 is deleted too, ahead of the vanished
        // address.
        RecordingBackend forced = new RecordingBackend(known);
        DeviceUtil.synchronizedBackendDevices(forced, "if", deviceAddresses, true, server.vertx);
        assertEquals(List.of("00000000000010:1", "00000000000077"), forced.deleted);
    }

    @Test
    void getParamsetDescriptionDescribesParameters() throws Exception {
        // Keys read channel type, parameter and attribute; these are expected to shape channel 1's
        // VALUES description, with TabOrder, Unit and Control copied in and Disabled dropping
        // ON_TIME.
        DeviceUtil.setLegacyParameters(properties("SWITCH_VIRTUAL_RECEIVER.STATE.TabOrder", "3",
                "SWITCH_VIRTUAL_RECEIVER.STATE.Unit", "bool", "SWITCH_VIRTUAL_RECEIVER.STATE.Control", "SWITCH.STATE",
                "SWITCH_VIRTUAL_RECEIVER.ON_TIME.Disabled", "true"));

        RpcStruct values = DeviceUtil.getParamsetDescription("00000000000010:1", "VALUES", server.vertx);
        Map<?, ?> state = (Map<?, ?>) values.get("STATE");
        assertEquals("BOOL", state.get("TYPE"));
        assertEquals(7, state.get("OPERATIONS"));
        assertEquals(false, state.get("DEFAULT"));
        assertEquals(3, state.get("TAB_ORDER"));
        assertEquals("bool", state.get("UNIT"));
        assertEquals("SWITCH.STATE", state.get("CONTROL"));
        assertNull(values.get("ON_TIME"));
        // The press entries and COMBINED_PARAMETER are expected in channel 1's VALUES set as well.
        assertTrue(values.keySet().containsAll(List.of("PRESS_LONG_START", "PRESS_LONG_RELEASE", "COMBINED_PARAMETER")));

        Map<?, ?> powerUp = (Map<?, ?>) DeviceUtil.getParamsetDescription("00000000000010:1", "MASTER", server.vertx).get("POWERUP_STATE");
        assertEquals("ENUM", powerUp.get("TYPE"));
        // The value list OFF, ON gives the positions 0 and 1 that convertValues uses further down.
        assertEquals(List.of("OFF", "ON"), powerUp.get("VALUE_LIST"));
        assertTrue(DeviceUtil.getParamsetDescription("00000000000010:1", "LINK", server.vertx).containsKey("SHORT_ON_TIME"));
        // The device address answers for SERVICE, and channel 0 for the maintenance VALUES and
        // MASTER sets.
        assertTrue(DeviceUtil.getParamsetDescription("00000000000010", "SERVICE", server.vertx).containsKey("SERVICE_MODE"));
        RpcStruct maintenance = DeviceUtil.getParamsetDescription("00000000000010:0", "VALUES", server.vertx);
        assertTrue(maintenance.keySet().containsAll(List.of("UPDATE_PENDING", "INSTALL_TEST")));
        assertEquals(9, ((Map<?, ?>) maintenance.get("LOW_BAT")).get("FLAGS"));
        assertEquals(25, ((Map<?, ?>) maintenance.get("UNREACH")).get("FLAGS"));
        // The virtual MULTICAST_ROUTER_MODULE_ENABLED listed here is what putParameterSet later
        // sends as MULTICAST_FILTER_PASS_ALL.
        assertTrue(DeviceUtil.getParamsetDescription("00000000000010:0", "MASTER", server.vertx).containsKey("MULTICAST_ROUTER_MODULE_ENABLED"));
        // A key that is neither a known paramset nor a linked partner gives fault -3.
        assertFault(-3, () -> DeviceUtil.getParamsetDescription("00000000000010:1", "OTHER", server.vertx));
    }

    @Test
    void getParamsetIDNamesTheParamset() throws Exception {
        // Without legacy names the ID is built from lower-case subtype, channel index and
        // paramset: switch_actuator, 1, values.
        assertEquals("switch_actuator_1_values", DeviceUtil.getParamsetID("00000000000010:1", "VALUES", server.vertx));
        // Legacy names replace the subtype: SWITCH_ACTUATOR gives swa for the device's master set,
        // and SWITCH_ACTUATOR_0 names channel 0, whose ID then carries no channel index.
        DeviceUtil.setLegacyParameters(properties("SWITCH_ACTUATOR", "SWA", "SWITCH_ACTUATOR_0", "swa_maintenance"));
        assertEquals("swa_master", DeviceUtil.getParamsetID("00000000000010", "MASTER", server.vertx));
        assertEquals("swa_maintenance_values", DeviceUtil.getParamsetID("00000000000010:0", "VALUES", server.vertx));
    }

    @Test
    void getParameterSetSendsTheMatchingCommand() throws Exception {
        // Each pair maps a paramset key to the command type getParameterSet is expected to queue;
        // every command carries the switch's device ID and request id 5.
        String[][] cases = {{"VALUES", "DEVICE_VALUE_GET"}, {"MASTER", "DEVICE_CONFIG_GET"}, {"SERVICE", "DEVICE_SERVICE_ASK"},
                {"ROUTING_TABLE", "ROUTING_TABLE_ASK"}};
        for (String[] paramsetAndCommand : cases) {
            DeviceUtil.getParameterSet("00000000000010:1", paramsetAndCommand[0], 5, server.vertx);
            JsonObject command = server.command();
            assertEquals(paramsetAndCommand[1], command.getString("type"));
            assertEquals(SWITCH, command.getString("deviceId"));
            assertEquals(5, command.getInteger("requestId"));
        }
        // An established link to smoke detector channel 1 lets the partner address
        // 00000000000020:1 serve as paramset key.
        server.switchActuator.getChannel(1).getLinkPartners().add(new LinkPartner(SMOKE, 1, LinkState.ESTABLISHED));
        DeviceUtil.getParameterSet("00000000000010:1", "00000000000020:1", 6, server.vertx);
        JsonObject link = server.command();
        assertEquals("LINK_CONFIG_GET", link.getString("type"));
        assertEquals(SMOKE, link.getString("partnerDeviceId"));

        // A device-level MASTER request is expected to publish a RESPONSE_CONFIG_DATA notification
        // with channelIndex -1.
        DeviceUtil.getParameterSet("00000000000010", "MASTER", 7, server.vertx);
        JsonObject notification = TestServer.next(server.notifications);
        assertEquals("RESPONSE_CONFIG_DATA", notification.getString("type"));
        assertEquals(-1, notification.getInteger("channelIndex"));

        // Channel 00000000000030:1 is not linked, so it is rejected with fault -3.
        assertFault(-3, () -> DeviceUtil.getParameterSet("00000000000010:1", "00000000000030:1", 8, server.vertx));
    }

    @Test
    void paramsetValuesAreFilled() throws Exception {
        DeviceUtil.setLegacyParameters(properties("MAINTENANCE.ROUTER_MODULE_ENABLED.Disabled", "true"));
        RpcStruct given = new RpcStruct(Map.of("MULTICAST_FILTER_PASS_ALL", true));

        // Each parameter comes back as UNDEFINED plus VALUE: a given value keeps VALUE with
        // UNDEFINED false, and the disabled ROUTER_MODULE_ENABLED is left out.
        RpcStruct master = DeviceUtil.getUndefinedValueParamset("00000000000010:0", "MASTER", given, server.vertx);
        assertFalse(master.containsKey("ROUTER_MODULE_ENABLED"));
        assertEquals(Map.of("UNDEFINED", false, "VALUE", true), master.get("MULTICAST_FILTER_PASS_ALL"));
        // Nothing is given for channel 1, so ON_TIME falls back to 0.0 with UNDEFINED true.
        RpcStruct values = DeviceUtil.getUndefinedValueParamset("00000000000010:1", "VALUES", new RpcStruct(), server.vertx);
        assertEquals(Map.of("UNDEFINED", true, "VALUE", 0.0), values.get("ON_TIME"));

        // Clears the legacy parameters and turns on ordinal mode, so ON is sent as its position 1
        // in OFF, ON.
        DeviceUtil.setLegacyParameters(properties());
        DeviceUtil.setReplaceEnumValueWithOrdinal(true);
        RpcStruct converted = DeviceUtil.convertValues("00000000000010:1", "MASTER", new RpcStruct(Map.of("POWERUP_STATE", "ON")), server.vertx);
        assertEquals(Map.of("POWERUP_STATE", 1), converted);

        // The call is expected to add the virtual MULTICAST_ROUTER_MODULE_ENABLED into this same
        // struct.
        RpcStruct routing = new RpcStruct(Map.of("ROUTER_MODULE_ENABLED", true, "MULTICAST_FILTER_PASS_ALL", true));
        DeviceUtil.addVirtualConfigurationParameter("00000000000010:0", routing, 0, server.vertx);
        assertEquals(true, routing.get("MULTICAST_ROUTER_MODULE_ENABLED"));
    }

    @Test
    void putParameterSetSendsTheValues() throws Exception {
        DeviceUtil.putParameterSet("00000000000010:1", "VALUES", new RpcStruct(Map.of("STATE", true)), 3, server.vertx);
        JsonObject values = server.command();
        assertEquals("DEVICE_VALUE_SET", values.getString("type"));
        assertEquals(Map.of("STATE", true), values(values));

        // The virtual parameter set to true is expected to leave as MULTICAST_FILTER_PASS_ALL true
        // in a DEVICE_CONFIG_SET.
        DeviceUtil.putParameterSet("00000000000010:0", "MASTER", new RpcStruct(Map.of("MULTICAST_ROUTER_MODULE_ENABLED", true)), 3, server.vertx);
        JsonObject master = server.command();
        assertEquals("DEVICE_CONFIG_SET", master.getString("type"));
        assertEquals(Map.of("MULTICAST_FILTER_PASS_ALL", true), values(master));

        // Commands for the blind are read from server.blindCommands rather than through
        // server.command().
        DeviceUtil.putParameterSet("00000000000030:2", "VALUES", new RpcStruct(Map.of("LEVEL", 0.5)), 3, server.vertx);
        assertEquals(BLIND, TestServer.next(server.blindCommands).getString("deviceId"));

        // This address is expected to yield DEVICE_VALUE_SET_DEVIANT_ADDRESS to F00005, naming the
        // smoke detector as device.
        DeviceUtil.putParameterSet("ALL_SMOKE_DETECTORS:1", "VALUES", new RpcStruct(Map.of("SMOKE_DETECTOR_COMMAND", "ALARM_ON")), 3, server.vertx);
        JsonObject all = server.command();
        assertEquals("DEVICE_VALUE_SET_DEVIANT_ADDRESS", all.getString("type"));
        assertEquals("F00005", all.getString("deviantAddress"));
        assertEquals(SMOKE, all.getString("deviceId"));

        // With STATE disabled the same call fails with fault -5, and assertNoCommand shows nothing
        // was queued.
        DeviceUtil.setLegacyParameters(properties("SWITCH_VIRTUAL_RECEIVER.STATE.Disabled", "true"));
        assertFault(-5, () -> DeviceUtil.putParameterSet("00000000000010:1", "VALUES", new RpcStruct(Map.of("STATE", true)), 3, server.vertx));
        server.assertNoCommand();
    }

    @Test
    void askValueSendsTheAskCommand() throws Exception {
        // askValue is expected to return 1 and queue DEVICE_VALUE_ASK; a device address without
        // channel gives fault -5.
        assertEquals(1, DeviceUtil.askValue("00000000000010:1", "STATE", 4, server.vertx));
        assertEquals("DEVICE_VALUE_ASK", server.command().getString("type"));
        assertFault(-5, () -> DeviceUtil.askValue("00000000000010", "STATE", 4, server.vertx));
    }

    @Test
    void getValueReadsTheLastValue() throws Exception {
        ((Channel) server.switchActuator.getChannel(1)).setParameterValue("STATE", true, 1234L);
        // The maintenance channel reports these: CONFIG_PENDING from the pending flag, and
        // UPDATE_PENDING from READY_FOR_UPDATE with TIME 99 from the cyclic info timestamp.
        server.switchActuator.setConfigurationTransmissionPending(true);
        server.switchActuator.setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
        server.switchActuator.setLastCyclicInfoTelegramTimestamp(99L);
        // The OEM value is read from this shared local map, keyed by device ID.
        server.vertx.sharedData().getLocalMap(DeviceUtil.SHARED_MAP_DEVICE_LAST_OEM_CONTAINER).put(SWITCH, "0A0B");

        // Mode 0 returns the bare value; mode 1 wraps it with UNDEFINED, VALUE and TIME, here the
        // 1234 passed to setParameterValue.
        assertEquals(true, DeviceUtil.getValue("00000000000010:1", "STATE", 0, server.vertx));
        assertEquals(Map.of("UNDEFINED", false, "VALUE", true, "TIME", 1234L), DeviceUtil.getValue("00000000000010:1", "STATE", 1, server.vertx));
        // ON_TIME was never set: mode 1 answers UNDEFINED true with 0.0, while mode 0 faults with
        // -5.
        assertEquals(Map.of("UNDEFINED", true, "VALUE", 0.0), DeviceUtil.getValue("00000000000010:1", "ON_TIME", 1, server.vertx));
        assertEquals(true, DeviceUtil.getValue("00000000000010:0", "CONFIG_PENDING", 0, server.vertx));
        assertEquals(Map.of("UNDEFINED", false, "VALUE", true, "TIME", 99L), DeviceUtil.getValue("00000000000010:0", "UPDATE_PENDING", 1, server.vertx));
        assertEquals("0A0B", DeviceUtil.getValue("00000000000010", "OEM", 0, server.vertx));
        assertFault(-5, () -> DeviceUtil.getValue("00000000000010:1", "UNKNOWN", 0, server.vertx));
        assertFault(-5, () -> DeviceUtil.getValue("00000000000010:1", "ON_TIME", 0, server.vertx));
    }

    @Test
    void setValueSendsTheValue() throws Exception {
        // Expected to return true and queue DEVICE_VALUE_SET with device ID, channel 1, request id
        // 9 and the single value.
        assertTrue(DeviceUtil.setValue("00000000000010:1", "STATE", true, 9, server.vertx));
        JsonObject command = server.command();
        assertEquals("DEVICE_VALUE_SET", command.getString("type"));
        assertEquals(SWITCH, command.getString("deviceId"));
        assertEquals(1, command.getInteger("channelIndex"));
        assertEquals(9, command.getInteger("requestId"));
        assertEquals(Map.of("STATE", true), values(command));

        // OEM values are hex text: F00005 becomes the bytes F0, 00, 05; getBinary decodes the
        // base64 JsonObject stores for byte arrays.
        assertTrue(DeviceUtil.setValue("00000000000010", "OEM", "F00005", 9, server.vertx));
        JsonObject oem = server.command();
        assertEquals("DEVICE_OEM_CONTAINER_SEND", oem.getString("type"));
        assertArrayEquals(new byte[]{(byte) 0xF0, 0, 5}, oem.getBinary("data"));

        // S=true,DU=1,DV=5 is expected to become STATE true and ON_TIME 300.0.
        assertTrue(DeviceUtil.setValue("00000000000010:1", "COMBINED_PARAMETER", "S=true,DU=1,DV=5", 9, server.vertx));
        assertEquals(Map.of("STATE", true, "ON_TIME", 300.0), values(server.command()));
    }

    @Test
    void linksAreListedWithTheirNames() throws Exception {
        // Channel 1 gets established links to the smoke detector and CENTRAL_DEVICE channel 3 and
        // one to the blind marked TO_BE_REMOVED; the smoke detector records the same link from its
        // side.
        server.switchActuator.getChannel(1).getLinkPartners().addAll(List.of(new LinkPartner(SMOKE, 1, LinkState.ESTABLISHED),
                new LinkPartner(BLIND, 1, LinkState.TO_BE_REMOVED), new LinkPartner("CENTRAL_DEVICE", 3, LinkState.ESTABLISHED)));
        server.smokeDetector.getChannel(1).getLinkPartners().add(new LinkPartner(SWITCH, 1, LinkState.ESTABLISHED));
        // Names the smoke-to-switch link; the call takes no server, so removeLinkInfo clears it at
        // the end.
        LinkUtil.setLinkInfo(SMOKE, 1, SWITCH, 1, "alarm", "lights on");
        VirtualRemoteControl remoteControl = new VirtualRemoteControl("VRC0000001", null, 4, true);

        // Only the two established links are listed; the smoke detector is SENDER and FLAGS is 0.
        LinkInfo[] links = DeviceUtil.getLinks("00000000000010:1", 0, server.vertx, remoteControl);
        assertEquals(2, links.length);
        assertEquals(Map.of("SENDER", "00000000000020:1", "RECEIVER", "00000000000010:1", "NAME", "alarm",
                "DESCRIPTION", "lights on", "FLAGS", 0), links[0]);
        assertEquals("CENTRAL_DEVICE:3", links[1].get("SENDER"));
        // The smoke-to-switch link, recorded on both devices, is counted once across all links.
        assertEquals(2, DeviceUtil.getAllLinks(0, server.vertx, remoteControl).length);
        // Channel -1, the index getChannelIndex gives for a device address, is expected to return
        // the same smoke link.
        assertEquals(List.of(links[0]), DeviceUtil.getLinksOfChannel(server.smokeDetector, -1, remoteControl));

        // Through the virtual remote control the CENTRAL_DEVICE channel 3 link shows up as sender
        // VRC0000001:3 to switch channel 1.
        LinkInfo[] remoteLinks = DeviceUtil.getLinks("VRC0000001:3", 0, server.vertx, remoteControl);
        assertEquals(1, remoteLinks.length);
        assertEquals("VRC0000001:3", remoteLinks[0].get("SENDER"));
        assertEquals("00000000000010:1", remoteLinks[0].get("RECEIVER"));
        LinkUtil.removeLinkInfo(SMOKE, 1, SWITCH, 1);
    }

    @Test
    void getLinkPeersListsPartnerChannels() throws Exception {
        server.switchActuator.getChannel(1).getLinkPartners().addAll(List.of(new LinkPartner(SMOKE, 1, LinkState.ESTABLISHED),
                new LinkPartner("CENTRAL_DEVICE", 63, LinkState.ESTABLISHED)));

        // A device address collects its channels' partner channels without the CENTRAL_DEVICE:63
        // entry; maintenance channel 0 has none.
        assertArrayEquals(new String[]{"00000000000020:1"}, DeviceUtil.getLinkPeers("00000000000010", server.vertx));
        assertArrayEquals(new String[0], DeviceUtil.getLinkPeers("00000000000010:0", server.vertx));
    }

    @Test
    void linkInfoComesBack() throws Exception {
        // Link info is stored by the two legacy channel addresses; a pair with no stored info
        // reads back as empty NAME and DESCRIPTION.
        DeviceUtil.setLinkInfo("00000000000020:1", "00000000000030:2", "name", "text", server.vertx);
        assertEquals(Map.of("NAME", "name", "DESCRIPTION", "text"), DeviceUtil.getLinkInfo("00000000000020:1", "00000000000030:2", server.vertx));
        assertEquals(Map.of("NAME", "", "DESCRIPTION", ""), DeviceUtil.getLinkInfo("00000000000020:1", "00000000000010:1", server.vertx));
        // Removal takes device IDs and channel indexes: smoke 1 and blind 2 for the pair stored
        // above.
        LinkUtil.removeLinkInfo(SMOKE, 1, BLIND, 2);
    }

    @Test
    void metaDataComesBack() {
        DeviceUtil.setMetaData("00000000000010:1", "name", "lamp");
        assertEquals("lamp", DeviceUtil.getMetaData("00000000000010:1", "name"));
        // A key never set reads back as null.
        assertNull(DeviceUtil.getMetaData("00000000000010:1", "room"));
    }

    @Test
    void addAndRemoveLinkSendCommands() throws Exception {
        // Expected to return 2, queue LINK_CREATE from the smoke detector to switch channel 1 and
        // store the name and description.
        assertEquals(2, DeviceUtil.addLink("00000000000020:1", "00000000000010:1", "alarm", "lights on", 11, server.vertx));
        JsonObject create = server.command();
        assertEquals("LINK_CREATE", create.getString("type"));
        assertEquals(SMOKE, create.getString("deviceId"));
        assertEquals(SWITCH, create.getString("partnerDeviceId"));
        assertEquals(1, create.getInteger("partnerChannelIndex"));
        assertEquals(Map.of("NAME", "alarm", "DESCRIPTION", "lights on"), DeviceUtil.getLinkInfo("00000000000020:1", "00000000000010:1", server.vertx));

        // With the switch unreachable removeLink returns 1, still queues LINK_REMOVE and drops the
        // stored link info.
        server.switchActuator.setReachable(false);
        assertEquals(1, DeviceUtil.removeLink("00000000000020:1", "00000000000010:1", 12, server.vertx));
        assertEquals("LINK_REMOVE", server.command().getString("type"));
        assertEquals(Map.of("NAME", "", "DESCRIPTION", ""), DeviceUtil.getLinkInfo("00000000000020:1", "00000000000010:1", server.vertx));

        // CENTRAL_DEVICE addresses resolve to no device and throw DeviceNotFoundException.
        assertThrows(DeviceNotFoundException.class, () -> DeviceUtil.addLink("CENTRAL_DEVICE:1", "CENTRAL_DEVICE:2", "", "", 13, server.vertx));
    }

    @Test
    void createCentralLinkLinksOnce() throws Exception {
        // The central link targets CENTRAL_DEVICE channel 63.
        assertTrue(DeviceUtil.createCentralLink("00000000000010:1", 14, server.vertx));
        JsonObject command = server.command();
        assertEquals("LINK_CREATE", command.getString("type"));
        assertEquals("CENTRAL_DEVICE", command.getString("partnerDeviceId"));
        assertEquals(63, command.getInteger("partnerChannelIndex"));

        // Once that partner is present the call returns false, as for maintenance channel 0, and
        // neither call queues a command.
        server.switchActuator.getChannel(1).getLinkPartners().add(new LinkPartner("CENTRAL_DEVICE", 63, LinkState.ESTABLISHED));
        assertFalse(DeviceUtil.createCentralLink("00000000000010:1", 14, server.vertx));
        assertFalse(DeviceUtil.createCentralLink("00000000000010:0", 14, server.vertx));
        server.assertNoCommand();
    }

    @Test
    void excludeDeviceSendsTheExclusion() throws Exception {
        // Channel metadata the exclusion is expected to delete.
        DeviceUtil.setMetaData("00000000000010:1", "channelMode", "blind");

        DeviceUtil.excludeDevice("00000000000010", 0, 15, server.vertx, true);
        JsonObject command = server.command();
        assertEquals("DEVICE_EXCLUDE", command.getString("type"));
        assertTrue(command.getBoolean("sendRequest"));
        assertNull(DeviceUtil.getMetaData("00000000000010:1", "channelMode"));

        DeviceUtil.excludeDevice("00000000000010", 0, 15, server.vertx, false);
        assertFalse(server.command().getBoolean("sendRequest"));
        // With the device unreachable and DELETE_FLAG_FORCE, sendRequest goes out false though
        // true was passed.
        server.switchActuator.setReachable(false);
        DeviceUtil.excludeDevice("00000000000010", DeviceUtil.DELETE_FLAG_FORCE, 15, server.vertx, true);
        assertFalse(server.command().getBoolean("sendRequest"));
        // A channel address is rejected with fault -4.
        assertFault(-4, () -> DeviceUtil.excludeDevice("00000000000010:1", 0, 15, server.vertx, true));
    }

    @Test
    void firmwareUpdateIsOfferedAndInstalled() throws Exception {
        // Not installable without an update state; READY_FOR_UPDATE makes it installable.
        assertFalse(DeviceUtil.isUpdateInstallable("00000000000010", server.vertx));
        server.switchActuator.setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
        assertTrue(DeviceUtil.isUpdateInstallable("00000000000010", server.vertx));
        // Without background updates, only the live states NEW_FIRMWARE_AVAILABLE and
        // DELIVER_FIRMWARE_IMAGE allow installing; the state name labels a failure.
        server.switchActuator.setUpdateState(HMIPDeviceFirmwareUpdateState.BACKGROUND_UPDATE_NOT_SUPPORTED);
        for (HMIPDeviceFirmwareLiveUpdateState state : HMIPDeviceFirmwareLiveUpdateState.values()) {
            server.switchActuator.setLiveServerUpdateState(state);
            assertEquals(state == HMIPDeviceFirmwareLiveUpdateState.NEW_FIRMWARE_AVAILABLE
                            || state == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE,
                    DeviceUtil.isUpdateInstallable("00000000000010", server.vertx), state.name());
        }
        // Relies on the live state left by the loop's last pass, which is the enum's last
        // constant.
        assertEquals("LIVE_DELIVER_FIRMWARE_IMAGE", DeviceUtil.getDeviceDescriptions(server.switchActuator).get(0).get("FIRMWARE_UPDATE_STATE"));

        DeviceUtil.installUpdate("00000000000010", 16, server.vertx);
        JsonObject command = server.command();
        assertEquals("DEVICE_DO_UPDATE", command.getString("type"));
        assertEquals(SWITCH, command.getString("deviceId"));
    }

    @Test
    void addressesAreResolved() throws Exception {
        // A channel address appends a colon and index; an address without one is a device, with
        // channel index -1.
        assertEquals("00000000000010", DeviceUtil.getDeviceLegacyAddress(SWITCH));
        assertEquals("00000000000010:2", DeviceUtil.getChannelAddress(SWITCH, 2));
        assertTrue(DeviceUtil.isDevice("00000000000010"));
        assertFalse(DeviceUtil.isDevice("00000000000010:2"));
        assertEquals(2, DeviceUtil.getChannelIndex("00000000000010:2"));
        assertEquals(-1, DeviceUtil.getChannelIndex("00000000000010"));
        // getDeviceID accepts a legacy address, channel included, or a device ID itself.
        assertEquals(SWITCH, DeviceUtil.getDeviceID("00000000000010:2", server.vertx));
        assertEquals(SWITCH, DeviceUtil.getDeviceID(SWITCH, server.vertx));

        // With this prefix the switch's legacy address becomes A000000000000010.
        DeviceUtil.setAddressPrefix("3014F711");
        assertEquals("A000000000000010", DeviceUtil.getDeviceLegacyAddress(SWITCH));
    }

    @Test
    void ordinalModeConvertsEnums() throws Exception {
        // An ENUM parameter MODE with values A, B, C, so positions run from 0 to 2.
        var parameter = TestServer.state("MODE", de.eq3.cbcs.devicedescription.LogicalType.ENUM, "A", "A", "B", "C");
        // With ordinal mode off, the value 1 passes through unchanged.
        assertEquals(1, DeviceUtil.convertParameterValue(parameter, 1, false));

        // In ordinal mode true turns a name into its position, C to 2, and false a position into
        // its name, 1 to B; 3 and -1 come back unchanged.
        DeviceUtil.setReplaceEnumValueWithOrdinal(true);
        assertEquals(2, DeviceUtil.convertParameterValue(parameter, "C", true));
        assertEquals("B", DeviceUtil.convertParameterValue(parameter, 1, false));
        assertEquals(3, DeviceUtil.convertParameterValue(parameter, 3, false));
        assertEquals(-1, DeviceUtil.convertParameterValue(parameter, -1, false));
        // The device form takes device, channel, name and paramset: ALARM_ON maps to 1.
        assertEquals(1, DeviceUtil.convertParameterValue(server.smokeDetector, 1, "SMOKE_DETECTOR_COMMAND", "ALARM_ON", true, "VALUES"));
    }

    @Test
    void legacyPropertiesDisableParameters() {
        // By default STATE is enabled, the backup-channel parameters ZONE_1_ACTIVE and
        // ALARM_MODE_TYPE are not, and nothing is disabled.
        assertTrue(DeviceUtil.isBackupChannelParameterOrEnabled("STATE"));
        assertFalse(DeviceUtil.isBackupChannelParameterOrEnabled("ZONE_1_ACTIVE"));
        assertFalse(DeviceUtil.isBackupChannelParameterOrEnabled("ALARM_MODE_TYPE"));
        assertFalse(DeviceUtil.isLegacyParameterDisabled("SWITCH_VIRTUAL_RECEIVER", "STATE"));

        // TRUE disables STATE but yes leaves ON_TIME enabled; BACKUP_CHANNEL_ENABLED true enables
        // the backup-channel parameters.
        DeviceUtil.setLegacyParameters(properties("SWITCH_VIRTUAL_RECEIVER.STATE.Disabled", "TRUE", "BACKUP_CHANNEL_ENABLED", "true",
                "SWITCH_VIRTUAL_RECEIVER.ON_TIME.Disabled", "yes"));
        assertTrue(DeviceUtil.isLegacyParameterDisabled("SWITCH_VIRTUAL_RECEIVER", "STATE"));
        assertFalse(DeviceUtil.isLegacyParameterDisabled("SWITCH_VIRTUAL_RECEIVER", "ON_TIME"));
        assertTrue(DeviceUtil.isBackupChannelParameterOrEnabled("ZONE_1_ACTIVE"));
    }

    @Test
    void devicesAreLookedUp() throws Exception {
        // getDevice accepts a legacy address or a device ID and returns the server's own device
        // object.
        assertEquals(server.switchActuator, DeviceUtil.getDevice("00000000000010", server.vertx));
        assertEquals(server.switchActuator, DeviceUtil.getDevice(SWITCH, server.vertx));
        assertFalse(DeviceUtil.isDeviceNonPermanentListener(SWITCH, server.vertx));
        // WAKE_UP listening makes the smoke detector a non-permanent listener.
        server.smokeDetector.setListenerMode(ListenerMode.WAKE_UP);
        assertTrue(DeviceUtil.isDeviceNonPermanentListener("00000000000020", server.vertx));
        assertTrue(DeviceUtil.isDeviceSmokeDetector("00000000000020", server.vertx));
        assertFalse(DeviceUtil.isDeviceSmokeDetector(SWITCH, server.vertx));
        assertThrows(DeviceNotFoundException.class, () -> DeviceUtil.getDevice("00000000000099", server.vertx));
    }

    @Test
    void migrateConfigurationSetsBlindMode() throws Exception {
        // The channelMode blind metadata on channel 1 is what the migration acts on.
        DeviceUtil.setMetaData("00000000000030:1", "channelMode", "blind");

        // Expected to send CHANNEL_OPERATION_MODE BLIND as DEVICE_CONFIG_SET for channel 1.
        DeviceUtil.migrateConfiguration(BLIND, server.vertx);
        JsonObject command = server.command();
        assertEquals("DEVICE_CONFIG_SET", command.getString("type"));
        assertEquals(1, command.getInteger("channelIndex"));
        assertEquals(Map.of("CHANNEL_OPERATION_MODE", "BLIND"), values(command));

        // At firmware 0x010500 the same migration sends nothing.
        server.blindActuator.setFirmwareVersion(0x010500);
        DeviceUtil.migrateConfiguration(BLIND, server.vertx);
        server.assertNoCommand();
        // MetadataUtil takes no server, so the blind's entries are cleared here for later tests.
        MetadataUtil.removeAllMetaData("00000000000030");
    }
}
