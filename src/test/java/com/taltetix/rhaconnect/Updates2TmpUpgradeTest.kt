package com.taltetix.rhaconnect

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.rha_connect.qualcomm.qti.libraries.vmupgrade.UpgradeError
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.protocols.GaiaV2Vendor
import com.taltetix.rhaconnect.protocols.GaiaV3Vendor
import com.taltetix.rhaconnect.services.BluetoothService
import com.taltetix.rhaconnect.services.GAIABREDRService
import com.taltetix.rhaconnect.services.RhaGattBleService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInHeadphones
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Updates2TmpUpgradeTest {
    private val dir = File("stubs/test/storage/release/products")
    @org.junit.After fun resetPrefs() { com.taltetix.rhaconnect.utils.SharedPref::class.java.getDeclaredField("singleton").apply { isAccessible = true; set(null, null) } }
    private fun settleUntil(ms: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) StandInHeadphones.settle(50)
    }

    private fun <S : BluetoothService> run(service: S, address: String, file: File, before: (S) -> Unit = {}, confirm: Boolean = true, cut: Boolean = false): List<String> {
        val msgs = mutableListOf<String>()
        var progressCount = 0
        val phones = StandInHeadphones.at(address)!!
        service.addHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(m: Message) {
                if (m.what == 7) {
                    if (m.arg1 == 4) { progressCount++; if (cut && progressCount == 3) phones.disconnect() ; return }
                    msgs += "${m.arg1}:${(m.obj as? UpgradeError)?.error ?: m.obj}"
                    if (m.arg1 == 1) service.sendConfirmation(m.obj as Int, confirm)
                } else if (m.what == 0 || m.what == 4) msgs += "what${m.what}:${m.obj}"
            }
        })
        service.connectToDevice(address)
        settleUntil { service.isGaiaReady }
        before(service)
        settleUntil(2000) { false }
        service.enableUpgrade(true)
        service.startUpgrade(file)
        if (cut) {
            settleUntil { !phones.isConnected }
            println("cut: device holds ${phones.upgrade.receivedBytes} upgrading=${service.isUpgrading}")
            service.connectToDevice(address)
        }
        settleUntil { msgs.any { it.startsWith("0:") || it.startsWith("3:") } || (!confirm && !service.isUpgrading) }
        msgs += "progress x$progressCount"
        return msgs
    }

    @Test
    fun upgrades() {
        // Bell over BR/EDR: firmware, then a voice prompt
        val bell = StandInHeadphones.add(StandInHeadphones.Model.BELL)
        DeviceData.protocolInterface = GaiaV3Vendor()
        DeviceData.macAddress = bell.classicAddress
        bell.firmwareVersion = "02.00.00.00"
        val bredr = Robolectric.buildService(GAIABREDRService::class.java, Intent()).create().get()
        println("Bell fw: " + run(bredr, bell.classicAddress, File(dir, "truecontrol/1/truecontrol-02.01.00.00.bin")) + " -> ${bell.firmwareVersion} commits=${bell.upgrade.commits}")
        bredr.startUpgrade(File(dir, "truecontrol/1/truecontrol-02.01.00.00-voiceprompt-french.bin"))
        settleUntil { bell.upgrade.commits == 2 }
        println("Bell vp -> language ${bell.language}")
        // wrong product refused at commit
        bredr.startUpgrade(File(dir, "atlas/1/atlas-01.04.00.00.bin"))
        settleUntil(3000) { false }
        println("Bell with atlas image: upgrading=${bredr.isUpgrading} fw=${bell.firmwareVersion}")
        bredr.disconnectDevice()
    }

    @Test
    fun kelvinBle() {
        val kelvin = StandInHeadphones.add(StandInHeadphones.Model.KELVIN)
        DeviceData.protocolInterface = GaiaV2Vendor()
        DeviceData.macAddress = kelvin.bleAddress
        kelvin.firmwareVersion = "01.03.00.00"
        val ble = Robolectric.buildService(RhaGattBleService::class.java, Intent()).create().get()
        println("Kelvin fw: " + run(ble, kelvin.bleAddress, File(dir, "atlas/1/atlas-01.04.00.00.bin"), before = { it.setMtuSize(64) }) + " -> ${kelvin.firmwareVersion}")
        kelvin.upgrade.refuse = 0x0682
        kelvin.firmwareVersion = "01.03.00.00"
        // same image again: the device holds it all, IN_PROGRESS asked, VERIFY refused -> error 3
        ble.startUpgrade(File(dir, "atlas/1/atlas-01.04.00.00.bin"))
        settleUntil(3000) { !ble.isUpgrading }
        println("refused: upgrading=${ble.isUpgrading} fw=${kelvin.firmwareVersion}")
    }

    @Test
    fun cutAndAbort() {
        val bell = StandInHeadphones.add(StandInHeadphones.Model.BELL)
        DeviceData.protocolInterface = GaiaV3Vendor()
        DeviceData.macAddress = bell.classicAddress
        bell.firmwareVersion = "02.00.00.00"
        val bredr = Robolectric.buildService(GAIABREDRService::class.java, Intent()).create().get()
        println("Bell cut: " + run(bredr, bell.classicAddress, File(dir, "truecontrol/1/truecontrol-02.01.00.00.bin"), cut = true) + " -> ${bell.firmwareVersion}")
        bell.firmwareVersion = "02.00.00.00"
        println("Bell declined: " + run(bredr, bell.classicAddress, File(dir, "truecontrol/1/truecontrol-02.01.00.00.bin"), confirm = false) + " -> ${bell.firmwareVersion} held=${bell.upgrade.receivedBytes}")
        bredr.startUpgrade(File("/nonexistent"))
    }
}
