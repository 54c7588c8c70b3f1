package com.taltetix.rhaconnect.activities.presenters

import android.app.Application
import android.content.Intent
import android.os.Message
import com.taltetix.rhaconnect.activities.contracts.FindMyHeadphonesMapContract
import com.taltetix.rhaconnect.database.DeviceRepository
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.find.ConnectionStatusEvent
import com.taltetix.rhaconnect.utils.PacketList
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import timber.log.Timber

class FindMyHeadphonesMapPresenter :
    ServicePresenter<FindMyHeadphonesMapContract.View>(),
    FindMyHeadphonesMapContract.Presenter {
    companion object {
        val TAG: String = FindMyHeadphonesMapPresenter::class.java.simpleName
    }

    var isLeftConnected = false
    var isLeftSelected = false
    var isRightConnected = false
    var isRightSelected = false

    /**
     * Get the device information stored in the database based on the serial number passed in the intent extras.
     */
    override fun getDevice(intent: Intent, application: Application) {
        val hash = intent.extras?.getString(
            "device_serial_number",
            null
        )

        if (hash != null) {
            DeviceRepository(application).getDeviceBySerialNumber(hash) { dbDevices ->
                onReadDatabase(dbDevices)
            }
        }
    }

    /**
     * This is the message passed from the Service.
     * The message type is taken from msg.what.
     *
     *
     * We will need to handle the specific messages in the
     * separate methods.
     *
     * @param msg contains the data element that we need to parse.
     */
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            0 -> {
                handleConnectionStateChanged(msg)
            }
            3 -> handleGaiaPacketReceived(msg)
        }
    }

    /**
     * Handle the case when we receive a GAIA Packet from the service. Only packets with the
     * 0x8000 bit set are passed on to the handler.
     *
     * @param msg contains the information of the device
     */
    private fun handleGaiaPacketReceived(msg: Message) {
        val packet = msg.obj as? ByteArray?
        if (packet != null) {
            val rhapPacket = Utils.createPacketFromByteArray(packet)
            if (rhapPacket != null && (rhapPacket.commandId and 0x8000) == 0x8000) {
                // get command wrapper
                val handler = getRhapHandlerInterface(packet)
                if (handler != null) {
                    handler.onReceiveRHAPPacket(packet)
                    PacketList.addPacket(2, packet)
                }
            }
        } else {
            Tracking.handleByteCastError(msg, ByteArray::class.java)
        }
    }

    /**
     * Read the current connection state of both buds.
     */
    override fun setConnected() {
        isLeftConnected = DeviceData.isLeftBudConnected()
        isRightConnected = DeviceData.isRightBudConnected()
        Timber.d(
            "Location: setConnected() Left bud connected %b, right bud connected %b",
            isLeftConnected,
            isRightConnected
        )
    }

    /**
     * Handle the case when we receive a connection state notification from the service. This
     * is what we report to the user through the GUI.
     */
    override fun connectionStatusChange(event: ConnectionStatusEvent, device: Device) {
        when (event.status) {
            1 -> {
                Timber.d("Location: connectionStatusChange() Left bud connected, right disconnected")
                isLeftConnected = true
                isRightConnected = false
            }
            2 -> {
                Timber.d("Location: connectionStatusChange() Left bud disconnected, right connected")
                isLeftConnected = false
                isRightConnected = true
            }
            3 -> {
                Timber.d("Location: connectionStatusChange() Both buds connected")
                isLeftConnected = true
                isRightConnected = true
            }
            else -> {
                Timber.d("Location: connectionStatusChange() Both buds disconnected")
                isLeftConnected = false
                isRightConnected = false
            }
        }
        view?.updateBud(isLeftConnected, isLeftSelected, device.leftDate)
        view?.updateBud(isRightConnected, isRightSelected, device.rightDate)
    }

    /**
     * Set the left bud as selected.
     *
     */
    override fun changeLeftSelectedState(isSelected: Boolean, date: Long) {
        isLeftSelected = isSelected
        isRightSelected = false

        view?.updateBud(isLeftConnected, isLeftSelected, date)
    }

    /**
     * Set the right bud as selected.
     *
     */
    override fun changeRightSelectedState(isSelected: Boolean, date: Long) {
        isLeftSelected = false
        isRightSelected = isSelected

        view?.updateBud(isRightConnected, isRightSelected, date)
    }

    /**
     * Play the bud alert based on the given alert level.
     */
    override fun play(level: Int) {
        mService?.let {
            it.sendImmediateAlertLevel(level)
            view?.let {
                when (level) {
                    0 -> it.cancelAlert()
                    2 -> it.sendAlert()
                    else -> Timber.e("playAlert: invalid alert level $level")
                }
            } ?: Timber.e("playAlert: view is null")
        } ?: Timber.e("playAlert: mService is null")
    }

    /**
     * Update both buds from a connection state change reported by the service.
     */
    private fun handleConnectionStateChanged(msg: Message) {
        when (msg.obj as? Int) {
            2 -> {
                isLeftConnected = true
                isRightConnected = true
            }
            0 -> {
                isLeftConnected = false
                isRightConnected = false
            }
        }

        view?.updateLeftBud(isLeftConnected, isLeftSelected)
        view?.updateRightBud(isRightConnected, isRightSelected)
    }

    /**
     * Handle the entries read from the database; the view is finished when there are none.
     *
     * @param devices contains the entries from the database.
     */
    private fun onReadDatabase(devices: List<Device>) {
        if (devices.isEmpty()) {
            Timber.d("onReadDatabase No devices to be found")
            view?.finish()
        }
    }
}
