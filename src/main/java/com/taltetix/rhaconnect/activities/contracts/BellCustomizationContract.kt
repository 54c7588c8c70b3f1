/*
 * Declares the roles for one customization screen: the presenter queues RhaPacket objects, returns
 * its queue and handles two-tap and swipe gestures per side with a Context, while the view
 * refreshes bud connectivity and starts an activity from an Intent.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.content.Context
import android.content.Intent
import com.taltetix.rhaconnect.utils.RhaPacket
import java.util.ArrayList

/**
 * Contract between Bell Customization Activity and Bell Customization Presenter.
 */
interface BellCustomizationContract {
    interface View : ServiceContract.View {
        fun updateBudConnectivityStatus ()
        fun startCustomizationOptionsActivity(intent: Intent)
    }

    interface Presenter {
        fun addPacketToGaiaQueue (packet: RhaPacket)
        fun getGaiaQueue () : ArrayList<RhaPacket>
        fun onRight2Tap(context: Context)
        fun onLeft2Tap(context: Context)
        fun onRightSwipe(context: Context)
        fun onLeftSwipe(context: Context)
    }
}
