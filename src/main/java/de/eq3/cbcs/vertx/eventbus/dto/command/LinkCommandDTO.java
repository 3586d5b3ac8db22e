/*
 * Extends a channel command with the partner device and partner channel of a link. toJson appends
 * partnerDeviceId and partnerChannelIndex to the channel command's JSON, and LinkValuesCommandDTO
 * adds its values map on top of that.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command for the link from a channel of a device to a partner channel.
 */
public class LinkCommandDTO extends DeviceChannelCommandDTO {

    private final String partnerDeviceId;
    private final int partnerChannelIndex;

    public LinkCommandDTO(String accessPointId, String deviceId, int channelIndex, String origin, int requestId,
                          BackendCommandType type, String partnerDeviceId, int partnerChannelIndex) {
        super(accessPointId, deviceId, channelIndex, origin, requestId, type);
        this.partnerDeviceId = partnerDeviceId;
        this.partnerChannelIndex = partnerChannelIndex;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson()
                .put("partnerDeviceId", partnerDeviceId)
                .put("partnerChannelIndex", partnerChannelIndex);
    }
}
