// Stand-in for MapLibre Android's org.maplibre.android.maps.Projection (the native renderer cannot run on a JVM):
// a plain Web-Mercator projection over the MapView's size, with 512 dp world tiles as in MapLibre.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

public class Projection {

    private final MapLibreMap mapa;
    private final MapView vista;

    Projection(MapLibreMap mapa, MapView vista) {
        this.mapa = mapa;
        this.vista = vista;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition c = mapa.getCameraPosition();
        double w = mundoPx(c.zoom);
        return new PointF((float) (vista.getWidth() / 2.0 + (x(latLng.getLongitude()) - x(c.target.getLongitude())) * w),
                (float) (vista.getHeight() / 2.0 + (y(latLng.getLatitude()) - y(c.target.getLatitude())) * w));
    }

    public LatLng fromScreenLocation(PointF punto) {
        CameraPosition c = mapa.getCameraPosition();
        double w = mundoPx(c.zoom);
        double mx = x(c.target.getLongitude()) + (punto.x - vista.getWidth() / 2.0) / w;
        double my = y(c.target.getLatitude()) + (punto.y - vista.getHeight() / 2.0) / w;
        return new LatLng(latDeY(my), mx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        int w = vista.getWidth(), h = vista.getHeight();
        return new VisibleRegion(new LatLngBounds.Builder().include(fromScreenLocation(new PointF(0, 0)))
                .include(fromScreenLocation(new PointF(w, h))).build());
    }

    /** Width of the whole world in screen pixels at this zoom. */
    private double mundoPx(double zoom) {
        return 512 * Math.pow(2, zoom) * vista.getResources().getDisplayMetrics().density;
    }

    /** Mercator x and y in 0..1 (y grows southwards). */
    private static double x(double lon) {
        return (lon + 180) / 360;
    }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double latDeY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
