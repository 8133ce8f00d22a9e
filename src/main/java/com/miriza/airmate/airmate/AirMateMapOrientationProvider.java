/*
 * Feeds the osmdroid compass overlay a heading taken from the map's own rotation instead of from
 * sensors: each reading is the negated map orientation minus the display rotation in degrees. The
 * consumer gets a value once in startOrientationProvider and then only when
 * update_orientation_consumer is called. After stop or destroy the consumer is cleared and updates
 * are dropped.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.IOrientationConsumer;
import org.osmdroid.views.overlay.compass.IOrientationProvider;

public class AirMateMapOrientationProvider implements IOrientationProvider
{
	private IOrientationConsumer mOrientationConsumer;
	private Resources res;
	private MapView map_view;
	private float mAzimuth;
	private Context ctx;

	public AirMateMapOrientationProvider(Context ctx, MapView map_view, Resources res)
	{
		super();
		this.res = res;
		this.map_view = map_view;
		this.ctx = ctx;
	}
	@Override
	public boolean startOrientationProvider(IOrientationConsumer orientationConsumer)
	{
		mOrientationConsumer = orientationConsumer;
		// Example: with the map rotated 30 degrees and the display at ROTATION_90, the azimuth
		// becomes -30 - 90 = -120.
		mAzimuth = map_view.getMapOrientation() * -1;
		mAzimuth -= get_rotation();
		if(mOrientationConsumer != null)
		{
			mOrientationConsumer.onOrientationChanged(mAzimuth, this);
		}
		// Reports success unconditionally, since no sensor has to be registered.
		return(true);
	}
	@Override
	public void stopOrientationProvider()
	{
		mOrientationConsumer = null;
	}
	@Override
	public float getLastKnownOrientation()
	{
		mAzimuth = map_view.getMapOrientation() * -1;
		mAzimuth -= get_rotation();
		return(mAzimuth);
	}
	@Override
    public void destroy()
    {
		this.stopOrientationProvider();
		mOrientationConsumer = null;
    }
	/**
	 * Nothing here listens for map rotation, so callers must invoke this after the map orientation
	 * changes to keep the compass in step.
	 */
	public void update_orientation_consumer()
	{
		mAzimuth = map_view.getMapOrientation() * -1;
		mAzimuth -= get_rotation();
		if(mOrientationConsumer != null)
		{
			mOrientationConsumer.onOrientationChanged(mAzimuth, this);
		}
	}
	
	// Display rotation in degrees; any value other than 0, 90 or 180 is treated as 270
	private int get_rotation()
	{
		int display_rotation = 0;
		Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	switch (display.getOrientation())
    	{
    		case Surface.ROTATION_0:
    			display_rotation = 0;
    			break;

    		case Surface.ROTATION_90:
    			display_rotation = 90;
    			break;

    		case Surface.ROTATION_180:
    			display_rotation = 180;
    			break;

    		default:
    			display_rotation = 270;
    			break;
    	}
		return(display_rotation);
	}
}
