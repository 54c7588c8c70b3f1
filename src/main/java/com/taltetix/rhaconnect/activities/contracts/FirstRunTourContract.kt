package com.taltetix.rhaconnect.activities.contracts

/**
 * Contract for the First Run Tour.
 */
interface FirstRunTourContract {
    interface View: ServiceContract.View {

    }

    interface Presenter {

    }
}
