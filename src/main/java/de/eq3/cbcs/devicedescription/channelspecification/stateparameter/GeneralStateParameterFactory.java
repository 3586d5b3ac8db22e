/*
 * Builds the names of numbered list state parameters by appending the decimal index to a fixed
 * prefix, with no padding and no range check.
 */
package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

/**
 * The names of the numbered list state parameters.
 */
public final class GeneralStateParameterFactory {

    private GeneralStateParameterFactory() {
    }

    public static String getOnTimeListValueName(int index) {
        // For example, index 3 gives ON_TIME_LIST_3.
        return "ON_TIME_LIST_" + index;
    }

    public static String getColorListValueName(int index) {
        return "COLOR_LIST_" + index;
    }

    public static String getSoundFileListValueName(int index) {
        return "SOUNDFILE_LIST_" + index;
    }
}
