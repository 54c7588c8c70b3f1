/*
 * Runs the Kelvin firmware download and the Bell voice-prompt download against a LocalS3Server
 * serving a per-test copy of stubs/test/storage/release, then checks the cached file and the
 * object keys the server was asked for. setUp has to copy the tree, start the server and publish
 * its endpoint through LocalS3Server.ENDPOINT_PROPERTY before any screen is opened. tearDown stops
 * the server and clears the property, since system properties are JVM-wide and outlive the test.
 * The screen-walking helpers come from FirmwareUpdateTest.kt.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import com.taltetix.rhaconnect.AppDriver
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInHeadphones
import standin.StandInHeadphones.Model
import storage.LocalS3Server
import java.io.File

/** The same downloads in a build type containing "ch", from the local S3 stand-in: run with -DbuildType=releasech. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateChinaTest {

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: LocalS3Server

    @Before
    fun setUp() {
        AppDriver.setUp()
        val storage = tmp.newFolder("storage")
        File("stubs/test/storage/release").copyRecursively(File(storage, "release"))
        server = LocalS3Server(storage, 4096)
        System.setProperty(LocalS3Server.ENDPOINT_PROPERTY, server.start())
        // Marks the privacy policy and both models' first runs as seen; commit() writes
        // synchronously, so the values are stored before setUp returns and any screen reads them.
        AppDriver.preferences().edit().putBoolean("privacy policy", true)
            .putBoolean("bell first run", true).putBoolean("kelvin first run", true).commit()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(LocalS3Server.ENDPOINT_PROPERTY)
        AppDriver.tearDown()
    }

    @Test
    fun kelvinFirmwareDownloadsFromS3() {
        val screen = firmwareScreen(Model.KELVIN)
        download(screen, progressShown = false) // 1 KB: the S3 client reports its progress with the end
        assertTrue(File(screen.cacheDir, "atlas-01.04.00.00.bin").isFile)
        // The requested keys are the failure message, so a miss shows every key that was asked
        // for; containsAll allows other requests as well, and only these three must appear, in any
        // order.
        assertTrue(server.requestedKeys.toString(), server.requestedKeys.containsAll(listOf(
            "release/config/rhaconnect/1.0.0/1.0.0/rhaconnect-manifest-android-1.0.0.json",
            "release/products/atlas/1/atlas-manifest-1.0.0.json",
            "release/products/atlas/1/atlas-01.04.00.00.bin")))
    }

    @Test
    fun bellVoicePromptDownloadsFromS3() {
        // The version is set before connect(), and the voice-prompt key checked below carries the
        // same version number, 02.01.00.00.
        StandInHeadphones.install(Model.BELL).first().firmwareVersion = "02.01.00.00"
        downloadVoicePrompt(connect(scanning(), Model.BELL))
        assertTrue(server.requestedKeys.toString(),
            server.requestedKeys.contains("release/products/truecontrol/1/truecontrol-02.01.00.00-voiceprompt-french.bin"))
    }
}
