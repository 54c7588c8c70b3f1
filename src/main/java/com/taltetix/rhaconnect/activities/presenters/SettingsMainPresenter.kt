/*
 * Turns clicks on the main settings screen into navigation and forwards received wear-detection
 * packets. A click looks up the clicked view's id in activityMap or intentMap, and an id with no
 * entry does nothing. Service message code 3 is parsed into a packet, and only the wear-detection
 * set/get commands reach the handler interface. All other codes go to ServicePresenter.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.content.Intent
import android.os.Message
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.taltetix.rhaconnect.activities.contracts.SettingsMainContract
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils

class SettingsMainPresenter :
    ServicePresenter<SettingsMainContract.View>(),
    SettingsMainContract.Presenter {

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            3 -> handleGaiaPacketReceived(msg)
            else -> super.handleMessageFromService(msg)
        }
    }

    override fun onActivityClick(activityView: View) {
        val settingClazz = activityMap[activityView.id]
        if (settingClazz != null) {
            view?.startSettingsActivity(settingClazz)
        }
    }

    override fun onIntentClick(activityView: View) {
        val intent = intentMap[activityView.id]
        if (intent != null) {
            view?.startSettingsIntent(intent)
        }
    }

    private fun handleGaiaPacketReceived(msg: Message) {
        if (msg.obj is ByteArray) {
            val byteArray = msg.obj as ByteArray

            Utils.createPacketFromByteArray(byteArray)?.let {
                // Bit 15 is masked off, so 0x8123 and 0x0123 select the same branch.
                when (it.commandId.and(0x7FFF)) {
                    Commands.COMMAND_SET_WEAR_DETECTION, Commands.COMMAND_GET_WEAR_DETECTION -> {
                        val gaiaInterface = getRhapHandlerInterface(byteArray)
                        // A null interface is only logged, with the command name and a packet
                        // dump; no error is raised, unlike in the wear detection presenter.
                        gaiaInterface?.onReceiveRHAPPacket(byteArray) ?: run {
                            Tracking.logException(null,
                                "handleMessageFromService GAIA_PACKET gaiaInterface is null for packet ${RhapUtils.getGAIACommandToString(it.commandId)} ${RhapUtils.dumpPacket(it)}",
                                null
                            )
                        }
                    }
                    else -> {}
                }

            }
        } else {
            Tracking.handleByteCastError(msg, ByteArray::class.java)
        }
    }

    /**
     * Keyed by View id. This class only reads these maps and never adds entries, so a click
     * navigates only for ids put in from outside.
     */
    val activityMap = HashMap<Int, Class<out AppCompatActivity>>()
    val intentMap = HashMap<Int, Intent>()
}
