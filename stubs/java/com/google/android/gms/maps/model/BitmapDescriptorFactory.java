// Stand-in for Google Maps (which needs Google Play services, missing here): lets the map screen's own
// code place markers and move the camera. Makes the pin icons of FindMyHeadphonesMapActivity's markers.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
