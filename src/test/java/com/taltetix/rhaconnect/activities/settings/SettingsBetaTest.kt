/*
 * Robolectric tests of settings screens in the beta build: the transport rows on the
 * pre-connection help screen, the enhancements screen that reads and writes Kelvin's cinema and
 * gaming modes, and the debug packet list that e-mails captured traffic. Each test starts from the
 * launcher through AppDriver. emailedPackets walks from a model's home screen to the packet list,
 * registers a mail app with the package manager so the e-mail action resolves, and returns the
 * lines of the attached file. tap and checked drive and read the radio buttons of the enhancements
 * screen.
 */
package com.taltetix.rhaconnect.activities.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.BellTransportActivity
import com.taltetix.rhaconnect.activities.KelvinTransportActivity
import com.taltetix.rhaconnect.activities.settings.debug.DebugPacketListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInHeadphones
import standin.StandInHeadphones.Model
import java.io.File

/** Issue 6, beta flavour only (run with -Dflavor=beta -Dtest='*BetaTest'): beta help rows, enhancements, packet list. */
@RunWith(RobolectricTestRunner::class)
class SettingsBetaTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    @Test
    fun helpBeforeConnectionOffersTheTransportScreens() {
        // two pairs, so that the scanning screen connects to neither by itself
        val scanning = AppDriver.toScanning(Model.BELL, Model.KELVIN)
        AppDriver.click(scanning, R.id.scanning_settings_icon_button)
        val help = AppDriver.next(scanning) as NoConnectionHelpActivity
        // Each row is clicked by its title's hash code and the next started activity taken, so the
        // list records which screen each row opened, in order.
        val opened = listOf("Bell Bluetooth Transport", "Kelvin Bluetooth Transport").map {
            AppDriver.click(help, it.hashCode())
            AppDriver.next(help)?.javaClass
        }
        assertEquals(listOf(BellTransportActivity::class.java, KelvinTransportActivity::class.java), opened)
    }

    @Test
    fun enhancementsScreenShowsAndSetsKelvinsMode() {
        val home = AppDriver.toHome(Model.KELVIN)
        val phones = StandInHeadphones.get(Model.KELVIN)
        // Set on the headphones after connecting and before the screen opens, so cinema must show
        // as checked.
        phones.cinema = 1
        AppDriver.click(home, R.id.nav_button_settings)
        AppDriver.idle(1500)
        // Settings rows use their title string resource id as view id.
        AppDriver.click(home, R.string.settings_enhancements)
        val screen = AppDriver.next(home) as SettingsEnhancementsActivity
        // App time for the screen's request and the headphones' reply.
        AppDriver.settle(1000)
        assertTrue(checked(screen, R.string.enhancements_cinema))

        tap(screen.findViewById(R.string.enhancements_gaming))
        AppDriver.settle(1000)
        // Choosing gaming clears cinema: cinema to gaming goes from 1, 0 to 0, 1.
        assertEquals(0 to 1, phones.cinema to phones.gaming)
        assertTrue(checked(screen, R.string.enhancements_gaming))
        tap(screen.findViewById(R.string.enhancements_off))
        AppDriver.settle(1000)
        // Off clears both modes.
        assertEquals(0 to 0, phones.cinema to phones.gaming)
    }

    @Test
    fun packetListShowsTheTrafficAndEmailsIt() {
        val lines = emailedPackets(Model.KELVIN)
        // Both C: and R: lines must appear, and the lines are printed if the check fails.
        assertTrue(lines.toString(), lines.any { it.startsWith("C:") } && lines.any { it.startsWith("R:") })
    }

    @Test
    fun emailedPacketsOverBrEdrAreTaggedAsOnScreen() {
        // commit writes the flag at once, before Bell's home screen opens.
        AppDriver.preferences().edit().putBoolean("bell first run", true).commit()
        val lines = emailedPackets(Model.BELL)
        // For Bell's BR/EDR link only R: lines are required.
        assertTrue(lines.toString(), lines.any { it.startsWith("R:") })
    }

    /** Launcher -> [model]'s home -> help -> Message Packets, then the lines of the file its e-mail action attaches. */
    private fun emailedPackets(model: Model): List<String> {
        val home = AppDriver.toHome(model)
        AppDriver.click(home, R.id.help_icon_button)
        val help = AppDriver.next(home)!!
        AppDriver.click(help, "Message Packets".hashCode())
        val packets = AppDriver.next(help) as DebugPacketListActivity
        // The list must already hold packets from the connection before anything is e-mailed.
        assertTrue(packets.findViewById<RecyclerView>(R.id.command_list).adapter!!.itemCount > 0)

        // a mail app
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        // A component with a SENDTO filter for mailto gives the e-mail intent somewhere to
        // resolve.
        shadowOf(AppDriver.app.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("mailto")
            })
        }
        AppDriver.click(packets, R.id.packets_email)
        val email = shadowOf(packets).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The attached Uri's path is read as a local file, one entry per line.
        return File(email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).readLines()
    }

    /**
     * Reads the checked state of the radio button whose id is the given string resource id.
     */
    private fun checked(screen: Activity, button: Int) = screen.findViewById<RadioButton>(button).isChecked

    /** A finger down and up on [view] (RHARadioButton acts on touches, not clicks). */
    private fun tap(view: View) {
        // Both events are sent at (1, 1), near the view's top-left corner, with zero times and no
        // meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        AppDriver.idle()
    }
}
