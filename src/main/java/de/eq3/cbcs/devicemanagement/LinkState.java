package de.eq3.cbcs.devicemanagement;

/**
 * The state of a link.
 */
public enum LinkState {
    /**
     * The example records links confirmed by both devices as ESTABLISHED.
     */
    ESTABLISHED,
    TO_BE_REMOVED
}
