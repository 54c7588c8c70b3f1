package com.taltetix.rhaconnect.activities.contracts

import android.app.Application
import android.content.Intent
import com.taltetix.rhaconnect.database.entity.Device

/**
 * Contract between Find My Headphones View and Find My Headphones Presenter.
 */
interface FindMyHeadphonesContract {
    interface View: ServiceContract.View, ScanningContract.View {
        fun showProgress()
        fun hideProgress()
        fun addDevice (device: Device)
        fun finish()
    }

    interface Presenter {
        fun getDevice(intent: Intent, application: Application)
    }
}
