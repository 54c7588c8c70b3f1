/*
 * Binds one scanned-device row, showing a product image and a name, and turns touches on the row
 * into list selections with a width animation. The adapter creates each holder with itself as the
 * IDeviceViewHolder listener and calls bind for each position. It gets the row's position back
 * through onClickItem when the row is clicked. A press shrinks the image, a cancelled touch grows
 * it back, and a release calls performClick, which routes into onClick.
 */
package com.taltetix.rhaconnect.activities.scanning

import android.animation.ValueAnimator
import android.content.res.Resources
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.dpToPx
import com.taltetix.rhaconnect.utils.getResId
import com.taltetix.rhaconnect.utils.then
import com.taltetix.rhaconnect.utils.Tracking

class DeviceViewHolder(rowView: View, private val mListener: IDeviceViewHolder) :
        RecyclerView.ViewHolder(rowView),
        View.OnClickListener,
        View.OnTouchListener {

    interface IDeviceViewHolder {
        fun onClickItem(position: Int)
    }

    /**
     * With both listeners set on the row, onTouch sees each gesture first; because it returns
     * true, onClick is reached only through its own performClick on ACTION_UP.
     */
    init {
        itemView.setOnClickListener(this)
        itemView.setOnTouchListener(this)
    }

    fun bind(name: String, resId: Int) {
        // Resets the image width to 95 dp on each bind, because the press animation changes this
        // same width and rows are recycled.
        var r = itemView.findViewById<ImageView>(R.id.item_scanning_image).layoutParams
        r.width = 95.dpToPx()
        itemView.findViewById<ImageView>(R.id.item_scanning_image).layoutParams = r
        try {
            itemView.findViewById<ImageView>(R.id.item_scanning_image).setImageDrawable(itemView.context.resources.getDrawable(resId, null))
        } catch (e: Resources.NotFoundException) {
            val placeHolderResId = getResId(itemView.context, "ic_product_placeholder", "drawable")
            itemView.findViewById<ImageView>(R.id.item_scanning_image).setImageDrawable(itemView.context.resources.getDrawable(placeHolderResId, null))
            Tracking.logException(message = e.localizedMessage ?: "", throwable = e)
            RhaError.handleError("App.Resource not found", RhaError.ErrorType.SOFT)
        }
        itemView.findViewById<TextView>(R.id.item_scanning_text).text = name
    }

    override fun onClick(v: View?) {
        // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed; the
        // adapter's range check in onClickItem handles that value.
        mListener.onClickItem(adapterPosition)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> animateImage(false)
            MotionEvent.ACTION_CANCEL -> animateImage(true)
            MotionEvent.ACTION_UP -> {
                if (v != null) {
                    v.performClick()
                }
            }
        }
        return true
    }

    private fun animateImage(showImage: Boolean) {
        // Showing animates the width from 0 to 95 dp and hiding animates it from 95 dp to 0; with
        // a density of 2, a press shrinks the image from 190 px to 0 over 250 ms.
        val start = showImage.then(0) ?: 95.dpToPx()
        val end = showImage.then(95.dpToPx()) ?: 0
        val anim: ValueAnimator = ValueAnimator.ofInt(start, end)
        val p = 10.dpToPx()

        anim.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            val r = itemView.findViewById<ImageView>(R.id.item_scanning_image).layoutParams
            // The 10 dp padding is applied on every frame, but only while the image is growing
            // back.
            if (showImage) {
                itemView.findViewById<ImageView>(R.id.item_scanning_image).setPadding(p, p, p, p)
            }
            r.width = value
            itemView.findViewById<ImageView>(R.id.item_scanning_image).layoutParams = r
        }

        anim.duration = 250
        anim.start()
    }
}
