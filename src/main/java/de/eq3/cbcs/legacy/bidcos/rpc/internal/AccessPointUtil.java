package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * Finds the access points the server keeps in the local map "devicemanagement.hmip.accesspoints"
 * (key: access point ID).
 */
public class AccessPointUtil {

    public static final String SHARED_MAP_ACCESS_POINTS = "devicemanagement.hmip.accesspoints";

    /**
     * @param vertx the vertx instance
     * @return the first master access point
     * @throws AccessPointNotFoundException if there is none
     */
    public static IAccessPoint getFirstMasterAccessPoint(Vertx vertx) throws AccessPointNotFoundException {
        LocalMap<String, IAccessPoint> accessPoints = vertx.sharedData().getLocalMap(SHARED_MAP_ACCESS_POINTS);
        // The map defines no order, so when there are several master access points the one
        // returned is not fixed.
        for (IAccessPoint accessPoint : accessPoints.values()) {
            if (accessPoint.isMasterAccessPoint()) {
                return accessPoint;
            }
        }
        // Also reached when the map is empty, as it is before any access point has been added.
        throw new AccessPointNotFoundException();
    }
}
