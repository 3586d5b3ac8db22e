package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * The configuration parameters of a channel, a link or a device's service.
 */
public class ConfigurationDescription {

    private final List<ConfigurationParameter> parameters;

    public ConfigurationDescription(List<ConfigurationParameter> parameters) {
        this.parameters = parameters;
    }

    public List<ConfigurationParameter> getParameters() {
        return parameters;
    }

    /**
     * @param name the parameter name
     * @return the parameter of that name, or null
     */
    public ConfigurationParameter getParameter(String name) {
        // This is a linear search that returns the first match, so a later parameter with the same
        // name is never found. An empty list or an unknown name gives null.
        return parameters.stream().filter(parameter -> parameter.getName().equals(name)).findFirst().orElse(null);
    }
}
