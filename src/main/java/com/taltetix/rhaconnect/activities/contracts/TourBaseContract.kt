package com.taltetix.rhaconnect.activities.contracts

/**
 * Contract for all Tour View and Presenters.
 */
interface TourBaseContract {
    interface View: ServiceContract.View {

    }

    interface Presenter {

    }
}
