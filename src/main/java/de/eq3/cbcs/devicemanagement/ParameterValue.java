package de.eq3.cbcs.devicemanagement;

/**
 * A value received from a device, with the time it was received.
 */
public class ParameterValue implements IParameterValue {

    /**
     * Both fields are final, so a stored value and its timestamp never change after creation.
     */
    private final Object value;
    private final long timestamp;

    public ParameterValue(Object value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
