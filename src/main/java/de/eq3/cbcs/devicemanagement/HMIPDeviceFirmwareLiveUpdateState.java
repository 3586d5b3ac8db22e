package de.eq3.cbcs.devicemanagement;

/**
 * The state of a device's live firmware update.
 */
public enum HMIPDeviceFirmwareLiveUpdateState {
    /**
     * A new HMIPDevice starts at LIVE_UPDATE_NOT_SUPPORTED.
     */
    LIVE_UPDATE_NOT_SUPPORTED,
    UP_TO_DATE,
    NEW_FIRMWARE_AVAILABLE,
    DELIVER_FIRMWARE_IMAGE
}
