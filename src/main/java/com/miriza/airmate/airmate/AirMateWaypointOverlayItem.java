/*
 * Map overlay item that carries exactly one payload: a waypoint, a weather station or a wind
 * level, chosen by the constructor, with the other two fields left null. Title, snippet and
 * position come from that payload, and each marker is centered on its point.
 */
package com.miriza.airmate.airmate;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class AirMateWaypointOverlayItem extends OverlayItem
{
    public AirMateWaypoint wp;
    public AirMateWeatherInfo wx;
    public AirMateWindRecord.WindDataLevel wnd;
    /**
     * Field initializers run after the super constructor, so gp refers to the point already passed
     * to super.
     */
    public GeoPoint gp = (GeoPoint)getPoint();
    public boolean displayed_mode;
    public boolean show_text;

    AirMateWaypointOverlayItem(AirMateWaypoint wp, Drawable marker, boolean show_text)
    {
        super(wp.name, wp.description, new GeoPoint(wp.latitude, wp.longitude));
        this.wp = wp;
        this.wx = null;
        this.wnd = null;
        this.displayed_mode = true;
        this.show_text = show_text;
        setMarker(marker);
        setMarkerHotspot(HotspotPlace.CENTER);
    }
    AirMateWaypointOverlayItem(AirMateWeatherInfo wx, Drawable marker)
    {
        super(wx.station_code, wx.raw_metar, new GeoPoint(wx.latitude, wx.longitude));
        this.wx = wx;
        this.wp = null;
        this.wnd = null;
        this.displayed_mode = true;
        this.show_text = false;
        setMarker(marker);
        setMarkerHotspot(HotspotPlace.CENTER);
    }

    AirMateWaypointOverlayItem(AirMateWindRecord.WindDataLevel wnd, Drawable marker)
    {
        // Wind items carry an empty title and snippet.
        super("","", new GeoPoint(wnd.lat, wnd.lon));
        this.wnd = wnd;
        this.wp = null;
        this.wx = null;
        this.displayed_mode = true;
        this.show_text = false;
        setMarker(marker);
        setMarkerHotspot(HotspotPlace.CENTER);
    }
}
