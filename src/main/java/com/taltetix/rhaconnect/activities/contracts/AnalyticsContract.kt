package com.taltetix.rhaconnect.activities.contracts

/**
 * Contract between Analytics Presenter and Analytics Activity.
 */
interface AnalyticsContract {

    interface View : ServiceContract.View {

    }

    interface Presenter

}
