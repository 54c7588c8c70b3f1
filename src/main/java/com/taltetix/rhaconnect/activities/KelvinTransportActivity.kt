/*
 * The Kelvin transport choice is stored in SharedPref as 0 for BLE and 1 for BR/EDR, with 0 as the
 * default.
 */
package com.taltetix.rhaconnect.activities

import com.taltetix.rhaconnect.utils.SharedPref

class KelvinTransportActivity: TransportActivity() {

    override fun getTransport() : Int = SharedPref.instance().getKelvinTransport(0)

    override fun selectBLE(v: Int) {
        // Each select method checks its own radio button by string id and then saves the matching
        // transport value.
        transportRhaRadioGroup.setRadioButtonByStringId(-664799324)
        SharedPref.instance().setKelvinTransport(0)
    }

    override fun selectBREDR(v: Int) {
        transportRhaRadioGroup.setRadioButtonByStringId(1078157676)
        SharedPref.instance().setKelvinTransport(1)
    }

    override fun getMainTitle() = "Kelvin Bluetooth Transport"
}
