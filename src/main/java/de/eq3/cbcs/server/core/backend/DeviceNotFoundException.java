package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when no device has the given ID or address.
 */
public class DeviceNotFoundException extends Exception {

    /**
     * Checked and without a message, so callers must catch or declare it.
     */
    public DeviceNotFoundException() {
        super();
    }
}
