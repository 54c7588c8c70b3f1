/*
 * Contract for playing an alert at a given integer alert level.
 */
package com.taltetix.rhaconnect.find

interface PlayAlertInterface {
    fun play(
        alertLevel: Int
    )
}
