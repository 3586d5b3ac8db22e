package de.eq3.cbcs.legacy.communication.rpc;

/**
 * A fault of the legacy RPC API, with its fault code.
 */
public class RpcRemoteException extends RuntimeException {

    /**
     * Unchecked, so it passes through methods that do not declare it.
     */
    private final int faultCode;

    /**
     * @param faultCode the legacy fault code
     * @param message   the fault string
     */
    public RpcRemoteException(int faultCode, String message) {
        super(message);
        this.faultCode = faultCode;
    }

    public int getFaultCode() {
        return faultCode;
    }
}
