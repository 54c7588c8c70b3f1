/*
 * Checks find-my-headphones end to end under Robolectric: the onboarding steps and their
 * permission requests, location logging driven by the location manager and by activity
 * transitions, which bud's place is written to DeviceDatabase when a bud drops out, the map
 * markers, and the find-me commands the headphones receive. Database reads and seeds run on one
 * executor thread and block on the result, so each check sees rows already written. tearDown
 * clears the DeviceDatabase and EventBus singletons by reflection, since each test gets a new
 * application. Where Play services or Android would deliver intents, helpers send them by hand.
 */
package com.taltetix.rhaconnect.find

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.KelvinFindMyHeadphoneMapActivity
import com.taltetix.rhaconnect.activities.KelvinFindMyHeadphoneOnboardingActivity
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activityrecognition.ActivityTransitionReceiver
import com.taltetix.rhaconnect.database.DeviceDatabase
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.services.LocationListenerService
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInHeadphones
import standin.StandInHeadphones.Model
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/** Find my headphones (issue 8): onboarding, location logging, the map and the find-me sound, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class FindMyHeadphonesTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() {
        AppDriver.tearDown()
        // the next test has a new application (and files): drop the database singleton and the home screens' subscriptions
        DeviceDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as DeviceDatabase?)?.close()
            it.set(null, null)
        }
        // With defaultInstance null, EventBus.getDefault() builds a fresh bus with no subscribers.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * A getter, so each use reads the current application's location manager.
     */
    private val locationManager get() = AppDriver.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * True while any listener, on any provider, is registered with the shadow location manager.
     */
    private fun listening() = shadowOf(locationManager).getLocationUpdateListeners().isNotEmpty()

    /**
     * Network provider with accuracy 5, stamped with the current wall clock and elapsed realtime.
     */
    private fun fix(lat: Double, lon: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * One thread for all database access, off the main thread; submit(...).get() blocks until the
     * query ends and rethrows its failure wrapped in ExecutionException.
     */
    private val db = Executors.newSingleThreadExecutor()

    private fun stored(): List<Device> = db.submit<List<Device>> { DeviceDatabase.getInstance(AppDriver.app).deviceDao().getAll() }.get()

    /**
     * Each device is inserted in its own task, in argument order, which the replacement test
     * relies on.
     */
    private fun seed(vararg devices: Device) = devices.forEach { d -> db.submit { DeviceDatabase.getInstance(AppDriver.app).deviceDao().insert(d) }.get() }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visible(view: View) = view.visibility == View.VISIBLE

    private fun dialogButton(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        AppDriver.idle()
    }

    /** The home screen's help menu, then its find-my-headphones row. */
    private fun findFromHome(home: Activity): Activity {
        AppDriver.click(home, R.id.help_icon_button)
        val help = AppDriver.next(home)!!
        AppDriver.click(help, R.string.settings_main_find_my_headphones)
        // The settle gives the new screen 500 ms to finish its start-up before the test reads it.
        return AppDriver.next(help)!!.also { AppDriver.settle(500) }
    }

    /** No headphones: the scanning screen's help menu, then find my headphones, past the steps already done. */
    private fun findBeforeConnection(): Activity {
        // Marks the data and location-finder steps as done, so the find screen opens past them.
        AppDriver.preferences().edit().putBoolean("your_data", true).putBoolean("enable_location_finder", true).commit()
        AppDriver.readyPhone()
        val scanning = AppDriver.next(AppDriver.launch()) as ScanningActivity
        AppDriver.idle(6000)
        AppDriver.click(scanning, R.id.scanning_settings_icon_button)
        val help = AppDriver.next(scanning)!!
        AppDriver.click(help, R.string.settings_main_find_my_headphones)
        return AppDriver.next(help)!!.also { AppDriver.settle(500) }
    }

    private fun fragmentButton(find: Activity) = find.findViewById<View>(R.id.find_my_headphones_onboarding_fragment_container)
        .findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button)

    /**
     * The children of layoutFindDevices, one view per listed device.
     */
    private fun rows(find: Activity) = find.findViewById<LinearLayout>(R.id.layoutFindDevices).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun mapOf(activity: Activity): GoogleMap {
        var map: GoogleMap? = null
        // The callback runs on the looper, so idle() must run before map is read; !! fails if it
        // never arrived.
        activity.findViewById<MapView>(R.id.find_my_headphones_map).getMapAsync { map = it }
        AppDriver.idle()
        return map!!
    }

    /**
     * The same pattern and default locale the map text is checked against.
     */
    private fun lastSeen(epoch: Long) = SimpleDateFormat("HH:mm dd/MMM/yyyy", Locale.getDefault()).format(Date(epoch))

    /** The play-sound button, then the warning's positive button; tapped again it stops. */
    private fun playSound(activity: Activity, viewId: Int) {
        // The sound button is looked up inside the given view, then the warning is accepted.
        activity.findViewById<View>(viewId).findViewById<View>(R.id.alert_sound_button).performClick()
        AppDriver.idle()
        dialogButton(R.id.rha_dialog_positive)
    }

    private fun stopSound(activity: Activity, viewId: Int) {
        // Stopping shows no warning, so only the button is tapped.
        activity.findViewById<View>(viewId).findViewById<View>(R.id.alert_sound_button).performClick()
        AppDriver.idle()
    }

    /** The location service as Android runs it: the intents started for it go to its running instance. */
    private fun deliverToLocationService() {
        var service: LocationListenerService? = null
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                service = (binder as LocationListenerService.LocalBinder).service
            }
            override fun onServiceDisconnected(name: ComponentName) = Unit
        }
        // BIND_AUTO_CREATE creates the service and keeps a live instance while the queue is
        // drained.
        AppDriver.app.bindService(Intent(AppDriver.app, LocationListenerService::class.java), connection, Context.BIND_AUTO_CREATE)
        AppDriver.idle()
        var id = 100
        while (true) {
            val intent = shadowOf(AppDriver.app).nextStartedService ?: break
            // Only intents for LocationListenerService reach onStartCommand, with start ids rising
            // from 100; others are dropped, and service!! throws if binding never connected.
            if (intent.component?.className == LocationListenerService::class.java.name) service!!.onStartCommand(intent, 0, id++)
        }
        // Unbinding lets the service stop once nothing holds it.
        AppDriver.app.unbindService(connection)
        AppDriver.idle()
    }

    /** What Play services delivers through the app's transition PendingIntent when the user starts moving. */
    private fun userStartsWalking() {
        // FLAG_NO_CREATE returns only an existing PendingIntent, so null means the app never
        // registered this receiver intent with request code 0.
        val pending = PendingIntent.getBroadcast(AppDriver.app, 0, Intent(AppDriver.app, ActivityTransitionReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertNotNull("the app registered no transition PendingIntent", pending)
        val result = ActivityTransitionResult(listOf(ActivityTransitionEvent(DetectedActivity.WALKING,
            ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())))
        val fillIn = Intent()
        // Serialized into the extra that ActivityTransitionResult reads back, as Play services
        // delivers it.
        SafeParcelableSerializer.serializeToIntentExtra(result, fillIn, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        // send() merges the fill-in extra into the app's mutable PendingIntent and broadcasts it
        // to ActivityTransitionReceiver.
        pending!!.send(AppDriver.app, 0, fillIn)
        AppDriver.idle()
        // Any service start the receiver queued is then run on the live service.
        deliverToLocationService()
    }

    // ---- jobs ----

    @Test
    fun onboardingStepsPermissionsAndTheSwitchThatStartsAndStopsLogging() {
        val home = AppDriver.toHome(Model.BELL)
        val find = findFromHome(home)
        assertTrue(find.javaClass.name, find.javaClass == FindMyHeadphonesOnboardingActivity::class.java)

        // your data: the screen's own continue button, which also asks for background location
        assertEquals(find.getString(R.string.data_collection_title), text(find, R.id.find_my_headphones_onboarding_title_text))
        assertFalse(visible(find.findViewById(R.id.find_my_headphones_onboarding_play_sound_view)))
        AppDriver.click(find, R.id.find_my_headphones_onboarding_continue_button)
        // Continue on the data step asks for exactly one permission, background location.
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(find).lastRequestedPermission.requestedPermissions.toList())

        // activation page; without the location permission "activate" leads to the location step and the app's settings
        assertEquals(find.getString(R.string.enable_location_title), text(find, R.id.find_my_headphones_onboarding_title_text))
        assertTrue(visible(find.findViewById(R.id.find_my_headphones_onboarding_play_sound_view)))
        // Without fine location, activate goes to the location step instead of turning logging on.
        shadowOf(AppDriver.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fragmentButton(find).performClick(); AppDriver.idle()
        assertEquals(find.getString(R.string.location_on_title_10_plus), text(find, R.id.find_my_headphones_onboarding_title_text))
        fragmentButton(find).performClick(); AppDriver.idle()
        // A second tap, with the permission still denied, opens the app's details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(find).nextStartedActivity.action)

        // permission granted but location off: the step stays and sends the user to the location settings
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AppDriver.locationOn(false)
        // Leaving and returning lets the screen see the granted permission and location turned
        // off.
        AppDriver.leaveAndReturn(find)
        fragmentButton(find).performClick(); AppDriver.idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(find).nextStartedActivity.action)
        AppDriver.locationOn()
        AppDriver.leaveAndReturn(find)
        AppDriver.settle(500)

        // the switch: on at first, so the connected home screen logs locations; off stops it
        val switch = find.findViewById<SwitchCompat>(R.id.location_finder_switch)
        assertTrue(switch.isChecked)
        AppDriver.settle(300)
        // Both the stored preference and a registered location listener follow the switch; turning
        // it off clears both.
        assertTrue(AppDriver.preferences().getBoolean("location listening", false))
        assertTrue("location updates requested", listening())
        switch.performClick(); AppDriver.idle()
        assertFalse(AppDriver.preferences().getBoolean("location listening", true))
        assertFalse("location updates still requested", listening())
        assertEquals(find.getString(R.string.location_finder_switch_off), text(find, R.id.location_finder_subtext))
    }

    @Test
    fun movementStartsLocationUpdatesAndALostBudsPlaceIsStoredForTheDevice() {
        // Logging is preset on, so the home screen starts location updates once it connects.
        AppDriver.preferences().edit().putBoolean("location listening", true).commit()
        AppDriver.toHome(Model.BELL)
        val bell = StandInHeadphones.get(Model.BELL)
        assertTrue(listening())
        // a fix while the user is still ends the updates; walking starts them again
        shadowOf(locationManager).simulateLocation(fix(55.8600, -4.2500)); AppDriver.idle()
        assertFalse(listening())
        userStartsWalking()
        assertTrue("walking did not start location updates", listening())
        // The restarted updates use the network provider.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty())

        // the right bud drops out (left master, no slave): its place is the phone's last fix
        shadowOf(locationManager).simulateLocation(fix(55.9000, -4.3000)); AppDriver.idle()
        // The stored place must be this newer location, 55.9 and -4.3, not the first one.
        bell.notify(bell.protocol.notificationMasterSlave.toInt(), 0, 0)
        AppDriver.settle(1000)
        val device = stored().single()
        assertEquals(bell.serialNumber, device.serialNumber)
        // BG is the product id stored for the Bell; rightDate only needs to be set, not to a given
        // time.
        assertEquals("BG", device.deviceProdId)
        assertEquals(listOf(55.9, -4.3), listOf(device.rightLat, device.rightLon))
        assertTrue(device.rightDate > 0)
    }

    @Test
    fun locationTurnedOnAfterTheHomeScreenStartsUpdatesOnceTheUserMoves() {
        AppDriver.preferences().edit().putBoolean("location listening", true).commit()
        val scanning = AppDriver.toScanning(Model.BELL)
        // Location is off when the home screen connects, so no updates start then.
        AppDriver.locationOn(false)
        AppDriver.connect(scanning, Model.BELL)
        assertFalse(listening())
        AppDriver.locationOn()
        // Once location is back on, the reported walking is what starts the updates.
        userStartsWalking()
        assertTrue(listening())
    }

    @Test
    fun mapShowsEachBudsStoredPlaceWithItsDate() {
        val leftDate = 1_700_000_000_000L
        val rightDate = 1_700_100_000_000L
        // The fourth to sixth values are the left bud's date and place and the last three the
        // right's, as the markers below show.
        seed(Device("SN0001", "Bell stand-in", "BG", leftDate, 55.86, -4.25, rightDate, 55.87, -4.26))
        val find = findBeforeConnection()
        val row = rows(find).single()
        assertEquals("SN0001", row.findViewById<TextView>(R.id.location_finder_serial_number).text.toString())
        row.performClick(); AppDriver.idle()
        val mapScreen = AppDriver.next(find)!!
        assertEquals(FindMyHeadphonesMapActivity::class.java, mapScreen.javaClass)

        val map = mapOf(mapScreen)
        // Markers are told apart by title; single fails if there are none or two.
        val left = map.markers.single { it.title == mapScreen.getString(R.string.custom_controls_left) }
        val right = map.markers.single { it.title == mapScreen.getString(R.string.custom_controls_right) }
        assertEquals(listOf(55.86, -4.25), listOf(left.position.latitude, left.position.longitude))
        assertEquals(listOf(55.87, -4.26), listOf(right.position.latitude, right.position.longitude))

        map.performMarkerClick(left); AppDriver.idle()
        assertEquals(mapScreen.getString(R.string.find_my_headphones_map_disconnected), text(mapScreen, R.id.fmb_text_connected_disconnected_title))
        // The disconnected text holds the time from lastSeen, so each marker shows its own bud's
        // date.
        assertTrue(text(mapScreen, R.id.fmb_text_connected_disconnected_msg).contains(lastSeen(leftDate)))
        map.performMarkerClick(map.markers.single { it.title == right.title }); AppDriver.idle()
        assertTrue(text(mapScreen, R.id.fmb_text_connected_disconnected_msg).contains(lastSeen(rightDate)))
    }

    @Test
    fun aDeviceWithNoStoredPlaceSaysSo() {
        // All dates and places are zero: the row is stored, but the list leaves it out and shows
        // the empty layout.
        seed(Device("SN0002", "Bell stand-in", "BG", 0, 0.0, 0.0, 0, 0.0, 0.0))
        val find = findBeforeConnection()
        assertTrue(rows(find).isEmpty())
        assertTrue(visible(find.findViewById(R.id.location_finder_no_devices_layout)))
        assertFalse(visible(find.findViewById(R.id.location_finder_device_list)))
    }

    @Test
    fun playsTheFindMeSoundOnTheBudsAndStopsIt() {
        AppDriver.preferences().edit().putBoolean("your_data", true).putBoolean("enable_location_finder", true).commit()
        val home = AppDriver.toHome(Model.BELL)
        val bell = StandInHeadphones.get(Model.BELL)
        val find = findFromHome(home)
        playSound(find, R.id.find_my_headphones_onboarding_play_sound_view)
        AppDriver.settle(1000)
        // The command is compared as its low 16 bits, the masked form receivedCommands holds.
        assertTrue(bell.receivedCommands.contains(bell.protocol.commandFindMe.toInt() and 0xFFFF))
        // Playing sets the protocol's high find-me tone; stopping sets findMeTone back to 0.
        assertEquals(bell.protocol.getFindMeToneHigh.toInt(), bell.findMeTone)
        stopSound(find, R.id.find_my_headphones_onboarding_play_sound_view)
        AppDriver.settle(1000)
        assertEquals(0, bell.findMeTone)
    }

    @Test
    fun kelvinOnboardingAlertsAtLevelTwoAndItsMapShowsThePlace() {
        AppDriver.preferences().edit().putBoolean("your_data", true).putBoolean("enable_location_finder", true).commit()
        // Only the left bud has a stored place for this Kelvin.
        seed(Device("SN0003", "Kelvin stand-in", "BH", 1_700_000_000_000L, 51.50, -0.12, 0, 0.0, 0.0))
        val home = AppDriver.toHome(Model.KELVIN)
        val kelvin = StandInHeadphones.get(Model.KELVIN)
        val find = findFromHome(home)
        assertEquals(KelvinFindMyHeadphoneOnboardingActivity::class.java, find.javaClass)
        playSound(find, R.id.find_my_headphones_onboarding_play_sound_view)
        AppDriver.settle(1000)
        // The Kelvin plays the sound as alert level 2, and stopping sets it back to 0.
        assertEquals(2, kelvin.alertLevel)
        stopSound(find, R.id.find_my_headphones_onboarding_play_sound_view)
        AppDriver.settle(1000)
        assertEquals(0, kelvin.alertLevel)

        rows(find).single().performClick(); AppDriver.idle()
        val mapScreen = AppDriver.next(find)!!
        assertEquals(KelvinFindMyHeadphoneMapActivity::class.java, mapScreen.javaClass)
        val map = mapOf(mapScreen)
        // With only a left place, the map has one marker and centres on it at zoom 17.
        val marker = map.markers.single()
        assertEquals(mapScreen.getString(R.string.custom_controls_left), marker.title)
        assertEquals(17f, map.cameraPosition.zoom)
        assertEquals(listOf(51.50, -0.12), listOf(map.cameraPosition.target.latitude, map.cameraPosition.target.longitude))
    }

    // ---- rules ----

    @Test
    fun theBudThatDropsOutIsTheOneWhosePlaceIsStored() {
        AppDriver.preferences().edit().putBoolean("location listening", true).commit()
        val home = AppDriver.toHome(Model.BELL)
        val bell = StandInHeadphones.get(Model.BELL)
        val command = bell.protocol.notificationMasterSlave.toInt()
        // The first location, with both buds in, is stored for both.
        shadowOf(locationManager).simulateLocation(fix(10.0, 20.0)); AppDriver.settle(500)
        // both buds in: both stored at the fix
        stored().single().let { assertEquals(listOf(10.0, 20.0, 10.0, 20.0), listOf(it.leftLat, it.leftLon, it.rightLat, it.rightLon)) }

        userStartsWalking()
        shadowOf(locationManager).simulateLocation(fix(11.0, 21.0)); AppDriver.idle()
        // right master alone: the left bud is the lost one
        bell.notify(command, 1, 0); AppDriver.settle(1000)
        // The lost left bud takes the new location while the right place is zeroed; the next
        // notification swaps them, so only the bud that dropped holds a place.
        stored().single().let { assertEquals(listOf(11.0, 21.0, 0.0, 0.0), listOf(it.leftLat, it.leftLon, it.rightLat, it.rightLon)) }
        // left master alone: the right bud is the lost one
        bell.notify(command, 0, 0); AppDriver.settle(1000)
        stored().single().let { assertEquals(listOf(0.0, 0.0, 11.0, 21.0), listOf(it.leftLat, it.leftLon, it.rightLat, it.rightLon)) }

        // the whole link drops with both buds in: both are stored
        bell.notify(command, 0, 1); AppDriver.settle(1000)
        shadowOf(locationManager).simulateLocation(fix(12.0, 22.0)); AppDriver.idle()
        // The ACL-disconnected broadcast, after a new location, stores both buds at 12 and 22,
        // replacing the zeros.
        home.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)); AppDriver.settle(1000)
        stored().single().let { assertEquals(listOf(12.0, 22.0, 12.0, 22.0), listOf(it.leftLat, it.leftLon, it.rightLat, it.rightLon)) }
    }

    @Test
    fun storingReplacesTheDevicesRowAndForgettingDeletesItBySerialNumber() {
        // The second SN0004 insert replaces the first, so the table keeps one row per serial
        // number, with leftLat 2.0.
        seed(Device("SN0004", "Bell one", "BG", 1, 1.0, 1.0, 0, 0.0, 0.0),
            Device("SN0004", "Bell one", "BG", 2, 2.0, 2.0, 0, 0.0, 0.0),
            Device("SN0005", "Bell two", "BG", 3, 3.0, 3.0, 0, 0.0, 0.0))
        assertEquals(listOf("SN0004" to 2.0, "SN0005" to 3.0), stored().map { it.serialNumber to it.leftLat })
        val find = findBeforeConnection()
        val first = rows(find).first { it.findViewById<TextView>(R.id.location_finder_serial_number).text == "SN0004" }
        // The cross asks for confirmation; only after the positive button is the row deleted from
        // both the database and the list.
        first.findViewById<View>(R.id.location_finder_cross).performClick(); AppDriver.idle()
        dialogButton(R.id.rha_dialog_positive)
        AppDriver.settle(1000)
        assertEquals(listOf("SN0005"), stored().map { it.serialNumber })
        assertEquals(listOf("SN0005"), rows(find).map { it.findViewById<TextView>(R.id.location_finder_serial_number).text.toString() })
    }
}
