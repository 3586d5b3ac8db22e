/*
 * Carries a parameter map for one channel. The constructor keeps the map it is given and does not
 * copy it, so getValues, putDeviceParameter, getDeviceParameter and getDeviceParameterKeys all
 * read and write the caller's map. toJson adds it under values on top of the channel command's
 * fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A command with parameter values for a channel of a device.
 */
public class DeviceChannelValuesCommandDTO extends DeviceChannelCommandDTO {

    private final Map<String, Object> values;

    /**
     * @param values the parameter values; the command keeps and changes this map
     */
    public DeviceChannelValuesCommandDTO(String accessPointId, String deviceId, int channelIndex, String origin,
                                         int requestId, BackendCommandType type, Map<String, Object> values) {
        super(accessPointId, deviceId, channelIndex, origin, requestId, type);
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void putDeviceParameter(String key, Object value) {
        values.put(key, value);
    }

    public Object getDeviceParameter(String key) {
        return values.get(key);
    }

    public Set<String> getDeviceParameterKeys() {
        return values.keySet();
    }

    @Override
    public JsonObject toJson() {
        // Copying into a HashMap keeps the JsonObject from wrapping the held map, so later puts do
        // not change JSON already built; a null map makes the HashMap constructor throw a
        // NullPointerException.
        return super.toJson().put("values", new JsonObject(new HashMap<>(values)));
    }
}
