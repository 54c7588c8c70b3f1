/*
 * Lists what a host offers settings fragments: the presenter, the protocol and timer handlers,
 * activity launching, toolbar updates and the pause-with-ambient switch.
 */
package com.taltetix.rhaconnect.activities.devices.common

import androidx.appcompat.app.AppCompatActivity
import com.taltetix.rhaconnect.activities.presenters.CommonHomescreenPresenter
import com.taltetix.rhaconnect.rhap.handlers.AutoTimerHandler
import com.taltetix.rhaconnect.rhap.handlers.MainRhapHandler

interface SettingsFragmentInterface {
    fun getPresenter(): CommonHomescreenPresenter
    val handler: MainRhapHandler?
    val timerHandler: AutoTimerHandler?
    fun onActivityClick(activity: Class<out AppCompatActivity>)
    /**
     * Only show must be given; by default the title is null and neither the back nor the cross
     * button is hidden.
     */
    fun updateToolbar(show: Boolean, title: String? = null, hideBack: Boolean = false, hideCross: Boolean = false)
    fun sendPauseWithAmbient(checked: Boolean)
}
