/*
 * Shows a five-band custom equaliser screen and relays each band's edits to a device-side handler,
 * then applies the handler's replies back to the matching band. On attach it takes a
 * CustomEQHandler from the host activity and registers itself as that handler's listener; if the
 * activity lacks the callback interface or supplies no handler, it reports a hard error and
 * removes itself. Band widgets call the send/get methods, which map to handler parameter calls
 * using the vendor ID, a fixed 1, the band number and a parameter code (1 frequency, 2 gain, 3 Q).
 * Replies arrive through the handle methods, which turn the 1-based band number into a list index.
 */
package com.taltetix.rhaconnect.activities.devices.kelvin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CustomEQBand
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.protocols.ProtocolInterface
import com.taltetix.rhaconnect.rhap.handlers.CustomEQHandler
import com.taltetix.rhaconnect.utils.Tracking
import timber.log.Timber

class KelvinCustomEQFragment : Fragment(), CustomEQBand.EQBandInterface, CustomEQHandler.CustomEQHandlerInterface {

    /**
     * Set in onAttach and cleared in onDetach; when it is null at view creation, no bands are
     * built.
     */
    private var activityCallback: getCustonEQHandlerInterface? = null
    /**
     * Assigned only in onAttach, so every send/get method relies on attach having found a handler,
     * because reading an unset lateinit property throws.
     */
    private lateinit var customEQHandler: CustomEQHandler
    /**
     * Read once when the fragment object is constructed, so the band limits and vendor ID come
     * from whatever protocol is current at that moment.
     */
    private val protocolInterface: ProtocolInterface = DeviceData.protocolInterface
    /**
     * Index i holds band i+1, which the handle methods rely on when they subtract 1 from the band
     * number.
     */
    private val EQBandList = ArrayList<CustomEQBand>()

    interface getCustonEQHandlerInterface {
        fun setCustomEQFragment(fragment: KelvinCustomEQFragment)
        fun getCustomEQHandler(): CustomEQHandler?
    }

    @Suppress("DEPRECATION")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host activity that does not implement the interface makes this cast throw
            // ClassCastException, which is handled by the catch block below.
            activityCallback = activity as getCustonEQHandlerInterface
            activityCallback?.getCustomEQHandler()?.let {
                customEQHandler = it
                customEQHandler.setListener(this)
            } ?: run {
                Timber.e("KelvinCustomEQFragment Failed to get customEQHandler from activity!")
                RhaError.handleError("UX.Failed to get customEQHandler from activity!", RhaError.ErrorType.HARD, 0)
                // commitAllowingStateLoss lets the removal go ahead even if the activity has
                // already saved its state.
                activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            }
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage ?: "", exception = e)
            RhaError.handleError("UX.Failed to display location access screen", RhaError.ErrorType.HARD, 0)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_custom_eq, container, false)

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first means a recreated view does not keep bands bound to old views, and it
        // keeps the indices aligned with band numbers 1 to 5.
        EQBandList.clear()
        activityCallback?.let {
            // Passes this fragment to the activity before the bands are built.
            it.setCustomEQFragment(this@KelvinCustomEQFragment)

            // Each band gets its frequency text, frequency and Q seek bars, gain and Q texts, its
            // 1-based number, and its starting frequency, Q and gain range from the protocol, with
            // this fragment as its callback.
            EQBandList.add(
                CustomEQBand(
                    view.findViewById(R.id.text_custom_freq1),
                    view.findViewById(R.id.seek_bar_freq1),
                    view.findViewById(R.id.seek_bar_q1),
                    view.findViewById(R.id.text_gain1),
                    view.findViewById(R.id.text_q1),
                    1,
                    protocolInterface.band1Frequency,
                    protocolInterface.band1Q,
                    protocolInterface.band1MinGain,
                    protocolInterface.band1MaxGain,
                    this@KelvinCustomEQFragment
                )
            )

            EQBandList.add(
                CustomEQBand(
                    view.findViewById(R.id.text_custom_freq2),
                    view.findViewById(R.id.seek_bar_freq2),
                    view.findViewById(R.id.seek_bar_q2),
                    view.findViewById(R.id.text_gain2),
                    view.findViewById(R.id.text_q2),
                    2,
                    protocolInterface.band2Frequency,
                    protocolInterface.band2Q,
                    protocolInterface.band2MinGain,
                    protocolInterface.band2MaxGain,
                    this@KelvinCustomEQFragment
                )
            )

            EQBandList.add(
                CustomEQBand(
                    view.findViewById(R.id.text_custom_freq3),
                    view.findViewById(R.id.seek_bar_freq3),
                    view.findViewById(R.id.seek_bar_q3),
                    view.findViewById(R.id.text_gain3),
                    view.findViewById(R.id.text_q3),
                    3,
                    protocolInterface.band3Frequency,
                    protocolInterface.band3Q,
                    protocolInterface.band3MinGain,
                    protocolInterface.band3MaxGain,
                    this@KelvinCustomEQFragment
                )
            )

            EQBandList.add(
                CustomEQBand(
                    view.findViewById(R.id.text_custom_freq4),
                    view.findViewById(R.id.seek_bar_freq4),
                    view.findViewById(R.id.seek_bar_q4),
                    view.findViewById(R.id.text_gain4),
                    view.findViewById(R.id.text_q4),
                    4,
                    protocolInterface.band4Frequency,
                    protocolInterface.band4Q,
                    protocolInterface.band4MinGain,
                    protocolInterface.band4MaxGain,
                    this@KelvinCustomEQFragment
                )
            )

            EQBandList.add(
                CustomEQBand(
                    view.findViewById(R.id.text_custom_freq5),
                    view.findViewById(R.id.seek_bar_freq5),
                    view.findViewById(R.id.seek_bar_q5),
                    view.findViewById(R.id.text_gain5),
                    view.findViewById(R.id.text_q5),
                    5,
                    protocolInterface.band5Frequency,
                    protocolInterface.band5Q,
                    protocolInterface.band5MinGain,
                    protocolInterface.band5MaxGain,
                    this@KelvinCustomEQFragment
                )
            )
        } ?: run {
            // The band list stays empty here, so later band lookups have nothing to index.
            Timber.e("KelvinCustomEQFragment activityCallback is null")
        }
    }

    override fun onDetach() {
        super.onDetach()
        activityCallback = null
    }

    /**
     * Passes the playback state to every band and shows a long toast only when playback has
     * stopped.
     */
    fun playing(isPlaying: Boolean) {
        for (band in EQBandList) {
            band.playing(isPlaying)
        }

        if (!isPlaying) {
            Toast.makeText(
                activity,
                "Music has paused, These controls only work when music is playing",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        /**
         * Builds a fragment with no arguments, so all of its setup happens in onAttach and
         * onViewCreated.
         */
        @Suppress("DEPRECATION")
        internal fun newInstance(): KelvinCustomEQFragment = KelvinCustomEQFragment()
    }


    //**callable functions**//

    override fun sendFrequency(band: Int, frequency: Int) {
        // Parameter code 1 is frequency, and it is always sent with the final flag set to true.
        customEQHandler.setParameter(protocolInterface.eqVendorID, 1, band, 1, frequency, true)
    }

    override fun getQ(band: Int) {
        // Requests parameter code 3 (Q); the reply comes back through handleQ.
        customEQHandler.getParameter(protocolInterface.eqVendorID, 1, band, 3)
    }

    override fun sendQ(band: Int, q: Int) {
        customEQHandler.setParameter(protocolInterface.eqVendorID, 1, band, 3, q, true)
    }

    override fun getGain(band: Int) {
        // Requests parameter code 2 (gain); the reply comes back through handleGain.
        customEQHandler.getParameter(protocolInterface.eqVendorID, 1, band, 2)
    }

    override fun sendGain(band: Int, gain: Int, isOverWritable: Boolean) {
        // Unlike frequency and Q, the gain write forwards the caller's isOverWritable flag instead
        // of a fixed true.
        customEQHandler.setParameter(protocolInterface.eqVendorID, 1, band, 2, gain, isOverWritable)
    }


    //**callback functions from handler**//

    override fun handleGainConfirmation(type: Int, band: Int, gain: Int) {
        // type 0: value accepted, type 3: error, restore the previous gain
        when (type) {
            // Example: a confirmation for band 3 with type 0 updates EQBandList[2]; any type other
            // than 0 or 3 is ignored.
            0 -> EQBandList[band - 1].receiveGain(gain)
            3 -> EQBandList[band - 1].setGainToLastValue()
        }
    }

    override fun handleGain(type: Int, band: Int, gain: Int) {
        // Only type 0 replies set the band's gain; other types change nothing.
        if (type == 0) EQBandList[band - 1].setGain(gain)
    }

    override fun handleQ(type: Int, band: Int, q: Int) {
        // Same rule as gain: only a type 0 reply sets the Q, at index band - 1.
        if (type == 0) EQBandList[band - 1].setQ(q)
    }

    /**
     * Q confirmations are received but cause no change to any band.
     */
    override fun handleQConformation(type: Int, band: Int, q: Int) {

    }

}
