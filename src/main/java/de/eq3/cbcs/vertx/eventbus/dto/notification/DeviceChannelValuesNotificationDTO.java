/*
 * Holds parameter values of one channel as an answer and writes them as JSON with the same field
 * names DeviceChannelValuesCommandDTO uses, with type taken from BackendNotificationType. It
 * implements no interface and has no getters, so toJson is its only output.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A notification with parameter values of a channel of a device, published to "backend.notification.hmip".
 */
public class DeviceChannelValuesNotificationDTO {

    private final String accessPointId;
    private final String deviceId;
    private final int channelIndex;
    private final String origin;
    private final int requestId;
    private final BackendNotificationType type;
    /**
     * Kept as passed, not copied; changes the caller makes before toJson show up in the JSON.
     */
    private final Map<String, Object> values;

    public DeviceChannelValuesNotificationDTO(String accessPointId, String deviceId, int channelIndex, String origin,
                                              int requestId, BackendNotificationType type, Map<String, Object> values) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.channelIndex = channelIndex;
        this.origin = origin;
        this.requestId = requestId;
        this.type = type;
        this.values = values;
    }

    public JsonObject toJson() {
        // The values map is copied into a HashMap before wrapping, so the JSON is not tied to the
        // held map; a null map or a null type makes this call throw a NullPointerException.
        return new JsonObject()
                .put("accessPointId", accessPointId)
                .put("deviceId", deviceId)
                .put("channelIndex", channelIndex)
                .put("origin", origin)
                .put("requestId", requestId)
                .put("type", type.name())
                .put("values", new JsonObject(new HashMap<>(values)));
    }
}
