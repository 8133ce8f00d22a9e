/*
 * Extends osmdroid's compass overlay so that a confirmed single tap in the top-right square of
 * side scale times dist turns the map back to north-up. After resetting the map orientation, it
 * tells the orientation provider to update its consumer, so that provider must be an
 * AirMateMapOrientationProvider.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.IOrientationProvider;

public class AirMateMapCompassOverlay extends CompassOverlay {

    private MapView map_view;
    private double dist;
    private double scale;
    private IOrientationProvider provider;
    private boolean portrait_mode;
    private final float compass_radius = 20;

    public AirMateMapCompassOverlay(
            final Context ctx, final IOrientationProvider orientationProvider, final MapView mapView
            , double dist, double scale, boolean portrait_mode) {
        super(ctx, orientationProvider, mapView);
        this.map_view = mapView;
        this.dist = dist;
        this.scale = scale;
        this.provider = orientationProvider;
        this.portrait_mode = portrait_mode;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {

        if (map_view == null) return false;

        // Example: width 1080, scale 2.5 and dist 60 give a 150-pixel square with its left edge at
        // 930 and its bottom edge at 150.
        final double center_x = map_view.getWidth() - scale * dist;
        final double center_y = scale * dist;

        // Both tests reject a square at least as wide as the view, and the tap is then not
        // consumed.
        if (center_x < 0 || center_y >= map_view.getWidth())
            return false;
        final Projection pj = mapView.getProjection();
        // Undoes map rotation and scaling so the hit test runs in unrotated view coordinates.
        final Point touchPoint = pj.rotateAndScalePoint((int)e.getX(), (int)e.getY(), null);

        // A tap on the compass area resets the map to north-up
        if(touchPoint.x >= center_x && touchPoint.x <= map_view.getWidth()
                && touchPoint.y >= 0 && touchPoint.y <= center_y) {
            map_view.setMapOrientation(0);
            ((AirMateMapOrientationProvider)provider).update_orientation_consumer();
            return true;
        }
        else return false;
    }
}
