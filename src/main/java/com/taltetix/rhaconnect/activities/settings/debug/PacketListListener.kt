/*
 * Lets the shared packet list tell its screen how many packets it now holds so the screen can
 * update its view.
 */
package com.taltetix.rhaconnect.activities.settings.debug

interface PacketListListener {
    fun updateUI(size: Int)
}
