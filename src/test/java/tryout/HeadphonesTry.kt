// Throwaway check of the headphone stand-in (headphones helper); deleted after use.
package tryout

import android.Manifest
import android.content.Context
import android.location.LocationManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.devices.DeviceData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInHeadphones
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HeadphonesTry {

    private lateinit var activity: ScanningActivity

    private fun log(s: String) = java.io.File("/tmp/hp-progress.txt").appendText(s + "\n")

    private fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
    }

    // steps the looper, keeping ScanningActivity's scan animation from piling up restart listeners (see REQUESTS)
    private fun idle(ms: Long, realStep: Long = 0) {
        var t = 0L
        while (t < ms) {
            activity.findViewById<LottieAnimationView>(R.id.scanning_circle_anim)?.apply { removeAllAnimatorListeners(); cancelAnimation() }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (realStep > 0) Thread.sleep(realStep)
            t += 50
            if (t % 500 == 0L) log("  idle $t")
        }
    }

    private fun run(model: StandInHeadphones.Model) {
        setUp()
        log("TRY $model start")
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        log("TRY frameDelay ${org.robolectric.shadows.ShadowChoreographer.getFrameDelay()}")
        val phones = StandInHeadphones.install()
        activity = Robolectric.buildActivity(ScanningActivity::class.java).setup().get()
        log("TRY $model set up")
        idle(8000)
        val list = activity.findViewById<RecyclerView>(R.id.scanning_recyclerview)
        log("TRY connected=${DeviceData.currentlyConnectedDevices} scanResults=${ScanningManager.scanResults.values.map { it.prodId + "@" + it.bluetoothDevice.address }} rows=${list.adapter?.itemCount}")
        log("TRY scanning=${ScanningManager.isScanning()} state=${ScanningManager.scanningState} mac=${DeviceData.macAddress}")
        val target = phones.first { it.model == model }
        val ble = ScanningManager.scanResults.values.first { it.prodId == model.prodId }.bluetoothDevice
        activity.onItemSelected(ble, model.prodId, false)
        log("TRY $model selected")
        idle(6000, 5)
        log("TRY $model connected=${target.isConnected} received=${target.receivedCommands.map { "%04x".format(it) }} mac=${DeviceData.macAddress} transport=${DeviceData.transportType}")
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        log("TRY $model started: ${started.map { it.component?.className + " " + it.extras?.keySet() }}")
    }

    @Test fun bell() = run(StandInHeadphones.Model.BELL)
    @Test fun kelvin() = run(StandInHeadphones.Model.KELVIN)
    @Test fun maxwell() = run(StandInHeadphones.Model.MAXWELL)
}
