// Stand-in for Google Maps (which needs Google Play services, missing here): lets the map screen's own
// code place markers and move the camera. Callback of MapView.getMapAsync, used by FindMyHeadphonesMapActivity.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
