package de.eq3.cbcs.devicedescription;

/**
 * The operations a parameter allows, as the bits of the legacy OPERATIONS value.
 */
public class IOOperations {

    /**
     * These are single bits combined with |. READ | WRITE | EVENT is 7, and READ | EVENT is 5.
     */
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int EVENT = 4;

    private final int value;

    /**
     * @param value the bits READ, WRITE and EVENT
     */
    public IOOperations(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
