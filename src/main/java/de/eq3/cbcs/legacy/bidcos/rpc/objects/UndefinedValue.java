package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * A value that may be undefined, with the time it was received.
 */
public class UndefinedValue extends RpcStruct {

    public void setUndefined(boolean undefined) {
        put("UNDEFINED", undefined);
    }

    public void setValue(Object value) {
        put("VALUE", value);
    }

    /**
     * Stored as a boxed Long; the unit is whatever the caller passes.
     */
    public void setTime(long time) {
        put("TIME", time);
    }
}
