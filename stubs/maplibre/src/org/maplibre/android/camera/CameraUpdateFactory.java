// Stand-in for MapLibre Android's org.maplibre.android.camera.CameraUpdateFactory (the native renderer cannot run on a JVM).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return mapa -> new CameraPosition(latLng, zoom);
    }
}
