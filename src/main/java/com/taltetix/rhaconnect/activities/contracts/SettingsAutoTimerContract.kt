package com.taltetix.rhaconnect.activities.contracts

import android.os.Message

/**
 * Contract between Settings Auto Timer View and Settings Auto Timer Presenter.
 */
interface SettingsAutoTimerContract {
    interface View: ServiceContract.View {
        fun toggleAutoTimerButton(payload: ByteArray)
    }

    interface Presenter {
        fun handleMessageFromService(msg: Message)
    }
}
