package de.eq3.cbcs.devicemanagement;

/**
 * When a device listens for radio telegrams; the values are the legacy RX_MODE bits.
 */
public enum ListenerMode {
    /**
     * Each value is a single bit, so getValue differs from ordinal: WAKE_UP is 8 but has ordinal
     * 3.
     */
    ALWAYS(1),
    BURST(2),
    CONFIG(4),
    WAKE_UP(8);

    private final int value;

    ListenerMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return false only for a device that always listens
     */
    public boolean isNonPermanentListener() {
        return this != ALWAYS;
    }
}
