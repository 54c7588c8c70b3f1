/*
 * Builds the open-source credits list from the aboutlibraries Libs scan, then opens a tapped row's
 * author, library or repository link through a VIEW intent. The adapter shares the presenter's
 * list instance, so filling the list and notifying the adapter is enough to update it. Click
 * handlers index that list, so initCredits must run before rows can be tapped.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.content.Intent
import android.net.Uri

import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.entity.Library
import com.taltetix.rhaconnect.activities.contracts.CreditsContract
import com.taltetix.rhaconnect.activities.settings.credits.CreditsAdapter
import com.taltetix.rhaconnect.activities.settings.credits.CreditsInterface
import com.taltetix.rhaconnect.utils.appContext

class CreditsPresenter : ServicePresenter<CreditsContract.View>(), CreditsContract.Presenter,
    CreditsInterface {
    private val creditsList: MutableList<Library> = mutableListOf()
    /**
     * The adapter gets this presenter as its click callback and the same mutable list, not a copy.
     */
    private val creditsAdapter: CreditsAdapter = CreditsAdapter(creditsList, this)

    override fun initCredits() {
        val libs = Libs(appContext())

        // Get the libraries detected automatically and manually added libraries
        creditsList.addAll(libs.getAutoDetectedLibraries(appContext(), true))
        // Manually added libraries follow the auto-detected ones, which sets the row order the
        // click positions refer to.
        creditsList.addAll(libs.getExternLibraries())
        creditsAdapter.notifyDataSetChanged()

        // The view receives the adapter only after the list is filled.
        view?.initViews(creditsAdapter)
    }

    override fun onAuthorClick(position: Int) {
        // A null or blank URL makes the tap do nothing. Otherwise the position must be a valid
        // index into creditsList.
        creditsList[position].authorWebsite.takeIf {
            !it.isNullOrBlank()
        }?.apply {
                view?.startActivityFromIntent(Intent(Intent.ACTION_VIEW,
                    Uri.parse(creditsList[position].authorWebsite))
                )
            }
    }

    override fun onNameClick(position: Int) {
        // Same pattern as onAuthorClick, using the library website.
        creditsList[position].libraryWebsite.takeIf {
            !it.isNullOrBlank()
        }?.apply {
                view?.startActivityFromIntent(Intent(Intent.ACTION_VIEW,
                    Uri.parse(creditsList[position].libraryWebsite)))
            }
    }

    override fun onSubtextClick(position: Int) {
        // Same pattern, using the repository link.
        creditsList[position].repositoryLink.takeIf {
            !it.isNullOrBlank()
        }?.apply {
                view?.startActivityFromIntent(Intent(Intent.ACTION_VIEW,
                    Uri.parse(creditsList[position].repositoryLink)))
            }
    }
}
