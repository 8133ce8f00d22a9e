package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import solnefen.android.view.RangeSeekBar;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Map screen fragment that owns the osmdroid map view, its overlay controls and the layers modal,
 * and routes touches on the profile surface to the native handler.
 */
public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback {
    private AirMateApplication                          app;
    private NavigationActivity                          nav_parent;

    public MapView                                      map_view;
    private AppCompatActivity                           parent;
    private int                                         parent_type;
    private View                                        fview;
    /**
     * Gates profile-view scrolling: scroll gestures are forwarded only while this is true.
     */
    private boolean                                     profile_mode;

    // Profile view surface and its gestures.
    private SurfaceView                                 sview_ogl;
    private GestureDetector                             gesture_detector_sview;
    private GestureDetector.SimpleOnGestureListener     gesture_listener_sview;

    // Map icons
    private ImageView                                   iview_map_warning;
    private ImageView                                   iview_map_profile;
    private ImageView                                   iview_map_layers;
    private ImageView                                   iview_map_mylocation;
    private ImageView                                   iview_map_zoom;
    private FrameLayout                                 iwrapper_map_warning;
    private FrameLayout                                 iwrapper_nav_mylocation;

    // Map layers and associated selection widgets.
    private LinearLayout                                llyout_modal_layers;
    private LinearLayout                                llyout_trackup_box;
    private LinearLayout                                ll_modal_winds;
    private LinearLayout                                ll_overlays_wrapper;
    private CheckBox                                    cb_layers_trackup;
    private CheckBox                                    cb_layers_meteo_global;
    private CheckBox                                    cb_layers_meteo_radar;
    private CheckBox                                    cb_layers_meteo_winds;
    private CheckBox                                    cb_layers_fir;
    private CheckBox                                    cb_layers_info;
    private CheckBox                                    cb_layers_controlled;
    private CheckBox                                    cb_layers_regulated;
    private CheckBox                                    cb_layers_dangerous;
    private CheckBox                                    cb_layers_forbidden;
    private CheckBox                                    cb_layers_vor;
    private CheckBox                                    cb_layers_ndb;
    private CheckBox                                    cb_layers_wpifr;
    private CheckBox                                    cb_layers_wpvfr;
    private CheckBox                                    cb_layers_airfields;
    private CheckBox                                    cb_layers_heliport;
    private CheckBox                                    cb_layers_hydro;
    private CheckBox                                    cb_layers_ulm;
    private CheckBox                                    cb_layers_altiport;
    private CheckBox                                    cb_layers_private;
    private CheckBox                                    cb_layers_georef;
    private CheckBox                                    cb_layers_grid;
    private CheckBox                                    cb_layers_grid_details;
    private CheckBox                                    cb_layers_scale;
    private Button                                      btn_vfr, btn_ifr, btn_satmap;
    private Button                                      btn_winds_level, btn_winds_ts;
    private RangeSeekBar                                seekbar_layers_zones_range;
    private TextView                                    tv_layers_range_start;
    private TextView                                    tv_layers_range_end;

    // Map overlays.
    private AirMateMapOverlayWithIW                     map_overlay_iw;
    private AirMateWaypointCreationInfoWindow           info_window_wptcreation;

    private AirMateMapMarker.OnMarkerDragListener       omdl_user_path;
    private AirMateMapPolyline.OnClickDragListener      ocdl_user_path;
    private View.OnClickListener                        ocl_controls;
    private CompoundButton.OnCheckedChangeListener      ocl_checkboxes, ocl_checkboxes_overlays;
    private View.OnClickListener                        ocl_btn_layers;
    private View.OnClickListener                        ocl_btn_winds;
    private RangeSeekBar.RangeSeekBarListener           ocl_seekbar_layers;
    private View.OnClickListener                        ocl_btn_iw_center_map;
    private View.OnClickListener                        ocl_btn_iw_path;
    private View.OnClickListener                        ocl_btn_iw_user_wpt;

    /**
     * Handed to the waypoint creation info window whenever it is opened from a user waypoint
     * action.
     */
    private AirMateFlight                               user_flight;

    /**
     * Layer states copied into the checkboxes by setup_ui, so they must hold their values before
     * it runs.
     */
    private boolean                                     val_layers_trackup;
    private boolean                                     val_layers_meteo_global;
    private boolean                                     val_layers_meteo_radar;
    private boolean                                     val_layers_meteo_winds;
    private boolean                                     val_layers_fir, val_layers_info;
    private boolean                                     val_layers_controlled;
    private boolean                                     val_layers_regulated;
    private boolean                                     val_layers_dangerous;
    private boolean                                     val_layers_forbidden;
    private boolean                                     val_layers_vor;
    private boolean                                     val_layers_ndb;
    private boolean                                     val_layers_wpifr;
    private boolean                                     val_layers_wpvfr;
    private boolean                                     val_layers_airfields;
    private boolean                                     val_layers_heliport;
    private boolean                                     val_layers_hydro;
    private boolean                                     val_layers_ulm;
    private boolean                                     val_layers_altiport;
    private boolean                                     val_layers_private;
    private boolean                                     val_layers_georef;
    private boolean                                     val_layers_grid;
    private boolean                                     val_layers_grid_details;
    private boolean                                     val_layers_scale;


    /**
     * Requires fview to be inflated and parent to be set first. The gesture detector is built from
     * parent, and every widget is looked up in fview. Listeners are created before the widgets so
     * they can be attached as each widget is found.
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

        // Only dragging and closing taps on the user path line are handled here.
        ocdl_user_path = new AirMateMapPolyline.OnClickDragListener () {
            @Override
            public boolean onClick(AirMateMapPolyline line, MapView mapView, GeoPoint eventPos) {
                // Plain clicks on the line are reported as not handled and are left to other
                // receivers.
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
                // Views are matched by identity against the fields set in setup_ui. The zoom icon
                // opens search, not a zoom control. Clicks on any other view are ignored.
                if (v == iview_map_warning)         handle_warning_click();
                else if (v == iview_map_profile)    handle_profile_click();
                else if (v == iview_map_mylocation) handle_my_location_click();
                else if (v == iview_map_layers)     handle_layers_click();
                else if (v == iview_map_zoom)       handle_search_click();
            }
        };
        // Base layer checkboxes and overlay checkboxes use separate listeners, so each one must be
        // attached to the matching group.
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
                // Both buttons pass false and -1 and differ only in the first argument: 0 for the
                // level button, 1 for the time-step button.
                if (v == btn_winds_level)    handle_select_winds(0, false, -1);
                else if (v == btn_winds_ts)  handle_select_winds(1, false, -1);
            }
        };

        // Center map.
        ocl_btn_iw_center_map = new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // A missing tag counts the same as 0, so extra text is added only when the tag is
                // present and non-zero.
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
                // Both the path type and the feature index must be tagged on the view. Without
                // either one the click is dropped.
                if ((tag_type == null) || (tag_feat_idx == null))  return;

                GeoPoint       user_awpt       = null;
                AirMateWaypoint user_wpt        = null;
                AirMateAirport  user_apt        = null;
                Object          user_obj        = null;

                // Path type 0 is a waypoint, 1 an airport and 2 a bare GeoPoint. Any other value
                // returns without calling handle_click_path.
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
                    // For type 2, user_obj stays null and only the position is passed on.
                    user_awpt = (GeoPoint) v.getTag(R.string.nav_routes_hi);
                    if (user_awpt == null)  return;
                    // A new GeoPoint is built from the tagged point's coordinates, so
                    // handle_click_path gets a separate object from the one stored on the view.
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
                // Both tags are required. An action value other than 0, 1 or 2 does nothing.
                if ((user_wpt == null) || (tag_mime == null))  return;

                // Action 1 edits an existing waypoint. The creation window gets it as the active
                // waypoint and no temporary source.
                if (tag_mime == 1) {
                    GeoPoint       user_awpt       = new GeoPoint (user_wpt.latitude, user_wpt.longitude);

                    // The open info window is closed before it is moved and its content swapped.
                    // Only then is the creation window attached and shown.
                    map_overlay_iw.closeInfoWindow();
                    map_overlay_iw.setPosition(user_awpt);
                    info_window_wptcreation.set_geopoint (user_awpt);
                    info_window_wptcreation.set_active_flight(user_flight);
                    info_window_wptcreation.set_active_wpt (user_wpt);
                    info_window_wptcreation.set_from_temporary(null);

                    map_view.getController().animateTo(user_awpt);
                    map_overlay_iw.setInfoWindow(info_window_wptcreation);
                    map_overlay_iw.showInfoWindow();
                }
                else if (tag_mime == 0) {
                    // Action 0 deletes the waypoint after closing the info window.
                    map_overlay_iw.closeInfoWindow();
                    handle_user_waypoint_delete (user_wpt, false);
                }
                else if (tag_mime == 2) {
                    // Action 2 creates a waypoint from a temporary one. The roles are the reverse
                    // of action 1: no active waypoint, and the tagged waypoint is the temporary
                    // source.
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
        // The range is applied only when a seek stops, not on every intermediate move. The bar's
        // own creation callback sets its start value.
        ocl_seekbar_layers = new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void onCreate(RangeSeekBar rsb, int mime, float val) {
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
            // Only horizontal scroll distance is used. Vertical movement on the profile surface is
            // ignored.
            @Override
            public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                handle_scroll_profile_view (distanceX);
                // Returning true marks the scroll as consumed.
                return true;
            }
        };
        // Needs parent to be non-null here, because the detector is built from the host activity.
        gesture_detector_sview = new GestureDetector (parent, gesture_listener_sview);

        // Graphics buffer.
        sview_ogl = fview.findViewById(R.id.ogl_view);
        // Every touch on the surface is fed to the gesture detector and consumed. The surface
        // itself never handles touches, so they reach only the scroll listener above.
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
        // The warning wrapper starts INVISIBLE rather than GONE, so it keeps its layout space
        // while hidden. Its icon has a listener but starts non-clickable.
        iwrapper_map_warning= fview.findViewById(R.id.imgwrap_nav_warning);
        iview_map_warning.setOnClickListener(ocl_controls);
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
        // The layers modal starts hidden, whatever the layer states are.
        llyout_modal_layers.setVisibility(View.GONE);
        ll_overlays_wrapper = fview.findViewById(R.id.overlays_wrapper);

        ll_modal_winds = fview.findViewById(R.id.modal_winds);
        btn_winds_level= fview.findViewById(R.id.button_winds_level);
        btn_winds_ts   = fview.findViewById(R.id.button_winds_ts);
        btn_winds_level.setOnClickListener(ocl_btn_winds);
        btn_winds_ts.setOnClickListener(ocl_btn_winds);
        // The winds modal is shown only when the winds layer is on, and its title is refreshed
        // before it becomes visible.
        if (val_layers_meteo_winds) {
            update_winds_modal_title ();
            ll_modal_winds.setVisibility(View.VISIBLE);
        }
        else ll_modal_winds.setVisibility(View.GONE);

        llyout_trackup_box= fview.findViewById(R.id.trackup_box);
        cb_layers_trackup = fview.findViewById(R.id.checkbox_trackup);
        // The initial state is set before the listener is attached, so restoring saved values does
        // not fire handle_checkbox_layers. The same order is kept for every checkbox below.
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
        // The listener is attached before any seek callback can arrive, including the creation
        // callback that initialises the value.
        seekbar_layers_zones_range.setListener(ocl_seekbar_layers);

        btn_vfr                = fview.findViewById(R.id.button_vfr);
        btn_vfr.setOnClickListener(ocl_btn_layers);
        btn_ifr                = fview.findViewById(R.id.button_ifr);
        btn_ifr.setOnClickListener(ocl_btn_layers);
        btn_satmap             = fview.findViewById(R.id.button_satmap);
        btn_satmap.setOnClickListener(ocl_btn_layers);

        tv_layers_range_start      = fview.findViewById(R.id.text_range_start);
        tv_layers_range_end        = fview.findViewById(R.id.text_range_end);

        // Parent type 1 hides both the location control and the track-up box. Otherwise only
        // simulation mode hides the location control, and a null nav_parent leaves both visible.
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
     * Does nothing outside profile mode.
     */
    private void handle_scroll_profile_view (float distanceX) {
        if (profile_mode) {
            String[] ids = new String[1];
            // The float is widened to double before formatting, so some values gain digits. For
            // example, 12.5f gives "12.5", but 0.1f gives "0.10000000149011612".
            ids[0] = Double.toString(distanceX);
            // The distance is passed as the only element of a string array, with 5 as the first
            // argument and null as the second.
            app.nat_hnd.pv_hr(5, null, ids);
        }
    }

}
