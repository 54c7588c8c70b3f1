package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.voiceprompts.VoicePromptLanguage
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.Wire.packet
import com.taltetix.rhaconnect.rhap.Wire.reply
import com.taltetix.rhaconnect.rhap.Wire.sentDuring
import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.CustomEQHandler
import com.taltetix.rhaconnect.rhap.handlers.EqualizerRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.ShareRhapHandler
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInHeadphones
import standin.StandInHeadphones.Model

/**
 * Kelvin (GAIA v2 table, BLE over GATT, EQ on the Qualcomm vendor 10): each command family from its home screen, to
 * the wire and back; then the error paths: an unsuccessful status, a reply nothing waits for, a malformed payload.
 */
@RunWith(RobolectricTestRunner::class)
class KelvinProtocolTest {

    private val errors = Wire.Errors()
    private lateinit var home: KelvinHomeScreenActivity
    private lateinit var kelvin: StandInHeadphones
    private val heard = mutableListOf<String>()

    @Before
    fun setUp() {
        AppDriver.setUp()
        // Planted inside the AppDriver lifetime and removed before it ends, as in the Bell test.
        errors.plant()
    }

    @After
    fun tearDown() {
        errors.uproot()
        AppDriver.tearDown()
    }

    private fun connect(prepare: StandInHeadphones.() -> Unit = {}) {
        kelvin = StandInHeadphones.install(Model.KELVIN).single().apply(prepare)
        home = Wire.toHome(Model.KELVIN) as KelvinHomeScreenActivity
        Wire.started(home)
    }

    @Test
    fun startupReadsSettingsAncAndEqOverBle() {
        connect { assistant = 3; autoTimer = 1; wearDetection = 1; language = 8; ancMode = 4; ancLevel = 2; speechLevel = 3; ambientLevel = 1; eqPreset = 0 }

        // 0 is the BLE transport value; the Bell test expects 1.
        assertEquals(0, DeviceData.transportType)
        // Kept as a list, but only membership is tested.
        val received = kelvin.received.map { Wire.hex(it) }
        for (command in listOf(0x22, 0x1B, 0x1E, 0x34, 0x15, 0x07, 0x14, 0x20)) {
            assertTrue("%04x".format(command), packet(0x664, command) in received)
        }
        // The EQ preset read goes to vendor 10 as 0x0294, not the 0x0202 Bell uses.
        assertTrue(packet(10, 0x0294) in received)
        // firmware and serial come from the GATT Device Information service, not from RHAP
        assertTrue(received.none { it == packet(0x664, 0x30) || it == packet(0x664, 0x31) })
        assertEquals(Wire.version(kelvin.firmwareVersion), Wire.version(DeviceData.firmwareVersion))

        assertEquals(3, DeviceData.currentAssistantSetting)
        assertEquals(1, DeviceData.currentAutoTimerSetting)
        assertTrue(DeviceData.isAutoPauseEnabled)
        assertEquals(VoicePromptLanguage.valueOf(8), DeviceData.voicePromptLanguage)
        // Each prepared ANC and EQ value (4, 2, 3, 1, 0) must reach its own DeviceData cache, in
        // the same order.
        assertEquals(listOf(4, 2, 3, 1, 0), listOf(DeviceData.cachedAncPreset, DeviceData.cachedAncLevel,
            DeviceData.cachedAncSpeechLevel, DeviceData.cachedAncEnvLevel, DeviceData.cachedEqPreset))
        assertEquals(emptyList<String>(), errors.reported)
    }

    @Test
    fun eqPresetGoesToTheQualcommVendor() {
        connect()
        home.addListener(eqListener())

        // On Kelvin, setPreset(3) sends 0x0214 to vendor 10 with the preset as its only payload
        // byte.
        assertEquals(listOf(packet(10, 0x0214, 3)), sentDuring(kelvin) { home.setPreset(3, true) })
        assertEquals(3, kelvin.eqPreset)
        assertEquals(listOf("onSetPreset 3"), heard)
    }

    @Test
    fun customEqGainIsSetAndReadBackSigned() {
        connect()
        val customEq = home.getCustomEQHandler()!!
        customEq.setListener(object : CustomEQHandler.CustomEQHandlerInterface {
            override fun handleGain(type: Int, band: Int, gain: Int) { heard += "gain $type $band $gain" }
            override fun handleQ(type: Int, band: Int, q: Int) { heard += "q $type $band $q" }
            override fun handleGainConfirmation(type: Int, band: Int, gain: Int) { heard += "gain set $type $band $gain" }
            override fun handleQConformation(type: Int, band: Int, q: Int) { heard += "q set $type $band $q" }
        })

        // bank 1, band 3, gain (2) = -180 (-3 dB x 60), recalculate coefficients
        assertEquals(listOf(packet(10, 0x021A, 1, 0x32, 0xFF, 0x4C, 1)), sentDuring(kelvin) { customEq.setParameter(10, 1, 3, 2, -180, false) })
        // The read carries only the bank and the band and parameter byte, the same 1 and 0x32 as
        // the write.
        assertEquals(listOf(packet(10, 0x029A, 1, 0x32)), sentDuring(kelvin) { customEq.getParameter(10, 1, 3, 2) })
        // heard shows parameter 3 reported through the Q callbacks; 4096 checks a large positive
        // value survives the round trip.
        sentDuring(kelvin) { customEq.setParameter(10, 1, 3, 3, 4096, false) }
        sentDuring(kelvin) { customEq.getParameter(10, 1, 3, 3) }

        // Each value comes back with its sign, and each set is confirmed before the read reports
        // it.
        assertEquals(listOf("gain set 0 3 -180", "gain 0 3 -180", "q set 0 3 4096", "q 0 3 4096"), heard)
    }

    @Test
    fun ancLevelSpeechAndHearThrough() {
        connect()
        home.addListener(ancListener())

        val sent = sentDuring(kelvin) { home.setAncLevel(3) } + sentDuring(kelvin) { home.getAncLevel() } +
            sentDuring(kelvin) { home.setSpeech(1) } + sentDuring(kelvin) { home.setSpeechLevel(300) } +
            sentDuring(kelvin) { home.getSpeechLevel() } + sentDuring(kelvin) { home.setQAMode(1) }

        // setSpeechLevel(300) splits 300 = 0x012C into 1, 0x2C, high byte first.
        assertEquals(listOf(packet(0x664, 0x13, 3), packet(0x664, 0x14), packet(0x664, 0x08, 1), packet(0x664, 0x1F, 1, 0x2C),
            packet(0x664, 0x20), packet(0x664, 0x0B, 1)), sent)
        // Each set's confirmation arrives bare and each read's with its value, e.g. "setAncLevel"
        // then "setAncLevel 3".
        assertEquals(listOf("setAncLevel", "setAncLevel 3", "setSpeech", "setSpeechLevel", "setSpeechLevel 300", "setQA"), heard)
        assertEquals(listOf(1, 3, 300), listOf(kelvin.ancMode, kelvin.ancLevel, kelvin.speechLevel))
        assertEquals(listOf(1, 3, 300), listOf(DeviceData.cachedAncPreset, DeviceData.cachedAncLevel, DeviceData.cachedAncSpeechLevel))
    }

    @Test
    fun shareResultsReachTheScreen() {
        connect()
        home.addListener(object : ShareRhapHandler.RhaShareRhapManagerListener {
            override fun onSetMasterStatus(onOff: Boolean) { heard += "master $onOff" }
            override fun onSetSlaveStatus(onOff: Boolean) { heard += "slave $onOff" }
            override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandler: RhapHandlerInterface) = false
        })

        // Master and slave share use separate commands, 0x25 and 0x26, each with a one-byte
        // on/off.
        assertEquals(listOf(packet(0x664, 0x25, 1)), sentDuring(kelvin) { home.sendMasterShare(true) })
        assertEquals(listOf(packet(0x664, 0x26, 0)), sentDuring(kelvin) { home.sendSlaveShare(false) })
        assertEquals(listOf("master true", "slave false"), heard)
    }

    @Test
    fun unsuccessfulStatusIsSoftWhenNotSupportedAndHardOtherwise() {
        connect()
        home.addListener(ancListener())
        kelvin.silent = true

        home.setAnc(1)
        // 0x8002 answers command 0x02 sent by setAnc. Status 1 is handled as not supported: two
        // messages are reported, clearAll fires and no screen opens.
        reply(kelvin, 0x8002, 1)
        assertEquals(listOf("Ble.Command not supported", "Ble. Command Not Supported"), errors.reported.distinct())
        assertEquals(listOf("clearAll"), heard)
        assertEquals(emptyList<String>(), Wire.started(home))

        home.setEnvironment(1)
        // Status 5 on the 0x04 answer is a hard failure that opens ErrorHandlingActivity and still
        // calls clearAll.
        reply(kelvin, 0x8004, 5)
        assertEquals(listOf("ErrorHandlingActivity"), Wire.started(home).distinct())
        assertEquals(listOf("clearAll", "clearAll"), heard)
    }

    @Test
    fun replyNothingWaitsForIsDroppedAndTheRequestTimesOut() {
        connect()
        home.addListener(ancListener())
        // Saved so the stray assistant answer can be shown to change nothing.
        val assistant = DeviceData.currentAssistantSetting
        kelvin.silent = true

        // an answer to a command never asked for, and one to another command than the one pending
        reply(kelvin, 0x801E, 0, assistant + 1)
        home.getAncLevel()
        // 0x8015 answers 0x15, while the pending request is the 0x14 that getAncLevel sent.
        reply(kelvin, 0x8015, 0, 2)
        assertEquals(assistant, DeviceData.currentAssistantSetting)
        assertEquals(emptyList<String>(), heard + errors.reported + Wire.started(home))

        // Advancing 11 seconds lets the unanswered getAncLevel time out, which is reported and
        // opens the error screen.
        AppDriver.idle(11_000)
        assertTrue(errors.reported.toString(), "Ble.timeout" in errors.reported)
        assertEquals(listOf("ErrorHandlingActivity"), Wire.started(home).distinct())
    }

    @Test
    fun malformedPayloadsAreReportedNotApplied() {
        connect()
        home.addListener(ancListener())
        val preset = DeviceData.cachedAncPreset
        kelvin.silent = true

        home.getAllANCModes()
        // Three payload bytes after the status are rejected: the cache and listener are untouched
        // and no screen opens.
        reply(kelvin, 0x8015, 0, 2, 2, 2)
        assertEquals(listOf("Ble. Invalid Notification Payload Length"), errors.reported.distinct())
        assertEquals(listOf(preset, 0), listOf(DeviceData.cachedAncPreset, heard.size))
        assertEquals(emptyList<String>(), Wire.started(home))

        // battery notification: one level is taken, three bytes are a hard error
        reply(kelvin, 0x44, 55)
        assertEquals(emptyList<String>(), Wire.started(home))
        reply(kelvin, 0x44, 55, 56, 57)
        // last(), since the earlier soft message stays in the list.
        assertEquals("Ble.Invalid payload length", errors.reported.last())
        assertEquals(listOf("ErrorHandlingActivity"), Wire.started(home).distinct())
    }

    /**
     * Records EQ callbacks in heard, as in the Bell test.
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
     * Records ANC callbacks in heard, as in the Bell test; sendRHAPPacket returns false and
     * carries no frames.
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
