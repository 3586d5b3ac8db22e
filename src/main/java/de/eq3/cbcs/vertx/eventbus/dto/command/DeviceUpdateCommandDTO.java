package de.eq3.cbcs.vertx.eventbus.dto.command;

/**
 * The command to install a firmware update on a device.
 */
public class DeviceUpdateCommandDTO extends DeviceCommandDTO {

    /**
     * This adds no fields, so the type passed, here DEVICE_DO_UPDATE, picks the action.
     */
    public DeviceUpdateCommandDTO(String accessPointId, String deviceId, String origin, int requestId, BackendCommandType type) {
        super(accessPointId, deviceId, origin, requestId, type);
    }
}
