/*
 * Exercises DeviceUtil's static calls against a TestServer that each test instance builds anew.
 * Each test registers devices, calls DeviceUtil with short channel addresses, and then checks one
 * of two things: the descriptions and values it returns, or the JSON commands TestServer catches
 * on the event bus. The helpers channelField and combined read one field across a device's channel
 * descriptions, or send one COMBINED_PARAMETER and return the resulting command values. Several
 * tests turn on DeviceUtil's static settings (legacy parameters, ordinal enum mode). These stay in
 * effect until close runs after the test and resets them through TestServer.close.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicemanagement.AccessPoint;
import de.eq3.cbcs.devicemanagement.Channel;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtilJobsTest.RecordingBackend;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtilJobsTest.assertFault;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtilJobsTest.values;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.AP;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.PREFIX;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.SMOKE;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.SWITCH;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.channel;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.properties;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.state;
import static de.eq3.cbcs.legacy.bidcos.rpc.internal.TestServer.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules, branches and error paths that DeviceUtil's public calls rest on.
 */
class DeviceUtilRulesTest {

    /**
     * Addresses here leave PREFIX out because TestServer sets it as DeviceUtil's address prefix.
     * Channel numbers start at 1 because type() always puts the maintenance channel at 0, so
     * DIMMER_CHANNEL is the first listed channel and LIGHT_CHANNEL the fifth.
     */
    private static final String MULTI = PREFIX + "00000000000040";
    private static final String DIMMER_CHANNEL = "00000000000040:1";
    private static final String SIGNAL_CHANNEL = "00000000000040:2";
    private static final String DISPLAY_CHANNEL = "00000000000040:3";
    private static final String SHADING_CHANNEL = "00000000000040:4";
    private static final String LIGHT_CHANNEL = "00000000000040:5";

    private final TestServer server = new TestServer();
    /**
     * One device type carrying a channel of each receiver kind that the combined-parameter and
     * required-value tests need. The dimmer's DURATION_UNIT lists S, M, H, 10MS in ordinal order,
     * and the ordinal-mode duration cases are read against that order.
     */
    private final ShareableHMIPDevice multi = server.add(MULTI, type(1010, "MULTI_FUNCTION", "MF", 1, null,
            channel(ChannelType.DIMMER_VIRTUAL_RECEIVER, LinkRole.RECEIVER, List.of(state("LEVEL", LogicalType.FLOAT, 0.0),
                    state("DURATION_UNIT", LogicalType.ENUM, "S", "S", "M", "H", "10MS"),
                    state("DURATION_VALUE", LogicalType.INTEGER, 0)), null, null),
            channel(ChannelType.ACOUSTIC_SIGNAL_VIRTUAL_RECEIVER, LinkRole.RECEIVER, List.of(state("LEVEL", LogicalType.FLOAT, 0.0)), null, null),
            channel(ChannelType.ACOUSTIC_DISPLAY_RECEIVER, LinkRole.RECEIVER, List.of(state("DISPLAY_DATA_STRING", LogicalType.STRING, "")), null, null),
            channel(ChannelType.SHADING_RECEIVER, LinkRole.RECEIVER, List.of(state("LEVEL", LogicalType.FLOAT, 0.0)), null, null),
            channel(ChannelType.OPTICAL_SIGNAL_RECEIVER, LinkRole.RECEIVER, List.of(state("COLOR", LogicalType.ENUM, "BLACK", "BLACK", "RED")), null, null)));

    /**
     * Runs after every test, so statics set by one test (legacy parameters, ordinal mode) do not
     * leak into the next one.
     */
    @AfterEach
    void close() throws Exception {
        server.close();
    }

    /**
     * A receiver channel with a single boolean STATE, shared by the generated switch types.
     */
    private static ChannelTypeDescription switchChannel() {
        return channel(ChannelType.SWITCH_VIRTUAL_RECEIVER, LinkRole.RECEIVER, List.of(state("STATE", LogicalType.BOOLEAN, false)), null, null);
    }

    /**
     * Puts the given number of identical switch channels after the maintenance channel, so
     * channels = 7 yields channels 0 to 7, eight in all.
     */
    private static DeviceType switchType(int id, String label, int channels) {
        return type(id, label, "SW", 1, null, Collections.nCopies(channels, switchChannel()).toArray(new ChannelTypeDescription[0]));
    }

    private List<Object> channelField(ShareableHMIPDevice device, String key) {
        List<Object> flags = new ArrayList<>();
        // getDeviceDescriptions lists the device's own description first, so skip(1) leaves one
        // entry per channel, and the list index equals the channel number.
        DeviceUtil.getDeviceDescriptions(device).stream().skip(1).forEach(channel -> flags.add(channel.get(key)));
        return flags;
    }

    /**
     * Fails the test unless setValue accepts the string, then returns the parameters of the next
     * command. If the value produces several commands, the rest stay queued for the caller to
     * take.
     */
    private Map<String, Object> combined(String address, String value) throws Exception {
        assertTrue(DeviceUtil.setValue(address, "COMBINED_PARAMETER", value, 1, server.vertx));
        return values(server.command());
    }

    @Test
    void channelFlagsAndLinkParamsetsFollowDeviceTypeAndFirmware() {
        // For type 263 at firmware 0x010000, channels 4, 5 and 7 are expected to carry flag 0
        // (list index = channel number). From 0x020000 all eight channels are 1.
        ShareableHMIPDevice early = server.add(PREFIX + "00000000000263", switchType(263, "EARLY", 7));
        early.setFirmwareVersion(0x010000);
        assertEquals(List.of(1, 1, 1, 1, 0, 0, 1, 0), channelField(early, "FLAGS"));
        early.setFirmwareVersion(0x020000);
        assertEquals(Collections.nCopies(8, 1), channelField(early, "FLAGS"));

        // Type 277 hides only its channel 8 below firmware 0x010600; 0x010500 checks the boundary
        // from below.
        ShareableHMIPDevice ninth = server.add(PREFIX + "00000000000277", switchType(277, "NINTH", 8));
        ninth.setFirmwareVersion(0x010500);
        assertEquals(0, channelField(ninth, "FLAGS").get(8));
        ninth.setFirmwareVersion(0x010600);
        assertEquals(1, channelField(ninth, "FLAGS").get(8));

        // For type 333, channel 1 is expected with flags 0, direction 0 and a VALUES paramset
        // only, while channel 0 keeps both MASTER and VALUES.
        ShareableHMIPDevice siren = server.add(PREFIX + "00000000000333", type(333, "ASIR_V1", "AS", 1, null, switchChannel()));
        assertEquals(List.of(1, 0), channelField(siren, "FLAGS"));
        assertEquals(List.of(0, 0), channelField(siren, "DIRECTION"));
        assertEquals(List.of(List.of("MASTER", "VALUES"), List.of("VALUES")), channelField(siren, "PARAMSETS"));

        // By default, smoke detector channel 1 is hidden, has no LINK paramset and has empty link
        // source roles.
        assertEquals(List.of(1, 0), channelField(server.smokeDetector, "FLAGS"));
        assertEquals(List.of(List.of("MASTER", "VALUES"), List.of("VALUES")), channelField(server.smokeDetector, "PARAMSETS"));
        assertEquals("", channelField(server.smokeDetector, "LINK_SOURCE_ROLES").get(1));
        // After BACKUP_CHANNEL_ENABLED the same channel becomes visible, receiving and linkable.
        // Its roles "SWITCH ALARM" match the SWITCH and ALARM link types that TestServer.channel
        // gives every channel whose role is not NONE.
        DeviceUtil.setLegacyParameters(properties("BACKUP_CHANNEL_ENABLED", "true"));
        assertEquals(List.of(1, 1), channelField(server.smokeDetector, "FLAGS"));
        assertEquals(List.of("VALUES", "LINK"), channelField(server.smokeDetector, "PARAMSETS").get(1));
        assertEquals(1, channelField(server.smokeDetector, "DIRECTION").get(1));
        assertEquals("SWITCH ALARM", channelField(server.smokeDetector, "LINK_SOURCE_ROLES").get(1));
    }

    @Test
    void deviceDescriptionOmitsARadioAddressOverFourBytes() {
        // Built directly rather than through add, so the radio address can be ten hex digits, five
        // bytes. add always derives a six-character address from the id.
        ShareableHMIPDevice device = new ShareableHMIPDevice(PREFIX + "00000000000050", "0102030405", switchType(1001, "LONG", 1), server.accessPoint);
        assertFalse(DeviceUtil.getDeviceDescriptions(device).get(0).containsKey("RF_ADDRESS"));
    }

    @Test
    void pseudoParametersDependOnDeviceTypeAndChannel() throws Exception {
        // Smoke detector channel 0 is expected to offer INSTALL_TEST but not UPDATE_PENDING.
        RpcStruct smokeMaintenance = DeviceUtil.getParamsetDescription("00000000000020:0", "VALUES", server.vertx);
        assertFalse(smokeMaintenance.containsKey("UPDATE_PENDING"));
        assertTrue(smokeMaintenance.containsKey("INSTALL_TEST"));
        assertFalse(DeviceUtil.getParamsetDescription("00000000000020:1", "VALUES", server.vertx).containsKey("COMBINED_PARAMETER"));
        // The access point's channel 0 lacks INSTALL_TEST, and its MASTER set lacks
        // MULTICAST_ROUTER_MODULE_ENABLED even though the maintenance channel has
        // ROUTER_MODULE_ENABLED and MULTICAST_FILTER_PASS_ALL.
        assertFalse(DeviceUtil.getParamsetDescription("00000000000001:0", "VALUES", server.vertx).containsKey("INSTALL_TEST"));
        assertFalse(DeviceUtil.getParamsetDescription("00000000000001:0", "MASTER", server.vertx).containsKey("MULTICAST_ROUTER_MODULE_ENABLED"));

        server.add(PREFIX + "00000000000600", switchType(600, "ROUTER", 1));
        assertFalse(DeviceUtil.getParamsetDescription("00000000000600:0", "MASTER", server.vertx).containsKey("MULTICAST_ROUTER_MODULE_ENABLED"));
        RpcStruct routerValues = new RpcStruct(Map.of("ROUTER_MODULE_ENABLED", true));
        // Even with ROUTER_MODULE_ENABLED true in the struct, the struct is expected not to gain
        // MULTICAST_ROUTER_MODULE_ENABLED for type 600.
        DeviceUtil.addVirtualConfigurationParameter("00000000000600:0", routerValues, 1, server.vertx);
        assertFalse(routerValues.containsKey("MULTICAST_ROUTER_MODULE_ENABLED"));

        server.add(PREFIX + "00000000000305", switchType(305, "WALL_THERMOSTAT", 1));
        assertFalse(DeviceUtil.getParamsetDescription("00000000000305:1", "VALUES", server.vertx).containsKey("COMBINED_PARAMETER"));
        // The smoke detector was built with null configurations on both its device and channel 1,
        // and both return an empty MASTER set rather than a fault.
        assertEquals(Map.of(), DeviceUtil.getParamsetDescription("00000000000020:1", "MASTER", server.vertx));
        assertEquals(Map.of(), DeviceUtil.getParamsetDescription("00000000000020", "MASTER", server.vertx));
    }

    @Test
    void requiredValuesAreHeldAndMergedPerChannelType() throws Exception {
        // ON_TIME on its own is held, not sent: setValue returns false and no command arrives
        // within 200 ms. The later STATE write then sends both values together.
        assertFalse(DeviceUtil.setValue("00000000000010:1", "ON_TIME", 10.0, 1, server.vertx));
        server.assertNoCommand();
        assertTrue(DeviceUtil.setValue("00000000000010:1", "STATE", true, 2, server.vertx));
        assertEquals(Map.of("STATE", true, "ON_TIME", 10.0), values(server.command()));

        // DISPLAY_DATA_STRING is held until DISPLAY_DATA_ID arrives. The resulting command fills
        // the remaining display fields with BLACK, WHITE, NO_ICON, LEFT and commit false.
        assertFalse(DeviceUtil.setValue(DISPLAY_CHANNEL, "DISPLAY_DATA_STRING", "Hi", 3, server.vertx));
        assertTrue(DeviceUtil.setValue(DISPLAY_CHANNEL, "DISPLAY_DATA_ID", 2, 3, server.vertx));
        assertEquals(Map.of("DISPLAY_DATA_STRING", "Hi", "DISPLAY_DATA_TEXT_COLOR", "BLACK", "DISPLAY_DATA_BACKGROUND_COLOR", "WHITE",
                "DISPLAY_DATA_ICON", "NO_ICON", "DISPLAY_DATA_ALIGNMENT", "LEFT", "DISPLAY_DATA_COMMIT", false, "DISPLAY_DATA_ID", 2),
                values(server.command()));

        // Writing LEVEL_2 alone on a shading channel is expected to go out with LEVEL 1.01 added
        // beside it.
        assertTrue(DeviceUtil.setValue(SHADING_CHANNEL, "LEVEL_2", 0.5, 4, server.vertx));
        assertEquals(Map.of("LEVEL", 1.01, "LEVEL_2", 0.5), values(server.command()));

        // A COLOR write is expected to carry COLOR_BEHAVIOUR DO_NOT_CARE alongside it.
        assertTrue(DeviceUtil.setValue(LIGHT_CHANNEL, "COLOR", "RED", 5, server.vertx));
        assertEquals(Map.of("COLOR", "RED", "COLOR_BEHAVIOUR", "DO_NOT_CARE"), values(server.command()));
    }

    @Test
    void blindLevelsInRangeGoToTheCorrectionQueue() throws Exception {
        // A blind LEVEL of 0.3 is expected on the correction queue as
        // DEVICE_VALUE_SET_DEVIANT_ADDRESS, not on the command queue.
        assertTrue(DeviceUtil.setValue("00000000000030:2", "LEVEL", 0.3, 1, server.vertx));
        JsonObject corrected = TestServer.next(server.blindCommands);
        assertEquals("DEVICE_VALUE_SET_DEVIANT_ADDRESS", corrected.getString("type"));
        assertEquals(Map.of("LEVEL", 0.3), values(corrected));

        // Both LEVEL 1.01 and the channelMode "shutter" metadata send the plain DEVICE_VALUE_SET
        // command instead.
        assertTrue(DeviceUtil.setValue("00000000000030:2", "LEVEL", 1.01, 2, server.vertx));
        assertEquals("DEVICE_VALUE_SET", server.command().getString("type"));
        DeviceUtil.setMetaData("00000000000030:2", "channelMode", "shutter");
        assertTrue(DeviceUtil.setValue("00000000000030:2", "LEVEL", 0.3, 3, server.vertx));
        assertEquals("DEVICE_VALUE_SET", server.command().getString("type"));
        // TestServer.close does not reset metadata, so the test removes it itself.
        MetadataUtil.removeAllMetaData("00000000000030");
    }

    @Test
    void durationsMigrateBothWaysWithTheir31HourLimits() throws Exception {
        assertEquals(Map.of("ON_TIME", 8.58E06), combined("00000000000010:1", "DU=2,DV=31"));
        // On the switch channel, unit/value pairs become single times. RTU=M, RTV=2 gives 2 × 60 =
        // 120, and DU=3, DV=50 gives 0.5, which matches 50 × 10 ms.
        assertEquals(Map.of("ON_TIME", 0.5, "RAMP_TIME", 120.0), combined("00000000000010:1", "DU=3,DV=50,RTU=M,RTV=2"));

        // On the dimmer, times are split back into unit and value: 0.5 becomes 50 units of 10MS.
        assertEquals(Map.of("DURATION_UNIT", "10MS", "DURATION_VALUE", 50), combined(DIMMER_CHANNEL, "OT=0.5"));
        // RT=20000 moves to minutes, 20000 / 60 = 333.3 sent as 333, while OT=200 stays in
        // seconds.
        assertEquals(Map.of("DURATION_UNIT", "S", "DURATION_VALUE", 200, "RAMP_TIME_UNIT", "M", "RAMP_TIME_VALUE", 333),
                combined(DIMMER_CHANNEL, "OT=200,RT=20000"));
        // For both a very large OT and RTU=H, RTV=31, the test expects unit H with value 16383.
        assertEquals(Map.of("DURATION_UNIT", "H", "DURATION_VALUE", 16383, "RAMP_TIME_UNIT", "H", "RAMP_TIME_VALUE", 16383),
                combined(DIMMER_CHANNEL, "OT=1000000,RTU=H,RTV=31"));

        // With ordinal mode on, units read as positions in S, M, H, 10MS. DU=1, DV=5 is 5 minutes
        // = 300, RTU=2, RTV=2 is 2 hours = 7200, and on the dimmer DU=1 becomes M.
        DeviceUtil.setReplaceEnumValueWithOrdinal(true);
        assertEquals(Map.of("ON_TIME", 300.0, "RAMP_TIME", 7200.0), combined("00000000000010:1", "DU=1,DV=5,RTU=2,RTV=2"));
        assertEquals(Map.of("DURATION_UNIT", "M", "DURATION_VALUE", 5), combined(DIMMER_CHANNEL, "DU=1,DV=5"));
    }

    @Test
    void combinedParameterFormats() throws Exception {
        // L=75 is read as a percentage and sent as LEVEL 0.75; OT=10 becomes 10 units of S.
        assertEquals(Map.of("LEVEL", 0.75, "DURATION_UNIT", "S", "DURATION_VALUE", 10), combined(DIMMER_CHANNEL, "L=75,OT=10"));

        // Each braced group becomes its own command, sent in order. DDBC, DDTC, DDI, DDA, DDS,
        // DDID and DDC map to the DISPLAY_DATA_* parameters.
        assertTrue(DeviceUtil.setValue(DISPLAY_CHANNEL, "COMBINED_PARAMETER",
                "{DDBC=WHITE,DDTC=BLACK,DDI=0,DDA=CENTER,DDS=Hi,DDID=1,DDC=false},{DDBC=BLACK,DDTC=WHITE,DDI=1,DDA=LEFT,DDS=a,b²,DDID=2,DDC=true}",
                1, server.vertx));
        assertEquals(Map.of("DISPLAY_DATA_BACKGROUND_COLOR", "WHITE", "DISPLAY_DATA_TEXT_COLOR", "BLACK", "DISPLAY_DATA_ICON", "NO_ICON",
                "DISPLAY_DATA_ALIGNMENT", "CENTER", "DISPLAY_DATA_STRING", "Hi", "DISPLAY_DATA_ID", 1, "DISPLAY_DATA_COMMIT", false), values(server.command()));
        // In the second group, the comma inside DDS stays part of the text, ² is expected to
        // arrive as {, and DDI=1 as SUN.
        Map<String, Object> second = values(server.command());
        assertEquals("a,b{", second.get("DISPLAY_DATA_STRING"));
        assertEquals("SUN", second.get("DISPLAY_DATA_ICON"));

        // A group naming only some fields sends just those, without the defaults that the single
        // DISPLAY_DATA_STRING path fills in.
        assertEquals(Map.of("DISPLAY_DATA_STRING", "XXX", "DISPLAY_DATA_ID", 3, "DISPLAY_DATA_COMMIT", true),
                combined(DISPLAY_CHANNEL, "{DDS=XXX,DDID=3,DDC=true}"));
        // R=15 is expected as INFINITE_REPETITIONS, and ANS=2 as LONG_BEEP.
        assertEquals(Map.of("REPETITIONS", "INFINITE_REPETITIONS", "INTERVAL", 2, "ACOUSTIC_NOTIFICATION_SELECTION", "LONG_BEEP"),
                combined(DISPLAY_CHANNEL, "{R=15,IN=2,ANS=2}"));

        // SL lists sound files separated by semicolons. Here 4 and 7 fill slots 1 and 2 despite
        // the empty entry, so OUTPUT_SELECT_SIZE is 2.
        assertEquals(Map.of("SOUNDFILE_LIST_1", "4", "SOUNDFILE_LIST_2", "7", "OUTPUT_SELECT_SIZE", 2), combined(SIGNAL_CHANNEL, "SL=4;;7"));
        // In ordinal mode the same files go out as SOUNDFILE_004 and SOUNDFILE_007. The
        // slot-prefixed keys 3C and 1OT fill COLOR_LIST_3 and ON_TIME_LIST_1, which raises
        // OUTPUT_SELECT_SIZE to 3.
        DeviceUtil.setReplaceEnumValueWithOrdinal(true);
        assertEquals(Map.of("SOUNDFILE_LIST_1", "SOUNDFILE_004", "SOUNDFILE_LIST_2", "SOUNDFILE_007", "COLOR_LIST_3", "RED",
                "ON_TIME_LIST_1", "1S", "REPETITIONS", "NO_REPETITION", "OUTPUT_SELECT_SIZE", 3), combined(SIGNAL_CHANNEL, "SL=4;;7,3C=4,1OT=6,R=0"));
    }

    @Test
    void ordinalModeAppliesToValuesReadAndWritten() throws Exception {
        // The value is stored as its enum name; ordinal mode stays on until close.
        DeviceUtil.setReplaceEnumValueWithOrdinal(true);
        ((Channel) server.smokeDetector.getChannel(1)).setParameterValue("SMOKE_DETECTOR_COMMAND", "ALARM_ON", 1L);

        // In ordinal mode, reads return positions in the StringEnumToInteger list: ALARM_ON is 1.
        // The undefined-value paramset reports 0, while the description's VALUE_LIST still holds
        // the names.
        assertEquals(1, DeviceUtil.getValue("00000000000020:1", "SMOKE_DETECTOR_COMMAND", 0, server.vertx));
        assertEquals(Map.of("UNDEFINED", true, "VALUE", 0),
                DeviceUtil.getUndefinedValueParamset("00000000000020:1", "VALUES", new RpcStruct(), server.vertx).get("SMOKE_DETECTOR_COMMAND"));
        assertEquals(List.of("ALARM_OFF", "ALARM_ON"), ((Map<?, ?>) DeviceUtil.getParamsetDescription("00000000000020:1", "VALUES", server.vertx)
                .get("SMOKE_DETECTOR_COMMAND")).get("VALUE_LIST"));

        // Written ordinals are turned back into names before sending: 1 becomes ALARM_ON, and C=1
        // becomes RED from the BLACK, RED list.
        assertTrue(DeviceUtil.setValue("00000000000020:1", "SMOKE_DETECTOR_COMMAND", 1, 1, server.vertx));
        assertEquals(Map.of("SMOKE_DETECTOR_COMMAND", "ALARM_ON"), values(server.command()));
        assertTrue(DeviceUtil.setValue(LIGHT_CHANNEL, "COMBINED_PARAMETER", "C=1", 1, server.vertx));
        assertEquals(Map.of("COLOR", "RED"), values(server.command()));
    }

    @Test
    void disabledLegacyParametersAreRefusedOrLeftOut() throws Exception {
        // The key takes the form channel type, parameter name, then Disabled.
        DeviceUtil.setLegacyParameters(properties("SWITCH_VIRTUAL_RECEIVER.STATE.Disabled", "true"));
        ((Channel) server.switchActuator.getChannel(1)).setParameterValue("STATE", true, 1L);

        // convertValues drops the disabled STATE and keeps ON_TIME. A direct read or write of
        // STATE faults with -5 and sends nothing.
        assertEquals(Map.of("ON_TIME", 1.0), DeviceUtil.convertValues("00000000000010:1", "VALUES",
                new RpcStruct(Map.of("STATE", true, "ON_TIME", 1.0)), server.vertx));
        assertFault(-5, () -> DeviceUtil.getValue("00000000000010:1", "STATE", 0, server.vertx));
        assertFault(-5, () -> DeviceUtil.setValue("00000000000010:1", "STATE", true, 1, server.vertx));
        server.assertNoCommand();
    }

    @Test
    void deviceIdIsMatchedExactlyBeforeBySuffix() throws Exception {
        // A short address is matched against the end of registered ids, so "0010" finds SWITCH.
        assertEquals(SWITCH, DeviceUtil.getDeviceID("0010:1", server.vertx));
        // Once an id exactly equal to the given string exists, it wins over SWITCH, which also
        // ends in those digits. The full SWITCH id still resolves to itself.
        server.add("00000000000010", switchType(1001, "SHORT_ID", 1));
        assertEquals("00000000000010", DeviceUtil.getDeviceID("00000000000010", server.vertx));
        assertEquals(SWITCH, DeviceUtil.getDeviceID(SWITCH, server.vertx));
        assertThrows(DeviceNotFoundException.class, () -> DeviceUtil.getDeviceID("00000000000099:1", server.vertx));
    }

    @Test
    void centralDeviceAndAllSmokeDetectorsAddresses() throws Exception {
        // CENTRAL_DEVICE and ALL_SMOKE_DETECTORS resolve as ids with no registered device behind
        // them.
        assertEquals("CENTRAL_DEVICE", DeviceUtil.getDeviceID("CENTRAL_DEVICE:5", server.vertx));
        assertEquals("CENTRAL_DEVICE:5", DeviceUtil.getChannelAddress("CENTRAL_DEVICE", 5));
        assertEquals("ALL_SMOKE_DETECTORS", DeviceUtil.getDeviceID("ALL_SMOKE_DETECTORS:1", server.vertx));

        // A command to ALL_SMOKE_DETECTORS is expected to go out for the registered smoke
        // detector, carrying deviant address F00005.
        assertTrue(DeviceUtil.setValue("ALL_SMOKE_DETECTORS:1", "SMOKE_DETECTOR_COMMAND", "ALARM_ON", 1, server.vertx));
        JsonObject all = server.command();
        assertEquals("F00005", all.getString("deviantAddress"));
        assertEquals(SMOKE, all.getString("deviceId"));

        // Linking a switch channel to the central device sends a command for the switch on its
        // access point. removeLink, given the central address first, sends the command for
        // CENTRAL_DEVICE; both calls return 1.
        assertEquals(1, DeviceUtil.addLink("00000000000010:1", "CENTRAL_DEVICE:5", "", "", 1, server.vertx));
        JsonObject link = server.command();
        assertEquals(SWITCH, link.getString("deviceId"));
        assertEquals(AP, link.getString("accessPointId"));
        assertEquals(1, DeviceUtil.removeLink("CENTRAL_DEVICE:5", "00000000000010:1", 2, server.vertx));
        assertEquals("CENTRAL_DEVICE", server.command().getString("deviceId"));
    }

    @Test
    void errorPaths() throws Exception {
        // -3 covers a device address where a channel is needed and an address used as the paramset
        // key. -5 covers value calls on a device address and an unknown parameter name.
        assertFault(-3, () -> DeviceUtil.getParamsetDescription("00000000000010", "VALUES", server.vertx));
        assertFault(-3, () -> DeviceUtil.getUndefinedValueParamset("00000000000010", "MASTER", new RpcStruct(), server.vertx));
        assertFault(-3, () -> DeviceUtil.putParameterSet("00000000000010", "MASTER", new RpcStruct(), 1, server.vertx));
        assertFault(-3, () -> DeviceUtil.putParameterSet("00000000000010:1", "00000000000020:1", new RpcStruct(), 1, server.vertx));
        assertFault(-5, () -> DeviceUtil.setValue("00000000000010", "STATE", true, 1, server.vertx));
        assertFault(-5, () -> DeviceUtil.getValue("00000000000010", "STATE", 0, server.vertx));
        assertFault(-5, () -> DeviceUtil.getValue("00000000000010:1", "UNKNOWN", 1, server.vertx));
        // The switch has only channels 0 and 1, so channel 7 raises DeviceNotFoundException
        // instead of a fault code.
        assertThrows(DeviceNotFoundException.class, () -> DeviceUtil.getParamsetDescription("00000000000010:7", "VALUES", server.vertx));
        assertThrows(DeviceNotFoundException.class, () -> DeviceUtil.setValue("00000000000010:7", "STATE", true, 1, server.vertx));
        assertThrows(DeviceNotFoundException.class, () -> DeviceUtil.getLinks("00000000000010:7", 0, server.vertx,
                new VirtualRemoteControl("VRC0000001", null, 2, false)));
        assertThrows(DeviceNotFoundException.class, () -> DeviceUtil.createCentralLink("00000000000010:7", 1, server.vertx));

        // Replacing the registered entry with a new AccessPoint(AP, false) makes both listing and
        // synchronizing fail with AccessPointNotFoundException.
        server.vertx.sharedData().getLocalMap(AccessPointUtil.SHARED_MAP_ACCESS_POINTS).put(AP, new AccessPoint(AP, false));
        assertThrows(AccessPointNotFoundException.class, () -> DeviceUtil.listDevices(server.vertx));
        assertThrows(AccessPointNotFoundException.class, () -> DeviceUtil.synchronizedBackendDevices(
                new RecordingBackend(List.of()), "if", new HashMap<>(), false, server.vertx));
    }

    @Test
    void virtualRemoteControlIsAnnouncedAndItsFormerAddressMigrated() throws Exception {
        // Stores the shared virtual remote control with id VRC0000002 and former id VRC0000001,
        // while the backend still holds a channel under the former address.
        server.vertx.sharedData().getLocalMap("LegacyAPIVirtualRemoteControlMap")
                .put("LegacyAPIVirtualRemoteControlInstanceKey", new VirtualRemoteControl("VRC0000002", "VRC0000001", 2, true));
        DeviceDescription former = new DeviceDescription();
        former.setAddress("VRC0000001:1");
        RecordingBackend backend = new RecordingBackend(List.of(former));

        // The sync is expected to delete the former channel and add the new device with its
        // channels 0 and 2.
        DeviceUtil.synchronizedBackendDevices(backend, "if", new HashMap<>(), false, server.vertx);
        assertEquals(List.of("VRC0000001:1"), backend.deleted);
        List<String> added = backend.added.stream().map(DeviceDescription::getAddress).toList();
        assertTrue(added.containsAll(List.of("VRC0000002", "VRC0000002:0", "VRC0000002:2")));

        // Syncing a backend that already holds what was added changes nothing, so the migration
        // does not repeat.
        RecordingBackend synced = new RecordingBackend(backend.added);
        DeviceUtil.synchronizedBackendDevices(synced, "if", new HashMap<>(), false, server.vertx);
        assertEquals(List.of(), synced.deleted);
        assertEquals(List.of(), synced.added);
    }

    @Test
    void reservedCentralChannelIsHiddenFromLinks() throws Exception {
        // A link to CENTRAL_DEVICE channel 63 is hidden when the remote control's fourth
        // constructor argument is true and listed when it is false. With it true, the remote
        // control's own address shows no links either.
        server.switchActuator.getChannel(1).getLinkPartners().add(
                new de.eq3.cbcs.devicemanagement.LinkPartner("CENTRAL_DEVICE", 63, de.eq3.cbcs.devicemanagement.LinkState.ESTABLISHED));
        VirtualRemoteControl remoteControl = new VirtualRemoteControl("VRC0000001", null, 2, true);

        assertEquals(0, DeviceUtil.getLinks("00000000000010:1", 0, server.vertx, remoteControl).length);
        assertEquals(0, DeviceUtil.getLinks("VRC0000001", 0, server.vertx, remoteControl).length);
        assertEquals(1, DeviceUtil.getLinks("00000000000010:1", 0, server.vertx, new VirtualRemoteControl("VRC0000001", null, 2, false)).length);
    }
}
