package com.taltetix.rhaconnect.activities.contracts

import android.os.Message

/**
 * Contract between Find My Headphones Onboarding View and Find My Headphones Onboarding Presenter.
 */
interface FindMyHeadphonesOnboardingContract {
    interface View: ServiceContract.View {
        fun handleConnectionStatusUI(isConnected: Boolean)
    }

    interface Presenter {
        fun handleMessageFromService(msg: Message)
    }
}
