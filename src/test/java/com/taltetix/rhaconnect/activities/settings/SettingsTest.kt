/*
 * Robolectric tests for the help menus before and while connected, the About screen with its
 * firmware and regional legal links, analytics opt-in, credits, FAQ, and Kelvin's assistant,
 * auto-timer and wear-detection screens. Tests reach each screen by clicking rows from the
 * launcher through AppDriver, compare what it shows with the StandInHeadphones values, and check
 * what taps write back to them. Setting rows use their title string resource id as view id, so
 * open, link, subtext and checked all take R.string ids. started drains every activity start
 * recorded since the last read, which the tests use to prove whether the error screen appeared.
 */
package com.taltetix.rhaconnect.activities.settings

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ErrorHandlingActivity
import com.taltetix.rhaconnect.activities.KelvinFindMyHeadphoneOnboardingActivity
import com.taltetix.rhaconnect.activities.devices.bell.tours.product.ProductTourActivity
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.credits.CreditsActivity
import com.taltetix.rhaconnect.activities.settings.faq.FAQActivity
import com.taltetix.rhaconnect.find.FindMyHeadphonesOnboardingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInHeadphones
import standin.StandInHeadphones.Model

/** Issue 6: the help menus, About, analytics opt-in, credits, FAQ and the device setting screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    // ---- jobs ----

    @Test
    fun helpBeforeConnectionRowsOpenTheirScreens() {
        val help = helpBeforeConnection()
        // Titles are compared as a list, so their layout order must match too.
        val rows = listOf(R.string.settings_main_about, R.string.settings_main_faq, R.string.settings_main_find_my_headphones)
        assertEquals(rows.map { help.getString(it) }, titles(help))
        // no app update is due: no "Update available" under About
        assertEquals(View.GONE, help.findViewById<View>(R.string.settings_main_about).findViewById<View>(R.id.settings_subtext).visibility)
        // Each row is opened from the same help screen in turn, and open gives null where nothing
        // started.
        assertEquals(listOf(SettingsAboutActivity::class.java, FAQActivity::class.java, FindMyHeadphonesOnboardingActivity::class.java),
            rows.map { open(help, it)?.javaClass })
    }

    @Test
    fun helpWhileConnectedRowsOpenTheirScreens() {
        val home = AppDriver.toHome(Model.KELVIN)
        // The failure message adds the error extra, so a connection that ended elsewhere shows
        // why.
        assertTrue(home.javaClass.name + " " + home.intent.getStringExtra("error message"), home.findViewById<View>(R.id.help_icon_button) != null)
        AppDriver.click(home, R.id.help_icon_button)
        val help = AppDriver.next(home) as ConnectedHelpActivity
        val rows = listOf(R.string.settings_main_about, R.string.settings_main_faq, R.string.product_guide,
            R.string.settings_main_find_my_headphones)
        assertEquals(rows.map { help.getString(it) }, titles(help))
        val opened = rows.map { open(help, it)!! }
        assertEquals(listOf(SettingsAboutActivity::class.java, FAQActivity::class.java, ProductTourActivity::class.java,
            KelvinFindMyHeadphoneOnboardingActivity::class.java), opened.map { it.javaClass })
        // About opened from the connected help receives IS_CONNECTED as true.
        assertTrue(opened[0].intent.getBooleanExtra(SettingsAboutActivity.IS_CONNECTED, false))
    }

    @Test
    fun aboutShowsTheDevicesFirmwareAndTheRegionsLegalLinks() {
        AppDriver.preferences().edit().putBoolean("bell first run", true).commit()
        val home = AppDriver.toHome(Model.BELL)
        val phones = StandInHeadphones.get(Model.BELL)
        AppDriver.click(home, R.id.help_icon_button)
        val help = AppDriver.next(home)!!
        val about = open(help, R.string.settings_main_about)!!
        // App time for the About screen to get the firmware version from the headphones.
        AppDriver.settle(500)
        assertEquals(phones.firmwareVersion, subtext(about, R.string.settings_general_firmware_version))
        // both versions show; the badge only on the firmware, whose update (02.01) is due
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(R.string.settings_general_app_version, R.string.settings_general_firmware_version).flatMap { row ->
                listOf(R.id.settings_subtext, R.id.settings_notification).map { about.findViewById<View>(row).findViewById<View>(it).visibility } })
        assertEquals(phones.serialNumber, about.findViewById<View>(R.string.settings_general_serial_number)
            .findViewById<TextView>(R.id.settings_text).text.toString())
        // the phone is en-US: the "us" region of general/region_map.json
        assertEquals(listOf("https://www.headphones.example/us/app/privacy", "https://www.headphones.example/us/app/eula"),
            listOf(R.string.settings_general_privacy_policy, R.string.settings_general_eula).map { link(about, it) })
    }

    @Test
    fun analyticsSwitchSetsThePreference() {
        val about = open(helpBeforeConnection(), R.string.settings_main_about)!!
        val analytics = open(about, R.string.analytics_title) as AnalyticsActivity
        val switch = analytics.findViewById<View>(R.id.analytics_switch_layout).findViewById<SwitchCompat>(R.id.settings_switch)
        assertTrue(switch.isChecked)

        // Clicking the whole layout toggles the switch, and the settle lets the preference be
        // written.
        AppDriver.click(analytics, R.id.analytics_switch_layout)
        AppDriver.settle(1000)
        assertFalse(switch.isChecked)
        // Reading with the opposite default makes a missing key fail the check.
        assertFalse(AppDriver.preferences().getBoolean("trackAnalytics", true))

        AppDriver.click(analytics, R.id.analytics_switch_layout)
        AppDriver.settle(1000)
        assertTrue(switch.isChecked)
        assertTrue(AppDriver.preferences().getBoolean("trackAnalytics", false))
    }

    @Test
    fun creditsListTheLibraries() {
        val about = open(helpBeforeConnection(), R.string.settings_main_about)!!
        val credits = open(about, R.string.settings_general_credits) as CreditsActivity
        val list = credits.findViewById<RecyclerView>(R.id.credit_recyclerview)
        val names = texts(list, R.id.credit_name)
        // containsAll allows other libraries in any order.
        assertTrue(names.toString(), names.containsAll(listOf("AboutLibraries", "EventBus")))
    }

    @Test
    fun faqQuestionsExpandToTheirAnswers() {
        val faq = open(helpBeforeConnection(), R.string.settings_main_faq) as FAQActivity
        val list = faq.findViewById<RecyclerView>(R.id.faq_recyclerview)
        val questions = listOf(R.string.faq_question_default_01, R.string.faq_question_default_02,
            R.string.faq_question_default_03, R.string.faq_question_default_04).map { faq.getString(it) }
        assertEquals(questions, texts(list, R.id.list_item_question))

        // Child 1 is the second question. Expanding it inserts its answer as row 2, taking the
        // count from 4 to 5, and a second click takes it back to 4.
        list.getChildAt(1).performClick()
        AppDriver.idle()
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals(faq.getString(R.string.faq_answer_default_02), list.getChildAt(2).findViewById<TextView>(R.id.faq_answer).text.toString())

        list.getChildAt(1).performClick()
        AppDriver.idle()
        assertEquals(4, list.adapter!!.itemCount)
    }

    @Test
    fun assistantScreenShowsAndSetsTheDevicesAssistant() {
        val screen = kelvinSetting(R.string.settings_main_set_assistant) as SettingsAssistantActivity
        val phones = StandInHeadphones.get(Model.KELVIN)
        assertTrue(checked(screen, R.string.settings_assistant_google_assistant))

        // a tap on the default assistant's row sends "off" (0)
        (screen.findViewById<View>(R.string.settings_assistant_default_assistant).parent as View).performClick()
        AppDriver.settle(1000)
        // Default assistant sends 0, and Google Assistant sends 1.
        assertEquals(0, phones.assistant)
        assertTrue(checked(screen, R.string.settings_assistant_default_assistant))
        assertFalse(checked(screen, R.string.settings_assistant_google_assistant))

        tap(screen.findViewById(R.string.settings_assistant_google_assistant))
        AppDriver.settle(1000)
        assertEquals(1, phones.assistant)
    }

    @Test
    fun assistantTurnedOffOnTheHeadphonesIsSetAgainFromTheScreen() {
        val home = AppDriver.toHome(Model.KELVIN)
        val phones = StandInHeadphones.get(Model.KELVIN)
        // Changed after connecting, so the screen opened next must read the current value from the
        // headphones.
        phones.assistant = 0
        val screen = setting(home, R.string.settings_main_set_assistant) as SettingsAssistantActivity
        assertTrue(checked(screen, R.string.settings_assistant_default_assistant))

        tap(screen.findViewById(R.string.settings_assistant_google_assistant))
        AppDriver.settle(1000)
        assertEquals(1, phones.assistant)
    }

    @Test
    fun autoTimerScreenShowsAndSetsTheDevicesTimer() {
        val home = AppDriver.toHome(Model.KELVIN)
        val phones = StandInHeadphones.get(Model.KELVIN)
        // 4 is the value the 1-hour option stands for.
        phones.autoTimer = 4
        val timer = setting(home, R.string.settings_main_standby_mode) as SettingsAutoTimerActivity
        assertTrue(checked(timer, R.string.auto_timer_1_hour))

        // Each tap is checked on screen and the headphones' value collected: 10 min, 30 min and 1
        // hour give 1, 2 and 4.
        val sent = listOf(R.string.auto_timer_10_minutes, R.string.auto_timer_30_minutes, R.string.auto_timer_1_hour).map {
            tap(timer.findViewById(it))
            AppDriver.settle(800)
            assertTrue(checked(timer, it))
            phones.autoTimer
        }
        assertEquals(listOf(1, 2, 4), sent)
    }

    @Test
    fun wearDetectionScreenShowsAndSetsPauseAndPlay() {
        val home = AppDriver.toHome(Model.KELVIN)
        val phones = StandInHeadphones.get(Model.KELVIN)
        phones.wearDetection = 1 // pause only
        val wear = setting(home, R.string.settings_main_wear_detection) as SettingsWearDetectionActivity
        assertEquals(listOf(true, false), switches(wear))

        // Turning play on while pause is on moves the value from 1 to 3, and then turning pause
        // off leaves 2, so pause and play are separate bits.
        AppDriver.click(wear, R.id.settings_auto_play_switch)
        AppDriver.settle(800)
        assertEquals(3, phones.wearDetection)
        AppDriver.click(wear, R.id.settings_auto_pause_switch)
        AppDriver.settle(800)
        assertEquals(2, phones.wearDetection)
        assertEquals(listOf(false, true), switches(wear))
    }

    // ---- rules ----

    /** The legal links take the region whose country (and language, where given) match the phone's locale, else "intl". */
    @Test
    fun legalLinksFollowThePhonesRegion() {
        // Each locale is set through Robolectric qualifiers, and About is started directly,
        // without the help menus.
        AppDriver.readyPhone()
        val regions = listOf("en-rGB" to "uk", "fr-rCA" to "ca-fr", "en-rCA" to "ca-en", "de-rCH" to "ch-de",
            "it-rCH" to "intl", "pt-rBR" to "intl").map { (locale, _) ->
            RuntimeEnvironment.setQualifiers(locale)
            val about = AppDriver.start(Intent(AppDriver.app, SettingsAboutActivity::class.java))
            // The region is the first path segment after the domain.
            link(about, R.string.settings_general_privacy_policy)!!.substringAfter("example/").substringBefore("/")
        }
        // de-CH gets ch-de, while it-CH and pt-BR fall back to intl.
        assertEquals(listOf("uk", "ca-fr", "ca-en", "ch-de", "intl", "intl"), regions)
    }

    /** Auto-off (128) from the headphones selects no timer and is no error; a value outside 1, 2, 4 is. */
    @Test
    fun autoTimerOffAndOutOfRangeValues() {
        // The value is set before connecting: no option is checked and no screen starts.
        val home = kelvinHome { it.autoTimer = 128 }
        val timer = setting(home, R.string.settings_main_standby_mode)
        AppDriver.settle(500)
        assertEquals(emptyList<Int>(), listOf(R.string.auto_timer_10_minutes, R.string.auto_timer_30_minutes,
            R.string.auto_timer_1_hour).filter { checked(timer, it) })
        assertEquals(emptyList<String>(), started(timer))

        // 5 lies outside 1, 2 and 4. The screen is closed and opened again so it reads the new
        // value, and this time the error screen starts.
        StandInHeadphones.get(Model.KELVIN).autoTimer = 5
        timer.finish()
        val again = setting(home, R.string.settings_main_standby_mode)
        AppDriver.settle(500)
        assertEquals(listOf(ErrorHandlingActivity::class.java.name), started(again))
    }

    /** Headphones that refuse a new setting (insufficient resources) raise the error screen and keep their value. */
    @Test
    fun refusedSettingShowsTheErrorScreen() {
        val home = AppDriver.toHome(Model.KELVIN)
        val phones = StandInHeadphones.get(Model.KELVIN)
        val timer = setting(home, R.string.settings_main_standby_mode)
        AppDriver.settle(500)
        // Silenced so the headphones do not answer the set command, and the test answers it by
        // hand.
        phones.silent = true
        tap(timer.findViewById(R.string.auto_timer_10_minutes))
        AppDriver.settle(300)
        // The command id masked to an unsigned 16-bit value, as receivedCommands records it.
        val set = phones.protocol.commandSetAutoPowerOffMode.toInt() and 0xFFFF
        assertEquals(set, phones.receivedCommands.last())
        // The reply is the command id with RESPONSE_BIT set, carrying the insufficient-resources
        // status.
        phones.notify(set or StandInHeadphones.RESPONSE_BIT, phones.protocol.statusInsufficientResources.toInt())
        AppDriver.settle(800)
        // The value stays at its earlier 2 (30 minutes), and the error screen is the only start.
        assertEquals(2, phones.autoTimer)
        assertEquals(listOf(ErrorHandlingActivity::class.java.name), started(timer))
    }

    // ---- helpers ----

    private fun helpBeforeConnection(): NoConnectionHelpActivity {
        // two pairs, so that the scanning screen connects to neither by itself
        val scanning = AppDriver.toScanning(Model.BELL, Model.KELVIN)
        // The settings icon on the scanning screen opens the pre-connection help.
        AppDriver.click(scanning, R.id.scanning_settings_icon_button)
        return AppDriver.next(scanning) as NoConnectionHelpActivity
    }

    /** Kelvin's home screen, its headphones set up by [prepare] before the app connects. */
    private fun kelvinHome(prepare: (StandInHeadphones) -> Unit): Activity {
        AppDriver.readyPhone()
        // prepare runs on each installed pair before launch, so the first connection already sees
        // the change.
        StandInHeadphones.install(Model.KELVIN).forEach(prepare)
        val scanning = AppDriver.next(AppDriver.launch()) as ScanningActivity
        AppDriver.idle(6000)
        // Taps Kelvin's row on the scanning screen and returns the home screen that opens.
        return AppDriver.connect(scanning, Model.KELVIN)
    }

    /** The screen a row of Kelvin's settings tab opens, after its device reply. */
    private fun kelvinSetting(row: Int): Activity = setting(AppDriver.toHome(Model.KELVIN), row)

    private fun setting(home: Activity, row: Int): Activity {
        // Fails with the activity class and any error extra if connecting did not reach a home
        // screen with a settings tab.
        assertTrue(home.javaClass.name + " " + home.intent.getStringExtra("error message"), home.findViewById<View>(R.id.nav_button_settings) != null)
        AppDriver.click(home, R.id.nav_button_settings)
        // Lets the settings tab finish showing before its row is clicked.
        AppDriver.idle(1500)
        // Settles 1 s after opening so the screen has the headphones' reply.
        return open(home, row)!!.also { AppDriver.settle(1000) }
    }

    /** Taps the row with id [row] and returns the screen it opened. */
    private fun open(from: Activity, row: Int): Activity? {
        AppDriver.click(from, row)
        // next returns null when the click started nothing.
        return AppDriver.next(from)
    }

    /** The ACTION_VIEW address the row opens. */
    private fun link(from: Activity, row: Int): String? {
        AppDriver.click(from, row)
        // Takes the next started intent and keeps only an ACTION_VIEW's data string; anything else
        // gives null.
        return shadowOf(from).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
    }

    private fun titles(menu: Activity): List<String> {
        // The rows are the direct children of settings_main_layout_options, in layout order.
        val rows = menu.findViewById<LinearLayout>(R.id.settings_main_layout_options)
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.settings_text).text.toString() }
    }

    private fun subtext(screen: Activity, row: Int) =
        screen.findViewById<View>(row).findViewById<TextView>(R.id.settings_subtext).text.toString()

    /**
     * Reads only the children laid out now, not every adapter item.
     */
    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    /**
     * Reads the checked state of the radio button whose id is the given string resource id.
     */
    private fun checked(screen: Activity, button: Int) = screen.findViewById<RadioButton>(button).isChecked

    /**
     * Returns pause first, then play, each read from the SwitchCompat inside its row.
     */
    private fun switches(wear: Activity) = listOf(R.id.settings_auto_pause_switch, R.id.settings_auto_play_switch)
        .map { wear.findViewById<View>(it).findViewById<SwitchCompat>(R.id.settings_switch).isChecked }

    /** A finger down and up on [view] (RHARadioButton acts on touches, not clicks). */
    private fun tap(view: View) {
        // Both events are sent at (1, 1), near the view's top-left corner, with zero times and no
        // meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        AppDriver.idle()
    }

    /** The activities started since last asked. */
    private fun started(from: Activity): List<String> =
        generateSequence { shadowOf(from).nextStartedActivity }.map { it.component?.className ?: it.action!! }.toList()
}
