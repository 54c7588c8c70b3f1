/*
 * Bottom navigation bar built from a caller-supplied layout whose top view holds one child per
 * item. `initialise` must run first: it wires each child's click to `onClick` and selects the item
 * matching `defaultId`. Before that, `viewGroup` is null and `setIcon` does nothing. `onClick`
 * highlights the chosen item, reports its id through the callback and remembers it. While clicks
 * are disabled, it falls back to the default item instead.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import com.taltetix.rhaconnect.activities.devices.common.CommonHomeScreenActivity
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.getResId
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.then

class RHABottomNavigationView : FrameLayout {
    private var viewGroup: ViewGroup? = null
    private var currentView: View? = null
    private var defaultView: View? = null
    private var callback: (Int) -> Unit = { }
    /**
     * When false, clicks route to the default item; see `onClick`.
     */
    private var areClicksEnabled: Boolean = true
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun initialise(
        layout: Int,
        callback: (Int) -> Unit,
        enabledColor: Int,
        disabledColor: Int,
        defaultId: Int,
        shouldDisplay: Boolean,
    ) {
        this.callback = callback
        // Get the ViewGroup holding the navigation items from the inflated layout
        val viewGroup = ((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(layout, this) as ViewGroup).getChildAt(0) as ViewGroup
        this.viewGroup = viewGroup

        viewGroup?.let {
            for (index in 0 until viewGroup.childCount) {
                val innerView = viewGroup.getChildAt(index)
                innerView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Clicks are ignored while the home screen fragment is animating.
                        if (CommonHomeScreenActivity.isHomescreenFragmentAnimating) return
                        this@RHABottomNavigationView.onClick(v)
                    }
                })
                if (innerView.id == defaultId) {
                    // Selecting the default item here fires the callback with its id, provided
                    // clicks are still enabled at this point.
                    onClick(innerView)
                    // The icon is refreshed again only when the `then` call on `shouldDisplay`
                    // yields null.
                    if (shouldDisplay.then(Unit) == null)  {
                        setIcon(innerView)
                    }
                    // Assigned after `onClick`, so the disabled-click fallback cannot use the
                    // default item during this first selection.
                    defaultView = innerView
                }
            }
        }
    }

    /**
     * Resets every ImageView child to its base drawable and gives the item whose tag matches
     * `innerView` the "_active" variant. For example, selecting the item tagged "eq" shows
     * ic_eq_active while the others show their plain icons.
     */
    private fun setIcon(innerView: View) {
        viewGroup?.let { group ->
            for (index in 0 until group.childCount) {
                val child = group.getChildAt(index)
                val image = child as? ImageView
                var imageResName = getIconResName(image?.tag.toString())

                if (innerView.tag == image?.tag) {
                    imageResName += "_active"
                }

                image?.let {
                    // A NotFoundException raised while resolving or loading the drawable is
                    // logged, and that icon keeps its current image.
                    try {
                        image?.setImageDrawable(
                            AppCompatResources.getDrawable(
                                context,
                                getResId(context, imageResName, "drawable")
                            )
                        )
                    } catch (e: Resources.NotFoundException) {
                        Tracking.logException(null, "Couldn't find image with $imageResName")
                    }
                }
            }
        }
    }

    /**
     * Highlights the item with this id without invoking the callback or changing `currentView`.
     */
    fun setIcon(viewId: Int) {
        viewGroup?.let { group ->
            for (index in 0 until group.childCount) {
                val child = group.getChildAt(index)
                if (child.id == viewId) {
                    setIcon(child)
                }
            }
        }
    }

    fun setEnableClicks(enable: Boolean) {
        areClicksEnabled = enable
    }

    /**
     * With clicks disabled, say current = settings and default = home: home is highlighted, the
     * callback gets home's id, and home becomes current. If home is already current, nothing
     * happens.
     */
    private fun onClick(view: View) {
        if (areClicksEnabled) {
            setIcon(view)
            callback.invoke(view.id)
            currentView = view
        } else if (defaultView != null && defaultView != currentView) {
            defaultView?.let { setIcon(it) }
            callback.invoke(defaultView?.id.orZero())
            currentView = defaultView
        }
    }

    /**
     * An unknown tag is logged and reported as a hard error, and an empty name is returned.
     */
    private fun getIconResName(tag: String): String {
        return when (tag) {
            "home" -> "ic_home"
            "anc" -> "ic_anc"
            "eq" -> "ic_eq"
            "share" -> "ic_share"
            "settings" -> "ic_settings"
            else -> {
                val errorMessage = "Could not find resource with $tag"
                Tracking.logException(null, errorMessage)
                RhaError.handleError("Ble.$errorMessage", RhaError.ErrorType.HARD, 0)
                ""
            }
        }
    }

    companion object
}
