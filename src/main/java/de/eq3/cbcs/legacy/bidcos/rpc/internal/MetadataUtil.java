package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metadata the legacy API's clients keep for an object (a device or channel address), held in memory.
 */
public class MetadataUtil {

    private static final Map<String, Map<String, Object>> METADATA = new ConcurrentHashMap<>();

    /**
     * @param objectId the object id
     * @param dataId   the data id
     * @return the value, or null
     */
    public static Object getMetaData(String objectId, String dataId) {
        Map<String, Object> data = METADATA.get(objectId);
        // Null both for an unknown object and for an unknown data id.
        return data == null ? null : data.get(dataId);
    }

    /**
     * @param objectId the object id
     * @param dataId   the data id
     * @param value    the value
     */
    public static void setMetaData(String objectId, String dataId, Object value) {
        // The inner maps are ConcurrentHashMaps, so a null dataId or value throws
        // NullPointerException.
        METADATA.computeIfAbsent(objectId, id -> new ConcurrentHashMap<>()).put(dataId, value);
    }

    /**
     * Removes all data of an object and of its channels "objectId:n".
     *
     * @param objectId the object id
     */
    public static void removeAllMetaData(String objectId) {
        // Appending the separator keeps objects that only share the prefix. For example, removing
        // "ABC" also removes its channels but keeps "ABC1".
        METADATA.keySet().removeIf(id -> id.equals(objectId) || id.startsWith(objectId + DeviceUtil.ADDRESS_SEPERATOR));
    }
}
