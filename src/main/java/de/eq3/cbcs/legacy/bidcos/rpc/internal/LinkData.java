/*
 * Immutable pair of a link's name and description; LinkUtil hands it out per sender and receiver
 * channel, with empty texts where none is stored.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

/**
 * The name and description of a link.
 */
public class LinkData {

    private final String name;
    private final String description;

    public LinkData(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
