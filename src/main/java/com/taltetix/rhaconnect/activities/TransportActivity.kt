/*
 * Builds a transport selection screen whose concrete subclasses supply the title, the current
 * transport and the two selection handlers. onCreate inflates the layout and adds one radio button
 * for BLE with value 0 and one for BREDR with value 1. It then marks whichever button matches
 * getTransport() and wires the back icon to exit().
 */
package com.taltetix.rhaconnect.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHARadioGroup

abstract class TransportActivity : TransitionBaseActivity() {
    abstract fun getMainTitle(): String
    abstract fun selectBLE(v:Int)
    abstract fun selectBREDR(v:Int)

    protected lateinit var transportRhaRadioGroup: RHARadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transport_activity)
        transportRhaRadioGroup = findViewById(R.id.transport_option_group)
        // Both buttons are added only when a layout inflater is available, so the selection below
        // finds nothing to mark otherwise.
        this.layoutInflater?.let { layoutInflater ->
            transportRhaRadioGroup.addRHARadioButtonByString(
                layoutInflater,
                R.layout.settings_component_radio_button,
                BLE_TRANSPORT,
                0,
                this::selectBLE
            )
            transportRhaRadioGroup.addRHARadioButtonByString(
                layoutInflater,
                R.layout.settings_component_radio_button,
                BREDR_TRANSPORT,
                1,
                this::selectBREDR
            )
        }

        // Buttons are looked up by the hash of their label string. The 0/1 mapping here must match
        // the values given when the buttons were added, and any other transport value leaves no
        // button selected.
        when (getTransport()) {
            0 -> transportRhaRadioGroup.setRadioButtonByStringId(BLE_TRANSPORT.hashCode())
            1 -> transportRhaRadioGroup.setRadioButtonByStringId(BREDR_TRANSPORT.hashCode())
        }

        findViewById<TextView>(R.id.transport_main_title).text = getMainTitle()
        // Listen for the "on back" click.
        findViewById<ImageView>(R.id.transport_main_back).setOnClickListener { exit() }
    }

    abstract fun getTransport(): Int

    companion object {
        const val BLE_TRANSPORT: String = "Transport BLE"
        const val BREDR_TRANSPORT: String = "Transport BREDR"
    }
}
