package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The name and description of a link.
 */
public class LinkShortInfo extends RpcStruct {

    /**
     * A null name is stored as a null value, since HashMap allows it.
     */
    public void setName(String name) {
        put("NAME", name);
    }

    public void setDescription(String description) {
        put("DESCRIPTION", description);
    }
}
