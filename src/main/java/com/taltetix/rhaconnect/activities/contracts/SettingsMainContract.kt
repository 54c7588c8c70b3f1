/*
 * The presenter receives clicked android View objects. The view starts either a settings activity,
 * given by its AppCompatActivity subclass, or a given Intent.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Contract between Main Settings View and Main Settings Presenter.
 */
interface SettingsMainContract {
    interface View: ServiceContract.View {
        fun startSettingsActivity(activity: Class<out AppCompatActivity>)
        fun startSettingsIntent(intent: Intent)
    }

    interface Presenter {
        fun onActivityClick(activityView: android.view.View)
        fun onIntentClick(activityView: android.view.View)
    }
}
