package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * The colors of an e-paper display.
 */
public enum EpaperTextColor {
    /**
     * Reordering the constants changes ordinal() and each name's position in values().
     */
    BLACK,
    WHITE
}
