package com.taltetix.rhaconnect.find

import com.google.android.gms.maps.model.LatLng

/** Last known place of one bud: side 0 is left, 1 is right; epoch is the time it was stored. */
class FindMyHeadhphonesPosition(val latLng: LatLng, val epoch: Long, val side: Int)
