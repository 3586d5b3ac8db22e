package de.eq3.cbcs.devicemanagement;

import io.vertx.core.shareddata.Shareable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An access point; shareable, so the server can put it into a local map.
 */
public class AccessPoint implements IAccessPoint, Shareable {

    /**
     * Vert.x local maps accept only immutable or Shareable values and hand out this same object,
     * so every reader sees one device map.
     */
    private final String id;
    private final boolean masterAccessPoint;
    /**
     * The map is keyed by device ID and rejects null keys and values.
     */
    private final ConcurrentHashMap<String, HMIPDevice> deviceMap = new ConcurrentHashMap<>();

    /**
     * @param id                the access point's device ID (SGTIN)
     * @param masterAccessPoint true for the master access point
     */
    public AccessPoint(String id, boolean masterAccessPoint) {
        this.id = id;
        this.masterAccessPoint = masterAccessPoint;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public ConcurrentHashMap<String, HMIPDevice> getDeviceMap() {
        return deviceMap;
    }

    @Override
    public boolean isMasterAccessPoint() {
        return masterAccessPoint;
    }
}
