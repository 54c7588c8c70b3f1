// Stand-in for Google Maps (which needs Google Play services, missing here): lets the map screen's own
// code place markers and move the camera. A marker on a GoogleMap (see GoogleMap.getMarkers); the icon's
// drawable resource is readable so the pin shown (plain or selected) can be checked.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float zIndex;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        zIndex = options.getZIndex();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** The drawable resource of the marker's icon, 0 for the default pin. */
    public int getIconResourceId() {
        return icon == null ? 0 : icon.resourceId;
    }
}
