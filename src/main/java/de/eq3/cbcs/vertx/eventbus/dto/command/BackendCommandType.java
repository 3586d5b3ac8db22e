/*
 * Names the commands the backend carries out; DeviceCommandDTO writes the chosen constant's name()
 * into the JSON field type, so renaming a constant changes the value that goes out.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

/**
 * The commands the backend carries out.
 */
public enum BackendCommandType {
    DEVICE_SERVICE_ASK,
    ROUTING_TABLE_ASK,
    DEVICE_VALUE_GET,
    DEVICE_CONFIG_GET,
    LINK_CONFIG_GET,
    DEVICE_VALUE_SET,
    DEVICE_VALUE_SET_DEVIANT_ADDRESS,
    DEVICE_CONFIG_SET,
    LINK_CONFIG_SET,
    DEVICE_VALUE_ASK,
    DEVICE_OEM_CONTAINER_SEND,
    LINK_CREATE,
    LINK_REMOVE,
    DEVICE_EXCLUDE,
    DEVICE_DO_UPDATE
}
