/*
 * Declares a single parameterless callback for hosts to implement.
 */
package com.taltetix.rhaconnect.activities.devices.common

/**
 * Fragment interface to listen for finish event from fragments
 */
interface FragmentFinishInterface {
    fun onFinish()
}
