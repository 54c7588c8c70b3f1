// Stand-in for Google Maps (which needs Google Play services, missing here): lets the map screen's own
// code place markers and move the camera. One camera move (a target with a zoom, or bounds to fit),
// turned into a CameraPosition by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Size of the world at zoom 0, in dp, as on Google Maps (256 dp tiles). */
    private static final double WORLD_DP = 256.0;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move on a map of widthPx x heightPx pixels. */
    CameraPosition resolve(int widthPx, int heightPx, float density) {
        if (bounds == null) return CameraPosition.fromLatLngZoom(target, zoom);
        double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lonSpan < 0) lonSpan += 360;
        double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoomX = fitZoom((widthPx - 2.0 * padding) / density, lonSpan / 360.0);
        double zoomY = fitZoom((heightPx - 2.0 * padding) / density, ySpan / (2 * Math.PI));
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.min(zoomX, zoomY));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    /** The zoom at which a span of worldFraction of the world fills availableDp (no room: smallest zoom). */
    private static double fitZoom(double availableDp, double worldFraction) {
        if (availableDp <= 0) return GoogleMap.MIN_ZOOM;
        if (worldFraction <= 0) return GoogleMap.MAX_ZOOM;
        return Math.log(availableDp / (WORLD_DP * worldFraction)) / Math.log(2);
    }
}
