/*
 * Stand-in for Google Maps' map view, which Robolectric lacks: a plain View that keeps the markers
 * and polylines it is given and draws them as dots and lines on a blank canvas, scaled so that
 * they all fit. No tiles, no network, no camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * In the Maps SDK, MapView is a FrameLayout that hands out a GoogleMap, and markers go through
 * that map, whose addMarker returns a Marker. In this stub, markers and polylines are added on the
 * view itself, the adds return nothing, and the live lists are exposed through getMarkers and
 * getPolylines.
 */
public class MapView extends View {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        invalidate();
    }

    public void addPolyline(PolylineOptions polyline) {
        polylines.add(polyline);
        invalidate();
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
        invalidate();
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);

        // Bounds of everything drawn; longitude runs left to right, latitude bottom to top.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        List<LatLng> all = new ArrayList<>();
        for (MarkerOptions marker : markers) {
            all.add(marker.getPosition());
        }
        for (PolylineOptions line : polylines) {
            all.addAll(line.getPoints());
        }
        if (all.isEmpty()) {
            return;
        }
        for (LatLng p : all) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        float pad = 32 * getResources().getDisplayMetrics().density;
        float w = Math.max(1, getWidth() - 2 * pad);
        float h = Math.max(1, getHeight() - 2 * pad);
        // One scale for both axes keeps the shape; a single point sits in the middle.
        double span = Math.max(maxLat - minLat, maxLng - minLng);
        double scale = span > 0 ? Math.min(w, h) / span : 0;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        double midLat = (minLat + maxLat) / 2, midLng = (minLng + maxLng) / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (PolylineOptions line : polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            LatLng prev = null;
            for (LatLng p : line.getPoints()) {
                if (prev != null) {
                    canvas.drawLine(cx + (float) ((prev.longitude - midLng) * scale), cy - (float) ((prev.latitude - midLat) * scale),
                            cx + (float) ((p.longitude - midLng) * scale), cy - (float) ((p.latitude - midLat) * scale), paint);
                }
                prev = p;
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        for (MarkerOptions marker : markers) {
            float x = cx + (float) ((marker.getPosition().longitude - midLng) * scale);
            float y = cy - (float) ((marker.getPosition().latitude - midLat) * scale);
            paint.setColor(Color.rgb(198, 40, 40));
            canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
            if (marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), x + 12 * getResources().getDisplayMetrics().density, y, paint);
            }
        }
    }
}
