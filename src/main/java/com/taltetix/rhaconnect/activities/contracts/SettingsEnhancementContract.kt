package com.taltetix.rhaconnect.activities.contracts

import android.os.Message

/**
 * Contract between Settings Enhancement View and Settings Enhancement Presenter.
 */
interface SettingsEnhancementContract {
    interface View: ServiceContract.View {
        fun toggleCinemaButton(payload: ByteArray)
        fun toggleGamingButton(payload: ByteArray)
    }

    interface Presenter {
        fun handleMessageFromService(msg: Message)
    }
}
