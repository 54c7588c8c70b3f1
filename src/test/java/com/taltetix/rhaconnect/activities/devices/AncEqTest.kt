package com.taltetix.rhaconnect.activities.devices

import android.app.Activity
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinCustomEQFragment
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.protocols.GaiaV2Vendor
import com.taltetix.rhaconnect.protocols.GaiaV3Vendor
import com.taltetix.rhaconnect.protocols.RhapVendor
import com.taltetix.rhaconnect.utils.Commands
import androidx.fragment.app.FragmentActivity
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

/** The ANC / ambient / speech / QA tab and the EQ tab of each model, against the stand-in headphones. */
@RunWith(RobolectricTestRunner::class)
class AncEqTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    @Test
    fun bellAncAmbientLevelAndOff() {
        val (home, phones) = home(Model.BELL) { ancMode = 8; ambientLevel = 51 }
        val p = phones.protocol
        AppDriver.click(home, R.id.nav_button_anc)
        AppDriver.settle(1500)

        assertTrue(home.radio(R.string.anc_anc).isChecked)
        // the device's ambient level is one above the slider's (51 on the device is 50 on screen)
        assertEquals(50, home.level(R.string.anc_env, 20))

        touch(home.radio(R.string.anc_env))
        assertEquals(listOf(1), payloads(phones, p.commandSetAmbientState).last())
        assertEquals(p.bitFieldEnv.toInt(), phones.ancMode)
        assertEquals(View.VISIBLE, home.slider(R.string.anc_env).visibility)
        assertEquals(home.getString(R.string.anc_ambient_description), home.text(R.id.radio_fragment_caption))

        drag(home.slider(R.string.anc_env), 70 - 20)
        assertEquals(71, phones.ambientLevel)

        touch(home.radio(R.string.anc_off))
        assertEquals(p.bitFieldAncOff.toInt(), phones.ancMode)
        assertEquals(View.GONE, home.slider(R.string.anc_env).visibility)
        assertEquals(home.getString(R.string.anc_off_description), home.text(R.id.radio_fragment_caption))
    }

    @Test
    fun maxwellAmbientLevelAndOff() {
        val (home, phones) = home(Model.MAXWELL) { ancMode = 0; ambientLevel = 41 }
        AppDriver.click(home, R.id.nav_button_anc)
        AppDriver.settle(1500)
        // off on the device: its off row is checked
        assertTrue(home.radio(R.string.ambient_off).isChecked)
        assertEquals(40, home.level(R.string.anc_env, 20))

        touch(home.radio(R.string.anc_env))
        assertEquals(phones.protocol.bitFieldEnv.toInt(), phones.ancMode)
        drag(home.slider(R.string.anc_env), 60 - 20)
        assertEquals(61, phones.ambientLevel)

        touch(home.radio(R.string.ambient_off))
        assertEquals(phones.protocol.bitFieldAncOff.toInt(), phones.ancMode)
    }

    @Test
    fun kelvinQaSpeechAndAncWithTheirLevels() {
        val (home, phones) = home(Model.KELVIN) { ancMode = 0; ancLevel = 55; speechLevel = 30 }
        val p = phones.protocol
        AppDriver.click(home, R.id.nav_button_anc)
        AppDriver.settle(1500)
        assertTrue(home.radio(R.string.anc_off).isChecked)

        touch(home.radio(R.string.anc_qa))
        assertEquals(p.bitFieldQA.toInt(), phones.ancMode)

        touch(home.radio(R.string.anc_speech))
        assertEquals(p.bitFieldSpeech.toInt(), phones.ancMode)
        assertEquals(View.VISIBLE, home.slider(R.string.anc_speech).visibility)
        assertEquals(30, home.level(R.string.anc_speech, 20))
        drag(home.slider(R.string.anc_speech), 65 - 20)
        // Kelvin's levels go as they are: speech in two bytes, ANC in one
        assertEquals(listOf(0, 65), payloads(phones, p.commandSetSpeechLevel).last())
        assertEquals(65, phones.speechLevel)

        touch(home.radio(R.string.anc_anc))
        assertEquals(p.bitFieldAncOn.toInt(), phones.ancMode)
        assertEquals(View.GONE, home.slider(R.string.anc_speech).visibility)
        assertEquals(55, home.level(R.string.anc_anc, 40))
        drag(home.slider(R.string.anc_anc), 72 - 40)
        assertEquals(listOf(72), payloads(phones, p.commandSetAncLevel).last())
        assertEquals(72, phones.ancLevel)
    }

    @Test
    fun bellEqPreviewEditorAndPresets() {
        val (home, phones) = home(Model.BELL) { eqPreset = 0xFF }
        AppDriver.click(home, R.id.nav_button_env)
        AppDriver.settle(1500)
        // preview: the button to the editor, no preset list
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.radio_fragment_button).visibility)
        assertTrue(home.findViewById<View>(R.id.radio_fragment_scroll_container).visibility != View.VISIBLE)

        // opening the editor on the device default turns it into neutral
        AppDriver.click(home, R.id.radio_fragment_button)
        AppDriver.settle(500)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.radio_fragment_scroll_container).visibility)
        assertEquals(phones.protocol.eqSettingNeutral.toInt(), phones.eqPreset)
        assertTrue(home.radio(R.string.eq_neutral).isChecked)

        touch(home.radio(R.string.eq_warm))
        assertEquals(phones.protocol.eqSettingWarm.toInt(), phones.eqPreset)
        assertEquals(home.getString(R.string.eq_warm_subtext), home.text(R.id.radio_fragment_caption))
        touch(home.radio(R.string.eq_neutral))
        assertEquals(phones.protocol.eqSettingNeutral.toInt(), phones.eqPreset)

        // leaving the editor on neutral gives the device its default back
        AppDriver.click(home, R.id.radio_fragment_group_back_button)
        AppDriver.settle(500)
        assertEquals(0xFF, phones.eqPreset)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.radio_fragment_button).visibility)
    }

    @Test
    fun kelvinEqPresetAndCustomBands() {
        val gainBand3 = 1 shl 8 or (3 shl 4) or 2
        val (home, phones) = home(Model.KELVIN) { eqPreset = 0; userEq[gainBand3] = -6 * 60 and 0xFFFF }
        // music plays on the phone: the custom EQ works only then
        shadowOf(home.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        AppDriver.click(home, R.id.nav_button_env)
        AppDriver.settle(1500)
        assertTrue(home.radio(R.string.eq_neutral).isChecked)

        touch(home.radio(R.string.eq_vocal))
        assertEquals(phones.protocol.eqSettingVocal.toInt(), phones.eqPreset)
        // Kelvin's EQ commands go with the Qualcomm vendor id
        val setEq = phones.received.last { StandInHeadphones.u16(it, 2) == phones.protocol.commandSetEQ.toInt() }
        assertEquals(phones.protocol.eqVendorID.toInt(), StandInHeadphones.u16(setEq, 0))

        AppDriver.click(home, R.id.kelvin_customise_eq_button)
        AppDriver.settle(2000)
        assertTrue((home as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.homeScreen_fragment_container) is KelvinCustomEQFragment)
        // every band sends its centre frequency (parameter 1) and reads gain and Q
        val frequencies = listOf(60, 230, 910, 3600, 14000)
        for (band in 1..5) assertEquals(frequencies[band - 1], phones.userEq[1 shl 8 or (band shl 4) or 1])
        assertEquals("-6 dB", home.text(R.id.text_gain3))

        // band 2's gain slider dragged to its top: +12 dB, sent as dB x 60
        touch(home.findViewById(R.id.seek_bar_freq2), atTop = true)
        assertEquals(12 * 60, phones.userEq[1 shl 8 or (2 shl 4) or 2])
        // band 4's Q slider to 2.5: sent as Q x 4096
        drag(home.findViewById(R.id.seek_bar_q4), 20)
        assertEquals(10240, phones.userEq[1 shl 8 or (4 shl 4) or 3])
        assertEquals("2.5", home.text(R.id.text_q4))
    }

    /**
     * The tables the tabs rest on, per protocol: each ANC mode has its own bit field and maps back to itself,
     * and the five EQ presets are distinct and inside EQ_NEUTRAL..EQ_WARM (the range the EQ tab accepts from
     * the device) while EQ_DEFAULT is outside it.
     */
    @Test
    fun ancModeBitFieldsAndEqPresetValuesPerProtocol() {
        for (protocol in listOf(GaiaV2Vendor(), GaiaV3Vendor(), RhapVendor())) {
            DeviceData.protocolInterface = protocol
            Commands.initCommands()
            val name = protocol.javaClass.simpleName
            for (mode in 0..4) {
                assertEquals(name, mode, DeviceData.getAncPresetFromBitField(DeviceData.getBitFieldFromAncPreset(mode)))
            }
            val presets = with(Commands) { listOf(EQ_NEUTRAL, EQ_WARM, EQ_BRIGHT, EQ_VOCAL, EQ_ENERGY) }
            assertEquals(name, 5, presets.toSet().size)
            assertTrue(name, presets.all { it in Commands.EQ_NEUTRAL..Commands.EQ_WARM })
            assertTrue(name, Commands.EQ_DEFAULT !in Commands.EQ_NEUTRAL..Commands.EQ_WARM)
        }
    }

    // ---- helpers ----

    /** Launcher -> [model]'s home screen with one stand-in set up by [state]; the first-run tours already seen. */
    private fun home(model: Model, state: StandInHeadphones.() -> Unit): Pair<Activity, StandInHeadphones> {
        AppDriver.preferences().edit().putBoolean(model.trueName.lowercase() + " first run", true).commit()
        val scanning = AppDriver.toScanning(model)
        val phones = StandInHeadphones.get(model).apply(state)
        return AppDriver.connect(scanning, model) to phones
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The radio button of the row labelled [label] (RHARadioGroup gives each button its label's id). */
    private fun Activity.radio(label: Int): RadioButton = findViewById(label)

    /** The level slider in the row labelled [label]. */
    private fun Activity.slider(label: Int): SeekBar {
        var row: View = radio(label)
        while (row.findViewById<View>(R.id.radioButtonSeekBar) == null) row = row.parent as ViewGroup
        return row.findViewById(R.id.radioButtonSeekBar)
    }

    /** The level a row's slider shows (its progress starts at [min]). */
    private fun Activity.level(label: Int, min: Int) = slider(label).progress + min

    private fun payloads(phones: StandInHeadphones, command: Short) =
        phones.received.filter { StandInHeadphones.u16(it, 2) == command.toInt() and 0xFFFF }
            .map { p -> (4 until p.size).map { p[it].toInt() and 0xFF } }

    /** The user drags [bar] to [progress] and lets go. */
    private fun drag(bar: SeekBar, progress: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
        AppDriver.settle(1000)
    }

    /** A finger down and up on [view] (radio buttons and the vertical sliders react to touches). */
    private fun touch(view: View, atTop: Boolean = false) {
        val now = SystemClock.uptimeMillis()
        val y = if (atTop) 0f else view.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width / 2f, y, 0))
        }
        AppDriver.settle(1000)
    }
}
