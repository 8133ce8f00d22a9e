package com.miriza.airmate.airmate;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

/**
 * Airspace zone outline. Optionally dashed, optionally with a hatched band of a second colour
 * along the inside of the outline, and it can be kept on the map without being drawn. Taps are
 * never consumed: zone taps are resolved by the map fragment itself.
 */
public class AirMateMapPolygon extends Polygon {

    // hatched band width and hatch spacing, as multiples of the outline width
    private static final float HASH_BAND_WIDTH_MUL = 4.f;
    private static final float HASH_ON_MUL = 0.5f;
    private static final float HASH_OFF_MUL = 1.f;

    private boolean displayed;
    private boolean hash_display;
    private final Paint inside_paint;

    public AirMateMapPolygon() {
        super();
        displayed = true;
        hash_display = false;
        inside_paint = new Paint();
        inside_paint.setAntiAlias(true);
        inside_paint.setStyle(Paint.Style.STROKE);
        inside_paint.setColor(getStrokeColor());
    }

    // colour of the hatched band drawn inside the outline
    public void setStrokeInsideColor(int color) {
        inside_paint.setColor(color);
    }

    // dashed outline, dash lengths taken from the current outline width
    public void set_dashed() {
        float w = getOutlinePaint().getStrokeWidth();
        if (w <= 0) w = 1.f;
        getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{w * 3.f, w * 2.f}, 0));
    }

    // false keeps the zone on the map but draws nothing
    public void set_displayed(boolean display) {
        displayed = display;
    }

    public void set_hash_display(boolean display) {
        hash_display = display;
    }

    @Override
    public void draw(Canvas canvas, Projection pj) {
        if (!displayed) return;
        // the path is rebuilt by the draw below only when the zone is visible
        mPath.rewind();
        super.draw(canvas, pj);
        if (!hash_display || mPath.isEmpty()) return;
        float w = getOutlinePaint().getStrokeWidth();
        if (w <= 0) w = 1.f;
        inside_paint.setStrokeWidth(w * HASH_BAND_WIDTH_MUL);
        inside_paint.setPathEffect(new DashPathEffect(new float[]{w * HASH_ON_MUL, w * HASH_OFF_MUL}, 0));
        // a wide dashed stroke clipped to the inside of the zone gives the hatched band
        canvas.save();
        canvas.clipPath(mPath);
        canvas.drawPath(mPath, inside_paint);
        canvas.restore();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        return false;
    }
}
