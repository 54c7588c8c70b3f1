/*
 * Shows the last known locations of a pair of earbuds on a map and lets the user pick one to see
 * its connection state and play or cancel an alert sound. A Device from the launching intent is
 * turned into up to two positions, and those positions drive the first camera placement, the
 * markers and the later framing once the camera goes idle. The presenter holds the connected and
 * selected state of each bud. A marker tap updates that state, redraws the markers and animates
 * the bottom panel between constraint layouts through updateBud. Network callbacks and onResume
 * schedule a delayed snackbar while neither Wi-Fi nor cellular transport is present, and dismiss
 * it once one returns.
 */
package com.taltetix.rhaconnect.find

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.FindMyHeadphonesMapContract
import com.taltetix.rhaconnect.activities.presenters.FindMyHeadphonesMapPresenter
import com.taltetix.rhaconnect.controls.PlaySoundView
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.FindMyBudsManager.RhapManagerListener
import com.taltetix.rhaconnect.rhap.handlers.FindMeRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.then
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * Besides the map UI, this activity is the view for the presenter and receives RHAP send and
 * timeout calls as a RhapSendInterface and RhapManagerListener.
 */
open class FindMyHeadphonesMapActivity: ServiceActivity<FindMyHeadphonesMapContract.View, FindMyHeadphonesMapPresenter>(),
    FindMyHeadphonesMapContract.View, RhapSendInterface, RhapManagerListener, OnMapReadyCallback,
    OnCameraMoveStartedListener, OnCameraMoveListener, OnCameraIdleListener {

    companion object {
        /**
         * Intent extra key under which the launching screen must put the Device parcel; onCreate
         * finishes the activity if it is absent.
         */
        const val DEVICE_PARCEL = "device parcel"
    }

    /**
     * Both fields hold layout resource IDs that are used only as ConstraintSet sources. animateMap
     * compares them to decide whether the panel under fmb_root needs a transition.
     */
    private var currentLayout = R.layout.activity_find_my_headphones_map_unselected
    private var nextLayout = R.layout.activity_find_my_headphones_map_unselected

    /**
     * Assigned only in onCreate from the intent. Marker clicks, updateLeftBud/updateRightBud and
     * the event handlers read it, and they can only run after it is set.
     */
    private lateinit var device: Device
    private lateinit var map: GoogleMap
    /**
     * Holds zero to two entries, with side 0 meaning left and 1 meaning right, as createMarkers
     * reads them. Only coordinates that pass the checks in addPosition are added.
     */
    private val positions: MutableList<FindMyHeadhphonesPosition> = mutableListOf()

    /**
     * Stays null until onServiceConnected, so sendAlert and cancelAlert do nothing before the
     * service binds.
     */
    private var findMeRhapHandler: FindMeRhapHandler? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var snackbar: Snackbar? = null
    private var playSoundView: PlaySoundView? = null

    /**
     * Holds at most one pending no-network warning, because every check clears its callbacks
     * before it may post a new one.
     */
    private var networkDelayHandler = Handler()

    /**
     * Also acts as a once-only flag: once onCameraIdle has framed the pins it is non-null, so
     * idles caused later by the user panning do not re-frame the map.
     */
    private var cameraUpdate: CameraUpdate? = null
    private var leftMarker: MarkerOptions? = null
    private var rightMarker: MarkerOptions? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentLayout = R.layout.activity_find_my_headphones_map_unselected

        setActivityView(R.layout.activity_find_my_headphones_map_unselected)

        // Everything below needs the Device. Without the extra, the run branch logs the problem
        // and closes the screen.
        intent?.getParcelableExtra<Device>(DEVICE_PARCEL)?.let {
            device = it

            // Left is stored as side 0 and right as side 1. A bud with missing or zero coordinates
            // is skipped, so the list may hold only one side.
            addPosition(device.leftLat, device.leftLon, device.leftDate, 0)
            addPosition(device.rightLat, device.rightLon, device.rightDate, 1)

            // Closes the screen when neither bud has usable coordinates. onMapReady checks for the
            // same empty case again.
            if (positions.isEmpty()) {
                Timber.e("Error! No device (or device has invalid possitions) passed to FindMyHeadphonesMapActivity")
                finish()
            }

            //Initialise play sound view
            playSoundView = findViewById(R.id.find_my_headphones_map_play_sound_view)

            presenter.setConnected()

            updateBud(presenter.isLeftConnected, false, device.leftDate)
            updateBud(presenter.isRightConnected, false, device.rightDate)

            // Both panels start hidden, so only the map shows until a bud is selected and
            // animateMap applies another layout's constraints.
            findViewById<ConstraintLayout>(R.id.fmb_layout_play_sound_map).gone()
            findViewById<ConstraintLayout>(R.id.fmb_layout_connected_disconnected).gone()

            // MapView needs its host's lifecycle forwarded. onCreate gets a fresh bundle here, and
            // onResume is forwarded only in onMapReady, after getMapAsync has delivered the map.
            findViewById<MapView>(R.id.find_my_headphones_map).let {
                it.onCreate(Bundle())
                it.getMapAsync(this)
            }

            // The play sound view's positive and negative buttons route to the RHAP handler
            // through sendAlert and cancelAlert.
            findViewById<PlaySoundView>(R.id.find_my_headphones_map_play_sound_view).setPositiveCallback { sendAlert() }
            findViewById<PlaySoundView>(R.id.find_my_headphones_map_play_sound_view).setNegativeCallback { cancelAlert() }

            //Title
            setToolbarTitle(resources.getString(R.string.settings_main_find_my_headphones))

            Timber.d("onCreate register EventBus")
            // Registered only after device is assigned, so the subscriber below can always read
            // it. It is unregistered in onDestroy.
            EventBus.getDefault().register(this)
        } ?: run {
            Tracking.logException(message = "FindMyHeadphonesMapActivity device is null")
            finish()
        }
    }

    /**
     * Keeps a point only when latitude, longitude and epoch are all non-null and the point is not
     * exactly (0.0, 0.0). For example, (0.0, 5.0) is kept, while (0.0, 0.0) is treated as no fix
     * and dropped.
     */
    private fun addPosition(lat: Double?, lon: Double?, epoch: Long?, side: Int) {
        if (lat != null && lon != null && epoch != null && (lat != 0.0 || lon != 0.0)) {
            val hp = LatLng(lat, lon)
            val position = FindMyHeadhphonesPosition(hp, epoch, side)
            positions.add(position)
        }
    }

    /**
     * The first resume registers the network callback, because connectivityManager is still null
     * then. Later resumes only re-check the current network.
     */
    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(this, "FIND_MY_HEADPHONES", "FIND_MY_HEADPHONES")

        if (connectivityManager != null)
            checkWifiEnabled()
        else
            checkIfDeviceUsingWifi()
    }

    override fun onDestroy() {
        super.onDestroy()

        Timber.d("onDestroy unregister EventBus")

        EventBus.getDefault().unregister(this)

        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallback = null
        networkDelayHandler.removeCallbacksAndMessages(null)
        findViewById<MapView>(R.id.find_my_headphones_map)?.onDestroy()
    }

    /**
     * Hands each connection status event and the current device to the presenter, which decides
     * how the bud state changes.
     */
    @Subscribe
    fun onEventMainThread(event: ConnectionStatusEvent) {
        Timber.d("EventBus receiving ConnectionStatusEvent connectionStatusChange ${event.status}")
        presenter.connectionStatusChange(event, device)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        playSoundView?.stopSound()
    }

    override fun updateLeftBud(isConnected: Boolean, isSelected: Boolean) {
        updateBud(isConnected, isSelected, device.leftDate)
    }

    override fun updateRightBud(isConnected: Boolean, isSelected: Boolean) {
        updateBud(isConnected, isSelected, device.rightDate)
    }

    /**
     * Runs only when the target layout differs from the current one. It clones the target layout's
     * constraints and applies them to fmb_root inside a delayed transition, so the panel changes
     * animate rather than jump.
     */
    private fun animateMap() {
        // next layout is not same as already drawn
        if (nextLayout != currentLayout) {
            ConstraintSet().clone(this, currentLayout) // Current

            val target = ConstraintSet()
            target.clone(this, nextLayout) // Target

            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.fmb_root))
            target.applyTo(findViewById<ConstraintLayout>(R.id.fmb_root))

            currentLayout = nextLayout
        }
    }

    /**
     * Does nothing unless the bud is selected. Otherwise it picks the connected or disconnected
     * layout, fills the panel title and message, updates the play sound view and animates.
     */
    override fun updateBud(isConnected: Boolean, isSelected: Boolean, date: Long) {
        if (isSelected) {
            if (isConnected) {
                nextLayout = R.layout.activity_find_my_headphones_map_connected
                findViewById<TextView>(R.id.fmb_text_connected_disconnected_title).text =
                    resources.getString(R.string.find_my_headphones_map_connected)
                findViewById<TextView>(R.id.fmb_text_connected_disconnected_msg).text =
                    resources.getString(R.string.find_my_headphones_map_connected_msg)
            } else {
                nextLayout = R.layout.activity_find_my_headphones_map_disconnected
                findViewById<TextView>(R.id.fmb_text_connected_disconnected_title).text =
                    resources.getString(R.string.find_my_headphones_map_disconnected)
                // The {LOCATION} placeholder in the disconnected message is replaced with the
                // formatted time the bud was last seen.
                findViewById<TextView>(R.id.fmb_text_connected_disconnected_msg).text =
                    (resources.getString(R.string.find_my_headphones_map_last_disconnected).replace("{LOCATION}", epoch2DateString(date)))
            }
            playSoundView?.updateDisconnectUI(isConnected)
            animateMap()
        }
    }

    /**
     * Reads epoch as milliseconds through Date and formats it in the default locale and time zone
     * as hour:minute followed by day/short month name/four-digit year.
     */
    private fun epoch2DateString(epoch: Long): String {
        val date = Date(epoch)
        val sdf = SimpleDateFormat("HH:mm dd/MMM/yyyy", Locale.getDefault()) // the format of your date
        return sdf.format(date)
    }

    override fun sendAlert() {
        findMeRhapHandler?.sendAlert()
    }

    override fun cancelAlert() {
        findMeRhapHandler?.cancelAlert()
    }

    override fun getBluetoothAdapter(): BluetoothAdapter? {
        return btAdapter
    }

    override fun handleMessageFromService(msg: Message)
    {
        presenter.handleMessageFromService(msg)
    }

    override fun onServiceConnected()
    {
        Timber.d("onServiceConnected")
        super.onServiceConnected()

        // The handler is created only once the service is bound, and alerts can be sent from then
        // on.
        findMeRhapHandler = FindMeRhapHandler(this)
    }

    override fun onServiceDisconnected()
    {
        // The presenter is given a ConnectionStatusEvent built with status 0 for the current
        // device, in the same way as an event arriving from the bus.
        presenter.connectionStatusChange(ConnectionStatusEvent(0), device)
    }



    /**
     * Places the camera at once with moveCamera at zoom 4, which is wide enough to show a region.
     * The idle that follows lets onCameraIdle build markers and zoom in. For two buds at (10, 20)
     * and (30, 40), the camera centres on the averaged point (20, 30).
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        when {
            positions.size == 0 -> {
                Timber.e("Error! No device (or device has invalid positions) passed to FindMyHeadphonesMapActivity")
                finish()
            }
            positions.size == 1 -> {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(positions[0].latLng, 4f))
            }
            else -> {
                val latitude = ((positions[0].latLng.latitude) + (positions[1].latLng.latitude)) / 2
                val longitude = ((positions[0].latLng.longitude) + (positions[1].latLng.longitude)) / 2
                // Midpoint between both buds
                val latLng = LatLng(latitude, longitude)
                // Centre the map on the midpoint at zoom level 4
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4f))
            }
        }
        // These listeners are set after the first moveCamera, and onCameraIdle then does the real
        // framing on the first idle it receives.
        map.setOnCameraMoveStartedListener(this)
        map.setOnCameraMoveListener(this)
        map.setOnCameraIdleListener(this)

        map.uiSettings.setAllGesturesEnabled(true)

        // Enable rotation gestures
        map.uiSettings.isRotateGesturesEnabled = true
        // Enable / disable zooming functionality
        map.uiSettings.isZoomGesturesEnabled = true

        findViewById<MapView>(R.id.find_my_headphones_map).onResume()
    }

    /*************** Map CameraListeners ************************/
    override fun onCameraMoveStarted(reason: Int) {
    }

    override fun onCameraMove() {
    }

    /**
     * Runs once in practice. The first idle draws the markers, then either zooms to 17 on a single
     * bud or fits both buds in bounds with 150 px padding. Storing the update stops later idles
     * from repeating this.
     */
    override fun onCameraIdle() {
        if (cameraUpdate != null) return

        createMarkers()

        when {
            positions.size == 1 -> {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(positions[0].latLng, 17f)
                map.animateCamera(cameraUpdate!!)
            }
            positions.size == 2 -> {
                val builder = LatLngBounds.Builder()
                for (position: FindMyHeadhphonesPosition in positions) {
                    builder.include(position.latLng)
                }
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 150)
                map.animateCamera(cameraUpdate!!)
            }
        }
    }

    /**
     * Uses the then helper with an elvis fallback to choose the selected or plain left pin. The
     * title set here is what the marker click listener compares against.
     */
    private fun createLeftMarker(latLng: LatLng, isLeftSelected: Boolean): MarkerOptions {
        return createMarker(latLng, resources.getString(R.string.custom_controls_left),
            isLeftSelected.then(R.drawable.pin_selected) ?: R.drawable.pin, isLeftSelected)
    }

    private fun createRightMarker(latLng: LatLng, isRightSelected: Boolean): MarkerOptions {
        return createMarker(latLng, resources.getString(R.string.custom_controls_right),
            isRightSelected.then(R.drawable.right_pin_selected) ?: R.drawable.right_pin, isRightSelected)
    }

    /**
     * A selected marker gets the largest z-index, so its pin draws above the other bud's pin when
     * the two overlap.
     */
    private fun createMarker(latLng: LatLng, title: String, pinResId: Int, selected: Boolean):
    MarkerOptions {
        val marker = MarkerOptions().position(latLng).title(title)
            .icon(
                BitmapDescriptorFactory.fromResource(
                    pinResId
                )
            )
        if (selected) { marker.zIndex(Float.MAX_VALUE) }
        return marker
    }

    /**
     * Clears the whole map and rebuilds both markers from the presenter's current selection, so
     * selection changes show up as new pin icons and z-order.
     */
    private fun createMarkers() {
        map.clear()
        for (position in positions) {
            when (position.side) {
                0 -> {
                    leftMarker = createLeftMarker( position.latLng, presenter.isLeftSelected)
                    map.addMarker(leftMarker)
                }
                1 -> {
                    rightMarker = createRightMarker( position.latLng, presenter.isRightSelected)
                    map.addMarker(rightMarker)
                }
            }
        }
        // The listener is replaced on every rebuild and reads the presenter's state when it is
        // called.
        map.setOnMarkerClickListener(object : OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                // Sides are told apart only by title. Any marker whose title is not the left label
                // is treated as the right bud.
                if (marker.title == resources.getString(R.string.custom_controls_left)) {
                    presenter.changeLeftSelectedState(true, device.leftDate)
                    createMarkers()
                    Timber.d("Location: setOnMarkerClickListener() Left bud connected %b", presenter.isLeftConnected)
                    updateBud(presenter.isLeftConnected, presenter.isLeftSelected, device.leftDate)
                } else {
                    presenter.changeRightSelectedState(true, device.rightDate)
                    createMarkers()
                    Timber.d("Location: setOnMarkerClickListener() Right bud connected %b", presenter.isRightConnected)
                    updateBud(presenter.isRightConnected, presenter.isRightSelected, device.rightDate)
                }
                // Each tap zooms to the tapped pin at level 17. Returning true consumes the event,
                // so the map's own default marker behaviour does not run.
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.position, 17f)
                map.animateCamera(cameraUpdate)
                return true
            }
        })
    }



    /**
     * Registers a callback for internet-capable cellular or Wi-Fi networks, then runs an immediate
     * check, because callbacks fire only on later changes.
     */
    private fun checkIfDeviceUsingWifi() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        connectivityManager?.let {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()

            it.registerNetworkCallback(
                request, object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities
                    ) {
                        super.onCapabilitiesChanged(network, networkCapabilities)
                        handleDeviceWifiChange(network, connectivityManager)
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                        checkWifiEnabled()
                    }

                }.also { callback -> networkCallback = callback })
        }

        checkWifiEnabled()
    }

    /**
     * Asks for the capabilities of the active network. If it has neither Wi-Fi nor cellular
     * transport, or there is no active network, the warning is posted after 3000 ms so that short
     * gaps do not show it.
     */
    private fun checkWifiEnabled() {
        // check wifi status when screen resumes
        networkDelayHandler.removeCallbacksAndMessages(null)
        val sysSer = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nc = sysSer.getNetworkCapabilities(sysSer.activeNetwork)
        val user_on_wifi =
            nc?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI).orFalse()
        val sysSer1 = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nC1 = sysSer1.getNetworkCapabilities(sysSer1.activeNetwork)
        val userOnCellular =
            nC1?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR).orFalse()
        if (!user_on_wifi && !userOnCellular) {
            // start 3 sec delay to handle no wifi message
            networkDelayHandler.postDelayed(object : Runnable {
                override fun run() {
                    handleNoWifiSnackbar(false)
                }
            }, 3000)
        }
    }

    /**
     * Called from the callback for capability changes. If the network's
     * capabilities are unavailable, both checks fall back to false, the delayed warning is
     * scheduled, and any pending one is cancelled first.
     */
    private fun handleDeviceWifiChange(network: Network, connectivityManager: ConnectivityManager?) {
        networkDelayHandler.removeCallbacksAndMessages(null)
        val userOnCellular =
            connectivityManager?.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR).orFalse()
        val isUserConnectedToWifi =
            connectivityManager?.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI).orFalse()
        if (!isUserConnectedToWifi && !userOnCellular) {
            networkDelayHandler.postDelayed(object : Runnable {
                override fun run() {
                    handleNoWifiSnackbar(false)
                }
            }, 3000)
        } else {
            // Passing true dismisses the snackbar whenever the network has Wi-Fi or cellular
            // transport, even though the parameter is named isUserOnWifi.
            handleNoWifiSnackbar(true)
        }
    }

    /**
     * The snackbar is created once and then reused. It is not shown again while it is already
     * visible, and it is recoloured before each show.
     */
    private fun handleNoWifiSnackbar(isUserOnWifi: Boolean) {
        if (isUserOnWifi) {
            snackbar?.dismiss()
        } else if (!snackbar?.isShown.orFalse()) {
            if (snackbar == null) {
                snackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.maps_wifi_snackbar),
                    Snackbar.LENGTH_LONG
                )
            }
            snackbar?.view?.setBackgroundColor(resources.getColor(R.color.coral_pink, null))
            snackbar?.show()
        }
    }

    override fun createPresenter(): FindMyHeadphonesMapPresenter {
        return FindMyHeadphonesMapPresenter()
    }

    /**
     * RHAP packets are passed straight to the presenter, which returns whether the packet was
     * accepted for sending.
     */
    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        return presenter.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    /**
     * Ignored while the activity is finishing. Otherwise it logs whether the presenter can map the
     * packet to a handler, logs the timeout with the packet in hex, and reports it through
     * RhaError as a HARD error.
     */
    override fun onRhapPacketTimeout(data: ByteArray) {
        if (isFinishing) { // activity is finishing
            return
        }

        if ((presenter.getRhapHandlerInterface(data) == null).orFalse()) {
            Tracking.logException(message = "onRhapPacketTimeout Failed to get rhapInterface for packet " + ByteArrayUtils.byteArrayToHexString(data))
        }
        Tracking.logException(message = "onRhapPacketTimeout disconnecting as packet has timed out " + ByteArrayUtils.byteArrayToHexString(data))
        RhaError.handleError("App.Packet timeout " + ByteArrayUtils.byteArrayToHexString(data), RhaError.ErrorType.HARD, 0)
    }

}
