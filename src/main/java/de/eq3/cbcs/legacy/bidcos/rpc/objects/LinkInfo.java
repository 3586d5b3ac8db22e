package de.eq3.cbcs.legacy.bidcos.rpc.objects;

/**
 * A link: its sender and receiver, name, description and flags.
 */
public class LinkInfo extends LinkShortInfo {

    /**
     * SENDER, RECEIVER and FLAGS go into the same map as the inherited NAME and DESCRIPTION.
     */
    public void setSender(String sender) {
        put("SENDER", sender);
    }

    public void setReceiver(String receiver) {
        put("RECEIVER", receiver);
    }

    public void setFlags(int flags) {
        put("FLAGS", flags);
    }
}
