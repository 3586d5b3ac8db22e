/*
 * Marks a parameter as the configuration kind that ConfigurationDescription holds; it adds no
 * fields or behaviour and passes every argument up unchanged.
 */
package de.eq3.cbcs.devicedescription;

/**
 * A configuration (MASTER, LINK or SERVICE) parameter.
 */
public class ConfigurationParameter extends AbstractParameter {

    public ConfigurationParameter(String name, LogicalType logicalType, IOOperations ioOperations,
            Object defaultValue, Object minValue, Object maxValue, Object typeConverter) {
        super(name, logicalType, ioOperations, defaultValue, minValue, maxValue, typeConverter);
    }
}
