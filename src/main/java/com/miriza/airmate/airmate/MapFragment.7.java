package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.GroundOverlay2;

/**
 * Map screen fragment: owns the layer checkboxes and the overlays, and starts the background
 * loaders that fill the overlays for the visible area.
 */
public class MapFragment extends Fragment
        implements MapListener, MapEventsReceiver, SurfaceHolder.Callback {

    private AppCompatActivity parent;
    private NavigationActivity nav_parent;
    private int parent_type;

    private AirMateApplication app;

    public MapView map_view;
    private Resources res;

    private CheckBox cb_layers_scale;
    private CheckBox cb_layers_grid;
    private CheckBox cb_layers_grid_details;
    private CheckBox cb_layers_trackup;

    private CheckBox cb_layers_meteo_global;
    private CheckBox cb_layers_meteo_radar;
    private CheckBox cb_layers_meteo_winds;

    private CheckBox cb_layers_fir;
    private CheckBox cb_layers_info;
    private CheckBox cb_layers_vor;
    private CheckBox cb_layers_ndb;
    private CheckBox cb_layers_georef;
    private CheckBox cb_layers_wpvfr;
    private CheckBox cb_layers_wpifr;
    private CheckBox cb_layers_airfields;
    private CheckBox cb_layers_heliport;
    private CheckBox cb_layers_ulm;
    private CheckBox cb_layers_hydro;
    private CheckBox cb_layers_altiport;
    private CheckBox cb_layers_private;

    private CheckBox cb_layers_controlled;
    private CheckBox cb_layers_regulated;
    private CheckBox cb_layers_dangerous;
    private CheckBox cb_layers_forbidden;

    private GeoPoint latest_location;

    private Button btn_satmap;

    private LinearLayout ll_modal_winds;
    private Button btn_winds_level;
    private Button btn_winds_ts;
    private int cur_winds_type_select;

    /**
     * Set only when track-up is switched on with a known position; cleared when it is switched
     * off.
     */
    private boolean track_up_mode;
    private boolean switched_global_georef_visibility;

    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_wx;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_winds;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_waypoints;

    private ArrayList<AirMateMapPolygon> zone_polygons;

    /**
     * Reset to an empty list whenever radar is switched or hidden, so the next radar load starts
     * from nothing.
     */
    private ArrayList<String> radar_list;
    private ArrayList<GroundOverlay2> radar_overlays;

    /**
     * Shared by the weather, waypoint and zone loaders; whichever starts last overwrites it, and
     * reuse checks compare against it by reference.
     */
    private BoundingBox bbox_dataloader;

    private WeatherLoaderTask dataloader_wx;
    private WindsRadarLoaderTask dataloader_winds_radar;
    private WaypointsLoaderTask dataloader_wps;
    private ZonesLoaderTask dataloader_zones;

    private boolean val_layers_fir;
    private boolean val_layers_info;
    private boolean val_layers_georef;
    private boolean val_layers_vor;
    private boolean val_layers_ndb;
    private boolean val_layers_wpvfr;
    private boolean val_layers_wpifr;
    private boolean val_layers_grid;
    private boolean val_layers_grid_details;
    private boolean val_layers_trackup;
    private boolean val_layers_scale;
    private boolean val_layers_sat_mode;

    private boolean val_layers_meteo_global;
    private boolean val_layers_meteo_radar;
    private boolean val_layers_meteo_winds;

    private boolean val_layers_airfields;
    private boolean val_layers_heliport;
    private boolean val_layers_ulm;
    private boolean val_layers_hydro;
    private boolean val_layers_altiport;
    private boolean val_layers_private;

    private boolean val_layers_controlled;
    private boolean val_layers_regulated;
    private boolean val_layers_dangerous;
    private boolean val_layers_forbidden;

    /**
     * Percentages from 0 to 100 of a 30000 ft range, not altitudes.
     */
    private float val_zones_range_low;
    private float val_zones_range_high;

    private TextView tv_layers_range_start;
    private TextView tv_layers_range_end;

    private int cur_selected_winds_level;
    private int cur_selected_winds_ts;

    /**
     * Records the new checkbox state and reloads only the data that the box affects; grid and
     * scale boxes apply at once with no reload.
     */
    private void handle_checkbox_layers(CompoundButton btn, boolean isChecked) {
        boolean reload_wx_markers = false;
        boolean reload_zone_markers = false;
        boolean reload_waypoints = false;
        boolean reload_radar = false;
        boolean reload_winds = false;

        // Track-up returns early and never triggers a marker reload.
        if (btn == cb_layers_trackup) {
            if (isChecked) {
                boolean enable_gps_checks = true;
                // Only parent type 0 can skip the permission check, and only in simulation or
                // external GPS mode; the GPS-enabled check below still runs in every case.
                if (parent_type == 0) {
                    if (nav_parent != null) {
                        if (nav_parent.sim_mode()) {
                            enable_gps_checks = false;
                        }
                        if (nav_parent.external_gps_mode()) {
                            enable_gps_checks = false;
                        }
                    }
                }
                if (enable_gps_checks) {
                    if (!check_perms_marshmallow()) {
                        // Returns before val_layers_trackup is updated, so the stored value keeps
                        // its previous state.
                        return;
                    }
                }
                if (!is_gps_enabled()) {
                    cb_layers_trackup.setChecked(false);
                    // Reset so that val_layers_trackup below matches the unchecked box.
                    isChecked = false;
                    dialog_box_no_gps();
                } else {
                    if (latest_location != null) {
                        map_view.getController().animateTo(latest_location);
                        track_up_mode = true;
                    } else {
                        Toast.makeText(parent, res.getString(R.string.nav_gps_nofix), Toast.LENGTH_SHORT).show();
                        cb_layers_trackup.setChecked(false);
                        isChecked = false;
                    }
                }
            } else {
                track_up_mode = false;
            }
            val_layers_trackup = isChecked;
            return;
        }

        if (btn == cb_layers_meteo_global) {
            val_layers_meteo_global = isChecked;
            reload_wx_markers = true;

        } else if (btn == cb_layers_meteo_radar) {
            val_layers_meteo_radar = isChecked;
            reload_radar = true;
            // Dropping the list makes the next load fetch every radar image again, not just new
            // ones.
            radar_list = new ArrayList<String>();

        } else if (btn == cb_layers_meteo_winds) {
            val_layers_meteo_winds = isChecked;
            if (isChecked) {
                ll_modal_winds.setVisibility(View.VISIBLE);
                update_winds_modal_title();
            } else {
                ll_modal_winds.setVisibility(View.GONE);
            }
            reload_winds = true;

        } else if (btn == cb_layers_fir) {
            val_layers_fir = isChecked;
            reload_zone_markers = true;
        } else if (btn == cb_layers_info) {
            val_layers_info = isChecked;
            reload_zone_markers = true;
        } else if (btn == cb_layers_controlled) {
            val_layers_controlled = isChecked;
            reload_zone_markers = true;
        } else if (btn == cb_layers_regulated) {
            val_layers_regulated = isChecked;
            reload_zone_markers = true;
        } else if (btn == cb_layers_dangerous) {
            val_layers_dangerous = isChecked;
            reload_zone_markers = true;
        } else if (btn == cb_layers_forbidden) {
            val_layers_forbidden = isChecked;
            reload_zone_markers = true;

        } else if (btn == cb_layers_vor) {
            val_layers_vor = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_ndb) {
            val_layers_ndb = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_wpifr) {
            val_layers_wpifr = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_wpvfr) {
            val_layers_wpvfr = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_georef) {
            val_layers_georef = isChecked;
            // Marks that georef visibility changed as a whole, separately from the reload flag.
            switched_global_georef_visibility = true;
            reload_waypoints = true;
        } else if (btn == cb_layers_grid) {
            val_layers_grid = isChecked;
            setup_grid();
        } else if (btn == cb_layers_grid_details) {
            val_layers_grid_details = isChecked;
            setup_grid();
        } else if (btn == cb_layers_scale) {
            val_layers_scale = isChecked;
            setup_scale_bar();
        } else if (btn == cb_layers_airfields) {
            val_layers_airfields = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_heliport) {
            val_layers_heliport = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_ulm) {
            val_layers_ulm = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_hydro) {
            val_layers_hydro = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_altiport) {
            val_layers_altiport = isChecked;
            reload_waypoints = true;
        } else if (btn == cb_layers_private) {
            val_layers_private = isChecked;
            reload_waypoints = true;
        }

        // The visible box and current zoom are passed; reload_markers enlarges the box itself.
        if (reload_wx_markers || reload_zone_markers || reload_radar || reload_waypoints || reload_winds) {
            reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), reload_waypoints, reload_zone_markers, reload_wx_markers, reload_radar, reload_winds);
        }
    }

    private void handle_button_layers(View v) {
        if (v == btn_satmap) {
            // Toggles between satellite and custom tiles; the waypoint overlay is told as well
            // because it takes the mode as a setting.
            val_layers_sat_mode = (val_layers_sat_mode == false);
            if (val_layers_sat_mode) {
                btn_satmap.setText(res.getString(R.string.nav_map).toUpperCase());
            } else {
                btn_satmap.setText(res.getString(R.string.nav_custom).toUpperCase());
            }
            setup_map_provider();
            map_overlay_waypoints.set_sat_mode(val_layers_sat_mode);
            map_view.invalidate();
        }
    }

    void update_winds_modal_title() {
        // Leaves both titles unchanged when the level index is out of range.
        if (cur_selected_winds_level >= 0 && cur_selected_winds_level < AirMateWindRecord.LEVEL_NAMES.length) {
            btn_winds_level.setText(AirMateWindRecord.LEVEL_NAMES[cur_selected_winds_level]);
            btn_winds_ts.setText(AirMateWindRecord.get_ts_name(cur_selected_winds_ts, AirMateApplication.get_ts()));
        }
    }

    /**
     * which is 0 for the altitude level and 1 for the time slot. Called with from_dialog false to
     * open the list, then again from the list click with from_dialog true and the picked position
     * as index.
     */
    private void handle_select_winds(int which, boolean from_dialog, int index) {
        if (which != 0 && which != 1) {
            return;
        }
        if (from_dialog) {
            // -1 means no choice list is open.
            cur_winds_type_select = -1;

            if (which == 0) {
                if (index < 0 || index >= AirMateWindRecord.LEVEL_NAMES.length) {
                    return;
                }
                cur_selected_winds_level = index;
                update_winds_modal_title();
                reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), false, false, false, false, true);

            } else if (which == 1) {
                if (index < 0 || index >= AirMateWindRecord.TS_IDS.length) {
                    return;
                }
                cur_selected_winds_ts = index;
                update_winds_modal_title();
                reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), false, false, false, false, true);
            }
            return;
        }

        AlertDialog.Builder abuilder = new AlertDialog.Builder(parent);
        if (which == 0) {
            abuilder.setTitle(res.getString(R.string.nav_winds_level_prompt));
        } else {
            abuilder.setTitle(res.getString(R.string.nav_winds_ts_prompt));
        }
        String[] as_wind_levels = (which == 0) ? AirMateWindRecord.LEVEL_NAMES : AirMateWindRecord.get_ts_names(AirMateApplication.get_ts());
        // Kept in a field because the click listener's own which parameter shadows this one and
        // holds the list position instead.
        cur_winds_type_select = which;
        abuilder.setItems(as_wind_levels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handle_select_winds(cur_winds_type_select, true, which);
            }
        });
        abuilder.show();
    }

    private void handle_seekbar_layers(int n_seekbar, float val) {
        if (n_seekbar == 0) {
            val_zones_range_low = val;
        } else {
            val_zones_range_high = val;
        }

        // Rounded values decide the end labels, so a low of 0.4 still shows SFC and a high of 99.6
        // still shows UNL.
        int val_low = Math.round(val_zones_range_low);
        int val_high = Math.round(val_zones_range_high);

        // Seekbar percentage of 30000 ft, shown as a flight level
        if (val_low == 0) {
            tv_layers_range_start.setText("SFC");
        } else {
            // Example: 50 gives 50 / 100 * 30000 = 15000 ft, divided by 100 gives "F 150".
            int i_alt = (int) Math.round((double) val_zones_range_low / 100.0 * 30000.0 / ((double) 100));
            tv_layers_range_start.setText("F " + i_alt);
        }

        if (val_high == 100) {
            tv_layers_range_end.setText("UNL");
        } else {
            int i_alt = (int) Math.round((double) val_zones_range_high / 100.0 * 30000.0 / ((double) 100));
            tv_layers_range_end.setText("F " + i_alt);
        }

        reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), false, true, false, false, false);
    }

    /**
     * Starts or reuses a loader for each requested kind of data, clearing overlays whose zoom
     * range excludes the current zoom: weather 3 to 8, radar 5 to 12, winds 6 to 12, waypoints and
     * zones 8 and up.
     */
    private void reload_markers(BoundingBox new_bbox, int old_zoom, boolean load_waypoints, boolean load_zone_markers, boolean load_meteo_markers, boolean load_meteo_radar, boolean load_winds) {
        BoundingBox final_bbox;
        // In degraded nav mode the visible box is used as is; otherwise it is grown five times so
        // that small pans stay inside the loaded area. If growing throws, the visible box is kept.
        if (app.nat_hnd.is_navmode_degraded()) {
            final_bbox = new_bbox;
        } else {
            final_bbox = new_bbox;
            try {
                final_bbox = new_bbox.increaseByScale(5.0f);
            } catch (Exception ex) {
            }
        }
        if (final_bbox == null) {
            return;
        }

        if (map_view.getZoomLevel() < 3 || map_view.getZoomLevel() > 8) {
            map_overlay_wx.removeAllItems(true);
        } else {
            boolean task_reused = false;
            if (load_meteo_markers) {
                if (dataloader_wx != null) {
                    if (dataloader_wx.getStatus() == AsyncTask.Status.RUNNING) {
                        // Reference comparison: a running task is reused only when handed the very
                        // same box object.
                        if (bbox_dataloader == final_bbox) {
                            task_reused = true;
                        } else {
                            dataloader_wx.cancel(true);
                        }
                    }
                    if (!task_reused) {
                        dataloader_wx = null;
                    }
                }

                if (!task_reused) {
                    if (!val_layers_meteo_global) {
                        // With global weather off, empty arrays are fed straight to the finish
                        // handler so the weather markers clear without a background task.
                        handle_marker_reload_finished(new AirMateWaypoint[0], new AirMateZone[0], new AirMateWeatherInfo[0], false, false, true);
                    } else {
                        dataloader_wx = new WeatherLoaderTask();
                        bbox_dataloader = final_bbox;
                        dataloader_wx.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, final_bbox, old_zoom, load_meteo_markers);
                    }
                }
            }
        }

        boolean load_radar = false;
        if (map_view.getZoomLevel() >= 5 && map_view.getZoomLevel() <= 12 && val_layers_meteo_radar) {
            load_radar = load_meteo_radar;
        } else {
            // Each radar overlay is taken off the map and detached before the list is emptied.
            if (radar_overlays != null) {
                for (int i = 0; i < radar_overlays.size(); i++) {
                    map_view.getOverlayManager().remove(radar_overlays.get(i));
                    radar_overlays.get(i).onDetach(map_view);
                }
                radar_overlays.clear();
            }
            radar_list = new ArrayList<String>();
        }

        boolean load_winds_slots = false;
        if (map_view.getZoomLevel() >= 6 && map_view.getZoomLevel() <= 12 && val_layers_meteo_winds) {
            load_winds_slots = load_winds;
        } else {
            map_overlay_winds.removeAllItems(true);
        }

        if (load_winds_slots || load_radar) {
            boolean task_reused = false;
            if (dataloader_winds_radar != null) {
                if (dataloader_winds_radar.getStatus() == AsyncTask.Status.RUNNING) {
                    // Reused only when the box object and both radar and winds flags match; any
                    // other running task is cancelled.
                    if (dataloader_winds_radar.get_bbox() == final_bbox) {
                        if (dataloader_winds_radar.get_reload_radar() == load_radar && dataloader_winds_radar.get_reload_winds() == load_winds_slots) {
                            task_reused = true;
                        } else {
                            dataloader_winds_radar.cancel(true);
                        }
                    } else {
                        dataloader_winds_radar.cancel(true);
                    }
                }
            }
            if (task_reused == false) {
                // With a level or time slot index out of range, no new task starts, even if a
                // running one was just cancelled.
                if (cur_selected_winds_level >= 0 && cur_selected_winds_level < AirMateWindRecord.LEVEL_NAMES.length) {
                    if (cur_selected_winds_ts >= 0 && cur_selected_winds_ts < AirMateWindRecord.TS_IDS.length) {
                        String ts_id = AirMateWindRecord.TS_IDS[cur_selected_winds_ts];
                        dataloader_winds_radar = new WindsRadarLoaderTask();
                        dataloader_winds_radar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, final_bbox, old_zoom, load_radar, load_winds_slots, cur_selected_winds_level, ts_id, parent.getApplicationContext());
                    }
                }
            }
        }

        if (map_view.getZoomLevel() >= 8) {
            boolean task_reused = false;
            if (load_waypoints) {
                if (dataloader_wps != null) {
                    if (dataloader_wps.getStatus() == AsyncTask.Status.RUNNING) {
                        if (bbox_dataloader == final_bbox) {
                            task_reused = true;
                        } else {
                            dataloader_wps.cancel(true);
                        }
                    }
                    if (!task_reused) {
                        dataloader_wps = null;
                    }
                }

                if (!task_reused) {
                    dataloader_wps = new WaypointsLoaderTask();
                    bbox_dataloader = final_bbox;
                    dataloader_wps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, final_bbox, old_zoom, load_waypoints);
                }
            }
            // Reset so that reuse of the waypoint task is not taken to mean reuse of the zone
            // task.
            task_reused = false;
            if (load_zone_markers) {
                if (dataloader_zones != null) {
                    if (dataloader_zones.getStatus() == AsyncTask.Status.RUNNING) {
                        if (bbox_dataloader == final_bbox) {
                            task_reused = true;
                        } else {
                            dataloader_zones.cancel(true);
                        }
                    }
                    if (!task_reused) {
                        dataloader_zones = null;
                    }
                }

                if (!task_reused) {
                    dataloader_zones = new ZonesLoaderTask();
                    bbox_dataloader = final_bbox;
                    dataloader_zones.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, final_bbox, old_zoom, load_zone_markers);
                }
            }
        } else {
            // Below zoom 8, zone polygons are detached and dropped and the waypoint markers
            // cleared, so nothing stale stays on screen.
            if (zone_polygons != null) {
                for (int i = 0; i < zone_polygons.size(); i++) {
                    map_view.getOverlayManager().remove(zone_polygons.get(i));
                    zone_polygons.get(i).onDetach(map_view);
                }
            }
            zone_polygons = new ArrayList<AirMateMapPolygon>();
            map_overlay_waypoints.removeAllItems(true);
        }
    }
}
