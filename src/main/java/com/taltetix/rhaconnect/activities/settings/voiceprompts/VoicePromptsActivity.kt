/*
 * Drives the voice-prompt update screen for a connected device by swapping three fragments in one
 * container: the language list (download), a battery check shown once a file is downloaded, and
 * the upload screen. The user picks a language, and onFileDownloaded stores the file and its size
 * and shows the battery check. The general button then leads through a confirm dialog to
 * handleUpdateClick, and startUpgrade hands the stored file to the presenter. Device replies
 * arrive through MainRhapHandler callbacks that write into the shared DeviceData object. Meanwhile
 * updateProgress, updateUploadUI and updateProgressUI turn upload progress into a bar, body text
 * and a time estimate, and a network callback keeps the wifi and internet flags that gate
 * downloading and the no-wifi snackbar.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import android.animation.Animator
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.FirmwareUpdatePromptFragment
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.FirmwareUpdateVersionContract
import com.taltetix.rhaconnect.activities.presenters.FirmwareUpdateVersionPresenter
import com.taltetix.rhaconnect.activities.settings.FirmwareUpdatePromptInterface
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareBatteryFragment
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareBatteryFragmentInterface
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareUpdateFragmentInterface
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareUpdateVersionActivity
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareUpgradeFragment
import com.taltetix.rhaconnect.controls.CircularDeterminateProgressBar
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.MainRhapManager
import com.taltetix.rhaconnect.rhap.handlers.MainRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.services.RhaGattBleService
import com.taltetix.rhaconnect.utils.AnimationListener
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.RhaPacket
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.then
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber
import java.io.File
import kotlin.experimental.and
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Acts as the presenter's view, the RHAP listener and packet sender, and the callback target for
 * the battery, upload and update-prompt fragments, so most of its methods are called by those
 * collaborators rather than by this class.
 */
class VoicePromptsActivity : ServiceActivity<FirmwareUpdateVersionContract.View, FirmwareUpdateVersionPresenter>(),
  FirmwareUpdateVersionContract.View, MainRhapManager.MainRhapManagerListener,
  RhapSendInterface, FirmwareBatteryFragmentInterface, FirmwareUpdateFragmentInterface,
  FirmwareUpdatePromptInterface {
  /**
   * Created in onServiceConnected and null until the service is bound, which is why both request
   * methods check it before sending anything.
   */
  private var mainGaiaHandler: MainRhapHandler? = null
  /**
   * A single snackbar is built lazily and then reused; handleNoWifiSnackbar only recolours and
   * reshows it.
   */
  private var snackbar: Snackbar? = null
  /**
   * Language code of the last downloaded file, written to shared preferences by completeUpgrade.
   */
  private var language: String? = null
  private var voicePromptFile: File? = null
  /**
   * Both fragment fields are replaced with fresh instances after a cancelled upload, so the
   * isAdded checks throughout always refer to the current pair.
   */
  internal var firmwareDownloadFragment = VoicePromptsDownloadFragment.newInstance()
  internal var firmwareUpgradeFragment = FirmwareUpgradeFragment.newInstance()
  private var firmwareBatteryFragment: FirmwareBatteryFragment? = null
  /**
   * Minutes shown in the upload text; it starts at the 25-minute cap and changes only when
   * updateProgressUI recalculates it.
   */
  private var timeRemaining = 25
  /**
   * Whole percent at which the estimate was last recalculated; while it is 0, every call
   * recalculates.
   */
  private var lastProgress = 0
  /**
   * elapsedRealtime of the last recalculation; it starts at 0, so the first interval is measured
   * from device boot and the first estimate lands on the 25-minute cap.
   */
  private var upgradeStartTime: Long = 0
  protected var firmwareUpdatePromptFragment: FirmwareUpdatePromptFragment? = null
  var hasUserGotConnection = false
  private var isDownloadPaused = false
  private var fileSize: String? = null
  /**
   * Set when the user stops the upload or an error prompt appears; it blocks further progress
   * updates, stops the artificial timer on its next tick and suppresses the stop prompt.
   */
  private var isUpgradeCancelled = false
  override var lostConnectionPrompt: RHADialog? = null
  override var mockTimer: CountDownTimer? = null
  /**
   * Upload percent after division by the protocol's voice-prompt multiplication factor; the base
   * that the artificial timer interpolates from.
   */
  internal var currentProgress: Double = 0.0
  /**
   * Non-null only while the artificial phase runs, and updateProgress checks it so that only one
   * phase is ever started.
   */
  internal var artificialTimer: CountDownTimer? = null
  /**
   * Both connection flags reflect the network most recently reported to the callback, not all
   * networks together.
   */
  var isUserOnWifi = false
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setActivityView(R.layout.activity_voice_prompts)
    setToolbarTitle(R.string.settings_main_voice_prompts)
    // Keeps the display on so a long download or upload is not left running behind a switched-off
    // screen.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    initClicks()
    displayNewFragment(firmwareDownloadFragment)
    // Registered straight away so the connection flags are filled before the user first taps
    // download.
    checkIfDeviceUsingWifi()
  }

  override fun onResume() {
    super.onResume()
    firebaseAnalytics()?.setCurrentScreen(
      this,
      Tracking.getScreenName("UPDATE_VOICE_PROMPT"),
      Tracking.getScreenName("UPDATE_FIRMWARE")
    )
    // If the update prompt was shown and its button was pressed, coming back clears the list
    // selection and removes the prompt; commitAllowingStateLoss lets the removal go through even
    // after state has been saved.
    firmwareUpdatePromptFragment?.let { prompt ->
      if (prompt.isAdded.orFalse() && prompt.buttonClicked) {
        firmwareDownloadFragment.onItemSelected(-1)
        supportFragmentManager.beginTransaction()
          .remove(prompt)
          .commitAllowingStateLoss()
      }
    }
  }

  override fun onPause() {
    super.onPause()
    // Upgrade mode is switched off when the screen is left, except while an upload is running, so
    // leaving mid-transfer keeps upgrade mode on.
    if (presenter.service?.isUpgrading().orFalse().not()) {
      presenter.service?.enableUpgrade(false)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    networkCallback?.let {
      (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(it)
    }
    networkCallback = null
    // Same rule as onPause, applied again at destruction.
    if (presenter.service?.isUpgrading().orFalse().not()) {
      presenter.service?.enableUpgrade(false)
    }
  }

  override fun onBackPressed() {
    // Branches are tried in order and only the first match runs: an open prompt swallows back, a
    // running upload asks to stop, the battery check returns to the list, an active download asks
    // to cancel, and otherwise the activity closes.
    when {
      firmwareUpdatePromptFragment?.isAdded.orFalse() -> {
        // don't close on back pressed when we are on the firmwareUpdatePromptFragment
      }
      firmwareUpgradeFragment.isAdded && !isUpgradeCancelled -> {
        showFirmwareStopUploadPrompt()
      }
      firmwareBatteryFragment?.isAdded.orFalse() -> {
        // -1 clears the selected row so the list reappears with nothing chosen.
        firmwareDownloadFragment.selectedPosition = -1
        displayNewFragment(firmwareDownloadFragment)
        findViewById<TextView>(R.id.settings_voice_prompt_general_button).gone()
        setToolbarTitle(R.string.settings_main_voice_prompts)
      }
      firmwareDownloadFragment.isAdded && firmwareDownloadFragment.isDownloading -> {
        firmwareDownloadFragment.showCancelDownloadDialog()
      }
      else -> {
        super.onBackPressed()
      }
    }
  }

  fun fadeActionBar(fadeIn: Boolean) {
    // Returning when alpha is already at the target avoids restarting the animation and
    // re-toggling the toolbar.
    if (fadeIn && findViewById<View>(R.id.settings_contextual_action_bar).alpha == 1f) {
      return
    }
    if (!fadeIn && findViewById<View>(R.id.settings_contextual_action_bar).alpha == 0f) {
      return
    }
    findViewById<View>(R.id.settings_contextual_action_bar).animate()
      .alpha(fadeIn.then(1f) ?: 0f)
      .setDuration(200)
      .setListener(object : AnimationListener() {
        override fun onAnimationStart(animation: Animator?) {
          super.onAnimationStart(animation)
          val view = findViewById<View>(R.id.settings_contextual_action_bar)
          if (fadeIn) {
            view.show()
          } else {
            view.visibility = View.VISIBLE
          }
        }

        override fun onAnimationEnd(animation: Animator?) {
          super.onAnimationEnd(animation)
          val view = findViewById<View>(R.id.settings_contextual_action_bar)
          if (!fadeIn) {
            view.gone()
          } else {
            view.visibility = View.VISIBLE
          }
        }
      }
      )
      .setInterpolator(AccelerateInterpolator())
      .start()
    // The toolbar is switched the opposite way, so the contextual bar takes its place while shown.
    if (fadeIn) {
      goneToolbar()
    } else {
      showToolbar()
    }
  }

  fun showUpdateFirmwareFragment() {
    // Built once and reused, so onResume inspects the same instance that was displayed.
    if (firmwareUpdatePromptFragment == null) {
      firmwareUpdatePromptFragment = FirmwareUpdatePromptFragment.newInstance(false)
    }
    firmwareUpdatePromptFragment?.let { updateFirmwareFragment ->
      displayFragmentFullScreen(updateFirmwareFragment, R.id.base_activity_full_container)
    }
  }

  override fun onServiceConnected() {
    Timber.d("onServiceConnected")
    // The handler gets this activity as both sender and listener; adding the listener before the
    // requests means the battery and language replies reach the callbacks below.
    mainGaiaHandler = MainRhapHandler(this, this)
    mainGaiaHandler?.addListener(this)
    requestBatteryLevels()
    requestVoicePromptLanguage()
    mainGaiaHandler?.getChargerNotifications()

    presenter.service?.requestBatteryNotifications()
  }

  /**
   * Requests the battery levels from the device.
   */
  private fun requestBatteryLevels() {
    // Needs both the handler and a bound service; if either is missing it only logs and sends
    // nothing, and nothing here retries.
    if (mainGaiaHandler == null) {
      Timber.d("requestBatteryLevels() mainGaiaHandler is null")
      return
    }
    if (presenter.service == null) {
      Timber.d("requestBatteryLevels() presenter.getService() is null")
      return
    }
    Timber.d("requestBatteryLevels() requesting battery levels")
    mainGaiaHandler?.getBatteryLevels()
  }

  /**
   * Requests the Voice Prompt Language from the device.
   */
  private fun requestVoicePromptLanguage() {
    // Same guard as requestBatteryLevels, for the language request.
    if (mainGaiaHandler == null) {
      Timber.d("requestVoicePromptLanguage() mainGaiaHandler is null")
      return
    }
    if (presenter.service == null) {
      Timber.d("requestVoicePromptLanguage() presenter.getService() is null")
      return
    }
    Timber.d("requestVoicePromptLanguage() requesting battery levels")
    mainGaiaHandler?.getVoicePromptLanguage()
  }

  override fun sendRHAPPacket(
    packet: ByteArray,
    canOverwriteExistingData: Boolean,
    rhapHandlerInterface: RhapHandlerInterface
  ): Boolean {
    presenter.sendRHAPPacket(packet, canOverwriteExistingData, rhapHandlerInterface)
    // A set high bit in the third byte marks a packet that came back from the device, so 0x81 &
    // 0x80 gives 0x80 and is logged while 0x01 is not; the packet is still sent either way.
    if (packet.size >= 3 && packet[2].and(0x80.toByte()) == 0x80.toByte()) {
      Tracking.logException(
        null,
        "Trying to send a packet that has been returned from device ${ByteArrayUtils.byteArrayToHexString(packet)}"
      )
    }
    // The packet is queued with its handler so that onRhapPacketTimeout can find the handler again
    // from the raw bytes; without a service nothing is queued and false is returned.
    return if (presenter.service != null) {
      val gaiaPacket = RhaPacket(packet, rhapHandlerInterface)
      presenter.addPacketToGaiaQueue(gaiaPacket)
      Timber.d("gaiaQueue add packet ${ByteArrayUtils.byteArrayToHexString(packet)}")
      // The service's send result is returned, with a null service result counted as false.
      return presenter.service?.sendRHAPPacket(packet, canOverwriteExistingData).orFalse()
    } else {
      false
    }
  }

  override fun onReceiveRhapEvent(data: ByteArray) {
    mainGaiaHandler?.onReceiveRHAPPacket(data)
  }

  override fun onChargerConnected(isDeviceOnCharge: Boolean) {
    Timber.d("isDeviceOnCharge")
    // Stored in the shared DeviceData object rather than held by this activity.
    DeviceData.isMasterOnCharge = isDeviceOnCharge
  }

  override fun onVoicePromptLanguage(language: Int) {
    // The numeric code is mapped through VoicePromptLanguage.valueOf, and the list is refreshed
    // only while it is attached.
    DeviceData.voicePromptLanguage = VoicePromptLanguage.valueOf(language)
    if (firmwareDownloadFragment.isAdded) {
      firmwareDownloadFragment.updateCurrentVoicePromptLanguage()
    }
  }

  override fun onBatteryLevels(primaryBatteryLevel: Int, secondaryBatteryLevel: Int) {
    DeviceData.primaryBatteryLevel = primaryBatteryLevel
    DeviceData.secondaryBatteryLevel = secondaryBatteryLevel
    // orFalse covers both a battery fragment that was never created and one that is not attached.
    if (firmwareBatteryFragment?.isAdded.orFalse()) {
      firmwareBatteryFragment?.notifyBatteryUpdate()
    }
  }

  override fun onRhapPacketTimeout(rawData: ByteArray) {
    // Ignored while finishing; otherwise every timeout ends in a HARD RhaError, whether or not a
    // handler was found.
    if (isFinishing) return
    val rhapInterface = presenter.getRhapHandlerInterface(rawData)
    // A missing handler is only logged; the hard error below still follows.
    if (rhapInterface == null) {
      Tracking.logException(
        null,
        "onRhapPacketTimeout Failed to get rhapInterface for packet ${ByteArrayUtils.byteArrayToHexString(rawData)}"
      )
    }

    Tracking.logException(
      null,
      "onRhapPacketTimeout disconnecting as packet has timed out ${ByteArrayUtils.byteArrayToHexString(rawData)}"
    )

    RhaError.handleError(
      "App.Packet timeout ${ByteArrayUtils.byteArrayToHexString(rawData)}",
      RhaError.ErrorType.HARD,
      0
    )
  }

  /**
   * Restores the action bar after a download: it hides the progress ring, re-enables the download
   * icon, clears the selection and fades the bar out.
   */
  fun resetDownloadViews() {
    val progressBar = findViewById<CircularDeterminateProgressBar>(R.id.contextual_action_bar_progress)
    progressBar.gone()
    findViewById<AppCompatImageView>(R.id.contextual_action_bar_download).show()
    findViewById<ImageView>(R.id.contextual_action_bar_download).isEnabled = true
    firmwareDownloadFragment.onItemSelected(-1)
    fadeActionBar(false)
  }

  fun handleNoWifiSnackbar() {
    // On wifi, any showing snackbar is dismissed; otherwise it is shown, unless it is already
    // visible, in which case it is left alone so it does not restart its timeout.
    if (isUserOnWifi) {
      snackbar?.dismiss()
      return
    }
    if (snackbar?.isShown.orFalse()) {
      return
    }
    if (snackbar == null) {
      snackbar = Snackbar.make(
        findViewById(android.R.id.content),
        getString(R.string.update_wifi_snackbar),
        Snackbar.LENGTH_LONG
      )
    }

    snackbar?.run {
      view.setBackgroundColor(resources.getColor(R.color.coral_pink, null))
      setActionTextColor(resources.getColor(R.color.white, null))
      setAction(getString(R.string.update_wifi_snackbar_close)) { dismiss() }
      show()
    }
  }

  /**
   * Once we have successfully downloaded a file:
   * load the fragment needed to begin voice prompt update.
   */
  fun onFileDownloaded(file: File, language: String, size: String) {
    Tracking.trackUserSelection("VOICE_PROMPT_DOWNLOADED", "VOICE_PROMPT_DOWNLOADED")
    voicePromptFile = file
    fileSize = size
    // Shows the translated language name, or the raw code when translatedName returns null.
    firmwareBatteryFragment =
      FirmwareBatteryFragment.newInstance(VoicePromptLanguage.translatedName(language) ?: language)
    firmwareBatteryFragment?.let { displayNewFragment(it) }
    // Kept for completeUpgrade, which records it in preferences.
    this.language = language
  }

  override fun updateBatteryLevels() {
    if (firmwareBatteryFragment?.isAdded.orFalse()) {
      firmwareBatteryFragment?.notifyBatteryUpdate()
    }
  }

  override fun updateBudBatteryCells() {
    if (firmwareBatteryFragment?.isAdded.orFalse()) {
      firmwareBatteryFragment?.notifyOnChargeUpdate()
    }
  }

  override fun setActivityTitle() {
    if (isFinishing) return
    // The title follows whichever fragment is attached: battery check, then the list, otherwise
    // the upload screen.
    setToolbarTitle(
      when {
        firmwareBatteryFragment?.isAdded.orFalse() -> {
          R.string.voice_prompt_battery_title
        }

        firmwareDownloadFragment.isAdded -> {
          R.string.settings_main_voice_prompts
        }

        else -> {
          R.string.voice_prompt_updating_title
        }
      }
    )
  }

  override fun getFileSize(): String {
    // Empty until onFileDownloaded has stored a size.
    return fileSize ?: ""
  }

  override fun setGeneralButtonText() {
    findViewById<TextView>(R.id.settings_voice_prompt_general_button).show()
  }

  override fun completeUpgrade() {
    Tracking.trackUserSelection(
      "VOICE_PROMPT_SUCCESSFUL_INSTALL",
      "VOICE_PROMPT_SUCCESSFUL_INSTALL"
    )
    // orEmpty writes an empty string when no language was stored; device data is cleared before
    // returning to onboarding.
    SharedPref.instance().write(PREF_VOICE_PROMPT_UPDATED, language.orEmpty())
    DeviceData.clearDeviceData()
    returnToOnboarding()
  }

  override fun updateProgress(progress: Double) {
    // During download, the percent goes only to the action bar ring and nothing else is updated.
    if (firmwareDownloadFragment.isAdded) {
      findViewById<CircularDeterminateProgressBar>(R.id.contextual_action_bar_progress).progress = progress.toFloat()
      return
    }
    if (firmwareUpgradeFragment.isAdded && !isUpgradeCancelled) {
      // Values of 100 or more leave currentProgress unchanged and stop the artificial timer
      // instead.
      if (progress < 100) { // keep 100%  for last upload
        currentProgress = progress / DeviceData.protocolInterface.otaVoicePromptProgressMultiplicationFactor
        // Example: 99.6 is below 100 but rounds to 100, so on a GAIA v3 OTA device the artificial
        // phase starts; a non-null artificialTimer prevents a second start.
        if (progress.roundToInt() >= 100 && DeviceData.usesGaiaV3forOta() && artificialTimer == null) {
          startArtificialProgressPhase()
        }
      } else {
        artificialTimer?.cancel()
        artificialTimer = null
      }
      // Goes through updateUploadUI with the default UI, which ends in updateProgressUI.
      updateUploadUI(defaultUI = true)
    }
  }

  private fun startArtificialProgressPhase() {
    // expected duration: three minutes per megabyte of the file
    val expectedUploadDuration =
      ("[^\\d.]".toRegex().replace(getFileSize(), "").toDouble() / 1024 / 1024 * 3).roundToLong() * 60 * 1000
    artificialTimer = object : CountDownTimer(expectedUploadDuration, 500) {
      override fun onTick(millisUntilFinished: Long) {
        if (isUpgradeCancelled) {
          cancel()
          return
        }
        // Example: with currentProgress at 60 and half the expected time gone, 60 + 40 × 0.5 puts
        // the bar at 80, so it nears 100 as the timer nears its end.
        val elapsedFraction = (expectedUploadDuration - millisUntilFinished).toDouble() / expectedUploadDuration
        val artificialProgress = currentProgress + (100 - currentProgress) * elapsedFraction
        firmwareUpgradeFragment.updateUploadProgressBar(artificialProgress.toInt())
      }

      // Nothing happens at the end; the bar holds its last tick until updateProgress receives 100
      // or more.
      override fun onFinish() {}
    }
    artificialTimer?.start()
  }

  override fun updateUploadUI(condition: String, fullBodyReplacement: String?, defaultUI: Boolean) {
    // Calls made while the upload fragment is not attached are dropped.
    if (!firmwareUpgradeFragment.isAdded) {
      return
    }

    // The paused state turns the device image off and replaces the body with fullBodyReplacement,
    // or else with the paused template with {CONDITION} filled in. A blank condition with no
    // replacement leaves the body unchanged; for example, "device is reconnected" is inserted into
    // the paused text.
    if (defaultUI.not()) {
      firmwareUpgradeFragment.updateDeviceImage(false)
      if (condition.isNotBlank() || fullBodyReplacement != null) {
        findViewById<TextView>(R.id.firmware_upload_body).text =
          fullBodyReplacement ?: getString(R.string.firmware_update_paused).replace("{CONDITION}", condition)
      }
      return
    }

    firmwareUpgradeFragment.updateDeviceImage(true)
    updateProgressUI()
  }

  override fun onFeatureSupported(feature: Int) {
    // not in use in this class
  }

  override fun onFeaturesDiscovered() {
    // not in use in this class
  }

  override fun onSmartAssistantStatus(status: Int) {
    // not in use in this class
  }

  override fun onGetAPIVersion(major: Int, minor: Int, patch: Int) {
    // not in use in this class
  }

  override fun onAutoPlayStatus(status: Int) {
    // not in use in this class
  }

  override fun onAutoPauseStatus(status: Int) {
    // not in use in this class
  }

  override fun onCinemaStatus(status: Int) {
    // not in use in this class
  }

  override fun onGamingStatus(status: Int) {
    // not in use in this class
  }

  override fun onAutoTimerStatus(status: Int) {
    // not in use in this class
  }

  override fun onGetLedControl(isLedTurnedOn: Boolean) {
    // not in use in this class
  }

  override fun onFirmwareVersion(version: String) {
    // not in use in this class
  }

  override fun onSerialNumber(serial: String) {
    // not in use in this class
  }

  override fun onInformationNotSupported(information: Int) {
    // not in use in this class
  }

  override fun onMasterSlaveStatus(previousMaster: Int, previousSlave: Int) {
    // not in use in this class
  }

  override fun resumeUpdateUI() {
    updateUploadUI(defaultUI = true)
  }

  override fun onGetBatteryLevel(primaryBatteryLevel: Int) {
    // not in use in this class
  }

  override fun onGetRSSILevel(rssiLevel: Int) {
    // not in use in this class
  }

  override fun handleCurrentDownload() {
    // Not in use in this class
  }

  override fun createPresenter(): FirmwareUpdateVersionPresenter {
    return FirmwareUpdateVersionPresenter()
  }

  override fun isUpgradeCancelled(isCancel: Boolean) {
    // Set by the upload fragment; read by back handling, updateProgress and the artificial timer.
    isUpgradeCancelled = isCancel
  }

  override fun startUpgrade() {
    // voicePromptFile is null until onFileDownloaded has run and is passed on as it is.
    presenter.startUpgrade(voicePromptFile)
  }

  override fun startFirmwareActivity() {
    startActivityEnterFromRight(FirmwareUpdateVersionActivity::class.java)
  }

  override fun showUpgradeLowBatteryPrompt() {
    if (isFinishing || isDestroyed) return
    RHADialog(this)
      .setDialogTitle(getString(R.string.upgrade_low_battery_dialog_title))
      .setTextBody(getString(R.string.upgrade_low_battery_dialog_text))
      .setSingleButton(resources.getString(R.string.button_ok))
      .setDismissable(false)
      .show()
  }

  override fun showUpgradeErrorPrompt() {
    if (isFinishing || isDestroyed) return
    // The flag is set before anything else so that later progress callbacks are ignored; pressing
    // OK sends the user to the home screen.
    isUpgradeCancelled = true
    updateUploadUI("user cancels update")

    RHADialog(this)
      .setDialogTitle(getString(R.string.upgrade_error_dialog_title))
      .setTextBody(getString(R.string.upgrade_error_dialog_text))
      .setSingleButton(resources.getString(R.string.button_ok)) {
        returnToHomeScreen()
      }
      .setDismissable(false)
      .show()
  }

  override fun showLostConnectionPrompt() {
    if (isFinishing || isDestroyed) return
    updateUploadUI("device is reconnected")

    // Kept in the field so that dismissLostConnectionPrompt can close it later.
    lostConnectionPrompt = RHADialog(this)
      .setDialogTitle(getString(R.string.upgrade_lost_connection_dialog_title))
      .setTextBody(getString(R.string.upgrade_lost_connection_dialog_text))
      .setSingleButton(resources.getString(R.string.button_ok))
      .setDismissable(false)

    lostConnectionPrompt?.show()
  }

  override fun dismissLostConnectionPrompt() {
    lostConnectionPrompt?.dismiss()
  }

  private fun updateProgressUI() {
    // The estimate is recalculated only when progress has advanced at least one whole percent
    // since the last recalculation, or while lastProgress is still 0.
    if (currentProgress.toInt() - lastProgress >= 1 || lastProgress == 0) {
      lastProgress = currentProgress.toInt()
      if (lastProgress >= 1) {
        val secondsElapsed = (SystemClock.elapsedRealtime() - upgradeStartTime) / 1000
        upgradeStartTime = SystemClock.elapsedRealtime()
        // Example: at 40% with 12 seconds since the previous step, (60 × 12) / 60 gives 12
        // minutes; integer division truncates, and the result is then capped.
        timeRemaining = ((100 - currentProgress.roundToInt()) * secondsElapsed.toInt()) / 60
        // The estimate shown is capped at 25 minutes.
        if (timeRemaining > 25) {
          timeRemaining = 25
        }
      }
    }
    firmwareUpgradeFragment.updateUploadProgressBar(currentProgress.toInt())
    // Body text: below 1% rounded shows "starting", 100% or more shows "complete", and anything
    // else fills {PERCENTAGE} and {TIME} into the resumed template.
    if (currentProgress.roundToInt() < 1) {
      firmwareUpgradeFragment.updateUploadBodyText(getString(R.string.firmware_update_starting))
      return
    }

    if (currentProgress.roundToInt() >= 100) {
      firmwareUpgradeFragment.updateUploadBodyText(getString(R.string.firmware_update_complete))
      return
    }
    firmwareUpgradeFragment.updateUploadBodyText(
      getString(R.string.firmware_update_resumed)
        .replace("{PERCENTAGE}", currentProgress.roundToInt().toString())
        .replace("{TIME}", timeRemaining.toString())
    )
  }

  private fun checkIfDeviceUsingWifi() {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // Matches networks that offer internet over cellular or wifi; every callback recomputes both
    // flags from the single network it was given.
    connectivityManager?.registerNetworkCallback(
      NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build(),
      object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          runOnUiThread { handleDeviceWifiChange(network, connectivityManager) }
        }

        override fun onLost(network: Network) {
          super.onLost(network)
          runOnUiThread { handleDeviceWifiChange(connectivityManager?.activeNetwork ?: network, connectivityManager) }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
          runOnUiThread { handleDeviceWifiChange(network, connectivityManager) }
        }
      }.also { networkCallback = it }
    )
  }

  private fun handleDeviceWifiChange(
    network: Network,
    connectivityManager: ConnectivityManager?
  ) {
    // If the network's capabilities cannot be read, as after a loss with no other network active,
    // orFalse sets both flags to false.
    isUserOnWifi =
      connectivityManager?.getNetworkCapabilities(network)
        ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI).orFalse()

    hasUserGotConnection = connectivityManager?.getNetworkCapabilities(network)
      ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).orFalse()
    if (firmwareDownloadFragment.isAdded && firmwareDownloadFragment.isDownloading && hasUserGotConnection && !isDownloadPaused) {
      // A download that is in progress, but not paused, is resumed 3 seconds after an
      // internet-capable network is reported.
      Handler().postDelayed(WifiChangeRetry(this), 3000)
    }

    // if we don't have an active network we should show the dialog when they attempt to download
    if (!hasUserGotConnection) return

    // The snackbar is considered only while the language list is attached.
    if (firmwareDownloadFragment.isAdded) {
      handleNoWifiSnackbar()
    }
  }

  private fun showLowBatteryOrDisconnectedPrompt() {
    if (isFinishing || isDestroyed) return
    RHADialog(this)
      .setDialogTitle(
        resources
          .getString(R.string.update_low_battery_or_disconnected_dialog_title)
      )
      .setTextBody(
        resources
          .getString(R.string.update_low_battery_or_disconnected_dialog_text)
      )
      .setSingleButton(resources.getString(R.string.button_ok))
      .show()
  }

  private fun initClicks() {
    // The second toolbar icon is hidden, and the toolbar action routes to onBackPressed so the
    // same ordered checks apply.
    findViewById<RHAToolbar>(R.id.base_toolbar).setHidden(cross = true)
    updateToolbarAction {
      onBackPressed()
    }

    findViewById<AppCompatImageView>(R.id.contextual_action_bar_close).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // During a download the close button asks to cancel; otherwise it clears the selection and
        // fades the bar out.
        if (firmwareDownloadFragment.isDownloading) {
          firmwareDownloadFragment.showCancelDownloadDialog()
          return
        } else {
          firmwareDownloadFragment.onItemSelected(-1)
          fadeActionBar(false)
        }
      }
    })
    findViewById<AppCompatImageView>(R.id.contextual_action_bar_download).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // Downloading is blocked when there is no internet or when the no-wifi snackbar is
        // showing, and both cases show the no-connection prompt instead.
        if (!hasUserGotConnection || snackbar?.isShown.orFalse()) {
          showNoConnectionPrompt()
          return
        }
        DownloadVoicePromptClickListener(this@VoicePromptsActivity).onClick(v)
      }
    })
    findViewById<TextView>(R.id.settings_voice_prompt_general_button).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        handleGeneralButtonClick()
      }
    })
  }

  private fun handleGeneralButtonClick() {
    // Acts only on the battery check screen.
    if (!firmwareBatteryFragment?.isAdded.orFalse()) return
    // Needs enough battery and, for earbuds, both buds connected. Example: a non-earbud at 60%
    // passes, while earbuds at 80% and 55% still fail if the right bud is not connected.
    if (doBudsHaveEnoughBattery()
      .and(
        (DeviceData.deviceType?.isDeviceEarbud().orFalse()).not()
          .or(DeviceData.isLeftBudConnected().and(DeviceData.isRightBudConnected()))
      )
    ) {
      showStartUpdatePrompt()
    } else {
      showLowBatteryOrDisconnectedPrompt()
    }
  }

  private fun handleUpdateClick() {
    // A mock device goes straight to the upload screen without touching the service.
    if (DeviceData.isMockDevice) {
      displayNewFragment(firmwareUpgradeFragment)
      findViewById<TextView>(R.id.settings_voice_prompt_general_button).gone()
      return
    }
    presenter.service?.let {
      // Upgrade mode and debug logs are enabled before the upload fragment appears; on BLE, RWCP
      // is also enabled and the MTU is set to 64.
      it.enableUpgrade(true)
      it.enableDebugLogs(true)
      // transport 0: BLE
      if (it.getTransport() == 0) {
        (it as? RhaGattBleService)?.enableRWCP(true)
        presenter.setMTUSize(64)
      }
      displayNewFragment(firmwareUpgradeFragment)
      findViewById<TextView>(R.id.settings_voice_prompt_general_button).gone()
    } ?: Tracking.logException(null, "handleUpdateClick(): service is null")
  }

  private fun showStartUpdatePrompt() {
    if (isFinishing || isDestroyed) return
    RHADialog(this)
      .setDialogTitle(
        resources
          .getString(R.string.update_voice_prompt_begin_dialog_title)
      )
      .setTextBody(
        resources
          .getString(R.string.update_voice_prompt_begin_dialog_text)
      )
      .setPositiveButton(resources.getString(R.string.button_ok)) {
        handleUpdateClick()
      }
      .setNegativeButton(resources.getString(R.string.update_begin_cancel))
      .show()
  }

  fun showNoConnectionPrompt() {
    if (isFinishing || isDestroyed) return
    RHADialog(this)
      .setDialogTitle(resources.getString(R.string.update_download_no_connection_title))
      .setTextBody(resources.getString(R.string.update_download_no_connection_text))
      .setTitleMaxLines(2)
      .setSingleButton(resources.getString(R.string.button_ok))
      .show()
  }

  private fun showFirmwareStopUploadPrompt() {
    if (isFinishing || isDestroyed) return
    // Once the upload is cancelled, no further stop prompt is offered.
    if (isUpgradeCancelled) return
    RHADialog(this)
      .setDialogTitle(getString(R.string.upgrade_stop_firmware_upload_dialog_title))
      .setTextBody(getString(R.string.upgrade_stop_voice_prompt_upload_dialog_text))
      .setPositiveButton(getString(R.string.stop_install_button)) {
        Tracking.trackUserSelection(
          "VOICE_PROMPT_CANCELLED_INSTALL",
          "VOICE_PROMPT_CANCELLED_INSTALL"
        )
        // After the user confirms, the cancelling text is shown, the mock timer or the service
        // upgrade is stopped, the flag is set, and the delayed return to the list is started.
        updateUploadUI(fullBodyReplacement = getString(R.string.firmware_cancelling_text_body))
        if (DeviceData.isMockDevice) {
          mockTimer?.cancel()
        } else {
          presenter.service?.abortUpgrade()
        }
        isUpgradeCancelled = true
        cancelVoicePromptUpgradeDelay()
      }
      .setNegativeButton(getString(R.string.dismiss_button))
      .setDismissable(false)
      .show()
  }

  private fun displayNewFragment(fragment: Fragment) {
    // Replaces whatever is in the container with a fade; commitAllowingStateLoss allows the swap
    // after state has been saved.
    supportFragmentManager.beginTransaction()
      .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
      .replace(R.id.settings_voice_prompt_container, fragment)
      .commitAllowingStateLoss()
  }

  /** Non-earbud devices need only the primary battery at 50% or more; otherwise both batteries must be. */
  private fun doBudsHaveEnoughBattery(): Boolean {
    // Example: earbuds at 80% and 40% fail both terms, while a non-earbud at 50% passes on the
    // first term alone.
    return (DeviceData.primaryBatteryLevel >= 50)
      .and(!((DeviceData.deviceType?.isDeviceEarbud()).orFalse()))
      .or((DeviceData.primaryBatteryLevel >= 50).and(DeviceData.secondaryBatteryLevel >= 50))
  }

  private fun cancelVoicePromptUpgradeDelay() {
    // The back controls are dimmed and given empty handlers so the screen stays put during the
    // delay.
    firmwareUpgradeFragment.updateDeviceImage(false)
    findViewById<RHAToolbar>(R.id.base_toolbar)
      .findViewById<ImageView>(R.id.toolbar_main_back)
      .alpha = .4f
    findViewById<RHAToolbar>(R.id.base_toolbar).setOnBackClick(BackClickNoOp)
    findViewById<RHAToolbar>(R.id.base_toolbar).setOnCrossClick(CrossClickNoOp)
    val progress = findViewById<ProgressBar>(R.id.firmware_upload_feature_update_progress).progress
    // The wait grows with how far the bar got. Example: a bar at 30 falls in the up-to-40 band and
    // waits 16 seconds, and anything above 60 waits 25 seconds.
    val upgradeDelay: Long = when {
      progress <= 5 -> {
        2000
      }
      progress <= 10 -> {
        4000
      }
      progress <= 20 -> {
        8000
      }
      progress <= 40 -> {
        16000
      }
      progress <= 60 -> {
        24000
      }
      else -> {
        25000
      }
    }
    object : CountDownTimer(upgradeDelay, 100) {
      override fun onTick(millisUntilFinished: Long) {}

      override fun onFinish() {
        // Fresh instances let the list and upload screens start again from new state, and they
        // become the pair that the isAdded checks refer to.
        firmwareDownloadFragment = VoicePromptsDownloadFragment.newInstance()
        firmwareUpgradeFragment = FirmwareUpgradeFragment.newInstance()
        displayNewFragment(firmwareDownloadFragment)
        setToolbarTitle(R.string.settings_main_voice_prompts)
      }
    }.start()
  }

  companion object {
    /**
     * Shared-preferences key that holds the language of the last completed install.
     */
    private const val PREF_VOICE_PROMPT_UPDATED = "voicePromptUpdated"
  }
}
