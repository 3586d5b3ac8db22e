package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command for a device.
 */
public class DeviceCommandDTO implements ICommandDTO {

    private final String accessPointId;
    private final String deviceId;
    private final String origin;
    private final int requestId;
    private final BackendCommandType type;

    /**
     * @param accessPointId the access point that carries the command
     * @param deviceId      the device ID
     * @param origin        who sends the command
     * @param requestId     the request id the answer carries
     * @param type          the command
     */
    public DeviceCommandDTO(String accessPointId, String deviceId, String origin, int requestId, BackendCommandType type) {
        // There are no checks, so null IDs or origin are kept and written as JSON nulls.
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.origin = origin;
        this.requestId = requestId;
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public JsonObject toJson() {
        // This is the base of every command's JSON. type must not be null because name() is called
        // on it, and its constant name is the wire value.
        return new JsonObject()
                .put("accessPointId", accessPointId)
                .put("deviceId", deviceId)
                .put("origin", origin)
                .put("requestId", requestId)
                .put("type", type.name());
    }
}
