/*
 * Base activity that launches screens with paired slide animations and remembers the reverse
 * animation, so the launched screen can close by sliding back the way it came. Each
 * startActivityEnterFrom* call writes the closing animation ids into the outgoing intent as
 * extras. The new activity reads them in onCreate and replays them in exit(), which both back
 * presses and matching swipes call. An exitDir field, set when this activity launches another,
 * decides which swipe direction finishes it. It also swaps fragments into containers, restarts the
 * app when the system locale changes, and offers navigation shortcuts to onboarding, scanning and
 * the home screen.
 */
package com.taltetix.rhaconnect.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.application.RHAConnectApplication
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.utils.GestureHandler
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.orZero
import timber.log.Timber
import java.util.Locale

abstract class TransitionBaseActivity : RHAEnableBluetoothActivity(), GestureHandler.IGestureHandlerCallback, TransitionBaseListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The current locale is compared with the values stored on the application. A mismatch
        // relaunches the whole task so every screen is rebuilt in the new locale.
        if (hasLanguageChanged() || hasCountryChanged()) {
            restartApplication()
        }
        // orZero turns a missing extra into 0, and a zero id makes exit() skip its custom
        // animation. For example, an activity opened by a plain startActivity closes with the
        // system default transition.
        endEnterAnim = intent?.extras?.getInt(END_ENTER_ANIM).orZero()
        endExitAnim = intent?.extras?.getInt(END_EXIT_ANIM).orZero()
        // A fresh activity matches no swipe direction, so swipes do nothing until it launches
        // another screen through the methods below.
        exitDir = ExitDirection.EXIT_UNKOWN
    }

    /**
     * Registers this activity on the application as the current one while it is in the foreground.
     * onPause clears it, so the field is null between screens.
     */
    override fun onResume() {
        super.onResume()
        (application as RHAConnectApplication).currentActivity = this
    }
    override fun onPause() {
        super.onPause()
        (application as RHAConnectApplication).currentActivity = null
    }

    /*
     * On screen fragment transition methods
     */
    override fun startActivityEnterFromLeft(activity: Class<out Activity>) {
        Timber.d("TransitionBaseActivity startActivityEnterFromLeft (Activity)")
        // The extras describe the opposite motion: a child opened with
        // slide_in_left/slide_out_right will close with slide_in_right/slide_out_left, which
        // brings this screen back from the right.
        with(Intent(this, activity)) {
            putExtra(END_ENTER_ANIM, R.anim.activity_slide_in_right)
            putExtra(END_EXIT_ANIM, R.anim.activity_slide_out_left)
            startActivity(this)
        }
        // overridePendingTransition must follow startActivity for it to apply to that launch.
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right)
        // This is recorded on the launching activity, so when the user comes back to it a
        // rightward swipe finishes it.
        exitDir = ExitDirection.EXIT_RIGHT
    }

    /**
     * Works like the class overload but reuses the caller's intent, so its flags and extras are
     * kept; the two animation extras are added on top.
     */
    override fun startActivityEnterFromLeft(intent: Intent) {
        Timber.d("TransitionBaseActivity startActivityEnterFromLeft (Intent)")
        with(intent) {
            putExtra(END_ENTER_ANIM, R.anim.activity_slide_in_right)
            putExtra(END_EXIT_ANIM, R.anim.activity_slide_out_left)
            startActivity(this)
        }
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right)
        exitDir = ExitDirection.EXIT_RIGHT
    }

    override fun startActivityEnterFromRight(activity: Class<out Activity>) {
        Timber.d("TransitionBaseActivity startActivityEnterFromRight (Activity)")
        with(Intent(this, activity)) {
            putExtra(END_ENTER_ANIM, R.anim.activity_slide_in_left)
            putExtra(END_EXIT_ANIM, R.anim.activity_slide_out_right)
            startActivity(this)
        }
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left)
        // Both horizontal variants set EXIT_RIGHT, so only swipeRight can close a screen that
        // launched another sideways.
        exitDir = ExitDirection.EXIT_RIGHT
    }

    override fun startActivityEnterFromRight(intent: Intent) {
        Timber.d("TransitionBaseActivity startActivityEnterFromRight (Intent)")
        with(intent) {
            putExtra(END_ENTER_ANIM, R.anim.activity_slide_in_left)
            putExtra(END_EXIT_ANIM, R.anim.activity_slide_out_right)
            startActivity(this)
        }
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left)
        exitDir = ExitDirection.EXIT_RIGHT
    }

    override fun startActivityEnterFromBottom(activity: Class<out Activity>) {
        Timber.d("TransitionBaseActivity startActivityEnterFromBottom (Activity)")
        with(Intent(this, activity)) {
            putExtra(END_ENTER_ANIM, R.anim.activity_slide_in_top)
            putExtra(END_EXIT_ANIM, R.anim.activity_slide_out_bottom)
            startActivity(this)
        }
        overridePendingTransition(R.anim.activity_slide_in_bottom, R.anim.activity_slide_out_top)
        // Vertical launches arm swipeDown instead.
        exitDir = ExitDirection.EXIT_DOWN
    }

    override fun startActivityEnterFromBottom(intent: Intent) {
        Timber.d("TransitionBaseActivity startActivityEnterFromBottom (Intent)")
        with(intent) {
            putExtra(END_ENTER_ANIM, R.anim.activity_slide_in_top)
            putExtra(END_EXIT_ANIM, R.anim.activity_slide_out_bottom)
            startActivity(this)
        }
        overridePendingTransition(R.anim.activity_slide_in_bottom, R.anim.activity_slide_out_top)
        exitDir = ExitDirection.EXIT_DOWN
    }

    override fun displayFragment(fragment: Fragment) {
        Timber.d("TransitionBaseActivity displayFragment")
        // commitAllowingStateLoss lets the replace run even after onSaveInstanceState, at the cost
        // of the change being lost if the activity is later recreated from saved state.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.homeScreen_fragment_container, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Replaces whatever is in the given container, with a fade. The pair's first value decides
     * whether the transaction joins the back stack, and the second is its optional name, so back
     * undoes it only when first is true.
     */
    override fun displayFragmentFullScreen(fragment: Fragment, container: Int, addToBackStack: Pair<Boolean, String?>) {
        Timber.d("TransitionBaseActivity displayFragmentFullScreen")
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
            .replace(container, fragment)
            .apply {
                if (addToBackStack.first) {
                    addToBackStack(addToBackStack.second)
                }
            }
            .commitAllowingStateLoss()
    }

    /*
     * Swipe left/right/top/down gesture suport
     */
    private var endEnterAnim: Int = 0
    private var endExitAnim: Int = 0

    /**
     * First assigned in onCreate; reading it earlier throws.
     */
    private lateinit var exitDir: TransitionBaseActivity.ExitDirection

    private enum class ExitDirection {
        EXIT_UNKOWN,
        EXIT_UP,
        EXIT_DOWN,
        EXIT_LEFT,
        EXIT_RIGHT
    }

    /**
     * Keys for the closing animation ids passed between activities; this class both writes and
     * reads them.
     */
    val END_ENTER_ANIM = "end_enter_animation"
    val END_EXIT_ANIM = "end_exit_animation"

    /**
     * Each swipe handler returns true only when it consumed the gesture by finishing, and false
     * otherwise, so the caller can treat the gesture as unhandled.
     */
    override fun swipeLeft(): Boolean {
        Timber.d("swipeLeft detected")
        if (ExitDirection.EXIT_LEFT == exitDir) {
            exit()
            return true
        }
        return false
    }

    override fun swipeRight(): Boolean {
        Timber.d("swipeRight detected")
        if (ExitDirection.EXIT_RIGHT == exitDir) {
            exit()
            return true
        }
        return false
    }

    override fun swipeUp(): Boolean {
        Timber.d("swipeUp detected")
        if (ExitDirection.EXIT_UP == exitDir) {
            exit()
            return true
        }
        return false
    }

    override fun swipeDown(): Boolean {
        Timber.d("swipeDown detected")
        if (ExitDirection.EXIT_DOWN == exitDir) {
            exit()
            return true
        }
        return false
    }

    /**
     * Handle back press by exiting with the end transition.
     */
    override fun onBackPressed() {
        // Back does not call super. It pops the fragment back stack when it has entries, and
        // otherwise goes through exit() and plays the recorded reverse animation.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return
        }
        exit()
    }

    fun exit() {
        // finish() comes first and overridePendingTransition after it, which applies the animation
        // to this closing transition. Both ids must be nonzero, otherwise the system default is
        // used.
        finish()
        if (endEnterAnim != 0 && endExitAnim != 0) {
            Timber.d("exit() enter anim ${dumpAnim(endEnterAnim)}, exit anim  ${dumpAnim(endExitAnim)}")
            overridePendingTransition(endEnterAnim, endExitAnim)
        } else {
            Timber.d(String.format("No pending transition endEnterAnim %d, endExitAnim %d", endEnterAnim, endExitAnim))
        }
    }

    /**
     * This is called when onboarding needs to be performed again
     */
    protected fun returnToOnboarding() {
        // Marks the device as not connected before leaving. CLEAR_TOP removes activities above an
        // existing onboarding instance, and finishAffinity then closes this activity and the
        // others below it with the same affinity.
        DeviceData.isConnected = false
        with(Intent(this, OnboardingActivity::class.java)) {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityEnterFromLeft(this)
        }
        finishAffinity()
    }

    protected fun updateApp() {
        // Opens the store listing through the market scheme. If no app handles it, the
        // ActivityNotFoundException is only logged and the user stays here.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.taltetix.rhaconnect.ch")
                )
            )
        } catch (e: ActivityNotFoundException) {
            Tracking.logException(message = "TransitionBaseActivity, Error starting market activity")
        }
    }

    /**
     * Checks for necessary permissions.
     * If permissions are not given, starts the onboarding process.
     */
    protected fun checkLocationPermission() {
        val permissionsManager = PermissionsManager
        val locationManager =
            getSystemService(LOCATION_SERVICE) as LocationManager
        // If either location services are off or the permission is missing, the user is sent back
        // to onboarding and this screen closes.
        if (!permissionsManager.checkIfDeviceHasLocationEnabled(locationManager) ||
            !permissionsManager.checkIfUserHasLocationPermission(this)
        ) {
            startActivityEnterFromLeft(OnboardingActivity::class.java)
            finish()
        }
    }

    /*
     * Navigation methods
     */

    fun returnToScanning() {
        val intent = Intent(this, ScanningActivity::class.java)
        // The disconnect state is set before the scanning screen starts so that screen can read it
        // on launch.
        DeviceData.disconnectingState = ScanningActivity.DisconnectingState.STANDARD_DISCONNECT
        startActivityEnterFromLeft(intent)
        finish()
    }

    fun returnToHomeScreen() {
        // getHomeScreenActivity is given two callbacks, and startScanningScreen logs that the
        // product id had no match. This activity finishes whichever callback runs.
        DeviceData.getHomeScreenActivity(::startHomeScreen, ::startScanningScreen)
        finish()
    }

    private fun startHomeScreen(activity: Class<out Activity>) {
        startActivityEnterFromLeft(activity)
    }

    private fun startScanningScreen(activity: Class<out Activity>) {
        Tracking.logException(message = "returnToHomeScreen(): DeviceData.productId has no match")
        val intent = Intent(this, activity)
        DeviceData.disconnectingState = ScanningActivity.DisconnectingState.IDLE
        startActivityEnterFromLeft(intent)
    }

    /*
     * A language change requires the application to recreate all activities.
     */
    private fun hasLanguageChanged(): Boolean {
        return Locale.getDefault().displayLanguage != RHAConnectApplication.appLanguage
    }

    /*
    * A country change requires the application to recreate all activities.
    */
    private fun hasCountryChanged(): Boolean {
        return Locale.getDefault().country != RHAConnectApplication.appCountry
    }

    private fun restartApplication() {
        with(RHAConnectApplication) {
            // The new locale is saved first so the relaunched activities' onCreate checks find no
            // change and do not restart again.
            appLanguage = Locale.getDefault().displayLanguage
            appCountry = Locale.getDefault().country
            val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            intent?.let {
                // NEW_TASK and CLEAR_TOP start the launcher activity at the root of a cleared
                // stack, and finishAffinity then closes the old screens.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            finishAffinity()
        }
    }

    /**
     * Maps an animation resource id to a readable label for the exit() log; unlisted ids,
     * including 0, are logged as Unknown.
     */
    private fun dumpAnim(anim: Int): String =
        when(anim) {
            R.anim.activity_slide_in_bottom -> "slide in bottom"
            R.anim.activity_slide_in_left -> "slide in left"
            R.anim.activity_slide_in_right -> "slide in right"
            R.anim.activity_slide_in_top -> "slide in top"

            R.anim.activity_slide_out_bottom -> "slide out bottom"
            R.anim.activity_slide_out_left -> "slide out left"
            R.anim.activity_slide_out_right -> "slide out right"
            R.anim.activity_slide_out_top -> "slide out top"

            else -> "Unknown"
        }
}
