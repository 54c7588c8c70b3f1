/*
 * Tour base presenter with no members of its own; all of its behavior comes from ServicePresenter.
 */
package com.taltetix.rhaconnect.activities.presenters

import com.taltetix.rhaconnect.activities.contracts.TourBaseContract

class TourBasePresenter :
    ServicePresenter<TourBaseContract.View>(),
    TourBaseContract.Presenter
