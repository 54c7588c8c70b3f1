/*
 * Builds a first-run tour from the connected device's name. Each page pairs an animation name with
 * heading and body string resources whose names are formed from that device name and looked up at
 * runtime. Three pages are always added and a fourth only outside the China build, then setupPages
 * lays them out once fragmentList is complete. Back presses are swallowed, so a skip button and
 * the FragmentFinishInterface callback are the only ways out. Leaving through skip also stores the
 * first-run preference and logs the choice.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.firstrun

import android.os.Bundle
import android.widget.TextView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.tours.GenericTourFragment
import com.taltetix.rhaconnect.activities.devices.common.FragmentBackPressedInterface
import com.taltetix.rhaconnect.activities.devices.common.FragmentFinishInterface
import com.taltetix.rhaconnect.activities.devices.common.TourBaseActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getStringResourceByName
import com.taltetix.rhaconnect.utils.orZero

/**
 * Presents a 3 or 4 page fragment tour about the features on the connected device.
 */
class FirstRunFeatureTourActivity() : TourBaseActivity(), FragmentBackPressedInterface, FragmentFinishInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deviceType = DeviceData.deviceType
        // Page one: the animation name and both string names share the device name as a prefix, so
        // each device needs matching _first_run_tour_1, _first_run_page_one_title and
        // _first_run_page_one_body resources. A null deviceType puts the text null in each name.
        fragmentList.add(
            GenericTourFragment.newInstance(
                animationPath = "${deviceType?.deviceName}_first_run_tour_1",
                textOperationResId = (
                    getStringResourceByName(
                        context = this,
                        name = "${deviceType?.deviceName}_first_run_page_one_title"
                    )
                ).orZero(),
                textFunctionsResId = (
                    getStringResourceByName(
                        context = this,
                        name = "${deviceType?.deviceName}_first_run_page_one_body"
                    )
                ).orZero()
            )
        )

        fragmentList.add(
            GenericTourFragment.newInstance(
                animationPath = "${deviceType?.deviceName}_first_run_tour_2",
                textOperationResId = (
                    getStringResourceByName(
                        context = this,
                        name = "${deviceType?.deviceName}_first_run_page_two_title"
                    )
                ).orZero(),
                textFunctionsResId = (
                    getStringResourceByName(
                        context = this,
                        name = "${deviceType?.deviceName}_first_run_page_two_body"
                    )
                ).orZero()
            )
        )

        fragmentList.add(
            GenericTourFragment.newInstance(
                animationPath = "${deviceType?.deviceName}_first_run_tour_3",
                textOperationResId = (
                    getStringResourceByName(
                        context = this,
                        name = "${deviceType?.deviceName}_first_run_page_three_title"
                    )
                ).orZero(),
                textFunctionsResId = (
                    getStringResourceByName(
                        context = this,
                        name = "${deviceType?.deviceName}_first_run_page_three_body"
                    )
                ).orZero()
            )
        )

        // The fourth page is added only when isAppChinaBuild returns false, so that build shows
        // three pages and all others show four.
        if (!DownloadHelper.isAppChinaBuild()) {
            fragmentList.add(
                GenericTourFragment.newInstance(
                    animationPath = "${deviceType?.deviceName}_first_run_tour_4",
                    textOperationResId = (
                        getStringResourceByName(
                            this,
                            "${deviceType?.deviceName}_first_run_page_four_title"
                        )
                    ).orZero(),
                    textFunctionsResId = (
                        getStringResourceByName(
                            this,
                            "${deviceType?.deviceName}_first_run_page_four_body"
                        )
                    ).orZero()
                )
            )
        }

        // Skip button leaves the tour
        val skipButton = findViewById<TextView>(R.id.tour_button)
        // The handler calls exit first, then records the preference and the tracking event, all
        // within the same click callback.
        skipButton.setOnClickListener {
            exit()

            // Set First Run preference
            SharedPref.instance().setFirstRun(true)
            Tracking.trackUserSelection(
                "FIRST_RUN_SKIP_SELECTED",
                "FIRST_RUN_SKIP_SELECTED"
            )
        }

        // Called last so every page, including the optional fourth, is already in fragmentList
        // when the pages are set up.
        setupPages(pageTitle = null, isFirstRun = true, true)
    }

    /**
     * Leaving super uncalled keeps the default back handling from finishing the activity, so the
     * tour ends only through skip or onFinish.
     */
    override fun onBackPressed() {
        // Back press is ignored during the first run tour
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("FIRST_RUN_TOUR"),
            Tracking.getScreenName("FIRST_RUN_TOUR")
        )
    }

    /**
     * Reached through FragmentFinishInterface, this closes the activity without the preference
     * write or tracking that the skip button performs.
     */
    override fun onFinish() {
        this.finish()
    }
}
