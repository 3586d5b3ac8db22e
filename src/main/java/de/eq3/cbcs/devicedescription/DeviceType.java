package de.eq3.cbcs.devicedescription;

/**
 * A device type: its id, model label, manufacturer and description.
 */
public class DeviceType {

    /**
     * DeviceAddressingUtil.isBackboneRouter matches the pair of manufacturerCode and id, not id
     * alone.
     */
    private final int id;
    private final String label;
    private final int manufacturerCode;
    /**
     * This is kept as a raw int; nothing here reads its bits.
     */
    private final int updateMode;
    private final DeviceDescription deviceDescription;

    /**
     * @param id                the type id
     * @param label             the model label
     * @param manufacturerCode  the manufacturer code
     * @param updateMode        the firmware update mode bits
     * @param deviceDescription the description of the type
     */
    public DeviceType(int id, String label, int manufacturerCode, int updateMode, DeviceDescription deviceDescription) {
        this.id = id;
        this.label = label;
        this.manufacturerCode = manufacturerCode;
        this.updateMode = updateMode;
        this.deviceDescription = deviceDescription;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public int getUpdateMode() {
        return updateMode;
    }

    public DeviceDescription getDeviceDescription() {
        return deviceDescription;
    }
}
