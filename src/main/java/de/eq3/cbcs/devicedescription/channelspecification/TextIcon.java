package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The icons a display shows beside a text.
 */
public enum TextIcon {
    NO_ICON,
    SUN,
    MOON;

    /**
     * @return the names in ordinal order
     */
    public static String[] getNames() {
        // Array position equals ordinal, so NO_ICON is 0 and MOON is 2.
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
