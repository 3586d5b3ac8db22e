/*
 * Wraps an RPC struct so that each getter or setter reads or writes one fixed upper-case key, such
 * as TYPE or ADDRESS. VirtualRemoteControl fills one description for its device and one for each
 * channel. It reads ADDRESS back from the backend's descriptions to pick out and drop the entries
 * of a former address.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.List;

/**
 * The legacy description of a device or a channel. String arrays are kept as lists, so equal
 * contents make equal descriptions.
 */
public class DeviceDescription extends RpcStruct {

    /**
     * An absent TYPE gives null, and a non-string value under TYPE throws ClassCastException at
     * this cast.
     */
    public String getType() {
        return (String) get("TYPE");
    }

    public void setType(String type) {
        put("TYPE", type);
    }

    public void setSubtype(String subtype) {
        put("SUBTYPE", subtype);
    }

    public String getAddress() {
        return (String) get("ADDRESS");
    }

    public void setAddress(String address) {
        put("ADDRESS", address);
    }

    public void setRadioAddress(int radioAddress) {
        put("RF_ADDRESS", radioAddress);
    }

    public void setParent(String parent) {
        put("PARENT", parent);
    }

    public void setParentType(String parentType) {
        put("PARENT_TYPE", parentType);
    }

    public void setIndex(int index) {
        put("INDEX", index);
    }

    public void setAesActive(int aesActive) {
        put("AES_ACTIVE", aesActive);
    }

    /**
     * List.of makes an unmodifiable copy and throws NullPointerException for a null array or a
     * null element, so callers must pass arrays without nulls.
     */
    public void setParamSets(String[] paramSets) {
        put("PARAMSETS", List.of(paramSets));
    }

    public void setFirmwareVersion(String firmwareVersion) {
        put("FIRMWARE", firmwareVersion);
    }

    public void setAvailableFirmwareVersion(String availableFirmwareVersion) {
        put("AVAILABLE_FIRMWARE", availableFirmwareVersion);
    }

    public void setVersion(int version) {
        put("VERSION", version);
    }

    public void setFirmwareUpdateState(String firmwareUpdateState) {
        put("FIRMWARE_UPDATE_STATE", firmwareUpdateState);
    }

    public void setFlags(int flags) {
        put("FLAGS", flags);
    }

    public void setRxMode(int rxMode) {
        put("RX_MODE", rxMode);
    }

    /**
     * The same List.of rule holds here; for example, two key channels give the children address:0,
     * address:1 and address:2, because VirtualRemoteControl includes maintenance channel 0.
     */
    public void setChildren(String[] children) {
        put("CHILDREN", List.of(children));
    }

    public void setTeamChannels(String[] teamChannels) {
        put("TEAM_CHANNELS", List.of(teamChannels));
    }

    public void setDirection(int direction) {
        put("DIRECTION", direction);
    }

    public void setLinkSourceRoles(String linkSourceRoles) {
        put("LINK_SOURCE_ROLES", linkSourceRoles);
    }

    public void setLinkTargetRoles(String linkTargetRoles) {
        put("LINK_TARGET_ROLES", linkTargetRoles);
    }
}
