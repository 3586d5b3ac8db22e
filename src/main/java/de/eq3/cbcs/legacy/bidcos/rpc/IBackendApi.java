package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

/**
 * The client of the logic layer, handed in by the caller: it keeps its own list of the legacy
 * device descriptions.
 */
public interface IBackendApi {

    /**
     * @param interfaceId the interface id
     * @return the descriptions the logic layer knows
     */
    DeviceDescription[] listDevices(String interfaceId);

    /**
     * @param interfaceId the interface id
     * @param addresses   the device and channel addresses to delete
     */
    void deleteDevices(String interfaceId, String[] addresses);

    /**
     * @param interfaceId  the interface id
     * @param descriptions the descriptions to add or replace
     */
    void newDevices(String interfaceId, DeviceDescription[] descriptions);
}
