/*
 * Separates credits handling: the presenter exposes only initCredits, while the view receives a
 * CreditsAdapter in initViews and starts activities from an Intent.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.content.Intent
import com.taltetix.rhaconnect.activities.settings.credits.CreditsAdapter

/**
 * Contract between the Credits Presenter and Credits Activity.
 */
interface CreditsContract {
    interface View: ServiceContract.View {
        fun initViews(adapter: CreditsAdapter)
        fun startActivityFromIntent(intent: Intent)
    }

    interface Presenter {
        fun initCredits()
    }
}
