package de.eq3.cbcs.devicemanagement;

/**
 * Whether a device is included in the system.
 */
public enum InclusionState {
    /**
     * HMIPDevice starts new devices at INCLUDED, not at INCLUSION_PENDING.
     */
    INCLUSION_PENDING,
    INCLUDED
}
