// Stand-in for MapLibre Android's org.maplibre.android.camera.CameraPosition (the native renderer cannot run on a JVM):
// target and zoom only (the app neither tilts nor rotates the map).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

import java.util.Objects;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CameraPosition && Objects.equals(target, ((CameraPosition) o).target) && zoom == ((CameraPosition) o).zoom;
    }

    @Override
    public int hashCode() { return Objects.hash(target, zoom); }
}
