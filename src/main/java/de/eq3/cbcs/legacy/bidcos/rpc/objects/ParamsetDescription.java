package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The legacy description of a paramset: a parameter description per parameter id.
 */
public class ParamsetDescription extends RpcStruct {

    /**
     * @param values the values the description starts with
     */
    public ParamsetDescription(RpcStruct values) {
        super(values);
    }

    /**
     * The id is the struct key itself, so setting the same id again replaces the earlier
     * description.
     */
    public void setParameterDesciption(String id, ParameterDescription parameterDescription) {
        put(id, parameterDescription);
    }
}
