package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IAccessPoint;

import io.vertx.core.shareddata.Shareable;

/**
 * A device that the server can put into the local map "devicemanagement.hmip.devices" (key: device ID).
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

    /**
     * Because it is Shareable, Vert.x local maps hold the instance without copying it, so every
     * reader sees the same object.
     */
    public ShareableHMIPDevice(String id, String address, DeviceType deviceType, IAccessPoint accessPoint) {
        super(id, address, deviceType, accessPoint);
    }
}
