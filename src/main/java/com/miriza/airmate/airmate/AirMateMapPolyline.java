package com.miriza.airmate.airmate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polyline;

/**
 * Polyline that reports taps close to the line and, when draggable, lets the user long-press a
 * segment and drag it: a preview is drawn while the finger moves and the drop position is handed
 * to the listener with the index of the segment's first point.
 */
public class AirMateMapPolyline extends Polyline {

    // listener for clicks, drags and taps close to the line
    public interface OnClickDragListener {
        boolean onClick(AirMateMapPolyline line, MapView mapView, GeoPoint eventPos);
        boolean onDrag(AirMateMapPolyline line, MapView mapView, GeoPoint eventPos, int idx);
        boolean onTapConfirmedCloseLine(AirMateMapPolyline polyline, MapView mapview, MotionEvent event);
    }

    // extra touch tolerance around the stroke, in dp
    private static final float TOUCH_TOLERANCE_DP = 12.f;

    public boolean draggable;

    private OnClickDragListener click_drag_listener;
    private boolean dragging;
    private int drag_idx;
    private GeoPoint drag_pos;
    private final Paint drag_paint;
    private final Point pt_a = new Point();
    private final Point pt_b = new Point();

    public AirMateMapPolyline() {
        super();
        draggable = false;
        click_drag_listener = null;
        dragging = false;
        drag_idx = -1;
        drag_pos = null;
        drag_paint = new Paint();
        drag_paint.setAntiAlias(true);
        drag_paint.setStyle(Paint.Style.STROKE);
        drag_paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getNumberOfPoints() {
        return getActualPoints().size();
    }

    public void setOnClickDragListener(OnClickDragListener listener) {
        click_drag_listener = listener;
    }

    // index of the segment [i, i+1] closest to the event, -1 if none is within the tolerance
    private int get_close_segment(MotionEvent e, MapView mapView) {
        ArrayList<GeoPoint> pts = getPoints();
        if (pts.size() < 2) return -1;
        Projection pj = mapView.getProjection();
        float density = mapView.getContext().getResources().getDisplayMetrics().density;
        double tolerance = getWidth() / 2. + TOUCH_TOLERANCE_DP * density;
        double ex = e.getX();
        double ey = e.getY();
        double best = Double.MAX_VALUE;
        int best_idx = -1;
        pj.toPixels(pts.get(0), pt_a);
        for (int i = 1; i < pts.size(); i++) {
            pj.toPixels(pts.get(i), pt_b);
            // distance from the event to the screen segment
            double dx = pt_b.x - pt_a.x;
            double dy = pt_b.y - pt_a.y;
            double len2 = dx * dx + dy * dy;
            double t = 0.;
            if (len2 > 0.) {
                t = ((ex - pt_a.x) * dx + (ey - pt_a.y) * dy) / len2;
                if (t < 0.) t = 0.;
                if (t > 1.) t = 1.;
            }
            double px = pt_a.x + t * dx - ex;
            double py = pt_a.y + t * dy - ey;
            double dist = Math.sqrt(px * px + py * py);
            if (dist <= tolerance && dist < best) {
                best = dist;
                best_idx = i - 1;
            }
            pt_a.set(pt_b.x, pt_b.y);
        }
        return best_idx;
    }

    private GeoPoint get_event_position(MotionEvent e, MapView mapView) {
        return (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        // without a listener, taps go through to the overlays below
        if (click_drag_listener == null) return false;
        if (get_close_segment(e, mapView) < 0) return false;
        if (click_drag_listener.onClick(this, mapView, get_event_position(e, mapView))) return true;
        return click_drag_listener.onTapConfirmedCloseLine(this, mapView, e);
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        // a long press close to the line starts a drag of the nearest segment
        if (!draggable || click_drag_listener == null) return false;
        int idx = get_close_segment(e, mapView);
        if (idx < 0) return false;
        dragging = true;
        drag_idx = idx;
        drag_pos = get_event_position(e, mapView);
        mapView.invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        if (!dragging) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag_pos = get_event_position(e, mapView);
                mapView.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                drag_pos = get_event_position(e, mapView);
                mapView.invalidate();
                if (click_drag_listener != null) {
                    click_drag_listener.onDrag(this, mapView, drag_pos, drag_idx);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                mapView.invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void draw(Canvas canvas, Projection pj) {
        super.draw(canvas, pj);
        if (!dragging || drag_pos == null) return;
        // preview: the dragged segment bent through the finger position
        ArrayList<GeoPoint> pts = getPoints();
        if (drag_idx < 0 || drag_idx + 1 >= pts.size()) return;
        drag_paint.setColor(getColor());
        drag_paint.setAlpha(128);
        drag_paint.setStrokeWidth(getWidth());
        Point p_drag = pj.toPixels(drag_pos, null);
        pj.toPixels(pts.get(drag_idx), pt_a);
        pj.toPixels(pts.get(drag_idx + 1), pt_b);
        canvas.drawLine(pt_a.x, pt_a.y, p_drag.x, p_drag.y, drag_paint);
        canvas.drawLine(p_drag.x, p_drag.y, pt_b.x, pt_b.y, drag_paint);
    }
}
