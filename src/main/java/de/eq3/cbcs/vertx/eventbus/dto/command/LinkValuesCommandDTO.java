package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A command with parameter values for the link from a channel of a device to a partner channel.
 */
public class LinkValuesCommandDTO extends LinkCommandDTO {

    private final Map<String, Object> values;

    public LinkValuesCommandDTO(String accessPointId, String deviceId, int channelIndex, String origin, int requestId,
                                BackendCommandType type, String partnerDeviceId, int partnerChannelIndex,
                                Map<String, Object> values) {
        super(accessPointId, deviceId, channelIndex, origin, requestId, type, partnerDeviceId, partnerChannelIndex);
        // The map is kept without copying, so changes made before toJson are sent.
        this.values = values;
    }

    @Override
    public JsonObject toJson() {
        // The copy keeps the built JSON from wrapping this map. A null values map throws here.
        return super.toJson().put("values", new JsonObject(new HashMap<>(values)));
    }
}
