/*
 * Lets the user pick one of five equalizer presets on a connected device, shown as a radio group
 * with a Lottie animation plus heading, subheading and caption texts. The host activity, cast in
 * onAttach, supplies the cached preset, receives preset changes and packets, and gets this
 * fragment as a listener once the first animation has loaded. Each selection method (eqNeutral and
 * the like) animates, sends the change through updatePreset and updates the texts. Device replies
 * arrive in onGetPreset, onSetPreset, onSetLastPreset and onClearEQ. The preset field is the
 * shared state: most paths compare against it to skip repeats, and onPause resets it to -1.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieListener
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHARadioGroup
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.handlers.EqualizerRhapHandler
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getLottieJson
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.Tracking
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

/**
 * Must be hosted by an activity implementing EqualizerGaiaInterface, and sendRHAPPacket also needs
 * that activity to be a CommonHomeScreenActivity; subclasses may override updatePreviewUI.
 */
abstract class CommonEQFragment: GaiaFragment(), EqualizerRhapHandler.RhaEQRhapManagerListener {
    /**
     * Set in onAttach and cleared in onDetach; every use is null-safe, so calls made after detach
     * do nothing.
     */
    protected var activityCallback: EqualizerRhapHandler.EqualizerGaiaInterface? = null
    /**
     * Current preset as a Commands value, or -1 when none is chosen; selection methods return
     * early when it already equals their preset, so resetting it to -1 lets the next selection
     * run.
     */
    protected var preset = -1
    /**
     * Value of preset before the last updatePreset call, restored by onSetLastPreset; -1 means
     * there is nothing to restore.
     */
    private var oldPreset = -1
    /**
     * Written by updatePreviewUI; while true, handlePresetChange does not turn an EQ_DEFAULT reply
     * into a neutral selection.
     */
    protected var isPreview = true

    companion object {}

    /**
     * Forwards the packet unchanged to the host activity; the cast throws if the host is not a
     * CommonHomeScreenActivity.
     */
    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ) =
        (activity as CommonHomeScreenActivity).sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host lacks the interface the cast throws, and the fragment logs it, reports a
            // hard error and removes itself; commitAllowingStateLoss avoids the exception a plain
            // commit throws once state is saved.
            activityCallback = context as EqualizerRhapHandler.EqualizerGaiaInterface
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            RhaError.handleError("UX.EQ screen failed to display", RhaError.ErrorType.HARD, 0)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    /**
     * Inflates the shared radio-group layout without attaching it, as the container adds it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_radio_group, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            firebaseAnalytics()?.setCurrentScreen(it, Tracking.getScreenName("EQ"), null)
        }
        requireView().findViewById<TextView>(R.id.radio_fragment_group_title).setText(R.string.eq_default_title)
        updatePreviewUI(true)

        // Loads the animation for the cached preset, e.g. a cached EQ_WARM builds the name
        // "eq_warm" and uses its number as the Lottie cache key, so later loads of that preset can
        // reuse it.
        LottieCompositionFactory.fromJsonString(getLottieJson("eq_" + getPresetReference(activityCallback?.getEQCachedPreset().orZero())), activityCallback?.getEQCachedPreset().orZero().toString())
            .addListener(object : LottieListener<LottieComposition> {
                override fun onResult(lottieComposition: LottieComposition) {
                    // The load finishes asynchronously, so the fragment may already be gone;
                    // requireView would then throw.
                    if (!isAdded) return
                    // Device callbacks reach this fragment only from here on, after the first
                    // composition has loaded.
                    activityCallback?.addListener(this@CommonEQFragment)
                    // Buttons are added only to an empty group, so a repeated load does not add a
                    // second set.
                    if (requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group).childCount == 0) {
                        val radioGroup = requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group)
                        activity?.layoutInflater?.let { inflater ->
                            radioGroup.addRHARadioButton(inflater, R.layout.settings_component_radio_button, R.string.eq_neutral, Commands.EQ_NEUTRAL, EqNeutralClickListener(this@CommonEQFragment))
                            radioGroup.addRHARadioButton(inflater, R.layout.settings_component_radio_button, R.string.eq_warm, Commands.EQ_WARM, EqWarmClickListener(this@CommonEQFragment))
                            radioGroup.addRHARadioButton(inflater, R.layout.settings_component_radio_button, R.string.eq_bright, Commands.EQ_BRIGHT, EqBrightClickListener(this@CommonEQFragment))
                            radioGroup.addRHARadioButton(inflater, R.layout.settings_component_radio_button, R.string.eq_vocal, Commands.EQ_VOCAL, EqVocalClickListener(this@CommonEQFragment))
                            radioGroup.addRHARadioButton(inflater, R.layout.settings_component_radio_button, R.string.eq_energy, Commands.EQ_ENERGY, EqEnergyClickListener(this@CommonEQFragment))
                        } ?: run {
                            Tracking.logException(message = "CommonEQFragment: layoutInflater is null")
                            RhaError.handleError("UX.EQ screen failed to initialise", RhaError.ErrorType.HARD, 0)
                        }
                    }
                    // The composition is attached but hidden; updateUI then runs the selection
                    // method for the cached preset, which starts its own load. With preset still
                    // -1, eqWarm for example passes staticLottie true, so the first display shows
                    // the final frame instead of playing.
                    val binLottie = requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie)
                    binLottie.setComposition(lottieComposition)
                    binLottie.hide()
                    updateUI(activityCallback?.getEQCachedPreset().orZero())
                }
            }).addFailureListener(object : LottieListener<Throwable> {
                // Without the animation the screen cannot show, so it is handled like a failed
                // attach: logged, reported and removed.
                override fun onResult(throwable: Throwable) {
                    Tracking.logException(message = throwable.localizedMessage.orEmpty(), throwable = throwable)
                    RhaError.handleError("UX.EQ screen failed to play video", RhaError.ErrorType.HARD, 0)
                    activity?.supportFragmentManager?.beginTransaction()?.remove(this@CommonEQFragment)?.commitAllowingStateLoss()
                }
            })

        // Runs at once, without waiting for the composition load.
        animateInFragment(requireView().findViewById<ConstraintLayout>(R.id.radio_fragment_main_layout))
    }

    override fun onResume() {
        super.onResume()
        // Queries the preset on each resume; onGetPreset shows a reported preset without playing
        // the animation.
        activityCallback?.getPreset()
    }

    override fun onPause() {
        super.onPause()
        // Leaving with neutral chosen writes EQ_DEFAULT to the device; preset is then cleared so
        // the next visit does not skip its first selection as a repeat.
        if (preset == Commands.EQ_NEUTRAL) updatePreset(Commands.EQ_DEFAULT)
        preset = -1
    }

    override fun onDetach() {
        super.onDetach()
        activityCallback = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy runs before onDetach in the fragment lifecycle, so the callback is still set
        // here and the listener added in onViewCreated can be removed.
        activityCallback?.removeListener(this)
    }

    /**
     * Every preset sent to the device goes through here; the previous value is saved so
     * onSetLastPreset can roll back, and the local preset changes before the device answers.
     */
    protected fun updatePreset(newPreset: Int) {
        oldPreset = preset
        preset = newPreset
        activityCallback?.setPreset(newPreset, true)
    }

    /**
     * Maps a Commands value to its selection method and checked button; any other value, such as
     * -1, changes nothing. Each selection method except eqDefault returns early if that preset is
     * already current.
     */
    protected fun updateUI(activeControl: Int) {
        context?.let {
            when (activeControl) {
                Commands.EQ_NEUTRAL -> {
                    eqNeutral(0)
                    setButton(R.string.eq_neutral)
                }
                Commands.EQ_WARM -> {
                    eqWarm(0)
                    setButton(R.string.eq_warm)
                }
                Commands.EQ_BRIGHT -> {
                    eqBright(0)
                    setButton(R.string.eq_bright)
                }
                Commands.EQ_VOCAL -> {
                    eqVocal(0)
                    setButton(R.string.eq_vocal)
                }
                Commands.EQ_ENERGY -> {
                    eqEnergy(0)
                    setButton(R.string.eq_energy)
                }
                Commands.EQ_DEFAULT -> {
                    // Interpret EQ_Default as EQ_Neutral for display purposes
                    eqDefault(0)
                    setButton(R.string.eq_neutral)
                }
            }
        } ?: run {
            RhaError.handleError("UX.ANC screen has null context", RhaError.ErrorType.HARD, 0)
        }
    }

    /**
     * Subclasses override this to adapt the layout; the base only stores the flag read by
     * handlePresetChange.
     */
    protected open fun updatePreviewUI(isPreview: Boolean) {
        this.isPreview = isPreview
    }

    internal fun eqNeutral(buttonId: Int) {
        Timber.d("EQ Default selected")
        if (preset == Commands.EQ_NEUTRAL) return
        // updatePreset runs before the animation here, so the animation is built for the
        // already-stored EQ_NEUTRAL and is always played, never shown static.
        updatePreset(Commands.EQ_NEUTRAL)
        reverseAnimatePreviousLottie(preset)
        updateText(R.string.eq_neutral_subtext, R.string.eq_neutral)
        Tracking.trackUserSelection("EQ_SELECTION", "EQ_NEUTRAL_SELECTED")
    }

    internal fun eqWarm(buttonId: Int) {
        Timber.d("EQ Warm selected")
        if (preset == Commands.EQ_WARM) return
        // The animation reads preset before updatePreset changes it: static (final frame only)
        // when nothing was chosen yet, such as right after onViewCreated or onPause, otherwise
        // played.
        reverseAnimatePreviousLottie(Commands.EQ_WARM, preset == -1)
        updatePreset(Commands.EQ_WARM)
        updateText(R.string.eq_warm_subtext, R.string.eq_warm)
        Tracking.trackUserSelection("EQ_SELECTION", "EQ_WARM_SELECTED")
    }

    internal fun eqBright(buttonId: Int) {
        Timber.d("EQ Bright selected")
        if (preset == Commands.EQ_BRIGHT) return
        reverseAnimatePreviousLottie(Commands.EQ_BRIGHT, preset == -1)
        updatePreset(Commands.EQ_BRIGHT)
        updateText(R.string.eq_bright_subtext, R.string.eq_bright)
        Tracking.trackUserSelection("EQ_SELECTION", "EQ_BRIGHT_SELECTED")
    }

    internal fun eqVocal(buttonId: Int) {
        Timber.d("EQ Vocal selected")
        if (preset == Commands.EQ_VOCAL) return
        reverseAnimatePreviousLottie(Commands.EQ_VOCAL, preset == -1)
        updatePreset(Commands.EQ_VOCAL)
        updateText(R.string.eq_vocal_subtext, R.string.eq_vocal)
        Tracking.trackUserSelection("EQ_SELECTION", "EQ_VOCAL_SELECTED")
    }

    internal fun eqEnergy(buttonId: Int) {
        Timber.d("EQ Energy selected")
        if (preset == Commands.EQ_ENERGY) return
        reverseAnimatePreviousLottie(Commands.EQ_ENERGY, preset == -1)
        updatePreset(Commands.EQ_ENERGY)
        updateText(R.string.eq_energy_subtext, R.string.eq_energy)
        Tracking.trackUserSelection("EQ_SELECTION", "EQ_ENERGY_SELECTED")
    }

    // Shows the neutral preset while storing EQ_DEFAULT as the current preset
    private fun eqDefault(buttonId: Int) {
        Timber.d("EQ DEFAULT selected")
        // No repeat check, so each call resends EQ_DEFAULT; the neutral animation is static when
        // nothing or EQ_DEFAULT was already shown.
        reverseAnimatePreviousLottie(Commands.EQ_NEUTRAL, preset == -1 || preset == Commands.EQ_DEFAULT)
        updatePreset(Commands.EQ_DEFAULT)
        updateText(R.string.eq_neutral_subtext, R.string.eq_neutral)
        Tracking.trackUserSelection("EQ_SELECTION", "EQ_NEUTRAL_SELECTED")
    }

    /**
     * Subheading and caption both get the same subtext, while the heading gets the preset name.
     */
    private fun updateText(subTextId: Int, textId: Int) {
        val subText = getString(subTextId)

        requireView().findViewById<TextView>(R.id.radio_fragment_subheading)?.text = subText

        requireView().findViewById<TextView>(R.id.radio_fragment_caption)?.text = subText

        requireView().findViewById<TextView>(R.id.radio_fragment_heading)?.text = getString(textId)
    }

    /**
     * Shows a reported preset by jumping to the final animation frame; onSetPreset below plays it
     * instead.
     */
    override fun onGetPreset(preset: Int) {
        if (!this.isAdded) return
        Timber.d("onGetPreset $preset")
        handlePresetChange(preset, "onGetPreset", animate = false)
    }

    override fun onSetPreset(preset: Int) {
        if (!this.isAdded) return
        Timber.d("onSetPreset $preset")
        handlePresetChange(preset, "onSetPreset")
    }

    /**
     * Rolls the local preset and checked button back to the value saved by updatePreset and
     * replays its animation; nothing is sent to the device, and -1 means no roll-back.
     */
    override fun onSetLastPreset() {
        if (!this.isAdded) return
        if (oldPreset != -1) {
            preset = oldPreset
            requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group).setRadioButtonByPreset(preset)
            reverseAnimatePreviousLottie(preset)
        }
    }

    override fun onClearEQ() {
        if (!this.isAdded) return
        // Unchecks all buttons and hides the animation but leaves preset as is, so a later reply
        // equal to it is skipped by handlePresetChange.
        requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group).clearGroup()
        requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie).hide()
    }

    override fun onControlNotSupported(control: Int) {
        // Intentionally left blank
    }

    override fun onGetControlActivationState(control: Int, activated: Boolean) {
        // Intentionally left blank
    }

    /**
     * Delegated to the host activity.
     */
    override fun onRemoveRHAPPacket(data: ByteArray) = activityCallback?.onRemoveRHAPPacket(data).orFalse()

    /**
     * Returns false for every packet.
     */
    override fun onReceiveGAIAPacket(data: ByteArray) = false

    fun toggleButton(payload: ByteArray) {
        // A one-byte payload selects the button for that value; 0xFF, read as the byte -1, and any
        // other length are ignored.
        if (payload.size == 1 && payload[0] != (-1).toByte()) {
            // The single payload byte tells us which preset button is active
            requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group).setRadioButtonByPreset(payload[0].toInt())
        }
    }

    private fun setButton(stringRef: Int) {
        // -1 clears the selection; updateUI passes only string resource ids, so from there it
        // always selects a button.
        if (stringRef != -1) {
            requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group)
                .setRadioButtonByStringId(stringRef)
        } else {
            requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group)
                .clearGroup()
        }
    }

    private fun handlePresetChange(preset: Int, errorString: String, animate: Boolean = true) {
        // EQ_DEFAULT while resumed and not in preview becomes a neutral selection, which sends
        // EQ_NEUTRAL to the device; paused or in preview it takes the normal path below.
        if (preset == Commands.EQ_DEFAULT && isResumed && !isPreview) {
            eqNeutral(0)
        } else if (preset != this.preset) {
            // Accepts values between the EQ_NEUTRAL and EQ_WARM constants inclusive; anything else
            // is a soft error and clears the group, caption and animation.
            if (preset in Commands.EQ_NEUTRAL..Commands.EQ_WARM) {
                this.preset = preset
                requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group).setRadioButtonByPreset(preset)
                // Only EQ_DEFAULT yields 0: it maps to "default", which has no subtext entry, so
                // the caption is blanked and the animation hidden.
                val subText = getSubtextStringReference(getPresetReference(preset))
                if (subText == 0) {
                    requireView().findViewById<TextView>(R.id.radio_fragment_caption).text = ""
                    requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie).hide()
                } else {
                    requireView().findViewById<TextView>(R.id.radio_fragment_caption).setText(subText)
                    if (animate) {
                        reverseAnimatePreviousLottie(preset)
                    } else {
                        // Same load as reverseAnimatePreviousLottie, but the result jumps to the
                        // final frame with progress 1.0 instead of playing.
                        LottieCompositionFactory.fromJsonString(getLottieJson("eq_" + getPresetReference(preset)), preset.toString()).addListener(object : LottieListener<LottieComposition> {
                            override fun onResult(lottieComposition: LottieComposition) {
                                if (!isAdded) return
                                val animation = requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie)
                                animation.show()
                                animation.setComposition(lottieComposition)
                                animation.progress = 1.0f
                            }
                        })
                    }
                }
            } else {
                Tracking.logException(message = "$errorString preset out of range $preset")
                RhaError.handleError("UX.EQ preset out of range", RhaError.ErrorType.SOFT, 0)
                requireView().findViewById<RHARadioGroup>(R.id.radio_fragment_radio_group).clearGroup()
                requireView().findViewById<TextView>(R.id.radio_fragment_caption).text = ""
                requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie).hide()
            }
        }
    }

    /**
     * Loads the composition for the given preset, cached under its number, and passes the result
     * with staticLottie to ReversePreviousLottieListener.
     */
    protected fun reverseAnimatePreviousLottie(preset: Int, staticLottie: Boolean = false) {
        LottieCompositionFactory.fromJsonString(getLottieJson("eq_" + getPresetReference(preset)), preset.toString()).addListener(ReversePreviousLottieListener(this, staticLottie))
    }

    /**
     * Shows the view at triple speed with the new composition. Old animator listeners are removed
     * before one is added, so repeated calls do not stack them; with staticLottie only the last
     * frame is shown.
     */
    internal fun animateNewLottie(lottieComposition: LottieComposition, staticLottie: Boolean) {
        val binLottie = requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie)
        binLottie.show()
        binLottie.speed = 3.0f
        binLottie.setComposition(lottieComposition)

        binLottie.removeAllAnimatorListeners()
        binLottie.addAnimatorListener(RemoveAnimatorListenersOnEnd(binLottie))

        if (staticLottie) binLottie.progress = 1.0f else binLottie.playAnimation()
    }

    /**
     * Builds the animation name suffix; unknown values fall back to "neutral", e.g. -1 loads
     * "eq_neutral".
     */
    private fun getPresetReference(preset: Int) = when(preset) {
        Commands.EQ_NEUTRAL -> "neutral"
        Commands.EQ_WARM -> "warm"
        Commands.EQ_BRIGHT -> "bright"
        Commands.EQ_VOCAL -> "vocal"
        Commands.EQ_ENERGY -> "energy"
        Commands.EQ_DEFAULT -> "default"
        else -> "neutral"
    }

    /**
     * Returns 0 for a reference without a subtext, which handlePresetChange treats as no caption.
     */
    private fun getSubtextStringReference(presetReference: String) = when(presetReference) {
        "neutral" -> R.string.eq_neutral_subtext
        "warm" -> R.string.eq_warm_subtext
        "bright" -> R.string.eq_bright_subtext
        "vocal" -> R.string.eq_vocal_subtext
        "energy" -> R.string.eq_energy_subtext
        else -> 0
    }
}
