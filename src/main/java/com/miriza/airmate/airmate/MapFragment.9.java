package com.miriza.airmate.airmate;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.IOrientationProvider;

public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback
{
    private AirMateApplication app;
    private AppCompatActivity parent;
    private Resources res;
    private AirMateFlight user_flight;

    public MapView map_view;

    //////// PRIVATE VARIABLES
    private AirMateMapOverlayWithIW map_overlay_iw;

    private AirMateWxInfoWindow info_window_wx;
    private AirMateAirportInfoWindow info_window_airport;
    private AirMateWaypointInfoWindow info_window_waypoint;
    private AirMateZonesInfoWindow info_window_zones;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_waypoints;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_wx;

    private ArrayList<AirMateZone> zone_data;

    private boolean currently_moving_focus;
    private int parent_type;
    private boolean profile_mode;
    private boolean showing_layers_modal;
    private boolean showing_search_modal;
    private DisplayMetrics dm;

    private boolean val_layers_regulated;
    private boolean val_layers_dangerous;
    private boolean val_layers_forbidden;
    private boolean val_layers_controlled;
    private boolean val_layers_fir;
    private boolean val_layers_info;
    private float val_zones_range_low;
    private float val_zones_range_high;

    private long _mapMovedTimestamp = 0;

    private int color_zone_red;
    private int color_zone_green;
    private int color_zone_blue;
    private int color_zone_darkblue;
    private int color_zone_black;
    private int color_zone_red_in;
    private int color_zone_green_in;
    private int color_zone_blue_in;
    private int color_zone_darkblue_in;
    private int color_zone_black_in;

    private Drawable wpta_civil_long;
    private Drawable wpta_civil_short;
    private Drawable wpta_heliport;
    private Drawable wpta_mil_long;
    private Drawable wpta_mil_short;
    private Drawable wpta_seaplanes;
    private Drawable wpta_ulm;
    private Drawable wpta_ulm_norunway;

    private AirMateWaypoint current_uwpt_delete_item;

    private HashMap<String, Boolean> cache_georef_visibility = null;
    private HashMap<String, AirportIFRCharts> airportsIFRVisibility = null;
    private boolean cur_iw_airport;
    private WaypointNavArrayAdapter wptdiag_items_adapter;
    private HashMap<String, AirMateAirport> airports;
    private IOrientationProvider compass_orientation_provider;

    public class AirportIFRCharts
    {
        /**
         * -1 means no chart is selected; otherwise this is an index into _chartNames.
         */
        public int _selectedIdx;
        public ArrayList<String> _chartNames;

        public AirportIFRCharts()
        {
            _chartNames = new ArrayList<>(5);
            _selectedIdx = -1;
        }
    }

    /**
     * Two-phase delete. The first call asks for confirmation and parks the waypoint in
     * current_uwpt_delete_item. The Yes button calls back with dialog_finished = true to do the
     * actual delete. Another call made before the answer replaces the parked waypoint.
     */
    public void handle_user_waypoint_delete(
            AirMateWaypoint waypoint,
            boolean dialog_finished)
    {
        if(waypoint == null)
            return;

        if(!dialog_finished)
        {
            AlertDialog.Builder alert_builder = new AlertDialog.Builder(this.parent);

            alert_builder.setTitle(res.getString(R.string.nav_delete_wpt));

            alert_builder.setMessage(res.getString(R.string.nav_delete_wpt) + " ?");
            alert_builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    handle_user_waypoint_delete(current_uwpt_delete_item, true);
                    current_uwpt_delete_item = null;
                }
            });
            alert_builder.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Canceled.
                    dialog.dismiss();
                }
            });
            // Set before show() so the Yes handler always finds the waypoint it must delete.
            current_uwpt_delete_item = waypoint;
            AlertDialog alert = alert_builder.create();
            alert.show();

            return;
        }

        // Now delete the actual waypoint (we have confirmation from user)

        // First delete from route if present
        if(this.user_flight.is_waypoint_in_route(waypoint))
        {
            this.user_flight.remove_wpt_direct(null, waypoint);
            this.user_flight.update_route_str();
            this.app.nat_hnd.ufp(this.user_flight, false);
            this.app.updated_flight_plan = true;
        }

        // Now delete the waypoint itself
        this.app.nat_hnd.dwpt(waypoint.ts_created, this.app.is_network_available());

        this.app.updated_flight_plan = true;

        this.reload_markers(this.map_view.getBoundingBox(), this.map_view.getZoomLevel(), true, false, false, false, false);
    }

    /**
     * Ground distance in meters along the left screen edge, from the top pixel to the bottom
     * pixel, at the current projection.
     */
    private double get_map_height_meters()
    {
        Rect screen_rect = new Rect();
        this.map_view.getScreenRect(screen_rect);

        GeoPoint task_geopoint_top_left = (GeoPoint) this.map_view.getProjection().fromPixels(
                screen_rect.left, screen_rect.top);
        GeoPoint task_geopoint_bottom_left = (GeoPoint) this.map_view.getProjection().fromPixels(
                screen_rect.left, screen_rect.bottom);

        Location loc_top_left = new Location("");
        loc_top_left.setLatitude(task_geopoint_top_left.getLatitude());
        loc_top_left.setLongitude(task_geopoint_top_left.getLongitude());

        Location loc_bottom_left = new Location("");
        loc_bottom_left.setLatitude(task_geopoint_bottom_left.getLatitude());
        loc_bottom_left.setLongitude(task_geopoint_bottom_left.getLongitude());

        return loc_top_left.distanceTo(loc_bottom_left);
    }

    // mode == 1 picks the "_in" variant of each color
    private int get_zone_color(
            AirMateZone zone,
            int mode)
    {
        if (zone.type == 1
                || zone.type == 3
                || zone.type == 2)
            return (mode == 1 ? this.color_zone_red_in : this.color_zone_red);

        if (zone.type == 4
                || zone.type == 5
                || zone.type == 11
                || zone.type == 12
                || zone.type == 13
                || zone.type == 9)
        {
            if (zone.zone_class == 1
                    || zone.type == 9)
                return (mode == 1 ? this.color_zone_red_in : this.color_zone_red);
            else
            if (zone.zone_class == 3
                    || zone.zone_class == 4)
                return (mode == 1 ? this.color_zone_darkblue_in : this.color_zone_darkblue);
            else
                return (mode == 1 ? this.color_zone_blue_in : this.color_zone_blue);
        }

        if (zone.type == 7)
        {
            return (mode == 1 ? this.color_zone_green_in : this.color_zone_green);
        }

        if (zone.type == 10
                && zone.zone_class == 5)
            return (mode == 1 ? this.color_zone_black_in : this.color_zone_black);

        return (mode == 1 ? this.color_zone_blue_in : this.color_zone_blue);
    }

    private Drawable get_drawable_from_airport_type(
            int nmd_ident,
            long flags,
            boolean has_runway)
    {
        if(nmd_ident == 22
                || nmd_ident == 21
                || nmd_ident == 20)
        {
            // Bit 6 of the flags selects the military icons
            if(((flags >> 6) & 0x01) != 0)
                return (nmd_ident == 22
                        || nmd_ident == 21
                        ? wpta_mil_long : wpta_mil_short);

            return (nmd_ident == 22
                    || nmd_ident == 21
                    ? wpta_civil_long : wpta_civil_short);
        }

        if(nmd_ident == 25)
            return has_runway ? wpta_ulm : wpta_ulm_norunway;

        if(nmd_ident == 23)
            return wpta_heliport;

        if(nmd_ident == 24)
            return wpta_seaplanes;

        // Unknown identifiers have no icon, so callers receive null.
        return null;
    }

    @Override
    public boolean onZoom(ZoomEvent event)
    {
        // Map moves made while focus is being moved programmatically skip the reload below.
        if(this.currently_moving_focus)
            return false;

        // Marks when the map last moved.
        this._mapMovedTimestamp = AirMateApplication.get_ts();

        if(this.showing_layers_modal)
            display_layers_modal(false);

        if (this.map_overlay_iw.isInfoWindowShown())
            this.map_overlay_iw.closeInfoWindow();

        if (this.profile_mode)
        {
            // In profile mode the new horizontal span is pushed to the native side after every
            // zoom.
            double distance_horiz = this.profile_view_get_dist_horiz();
            String[] details = new String[1];
            details[0] = Double.toString(distance_horiz);
            this.app.nat_hnd.pv_hr(4, null, details);
        }

        if(this.compass_orientation_provider != null)
        {
            AirMateMapOrientationProvider prov = (AirMateMapOrientationProvider) compass_orientation_provider;
            prov.update_orientation_consumer();
        }

        this.reload_markers(
                this.map_view.getBoundingBox(),
                this.map_view.getZoomLevel(),
                true,
                true,
                true,
                true,
                true);

        this.setup_grid();

        return false;
    }

    @Override
    public boolean onScroll(ScrollEvent event)
    {
        if(this.currently_moving_focus)
            return true;

        if(showing_layers_modal)
            display_layers_modal(false);

        // Only a window opened from search is closed on scroll; other info windows stay open while
        // panning.
        if(this.map_overlay_iw.isInfoWindowShown() && this.showing_search_modal)
        {
            this.showing_search_modal = false;
            this.map_overlay_iw.closeInfoWindow();
        }

        // Only for parent_type 1: the distance in meters from the map center to the destination is
        // sent while scrolling.
        if (this.profile_mode && this.parent_type == 1)
        {
            if (this.user_flight != null && this.user_flight.destination_wpt != null)
            {
                GeoPoint map_center = (GeoPoint) this.map_view.getMapCenter();

                String[] details = new String[1];

                Location center_loc = new Location("");
                center_loc.setLatitude(map_center.getLatitude());
                center_loc.setLongitude(map_center.getLongitude());

                Location dest_loc = new Location("");
                dest_loc.setLatitude(this.user_flight.destination_wpt.latitude);
                dest_loc.setLongitude(this.user_flight.destination_wpt.longitude);

                details[0] = Double.toString(center_loc.distanceTo(dest_loc));
                this.app.nat_hnd.pv_hr(7, null, details);
            }
        }

        if(this.compass_orientation_provider != null)
        {
            AirMateMapOrientationProvider prov = (AirMateMapOrientationProvider) compass_orientation_provider;
            prov.update_orientation_consumer();
        }

        this.reload_markers(
                this.map_view.getBoundingBox(),
                this.map_view.getZoomLevel(),
                true,
                true,
                true,
                true,
                true);

        this.setup_grid();

        return true;
    }

    public static boolean analyze_cleanup_georef_plates_cache(Context context, boolean clear_all)
    {
        try
        {
            String docs_path = context.getFilesDir().getAbsolutePath();
            File docs_dir = new File(docs_path);

            if (!docs_dir.exists() || !docs_dir.isDirectory())
                return false;

            File files_list[] = docs_dir.listFiles();
            if (files_list == null)
                return true;

            if(files_list.length == 0)
                return true;

            long ts_cur = AirMateApplication.get_ts();
            for(int i = 0; i < files_list.length; i++)
            {
                if (!files_list[i].isDirectory())
                    continue;

                String cur_dir_name = files_list[i].getName();
                if (!cur_dir_name.contains("_"))
                    continue;

                File overlays_dir = new File(files_list[i], "overlays");
                if (!overlays_dir.exists() || !overlays_dir.isDirectory())
                    continue;

                File cur_subdir_files[] = overlays_dir.listFiles();
                if (cur_subdir_files == null || cur_subdir_files.length == 0)
                    continue;

                for (int j = 0; j < cur_subdir_files.length; j++)
                {
                    String file_name = cur_subdir_files[j].getName();
                    // A name needs at least one character before ".png", so a file named just
                    // ".png" is skipped.
                    if (file_name.length() < 5)
                        continue;

                    String file_ext = file_name.substring(file_name.length() - 4, file_name.length());
                    if (!file_ext.equals(".png"))
                        continue;

                    // Files older than 6 days are removed
                    long ts_file = Math.round(cur_subdir_files[j].lastModified() / 1000);
                    // 518400 seconds is 6 × 24 × 3600, and ts_file is in seconds because
                    // lastModified() is in milliseconds. With clear_all set, every matching PNG is
                    // deleted regardless of age; a failed delete is ignored.
                    if ((ts_cur - ts_file) > 518400L || clear_all)
                        cur_subdir_files[j].delete();
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Returns null when the airport has no chart entry or _selectedIdx is -1 (none selected).
     */
    private String getSelectedIFRChartName(String airportId)
    {
        AirportIFRCharts IFRCharts = this.airportsIFRVisibility.get(airportId);
        if(IFRCharts == null || IFRCharts._selectedIdx == -1)
            return null;

        return IFRCharts._chartNames.get(IFRCharts._selectedIdx);
    }

    /**
     * Does nothing when the airport has no charts. The dialog never changes _selectedIdx itself,
     * so the callback has to record the new choice.
     */
    private void chooseIFRChart(
            String airportId,
            final DialogInterface.OnClickListener onIFRChoosen)
    {
        final AirportIFRCharts IFRCharts = this.airportsIFRVisibility.get(airportId);
        if(IFRCharts == null || IFRCharts._chartNames.size() == 0)
            return;

        ArrayList<GenericMenuItem> diag_items = new ArrayList<>();
        for(int i = 0; i < IFRCharts._chartNames.size(); i++)
        {
            if(i == IFRCharts._selectedIdx)
                diag_items.add(new GenericMenuItem(i, IFRCharts._chartNames.get(i), true, false));
            else
                diag_items.add(new GenericMenuItem(i, IFRCharts._chartNames.get(i), false, false));
        }

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this.parent);

        ListAdapter adapter = new GenericMenuItemArrayAdapter(diag_items, this.parent, null);
        dialog_builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if(onIFRChoosen != null && IFRCharts._selectedIdx != which) //Visualizza solo se c'è un callback e se non clicco su alcuno pre-selezionato.
                    onIFRChoosen.onClick(dialog, which);
            }
        });

        AlertDialog dialog = dialog_builder.create();
        dialog.show();
    }

    private void handle_wx_tap(
            AirMateWeatherInfo wx,
            GeoPoint tapped_location,
            boolean is_long_click)
    {
        if(this.map_overlay_iw.isInfoWindowShown())
            this.map_overlay_iw.closeInfoWindow();

        ArrayList<AirMateWaypointOverlayItem> wx_items = new ArrayList<AirMateWaypointOverlayItem>();
        if(this.map_overlay_wx != null)
        {
            BoundingBox bb = this.map_view.getBoundingBox();

            // The search radius is 2.7% of the larger screen side, e.g. 1920 px gives about 51.8
            // px. If the display metrics report 0, 50 px is used instead.
            float search_ray = this.dm.heightPixels;
            if(this.dm.widthPixels > search_ray)
                search_ray = this.dm.widthPixels;

            if(search_ray <= 0)
                search_ray = 50;
            else
                search_ray *= 0.027F;

            float search_ray_pixels = search_ray;

            for(int i = 0; i < this.map_overlay_wx.size(); i++)
            {
                AirMateWaypointOverlayItem cur_wx_item = this.map_overlay_wx.get(i);

                GeoPoint item_gp = cur_wx_item.gp;
                // Only items inside the visible bounding box are considered.
                if(!bb.contains(item_gp))
                    continue;

                // The distance in meters from the tap to the item is converted to screen pixels at
                // the current zoom, so the hit radius stays the same on screen whatever the zoom.
                double rawDistanceBetweenGeoPoints = tapped_location.distanceToAsDouble(item_gp);
                float distance_in_pixels = this.map_view.getProjection().metersToPixels((float) rawDistanceBetweenGeoPoints);

                if(distance_in_pixels > search_ray_pixels)
                    continue;

                wx_items.add(cur_wx_item);
            }
        }

        // One nearby item opens the window for the weather object that was passed in, not for the
        // item found. None does nothing. Several open a chooser.
        if(wx_items.size() == 1)
            this.display_wx_info_window(wx, tapped_location);
        else
        if(wx_items.size() == 0)
            return;
        else
            this.display_waypoint_selection_dialog(wx_items);
    }

    private void handle_waypoint_tap(
            AirMateWaypoint wpt,
            GeoPoint tapped_location,
            boolean is_long_click)
    {
        if(this.map_overlay_iw.isInfoWindowShown())
            this.map_overlay_iw.closeInfoWindow();

        ArrayList<AirMateWaypointOverlayItem> wpt_items = new ArrayList<AirMateWaypointOverlayItem>();
        if(this.map_overlay_waypoints != null)
        {
            BoundingBox bb = this.map_view.getBoundingBox();

            float search_ray = this.dm.heightPixels;
            if(this.dm.widthPixels > search_ray)
                search_ray = this.dm.widthPixels;

            if(search_ray <= 0)
                search_ray = 50;
            else
                search_ray *= 0.027F;

            float search_ray_pixels = search_ray;

            for(int i = 0; i < this.map_overlay_waypoints.size(); i++)
            {
                AirMateWaypointOverlayItem cur_wpt_item = this.map_overlay_waypoints.get(i);

                GeoPoint item_gp = cur_wpt_item.gp;
                if(!bb.contains(item_gp))
                    continue;

                double rawDistanceBetweenGeoPoints = tapped_location.distanceToAsDouble(item_gp);
                float distance_in_pixels = this.map_view.getProjection().metersToPixels((float) rawDistanceBetweenGeoPoints);

                if(distance_in_pixels > search_ray_pixels)
                    continue;

                wpt_items.add(cur_wpt_item);
            }
        }

        // A temporary waypoint opens its window even when no overlay item lies within the radius.
        // The zero-size check below then returns.
        if(wpt_items.size() == 0 && wpt.temporary)
            this.display_waypoint_info_window(wpt, tapped_location);

        if(wpt_items.size() == 1)
            this.display_waypoint_info_window(wpt, tapped_location);
        else
        if(wpt_items.size() == 0)
            return;
        else
            this.display_waypoint_selection_dialog(wpt_items);
    }

    public void display_waypoint_info_window(
            AirMateWaypoint best_wp,
            GeoPoint tapped_location)
    {
        this.map_overlay_iw.setPosition(tapped_location);

        if(best_wp.is_airport)
        {
            // Airport information window
            Boolean valid_georef_maps = this.cache_georef_visibility.get(best_wp.airport_code);
            boolean no_georef_maps = true;
            if(valid_georef_maps != null)
                no_georef_maps = !valid_georef_maps;

            boolean no_ifr_chart = true;
            if(getSelectedIFRChartName(best_wp.airport_code) != null)
                no_ifr_chart = false;

            // -1 here, where a weather tap uses 1, selects the window's initial tab.
            this.info_window_airport.set_initial_tab(-1);
            this.info_window_airport.set_airport_code(
                    best_wp.airport_code,
                    no_georef_maps,
                    no_ifr_chart);

            this.info_window_airport.set_active_flight(this.user_flight);

            this.cur_iw_airport = true;
            this.map_view.getController().animateTo(tapped_location);
            this.map_overlay_iw.setInfoWindow(this.info_window_airport);
        }
        else
        {
            // Waypoint information window
            this.cur_iw_airport = false;
            this.info_window_waypoint.set_waypoint(best_wp);
            this.info_window_waypoint.set_active_flight(this.user_flight);
            this.map_overlay_iw.setInfoWindow(this.info_window_waypoint);
        }

        this.map_overlay_iw.showInfoWindow();
    }

    public void display_wx_info_window(
            AirMateWeatherInfo wx,
            GeoPoint tapped_location)
    {
        this.map_overlay_iw.setPosition(tapped_location);
        // Nonzero flags show the weather window. Zero flags show the airport window on tab 1,
        // keyed by the trimmed, upper-cased station code.
        if(wx.flags != 0)
        {
            this.info_window_wx.set_wx(wx);
            this.map_view.getController().animateTo(tapped_location);
            this.map_overlay_iw.setInfoWindow(this.info_window_wx);
        }
        else
        {
            String airport_code = wx.station_code.trim().toUpperCase();

            Boolean valid_georef_maps = this.cache_georef_visibility.get(airport_code);
            boolean no_georef_maps = true;
            if(valid_georef_maps != null)
                no_georef_maps = !valid_georef_maps;

            boolean no_ifr_chart = true;
            if(getSelectedIFRChartName(airport_code) != null)
                no_ifr_chart = false;

            this.info_window_airport.set_airport_code(
                    airport_code,
                    no_georef_maps,
                    no_ifr_chart);

            this.info_window_airport.set_initial_tab(1);
            this.info_window_airport.set_active_flight(this.user_flight);

            this.cur_iw_airport = true;
            this.map_view.getController().animateTo(tapped_location);
            this.map_overlay_iw.setInfoWindow(this.info_window_airport);
        }

        this.map_overlay_iw.showInfoWindow();
    }

    private void display_waypoint_selection_dialog(ArrayList<AirMateWaypointOverlayItem> wpt_items)
    {
        AlertDialog.Builder dlg_markers_list_builder = new AlertDialog.Builder(this.parent);
        dlg_markers_list_builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog) { }
        });

        // Kept in a field because the click listener reads items back through it by index.
        this.wptdiag_items_adapter = new WaypointNavArrayAdapter(
                wpt_items,
                this.parent,
                this.airports);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AirMateWaypointOverlayItem item = wptdiag_items_adapter.get(which);
                if(item == null)
                    return;

                map_view.getController().animateTo(item.gp);

                // A list entry with only weather data opens the weather window; everything else is
                // treated as a waypoint.
                if(item.wp == null && item.wx != null)
                    display_wx_info_window(item.wx, item.gp);
                else
                    display_waypoint_info_window(item.wp, item.gp);
            }
        };

        dlg_markers_list_builder.setAdapter(this.wptdiag_items_adapter, onClickListener);
        AlertDialog dlg_markers_list = dlg_markers_list_builder.create();
        dlg_markers_list.show();
    }

    @Override
    public boolean longPressHelper(GeoPoint geoPoint)
    {
        if(this.showing_layers_modal)
            display_layers_modal(false);

        if(this.map_overlay_iw.isInfoWindowShown())
            this.map_overlay_iw.closeInfoWindow();

        // Look for a zone if present
        ArrayList<AirMateZone> found_zones = new ArrayList<AirMateZone>();
        // Zones are hit-tested only at zoom 8 or more. Below that, the zones window still opens
        // with an empty list.
        if(this.map_view.getZoomLevel() >= 8
                && this.zone_data != null)
        {
            for (int cur_overlay = 0; cur_overlay < this.zone_data.size(); cur_overlay++)
            {
                AirMateZone zone_obj = this.zone_data.get(cur_overlay);
                if(zone_obj.pts == null)
                    continue;

                boolean is_included_in_zone = is_pt_in_polygon(geoPoint, zone_obj.pts);
                if(is_included_in_zone)
                    found_zones.add(zone_obj);
            }
        }

        this.map_overlay_iw.setPosition(geoPoint);
        this.info_window_zones.set_zones(found_zones);
        this.info_window_zones.set_geopoint(geoPoint);

        this.map_view.getController().animateTo(geoPoint);

        // The current layer toggles and altitude range are handed over so the window can filter
        // the found zones.
        this.info_window_zones.set_enabled_zones(
                this.val_layers_regulated,
                this.val_layers_dangerous,
                this.val_layers_forbidden,
                this.val_layers_controlled,
                this.val_layers_fir,
                this.val_layers_info,
                this.val_zones_range_low,
                this.val_zones_range_high);

        this.map_overlay_iw.setInfoWindow(this.info_window_zones);
        this.map_overlay_iw.showInfoWindow();

        return false;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint)
    {
        if(this.showing_layers_modal)
            display_layers_modal(false);

        if(this.map_overlay_iw.isInfoWindowShown())
            this.map_overlay_iw.closeInfoWindow();

        return false;
    }

    /**
     * Winding-number test treating longitude as x and latitude as y on a flat plane. An upward
     * edge with the target on its left adds 1, a downward edge with the target on its right
     * subtracts 1, and any nonzero total counts as inside. Example: for a square wound
     * counter-clockwise around the target the total is +1.
     */
    public static boolean is_pt_in_polygon(GeoPoint target, ArrayList<GeoPoint> polygon)
    {
        // a Simple Winding Number algorithm
        int wn = 0;

        final int original_size = polygon.size();
        // The loop below reads pts[i + 1] up to i = original_size - 1, so a copy of the first
        // vertex is appended to the passed list to close the ring; the array then has
        // original_size + 1 entries.
        polygon.add(new GeoPoint(polygon.get(0).getLatitude(), polygon.get(0).getLongitude()));

        GeoPoint[] pts = polygon.toArray(new GeoPoint[original_size]);
        for(int i=0; i < original_size; i++)
        {
            if(pts[i].getLatitude() <= target.getLatitude())
            {
                if(pts[i+1].getLatitude() > target.getLatitude())
                    if(is_left(pts[i], pts[i + 1], target) > 0)
                        wn += 1;
            }
            else
            {
                if(pts[i+1].getLatitude() <= target.getLatitude())
                    if(is_left(pts[i], pts[i + 1], target) < 0)
                        wn -= 1;
            }
        }
        return wn != 0;
    }

    /**
     * Sign of the 2D cross product of p0→p1 and p0→p2: 1 when p2 lies left of the line, -1 when
     * right, 0 when collinear.
     */
    private static int is_left(GeoPoint p0, GeoPoint p1, GeoPoint p2)
    {
        double res =
                ((p1.getLongitude() - p0.getLongitude()) * (p2.getLatitude() - p0.getLatitude())
                - (p2.getLongitude() - p0.getLongitude()) * (p1.getLatitude() - p0.getLatitude()));

        if(res > 0.0)
            return 1;
        else
        if(res < 0.0)
            return -1;

        return 0;
    }

    boolean is_gps_enabled()
    {
        Activity act = this.getActivity();
        if(act == null)
            return false;

        //// Check if we are running inside the fplan editor ;)
        AppCompatActivity ach = (AppCompatActivity) act;
        if (ach.getClass() == FlightPlanEditActivity.class)
            return false;

        //// Continue.. just for in-flight activities
        NavigationActivity na_act = (NavigationActivity) this.parent;
        if (na_act.sim_mode())
            return true;
        else if (na_act.external_gps_mode())
            return true;
        else
            return na_act.loc_manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    void dialog_box_no_gps()
    {
        // parent_type 0 is the NavigationActivity host and 1 the FlightPlanEditActivity host;
        // other values do nothing here.
        if (this.parent_type == 0)
            ((NavigationActivity)this.parent).dialog_box_no_gps();
    }

    boolean check_perms_marshmallow()
    {
        if (this.parent_type == 0)
            return ((NavigationActivity)this.parent).check_perms_marshmallow();
        // Only the navigation host checks permissions; every other host reports false.
        return false;
    }

    public void dialog_box(
            Context context,
            String title,
            String msg,
            int icon,
            boolean cancellable)
    {
        if (this.parent_type == 0)
        {
            NavigationActivity act = (NavigationActivity)this.parent;
            act.dialog_box(
                    context,
                    title,
                    msg,
                    icon,
                    cancellable);
        }
        else
        if (this.parent_type == 1)
        {
            FlightPlanEditActivity act = (FlightPlanEditActivity)this.parent;
            act.dialog_box(
                    context,
                    title,
                    msg,
                    icon,
                    cancellable);
        }
    }


    /**
     * A mutable bitmap is changed in place and returned as it is. An immutable one is first copied
     * as mutable ARGB_8888, and only the copy is changed.
     */
    public static Bitmap get_bitmap_opacity(
            Bitmap old_bitmap,
            int alpha_value)
    {
        Bitmap bitmap;
        if(!old_bitmap.isMutable())
            bitmap = old_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        else
            bitmap = old_bitmap;

        Canvas canvas = new Canvas(bitmap);
        // DST_IN keeps the bitmap's pixels and multiplies their alpha by the source alpha, so
        // alpha_value 128 roughly halves the opacity. The & 0xff limits the value to 0..255, so
        // 300 becomes 44.
        canvas.drawColor((alpha_value & 0xff) << 24, PorterDuff.Mode.DST_IN);
        return bitmap;
    }
}
