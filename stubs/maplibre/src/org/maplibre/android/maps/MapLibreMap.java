// Stand-in for MapLibre Android's org.maplibre.android.maps.MapLibreMap (the native renderer cannot run on a JVM):
// camera, Web-Mercator projection, style loading, click and camera-idle listeners, and queryRenderedFeatures over
// the features of the style's GeoJsonSources (a feature is hit when a vertex of its geometry projects into the box).
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.CoordinateContainer;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.GeometryCollection;
import org.maplibre.geojson.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapLibreMap {

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapView vista;
    private final Projection projection;
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final List<OnMapClickListener> clics = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> quietas = new CopyOnWriteArrayList<>();
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 0);
    private Style estilo;

    MapLibreMap(MapView vista) {
        this.vista = vista;
        this.projection = new Projection(this, vista);
    }

    /** The style loads on the main looper, then the callback runs; the style it replaces becomes unusable. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (estilo != null) estilo.descartar();
        Style nuevo = new Style();
        estilo = nuevo;
        principal.post(() -> {
            if (estilo != nuevo || vista.destruida) return;
            nuevo.marcarCargado();
            if (callback != null) callback.onStyleLoaded(nuevo);
        });
    }

    /** Null until a style has fully loaded. */
    public Style getStyle() {
        return estilo != null && estilo.cargado ? estilo : null;
    }

    public CameraPosition getCameraPosition() {
        return camara;
    }

    public Projection getProjection() {
        return projection;
    }

    /** Jumps at once; when the camera changed, the camera-idle listeners run right away. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.getCameraPosition(this);
        CameraPosition nueva = new CameraPosition(p.target, Math.max(0, Math.min(25.5, p.zoom)));
        if (nueva.equals(camara)) return;
        camara = nueva;
        vista.invalidate();
        for (OnCameraIdleListener l : quietas) l.onCameraIdle();
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clics.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        quietas.add(listener);
    }

    /** Topmost layer first; each layer's filter applies. */
    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        List<Feature> hallados = new ArrayList<>();
        Style s = getStyle();
        if (s == null) return hallados;
        List<String> pedidas = layerIds == null || layerIds.length == 0 ? null : Arrays.asList(layerIds);
        for (int i = s.capas.size() - 1; i >= 0; i--) {
            Layer capa = s.capas.get(i);
            if (pedidas != null && !pedidas.contains(capa.getId())) continue;
            Source fuente = s.fuentes.get(capa.getSourceId());
            if (!(fuente instanceof GeoJsonSource)) continue;
            for (Feature f : ((GeoJsonSource) fuente).querySourceFeatures(capa.getFilter())) {
                if (f.geometry() != null && toca(f.geometry(), coordinates)) hallados.add(f);
            }
        }
        return hallados;
    }

    /** A tap on the MapView: listeners are asked in order until one consumes it. */
    void clic(PointF punto) {
        LatLng latLng = projection.fromScreenLocation(punto);
        for (OnMapClickListener l : clics) if (l.onMapClick(latLng)) return;
    }

    private boolean toca(Object g, RectF caja) {
        if (g instanceof Point) {
            PointF p = projection.toScreenLocation(new LatLng(((Point) g).latitude(), ((Point) g).longitude()));
            return caja.contains(p.x, p.y);
        }
        Iterable<?> partes = g instanceof GeometryCollection ? ((GeometryCollection) g).geometries()
                : g instanceof CoordinateContainer ? (Iterable<?>) ((CoordinateContainer<?>) g).coordinates()
                : g instanceof Iterable ? (Iterable<?>) g : null;
        if (partes != null) for (Object parte : partes) if (toca(parte, caja)) return true;
        return false;
    }
}
