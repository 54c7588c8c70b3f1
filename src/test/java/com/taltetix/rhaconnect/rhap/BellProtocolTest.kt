package com.taltetix.rhaconnect.rhap

import android.widget.ImageView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.voiceprompts.VoicePromptLanguage
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.Wire.packet
import com.taltetix.rhaconnect.rhap.Wire.sentDuring
import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.AssistantHandler
import com.taltetix.rhaconnect.rhap.handlers.EnhancementsHandler
import com.taltetix.rhaconnect.rhap.handlers.EqualizerRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.FindMeRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.WearDetectionHandler
import com.taltetix.rhaconnect.utils.PacketList
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInHeadphones
import standin.StandInHeadphones.Model

/** Bell (GAIA v3 table, BR/EDR over RFCOMM): each command family from its home screen, to the wire and back. */
@RunWith(RobolectricTestRunner::class)
class BellProtocolTest {

    /**
     * Collects the errors the app reports while planted; most tests end by asserting it is empty
     * or holds the expected messages.
     */
    private val errors = Wire.Errors()
    private lateinit var home: BellHomeScreenActivity
    private lateinit var bell: StandInHeadphones
    /**
     * Listener callbacks recorded as text in the order they fire, e.g. "onSetPreset 1"; the two
     * listener builders at the end of the class fill it.
     */
    private val heard = mutableListOf<String>()

    @Before
    fun setUp() {
        AppDriver.setUp()
        // Planted after AppDriver.setUp and uprooted before AppDriver.tearDown, so error capture
        // sits inside the app's lifetime for each test.
        errors.plant()
    }

    @After
    fun tearDown() {
        errors.uproot()
        AppDriver.tearDown()
    }

    private fun connect(prepare: StandInHeadphones.() -> Unit = {}) {
        bell = StandInHeadphones.install(Model.BELL).single().apply(prepare)
        home = Wire.toHome(Model.BELL) as BellHomeScreenActivity
        Wire.started(home)
    }

    @Test
    fun startupReadsBatteryInformationAndSettingsOverBrEdr() {
        connect { batteryLeft = 64; batteryRight = 33; assistant = 2; autoTimer = 4; wearDetection = 1; language = 3; leftBud = 0; rightBud = 1 }

        // Bell connects over BR/EDR, recorded as transport 1; the Kelvin test expects 0 over BLE.
        assertEquals(1, DeviceData.transportType)
        // every request went out framed for RFCOMM: start of frame, version, flags, payload length
        val sent = PacketList.getPacketList().filter { it.sendRecv == 1 }.map { it.values }
        assertTrue(sent.isNotEmpty())
        // Masks each byte to 0..255 so 0xFF compares as 255 rather than -1. The fourth byte must
        // equal the frame size minus 8, so a 12-byte frame carries 4.
        sent.forEach { assertEquals(listOf(0xFF, 1, 0, it.size - 8), it.take(4).map { b -> b.toInt() and 0xFF }) }
        // Compared as a set: only presence matters, not order or repeats.
        val received = bell.received.map { Wire.hex(it) }.toSet()
        for (command in listOf(0x24, 0x23, 0x22, 0x1B, 0x1E, 0x31, 0x30, 0x34, 0x15, 0x07)) {
            assertTrue("%04x".format(command), packet(0x664, command) in received)
        }
        // 0x0202 is the EQ preset read that getPreset sends in the next test.
        assertTrue(packet(0x664, 0x0202) in received)

        assertEquals(listOf(64, 33), listOf(DeviceData.primaryBatteryLevel, DeviceData.secondaryBatteryLevel))
        // With leftBud = 0 and rightBud = 1, the right bud is expected as master and the other bud
        // as connected.
        assertEquals(listOf(false, true, true), listOf(DeviceData.isLeftBudMaster, DeviceData.isRightBudMaster, DeviceData.isSlaveBudConnected))
        assertEquals(Wire.version(bell.firmwareVersion), Wire.version(DeviceData.firmwareVersion))
        assertEquals(bell.serialNumber, DeviceData.serialNumber)
        assertEquals(VoicePromptLanguage.valueOf(3), DeviceData.voicePromptLanguage)
        assertEquals(2, DeviceData.currentAssistantSetting)
        assertEquals(4, DeviceData.currentAutoTimerSetting)
        // The prepared wearDetection = 1 shows up here as auto pause enabled.
        assertTrue(DeviceData.isAutoPauseEnabled)
        assertEquals(bell.ancMode, DeviceData.cachedAncPreset)
        assertEquals(bell.eqPreset, DeviceData.cachedEqPreset)
        assertEquals(emptyList<String>(), errors.reported)
    }

    @Test
    fun eqPresetIsSetAndReadBack() {
        connect()
        home.addListener(eqListener())

        assertEquals(listOf(packet(0x664, 0x0201, 1)), sentDuring(bell) { home.setPreset(1, true) })
        assertEquals(1, bell.eqPreset)
        bell.eqPreset = 4
        assertEquals(listOf(packet(0x664, 0x0202)), sentDuring(bell) { home.getPreset() })

        // A read fires onGetPreset and then onSetPreset with the read value, so the screen applies
        // the preset it reads.
        assertEquals(listOf("onSetPreset 1", "onGetPreset 4", "onSetPreset 4"), heard)
        assertEquals(4, DeviceData.cachedEqPreset)
    }

    @Test
    fun ancNotificationModesAndAmbientLevel() {
        connect()
        home.addListener(ancListener())

        // the headphones switch to ambient themselves: the screen follows and reads the level
        assertEquals(listOf(packet(0x664, 0x07)), sentDuring(bell) { Wire.reply(bell, 0x42, 1, 2) })
        assertEquals(2, DeviceData.cachedAncPreset)

        assertEquals(listOf(packet(0x664, 0x02, 1)), sentDuring(bell) { home.setAnc(1) })
        // the slider's 3 goes out as level 4 (Bell shows level - 1)
        assertEquals(listOf(packet(0x664, 0x06, 0, 4)), sentDuring(bell) { home.setEnvironmentLevel(3) })
        // Its traffic is not checked; its effect is the "setEnvironmentLevel 4" entry in heard.
        sentDuring(bell) { home.getEnvironmentLevel() }
        assertEquals(listOf(packet(0x664, 0x10)), sentDuring(bell) { home.setAncOff() })

        // Order: mode and level from the notification, setAnc(1), the level set's bare
        // confirmation, the raw level read of 4, then ANC off.
        assertEquals(listOf("setEnvironment", "setEnvironmentLevel 2", "setAncOn", "setEnvironmentLevel", "setEnvironmentLevel 4", "setAncOff"), heard)
        assertEquals(listOf(0, 4), listOf(bell.ancMode, bell.ambientLevel))
        assertEquals(0, DeviceData.cachedAncPreset)
        // The device holds 4 but the screen caches 3, one less, matching the offset applied when
        // the slider value was sent.
        assertEquals(3, home.getCachedEnvLevel())
    }

    @Test
    fun pauseWithAmbientChangesOnlyTheTapGestures() {
        connect()
        val before = bell.gestures.copyOf()

        assertEquals(listOf(packet(0x664, 0x12, 0x80, 0x80, 2, 2, 0x80, 0x80, 0x80, 0x80)), sentDuring(bell) { home.sendPauseWithAmbient(true) })

        // Only indices 2 and 3 may change, both to 2, matching the two 2 bytes in the frame; each
        // gesture sent as 0x80 must stay as it was.
        assertEquals(before.copyOf().also { it[2] = 2; it[3] = 2 }.toList(), bell.gestures.toList())
        assertEquals(emptyList<String>(), errors.reported)
    }

    @Test
    fun autoTimerThenPowerOffReturnsToScanning() {
        connect()
        // The timer handler belongs to the home screen; the test fails here if it is null.
        val timer = home.timerHandler!!

        assertEquals(listOf(packet(0x664, 0x1A, 1)), sentDuring(bell) { timer.setAutoTimer(1) })
        assertEquals(1, bell.autoTimer)
        // Setting the timer alone opens no other screen.
        assertEquals(emptyList<String>(), Wire.started(home))

        // Arms power off, so the next timer write of 128 (sent as 0x80) turns the headphones off
        // and the app returns to scanning.
        timer.setPowerOff(true)
        assertEquals(listOf(packet(0x664, 0x1A, 0x80)), sentDuring(bell) { timer.setAutoTimer(128) })
        assertFalse(bell.isConnected)
        // distinct() ignores repeated starts of the same screen.
        assertEquals(listOf("ScanningActivity"), Wire.started(home).distinct())
    }

    @Test
    fun settingsHandlersSendAndParseOverBrEdr() {
        connect()
        // the settings screens' handlers, sending through the home screen's queue (the listener sends for the manager)
        val assistant = AssistantHandler(home, object : AssistantManager.RhapManagerListener {
            override fun onGetSmartAssistantState(smartAssistantState: Int) { heard += "assistant $smartAssistantState" }
            override fun onSetSmartAssistantState() { heard += "assistant set" }
            override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface) =
                home.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
        })
        val wear = WearDetectionHandler(home, object : WearDetectionManager.RhapManagerListener {
            override fun onGetWearDetectionState(state: Int) { heard += "wear $state" }
            override fun onSetWearDetectionState() { heard += "wear set" }
            override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface) =
                home.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
        })
        val enhancements = EnhancementsHandler(home, object : EnhancementsManager.RhapManagerListener {
            override fun onGetCinemaState(state: Int) { heard += "cinema $state" }
            override fun onGetGamingState(state: Int) { heard += "gaming $state" }
            override fun onSetCinemaState() { heard += "cinema set" }
            override fun onSetGamingState() { heard += "gaming set" }
            override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface) =
                home.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
        })

        // Each sentDuring block captures one call, so the joined list keeps request order: set,
        // then get, for each feature.
        val sent = sentDuring(bell) { assistant.setSmartAssistant(3) } + sentDuring(bell) { assistant.getSmartAssistant() } +
            sentDuring(bell) { wear.setWearDetection(2) } + sentDuring(bell) { wear.getWearDetection() } +
            sentDuring(bell) { enhancements.setCinemaState(1) } + sentDuring(bell) { enhancements.getCinemaState() } +
            sentDuring(bell) { enhancements.setGamingState(1) } + sentDuring(bell) { enhancements.getGamingState() }

        assertEquals(listOf(packet(0x664, 0x1D, 3), packet(0x664, 0x1E), packet(0x664, 0x21, 2), packet(0x664, 0x22),
            packet(0x664, 0x16, 1), packet(0x664, 0x17), packet(0x664, 0x18, 1), packet(0x664, 0x19)), sent)
        // Each set is confirmed before its get reports the value just written, e.g. "assistant 3"
        // after setSmartAssistant(3).
        assertEquals(listOf("assistant set", "assistant 3", "wear set", "wear 2", "cinema set", "cinema 1", "gaming set", "gaming 1"), heard)
        assertEquals(emptyList<String>(), errors.reported)
    }

    @Test
    fun findMeToneStartsAndStops() {
        connect()
        // Built directly on the home screen; it takes no listener.
        val findMe = FindMeRhapHandler(home)

        assertEquals(listOf(packet(0x664, 0x32, 1)), sentDuring(bell) { findMe.sendAlert() })
        assertEquals(1, bell.findMeTone)
        assertEquals(listOf(packet(0x664, 0x32, 0)), sentDuring(bell) { findMe.cancelAlert() })
        assertEquals(0, bell.findMeTone)
        // Both lists are joined so one assertion shows the tone raised no error and opened no
        // screen.
        assertEquals(emptyList<String>(), errors.reported + Wire.started(home))
    }

    @Test
    fun remoteControlsSkipAndPlayFollowTheDevice() {
        connect()
        // Runs the app for 2000 ms before clicking, so whatever the screen posts in that time has
        // run before the clicks.
        AppDriver.idle(2000)

        // Seek forward and back are the same 0x0200 control command with arguments 8 and 9; the
        // click goes through the layout's click handling, not a direct call.
        assertEquals(listOf(packet(0x664, 0x0200, 8)), sentDuring(bell) { AppDriver.click(home, R.id.mc_seek_forward_layout) })
        assertEquals(listOf(packet(0x664, 0x0200, 9)), sentDuring(bell) { AppDriver.click(home, R.id.mc_seek_back_layout) })
        // play: the headphones start and notify 0x46 [0] (playing), and the button turns to pause
        assertEquals(listOf(packet(0x664, 0x0200, 3)), sentDuring(bell) { home.remoteGaiaHandler!!.sendControlCommand(3) })
        assertFalse(bell.paused)
        val button = home.findViewById<ImageView>(R.id.mc_play_pause)
        // Robolectric's drawable shadow records which resource the icon was built from, showing
        // the screen followed the play notification.
        assertEquals(R.drawable.pause_circle, shadowOf(button.drawable).createdFromResId)
        assertEquals(emptyList<String>(), errors.reported + Wire.started(home))
    }

    /**
     * Records each EQ callback in heard. sendRHAPPacket returns false and carries no frames, since
     * the home screen sends them itself.
     */
    private fun eqListener() = object : EqualizerRhapHandler.RhaEQRhapManagerListener {
        override fun onClearEQ() { heard += "onClearEQ" }
        override fun onSetPreset(preset: Int) { heard += "onSetPreset $preset" }
        override fun onSetLastPreset() { heard += "onSetLastPreset" }
        override fun sendRHAPPacket(rhapPacket: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface) = false
        override fun onGetPreset(preset: Int) { heard += "onGetPreset $preset" }
        override fun onGetControlActivationState(control: Int, activated: Boolean) {}
        override fun onControlNotSupported(control: Int) { heard += "onControlNotSupported %04x".format(control) }
    }

    /**
     * Records ANC callbacks the same way; the overloads with and without a level differ in heard
     * by whether a number follows the name.
     */
    private fun ancListener() = object : ANCRhapHandler.RhaANCRhapManagerListener {
        override fun setAncLevel(level: Int) { heard += "setAncLevel $level" }
        override fun setAncLevel() { heard += "setAncLevel" }
        override fun setEnvironmentLevel() { heard += "setEnvironmentLevel" }
        override fun setAncOn() { heard += "setAncOn" }
        override fun setAncOff() { heard += "setAncOff" }
        override fun setSpeech() { heard += "setSpeech" }
        override fun setEnvironment() { heard += "setEnvironment" }
        override fun setQA() { heard += "setQA" }
        override fun setSpeechLevel(level: Int) { heard += "setSpeechLevel $level" }
        override fun setSpeechLevel() { heard += "setSpeechLevel" }
        override fun setEnvironmentLevel(level: Int) { heard += "setEnvironmentLevel $level" }
        override fun clearAll() { heard += "clearAll" }
        override fun errorEnvLevel(error: Int) { heard += "errorEnvLevel $error" }
        override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface) = false
    }
}
