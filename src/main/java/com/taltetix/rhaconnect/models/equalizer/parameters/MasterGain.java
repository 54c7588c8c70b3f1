/*
 * Labels a master gain value like Gain does, in decibels with one decimal, but passes a null
 * ParameterType to the parent; getFactor returns 60.
 */
package com.taltetix.rhaconnect.models.equalizer.parameters;

import java.text.DecimalFormat;

public class MasterGain extends Parameter {

    private final DecimalFormat mDecimalFormat = new DecimalFormat();

    public MasterGain() {
        super(null);
    }

    @Override
    String getLabel(double value) {
        if (isConfigurable) {
            // With one fraction digit allowed, 2.46 formats as "2.5 dB".
            mDecimalFormat.setMaximumFractionDigits(1);
            return mDecimalFormat.format(value) + " dB";
        } else
            return "- dB";
    }

    @Override
    public int getFactor() {
        return 60;
     }
}
