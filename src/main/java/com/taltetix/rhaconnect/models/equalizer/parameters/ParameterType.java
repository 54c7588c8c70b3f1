package com.taltetix.rhaconnect.models.equalizer.parameters;

/**
 * The kinds of user EQ band parameter, in the order of their parameter ids (0 filter, 1 frequency,
 * 2 gain, 3 quality) as CustomEQHandler sends them.
 */
public enum ParameterType {
    FILTER,
    FREQUENCY,
    GAIN,
    QUALITY
}
