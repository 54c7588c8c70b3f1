/*
 * Keeps a foreground service that collects location fixes and forwards them to one client-supplied
 * LocationListener. Clients bind through LocalBinder and call startLocationListening, while
 * onStartCommand handles stop, enter-activity and exit-activity intents. Entering any activity
 * type other than STILL also starts updates. Updates come from the network provider if it is
 * enabled, otherwise from GPS, and the cached last known fix is pushed to the client at once. The
 * listening flag keeps start and stop from registering or removing twice. While the recorded
 * activity type is STILL, the first live fix stops updates again.
 */
package com.taltetix.rhaconnect.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.DetectedActivity
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activityrecognition.RHAActivityRecognition
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import timber.log.Timber

class LocationListenerService : Service() {
    private val mBinder = LocalBinder()

    /**
     * Both are created lazily in startLocationUpdates; removeListener clears the listener so the
     * next start builds a fresh one.
     */
    private var mLocationManager: LocationManager? = null
    private var mRhaLocationListener: RhaLocationListener? = null

    /**
     * The client's listener; only startLocationListening assigns it, and a later call replaces the
     * earlier one.
     */
    private var callback: LocationListener? = null
    private var activityRecognition: RHAActivityRecognition?  = null

    private var initialLocation: Location? = null
    /**
     * True only after a start has both registered for updates and queried the last known location;
     * a failure at either step leaves it false, so a later start retries.
     */
    private var listening = false

    /**
     * Type recorded by the latest enter-activity intent, starting as STILL; RhaLocationListener
     * reads it to decide whether to stop after a fix.
     */
    private var activityType = DetectedActivity.STILL
    /**
     * Set by the branch chosen in startLocationUpdates and reused for getLastKnownLocation.
     */
    private var locationProvider: String = "gps"

    companion object {
        private val TAG: String = LocationListenerService::class.java.simpleName
        const val NOTIFICATION_ID = 473

        /**
         * Compared with intent.action in onStartCommand; the same strings must be used by whoever
         * sends these intents.
         */
        const val ACTION_ENTER_ACTIVITY = "action enter activity"
        const val ACTION_EXIT_ACTIVITY = "action exit activity"
        const val ACTION_START_LOCATION_SERVICE = "action start location service"
        const val ACTION_STOP_LOCATION_SERVICE = "action stop location service"
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }


    /**
     * Binder handed to clients so they can reach this service directly.
     */
    inner class LocalBinder : Binder() {
        val service: LocationListenerService
            get() =  this@LocationListenerService
    }

    override fun onCreate() {
        Timber.d("Location: onCreate() LocationUpdates")
        super.onCreate()
        // Calling startForeground from onCreate promotes the service before any location work
        // starts.
        notifyForeground()
        activityRecognition = RHAActivityRecognition()
        // Paired with stopTracking in onDestroy; the numeric arguments are passed as they stand.
        activityRecognition?.startTracking(this, 7, DetectedActivity.STILL, 0, 8, 2, 1)
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        activityRecognition?.stopTracking(this)
        // Returns at once if no updates are active.
        stopLocationUpdates()
    }

    /**
     * Routes by action. For example, an ACTION_ENTER_ACTIVITY intent without the type extra yields
     * -1, which is not STILL, so location updates start. An unknown action falls through both
     * checks and only returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val message = String.format("Location: LocationUpdates onStartCommand Received start id %d: %s", startId, intent.toString())
        Timber.d(message)

        //a restarted service can be handed an intent without an action, or no intent at all
        if(intent?.action == null){
            val errorMessage = String.format("Location: onStartCommand Received intent.getAction() is null %s", intent.toString())
            Tracking.logException(TAG, errorMessage)
            // A start with no action is not kept for the system to redeliver.
            return START_NOT_STICKY
        }

        if(intent.action == ACTION_STOP_LOCATION_SERVICE){
            Timber.d("Location: onStartCommand stopSelf")
            stopSelf()
            return START_NOT_STICKY
        }

        // This local shadows the field; onEnterActivity copies it into the field.
        val activityType = intent.getIntExtra(RHAActivityRecognition.ACTIVITY_RECOGNITION_TYPE, -1)

        if(intent.action == ACTION_ENTER_ACTIVITY){
            Timber.d("Location: ACTION_ENTER_ACTIVITY")
            onEnterActivity(activityType)
        }

        if(intent.action == ACTION_EXIT_ACTIVITY){
            Timber.d("Location: ACTION_EXIT_ACTIVITY")
            onExitActivity(activityType)
        }

        // Sticky, so the system may recreate the service with a null intent, which the null-action
        // check above handles.
        return START_STICKY
    }

    private fun notifyForeground(){
        //tapping the notification opens the home screen
        val homeScreenClass = DeviceData.getHomeScreenActivity()

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and Android 12 and
        // later targets require the explicit FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, homeScreenClass), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Notification channels exist from API 26; older versions use the builder without a
        // channel id.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("rha_location_service_id", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            NotificationCompat.Builder(this, channel.id)
        }
        else{
            NotificationCompat.Builder(this)
        }

        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(getString(R.string.find_my_buds_foreground_service_message))
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(R.drawable.ic_foreground_notification)
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        builder.setOngoing(true)
        val notification = builder.build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * If updates are already running, only the callback changes; no new registration is made and
     * no last known fix is resent.
     */
    fun startLocationListening(listener: LocationListener) {
        Timber.d("Location: LocationsUpdates startLocationListening")
        callback = listener

        startLocationUpdates()
    }

    private fun startLocationUpdates() {
        if(listening) {
            return
        }

        Timber.d("Location: LocationsUpdates startLocationUpdates")

        if(null == mLocationManager) {
            mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        }

        if(null == mRhaLocationListener) {
            mRhaLocationListener = RhaLocationListener()
        }

        try {
            mLocationManager?.let {
                Timber.d("Location: startLocationUpdates calling requestLocationUpdates")
                when {
                    // The network provider is preferred over GPS; a minimum time of 0 and a
                    // minimum distance of 0 ask for every update the provider produces.
                    it.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) -> {
                        locationProvider = android.location.LocationManager.NETWORK_PROVIDER
                        it.requestLocationUpdates(
                            locationProvider,
                            0L, 0f, mRhaLocationListener)

                        Timber.d("Location: startLocationUpdates NETWORK provider enabled")
                    }
                    it.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) -> {
                        locationProvider = android.location.LocationManager.GPS_PROVIDER
                        it.requestLocationUpdates(
                            locationProvider,
                            0L, 0f, mRhaLocationListener)

                        Timber.d("Location: startLocationUpdates GPS provider enabled")
                    }
                    else -> {
                        Timber.e("Location: startLocationUpdates: No provider available")
                        // Because let is inline, this return leaves startLocationUpdates itself,
                        // so listening stays false.
                        return
                    }
                }
            }?: Timber.e("Location: startLocationUpdates: mLocationManager is null")
        }
        catch(ex: SecurityException){
            Tracking.logException(TAG, "Location: Error! Location Manager Failed to request location updates")
            RhaError.handleError("Loc.Failed to request location updates", RhaError.ErrorType.SOFT, 0)
            return
        }

        try {
            Timber.d("Location: startLocationUpdates calling getLastKnownLocation using provider: $locationProvider")
            // The cached fix can be null. When present, it goes straight to the client and does
            // not pass through RhaLocationListener, so it never triggers the STILL stop.
            initialLocation = mLocationManager?.getLastKnownLocation(locationProvider)
            initialLocation?.let {
                val message = String.format("Location: acquired LastKnownLocation Lat %3.5f, Lon %3.5f", it.latitude, it.longitude)
                Timber.d(message)
                callback?.onLocationChanged(it)
            }
        }
        catch(ex: SecurityException){
            Tracking.logException(TAG, "Location: Error! Location Manager Failed to request last known location")
            RhaError.handleError("Loc.Failed to request last known location", RhaError.ErrorType.SOFT, 0)
            return
        }

        // Set only after both steps above have succeeded.
        listening = true
    }

    fun stopLocationUpdates() {
        if(!listening) {
            return
        }

        Timber.d("Location: LocationsUpdates stopLocationUpdates")

        // On this path listening stays true, so later stop calls repeat this check.
        if(null == mLocationManager || null == mRhaLocationListener){
            Tracking.logException(message = "Location: LocationListenerService, stopLocationUpdates null value")
            return
        }

        Timber.d("Location: LocationsUpdates Removing location updates")

        mLocationManager?.removeUpdates(mRhaLocationListener ?: throw NullPointerException() )
        listening = false
    }

    /**
     * Clearing the listener after stopping makes the next startLocationUpdates create a new
     * instance.
     */
    fun removeListener() {
        stopLocationUpdates()
        mRhaLocationListener = null

        Timber.d("Location: removeListener: Resetting the location listener")
    }

    private fun onEnterActivity(activity: Int){
        activityType = activity
        // Confidence 100 is used here only to build a readable value for the log.
        val detectedActivity = DetectedActivity(activity, 100)

        Timber.d("Location: ActivityRecognition Entering $detectedActivity")

        //only start location updates when moving
        if(DetectedActivity.STILL != activity){
            Timber.d("Location: MOVING")
            startLocationUpdates()
        }
        else{
            Timber.d("Location: ActivityRecognition STILL")
        }
    }

    /**
     * Exiting only logs, and activityType and location updates are left as they are.
     */
    private fun onExitActivity(activity: Int){
        val detectedActivity = DetectedActivity(activity, 100)
        Timber.d("Location: ActivityRecognition Exiting $detectedActivity")
    }

    /**
     * An inner class, so each event can reach callback and activityType; a null callback is logged
     * instead of forwarded.
     */
    private inner class RhaLocationListener: LocationListener {
        override fun onLocationChanged(location: Location) {
            val message = String.format("Location: LocationUpdates LocationListener onLocationChanged() Lat %3.5f, Lon %3.5f", location.latitude, location.longitude)
            Timber.d(message)

            callback?.onLocationChanged(location)?: Tracking.logException(message = "Location: LocationListenerService: LocationChanged Exception")

            // For example, if the last entered type was STILL and updates were started by
            // startLocationListening, the first live fix is forwarded and then updates are
            // removed.
            if(DetectedActivity.STILL == activityType){ // a fix received while still stops further updates
                stopLocationUpdates()
            }
        }

        override fun onProviderDisabled(provider: String) {
            Timber.d("Location: RhaLocationListener onProviderDisabled()")
            callback?.onProviderDisabled(provider)?: Tracking.logException(message = "LocationListenerService: onProviderDisabled Exception")
        }

        override fun onProviderEnabled(provider: String) {
            Timber.d("Location: RhaLocationListener onProviderEnabled()")
            callback?.onProviderEnabled(provider)?: Tracking.logException(message = "LocationListenerService: onProviderEnabled Exception")
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            val message = String.format("Location: RhaLocationListener onStatusChanged() status %d", status)
            Timber.d(message)
            callback?.onStatusChanged(provider, status, extras)?: Tracking.logException(message = "LocationListenerService: onStatusChanged Exception")
        }
    }
}
