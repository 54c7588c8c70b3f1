package com.taltetix.rhaconnect.activities.settings.firmware

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInHeadphones
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Tests7ProbeTest {
    @get:Rule val tmp = TemporaryFolder()
    @Before fun setUp() = AppDriver.setUp()
    @After fun tearDown() = AppDriver.tearDown()

    fun show(view: View, indent: String = "  ") {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id == View.NO_ID) "" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        when (view) {
            is TextView -> println("$indent$id \"${view.text}\"")
            else -> if (id.isNotEmpty()) println("$indent[${view.javaClass.simpleName} $id]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent ")
    }

    fun wifi() {
        val cm = AppDriver.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        println("callbacks: " + shadowOf(cm).networkCallbacks.size)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        AppDriver.idle()
    }

    @Test
    fun probe() {
        val root = tmp.newFolder("storage")
        File("stubs/test/storage/release").copyRecursively(File(root, "release"))
        System.setProperty("firebase.storage.root", root.path)
        System.setProperty("firebase.storage.bytesPerSecond", "512")
        AppDriver.preferences().edit().putBoolean("bell first run", true).putBoolean("kelvin first run", true).commit()
        val home = AppDriver.toHome(StandInHeadphones.Model.BELL)
        AppDriver.settle(2000)
        println("HOME ${home.javaClass.simpleName} fw=${DeviceData.firmwareVersion}")
        show(home.window.decorView)
        home.findViewById<View>(R.id.update_firmware_fragment_button).performClick()
        AppDriver.idle()
        val fw = AppDriver.next(home)!!
        wifi()
        println("FW ${fw.javaClass.simpleName}")
        show(fw.window.decorView)
        AppDriver.click(fw, R.id.firmware_update_general_button)
        AppDriver.settle(1000)
        println("DOWNLOADING")
        show(fw.window.decorView)
        AppDriver.settle(2500)
        println("AFTER")
        show(fw.window.decorView)
        println("dialog: " + ShadowDialog.getLatestDialog()?.let { d -> (d.findViewById<TextView>(R.id.rha_dialog_positive) ?: d.findViewById<TextView>(R.id.rha_dialog_single))?.text })
        AppDriver.settle(2000)
        AppDriver.click(fw, R.id.firmware_update_general_button)
        AppDriver.settle(500)
        ShadowDialog.getLatestDialog()?.let { d -> show(d.window!!.decorView) }
        println("UPGRADE")
        show(fw.window.decorView)
        AppDriver.settle(5000)
        show(fw.window.decorView)
        println("received=" + StandInHeadphones.get(StandInHeadphones.Model.BELL).upgrade.receivedBytes + " fw=" + StandInHeadphones.get(StandInHeadphones.Model.BELL).firmwareVersion)
        val next = AppDriver.next(fw)
        println("NEXT $next")
        if (next != null) show(next.window.decorView)
    }
}
