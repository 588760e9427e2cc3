// Stand-in for MapLibre Android's org.maplibre.android.maps.MapView (the native GL renderer cannot run on a JVM):
// a plain FrameLayout that draws a grey grid instead of the style, turns taps into map clicks and hands out
// its MapLibreMap on the main looper.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.maplibre.android.MapLibre;

public class MapView extends FrameLayout {

    private final MapLibreMap mapa = new MapLibreMap(this);
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final Paint linea = new Paint();
    private float bajaX, bajaY;
    boolean destruida;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!MapLibre.hasInstance()) {
            throw new IllegalStateException("Using MapView requires calling MapLibre.getInstance(Context context) before inflating or creating the view.");
        }
        setWillNotDraw(false);
        linea.setColor(0xFFD2D2D2);
        linea.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        principal.post(() -> {
            if (!destruida) callback.onMapReady(mapa);
        });
    }

    /**
     * These lifecycle calls do nothing here, while the library's view starts, pauses and releases
     * its renderer with them; only onDestroy has an effect.
     */
    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onLowMemory() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onDestroy() {
        destruida = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEBEBEB);
        float paso = 64 * getResources().getDisplayMetrics().density;
        for (float x = paso; x < getWidth(); x += paso) canvas.drawLine(x, 0, x, getHeight(), linea);
        for (float y = paso; y < getHeight(); y += paso) canvas.drawLine(0, y, getWidth(), y, linea);
    }

    /**
     * Only taps are handled; unlike the library, drags and pinches never move the camera.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            bajaX = event.getX();
            bajaY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - bajaX, event.getY() - bajaY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            mapa.clic(new PointF(event.getX(), event.getY()));
        }
        return true;
    }
}
