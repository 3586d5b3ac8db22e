package de.eq3.cbcs.legacy.communication.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * A struct of the legacy RPC API: named values.
 */
public class RpcStruct extends HashMap<String, Object> {

    /**
     * A plain HashMap: not thread-safe, and null keys and values are allowed.
     */
    public RpcStruct() {
        super();
    }

    /**
     * @param values the values the struct starts with
     */
    public RpcStruct(Map<String, Object> values) {
        super(values);
    }
}
