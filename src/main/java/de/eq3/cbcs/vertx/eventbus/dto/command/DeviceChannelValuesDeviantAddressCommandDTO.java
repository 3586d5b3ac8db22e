package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * A command with parameter values that goes to another radio address than the device's, e.g. F00005
 * for all smoke detectors.
 */
public class DeviceChannelValuesDeviantAddressCommandDTO extends DeviceChannelValuesCommandDTO {

    /**
     * This is the radio address the command goes to. deviceId still names a real device, as the
     * all-smoke-detectors test expects.
     */
    private final String deviantAddress;

    public DeviceChannelValuesDeviantAddressCommandDTO(String accessPointId, String deviceId, int channelIndex,
                                                       String origin, int requestId, BackendCommandType type,
                                                       Map<String, Object> values, String deviantAddress) {
        super(accessPointId, deviceId, channelIndex, origin, requestId, type, values);
        this.deviantAddress = deviantAddress;
    }

    @Override
    public JsonObject toJson() {
        // Nothing here forces the type to DEVICE_VALUE_SET_DEVIANT_ADDRESS, so the caller must
        // pass it.
        return super.toJson().put("deviantAddress", deviantAddress);
    }
}
