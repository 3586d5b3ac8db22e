package de.eq3.cbcs.devicemanagement.util;

import java.util.List;
import java.util.Set;

/**
 * Addressing rules of device types.
 */
public final class DeviceAddressingUtil {

    /**
     * The backbone routers, as (manufacturer code, device type id).
     */
    private static final Set<List<Integer>> BACKBONE_ROUTERS = Set.of(List.of(1, 600));

    private DeviceAddressingUtil() {
    }

    /**
     * @param deviceTypeId     the device type id
     * @param manufacturerCode the manufacturer code
     * @return true if the device type is a backbone router
     */
    public static boolean isBackboneRouter(int deviceTypeId, int manufacturerCode) {
        // The key lists the manufacturer first, the reverse of the parameter order. List equality
        // compares elements, so (1, 600) matches manufacturer 1 with type 600.
        return BACKBONE_ROUTERS.contains(List.of(manufacturerCode, deviceTypeId));
    }
}
