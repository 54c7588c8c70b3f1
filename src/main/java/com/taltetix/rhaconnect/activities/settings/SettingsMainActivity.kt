/*
 * Abstract base for settings screens that builds its page at runtime by appending rows to the
 * settings_main_layout_options container, in the order a subclass calls the add methods.
 * Navigation rows are wired through the presenter: each row's click goes to the presenter, which
 * looks up the target activity or intent in its activityMap or intentMap under the same integer
 * key used when the row was added. Custom-click and switch rows carry their own callbacks instead.
 * Service messages and RHAP packet sends are forwarded to the presenter, and a packet timeout is
 * logged and raised as a hard error unless the activity is finishing.
 */
package com.taltetix.rhaconnect.activities.settings

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.SettingsMainContract
import com.taltetix.rhaconnect.activities.presenters.SettingsMainPresenter
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.GestureHandler
import com.taltetix.rhaconnect.utils.SettingsHelper
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.orFalse
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

/**
 * Base activity for the settings pages, built from a list of option views
 */
abstract class SettingsMainActivity : ServiceActivity<SettingsMainContract.View, SettingsMainPresenter>(),
    SettingsMainContract.View, RhapSendInterface {

    // region Methods
    // region Overrides

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById call here or in the add methods, so
        // subclasses should add rows only after super.onCreate has run.
        setActivityView(R.layout.activity_settings_main)

        // The returned GestureHandler is not stored in a field; it is built on the root settings
        // layout with this activity.
        GestureHandler(findViewById<ConstraintLayout>(R.id.settings_main_layout), this)

        setToolbarTitle(resources.getString(R.string.settings_main_title))

        // The toolbar back button calls exit() rather than relying on the system back handling.
        findViewById<RHAToolbar>(R.id.base_toolbar).setOnBackClick { exit() }
    }

    override fun startSettingsActivity(activity: Class<out AppCompatActivity>) {
        startActivityEnterFromRight(activity)
    }

    override fun startSettingsIntent(intent: Intent) {
        startActivityEnterFromRight(intent)
    }

    /**
     * Add a clickable item to the main settings activity for users to select
     *
     * @param stringResId Text resource id that is the first option. Required
     * @param displayString Use this string in subparam2 instead of the id as the second option
     * @param displaySubtextString String that goes below the main message (non bold text)
     * @param activity Activity class the user will be led to after clicking this option. Required
     */
    fun addPairActivity(stringResId: Int,
                        displayString: String? = null,
                        displaySubtextString: String? = null,
                        showUpdateAvailable: Boolean = false,
                        activity: Class<out AppCompatActivity>) {

        // The key stored in activityMap below is stringResId, so it must match the key the
        // presenter reads from the clicked row in onActivityClick.
        val view = SettingsHelper.addPairActivity(layoutInflater, stringResId, displayString, displaySubtextString, showUpdateAvailable)
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)

        view.setOnClickListener { presenter.onActivityClick(it) }

        // A second row added with the same stringResId overwrites this entry, so both rows would
        // open the activity registered last.
        presenter.activityMap[stringResId] = activity
    }

    fun addPairActivity(stringRes: String,
                        displaySubtextString: String? = null,
                        showUpdateAvailable: Boolean = false,
                        activity: Class<out AppCompatActivity>) {

        // With no resource id, the display string's hashCode stands in as the row key. Two
        // different strings with equal hash codes, or a hash code equal to another row's resource
        // id, share one activityMap slot, and the later registration wins.
        val view = SettingsHelper.addPairActivity(layoutInflater, stringRes.hashCode(), stringRes, displaySubtextString, showUpdateAvailable)
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)

        view.setOnClickListener { presenter.onActivityClick(it) }

        // Uses the same hashCode as the row above so the presenter's lookup finds this activity.
        presenter.activityMap[stringRes.hashCode()] = activity
    }

    /**
     * Add a clickable item to the main settings activity for users to select
     *
     * @param stringResId Text resource id that is the first option. Required
     * @param displayString Use this string in subparam2 instead of the id as the second option
     * @param displaySubtextString String that goes below the main message (non bold text)
     * @param intent Intent of the activity the user will be led to after clicking this option.
     * Required
     */
    fun addPairIntent(stringResId: Int,
                      displayString: String? = null,
                      displaySubtextString: String? = null,
                      showUpdateAvailable: Boolean = false,
                      intent: Intent) {

        // Intent rows are kept in the presenter's separate intentMap, so an int key can appear in
        // both maps without clashing.
        val view = SettingsHelper.addPairIntent(layoutInflater, stringResId, displayString, displaySubtextString, showUpdateAvailable)
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)

        view.setOnClickListener { presenter.onIntentClick(it) }

        // As with activityMap, a repeated stringResId replaces the earlier intent.
        presenter.intentMap[stringResId] = intent
    }

    /**
     * Add a clickable item to the main settings activity with no onClickListener
     *
     * @param stringResId Text resource id that is the first option. Required
     * @param displayString Use this string in subparam2 instead of the id as the second option
     */
    fun addPairDummy(stringResId: Int, displayString: String? = null) {

        // No click listener and no map entry, so tapping this row has no effect from this class.
        val view = SettingsHelper.addPairDummy(layoutInflater, stringResId, displayString)
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)
    }

    /**
     * Add a clickable item to the main settings activity with no onClickListener
     *
     * @param stringResId Text resource id that is the first option. Required
     * @param displayString Use this string in subparam2 instead of the id as the second option
     */
    fun addString(stringResId: Int,
                  displayString: String = "") {

        // displayString defaults to an empty string here, unlike the nullable defaults of the
        // other add methods.
        val view = SettingsHelper.addString(layoutInflater, stringResId, displayString)
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)
    }

    /**
     * Add a clickable item to the main settings activity for users to select
     *
     * @param stringResId Text resource id that is the first option. Required
     * @param displayString Use this string in subparam2 instead of the id as the second option
     * @param displaySubtextString String that goes below the main message (non bold text)
     * @param callback Callback that will occur on click. Required
     */
    fun addCustomClick(stringResId: Int,
                       displayString: String? = null,
                       displaySubtextString: String? = null,
                       showUpdateAvailable: Boolean = false,
                       callback: () -> Unit = {}) {

        // The callback is handed to SettingsHelper, so this row never goes through the presenter's
        // maps. With the default empty lambda, a click does nothing.
        val view = SettingsHelper.addCustomClick(layoutInflater, stringResId, displayString, displaySubtextString, showUpdateAvailable, callback)
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)
    }

    /**
     * Adds a switch option to the main settings page
     *
     * @param stringResId Text resource id that is the first option. Required
     * @param displayTextString Use this string in subparam2 instead of the id as the second option
     * @param displaySubtextString String that goes below the main message (non bold text)
     * @param defaultValue Default value of the switch. Required
     * @param callback Callback that will occur on click. Required
     */
    protected fun addPairSwitch(stringResId: Int,
                                displayTextString: String? = null,
                                displaySubtextString: String? = null,
                                defaultValue: Boolean,
                                callback: (Boolean) -> Unit) {

        // The callback is given to SettingsHelper with the row and takes a Boolean. defaultValue
        // is the state the switch starts in.
        val view = SettingsHelper.addPairSwitch(layoutInflater, stringResId, displayTextString, displaySubtextString, defaultValue, callback)
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)
    }

    /**
     * Add a title to the main settings
     *
     * @param textResId Text resource id of the title. Required
     */
    protected fun addTitle(textResId: Int) {
        // Unlike the other rows, this one is built without the activity's layoutInflater.
        val view = SettingsHelper.addTitle(textResId)
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)
    }

    /**
     * Add the end-of-scroll view to the main settings
     */
    protected fun addScrollEnd() {
        // addView appends, so this should be called after all other rows to keep the end view at
        // the bottom.
        val view = SettingsHelper.addScrollEnd()
        findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(view)
    }

    /**
     * Handles a message from the service. Required override for ServiceActivity
     *
     * @param msg Message passed from the service
     */
    override fun handleMessageFromService(msg: Message) {
        // All service message handling lives in the presenter. This activity adds no filtering.
        presenter.handleMessageFromService(msg)
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        // The Boolean result comes straight from the presenter.
        return presenter.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    override fun onRhapPacketTimeout(data: ByteArray) {
        // Timeouts that arrive while the activity is closing are dropped, so no error is raised
        // during teardown.
        if (isFinishing) {
            return
        }

        // An extra exception is logged when the presenter has no handler interface for this
        // packet. Execution then continues to the general timeout handling either way.
        if ((presenter.getRhapHandlerInterface(data) == null).orFalse()) {
            Tracking.logException(message = "onRhapPacketTimeout Failed to get rhapInterface for packet ${ByteArrayUtils.byteArrayToHexString(data)}")
        }

        // The packet bytes are shown as a hex string so the logged message identifies which packet
        // timed out.
        Tracking.logException(message = "onRhapPacketTimeout disconnecting as packet has timed out ${ByteArrayUtils.byteArrayToHexString(data)}")
        // Every timeout that reaches this point ends in a HARD error with code 0, whether or not a
        // handler interface was found.
        RhaError.handleError("App.Packet Timeout ${ByteArrayUtils.byteArrayToHexString(data)}", RhaError.ErrorType.HARD, 0)
    }

    override fun createPresenter(): SettingsMainPresenter {

        // A new presenter instance is returned each time this is called.
        return SettingsMainPresenter()
    }

    // endregion Overrides
    // endregion Methods

    companion object {
        // Constants
        // constants for auto pause state
        const val AUTO_PAUSE_STATE_ON: Int = 1
        /**
         * The auto-pause state is stored as an Int, with 1 for on and 0 for off.
         */
        const val AUTO_PAUSE_STATE_OFF: Int = 0
    }

}
