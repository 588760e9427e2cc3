// Stand-in for MapLibre Android's org.maplibre.android.geometry.VisibleRegion (the native renderer cannot run on a JVM):
// only the bounds the app reads.
package org.maplibre.android.geometry;

public class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
