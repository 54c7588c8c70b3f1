package com.taltetix.rhaconnect.error

import android.annotation.SuppressLint
import androidx.annotation.IntDef

class RhaErrorResponse {

    @IntDef(RhaStatus.RHA_SUCCESS, RhaStatus.RHA_NOT_SUPPORTED, RhaStatus.RHA_INSUFFICIENT_RESOURCE, RhaStatus.RHA_INVALID_PARAMETER, RhaStatus.RHA_INCORRECT_STATE)
    @Retention(AnnotationRetention.SOURCE)
    @SuppressLint("ShiftFlags")
    annotation class RhaStatus {

        companion object {
            const val RHA_SUCCESS = 0x00 // Success
            const val RHA_NOT_SUPPORTED = 0x01 // Command is not supported
            const val RHA_INSUFFICIENT_RESOURCE = 0x03 // Peer devices can not allocate enough resources for command
            const val RHA_INVALID_PARAMETER = 0x05 // One of command parameter is incorrect
            const val RHA_INCORRECT_STATE = 0x06 // State machine is in incorrect state
        }
    }
}
