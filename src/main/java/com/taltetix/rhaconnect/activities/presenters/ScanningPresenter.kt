/*
 * Forwards scan control to the ScanningManager singleton and interprets service Messages by their
 * numeric what code. A what of 0 carries an Int connection state in obj. The presenter keeps the
 * current and previous state and counts drops to state 0. It shows a soft failure followed by a
 * delayed disconnect callback, or raises a hard error on the third counted failure. Each state
 * change first cancels pending timers through resetTimeout. Other codes pass GAIA or GATT packets
 * and readiness to the view, or are only logged.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.bluetooth.BluetoothDevice
import android.os.Message

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.contracts.ScanningContract
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.timeout.Timeout
import com.taltetix.rhaconnect.utils.appContext

import timber.log.Timber

open class ScanningPresenter : ServicePresenter<ScanningContract.View>(), ScanningContract.Presenter {
    /**
     * Starts at 0, so the first state change records a previous state of 0.
     */
    private var connectionState = 0
    private var lastConnectionState = 0
    /**
     * Cleared by state 2 or after a hard error is raised.
     */
    private var connectionFailureCount = 0
    /**
     * Restart timer armed on entering state 3; resetTimeout cancels it.
     */
    private var disconnectTimeout: Timeout? = null

    override fun startScan(isSilent: Boolean) {
        ScanningManager.startScan(isSilent)
    }

    override fun setScanningTime(scanningTime: Long) {
        ScanningManager.setScanningTime(scanningTime)
    }

    override fun onItemSelected(device: BluetoothDevice, prodId: String, isMock: Boolean) {
        ScanningManager.onItemSelected(device, prodId, isMock)
    }

    override fun stopScan() {
        ScanningManager.stopScan()
    }

    override fun isScanning(): Boolean {
        return ScanningManager.isScanning()
    }

    override fun setIsScanning(isScanning: Boolean) {
        ScanningManager.setIsScanning(isScanning)
    }

    override fun connectToCurrentlySavedMacAddress() {
        ScanningManager.connectToCurrentlySavedMacAddress()
    }

    /**
     * Cancels both this presenter's timer and ScanningManager's scanning timer. Nulling them makes
     * a repeated call a no-op.
     */
    override fun resetTimeout() {
        disconnectTimeout?.cancel()
        disconnectTimeout = null
        ScanningManager.scanningTimeout?.cancel()
        ScanningManager.scanningTimeout = null
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            0 -> {

                // The cast throws if obj is null or not an Int.
                val connectionState = msg.obj as Int

                // The previous state must be captured before it is overwritten, because the 0
                // branch decides by it.
                lastConnectionState = this.connectionState
                this.connectionState = connectionState

                Timber.d("ScanningPresenter handleMessageFromService CONNECTION_STATE_HAS_CHANGED " +
                        "from $lastConnectionState to $connectionState")

                // Any state change cancels timers left from the previous state before new ones are
                // started.
                resetTimeout()

                when (connectionState) {
                    2 -> {
                        connectionFailureCount = 0
                    }

                    3 -> {
                        // If no later state change cancels it first, the view is restarted when
                        // this Timeout fires.
                        disconnectTimeout = Timeout(10000) {
                            view?.restart()
                        }
                    }

                    0 -> {
                        // Counts every drop to 0, but only drops from state 3 or 1 are acted on
                        // below.
                        connectionFailureCount++

                        if (lastConnectionState == 3 ||
                                lastConnectionState == 1) {
                            // The UI shows a soft failure; after three failures a hard error is raised.

                            view?.updateUIBody(appContext()?.getString(R.string.scanning_soft_failure_message) ?: "")

                            // Example: drops from 3 leave the count at 1, then 2, and each
                            // schedules onBluetoothDisconnected. The third makes 3 > 2, which
                            // resets the count and raises the hard error. Drops from other states
                            // also raise the count.
                            if (connectionFailureCount > 2) {
                                connectionFailureCount = 0
                                RhaError.handleError("Connection failed 3x", RhaError.ErrorType.HARD,
                                        displayMessage = appContext()?.getString(R.string.pre_connection_error_body) ?: "")
                            } else {
                                // This Timeout is not stored in disconnectTimeout, so resetTimeout
                                // cannot cancel it.
                                Timeout(2000) {
                                    view?.onBluetoothDisconnected()
                                }
                            }
                        }
                    }
                }
            }

            3 -> {
                Timber.d("handleMessageFromService GAIA_PACKET")
                // The whole Message is handed to the view to decode.
                view?.onReceiveRhapMessage(msg)
            }

            4 -> {
                Timber.d("handleMessageFromService GAIA_READY")
                view?.onRhapReady()
            }

            12 -> {
                Timber.d("handleMessageFromService GAIA_NOT_SUPPORTED")
                // Code 12 restarts the view, the same action as the state-3 timeout.
                view?.restart()
            }

            // Codes 8 to 11, 5 and 2 are only logged.
            8 -> Timber.d("handleMessageFromService GAIA_PACKET_OVERWRITTEN")
            9 -> Timber.d("handleMessageFromService GAIA_ERROR_PACKET_NOT_SENT")
            10 -> Timber.d("handleMessageFromService GAIA_PACKET_SENT_SUCCESSFULLY")
            11 -> Timber.d("handleMessageFromService GAIA_BATTERY_NOTIFICATIONS")
            5 -> Timber.d("handleMessageFromService GATT_READY")
            6 -> {
                Timber.d("handleMessageFromService GATT_MESSAGE")
                // The GATT payload is passed to the view unparsed.
                view?.onReceiveGattMessage(msg)
            }

            2 -> Timber.d("handleMessageFromService GATT_SUPPORT")
            else -> Timber.d("handleMessageFromService UNKNOWN MESSAGE: ${msg.what}")
        }
    }
}
