/*
 * Gives empty bodies for all four Animator listener callbacks so a subclass overrides only the
 * events it needs.
 */
package com.taltetix.rhaconnect.utils

import android.animation.Animator

open class AnimationListener : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator?) {}
    override fun onAnimationEnd(animation: Animator?) {}
    override fun onAnimationCancel(animation: Animator?) {}
    override fun onAnimationStart(animation: Animator?) {}
}
