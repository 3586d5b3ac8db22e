/*
 * Holds one parameter's description as an RPC struct whose setters each put one fixed key, such as
 * ID, TYPE, OPERATIONS, MIN or MAX. It starts from a copy of the given values, and
 * ParamsetDescription stores such descriptions under their parameter id.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.List;

/**
 * The legacy description of one parameter of a paramset.
 */
public class ParameterDescription extends RpcStruct {

    /**
     * @param values the values the description starts with
     */
    public ParameterDescription(RpcStruct values) {
        // HashMap's copy constructor makes a shallow copy, so later puts leave the given struct
        // unchanged; a null argument throws NullPointerException.
        super(values);
    }

    public String getIdentifier() {
        return (String) get("ID");
    }

    public void setIdentifier(String identifier) {
        put("ID", identifier);
    }

    public void setDataType(String dataType) {
        put("TYPE", dataType);
    }

    public void setOperations(int operations) {
        put("OPERATIONS", operations);
    }

    public void setFlags(int flags) {
        put("FLAGS", flags);
    }

    public void setDefaultValue(Object defaultValue) {
        put("DEFAULT", defaultValue);
    }

    public void setMinimumValue(Object minimumValue) {
        put("MIN", minimumValue);
    }

    public void setMaximumValue(Object maximumValue) {
        put("MAX", maximumValue);
    }

    /**
     * Stored as an unmodifiable list; a null array or a null element throws NullPointerException.
     */
    public void setValueList(String[] valueList) {
        put("VALUE_LIST", List.of(valueList));
    }

    public void setTabOrder(int tabOrder) {
        put("TAB_ORDER", tabOrder);
    }

    public void setUnit(String unit) {
        put("UNIT", unit);
    }

    public void setControl(String control) {
        put("CONTROL", control);
    }
}
