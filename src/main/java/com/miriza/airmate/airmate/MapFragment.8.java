package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.GroundOverlay2;

/**
 * Fragment that owns the osmdroid map view and rebuilds its airspace, weather, waypoint and
 * georeferenced plate overlays from the data handed to handle_marker_reload_finished, plus the
 * handlers for editing the user route on the map.
 */
public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback
{
    public MapView map_view;

    private AppCompatActivity parent;
    private AirMateFlight user_flight;
    private AirMateApplication app;
    private GeoReferencedPlatesInfoDownloader georef_info_downloader;
    private DisplayMetrics dm;
    private boolean destroyed;
    private boolean currently_dragging_marker;

    private ArrayList<AirMateGeoreferencedPlate> georef_list;
    private HashMap<String, AirMateNativeHandle.GeoreferencedPlateMetaData> georef_plates_metadata;
    private ArrayList<GroundOverlay2> georef_overlays;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_waypoints;
    private int georef_opacity;


    private AirMateMapOverlayWithIW map_overlay_iw;
    private AirMateWaypointCreationInfoWindow info_window_wptcreation;

    private HashMap<String, Boolean> cache_georef_visibility = null;

    private AirMateChartsInformation charts_data;

    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_wx;
    private AirMateMapItemizedIconOverlay.OnItemGestureListener<AirMateWaypointOverlayItem> ocl_waypoints;

    private ArrayList<AirMateTopographicMap.TopoBoundingBox> bounding_boxes_overlays;


    private ArrayList<AirMateZone> zone_data;
    private ArrayList<AirMateMapPolygon> zone_polygons;
    private boolean switched_global_georef_visibility;
    private BoundingBox bbox_dataloader;

    private boolean val_layers_airfields;
    private boolean val_layers_controlled;
    private boolean val_layers_dangerous;
    private boolean val_layers_fir;
    private boolean val_layers_forbidden;
    private boolean val_layers_georef;
    private boolean val_layers_heliport;
    private boolean val_layers_hydro;
    private boolean val_layers_info;
    private boolean val_layers_meteo_global;
    private boolean val_layers_ndb;
    private boolean val_layers_overlay_chart;
    private boolean val_layers_private;
    private boolean val_layers_regulated;
    private boolean val_layers_sat_mode;
    private boolean val_layers_ulm;
    private boolean val_layers_vor;
    private boolean val_layers_wpifr;
    private boolean val_layers_wpvfr;
    private float val_zones_range_high;
    private float val_zones_range_low;

    private Drawable wpt_draw_ifr;
    private Drawable wpt_draw_ndb;
    private Drawable wpt_draw_vfr;
    private Drawable wpt_draw_vfr_perso;
    private Drawable wpt_draw_vor;
    private Drawable wpt_draw_vor_dme;
    private Drawable wpt_draw_vor_tac;
    private Drawable wpt_draw_vor_tacan;
    private Drawable[] wpt_draw_wx;

    private HashMap<String, AirportIFRCharts> airportsIFRVisibility = null;

    private int user_path_dragging_count = 0;


    /**
     * Rebuilds only the layers whose reload flag is set, each gated by the current zoom level. A
     * layer that is flagged but out of its zoom range is emptied rather than left stale.
     */
    private void handle_marker_reload_finished(AirMateWaypoint[] data, AirMateZone[] data_airspace, AirMateWeatherInfo[] data_wx, boolean reload_wpt, boolean reload_airspace, boolean reload_meteo)
    {
        // Results can arrive after the activity or fragment is gone, so nothing may touch the map
        // then.
        if(parent.isFinishing() || destroyed)
        {
            return;
        }

        int zl = map_view.getZoomLevel();

        if(zl >= 8 && reload_airspace)
        {

            get_map_height_meters();


            // The zone range settings are percentages of 30000, e.g. low 25 and high 80 give a
            // window of 7500 to 24000. A zone is drawn only if its min_alt..max_alt range overlaps
            // this window.
            double mh = val_zones_range_low / 100.0 * 30000.0;
            double mh_h = val_zones_range_high / 100.0 * 30000.0;


            // Old polygons must leave the overlay manager and be detached before the list is
            // replaced, or they would stay drawn.
            if(zone_polygons != null)
            {
                for(int i=0;i< zone_polygons.size();i++)
                {
                    map_view.getOverlayManager().remove(zone_polygons.get(i));
                    zone_polygons.get(i).onDetach(map_view);
                }
            }

            zone_polygons = new ArrayList<AirMateMapPolygon>();
            zone_data = new ArrayList<AirMateZone>();
            int type;

            for(int i=0;i<data_airspace.length;i++)
            {

                if(data_airspace[i].pts != null)
                {
                    // zone_data keeps every zone with points, even those filtered out below by
                    // altitude or layer settings.
                    zone_data.add(data_airspace[i]);

                    if(mh_h < data_airspace[i].min_alt || mh > data_airspace[i].max_alt)
                    {
                        continue;
                    }

                    type = data_airspace[i].type;

                    // Each airspace type is shown only when its layer is enabled. Type 98 passes
                    // with no layer check. Any type not listed here is never drawn.
                    if(type == 1 || type == 9)
                    {
                        if(!val_layers_regulated)
                        {
                            continue;
                        }
                    }
                    else if(type == 2)
                    {
                        if(!val_layers_dangerous)
                        {
                            continue;
                        }
                    }
                    else if(type == 3)
                    {
                        if(!val_layers_forbidden)
                        {
                            continue;
                        }
                    }
                    else if(type == 4 || type == 5 || type == 11 || type == 12 || type == 13)
                    {
                        if(!val_layers_controlled)
                        {
                            continue;
                        }
                    }
                    else if(type == 10 && data_airspace[i].zone_class == 5)
                    {
                        // This zone kind also needs zoom 9 or more on top of the info layer.
                        if(!val_layers_info || zl < 9)
                        {
                            continue;
                        }
                    }
                    else if(type == 7) // FIR
                    {
                        if(!val_layers_fir)
                        {
                            continue;
                        }
                    }
                    else if(type != 98) // any other airspace type is not shown
                    {
                        continue;
                    }

                    boolean hidden_by_overlay = false;

                    // Unless the overlay chart layer is on, a zone lying inside a topographic
                    // overlay's bounding box is still created and added, but marked as not
                    // displayed.
                    if(!val_layers_overlay_chart)
                    {
                        for(int j=0;j< bounding_boxes_overlays.size();j++)
                        {
                            if(bounding_boxes_overlays.get(j).contains(data_airspace[i].min_lat, data_airspace[i].max_lat, data_airspace[i].min_lon, data_airspace[i].max_lon))
                            {
                                hidden_by_overlay = true;
                                break;
                            }
                        }
                    }




                    AirMateMapPolygon zp = new AirMateMapPolygon();

                    if(hidden_by_overlay)
                    {
                        zp.set_displayed(false);
                    }
                    zp.setVisible(true);
                    zp.setStrokeColor(get_zone_color(data_airspace[i], 0));

                    zp.setStrokeWidth(8);
                    // From zoom 10 zones get a hatched inner stroke. The info zone kind checked
                    // here and FIR zones are left unhatched.
                    if(zl >= 10)
                    {
                        if(data_airspace[i].type == 10 && data_airspace[i].zone_class == 5) ;
                        else if(data_airspace[i].type == 7) ;
                        else
                        {
                            zp.set_hash_display(true);
                            zp.setStrokeInsideColor(get_zone_color(data_airspace[i], 1));
                        }
                    }
                    if(data_airspace[i].type == 10 && data_airspace[i].zone_class == 5)
                    {
                        zp.set_dashed();
                    }


                    zp.setPoints(data_airspace[i].pts);

                    zone_polygons.add(zp);
                    map_view.getOverlays().add(zp);

                }
            }
        }
        else if(reload_airspace && zone_polygons != null)
        {
            for(int i=0;i< zone_polygons.size();i++)
            {
                map_view.getOverlayManager().remove(zone_polygons.get(i));
                zone_polygons.get(i).onDetach(map_view);
            }
            zone_polygons = new ArrayList<AirMateMapPolygon>();
        }



        // Weather markers exist only between zoom 3 and 9 inclusive.
        if(zl >= 3 && zl <= 9 && reload_meteo && val_layers_meteo_global)
        {
            map_overlay_wx.removeAllItems(false);

            ArrayList<AirMateWaypointOverlayItem> its_wx = new ArrayList<>();
            for(int i=0;i<data_wx.length;i++)
            {
                // flight_category 1 to 4 picks wpt_draw_wx[0] to [3]. Any other category gets no
                // marker, which also keeps the index in bounds.
                if(data_wx[i].flight_category >= 1 && data_wx[i].flight_category <= 4)
                {
                    Drawable icon2 = wpt_draw_wx[data_wx[i].flight_category-1];
                    AirMateWaypointOverlayItem item = new AirMateWaypointOverlayItem(data_wx[i], icon2);
                    its_wx.add(item);
                }
            }

            // A fresh overlay replaces the old one, which is removed and detached first. Inserting
            // at size - 1 places it below the overlay currently last in the list, so that one
            // stays on top.
            map_view.getOverlays().remove(map_overlay_wx);
            map_overlay_wx.onDetach(map_view);
            map_overlay_wx = new AirMateMapItemizedIconOverlay<>(its_wx, ocl_waypoints, parent.getApplicationContext());
            int index2 = map_view.getOverlays().size();
            if(index2 == 0)
            {
                map_view.getOverlays().add(map_overlay_wx);
            }
            else
            {
                map_view.getOverlays().add(index2 - 1, map_overlay_wx);
            }
        }
        else if(reload_meteo)
        {
            map_overlay_wx.removeAllItems(true);
        }


        // Waypoints and airports need zoom 9 or more. passed_checkl decides whether an item is
        // built at all. add is the separate flag passed to each item.
        if(zl >= 9 && reload_wpt)
        {
            ArrayList<AirMateWaypointOverlayItem> its = new ArrayList<>();
            ArrayList<AirMateWaypoint> neighbor_apts = new ArrayList<>();

            BoundingBox main_bbox = map_view.getBoundingBox();
            BoundingBox extended_bbox = main_bbox.increaseByScale(2.0f);
            map_overlay_waypoints.removeAllItems(false);
            for (int i = 0; i < data.length; i++)
            {

                boolean add = false;
                Drawable icon = null;
                boolean passed_checkl = false;

                if (data[i].type == 2 || data[i].type == 3 || data[i].type == 4 || data[i].type == 6)
                {
                    if(val_layers_vor)
                    {
                        if (data[i].type == 2)
                        {
                            icon = wpt_draw_vor;
                        } else if (data[i].type == 3)
                        {
                            icon = wpt_draw_vor_dme;
                        } else if (data[i].type == 4)
                        {
                            icon = wpt_draw_vor_tac;
                        } else
                        {
                            icon = wpt_draw_vor_tacan;
                        }
                        passed_checkl = true;
                        add = true;
                    }
                } else if (data[i].type == 5)
                {
                    if(val_layers_ndb)
                    {
                        icon = wpt_draw_ndb;
                        passed_checkl = true;
                        add = true;
                    }
                } else if (data[i].type == 0)
                {
                    // IFR points pass at zoom 9 but get add = false until zoom 10.
                    if(val_layers_wpifr)
                    {
                        add = zl >= 10;
                        passed_checkl = true;
                        icon = wpt_draw_ifr;
                    }
                } else if (data[i].type == 11)
                {
                    // VFR points (types 11 and 88) need zoom 10 to pass at all, and add only
                    // becomes true from zoom 11.
                    if (zl >= 10)
                    {
                        if(val_layers_wpvfr) {
                            add = zl >= 11;

                            passed_checkl = true;

                            icon = wpt_draw_vfr;
                        }
                    }
                } else if (data[i].type == 88)
                {
                    if (zl >= 10)
                    {
                        if(val_layers_wpvfr)
                        {
                            add = zl >= 11;

                            passed_checkl = true;

                            icon = wpt_draw_vfr_perso;
                        }
                    }
                } else if ((data[i].type == 42 || data[i].type == 43) && data[i].is_airport)
                {
                    add = true;
                    icon = get_drawable_from_airport_type(data[i].airport_type, data[i].flags, data[i].has_runway);
                    boolean passed_checkl_add_neighbor = false;
                    // airport_type private is special, has flags too
                    if (data[i].airport_type >= 20 && data[i].airport_type <= 22)
                    {
                        // For types 20 to 22, bit 6 of flags chooses the private layer over the
                        // airfields layer, e.g. flags 0x40 is private.
                        if ((data[i].flags >> 6 & 1) != 0)
                        {
                            if(val_layers_private)
                            {
                                passed_checkl = true;
                                if(passed_checkl) passed_checkl_add_neighbor = true;
                            }
                        }
                        else
                        {
                            if(val_layers_airfields)
                            {
                                passed_checkl = true;
                                if(passed_checkl) passed_checkl_add_neighbor = true;
                            }
                        }
                    }
                    else if(data[i].airport_type == 25) // ULM
                    {
                        if(val_layers_ulm)
                        {
                            passed_checkl = true;
                            if(passed_checkl) passed_checkl_add_neighbor = true;
                        }
                    }
                    else if(data[i].airport_type == 23) // Heliport
                    {
                        if(val_layers_heliport)
                        {
                            passed_checkl = true;
                            if(passed_checkl) passed_checkl_add_neighbor = true;
                        }
                    }
                    else if(data[i].airport_type == 24) // Hydrobase
                    {
                        if(val_layers_hydro)
                        {
                            passed_checkl = true;
                            if(passed_checkl) passed_checkl_add_neighbor = true;
                        }
                    }

                    // Only airports that passed their layer check and lie within the view box
                    // scaled by 2 are considered for georeferenced plates.
                    if(passed_checkl_add_neighbor && extended_bbox.contains(data[i].latitude, data[i].longitude))
                    {
                        neighbor_apts.add(data[i]);
                    }
                }

                if(!passed_checkl) continue;


                boolean hidden_by_overlay = false;
                if(!val_layers_overlay_chart)
                {
                    for(int j=0;j<bounding_boxes_overlays.size();j++)
                    {
                        if(bounding_boxes_overlays.get(j).contains(data[i].latitude, data[i].longitude))
                        {
                            hidden_by_overlay = true;
                            break;
                        }
                    }
                }


                // An item hidden by a topographic overlay is still added, with displayed_mode off.
                if (icon != null)
                {
                    AirMateWaypointOverlayItem overlayItem = new AirMateWaypointOverlayItem(data[i], icon, add);
                    if(hidden_by_overlay)
                    {
                        overlayItem.displayed_mode = false;
                    }
                    its.add(overlayItem);
                }
            }

            map_view.getOverlays().remove(map_overlay_waypoints);
            map_overlay_waypoints.onDetach(map_view);

            map_overlay_waypoints = new AirMateMapItemizedIconOverlay<>(its, ocl_waypoints, parent.getApplicationContext());
            map_overlay_waypoints.set_sat_mode(val_layers_sat_mode);
            int index = map_view.getOverlays().size();
            if (index == 0)
            {
                map_view.getOverlays().add(map_overlay_waypoints);
            } else
            {
                map_view.getOverlays().add(index - 1, map_overlay_waypoints);
            }









            // Plate handling runs only when at least one neighbouring airport was found.
            if(neighbor_apts.size() > 0)
            {
                ArrayList<AirMateWaypoint> aptspg = new ArrayList<>();
                // An airport gets plates in this order of rules. It gets them if it is the flight
                // origin or destination, unless it was explicitly set to false before; the first
                // time, true is recorded. It also gets them if its cached visibility is true, if
                // it has a selected IFR chart, or if it has IFR data and no airportsIFRVisibility
                // entry. cache_georef_visibility and airportsIFRVisibility must be non-null here,
                // and so must the flight origin and destination when a flight exists.
                for(AirMateWaypoint wpt : neighbor_apts)
                {
                    Boolean previously = cache_georef_visibility.get(wpt.airport_code);
                    if (user_flight != null && (user_flight.origin.equals(wpt.airport_code) || user_flight.destination.equals(wpt.airport_code))
                            && (previously == null || previously))
                    {
                        if(previously == null)
                        {
                            cache_georef_visibility.put(wpt.airport_code, true);
                        }
                        aptspg.add(wpt);
                    }
                    else if(previously != null && previously == true) // explicitely shown
                    {
                        aptspg.add(wpt);
                    }
                    else if(getSelectedIFRChartName(wpt.airport_code) != null)
                    {
                        aptspg.add(wpt);
                    }
                    else if(wpt.hasIFR())
                    {
                        if(airportsIFRVisibility.get(wpt.airport_code) == null)
                        {
                            aptspg.add(wpt);
                        }
                    }
                }



                boolean dont = false;


                // bbox_dataloader is compared by reference, not by value. A running download for
                // another box is cancelled with interruption. One for the same box is kept, unless
                // the global georef visibility was switched: that flag is then cleared and a new
                // download is started anyway.
                if (georef_info_downloader != null)
                {
                    if(georef_info_downloader.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        boolean belongs = bbox_dataloader == main_bbox;
                        if(!belongs)
                        {
                            georef_info_downloader.cancel(true);
                        }
                        else
                        {
                            if(switched_global_georef_visibility)
                            {
                                switched_global_georef_visibility = false;
                            }
                            else
                            {
                                dont = true;
                            }
                        }
                    }
                    if(!dont)
                    {
                        georef_info_downloader = null;
                    }

                }
                if(!dont)
                {
                    if(val_layers_georef)
                    {
                        georef_info_downloader = new GeoReferencedPlatesInfoDownloader();
                        georef_info_downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, MapFragment.this, aptspg, charts_data, georef_plates_metadata, parent.getApplicationContext(), map_view, georef_opacity);
                    }
                    else
                    {
                        // With the georef layer off, all plate overlays are detached and both
                        // lists emptied.
                        if(georef_list != null)
                        {
                            for (int i = 0; i < georef_overlays.size(); i++)
                            {

                                map_view.getOverlayManager().remove(georef_overlays.get(i));
                                georef_overlays.get(i).onDetach(map_view);
                            }
                            georef_overlays.clear();
                            georef_list.clear();
                        }
                    }
                }
            }
        }
        else if(reload_wpt)
        {
            map_overlay_waypoints.removeAllItems(true);
        }

        // The user path is redrawn on every call, whatever was reloaded.
        reload_user_path();

        map_view.invalidate();

    }


    /**
     * response 0 means cancel and only closes the info window.
     */
    public void handle_user_waypoint_creation(int response)
    {

        if(response == 0) // cancel
        {
            map_overlay_iw.closeInfoWindow();
            return;
        }

        AirMateWaypoint created_waypoint = info_window_wptcreation.get_created_waypoint();

        boolean part_of_route = false;
        // A temporary waypoint that the new one replaces is taken out of the route before the
        // membership check below.
        AirMateWaypoint baby = info_window_wptcreation.get_from_temporary();
        if(baby != null)
        {
            user_flight.remove_wpt_direct(null, baby);
            part_of_route = true;
        }

        app.nat_hnd.uwpt(created_waypoint);


        app.updated_flight_plan = true;


        // This is checked after the temporary waypoint was removed, so the add/remove toggle sees
        // the current route.
        boolean already_in_route = user_flight.is_waypoint_in_route(created_waypoint);


        boolean add_to_route = info_window_wptcreation.created_waypoint_add_to_route();

        if(add_to_route)
        {
            if(!already_in_route)
            {
                user_flight.add_route_direct(null, created_waypoint);
                part_of_route = true;
            }
        }
        else
        {
            if(already_in_route)
            {
                user_flight.remove_wpt_direct(null, created_waypoint);
                part_of_route = true;
            }
        }

        // The route string and the stored flight plan are refreshed only when the route itself
        // changed.
        if(part_of_route)
        {
            user_flight.update_route_str();
            app.nat_hnd.ufp(user_flight, false);
            app.updated_flight_plan = true;
        }

        map_overlay_iw.closeInfoWindow();

        reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), true, false, false, false, false);
    }

    /**
     * The counter tells a real drag from a plain tap on the marker when the drag ends.
     */
    public void handle_drag_user_path_marker_begin(AirMateMapMarker marker)
    {
        user_path_dragging_count = 0;
        currently_dragging_marker = true;
    }

    /**
     * Forwards taps on the path line to the waypoint overlay so a waypoint under the line can
     * still be picked. Returns false if that overlay does not exist yet.
     */
    public boolean handle_tap_close_user_path_line(AirMateMapPolyline line, MotionEvent event_e)
    {
        if(map_overlay_waypoints == null) return false;
        return map_overlay_waypoints.onSingleTapConfirmed(event_e, map_view);
    }

    public void handle_drag_user_path_marker(AirMateMapMarker marker)
    {
        user_path_dragging_count++;

        user_flight.update_point_position((AirMateWaypoint) marker.payload, marker.getPosition());

        redraw_user_path_line();
        map_view.invalidate();
    }

    public void handle_drag_user_path_marker_end(AirMateMapMarker marker)
    {
        currently_dragging_marker = false;

        // No move events arrived, so the gesture is handled as a click.
        if(user_path_dragging_count == 0)
        {
            handle_click_user_path_marker(marker);
            return;
        }

        AirMateWaypoint use_me = null;

        double dist_min = Double.MAX_VALUE;

        GeoPoint touched_point = marker.getPosition();

        if(map_overlay_waypoints != null)
        {
            // The snap radius is 2.2% of the larger screen side, e.g. 1920 px gives about 42 px.
            // 50 px is used if the metrics report zero.
            float m_tap_radius = (dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels) * 0.022f;
            if(m_tap_radius <= 0) m_tap_radius = 50.0f;

            BoundingBox bbox = map_view.getBoundingBox();

            // Snaps to the nearest waypoint in the current view whose on-screen distance at the
            // current zoom is within the radius.
            for (int i = 0; i < map_overlay_waypoints.size(); i++) {

                GeoPoint wpt = map_overlay_waypoints.get(i).gp;

                if(!bbox.contains(wpt)) continue;

                Projection proj = map_view.getProjection();

                double dist_meters = touched_point.distanceToAsDouble(wpt);
                double dist_pixels = proj.metersToPixels((float)dist_meters);

                if (dist_pixels <= m_tap_radius && dist_pixels < dist_min) {
                    dist_min = dist_pixels;
                    use_me = map_overlay_waypoints.get(i).wp;
                }
            }
        }



        // With nothing to snap to, a temporary user waypoint is made at the drop point. This
        // happens only if its generated name is 19 characters long; otherwise the marker's own
        // waypoint is kept, so the route is left as it was.
        if(use_me == null)
        {
            String tmp = AirMateApplication.get_temporary_waypoint_name(touched_point);
            if(!tmp.equals("") && tmp.length() == 19)
            {
                use_me = new AirMateWaypoint();
                use_me.temporary = true;
                use_me.latitude = touched_point.getLatitude();
                use_me.longitude = touched_point.getLongitude();
                use_me.type = 88; // VFR perso
                use_me.name = tmp;
            }
            else
            {
                use_me = (AirMateWaypoint) marker.payload;
            }
        }

        user_flight.replace_waypoint_route((AirMateWaypoint) marker.payload, use_me);

        app.nat_hnd.ufp(user_flight, false);
        app.updated_flight_plan = true;

        redraw_user_path_line();
        redraw_user_path_markers();
        map_view.invalidate();
    }

    private void handle_click_user_path_marker(AirMateMapMarker marker)
    {
        if(marker.payload == null)
        {
            return;
        }
        AirMateWaypoint wpt = (AirMateWaypoint) marker.payload;
        GeoPoint gp = new GeoPoint(wpt.latitude, wpt.longitude);
        handle_waypoint_tap(wpt, gp, false);
    }

    /**
     * Inserts a temporary waypoint into the route where segment r of the line was dragged. Returns
     * false when nothing was inserted.
     */
    private boolean handle_drag_user_path_line(AirMateMapPolyline line, GeoPoint dragged_to, int r)
    {

        if(user_flight == null)
        {
            return false;
        }

        GeoPoint ini_pt;
        if(r < 0 || r >= line.getNumberOfPoints())
        {
            return false;
        }
        else
        {
            ini_pt = (GeoPoint) line.getPoints().get(r);
        }

        int cid = -1;
        double min_dist = Double.MAX_VALUE;

        ArrayList<GeoPoint> gpts = user_flight.get_path_gpts();


        // The route point nearest to the segment's start point gives the insertion index.
        for(int i=0;i<gpts.size();i++)
        {
            double dist = ini_pt.distanceToAsDouble(gpts.get(i));
            if(dist < min_dist)
            {
                min_dist = dist;
                cid = i;
            }
        }

        if(cid == -1)
        {
            return false;
        }

        // The index may equal path.size(). With an empty path, index 1 is mapped to 0 and any
        // other value out of range is rejected.
        if(cid < 0 || cid > user_flight.path.size())
        {
            if(user_flight.path.size() == 0 && cid == 1)
            {
                cid = 0;
            }
            else
            {
                return false;
            }
        }

        String tmp = AirMateApplication.get_temporary_waypoint_name(dragged_to);

        // The generated name must be 19 characters long, or the drag is ignored.
        if(!tmp.equals("") && tmp.length() == 19)
        {
            AirMateWaypoint use_me = new AirMateWaypoint();
            use_me.temporary = true;
            use_me.latitude = dragged_to.getLatitude();
            use_me.longitude = dragged_to.getLongitude();
            use_me.type = 88; // VFR perso
            use_me.name = tmp;

            user_flight.insert_route_direct(cid, use_me);
            app.nat_hnd.ufp(user_flight, false);
            app.updated_flight_plan = true;

            redraw_user_path_line();
            redraw_user_path_markers();
            map_view.invalidate();


        }
        else
        {
            return false;
        }



        return true;
    }

}
