package com.taltetix.rhaconnect

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.utils.SharedPref
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import standin.StandInHeadphones
import java.util.concurrent.TimeUnit

/**
 * Drives the app under Robolectric as a user would: starts the manifest's launcher activity, follows the
 * activities it starts, taps views, and sets the phone's state (permissions, location, Bluetooth).
 */
object AppDriver {

    /** Call first in every test: the app's Lottie animations loop forever, so vsync only when the clock moves. */
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        controllers.clear()
        // install-time permissions, which Android grants with the app
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.FOREGROUND_SERVICE)
    }

    /** Call after every test: a process starts the app once, Robolectric starts it again for the next test. */
    fun tearDown() {
        // as the process ends: the screens let go of their Bluetooth services, whose late messages would reach the next test
        controllers.values.filter { !it.get().isDestroyed }.forEach { runCatching { it.pause().stop().destroy() } }
        SharedPref::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        // the app's Kotlin objects outlive a test too (one class loader per test class): scanning and device state
        com.taltetix.rhaconnect.blescanning.ScanningManager.apply {
            setIsScanning(false); setCallback(null); scanResults.clear(); scanningState = com.taltetix.rhaconnect.blescanning.ScanningManager.ScanningState.NOT_STARTED
        }
        com.taltetix.rhaconnect.devices.DeviceData.apply { clearDeviceData(); currentlyConnectedDevices.clear(); splashAnimationShown = false }
        ScanningActivity.manualDebug = false
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun launch(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(launch)
    }

    private val controllers = mutableMapOf<Activity, ActivityController<Activity>>()

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        idle()
        return controller.get()
    }

    /** The user leaves [activity] (e.g. for a settings screen) and comes back to it. */
    fun leaveAndReturn(activity: Activity) {
        controllers.getValue(activity).pause().stop().restart().resume() // restart() runs onStart too
        idle()
    }

    /** Runs what is due on the main thread over the next [millis] of simulated time. */
    fun idle(millis: Long = 500) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /** The next activity [from] started, running (null when it started none). */
    fun next(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        return if (intent.component?.packageName == app.packageName) start(intent) else null
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** The user grants the runtime permissions the app asks for. */
    fun grantPermissions() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION)

    fun locationOn(on: Boolean = true) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(on)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    fun bluetoothOn(on: Boolean = true) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
    }

    /** The app's stored settings (SharedPref's file). */
    fun preferences() = app.getSharedPreferences("RhaConnectPreferences", Context.MODE_PRIVATE)

    /** A phone with everything granted and on, past the welcome screen: the launcher goes straight to scanning. */
    fun readyPhone() {
        grantPermissions()
        locationOn()
        bluetoothOn()
        preferences().edit().putBoolean("welcomeShown", true).commit()
    }

    /** Runs the main looper for about [millis] of real time too: the RFCOMM link works through threads. */
    fun settle(millis: Long = 1000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle(50)
            Thread.sleep(5)
        }
    }

    /** A ready phone with the given stand-in headphones: the launcher goes through to the scanning screen. */
    fun toScanning(vararg models: StandInHeadphones.Model): ScanningActivity {
        readyPhone()
        StandInHeadphones.install(*models)
        val scanning = next(launch()) as ScanningActivity
        idle(6000)
        return scanning
    }

    /** Taps the scanning list's row of [model] and returns the home screen that opens after its battery reply. */
    fun connect(scanning: ScanningActivity, model: StandInHeadphones.Model): Activity {
        val phones = StandInHeadphones.get(model)
        val list = scanning.findViewById<RecyclerView>(R.id.scanning_recyclerview)
        val rows = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
        println("rows: " + rows.map { it.findViewById<TextView>(R.id.item_scanning_text).text })
        rows.firstOrNull { it.findViewById<TextView>(R.id.item_scanning_text).text.contains(phones.name) }?.performClick()
        settle(3000)
        return next(scanning)!!.also { settle(1000) }
    }

    /** From the launcher to [model]'s home screen. */
    fun toHome(model: StandInHeadphones.Model): Activity = connect(toScanning(model), model)
}
