/*
 * Ties the analytics contract to the shared service-presenter behaviour and adds nothing.
 */
package com.taltetix.rhaconnect.activities.presenters

import com.taltetix.rhaconnect.activities.contracts.AnalyticsContract

class AnalyticsPresenter : ServicePresenter<AnalyticsContract.View>(), AnalyticsContract.Presenter
