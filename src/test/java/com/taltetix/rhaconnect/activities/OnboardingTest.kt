/*
 * Walks OnboardingActivity through its steps: the welcome screen, then the location step, then the
 * Bluetooth step, and finally the start of ScanningActivity. Each test first sets the phone's
 * state (the welcomeShown preference, runtime permissions, location and Bluetooth) and then
 * launches the app. It then taps each step's continue button and checks what follows: the next
 * step's views, the permission request, a dialog, or the activity that was started.
 */
package com.taltetix.rhaconnect.activities

import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    @Test
    fun firstRunShowsWelcomeThenLocationStep() {
        val activity = AppDriver.launch()
        // With no stored preferences and no runtime permissions, the launcher activity stays on
        // onboarding.
        assertTrue(activity is OnboardingActivity)
        // A non-null composition shows the welcome animation has loaded; the Choreographer is
        // paused, so it never plays.
        assertNotNull(activity.findViewById<LottieAnimationView>(R.id.onboarding_welcome_image).composition)

        AppDriver.click(activity, R.id.onboarding_permissions_continue_button)

        assertTrue(AppDriver.preferences().getBoolean("welcomeShown", false))
        // The location step's button is found in the same activity, so the steps replace each
        // other inside one activity.
        assertNotNull(activity.findViewById<TextView>(R.id.location_permission_continue_button))
    }

    @Test
    fun locationStepAsksForPermissionsThenOpensLocationSettings() {
        AppDriver.preferences().edit().putBoolean("welcomeShown", true).commit()
        // Bluetooth is on, so the Bluetooth step never comes up, and the location permissions are
        // still missing.
        AppDriver.bluetoothOn()
        val activity = AppDriver.launch()

        AppDriver.click(activity, R.id.location_permission_continue_button)
        // Without permissions, the click asks for them instead of moving on; Robolectric keeps the
        // last request together with its request code.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertTrue(request.requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))

        // granted, but location services are off: the dialog offers the location settings
        AppDriver.grantPermissions()
        // Permissions are granted but location is off, so the second click brings up a dialog.
        AppDriver.locationOn(false)
        AppDriver.click(activity, R.id.location_permission_continue_button)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.rha_dialog_positive).performClick()
        // The dialog's positive button starts the system's location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // back from the settings with location on: on to scanning
        AppDriver.locationOn()
        // Pausing, stopping, restarting and resuming the activity is enough, with location now on,
        // for the next start to be scanning.
        AppDriver.leaveAndReturn(activity)
        // nextStartedActivity removes each intent as it is read, so the settings intent taken
        // above cannot show up here again.
        assertEquals(ScanningActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun locationStepWithBluetoothOffMovesToTheBluetoothStep() {
        AppDriver.preferences().edit().putBoolean("welcomeShown", true).commit()
        AppDriver.locationOn()
        AppDriver.bluetoothOn(false)
        val activity = AppDriver.launch()

        AppDriver.click(activity, R.id.location_permission_continue_button)
        AppDriver.grantPermissions()
        // Once permissions are granted and location is on, the second click moves to the Bluetooth
        // step because Bluetooth is off.
        AppDriver.click(activity, R.id.location_permission_continue_button)

        assertNotNull(activity.findViewById<TextView>(R.id.bluetooth_permissions_continue_button))
        // The safe calls let the check pass when no activity has been started at all.
        assertNotEquals(ScanningActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun bluetoothStepTurnsTheAdapterOnAndMovesToScanning() {
        AppDriver.preferences().edit().putBoolean("welcomeShown", true).commit()
        AppDriver.grantPermissions()
        AppDriver.locationOn()
        AppDriver.bluetoothOn(false)
        // Only Bluetooth is missing, so the launch opens directly on the Bluetooth step.
        val activity = AppDriver.launch()

        AppDriver.click(activity, R.id.bluetooth_permissions_continue_button)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.rha_dialog_positive).performClick()
        // Runs whatever the dialog click posted before the adapter's state is checked.
        AppDriver.idle()
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled)

        // the system's state broadcast reaches BluetoothStateReceiver
        activity.sendBroadcast(Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON))
        // The broadcast is delivered through the main looper, so the looper has to run before a
        // started activity can be seen.
        AppDriver.idle()
        assertEquals(ScanningActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
