package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.devices.DeviceData
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInHeadphones

@RunWith(RobolectricTestRunner::class)
class ProbeTests3Test {
    @Before fun setUp() = AppDriver.setUp()
    @After fun tearDown() = AppDriver.tearDown()

    private fun probe(m: StandInHeadphones.Model) {
        timber.log.Timber.uprootAll()
        timber.log.Timber.plant(object : timber.log.Timber.Tree() { override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (m != StandInHeadphones.Model.BELL) println("PROBE T " + message.take(150)) } })
        val home = AppDriver.toHome(m)
        AppDriver.settle(3000)
        val p = StandInHeadphones.get(m)
        println("PROBE $m home=${home.javaClass.simpleName} transport=${DeviceData.transportType}")
        p.received.forEach { println("PROBE  " + it.joinToString(" ") { b -> "%02x".format(b) }) }
        println("PROBE fw=${DeviceData.firmwareVersion} sn=${DeviceData.serialNumber} lang=${DeviceData.voicePromptLanguage} assist=${DeviceData.currentAssistantSetting} timer=${DeviceData.currentAutoTimerSetting} pause=${DeviceData.isAutoPauseEnabled} play=${DeviceData.isAutoPlayEnabled} anc=${DeviceData.cachedAncPreset} eq=${DeviceData.cachedEqPreset}")
        println("PROBE dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog())
        println("PROBE next=" + org.robolectric.Shadows.shadowOf(home).peekNextStartedActivity())
    }
    fun bell() = probe(StandInHeadphones.Model.BELL)
    @Test fun kelvin() = probe(StandInHeadphones.Model.KELVIN)
    @Test fun maxwell() = probe(StandInHeadphones.Model.MAXWELL)
}
