package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * The command to exclude a device; with sendRequest false the device is removed without telling it.
 */
public class DeviceExclusionCommandDTO extends DeviceCommandDTO {

    /**
     * This field is not final: setSendRequest may change it after construction, and toJson reads
     * it at call time.
     */
    private boolean sendRequest;

    public DeviceExclusionCommandDTO(String accessPointId, String deviceId, String origin, int requestId,
                                     BackendCommandType type, boolean sendRequest) {
        super(accessPointId, deviceId, origin, requestId, type);
        this.sendRequest = sendRequest;
    }

    public void setSendRequest(boolean sendRequest) {
        this.sendRequest = sendRequest;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("sendRequest", sendRequest);
    }
}
