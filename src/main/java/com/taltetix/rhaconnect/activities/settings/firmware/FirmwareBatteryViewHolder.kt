/*
 * Fills one battery row of the firmware update screen from the shared DeviceData state. bind sets
 * the title and level text, then defers the threshold colouring to a one-shot pre-draw listener.
 * For earbuds it also applies the connection state of the matching bud. isLastBattery selects the
 * right bud and its secondary level; any other row is the left bud with the primary level.
 * Non-earbud devices use the single title and the primary level.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.View
import android.widget.TextView

import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.RecyclerView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.CellBatteryView
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.Utils

class FirmwareBatteryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(isLastBattery: Boolean) {
        // Earbuds get a left or right title, and any other device type gets the single-battery
        // title.
        val textTitle : String = if (!DeviceData.deviceType?.isDeviceEarbud().orFalse()) {
            itemView.context.resources.getString(R.string.update_battery_single_text)
        } else {
            itemView.context.resources.getString(
                if (isLastBattery) {
                    R.string.update_battery_right_text
                } else {
                    R.string.update_battery_left_text
                }
            )
        }

        itemView.findViewById<TextView>(R.id.item_firmware_battery_title).text = textTitle

        itemView.findViewById<TextView>(R.id.item_firmware_battery_level).text =
            itemView.context.resources.getString(R.string.update_battery_level_percentage).replace(
                "{LEVEL}",
                getCurrentBatteryLevel(isLastBattery).toString())

        // Runs handleBatteryThresholdDisplay once, just before the row is next drawn; the listener
        // then removes itself.
        OneShotPreDrawListener.add(itemView) {
            handleBatteryThresholdDisplay(isLastBattery)
        }

        if (DeviceData.deviceType?.isDeviceEarbud().orFalse()) {
            handleDisconnectedStatus(isLastBattery)
        }
    }

    private fun handleBatteryThresholdDisplay(isLastBattery: Boolean) {
        val batteryLevel = getCurrentBatteryLevel(isLastBattery)
        // A level of 49 is under the threshold of 50 and turns the cell and level text coral pink,
        // while 50 stays dark grey.
        val underThreshold = batteryLevel < BATTERY_THRESHOLD

        itemView.findViewById<CellBatteryView>(R.id.item_firmware_battery_view).apply {
            setPercentage(batteryLevel)
            setFirmwareUpdateCellColour(underThreshold)
        }

        itemView.findViewById<TextView>(R.id.item_firmware_battery_level).setTextColor(
            itemView.context.getColor(
                if (underThreshold) {
                    R.color.coral_pink
                } else {
                    R.color.dark_grey
                }
            )
        )
    }

    /**
     * Non-earbuds read primaryBatteryLevel. Earbud rows read the secondary level for the last row
     * and the primary level for any other row.
     */
    private fun getCurrentBatteryLevel(isLastBattery: Boolean): Int {
        return if (!DeviceData.deviceType?.isDeviceEarbud().orFalse()) {
            DeviceData.primaryBatteryLevel
        } else {
            if (isLastBattery) {
                DeviceData.secondaryBatteryLevel
            } else {
                DeviceData.primaryBatteryLevel
            }
        }
    }

    private fun handleDisconnectedStatus(isLastBattery: Boolean) {
        // The last row is the right bud, and any other row is the left bud.
        val isDeviceDisconnected =
            if (isLastBattery) !DeviceData.isRightBudConnected() else !DeviceData.isLeftBudConnected()
        val textColour = itemView.context.getColor(
            if (isDeviceDisconnected) {
                R.color.coral_pink
            } else {
                R.color.dark_grey
            }
        )
        val statusText =
            itemView.context.getString(
                if (isDeviceDisconnected) {
                    R.string.update_battery_disconnected_text
                } else {
                    R.string.update_battery_required_text
                }
            )

        // A disconnected bud's level text is set to GONE, so it takes no layout space; otherwise
        // it is shown via show().
        itemView.findViewById<TextView>(R.id.item_firmware_battery_level).apply {
            if (!isDeviceDisconnected) {
                show()
            } else {
                visibility = View.GONE
            }
        }

        // The subtitle shows the disconnected text in coral pink, or the update-required text in
        // dark grey.
        itemView.findViewById<TextView>(R.id.item_firmware_battery_subtitle).apply {
            setTextColor(textColour)
            text = statusText
        }

        // The disconnected flag and both alpha constants go to the shared fade helper, which is
        // given only the battery cell view.
        Utils.handleViewForegroundFade(
            isDeviceDisconnected,
            FIRMWARE_UPDATE_FADE_OUT_ALPHA,
            FIRMWARE_UPDATE_FADE_IN_ALPHA,
            itemView.findViewById<CellBatteryView>(R.id.item_firmware_battery_view)
        )
    }

    private companion object {
        private const val BATTERY_THRESHOLD: Int = 50
        private const val FIRMWARE_UPDATE_FADE_OUT_ALPHA: Float = 1.0f
        private const val FIRMWARE_UPDATE_FADE_IN_ALPHA: Float = 0.35f
    }
}
