/*
 * Draws one page dot per pager page in a given LinearLayout and marks exactly one of them as
 * selected.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import com.taltetix.rhaconnect.R

class DotIndicator(
    internal val context: Context,
    viewPagerSize: Int,
    internal val dotsContainer: LinearLayout
) {
    var viewPagerSize = viewPagerSize
        internal set
    /**
     * These sizes are read once from dimension resources, in pixels, and they cap each dot's size
     * and set the space between dots.
     */
    internal val indicatorMaxSize = context.resources.getDimension(R.dimen.plus_max_size).toInt()
    internal val marginEnd = context.resources.getDimension(R.dimen.plus_margin_end).toInt()

    internal var dotList: ArrayList<ImageView> = ArrayList()

    /**
     * Rebuilds the dots from scratch: clears the container and records size, then for two or more
     * pages adds that many unselected dots and selects safePosition. For example, size 3 with
     * position 5 gives three dots with the first one selected.
     */
    fun refreshLayout(size: Int, position: Int) {
        var safePosition = position
        if (safePosition >= size) {
            safePosition = 0
        }
        val dotLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dotLayoutParams.marginEnd = marginEnd
        dotsContainer.removeAllViews()
        viewPagerSize = size

        // No indicator is shown for zero or one page
        if (size == 0 || size == 1) {
            return
        }

        dotList = ArrayList()
        for (i in 0 until size) {
            val dotImg = ImageView(context)
            dotImg.maxWidth = indicatorMaxSize
            dotImg.maxHeight = indicatorMaxSize
            dotImg.setBackgroundResource(R.drawable.ic_dot_unselected)
            dotImg.layoutParams = dotLayoutParams
            dotList.add(dotImg)
            dotsContainer.addView(dotList[i])
        }
        dotList[safePosition].setBackgroundResource(R.drawable.ic_dot_selected)
    }

    /**
     * Resets every dot to unselected, then selects the dot at position; it depends on dotList
     * having been built by refreshLayout for the current viewPagerSize.
     */
    fun setPosition(position: Int) {
        for (i in 0 until viewPagerSize) {
            dotList[i].setBackgroundResource(R.drawable.ic_dot_unselected)
        }
        dotList[position].setBackgroundResource(R.drawable.ic_dot_selected)
    }
}
