package com.taltetix.rhaconnect.models.equalizer.parameters;

/**
 * A user EQ parameter: its type (null for the master gain, which belongs to no band), whether the
 * device lets it be configured, the label of a value and the factor between the shown value and
 * the raw value the device uses.
 */
public abstract class Parameter {

    private final ParameterType mType;

    boolean isConfigurable = false;

    Parameter(ParameterType type) {
        mType = type;
    }

    abstract String getLabel(double value);

    public abstract int getFactor();
}
