/*
 * Feeds the tour pager from a fragment list held by reference, returning the existing fragment
 * instances and their titles by index.
 */
package com.taltetix.rhaconnect.activities.devices.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TourPageAdapter(
    fragmentManager: FragmentManager,
    private val fragmentList: ArrayList<TourBaseFragment>
) : FragmentPagerAdapter(fragmentManager){

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): String? {
        return fragmentList[position].title
    }

    /**
     * Returns the stored fragment instance rather than creating a new one; the pager's fragment
     * manager decides when to call this.
     */
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    companion object {
        private val TAG = TourPageAdapter::class.java.simpleName
    }
}
