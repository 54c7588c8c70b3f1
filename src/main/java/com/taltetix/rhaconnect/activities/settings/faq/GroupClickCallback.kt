/*
 * Lets a question row report a click on the group at a position.
 */
package com.taltetix.rhaconnect.activities.settings.faq

interface GroupClickCallback {

    fun groupClicked(position: Int)
}
