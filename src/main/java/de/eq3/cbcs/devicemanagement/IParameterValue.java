package de.eq3.cbcs.devicemanagement;

/**
 * A value received from a device, with the time it was received.
 */
public interface IParameterValue {

    Object getValue();

    /**
     * The timestamp is stored together with the value, so both describe one reception.
     */
    long getTimestamp();
}
