package de.eq3.cbcs.devicedescription;

/**
 * The logical type of a parameter value.
 */
public enum LogicalType {
    /**
     * This tells how to read a parameter's Object values, but no code here checks the values
     * against it.
     */
    ACTION,
    BOOLEAN,
    ENUM,
    FLOAT,
    INTEGER,
    LONG,
    STRING
}
