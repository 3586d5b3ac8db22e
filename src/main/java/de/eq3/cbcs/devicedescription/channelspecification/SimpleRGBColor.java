package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The colors of a signal light; the special values follow the colors.
 */
public enum SimpleRGBColor {
    BLACK,
    BLUE,
    GREEN,
    TURQUOISE,
    RED,
    PURPLE,
    YELLOW,
    WHITE,
    DO_NOT_CARE;

    /**
     * @param withSpecialValues true to include the special values
     * @return the names in ordinal order
     */
    public static String[] getNames(boolean withSpecialValues) {
        // Every constant from DO_NOT_CARE onward counts as special, so new colors must go before
        // it. Passing false gives the eight names BLACK to WHITE.
        return Arrays.stream(values())
                .filter(color -> withSpecialValues || color.ordinal() < DO_NOT_CARE.ordinal())
                .map(Enum::name)
                .toArray(String[]::new);
    }
}
