package com.taltetix.rhaconnect.application

import android.app.Activity
import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import com.taltetix.rhaconnect.BuildConfig
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.lifecycle.RhaLifecycle
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import timber.log.Timber
import java.util.Locale

/**
 * The app's Application: sets up what every screen relies on before the first activity starts
 * (shared preferences, logging, lifecycle tracking, Firebase outside China builds) and holds the
 * app-wide state other classes read through the companion, plus the activity in the foreground.
 */
class RHAConnectApplication : Application() {

    /** Set by TransitionBaseActivity while it is resumed; RhaError opens its error screen from it. */
    var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        appContext = this
        SharedPref.instance(this)

        Timber.plant(if (BuildConfig.BUILD_TYPE.contains("release")) Tracking.ReleaseTree() else Timber.DebugTree())

        // TransitionBaseActivity restarts the app when the locale differs from these.
        appLanguage = Locale.getDefault().displayLanguage
        appCountry = Locale.getDefault().country

        // China builds use neither Google service: their downloads go through S3 and nothing is tracked.
        if (!DownloadHelper.isAppChinaBuild()) {
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id))
                .setApiKey(getString(R.string.google_api_key))
                .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                .setProjectId(getString(R.string.project_id))
                .setStorageBucket(getString(R.string.google_storage_bucket))
                .build())
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseCrashlytics = FirebaseCrashlytics.getInstance()
            firebaseStorage = FirebaseStorage.getInstance()
        }

        RhaLifecycle.init()
        Tracking.init()
    }

    companion object {
        lateinit var appContext: Context
        var firebaseAnalytics: FirebaseAnalytics? = null
        var firebaseStorage: FirebaseStorage? = null
        var firebaseCrashlytics: FirebaseCrashlytics? = null

        /** Languages with their own "how to connect" image (image_onboarding_connect_<language>); the app ships English only. */
        val supportedLanguagesApp = listOf("en")

        var appLanguage = ""
        var appCountry = ""

        /**
         * Stand-in: the app signs in to Firebase Auth so that Storage allows its reads, but no Firebase
         * Auth library is available to this build and the Storage stand-in reads without a user, so
         * there is nothing to sign in to; this only logs that sign-in was asked for.
         */
        fun firebaseAuthInit() {
            Timber.d("firebaseAuthInit: no sign-in needed for the Firebase Storage stand-in")
        }
    }
}
