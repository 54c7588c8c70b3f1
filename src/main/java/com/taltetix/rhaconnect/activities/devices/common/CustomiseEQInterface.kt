/*
 * Describes a device's custom EQ: whether it is supported, and for each of five bands a minimum
 * and maximum gain, a frequency and a Q, all read-only values an implementation supplies.
 */
package com.taltetix.rhaconnect.activities.devices.common

interface CustomiseEQInterface {

    val isCustomEQSupported: Boolean

    val band1MaxGain: Float

    val band1MinGain: Float

    val band1Frequency: Int

    val band1Q: Float

    val band2MaxGain: Float

    val band2MinGain: Float

    val band2Frequency: Int

    val band2Q: Float

    val band3MaxGain: Float

    val band3MinGain: Float

    val band3Frequency: Int

    val band3Q: Float

    val band4MaxGain: Float

    val band4MinGain: Float

    val band4Frequency: Int

    val band4Q: Float

    val band5MaxGain: Float

    val band5MinGain: Float

    val band5Frequency: Int

    val band5Q: Float

}
