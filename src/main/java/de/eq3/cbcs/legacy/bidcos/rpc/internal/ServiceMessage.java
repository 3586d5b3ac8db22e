package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.util.Set;

/**
 * The service messages of a device's maintenance channel.
 */
public class ServiceMessage {

    /**
     * Set.of is immutable and its contains(null) throws NullPointerException, so the name must not
     * be null.
     */
    private static final Set<String> SERVICE_MESSAGE_PARAMETERS =
            Set.of("CONFIG_PENDING", "DUTY_CYCLE", "LOW_BAT", "SABOTAGE", "UPDATE_PENDING");

    /**
     * @param parameterName the parameter name
     * @return true for a service message parameter of the maintenance channel
     */
    public static boolean isServiceMessageParameter(String parameterName) {
        return SERVICE_MESSAGE_PARAMETERS.contains(parameterName);
    }
}
