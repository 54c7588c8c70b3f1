/*
 * Shows the About screen: the app version with an update action, then the firmware version and
 * serial number when opened as connected, then legal links and analytics and credits rows. The
 * connected state comes from the IS_CONNECTED intent extra and is kept in the companion's
 * isConnected, which also decides where the toolbar's cross leads. Legal URLs take a region path
 * segment, picked by matching the device locale against a bundled region map, so initRegionMap has
 * to run before those rows are built. While alive, the activity listens on EventBus for app and
 * product manifest downloads. It then re-shows or hides the update badges on the matching rows,
 * found by their position in the option list.
 */
package com.taltetix.rhaconnect.activities.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.credits.CreditsActivity
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareUpdateVersionActivity
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.event.AppManifestDownloadEvent
import com.taltetix.rhaconnect.event.ProductManifestDownloadedEvent
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.RegionInfo
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getJsonObject
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show
import java.io.FileNotFoundException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SettingsAboutActivity : SettingsMainActivity() {

    companion object {
        /**
         * This flag is shared across all instances and is overwritten by each onCreate from the
         * intent extra.
         */
        var isConnected = false
        /**
         * This is the intent extra key; when the extra is absent, the screen treats itself as not
         * connected.
         */
        const val IS_CONNECTED = "connected"
    }

    /**
     * This stays null when the bundled region map cannot be read or parsed, which makes every
     * legal link use the "intl" segment.
     */
    private var regionInfo: RegionInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)

        // This must run before the addPairIntent calls below, because getCorrectUrlLocale reads
        // regionInfo while building the URLs.
        initRegionMap()

        addTitle(R.string.settings_general_app_version)
        addCustomClick(R.string.settings_general_app_version,
            displaySubtextString = DownloadHelper.getVersionNumber(false),
            showUpdateAvailable = DownloadHelper.shouldUpdateAppVersion()) {
            // Tapping the version row does nothing unless an app update is available. The check is
            // repeated at tap time, so a manifest that arrived after the row was built is taken
            // into account.
            if (DownloadHelper.shouldUpdateAppVersion()) {
                updateApp()
            }
        }

        isConnected = intent.getBooleanExtra(IS_CONNECTED, false)

        // Add all of the current device data.
        if (isConnected) {
            // The event handlers address rows by child index (1 for the app version, 3 with the
            // firmware comment). The order of add calls in onCreate must therefore stay in step
            // with those indices.
            addTitle(R.string.settings_general_firmware_version)
            addCustomClick(R.string.settings_general_firmware_version,
                displaySubtextString = DeviceData.firmwareVersion,
                showUpdateAvailable = DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse()) {
                // The firmware screen opens when the device type reports an available update, or
                // when the app version flags contain "enableTestForceUpdates". A null device type
                // counts as no update.
                if (DeviceData.deviceType?.shouldShowFirmwareUpdate()
                        .orFalse() || DownloadHelper.getAppVersionFlags().contains("enableTestForceUpdates")
                )
                    startSettingsActivity(FirmwareUpdateVersionActivity::class.java)
            }
            addTitle(R.string.settings_general_serial_number)
            addString(R.string.settings_general_serial_number, DeviceData.serialNumber)
        }

        // Add the legal information
        addTitle(R.string.settings_main_legal_information)
        addPairIntent(
            R.string.settings_general_privacy_policy,
            intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.headphones.example/${getCorrectUrlLocale()}/app/privacy")
            )
        )
        addPairIntent(
            R.string.settings_general_eula,
            intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.headphones.example/${getCorrectUrlLocale()}/app/eula")
            )
        )
        addPairActivity(R.string.analytics_title, activity = AnalyticsActivity::class.java)
        addPairActivity(R.string.settings_general_credits, activity = CreditsActivity::class.java)

        // Closing returns home when connected, otherwise goes back to scanning
        val toolbar =
            findViewById<RHAToolbar>(R.id.base_toolbar)
        // The flag is read when the cross is tapped rather than captured here, so it holds
        // whatever the latest onCreate of this class stored.
        toolbar.setOnCrossClick {
            if (isConnected) {
                returnToHomeScreen()
            } else {
                startActivityEnterFromLeft(ScanningActivity::class.java)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The analytics screen name follows the live DeviceData connection state, not the
        // isConnected flag taken from the intent.
        if (DeviceData.isConnected) {
            firebaseAnalytics()?.setCurrentScreen(
                this,
                Tracking.getScreenName("HELP_ABOUT"),
                Tracking.getScreenName("HELP_ABOUT")
            )
        } else {
            firebaseAnalytics()?.setCurrentScreen(
                this,
                Tracking.getScreenName("HELP_ABOUT_PRECONNECTION"),
                Tracking.getScreenName("HELP_ABOUT_PRECONNECTION")
            )
        }
        val title = getString(R.string.settings_main_about)
        setToolbarTitle(title)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: AppManifestDownloadEvent) {
        val optionLinearLayout =
            findViewById<LinearLayout>(R.id.settings_main_layout_options)
        optionLinearLayout?.let {
            // Index 1 is the app-version row, after the title added first in onCreate. Its badge
            // is re-evaluated against shouldUpdateAppVersion after each app manifest download,
            // and its subtext, the version, shows whenever it is set.
            val child = it.getChildAt(1)
            child?.let {
                val updateNotice =
                    it.findViewById<ImageView>(R.id.settings_notification)
                updateNotice?.apply {
                    if (DownloadHelper.shouldUpdateAppVersion()) {
                        show()
                    } else {
                        visibility = View.GONE
                    }
                }
                val subtext = it.findViewById<TextView>(R.id.settings_subtext)
                subtext?.apply {
                    if (text.isNotBlank()) {
                        show()
                    } else {
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    @Subscribe
    fun onEventMainThread(event: ProductManifestDownloadedEvent) {
        val optionLinearLayout =
            findViewById<LinearLayout>(R.id.settings_main_layout_options)

        optionLinearLayout?.let {
            // This runs after each product manifest download. The badge follows
            // shouldShowFirmwareUpdate, with a null device type counting as no update, the subtext
            // shows whenever it is set, and a missing child or view leaves nothing changed.
            val child = it.getChildAt(3) // Firmware Update
            child?.let {
                val updateNotice =
                    it.findViewById<ImageView>(R.id.settings_notification)
                updateNotice?.apply {
                    if (DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse()) {
                        show()
                    } else {
                        visibility = View.GONE
                    }
                }
                val subtext = it.findViewById<TextView>(R.id.settings_subtext)
                subtext?.apply {
                    if (text.isNotBlank()) {
                        show()
                    } else {
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Once the service connection is up, the service is asked for the firmware revision and
        // the serial number. If getService returns null, neither request is sent.
        presenter.service?.requestFirmwareRevision()
        presenter.service?.requestSerialNumber()
    }

    /**
     * Returns the key of the first region-map entry, in the map's iteration order, whose country
     * code equals the device country and whose language code is null or equals the device
     * language. It returns "intl" when nothing matches or the map was not loaded. For example, a
     * device locale of fr_CA gives country "ca" and language "fr": an entry with countryCode "ca"
     * and languageCode "fr" matches, as does one with "ca" and no language code, while one with
     * "ca" and "en" does not.
     */
    private fun getCorrectUrlLocale(): String {

        // API 24 and later read the first entry of the configuration's locale list, while older
        // versions use the single locale field. Both values are lower-cased so they compare with
        // the map's codes.
        var deviceCountry = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0].country.lowercase()
        } else {
            resources.configuration.locale.country.lowercase()
        }
        var deviceLanguage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0].language.lowercase()
        } else {
            resources.configuration.locale.language.lowercase()
        }

        // A region without a language code matches on country alone
        return regionInfo?.regionMap?.filter { region ->
            (region.value.languageCode == null || region.value.languageCode == deviceLanguage)
                    && region.value.countryCode == deviceCountry
        }?.keys?.firstOrNull() ?: "intl"
    }

    private fun initRegionMap() {
        try {
            // The asset is read fully and closed by use, then parsed as RegionInfo. The result is
            // stored only when parsing yields a non-null object, so a failed parse leaves
            // regionInfo null.
            val regionInfoFile =
                getJsonObject(appContext()?.assets?.open("general/region_map.json")?.bufferedReader()
                    ?.use { it.readText() }.orEmpty(), RegionInfo::class.java)
            if (regionInfoFile != null) {
                regionInfo = regionInfoFile
            }
        } catch (exception: FileNotFoundException) {
            // FileNotFoundException is a subtype of Exception, so this catch must come first to
            // get its own handling. Both paths log the exception and report a soft error, and the
            // screen still builds with the "intl" fallback.
            Tracking.logException(null, exception.message.orEmpty(), exception)
            RhaError.handleError(
                "Dld. File Not Found",
                RhaError.ErrorType.SOFT,
                0
            )
        } catch (exception: Exception) {
            // Any other failure is logged the same way, with its message appended to the reported
            // error text.
            Tracking.logException(null, exception.message.orEmpty(), exception)
            RhaError.handleError(
                "Dld. Unable to use bundled version. " + exception.message,
                RhaError.ErrorType.SOFT,
                0
            )
        }
    }
}
