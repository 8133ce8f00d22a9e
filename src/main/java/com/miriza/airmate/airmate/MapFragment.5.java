package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.SurfaceHolder;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.IOrientationProvider;

/**
 * Map screen shared by the navigation view (parent_type 0) and the flight plan editor (parent_type
 * 1). It draws the user's flight as a polyline with draggable markers and manages the tile, grid,
 * scale and compass overlays.
 */
public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback {
    private AirMateApplication app;
    private boolean val_layers_grid;
    private boolean val_layers_grid_details;
    private boolean val_layers_sat_mode;
    private boolean val_layers_scale;
    private AirMateFlight user_flight;
    private File[] map_file_sources;
    private AirMateTopographicMap[] local_maps;
    private HashMap<String, Boolean> selection_overlays;
    private HashMap<String, AirMateTopographicMap> topomaps;
    private Resources res;
    private AppCompatActivity parent;
    private int parent_type;
    public MapView map_view;
    private Drawable wpt_draw_userpath, wpt_draw_userpath_tmp;
    private String unit_distance;
    private boolean track_up_mode;
    private boolean profile_mode;
    private boolean showing_search_modal;
    private boolean cur_iw_airport;
    private boolean currently_dragging_marker;
    private boolean currently_moving_focus;
    private long ts_last_redraw_location;
    private long _mapMovedTimestamp = 0L;
    private AirMateMapOverlayWithIW map_overlay_iw;
    private AirMateMapPolyline user_path;
    private AirMateMapPolyline plane2path;
    private AirMateMapPolyline.OnClickDragListener ocdl_user_path;
    private AirMateMapMarker.OnMarkerDragListener omdl_user_path;
    private ArrayList<AirMateMapMarker> user_path_markers;
    private AirMateMapCompassOverlay map_overlay_compass;
    private ScaleBarOverlay map_overlay_scalebar;
    private FolderOverlay map_overlay_grid;
    private ArrayList<AirMateTopographicMap.TopoBoundingBox> bounding_boxes_overlays;
    private IOrientationProvider compass_orientation_provider;

    private AirMateAirportInfoWindow info_window_airport;
    private AirMateWaypointCreationInfoWindow info_window_wptcreation;
    private AirMateMapDirectedLocationOverlay map_overlay_location;

    private HashMap<String, Boolean> cache_georef_visibility = null;
    private HashMap<String, AirportIFRCharts> airportsIFRVisibility = null;

    public class AirportIFRCharts {
        public ArrayList<String> _chartNames = new ArrayList<>(5);
        /**
         * -1 means no chart is selected; otherwise it holds the index picked in the chart chooser.
         */
        public int _selectedIdx = -1;
    }

    /**
     * Rebuilds the compass for the given orientation mode. Any previous compass is removed first
     * so only one is ever on the map.
     */
    public void set_orientation(boolean track_up) {
        if (map_overlay_compass != null) {
            map_view.getOverlays().remove(map_overlay_compass);
        }
        compass_orientation_provider = new AirMateMapOrientationProvider(parent, map_view, res);
        map_overlay_compass = new AirMateMapCompassOverlay(
            parent,
            compass_orientation_provider,
            map_view, 50.0,
            res.getDisplayMetrics().density,
            track_up
        );
        // Centre sits 28 dp in from the top-right corner; on a 360 dp wide screen that is (332,
        // 28).
        map_overlay_compass.setCompassCenter(res.getConfiguration().screenWidthDp-28, 28);
        map_overlay_compass.enableCompass();
        // Index 0 puts the compass first in the overlay list, so it is drawn beneath the later
        // overlays.
        map_view.getOverlays().add(0, map_overlay_compass);
    }

    private GeoPoint latest_location, closest_point;
    /**
     * Fills the distance, bearing and ETA views for the point of the flight closest to the
     * location, then redraws and recentres the map. It does nothing without a flight or map, and
     * shows "---" when there is no destination.
     */
    public void location_update_user_path(Location location, TextView distance_view, TextView bearing_view, TextView eta_view, double speed) {
        if (user_flight == null) {
            return;
        }
        if (map_view == null) {
            return;
        }

        eta_view.setText("---");

        double local_distance, shortest_distance, destination_distance;
        Location location_of_interest;
        GeoPoint poi = null;
        boolean is_destination = false;

        if (user_flight.destination_wpt != null) {
            // Search starts from this fixed ceiling; a point farther away than it is never chosen
            // and the views fall back to "---".
            shortest_distance = 1.00074275E08;
            location_of_interest = new Location("");
            location_of_interest.setLatitude(user_flight.destination_wpt.latitude);
            location_of_interest.setLongitude(user_flight.destination_wpt.longitude);
            local_distance = location_of_interest.distanceTo(location);
            destination_distance = local_distance;
            // The destination is checked first and waypoints replace it only when strictly closer,
            // so on a tie the destination wins.
            if (local_distance < shortest_distance) {
                shortest_distance = local_distance;
                poi = new GeoPoint(user_flight.destination_wpt.latitude, user_flight.destination_wpt.longitude);
                is_destination = true;
            }

            if (user_flight.size() > 0) {
                for (int i=0; i<user_flight.size(); i++) {
                    location_of_interest = new Location("");
                    location_of_interest.setLatitude(user_flight.get(i).getLatitude());
                    location_of_interest.setLongitude(user_flight.get(i).getLongitude());
                    local_distance = location_of_interest.distanceTo(location);
                    if (local_distance < shortest_distance) {
                        shortest_distance = local_distance;
                        poi = user_flight.get(i).pt;
                        is_destination = false;
                    }
                }
            }
            if (poi != null) {
                distance_view.setText(AirMateApplication.get_distance_str(res, unit_distance, shortest_distance));
                closest_point = poi;

                location_of_interest = new Location("");
                location_of_interest.setLatitude(poi.getLatitude());
                location_of_interest.setLongitude(poi.getLongitude());
                double bearing = location.bearingTo(location_of_interest);

                // Rounds to whole degrees, then shifts bearingTo's negative half into 0..360; e.g.
                // -45.3 becomes -45, then 315, shown as "315.0 °".
                bearing = Math.round(Math.round((float) bearing * 10.0f) / 10.0);
                if (bearing < 0.0) {
                    bearing += 360.0;
                }
                bearing_view.setText(bearing + " °");

                if (speed > 0) {
                    // distanceTo gives metres, so speed is taken as metres per second. Example:
                    // 1,000,000 m at 10 m/s is 100000 s, which rounds to 1667 min and splits into
                    // 47 min, 27 h, then 3 h and 1 day, shown as "1D 03:47".
                    double time_sec = shortest_distance / speed;
                    // In minutes
                    time_sec = Math.round(Math.round(time_sec) / 60.0);

                    int mins = (int)time_sec % 60;
                    int hours_total = (int)(time_sec - mins) / 60;
                    int hours = hours_total % 24;
                    int days = (int)(hours_total - hours) / 24;

                    String eta = "";
                    if (days > 0) {
                        eta += days + "D ";
                    }
                    eta += String.format("%02d", hours) + ":";
                    eta += String.format("%02d", mins);
                    if (user_flight.destination_wpt != null) {
                        if (destination_distance >= 0.0) {
                            // The second time, to the destination, is appended only when the
                            // nearest point is a waypoint, e.g. "00:30 - 01:15".
                            if (!is_destination) {
                                // Also the time to the destination
                                eta += " - ";

                                time_sec = Math.round(Math.round(destination_distance / speed) / 60.0);

                                mins = (int)time_sec % 60;
                                hours_total = (int)(time_sec - mins) / 60;
                                hours = hours_total % 24;
                                days = (int)(hours_total - hours) / 24;
                                if (days > 0) {
                                    eta += days + "D ";
                                }
                                eta += String.format("%02d", hours) + ":";
                                eta += String.format("%02d", mins);

                            }
                        }
                    }
                    eta_view.setText(eta);
                }
            } else {
                eta_view.setText("---");
                distance_view.setText(AirMateApplication.get_distance_str(res, unit_distance, -1.0));
                bearing_view.setText("--- °");
            }
        } else {
            eta_view.setText("---");
            distance_view.setText(AirMateApplication.get_distance_str(res, unit_distance, -1.0));
            bearing_view.setText("--- °");
        }

        latest_location = new GeoPoint(location.getLatitude(), location.getLongitude());

        // Skipped while a marker is dragged, because reload_user_path removes and rebuilds every
        // marker, including the one being dragged.
        if (!currently_dragging_marker) {
            long get_ts = AirMateApplication.get_ts();
            // Path redraw is throttled to once every 2 get_ts() ticks, however often locations
            // arrive.
            if (get_ts - ts_last_redraw_location >= 2) {
                reload_user_path();
                map_view.invalidate();
                ts_last_redraw_location = get_ts;
            }
            // Recentring waits 10 get_ts() ticks after _mapMovedTimestamp and never runs over an
            // open popup, so a map the user just moved is left where it is.
            if (get_ts - _mapMovedTimestamp >= 10) {
                if (!isAnyPopupShown()) {
                    // currently_moving_focus is true only for the duration of this automatic
                    // recentre.
                    currently_moving_focus = true;
                    if (track_up_mode) {
                        // A prev_bearing of -1.0 leaves the current map orientation unchanged.
                        if (NavigationActivity.prev_bearing != -1.0) {
                            map_view.setMapOrientation((float)NavigationActivity.prev_bearing);
                        }
                    }
                    map_view.getController().animateTo(latest_location);
                    currently_moving_focus = false;
                }
            }
        }
    }

    /**
     * The old scale bar is always detached first, so switching val_layers_scale off leaves none on
     * the map.
     */
    private void setup_scale_bar() {
        if (map_overlay_scalebar != null) {
            map_view.getOverlayManager().remove(map_overlay_scalebar);
            map_overlay_scalebar.onDetach(map_view);
            map_overlay_scalebar = null;
            map_view.invalidate();
        }
        if (val_layers_scale) {
            map_overlay_scalebar = new ScaleBarOverlay(map_view);
            // 6 dp in pixels, rounded; at density 2.625 this is 6 * 2.625 + 0.5 = 16.25, so 16 px.
            int offset = (int)(6.0f * res.getDisplayMetrics().density + 0.5f);
            map_overlay_scalebar.setScaleBarOffset(offset, offset);
            map_overlay_scalebar.setMaxLength(1.6f);
            map_overlay_scalebar.setAlignBottom(false);
            map_overlay_scalebar.setAlignRight(false);
            map_overlay_scalebar.setEnableAdjustLength(true);
            map_overlay_scalebar.enableScaleBar();

            // "2" is imperial and "1" metric; any other value, including an unknown one, gives
            // nautical. unit_distance must be non-null here.
            if (unit_distance.equals("2")) {
                map_overlay_scalebar.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
            } else if (unit_distance.equals("1")) {
                map_overlay_scalebar.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
            } else {
                map_overlay_scalebar.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
            }
            map_view.getOverlays().add(map_overlay_scalebar);
            map_view.invalidate();
        }
    }

    /**
     * Installs either the local-file plus OpenStreetMap provider or the online satellite provider,
     * depending on val_layers_sat_mode.
     */
    private void setup_map_provider() {
        AirMateMapTileProvider map_provider;
        File base_map, f;
        base_map = new File(parent.getFilesDir().getAbsolutePath(), "base.ambtiles");
        if (!val_layers_sat_mode) {
            ArrayList<File> local_files = new ArrayList<>();
            // The base map file is always the first source, ahead of every local map.
            local_files.add(base_map);
            // Bounding boxes are rebuilt from scratch on each non-satellite setup.
            bounding_boxes_overlays.clear();
            for (int i = 0; i < local_maps.length; i++) {
                // A map is dropped only when explicitly deselected. A map with no entry in
                // selection_overlays is still loaded, but only explicitly selected maps found in
                // topomaps add a bounding box.
                if (selection_overlays != null) {
                    Boolean status = selection_overlays.get(local_maps[i].id);
                    if (status != null) {
                        if (!status) {
                            // Deselected maps are skipped
                            continue;
                        }
                        // We also add bounding boxes info
                        if (topomaps != null) {
                            AirMateTopographicMap loc_map = topomaps.get(local_maps[i].id);
                            if (loc_map != null) {
                                bounding_boxes_overlays.add(new AirMateTopographicMap.TopoBoundingBox(loc_map.min_lat, loc_map.max_lat, loc_map.min_lon, loc_map.max_lon));
                            }
                        }
                    }
                }
                f = new File(parent.getFilesDir().getAbsolutePath(), local_maps[i].filename);
                local_files.add(f);
            }
            map_file_sources = new File[local_files.size()];
            for (int i = 0; i < local_files.size(); i++) {
                map_file_sources[i] = local_files.get(i);
            }
            try {
                String tile_url = "https://tile.openstreetmap.org/";
                String[] baseurls = {tile_url};
                // Zoom 0 to 20 with 256 px PNG tiles.
                XYTileSource tile_source = new XYTileSource("Mapnik", 0, 20, 256, ".png", baseurls);
                SimpleRegisterReceiver module_hnd = new SimpleRegisterReceiver(parent);
                map_provider = new AirMateMapTileProvider(module_hnd, map_file_sources, tile_source, app);
            } catch (Exception e) {
                e.printStackTrace();
                parent.finish();
                return;
            }
        } else {
            OnlineTileSourceBase satellite = new OnlineTileSourceBase("MapBox-Sat", 0, 20, 256, "", new String[] {
                    "https://api.mapbox.com/styles/v1/mapbox/satellite-v9/tiles/",
            }) {
                @Override
                public String getTileURLString(long pMapTileIndex) {
                    return getBaseUrl()
                        + MapTileIndex.getZoom(pMapTileIndex) + File.separator
                        + MapTileIndex.getX(pMapTileIndex) + File.separator
                        + MapTileIndex.getY(pMapTileIndex)
                        + "@2x"
                        + "?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
                }

            };
            // Satellite mode uses no local map files.
            map_file_sources = new File[0];
            map_provider = new AirMateMapTileProvider(new SimpleRegisterReceiver(parent), map_file_sources, satellite, app);
        }
        map_view.setTileProvider(map_provider);
        map_view.invalidate();
    }

    private void setup_grid() {
        if (map_view == null) {
            return;
        }
        if (map_overlay_grid != null) {
            map_view.getOverlayManager().remove(map_overlay_grid);
            map_overlay_grid.onDetach(map_view);
            map_overlay_grid = null;
            map_view.invalidate();
        }
        if (val_layers_grid) {
            // These are static fields, so they apply to every grid built afterwards and must be
            // set before getLatLonGrid is called.
            AirMateLatLonGridlineOverlay.backgroundColor = Color.BLACK;
            AirMateLatLonGridlineOverlay.fontColor = Color.WHITE;
            AirMateLatLonGridlineOverlay.lineColor = Color.BLACK;
            if (val_layers_grid_details) {
                AirMateLatLonGridlineOverlay.show_labels = true;
            } else {
                AirMateLatLonGridlineOverlay.show_labels = false;
            }
            map_overlay_grid = AirMateLatLonGridlineOverlay.getLatLonGrid(parent, map_view);
            map_view.getOverlays().add(map_overlay_grid);
            map_view.invalidate();
        }
    }

    /**
     * Redraw order matters: path line, then the line from plane to path, then markers, and the
     * location overlay last.
     */
    private void reload_user_path() {
        redraw_user_path_line();
        // The editor (parent_type 1) never shows the plane-to-path line or the location overlay.
        if (parent_type != 1) {
            // Connects the latest fix to the closest point of the flight; it is removed whenever
            // either point is null.
            if (latest_location != null && closest_point != null) {
                if (plane2path != null) {
                    map_view.getOverlays().remove(plane2path);
                    plane2path.onDetach(map_view);
                    plane2path = null;
                }
                plane2path = new AirMateMapPolyline();
                plane2path.setWidth(10);
                plane2path.setColor(color_user_path_lighter);
                plane2path.setGeodesic(true);
                ArrayList<GeoPoint> geopoints = new ArrayList<>();
                geopoints.add(latest_location);
                geopoints.add(closest_point);
                plane2path.setPoints(geopoints);
                map_view.getOverlays().add(plane2path);
            } else {
                if (plane2path != null) {
                    map_view.getOverlays().remove(plane2path);
                    plane2path.onDetach(map_view);
                    plane2path = null;
                }
            }
        }
        redraw_user_path_markers();
        if (parent_type != 1) {
            // Removing and re-adding moves the location overlay to the end of the list, so it is
            // drawn above the path and markers.
            map_view.getOverlays().remove(map_overlay_location);
            map_view.getOverlays().add(map_overlay_location);
        }
    }

    /**
     * Markers exist only once an origin is set. path and path_wpts are read with the same index,
     * so path_wpts must have at least as many entries as path.
     */
    private void redraw_user_path_markers() {
        if (user_path_markers.size() > 0) {
            for (int i=0; i<user_path_markers.size(); i++) {
                map_view.getOverlays().remove(user_path_markers.get(i));
            }
            user_path_markers.clear();
        }
        if (user_flight.origin_wpt != null) {
            if (user_flight.path.size() > 0) {
                AirMateMapMarker marker;
                for (int i = 0; i < user_flight.path.size(); i++) {
                    marker = new AirMateMapMarker(map_view, user_flight.path_wpts.get(i));
                    marker.setInfoWindow(null);
                    marker.setDraggable(true);
                    marker.setDraggableShortPress(true);
                    marker.setDragOffset(0f);
                    if (user_flight.path_wpts.get(i).temporary) {
                        marker.setIcon(wpt_draw_userpath_tmp);
                    } else {
                        marker.setIcon(wpt_draw_userpath);
                    }
                    marker.setPosition(user_flight.path.get(i).pt);
                    marker.setOnMarkerDragListener(omdl_user_path);
                    user_path_markers.add(marker);
                    map_view.getOverlays().add(marker);
                }
            }
        }
    }

    private int color_user_path_lighter, color_user_path;
    private void redraw_user_path_line() {
        // The previous line is removed before a new one is added, so repeated redraws never stack
        // polylines.
        map_view.getOverlays().remove(user_path);

        user_path = new AirMateMapPolyline();
        user_path.setWidth(15);
        user_path.draggable = true;
        user_path.setOnClickDragListener(ocdl_user_path);
        user_path.setColor(color_user_path);
        user_path.setGeodesic(true);
        ArrayList<GeoPoint> geopoints = user_flight.get_path_gpts();
        user_path.setPoints(geopoints);
        map_view.getOverlays().add(user_path);
    }

    /**
     * clicked_entity is 0 for a waypoint, 1 for an airport and 2 for a bare map point. what_to_do
     * codes 0 to 5 edit the flight, and 6 to 8 act on the airport's georef and IFR charts.
     */
    private void handle_click_path(int what_to_do, GeoPoint clickPoint, int clicked_entity, Object obj) {
        // Doing nothing if there is no clicked object
        if (clicked_entity == 0) {
            //wpt
            if (obj == null) {
                return;
            }
        } else if (clicked_entity == 1) {
            //airport
            if (obj == null) {
                return;
            }
        }

        // A destination can only be set once an origin exists.
        if (what_to_do == 1) {
            // Set destination
            if (user_flight.origin_wpt == null) {
                return;
            }
        }

        // Captured before any change, so the editor is told only when this click sets the first
        // origin.
        boolean has_origin = false;
        if (user_flight.origin_wpt != null) {
            has_origin = true;
        }

        // Code 0 on a bare map point opens waypoint creation at that point and leaves the flight
        // untouched.
        if (clicked_entity == 2) {
            if (what_to_do == 0) {
                map_overlay_iw.closeInfoWindow();
                map_overlay_iw.setPosition(clickPoint);
                info_window_wptcreation.set_geopoint(clickPoint);
                info_window_wptcreation.set_active_flight(user_flight);
                info_window_wptcreation.set_active_wpt(null);
                info_window_wptcreation.set_from_temporary(null);
                map_view.getController().animateTo(clickPoint);
                map_overlay_iw.setInfoWindow(info_window_wptcreation);
                map_overlay_iw.showInfoWindow();
                return;
            }
        } else {
            if (clicked_entity == 1) {
                AirMateAirport this_airport = (AirMateAirport)obj;
                if (what_to_do == 0) {
                    // Set origin
                    user_flight.set_key_point_direct(0, this_airport, null);

                    cache_georef_visibility.put(this_airport.code, true);
                    reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), true, false, false, false, false);
                } else if (what_to_do == 1) {
                    // Set destination
                    user_flight.set_key_point_direct(1, this_airport, null);

                    cache_georef_visibility.put(this_airport.code, true);
                    reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), true, false, false, false, false);
                } else if (what_to_do == 2) {
                    // Add waypoint
                    user_flight.add_route_direct(this_airport, null);
                    user_flight.update_route_str();
                } else if (what_to_do == 3) {
                    // Remove waypoint
                    user_flight.remove_wpt_direct(this_airport, null);
                    user_flight.update_route_str();
                    // Dropping closest_point removes the plane-to-path line on the reload below,
                    // until the next location update finds a new closest point.
                    if (closest_point != null) {
                        closest_point = null;
                    }
                } else if (what_to_do == 4) {
                    // ALT 1
                    user_flight.set_key_point_direct(2, this_airport, null);
                } else if (what_to_do == 5) {
                    // ALT 2
                    user_flight.set_key_point_direct(3, this_airport, null);
                } else if (what_to_do == 6) {
                    // Toggles georef visibility; a missing entry counts as hidden. Turning it on
                    // clears any selected IFR chart.
                    Boolean cur_airport_visibility = cache_georef_visibility.get(this_airport.code);
                    if (cur_airport_visibility == null) {
                        cur_airport_visibility = false;
                    }
                    cache_georef_visibility.put(this_airport.code, !cur_airport_visibility);
                    if (!cur_airport_visibility) {
                        // We make sure the selection is cleared
                        AirportIFRCharts ifr_charts = airportsIFRVisibility.get(this_airport.code);
                        if (ifr_charts != null) {
                            ifr_charts._selectedIdx = -1;
                        }
                    }
                    reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), true, false, false, false, false);
                } else if (what_to_do == 7) {
                    final AirportIFRCharts ifr_charts;
                    String airportCode;
                    // IFR georef
                    ifr_charts = airportsIFRVisibility.get(this_airport.code);
                    if (ifr_charts != null) {
                        // Code 7 toggles the IFR overlay: with no chart selected it opens the
                        // chooser, otherwise it clears the selection.
                        if (ifr_charts._selectedIdx == -1) {
                            airportCode = this_airport.code;
                            chooseIFRChart(this_airport.code, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ifr_charts._selectedIdx = which;
                                        info_window_airport.switch_IFR_georef_state();
                                        // Picking a chart hides the georef, but only for an
                                        // airport that already has a visibility entry.
                                        if (cache_georef_visibility.get(airportCode) != null) {
                                            cache_georef_visibility.put(airportCode, false);
                                        }
                                        reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), true, false, false, false, false);
                                    }
                                }
                            );
                        } else {
                            ifr_charts._selectedIdx = -1;
                            info_window_airport.switch_IFR_georef_state();
                            reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), true, false, false, false, false);
                        }
                    }
                } else if (what_to_do == 8) {
                    final AirportIFRCharts ifr_charts;
                    ifr_charts = airportsIFRVisibility.get(this_airport.code);
                    // Code 8 re-picks a chart without toggling. The pick is stored only if the
                    // airport has an IFR chart entry.
                    chooseIFRChart(this_airport.code, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (ifr_charts != null) {
                                    ifr_charts._selectedIdx = which;
                                    reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), true, false, false, false, false);
                                }
                            }
                        }
                    );
                }

            } else if (clicked_entity == 0) {
                AirMateWaypoint this_waypoint = (AirMateWaypoint) obj;

                if (what_to_do == 0) {
                    // Set origin
                    user_flight.set_key_point_direct(0, null, this_waypoint);
                } else if (what_to_do == 1) {
                    // Set destination
                    user_flight.set_key_point_direct(1, null, this_waypoint);
                } else if (what_to_do == 2) {
                    // Add waypoint
                    user_flight.add_route_direct(null, this_waypoint);
                    user_flight.update_route_str();
                } else if (what_to_do == 3) {
                    // Remove waypoint
                    user_flight.remove_wpt_direct(null, this_waypoint);
                    user_flight.update_route_str();
                    if (closest_point != null) {
                        closest_point = null;
                    }
                } else if (what_to_do == 4) {
                    // ALT 1
                    user_flight.set_key_point_direct(2, null, this_waypoint);
                } else if (what_to_do == 5) {
                    // ALT 2
                    user_flight.set_key_point_direct(3, null, this_waypoint);
                }
            }
        }

        // Take action only if we had some action at that level
        if (what_to_do >= 0 && what_to_do <= 5) {

            // We set the most appropriate name to this route
            if (user_flight.name.equals("")) {
                // A name is generated only while the flight is unnamed and both end points have
                // non-empty names, e.g. "ORI - DEST".
                if ((user_flight.origin_wpt != null) && (user_flight.destination_wpt != null)) {
                    String ori, dest;
                    if (user_flight.origin_wpt.type == 88) {
                        ori = user_flight.origin_wpt.name;
                    } else {
                        ori = user_flight.origin_wpt.name;
                    }
                    if (user_flight.destination_wpt.type == 88) {
                        dest = user_flight.destination_wpt.name;
                    } else {
                        dest = user_flight.destination_wpt.name;
                    }
                    if (!ori.equals("") && !dest.equals("")) {
                        user_flight.name = ori + " - " + dest;
                    }
                }
            }

            // Only flight edits (codes 0 to 5) close the info window; the chart actions leave it
            // open.
            if (map_overlay_iw.isInfoWindowShown()) {
                showing_search_modal = false;
                cur_iw_airport = false;
                map_overlay_iw.closeInfoWindow();
            }
        }

        if (!has_origin) {
            if (user_flight.origin_wpt != null) {
                if (parent_type == 1) {
                    ((FlightPlanEditActivity)parent).origin_selected();
                }
            }
        }
        // The navigation screen is notified only while the flight has an origin or a destination.
        if (user_flight.origin_wpt != null || user_flight.destination_wpt != null) {
            if (parent_type == 0) {
                ((NavigationActivity)parent).flight_modified(user_flight);
            }
        }

        if (parent_type == 1) {
            ((FlightPlanEditActivity)parent).refresh_button_statuses();
        }

        enable_or_disable_profile_mode_button();

        if (profile_mode) {
            handle_profile_click();
            handle_profile_click();
        }

        // We update the user flight
        app.nat_hnd.ufp(user_flight, false);
        app.updated_flight_plan = true;

        // We also reload the user path
        reload_user_path();
    }
}
