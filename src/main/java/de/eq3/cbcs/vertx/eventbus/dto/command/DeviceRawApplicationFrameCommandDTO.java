package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * The command to send raw application data (an OEM container) to a device.
 */
public class DeviceRawApplicationFrameCommandDTO extends DeviceCommandDTO {

    private final byte[] data;

    public DeviceRawApplicationFrameCommandDTO(String accessPointId, String deviceId, String origin, int requestId,
                                               BackendCommandType type, byte[] data) {
        super(accessPointId, deviceId, origin, requestId, type);
        // The array is kept, not copied, so changes by the caller before toJson show up in the
        // sent data.
        this.data = data;
    }

    @Override
    public JsonObject toJson() {
        // Vert.x writes byte[] as Base64 text; the test reads it back with getBinary.
        return super.toJson().put("data", data);
    }
}
