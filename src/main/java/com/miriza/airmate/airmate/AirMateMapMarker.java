package com.miriza.airmate.airmate;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Marker of a route waypoint (the waypoint is kept in payload). When draggable it is dragged
 * either after a long press or, with setDraggableShortPress, as soon as it is touched. Moves
 * shorter than the touch slop are not reported, so a plain tap gives a drag start and a drag end
 * with no drag in between.
 */
public class AirMateMapMarker extends Marker {

    // drag listener
    public interface OnMarkerDragListener {
        void onMarkerDragStart(AirMateMapMarker m);
        void onMarkerDrag(AirMateMapMarker m);
        void onMarkerDragEnd(AirMateMapMarker m);
    }

    public Object payload;

    private boolean draggable_short_press;
    private OnMarkerDragListener drag_listener;
    private boolean dragging;
    private boolean moved;
    private float down_x, down_y;
    private final int touch_slop;

    public AirMateMapMarker(MapView mapView, AirMateWaypoint wpt) {
        super(mapView);
        payload = wpt;
        draggable_short_press = false;
        drag_listener = null;
        dragging = false;
        moved = false;
        touch_slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
    }

    public void setDraggableShortPress(boolean short_press) {
        draggable_short_press = short_press;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        drag_listener = listener;
    }

    private void start_drag(MotionEvent e) {
        dragging = true;
        moved = false;
        down_x = e.getX();
        down_y = e.getY();
        if (drag_listener != null) drag_listener.onMarkerDragStart(this);
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        if (!isDraggable() || draggable_short_press || !hitTest(e, mapView)) return false;
        start_drag(e);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        int action = e.getActionMasked();
        if (!dragging) {
            if (action == MotionEvent.ACTION_DOWN && draggable_short_press && isDraggable() && hitTest(e, mapView)) {
                start_drag(e);
                return true;
            }
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(e.getX() - down_x, e.getY() - down_y) < touch_slop) return true;
                moved = true;
                moveToEventPosition(e, mapView);
                if (drag_listener != null) drag_listener.onMarkerDrag(this);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (drag_listener != null) drag_listener.onMarkerDragEnd(this);
                return true;
            default:
                return true;
        }
    }
}
