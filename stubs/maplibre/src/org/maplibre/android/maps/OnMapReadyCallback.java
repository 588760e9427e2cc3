// Stand-in for MapLibre Android's org.maplibre.android.maps.OnMapReadyCallback (the native renderer cannot run on a JVM).
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap maplibreMap);
}
