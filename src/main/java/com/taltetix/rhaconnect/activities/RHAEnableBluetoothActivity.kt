/*
 * Base activity that watches whether the Bluetooth adapter is on and reacts when it is off.
 * onCreate caches the adapter and the dialog strings. onStart and onStop register and unregister a
 * BluetoothStateReceiver that has this activity as its listener. onResume runs checkEnableBt,
 * which routes to onBluetoothEnabled or onBluetoothDisabled. When Bluetooth is off and onboarding
 * is not running, the app jumps to OnboardingActivity and closes the activities behind it.
 * displayBluetoothEnableDialog shows at most one enable prompt, and subclasses react to its
 * buttons through callbackPositive and callbackNegative.
 */
package com.taltetix.rhaconnect.activities

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.receivers.BluetoothStateReceiver
import com.taltetix.rhaconnect.utils.Traceable
import com.taltetix.rhaconnect.utils.Tracking

import timber.log.Timber

abstract class RHAEnableBluetoothActivity : BaseActivity(), BluetoothStateReceiver.BroadcastReceiverListener {

    /**
     * Assigned in onCreate; isBluetoothEnabled and the dialog read it, so calling them before
     * onCreate throws UninitializedPropertyAccessException.
     */
    protected lateinit var btAdapter: BluetoothAdapter
    private lateinit var title: String
    private lateinit var msg: String
    private lateinit var allow: String
    private lateinit var deny: String

    /**
     * Built with this activity as its listener; only registered between onStart and onStop.
     */
    private var bluetoothStateReceiver =
        BluetoothStateReceiver(this)

    /**
     * Non-null while a prompt is tracked as showing, which stops a second dialog being created;
     * each button sets it back to null.
     */
    private var rhaBluetoothDialog: RHADialog? = null

    /**
     * Extra keys that carry animation resource ids to the started activity for use when it ends.
     */
    private val END_ENTER_ANIM = "end_enter_animation"
    private val END_EXIT_ANIM = "end_exit_animation"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        btAdapter =
            (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        title = this.getString(R.string.bluetooth_enable_title)
        msg = this.getString(R.string.bluetooth_enable_message)
        allow = this.getString(R.string.bluetooth_enable_allow)
        deny = this.getString(R.string.bluetooth_enable_deny)
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter()

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)

        // A failed registration is logged through Tracking rather than crashing the activity.
        try {
            registerReceiver(bluetoothStateReceiver, filter)
        } catch (e: IllegalArgumentException) {
            Tracking.logException(message = e.message ?: "")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so turning Bluetooth off while the activity was in the background
        // is handled on return.
        checkEnableBt()
    }

    override fun onStop() {
        super.onStop()
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is logged here.
            unregisterReceiver(bluetoothStateReceiver)
        } catch (e: IllegalArgumentException) {
            Tracking.logException(message = e.message ?: "")
        }
    }

    override fun onBluetoothEnabled() { }

    override fun onBluetoothDisabled() {
        // Skipped while onboarding is already in progress, so onboarding is not launched on top of
        // itself.
        if (!PermissionsManager.onboardingInProgress) {
            startOnboardingActivity(OnboardingActivity::class.java)
            // Also finishes the activities below this one in the task that share its affinity, so
            // Back cannot return to screens that need Bluetooth.
            finishAffinity()
        }
    }

    private fun startOnboardingActivity(activity: Class<out Activity>) {
        Timber.d("TransitionBaseActivity startActivityEnterFromBottom (Activity)")
        val intent = Intent(
            this,
            activity
        )
        intent.putExtra(
            END_ENTER_ANIM,
            R.anim.activity_slide_in_top
        )
        intent.putExtra(
            END_EXIT_ANIM,
            R.anim.activity_slide_out_bottom
        )
        startActivity(intent)
        // Must come right after startActivity to replace the default transition with
        // slide-in-from-bottom and slide-out-to-top.
        overridePendingTransition(
            R.anim.activity_slide_in_bottom,
            R.anim.activity_slide_out_top
        )
    }

    protected fun displayBluetoothEnableDialog() {
        Timber.d("BluetoothEnableDialog: displayDialog")
        if (isFinishing) return
        // Does nothing when the activity is finishing, when Bluetooth is already on, or when a
        // dialog is already tracked.
        if (!isBluetoothEnabled()) {
            if (rhaBluetoothDialog == null) {
                val dialog = RHADialog(this).apply {
                    setDialogTitle(title)
                    setTextBody(msg)
                    setPositiveButton(allow) {
                        // The subclass callback runs before the adapter is asked to enable, then
                        // the reference is cleared so a later call can show the prompt again.
                        callbackPositive?.invoke()
                        btAdapter.enable()
                        rhaBluetoothDialog = null
                    }
                    setNegativeButton(deny) {
                        callbackNegative?.invoke()
                        rhaBluetoothDialog = null
                    }
                    // The dialog cannot be dismissed, so only the two buttons reset
                    // rhaBluetoothDialog.
                    setDismissable(false)
                    show()
                }

                rhaBluetoothDialog = dialog
            } else {
                Timber.d("BluetoothEnableDialog: displayDialog rhaBluetoothDialog is not null (thinks it's on display")
            }
        } else {
            Timber.d("BluetoothEnableDialog: displayDialog bluetooth is enabled")
        }
    }

    override fun onBluetoothConnected() { }

    override fun onBluetoothDisconnected() { }

    protected fun checkEnableBt() {
        Traceable("BluetoothActivity checkEnableBt")
            .use {
                if (!isBluetoothEnabled()) {
                    if (!PermissionsManager.onboardingInProgress) onBluetoothDisabled()
                } else {
                    onBluetoothEnabled()
                }
            }
    }

    private fun isBluetoothEnabled(): Boolean = btAdapter.isEnabled

    open val callbackPositive: (() -> Unit)?
        get() = null
    open val callbackNegative: (() -> Unit)?
        get() = null

}
