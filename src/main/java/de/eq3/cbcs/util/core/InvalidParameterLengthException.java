package de.eq3.cbcs.util.core;

/**
 * Thrown when a length does not fit the data it describes.
 */
public class InvalidParameterLengthException extends Exception {

    /**
     * A checked exception, so every caller must catch or declare it. It carries only a message and
     * no cause.
     */
    public InvalidParameterLengthException(String message) {
        super(message);
    }
}
