package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * The state parameters of a channel.
 */
public class StateDescription {

    private final List<StateParameter> parameters;

    public StateDescription(List<StateParameter> parameters) {
        this.parameters = parameters;
    }

    public List<StateParameter> getParameters() {
        return parameters;
    }

    /**
     * @param name the parameter name
     * @return the parameter of that name, or null
     */
    public StateParameter getParameter(String name) {
        // The first match wins. An empty list or an unknown name gives null, and a stored
        // parameter with a null name throws.
        return parameters.stream().filter(parameter -> parameter.getName().equals(name)).findFirst().orElse(null);
    }
}
