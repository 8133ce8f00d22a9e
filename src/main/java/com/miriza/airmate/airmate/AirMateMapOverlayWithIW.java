package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;

import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class AirMateMapOverlayWithIW extends OverlayWithIW {
    public static final float ANCHOR_CENTER = 0.5f, ANCHOR_LEFT = 0.0f, ANCHOR_TOP = 0.0f;
    public static final float ANCHOR_BOTTOM = 1.0f, ANCHOR_RIGHT = 1.0f;
    protected GeoPoint mPosition;
    protected float mBearing;
    protected int mTextLabelBackgroundColor = Color.WHITE;
    protected int mTextLabelForegroundColor = Color.BLACK;
    protected int mTextLabelFontSize = 24;
    protected boolean mEnableTextLabelsWhenNoImage = false;
    protected Drawable mIcon;
    protected float mAnchorU, mAnchorV; protected float mIWAnchorU, mIWAnchorV;
    protected float mAlpha;
    protected boolean mDraggable, mIsDragged;
    protected Point mPositionPixels;
    protected boolean mPanToView;
    protected Drawable mImage;
    protected float mDragOffsetY;
    protected static Drawable mDefaultIcon;
    protected static MarkerInfoWindow mDefaultInfoWindow;
    protected boolean mFlat;
    protected String mId;

    protected Resources resource;

    public AirMateMapOverlayWithIW(MapView mapView, Context context) {
        super();
        // Resources come from the map's context, while the default icon is loaded from the context
        // argument.
        resource = mapView.getContext().getResources();
        mBearing = 0.0f;
        mAlpha = 1.0f;
        mPosition = new GeoPoint(0.0, 0.0);
        mAnchorU = ANCHOR_CENTER;
        mAnchorV = ANCHOR_CENTER;
        mIWAnchorU = ANCHOR_CENTER;
        // The bubble defaults to attaching at the horizontal middle of the icon's top edge.
        mIWAnchorV = ANCHOR_TOP;
        mDraggable = false;
        mIsDragged = false;
        mPositionPixels = new Point();

        mPanToView = true;
        mDragOffsetY = 0;
        mFlat = false;
        //icon:
        if (mDefaultIcon == null) {
            mDefaultIcon = context.getResources().getDrawable(R.drawable.marker_default);
        }
        // Every new marker starts with the shared default icon.
        mIcon = mDefaultIcon;
        //window:
        if (mDefaultInfoWindow == null || mDefaultInfoWindow.getMapView() != mapView) {
            //build default bubble, specific to this mapView:
            int bubbleLayoutId = R.layout.bonuspack_bubble;
            mDefaultInfoWindow = new MarkerInfoWindow(bubbleLayoutId, mapView);
        }
        setInfoWindow(mDefaultInfoWindow);
    }

    /**
     * Uses the map's own context for both the resources and the default icon.
     */
    public AirMateMapOverlayWithIW(MapView mapView) {
        this(mapView, mapView.getContext());
    }

    /**
     * @return position (latitude, longitude) of the marker.
     */
    public GeoPoint getPosition(){
        return mPosition;
    }

    /**
     * Move the marker to the given position.
     * If the Info Window is open, it is reopened at the new position.
     */
    public void setPosition(GeoPoint position){
        // Stores a copy, so later changes to the caller's GeoPoint do not move the marker.
        mPosition = position.clone();
        // Closing and reopening places an open bubble at the new position.
        if (isInfoWindowShown()){
            closeInfoWindow();
            showInfoWindow();
        }
    }

    /**
     * @return angle in degree clockwise with respect to vertical axis.
     */
    public float getRotation(){
        return mBearing;
    }

    /**
     * @param angle in degree clockwise with respect to vertical axis. Default is 0.0.
     */
    public void setRotation(float angle){
        mBearing = angle;
    }


    /**
     * Set anchor of the icon. Anchor defines the position on the icon that correspond to
     * the position of the marker. Default anchor point is (0.5, 0.5), horizontal at the
     * middle of the icon, vertical at the middle.
     * @param u the horizontal position in the icon. 0.0 means left, 1.0 means right.
     * @param v the vertical position in the icon. 0.0 means top, 1.0 means bottom.
     * @see #ANCHOR_BOTTOM
     * @see #ANCHOR_CENTER
     * @see #ANCHOR_LEFT
     * @see #ANCHOR_RIGHT
     * @see #ANCHOR_TOP
     */
    public void setAnchor(float u, float v){
        mAnchorU = u;
        mAnchorV = v;
    }

    /**
     * Set anchor point of the info window. It acts like an anchor point fixed inside the icon,
     * where you want the bubble to be attached.
     *
     * Default anchor point is (0.5, 0.0) — horizontal at the middle of the icon, vertical at the top.
     *
     * If one wants to anchor the bubble at the top of the icon, with a transparent margin of 5% of the height,
     * the following call can be done: <code>myMarker.setInfoWindowAnchor(0.5f, 0.05f);</code>
     *
     * @param u the horizontal position in the icon. 0.0 means left, 1.0 means right.
     * @param v the vertical position in the icon. 0.0 means top, 1.0 means bottom.
     * @see #ANCHOR_BOTTOM
     * @see #ANCHOR_CENTER
     * @see #ANCHOR_LEFT
     * @see #ANCHOR_RIGHT
     * @see #ANCHOR_TOP
     */
    public void setInfoWindowAnchor(float u, float v){
        mIWAnchorU = u;
        mIWAnchorV = v;
    }

    /**
     * Set opacity of the marker.
     * @param alpha (0.0-1.0) 1.0 means opaque.
     */
    public void setAlpha(float alpha){
        mAlpha = alpha;
    }

    /**
     * @return alpha (opacity) of the marker (0.0-1.0)
     */
    public float getAlpha(){
        return mAlpha;
    }

    /** Allow the marker to be dragged by the user. Default is false.
     * During dragging, an offset can be applied - see {@link #setDragOffset(float)}.
     * @see #setDragOffset(float)
     */
    public void setDraggable(boolean draggable){
        mDraggable = draggable;
    }

    public boolean isDraggable(){
        return mDraggable;
    }

    public void setFlat(boolean flat){
        mFlat = flat;
    }

    public boolean isFlat(){
        return mFlat;
    }

    /**
     * Remove the marker from the map.
     */
    public void remove(MapView mapView){
        mapView.getOverlays().remove(this);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean hitTest(final MotionEvent event, final MapView mapView){
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView){
       return false;
    }

    @Override
    public boolean onLongPress(final MotionEvent event, final MapView mapView) {
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }

    /** Whether text labels are enabled when there's no image.**/
    public boolean isEnableTextLabelsWhenNoImage() {
        return mEnableTextLabelsWhenNoImage;
    }

    /** Set to true to enable text labels when there's no image.**/
    public void setEnableTextLabelsWhenNoImage(boolean enableTextLabelsWhenNoImage) {
        this.mEnableTextLabelsWhenNoImage = enableTextLabelsWhenNoImage;
    }

    /**
     * Set the image of the marker.
     * @param icon the drawable to be set as the marker image.
     */
    public void setImage(Drawable icon) {
        mImage = icon;
    }


    /**
     * @return the image of the marker.
     */
    public Drawable getImage(){
        return mImage;
    }

    /**
     * Set the "vertical distance" between the position of the marker on the map when the user
     * taps on it and the position when moved by dragging.
     * It is in millimeters on the screen. It's a positive value, and drags up the marker ("user finger").
     * It can be used to avoid the marker to be totally hidden by the user's finger on the screen during dragging.
     * Default is 0, it's "no offset".
     */
    public void setDragOffset(float offsetInPixels){
        mDragOffsetY = offsetInPixels;
    }

    public float getDragOffset(){
        return mDragOffsetY;
    }


    /**
     * @param infoWindow the InfoWindow to be opened anchored to the marker.
     * Note that an InfoWindow can be re-used for several Markers.
     */
    public void setInfoWindow(MarkerInfoWindow infoWindow){
        // The shared default window is never detached here because other markers may still hold
        // it. Any other window gets onDetach before it is replaced.
        if (mInfoWindow != null && mInfoWindow != mDefaultInfoWindow){
            mInfoWindow.onDetach(); //cleaning
        }
        mInfoWindow = infoWindow;
    }

    /**
     * @param panToView - true by default.
     */
    public void setPanToView(boolean panToView){
        mPanToView = panToView;
    }

    /**
     * Open the InfoWindow anchored on the marker.
     */
    public void showInfoWindow(){
        // setInfoWindow(null) in onDetach leaves no window, and then there is nothing to open.
        if (mInfoWindow == null) return;
        // The icon must be non-null here. onDetach sets mIcon to null, so this must not run after
        // detaching.
        int markerTotalWidth = mIcon.getIntrinsicWidth();
        int markerTotalHeight = mIcon.getIntrinsicHeight();
        // Each product is truncated to int before subtracting. For example, a 40x60 icon with
        // anchor (0.5, 0.5) and window anchor (0.5, 0.0) gives offsetX = 20 - 20 = 0 and offsetY =
        // 0 - 30 = -30, so the bubble attaches 30 px above the marker position.
        int offsetX = (int)(mIWAnchorU * markerTotalWidth) - (int)(mAnchorU * markerTotalWidth);
        int offsetY = (int)(mIWAnchorV * markerTotalHeight) - (int)(mAnchorV * markerTotalHeight);
        mInfoWindow.open(this, mPosition, offsetX, offsetY);
    }

    /**
     * @return true if the InfoWindow associated to this Marker is opened.
     */
    public boolean isInfoWindowShown(){
        return super.isInfoWindowOpen();
    }

    @Override public void onDetach(MapView mapView){
        BitmapPool.getInstance().asyncRecycle(mIcon);
        mIcon = null;
        BitmapPool.getInstance().asyncRecycle(mImage);
        resource = null;
        setRelatedObject(null); //cleaning
        // An open window is closed. The shared default window is closed only while it is open on this marker.
        if (isInfoWindowShown() && (mInfoWindow != mDefaultInfoWindow || mInfoWindow.getRelatedObject() == this)){
            closeInfoWindow();
        }
        // This detaches a non-default window and then clears the field.
        setInfoWindow(null); //cleaning
        onDestroy();
        super.onDetach(mapView);
    }

    /**
     * reset all the default values configured for the markers.
     * The default icon and the default info window are set to null.
     */
    public static void cleanDefaults(){
        // Existing markers keep their references. The next constructor call rebuilds both
        // defaults.
        mDefaultIcon = null;
        mDefaultInfoWindow = null;
    }

    /**
     * moves the marker to the event location. It considers a potential dragOffset.
     * @param event
     * @param mapView
     */
    public void moveToEventPosition(MotionEvent event, MapView mapView){
        // mDragOffsetY is taken as millimetres and converted to pixels for this display. For
        // example, 2 mm at xdpi 160 gives 2 * 160 / 25.4 ≈ 12.6 px.
        float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
                mDragOffsetY, mapView.getContext().getResources().getDisplayMetrics());
        // Subtracting the offset places the marker above the touch point. fromPixels returns an
        // IGeoPoint, which is cast here.
        mPosition = (GeoPoint) mapView.getProjection().fromPixels((int)event.getX(), (int)(event.getY() - offset));
        // Requests a redraw so the moved marker appears.
        mapView.invalidate();
    }


    public void setVisible(boolean visible){
        // Visibility is expressed only through alpha. Any partial alpha set earlier is replaced by
        // 1.0 or 0.0.
        if(visible == true){
            setAlpha(1.0f);
        }else{
            setAlpha(0.0f);
        }
    }

    @Override public String getId() {
        return mId;
    }

    @Override public void setId(String id) {
        mId = id;
    }

    public int getTextLabelBackgroundColor() {
        return mTextLabelBackgroundColor;
    }

    public void setTextLabelBackgroundColor(int mTextLabelBackgroundColor) {
        this.mTextLabelBackgroundColor = mTextLabelBackgroundColor;
    }

    public int getTextLabelForegroundColor() {
        return mTextLabelForegroundColor;
    }

    public void setTextLabelForegroundColor(int mTextLabelForegroundColor) {
        this.mTextLabelForegroundColor = mTextLabelForegroundColor;
    }

    public int getTextLabelFontSize() {
        return mTextLabelFontSize;
    }

    public void setTextLabelFontSize(int mTextLabelFontSize) {
        this.mTextLabelFontSize = mTextLabelFontSize;
    }
}
