/*
 * Shows and edits which earbud function each touch gesture triggers, laid out as swipe, double-tap
 * and triple-tap buttons for the left and right earbuds. Tapping a gesture button stores that
 * gesture's option list, titles, image and settings index in fields, then opens
 * BellCustomizationFragment, which reads them back through the CustomizationInterface getters.
 * When the user picks an option, its callback sends the option's byte to the earbuds at the stored
 * index. updateUI draws an 8-byte settings array onto the buttons: setString turns each byte into
 * a label, and updateUI then rewrites the tap labels for skip and volume, which span both the
 * double-tap and triple-tap buttons.
 */
package com.taltetix.rhaconnect.activities.devices.bell

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonCustomizationActivity
import com.taltetix.rhaconnect.customisation.Option
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.handlers.CustomizationRhapHandler
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.Tracking

class BellCustomizationActivity : CommonCustomizationActivity(), CustomizationInterface {

    /**
     * The key is the setting byte (Commands.BUD_SETTING_*), so byte 0x04 selects custom_skip_media
     * and 0x03 selects custom_volume_menu; setString rejects any other byte.
     */
    private val functionList: Map<Byte, Int> = mapOf(
        Commands.BUD_SETTING_ANC_AMBIENT to R.string.custom_anc_and_ambient,
        Commands.BUD_SETTING_PLAY_PAUSE to R.string.custom_play_pause,
        Commands.BUD_SETTING_PLAY_PAUSE_WITH_AMBIENT to R.string.custom_play_pause_with_ambient,
        Commands.BUD_SETTING_VOLUME to R.string.custom_volume_menu,
        Commands.BUD_SETTING_TRACK to R.string.custom_skip_media,
        Commands.BUD_SETTING_GOOGLE_NOTIFICATION to R.string.custom_google_notification,
        Commands.BUD_SETTING_STOP_GOOGLE_ASSISTANT to R.string.custom_stop_google_assistant,
        Commands.BUD_SETTING_BATTERY_LEVEL to R.string.custom_battery_level,
        Commands.BUD_SETTING_MUTE to R.string.custom_mute,
        Commands.BUD_SETTING_GAMING_MODE to R.string.custom_gaming_mode,
        Commands.BUD_SETTING_MOVIE_MODE to R.string.custom_movie_mode
    )

    /**
     * Each Option pairs a name and title with the callback run on selection and the byte sent to
     * the earbuds; swipe and tap variants of a function carry the same byte.
     */
    private val swipeSkipOption = Option(
        R.string.custom_skip_media,
        R.string.custom_swipe_to_skip,
        ::skip,
        0x04
    )

    private val swipeVolumeOption = Option(
        R.string.custom_volume,
        R.string.custom_swipe_forward_and_back,
        ::volumeSwipe,
        0x03
    )

    private val swipeAncOption = Option(
        R.string.custom_anc_and_ambient,
        R.string.custom_swipe_to_toggle,
        ::ancAmbient,
        0x00
    )

    private val tapSkipOption = Option(
        R.string.custom_skip_media,
        R.string.custom_tap_to_skip, ::skip,
        0x04
    )

    private val tapAncOption = Option(
        R.string.custom_anc_and_ambient,
        R.string.custom_anc_double_tap,
        ::ancAmbient,
        0x00
    )

    private val tapVolumeOption = Option(
        R.string.custom_volume,
        R.string.custom_tap_forward_and_back,
        ::volumeTap,
        0x03
    )

    /**
     * 0xFF is the byte that setString shows as custom_no_value, and getSettings returns it for an
     * index outside the payload.
     */
    private val disabledOption = Option(
        titleResId = R.string.custom_off,
        descriptionResId = null,
        ::disabled,
        0xFF.toByte()
    )

    /**
     * Assigned only by the four gesture handlers, so getOptions throws
     * UninitializedPropertyAccessException if the fragment asks before a gesture button has been
     * tapped.
     */
    private lateinit var options: Array<Option>
    private var mainTitle: Int = 0
    private var image: Int = 0
    private var subTitle: Int = 0
    /**
     * Index into the settings payload for the gesture being edited: 0 and 1 are the swipes, 4 and
     * 5 the double taps; the option callbacks send to whatever index was stored last.
     */
    private var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The handlers below look up views that this layout supplies, so the view must be set
        // before any findViewById call.
        setActivityView(R.layout.activity_custom_controls, hideToolbar = true)

        findViewById<TextView>(R.id.button_left_swipe).let {
            it.setOnClickListener { onLeftSwipe() }
        }
        findViewById<TextView>(R.id.button_right_swipe).let {
            it.setOnClickListener { onRightSwipe() }
        }
        findViewById<TextView>(R.id.button_left_2tap).let {
            it.setOnClickListener { onLeft2Tap() }
        }
        findViewById<TextView>(R.id.button_right_2tap).let {
            it.setOnClickListener { onRight2Tap() }
        }
        findViewById<AppCompatImageView>(R.id.image_cust_back_button).let {
            it.setOnClickListener { onBackPressed() }
        }
        findViewById<AppCompatImageView>(R.id.image_cust_reset).let {
            it.setOnClickListener {
                // Reset goes two ways: through the Gaia handler, if there is one, and as a full
                // DEFAULT_VALUES payload through sendCustomSettingToBuds.
                customizationGaiaHandler?.setDefaultValues()
                sendCustomSettingToBuds(CustomizationRhapHandler.DEFAULT_VALUES)
            }
        }
    }

    override fun onBackPressed() {
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        // Zero back-stack entries means the main screen is showing, so the activity exits; exactly
        // one means the option fragment is closing back to the main screen, which is redrawn from
        // the stored settings with animation; deeper stacks just pop one level.
        when {
            backStackEntryCount == 0 -> {
                clearAnimation()
                this.exit()
                return
            }

            backStackEntryCount != 1 -> {
                supportFragmentManager.popBackStack()
                return
            }

            else -> {
                supportFragmentManager.popBackStack()
                updateUI(DeviceData.customisationSettings, true)
                return
            }
        }
    }

    /** Action for a left swipe */
    private fun onLeftSwipe() {
        // Swipes offer skip, volume, ANC and off, while the double-tap handlers list ANC first;
        // the fragment receives whichever array was stored last.
        options = arrayOf(
            swipeSkipOption,
            swipeVolumeOption,
            swipeAncOption,
            disabledOption
        )

        mainTitle = R.string.custom_controls_left
        image = R.drawable.ic_icon_swipe_large
        subTitle = R.string.custom_controls_swipe
        position = 0

        clearAnimation()
        displayFragmentFullScreen(
            BellCustomizationFragment.newInstance(),
            R.id.customization_container,
            Pair(true, null)
        )
    }

    /** Action for a right swipe */
    private fun onRightSwipe() {
        options = arrayOf(
            swipeSkipOption,
            swipeVolumeOption,
            swipeAncOption,
            disabledOption
        )

        mainTitle = R.string.custom_controls_right
        image = R.drawable.ic_icon_swipe_large
        subTitle = R.string.custom_controls_swipe
        position = 1

        clearAnimation()
        displayFragmentFullScreen(
            BellCustomizationFragment.newInstance(),
            R.id.customization_container,
            Pair(true, null)
        )
    }

    /** Action for a left double tap */
    private fun onLeft2Tap() {
        options = arrayOf(
            tapAncOption,
            tapSkipOption,
            tapVolumeOption,
            disabledOption
        )

        mainTitle = R.string.custom_controls_left
        image = R.drawable.ic_icon_2_tap_large
        subTitle = R.string.custom_controls_2tap
        position = 4

        clearAnimation()
        displayFragmentFullScreen(
            BellCustomizationFragment.newInstance(),
            R.id.customization_container,
            Pair(true, null)
        )
    }

    /** Action for a right double tap */
    private fun onRight2Tap() {
        options = arrayOf(
            tapAncOption,
            tapSkipOption,
            tapVolumeOption,
            disabledOption
        )

        mainTitle = R.string.custom_controls_right
        image = R.drawable.ic_icon_2_tap_large
        subTitle = R.string.custom_controls_2tap
        position = 5

        clearAnimation()
        displayFragmentFullScreen(
            BellCustomizationFragment.newInstance(),
            R.id.customization_container,
            Pair(true, null)
        )
    }

    private fun skip(@Suppress("UNUSED_PARAMETER") v: Int) {
        Tracking.trackUserSelection(getKeyForPosition(position), "CUSTOMISATION_SKIP_MEDIA_SELECTED")
        // Skip sends the same byte, 0x04, whether it was chosen for a swipe or a tap, because both
        // Options share that value.
        sendCustomSettingToBuds(commandIndex = position, value = swipeSkipOption.value)
    }

    private fun volumeSwipe(@Suppress("UNUSED_PARAMETER") v: Int) {
        Tracking.trackUserSelection(getKeyForPosition(position), "CUSTOMISATION_VOLUME_SELECTED")
        sendCustomSettingToBuds(commandIndex = position, value = swipeVolumeOption.value)
    }

    private fun volumeTap(@Suppress("UNUSED_PARAMETER") v: Int) {
        Tracking.trackUserSelection(getKeyForPosition(position), "CUSTOMISATION_VOLUME_SELECTED")
        // Tap volume and swipe volume both send 0x03; only the Option the byte is read from
        // differs.
        sendCustomSettingToBuds(commandIndex = position, value = tapVolumeOption.value)
    }

    private fun ancAmbient(@Suppress("UNUSED_PARAMETER") v: Int) {
        Tracking.trackUserSelection(getKeyForPosition(position), "CUSTOMISATION_ANC_SELECTED")
        // Also used by tapAncOption, which carries the same 0x00 byte.
        sendCustomSettingToBuds(commandIndex = position, value = swipeAncOption.value)
    }

    private fun disabled(@Suppress("UNUSED_PARAMETER") v: Int) {
        Tracking.trackUserSelection(getKeyForPosition(position), "CUSTOMISATION_NONE_SELECTED")
        sendCustomSettingToBuds(commandIndex = position, value = disabledOption.value)
    }

    override fun updateUI(values: ByteArray, showAnimation: Boolean) {
        // The layout expects 8 bytes, left and right pairs for each gesture; indexes 2 and 3 are
        // not drawn, 4 and 5 are the double taps and 6 and 7 the triple taps.
        if (values.size != 8) {
            Tracking.logException(message = "updateUI custom data incorrect length ${ByteArrayUtils.byteArrayToHexString(values)}")
            return
        }

        findViewById<TextView>(R.id.button_left_swipe).let {
            setString(it, values[0])
        }

        findViewById<TextView>(R.id.button_right_swipe).let {
            setString(it, values[1])
        }

        findViewById<TextView>(R.id.button_left_2tap).let {
            setString(it, values[4])
        }

        findViewById<TextView>(R.id.button_right_2tap).let {
            setString(it, values[5])
        }

        findViewById<TextView>(R.id.button_left_3tap).let {
            setString(it, values[6])
        }

        findViewById<TextView>(R.id.button_right_3tap).let {
            setString(it, values[7])
        }

        // Only skip or volume on a double tap creates a triple-tap action. For example, values[4]
        // = 0x00 and values[5] = 0x04 show the triple-tap row, with the left button reading
        // custom_no_value.
        val hasLeftTripleTap = values[4] == tapSkipOption.value || values[4] == tapVolumeOption.value
        val hasRightTripleTap = values[5] == tapSkipOption.value || values[5] == tapVolumeOption.value
        // These defaults overwrite what setString wrote for indexes 6 and 7, so the triple-tap
        // labels come only from the double-tap bytes checked below.
        findViewById<TextView>(R.id.button_left_3tap).text = resources.getString(R.string.custom_no_value)
        findViewById<TextView>(R.id.button_right_3tap).text = resources.getString(R.string.custom_no_value)

        // Skip splits across the two tap buttons: a double tap skips forward and a triple tap
        // skips back. This runs after setString, so these labels replace its generic skip label.
        if (values[4] == tapSkipOption.value) {
            findViewById<TextView>(R.id.button_left_3tap).text = resources.getString(R.string.custom_skip_back)
            findViewById<TextView>(R.id.button_left_2tap).text = resources.getString(R.string.custom_skip_forward)
        }

        if (values[5] == tapSkipOption.value) {
            findViewById<TextView>(R.id.button_right_3tap).text = resources.getString(R.string.custom_skip_back)
            findViewById<TextView>(R.id.button_right_2tap).text = resources.getString(R.string.custom_skip_forward)
        }

        if (values[4] == tapVolumeOption.value) {
            findViewById<TextView>(R.id.button_left_3tap).text = resources.getString(R.string.custom_volume_down)
            findViewById<TextView>(R.id.button_left_2tap).text = resources.getString(R.string.custom_volume_up)
        }

        if (values[5] == tapVolumeOption.value) {
            findViewById<TextView>(R.id.button_right_3tap).text = resources.getString(R.string.custom_volume_down)
            findViewById<TextView>(R.id.button_right_2tap).text = resources.getString(R.string.custom_volume_up)
        }

        // The triple-tap row, including its caption and icon, is hidden only when neither earbud's
        // double tap is set to skip or volume.
        if (!hasLeftTripleTap && !hasRightTripleTap) {
            findViewById<TextView>(R.id.button_left_3tap).hide()
            findViewById<TextView>(R.id.button_right_3tap).hide()
            findViewById<TextView>(R.id.text_3tap).hide()
            findViewById<AppCompatImageView>(R.id.image_3tap).hide()
        } else {
            findViewById<TextView>(R.id.button_left_3tap).show()
            findViewById<TextView>(R.id.button_right_3tap).show()
            findViewById<TextView>(R.id.text_3tap).show()
            findViewById<AppCompatImageView>(R.id.image_3tap).show()
        }

        if (!showAnimation) clearAnimation()
        startAnimation()
    }

    /** Sets the string for a button */
    private fun setString(button: TextView, value: Byte) {
        when {
            // Byte is signed, so 0xFF and 0x80 are negative and must be handled before the range
            // check, which would otherwise log them as errors.
            value == 0xFF.toByte() -> {
                button.text = resources.getString(R.string.custom_no_value)
                return
            }
        }

        // Byte 0x05 gets a label only when DeviceData.deviceType reports hasGoogleAssistant; a
        // null device type counts as false through orFalse, and the button then shows
        // custom_no_value.
        if (value == 0x05.toByte()) {
            val deviceType = DeviceData.deviceType

            if (deviceType?.hasGoogleAssistant().orFalse()) {
                // supported by the device, shown below
            } else {
                button.text = resources.getString(R.string.custom_no_value)
                return
            }
        }

        // 0x80 leaves the button's current text and animation untouched.
        if (value == 0x80.toByte()) {
            return
        }

        val function = functionList[value]
        if (function == null) {
            Tracking.logException(message = "setString customisation value out of range ${value.toInt()}")
            return
        }

        // For example, value 0x08 gives custom_mute.
        var string = resources.getString(function)

        // Skip media is split between the double and triple tap buttons
        if (resources.getString(R.string.custom_skip_media) == string) {
            // The button already shows the skip-forward label from an earlier updateUI, so it is
            // left alone and gets no change animation.
            if (button.text == resources.getString(R.string.custom_skip_forward)) {
                return
            }
            when {
                // A triple-tap button gets the plain skip label and returns at once, so it never
                // gets a change animation from setString.
                button.id == findViewById<TextView>(R.id.button_right_3tap).id -> {
                    button.text = string
                    return
                }

                button.id == findViewById<TextView>(R.id.button_left_3tap).id -> {
                    button.text = string
                    return
                }

                button.id == findViewById<TextView>(R.id.button_left_2tap).id -> {
                    // A double tap that becomes skip also animates the matching triple-tap button,
                    // since updateUI will give that button the skip-back label.
                    addAnimationListener(findViewById(R.id.button_left_3tap), false)
                }

                button.id == findViewById<TextView>(R.id.button_right_2tap).id -> {
                    addAnimationListener(findViewById(R.id.button_right_3tap), false)
                }
            }
        }

        // Volume is split between the double and triple tap buttons
        else if (resources.getString(R.string.custom_volume_menu) == string) {
            if (button.text == resources.getString(R.string.custom_volume_up)) {
                return
            }
            when {
                button.id == findViewById<TextView>(R.id.button_right_3tap).id -> {
                    button.text = string
                    return
                }

                button.id == findViewById<TextView>(R.id.button_left_3tap).id -> {
                    button.text = string
                    return
                }

                button.id == findViewById<TextView>(R.id.button_left_2tap).id -> {
                    addAnimationListener(findViewById(R.id.button_left_3tap), false)
                }

                button.id == findViewById<TextView>(R.id.button_right_2tap).id -> {
                    addAnimationListener(findViewById(R.id.button_right_3tap), false)
                }
            }
        }
        // Only a label that actually changes gets an animation listener, so redrawing the same
        // settings does not animate every button.
        if (button.text != string) addAnimationListener(button, true)
        // A label equal to the custom_volume text is shown as custom_volume_menu before being set.
        string = if (resources.getString(R.string.custom_volume) == string) {
            getString(R.string.custom_volume_menu)
        } else {
            string
        }
        button.text = string
    }

    /** Gets an array of the customization options */
    override fun getOptions(): Array<Option> = options

    /** Gets the main title of a touch on the earbud */
    override fun getMainTitle(): String = resources.getString(mainTitle)

    /** Gets the image associated with the touch */
    override fun getImage(): Drawable = resources.getDrawable(image, null)

    /** Gets the sub title of a touch on the earbud */
    override fun getSubTitle(): String = resources.getString(subTitle)

    /** Gets the button position (left swipe, right swipe, left 2 tap, right 2 tap) */
    override fun getButtonPosition(): Int = position

    /** Gets the current settings for the position specified */
    override fun getSettings(position: Int): Byte {
        // Bounded by BUD_CUSTOMIZATION_PAYLOAD_SIZE and the array's own size; a negative or
        // too-large index returns 0xFF, which the UI treats as no value.
        if (position >= 0 && Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE > position &&
            DeviceData.customisationSettings.size > position
        ) {
            return DeviceData.customisationSettings[position]
        } else {
            return 0xFF.toByte()
        }
    }

    /**
     * Maps only the four editable positions to tracking keys; any other position gives an empty
     * key.
     */
    private fun getKeyForPosition(position: Int): String {
        return when (position) {
            0 -> "CUSTOMISATION_LEFT_SWIPE_SELECTION"
            1 -> "CUSTOMISATION_RIGHT_SWIPE_SELECTION"
            4 -> "CUSTOMISATION_LEFT_DOUBLE_TAP_SELECTION"
            5 -> "CUSTOMISATION_RIGHT_DOUBLE_TAP_SELECTION"
            else -> ""
        }
    }
}
