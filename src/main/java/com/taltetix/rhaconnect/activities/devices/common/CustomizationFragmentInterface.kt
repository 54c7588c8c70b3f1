/*
 * Declares one callback asking an implementer to update its bud connectivity status.
 */
package com.taltetix.rhaconnect.activities.devices.common

interface CustomizationFragmentInterface {
    fun updateBudConnectivityStatus()
}
