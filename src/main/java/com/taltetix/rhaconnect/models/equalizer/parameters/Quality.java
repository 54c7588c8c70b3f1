/*
 * Labels a quality value with up to two decimals and no unit, or "-" when not configurable;
 * getFactor returns 4096.
 */
package com.taltetix.rhaconnect.models.equalizer.parameters;

import java.text.DecimalFormat;

public class Quality extends Parameter {
    private final DecimalFormat mDecimalFormat = new DecimalFormat();

    public Quality() {
        super(ParameterType.QUALITY);
    }

    @Override
    String getLabel(double value) {
        if (isConfigurable) {
            // With two fraction digits allowed, 0.707 formats as "0.71".
            mDecimalFormat.setMaximumFractionDigits(2);
            return mDecimalFormat.format(value);
        } else
            return "-";
    }

    @Override
    public int getFactor() {
        return 4096;
    }
}
