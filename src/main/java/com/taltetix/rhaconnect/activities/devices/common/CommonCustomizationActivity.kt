/*
 * Base screen for bud customisation: subclasses draw the settings in updateUI, while this code
 * handles the packet traffic and a colour highlight animation. Once the service connects, a
 * CustomizationRhapHandler is created, this activity registers as its listener and the buds are
 * asked for their values. Replies reach setCustomizationValues, which caches them in DeviceData
 * and redraws. Outgoing packets are queued on the presenter with their handler interface before
 * the service sends them, and incoming or removed packets are handed back to the handler. Views
 * are highlighted by registering them with addAnimationListener and then calling startAnimation.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.widget.TextView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.CommonCustomizationContract
import com.taltetix.rhaconnect.activities.presenters.CommonCustomizationPresenter
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.handlers.CustomizationRhapHandler
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.RhaPacket
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.then
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

/**
 * Most calls go through customizationGaiaHandler, which stays null until onServiceConnected, so
 * anything called before then takes the logged hard-error paths.
 */
abstract class CommonCustomizationActivity : ServiceActivity<CommonCustomizationContract.View, CommonCustomizationPresenter>(), CommonCustomizationContract.View, CustomizationRhapHandler.RhaCustomizationRhapManagerListener,
    CustomizationRhapHandler.CustomizationRhapInterface {

    //<editor-fold desc="Declarations">
    protected var customizationGaiaHandler: CustomizationRhapHandler? = null
    /**
     * Views queued for the next highlight, where the Boolean picks the bordered (true) or
     * borderless (false) background layer. startAnimation reads this list, and clearAnimation
     * resets those views and replaces the list.
     */
    private var animationList: MutableList<Pair<TextView, Boolean>> = arrayListOf()
    /**
     * Each holder's name is the key that ColourUpdateListener reads with getAnimatedValue, so the
     * two must match. Text goes from very_dark_grey to white, and clearAnimation restores
     * very_dark_grey.
     */
    private val textHolder = PropertyValuesHolder.ofObject(
        "textColour",
        ArgbEvaluator(),
        appContext()?.getColor(R.color.very_dark_grey),
        appContext()?.getColor(R.color.white)
    )
    /**
     * Bordered background tint, from white to rha_blue; clearAnimation restores white.
     */
    private val backgroundHolder = PropertyValuesHolder.ofObject(
        "backgroundColour",
        ArgbEvaluator(),
        appContext()?.getColor(R.color.white),
        appContext()?.getColor(R.color.rha_blue)
    )

    /**
     * Borderless background tint, from very_light_grey to rha_blue; clearAnimation restores
     * very_light_grey.
     */
    private val noBackgroundHolder = PropertyValuesHolder.ofObject(
        "noBackgroundColour",
        ArgbEvaluator(),
        appContext()?.getColor(R.color.very_light_grey),
        appContext()?.getColor(R.color.rha_blue)
    )

    /**
     * One animator is shared by every queued view, so all of them change colour in step.
     */
    private val animator: ValueAnimator =
        ObjectAnimator.ofPropertyValuesHolder(textHolder, backgroundHolder, noBackgroundHolder).apply {
            duration = 1000
            // With one repeat in REVERSE mode, a run goes from start to end colours over 1000 ms
            // and back over another 1000 ms, about 2 s in all, and finishes on the start colours.
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
        }
    //</editor-fold>

    //<editor-fold desc="Lifecycle Methods">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A mock device has no service to bind, so the connection callback runs at once to create
        // the handler and load the values.
        if (DeviceData.isMockDevice) {
            onServiceConnected()
        }
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(this, Tracking.getScreenName("SETTINGS_CUSTOMISATION"), Tracking.getScreenName("SETTINGS_CUSTOMISATION"))
        // The buds are re-queried only when a handler already exists; before connection this call
        // would reach the hard-error branch.
        customizationGaiaHandler?.let { getCustomizationValues() }
        updateBudConnectivityStatus()
        // Draws the cached DeviceData settings straight away, without animation, before any fresh
        // reply arrives.
        updateUI(DeviceData.customisationSettings, false)
    }

    override fun onBackPressed() {
        supportFragmentManager.let {
            // With no fragments stacked, the listener is removed so the handler stops calling back
            // into this screen, and the screen exits; otherwise only the top fragment is popped.
            if (it.backStackEntryCount == 0) {
                removeListener(this)
                exit()
            } else {
                supportFragmentManager.popBackStack()
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Setup">
    override fun setDefaultValues() {
        // Only the cached DeviceData changes here: nothing is sent to the buds and the UI is not
        // redrawn.
        DeviceData.setCustomizationValues(CustomizationRhapHandler.DEFAULT_VALUES)
    }

    override fun updateBudConnectivityStatus() {
        // Left-side buttons are faded on the condition that the right bud is master and the other
        // bud is not connected; the right-side call below mirrors this.
        Utils.handleViewForegroundFade(
            DeviceData.isRightBudMaster && !DeviceData.isSlaveBudConnected,
            1.0f,
            0.35f,
            findViewById<TextView>(R.id.button_left_swipe),
            findViewById<TextView>(R.id.button_left_2tap),
            findViewById<TextView>(R.id.button_left_3tap)
        )
        Utils.handleViewForegroundFade(
            DeviceData.isLeftBudMaster && !DeviceData.isSlaveBudConnected,
            1.0f,
            0.35f,
            findViewById<TextView>(R.id.button_right_swipe),
            findViewById<TextView>(R.id.button_right_2tap),
            findViewById<TextView>(R.id.button_right_3tap)
        )
    }
    //</editor-fold>

    //<editor-fold desc="Getters and Setters">
    override fun setCustomizationValues(values: ByteArray) {
        // Caches first and then redraws without animation, so updateUI and later reads of
        // DeviceData see the same bytes.
        DeviceData.setCustomizationValues(values)
        updateUI(values, false)
    }

    abstract fun updateUI(values: ByteArray, showAnimation: Boolean)

    override fun addListener(listener: CustomizationRhapHandler.RhaCustomizationRhapManagerListener) {
        // A null handler is reported as a hard error rather than the registration being dropped
        // silently.
        customizationGaiaHandler?.addListener(listener) ?: run {
            Tracking.logException(message = "addListener customizationGaiaHandler is null")
            RhaError.handleError("UX.Customisation handler is null", RhaError.ErrorType.HARD, 0)
        }
    }

    override fun removeListener(listener: CustomizationRhapHandler.RhaCustomizationRhapManagerListener) {
        customizationGaiaHandler?.removeListener(listener) ?: run {
            Tracking.logException(message = "removeListener customizationGaiaHandler is null")
            RhaError.handleError("UX.Customisation handler is null", RhaError.ErrorType.HARD, 0)
        }
    }

    override fun getCustomizationValues(): Boolean {
        // The lambda invoked with () lets the fallback log, raise a hard error and yield false
        // within one expression.
        return customizationGaiaHandler?.getCustomizationValuesFromBuds() ?: {
            Timber.w("getCustomizationValues customizationGaiaHandler is null")
            RhaError.handleError("UX.Customisation handler is null", RhaError.ErrorType.HARD, 0)
            false
        }()
    }

    override fun confirmCustomizationValue() {
    }
    //</editor-fold>

    //<editor-fold desc="Service Methods">
    override fun onServiceConnected() {
        Timber.d("onServiceConnected")
        super.onServiceConnected()
        // The handler must exist before addListener and getCustomizationValues run, or both take
        // their null-handler error paths.
        customizationGaiaHandler = CustomizationRhapHandler(this)
        addListener(this)
        getCustomizationValues()
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        // Log packets that already carry the acknowledgement flag
        var offset = (DeviceData.transportType == 0).then(0) ?: 4
        // Example: transport type 0 gives offset 0, so a packet of at least 3 bytes has byte 2
        // checked; any other type gives offset 4, which needs 7 bytes and checks byte 6. A set
        // 0x80 bit is only logged and reported as soft, and the packet is still sent.
        if (packet.size >= offset + 3) {
            offset += 2
            if ((packet[offset].toInt() and 0x80) == 0x80) {
                Tracking.logException(message = "Trying to send a packet that has been returned from device ${
                    ByteArrayUtils.byteArrayToHexString(packet)
                }")
                RhaError.handleError("Ble.Sending an acknowledged packet to device (Settings)", RhaError.ErrorType.SOFT, 0)
            }
        }
        // Without a service nothing is queued and false is returned. The queued RhaPacket keeps
        // the bytes together with their handler interface, which onRhapPacketTimeout later looks
        // up by data. A null send result counts as false.
        return presenter.service?.let {
            presenter.addPacketToGaiaQueue(RhaPacket(packet, rhapHandlerInterface))
            Timber.d("gaiaQueue add packet " + ByteArrayUtils.byteArrayToHexString(packet))
            presenter.service?.sendRHAPPacket(packet, isOverwritable).orFalse()
        } ?: false
    }

    override fun onRhapPacketTimeout(data: ByteArray) {
        // A finishing activity ignores late timeouts.
        if (isFinishing) return
        // The lookup only serves logging: whether or not it succeeds, every timeout ends in the
        // hard Ble.Timeout error below.
        presenter.getRhapHandlerInterface(data) ?: run {
            Tracking.logException(message = "onRhapPacketTimeout Failed to get rhapInterface for packet ${
                ByteArrayUtils.byteArrayToHexString(data)
            }")
        }
        Tracking.logException(message = "onRhapPacketTimeout disconnecting as packet has timed out ${
            ByteArrayUtils.byteArrayToHexString(data)
        }")
        RhaError.handleError("Ble.Timeout", RhaError.ErrorType.HARD, 0)
    }

    override fun onReceiveGAIAPacket(data: ByteArray): Int {
        // -1 is returned when no handler exists to parse the packet.
        return customizationGaiaHandler?.onReceiveRHAPPacket(data) ?: {
            Tracking.logException(message = "onReceiveGAIAPacket equalizerGaiaHandler is null")
            RhaError.handleError("Ble. Customisation handler is null", RhaError.ErrorType.HARD, 0)
            -1
        }()
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return customizationGaiaHandler?.onRemoveRHAPPacket(data) ?: {
            Tracking.logException(message = "onRemoveRHAPPacket equalizerGaiaHandler is null")
            RhaError.handleError("UX.Customisation handler is null", RhaError.ErrorType.HARD, 0)
            false
        }()
    }

    override fun sendCustomSettingToBuds(commandIndex: Int, value: Byte?) {
        // The cached value is updated before sending, so DeviceData changes even when the handler
        // is null and nothing goes out. A null value sends nothing and raises a hard error.
        value?.let {
            DeviceData.setCustomValue(commandIndex, it)
            customizationGaiaHandler?.sendCustomValue(commandIndex, it)
            Unit
        } ?: run {
            Tracking.logException(message = "")
            RhaError.handleError("UX.Customisation no data to send to buds", RhaError.ErrorType.HARD, 0)
        }
    }

    override fun sendCustomSettingToBuds(customValues: ByteArray?) {
        if (customValues != null) {
            // Sends the full array, then caches it and redraws through setCustomizationValues.
            customizationGaiaHandler?.sendCustomizationValues(customValues)
            setCustomizationValues(customValues)
        } else {
            Tracking.logException(message = "")
            RhaError.handleError("UX.Customisation no data to send to buds", RhaError.ErrorType.HARD, 0)
        }
    }
    //</editor-fold>

    //<editor-fold desc="Animation">

    protected fun startAnimation() {
        // With nothing queued, there is nothing to animate and no listeners are added.
        if (animationList.isEmpty()) {
            return
        }

        for (item in animationList) {
            // Each view gets its own update listener and end listener. When the run ends,
            // clearAnimation resets the views, and any later end calls find the list already
            // empty.
            animator.addUpdateListener(ColourUpdateListener(item))
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    clearAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
        animator.start()
    }
    protected fun clearAnimation() {
        // Update listeners are removed first, so no late frame repaints a view after it has been
        // reset.
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        appContext()?.let { context ->
            for (item in animationList) {
                item.first.setTextColor(context.getColor(R.color.very_dark_grey))
                if (item.second) {
                    (item.first.background as? LayerDrawable)?.findDrawableByLayerId(R.id.solid_layer_border)?.current?.setTint(
                        context.getColor(R.color.white)
                    )
                } else {
                    (item.first.background as? LayerDrawable)?.findDrawableByLayerId(R.id.solid_layer_no_border)?.current?.setTint(
                        context.getColor(R.color.very_light_grey)
                    )
                }
            }
        }
        // Empties the queue, so the next startAnimation only sees views added after this point.
        animationList = arrayListOf()
    }

    protected fun addAnimationListener(textView: TextView, isClickable: Boolean) {
        // Only queues the view; nothing changes colour until startAnimation runs. isClickable
        // selects the bordered background layer.
        animationList.add(Pair(textView, isClickable))
    }
    //</editor-fold>

    //<editor-fold desc="Creation">
    override fun createPresenter(): CommonCustomizationPresenter {
        return CommonCustomizationPresenter()
    }

    companion object
    //</editor-fold>
}
