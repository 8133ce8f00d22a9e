/*
 * Adapts a caller-owned item list to the itemized overlay base: createItem and size read straight
 * from the list, so populate must run after the list changes before the base class sees the new
 * items. Single taps reach onTap from the base class, while long presses are hit-tested here by
 * projecting each item, fitting its marker to its hotspot and asking the base hitTest whether the
 * touch lies inside. Either gesture is handed to the listener with the item's index, and is not
 * consumed when no listener is set.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Icon overlay over a list of items (waypoints, weather stations or wind samples), drawn by
 * AirMateMapItemizedOverlay. Taps and long presses on an item go to the gesture listener, if any.
 */
public class AirMateMapItemizedIconOverlay<Item extends OverlayItem> extends AirMateMapItemizedOverlay<Item> {

    // item gesture listener
    public interface OnItemGestureListener<T> {
        boolean onItemSingleTapUp(int index, T item);
        boolean onItemLongPress(int index, T item);
    }

    /**
     * Held by reference, so later changes by the caller are what size and createItem read.
     */
    protected final List<Item> mItemList;
    protected OnItemGestureListener<Item> mOnItemGestureListener;
    private final Point item_point = new Point();

    public AirMateMapItemizedIconOverlay(List<Item> pList, OnItemGestureListener<Item> pOnItemGestureListener, Context pContext) {
        super(ContextCompat.getDrawable(pContext, R.drawable.marker_default));
        mItemList = pList;
        mOnItemGestureListener = pOnItemGestureListener;
        // Both colours must be set before the set_sat_mode call below uses them.
        color_black = ContextCompat.getColor(pContext, R.color.black);
        color_white = ContextCompat.getColor(pContext, R.color.white);
        // applies the label colours
        set_sat_mode(false);
        // Must come after mItemList is assigned, since it reads items through size and createItem.
        populate();
    }

    @Override
    protected Item createItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public int size() {
        return mItemList.size();
    }

    public Item get(int i) {
        return mItemList.get(i);
    }

    /**
     * With withPopulate false the base class keeps its previous items until populate is called.
     */
    public void removeAllItems(boolean withPopulate) {
        mItemList.clear();
        if (withPopulate) {
            populate();
        }
    }

    @Override
    protected boolean onTap(int index) {
        if (mOnItemGestureListener == null) return false;
        return mOnItemGestureListener.onItemSingleTapUp(index, getItem(index));
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        if (mOnItemGestureListener == null) return false;
        int index = get_hit_index(event, mapView);
        if (index < 0) return false;
        return mOnItemGestureListener.onItemLongPress(index, getItem(index));
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        // items do not attract the map
        return false;
    }

    // index of the first item whose marker contains the event, -1 if none
    private int get_hit_index(MotionEvent event, MapView mapView) {
        final Projection pj = mapView.getProjection();
        final Rect screen_rect = pj.getIntrinsicScreenRect();
        for (int i = 0; i < size(); i++) {
            final Item item = getItem(i);
            if (item == null) continue;
            pj.toPixels(item.getPoint(), item_point);
            // Uses the same focused-state marker that is drawn, so the hit area matches what is
            // shown.
            final int state = (mDrawFocusedItem && (getFocus() == item)) ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0;
            Drawable marker = item.getMarker(state);
            if (marker == null) marker = getDefaultMarker(state);
            boundToHotspot(marker, item.getMarkerHotspot());
            // The touch position, shifted by the screen rect origin and made relative to the
            // item's projected point, is tested against the marker bounds that boundToHotspot just
            // set.
            if (hitTest(item, marker, -item_point.x + screen_rect.left + (int) event.getX(),
                    -item_point.y + screen_rect.top + (int) event.getY())) {
                // Items are tested in list order, so where markers overlap the lower index wins.
                return i;
            }
        }
        return -1;
    }
}
