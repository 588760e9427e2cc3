// Stand-in for MapLibre Android's org.maplibre.android.maps.Style (the native renderer cannot run on a JVM):
// keeps the sources, layers and images the app adds; the style JSON itself is not rendered.
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    /** The style JSON is not rendered, so it is not kept. */
    public static class Builder {
        public Builder fromJson(String styleJson) { return this; }
    }

    final Map<String, Source> fuentes = new HashMap<>();
    /** Bottom to top. */
    final List<Layer> capas = new ArrayList<>();
    private final Map<String, Bitmap> imagenes = new HashMap<>();
    boolean cargado;

    Style() {}

    void marcarCargado() { cargado = true; }

    /** A style replaced by a newer one is unusable, as in the library. */
    void descartar() { cargado = false; }

    public void addSource(Source source) {
        validar("addSource");
        if (fuentes.containsKey(source.getId())) throw new RuntimeException("Source " + source.getId() + " already exists");
        fuentes.put(source.getId(), source);
    }

    public Source getSource(String id) {
        validar("getSource");
        return fuentes.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        validar("getSourceAs");
        return (T) fuentes.get(id);
    }

    public void addLayer(Layer layer) {
        validar("addLayer");
        if (getLayer(layer.getId()) != null) throw new RuntimeException("Layer " + layer.getId() + " already exists");
        capas.add(layer);
    }

    public Layer getLayer(String id) {
        validar("getLayer");
        for (Layer l : capas) if (l.getId().equals(id)) return l;
        return null;
    }

    public void addImage(String name, Bitmap image) {
        validar("addImage");
        imagenes.put(name, image);
    }

    public Bitmap getImage(String id) {
        validar("getImage");
        return imagenes.get(id);
    }

    private void validar(String metodo) {
        if (!cargado) throw new IllegalStateException("Calling " + metodo + " when a newer style is loading/has loaded.");
    }
}
