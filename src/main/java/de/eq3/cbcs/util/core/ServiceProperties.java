package de.eq3.cbcs.util.core;

/**
 * The server's settings, given as JVM system properties (e.g. -DLegacy.SwitchTypeAndSubtype=true).
 */
public final class ServiceProperties {

    private ServiceProperties() {
    }

    /**
     * @param key          name of the setting
     * @param defaultValue value where the setting is not given
     * @return the boolean setting
     */
    public static boolean getBool(String key, boolean defaultValue) {
        // The property is read on every call, so a value set or cleared while running takes effect
        // on the next call.
        String value = System.getProperty(key);
        // Only "true", in any letter case, gives true. Any other given text gives false, not the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
