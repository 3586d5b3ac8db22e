package de.eq3.cbcs.devicedescription;

/**
 * The part a channel takes in a link.
 */
public enum LinkRole {
    /**
     * The example gives its maintenance channel NONE, because that channel takes no part in links.
     */
    NONE,
    SENDER,
    RECEIVER
}
