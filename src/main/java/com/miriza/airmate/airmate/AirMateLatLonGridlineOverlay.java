package com.miriza.airmate.airmate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

/**
 * WGS84 latitude/longitude grid for the visible part of the map. The grid is built for the
 * current view and zoom, so it is rebuilt after each scroll or zoom. The settings are static and
 * apply to the next grid built. With show_labels, each line gets its value in degrees and minutes.
 */
public class AirMateLatLonGridlineOverlay {

    public static int lineColor = Color.BLACK;
    public static int fontColor = Color.WHITE;
    public static int backgroundColor = Color.BLACK;
    public static float lineWidth = 1.f;
    public static short fontSizeDp = 12;
    public static boolean show_labels = false;

    // line spacing in degrees, by zoom level (index = zoom, last entry for any higher zoom)
    private static final double[] STEPS_DEG = {
            30., 30., 30., 15., 10., 5., 2., 1., 0.5, 0.25,
            10. / 60., 5. / 60., 2. / 60., 1. / 60., 0.5 / 60., 0.25 / 60., 0.1 / 60.
    };

    // latitudes beyond the Mercator limits are not drawn
    private static final double MAX_LAT = 85.;

    public static void setDefaults() {
        lineColor = Color.BLACK;
        fontColor = Color.WHITE;
        backgroundColor = Color.BLACK;
        lineWidth = 1.f;
        fontSizeDp = 12;
        show_labels = false;
    }

    public static FolderOverlay getLatLonGrid(AppCompatActivity ctx, MapView mapView) {
        FolderOverlay grid = new FolderOverlay();
        BoundingBox bb = mapView.getBoundingBox();
        int zoom = (int) Math.floor(mapView.getZoomLevelDouble());
        if (zoom < 0) zoom = 0;
        if (zoom >= STEPS_DEG.length) zoom = STEPS_DEG.length - 1;
        double step = STEPS_DEG[zoom];
        float density = ctx.getResources().getDisplayMetrics().density;

        double north = Math.min(bb.getLatNorth(), MAX_LAT);
        double south = Math.max(bb.getLatSouth(), -MAX_LAT);
        double west = bb.getLonWest();
        double east = bb.getLonEast();
        // a view across the antimeridian gets the whole longitude range
        if (east < west) {
            west = -180.;
            east = 180.;
        }

        Polyline.OnClickListener no_click = new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                // grid lines never consume taps
                return false;
            }
        };

        // parallels
        for (long k = (long) Math.ceil(south / step); k * step <= north; k++) {
            double lat = k * step;
            grid.add(new_line(new GeoPoint(lat, west), new GeoPoint(lat, east), no_click));
            if (show_labels) {
                grid.add(new GridLabel(new GeoPoint(lat, west), format_angle(lat, step, true), true, density));
            }
        }

        // meridians
        for (long k = (long) Math.ceil(west / step); k * step <= east; k++) {
            double lon = k * step;
            grid.add(new_line(new GeoPoint(north, lon), new GeoPoint(south, lon), no_click));
            if (show_labels) {
                grid.add(new GridLabel(new GeoPoint(north, lon), format_angle(lon, step, false), false, density));
            }
        }
        return grid;
    }

    private static Polyline new_line(GeoPoint a, GeoPoint b, Polyline.OnClickListener listener) {
        Polyline line = new Polyline();
        line.setColor(lineColor);
        line.setWidth(lineWidth);
        line.setGeodesic(false);
        line.setOnClickListener(listener);
        ArrayList<GeoPoint> pts = new ArrayList<>();
        pts.add(a);
        pts.add(b);
        line.setPoints(pts);
        return line;
    }

    // e.g. 45°30'N, 2°E; minutes only when the spacing is below one degree
    private static String format_angle(double value, double step, boolean is_lat) {
        String hemisphere;
        if (is_lat) hemisphere = value >= 0 ? "N" : "S";
        else        hemisphere = value >= 0 ? "E" : "W";
        double abs = Math.abs(value);
        long deg = (long) Math.floor(abs + 1e-9);
        if (step >= 1.) {
            return deg + "°" + hemisphere;
        }
        double minutes = (abs - deg) * 60.;
        if (minutes < 1e-6) minutes = 0.;
        DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        return deg + "°" + df.format(minutes) + "'" + hemisphere;
    }

    // a grid value written next to its line, at the left (parallels) or top (meridians) of the view
    private static class GridLabel extends Overlay {
        private final GeoPoint pos;
        private final String text;
        private final boolean is_lat;
        private final Paint paint_text;
        private final Paint paint_background;
        private final float pad;
        private final Point pt = new Point();

        GridLabel(GeoPoint _pos, String _text, boolean _is_lat, float density) {
            super();
            pos = _pos;
            text = _text;
            is_lat = _is_lat;
            pad = 3.f * density;
            paint_text = new Paint();
            paint_text.setAntiAlias(true);
            paint_text.setColor(fontColor);
            paint_text.setTextSize(fontSizeDp * density);
            paint_text.setTypeface(Typeface.DEFAULT_BOLD);
            paint_background = new Paint();
            paint_background.setStyle(Paint.Style.FILL);
            paint_background.setColor(backgroundColor);
        }

        @Override
        public void draw(Canvas canvas, Projection pj) {
            pj.toPixels(pos, pt);
            float w = paint_text.measureText(text);
            float h = paint_text.getTextSize();
            float x, y;
            if (is_lat) {
                // just above the parallel, at the left edge
                x = pt.x + pad;
                y = pt.y - 2.f * pad;
            } else {
                // just right of the meridian, at the top edge
                x = pt.x + 2.f * pad;
                y = pt.y + h + 2.f * pad;
            }
            canvas.drawRect(x - pad, y - h - pad / 2.f, x + w + pad, y + pad, paint_background);
            canvas.drawText(text, x, y, paint_text);
        }
    }
}
