package com.miriza.airmate.airmate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public abstract class AirMateMapItemizedOverlay<Item extends OverlayItem> extends Overlay implements Overlay.Snappable {
    public interface OnFocusChangeListener {

        public void onFocusChanged(AirMateMapItemizedOverlay<?> overlay,
                                   OverlayItem newFocus);

    }

    /**
     * Scratch rectangle written by boundToHotspot and then reused by onDrawItem.
     */
    private final Rect mRect = new Rect();
    private final Point mCurScreenCoords = new Point();
    protected final Drawable mDefaultMarker;
    private Item mFocusedItem;
    private OnFocusChangeListener mOnFocusChangeListener;
    /**
     * Refreshed on every draw from the map view.
     */
    protected int current_zoomlevel;
    protected boolean sat_mode;

    protected boolean mDrawFocusedItem = true;

    /*
    set when the focused item changed; the listener is notified on the next draw
    */
    private boolean mPendingFocusChangedEvent = false;

    protected int color_black;
    protected int color_white;

    private final float[] mMatrixValues = new float[9];
    private final Matrix mMatrix = new Matrix();

    private Rect cur_coords;
    /**
     * Canvas scale from the last draw, 1 before the first one.
     */
    protected float scaleX = 1;
    protected float scaleY = 1;

    /**
     * Method by which subclasses create the actual Items. This is called from populate for every index.
     *
     * @param i number index of the Item requested.
     * @return the Item to be created
     */
    protected abstract Item createItem(int i);

    /**
     * The number of items in this overlay.
     */
    public abstract int size();

    private Paint paint_text;
    private Paint paint_text_larger;

    public AirMateMapItemizedOverlay(Drawable aDefaultMarker) {
        if (aDefaultMarker == null) {
            throw new IllegalArgumentException(
                    "You must pass a default marker to AirMateMapItemizedOverlay.");
        }

        sat_mode = false;

        cur_coords = new Rect();

        mDefaultMarker = aDefaultMarker;
        paint_text = new Paint();
        paint_text.setAntiAlias(true);
        // Labels use twice the default text size; the larger paint uses 2.6 times.
        paint_text.setTextSize(paint_text.getTextSize() * 2);
        paint_text.setTypeface(Typeface.DEFAULT_BOLD);


        paint_text_larger = new Paint();
        paint_text_larger.setAntiAlias(true);
        paint_text_larger.setTextSize(paint_text_larger.getTextSize() * 2.6f);
        paint_text_larger.setTypeface(Typeface.DEFAULT_BOLD);

        paint_text.setColor(color_black);
        paint_text_larger.setColor(color_black);

        mInternalItemList = new ArrayList<Item>();
    }

    @Deprecated
    public AirMateMapItemizedOverlay(final Context aContext, final Drawable aDefaultMarker) {
        this(aDefaultMarker);
    }

    /**
     * Colours are copied into the paints here. Later changes to color_black or color_white take
     * effect only on the next call.
     */
    public void set_sat_mode(boolean mode) {
        sat_mode = mode;

        if (mode) {
            paint_text.setColor(color_white);
            paint_text_larger.setColor(color_white);
        } else {
            paint_text.setColor(color_black);
            paint_text_larger.setColor(color_black);
        }

    }

    @Override
    public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
        // Nothing is drawn in the shadow pass.
        if (shadow) {
            return;
        }

        // Deferred to draw, so the listener is called on the drawing thread and at most once per
        // frame.
        if (mPendingFocusChangedEvent && mOnFocusChangeListener != null) {
            mOnFocusChangeListener.onFocusChanged(this, mFocusedItem);
        }
        // Cleared even when no listener is set, so a listener attached later does not receive
        // earlier changes.
        mPendingFocusChangedEvent = false;
        final Projection pj = mapView.getProjection();
        // Last index of the populated list. Items added since the last populate() are not drawn.
        final int size = mInternalItemList.size() - 1;

        /* Draw in backward cycle, so the items with the least index are on the front. */
        final Canvas canvas = c;

        canvas.getMatrix(mMatrix);
        mMatrix.getValues(mMatrixValues);

        // Recover the canvas scale from the matrix columns, so rotation does not affect it. For
        // example, a 2x scale rotated 90° gives values[0]=0 and values[3]=2, so scaleX is 2.
        this.scaleX = (float) Math.sqrt((mMatrixValues[0] * mMatrixValues[0])
                + (mMatrixValues[3] * mMatrixValues[3]));
        this.scaleY = (float) Math.sqrt((mMatrixValues[1] * mMatrixValues[1])
                + (mMatrixValues[4] * mMatrixValues[4]));

        // Pixel position of the view's top-left corner, used to judge visibility in the loop
        // below.
        GeoPoint topleft_geopoint = (GeoPoint) pj.fromPixels(0, 0);
        Point topleft_point = new Point();
        pj.toPixels(topleft_geopoint, topleft_point);

        mapView.getScreenRect(cur_coords);
        current_zoomlevel = mapView.getZoomLevel();

        for (int i = size; i >= 0; i--) {
            final Item item = getItem(i);
            if (item == null) {
                continue;
            }

            // Project the item to screen pixels
            pj.toPixels(item.getPoint(), mCurScreenCoords);

            // Keep only items whose anchor offset from the top-left lies in [0,width) ×
            // [0,height). A marker whose anchor is just off screen is skipped even if part of its
            // drawable would show.
            if (mCurScreenCoords.x - topleft_point.x < 0 ||
                    mCurScreenCoords.y - topleft_point.y < 0 ||
                    mCurScreenCoords.x - topleft_point.x >= cur_coords.width() ||
                    mCurScreenCoords.y - topleft_point.y >= cur_coords.height()) {
                continue;
            }

            onDrawItem(canvas, item, mCurScreenCoords, mapView.getMapOrientation());
        }
    }

    final private ArrayList<Item> mInternalItemList;

    /**
     * Rebuilds the cached items from createItem(). Call it after size() or the data change. Null
     * items are kept and skipped when drawing and tapping.
     */
    protected final void populate() {
        final int size = this.size();
        mInternalItemList.clear();
        mInternalItemList.ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            mInternalItemList.add(this.createItem(i));
        }
    }

    /**
     * Retrieves an OverlayItem given this index. Returns null if the index is out of range.
     */
    public final Item getItem(final int index) {
        // Any out-of-range index, including a negative one, yields null instead of an exception.
        try {
            return mInternalItemList.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

	/* Draw functions, responsible for displaying of Items. ********************************** */

    protected void onDrawItem(Canvas c, Item item, Point curScreenCoords, float pOrientation) {
        // Determine the state of the drawable
        final int state = (mDrawFocusedItem && (mFocusedItem == item))
                ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0;

        // Get the Drawable for the item
        Drawable marker = item.getMarker(state);

        // If the item didn't have a marker, grab the default one
        if (marker == null)
            marker = getDefaultMarker(state);
        else
            marker = item.getMarker(state);

        // Leaves the marker's bounds and mRect relative to the item point. The block below shifts
        // them to absolute coordinates.
        boundToHotspot(marker, item.getMarkerHotspot());

        int xPos = mCurScreenCoords.x;
        int yPos = mCurScreenCoords.y;

        // Non-waypoint items are always shown; waypoint items only when displayed_mode is set.
        boolean display = !(item instanceof AirMateWaypointOverlayItem) || ((AirMateWaypointOverlayItem) item).displayed_mode;

        if (display) {
            c.save();
            // Counter-rotates by the map orientation around the item point. Any runway or wind
            // rotation below is applied on top of this.
            c.rotate(-pOrientation, xPos, yPos);

            // Copy to rect to the local variable object mRect (to avoid allocating new memory)
            marker.copyBounds(mRect);

            // Setup the bounds and draw it
            marker.setBounds(
                    mRect.left + xPos,
                    mRect.top + yPos,
                    mRect.right + xPos,
                    mRect.bottom + yPos);
            // Undo the canvas scale around the item point so markers and labels keep a constant
            // pixel size. At scaleX 2 this draws at 0.5.
            c.scale(1 / scaleX, 1 / scaleY, xPos, yPos);
        }

        if (display) {
            // Draw it; airport markers are turned to the longest runway, wind markers to the wind direction
            if (item instanceof AirMateWaypointOverlayItem) {
                AirMateWaypointOverlayItem waypoint_item = (AirMateWaypointOverlayItem) item;
                if (waypoint_item.wp != null) {
                    if ((waypoint_item.wp.type == 42 || waypoint_item.wp.type == 43) && waypoint_item.wp.is_airport) {
                        if (waypoint_item.wp.has_runway && (waypoint_item.wp.airport_type == 22 || waypoint_item.wp.airport_type == 21 ||
                                waypoint_item.wp.airport_type == 20 || waypoint_item.wp.airport_type == 25)) {
                            // Nested save so the heading rotation does not also turn the label
                            // drawn afterwards.
                            c.save();
                            c.rotate(waypoint_item.wp.longest_rwy_heading, xPos, yPos);
                            marker.draw(c);
                            c.restore();
                        } else
                            marker.draw(c);
                    } else
                        marker.draw(c);
                } else if (waypoint_item.wnd != null) {
                    c.save();
                    c.rotate((float) waypoint_item.wnd.direction, xPos, yPos);
                    marker.draw(c);
                    c.restore();
                } else
                    marker.draw(c);
            } else
                marker.draw(c);

            // Reset the bounds back to the original
            marker.setBounds(mRect);

            if (item instanceof AirMateWaypointOverlayItem) {
                AirMateWaypointOverlayItem waypoint_item = (AirMateWaypointOverlayItem) item;
                if (waypoint_item.show_text && waypoint_item.wp != null) {
                    String waypoint_text;

                    if (waypoint_item.wp.type == 3 || waypoint_item.wp.type == 5
                            || waypoint_item.wp.type == 2 || waypoint_item.wp.type == 6 || waypoint_item.wp.type == 4)
                        waypoint_text = waypoint_item.wp.identification;
                    else if (waypoint_item.wp.type == 42 || waypoint_item.wp.type == 43)
                        waypoint_text = waypoint_item.wp.airport_code;
                    else
                        waypoint_text = waypoint_item.wp.name.trim().toUpperCase();

                    if (waypoint_item.wp.type == 42 || waypoint_item.wp.type == 43) {
                        // Offsets use half the intrinsic width on both axes. A 32 px marker puts
                        // the text at xPos+20, yPos-12.
                        c.drawText(waypoint_text, xPos + marker.getIntrinsicWidth() / 2 + 4, yPos - marker.getIntrinsicWidth() / 2 + 4, paint_text_larger);
                    } else {
                        if (waypoint_item.wp.type == 88) {
                            float text_len = paint_text.measureText(waypoint_text);

                            // Places the text to the left of the marker, ending 2 px before its
                            // left edge. Width 20 and text 50 give x = xPos-62.
                            c.drawText(waypoint_text, xPos - marker.getIntrinsicWidth() / 2 - text_len - 2, yPos + 7, paint_text);

                        } else if (waypoint_item.wp.type == 11 || waypoint_item.wp.type == 0) {
                            float text_len = paint_text.measureText(waypoint_text);

                            c.drawText(waypoint_text, xPos - marker.getIntrinsicWidth() / 2 - text_len + 4, yPos + 4, paint_text);
                        } else
                            c.drawText(waypoint_text, xPos + marker.getIntrinsicWidth() / 2 + 4, yPos + marker.getIntrinsicWidth() / 2 + 4, paint_text_larger);
                    }
                }
            }

            // Matches the save above and undoes both the counter-rotation and the scale.
            c.restore();
        }
    }

    /**
     * Gets the default marker. Include a state using the OverlayItem definitions.
     *
     * @param aState Ex: use OverlayItem.ITEM_STATE_FOCUSED_MASK
     * @return drawable
     */
    protected Drawable getDefaultMarker(final int aState) {
        // Sets the state on the single shared default drawable, so it holds whatever the last
        // caller asked for.
        OverlayItem.setState(mDefaultMarker, aState);
        return mDefaultMarker;
    }
	
	/* Methods to handle tap events and for focusing on one item. **********************************/	

    protected boolean hitTest(final Item item, final Drawable marker, final int hitX,
                              final int hitY) {
        // Bounds here are relative to the item point, as set by boundToHotspot.
        return marker.getBounds().contains(hitX, hitY);
    }

    /**
     * Override to handle a tap event. This does the hit test.
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        final Projection pj = mapView.getProjection();
        final Rect screenRect = pj.getIntrinsicScreenRect();
        final int size = size();

        // Walks forward, so the lowest index (drawn on top) is tested first.
        for (int i = 0; i < size; i++) {
            final Item item = getItem(i);
            if (item == null) {
                continue;
            }

            pj.toPixels(item.getPoint(), mCurScreenCoords);

            // Get the Drawable for the item
            Drawable marker = null;
            // Uses the same state as drawing, so the hit area matches the drawn marker.
            final int state = (mDrawFocusedItem && (mFocusedItem == item))
                    ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0;
            if (item.getMarker(state) == null)
                marker = getDefaultMarker(state);
            else
                marker = item.getMarker(state);
            boundToHotspot(marker, item.getMarkerHotspot());

            // Converts the tap from view coordinates to coordinates relative to the item point,
            // matching the hotspot-relative bounds. onTap runs only on a hit; returning false lets
            // later items be tested.
            if (hitTest(item, marker, -mCurScreenCoords.x + screenRect.left + (int) event.getX(),
                    -mCurScreenCoords.y + screenRect.top + (int) event.getY()) && onTap(i)) {
                return true;
            }
        }

        return super.onSingleTapConfirmed(event, mapView);
    }


    /**
     * Override to handle a tap event. Default does nothing.
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Whether to draw a marker around to the focused item or not.
     */
    public void setDrawFocusedItem(final boolean drawFocusedItem) {
        mDrawFocusedItem = drawFocusedItem;
    }

    /**
     * Set the focused item. The item must already be in the overlay, but this works fine if it's
     * currently visible or not.
     */
    public void setFocus(final Item item) {
        // Compared by identity. Passing null clears the focus and counts as a change if an item
        // was focused.
        mPendingFocusChangedEvent = item != mFocusedItem;
        mFocusedItem = item;
    }

    public Item getFocus() {
        return mFocusedItem;
    }

    /* Functions for Marker handling. ********************************************************/

    /**
     * Given a Drawable that represents a marker, this method sets the bounds of that Drawable to
     * match the hotspot and returns it.
     */
    protected synchronized Drawable boundToHotspot(final Drawable marker,
                                                   OverlayItem.HotspotPlace hotspot) {
        final int markerWidth = marker.getIntrinsicWidth();
        final int markerHeight = marker.getIntrinsicHeight();
        final Rect bounds = mRect;

        // Bounds start at the item point and are shifted by the hotspot. A 20×30 marker at
        // BOTTOM_CENTER gives (-10,-30,10,0). Odd sizes round toward zero, so a width of 21 gives
        // -10.
        bounds.set(0, 0, 0 + markerWidth, 0 + markerHeight);

        // A null hotspot is treated as BOTTOM_CENTER. NONE and unmatched values leave the top-left
        // corner at the point.
        if (hotspot == null)
            hotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER; // Fallback to something

        switch (hotspot) {
            default:
            case NONE:
                break;
            case CENTER:
                bounds.offset(-markerWidth / 2, -markerHeight / 2);
                break;
            case BOTTOM_CENTER:
                bounds.offset(-markerWidth / 2, -markerHeight);
                break;
            case TOP_CENTER:
                bounds.offset(-markerWidth / 2, 0);
                break;
            case RIGHT_CENTER:
                bounds.offset(-markerWidth, -markerHeight / 2);
                break;
            case LEFT_CENTER:
                bounds.offset(0, -markerHeight / 2);
                break;
            case UPPER_RIGHT_CORNER:
                bounds.offset(-markerWidth, 0);
                break;
            case LOWER_RIGHT_CORNER:
                bounds.offset(-markerWidth, -markerHeight);
                break;
            case UPPER_LEFT_CORNER:
                bounds.offset(0, 0);
                break;
            case LOWER_LEFT_CORNER:
                bounds.offset(0, -markerHeight);
                break;
        }

        marker.setBounds(bounds);
        return marker;
    }

    /**
     * Set a listener that will be notified when the focused item changes.
     */
    public void setOnFocusChangeListener(final OnFocusChangeListener onFocusChangeListener) {
        mOnFocusChangeListener = onFocusChangeListener;
    }

    /**
     * Does nothing when the overlay is detached.
     */
    @Override
    public void onDetach(final MapView mapView) {
    }

}
