// Stand-in for MapLibre Android's org.maplibre.android.style.sources.GeoJsonSource (the native renderer cannot run on
// a JVM): keeps the features it is given; querySourceFeatures evaluates the filter expressions the app builds.
package org.maplibre.android.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class GeoJsonSource extends Source {

    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> lista = featureCollection.features();
        features = lista != null ? new ArrayList<>(lista) : Collections.emptyList();
    }

    /**
     * Unlike the library, where the native renderer evaluates the filter, this checks the stored
     * list in Java and understands only get, literal and ==. Any other operator throws
     * UnsupportedOperationException.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> salida = new ArrayList<>();
        for (Feature f : features) if (filter == null || Boolean.TRUE.equals(valor(filter.toArray(), f))) salida.add(f);
        return salida;
    }

    private static Object valor(Object e, Feature f) {
        if (e instanceof Number) return ((Number) e).doubleValue();
        if (!(e instanceof Object[])) return e;
        Object[] a = (Object[]) e;
        switch ((String) a[0]) {
            case "get":
                JsonElement v = f.getProperty((String) a[1]);
                if (v == null || !v.isJsonPrimitive()) return null;
                JsonPrimitive p = v.getAsJsonPrimitive();
                return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) p.getAsDouble() : p.getAsString();
            case "literal":
                return valor(a[1], f);
            case "==":
                return Objects.equals(valor(a[1], f), valor(a[2], f));
            default:
                throw new UnsupportedOperationException("Expression not supported here: " + a[0]);
        }
    }
}
