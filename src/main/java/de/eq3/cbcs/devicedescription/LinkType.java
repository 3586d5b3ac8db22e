package de.eq3.cbcs.devicedescription;

/**
 * The kinds of link a channel offers.
 */
public enum LinkType {
    /**
     * The example's maintenance channel offers no link types and passes an empty list.
     */
    SWITCH,
    ALARM
}
