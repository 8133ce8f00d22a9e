package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import solnefen.android.view.RangeSeekBar;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.GroundOverlay2;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.compass.IOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

/**
 * Fragment hosting the osmdroid MapView. It stacks overlays for waypoints, weather, winds, radar,
 * georeferenced plates, the user's route polyline and the device location, and keeps the user's
 * flight in sync with the route.
 */
public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback
{
    private AirMateApplication app;
    private CheckBox cb_layers_trackup;
    private int color_user_path;
    private IOrientationProvider compass_orientation_provider;
    private boolean currently_moving_focus;
    private boolean first_fix;
    private View fview;
    private GeoReferencedPlatesInfoDownloader georef_info_downloader;
    private ArrayList<AirMateGeoreferencedPlate> georef_list;
    private ArrayList<GroundOverlay2> georef_overlays;
    private AirMateAirportInfoWindow info_window_airport;
    private AirMateAirportInfoWindow info_window_search_airport;
    private AirMateWaypointInfoWindow info_window_search_waypoint;
    private AirMateWaypointInfoWindow info_window_waypoint;
    private AirMateWaypointCreationInfoWindow info_window_wptcreation;
    private AirMateWxInfoWindow info_window_wx;
    private AirMateZonesInfoWindow info_window_zones;
    private ImageView iview_map_profile;
    private GeoPoint latest_location;
    private MapEventsOverlay map_events_overlay;
    private MapMovementFineListener map_fine_listener;
    private AirMateMapCompassOverlay map_overlay_compass;
    private AirMateMapOverlayWithIW map_overlay_iw;
    private AirMateMapDirectedLocationOverlay map_overlay_location;
    private RotationGestureOverlay map_overlay_rotation;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_waypoints;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_winds;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_wx;
    public MapView map_view;
    private AirMateMapPolyline.OnClickDragListener ocdl_user_path;
    private View.OnClickListener ocl_btn_iw_center_map;
    private View.OnClickListener ocl_btn_iw_path;
    private View.OnClickListener ocl_btn_iw_user_wpt;
    private AirMateMapItemizedIconOverlay.OnItemGestureListener<AirMateWaypointOverlayItem> ocl_waypoints;
    private View.OnClickListener ocl_wpt_create;
    private AppCompatActivity parent;
    private int parent_type;
    private boolean profile_disabled;
    private boolean profile_mode;
    private double profile_prev_alt;
    private ArrayList<String> radar_list;
    private ArrayList<GroundOverlay2> radar_overlays;
    private Resources res;
    private RangeSeekBar seekbar_layers_zones_range;
    private boolean showing_search_modal;
    private boolean track_up_mode;
    private AirMateFlight user_flight;
    private AirMateMapPolyline user_path;
    private boolean val_layers_georef;
    private boolean val_layers_sat_mode;
    private boolean val_layers_trackup;
    private float val_zones_range_high;
    private float val_zones_range_low;
    private Drawable[] wpt_draw_winds;
    private int _navigationIconResId = -1;

    /**
     * Undelayed listener that runs on every scroll step, alongside the 200 ms delayed one. It
     * stamps user-driven movement and keeps an open info window shown while the map moves.
     */
    private class MapMovementFineListener implements MapListener
    {
        private MapFragment parent;
        private AirMateMapOverlayWithIW map_overlay_iw;

        MapMovementFineListener(AirMateMapOverlayWithIW _map_overlay_iw, MapFragment _parent)
        {
            parent = _parent;
            map_overlay_iw = _map_overlay_iw;
        }

        @Override
        public boolean onScroll(ScrollEvent event)
        {
            if ( !currently_moving_focus )  // Only record the movement if we are not centering the map programmatically
                _mapMovedTimestamp = AirMateApplication.get_ts();

            if (map_overlay_iw == null)
                return true;

            if ( showing_search_modal )
                return true;

            // Closing and showing again redraws the open info window after each scroll step.
            if (map_overlay_iw.isInfoWindowShown() )
            {
                map_overlay_iw.closeInfoWindow();
                map_overlay_iw.showInfoWindow();
            }
            return true;
        }

        @Override
        public boolean onZoom(ZoomEvent event)
        {
            return false;
        }
    }

    private void setup_map()
    {
        // Must be set before any tile is requested, since tile requests identify themselves with
        // this value.
        Configuration.getInstance().setUserAgentValue("AirMate Android/1.6.1");

        map_view = fview.findViewById(R.id.map_view);
        map_overlay_iw = new AirMateMapOverlayWithIW(map_view);
        map_view.setUseDataConnection(true);
        map_view.setMultiTouchControls(true);
        map_view.setTilesScaledToDpi(true);

        map_fine_listener = new MapMovementFineListener(map_overlay_iw, this);
        map_view.addMapListener(map_fine_listener);
        // The fragment's own onScroll/onZoom only run after movement has paused for 200 ms, so a
        // drag fires them once, not per frame.
        map_view.addMapListener(new DelayedMapListener(this,200));
        map_view.setMaxZoomLevel(20.0);
        map_view.setMinZoomLevel(2.0);

        // The guard keeps the archive provider from being registered a second time when the
        // fragment is set up again.
        if ( !ArchiveFileFactory.isFileExtensionRegistered("ambtiles") )
            ArchiveFileFactory.registerArchiveFileProvider(AirMateMBTilesFileArchive.class, "ambtiles");

        setup_map_provider();

        map_view.setBuiltInZoomControls(true);
        map_view.getController().setZoom(2.0);

        float screen_density = res.getDisplayMetrics().density;

        compass_orientation_provider = new AirMateMapOrientationProvider(parent, map_view, res);
        boolean is_portrait = res.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        map_overlay_compass = new AirMateMapCompassOverlay(parent, compass_orientation_provider, map_view, (double)50, res.getDisplayMetrics().density, is_portrait );
        // Compass centre is given in dp: 28 dp from the right edge and 28 dp from the top.
        map_overlay_compass.setCompassCenter(res.getConfiguration().screenWidthDp - 28, 28);
        map_overlay_compass.enableCompass();

        setup_scale_bar();

        map_events_overlay = new MapEventsOverlay(parent, this);
        map_overlay_rotation = new RotationGestureOverlay(map_view);
        map_overlay_rotation.setEnabled(true);

        AirMateLatLonGridlineOverlay.setDefaults();
        setup_grid();

        ocl_waypoints = new AirMateMapItemizedIconOverlay.OnItemGestureListener<AirMateWaypointOverlayItem>()
        {

            @Override
            public boolean onItemSingleTapUp(final int index, final AirMateWaypointOverlayItem item)
            {
                // An item carrying a waypoint, or carrying neither a waypoint nor weather, goes to
                // the waypoint handler. Only weather-only items go to the weather handler.
                if ( item.wp != null || item.wx == null )
                    handle_waypoint_tap(item.wp, item.gp, false);
                else
                    handle_wx_tap(item.wx, item.gp, false);
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final AirMateWaypointOverlayItem item)
            {
                if ( item.wp != null || item.wx == null )
                    handle_waypoint_tap(item.wp, item.gp, true);
                else
                    handle_wx_tap(item.wx, item.gp, true);
                // A long press is reported as not consumed.
                return false;
            }
        };

        map_overlay_waypoints = new AirMateMapItemizedIconOverlay<>(new ArrayList<>(), ocl_waypoints, parent.getApplicationContext());
        map_overlay_waypoints.set_sat_mode(val_layers_sat_mode);

        map_overlay_wx = new AirMateMapItemizedIconOverlay<>(new ArrayList<>(), ocl_waypoints, parent.getApplicationContext());
        // A null listener means wind icons do not react to taps.
        map_overlay_winds = new AirMateMapItemizedIconOverlay<>(new ArrayList<>(), null, parent.getApplicationContext());

        ocl_wpt_create = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The waypoint type travels in a tag keyed by a string resource id. Views without
                // that tag are ignored.
                Integer wptType = (Integer)v.getTag(R.string.flights_edit_create_user_wpt);
                if ( wptType == null )
                    return;
                handle_user_waypoint_creation(wptType.intValue());
            }
        };

        info_window_waypoint = new AirMateWaypointInfoWindow(R.layout.mapinfowindow_waypoint, map_view, parent, ocl_btn_iw_center_map, ocl_btn_iw_path, ocl_btn_iw_user_wpt );
        info_window_search_waypoint = new AirMateWaypointInfoWindow(R.layout.mapinfowindow_search_waypoint, map_view, parent, ocl_btn_iw_center_map, ocl_btn_iw_path, ocl_btn_iw_user_wpt );
        info_window_airport = new AirMateAirportInfoWindow(R.layout.mapinfowindow_airport, map_view, parent, app, ocl_btn_iw_center_map, ocl_btn_iw_path );
        info_window_search_airport = new AirMateAirportInfoWindow(R.layout.mapinfowindow_search_airport, map_view, parent, app, ocl_btn_iw_center_map, ocl_btn_iw_path );
        info_window_zones = new AirMateZonesInfoWindow(R.layout.mapinfowindow_zones, map_view, parent, app, ocl_btn_iw_path );
        info_window_wptcreation = new AirMateWaypointCreationInfoWindow(R.layout.mapinfowindow_wptcreation, map_view, parent, app, ocl_wpt_create, this );
        info_window_wx = new AirMateWxInfoWindow(R.layout.mapinfowindow_wx, map_view, parent);

        map_view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The search info window is closed only when it is shown and the modal flag is
                // set. The touch is never consumed, so the map still pans and zooms.
                if (( !map_overlay_iw.isInfoWindowShown() ) || ( !showing_search_modal ))
                    return false;
                showing_search_modal = false;
                map_overlay_iw.closeInfoWindow();
                return false;
            }

        });

        user_path = new AirMateMapPolyline();
        user_path.setWidth(15);
        user_path.setColor(color_user_path);
        user_path.setGeodesic(true);
        user_path.draggable=true;
        user_path.setOnClickDragListener(ocdl_user_path);

        if ( app.current_flight_editor == null )
        {
            user_flight = new AirMateFlight();
            user_flight.name = res.getString(R.string.flights_default_name);
            user_flight.description = res.getString(R.string.flights_default_name);
        }
        else
        {
            user_flight = app.current_flight_editor;
            // A temporary route is applied only to a flight with no route yet. It is then cleared
            // so it is not applied again.
            if (( !user_flight.temporary_route.equals("") ) && ( user_flight.route.equals("")) )
            {
                user_flight.set_route_from_str(app.nat_hnd, user_flight.temporary_route);
                user_flight.temporary_route = "";
            }
        }
        // This must run after user_flight is assigned, since it reads the flight's origin and
        // destination.
        enable_or_disable_profile_mode_button();

        map_overlay_location = new AirMateMapDirectedLocationOverlay(parent);
        map_overlay_location.setShowAccuracy(true);

        // Applies an icon requested through setNavigationPlaneIcon before this overlay existed, or
        // -1 if none was requested.
        map_overlay_location.setPlaneIcon(_navigationIconResId);

        // Order matters: overlays added later draw on top and get touch events first. Radar and
        // plate overlays are inserted at index 0 elsewhere, so they always sit beneath these.
        map_view.getOverlays().add(map_overlay_compass);
        map_view.getOverlays().add(map_overlay_rotation);
        map_view.getOverlays().add(map_events_overlay);
        map_view.getOverlays().add(map_overlay_waypoints);
        map_view.getOverlays().add(map_overlay_wx);
        map_view.getOverlays().add(map_overlay_winds);
        map_view.getOverlays().add(map_overlay_iw);
        map_view.getOverlays().add(user_path);
        // When parent_type is 1 the location overlay is created but never added. location_update
        // still feeds it, but it is not drawn.
        if ( parent_type != 1 )
            map_view.getOverlays().add(map_overlay_location);
    }

    private boolean isAnyPopupShown()
    {
        return ((info_window_waypoint.isOpen()) || (info_window_search_waypoint.isOpen()) || (info_window_airport.isOpen()) || (info_window_search_airport.isOpen()) || (info_window_zones.isOpen())
                    || (info_window_wptcreation.isOpen()) || (info_window_wx.isOpen()));
    }

    public void handle_winds_fetch_data_finished(ArrayList<AirMateWindRecord.WindDataLevel> wind_data)
    {
        if ( wind_data == null || map_view == null )
            return;

        // Fractional zoom is truncated, so 6.8 is treated as 6 by the thinning below.
        int zoomLevel = (int)map_view.getZoomLevel();

        map_overlay_winds.removeAllItems(false);

        ArrayList<AirMateWaypointOverlayItem> items = new ArrayList<>();
        for ( int i = 0; i < wind_data.size(); i++)
        {
            long _v = wind_data.get(i).geoindex;
            // Thinning by geoindex. At zoom 6 only multiples of 200 are kept, and at zoom 7 only
            // multiples of 100. Every other zoom level keeps all records.
            if ( zoomLevel == 6 && _v % 200 != 0 )
                continue;
            if ( zoomLevel == 7 && _v % 100 != 0 )
                continue;

            // Speed buckets are 5 wide. For example, 12 maps to index 2, 55 to index 10, and
            // anything above 55 to index 11. So wpt_draw_winds must hold at least 12 drawables.
            // The initial 6 is always overwritten by the chain below.
            int which_wind = 6;
            double wind_speed = wind_data.get(i).speed;

            if ( wind_speed <= 5 )
                which_wind = 0;
            else if ( wind_speed <= 10 )
                which_wind = 1;
            else if ( wind_speed <= 15 )
                which_wind = 2;
            else if ( wind_speed <= 20 )
                which_wind = 3;
            else if ( wind_speed <= 25 )
                which_wind = 4;
            else if ( wind_speed <= 30 )
                which_wind = 5;
            else if ( wind_speed <= 35 )
                which_wind = 6;
            else if ( wind_speed <= 40 )
                which_wind = 7;
            else if ( wind_speed <= 45 )
                which_wind = 8;
            else if ( wind_speed <= 50 )
                which_wind = 9;
            else if ( wind_speed <= 55 )
                which_wind = 10;
            else
                which_wind = 11;

            Drawable dwnd = wpt_draw_winds[which_wind];

            AirMateWaypointOverlayItem new_item = new AirMateWaypointOverlayItem(wind_data.get(i), dwnd);
            items.add(new_item);
        }
        // The winds overlay is replaced, not refilled. The old one is removed and detached before
        // the new one is added, so only one winds overlay is ever in the list. Because the new one
        // goes to the end, it then draws above everything added earlier, including the route and
        // the info window overlay.
        map_view.getOverlays().remove(map_overlay_winds);
        map_overlay_winds.onDetach(map_view);
        map_overlay_winds = new AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem>(items, null, parent.getApplicationContext());

        map_view.getOverlays().size();
        map_view.getOverlays().add(map_overlay_winds);
        map_view.invalidate();
    }

    public void handle_georeferenced_radar_fetch_finished(ArrayList<AirMateNativeHandle.GeoreferencedRadarData> gtiff_list, boolean forced_update)
    {
        boolean update_required = false;

        ArrayList<String> new_radar_list = new ArrayList<>();

        if ( radar_overlays == null )
            radar_overlays = new ArrayList<>();
        if ( radar_list == null )
            radar_list = new ArrayList<>();

        // First compare the radar lists.. if there's no difference, then don't re-render the radar
        for ( int i = 0; i < gtiff_list.size(); i++ )
            new_radar_list.add(gtiff_list.get(i).filename);

        // Any size change or a forced update re-renders. Otherwise the new names are sorted and
        // compared in order with the previous list.
        if ( ( new_radar_list.size() != radar_list.size() ) || ( forced_update ) )
        {
            update_required = true;
        }
        else
        {
            Collections.sort(new_radar_list);
            for ( int i = 0; i < new_radar_list.size(); i++ )
            {
                if ( !new_radar_list.get(i).equals(radar_list.get(i)))
                {
                    update_required = true;
                    break;
                }
            }
        }
        if ( !update_required )
            return;

        radar_list = new_radar_list;    // Replace the previous radar list with the new one

        // Every previous radar overlay is removed and detached before the new set is built, so
        // repeated fetches do not stack images.
        for ( int i = 0; i < radar_overlays.size(); i++)
        {
            map_view.getOverlayManager().remove(radar_overlays.get(i));
            radar_overlays.get(i).onDetach(map_view);
        }
        radar_overlays.clear();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        String radar_path = parent.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "radar";

        for ( int i = 0; i < gtiff_list.size(); i++ )
        {
            if ( gtiff_list.get(i) == null )
                continue;

            GroundOverlay2 new_overlay = new GroundOverlay2();
            Bitmap radar_bmp = null;
            // A decode failure or a missing file leaves radar_bmp null, and that file is skipped
            // without stopping the others.
            try
            {
                radar_bmp = BitmapFactory.decodeFile(radar_path + File.separator + gtiff_list.get(i).filename, options);
            }
            catch ( Exception e )
            {
            }
            if ( radar_bmp == null )
                continue;

            Bitmap with_opacity = get_bitmap_opacity(radar_bmp, 120);   // Radar will be set to 120/255 opacity
            if ( with_opacity == null )
                continue;

            new_overlay.setImage(with_opacity);
            // Upper-left corner is (max_lat, min_lon) and lower-right is (min_lat, max_lon).
            new_overlay.setPosition(new GeoPoint(gtiff_list.get(i).max_lat, gtiff_list.get(i).min_lon), new GeoPoint(gtiff_list.get(i).min_lat, gtiff_list.get(i).max_lon));
            radar_overlays.add(new_overlay);
            // Index 0 puts the radar beneath every other overlay, including the base markers.
            map_view.getOverlays().add(0, new_overlay);
        }
        map_view.invalidate();
    }

    // Replaces the georeferenced plate overlays with the downloaded plates
    private void handle_georeferenced_info_download_finished(ArrayList<AirMateGeoreferencedPlate> georef_data)
    {
        // Existing plates are always cleared first, even when the layer is off, so turning the
        // layer off removes them on the next call.
        for ( GroundOverlay2 i : georef_overlays )
        {
            map_view.getOverlayManager().remove(i);
            i.onDetach(map_view);
        }
        georef_overlays.clear();
        georef_list.clear();

        if ( !val_layers_georef )
        {
            return; // Georeferenced plates are disabled
        }

        if ( georef_data != null )
        {
            for ( AirMateGeoreferencedPlate plate : georef_data )
            {
                // Null plates and plates without a bitmap are skipped. They enter neither
                // georef_list nor the overlays.
                if ( plate == null || plate.bitmap == null )
                    continue;

                georef_list.add(plate);
                GroundOverlay2 new_overlay = new GroundOverlay2();
                new_overlay.setImage(plate.bitmap);
                new_overlay.setPosition(new GeoPoint(plate.lat_ul, plate.lon_ul), new GeoPoint(plate.lat_br, plate.lon_br));

                georef_overlays.add(new_overlay);
                map_view.getOverlays().add(0, new_overlay);
            }
        }
        map_view.invalidate();
    }

    /**
     * Position priority is: the GPS fix if GPS is enabled, the flight origin, the flight
     * destination, the home airport from pui[8], the country centroid from pui[9] (default "US"),
     * and finally the US centroid if that lookup returned null.
     */
    public void setup_initial_position_zoom_map()
    {
        AirMateFlight fl = user_flight;
        if ( fl == null )
            fl = app.current_flight_editor;

        GeoPoint gp = null;

        if ( is_gps_enabled() && (latest_location != null) )
            gp = latest_location;

        if ( gp == null )   // Check if we have a flight and can use it's start point for initial position
        {
            if ( fl != null )
            {
                if ( fl.origin_wpt != null )
                {
                    gp = new GeoPoint(fl.origin_wpt.latitude, fl.origin_wpt.longitude);
                }
                else if ( fl.destination_wpt != null )
                {
                    gp = new GeoPoint(fl.destination_wpt.latitude, fl.destination_wpt.longitude);
                }
            }
        }

        // Finally, use the user's profile Country, or if that's null, default to the USA
        String pui[] = null;
        if ( gp == null )
        {
            pui = app.nat_hnd.get_user();
            // First check for the Home Airport's lat/lon, and use that if specified
            if (( pui != null ) && ( pui.length >= 9 ) )
            {
                if (( !pui[8].equals("") ) && ( !pui[8].equals("")))
                {
                    AirMateAirport home_airport = app.nat_hnd.get_ap(pui[8]);
                    if ( home_airport != null )
                        gp = new GeoPoint(home_airport.latitude, home_airport.longitude);
                }
            }
        }

        // If home airport wasn't specified, then use country centroid (either supplied by the user or defaulting to centroid of US)
        if ( gp == null )
        {
            String cnty = "US";
            if (( pui != null ) && ( pui.length >= 10) )
            {
                if ( !pui[9].equals("") )
                    cnty = pui[9];
            }

            gp = AirMateApplication.get_country_centroid(res, cnty);
        }
        if ( gp == null )
            gp = AirMateApplication.get_country_centroid(res, "US");

        if (( fl != null ) && ( fl.origin_wpt != null ) && ( fl.destination_wpt != null ))
        {

        }

        if ( gp != null )
        {
            // The flag brackets the programmatic move so MapMovementFineListener does not record
            // it as a user scroll.
            currently_moving_focus = true;
            map_view.getController().setZoom(9);
            map_view.getController().setCenter(gp);
            currently_moving_focus = false;
        }

        // Markers are reloaded after centring, so the bounding box is the new view, not the zoom-2
        // world view.
        reload_markers(map_view.getBoundingBox(), (int)map_view.getZoomLevel(), true, true, true, true, true);
    }

    private void init_seekbar_value()
    {
        // The scale runs from 0 to 100. Thumb 0 is the low bound and thumb 1 is the high bound.
        seekbar_layers_zones_range.setScaleRangeMin(0);
        seekbar_layers_zones_range.setScaleRangeMax(100);
        seekbar_layers_zones_range.setThumbValue(0, val_zones_range_low);
        seekbar_layers_zones_range.setThumbValue(1, val_zones_range_high);
    }

    private void enable_or_disable_profile_mode_button()
    {
        // The profile button exists only for parent_type 1. Other parents leave it untouched.
        if ( parent_type != 1 )
            return;

        boolean enabled = false;
        if (( user_flight != null) && ( user_flight.destination_wpt != null ) && ( user_flight.origin_wpt != null ) )
            enabled = true;

        // Profile mode is switched off before the button is hidden, so it cannot stay on with no
        // way to toggle it.
        if (( !enabled ) && ( profile_mode ) )
        {
            handle_profile_click(); // Disable profile mode
        }

        if ( !enabled )
        {
            iview_map_profile.setVisibility(View.INVISIBLE);
            profile_disabled = true;
        }
        else
        {
            iview_map_profile.setVisibility(View.VISIBLE);
            profile_disabled = false;
        }
    }

    /**
     * If called before setup_map, the id is kept and applied when the location overlay is created.
     */
    public void setNavigationPlaneIcon(int icon_res_id)
    {
        if ( map_overlay_location == null )
            _navigationIconResId = icon_res_id;   // At least we'll set the initial icon
        else
            map_overlay_location.setPlaneIcon(icon_res_id);
    }

    public void location_update(Location l, double speed, double profile_altitude)
    {
        if ( map_overlay_location != null )
        {
            GeoPoint mylocation = new GeoPoint(l.getLatitude(), l.getLongitude());

            map_overlay_location.setBearing((float)speed);
            map_overlay_location.setAccuracy((int)l.getAccuracy());
            map_overlay_location.setLocation(mylocation);

            // Only the first fix recentres the map, and not over an open popup. The flag is
            // cleared either way, so a fix that arrives while a popup is open never recentres the
            // map.
            if ( first_fix )
            {
                if ( !isAnyPopupShown() )
                    map_view.getController().animateTo(mylocation);
                first_fix = false;
            }
        }
        if ( profile_mode )
        {
            // Altitude priority is: a positive profile_altitude (remembered for later), a negative
            // one falls back to the last positive value, then the GPS altitude, the flight level,
            // or 3000 ft (914.4 m).
            double pf_alt = profile_prev_alt;
            if ( profile_altitude > 0 )
            {
                profile_prev_alt = profile_altitude;
                pf_alt = profile_altitude;
            }
            else if (( profile_altitude < 0 ) && ( profile_prev_alt > 0 ))
                pf_alt = profile_prev_alt;
            else
            {
                if ( l.hasAltitude() )
                    pf_alt = l.getAltitude();
                else if (user_flight != null)
                    pf_alt = user_flight.get_level_meters();
                else
                    pf_alt = (double)3000 * 0.3048; // Default to 3000ft
            }
            String args[] = new String[6];
            args[0] = Double.toString(l.getLatitude());
            args[1] = Double.toString(l.getLongitude());
            args[2] = Double.toString(pf_alt);
            args[3] = Double.toString(speed);
            args[4] = Double.toString(l.getLatitude());
            args[5] = Double.toString(l.getLongitude());

            app.nat_hnd.pv_hr(6, null, args);
        }
    }

    public void location_disabled()
    {
        latest_location = null;
        // Track-up needs a location, so it is turned off and its checkbox cleared when location is
        // lost.
        if ( val_layers_trackup )
        {
            val_layers_trackup = false;
            track_up_mode = false;
            cb_layers_trackup.setChecked( false );
        }
    }

    public void on_resume()
    {
        if ( map_view != null )
            map_view.onResume();
        if ( profile_mode )
            app.nat_hnd.pv_hr( 2, null, null );
    }

    public void on_pause()
    {
        // Only a running downloader is cancelled, so it does not keep working while the fragment
        // is paused.
        if (( georef_info_downloader != null ) && ( georef_info_downloader.getStatus() == AsyncTask.Status.RUNNING ) )
            georef_info_downloader.cancel(true);

        if ( map_view != null )
            map_view.onPause();

        if ( profile_mode )
            app.nat_hnd.pv_hr( 3, null, null );
    }



}
