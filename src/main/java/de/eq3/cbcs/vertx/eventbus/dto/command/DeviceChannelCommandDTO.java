/*
 * Adds a channel index to a device command: toJson takes the device command's JSON object and puts
 * channelIndex into it, and the value and link commands below this class extend that same object
 * in turn.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command for a channel of a device.
 */
public class DeviceChannelCommandDTO extends DeviceCommandDTO {

    private final int channelIndex;

    public DeviceChannelCommandDTO(String accessPointId, String deviceId, int channelIndex, String origin,
                                   int requestId, BackendCommandType type) {
        super(accessPointId, deviceId, origin, requestId, type);
        this.channelIndex = channelIndex;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("channelIndex", channelIndex);
    }
}
