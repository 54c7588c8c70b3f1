/*
 * Runs a paged tour of fragments that subclasses supply. Subclasses must fill fragmentList before
 * calling setupPages, because the adapter, the dot count and the page listener are all built from
 * it. Page changes keep the dots, currentPosition and each fragment's GIF playback in step.
 * Optional autoplay advances one page every five seconds until it reaches the last page or the
 * user touches the pager.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.TourBaseContract
import com.taltetix.rhaconnect.activities.presenters.TourBasePresenter
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.timeout.Timeout
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.show

abstract class TourBaseActivity : ServiceActivity<TourBaseContract.View, TourBasePresenter>(),
    TourBaseContract.View, FragmentBackPressedInterface {
    protected val fragmentList = ArrayList<TourBaseFragment>()
    private var viewPager : ViewPager? = null
    private var viewPagerAdapter: TourPageAdapter? = null
    protected var circleIndicator: DotIndicator? = null
    /**
     * Last page reported by onPageSelected; startAutoPlay reads it to decide whether to keep
     * advancing.
     */
    private var currentPosition = 0
    private var autoPlayTimer: Timeout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityView(R.layout.activity_tour)
        findViewById<RHAToolbar>(R.id.base_toolbar).setOnBackClick {
            onBackPressed()
        }
        // Any touch on the pager stops autoplay for good, and returning false lets the pager still
        // handle the swipe.
        findViewById<ViewPager>(R.id.tour_view_pager).setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                stopAutoPlay()
                return false
            }
        })
    }

    protected fun setupPages(pageTitle: String? = null, isFirstRun: Boolean = false, enableAutoPlay: Boolean = false) {
        // When pageTitle is null the let yields null, so the toolbar's cross is hidden; otherwise
        // the title is set.
        if (pageTitle?.let { setToolbarTitle(it) } == null){
            findViewById<RHAToolbar>(R.id.base_toolbar).setHidden(cross = true)
        }

        if (isFirstRun){
            findViewById<RHAToolbar>(R.id.base_toolbar).gone()
            findViewById<TextView>(R.id.tour_button).show()
        }

        viewPager = findViewById(R.id.tour_view_pager)
        viewPagerAdapter = TourPageAdapter(supportFragmentManager, fragmentList)
        viewPager?.adapter = viewPagerAdapter
        circleIndicator = DotIndicator(this, fragmentList.size, findViewById(R.id.tour_page_indicator))
        circleIndicator?.refreshLayout(viewPagerAdapter?.count.orZero(), 0)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // A nonzero offset means a swipe is in progress, so the GIFs on the current and
                // next pages pause; once the offset settles at zero, both resume as pages that are
                // not new.
                if (positionOffset != 0f){
                    fragmentList[position].pauseGif()
                    // The last page has no next page, so position + 1 would be out of range.
                    if (position != fragmentList.size - 1)
                        fragmentList[position + 1].pauseGif()
                } else {
                    fragmentList[position].playGif(isNewPage = false)
                    if (position != fragmentList.size - 1)
                        fragmentList[position + 1].playGif(isNewPage = false)
                }
            }

            override fun onPageSelected(position: Int) {
                currentPosition = position
                circleIndicator?.setPosition(position)
                fragmentList[position].playGif(isNewPage = true)
            }

            override fun onPageScrollStateChanged(state: Int) {
                //do nothing
            }
        })
        if(enableAutoPlay) {
            startAutoPlay()
        }
    }

    /**
     * Schedules one 5000 ms Timeout that smooth-scrolls forward one page and then calls this
     * method again. With three pages it advances at 5 s and 10 s, then finds the last index,
     * records the last-screen event and stops.
     */
    fun startAutoPlay(){
        // If the pager does not exist yet, as happens before setupPages, only an exception is
        // logged.
        viewPager?.let {
            if (currentPosition < fragmentList.size - 1){
                autoPlayTimer = Timeout(AUTO_PLAY_LENGTH) {
                    it.setCurrentItem(it.currentItem + 1, true)
                    startAutoPlay()
                }
            } else {
                Tracking.trackUserSelection("FIRST_RUN_TOUR_LAST_SCREEN", "FIRST_RUN_TOUR_LAST_SCREEN")
                stopAutoPlay()
            }
        } ?: Tracking.logException(message = "TourBaseActivity, ViewPager is Null")
    }

    /**
     * Cancels any pending step and clears the field, so repeated calls do nothing more.
     */
    private fun stopAutoPlay(){
        autoPlayTimer?.cancel()
        autoPlayTimer = null
    }

    override fun createPresenter(): TourBasePresenter {
        return TourBasePresenter()
    }

    override fun onDestroy() {
        stopAutoPlay()
        super.onDestroy()
    }

    companion object{
        const val AUTO_PLAY_LENGTH = 5000L
    }
}
