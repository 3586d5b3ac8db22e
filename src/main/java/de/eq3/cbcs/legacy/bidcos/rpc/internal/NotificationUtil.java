package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;

/**
 * The faults of the legacy RPC API.
 */
public class NotificationUtil {

    /**
     * These codes are passed into RpcRemoteException as they are, so changing one changes the
     * fault code callers receive.
     */
    public static final int FAULT_UNKNOWN_PARAMSET = -3;
    public static final int FAULT_DEVICE_ADDRESS_EXPECTED = -4;
    public static final int FAULT_UNKNOWN_PARAMETER_OR_VALUE = -5;

    /**
     * @param paramset the paramset that is not known
     * @return fault -3
     */
    public static RpcRemoteException getUnknownParamsetRpcRemoteException(String paramset) {
        return new RpcRemoteException(FAULT_UNKNOWN_PARAMSET, "Unknown paramset " + paramset);
    }

    /**
     * @param key              the parameter
     * @param unknownParameter true if the parameter is not known, false if it has no value
     * @return fault -5
     */
    public static RpcRemoteException getUnknownParameterValueRpcRemoteException(String key, boolean unknownParameter) {
        // Both cases share one fault code, and only the message text tells them apart.
        return new RpcRemoteException(FAULT_UNKNOWN_PARAMETER_OR_VALUE,
                (unknownParameter ? "Unknown parameter " : "No value for parameter ") + key);
    }

    /**
     * @return fault -4
     */
    public static RpcRemoteException getDeviceExpectedException() {
        return new RpcRemoteException(FAULT_DEVICE_ADDRESS_EXPECTED, "Device address expected");
    }
}
