package de.eq3.cbcs.devicemanagement;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An access point and the devices it serves.
 */
public interface IAccessPoint {

    /**
     * @return the access point's device ID (SGTIN)
     */
    String getID();

    /**
     * @return the devices it serves, by device ID
     */
    ConcurrentHashMap<String, HMIPDevice> getDeviceMap();

    /**
     * @return true for the master access point
     */
    boolean isMasterAccessPoint();
}
