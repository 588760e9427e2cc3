// Stand-in for MapLibre Android's org.maplibre.android.camera.CameraUpdate (the native renderer cannot run on a JVM).
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap maplibreMap);
}
