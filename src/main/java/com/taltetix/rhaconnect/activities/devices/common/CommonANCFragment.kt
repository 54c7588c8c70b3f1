/*
 * Drives a screen for picking the earbuds' noise-control mode, showing a radio group, a caption,
 * and either a Lottie animation or a static image. A single `preset` field records which mode is
 * on screen. User taps change `preset` first, send the command through the host's callback, and
 * put the old value back if the send fails. Device notifications arrive through the listener
 * overrides, which redraw only when the fragment is added and the mode actually changed. The
 * lateinit views are assigned in `successSetup`, so no redraw may happen before `onViewCreated`
 * has reached it.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.seekbar.RhaSeekBar
import com.taltetix.rhaconnect.controls.RHARadioGroup
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getLottieJson
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.Tracking
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

/**
 * Subclasses must assign the three seek bars and `ancRhaRadioGroup` in `initLayout`. Every
 * `updateUI` path reads `envSeekBar` and the radio group, so both must exist before the first
 * draw.
 */
abstract class CommonANCFragment : GaiaFragment(), ANCRhapHandler.RhaANCRhapManagerListener {

  /**
   * Set from the host context in `onAttach` and cleared in `onDetach`. The tap handlers
   * dereference it with `!!`, so they must only run while the fragment is attached.
   */
  protected var activityCallback: ANCRhapHandler.ANCGaiaInterface? = null

  private lateinit var selectionDescriptionView: TextView
  private lateinit var animationView: LottieAnimationView
  /**
   * True once the ambient icons are dimmed, so repeated non-ambient redraws skip the lookups and
   * alpha writes.
   */
  private var inactiveSet = false

  /**
   * Holds one of the ANC_* values. It is reset to ANC_CLEAR in `onPause`, so a later notification
   * for any mode passes the equality guards in the listener methods.
   */
  private var preset: Int = ANC_CLEAR

  protected lateinit var envSeekBar: RhaSeekBar
  protected lateinit var ancSeekBar: RhaSeekBar
  protected lateinit var speechSeekBar: RhaSeekBar
  lateinit var ancRhaRadioGroup: RHARadioGroup
    protected set

  companion object {
    private val TAG = CommonANCFragment::class.java.simpleName

    const val ANC_LEVEL_KEY = "ANC level"
    const val SPEECH_LEVEL_KEY = "Speech level"
    const val ENV_LEVEL_KEY = "Env level"
    const val ENV_MAX = 80
    const val ENV_SCALE = 20
    const val ANC_MODE_KEY = "ANC"

    /**
     * UI-only state: `updateUI` shows the static image, blanks the caption and clears the radio
     * group.
     */
    const val ANC_CLEAR = -1
    const val ANC_OFF = 0
    const val ANC_ON = 1
    const val ANC_SPEECH = 2
    const val ANC_ENV = 3
    const val ANC_QA = 4
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    try {
      // If the host does not implement the interface, the error is reported and the fragment
      // removes itself. `commitAllowingStateLoss` lets the removal go through even after state was
      // saved.
      activityCallback = context as ANCRhapHandler.ANCGaiaInterface
    } catch (e: ClassCastException) {
      Tracking.logException(null, e.localizedMessage ?: "", e)
      RhaError.handleError(
          "UX.OnAttach failed in ANC screen", RhaError.ErrorType.HARD, 0
      )
      activity?.supportFragmentManager?.beginTransaction()?.remove(this)
          ?.commitAllowingStateLoss()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(
        R.layout.fragment_radio_group, container, false
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    activity?.let {
      firebaseAnalytics()?.setCurrentScreen(
          it, Tracking.getScreenName("ANC"),
          Tracking.getScreenName("ANC")
      )
    }

    // A null cached value becomes 0 through `orZero` before it is decoded into an ANC_* value.
    preset = DeviceData.getAncPresetFromBitField(activityCallback?.getANCCachedPreset().orZero())
    requireView().findViewById<TextView>(R.id.radio_fragment_group_title).setText(R.string.anc_title)

    // `getPresetReference` maps 0, -1, 4 and any unknown value to "eco". For those presets nothing
    // is preloaded and setup runs at once; for example, QA (4) goes straight to `successSetup`.
    if (getPresetReference(preset) == "eco") {
      successSetup()
      animateInFragment(requireView().findViewById<ConstraintLayout>(R.id.radio_fragment_main_layout))
      return
    }

    // Other presets wait until their JSON is parsed. The composition is not used here; `updateUI`
    // loads it again through `animateNewLottie` under the same "anc_$preset" cache key.
    LottieCompositionFactory.fromJsonString(
        getLottieJson("anc_" + getPresetReference(preset)), "anc_$preset"
    )
    .addListener {
      // The load may finish after the fragment was removed, when `requireView` in `successSetup`
      // would throw.
      if (!isAdded) {
        return@addListener
      }

      successSetup()
    }
    .addFailureListener {
      Tracking.logException(null, it.localizedMessage ?: "", it)
      RhaError.handleError(
          "Ux.Failed to create layout", RhaError.ErrorType.HARD, 0
      )
      activity?.supportFragmentManager?.beginTransaction()?.remove(this)
          ?.commitAllowingStateLoss()
    }

    // The layout animates in straight away, whether or not loading has finished.
    animateInFragment(requireView().findViewById<ConstraintLayout>(R.id.radio_fragment_main_layout))
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume; the device's answers come back through the listener overrides below.
    activityCallback?.getAllANCModes()
  }

  override fun onPause() {
    super.onPause()
    preset = ANC_CLEAR
  }

  override fun onDetach() {
    super.onDetach()
    activityCallback = null
  }

  override fun onDestroy() {
    super.onDestroy()

    // `onDestroy` runs before `onDetach`, so `activityCallback` is still set when the listener is
    // unregistered.
    activityCallback?.removeListener(this)
  }

  /**
   * `initLayout` must run before `updateUI`, because `updateUI` needs the subclass views.
   */
  private fun successSetup() {
    initLayout()

    animationView = requireView().findViewById(R.id.radio_fragment_lottie)
    selectionDescriptionView = requireView().findViewById(R.id.radio_fragment_caption)

    updateUI(preset)
  }

  protected open fun initLayout() {}

  /**
   * Without a context, the error is reported and nothing is drawn. Values outside -1..4 match no
   * branch and leave the screen unchanged.
   */
  protected open fun updateUI(activeControl: Int) {
    context?.run {
      when (activeControl) {
        ANC_CLEAR -> {
          envSeekBar.handleSeekBarDisplay(false)
          animationView.hide()
          requireView().findViewById<AppCompatImageView>(R.id.radio_fragment_static_image).show()
          ambientMaxMinVisibility()

          selectionDescriptionView.text = ""
          clearButtons()
        }

        ANC_OFF -> {
          updateUIAncOff()
        }

        ANC_ON -> {
          updateUIAncOn()
        }

        ANC_SPEECH -> {
          updateUISpeech()
        }

        ANC_ENV -> {
          updateUIEnv()
        }

        ANC_QA -> {
          updateUIQa()
        }
      }
    } ?: run(block = {
      Tracking.logException(null, "context null in $TAG", null)
      RhaError.handleError(
          "UX.ANC screen has null context", RhaError.ErrorType.HARD, 0
      )
    })
  }

  open fun updateUIQa() {
    // Index 4 maps to the "eco" animation in `getPresetReference`.
    animateNewLottie(4)

    envSeekBar.handleSeekBarDisplay(false)
    ambientMaxMinVisibility()

    selectionDescriptionView.text = ""
    setButton(R.string.anc_qa)
  }

  open fun updateUIEnv() {
    animateNewLottie(3)

    // Ambient is the only mode that shows the environment seek bar and undims the min/max icons.
    envSeekBar.handleSeekBarDisplay(true)
    ambientMaxMinVisibility(
        true
    )

    selectionDescriptionView.text = getString(R.string.anc_ambient_description)
    setButton(R.string.anc_env)
  }

  open fun updateUISpeech() {
    animateNewLottie(2)

    envSeekBar.handleSeekBarDisplay(false)
    ambientMaxMinVisibility()

    selectionDescriptionView.text = getString(R.string.anc_speech_description)
    setButton(R.string.anc_speech)
  }

  open fun updateUIAncOn() {
    animateNewLottie(1)
    envSeekBar.handleSeekBarDisplay(false)
    ambientMaxMinVisibility()

    selectionDescriptionView.text = getString(R.string.anc_anc_description)
    setButton(R.string.anc_anc)
  }

  /**
   * Off loads no animation: it swaps back to the static image but keeps its own caption and
   * button, unlike ANC_CLEAR.
   */
  open fun updateUIAncOff() {
    envSeekBar.handleSeekBarDisplay(false)
    requireView().findViewById<AppCompatImageView>(R.id.radio_fragment_static_image).show()
    animationView.hide()
    ambientMaxMinVisibility()

    selectionDescriptionView.text = getString(R.string.anc_off_description)
    setButton(R.string.anc_off)
  }

  /**
   * Level updates come from the device and may arrive after the fragment has been removed; this
   * guard keeps them away from the seek bars then.
   */
  override fun setEnvironmentLevel(level: Int) {
    if (!isAdded) {
      return
    }

    envSeekBar.setLevel(level)
  }

  override fun setEnvironmentLevel() {
    if (!isAdded) {
      return
    }

    envSeekBar.setCurrentLevel()
  }

  override fun setAncLevel(level: Int) {
    if (!isAdded) {
      return
    }

    ancSeekBar.setLevel(level)
  }

  override fun setAncLevel() {
    if (!isAdded) {
      return
    }

    ancSeekBar.setCurrentLevel()
  }

  override fun setSpeechLevel(level: Int) {
    if (!isAdded) {
      return
    }

    speechSeekBar.setLevel(level)
  }

  override fun setSpeechLevel() {
    if (!isAdded) {
      return
    }

    speechSeekBar.setCurrentLevel()
  }

  /**
   * Device-driven change. It is skipped when already shown, so the animation does not replay. It
   * updates the radio group by preset value, and unlike the tap handlers it does not write the
   * cached preset.
   */
  override fun setEnvironment() {
    if (!isAdded) {
      return
    }

    if (preset == ANC_ENV) {
      return
    }

    preset = ANC_ENV

    ancRhaRadioGroup.setRadioButtonByPreset(ANC_ENV)
    updateUIEnv()
  }

  override fun setAncOn() {
    if (!isAdded) {
      return
    }

    if (preset == ANC_ON) {
      return
    }

    preset = ANC_ON

    ancRhaRadioGroup.setRadioButtonByPreset(ANC_ON)
    updateUIAncOn()
  }

  override fun setAncOff() {
    if (!isAdded) {
      return
    }

    if (preset == ANC_OFF) {
      return
    }

    preset = ANC_OFF

    ancRhaRadioGroup.setRadioButtonByPreset(ANC_OFF)
    updateUIAncOff()
  }

  override fun setSpeech() {
    if (!isAdded) {
      return
    }

    if (preset == ANC_SPEECH) {
      return
    }

    preset = ANC_SPEECH

    ancRhaRadioGroup.setRadioButtonByPreset(ANC_SPEECH)
    updateUISpeech()
  }

  override fun setQA() {
    if (!isAdded) {
      return
    }

    if (preset == ANC_QA) {
      return
    }

    preset = ANC_QA

    ancRhaRadioGroup.setRadioButtonByPreset(ANC_QA)
    updateUIQa()
  }

  /**
   * Passes the device's error code on to the environment seek bar.
   */
  override fun errorEnvLevel(error: Int) {
    if (!isAdded) {
      return
    }

    envSeekBar.errorLevel(error)
  }

  /**
   * Tap handler. Example: `preset` is OFF (0); it becomes ON (1) before `setAnc(1)`. If that
   * returns false, the error is reported with ANC_SWITCH and `preset` returns to 0 without a
   * redraw. On success the UI is redrawn and the cache stores the bit field for 1.
   */
  fun ancAnc(index: Int) {
    Timber.d("ANC ancAnc selected")
    if (preset == ANC_ON) {
      return
    }

    val previousPreset = preset
    preset = ANC_ON

    if (!activityCallback!!.setAnc(
            1
        )
    ) {
      RhaError.handleError(
          "Ble.Unable to send command to buds", RhaError.ErrorType.HARD, Commands.ANC_SWITCH
      )
      preset = previousPreset
      return
    }

    updateUIAncOn()
    activityCallback!!.setANCCachedPreset(
        DeviceData.getBitFieldFromAncPreset(
            preset
        )
    )
  }

  /**
   * Same optimistic pattern for speech, reporting ANC_SET_SPEECH_MODE if the send fails.
   */
  fun ancSpeech(index: Int) {
    Timber.d("ANC ancSpeech selected")
    if (preset == ANC_SPEECH) {
      return
    }

    val previousPreset = preset
    preset = ANC_SPEECH

    if (!activityCallback!!.setSpeech(
            1
        )
    ) {
      RhaError.handleError(
          "Ble.Unable to send command to buds", RhaError.ErrorType.HARD,
          Commands.ANC_SET_SPEECH_MODE
      )
      preset = previousPreset
      return
    }

    updateUISpeech()
    activityCallback!!.setANCCachedPreset(
        DeviceData.getBitFieldFromAncPreset(
            preset
        )
    )
  }

  /**
   * Same pattern for ambient, reporting ANC_SET_AMBIENT_MODE_STATUS if the send fails.
   */
  fun ancEnv(index: Int) {
    Timber.d("ANC ancEnv selected")
    if (preset == ANC_ENV) {
      return
    }

    val previousPreset = preset
    preset = ANC_ENV

    if (!activityCallback!!.setEnvironment(
            1
        )
    ) {
      RhaError.handleError(
          "Ble.Unable to send command to buds", RhaError.ErrorType.HARD,
          Commands.ANC_SET_AMBIENT_MODE_STATUS
      )
      preset = previousPreset
      return
    }

    updateUIEnv()
    activityCallback!!.setANCCachedPreset(
        DeviceData.getBitFieldFromAncPreset(
            preset
        )
    )
  }

  /**
   * Same pattern for QA, reporting ANC_SET_QA_MODE if the send fails.
   */
  protected fun ancQA(index: Int) {
    Timber.d("ANC ancQA selected")
    if (preset == ANC_QA) {
      return
    }

    val previousPreset = preset
    preset = ANC_QA

    if (!activityCallback!!.setQAMode(
            1
        )
    ) {
      RhaError.handleError(
          "Ble.Unable to send command to buds", RhaError.ErrorType.HARD,
          Commands.ANC_SET_QA_MODE
      )
      preset = previousPreset
      return
    }

    updateUIQa()
    activityCallback!!.setANCCachedPreset(
        DeviceData.getBitFieldFromAncPreset(
            preset
        )
    )
  }

  /**
   * Same pattern, but it calls `setAncOff` with no argument and reports ANC_ALL_OFF if the send
   * fails.
   */
  protected fun ancOff(index: Int) {
    Timber.d("ANC ancOff selected")
    if (preset == ANC_OFF) {
      return
    }

    val previousPreset = preset
    preset = ANC_OFF

    if (!activityCallback!!.setAncOff()) {
      RhaError.handleError(
          "Ble.Unable to send command to buds", RhaError.ErrorType.HARD, Commands.ANC_ALL_OFF
      )
      preset = previousPreset
      return
    }

    updateUIAncOff()
    activityCallback!!.setANCCachedPreset(
        DeviceData.getBitFieldFromAncPreset(
            preset
        )
    )
  }

  /**
   * Has no `isAdded` check and requires an attached host.
   */
  protected fun sendEnvironmentLevel(level: Int) {
    activityCallback!!.setEnvironmentLevel(level)
  }

  /**
   * Returns the screen to the neutral state, for example when the device state is unknown.
   */
  override fun clearAll() {
    preset = ANC_CLEAR
    updateUI(preset)
  }

  /**
   * The three packet hooks below return false, so this fragment never reports a packet as handled.
   */
  override fun sendRHAPPacket(
    packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface
  ): Boolean {
    return false
  }

  public override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
    return false
  }

  override fun onReceiveGAIAPacket(data: ByteArray): Boolean {
    return false
  }

  // Dims the ambient min/max icons unless the ambient mode is selected
  private fun ambientMaxMinVisibility(ambientSelected: Boolean = false) {
    if (this.context != null) {
      if (ambientSelected) {
        requireView().findViewById<ImageView>(R.id.image_ambient_min).alpha = 1f
        requireView().findViewById<ImageView>(R.id.image_ambient_max).alpha = 1f
        inactiveSet = false
      } else {
        if (!inactiveSet) {
          requireView().findViewById<ImageView>(R.id.image_ambient_min).alpha = 0.3f
          requireView().findViewById<ImageView>(R.id.image_ambient_max).alpha = 0.3f
          inactiveSet = true
        }
      }
    } else {
      Tracking.logException(TAG, "context is null", null)
      RhaError.handleError(
          "UX.OnAttach failed in product tour",
          RhaError.ErrorType.HARD,
          0
      )
    }
  }

  /**
   * Selects the button by its string resource, the same ids the mode handlers use for their
   * labels.
   */
  private fun setButton(@StringRes buttonId: Int) {
    ancRhaRadioGroup.setRadioButtonByStringId(buttonId)
  }

  private fun clearButtons() {
    ancRhaRadioGroup.clearGroup()
  }

  /**
   * The parameter shadows the `preset` field. Each call loads the composition and plays it. A
   * failed load is only logged, leaving the previous visual in place.
   */
  private fun animateNewLottie(preset: Int) {
    LottieCompositionFactory.fromJsonString(
        getLottieJson("anc_" + getPresetReference(preset)), "anc_$preset"
    )
    .addListener {
      if (!isAdded) {
        return@addListener
      }

      animationView.setComposition(it)

      // The first successful load swaps the static image for the animation; later calls only
      // change the composition.
      if (animationView.visibility != View.VISIBLE) {
        requireView().findViewById<AppCompatImageView>(R.id.radio_fragment_static_image).hide()
        animationView.show()
      }
      animationView.playAnimation()
    }
    .addFailureListener { Timber.e(it) }
  }

  /**
   * Maps 1→"anc", 2→"talk" and 3→"ambient". Everything else, including 0, -1 and QA's 4, uses the
   * "eco" assets.
   */
  private fun getPresetReference(preset: Int) =
    when (preset) {
      0 -> "eco"

      1 -> "anc"

      2 -> "talk"

      3 -> "ambient"

      else -> "eco"
    }
}
