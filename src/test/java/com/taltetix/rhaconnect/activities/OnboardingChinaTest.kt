/*
 * Checks the privacy-policy dialog that appears when the app is launched on a phone that is
 * otherwise fully set up. Declining it finishes the launched activity. Accepting it stores the
 * "privacy policy" preference, so a second launch in the same test shows no dialog.
 */
package com.taltetix.rhaconnect.activities

import android.widget.TextView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The privacy-policy gate of build types containing "ch": run with -DbuildType=releasech (README). */
@RunWith(RobolectricTestRunner::class)
class OnboardingChinaTest {

    @Before
    fun setUp() {
        AppDriver.setUp()
        // Grants every permission, turns location and Bluetooth on and marks the welcome screen as
        // shown, so nothing else stands in front of the dialog.
        AppDriver.readyPhone()
    }

    @After
    fun tearDown() = AppDriver.tearDown()

    @Test
    fun declineClosesTheApp() {
        val activity = AppDriver.launch()
        // Robolectric records each dialog that is shown; the latest one here is the dialog opened
        // by the launch.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.rha_dialog_negative).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun acceptIsStoredAndNotAskedAgain() {
        AppDriver.launch()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.rha_dialog_positive).performClick()
        assertTrue(AppDriver.preferences().getBoolean("privacy policy", false))

        ShadowDialog.reset()
        // Clears the tracked controllers and grants the install-time permissions again, without
        // tearDown, so the stored preference is still there for the second launch.
        AppDriver.setUp()
        AppDriver.launch()
        // The elvis operator covers a second launch that creates no dialog at all, in which case
        // getLatestDialog returns null after the reset.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
    }
}
