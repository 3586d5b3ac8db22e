package de.eq3.cbcs.devicedescription;

/**
 * A parameter of a channel or device type description.
 */
public abstract class AbstractParameter {

    /**
     * The values are plain Objects and nothing here checks them against logicalType. A BOOLEAN
     * parameter is given Boolean default, minimum and maximum values, such as false, false and
     * true.
     */
    private final String name;
    private final LogicalType logicalType;
    private final IOOperations ioOperations;
    private final Object defaultValue;
    private final Object minValue;
    private final Object maxValue;
    /**
     * Callers must cast this value, because the constructor accepts any Object without checking
     * its type.
     */
    private final Object typeConverter;

    /**
     * @param name          the parameter name
     * @param logicalType   the type of its values
     * @param ioOperations  the operations it allows
     * @param defaultValue  its default value
     * @param minValue      its minimum value
     * @param maxValue      its maximum value
     * @param typeConverter null, or the StringEnumToInteger of an enum
     */
    protected AbstractParameter(String name, LogicalType logicalType, IOOperations ioOperations,
                                Object defaultValue, Object minValue, Object maxValue, Object typeConverter) {
        this.name = name;
        this.logicalType = logicalType;
        this.ioOperations = ioOperations;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.typeConverter = typeConverter;
    }

    public String getName() {
        return name;
    }

    public LogicalType getLogicalType() {
        return logicalType;
    }

    public IOOperations getIoOperations() {
        return ioOperations;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    public Object getTypeConverter() {
        return typeConverter;
    }
}
