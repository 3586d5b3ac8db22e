/*
 * Marks a parameter as the state kind that StateDescription holds; it adds nothing and passes
 * every argument up unchanged.
 */
package de.eq3.cbcs.devicedescription;

/**
 * A state (VALUES) parameter.
 */
public class StateParameter extends AbstractParameter {

    public StateParameter(String name, LogicalType logicalType, IOOperations ioOperations,
            Object defaultValue, Object minValue, Object maxValue, Object typeConverter) {
        super(name, logicalType, ioOperations, defaultValue, minValue, maxValue, typeConverter);
    }
}
