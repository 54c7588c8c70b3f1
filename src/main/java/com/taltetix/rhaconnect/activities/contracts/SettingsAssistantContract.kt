/*
 * Pairs a service-bound view with a presenter that handles service Messages.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.os.Message

interface SettingsAssistantContract {
    interface View: ServiceContract.View {
    }

    interface Presenter {
        fun handleMessageFromService(msg: Message)
    }
}
