/*
 * Lists the voice prompt languages offered for the connected device's product, minus the one the
 * device already uses, and lets the user pick one to download and pass to the host
 * VoicePromptsActivity. onViewCreated finds the product in DownloadHelper's manifest and fills
 * languagesMap and the adapter. The adapter reports taps through onItemSelected, which either
 * hands over a cached .bin file at once or leaves the download to a later
 * downloadCurrentlySelectedVoicePrompt call. That confirm dialog starts initDownload, whose
 * callbacks send progress and then the file, or a timeout or failure dialog, back to the activity.
 * The end paths call resetDownloadFragment to hide the dimming overlay and reset the activity's
 * download views.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.Language
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.doesCachedFileExist
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.getCachedFile
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.show
import java.io.File
import java.text.DecimalFormat

/**
 * Passes itself to VoicePromptsDownloadAdapter as the VoicePromptItemSelectInterface, so row taps
 * come back through onItemSelected.
 */
class VoicePromptsDownloadFragment : Fragment(), VoicePromptItemSelectInterface {

    /**
     * Set in onAttach, and every use goes through a safe call, so it stays null without a
     * VoicePromptsActivity host.
     */
    internal var activityCallback: VoicePromptsActivity? = null

    /**
     * Position in the filtered language list; DEFAULT_POSITION (-1) means nothing is selected.
     */
    var selectedPosition = DEFAULT_POSITION
    /**
     * Set true when the user confirms a download and false once the file callback arrives while
     * attached.
     */
    var isDownloading = false

    /**
     * Assigned only in onViewCreated when the product is found; keys keep manifest insertion
     * order, so list positions stay stable.
     */
    internal lateinit var languagesMap: LinkedHashMap<String, Language>
    private lateinit var voicePromptsDownloadAdapter: VoicePromptsDownloadAdapter

    companion object {
        const val DEFAULT_POSITION = -1

        internal fun newInstance() = VoicePromptsDownloadFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activityCallback = context as? VoicePromptsActivity
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_download_voice_prompts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The product is matched by the device type's prodName, with an empty string used when no
        // device type is known.
        val languages = DownloadHelper.productManifest.productList.find {
            it.productName == DeviceData.deviceType?.prodName.orEmpty()
        }?.languages

        if (languages != null) {
            languagesMap = languages

            // Drops the language the device already has, comparing uppercased keys to the enum
            // name, e.g. a key "english" matches ENGLISH and is left out. onItemSelected and
            // downloadCurrentlySelectedVoicePrompt rebuild this same filtered list so adapter
            // positions index the same entries.
            val languageList = languagesMap.keys.toList().filter { it.uppercase() != DeviceData.voicePromptLanguage?.name }

            voicePromptsDownloadAdapter = VoicePromptsDownloadAdapter(languageList, this)

            requireView().findViewById<RecyclerView>(R.id.settings_voice_prompt_list_recyclerview).adapter = voicePromptsDownloadAdapter

            val currentLanguage = requireView().findViewById<TextView>(R.id.settings_voice_prompt_current_text)
            currentLanguage.text = DeviceData.currentLanguage.lowercase().capitalize()

            // Stops before the Wi-Fi check if the host is closing.
            if (activity?.isFinishing.orFalse()) return

            // The no-Wi-Fi snackbar shows only when there is a connection that is not Wi-Fi.
            if (activityCallback?.hasUserGotConnection.orFalse()) {
                if (!activityCallback?.isUserOnWifi.orFalse()) {
                    activityCallback?.handleNoWifiSnackbar()
                }
            }
        } else {
            Tracking.logException(message = "Could not map product languages")
            // With no language data, the fragment removes itself instead of showing an empty list.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    // Callback from VoicePromptsDownloadAdapter
    override fun onItemSelected(position: Int) {
        // Ignores taps on the row already selected and calls arriving after detach.
        if (isAdded && position != selectedPosition) {
            val deselectedPos = selectedPosition

            // A DEFAULT_POSITION call only clears the selection, with no file lookup.
            if (position != DEFAULT_POSITION) {
                val languageList = languagesMap.keys.toList().filter { it.uppercase() != DeviceData.voicePromptLanguage?.name }
                val selectedLanguage = languageList[position]

                // File name is "<prodName>-<latest firmware version>-voiceprompt-<language>.bin",
                // e.g. product P, version 2.0 and language "french" give
                // "P-2.0-voiceprompt-french.bin".
                val filePrefix = "${DeviceData.deviceType?.prodName.orEmpty()}-${DownloadHelper.getLatestFirmwareVersion(DeviceData.deviceType?.prodName.orEmpty())}-voiceprompt-"
                val filename = filePrefix + selectedLanguage + ".bin"

                // A pending firmware update takes priority over any cached prompt file.
                if (DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse()) {
                    activityCallback?.showUpdateFirmwareFragment()
                } else if (doesCachedFileExist(filename)) {
                    // A cached copy skips the download: the file, language and manifest size go
                    // straight to the activity.
                    activityCallback?.fadeActionBar(false)
                    activityCallback?.onFileDownloaded(getCachedFile(filename), selectedLanguage, languagesMap[selectedLanguage]?.voicePromptSize.orEmpty())
                } else {
                    // No cached copy: only the action bar is changed here and no download starts.
                    activityCallback?.fadeActionBar(true)
                }
            }

            // Redraws the previously selected row with payload false before the new position is
            // stored.
            voicePromptsDownloadAdapter.notifyItemChanged(deselectedPos, false)
            selectedPosition = position
            // The fragment and the adapter each keep their own copy of the position, so both are
            // updated.
            voicePromptsDownloadAdapter.selectedPosition = position
        }
    }

    /* DIALOGS */

    fun showCancelDownloadDialog() {
        if (!isAdded) return

        // The download is paused while the dialog is open; the positive button cancels it and
        // resets the views.
        DownloadHelper.pauseVoicePromptFileDownload()

        activity?.let { act ->
            val promptTitle = resources.getString(R.string.update_download_cancel_prompt_title)
            val promptMessage = resources.getString(R.string.voice_prompt_download_dialog_cancel_text)
            val promptNegativeButton = resources.getString(R.string.update_download_cancel_prompt_negative)
            val promptPositiveButton = resources.getString(R.string.update_download_cancel_prompt_positive)

            // onNegative runs when the user taps the negative button.
            val onNegative = VoicePromptsDownloadFragmentShowCancelDownloadDialogInlinedLetLambda1(this)

            RHADialog(act)
                .setDialogTitle(promptTitle)
                .setTextBody(promptMessage)
                .setNegativeButton(promptNegativeButton) {
                    onNegative.invoke()
                }
                .setPositiveButton(promptPositiveButton) {
                    DownloadHelper.cancelVoicePromptFileDownload()
                    resetDownloadFragment()
                }
                .setDismissable(false)
                .show()
        }
    }

    fun showTimeOutDialog() {
        if (!isAdded) return

        activity?.let { act ->
            val promptTitle = resources.getString(R.string.update_download_timeout_title)
            val promptMessage = resources.getString(R.string.update_download_voice_prompt_timeout_text)
            val promptButton = resources.getString(R.string.button_ok)

            RHADialog(act)
                .setDialogTitle(promptTitle)
                .setTextBody(promptMessage)
                .setSingleButton(promptButton) {
                    // The views are reset both on OK and on any dismissal of the dialog.
                    resetDownloadFragment()
                }
                .setDismissListener {
                    resetDownloadFragment()
                }.show()
        }
    }

    private fun showDownloadFailureDialog() {
        if (!isAdded) return

        activity?.let { act ->
            val promptTitle = resources.getString(R.string.update_download_error_prompt_title)
            val promptMessage = resources.getString(R.string.update_download_voice_prompt_error_prompt_body)
            val promptButton = resources.getString(R.string.button_ok)

            RHADialog(act)
                .setDialogTitle(promptTitle)
                .setTextBody(promptMessage)
                .setSingleButton(promptButton) {
                    resetDownloadFragment()
                }
                .setDismissable(false)
                .show()
        }
    }

    // Presents a Confirm dialog before downloading the selected VP file
    fun downloadCurrentlySelectedVoicePrompt(callback: (Boolean) -> Unit) {
        // Expects selectedPosition to index the filtered list, so a row must be selected first.
        if (!isAdded) return

        val selectedPositionString = languagesMap.keys.toList().filter { it.uppercase() != DeviceData.voicePromptLanguage?.name }[selectedPosition]
        val promptLanguage = selectedPositionString

        val promptSize = languagesMap[promptLanguage]?.voicePromptSize

        // Clear previous cached files
        languagesMap.keys.forEach {
            if (it != promptLanguage) {
                val filePrefix = "${DeviceData.deviceType?.prodName.orEmpty()}-${DownloadHelper.getLatestFirmwareVersion(DeviceData.deviceType?.prodName.orEmpty())}-voiceprompt-"
                val filename = filePrefix + it + ".bin"

                if (doesCachedFileExist(filename)) {
                    File(appContext()?.cacheDir, filename).delete()
                }
            }
        }

        activity?.let { act ->
            val promptTitle = resources.getString(R.string.voice_prompt_download_dialog_title)
            val promptLocalisedLanguage = VoicePromptLanguage.translatedName(promptLanguage)
            val promptMessage = resources.getString(R.string.voice_prompt_download_dialog_text)
            val promptAccept = resources.getString(R.string.update_download_button)
            val promptCancel = resources.getString(R.string.update_cancel)

            RHADialog(act)
                .setDialogTitle(promptTitle = promptTitle.replace("{LANGUAGE}", promptLocalisedLanguage ?: promptLanguage.capitalize()))
                .setTextBody(promptMessage = promptMessage.replace("{SIZE}", getSizeString(sizeOfBytes = promptSize.toString())))
                .setPositiveButton(promptButton = promptAccept) {
                    // The caller learns the choice before the overlay is shown and the download
                    // starts.
                    callback(true)
                    isDownloading = true

                    requireView().findViewById<FrameLayout>(R.id.settings_voice_prompt_download_foreground).show()
                    // Fades the overlay in to 0.65 alpha over 200 ms to dim the list during the
                    // download.
                    requireView().findViewById<FrameLayout>(R.id.settings_voice_prompt_download_foreground).animate().alpha(0.65F).setDuration(200).setInterpolator(AccelerateInterpolator()).start()

                    initDownload(fileLanguage = promptLanguage)
                }
                .setNegativeButton(promptButton = promptCancel) {
                    callback(false)
                }
                .setDismissable(false)
                .show()
        }
    }

    fun updateCurrentVoicePromptLanguage() {
        // Uses the same lowercase-then-capitalise formatting as onViewCreated.
        val currentLanguage = requireView().findViewById<TextView>(R.id.settings_voice_prompt_current_text)
        currentLanguage.text = DeviceData.currentLanguage.lowercase().capitalize()
    }

    private fun initDownload(fileLanguage: String) {
        // Nothing starts if the fragment has no activity.
        activity?.let { act ->
            DownloadHelper.getVoicePromptFile(
                context = act,
                productId = DeviceData.deviceType?.prodName.orEmpty(),
                language = fileLanguage,
                fileCallback = { file, timedOut ->
                    activityCallback?.updateProgress(0.0)

                    if (isAdded) { // Check for detached fragment
                        isDownloading = false
                        resetDownloadFragment()

                        if (file == null) {
                            if (timedOut) {
                                showTimeOutDialog()
                            } else {
                                showDownloadFailureDialog()
                            }
                        } else {
                            activityCallback?.onFileDownloaded(file, fileLanguage, languagesMap[fileLanguage]?.voicePromptSize.orEmpty())
                        }
                    }
                },
                progressCallback = {
                    activityCallback?.updateProgress(it.orZero() / 100)
                }
            )
        }
    }

    private fun resetDownloadFragment() {
        // Alpha goes back to 0 so the next fade-in starts from transparent.
        requireView().findViewById<FrameLayout>(R.id.settings_voice_prompt_download_foreground).alpha = 0F
        requireView().findViewById<FrameLayout>(R.id.settings_voice_prompt_download_foreground).gone()
        activityCallback?.resetDownloadViews()
    }

    private fun getSizeString(sizeOfBytes: String): String {
        // With "#.#", at most one decimal is shown and a trailing zero is dropped.
        val df = DecimalFormat("#.#")
        // Size is provided in bytes and shown in MB
        return sizeOfBytes.toLongOrNull()?.let { df.format((it / 1024) / 1024.0) }.orEmpty()
    }
}
