// Stand-in for Google Maps (which needs Google Play services, missing here): lets the map screen's own
// code place markers and move the camera. A plain View that draws a solid background instead of map
// tiles and hands its GoogleMap (which keeps the markers and camera) to getMapAsync callers.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) setBackgroundColor(0xFFE5E3DF);
    }

    /** Lifecycle forwarding of the real MapView; nothing to restore without map tiles. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Lifecycle forwarding of the real MapView; nothing to resume without map tiles. */
    public void onResume() {
    }

    /** Lifecycle forwarding of the real MapView; nothing to release without map tiles. */
    public void onDestroy() {
    }

    /** Like the real map, the callback runs later on the main thread, with the same map each time. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
