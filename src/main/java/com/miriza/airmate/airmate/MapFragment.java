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
import android.util.TypedValue;
import androidx.core.content.ContextCompat;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import java.util.Collections;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import android.content.DialogInterface;
import android.graphics.Color;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileIndex;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;
import java.util.HashSet;
import org.osmdroid.views.Projection;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.WindowManager;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import java.io.FileOutputStream;

/**
 * Implements MapListener so onScroll and onZoom, reached through the DelayedMapListener added in
 * setup_map, trigger data reloads; MapEventsReceiver so long presses and single taps on empty map
 * arrive at longPressHelper and singleTapConfirmedHelper through map_events_overlay; and
 * SurfaceHolder.Callback so the profile SurfaceView can hand its drawing surface to the native
 * renderer.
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
    /**
     * Zoom applied by setup_initial_position_zoom_map; at 9 the fragment already receives
     * waypoints, zones and plates, since those kinds need zoom 8 or 9 and above.
     */
    protected static final int INITIAL_POS_ZOOM_LEVEL = 9;
    protected static final boolean COMPASS_USE_REAL_COMPASS_NORTH = false;
    /**
     * 1 when hosted by FlightPlanEditActivity, 0 when hosted by NavigationActivity, -1 when the
     * argument was missing; many branches cast parent to one of the two activity classes according
     * to this value, so it must match the real host.
     */
    private int parent_type;
    /**
     * "2" selects imperial units, "1" metric and any other value nautical for the scale bar; "2"
     * also sets the imperial flag handed to the native profile loaders.
     */
    private String unit_distance;
    /**
     * Set only when parent_type is 0; it stays null in the flight plan editor, so every use checks
     * it or checks parent_type first.
     */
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

    /**
     * True when the fragment is created after a successful download of missing profile tiles
     * (argument missing_tiles_ok); handle_finished_downloading_missing_tiles clears it and reopens
     * the profile if nothing is still missing.
     */
    private boolean succeeded_pview_dl;
    private FrameLayout iwrapper_nav_mylocation;
    private FrameLayout iwrapper_map_warning;
    private boolean showing_layers_modal;
    private boolean showing_search_modal;
    private LinearLayout llyout_modal_layers;
    /**
     * Overlay checkboxes keyed by overlay id, or by group id for grouped overlays, so one checkbox
     * can stand for several tile archives.
     */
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
    /**
     * On/off state keyed by both individual overlay ids and group ids; setup_map_provider skips
     * local archives whose id maps to false, and handle_checkbox_overlay_layers keeps every member
     * of a group in step with the group key.
     */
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
    /**
     * Lower and upper thumbs of the zone range seek bar on a 0 to 100 scale, read as a percentage
     * of 30000 when airspace is filtered by altitude; an upper value of 100 removes the ceiling.
     */
    private float val_zones_range_low;
    private float val_zones_range_high;

    /**
     * Waypoint waiting for the delete confirmation; the Yes handler reads this field rather than
     * its own argument and then clears it.
     */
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
    /**
     * True while the terrain profile SurfaceView is shown; handle_profile_click flips it, and the
     * surface callbacks, on_resume, on_pause and on_destroy talk to the native profile only while
     * it is set.
     */
    private boolean profile_mode;
    /**
     * Last positive profile altitude received by location_update, -1 until one arrives; later
     * calls with a negative altitude reuse it.
     */
    private double profile_prev_alt;
    /**
     * 1, 2 or 3 derived from the display density in onCreateView and passed unchanged to the
     * native profile loaders.
     */
    private int profile_view_density;
    /**
     * Deduplicated profile tile names covering every route point, filled by handle_profile_click;
     * the profile_view_init_* methods give up when any of them cannot be resolved on disk.
     */
    private ArrayList<String> profile_active_tiles;
    private ArrayList<AirMateNativeHandle.PViewTileInfo> profile_missing_tiles;
    private SurfaceView sview_ogl;
    /**
     * Set around programmatic setZoom, setCenter and animateTo calls so onScroll, onZoom and the
     * fine listener ignore events raised while it is set, and _mapMovedTimestamp only records
     * moves made by the user.
     */
    private boolean currently_moving_focus;
    private AirMateMapPolyline plane2path;
    /**
     * Per airport code, whether its non-IFR georeferenced plates are shown; taken from the hosting
     * activity so choices outlive this fragment, with null meaning never decided.
     */
    private HashMap<String, Boolean> cache_georef_visibility = null;
    /**
     * Per airport code, the IFR chart names found by GeoReferencedPlatesInfoDownloader and the
     * selected index (-1 for none); an airport with no entry has not been queried for IFR charts
     * yet.
     */
    private HashMap<String, AirportIFRCharts> airportsIFRVisibility = null;
    /**
     * Georeferencing metadata by airport code, loaded from native storage and extended by the
     * downloader tasks as they fetch missing entries.
     */
    private HashMap<String, AirMateNativeHandle.GeoreferencedPlateMetaData> georef_plates_metadata;
    /**
     * Set when the georef checkbox changes so the next plate reload replaces a running downloader
     * even for the same box; the check in handle_marker_reload_finished consumes it.
     */
    private boolean switched_global_georef_visibility;
    private AirMateMapCompassOverlay map_overlay_compass;
    private boolean track_up_mode;
    private IOrientationProvider compass_orientation_provider;
    /**
     * True between marker drag start and end; location_update_user_path skips its periodic route
     * redraw and recentering meanwhile, so the markers being dragged are not rebuilt mid-drag.
     */
    private boolean currently_dragging_marker;
    private WaypointsLoaderTask dataloader_wps;
    /**
     * Number of onMarkerDrag callbacks since the drag began; zero at drag end means the marker was
     * only tapped.
     */
    private int user_path_dragging_count = 0;
    private boolean cur_iw_airport;
    /**
     * Which winds chooser is open (0 level, 1 time slot, -1 none); the list click handler reads it
     * because its own which argument is the chosen row.
     */
    private int cur_winds_type_select;
    private int cur_selected_winds_ts;
    private int cur_selected_winds_level;
    /**
     * Every zone with points from the last airspace load, including zones filtered out of display;
     * longPressHelper searches this list.
     */
    private ArrayList<AirMateZone> zone_data;
    private WeatherLoaderTask dataloader_wx;
    private WindsRadarLoaderTask dataloader_winds_radar;
    private ArrayList<AirMateGeoreferencedPlate> georef_list;
    /**
     * Sorted file names of the radar images currently drawn, compared with each new fetch to skip
     * identical redraws; replaced by an empty list to force the next fetch to redraw.
     */
    private ArrayList<String> radar_list;
    private Button btn_satmap;
    /**
     * Installed tile archives from native storage, never null once onCreateView has run;
     * setup_overlays and setup_map_provider look their ids up in topomaps.
     */
    private AirMateTopographicMap[] local_maps;
    private File[] map_file_sources;
    private GeoReferencedPlatesInfoDownloader georef_info_downloader;
    private ZonesLoaderTask dataloader_zones;
    private ArrayList<GroundOverlay2> georef_overlays;
    private ArrayList<GroundOverlay2> radar_overlays;
    private Drawable wpt_draw_userpath_tmp;
    private String settings_profile;
    private LinearLayout llyout_trackup_box;
    /**
     * Opacity setting 0, 1 or 2 (default 2) handed to GeoReferencedPlatesInfoDownloader, which
     * converts it to an alpha value.
     */
    private int georef_opacity;
    private AirMateSettings active_settings;
    private HashMap<String, AirMateAirport> airports;
    private AirMateAirport[] airports_bdata;
    /**
     * Bounding box of the most recently started weather, waypoint or zone task; one field shared
     * by all three and compared by reference to decide whether a running task can be kept.
     */
    private BoundingBox bbox_dataloader;
    /**
     * Extents of the enabled overlay maps, rebuilt by setup_map_provider; unless the overlay chart
     * option is on, markers and zones inside any of them are created but not displayed.
     */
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
    /**
     * Group id to the ids of the overlay maps that belong to that group.
     */
    private HashMap<String, ArrayList<String>> map_grouped_overlays;
    private FolderOverlay map_overlay_grid;
    /**
     * Single anchor overlay that shows whichever info window is set on it, so only one info window
     * is open at a time.
     */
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
    /**
     * Application-clock seconds of the last route redraw triggered by a location update.
     */
    private long ts_last_redraw_location;
    /**
     * Route polyline; redraw_user_path_line replaces the object each time, so references to it go
     * stale after a redraw.
     */
    private AirMateMapPolyline user_path;
    /**
     * Draggable markers, one per intermediate path point, rebuilt by redraw_user_path_markers.
     */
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
    /**
     * Weather stations loaded by WeatherLoaderTask on its first run with a non-empty result and
     * then only filtered for each new box.
     */
    protected AirMateWeatherInfo[] wxs_data;
    /**
     * Airspace polygons currently on the map; removed and detached before each rebuild.
     */
    private ArrayList<AirMateMapPolygon> zone_polygons;
    /**
     * Application-clock seconds of the last user scroll or zoom; location_update_user_path
     * recenters on the aircraft only once 10 seconds have passed without one.
     */
    private long _mapMovedTimestamp = 0L;
    /**
     * Plane icon id kept when setNavigationPlaneIcon runs before the location overlay exists;
     * setup_map applies it.
     */
    private int _navigationIconResId = -1;

   /**
    * Reads launch arguments, wires shared state from the hosting activity and the application,
    * then builds everything in a fixed order: layer flags are loaded before setup_ui because the
    * checkboxes take their initial state from them, setup_overlays runs after setup_ui because it
    * fills ll_overlays_wrapper, and setup_map runs after setup_overlays because setup_map_provider
    * reads selection_overlays. The map is then placed from the initial_* arguments or, in the
    * flight plan editor, by setup_initial_position_zoom_map.
    */
   @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle bundle) {
        this.parent = (AppCompatActivity) this.getActivity();
        this.app = (AirMateApplication) this.parent.getApplication();
        this.res = parent.getResources();
        this.dm = res.getDisplayMetrics();
        this.package_name = parent.getPackageName();

        this.currently_moving_focus = false;

        this.fview = inf.inflate(R.layout.fragment_map, container, false);

        Bundle bd = this.getArguments();
        // parent_type and unit_distance are required; flight_plan_id, the initial zoom and center
        // and missing_tiles_ok are optional with -1 or false defaults.
        this.parent_type = bd.getInt("parent_type", -1);
        this.unit_distance = bd.getString("unit_distance", "");
        this.flightplan_id = bd.getInt("flight_plan_id", -1);
        int bundle_zoom_level = (bd.getInt("initial_zoom_level", -1));
        double bundle_cm_lon = bd.getDouble("initial_lon", -1.0D);
        double bundle_cm_lat = bd.getDouble("initial_lat", -1.0D);
        succeeded_pview_dl = bd.getBoolean("missing_tiles_ok", false);

        // Without a parent type or a distance unit only the inflated layout is returned; none of
        // the fields, listeners or overlays below are set up in that case.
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
        // -1 marks "no altitude yet"; location_update stores only positive values here.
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
        // Four weather icons indexed by flight category minus one and twelve wind barbs indexed by
        // speed bucket; setup_colors_icons fills both arrays.
        this.wpt_draw_wx = new Drawable[4];
        this.wpt_draw_winds = new Drawable[12];

        setup_colors_icons();

        this.nav_parent = null;

        this.wxs_data = null;
        this.profile_view_density = 2;
        // Example: a display density of 2.75 gives 2, 3.0 gives 3 and 0.75 gives 1.
        double display_density = res.getDisplayMetrics().density;
        if (display_density >= 3.0) this.profile_view_density = 3;
        else if (display_density <= 1.0) this.profile_view_density = 1;
        else this.profile_view_density = 2;

        this.topomaps = new HashMap<>();
        // The topographic map list is cached on the application; topomaps indexes it by id for
        // setup_overlays, setup_map_provider and the overlay bounding boxes.
        if (this.app.topographic_maps == null) { this.app.topographic_maps = this.app.nat_hnd.get_tm(false); }
        if (this.app.topographic_maps != null) {
            for (int ii = 0; ii < this.app.topographic_maps.length; ii++) {
                this.topomaps.put(this.app.topographic_maps[ii].id, this.app.topographic_maps[ii]);
            }
        }

        // 1: flight plan edition, 0: navigation
        if (parent_type == 1) {
            // Visibility caches belong to the activity so that choices survive a new fragment;
            // both activity classes expose fields with the same names.
            FlightPlanEditActivity flpe = (FlightPlanEditActivity) parent;
            cache_georef_visibility = flpe.cache_georef_visibility;
            airportsIFRVisibility = flpe.airportsIFRVisibility;
        } else if (parent_type == 0) {
            nav_parent = ((NavigationActivity)parent);
            cache_georef_visibility = nav_parent.cache_georef_visibility;
            airportsIFRVisibility = nav_parent.airportsIFRVisibility;
        }

        // The activity may not have created its caches yet, and other parent types supply none;
        // maps created here stay local to this fragment.
        if (cache_georef_visibility == null) {
            cache_georef_visibility = new HashMap<>();
        }
        if (airportsIFRVisibility == null) {
            airportsIFRVisibility = new HashMap<>();
        }

        // Purges plate overlay PNGs older than six days on every creation; false keeps the recent
        // ones.
        MapFragment.analyze_cleanup_georef_plates_cache(parent.getApplicationContext(), false);

        // Settings are loaded once and cached on the application; active_settings is the map for
        // the active profile and may be null, in which case the layer flags keep their field
        // defaults.
        if (this.app.settings == null) { this.app.settings = this.app.nat_hnd.get_sts(); }
        settings_profile = this.app.settings.active_profile;
        this.active_settings = this.app.settings.settings.get(this.settings_profile);

        sp_settings = PreferenceManager.getDefaultSharedPreferences(parent.getApplicationContext());
        this.georef_opacity = 2;
        if (this.active_settings != null) {
            this.georef_opacity = this.active_settings.get_int("georef_opacity", 2);
        }

        // Writes the loaded flags straight back; track-up is not among the keys
        // save_layers_pref_data stores, so it always starts off.
        this.load_layers_pref_data();
        val_layers_trackup = false;
        save_layers_pref_data();

        this.setup_ui();

        // Airport index by code, used by the waypoint selection dialog adapter; an empty array
        // stands in when the application has no data.
        this.airports_bdata = this.app.get_airports_basic_data();
        if (this.airports_bdata == null) { this.airports_bdata = new AirMateAirport[0]; }
        this.airports = new HashMap<>();
        for (int ii = 0; ii < this.airports_bdata.length; ii++) { this.airports.put(this.airports_bdata[ii].code, this.airports_bdata[ii]); }

        // get_itm may return null; the empty array lets setup_overlays and setup_map_provider loop
        // without null checks.
        this.local_maps = this.app.nat_hnd.get_itm();
        if (local_maps == null) { local_maps = new AirMateTopographicMap[0]; }

        this.setup_overlays();
        this.setup_map();
        // A positive initial zoom restores a caller-provided view; the focus flag keeps these
        // programmatic moves from counting as user moves, and markers are loaded explicitly for
        // the restored view.
        if (bundle_zoom_level > 0) {
            this.currently_moving_focus = true;
            GeoPoint gp = new GeoPoint(bundle_cm_lat, bundle_cm_lon);
            this.map_view.getController().setZoom(bundle_zoom_level);
            this.map_view.getController().setCenter(gp);
            this.currently_moving_focus = false;
            this.reload_markers(this.map_view.getBoundingBox(), this.map_view.getZoomLevel(), true, true, true, true, true);
        } else if (this.parent_type == 1) {
            this.setup_initial_position_zoom_map();
        }

        // Charts information is cached on the application so this fragment and the plate
        // downloader work on the same object.
        if (this.app.current_charts_data != null) {
            this.charts_data = this.app.current_charts_data;
        } else {
            this.charts_data = this.app.nat_hnd.get_cd();
            this.app.current_charts_data = this.charts_data;
        }

        // Metadata map shared with every downloader task started later, which adds entries to it.
        this.georef_plates_metadata = this.app.nat_hnd.get_gfdf();
        if (this.georef_plates_metadata == null) { this.georef_plates_metadata = new HashMap<>(); }

        // Returning from the missing-tiles download: the profile opens if every tile is now
        // present.
        if (succeeded_pview_dl && !profile_mode) {
            handle_finished_downloading_missing_tiles();
        }

        return this.fview;
    }

    /**
     * Public teardown the hosting activity calls itself: it persists the layer flags, detaches the
     * overlays this fragment created, cancels every loader and shuts down the native profile with
     * the same command sequence used when leaving profile mode.
     */
    public void on_destroy() {
        this.save_layers_pref_data();

        if (this.map_overlay_grid != null) { this.map_overlay_grid.onDetach(this.map_view); this.map_overlay_grid = null; }
        if (this.map_overlay_compass != null) { this.map_overlay_compass.onDetach(this.map_view); this.map_overlay_compass = null; }
        if (this.map_overlay_scalebar != null) { this.map_overlay_scalebar.onDetach(this.map_view); this.map_overlay_scalebar = null; }
        if (this.map_overlay_rotation != null) { this.map_overlay_rotation.onDetach(this.map_view); this.map_overlay_rotation = null; }
        // cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so no result reaches the fragment.
        if (this.dataloader_wps != null) { this.dataloader_wps.cancel(false); this.dataloader_wps = null; }
        if (this.dataloader_zones != null) { this.dataloader_zones.cancel(false); this.dataloader_zones = null; }
        if (this.dataloader_wx != null) { this.dataloader_wx.cancel(false); this.dataloader_wx = null; }
        if (this.dataloader_winds_radar != null) { this.dataloader_winds_radar.cancel(false); this.dataloader_winds_radar = null; }

        // Same sequence as leaving profile mode in handle_profile_click: commands 3 and 1, then
        // pvr.
        if (this.profile_mode) {
            this.app.nat_hnd.pv_hr(3, null, null);
            this.app.nat_hnd.pv_hr(1, null, null);
            this.app.nat_hnd.pvr();
        }
    }

    /**
     * Listener added directly to the map, so it sees every scroll immediately, unlike the
     * fragment's own onScroll, which runs through a DelayedMapListener. It records user scrolls
     * for the auto-recenter timer and keeps an open info window attached to its geographic anchor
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
            // Scrolls caused by programmatic recentering are not counted, otherwise following the
            // aircraft would keep postponing itself.
            if (!MapFragment.this.currently_moving_focus) {
                MapFragment.this._mapMovedTimestamp = AirMateApplication.get_ts();
            }
            if (map_overlay_iw == null) {
                return true;
            }
            // A search result window is not re-anchored; the map's touch listener and the
            // fragment's onScroll close it instead.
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
            // Zoom timing and reloads are handled by the fragment's own delayed onZoom.
            return false;
        }
    }

    /**
     * Per-airport IFR chart list: names in the order the downloader found them and the selected
     * index, -1 when no IFR chart is shown.
     */
    public class AirportIFRCharts {
        public ArrayList<String> _chartNames;
        public int _selectedIdx;

        public AirportIFRCharts() {
            this._chartNames = new ArrayList<>(5);
            this._selectedIdx = -1;
        }
    }

	/**
	 * Writes the overlay chart flag and one boolean per selection_overlays key to
	 * SharedPreferences, committing each one synchronously. Keys are
	 * am_settings_nav_layers_overlay_ followed by the overlay or group id, the same keys
	 * setup_overlays reads back.
	 */
	private void save_overlay_values() {
		if (sp_settings == null) {
			// non applicable
			return;
		}
		if (selection_overlays == null) {
			// les overlays sont absents
			return;
		}
		// on commence par la carte dediee
		if (cb_layers_overlay_chart != null) {
			// Saved only when the chart row exists, which setup_overlays creates only when at
			// least one overlay map is installed.
			sp_settings.edit().putBoolean(
					"am_settings_nav_layers_overlay_chart", val_layers_overlay_chart).commit();
		}
		// Each key is committed separately; grouped overlays end up stored under both their own
		// ids and the group id.
		for (HashMap.Entry<String, Boolean> selection_overlay: selection_overlays.entrySet()) {
			String overlay_id = selection_overlay.getKey();
			boolean checked = selection_overlay.getValue();
			sp_settings.edit().putBoolean(
					"am_settings_nav_layers_overlay_" + overlay_id, checked).commit();
		}
	}

	/**
	 * Builds the overlay section of the layers panel from installed maps whose topomaps entry has
	 * content OVERLAY. The first pass fills local_overlays, selection_overlays and
	 * map_grouped_overlays; the second creates one checkbox row per ungrouped overlay and one per
	 * group; a final row controls the overlay chart option. Saved states default to on for maps
	 * and off for the chart option.
	 */
	private void setup_overlays() {
		if (local_maps == null) {
			// carte non adequate
			return;
		}
		if (topomaps == null) {
			// carte non adequate
			return;
		}
		local_overlays = new ArrayList<>();
		selection_overlays = new HashMap<>();
		cb_overlays = new HashMap<>();
		map_grouped_overlays = new HashMap<>();
		// on commence par reconstituer la liste des overlays configures
		for (int k = 0; k < local_maps.length; k++) {
			// Only maps present in topomaps with content OVERLAY become entries here; any other
			// map has no selection entry and setup_map_provider always loads it.
			AirMateTopographicMap atm = topomaps.get(local_maps[k].id);
			boolean is_overlay = (atm != null && atm.content.equals("OVERLAY"));
			if (is_overlay && atm != null) {
				// on ajoute l'overlay a la liste propre
				local_overlays.add(atm);
				boolean is_grouped = atm.is_grouped();
				// Grouped overlays share a first-level group id; members are collected so one
				// group checkbox can toggle them all.
				if (is_grouped) {
					String level1 = atm.get_grouped_data(1);
					ArrayList<String> grouped_overlays = map_grouped_overlays.get(level1);
					if (grouped_overlays == null) {
						grouped_overlays = new ArrayList<>();
					}
					grouped_overlays.add(atm.id);
					map_grouped_overlays.put(level1, grouped_overlays);
				}
				// on verifie si on a une valeur dans les preferences
				boolean previous = true;
				String real_id = atm.id;
				if (sp_settings != null) {
					if (is_grouped) {
						real_id = atm.get_grouped_data(1);
						if (real_id.equals("")) {
							real_id = atm.id;
						}
					}
					previous = sp_settings.getBoolean(
							"am_settings_nav_layers_overlay_" + real_id, true);
				}
				selection_overlays.put(atm.id, previous);
				if (is_grouped) {
					selection_overlays.put(real_id, previous);
				}
			}
		}
		// et on continue par la creation graphique des entrees
		int padding = Math.round(AirMateApplication.dp2px(res, 2));
		// on liste d'abord les groupes
		HashMap<String, Boolean> grouped_overlays_list = new HashMap<>();
		for (int k = 0; k < local_overlays.size(); k++) {
			String cb_id = "";
			String cb_name = "";
			boolean is_grouped = local_overlays.get(k).is_grouped();
			// A group row is created only once, on the first member with a non-empty group id and
			// name; later members of that group are skipped through grouped_overlays_list.
			if (is_grouped) {
				cb_id = local_overlays.get(k).get_grouped_data(1);
				if (cb_id.equals("")) {
					// on discard celle ci
					continue;
				}
				if (grouped_overlays_list.get(cb_id) != null) {
					// on a deja fait ce groupe ci
					continue;
				}
				// The group's display name is level 2 of the grouped data; a group without a name
				// gets no row.
				cb_name = local_overlays.get(k).get_grouped_data(2);
				if (cb_name.equals("")) {
					// on discard celle ci
					continue;
				}
				grouped_overlays_list.put(cb_id, true);
			} else {
				// Ungrouped overlays use their own id and description.
				cb_id = local_overlays.get(k).id;
				cb_name = local_overlays.get(k).description;
			}
			LinearLayout ll_row = new LinearLayout(parent);
			ll_row.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp_row.setMargins(padding, padding, padding, padding);
			ll_row.setLayoutParams(llp_row);
			ll_row.setBackgroundColor(color_white);
			TextView tview_description = new TextView(parent);
			LinearLayout.LayoutParams llp_tview_description = new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1);
			tview_description.setLayoutParams(llp_tview_description);
			tview_description.setPadding(padding, padding, padding, padding);
			tview_description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tview_description.setTextColor(color_black);
			tview_description.setText(cb_name);
			CheckBox cb_overlay = new CheckBox(parent);
			LinearLayout.LayoutParams llp_cb_overlay = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			cb_overlay.setLayoutParams(llp_cb_overlay);
			ll_row.addView(tview_description);
			ll_row.addView(cb_overlay);
			ll_overlays_wrapper.addView(ll_row);
			// The checkbox starts from the state read in the first pass.
			if (selection_overlays.get(cb_id)) {
				cb_overlay.setChecked(true);
			} else {
				cb_overlay.setChecked(false);
			}
			// The listener is attached after setChecked, so the initial state does not trigger a
			// reload.
			cb_overlay.setOnCheckedChangeListener(ocl_checkboxes_overlays);
			cb_overlays.put(cb_id, cb_overlay);
		}
		// The chart row exists only when at least one overlay map was found; it controls
		// val_layers_overlay_chart, which decides whether items inside overlay extents are
		// displayed.
		if (local_overlays.size() > 0) {
			// on cree l'entree de la chart
			LinearLayout ll_row = new LinearLayout(parent);
			ll_row.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp_row.setMargins(padding, padding, padding, padding);
			ll_row.setLayoutParams(llp_row);
			ll_row.setBackgroundColor(color_white);
			TextView tview_description = new TextView(parent);
			LinearLayout.LayoutParams llp_tview_description = new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1);
			tview_description.setLayoutParams(llp_tview_description);
			tview_description.setPadding(padding, padding, padding, padding);
			tview_description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tview_description.setTextColor(color_black);
			tview_description.setText(res.getString(R.string.nav_overlay));
			CheckBox cb_overlay = new CheckBox(parent);
			LinearLayout.LayoutParams llp_cb_overlay = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			cb_overlay.setLayoutParams(llp_cb_overlay);
			ll_row.addView(tview_description);
			ll_row.addView(cb_overlay);
			ll_overlays_wrapper.addView(ll_row);
			// The chart option defaults to off, so by default markers and zones under enabled
			// overlay maps are hidden.
			boolean previous = false;
			if (sp_settings != null) {
				previous = sp_settings.getBoolean("am_settings_nav_layers_overlay_chart", false);
			}
			cb_overlay.setChecked(previous);
			val_layers_overlay_chart = previous;
			cb_overlay.setOnCheckedChangeListener(ocl_checkboxes_overlays);
			cb_layers_overlay_chart = cb_overlay;
		}
		// et on en profite pour sauver les valeurs, si besoin
		save_overlay_values();
	}

	/**
	 * Called when the fragment is created after the missing-tile download flow. It rechecks the
	 * tiles listed in app.current_profile_dl, clears that list, and opens the profile only if none
	 * is still missing; otherwise the map stays as it is.
	 */
	private void handle_finished_downloading_missing_tiles() {
		succeeded_pview_dl = false;
		// on verifie s'il manque encore des tuiles de profil
		if (app.current_profile_dl != null) {
			if (app.current_profile_dl.size() > 0) {
				// on a des donnees a aller chercher
				ArrayList<String> file_list = new ArrayList<>();
				for (int k = 0; k < app.current_profile_dl.size(); k++) {
					// The orig names of the requested tiles are what get_missing_pview_tiles
					// checks.
					file_list.add(app.current_profile_dl.get(k).orig);
				}
				ArrayList<AirMateNativeHandle.PViewTileInfo> fail_list =
						AirMateNativeHandle.get_missing_pview_tiles(parent, file_list);
				app.current_profile_dl.clear();
				if (fail_list.size() == 0) {
					handle_profile_click();
				}
			}
		}
	}

	/**
	 * Handles the overlay checkboxes built by setup_overlays. The chart option only flips
	 * val_layers_overlay_chart and reloads markers; a map or group checkbox updates
	 * selection_overlays for itself and every member, rebuilds the tile provider so deselected
	 * archives drop out, and also reloads markers because bounding_boxes_overlays changed.
	 */
	private void handle_checkbox_overlay_layers(CompoundButton buttonView, boolean isChecked) {
		if (local_overlays == null) {
			// on gere pas
			return;
		}
		if (map_grouped_overlays == null) {
			// on gere pas
			return;
		}
		if (cb_overlays == null) {
			// on gere pas
			return;
		}
		if (selection_overlays == null) {
			// on gere pas
			return;
		}
		boolean found = false;
		boolean provider_changed = false;
		// on commence par la chart
		if (cb_layers_overlay_chart != null && buttonView == cb_layers_overlay_chart) {
			val_layers_overlay_chart = isChecked;
			found = true;
		} else {
			// on trouve dans la liste la matching value
			for (HashMap.Entry<String, CheckBox> cbo: cb_overlays.entrySet()) {
				String overlay_id = cbo.getKey();
				CheckBox overlay_cb = cbo.getValue();
				// Checkboxes are matched by identity against the map built in setup_overlays.
				if (overlay_cb == buttonView) {
					// on modifie la valeur dans les overlays
					selection_overlays.put(overlay_id, isChecked);
					// For a group key map_grouped_overlays lists the member ids; for a plain
					// overlay id it returns null.
					ArrayList<String> grouped_list = map_grouped_overlays.get(overlay_id);
					if (grouped_list != null) {
						for (int k = 0; k < grouped_list.size(); k++) {
							String orig_id = grouped_list.get(k);
							selection_overlays.put(orig_id, isChecked);
						}
					}
					provider_changed = true;
					found = true;
					break;
				}
			}
		}
		if (provider_changed) {
			// Rebuilding the provider also refreshes bounding_boxes_overlays, which the
			// hidden-item checks in the following reload use.
			setup_map_provider();
			map_view.invalidate();
		}
		if (found) {
			// on met a jour les points d'interets
			reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(),
					true, true, true, true, true);
		}
		// Saves every overlay state after each change, found or not.
		save_overlay_values();
	}

	/**
	 * Resolves colors and drawables once; parent and res must already be set. The icon arrays are
	 * allocated here if still null because handle_marker_reload_finished and
	 * handle_winds_fetch_data_finished index them by fixed positions.
	 */
	private void setup_colors_icons() {
		tintcolor_enabled = ContextCompat.getColor(parent, R.color.blue_controls);
		tintcolor_disabled = ContextCompat.getColor(parent, R.color.light_grey);
		color_black = ContextCompat.getColor(parent, R.color.black);
		color_white = ContextCompat.getColor(parent, R.color.white);
		color_zone_red = ContextCompat.getColor(parent, R.color.red_zone);
		color_zone_red_in = ContextCompat.getColor(parent, R.color.red_zone_inside);
		color_zone_blue = ContextCompat.getColor(parent, R.color.blue_zone);
		color_zone_blue_in = ContextCompat.getColor(parent, R.color.blue_zone_inside);
		color_user_path = ContextCompat.getColor(parent, R.color.user_path);
		color_user_path_lighter = ContextCompat.getColor(parent, R.color.user_path_lighter);
		color_zone_darkblue = ContextCompat.getColor(parent, R.color.darkblue_zone);
		color_zone_darkblue_in = ContextCompat.getColor(parent, R.color.darkblue_zone_inside);
		color_zone_green = ContextCompat.getColor(parent, R.color.fir_green);
		color_zone_green_in = ContextCompat.getColor(parent, R.color.fir_green_inside);
		color_zone_black = ContextCompat.getColor(parent, R.color.zone_black);
		color_zone_black_in = ContextCompat.getColor(parent, R.color.zone_black_inside);
		wpt_draw_vor = res.getDrawable(R.drawable.wp_vor);
		wpt_draw_vor_tac = res.getDrawable(R.drawable.wp_vortac);
		wpt_draw_vor_dme = res.getDrawable(R.drawable.wp_vor_dme);
		wpt_draw_vor_tacan = res.getDrawable(R.drawable.wp_tacan);
		wpt_draw_ndb = res.getDrawable(R.drawable.wp_ndb);
		wpt_draw_ifr = res.getDrawable(R.drawable.wp_waypoint_small);
		wpt_draw_vfr = res.getDrawable(R.drawable.wp_wpw_small);
		wpt_draw_vfr_perso = res.getDrawable(R.drawable.wp_wfr);
		wpta_civil_long = res.getDrawable(R.drawable.chart_aptype_long_rw_nav);
		wpta_civil_short = res.getDrawable(R.drawable.chart_aptype_short_rw_nav);
		wpta_mil_long = res.getDrawable(R.drawable.chart_aptype_long_military_nav);
		wpta_mil_short = res.getDrawable(R.drawable.chart_aptype_short_military_nav);
		wpta_ulm = res.getDrawable(R.drawable.chart_aptype_ulm_nav);
		wpta_ulm_norunway = res.getDrawable(R.drawable.chart_aptype_ulm_norunway_nav);
		wpta_heliport = res.getDrawable(R.drawable.chart_aptype_heliport_nav);
		wpta_seaplanes = res.getDrawable(R.drawable.chart_aptype_seaplanes_nav);
		wpt_draw_userpath = res.getDrawable(R.drawable.wp_userpath);
		wpt_draw_userpath_tmp = res.getDrawable(R.drawable.wp_userpath_tmp);
		if (wpt_draw_wx == null) {
			wpt_draw_wx = new Drawable[4];
		}
		wpt_draw_wx[0] = res.getDrawable(R.drawable.wp_wx_01);
		wpt_draw_wx[1] = res.getDrawable(R.drawable.wp_wx_02);
		wpt_draw_wx[2] = res.getDrawable(R.drawable.wp_wx_03);
		wpt_draw_wx[3] = res.getDrawable(R.drawable.wp_wx_04);
		if (wpt_draw_winds == null) {
			wpt_draw_winds = new Drawable[12];
		}
		wpt_draw_winds[0] = res.getDrawable(R.drawable.barb00);
		wpt_draw_winds[1] = res.getDrawable(R.drawable.barb01);
		wpt_draw_winds[2] = res.getDrawable(R.drawable.barb02);
		wpt_draw_winds[3] = res.getDrawable(R.drawable.barb03);
		wpt_draw_winds[4] = res.getDrawable(R.drawable.barb04);
		wpt_draw_winds[5] = res.getDrawable(R.drawable.barb05);
		wpt_draw_winds[6] = res.getDrawable(R.drawable.barb06);
		wpt_draw_winds[7] = res.getDrawable(R.drawable.barb07);
		wpt_draw_winds[8] = res.getDrawable(R.drawable.barb08);
		wpt_draw_winds[9] = res.getDrawable(R.drawable.barb09);
		wpt_draw_winds[10] = res.getDrawable(R.drawable.barb10);
		wpt_draw_winds[11] = res.getDrawable(R.drawable.barb11);
	}

	/**
	 * Loads layer flags: most come from the active settings profile with per-key defaults, while
	 * airfields, satellite mode and the zone altitude range are device-local values from default
	 * SharedPreferences. Nothing is loaded when active_settings is null.
	 */
	private void load_layers_pref_data() {
		if (active_settings == null) {
			// on ne peut rien faire
			return;
		}
		// Track-up always starts off.
		val_layers_trackup = false;
		val_layers_meteo_global = active_settings.get_boolean("filters_meteo_global", true);
		val_layers_meteo_radar = active_settings.get_boolean("filters_meteo_radar", false);
		val_layers_meteo_winds = active_settings.get_boolean("filters_meteo_winds", false);
		val_layers_fir = active_settings.get_boolean("filters_areas_fir", false);
		val_layers_info = active_settings.get_boolean("filters_areas_info", true);
		val_layers_controlled = active_settings.get_boolean("filters_areas_controlled", true);
		val_layers_regulated = active_settings.get_boolean("filters_areas_rest", true);
		val_layers_dangerous = active_settings.get_boolean("filters_areas_danger", true);
		val_layers_forbidden = active_settings.get_boolean("filters_areas_prohib", true);
		val_layers_vor = active_settings.get_boolean("filters_pt_vor", true);
		val_layers_ndb = active_settings.get_boolean("filters_pt_ndb", true);
		val_layers_wpifr = active_settings.get_boolean("filters_pt_ifr", false);
		val_layers_wpvfr = active_settings.get_boolean("filters_pt_vfr", true);
		val_layers_heliport = active_settings.get_boolean("filters_heliports", false);
		val_layers_hydro = active_settings.get_boolean("filters_seaplane", false);
		val_layers_ulm = active_settings.get_boolean("filters_ultralight", false);
		val_layers_altiport = active_settings.get_boolean("filters_mountain_apt", false);
		val_layers_private = active_settings.get_boolean("filters_private", false);
		val_layers_georef = active_settings.get_boolean("georef_plates_display", true);
		val_layers_grid = active_settings.get_boolean("filters_map_grid", true);
		val_layers_grid_details = active_settings.get_boolean("filters_map_detailed_grid", false);
		val_layers_scale = active_settings.get_boolean("filters_map_scale", true);
		val_layers_airfields = true;
		val_layers_sat_mode = false;
		val_zones_range_low = 0;
		val_zones_range_high = 100;
		// Without SharedPreferences the defaults above stand: airfields on, satellite off, full 0
		// to 100 range.
		if (sp_settings != null) {
			val_layers_airfields = sp_settings.getBoolean("am_settings_nav_layers_airfields", true);
			val_layers_sat_mode = sp_settings.getBoolean("am_settings_nav_layers_sat_mode", false);
			val_zones_range_low = sp_settings.getFloat("am_settings_nav_zones_range_low", 0);
			val_zones_range_high = sp_settings.getFloat("am_settings_nav_zones_range_high", 100);
		}
	}

	/**
	 * Counterpart of load_layers_pref_data: profile flags are pushed to native settings storage
	 * under the active profile name, and the four device-local values are committed to
	 * SharedPreferences. Track-up and the overlay chart flag are not written here.
	 */
	private void save_layers_pref_data() {
		if (active_settings == null) {
			// on ne peut rien faire
			return;
		}
		active_settings.set_boolean("filters_meteo_global", val_layers_meteo_global);
		active_settings.set_boolean("filters_meteo_radar", val_layers_meteo_radar);
		active_settings.set_boolean("filters_meteo_winds", val_layers_meteo_winds);
		active_settings.set_boolean("filters_areas_fir", val_layers_fir);
		active_settings.set_boolean("filters_areas_info", val_layers_info);
		active_settings.set_boolean("filters_areas_controlled", val_layers_controlled);
		active_settings.set_boolean("filters_areas_rest", val_layers_regulated);
		active_settings.set_boolean("filters_areas_danger", val_layers_dangerous);
		active_settings.set_boolean("filters_areas_prohib", val_layers_forbidden);
		active_settings.set_boolean("filters_pt_vor", val_layers_vor);
		active_settings.set_boolean("filters_pt_ndb", val_layers_ndb);
		active_settings.set_boolean("filters_pt_ifr", val_layers_wpifr);
		active_settings.set_boolean("filters_pt_vfr", val_layers_wpvfr);
		active_settings.set_boolean("filters_heliports", val_layers_heliport);
		active_settings.set_boolean("filters_seaplane", val_layers_hydro);
		active_settings.set_boolean("filters_ultralight", val_layers_ulm);
		active_settings.set_boolean("filters_mountain_apt", val_layers_altiport);
		active_settings.set_boolean("filters_private", val_layers_private);
		active_settings.set_boolean("georef_plates_display", val_layers_georef);
		active_settings.set_boolean("filters_map_grid", val_layers_grid);
		active_settings.set_boolean("filters_map_detailed_grid", val_layers_grid_details);
		active_settings.set_boolean("filters_map_scale", val_layers_scale);
		app.nat_hnd.push_sts(active_settings, settings_profile, false);
		if (sp_settings != null) {
			SharedPreferences.Editor ed_settings = sp_settings.edit();
			ed_settings.putBoolean("am_settings_nav_layers_airfields", val_layers_airfields);
			ed_settings.putBoolean("am_settings_nav_layers_sat_mode", val_layers_sat_mode);
			ed_settings.putFloat("am_settings_nav_zones_range_low", val_zones_range_low);
			ed_settings.putFloat("am_settings_nav_zones_range_high", val_zones_range_high);
			ed_settings.commit();
		}
	}

	/**
	 * The warning icon only closes the layers panel when it is open; otherwise a click does
	 * nothing.
	 */
	private void handle_warning_click() {
		if (showing_layers_modal) {
			display_layers_modal(false);
			return;
		}
	}

	/**
	 * Shows or hides the layers panel and tints the warning, profile, location and search controls
	 * grey while it is open, back to the enabled color when closed; showing_layers_modal tracks
	 * the state for the click, tap and scroll handlers.
	 */
	private void display_layers_modal(boolean visible) {
		if (!visible) {
			llyout_modal_layers.setVisibility(View.GONE);
			showing_layers_modal = false;
			iview_map_warning.setColorFilter(tintcolor_enabled);
			iview_map_profile.setColorFilter(tintcolor_enabled);
			iview_map_mylocation.setColorFilter(tintcolor_enabled);
			iview_map_zoom.setColorFilter(tintcolor_enabled);
			return;
		}
		llyout_modal_layers.setVisibility(View.VISIBLE);
		showing_layers_modal = true;
		iview_map_warning.setColorFilter(tintcolor_disabled);
		iview_map_profile.setColorFilter(tintcolor_disabled);
		iview_map_mylocation.setColorFilter(tintcolor_disabled);
		iview_map_zoom.setColorFilter(tintcolor_disabled);
	}


    /**
     * Creates every listener first, then finds the views and attaches them, since the view setup
     * below references those listener fields. Checkboxes take their state from val_layers_*, so
     * the layer preferences must be loaded before this runs; setChecked is called before
     * setOnCheckedChangeListener so no handler fires during setup.
     */
    private void setup_ui () {
        // User path drag listeners.
        omdl_user_path = new AirMateMapMarker.OnMarkerDragListener () {
            @Override
            public void onMarkerDragStart(AirMateMapMarker aMarker) {
                handle_drag_user_path_marker_begin(aMarker);
            }

            @Override
            public void onMarkerDrag(AirMateMapMarker aMarker) {
                handle_drag_user_path_marker(aMarker);
            }

            @Override
            public void onMarkerDragEnd(AirMateMapMarker aMarker) {
                handle_drag_user_path_marker_end(aMarker);
            }
        };

        // Line clicks are not handled (false), drags insert a temporary waypoint, and confirmed
        // taps near the line are handed to the waypoint overlay.
        ocdl_user_path = new AirMateMapPolyline.OnClickDragListener () {
            @Override
            public boolean onClick(AirMateMapPolyline line, MapView mapView, GeoPoint eventPos) {
                return false;
            }
            @Override
            public boolean onDrag(AirMateMapPolyline line, MapView mapView, GeoPoint eventPos, int idx) {
                return handle_drag_user_path_line (line, eventPos, idx);
            }
            @Override
            public boolean onTapConfirmedCloseLine(AirMateMapPolyline polyline, MapView mapview, MotionEvent event) {
                return handle_tap_close_user_path_line(polyline, event);
            }
        };

        // Map controls.
        ocl_controls = new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Dispatch by view identity; the control stored as iview_map_zoom opens the
                // waypoint search dialog.
                if (v == iview_map_warning)         handle_warning_click();
                else if (v == iview_map_profile)    handle_profile_click();
                else if (v == iview_map_mylocation) handle_my_location_click();
                else if (v == iview_map_layers)     handle_layers_click();
                else if (v == iview_map_zoom)       handle_search_click();
            }
        };
        // Fixed layer checkboxes go to handle_checkbox_layers; the overlay checkboxes built at
        // runtime go to handle_checkbox_overlay_layers.
        ocl_checkboxes = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                handle_checkbox_layers(v, checked);
            }
        };
        ocl_checkboxes_overlays = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                handle_checkbox_overlay_layers(v, checked);
            }
        };
        ocl_btn_layers = new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                handle_button_layers(v);
            }
        };
        ocl_btn_winds = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons open the level chooser (0) or the time slot chooser (1);
                // from_dialog false means the list is shown first.
                if (v == btn_winds_level)    handle_select_winds(0, false, -1);
                else if (v == btn_winds_ts)  handle_select_winds(1, false, -1);
            }
        };

        // Center map.
        ocl_btn_iw_center_map = new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // A non-zero R.string.nav_areas tag makes handle_click_iw_center_map close the
                // info window before moving the map.
                Integer tag_type = (Integer) v.getTag(R.string.nav_areas);
                boolean add_text = (tag_type != null) && (tag_type != 0);
                handle_click_iw_center_map (add_text);
            }
        };

        // Path related tags passed:
        // - R.string.nav_areas: path type.
        // - R.string.nav_routes_lo: feature index.
        // - R.string.nav_routes_hi: AirMateWaypoint, AirMateAirport or GeoPoint
        ocl_btn_iw_path = new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                Integer tag_type     = (Integer) v.getTag(R.string.nav_areas);
                Integer tag_feat_idx = (Integer) v.getTag(R.string.nav_routes_lo);
                // Both tags are required; a view without them carries no path action.
                if ((tag_type == null) || (tag_feat_idx == null))  return;

                GeoPoint       user_awpt       = null;
                AirMateWaypoint user_wpt        = null;
                AirMateAirport  user_apt        = null;
                Object          user_obj        = null;

                // Type 0 carries a waypoint, 1 an airport and 2 a bare GeoPoint; the point is
                // copied into a new GeoPoint, and for type 2 no object is passed, which
                // handle_click_path treats as a map location.
                if (tag_type == 0) {
                    user_wpt = (AirMateWaypoint) v.getTag(R.string.nav_routes_hi);
                    if (user_wpt == null)  return;
                    user_awpt = new GeoPoint(user_wpt.latitude, user_wpt.longitude);
                    user_obj = user_wpt;
                }
                else if (tag_type == 1) {
                    user_apt = (AirMateAirport) v.getTag(R.string.nav_routes_hi);
                    if (user_apt == null)  return;
                    user_awpt = new GeoPoint (user_apt.latitude, user_apt.longitude);
                    user_obj = user_apt;
                }
                else if (tag_type == 2) {
                    user_awpt = (GeoPoint) v.getTag(R.string.nav_routes_hi);
                    if (user_awpt == null)  return;
                    user_awpt = new GeoPoint (user_awpt.getLatitude (), user_awpt.getLongitude ());
                }
                else return;

                handle_click_path (tag_feat_idx, user_awpt, tag_type, user_obj);
            }
        };

        // User waypoint editing, deletion or creation from a temporary waypoint.
        // - R.string.nav_areas: action type.
        // - R.string.nav_routes_hi: AirMateWaypoint.
        ocl_btn_iw_user_wpt = new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                Integer tag_mime          = (Integer) v.getTag(R.string.nav_areas);
                AirMateWaypoint user_wpt  = (AirMateWaypoint) v.getTag(R.string.nav_routes_hi);
                // Action tag: 1 edits an existing user waypoint, 0 deletes it after confirmation,
                // 2 turns a temporary route point into a user waypoint.
                if ((user_wpt == null) || (tag_mime == null))  return;

                if (tag_mime == 1) {
                    GeoPoint       user_awpt       = new GeoPoint (user_wpt.latitude, user_wpt.longitude);

                    map_overlay_iw.closeInfoWindow();
                    showing_search_modal = false;
                    map_overlay_iw.setPosition(user_awpt);
                    // A null temporary source marks a plain edit, so creation does not remove any
                    // route point.
                    info_window_wptcreation.set_geopoint (user_awpt);
                    info_window_wptcreation.set_active_flight(user_flight);
                    info_window_wptcreation.set_active_wpt (user_wpt);
                    info_window_wptcreation.set_from_temporary(null);

                    map_view.getController().animateTo(user_awpt);
                    map_overlay_iw.setInfoWindow(info_window_wptcreation);
                    map_overlay_iw.showInfoWindow();
                }
                else if (tag_mime == 0) {
                    map_overlay_iw.closeInfoWindow();
                    handle_user_waypoint_delete (user_wpt, false);
                }
                else if (tag_mime == 2) {
                    // The temporary waypoint is passed as source so handle_user_waypoint_creation
                    // can remove it from the route before adding the new one.
                    map_overlay_iw.closeInfoWindow();
                    GeoPoint        user_awpt       = new GeoPoint (user_wpt.latitude, user_wpt.longitude);

                    map_overlay_iw.closeInfoWindow();
                    map_overlay_iw.setPosition(user_awpt);
                    info_window_wptcreation.set_geopoint(user_awpt);
                    info_window_wptcreation.set_active_flight(user_flight);
                    info_window_wptcreation.set_active_wpt(null);
                    info_window_wptcreation.set_from_temporary(user_wpt);

                    map_view.getController().animateTo(user_awpt);
                    map_overlay_iw.setInfoWindow(info_window_wptcreation);
                    map_overlay_iw.showInfoWindow();
                }
            }
        };
        ocl_seekbar_layers = new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void onCreate(RangeSeekBar rsb, int mime, float val) {
                // Thumbs are placed from the stored range when the seek bar is created; only
                // onSeekStop, on release, triggers a zone reload, not each seek step.
                init_seekbar_value ();
            }
            @Override
            public void onSeek(RangeSeekBar rsb, int mime, float val) {}
            @Override
            public void onSeekStart(RangeSeekBar rsb, int mime, float val) {}
            @Override
            public void onSeekStop(RangeSeekBar rsb, int mime, float val) {
                handle_seekbar_layers (mime, val);
            }
        };

        // Gesture detectors.
        gesture_listener_sview = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Horizontal scrolls over the profile go to the native renderer while profile mode
                // is on.
                handle_scroll_profile_view (distanceX);
                return true;
            }
        };
        gesture_detector_sview = new GestureDetector (parent, gesture_listener_sview);

        // Graphics buffer.
        sview_ogl = fview.findViewById(R.id.ogl_view);
        // Every touch on the profile surface goes to the gesture detector, and returning true
        // consumes it.
        sview_ogl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                        gesture_detector_sview.onTouchEvent(event);
                        return true;
                }
            });

        // Warning and profile controls.
        iview_map_warning   = fview.findViewById(R.id.img_nav_warning);
        iview_map_profile   = fview.findViewById(R.id.img_nav_profile);
        iview_map_profile.setOnClickListener(ocl_controls);
        iwrapper_map_warning= fview.findViewById(R.id.imgwrap_nav_warning);
        iview_map_warning.setOnClickListener(ocl_controls);
        // The warning control starts hidden and unclickable.
        iwrapper_map_warning.setVisibility(View.INVISIBLE);
        iwrapper_nav_mylocation = fview.findViewById(R.id.img_nav_mylocation_wrapper);
        iview_map_warning.setClickable(false);

        // Layers, location and zoom controls.
        iview_map_layers    = fview.findViewById(R.id.img_nav_layers);
        iview_map_layers.setOnClickListener(ocl_controls);
        iview_map_mylocation= fview.findViewById(R.id.img_nav_mylocation);
        iview_map_mylocation.setOnClickListener(ocl_controls);
        iview_map_zoom      = fview.findViewById(R.id.img_nav_zoom);
        iview_map_zoom.setOnClickListener(ocl_controls);

        llyout_modal_layers = fview.findViewById(R.id.modal_layers);
        llyout_modal_layers.setVisibility(View.GONE);
        ll_overlays_wrapper = fview.findViewById(R.id.overlays_wrapper);

        ll_modal_winds = fview.findViewById(R.id.modal_winds);
        btn_winds_level= fview.findViewById(R.id.button_winds_level);
        btn_winds_ts   = fview.findViewById(R.id.button_winds_ts);
        btn_winds_level.setOnClickListener(ocl_btn_winds);
        btn_winds_ts.setOnClickListener(ocl_btn_winds);
        // The winds panel is shown only when the winds layer is on; its button labels come from
        // the current level and time slot.
        if (val_layers_meteo_winds) {
            update_winds_modal_title ();
            ll_modal_winds.setVisibility(View.VISIBLE);
        }
        else ll_modal_winds.setVisibility(View.GONE);

        llyout_trackup_box= fview.findViewById(R.id.trackup_box);
        cb_layers_trackup = fview.findViewById(R.id.checkbox_trackup);
        cb_layers_trackup.setChecked(val_layers_trackup);
        cb_layers_trackup.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_meteo_global  = fview.findViewById(R.id.checkbox_meteo_global);
        cb_layers_meteo_global.setChecked(val_layers_meteo_global);
        cb_layers_meteo_global.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_meteo_radar   = fview.findViewById(R.id.checkbox_meteo_radar);
        cb_layers_meteo_radar.setChecked(val_layers_meteo_radar);
        cb_layers_meteo_radar.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_meteo_winds   = fview.findViewById(R.id.checkbox_meteo_winds);
        cb_layers_meteo_winds.setChecked(val_layers_meteo_winds);
        cb_layers_meteo_winds.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_fir           = fview.findViewById(R.id.checkbox_fir);
        cb_layers_fir.setChecked(val_layers_fir);
        cb_layers_fir.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_info          = fview.findViewById(R.id.checkbox_info);
        cb_layers_info.setChecked(val_layers_info);
        cb_layers_info.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_controlled    = fview.findViewById(R.id.checkbox_controlled);
        cb_layers_controlled.setChecked(val_layers_controlled);
        cb_layers_controlled.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_regulated     = fview.findViewById(R.id.checkbox_regulated);
        cb_layers_regulated.setChecked(val_layers_regulated);
        cb_layers_regulated.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_dangerous     = fview.findViewById(R.id.checkbox_dangerous);
        cb_layers_dangerous.setChecked(val_layers_dangerous);
        cb_layers_dangerous.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_forbidden     = fview.findViewById(R.id.checkbox_forbidden);
        cb_layers_forbidden.setChecked(val_layers_forbidden);
        cb_layers_forbidden.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_vor           = fview.findViewById(R.id.checkbox_vor);
        cb_layers_vor.setChecked(val_layers_vor);
        cb_layers_vor.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_ndb           = fview.findViewById(R.id.checkbox_ndb);
        cb_layers_ndb.setChecked(val_layers_ndb);
        cb_layers_ndb.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_wpifr         = fview.findViewById(R.id.checkbox_wpifr);
        cb_layers_wpifr.setChecked(val_layers_wpifr);
        cb_layers_wpifr.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_wpvfr         = fview.findViewById(R.id.checkbox_wpvfr);
        cb_layers_wpvfr.setChecked(val_layers_wpvfr);
        cb_layers_wpvfr.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_airfields     = fview.findViewById(R.id.checkbox_airfields);
        cb_layers_airfields.setChecked(val_layers_airfields);
        cb_layers_airfields.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_heliport      = fview.findViewById(R.id.checkbox_heliport);
        cb_layers_heliport.setChecked(val_layers_heliport);
        cb_layers_heliport.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_hydro         = fview.findViewById(R.id.checkbox_hydro);
        cb_layers_hydro.setChecked(val_layers_hydro);
        cb_layers_hydro.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_ulm           = fview.findViewById(R.id.checkbox_ulm);
        cb_layers_ulm.setChecked(val_layers_ulm);
        cb_layers_ulm.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_altiport      = fview.findViewById(R.id.checkbox_altiport);
        cb_layers_altiport.setChecked(val_layers_altiport);
        cb_layers_altiport.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_private       = fview.findViewById(R.id.checkbox_private);
        cb_layers_private.setChecked(val_layers_private);
        cb_layers_private.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_georef        = fview.findViewById(R.id.checkbox_georef);
        cb_layers_georef.setChecked(val_layers_georef);
        cb_layers_georef.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_grid          = fview.findViewById(R.id.checkbox_grid);
        cb_layers_grid.setChecked(val_layers_grid);
        cb_layers_grid.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_grid_details  = fview.findViewById(R.id.checkbox_grid_details);
        cb_layers_grid_details.setChecked(val_layers_grid_details);
        cb_layers_grid_details.setOnCheckedChangeListener(ocl_checkboxes);
        cb_layers_scale         = fview.findViewById(R.id.checkbox_scale);
        cb_layers_scale.setChecked(val_layers_scale);
        cb_layers_scale.setOnCheckedChangeListener(ocl_checkboxes);

        seekbar_layers_zones_range = fview.findViewById(R.id.seekbar_zone_range);
        // The listener's onCreate places the thumbs from the stored range.
        seekbar_layers_zones_range.setListener(ocl_seekbar_layers);

        btn_vfr                = fview.findViewById(R.id.button_vfr);
        btn_vfr.setOnClickListener(ocl_btn_layers);
        btn_ifr                = fview.findViewById(R.id.button_ifr);
        btn_ifr.setOnClickListener(ocl_btn_layers);
        btn_satmap             = fview.findViewById(R.id.button_satmap);
        btn_satmap.setOnClickListener(ocl_btn_layers);

        tv_layers_range_start      = fview.findViewById(R.id.text_range_start);
        tv_layers_range_end        = fview.findViewById(R.id.text_range_end);

        // The flight plan editor has no own-position control or track-up option; in simulation
        // mode the position control is hidden as well.
        if (parent_type == 1) {
            iwrapper_nav_mylocation.setVisibility(View.GONE);
            llyout_trackup_box.setVisibility(View.GONE);
        }
        // Simulation mode hides the location control.
        else if ((nav_parent != null) && nav_parent.sim_mode()) {
            iwrapper_nav_mylocation.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the horizontal scroll distance as text to native command 5, only while profile mode is
     * on.
     */
    private void handle_scroll_profile_view (float distanceX) {
        if (profile_mode) {
            String[] ids = new String[1];
            ids[0] = Double.toString(distanceX);
            app.nat_hnd.pv_hr(5, null, ids);
        }
    }

    /**
     * Creates the MapView, tile provider, compass, scale bar, grid, gesture and marker overlays,
     * the info windows and the route polyline, then adds the overlays in drawing order. It also
     * picks the flight being edited: the application's current_flight_editor when there is one,
     * otherwise a new flight with the default name.
     */
    private void setup_map()
    {
        Configuration.getInstance().setUserAgentValue("AirMate Android/1.6.1");

        map_view = fview.findViewById(R.id.map_view);
        map_overlay_iw = new AirMateMapOverlayWithIW(map_view);
        // Allows the map to download tiles over the network.
        map_view.setUseDataConnection(true);
        map_view.setMultiTouchControls(true);
        map_view.setTilesScaledToDpi(true);

        map_fine_listener = new MapMovementFineListener(map_overlay_iw, this);
        map_view.addMapListener(map_fine_listener);
        // The fine listener reacts to every scroll at once, while the fragment itself is wrapped
        // in a DelayedMapListener, so its onScroll and onZoom run only after 200 ms without
        // further map events, which limits reloads during a gesture.
        map_view.addMapListener(new DelayedMapListener(this,200));
        // Zoom limited to 2..20, inside the 0..20 range of both online tile sources.
        map_view.setMaxZoomLevel(20.0);
        map_view.setMinZoomLevel(2.0);

        // Registers the archive reader for the .ambtiles extension once per process, before the
        // provider opens base.ambtiles and the other archives.
        if ( !ArchiveFileFactory.isFileExtensionRegistered("ambtiles") )
            ArchiveFileFactory.registerArchiveFileProvider(AirMateMBTilesFileArchive.class, "ambtiles");

        setup_map_provider();

        map_view.setBuiltInZoomControls(true);
        // Starts at world zoom 2; onCreateView moves the view afterwards when arguments or the
        // editor supply a position.
        map_view.getController().setZoom(2.0);

        float screen_density = res.getDisplayMetrics().density;

        compass_orientation_provider = new AirMateMapOrientationProvider(parent, map_view, res);
        boolean is_portrait = res.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        map_overlay_compass = new AirMateMapCompassOverlay(parent, compass_orientation_provider, map_view, (double)50, res.getDisplayMetrics().density, is_portrait );
        // Compass center 28 units in from the right edge and the top, using the screen width in
        // dp.
        map_overlay_compass.setCompassCenter(res.getConfiguration().screenWidthDp - 28, 28);
        map_overlay_compass.enableCompass();

        setup_scale_bar();

        map_events_overlay = new MapEventsOverlay(parent, this);
        map_overlay_rotation = new RotationGestureOverlay(map_view);
        map_overlay_rotation.setEnabled(true);

        // Grid defaults are set before setup_grid overrides the colors.
        AirMateLatLonGridlineOverlay.setDefaults();
        setup_grid();

        ocl_waypoints = new AirMateMapItemizedIconOverlay.OnItemGestureListener<AirMateWaypointOverlayItem>()
        {

            @Override
            public boolean onItemSingleTapUp(final int index, final AirMateWaypointOverlayItem item)
            {
                // Items without weather data, including waypoint items, go to the waypoint handler
                // and weather station items to handle_wx_tap; a long press is reported as
                // unhandled.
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
                return false;
            }
        };

        // Waypoint and weather overlays start empty; the reload handlers replace them with new
        // overlays built from full item lists.
        map_overlay_waypoints = new AirMateMapItemizedIconOverlay<>(new ArrayList<>(), ocl_waypoints, parent.getApplicationContext());
        map_overlay_waypoints.set_sat_mode(val_layers_sat_mode);

        map_overlay_wx = new AirMateMapItemizedIconOverlay<>(new ArrayList<>(), ocl_waypoints, parent.getApplicationContext());
        // Wind barbs have no tap listener.
        map_overlay_winds = new AirMateMapItemizedIconOverlay<>(new ArrayList<>(), null, parent.getApplicationContext());

        ocl_wpt_create = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The create button carries the chosen action in a tag; a missing tag is ignored.
                Integer wptType = (Integer)v.getTag(R.string.flights_edit_create_user_wpt);
                if ( wptType == null )
                    return;
                handle_user_waypoint_creation(wptType.intValue());
            }
        };

        // Info windows receive the shared button listeners; their buttons carry the tags those
        // listeners read.
        info_window_waypoint = new AirMateWaypointInfoWindow(R.layout.mapinfowindow_waypoint, map_view, parent, ocl_btn_iw_center_map, ocl_btn_iw_path, ocl_btn_iw_user_wpt );
        info_window_search_waypoint = new AirMateWaypointInfoWindow(R.layout.mapinfowindow_search_waypoint, map_view, parent, ocl_btn_iw_center_map, ocl_btn_iw_path, ocl_btn_iw_user_wpt );
        info_window_airport = new AirMateAirportInfoWindow(R.layout.mapinfowindow_airport, map_view, parent, app, ocl_btn_iw_center_map, ocl_btn_iw_path );
        info_window_search_airport = new AirMateAirportInfoWindow(R.layout.mapinfowindow_search_airport, map_view, parent, app, ocl_btn_iw_center_map, ocl_btn_iw_path );
        info_window_zones = new AirMateZonesInfoWindow(R.layout.mapinfowindow_zones, map_view, parent, app, ocl_btn_iw_path );
        info_window_wptcreation = new AirMateWaypointCreationInfoWindow(R.layout.mapinfowindow_wptcreation, map_view, parent, app, ocl_wpt_create, this );
        info_window_wx = new AirMateWxInfoWindow(R.layout.mapinfowindow_wx, map_view, parent);

        // Any touch while a search result window is open closes it; returning false lets the map
        // still handle the gesture.
        map_view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (( !map_overlay_iw.isInfoWindowShown() ) || ( !showing_search_modal ))
                    return false;
                showing_search_modal = false;
                map_overlay_iw.closeInfoWindow();
                return false;
            }

        });

        // Initial route line; reload_user_path replaces it once markers are loaded.
        user_path = new AirMateMapPolyline();
        user_path.setWidth(15);
        user_path.setColor(color_user_path);
        user_path.setGeodesic(true);
        user_path.draggable=true;
        user_path.setOnClickDragListener(ocdl_user_path);

        // A temporary route string is applied only when the flight has no route yet, then cleared
        // so it is not applied twice.
        if ( app.current_flight_editor == null )
        {
            user_flight = new AirMateFlight();
            user_flight.name = res.getString(R.string.flights_default_name);
            user_flight.description = res.getString(R.string.flights_default_name);
        }
        else
        {
            user_flight = app.current_flight_editor;
            if (( !user_flight.temporary_route.equals("") ) && ( user_flight.route.equals("")) )
            {
                user_flight.set_route_from_str(app.nat_hnd, user_flight.temporary_route);
                user_flight.temporary_route = "";
            }
        }
        // Must follow the user_flight assignment, since it decides from origin and destination
        // whether the profile button is shown.
        enable_or_disable_profile_mode_button();

        // Accuracy circle shown; the icon comes from setNavigationPlaneIcon if that ran earlier.
        map_overlay_location = new AirMateMapDirectedLocationOverlay(parent);
        map_overlay_location.setShowAccuracy(true);

        map_overlay_location.setPlaneIcon(_navigationIconResId);

        // Later overlays draw on top; the location overlay is added last and only outside the
        // flight plan editor, and reload_user_path moves it back to the end after each route
        // redraw.
        map_view.getOverlays().add(map_overlay_compass);
        map_view.getOverlays().add(map_overlay_rotation);
        map_view.getOverlays().add(map_events_overlay);
        map_view.getOverlays().add(map_overlay_waypoints);
        map_view.getOverlays().add(map_overlay_wx);
        map_view.getOverlays().add(map_overlay_winds);
        map_view.getOverlays().add(map_overlay_iw);
        map_view.getOverlays().add(user_path);
        if ( parent_type != 1 )
            map_view.getOverlays().add(map_overlay_location);
    }

    /**
     * True when any of the seven info windows is open; used to avoid moving the map under an open
     * window when a fix arrives.
     */
    private boolean isAnyPopupShown()
    {
        return ((info_window_waypoint.isOpen()) || (info_window_search_waypoint.isOpen()) || (info_window_airport.isOpen()) || (info_window_search_airport.isOpen()) || (info_window_zones.isOpen())
                    || (info_window_wptcreation.isOpen()) || (info_window_wx.isOpen()));
    }

    /**
     * Rebuilds the wind barb overlay from the records the winds task returned. At zoom 6 only
     * records whose geoindex is a multiple of 200 are kept, at zoom 7 multiples of 100, and every
     * record from zoom 8 up. Speed picks one of 12 barbs in 5-unit steps: 23 falls in (20, 25] and
     * uses index 4, and anything over 55 uses index 11.
     */
    public void handle_winds_fetch_data_finished(ArrayList<AirMateWindRecord.WindDataLevel> wind_data)
    {
        if ( wind_data == null || map_view == null )
            return;

        int zoomLevel = map_view.getZoomLevel();

        // The old overlay is emptied, then replaced by a new overlay built from the full list,
        // because items are given to the overlay at construction.
        map_overlay_winds.removeAllItems(false);

        ArrayList<AirMateWaypointOverlayItem> items = new ArrayList<>();
        for ( int i = 0; i < wind_data.size(); i++)
        {
            long _v = wind_data.get(i).geoindex;
            if ( zoomLevel == 6 && _v % 200 != 0 )
                continue;
            if ( zoomLevel == 7 && _v % 100 != 0 )
                continue;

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
        // The old overlay is removed and detached before the replacement is appended, so barbs
        // draw above earlier overlays.
        map_view.getOverlays().remove(map_overlay_winds);
        map_overlay_winds.onDetach(map_view);
        map_overlay_winds = new AirMateMapItemizedIconOverlay<AirMateWaypointOverlayItem>(items, null, parent.getApplicationContext());

        map_view.getOverlays().size();
        map_view.getOverlays().add(map_overlay_winds);
        map_view.invalidate();
    }

    /**
     * Called by the winds and radar task with the radar images it has on disk. The sorted file
     * names are compared with radar_list and, unless the count differs, a name differs or
     * forced_update is set, nothing is redrawn. Otherwise old images are removed and each file is
     * decoded, given alpha ALPHA_LEVEL (120 of 255) and stretched between its max_lat/min_lon and
     * min_lat/max_lon corners.
     */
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

        // forced_update is the task's renewed flag, set when a cached file was too old and
        // deleted.
        if ( ( new_radar_list.size() != radar_list.size() ) || ( forced_update ) )
        {
            update_required = true;
        }
        else
        {
            // radar_list is stored sorted, so the new list is sorted before the pairwise
            // comparison.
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

        Collections.sort(new_radar_list);
        radar_list = new_radar_list;    // Replace the previous radar list with the new one

        for ( int i = 0; i < radar_overlays.size(); i++)
        {
            map_view.getOverlayManager().remove(radar_overlays.get(i));
            radar_overlays.get(i).onDetach(map_view);
        }
        radar_overlays.clear();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Images are read from the radar folder where WindsRadarLoaderTask stored them.
        String radar_path = parent.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "radar";

        for ( int i = 0; i < gtiff_list.size(); i++ )
        {
            if ( gtiff_list.get(i) == null )
                continue;

            GroundOverlay2 new_overlay = new GroundOverlay2();
            Bitmap radar_bmp = null;
            try
            {
                // A file that cannot be decoded is skipped; the other images are still drawn.
                radar_bmp = BitmapFactory.decodeFile(radar_path + File.separator + gtiff_list.get(i).filename, options);
            }
            catch ( Exception e )
            {
            }
            if ( radar_bmp == null )
                continue;

            Bitmap with_opacity = get_bitmap_opacity(radar_bmp, WindsRadarLoaderTask.ALPHA_LEVEL);   // Radar will be set to 120/255 opacity
            if ( with_opacity == null )
                continue;

            new_overlay.setImage(with_opacity);
            new_overlay.setPosition(new GeoPoint(gtiff_list.get(i).max_lat, gtiff_list.get(i).min_lon), new GeoPoint(gtiff_list.get(i).min_lat, gtiff_list.get(i).max_lon));
            radar_overlays.add(new_overlay);
            // Inserted at index 0, so radar lies beneath every other overlay.
            map_view.getOverlays().add(0, new_overlay);
        }
        map_view.invalidate();
    }

    // Replaces the georeferenced plate overlays with the downloaded plates
    private void handle_georeferenced_info_download_finished(ArrayList<AirMateGeoreferencedPlate> georef_data)
    {
        // Old plate overlays are always removed first, so switching the georef layer off clears
        // them even when new data arrived; georef_list mirrors the plates that are drawn.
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
            // Each plate is stretched between its upper-left and bottom-right corners at index 0,
            // under markers and polylines; plates without a bitmap are skipped.
            for ( AirMateGeoreferencedPlate plate : georef_data )
            {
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
     * destination, the home airport from user_data[8], the country centroid from user_data[9] (default "US"),
     * and finally the US centroid if that lookup returned null.
     */
    public void setup_initial_position_zoom_map()
    {
        // Falls back to the application's flight editor when this fragment has no flight yet.
        AirMateFlight fl = user_flight;
        if ( fl == null )
            fl = app.current_flight_editor;

        GeoPoint gp = null;

        // is_gps_enabled returns false inside the flight plan editor, so there this step never
        // applies.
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
        String user_data[] = null;
        if ( gp == null )
        {
            // Index 8 of the native user record is looked up as an airport code and index 9 used
            // as a country code; a blank index 8 skips the airport lookup.
            user_data = app.nat_hnd.get_user();
            // First check for the Home Airport's lat/lon, and use that if specified
            if (( user_data != null ) && ( user_data.length >= 9 ) )
            {
                if (( !user_data[8].equals("") ) && ( !user_data[8].equals("")))
                {
                    AirMateAirport home_airport = app.nat_hnd.get_ap(user_data[8]);
                    if ( home_airport != null )
                        gp = new GeoPoint(home_airport.latitude, home_airport.longitude);
                }
            }
        }

        // If home airport wasn't specified, then use country centroid (either supplied by the user or defaulting to centroid of US)
        if ( gp == null )
        {
            String cnty = "US";
            if (( user_data != null ) && ( user_data.length >= 10) )
            {
                if ( !user_data[9].equals("") )
                    cnty = user_data[9];
            }

            // The country centroid comes from resources; a second lookup with US covers an unknown
            // country code.
            gp = AirMateApplication.get_country_centroid(res, cnty);
        }
        if ( gp == null )
            gp = AirMateApplication.get_country_centroid(res, "US");

        if (( fl != null ) && ( fl.origin_wpt != null ) && ( fl.destination_wpt != null ))
        {

        }

        // The focus flag is set around the programmatic jump so onZoom and onScroll ignore it, and
        // markers are then reloaded explicitly for the new view, even when no point was found.
        if ( gp != null )
        {
            currently_moving_focus = true;
            map_view.getController().setZoom(INITIAL_POS_ZOOM_LEVEL);
            map_view.getController().setCenter(gp);
            currently_moving_focus = false;
        }

        reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), true, true, true, true, true);
    }

    /**
     * Thumb 0 is the lower bound and thumb 1 the upper one, on a 0 to 100 scale.
     */
    private void init_seekbar_value()
    {
        seekbar_layers_zones_range.setScaleRangeMin(0);
        seekbar_layers_zones_range.setScaleRangeMax(100);
        seekbar_layers_zones_range.setThumbValue(0, val_zones_range_low);
        seekbar_layers_zones_range.setThumbValue(1, val_zones_range_high);
    }

    /**
     * Only the flight plan editor toggles the profile button: it is visible when the flight has
     * both origin and destination. When they are missing while the profile is open,
     * handle_profile_click is called to close it before profile_disabled is set, because
     * handle_profile_click does nothing once that flag is true.
     */
    private void enable_or_disable_profile_mode_button()
    {
        if ( parent_type != 1 )
            return;

        boolean enabled = false;
        if (( user_flight != null) && ( user_flight.destination_wpt != null ) && ( user_flight.origin_wpt != null ) )
            enabled = true;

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
     * Until setup_map creates the location overlay the id is only remembered.
     */
    public void setNavigationPlaneIcon(int icon_res_id)
    {
        if ( map_overlay_location == null )
            _navigationIconResId = icon_res_id;   // At least we'll set the initial icon
        else
            map_overlay_location.setPlaneIcon(icon_res_id);
    }

    /**
     * Updates the location overlay's bearing, accuracy and position, and on the first fix centers
     * the map unless an info window is open. In profile mode it also sends position and altitude
     * to native command 6; the altitude is a positive profile_altitude, else the last positive one
     * kept in profile_prev_alt, else the GPS altitude, the flight level in meters, or 3000 ft
     * (914.4 m).
     */
    public void location_update(Location l, double speed, double profile_altitude)
    {
        if ( map_overlay_location != null )
        {
            GeoPoint mylocation = new GeoPoint(l.getLatitude(), l.getLongitude());

            map_overlay_location.setBearing((float)speed);
            map_overlay_location.setAccuracy((int)l.getAccuracy());
            map_overlay_location.setLocation(mylocation);

            // Only the first fix recenters here; later recentering is done by
            // location_update_user_path.
            if ( first_fix )
            {
                if ( !isAnyPopupShown() )
                    map_view.getController().animateTo(mylocation);
                first_fix = false;
            }
        }
        if ( profile_mode )
        {
            // Example: calls with altitudes 1200, -1, -1 send 1200 three times; a first call with
            // -1 and no earlier value uses the GPS altitude.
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
            // Latitude and longitude are sent twice, at indexes 0-1 and 4-5.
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

    /**
     * Losing location also turns track-up off and unchecks its box; the checkbox listener then
     * runs with false, which only clears track_up_mode again.
     */
    public void location_disabled()
    {
        latest_location = null;
        if ( val_layers_trackup )
        {
            val_layers_trackup = false;
            track_up_mode = false;
            cb_layers_trackup.setChecked( false );
        }
    }

    /**
     * on_resume sends native command 2 and on_pause command 3, the same codes the surface
     * callbacks use, and both also forward to the MapView.
     */
    public void on_resume()
    {
        if ( map_view != null )
            map_view.onResume();
        if ( profile_mode )
            app.nat_hnd.pv_hr( 2, null, null );
    }

    /**
     * A running plate downloader is interrupted on pause; the next reload starts a fresh one.
     */
    public void on_pause()
    {
        if (( georef_info_downloader != null ) && ( georef_info_downloader.getStatus() == AsyncTask.Status.RUNNING ) )
            georef_info_downloader.cancel(true);

        if ( map_view != null )
            map_view.onPause();

        if ( profile_mode )
            app.nat_hnd.pv_hr( 3, null, null );
    }

    /**
     * Replaces the compass with a new provider and overlay built for the given track-up flag,
     * inserted at index 0 so it draws under the other overlays.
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
        map_overlay_compass.setCompassCenter(res.getConfiguration().screenWidthDp-28, 28);
        map_overlay_compass.enableCompass();
        map_view.getOverlays().add(0, map_overlay_compass);
    }

    /**
     * Updates the navigation readouts from a fix: the nearest of destination and route points, its
     * distance and bearing, and time estimates; then periodically redraws the route and recenters
     * on the aircraft. Distances are Location.distanceTo meters; the starting shortest_distance of
     * about 100,074 km exceeds any distance on Earth, so the destination always becomes the first
     * candidate.
     */
    public void location_update_user_path(Location location, TextView distance_view, TextView bearing_view, TextView eta_view, double speed) {
        if (user_flight == null) {
            return;
        }
        if (map_view == null) {
            return;
        }

        // Cleared first; set again only when a point is found and the speed is positive.
        eta_view.setText("---");

        double local_distance, shortest_distance, destination_distance;
        Location location_of_interest;
        GeoPoint poi = null;
        boolean is_destination = false;

        // Without a destination no point is chosen and placeholders are shown.
        if (user_flight.destination_wpt != null) {
            shortest_distance = 1.00074275E08;
            location_of_interest = new Location("");
            location_of_interest.setLatitude(user_flight.destination_wpt.latitude);
            location_of_interest.setLongitude(user_flight.destination_wpt.longitude);
            // Location objects with an empty provider name are used only for the distance maths.
            local_distance = location_of_interest.distanceTo(location);
            destination_distance = local_distance;
            if (local_distance < shortest_distance) {
                shortest_distance = local_distance;
                poi = new GeoPoint(user_flight.destination_wpt.latitude, user_flight.destination_wpt.longitude);
                is_destination = true;
            }

            // A route point replaces the destination only when strictly closer; is_destination
            // then records which kind won, so the destination estimate is appended only for a
            // route point.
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
                // closest_point also feeds the aircraft-to-point line drawn by reload_user_path.
                closest_point = poi;

                location_of_interest = new Location("");
                location_of_interest.setLatitude(poi.getLatitude());
                location_of_interest.setLongitude(poi.getLongitude());
                double bearing = location.bearingTo(location_of_interest);

                // Rounded to one decimal, then to whole degrees, and moved into 0..360: -45.26
                // becomes -45.3, then -45, then 315.
                bearing = Math.round(Math.round((float) bearing * 10.0f) / 10.0);
                if (bearing < 0.0) {
                    bearing += 360.0;
                }
                bearing_view.setText(bearing + " °");

                // Meters divided by speed, rounded to whole minutes: 45000 at 50 gives 900 s, 15
                // minutes, shown as 00:15; 1600 minutes gives 26 h 40 min, shown as 1D 02:40.
                if (speed > 0) {
                    double time_sec = shortest_distance / speed;
                    // In minutes
                    time_sec = Math.round(Math.round(time_sec) / 60.0);

                    int mins = (int)time_sec % 60;
                    int hours_total = (int)(time_sec - mins) / 60;
                    int hours = hours_total % 24;
                    int days = (hours_total - hours) / 24;

                    String eta = "";
                    if (days > 0) {
                        eta += days + "D ";
                    }
                    eta += String.format("%02d", hours) + ":";
                    eta += String.format("%02d", mins);
                    // When the nearest point is a route point, the time to the destination is
                    // appended after a dash with the same formatting.
                    if (user_flight.destination_wpt != null) {
                        if (destination_distance >= 0.0) {
                            if (!is_destination) {
                                // Also the time to the destination
                                eta += " - ";

                                time_sec = Math.round(Math.round(destination_distance / speed) / 60.0);

                                mins = (int)time_sec % 60;
                                hours_total = (int)(time_sec - mins) / 60;
                                hours = hours_total % 24;
                                days = (hours_total - hours) / 24;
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

        // Kept for the my-location button, track-up and the line from the aircraft to the nearest
        // point.
        latest_location = new GeoPoint(location.getLatitude(), location.getLongitude());

        if (!currently_dragging_marker) {
            long get_ts = AirMateApplication.get_ts();
            // At most one route redraw per 2 seconds of the application clock; recentering waits
            // 10 seconds after the last user scroll or zoom and never moves the map under an open
            // info window.
            if (get_ts - ts_last_redraw_location >= 2) {
                reload_user_path();
                map_view.invalidate();
                ts_last_redraw_location = get_ts;
            }
            if (get_ts - _mapMovedTimestamp >= 10) {
                if (!isAnyPopupShown()) {
                    currently_moving_focus = true;
                    if (track_up_mode) {
                        // In track-up mode the map turns to NavigationActivity.prev_bearing; -1.0
                        // there means no bearing yet and the orientation is left alone.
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
     * Rebuilds the scale bar: any existing one is removed, then, if enabled, a new one is added
     * near the top-left with an offset of 6 dp rounded to pixels (15 px at density 2.5), in
     * imperial units for unit "2", metric for "1" and nautical otherwise.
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
            int offset = (int)(6.0f * res.getDisplayMetrics().density + 0.5f);
            map_overlay_scalebar.setScaleBarOffset(offset, offset);
            map_overlay_scalebar.setMaxLength(1.6f);
            map_overlay_scalebar.setAlignBottom(false);
            map_overlay_scalebar.setAlignRight(false);
            map_overlay_scalebar.setEnableAdjustLength(true);
            map_overlay_scalebar.enableScaleBar();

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
     * Builds the tile provider. In map mode it chains base.ambtiles and every installed archive,
     * skipping maps whose selection_overlays entry is false, with online OpenStreetMap tiles as
     * the tile source, and it refreshes bounding_boxes_overlays with the extents of the enabled
     * overlays. In satellite mode no local archives are used and tiles come from an online
     * satellite source at double resolution.
     */
    private void setup_map_provider() {
        AirMateMapTileProvider map_provider;
        File base_map, f;
        base_map = new File(parent.getFilesDir().getAbsolutePath(), "base.ambtiles");
        if (!val_layers_sat_mode) {
            ArrayList<File> local_files = new ArrayList<>();
            local_files.add(base_map);
            bounding_boxes_overlays.clear();
            for (int i = 0; i < local_maps.length; i++) {
                // Maps without a selection_overlays entry, meaning those not classed as overlays,
                // are always included and add no bounding box.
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
                // Each archive that is not skipped is added after the base map, in local_maps
                // order.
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
                // The online source covers zoom 0 to 20 with 256 px PNG tiles.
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
            // Satellite mode uses no local archives.
            map_file_sources = new File[0];
            map_provider = new AirMateMapTileProvider(new SimpleRegisterReceiver(parent), map_file_sources, satellite, app);
        }
        map_view.setTileProvider(map_provider);
        map_view.invalidate();
    }

    /**
     * Rebuilds the lat/lon grid: the old folder overlay is removed and detached, then, if enabled,
     * the static style fields of AirMateLatLonGridlineOverlay are set before getLatLonGrid builds
     * a new folder for the current view. onZoom and onScroll call it after each move as well as
     * the grid checkboxes.
     */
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
            // Black lines with white labels on black; labels only when the detailed grid option is
            // on.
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
     * Redraws the route line, the line from the aircraft to the nearest point (navigation only,
     * when both points are known) and the route markers, then re-adds the location overlay at the
     * end so the aircraft stays above the route.
     */
    private void reload_user_path() {
        redraw_user_path_line();
        if (parent_type != 1) {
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
            map_view.getOverlays().remove(map_overlay_location);
            map_view.getOverlays().add(map_overlay_location);
        }
    }

    /**
     * Removes the old markers and creates one draggable marker per path point, carrying its
     * waypoint as payload; temporary points get their own icon. Markers exist only once the flight
     * has an origin, and path_wpts is read with path's indexes, so it must have at least as many
     * entries as path.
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

    /**
     * Replaces the route polyline with a new one built from user_flight.get_path_gpts and
     * reattaches the same click-drag listener, so dragging the line always reaches
     * handle_drag_user_path_line.
     */
    private void redraw_user_path_line() {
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
     * Applies an info-window path action. what_to_do: 0 origin, 1 destination, 2 add to route, 3
     * remove, 4 and 5 alternates, 6 toggle plate visibility, 7 toggle the selected IFR plate, 8
     * choose another IFR chart; clicked_entity: 0 waypoint, 1 airport, 2 map point, where action 0
     * opens the waypoint creation window. Afterwards it names an unnamed flight, notifies the
     * activity, refreshes the profile button and view, saves the flight natively and redraws the
     * route.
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

        // Remembered so the editor is told the first time an origin appears.
        boolean has_origin = false;
        if (user_flight.origin_wpt != null) {
            has_origin = true;
        }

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

                    // Origin and destination airports get their plates marked as shown, and
                    // waypoints reload so the downloader considers them.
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
                    // Removing a point clears closest_point, which may have been that point; the
                    // next location update recomputes it.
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
                    // Toggles from hidden, including undecided, to shown or back; when the plates
                    // are turned on, any selected IFR chart is deselected.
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
                        // No IFR chart selected: the user picks one, it becomes selected, the
                        // window button state flips and regular plates already recorded as shown
                        // are hidden; with one selected, it is deselected instead.
                        if (ifr_charts._selectedIdx == -1) {
                            airportCode = this_airport.code;
                            chooseIFRChart(this_airport.code, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ifr_charts._selectedIdx = which;
                                        info_window_airport.switch_IFR_georef_state();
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
                    // Picks another IFR chart; chooseIFRChart ignores a tap on the chart already
                    // selected.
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
                // Waypoints support actions 0 to 5 only; plate actions apply to airports.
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
                // An unnamed flight gets "origin - destination" once both ends have non-empty
                // names.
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

            // After actions 0 to 5 an open info window is closed and the search state reset.
            if (map_overlay_iw.isInfoWindowShown()) {
                showing_search_modal = false;
                cur_iw_airport = false;
                map_overlay_iw.closeInfoWindow();
            }
        }

        // The editor is told when this action set the first origin.
        if (!has_origin) {
            if (user_flight.origin_wpt != null) {
                if (parent_type == 1) {
                    ((FlightPlanEditActivity)parent).origin_selected();
                }
            }
        }
        // Navigation is told about the change whenever the flight has an origin or a destination.
        if (user_flight.origin_wpt != null || user_flight.destination_wpt != null) {
            if (parent_type == 0) {
                ((NavigationActivity)parent).flight_modified(user_flight);
            }
        }

        if (parent_type == 1) {
            ((FlightPlanEditActivity)parent).refresh_button_statuses();
        }

        enable_or_disable_profile_mode_button();

        // Closing and reopening rebuilds the profile for the changed route; the second call may
        // stop at the missing-tile prompt when the route reaches new tiles.
        if (profile_mode) {
            handle_profile_click();
            handle_profile_click();
        }

        // We update the user flight
        app.nat_hnd.ufp(user_flight, false);
        // Marks the flight plan as changed for the rest of the application.
        app.updated_flight_plan = true;

        // We also reload the user path
        reload_user_path();
    }

    /**
     * Moves the map to the airport or waypoint of the open window, read from the search or normal
     * window variant according to showing_search_modal and cur_iw_airport; with mode_navigation
     * the window is closed first.
     */
    private void handle_click_iw_center_map(boolean mode_navigation) {
        AirMateWaypoint map_wpt;
        GeoPoint wpt_position;

        if (cur_iw_airport) {
            AirMateAirport map_ap;
            if (showing_search_modal) { map_ap = info_window_search_airport.get_airport(); }
            else { map_ap = info_window_airport.get_airport(); }
            if (map_ap == null) { return; }
            wpt_position = new GeoPoint(map_ap.latitude,map_ap.longitude);
        } else {
            if (showing_search_modal) { map_wpt = info_window_search_waypoint.get_waypoint(); }
            else { map_wpt = info_window_waypoint.get_waypoint(); }
            if (map_wpt == null) { return; }
            wpt_position = new GeoPoint(map_wpt.latitude, map_wpt.longitude);
        }

        if (mode_navigation && map_overlay_iw.isInfoWindowShown()) {
            if (showing_search_modal) { showing_search_modal = false; }
            if (cur_iw_airport) { cur_iw_airport = false; }
            map_overlay_iw.closeInfoWindow();
        }

        map_view.getController().animateTo(wpt_position);

    }

    /**
     * Toggles between map and terrain profile. Leaving sends native commands 3 and 1 and pvr.
     * Entering gathers profile tiles around origin, every path point and destination, removes
     * duplicates, and if any tile is missing starts the download prompt and returns without
     * changing the mode. Otherwise it shows the surface, loads the navigation or navlog profile
     * according to the activity class and registers for surface callbacks.
     */
    private void handle_profile_click() {
        if (profile_disabled) { return; }

        //back to map
        if (profile_mode) {
            // Removing the callback before hiding the view keeps surfaceDestroyed from repeating
            // commands 3 and 1 while profile_mode is still true; they are sent once just below.
            sview_ogl.getHolder().removeCallback(this);
            sview_ogl.setVisibility(SurfaceView.GONE);

            app.nat_hnd.pv_hr(3,null,null);
            app.nat_hnd.pv_hr(1,null,null);

            app.nat_hnd.pvr();

        //to profile view
        } else {
            if (user_flight != null && user_flight.origin_wpt != null && user_flight.destination_wpt != null) {
                ArrayList<String> active_tiles = new ArrayList<String>();

                ArrayList<AirMateWaypoint> allwpts = new ArrayList<AirMateWaypoint>();
                allwpts.add(user_flight.origin_wpt);
                // path_wpts is read with path's indexes, as in redraw_user_path_markers.
                for (int i=0;i<user_flight.path.size();i++) { allwpts.add(user_flight.path_wpts.get(i)); }
                allwpts.add(user_flight.destination_wpt);

                for (int i=0;i<allwpts.size();i++) {
                    // Each route point contributes the tiles pv_gtc returns for it; neighbouring
                    // points often share tiles, hence the deduplication below.
                    String[] r_active_tiles = app.nat_hnd.pv_gtc(allwpts.get(i).latitude, allwpts.get(i).longitude, 1, 9);
                    for (int j=0;j<r_active_tiles.length;j++) { active_tiles.add(r_active_tiles[j]); }
                }

                //remove duplicates
                HashSet<String> hset = new HashSet<>(active_tiles);
                active_tiles.clear();
                active_tiles.addAll(hset);

                // Kept for the profile_view_init_* methods and handle_missing_tiles_profile.
                profile_active_tiles = active_tiles;

                ArrayList<AirMateNativeHandle.PViewTileInfo> missing_tiles = AirMateNativeHandle.get_missing_pview_tiles(parent, active_tiles);
                if (missing_tiles.size() > 0) {
                    profile_missing_tiles = missing_tiles;
                    handle_missing_tiles_profile(false);
                    return;
                } else {

                    sview_ogl.setVisibility(SurfaceView.VISIBLE);

                    boolean is_flight_plan_edit = false;
                    // The activity class decides the profile type: the flight plan editor gets the
                    // navlog profile, any other host the plane one.
                    AppCompatActivity current_activity = (AppCompatActivity)getActivity();
                    if (current_activity == null) { return; }
                    if (current_activity.getClass() == FlightPlanEditActivity.class) {
                        is_flight_plan_edit = true;
                    }

                    if (!is_flight_plan_edit) {
                        profile_view_init_navigation();
                    } else {
                        profile_view_init_navlog();
                    }
                    // On the first entry the surface reaches native code only through
                    // surfaceCreated; on later entries an existing surface is handed over right
                    // away with commands 0 and 2.
                    if (first_profile) {
                        first_profile = false;
                    } else if (sview_ogl.getHolder().getSurface() != null){
                        app.nat_hnd.pv_hr(0,sview_ogl.getHolder().getSurface(),null);
                        app.nat_hnd.pv_hr(2,null,null);
                    }
                    sview_ogl.getHolder().addCallback(this);
                }
            }
        }
        // Flipped after the callback is registered, so surface events delivered later already see
        // the new mode.
        profile_mode = !profile_mode;
    }

    /**
     * Two steps: without download it asks the user, and Yes calls back with download true, which
     * checks the network, stores the missing list on the application and asks the hosting activity
     * to launch the download; handle_finished_downloading_missing_tiles later reads the same
     * application list.
     */
    private void handle_missing_tiles_profile(final boolean download) {

        if (profile_missing_tiles == null || profile_missing_tiles.size() == 0) { return; }
        if (profile_active_tiles == null || profile_active_tiles.size() == 0) { return; }

        if (!download) {
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(parent);
            dialog_builder.setTitle(res.getString(R.string.nav_alt_dl_required_title));
            dialog_builder.setMessage(res.getString(R.string.nav_alt_dl_required_text));
            dialog_builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handle_missing_tiles_profile(true);
                }
            });
            dialog_builder.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = dialog_builder.create();
            dialog.show();


        } else {
            if (app.is_network_available() == false) {
                AirMateApplication.dialog_box_ok(parent,res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic),2);
                return;
            }
            app.current_profile_dl = profile_missing_tiles;
            //parent type 1: flight plan edit, otherwise navigation
            if (parent_type == 1) {
                ((FlightPlanEditActivity)parent).launch_dl_missing_tiles();
            } else {
                ((NavigationActivity)parent).launch_dl_missing_tiles();
            }
        }
    }

    /**
     * Builds the navlog waypoint array, origin first, path points in order and destination last,
     * so two path points give four entries; then loads the small tile files and passes density,
     * vertical and horizontal scales and the unit flag to pvl_navlog. Nothing is loaded when any
     * active tile is not resolved on disk.
     */
    private void profile_view_init_navlog() {
        AirMateWaypoint[] navlog_wpts = new AirMateWaypoint[0];
        if (user_flight.origin_wpt != null) {
            if (user_flight.destination_wpt != null) {
                navlog_wpts = new AirMateWaypoint[user_flight.path.size()+2];
                navlog_wpts[0] = user_flight.origin_wpt;
                navlog_wpts[user_flight.path.size()+1] = user_flight.destination_wpt;
            } else {
                navlog_wpts = new AirMateWaypoint[user_flight.path.size()+1];
                navlog_wpts[0] = user_flight.origin_wpt;
            }
            for (int i=0;i<user_flight.path.size();i++) {
                navlog_wpts[i+1] = user_flight.path_wpts.get(i);
            }
        }

        // Profile tiles live in the profile folder of the app files dir.
        String tile_location = this.parent.getFilesDir().getAbsolutePath() + File.separator + "profile";
        ArrayList<AirMateNativeHandle.PViewTileInfo> sel_tiles = AirMateNativeHandle.get_pview_tiles(parent,profile_active_tiles);

        if (sel_tiles.size() != profile_active_tiles.size()) { return; }

        String[] sel_tiles_small = new String[sel_tiles.size()];
        for (int i=0;i<sel_tiles_small.length;i++) {
            sel_tiles_small[i] = sel_tiles.get(i).small;
        }

        double dist_horizontal = profile_view_get_dist_horiz();
        double z_scale = profile_view_get_z_scale();

        boolean is_imperial = false;
        if (unit_distance.equals("2")) { is_imperial = true; }

        app.nat_hnd.pvl_navlog(sel_tiles_small,tile_location,profile_view_density,z_scale,dist_horizontal,navlog_wpts,is_imperial ? 1 : 0);

    }

    /**
     * Same tile checks as the navlog variant, but loads through pvl_plane without a waypoint list.
     */
    private void profile_view_init_navigation() {
        String tile_location = this.parent.getFilesDir().getAbsolutePath() + File.separator + "profile";
        ArrayList<AirMateNativeHandle.PViewTileInfo> sel_tiles = AirMateNativeHandle.get_pview_tiles(parent,profile_active_tiles);

        if (sel_tiles.size() != profile_active_tiles.size()) { return; }

        String[] sel_tiles_small = new String[sel_tiles.size()];
        for (int i=0;i<sel_tiles_small.length;i++) {
            sel_tiles_small[i] = sel_tiles.get(i).small;
        }

        double dist_horizontal = profile_view_get_dist_horiz();
        double z_scale = profile_view_get_z_scale();

        boolean is_imperial = false;
        if (unit_distance.equals("2")) { is_imperial = true; }

        app.nat_hnd.pvl_plane(sel_tiles_small,tile_location,profile_view_density,z_scale, dist_horizontal,is_imperial ? 1 : 0);

    }


    /**
     * Horizontal span of the profile: the width of the map's top edge in meters, with a 20 km
     * floor, so a view 8 km wide still yields 20000.
     */
    private double profile_view_get_dist_horiz() {

        BoundingBox bounds = map_view.getBoundingBox();
        Location loc_ne  = new Location("");
        loc_ne.setLatitude(bounds.getLatNorth());
        loc_ne.setLongitude(bounds.getLonEast());
        Location loc_nw = new Location("");
        loc_nw.setLatitude(bounds.getLatNorth());
        loc_nw.setLongitude(bounds.getLonWest());

        double dist = loc_nw.distanceTo(loc_ne);

        if (dist < 1000*20) { dist=1000*20; }

        return dist;

    }

    /**
     * Vertical scale in meters: the flight level in meters when positive, otherwise 3000 ft, 914.4
     * m.
     */
    private double profile_view_get_z_scale() {

        //use the flight level as vertical scale, 3000 ft otherwise
        if (user_flight != null) {
            double meters_max_altitude = user_flight.get_level_meters();
            if (meters_max_altitude > 0) {
                return meters_max_altitude;
            }
        }

        return 3000 * 0.3048;

    }

    /**
     * A new or resized surface is handed to native command 0, only in profile mode.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (profile_mode) {
            app.nat_hnd.pv_hr(0,holder.getSurface(),null);
        }
    }

    /**
     * A created surface is handed over with command 0 and then command 2, only in profile mode.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (profile_mode) {
            app.nat_hnd.pv_hr(0,holder.getSurface(),null);
            app.nat_hnd.pv_hr(2,null,null);
        }
    }

    /**
     * Destruction sends commands 3 then 1, only in profile mode.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (profile_mode) {
            app.nat_hnd.pv_hr(3,null,null);
            app.nat_hnd.pv_hr(1,null,null);
        }
    }

    /**
     * Recenters on the last fix. An open layers panel is only closed. Outside simulation and
     * external GPS modes the location permission check must pass; then a disabled GPS shows the
     * activity's dialog and a missing fix shows a toast.
     */
    private void handle_my_location_click() {

        if (showing_layers_modal) {
            display_layers_modal(false);
            return;
        }

        boolean sim_mode_enabled = false, ext_gps_enabled = false;

        //parent type 0: navigation
        if (parent_type == 0 && nav_parent != null) {
            sim_mode_enabled = nav_parent.sim_mode();
            ext_gps_enabled = nav_parent.external_gps_mode();
        }

        //without sim mode or external gps, stop unless location permission is granted
        if (!sim_mode_enabled && !ext_gps_enabled && !check_perms_marshmallow()) { return; }

        if (!is_gps_enabled()) {

            dialog_box_no_gps();

        } else {

            if (latest_location != null) {
                map_view.getController().animateTo(latest_location);
            } else {
                Toast.makeText(parent, res.getString(R.string.nav_gps_nofix), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * The layers button toggles the panel.
     */
    private void handle_layers_click() {
        if (showing_layers_modal) {
            display_layers_modal(false);
        } else {
            display_layers_modal(true);
        }
    }

    /**
     * Opens the waypoint search dialog. Input is forced to capitals without suggestions; the
     * button listeners are replaced after show() so a tap runs handle_search_submit without the
     * dialog closing by itself, and handle_search_submit dismisses it instead.
     */
    private void handle_search_click() {
        if (showing_layers_modal) {
            display_layers_modal(false);
            return;
        }
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(parent);

        TextView text_title = new TextView(parent);
        edittext_wpt = new EditText(parent);

        // 5 and 10 dp margins converted to pixels.
        int px_margin_5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
        int px_margin_10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_params.setMargins(px_margin_5,px_margin_10,px_margin_5,px_margin_5);
        text_title.setLayoutParams(layout_params);

        layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_params.setMargins(px_margin_5,px_margin_5,px_margin_5,px_margin_5);
        edittext_wpt.setLayoutParams(layout_params);

        edittext_wpt.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        // The visible-password variation with no suggestions turns off suggestion and
        // autocorrection on common keyboards, leaving codes as typed.
        edittext_wpt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edittext_wpt.setHint(res.getString(R.string.nav_wpt_search_hint));

        dialog_builder.setTitle(res.getString(R.string.nav_search_wpt_title));
        text_title.setText(res.getString(R.string.nav_search_wpt_desc));

        edittext_wpt.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard Done action submits too; returning false leaves the editor's
                // default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handle_search_submit();
                }
                return false;
            }
        });
        edittext_wpt.setSingleLine(true); edittext_wpt.setMaxLines(1); edittext_wpt.setLines(1);

        LinearLayout elem_reference = new LinearLayout(parent);
        elem_reference.setOrientation(LinearLayout.VERTICAL);

        elem_reference.addView(text_title);
        elem_reference.addView(edittext_wpt);

        dialog_builder.setView(elem_reference);

        //placeholder listeners so the buttons are created;
        //the real click handlers are set after the dialog is shown
        DialogInterface.OnClickListener dummy_listen = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        };
        dialog_builder.setPositiveButton(res.getString(R.string.search), dummy_listen);
        dialog_builder.setNegativeButton(res.getString(R.string.cancel), dummy_listen);

        waypoint_search_dialog = dialog_builder.create();

        waypoint_search_dialog.show();

        // Dialog buttons exist only after show(), hence the placeholder listeners and this late
        // assignment.
        Button positive_button = waypoint_search_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handle_search_submit();
            }
        });

        Button negative_button = waypoint_search_dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negative_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                waypoint_search_dialog.dismiss();
            }
        });


    }

    /**
     * Searches natively with the lowercased trimmed text. No match shows an error; several matches
     * are reduced to one: types 42 and 43 beat every other type, and among the same class the one
     * nearest the map center wins, so a type 5 result 30 km away loses to a type 42 result 100 km
     * away. The result opens the search variant of the airport or waypoint window.
     */
    private void handle_search_submit() {
        String input_trim = edittext_wpt.getText().toString();
        // Blank input leaves the dialog open and does nothing.
        if (input_trim.trim().equals("")) { return; }

        GeoPoint map_center = (GeoPoint)map_view.getMapCenter();

        AirMateWaypoint wpt_result = null;
        AirMateWaypoint[] wpts = app.nat_hnd.nv_search_wpt(input_trim.trim().toLowerCase());

        if (wpts != null) {
            if (wpts.length == 0) {

                String text_title = res.getString(R.string.nav_incorrect_code_title);
                String text_desc = String.format(res.getString(R.string.nav_incorrect_code_desc),input_trim.trim());
                dialog_box(parent,text_title, text_desc,2,false);

                return;
            }

            for (int i=0;i<wpts.length;i++) {
                if (wpt_result == null) { wpt_result = wpts[i]; }
                else {
                    //a result of type 42 or 43 is preferred over any other type
                    if (wpt_result.type != 42 && wpt_result.type != 43
                            && (wpts[i].type == 42 || wpts[i].type == 43)) {
                        wpt_result = wpts[i];
                        continue;
                    }
                    //a result of type 42 or 43 is never replaced by another type
                    if ((wpt_result.type == 42 || wpt_result.type == 43)
                            && wpts[i].type != 42 && wpts[i].type != 43) {
                        continue;
                    }

                    GeoPoint wpt_iter_cur = new GeoPoint(wpt_result.latitude, wpt_result.longitude);
                    GeoPoint wpt_candidate = new GeoPoint(wpts[i].latitude, wpts[i].longitude);
                    double wpt_dist_cur = AirMateApplication.get_dist_points_meters(map_center,wpt_iter_cur);
                    double wpt_dist_candidate = AirMateApplication.get_dist_points_meters(map_center,wpt_candidate);

                    if (wpt_dist_candidate < wpt_dist_cur) { wpt_result = wpts[i]; }
                }
            }
        }

        // With no result, including a null array, the dialog just closes.
        if (wpt_result != null) {

            if (map_overlay_iw.isInfoWindowShown()) { map_overlay_iw.closeInfoWindow(); }

            Rect map_view_rect = new Rect();
            map_view.getScreenRect(map_view_rect);
            // Anchor at the horizontal middle and 80% down the map rectangle, so the window sits
            // in the lower part of the map.
            GeoPoint iw_geopoint = (GeoPoint)map_view.getProjection().fromPixels(map_view_rect.right/2, (int)(map_view_rect.bottom * 0.8f));
            map_overlay_iw.setPosition(iw_geopoint);

            if (wpt_result.is_airport) {

                Boolean cache_georef_present = cache_georef_visibility.get(wpt_result.airport_code);
                // Only an explicit true counts as plates shown; null or false both warn.
                boolean warn_georef = (cache_georef_present == null || cache_georef_present != true);
                boolean warn_ifr = (getSelectedIFRChartName(wpt_result.airport_code) == null);

                info_window_search_airport.set_airport_code(wpt_result.airport_code, warn_georef, warn_ifr);
                info_window_search_airport.set_active_flight(user_flight);

                map_overlay_iw.setInfoWindow(info_window_search_airport);

            } else {
                info_window_search_waypoint.set_waypoint(wpt_result);
                info_window_search_waypoint.set_active_flight(user_flight);

                map_overlay_iw.setInfoWindow(info_window_search_waypoint);
            }

            showing_search_modal = true;

            if (wpt_result.is_airport) { cur_iw_airport = true; }
            else { cur_iw_airport = false; }

            map_overlay_iw.showInfoWindow();
        }

        waypoint_search_dialog.dismiss();

        return;
    }

    /**
     * Applies one fixed layer checkbox: stores its flag, then reloads only the affected data
     * kinds; grid and scale bar are rebuilt directly without a reload. Track-up is handled apart
     * and never triggers a reload.
     */
    private void handle_checkbox_layers(CompoundButton btn, boolean isChecked) {
        boolean reload_wx_markers = false;
        boolean reload_zone_markers = false;
        boolean reload_waypoints = false;
        boolean reload_radar = false;
        boolean reload_winds = false;

        if (btn == cb_layers_trackup) {
            if (isChecked) {
                // Track-up needs a fix: the permission check must pass (except in simulation or
                // external GPS modes), GPS must be enabled and a location known; otherwise the box
                // is unchecked again.
                boolean enable_gps_checks = true;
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
                        return;
                    }
                }
                if (!is_gps_enabled()) {
                    cb_layers_trackup.setChecked(false);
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
            // The stored flag follows the final state, which may have been forced back to false
            // above.
            val_layers_trackup = isChecked;
            return;
        }

        if (btn == cb_layers_meteo_global) {
            val_layers_meteo_global = isChecked;
            reload_wx_markers = true;

        } else if (btn == cb_layers_meteo_radar) {
            val_layers_meteo_radar = isChecked;
            reload_radar = true;
            // An empty radar_list makes the next radar result redraw even if its file names match.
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
            // Tells the next plate reload to replace a running downloader.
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

        // Reloads with the flags set above, so a VOR toggle reloads waypoints only.
        if (reload_wx_markers || reload_zone_markers || reload_radar || reload_waypoints || reload_winds) {
            reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(), reload_waypoints, reload_zone_markers, reload_wx_markers, reload_radar, reload_winds);
        }
    }

    /**
     * Toggles satellite mode, relabels the button, rebuilds the tile provider and hands the mode
     * to the waypoint overlay.
     */
    private void handle_button_layers(View v) {
        if (v == btn_satmap) {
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

    /**
     * Labels the two winds buttons with the selected level name and the time slot name for the
     * current time, when the level index is valid.
     */
    void update_winds_modal_title() {
        if (cur_selected_winds_level >= 0 && cur_selected_winds_level < AirMateWindRecord.LEVEL_NAMES.length) {
            btn_winds_level.setText(AirMateWindRecord.LEVEL_NAMES[cur_selected_winds_level]);
            btn_winds_ts.setText(AirMateWindRecord.get_ts_name(cur_selected_winds_ts, AirMateApplication.get_ts()));
        }
    }

    /**
     * Two-phase chooser: called from a button with from_dialog false it shows a list of levels
     * (which 0) or time slots (which 1); the list click calls back with from_dialog true and the
     * row index, which is range-checked, stored, shown on the buttons and used to reload winds
     * only.
     */
    private void handle_select_winds(int which, boolean from_dialog, int index) {
        if (which != 0 && which != 1) {
            return;
        }
        if (from_dialog) {
            // The pending chooser marker is cleared before the choice is applied.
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
        // Time slot names are computed for the current time.
        String[] as_wind_levels = (which == 0) ? AirMateWindRecord.LEVEL_NAMES : AirMateWindRecord.get_ts_names(AirMateApplication.get_ts());
        cur_winds_type_select = which;
        abuilder.setItems(as_wind_levels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list's own which is the row; cur_winds_type_select tells which chooser
                // produced it.
                handle_select_winds(cur_winds_type_select, true, which);
            }
        });
        abuilder.show();
    }

    /**
     * Stores the released thumb's value (0 low, otherwise high), labels both ends and reloads
     * zones only. A value rounding to 0 shows SFC and 100 shows UNL; otherwise the label is the
     * value's percentage of 30000 divided by 100, so 50 gives F 150 and 12.4 gives F 37.
     */
    private void handle_seekbar_layers(int n_seekbar, float val) {
        if (n_seekbar == 0) {
            val_zones_range_low = val;
        } else {
            val_zones_range_high = val;
        }

        int val_low = Math.round(val_zones_range_low);
        int val_high = Math.round(val_zones_range_high);

        // Seekbar percentage of 30000 ft, shown as a flight level
        if (val_low == 0) {
            tv_layers_range_start.setText("SFC");
        } else {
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
     * Central reload entry: enlarges the box five times (not in degraded nav mode, or when
     * enlarging throws), then for each requested kind either clears its overlay when the zoom is
     * out of range or starts a loader task on the thread pool. Ranges here: weather 3 to 8, radar
     * 5 to 12, winds 6 to 12, waypoints and zones from 8. old_zoom is passed to the tasks as their
     * zoom level.
     */
    private void reload_markers(BoundingBox new_bbox, int old_zoom, boolean load_waypoints, boolean load_zone_markers, boolean load_meteo_markers, boolean load_meteo_radar, boolean load_winds) {
        BoundingBox final_bbox;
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

        // Outside zoom 3 to 8 the weather overlay is emptied whether or not weather was requested.
        if (map_view.getZoomLevel() < 3 || map_view.getZoomLevel() > 8) {
            map_overlay_wx.removeAllItems(true);
        } else {
            boolean task_reused = false;
            if (load_meteo_markers) {
                if (dataloader_wx != null) {
                    if (dataloader_wx.getStatus() == AsyncTask.Status.RUNNING) {
                        // A running weather task is kept only when it was started with the very
                        // same BoundingBox object; any other box cancels it.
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
                        // With weather off the result handler is called directly with empty
                        // arrays, which clears the station markers.
                        handle_marker_reload_finished(new AirMateWaypoint[0], new AirMateZone[0], new AirMateWeatherInfo[0], false, false, true);
                    } else {
                        dataloader_wx = new WeatherLoaderTask();
                        // bbox_dataloader is shared with the waypoint and zone tasks, so whichever
                        // starts last owns it.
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
            if (radar_overlays != null) {
                for (int i = 0; i < radar_overlays.size(); i++) {
                    map_view.getOverlayManager().remove(radar_overlays.get(i));
                    radar_overlays.get(i).onDetach(map_view);
                }
                radar_overlays.clear();
            }
            // Leaving the radar range also empties radar_list so coming back redraws the images.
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
                    // The combined task is kept only for the same box object and the same radar
                    // and winds flags.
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
                // The winds and radar task starts only with a valid level and time slot index.
                if (cur_selected_winds_level >= 0 && cur_selected_winds_level < AirMateWindRecord.LEVEL_NAMES.length) {
                    if (cur_selected_winds_ts >= 0 && cur_selected_winds_ts < AirMateWindRecord.TS_IDS.length) {
                        String ts_id = AirMateWindRecord.TS_IDS[cur_selected_winds_ts];
                        dataloader_winds_radar = new WindsRadarLoaderTask();
                        dataloader_winds_radar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, final_bbox, old_zoom, load_radar, load_winds_slots, cur_selected_winds_level, ts_id, parent.getApplicationContext());
                    }
                }
            }
        }

        // Waypoints and zones are requested only at zoom 8 and above; the waypoint task itself
        // returns nothing below 9.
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
            // Below zoom 8 zone polygons and waypoint markers are removed.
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


    /**
     * Receives a loader result and rebuilds the overlays whose flag is set: airspace polygons at
     * zoom 8 and above, weather stations at 3 to 9, waypoints and airports at 9 and above,
     * clearing each kind outside its range. After waypoints it chooses airports for plate display
     * and starts GeoReferencedPlatesInfoDownloader. It ends by redrawing the route above the
     * rebuilt overlays.
     */
    private void handle_marker_reload_finished(AirMateWaypoint[] data, AirMateZone[] data_airspace, AirMateWeatherInfo[] data_wx, boolean reload_wpt, boolean reload_airspace, boolean reload_meteo)
    {
        // Results are ignored once the activity is finishing or the fragment is flagged destroyed.
        if(parent.isFinishing() || destroyed)
        {
            return;
        }

        int zl = map_view.getZoomLevel();

        if(zl >= 8 && reload_airspace)
        {

            get_map_height_meters();


            // Zone range in the units of zone min_alt and max_alt: a percentage of 30000, so 10 to
            // 50 gives 3000 to 15000, and an upper thumb at 100 removes the ceiling.
            double mh = val_zones_range_low / 100.0 * 30000.0;
            double mh_h = val_zones_range_high / 100.0 * 30000.0;
            if (val_zones_range_high >= 100.0f) mh_h = Double.MAX_VALUE;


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
                    // Every zone with points goes into zone_data for longPressHelper, even when
                    // filtered from display below.
                    zone_data.add(data_airspace[i]);

                    // Skipped when the zone lies entirely above or entirely below the selected
                    // band.
                    if(mh_h < data_airspace[i].min_alt || mh > data_airspace[i].max_alt)
                    {
                        continue;
                    }

                    type = data_airspace[i].type;

                    // Type filter: 1 and 9 follow the regulated box, 2 dangerous, 3 forbidden, 4,
                    // 5, 11, 12 and 13 controlled, 10 with class 5 the info box and only from zoom
                    // 9, 7 the FIR box, 98 is always shown and any other type never.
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

                    // With the overlay chart option off, a zone whose extent falls inside an
                    // enabled overlay map's box is still created but flagged not displayed.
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
                    // From zoom 10 most zones get a hatched inner border in the "_in" color; type
                    // 10 class 5 and type 7 zones do not, and type 10 class 5 is dashed at any
                    // zoom.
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



        // Station markers use flight_category 1 to 4 to pick wpt_draw_wx[0..3]; other categories
        // get no marker.
        if(zl >= 3 && zl <= 9 && reload_meteo && val_layers_meteo_global)
        {
            map_overlay_wx.removeAllItems(false);

            ArrayList<AirMateWaypointOverlayItem> its_wx = new ArrayList<>();
            for(int i=0;i<data_wx.length;i++)
            {
                if(data_wx[i].flight_category >= 1 && data_wx[i].flight_category <= 4)
                {
                    Drawable icon2 = wpt_draw_wx[data_wx[i].flight_category-1];
                    AirMateWaypointOverlayItem item = new AirMateWaypointOverlayItem(data_wx[i], icon2);
                    its_wx.add(item);
                }
            }

            map_view.getOverlays().remove(map_overlay_wx);
            map_overlay_wx.onDetach(map_view);
            map_overlay_wx = new AirMateMapItemizedIconOverlay<>(its_wx, ocl_waypoints, parent.getApplicationContext());
            // The new weather overlay is inserted before the current last overlay.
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


        // Each waypoint type passes only when its layer is on; the add flag handed to
        // AirMateWaypointOverlayItem is true for type 0 from zoom 10 and for types 11 and 88 from
        // zoom 11, and types 11 and 88 are considered only from zoom 10.
        if(zl >= 9 && reload_wpt)
        {
            ArrayList<AirMateWaypointOverlayItem> its = new ArrayList<>();
            ArrayList<AirMateWaypoint> neighbor_apts = new ArrayList<>();

            BoundingBox main_bbox = map_view.getBoundingBox();
            // Twice the visible box: only airports inside it become candidates for plate display.
            BoundingBox extended_bbox = main_bbox.increaseByScale(2.0f);
            map_overlay_waypoints.removeAllItems(false);
            for (int i = 0; i < data.length; i++)
            {

                boolean add = false;
                Drawable icon = null;
                boolean passed_checkl = false;

                // Types 2, 3, 4 and 6 use one of four navaid icons under the VOR box; type 5 uses
                // the NDB icon under the NDB box.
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
                    if(val_layers_wpifr)
                    {
                        add = zl >= 10;
                        passed_checkl = true;
                        icon = wpt_draw_ifr;
                    }
                } else if (data[i].type == 11)
                {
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

                    if(passed_checkl_add_neighbor && extended_bbox.contains(data[i].latitude, data[i].longitude))
                    {
                        neighbor_apts.add(data[i]);
                    }
                }

                // Items that failed their layer check are dropped, and so are items without an
                // icon.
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


                if (icon != null)
                {
                    // Items under an enabled overlay map are created with displayed_mode false
                    // unless the overlay chart option is on.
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
            // The new waypoint overlay is inserted before the current last overlay.
            int index = map_view.getOverlays().size();
            if (index == 0)
            {
                map_view.getOverlays().add(map_overlay_waypoints);
            } else
            {
                map_view.getOverlays().add(index - 1, map_overlay_waypoints);
            }









            // An airport is sent for plates when it is origin or destination and not explicitly
            // hidden, when it was explicitly shown, when it has a selected IFR chart, or when it
            // has IFR and was never queried for IFR charts.
            if(neighbor_apts.size() > 0)
            {
                ArrayList<AirMateWaypoint> aptspg = new ArrayList<>();
                for(AirMateWaypoint wpt : neighbor_apts)
                {
                    Boolean previously = cache_georef_visibility.get(wpt.airport_code);
                    if (user_flight != null && (user_flight.origin.equals(wpt.airport_code) || user_flight.destination.equals(wpt.airport_code))
                            && (previously == null || previously))
                    {
                        // An undecided origin or destination is recorded as shown, so a later
                        // toggle starts from shown.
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


                if (georef_info_downloader != null)
                {
                    if(georef_info_downloader.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        // A running downloader is kept when bbox_dataloader is the same object as
                        // the current map box, unless the georef checkbox was just toggled; that
                        // case consumes switched_global_georef_visibility and starts a new task.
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
                        // The task receives the candidate list, the shared charts data and
                        // metadata, the map view for its zoom, and the opacity setting.
                        georef_info_downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, MapFragment.this, aptspg, charts_data, georef_plates_metadata, parent.getApplicationContext(), map_view, georef_opacity);
                    }
                    else
                    {
                        // With the layer off the existing plates are removed.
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

        // The route is redrawn last so it stays above the rebuilt overlays.
        reload_user_path();

        map_view.invalidate();

    }


    /**
     * Finishes the waypoint creation window: response 0 only closes it. Otherwise the created
     * waypoint is saved natively, a temporary source point is removed from the route, and the
     * waypoint is added to or removed from the route according to the window's choice; the flight
     * is saved only when the route changed, then waypoints reload so the new waypoint appears.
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
        AirMateWaypoint temporary_wpt = info_window_wptcreation.get_from_temporary();
        if(temporary_wpt != null)
        {
            user_flight.remove_wpt_direct(null, temporary_wpt);
            part_of_route = true;
        }

        // Saved natively before the route check, so the waypoint exists even when it is not added
        // to the route.
        app.nat_hnd.uwpt(created_waypoint);


        app.updated_flight_plan = true;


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
     * Starts a drag with a zeroed step counter and suspends the location-driven route redraw.
     */
    public void handle_drag_user_path_marker_begin(AirMateMapMarker marker)
    {
        user_path_dragging_count = 0;
        currently_dragging_marker = true;
    }

    /**
     * Taps close to the route line are handed to the waypoint overlay, so markers under the line
     * still get them.
     */
    public boolean handle_tap_close_user_path_line(AirMateMapPolyline line, MotionEvent event_e)
    {
        if(map_overlay_waypoints == null) return false;
        return map_overlay_waypoints.onSingleTapConfirmed(event_e, map_view);
    }

    /**
     * Each drag step moves the payload waypoint to the marker position and redraws only the line,
     * keeping the markers being dragged; the native save happens only at drag end.
     */
    public void handle_drag_user_path_marker(AirMateMapMarker marker)
    {
        user_path_dragging_count++;

        user_flight.update_point_position((AirMateWaypoint) marker.payload, marker.getPosition());

        redraw_user_path_line();
        map_view.invalidate();
    }

    /**
     * At release, a drag with no steps is a tap and opens the waypoint window. Otherwise the drop
     * point snaps to the nearest waypoint in view within 2.2% of the larger screen side in pixels
     * (52.8 px on a 2400 px high screen, 50 px if that is not positive). With none near, a
     * temporary type 88 waypoint is made from the generated 19-character name, or the old waypoint
     * is kept when naming fails. The route point is replaced and the flight saved.
     */
    public void handle_drag_user_path_marker_end(AirMateMapMarker marker)
    {
        currently_dragging_marker = false;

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
            float m_tap_radius = (dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels) * 0.022f;
            if(m_tap_radius <= 0) m_tap_radius = 50.0f;

            BoundingBox bbox = map_view.getBoundingBox();

            for (int i = 0; i < map_overlay_waypoints.size(); i++) {

                GeoPoint wpt = map_overlay_waypoints.get(i).gp;

                // Only waypoints inside the visible box are candidates.
                if(!bbox.contains(wpt)) continue;

                Projection proj = map_view.getProjection();

                double dist_meters = touched_point.distanceToAsDouble(wpt);
                // The ground distance is converted to on-screen pixels at the current zoom, so the
                // radius is a fixed screen size.
                double dist_pixels = proj.metersToPixels((float)dist_meters);

                if (dist_pixels <= m_tap_radius && dist_pixels < dist_min) {
                    dist_min = dist_pixels;
                    use_me = map_overlay_waypoints.get(i).wp;
                }
            }
        }



        if(use_me == null)
        {
            String tmp = AirMateApplication.get_temporary_waypoint_name(touched_point);
            // A generated name must be 19 characters long; anything else means no temporary
            // waypoint can be made here.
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

    /**
     * Opens the waypoint window for the marker's payload at the payload's own position.
     */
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
     * Dragging the route line inserts a new temporary waypoint. Line point r is matched to the
     * nearest point of get_path_gpts, whose index becomes the insertion index; with an empty path
     * a match at index 1 becomes 0. Returns false, leaving the drag unconsumed, when r or the
     * index is out of range or no 19-character name can be generated.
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
            ini_pt = line.getPoints().get(r);
        }

        int cid = -1;
        double min_dist = Double.MAX_VALUE;

        ArrayList<GeoPoint> gpts = user_flight.get_path_gpts();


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

        if(!tmp.equals("") && tmp.length() == 19)
        {
            AirMateWaypoint use_me = new AirMateWaypoint();
            use_me.temporary = true;
            use_me.latitude = dragged_to.getLatitude();
            use_me.longitude = dragged_to.getLongitude();
            use_me.type = 88; // VFR perso
            use_me.name = tmp;

            // The flight is saved and line and markers are redrawn so the new point gets its own
            // draggable marker.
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

    /**
     * Two-step delete: the first call shows a confirmation and remembers the waypoint; Yes calls
     * again with dialog_finished true, which removes it from the route if present and saves the
     * flight, deletes it natively by its creation timestamp, and reloads waypoints.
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
            // Stored before show(); the Yes handler reads this field.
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
     * Height of the visible map in meters, from the top-left and bottom-left corners of the screen
     * rectangle.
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
        // Colors by zone type: 1, 2 and 3 red; 4, 5, 11, 12, 13 and 9 red for class 1 or type 9,
        // dark blue for classes 3 and 4, blue otherwise; 7 green; 10 with class 5 black; anything
        // else blue.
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

    /**
     * Airport icon by type: 20 to 22 are civil, or military when flags bit 6 is set, with the
     * long-runway icon for 21 and 22 and the short one for 20; 25 picks between its two icons by
     * has_runway; 23 and 24 have their own icons; any other type returns null, so
     * handle_marker_reload_finished creates no marker for it.
     */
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

        return null;
    }

    /**
     * Runs after the DelayedMapListener quiet period. Programmatic moves are ignored; otherwise it
     * records the user move, closes the layers panel and any info window, sends the profile's new
     * horizontal span with command 4, refreshes the compass, reloads every data kind for the new
     * view and rebuilds the grid.
     */
    @Override
    public boolean onZoom(ZoomEvent event)
    {
        if(this.currently_moving_focus)
            return false;

        this._mapMovedTimestamp = AirMateApplication.get_ts();

        if(this.showing_layers_modal)
            display_layers_modal(false);

        if (this.map_overlay_iw.isInfoWindowShown())
            this.map_overlay_iw.closeInfoWindow();

        if (this.profile_mode)
        {
            double distance_horiz = this.profile_view_get_dist_horiz();
            String[] details = new String[1];
            details[0] = Double.toString(distance_horiz);
            this.app.nat_hnd.pv_hr(4, null, details);
        }

        if(this.compass_orientation_provider != null)
        {
            // setup_map and set_orientation only ever create AirMateMapOrientationProvider, so the
            // cast holds.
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

    /**
     * Same flow as onZoom, but only a search result window is closed, and in the editor's profile
     * mode the distance from map center to destination is sent with command 7. It does not touch
     * _mapMovedTimestamp; the fine listener records scrolls.
     */
    @Override
    public boolean onScroll(ScrollEvent event)
    {
        if(this.currently_moving_focus)
            return true;

        if(showing_layers_modal)
            display_layers_modal(false);

        if(this.map_overlay_iw.isInfoWindowShown() && this.showing_search_modal)
        {
            this.showing_search_modal = false;
            this.map_overlay_iw.closeInfoWindow();
        }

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

    /**
     * Deletes cached plate PNGs: walks each directory under the files dir whose name contains an
     * underscore, looks in its overlays subfolder and deletes .png files older than 518400 s (six
     * days), or all of them with clear_all. Returns false when the files dir is missing or an
     * exception occurs, true otherwise.
     */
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
                    // Names shorter than 5 characters cannot end in a name plus ".png".
                    if (file_name.length() < 5)
                        continue;

                    String file_ext = file_name.substring(file_name.length() - 4, file_name.length());
                    if (!file_ext.equals(".png"))
                        continue;

                    // Files older than 6 days are removed
                    long ts_file = Math.round(cur_subdir_files[j].lastModified() / 1000);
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
     * Name of the selected IFR chart, or null when the airport has no entry or nothing is
     * selected.
     */
    private String getSelectedIFRChartName(String airportId)
    {
        AirportIFRCharts IFRCharts = this.airportsIFRVisibility.get(airportId);
        if(IFRCharts == null || IFRCharts._selectedIdx == -1)
            return null;

        return IFRCharts._chartNames.get(IFRCharts._selectedIdx);
    }

    /**
     * Lists the airport's IFR chart names with the selected one marked; the callback runs only
     * when a row other than the current selection is tapped. No dialog appears when there are no
     * charts.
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

    /**
     * Collects weather markers within 2.7% of the larger screen side of the tap, in pixels (64.8
     * px on a 2400 px screen), counting only those in view. One hit opens the weather window for
     * the tapped item, several open a selection list, none does nothing.
     */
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
                if(!bb.contains(item_gp))
                    continue;

                double rawDistanceBetweenGeoPoints = tapped_location.distanceToAsDouble(item_gp);
                float distance_in_pixels = this.map_view.getProjection().metersToPixels((float) rawDistanceBetweenGeoPoints);

                if(distance_in_pixels > search_ray_pixels)
                    continue;

                wx_items.add(cur_wx_item);
            }
        }

        if(wx_items.size() == 1)
            this.display_wx_info_window(wx, tapped_location);
        else
        if(wx_items.size() == 0)
            return;
        else
            this.display_waypoint_selection_dialog(wx_items);
    }

    /**
     * Same search as handle_wx_tap over waypoint markers; one hit opens the waypoint window and
     * several a selection list. A temporary route waypoint, which has no marker in the overlay,
     * still opens its window when nothing is near.
     */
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

    /**
     * Opens the airport window, with plate and IFR state from the caches and initial tab -1, or
     * the waypoint window at the tapped point; only the airport case pans the map.
     */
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

    /**
     * Weather items with non-zero flags open the weather window; the others are shown as their
     * station's airport window on tab 1.
     */
    public void display_wx_info_window(
            AirMateWeatherInfo wx,
            GeoPoint tapped_location)
    {
        this.map_overlay_iw.setPosition(tapped_location);
        if(wx.flags != 0)
        {
            this.info_window_wx.set_wx(wx);
            this.map_view.getController().animateTo(tapped_location);
            this.map_overlay_iw.setInfoWindow(this.info_window_wx);
        }
        else
        {
            // The station code is trimmed and uppercased to match airport cache keys.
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

    /**
     * List of nearby markers; picking one pans to it and opens the weather or waypoint window. The
     * adapter is kept in a field so the click handler can fetch the item by position.
     */
    private void display_waypoint_selection_dialog(ArrayList<AirMateWaypointOverlayItem> wpt_items)
    {
        AlertDialog.Builder dlg_markers_list_builder = new AlertDialog.Builder(this.parent);
        dlg_markers_list_builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog) { }
        });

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

    /**
     * A long press lists every loaded zone containing the point at zoom 8 and above, including
     * zones hidden by the current filters, and opens the zones window with the current filter
     * flags and altitude range. Returns false, reporting the event as unhandled.
     */
    @Override
    public boolean longPressHelper(GeoPoint geoPoint)
    {
        if(this.showing_layers_modal)
            display_layers_modal(false);

        if(this.map_overlay_iw.isInfoWindowShown())
            this.map_overlay_iw.closeInfoWindow();

        // Look for a zone if present
        ArrayList<AirMateZone> found_zones = new ArrayList<AirMateZone>();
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

    /**
     * A single tap on empty map closes the layers panel and any info window.
     */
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
     * Winding-number test in degrees with latitude as y and longitude as x: upward edges crossing
     * the point's latitude with the point on their left add 1, downward edges with the point on
     * their right subtract 1, and a non-zero total means inside. For corners (0,0), (0,2), (2,2),
     * (2,0) and point (1,1), the edge from (0,2) up to (2,2) adds 1, so the point is inside. The
     * list needs at least one point.
     */
    public static boolean is_pt_in_polygon(GeoPoint target, ArrayList<GeoPoint> polygon)
    {
        // a Simple Winding Number algorithm
        int wn = 0;

        final int original_size = polygon.size();
        // The loop below reads pts[i + 1] up to i = original_size - 1, so a copy of the first
        // vertex is appended to a copy of the passed list to close the ring; the array then has
        // original_size + 1 entries.
        ArrayList<GeoPoint> ring = new ArrayList<>(polygon);
        ring.add(new GeoPoint(polygon.get(0).getLatitude(), polygon.get(0).getLongitude()));

        // toArray allocates a new array of original_size + 1 entries because the array passed is
        // too small.
        GeoPoint[] pts = ring.toArray(new GeoPoint[original_size]);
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
     * Sign of the cross product of p0->p1 and p0->p2 in (lon, lat): 1 when p2 lies left of the
     * directed edge, -1 right, 0 on the line.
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

    /**
     * False outside an activity or in the flight plan editor; in navigation, simulation and
     * external GPS count as enabled, otherwise the platform GPS provider state is returned.
     */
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

    /**
     * Only the navigation activity shows the no-GPS dialog.
     */
    void dialog_box_no_gps()
    {
        if (this.parent_type == 0)
            ((NavigationActivity)this.parent).dialog_box_no_gps();
    }

    /**
     * Only the navigation activity checks permissions; other hosts report false, so callers stop.
     */
    boolean check_perms_marshmallow()
    {
        if (this.parent_type == 0)
            return ((NavigationActivity)this.parent).check_perms_marshmallow();
        return false;
    }

    /**
     * Forwards to the hosting activity's dialog helper; nothing happens for other parent types.
     */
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
     * Returns a bitmap whose alpha is scaled by alpha_value/255: DST_IN keeps the destination
     * multiplied by the source alpha, and the source color carries only an alpha byte. Immutable
     * input is copied first; mutable input is changed in place and returned. With 120, opaque
     * pixels get alpha 120 and pixels at 128 get about 60.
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
        // The color holds only the alpha byte: 120 gives 0x78000000.
        canvas.drawColor((alpha_value & 0xff) << 24, PorterDuff.Mode.DST_IN);
        return bitmap;
    }

	/************************************* START OF CLASS GeoReferencedPlatesInfoDownloader ********************************/

	// This class is responsible of downloading the information about airport georeferenced plates, if needed
	// It also extracts the PDF of the georeferenced plates (if any) to what will ultimately become overlays
	public class GeoReferencedPlatesInfoDownloader extends AsyncTask<Object, String, Integer>
	{
		/**
		 * Subfolder of each country_airport directory holding extracted PNGs;
		 * analyze_cleanup_georef_plates_cache purges the same folder.
		 */
		public static final String OVERLAY_DIR_NAME					= "overlays";

		private static final long MAX_AGE_CACHE_EXTRACTED_GEOREF_PLATES_S = 6L * 24L * 3600L; // Six days

		/**
		 * Extracted overlays are limited to this factor times the smaller screen side.
		 */
		private static final float OVERLAY_EXTRACTION_MAX_LEN_FACTOR = 1.0f; // Factor applied to the smallest screen dimension to get the maximum overlay length

		private ArrayList<AirMateWaypoint> aplist;
		private AirMateChartsInformation charts_data;
		private AirMateApplication app;
		private Context ctx;
		private MapFragment act;
		/**
		 * alpha_level is derived from opacity_level; len_overlay is the longest allowed overlay
		 * side in pixels.
		 */
		private int opacity_level, alpha_level, len_overlay;
		private HashMap<String, AirMateNativeHandle.GeoreferencedPlateMetaData> georef_plates_metadata;
		private MapView map_view;
		/**
		 * Plates whose overlay bitmap was obtained, handed to the fragment on success.
		 */
		private ArrayList<AirMateGeoreferencedPlate> results;

		// Args: application, fragment, list of waypoints, charts data, cache of georeferencing metadata, context, map view, opacity level
		@Override
		protected Integer doInBackground(Object ... args)
		{
			// Background pass over candidate airports: for each with a georeferenced plate it
			// ensures the metadata, downloading it when missing and online, decides whether plates
			// are needed for the current zoom or for discovering IFR chart names, matches plate
			// files to known charts, downloads charts not yet local, and extracts each needed page
			// to a PNG overlay. Returns 1 on bad arguments or cancellation, null when display
			// metrics are unusable, and 0 with results otherwise.
			if(args.length != 8) return 1;

			this.app						= (AirMateApplication) args[0];
			this.act						= (MapFragment) args[1];
			this.aplist						= (ArrayList<AirMateWaypoint>) args[2];
			this.charts_data				= (AirMateChartsInformation) args[3];
			this.georef_plates_metadata		= (HashMap<String, AirMateNativeHandle.GeoreferencedPlateMetaData>) args[4];
			this.ctx						= (Context) args[5];
			this.map_view					= (MapView) args[6];

			if(this.aplist == null || this.app == null || this.act == null || this.charts_data == null || this.georef_plates_metadata == null || this.ctx == null || this.map_view == null) return 1;

			this.opacity_level = 2;
			// A null opacity keeps the default 2.
			Integer opacity_level_from_args = (Integer) args[7];
			if(opacity_level_from_args != null) this.opacity_level = (int) opacity_level_from_args;

			// Opacity setting to alpha: 0 gives 70, 1 gives 150, 2 gives 200 and any other value
			// 255, which leaves bitmaps unchanged.
			if(this.opacity_level == 0)
			{
				this.alpha_level = 70;
			}
			else if(this.opacity_level == 2)
			{
				this.alpha_level = 200;
			}
			else if(this.opacity_level == 1)
			{
				this.alpha_level = 150;
			}
			else
			{
				this.alpha_level = 255;
			}

			// Charts available locally for the current airport, by filename, so that the same PDF is not handled multiple times
			HashMap<String, AirMateChart>	already_extracted_charts;
			ArrayList<AirMateChart> 		to_extract_plates_w_charts;

			// Preparation
			{
				DisplayMetrics dim = new DisplayMetrics();
				WindowManager wm = (WindowManager) this.ctx.getSystemService(Context.WINDOW_SERVICE);
				// No window manager or a non-positive size ends the task with null, which
				// onPostExecute ignores.
				if (wm == null) return null;

				wm.getDefaultDisplay().getMetrics(dim);

				int width_screen = dim.widthPixels;
				int height_screen = dim.heightPixels;

				// A 1080 x 2400 screen limits overlays to 1080 px on their longer side.
				if(width_screen < height_screen) this.len_overlay = width_screen;
				else this.len_overlay = height_screen;

				this.len_overlay = Math.round(this.len_overlay * OVERLAY_EXTRACTION_MAX_LEN_FACTOR);

				if(this.len_overlay <= 0) return null;
			}

			// Zoom is read once for the whole pass and compared with each airport's min and max
			// zoom.
			double map_zoom_level = map_view.getZoomLevelDouble();

			// Georeferenced plates whose overlay has been successfully extracted
			this.results							= new ArrayList<>();

			already_extracted_charts			= new HashMap<>();
			to_extract_plates_w_charts			= new ArrayList<>();

			for(AirMateWaypoint ap : this.aplist)
			{
				if(!ap.hasGeoreferencedPlate()) continue;
				
				// If we've been cancelled
				if(this.isCancelled()) return 1;

				AirMateChart achrt_obj = this.charts_data.get_airport(ap.country, ap.airport_code);

				// Skip the airport while its chart is in download state 1
				if(achrt_obj != null && achrt_obj.dl_status == 1) continue;

				AirMateNativeHandle.GeoreferencedPlateMetaData gfprm = this.georef_plates_metadata.get(ap.airport_code);

				// Missing metadata is fetched only online and then stored in the shared map, so
				// later runs skip the download.
				if(gfprm == null)
				{
					if(!this.app.is_network_available()) continue;

					gfprm = this.app.nat_hnd.dl_gfdf(this.ctx, ap.country_aero, ap.airport_code);

					if(gfprm == null) continue;

					this.georef_plates_metadata.put(ap.airport_code, gfprm);
				}

				// Checked again because the metadata download may have taken a while.
				if(this.isCancelled()) return 1; // If we've been cancelled after a possible network event

				// We must continue only if the map is within the zoom range OR if we need the information for the IFR charts
				boolean must_map_zoom_level_be_considered = !(map_zoom_level < gfprm.min_zoomlevel || map_zoom_level > gfprm.max_zoomlevel);

				// A null entry means the airport was never queried for IFR charts; the loop below
				// creates it when the first IFR plate matches a known chart.
				AirportIFRCharts acx_ifr = MapFragment.this.airportsIFRVisibility.get(ap.airport_code);

				boolean ifr_not_yet_queried = (acx_ifr == null); // Only consider airports we haven't already queried IFR for
				boolean must_ifr_be_considered = ifr_not_yet_queried && ap.hasIFR(); // Consider IFR georeferenced charts if the airport has an IFR chart

				if(!must_map_zoom_level_be_considered && !must_ifr_be_considered) continue;

				// pull_gfdf lists the airport's georeferenced plates; an empty list means the
				// airport has none.
				ArrayList<AirMateGeoreferencedPlate> gfdf_info_list = this.app.nat_hnd.pull_gfdf(this.ctx, ap.country, ap.airport_code);
				if(gfdf_info_list == null) continue;
				if(gfdf_info_list.size() == 0) continue; // Possible if there is no georeferenced chart on that airport

				// Known charts for the airport, queried through get_acx when none are known
				// locally and the network is up.
				ArrayList<AirMateChart> acx_list = this.charts_data.get_charts_from_country_airport(ap.country, ap.airport_code);

				// Charts not known locally: query them if the network is available
				if(acx_list == null && this.app.is_network_available())
				{
					AirMateAirport airport = new AirMateAirport();
					airport.code = ap.airport_code;
					airport.aip_code = ap.country_aero;
					acx_list = this.app.nat_hnd.get_acx(airport, ap.country, this.charts_data, false);
				}

				// Without known charts no plate can be matched to a file.
				if(acx_list == null || acx_list.size() == 0) continue;

				// Activate IFR because even if must_ifr_be_considered is false, we might have already queried the information needed
				boolean activate_ifr = (must_ifr_be_considered == false && acx_ifr != null && acx_ifr._selectedIdx != -1);

				// Reset per airport.
				to_extract_plates_w_charts.clear();

				// Whether the non-IFR georeferenced plates of that airport are visible
				Boolean chart_present = MapFragment.this.cache_georef_visibility.get(ap.airport_code);
				if(chart_present == null) chart_present = false;

				// For each plate the chart with the same file name is looked up. During IFR
				// discovery each IFR plate adds its chart name; with a selected IFR chart active,
				// non-IFR plates are skipped and IFR plates of other charts stop at the name
				// check. Within the zoom range a chart is queued when it backs a non-IFR plate of
				// an airport with plates shown, or the selected IFR plate.
				for(AirMateGeoreferencedPlate pchrt : gfdf_info_list)
				{
					boolean should_draw_because_ifr = pchrt.isIFR();

					// With an IFR chart selected only IFR plates are considered.
					if(activate_ifr && should_draw_because_ifr == false) continue;

					for(AirMateChart ac : acx_list)
					{
						if(!pchrt.filename.equals(ac.filename)) continue;

						if(should_draw_because_ifr)
						{
							// Collect the IFR chart names in "acx_ifr", creating it if needed
							if(ifr_not_yet_queried)
							{
								if(acx_ifr == null)
								{
									acx_ifr = new AirportIFRCharts();
									MapFragment.this.airportsIFRVisibility.put(ap.airport_code, acx_ifr);
								}

								acx_ifr._chartNames.add(ac.name);
							}
							else if(activate_ifr && ac.name.equals(acx_ifr._chartNames.get(acx_ifr._selectedIdx)) == false) break;
						}

						// Within the zoom range, extract the visible non-IFR plates and the selected IFR one
						if(must_map_zoom_level_be_considered && (chart_present == true && should_draw_because_ifr == false || activate_ifr == true && should_draw_because_ifr == true))
						{
							// Queued charts are those whose pages will be extracted.
							to_extract_plates_w_charts.add(ac);
						}

						// A plate matches at most one chart.
						break; // Arriving here means that the AirMateChart has been found, and therefore we don't need to iterate more
					}
				}

				// Airports that only needed IFR discovery and have nothing to show stop here.
				if(must_map_zoom_level_be_considered == false && chart_present == false && activate_ifr == false) continue;

				// Maps file name to the local chart used for extraction, reset per airport.
				already_extracted_charts.clear();

				long current_ts = AirMateApplication.get_ts();

				// Queued charts are deduplicated by file name; paid charts need a purchase whose
				// expiration is 0 or later than now; status 3 charts are used as they are, and
				// others are downloaded when online, thumbnailed and marked downloaded.
				for(AirMateChart ac : to_extract_plates_w_charts)
				{
					// If the same PDF is used by multiple georeferenced plates
					if(already_extracted_charts.get(ac.filename) != null) continue;

					if(ac.paying_content.isEmpty() == false)
					{
						AirMatePurchase pr = this.app.get_purchase_from_id(ac.paying_content);
						if(pr == null || (pr.ts_expiration > 0 && pr.ts_expiration <= current_ts)) continue; // Don't even try the following if paying content was requested, and no purchase exists or purchase is expired
					}

					// Status 3 charts are treated as already local.
					if(ac.status == 3) already_extracted_charts.put(ac.filename, ac);
					else
					{
						if(!this.app.is_network_available()) continue;

						AirMateChart achrt = this.app.nat_hnd.dm_dlc(ac, ap.country_aero);
						if(achrt == null) continue;

						// A downloaded chart also gets its thumbnail and is flagged downloaded in
						// the application's charts data.
						this.app.generate_pdf_thumbnail(this.ctx, achrt, false);
						if(this.app.current_charts_data != null) this.app.current_charts_data.set_chart_downloaded(achrt, true);

						already_extracted_charts.put(ac.filename, achrt);
						if(this.isCancelled()) return 1;
					}
				}

				// Airports with no usable chart stop here; otherwise each plate whose file is
				// available is extracted.
				if(already_extracted_charts.size() == 0) continue;

				for(int i = 0; i < gfdf_info_list.size(); i++)
				{
					AirMateChart chrt_overlay_to_extr = already_extracted_charts.get(gfdf_info_list.get(i).filename);
					if(chrt_overlay_to_extr == null) continue; // The entries that are not downloaded will return null and have to be discarded

					AirMateGeoreferencedPlate px = this.extract_overlay_pdf(gfdf_info_list.get(i), chrt_overlay_to_extr);
					if(px == null) continue;

					this.results.add(px);
				}
			}

			// Sort the extracted plates in their natural order
			Collections.sort(this.results);

			return 0;
		}

		/**
		 * Produces the overlay bitmap for one plate. The PNG name combines airport, file name,
		 * page and zoom range under country_airport/overlays, and an existing decodable PNG is
		 * reused. Otherwise the 1-based page is rendered with Pdfium at its page size, cropped by
		 * the plate's relative margins, scaled so no side exceeds len_overlay, given the task's
		 * alpha and saved as PNG. Returns null on an invalid page or margin, a missing PDF or any
		 * failure.
		 */
		private AirMateGeoreferencedPlate extract_overlay_pdf(AirMateGeoreferencedPlate gfdf_plate, AirMateChart achrt)
		{
			if(gfdf_plate == null || achrt == null) return null;

			String pdf_filename		= this.ctx.getFilesDir().getAbsolutePath() + File.separator + achrt.country + "_" + achrt.airport + File.separator + achrt.filename;
			String ovl_dirname		= this.ctx.getFilesDir().getAbsolutePath() + File.separator + achrt.country + "_" + achrt.airport + File.separator + OVERLAY_DIR_NAME;
			String ovl_filename		= ovl_dirname + File.separator + achrt.airport + "_" + gfdf_plate.filename + "_" + gfdf_plate.page + "_" + gfdf_plate.min_zoom + "_" + gfdf_plate.max_zoom + ".png";

			// Pages are 1-based; 0 or below is invalid.
			if(gfdf_plate.page <= 0) return null;

			if(gfdf_plate.margin_left < 0.0 || gfdf_plate.margin_top < 0.0 || gfdf_plate.margin_right < 0.0 || gfdf_plate.margin_bottom < 0.0) return null;

			File chrt_o_file = new File(pdf_filename);
			if(!chrt_o_file.exists() || !chrt_o_file.isFile()) return null;

			// Reuse the overlay image if it has already been extracted and can be decoded
			Bitmap bitmap_ovl = null;
			{
				File ovl_dir = new File(ovl_dirname);
				// Only the overlays folder itself is created, so its country_airport parent must
				// already exist.
				if(!ovl_dir.exists() && !ovl_dir.mkdir()) return null;

				File ovl_file = new File(ovl_filename);

				if(ovl_file.exists() && ovl_file.isFile())
				{
					boolean decodeSuccess = false;

					try
					{
						BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
						bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

						bitmap_ovl = BitmapFactory.decodeFile(ovl_filename, bmpFactoryOptions);
						decodeSuccess = true;
					}
					catch (Exception ignored) {}

					if(decodeSuccess && bitmap_ovl != null)
					{
						// A cached PNG already holds the alpha applied when it was written.
						gfdf_plate.overlay_filename = ovl_filename;
						gfdf_plate.bitmap = bitmap_ovl;

						return gfdf_plate;
					}
				}
			}

			// The Pdfium document and descriptor are closed in the finally block on every path.
			PdfiumCore pdfium_core = new PdfiumCore(this.ctx);
			ParcelFileDescriptor pdf_fd_pc = null;
			PdfDocument pdf_doc = null;
			Bitmap bitmap_pdf = null, bitmap_crop = null, bitmap_crop_alpha = null;
			int wd_pdf, ht_pdf;

			try
			{
				// PdfiumCore indexes from 0
				int page_idx = gfdf_plate.page - 1;

				Uri document_uri = Uri.fromFile(chrt_o_file);

				pdf_fd_pc = this.ctx.getContentResolver().openFileDescriptor(document_uri, "r");
				pdf_doc = pdfium_core.newDocument(pdf_fd_pc);

				// Open the plate indicated from the georeferencing information
				pdfium_core.openPage(pdf_doc, page_idx);

				// Get the size in order to create a bitmap from a PDF page
				wd_pdf = pdfium_core.getPageWidth(pdf_doc, page_idx);
				ht_pdf = pdfium_core.getPageHeight(pdf_doc, page_idx);

				// The page bitmap has the page's reported width and height.
				bitmap_pdf = Bitmap.createBitmap(wd_pdf, ht_pdf, Bitmap.Config.ARGB_8888);
				if(bitmap_pdf == null) return null;

				// Draw the PDF within the empty bitmap
				pdfium_core.renderPageBitmap(pdf_doc, bitmap_pdf, page_idx, 0, 0, wd_pdf, ht_pdf);

				// Convert the relative margins to pixels, clamped to the bitmap bounds
				int px_ml    = (int) Math.round(bitmap_pdf.getWidth() * gfdf_plate.margin_left);
				// Margins are fractions of the page; the right and bottom ones become the crop's
				// width and height. Example: width 1000 with left 0.1 and right 0.9 gives x 100
				// and width 800.
				int px_mt    = (int) Math.round(bitmap_pdf.getHeight() * gfdf_plate.margin_top);
				int px_mr    = (int) Math.round(bitmap_pdf.getWidth() * gfdf_plate.margin_right) - px_ml;
				int px_mb    = (int) Math.round(bitmap_pdf.getHeight() * gfdf_plate.margin_bottom) - px_mt;

				// A crop running past the page edge is shortened to fit.
				if(px_ml + px_mr > bitmap_pdf.getWidth()) px_mr -= (px_ml + px_mr) - bitmap_pdf.getWidth();
				if(px_mt + px_mb > bitmap_pdf.getHeight()) px_mb -= (px_mt + px_mb) - bitmap_pdf.getHeight();

				// Just to make sure
				if(px_ml < 0 || px_mt < 0 || px_mr < 0 || px_mb < 0) return null;

				// We re-set the required dimension by cutting out the overlaying part of the picture
				bitmap_crop = Bitmap.createBitmap(bitmap_pdf, px_ml, px_mt, px_mr, px_mb);
				if(bitmap_crop == null) return null;

				// Resize the image if one dimension is too large
				if(bitmap_crop.getWidth() > this.len_overlay || bitmap_crop.getHeight() > this.len_overlay)
				{
					// Keeps the aspect ratio with integer arithmetic: a 1600 x 1200 crop with
					// len_overlay 1080 becomes 1080 x 810.
					int wd, ht;
					if(bitmap_crop.getWidth() > bitmap_crop.getHeight())
					{
						wd = this.len_overlay;
						ht = Math.round(bitmap_crop.getHeight() * wd / bitmap_crop.getWidth());
					}
					else
					{
						ht = this.len_overlay;
						wd = Math.round(bitmap_crop.getWidth() * ht / bitmap_crop.getHeight());
					}

					if((bitmap_crop = Bitmap.createScaledBitmap(bitmap_crop, wd, ht, false)) == null) return null;
				}

				// If we've picked maximum level of alpha (which is reference one anyway, we don't change anything)
				if(this.alpha_level == 255) bitmap_crop_alpha = bitmap_crop;
				else bitmap_crop_alpha = MapFragment.get_bitmap_opacity(bitmap_crop, this.alpha_level);

				// The file receives the alpha-adjusted bitmap; the quality argument is ignored for
				// PNG.
				FileOutputStream out_os = new FileOutputStream(new File(ovl_filename));

				bitmap_crop.getWidth();
				bitmap_crop.getHeight();

				bitmap_crop_alpha.compress(Bitmap.CompressFormat.PNG, 90, out_os);
				out_os.close();
				gfdf_plate.overlay_filename = ovl_filename;
				gfdf_plate.bitmap = bitmap_crop;
			}
			catch(Exception ignored)
			{
				return null;
			}
			finally
			{
				// Also runs on the early null returns inside the try block.
				if(pdf_doc != null) pdfium_core.closeDocument(pdf_doc);
				if(pdf_fd_pc != null)
				{
					try { pdf_fd_pc.close(); } catch(Exception ignored) {}
				}
			}

			return gfdf_plate;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer command_ret_code)
		{
			// Results reach handle_georeferenced_info_download_finished only for return code 0; a
			// cancelled task gets onCancelled instead and never calls it.
			super.onPostExecute(command_ret_code);

			// Only forward the results when the task succeeded
			if(command_ret_code != null && command_ret_code == 0) if(this.act != null) act.handle_georeferenced_info_download_finished(this.results);
		}
	}

	/************************************* END OF CLASS GeoReferencedPlatesInfoDownloader ********************************/

    private class WaypointsLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Loads waypoints for one box on a pool thread. Parameters: application, fragment, box,
         * zoom level and reload flag; only from zoom 9 with the flag set does it query
         * nv_load_wpts, on the box as given, since increaseByScale(1.0) keeps its size.
         */
        private MapFragment act;
        private AirMateWaypoint[] wps;
        private AirMateZone[] zones;
        private AirMateWeatherInfo[] wxs;
        private AirMateApplication app;
        private BoundingBox bbox;
        private int zoom_level;
        private boolean reload_wpt;
        private boolean should_try_remote;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            if (params.length != 5) {
                return null;
            }

            this.app = (AirMateApplication) params[0];
            this.act = (MapFragment) params[1];
            this.bbox = (BoundingBox) params[2];
            this.zoom_level = (Integer) params[3];
            this.reload_wpt = (Boolean) params[4];

            this.zones = new AirMateZone[0];
            this.wps = new AirMateWaypoint[0];
            this.wxs = new AirMateWeatherInfo[0];

            if (this.isCancelled()) {
                return 0;
            }

            // Below zoom 9 the result is empty, and handle_marker_reload_finished also draws
            // waypoints only from zoom 9.
            if (this.zoom_level >= 9 && this.reload_wpt) {

                BoundingBox bboxn = this.bbox.increaseByScale(1.0f);

                double lat_north = bboxn.getLatNorth();
                double lat_south = bboxn.getLatSouth();
                double lon_min = bboxn.getLonWest();
                double lon_max = bboxn.getLonEast();

                this.wps = this.app.nat_hnd.nv_load_wpts(lat_north, lat_south, lon_min, lon_max, this.zoom_level);
                if (this.wps == null) {
                    this.wps = new AirMateWaypoint[0];
                }

            } else {
                this.wps = new AirMateWaypoint[0];
            }

            if (this.isCancelled()) {
                return 0;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A waypoint-only result: the airspace and weather flags are false, so
            // handle_marker_reload_finished leaves those overlays untouched.
            this.act.handle_marker_reload_finished(this.wps, this.zones, this.wxs, this.reload_wpt, false, false);
        }
    }

    private class ZonesLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Loads airspace zones for one box on a pool thread, from zoom 8 with the flag set,
         * passing the current map center to nv_load_zones.
         */
        private MapFragment act;
        private AirMateZone[] zones;
        private AirMateWaypoint[] wps;
        private AirMateWeatherInfo[] wxs;
        private AirMateApplication app;
        private BoundingBox bbox;
        private int zoom_level;
        private boolean reload_zones;
        private boolean should_try_remote;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            if (params.length != 5) {
                return null;
            }

            this.app = (AirMateApplication) params[0];
            this.act = (MapFragment) params[1];
            this.bbox = (BoundingBox) params[2];
            this.zoom_level = (Integer) params[3];
            this.reload_zones = (Boolean) params[4];

            this.zones = new AirMateZone[0];
            this.wps = new AirMateWaypoint[0];
            this.wxs = new AirMateWeatherInfo[0];

            if (this.isCancelled()) {
                return 0;
            }

            // The query box grows with zoom by (zoom - 7) * 0.5 + 1: 1.5 at zoom 8, 3.0 at zoom
            // 11.
            if (this.zoom_level >= 8 && this.reload_zones) {

                if (this.act == null) {
                    return 0;
                }
                if (this.act.map_view == null) {
                    return 0;
                }
                if (this.zoom_level == 0) {
                    return 0;
                }
                GeoPoint p = (GeoPoint) this.act.map_view.getMapCenter();

                if (this.isCancelled()) {
                    return 0;
                }

                this.wps = new AirMateWaypoint[0];

                float sz_scale = (this.zoom_level - 7) * 0.5f + 1.0f;
                BoundingBox bboxn = this.bbox.increaseByScale(sz_scale);

                double lat_north = bboxn.getLatNorth();
                double lat_south = bboxn.getLatSouth();
                double lon_min = bboxn.getLonWest();
                double lon_max = bboxn.getLonEast();

                this.zones = this.app.nat_hnd.nv_load_zones(lat_north, lat_south, lon_min, lon_max, p.getLatitude(), p.getLongitude(), this.zoom_level);
                if (this.zones == null) {
                    this.zones = new AirMateZone[0];
                }

            } else {
                this.zones = new AirMateZone[0];
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A zones-only result; the waypoint and weather overlays are left untouched.
            this.act.handle_marker_reload_finished(this.wps, this.zones, this.wxs, false, this.reload_zones, false);
        }
    }

    private class WeatherLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Produces the weather stations for one box between zoom 3 and 8. The first run, or any
         * run while the fragment's cache is empty, loads stations through wx_get_loc for its box
         * and stores them on the fragment; every run then keeps only stations inside its own box.
         */
        private MapFragment act;
        private AirMateZone[] zones;
        private AirMateWaypoint[] wps;
        private AirMateWeatherInfo[] wxs; // filtered from act.wxs_data
        private AirMateApplication app;
        private BoundingBox bbox;
        private int zoom_level;
        private boolean reload_wx;
        private double min_lat, max_lat, min_lon, max_lon;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            if (params.length != 5) {
                return null;
            }

            this.app = (AirMateApplication) params[0];
            this.act = (MapFragment) params[1];
            this.bbox = (BoundingBox) params[2];
            this.zoom_level = (Integer) params[3];
            this.reload_wx = (Boolean) params[4];

            this.zones = new AirMateZone[0];
            this.wps = new AirMateWaypoint[0];
            this.wxs = new AirMateWeatherInfo[0];

            // Min and max are normalised because the box corners may come in either order.
            if (this.bbox.getLatNorth() > this.bbox.getLatSouth()) {
                this.min_lat = this.bbox.getLatSouth();
                this.max_lat = this.bbox.getLatNorth();
            } else {
                this.max_lat = this.bbox.getLatSouth();
                this.min_lat = this.bbox.getLatNorth();
            }

            if (this.bbox.getLonEast() > this.bbox.getLonWest()) {
                this.min_lon = this.bbox.getLonWest();
                this.max_lon = this.bbox.getLonEast();
            } else {
                this.max_lon = this.bbox.getLonWest();
                this.min_lon = this.bbox.getLonEast();
            }


            if (this.isCancelled()) {
                return 0;
            }

            if (this.zoom_level <= 8 && this.zoom_level >= 3 && this.reload_wx) {

                if (this.act.wxs_data == null || this.act.wxs_data.length == 0){
                    this.act.wxs_data = this.app.nat_hnd.wx_get_loc(this.min_lat, this.max_lat, this.min_lon, this.max_lon, true);
                }
                AirMateWeatherInfo[] wxs_raw = this.act.wxs_data;
                if ((wxs_raw == null) || (wxs_raw.length == 0)) {
                    this.wxs = new AirMateWeatherInfo[0];
                } else {
                    ArrayList<AirMateWeatherInfo> ol = new ArrayList<AirMateWeatherInfo>();

                    AirMateWeatherInfo wx;
                    for (int i=0; i<wxs_raw.length; i++) {
                        wx = wxs_raw[i];
                        // Bounds are inclusive on all four sides.
                        if (wx.latitude >= this.min_lat && wx.latitude <= this.max_lat && wx.longitude >= this.min_lon && wx.longitude <= this.max_lon) {
                            ol.add(wx);
                        }
                    }
                    this.wxs = ol.toArray(new AirMateWeatherInfo[ol.size()]);
                }

            } else {
                this.wxs = new AirMateWeatherInfo[0];
            }

            if (this.isCancelled()) {
                return 0;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            this.act.handle_marker_reload_finished(this.wps, this.zones, this.wxs, false, false, this.reload_wx);
        }
    }

    private class WindsRadarLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Loads radar images and wind records for one box. Radar (zoom 5 to 12) files are reused
         * when decodable and at most an hour old, otherwise downloaded; wind archives (zoom 6 to
         * 12) are reused for up to two hours, otherwise downloaded and unzipped, and records in
         * the box's key range are read for the selected time slot and level. renewed records that
         * a cached file had expired.
         */
        private static final long MAX_AGE_WINDS_FILE = 7200;
        private static final long MAX_AGE_OVERLAY_FILE = 3600;
        public static final String WINDS_DIR_NAME = "winds";
        public static final String RADAR_DIR_NAME = "radar";
        /**
         * Radar alpha out of 255, applied by handle_georeferenced_radar_fetch_finished.
         */
        public static final int ALPHA_LEVEL = 120;

        private MapFragment act;
        private AirMateApplication app;
        private BoundingBox bbox;
        private ArrayList<AirMateWindRecord.WindDataLevel> winds_info;
        private ArrayList<AirMateNativeHandle.GeoreferencedRadarData> radar_overlays;
        private int zoom_level;
        private double min_lat, max_lat, min_lon, max_lon;
        private boolean reload_winds, reload_radar;
        private Context ctx;
        private int wnd_level_id;
        private String wnd_ts;
        private boolean renewed, did_radar, did_winds;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            // Parameters: application, fragment, box, zoom, radar flag, winds flag, level index,
            // time slot id, context.
            if (params.length != 9) {
                return null;
            }

            this.app = (AirMateApplication) params[0];
            this.act = (MapFragment) params[1];
            this.bbox = (BoundingBox) params[2];
            this.zoom_level = (Integer) params[3];

            this.reload_radar = (Boolean) params[4];
            this.reload_winds = (Boolean) params[5];

            this.wnd_level_id = (Integer) params[6];
            this.wnd_ts = (String) params[7];
            this.ctx = (Context) params[8];

            this.did_radar = false;
            this.did_winds = false;

            this.renewed = false;

            if (this.bbox.getLatNorth() > this.bbox.getLatSouth()) {
                this.min_lat = this.bbox.getLatSouth();
                this.max_lat = this.bbox.getLatNorth();
            } else {
                this.max_lat = this.bbox.getLatSouth();
                this.min_lat = this.bbox.getLatNorth();
            }

            if (this.bbox.getLonEast() > this.bbox.getLonWest()) {
                this.min_lon = this.bbox.getLonWest();
                this.max_lon = this.bbox.getLonEast();
            } else {
                this.max_lon = this.bbox.getLonWest();
                this.min_lon = this.bbox.getLonEast();
            }


            if (this.isCancelled()) {
                return 1;
            }

            ArrayList<AirMateNativeHandle.WindsDataFile> wfa = new ArrayList<AirMateNativeHandle.WindsDataFile>();
            ArrayList<AirMateWindRecord> wda = new ArrayList<AirMateWindRecord>();
            this.radar_overlays = new ArrayList<AirMateNativeHandle.GeoreferencedRadarData>();

            // Radar images that fail to download are left out of the list handed back.
            if (this.zoom_level <= 12 && this.zoom_level >= 5 && this.reload_radar) {
                ArrayList<AirMateNativeHandle.GeoreferencedRadarData> rdolall = this.app.nat_hnd.wx_get_rdr(this.min_lat, this.max_lat, this.min_lon, this.max_lon);
                for (int i=0; i<rdolall.size(); i++) {
                    boolean ok = this.perform_dl_radar_overlay(rdolall.get(i));
                    if (ok) {
                        this.radar_overlays.add(rdolall.get(i));
                    }
                    if (this.isCancelled()) {
                        return 1;
                    }
                }
                this.did_radar = true;
            }

            // Only wind files available on disk contribute records.
            if (this.zoom_level <= 12 && this.zoom_level >= 6 && this.reload_winds) {
                ArrayList<AirMateNativeHandle.WindsDataFile> wfl = this.app.nat_hnd.wx_get_wndf(min_lat, max_lat, min_lon, max_lon);

                for (int i=0; i<wfl.size(); i++) {
                    boolean ok = this.perform_dl_winds_db(wfl.get(i));
                    if (ok) {
                        wfa.add(wfl.get(i));
                    }
                    if (this.isCancelled()) {
                        return 1;
                    }
                }

                if (this.isCancelled()) {
                    return 1;
                }

                ArrayList<AirMateWindRecord> wat;
                for (int i=0; i<wfa.size(); i++) {
                    wat = this.get_winds_records(wfa.get(i).id);
                    wda.addAll(wat);
                }
                wfa.clear();
                wfl.clear();

                if (this.isCancelled()) {
                    return 1;
                }

                this.winds_info = new ArrayList<AirMateWindRecord.WindDataLevel>();

                // Records without data for the selected level are dropped.
                for (int i=0; i<wda.size(); i++) {

                    AirMateWindRecord.WindDataLevel wdl = wda.get(i).get_wind_data(this.wnd_level_id);

                    if (wdl != null) {
                        this.winds_info.add(wdl);
                    }
                }
                wda.clear();

                this.did_winds = true;
            }

            if (this.isCancelled()) {
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Each part is handed back only when it was actually fetched in this run.
            if (this.did_radar && this.act != null && this.radar_overlays != null) {
                this.act.handle_georeferenced_radar_fetch_finished(this.radar_overlays, this.renewed);
            }
            if (this.did_winds && this.act != null && this.winds_info != null) {
                this.act.handle_winds_fetch_data_finished(this.winds_info);
            }
        }

        /**
         * Synchronized getters read by reload_markers on the UI thread to decide whether the
         * running task can be kept.
         */
        public synchronized boolean get_reload_radar() {
            return this.reload_radar;
        }

        public synchronized boolean get_reload_winds() {
            return this.reload_winds;
        }

        public synchronized BoundingBox get_bbox() {
            return this.bbox;
        }

        private ArrayList<AirMateWindRecord> get_winds_records(String wnd_id) {
            // Record keys pack latitude and longitude (snapped to 0.5 degrees, longitude shifted to 0..360)
            double lon_lo = this.min_lon;
            // Example: min_lat 45.3 and min_lon -1.2 snap to 45.5 and -1.0, the longitude becomes
            // 359, and the key is 135.5 x 100 x 65536 + 35900 = 888048700.
            double lon_lo_n = lon_lo < 0.0 ? Math.round(lon_lo * 2.0) / 2.0 + 360.0 : Math.round(lon_lo * 2.0) / 2.0;
            long key_from = Math.round((Math.round(this.min_lat * 2.0) / 2.0 + 90.0) * 100.0 * 65536.0 + lon_lo_n * 100.0);

            double lon_hi = this.max_lon;
            double lon_hi_n = lon_hi < 0.0 ? Math.round(lon_hi * 2.0) / 2.0 + 360.0 : Math.round(lon_hi * 2.0) / 2.0;
            long key_to = Math.round((Math.round(this.max_lat * 2.0) / 2.0 + 90.0) * 100.0 * 65536.0 + lon_hi_n * 100.0);

            long key_min;
            long key_max;
            // Keys are ordered so the native query always receives min before max.
            if (key_from > key_to) {
                key_min = key_to;
                key_max = key_from;
            } else {
                key_min = key_from;
                key_max = key_to;
            }

            return this.app.nat_hnd.wx_wnd_get(wnd_id, this.wnd_ts, key_min, key_max);
        }

        /**
         * Ensures the unzipped winds file exists and is fresh. A leftover zip is unzipped again
         * after wx_wnd_un and deletion of the old data file, and is deleted when unzipping fails.
         * A data file at most 7200 s old is kept and its time stored in preferences; an older one
         * is released with wx_wnd_un and deleted, setting renewed. Otherwise, online only, the zip
         * is downloaded with pdl and unzipped. Returns true when the data file exists at the end.
         */
        private boolean perform_dl_winds_db(AirMateNativeHandle.WindsDataFile wdf) {

            String windsdirpath = this.ctx.getFilesDir().getAbsolutePath() + File.separator + WINDS_DIR_NAME;
            String wndz_file_path = windsdirpath + File.separator + wdf.name;
            String wndzip_file_path = windsdirpath + File.separator + wdf.filename;

            File winds_dir = new File(windsdirpath);
            if (!winds_dir.exists()) {
                if (!winds_dir.mkdir()) {
                    return false;
                }
            }

            File zip_file = new File(wndzip_file_path);

            // wx_wnd_un is called for the id before its data file is replaced.
            if (zip_file.exists() && zip_file.isFile()) {

                this.app.nat_hnd.wx_wnd_un(wdf.id);

                File unzip_parent = new File(windsdirpath);
                File dat_file = new File(wndz_file_path);

                try {
                    if (dat_file.exists()) {
                        dat_file.delete();
                    }
                } catch (Exception ex) {}

                if (!AirMateApplication.unzip(zip_file, unzip_parent, wdf.name)) {
                    try {
                        zip_file.delete();
                    } catch(Exception exz) {
                        return false;
                    }
                }
            }

            if (this.isCancelled()) {
                return false;
            }

            File wnd_file = new File(wndz_file_path);

            long current_ts = AirMateApplication.get_ts();
            boolean wpsok = false;
            long file_ts = 0;
            boolean read_ok = false;

            // The file's age in seconds is compared with the application clock.
            if (wnd_file.exists() && wnd_file.isFile()) {

                try {
                    file_ts = wnd_file.lastModified() / 1000;
                    read_ok = true;
                } catch (Exception ex) {
                    ;
                }

                wpsok = read_ok;

                // The fetch time is stored under am_hsettings_winds_lastfetched_ plus the file id.
                if (read_ok && file_ts > 0) {
                    MapFragment.this.sp_settings.edit().putLong("am_hsettings_winds_lastfetched_" + wdf.id, file_ts).commit();

                    long del = current_ts - file_ts;

                    // Expired files are released, deleted and downloaded again below.
                    if (del > MAX_AGE_WINDS_FILE) {
                        this.app.nat_hnd.wx_wnd_un(wdf.id);

                        if (!this.renewed) {
                            this.renewed = true;
                        }

                        wnd_file.delete();
                        wpsok = false;
                    }
                }

                if (wpsok) return true;
            }

            if (this.isCancelled()) {
                return false;
            }

            // Without network a missing or expired file means no winds for this file.
            if (!this.app.is_network_available()) return false;

            long[] rls = {0};

            // pdl fills rls[0]; the value is stored under am_hsettings_winds_last_ plus the id.
            boolean pd = this.app.nat_hnd.pdl(wdf.url, wndzip_file_path, rls);

            if (!pd) {
                File partial_zip = new File(wndzip_file_path);
                try {
                    if (partial_zip.exists()) {
                        partial_zip.delete();
                    }
                } catch (Exception ex) {}

                return false;
            }

            if (this.isCancelled()) {
                return false;
            }

            // Stored only after a successful download.
            MapFragment.this.sp_settings.edit().putLong("am_hsettings_winds_last_" + wdf.id, rls[0]).commit();

            this.app.nat_hnd.wx_wnd_un(wdf.id);

            File zip_file_new = new File(wndzip_file_path);
            File unzip_parent_new = new File(windsdirpath);
            File dat_file_new = new File(wndz_file_path);

            // A failed unzip removes both the zip and any partial data file.
            if (!AirMateApplication.unzip(zip_file_new, unzip_parent_new, wdf.name)) {
                try {
                    zip_file_new.delete();

                    if (dat_file_new.exists()) {
                        dat_file_new.delete();
                    }

                } catch (Exception exxx) {
                    return false;
                }
            }

            File dat_file_check = new File(wndz_file_path);
            if (dat_file_check.exists()) {
                return true;
            }

            return false;
        }

        /**
         * Keeps a radar image that decodes and is at most 3600 s old; otherwise an expired file is
         * deleted (setting renewed) and the image is downloaded again when online, with a partial
         * file deleted on failure. True means the file is on disk.
         */
        private boolean perform_dl_radar_overlay(AirMateNativeHandle.GeoreferencedRadarData rd) {

            String wpsdirpath = this.ctx.getFilesDir().getAbsolutePath() + File.separator + RADAR_DIR_NAME;
            String wps_file_path = wpsdirpath + File.separator + rd.filename;

            File radar_dir = new File(wpsdirpath);
            if (!radar_dir.exists()) {
                if (!radar_dir.mkdir()) {
                    return false;
                }
            }

            File wpf = new File(wps_file_path);

            long current_ts = AirMateApplication.get_ts();
            boolean wpsok = false;
            long file_ts = 0;
            boolean read_ok = false;
            // An existing file that cannot be decoded is downloaded again.
            if (wpf.exists() && wpf.isFile()) {
                Bitmap decodedByte = null;
                BitmapFactory.Options options = null;
                try {
                    options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    decodedByte = BitmapFactory.decodeFile(wps_file_path, options);

                    file_ts = wpf.lastModified() / 1000;
                    read_ok = true;
                } catch (Exception ex) {
                    ;
                }

                // Reuse needs both a successful read and a decoded bitmap.
                wpsok = read_ok && decodedByte != null;

                if (read_ok) {
                    if (decodedByte != null && file_ts > 0) {

                        long del = current_ts - file_ts;

                        // The file's age in seconds is compared with the application clock.
                        if (del > MAX_AGE_OVERLAY_FILE) {

                            if (!this.renewed) {
                                this.renewed = true;
                            }
                            wpf.delete();
                            wpsok = false;
                        }
                    }
                }

                if (wpsok) return true;
            }

            if (!this.app.is_network_available()) return false;

            long[] rls = {-1};

            // A failed download leaves no partial image behind.
            boolean pd = this.app.nat_hnd.pdl(rd.url, wps_file_path, rls);

            if (!pd) {
                File partial_image = new File(wps_file_path);
                try {
                    if (partial_image.exists()) {
                        partial_image.delete();
                    }
                } catch (Exception ex) {}

                return false;
            }
            File wpfx = new File(wps_file_path);

            if (wpfx.exists() && wpfx.isFile()) {
                return true;
            }

            return false;
        }
    }
}
