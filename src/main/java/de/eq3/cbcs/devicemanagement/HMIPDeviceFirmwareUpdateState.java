package de.eq3.cbcs.devicemanagement;

/**
 * The state of a device's background firmware update.
 */
public enum HMIPDeviceFirmwareUpdateState {
    /**
     * A new HMIPDevice starts at UP_TO_DATE, not at BACKGROUND_UPDATE_NOT_SUPPORTED.
     */
    BACKGROUND_UPDATE_NOT_SUPPORTED,
    UP_TO_DATE,
    READY_FOR_UPDATE,
    DO_UPDATE_PENDING,
    PERFORMING_UPDATE
}
