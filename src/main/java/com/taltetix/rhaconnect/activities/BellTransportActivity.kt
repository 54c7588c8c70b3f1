/*
 * Shows and stores the Bell transport choice on top of the shared transport screen. BLE is saved
 * as 0 and BR/EDR as 1, and reading the setting passes 1.
 */
package com.taltetix.rhaconnect.activities

import com.taltetix.rhaconnect.utils.SharedPref

class BellTransportActivity : TransportActivity(){
    override fun getTransport() = SharedPref.instance().getBellTransport(1)

    /**
     * The transport argument is ignored here; each method always selects its own radio button and
     * stores its fixed value.
     */
    override fun selectBLE(transport: Int) {
        transportRhaRadioGroup.setRadioButtonByStringId(BLE_TRANSPORT.hashCode())
        SharedPref.instance().setBellTransport(0)
    }

    override fun selectBREDR(transport: Int) {
        transportRhaRadioGroup.setRadioButtonByStringId(BREDR_TRANSPORT.hashCode())
        SharedPref.instance().setBellTransport(1)
    }

    override fun getMainTitle() = "Bell Bluetooth Transport"

}
