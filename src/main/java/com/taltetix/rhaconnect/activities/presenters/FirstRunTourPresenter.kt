/*
 * Ties the first-run tour contract to the service presenter, adding no members.
 */
package com.taltetix.rhaconnect.activities.presenters

import com.taltetix.rhaconnect.activities.contracts.FirstRunTourContract

class FirstRunTourPresenter: ServicePresenter<FirstRunTourContract.View>(), FirstRunTourContract.Presenter
