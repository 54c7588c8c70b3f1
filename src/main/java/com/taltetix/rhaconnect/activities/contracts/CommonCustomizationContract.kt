package com.taltetix.rhaconnect.activities.contracts

import com.taltetix.rhaconnect.utils.RhaPacket

/**
 * Contract between Common Customization Interfaces and Individual Customization Presenters.
 */
interface CommonCustomizationContract {

    interface View : ServiceContract.View {
        fun updateBudConnectivityStatus ()
    }

    interface Presenter {
        fun addPacketToGaiaQueue (packet: RhaPacket)
    }
}
