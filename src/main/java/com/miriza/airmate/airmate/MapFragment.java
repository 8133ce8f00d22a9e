package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import solnefen.android.view.RangeSeekBar;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.GroundOverlay2;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.IOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

/**
 * The map screen used both in flight plan edition and in navigation. It receives map scroll and
 * zoom events, map tap events and surface callbacks.
 */
public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback {
    public static final int MAP_CENTERED_DELAY = 10;
    public static final int RESULT_DL_TILES = 43;
    protected static final int DEFAULT_INACTIVITY_DELAY_IN_MILLISECS = 200;
    protected static final float WPTS_DRAG_CLOSE_MAX_DIST_PXMUL = 0.022F;
    protected static final float WPTS_TAP_CLOSE_MAX_DIST_PXMUL = 0.027F;
    protected static final float WX_TAP_CLOSE_MAX_DIST_PXMUL = 0.027F;
    protected static final float MAP_NAV_BBOX_ENLARGE_SCALE_FACTOR = 5.0F;
    protected static final float GEOREF_PLATES_VISIBILITY_BBOX_SCALE_FACTOR = 2.0F;
    protected static final int MIN_SEC_REDRAW_LOCATION = 2;     // in seconds
    protected static final int INITIAL_POS_ZOOM_LEVEL = 9;
    protected static final boolean COMPASS_USE_REAL_COMPASS_NORTH = false;
    private int parent_type;
    private String unit_distance;
    private NavigationActivity nav_parent;
    private AirMateApplication app;
    private int color_black;
    private int color_white;
    private int color_user_path;
    private int color_user_path_lighter;
    private int color_zone_black;
    private int color_zone_black_in;
    private int color_zone_darkblue;
    private int color_zone_darkblue_in;
    private int color_zone_blue;
    private int color_zone_blue_in;
    private int color_zone_red;
    private int color_zone_red_in;
    private int color_zone_green;
    private int color_zone_green_in;
    private View fview;
    private int flightplan_id;
    private AirMateAirportInfoWindow info_window_airport;
    private AirMateAirportInfoWindow info_window_search_airport;
    private AirMateWaypointInfoWindow info_window_search_waypoint;
    private AirMateWaypointInfoWindow info_window_waypoint;
    private AirMateWaypointCreationInfoWindow info_window_wptcreation;
    private AirMateWxInfoWindow info_window_wx;
    private AirMateZonesInfoWindow info_window_zones;
    private ImageView iview_map_layers;
    private ImageView iview_map_mylocation;
    private ImageView iview_map_zoom;
    private ImageView iview_map_warning;
    private ImageView iview_map_profile;

    private boolean succeeded_pview_dl;
    private FrameLayout iwrapper_nav_mylocation;
    private FrameLayout iwrapper_map_warning;
    private boolean showing_layers_modal;
    private boolean showing_search_modal;
    private LinearLayout llyout_modal_layers;
    private HashMap<String, CheckBox> cb_overlays;
    private CheckBox cb_layers_wpvfr;
    private CheckBox cb_layers_wpifr;
    private CheckBox cb_layers_airfields;
    private CheckBox cb_layers_altiport;
    private CheckBox cb_layers_heliport;
    private CheckBox cb_layers_trackup;
    private CheckBox cb_layers_fir;
    private CheckBox cb_layers_georef;
    private CheckBox cb_layers_ulm;
    private CheckBox cb_layers_hydro;
    private CheckBox cb_layers_vor;
    private CheckBox cb_layers_ndb;
    private CheckBox cb_layers_forbidden;
    private CheckBox cb_layers_regulated;
    private CheckBox cb_layers_dangerous;
    private CheckBox cb_layers_private;
    private CheckBox cb_layers_controlled;
    private CheckBox cb_layers_grid;
    private CheckBox cb_layers_grid_details;
    private CheckBox cb_layers_meteo_winds;
    private CheckBox cb_layers_meteo_radar;
    private CheckBox cb_layers_scale;
    private CheckBox cb_layers_info;
    private CheckBox cb_layers_meteo_global;
    private CheckBox cb_layers_overlay_chart;
    private TextView tv_layers_range_start;
    private TextView tv_layers_range_end;
    private RangeSeekBar seekbar_layers_zones_range;
    private AirMateFlight user_flight;
    private LinearLayout ll_overlays_wrapper;
    private HashMap<String, Boolean> selection_overlays;
    private boolean val_layers_wpvfr;
    private boolean val_layers_wpifr;
    private boolean val_layers_airfields;
    private boolean val_layers_altiport;
    private boolean val_layers_heliport;
    private boolean val_layers_trackup;
    private boolean val_layers_fir;
    private boolean val_layers_georef;
    private boolean val_layers_ulm;
    private boolean val_layers_hydro;
    private boolean val_layers_vor;
    private boolean val_layers_ndb;
    private boolean val_layers_forbidden;
    private boolean val_layers_regulated;
    private boolean val_layers_dangerous;
    private boolean val_layers_private;
    private boolean val_layers_controlled;
    private boolean val_layers_grid;
    private boolean val_layers_grid_details;
    private boolean val_layers_meteo_winds;
    private boolean val_layers_meteo_radar;
    private boolean val_layers_scale;
    private boolean val_layers_info;
    private boolean val_layers_meteo_global;
    private boolean val_layers_overlay_chart;
    private boolean val_layers_sat_mode;
    private float val_zones_range_low;
    private float val_zones_range_high;

    private AirMateWaypoint current_uwpt_delete_item;
    private Resources res;
    private View.OnClickListener ocl_controls;
    private View.OnClickListener ocl_btn_layers;
    private boolean destroyed;
    private View.OnClickListener ocl_btn_iw_user_wpt;
    private View.OnClickListener ocl_btn_iw_path;
    private View.OnClickListener ocl_btn_iw_center_map;
    private View.OnClickListener ocl_wpt_create;
    private CompoundButton.OnCheckedChangeListener ocl_checkboxes;
    private CompoundButton.OnCheckedChangeListener ocl_checkboxes_overlays;
    private RangeSeekBar.RangeSeekBarListener ocl_seekbar_layers;
    private DisplayMetrics dm;
    private String package_name;
    private AirMateChartsInformation charts_data;
    private GeoPoint latest_location;
    private GeoPoint closest_point;
    private boolean first_fix;
    private boolean first_profile;
    private boolean first_onresume;
    private boolean profile_disabled;
    private boolean profile_mode;
    private double profile_prev_alt;
    private int profile_view_density;
    private ArrayList<String> profile_active_tiles;
    private ArrayList<AirMateNativeHandle.PViewTileInfo> profile_missing_tiles;
    private SurfaceView sview_ogl;
    private boolean currently_moving_focus;
    private AirMateMapPolyline plane2path;
    /**
     * Both maps stay null until onCreateView takes them from the parent activity or creates empty
     * ones.
     */
    private HashMap<String, Boolean> cache_georef_visibility = null;
    private HashMap<String, AirportIFRCharts> airportsIFRVisibility = null;
    private HashMap<String, AirMateNativeHandle.GeoreferencedPlateMetaData> georef_plates_metadata;
    private boolean switched_global_georef_visibility;
    private AirMateMapCompassOverlay map_overlay_compass;
    private boolean track_up_mode;
    private IOrientationProvider compass_orientation_provider;
    private boolean currently_dragging_marker;
    private WaypointsLoaderTask dataloader_wps;
    private int user_path_dragging_count = 0;
    private boolean cur_iw_airport;
    private int cur_winds_type_select;
    private int cur_selected_winds_ts;
    private int cur_selected_winds_level;
    private ArrayList<AirMateZone> zone_data;
    private WeatherLoaderTask dataloader_wx;
    private WindsRadarLoaderTask dataloader_winds_radar;
    private ArrayList<AirMateGeoreferencedPlate> georef_list;
    private ArrayList<String> radar_list;
    private Button btn_satmap;
    private AirMateTopographicMap[] local_maps;
    private File[] map_file_sources;
    private GeoReferencedPlatesInfoDownloader georef_info_downloader;
    private ZonesLoaderTask dataloader_zones;
    private ArrayList<GroundOverlay2> georef_overlays;
    private ArrayList<GroundOverlay2> radar_overlays;
    private Drawable wpt_draw_userpath_tmp;
    private String settings_profile;
    private LinearLayout llyout_trackup_box;
    private int georef_opacity;
    private AirMateSettings active_settings;
    private HashMap<String, AirMateAirport> airports;
    private AirMateAirport[] airports_bdata;
    private BoundingBox bbox_dataloader;
    private ArrayList<AirMateTopographicMap.TopoBoundingBox> bounding_boxes_overlays;
    private Button btn_ifr;
    private Button btn_vfr;
    private Button btn_winds_level;
    private Button btn_winds_ts;
    private EditText edittext_wpt;
    private GestureDetector gesture_detector_sview;
    private GestureDetector.SimpleOnGestureListener gesture_listener_sview;
    private LinearLayout ll_modal_winds;
    private ArrayList<AirMateTopographicMap> local_overlays;
    private MapEventsOverlay map_events_overlay;
    private MapMovementFineListener map_fine_listener;
    private HashMap<String, ArrayList<String>> map_grouped_overlays;
    private FolderOverlay map_overlay_grid;
    private AirMateMapOverlayWithIW map_overlay_iw;
    private AirMateMapDirectedLocationOverlay map_overlay_location;
    private RotationGestureOverlay map_overlay_rotation;
    private ScaleBarOverlay map_overlay_scalebar;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_waypoints;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_winds;
    private AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem> map_overlay_wx;
    public MapView map_view;
    private AirMateMapPolyline.OnClickDragListener ocdl_user_path;
    private View.OnClickListener ocl_btn_winds;
    private AirMateMapItemizedIconOverlay.OnItemGestureListener<AirMateWaypointOverlayItem> ocl_waypoints;
    private AirMateMapMarker.OnMarkerDragListener omdl_user_path;
    private AppCompatActivity parent;
    private SharedPreferences sp_settings;
    public ArrayList<Long> times_wpts;
    public ArrayList<Long> times_zones;
    private int tintcolor_disabled;
    private int tintcolor_enabled;
    private HashMap<String, AirMateTopographicMap> topomaps;
    private long ts_last_redraw_location;
    private AirMateMapPolyline user_path;
    private ArrayList<AirMateMapMarker> user_path_markers;
    private AlertDialog waypoint_search_dialog;
    private Drawable wpt_draw_ifr;
    private Drawable wpt_draw_ndb;
    private Drawable wpt_draw_userpath;
    private Drawable wpt_draw_vfr;
    private Drawable wpt_draw_vfr_perso;
    private Drawable wpt_draw_vor;
    private Drawable wpt_draw_vor_dme;
    private Drawable wpt_draw_vor_tac;
    private Drawable wpt_draw_vor_tacan;
    private Drawable[] wpt_draw_winds;
    private Drawable[] wpt_draw_wx;
    private Drawable wpta_civil_long;
    private Drawable wpta_civil_short;
    private Drawable wpta_heliport;
    private Drawable wpta_mil_long;
    private Drawable wpta_mil_short;
    private Drawable wpta_seaplanes;
    private Drawable wpta_ulm;
    private Drawable wpta_ulm_norunway;
    private WaypointNavArrayAdapter wptdiag_items_adapter;
    protected AirMateWeatherInfo[] wxs_data;
    private ArrayList<AirMateMapPolygon> zone_polygons;
    /**
     * Stays 0 until the first user-driven scroll. Programmatic moves never set it.
     */
    private long _mapMovedTimestamp = 0L;
    private int _navigationIconResId = -1;

   @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle bundle) {
        this.parent = (AppCompatActivity) this.getActivity();
        this.app = (AirMateApplication) this.parent.getApplication();
        this.res = parent.getResources();
        this.dm = res.getDisplayMetrics();
        this.package_name = parent.getPackageName();

        // Starts cleared so that scrolls before any programmatic move count as user moves.
        this.currently_moving_focus = false;

        this.fview = inf.inflate(R.layout.fragment_map, container, false);

        Bundle bd = this.getArguments();
        // Missing arguments fall back to -1 or an empty string, and the check below treats those
        // values as "not configured".
        this.parent_type = bd.getInt("parent_type", -1);
        this.unit_distance = bd.getString("unit_distance", "");
        this.flightplan_id = bd.getInt("flight_plan_id", -1);
        // A zoom level of 0 or less means no start position was given, and the two coordinates
        // read next are then ignored.
        int bundle_zoom_level = (bd.getInt("initial_zoom_level", -1));
        double bundle_cm_lon = bd.getDouble("initial_lon", -1.0D);
        double bundle_cm_lat = bd.getDouble("initial_lat", -1.0D);
        succeeded_pview_dl = bd.getBoolean("missing_tiles_ok", false);

        // Without a parent type or a distance unit the inflated layout is returned with no further
        // setup, so every field initialised below stays at its Java default (null, false or 0) for
        // this instance.
        if ( (this.parent_type == -1) || this.unit_distance.equals("")) {
            return this.fview;
        }
        this.times_zones = new ArrayList<>();
        this.times_wpts = new ArrayList<>();
        this.bounding_boxes_overlays = new ArrayList<>();
        this.showing_layers_modal = false;
        this.user_flight = null;
        this.closest_point = null;
        this.cb_layers_overlay_chart = null;
        // Field defaults are reset here on each view creation, since the fragment instance can
        // outlive its view.
        this.destroyed = false;
        this.first_fix = true;
        this.profile_disabled = false;
        this.first_profile = true;
        this.charts_data = null;
        this.latest_location = null;
        this.current_uwpt_delete_item = null;
        this.user_path = null;
        this.ts_last_redraw_location = 0;
        this.georef_plates_metadata = null;
        this.first_onresume = true;
        this.plane2path = null;
        this.profile_prev_alt = -1;
        this.switched_global_georef_visibility = false;
        this.profile_mode = false;
        this.georef_info_downloader = null;
        this.local_overlays = null;
        this.ocl_wpt_create = null;
        this.showing_search_modal = false;
        this.track_up_mode = false;
        this.map_overlay_grid = null;
        this.compass_orientation_provider = null;
        this.map_overlay_scalebar = null;
        this.currently_dragging_marker = false;
        this.profile_missing_tiles = new ArrayList<>();
        this.profile_active_tiles = new ArrayList<>();
        this.wptdiag_items_adapter = null;
        // Counts ongoing drags on the user path and starts at zero for each new view.
        this.user_path_dragging_count = 0;
        this.cur_iw_airport = false;
        this.cur_winds_type_select = -1;
        this.cur_selected_winds_ts = 0;
        this.cur_selected_winds_level = 0;
        this.zone_data = null;
        this.zone_polygons = new ArrayList<>();
        this.user_path_markers = new ArrayList<>();


        this.georef_overlays = new ArrayList<>();
        this.radar_overlays = new ArrayList<>();
        this.georef_list = new ArrayList<>();
        this.radar_list = new ArrayList<>();


        this.dataloader_wps = null;
        this.dataloader_zones = null;
        this.dataloader_wx = null;
        this.dataloader_winds_radar = null;
        this.bbox_dataloader = null;
        this.wpt_draw_wx = new Drawable[4];
        this.wpt_draw_winds = new Drawable[12];

        setup_colors_icons();

        this.nav_parent = null;

        this.wxs_data = null;
        this.profile_view_density = 2;
        // Density is bucketed into 1, 2 or 3. For example, 0.75 gives 1, 1.5 and 2.75 give 2, and
        // 3.5 gives 3.
        double display_density = res.getDisplayMetrics().density;
        if (display_density >= 3.0) this.profile_view_density = 3;
        else if (display_density <= 1.0) this.profile_view_density = 1;
        else this.profile_view_density = 2;

        this.topomaps = new HashMap<>();
        // Topographic maps are fetched once and cached on the application object. If the call
        // still returns null, the loop below is skipped and topomaps stays empty.
        if (this.app.topographic_maps == null) { this.app.topographic_maps = this.app.nat_hnd.get_tm(false); }
        if (this.app.topographic_maps != null) {
            for (int ii = 0; ii < this.app.topographic_maps.length; ii++) {
                // Maps are keyed by id. A repeated id keeps the last entry in the array.
                this.topomaps.put(this.app.topographic_maps[ii].id, this.app.topographic_maps[ii]);
            }
        }

        // 1: flight plan edition, 0: navigation
        if (parent_type == 1) {
            FlightPlanEditActivity flpe = (FlightPlanEditActivity) parent;
            cache_georef_visibility = flpe.cache_georef_visibility;
            airportsIFRVisibility = flpe.airportsIFRVisibility;
        } else if (parent_type == 0) {
            nav_parent = ((NavigationActivity)parent);
            cache_georef_visibility = nav_parent.cache_georef_visibility;
            airportsIFRVisibility = nav_parent.airportsIFRVisibility;
        }

        // A map created here is not stored back on the parent activity, so it lives only as long
        // as this fragment.
        if (cache_georef_visibility == null) {
            cache_georef_visibility = new HashMap<>();
        }
        if (airportsIFRVisibility == null) {
            airportsIFRVisibility = new HashMap<>();
        }

        // The georef plates cache is analysed before settings and overlays are loaded, with false
        // as the second argument.
        MapFragment.analyze_cleanup_georef_plates_cache(parent.getApplicationContext(), false);

        // Settings are loaded lazily. If the active profile has no entry, active_settings is null
        // and georef opacity keeps its default of 2.
        if (this.app.settings == null) { this.app.settings = this.app.nat_hnd.get_sts(); }
        settings_profile = this.app.settings.active_profile;
        this.active_settings = this.app.settings.settings.get(this.settings_profile);

        sp_settings = PreferenceManager.getDefaultSharedPreferences(parent.getApplicationContext());
        // Default opacity, used when no active settings profile exists.
        this.georef_opacity = 2;
        if (this.active_settings != null) {
            this.georef_opacity = this.active_settings.get_int("georef_opacity", 2);
        }

        // Layer choices are read before the UI is built. Track-up is then forced off and written
        // back, so a stored true value never carries over into a new fragment.
        this.load_layers_pref_data();
        val_layers_trackup = false;
        save_layers_pref_data();

        this.setup_ui();

        this.airports_bdata = this.app.get_airports_basic_data();
        // A null result becomes an empty array so the loop and later lookups need no null checks.
        if (this.airports_bdata == null) { this.airports_bdata = new AirMateAirport[0]; }
        this.airports = new HashMap<>();
        // Airports are keyed by code. A duplicate code keeps the last airport in the array.
        for (int ii = 0; ii < this.airports_bdata.length; ii++) { this.airports.put(this.airports_bdata[ii].code, this.airports_bdata[ii]); }

        this.local_maps = this.app.nat_hnd.get_itm();
        // A null result becomes an empty array, as with airports.
        if (local_maps == null) { local_maps = new AirMateTopographicMap[0]; }

        this.setup_overlays();
        this.setup_map();
        // The flag is raised around the programmatic zoom and centre so that onScroll does not
        // record them as a user move in _mapMovedTimestamp. Markers are then reloaded explicitly
        // for the new bounding box.
        if (bundle_zoom_level > 0) {
            this.currently_moving_focus = true;
            GeoPoint gp = new GeoPoint(bundle_cm_lat, bundle_cm_lon);
            // Zoom is set before the centre, in that order, while the move flag is raised.
            this.map_view.getController().setZoom(bundle_zoom_level);
            this.map_view.getController().setCenter(gp);
            this.currently_moving_focus = false;
            this.reload_markers(this.map_view.getBoundingBox(), this.map_view.getZoomLevel(), true, true, true, true, true);
        } else if (this.parent_type == 1) {
            this.setup_initial_position_zoom_map();
        }

        // Chart data is fetched once and then shared through the application for later fragments.
        if (this.app.current_charts_data != null) {
            this.charts_data = this.app.current_charts_data;
        } else {
            this.charts_data = this.app.nat_hnd.get_cd();
            // Stored back on the application so the next fragment reuses the same chart data.
            this.app.current_charts_data = this.charts_data;
        }

        this.georef_plates_metadata = this.app.nat_hnd.get_gfdf();
        // A null result becomes an empty map so lookups never need a null check.
        if (this.georef_plates_metadata == null) { this.georef_plates_metadata = new HashMap<>(); }

        // The finished-download handling runs only when the caller reports that the missing tiles
        // arrived and the profile view is not active.
        if (succeeded_pview_dl && !profile_mode) {
            handle_finished_downloading_missing_tiles();
        }

        return this.fview;
    }

    /**
     * Layer choices are saved first. Each overlay and loader is then released and nulled, so a
     * second call skips them.
     */
    public void on_destroy() {
        this.save_layers_pref_data();

        if (this.map_overlay_grid != null) { this.map_overlay_grid.onDetach(this.map_view); this.map_overlay_grid = null; }
        if (this.map_overlay_compass != null) { this.map_overlay_compass.onDetach(this.map_view); this.map_overlay_compass = null; }
        if (this.map_overlay_scalebar != null) { this.map_overlay_scalebar.onDetach(this.map_view); this.map_overlay_scalebar = null; }
        if (this.map_overlay_rotation != null) { this.map_overlay_rotation.onDetach(this.map_view); this.map_overlay_rotation = null; }
        // Loaders are cancelled with false and dropped. Whatever they deliver afterwards no longer
        // reaches a field of this fragment.
        if (this.dataloader_wps != null) { this.dataloader_wps.cancel(false); this.dataloader_wps = null; }
        if (this.dataloader_zones != null) { this.dataloader_zones.cancel(false); this.dataloader_zones = null; }
        if (this.dataloader_wx != null) { this.dataloader_wx.cancel(false); this.dataloader_wx = null; }
        if (this.dataloader_winds_radar != null) { this.dataloader_winds_radar.cancel(false); this.dataloader_winds_radar = null; }

        // Native profile-view resources are released only while profile mode is on, in this fixed
        // order.
        if (this.profile_mode) {
            this.app.nat_hnd.pv_hr(3, null, null);
            this.app.nat_hnd.pv_hr(1, null, null);
            this.app.nat_hnd.pvr();
        }
    }

    /**
     * Tracks user-driven map scrolling and keeps an open info window positioned over its item
     * while the map moves.
     */
    private class MapMovementFineListener implements MapListener {
        private AirMateMapOverlayWithIW map_overlay_iw;
        private MapFragment parent;

        MapMovementFineListener(AirMateMapOverlayWithIW map_overlay_iw, MapFragment parent) {
            this.parent = parent;
            this.map_overlay_iw = map_overlay_iw;
        }

        @Override
        public boolean onScroll(ScrollEvent event) {
            // Programmatic moves, flagged by currently_moving_focus, leave the last user-move
            // timestamp unchanged.
            if (!MapFragment.this.currently_moving_focus) {
                MapFragment.this._mapMovedTimestamp = AirMateApplication.get_ts();
            }
            // When there is no info window overlay, or the search modal is open, nothing is
            // repositioned, but the event is still reported as handled.
            if (map_overlay_iw == null) {
                return true;
            }
            if (parent.showing_search_modal) {
                return true;
            }
            // re-open the info window so that it follows the map
            if (map_overlay_iw.isInfoWindowShown()) {
                map_overlay_iw.closeInfoWindow();
                map_overlay_iw.showInfoWindow();
            }
            return true;
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            // Zoom events are not handled here and are reported as unhandled.
            return false;
        }
    }

    /**
     * Per-airport IFR chart selection: the chart names plus the index of the chosen one.
     */
    public class AirportIFRCharts {
        public ArrayList<String> _chartNames;
        public int _selectedIdx;

        public AirportIFRCharts() {
            this._chartNames = new ArrayList<>(5);
            // -1 means no chart is selected yet. The initial list capacity of 5 does not limit how
            // many names can be stored.
            this._selectedIdx = -1;
        }
    }

}
