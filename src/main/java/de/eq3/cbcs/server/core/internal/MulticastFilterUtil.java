package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.HashMap;
import java.util.Map;

/**
 * The multicast filter of a router: MASTER parameters of channel 0 that together decide whether the
 * router passes multicast telegrams on.
 */
public final class MulticastFilterUtil {

    /**
     * The filter parameters and the values with which the router passes multicast on.
     */
    private static final Map<String, Boolean> MULTICAST_ROUTING_VALUES = Map.of("MULTICAST_FILTER_PASS_ALL", Boolean.TRUE);

    private MulticastFilterUtil() {
    }

    /**
     * @param enabled true if the router shall pass multicast on
     * @return the filter parameters and their values
     */
    public static Map<String, Object> getMulticastFilterParameterValues(boolean enabled) {
        Map<String, Object> values = new HashMap<>();
        // When disabled, each parameter gets the opposite of its routing value:
        // MULTICAST_FILTER_PASS_ALL is true when enabled and false when not.
        MULTICAST_ROUTING_VALUES.forEach((name, routingValue) -> values.put(name, enabled == routingValue));
        return values;
    }

    /**
     * @param values MASTER values of channel 0
     * @return true if all filter parameters have the values with which the router passes multicast on
     */
    public static boolean isMulticastFilterEnabled(RpcStruct values) {
        return MULTICAST_ROUTING_VALUES.entrySet().stream()
                .allMatch(entry -> entry.getValue().equals(values.get(entry.getKey())));
    }
}
