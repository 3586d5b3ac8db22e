package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when there is no master access point.
 */
public class AccessPointNotFoundException extends Exception {

    /**
     * Checked and without a message, so callers must catch or declare it.
     */
    public AccessPointNotFoundException() {
        super();
    }
}
