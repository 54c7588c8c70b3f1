/*
 * Base for home screen fragments that fade their view in and must handle incoming packets, which
 * are passed to them as byte arrays.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.animation.Animator
import android.view.View
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.utils.AnimationListener

abstract class GaiaFragment : Fragment() {
    /**
     * Fades the view from transparent to opaque over 300 ms, then clears the home screen's
     * animating flag when the fade ends. A null view does nothing and leaves the flag as it was.
     */
    protected fun animateInFragment(view: View?) {
        view?.let {
            it.alpha = 0f
            it.animate()
                .alpha(1f)
                .setDuration(STANDARD_ANIMATION_DURATION)
                .setListener(object : AnimationListener() {
                    override fun onAnimationEnd(animation: Animator?) {
                        CommonHomeScreenActivity.isHomescreenFragmentAnimating = false
                    }
                })
        }
    }

    abstract fun onReceiveGAIAPacket(data: ByteArray): Boolean

    abstract fun onRemoveRHAPPacket(data: ByteArray): Boolean

    private companion object {
        const val STANDARD_ANIMATION_DURATION = 300L
    }
}
