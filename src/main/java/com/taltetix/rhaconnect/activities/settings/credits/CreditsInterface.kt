/*
 * Click callbacks for the credits rows, each given the adapter position of the clicked row.
 */
package com.taltetix.rhaconnect.activities.settings.credits

interface CreditsInterface {
    fun onAuthorClick(position: Int)
    fun onNameClick(position: Int)
    fun onSubtextClick(position: Int)
}
