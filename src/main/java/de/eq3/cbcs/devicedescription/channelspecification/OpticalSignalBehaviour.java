package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * The behaviours of an optical signal.
 */
public enum OpticalSignalBehaviour {
    /**
     * This is the only constant, so it has ordinal 0 and values() has length one.
     */
    DO_NOT_CARE
}
