/*
 * Collects, checks and requests Android runtime permissions and reports Bluetooth and location
 * state. checkPermissions reads the permissions declared in the app's manifest, filters them
 * through createPermissionArray, drops those already granted and can request the rest under
 * PERMISSION_ID. requestPermissions asks for a caller-given set under request code 102, and
 * onRequestPermissionsResult folds grant results into one flag. The location check reads hasGps,
 * so callers set it first.
 */
package com.taltetix.rhaconnect.permissions

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.then
import timber.log.Timber

object PermissionsManager {

    const val PERMISSION_ID = 1
    var hasGps = false
    var userWantsLocationOff = false
    var onboardingInProgress = false

    /**
     * Permissions that need Play Services; createPermissionArray drops these only when
     * DownloadHelper reports a China build.
     */
    private val playServicesPermissionsList = listOf<String>(
        "com.google.android.gms.permission.ACTIVITY_RECOGNITION",
        "com.google.android.c2dm.permission.RECEIVE",
        "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE"
    )

    /**
     * Returns false if the activity is gone or any collected permission is still denied,
     * requesting them first when shouldRequest is true; otherwise true, including below Android M.
     */
    fun checkPermissions(activity: Activity?, shouldRequest: Boolean) : Boolean {

        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val permissions: ArrayList<String> = ArrayList()
            // Any exception here, such as the package lookup failing, is only printed, leaving the
            // list empty so the method returns true.
            try {
                val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
                val requestedPermissions = info.requestedPermissions
                val exists = requestedPermissions != null
                exists.then(createPermissionArray(permissions, *requestedPermissions))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //check what permissions we still don't have
            for (i in permissions.indices.reversed()) {
                if (ContextCompat.checkSelfPermission(activity.applicationContext, permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                    permissions.removeAt(i)
                }
            }

            if (!permissions.isNullOrEmpty()) {

                if (shouldRequest) {
                    (permissions.toTypedArray()).also { stringArray ->
                        // ask for these permissions
                        activity.requestPermissions(stringArray, PERMISSION_ID)
                    }
                }

                // False even after requesting, since grants arrive later through the activity's
                // result callback.
                return false
            }
        }

        return true
    }

    /**
     * The first matching when branch wins, so a Play Services permission on a China build is
     * dropped before else could add it.
     */
    private fun createPermissionArray(permissionList: ArrayList<String>, vararg permissions: String) {
        permissions.forEach { permission ->

            when {
                permission == "com.mediatek.permission.CTA_ENABLE_BT" -> {
                    // never requested
                }

                isDeviceMissingPlayServices(permission) -> {
                    //skip this permission, we're missing play services
                }

                permission == "android.permission.ACCESS_BACKGROUND_LOCATION" -> {
                    //background location is never requested
                }

                permission == "android.permission.FOREGROUND_SERVICE" -> {
                    //only requested on Android P and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Timber.d("adding permission $permission")
                        permissionList.add(permission)
                    }
                }

                else -> {
                    Timber.d("adding permission $permission")
                    permissionList.add(permission)
                }
            }
        }
    }

    /**
     * Sends request code 102 rather than PERMISSION_ID; with needsMessage the request is sent only
     * when OK is tapped on a non-cancelable dialog. Does nothing below Android M.
     */
    fun requestPermissions(activity: Activity?, permissions: Array<String>, needsMessage: Boolean) {

        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (needsMessage) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.alert_permissions_title)
                builder.setMessage(R.string.alert_permissions_message)
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.button_ok) { _, _ ->
                    ActivityCompat.requestPermissions(activity, permissions, 102)
                }
                builder.show()
            } else {
                ActivityCompat.requestPermissions(activity, permissions, 102)
            }
        }
    }

    fun onRequestPermissionsResult(grantResults: IntArray): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Seeding with isNotEmpty makes an empty array, as delivered for an interrupted
            // request, give false; [GRANTED, DENIED] gives false, [GRANTED] true.
            var allPermissionsGranted = grantResults.isNotEmpty()
            grantResults.forEach {
                allPermissionsGranted = allPermissionsGranted && it == PackageManager.PERMISSION_GRANTED
            }

            return allPermissionsGranted
        }

        return true
    }

    fun checkIfDeviceHasBluetoothEnabled(context: Context): Boolean {

        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted before the adapter is read; no
        // adapter gives null and thus false.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_ADMIN
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            @Suppress("DEPRECATION")
            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter?.isEnabled == true) {
                return true
            }
        }

        return false
    }

    fun checkIfUserHasLocationPermission(context: Context): Boolean {

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }

        return false
    }

    fun checkIfDeviceHasLocationEnabled(locationManager: LocationManager): Boolean {
        // GPS must be enabled only when hasGps is true, while the network provider is always
        // required: hasGps false with network on gives true, hasGps true with GPS off gives false.
        val gpsCheck = (hasGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) || !hasGps
        val networkCheck = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        return (gpsCheck && networkCheck)
    }

    private fun isDeviceMissingPlayServices(permission: String): Boolean {
        return (DownloadHelper.isAppChinaBuild() && playServicesPermissionsList.contains(permission))
    }
}
