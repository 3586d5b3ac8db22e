package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * The notifications of the backend.
 */
public enum BackendNotificationType {
    /**
     * This is written by name() into "type", and receivers match the exact text
     * RESPONSE_CONFIG_DATA.
     */
    RESPONSE_CONFIG_DATA
}
