/*
 * Draws the own-position marker on an osmdroid map: the setters only store location, bearing,
 * accuracy radius and icon choice, and each draw call projects the stored location to screen
 * pixels and paints from that state. Nothing is drawn until a location has been set. The accuracy
 * circle is painted first and is not rotated; the icon or arrow follows, rotated by the bearing
 * about the projected point. Paints and the arrow path are built once in the constructor and
 * reused every frame.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * The own aircraft on the map: a plane icon at the current location, turned to the bearing, with
 * an optional accuracy circle. Without an icon (resource id <= 0) a plain arrow is drawn.
 */
public class AirMateMapDirectedLocationOverlay extends Overlay {

    // size of the default arrow, in dp
    private static final float ARROW_SIZE_DP = 24.f;

    private final Context ctx;
    private GeoPoint location;
    private float bearing;
    private int accuracy;
    private boolean show_accuracy;
    private Drawable plane_icon;

    private final Paint paint_accuracy_fill;
    private final Paint paint_accuracy_stroke;
    private final Paint paint_arrow_fill;
    private final Paint paint_arrow_stroke;
    private final Path arrow_path;
    /**
     * Reused as the projection target so draw allocates no Point per frame.
     */
    private final Point screen_pt = new Point();

    public AirMateMapDirectedLocationOverlay(Context _ctx) {
        super();
        ctx = _ctx;
        location = null;
        bearing = 0.f;
        accuracy = 0;
        show_accuracy = false;
        plane_icon = null;

        paint_accuracy_fill = new Paint();
        paint_accuracy_fill.setAntiAlias(true);
        paint_accuracy_fill.setStyle(Paint.Style.FILL);
        paint_accuracy_fill.setColor(Color.argb(40, 0, 90, 255));
        paint_accuracy_stroke = new Paint();
        paint_accuracy_stroke.setAntiAlias(true);
        paint_accuracy_stroke.setStyle(Paint.Style.STROKE);
        paint_accuracy_stroke.setStrokeWidth(2.f);
        paint_accuracy_stroke.setColor(Color.argb(120, 0, 90, 255));

        paint_arrow_fill = new Paint();
        paint_arrow_fill.setAntiAlias(true);
        paint_arrow_fill.setStyle(Paint.Style.FILL);
        paint_arrow_fill.setColor(Color.rgb(0, 90, 255));
        paint_arrow_stroke = new Paint();
        paint_arrow_stroke.setAntiAlias(true);
        paint_arrow_stroke.setStyle(Paint.Style.STROKE);
        paint_arrow_stroke.setStrokeWidth(3.f);
        paint_arrow_stroke.setColor(Color.WHITE);

        // arrow pointing up, centred on (0,0)
        float s = ARROW_SIZE_DP * ctx.getResources().getDisplayMetrics().density / 2.f;
        // With density 2, s = 24*2/2 = 24 px: tip at (0,-24), rear corners at (±16.8, 24), inner
        // notch at (0,12); keeping it centred on the origin lets draw simply translate it onto the
        // location.
        arrow_path = new Path();
        arrow_path.moveTo(0, -s);
        arrow_path.lineTo(s * 0.7f, s);
        arrow_path.lineTo(0, s * 0.5f);
        arrow_path.lineTo(-s * 0.7f, s);
        arrow_path.close();
    }

    public void setLocation(GeoPoint point) {
        location = point;
    }

    public void setBearing(float _bearing) {
        bearing = _bearing;
    }

    // accuracy radius, in meters
    public void setAccuracy(int _accuracy) {
        accuracy = _accuracy;
    }

    public void setShowAccuracy(boolean show) {
        show_accuracy = show;
    }

    // plane icon drawable resource id; <= 0 selects the default arrow
    public void setPlaneIcon(int res_id) {
        if (res_id <= 0) {
            plane_icon = null;
        } else {
            // The drawable is resolved once here, and draw sizes it from its intrinsic width and
            // height.
            plane_icon = ContextCompat.getDrawable(ctx, res_id);
        }
    }

    @Override
    public void draw(Canvas canvas, Projection pj) {
        if (location == null) return;
        pj.toPixels(location, screen_pt);

        if (show_accuracy && accuracy > 0) {
            // The radius is converted at the location's latitude and the current zoom, so the
            // circle's pixel size changes with zoom and latitude.
            float radius = pj.metersToPixels(accuracy, location.getLatitude(), pj.getZoomLevel());
            canvas.drawCircle(screen_pt.x, screen_pt.y, radius, paint_accuracy_fill);
            canvas.drawCircle(screen_pt.x, screen_pt.y, radius, paint_accuracy_stroke);
        }

        // save/restore keeps the rotation and translation from affecting anything drawn after this
        // overlay.
        canvas.save();
        // Canvas rotation is clockwise in degrees about the marker point, so bearing 0 leaves the
        // icon pointing up and 90 turns it to the right.
        canvas.rotate(bearing, screen_pt.x, screen_pt.y);
        if (plane_icon != null) {
            int w = plane_icon.getIntrinsicWidth();
            int h = plane_icon.getIntrinsicHeight();
            // Using x - w/2 and x + w - w/2 keeps the span exactly w pixels for odd sizes: w = 25,
            // x = 100 gives 88..113.
            plane_icon.setBounds(screen_pt.x - w / 2, screen_pt.y - h / 2, screen_pt.x + w - w / 2, screen_pt.y + h - h / 2);
            plane_icon.draw(canvas);
        } else {
            canvas.translate(screen_pt.x, screen_pt.y);
            // The fill drawn next covers the inner half of the 3 px white stroke, leaving a white
            // outer border.
            canvas.drawPath(arrow_path, paint_arrow_stroke);
            canvas.drawPath(arrow_path, paint_arrow_fill);
        }
        canvas.restore();
    }
}
