/*
 * Base for screens that work with a bound Bluetooth service through a presenter. onCreate builds a
 * message handler and a service connection, then attaches the view to a lazily created presenter.
 * getServiceClassIntent picks the service class from the transport, and bindGattService binds it.
 * When binding completes, ActivityServiceConnection stores the service on the presenter, registers
 * the handler and notifies the subclass. Messages from the service flow through ActivityHandler to
 * the presenter. onDestroy removes the handler and unbinds, and a Bluetooth-enabled event starts
 * the service if none is bound.
 */
package com.taltetix.rhaconnect.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.view.MenuItem

import com.taltetix.rhaconnect.activities.contracts.ServiceContract
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.services.GAIABREDRService
import com.taltetix.rhaconnect.services.RhaGattBleService
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP

import java.lang.ref.WeakReference

import timber.log.Timber

abstract class ServiceActivity<V : ServiceContract.View, P : ServiceContract.Presenter<V>> : PermissionsActivity(),
    ServiceContract.View {

    /**
     * Both are created in init during onCreate; before that, stopService skips unbinding and
     * bindGattService returns false.
     */
    private var mHandler: ActivityHandler? = null
    private var mServiceConnection: ActivityServiceConnection? = null
    private var mBound = false

    /**
     * Lazy, so createPresenter is first called from onCreate when presenter.onCreate is reached.
     */
    internal val presenter: P by lazy {
        createPresenter()
    }

    abstract fun createPresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
        // The unchecked cast requires every subclass to also implement V.
        presenter.onCreate(this as V)
    }

    override fun onResume() {
        super.onResume()
        // If the service is not bound yet, initService runs later from
        // ActivityServiceConnection.onServiceConnected instead.
        if (presenter.service != null) {
            initService()
        } else {
            Timber.d("BluetoothLEService not bound yet.")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopService()
    }

    fun stopService() {
        // The checks make calls after the first do nothing, because the service reference and the
        // bound flag are cleared before unbinding.
        if (presenter.service != null) {
            presenter.service?.removeHandler(mHandler)
            presenter.service = null
        }
        if (mBound) {
            mBound = false
            mServiceConnection?.let { unbindService(it) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    private fun init() {
        mHandler = ActivityHandler(this)
        mServiceConnection =
            ActivityServiceConnection(this)
    }

    private fun initService() {
        presenter.service?.addHandler(mHandler)
        // The connection check runs only when the service has no device; the presenter's answer
        // picks onDeviceConnected or onDeviceFailedToConnect.
        if (presenter.service?.device == null) {
            presenter.hasServiceInitialisedProperly { hasProperly ->
                if (hasProperly) onDeviceConnected() else onDeviceFailedToConnect()
            }
        }
    }

    override fun onDisconnected() {
        // While DeviceData.isUpgrading is set, a disconnect does not send the user back to
        // scanning.
        if (!isFinishing && !DeviceData.isUpgrading) {
            returnToScanning()
        }
    }

    override fun finishActivity() {
        exit()
    }

    override fun getServiceClassIntent(@RHAP.Transport transport: Int): Intent {
        // Transport 0 is BLE, anything else uses BR/EDR
        val c = if (transport == 0) {
            RhaGattBleService::class.java
        } else {
            GAIABREDRService::class.java
        }
        // For example, transport 1 gives an explicit intent for GAIABREDRService.
        return Intent(this, c)
    }

    override fun bindGattService(intent: Intent): Boolean {
        // Returns bindService's result, or false when init has not created the connection yet.
        return mServiceConnection?.let {
            Timber.d("bindGattService")
            bindService(intent, it, Context.BIND_AUTO_CREATE).also { bound -> if (bound) mBound = true }
        } ?: false
    }

    override fun handleMessageFromService(msg: Message) {
        presenter.handleMessageFromService(msg)
    }

    override fun onDeviceConnected() {
        // Override to work with device
    }

    override fun onServiceConnected() {
        // Override to work with service
    }

    override fun onServiceDisconnected() {
        // Override to work with service
    }

    override fun onDeviceFailedToConnect() {
        // Override not connected to device
    }

    override fun onBluetoothEnabled() {
        super.onBluetoothEnabled()
        // Only starts the service when none is bound, so repeated enable events do not start it
        // twice.
        if (presenter.service == null) {
            presenter.startService()
        }
    }

    override fun checkIfBluetoothIsEnabled() {
        checkEnableBt()
    }

    override val callbackPositive: (() -> Unit)?
        get() = this::onBluetoothEnabled

    override val callbackNegative: (() -> Unit)?
        get() = this::onNoBluetooth

    private fun onNoBluetooth() {
        startActivityEnterFromLeft(OnboardingActivity::class.java)
        finish()
    }

    /**
     * Forwards messages from the service to the activity.
     */
    private class ActivityHandler(activity: ServiceActivity<*, *>) : Handler() {
        /**
         * Weak reference, so a queued message does not keep a destroyed activity alive; messages
         * that arrive after it is collected are dropped.
         */
        private val mReference: WeakReference<ServiceActivity<*, *>>
        override fun handleMessage(msg: Message) {
            val activity = mReference.get()
            if (activity != null) {
                activity.handleMessageFromService(msg)
            }
        }

        init {
            mReference = WeakReference(activity)
        }
    }

    private inner class ActivityServiceConnection(activity: ServiceActivity<*, *>) : ServiceConnection {
        private val mActivity: WeakReference<ServiceActivity<*, *>> = WeakReference(activity)
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            val activity = mActivity.get()
            // The component class name decides which LocalBinder to cast to; a binder of another
            // type leaves the service null through the safe cast.
            if (componentName.className == RhaGattBleService::class.java.name) {
                activity?.presenter?.let {
                    it.service = (service as? RhaGattBleService.LocalBinder)?.service
                }
            } else if (componentName.className == GAIABREDRService::class.java.name) {
                activity?.presenter?.let {
                    it.service = (service as? GAIABREDRService.LocalBinder)?.service
                }
            }

            // The handler is registered and the subclass notified only when a service was actually
            // obtained.
            if (activity?.presenter?.service != null) {
                activity.initService()
                activity.onServiceConnected()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // A RhaGattBleService or GAIABREDRService disconnect clears the presenter's service and
            // notifies the subclass; other components are ignored here.
            if (componentName.className == RhaGattBleService::class.java.name ||
                componentName.className == GAIABREDRService::class.java.name
            ) {
                val activity = mActivity.get()
                activity?.presenter?.let {
                    it.service = null
                }
                activity?.onServiceDisconnected()
            }
        }

    }
}
