package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.HashMap;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;

/**
 * Map fragment that holds the layer and overlay selection, persists it, and follows up on profile
 * tile downloads. Implements the osmdroid MapListener and MapEventsReceiver and
 * SurfaceHolder.Callback.
 */
public class MapFragment extends Fragment implements
		MapListener,
		MapEventsReceiver,
		SurfaceHolder.Callback {

	private AppCompatActivity parent;
	private AirMateApplication app;
	private Resources res;
	private SharedPreferences sp_settings;
	private boolean showing_layers_modal = false;

	// valeur de si on affiche ou pas des aeroports civils
	// vrai par defaut
	private boolean val_layers_airfields;

	// valeur de si on affiche la carte en mode satellite ou pas
	// faux par defaut
	private boolean val_layers_sat_mode;

	// valeur de si la carte tourne avec la trace ou pas
	// codee en dur a faux
	private boolean val_layers_trackup;

	// valeur de si on affiche les nuages ou pas
	private boolean val_layers_meteo_global;

	// valeur de si on affiche la meteo radar ou pas
	private boolean val_layers_meteo_radar;

	// valeur de si on affiche le vent ou pas
	private boolean val_layers_meteo_winds;

	// valeur de si on affiche les zones FIR ou pas
	private boolean val_layers_fir;

	// valeur de si on affiche les zones d'information ou pas
	private boolean val_layers_info;

	// valeur de si on affiche les zones controlees ou pas
	private boolean val_layers_controlled;

	// valeur de si on affiche les zones reglementees ou pas
	private boolean val_layers_regulated;

	// valeur de si on affiche les zones dangereuses ou pas
	private boolean val_layers_dangerous;

	// valeur de si on affiche les zones interdites ou pas
	private boolean val_layers_forbidden;

	// valeur de si on affiche les VOR
	private boolean val_layers_vor;

	// valeur de si on affiche les NDB
	private boolean val_layers_ndb;

	// valeur de si on affiche les WPIFR
	private boolean val_layers_wpifr;

	// valeur de si on affiche les WPVFR
	private boolean val_layers_wpvfr;

	// valeur de si on affiche les Heliports ou pas
	private boolean val_layers_heliport;

	// valeur de si on affiche les hydrobases ou pas
	private boolean val_layers_hydro;

	// valeur de si on affiche les aeroports ULM ou pas
	private boolean val_layers_ulm;

	// valeur de si on affiche les altiports
	private boolean val_layers_altiport;

	// valeur de si on affiche les aeroports prives ou pas
	private boolean val_layers_private;

	// valeur de si on affiche les plaques georef ou pas
	private boolean val_layers_georef;

	// valeur de si on affiche la grille WGS84 ou pas
	private boolean val_layers_grid;

	// valeur de si on affiche la grille WGS84 detaillee ou pas
	private boolean val_layers_grid_details;

	// valeur de si on affiche l'echelle ou pas
	private boolean val_layers_scale;

	// valeur de la selection de la chart et info associe ou pas
	private boolean val_layers_overlay_chart;

	// borne basse de la plage d'affichage des zones
	private float val_zones_range_low;

	// borne haute de la plage d'affichage des zones
	private float val_zones_range_high;

	// le nom du profil.
	private String settings_profile;

	public org.osmdroid.views.MapView map_view;
	private ImageView iview_map_warning;
	private ImageView iview_map_profile;
	private ImageView iview_map_mylocation;
	private ImageView iview_map_zoom;
	private int tintcolor_enabled;
	private int tintcolor_disabled;
	private boolean succeeded_pview_dl;
	private int color_black;
	private int color_white;
	private LinearLayout ll_overlays_wrapper;
	private int color_zone_red;
	private int color_zone_red_in;
	private int color_zone_blue;
	private int color_zone_blue_in;
	private int color_zone_darkblue;
	private int color_zone_darkblue_in;
	private int color_zone_green;
	private int color_zone_green_in;
	private int color_zone_black;
	private int color_zone_black_in;
	private int color_user_path;
	private int color_user_path_lighter;
	private Drawable wpt_draw_vor, wpt_draw_vor_tac, wpt_draw_vor_dme, wpt_draw_vor_tacan;
	private Drawable wpt_draw_ndb;
	private Drawable wpt_draw_ifr;
	private Drawable wpt_draw_vfr;
	private Drawable wpt_draw_vfr_perso;
	private Drawable wpta_civil_long;
	private Drawable wpta_civil_short;
	private Drawable wpta_mil_long;
	private Drawable wpta_mil_short;
	private Drawable wpta_ulm;
	private Drawable wpta_ulm_norunway;
	private Drawable wpta_seaplanes;
	private Drawable wpta_heliport;
	private Drawable wpt_draw_userpath;
	private Drawable wpt_draw_userpath_tmp;
	private Drawable[] wpt_draw_wx;
	private Drawable[] wpt_draw_winds;
	private AirMateTopographicMap local_maps[];
	private HashMap<String, AirMateTopographicMap> topomaps;
	private ArrayList<AirMateTopographicMap> local_overlays;
	/**
	 * Selection by overlay id and, for grouped overlays, by group id as well.
	 */
	private HashMap<String, Boolean> selection_overlays;
	/**
	 * Checkbox by overlay id, or by group id for a group row.
	 */
	private HashMap<String, CheckBox> cb_overlays;
	/**
	 * Group id, taken from the first grouped field, mapped to the ids of its member overlays.
	 */
	private HashMap<String, ArrayList<String>> map_grouped_overlays;
	private CheckBox cb_layers_overlay_chart;
	private CompoundButton.OnCheckedChangeListener ocl_checkboxes_overlays;
	private AirMateSettings active_settings;
	private LinearLayout llyout_modal_layers;

	/**
	 * Writes the chart flag and each overlay selection under "am_settings_nav_layers_overlay_"
	 * plus the overlay or group id. Each entry commits on its own, so every write is synchronous.
	 * Nothing is written until setup_overlays has built selection_overlays.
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
			// The chart key is written only once its checkbox exists, so its false default is not
			// stored before the row is built.
			sp_settings.edit().putBoolean(
					"am_settings_nav_layers_overlay_chart", val_layers_overlay_chart).commit();
		}
		for (HashMap.Entry<String, Boolean> selection_overlay: selection_overlays.entrySet()) {
			String overlay_id = selection_overlay.getKey();
			boolean checked = selection_overlay.getValue();
			sp_settings.edit().putBoolean(
					"am_settings_nav_layers_overlay_" + overlay_id, checked).commit();
		}
	}

	/**
	 * Builds the overlay list from local_maps entries whose topomaps content is "OVERLAY". It
	 * restores each selection from preferences, appends one row per overlay or group plus a chart
	 * row to ll_overlays_wrapper, then saves the values so every key is stored. Does nothing when
	 * local_maps or topomaps is null.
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
			AirMateTopographicMap atm = topomaps.get(local_maps[k].id);
			// Local maps absent from topomaps are skipped.
			boolean is_overlay = (atm != null && atm.content.equals("OVERLAY"));
			if (is_overlay && atm != null) {
				// on ajoute l'overlay a la liste propre
				local_overlays.add(atm);
				boolean is_grouped = atm.is_grouped();
				if (is_grouped) {
					String level1 = atm.get_grouped_data(1);
					ArrayList<String> grouped_overlays = map_grouped_overlays.get(level1);
					if (grouped_overlays == null) {
						grouped_overlays = new ArrayList<>();
					}
					grouped_overlays.add(atm.id);
					// Put back so that a newly created list is registered. For an existing list
					// this is the same object.
					map_grouped_overlays.put(level1, grouped_overlays);
				}
				// on verifie si on a une valeur dans les preferences
				boolean previous = true;
				String real_id = atm.id;
				if (sp_settings != null) {
					if (is_grouped) {
						// For a grouped overlay the preference is read under the group id, so
						// every member starts with the group's saved state. An empty group id
						// falls back to the overlay's own id.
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
					// Grouped overlays are also stored under their group id. That is the key the
					// group checkbox and its saved preference use, so a group and its members
					// share one value.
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
			if (is_grouped) {
				cb_id = local_overlays.get(k).get_grouped_data(1);
				if (cb_id.equals("")) {
					// on discard celle ci
					continue;
				}
				// Only one checkbox per group: later members of a group already listed are
				// skipped.
				if (grouped_overlays_list.get(cb_id) != null) {
					// on a deja fait ce groupe ci
					continue;
				}
				// The label comes from the second grouped field. When it is empty the member is
				// skipped without marking the group, so a later member with a label can still
				// create the group row.
				cb_name = local_overlays.get(k).get_grouped_data(2);
				if (cb_name.equals("")) {
					// on discard celle ci
					continue;
				}
				grouped_overlays_list.put(cb_id, true);
			} else {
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
			if (selection_overlays.get(cb_id)) {
				cb_overlay.setChecked(true);
			} else {
				cb_overlay.setChecked(false);
			}
			// The listener is attached after setChecked, so setting the initial state does not
			// trigger the change handling.
			cb_overlay.setOnCheckedChangeListener(ocl_checkboxes_overlays);
			cb_overlays.put(cb_id, cb_overlay);
		}
		// The chart row exists only when at least one overlay was found. Otherwise
		// cb_layers_overlay_chart stays null and the chart key is never saved.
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
			// Unlike the overlays, which default to visible, the chart entry defaults to off.
			boolean previous = false;
			if (sp_settings != null) {
				previous = sp_settings.getBoolean("am_settings_nav_layers_overlay_chart", false);
			}
			cb_overlay.setChecked(previous);
			val_layers_overlay_chart = previous;
			// Same order as for the overlays: the restored state is applied before the listener is
			// attached.
			cb_overlay.setOnCheckedChangeListener(ocl_checkboxes_overlays);
			cb_layers_overlay_chart = cb_overlay;
		}
		// et on en profite pour sauver les valeurs, si besoin
		save_overlay_values();
	}

	private void handle_finished_downloading_missing_tiles() {
		// Reset first, so the flag is false after every run of this method.
		succeeded_pview_dl = false;
		// on verifie s'il manque encore des tuiles de profil
		if (app.current_profile_dl != null) {
			if (app.current_profile_dl.size() > 0) {
				// on a des donnees a aller chercher
				ArrayList<String> file_list = new ArrayList<>();
				for (int k = 0; k < app.current_profile_dl.size(); k++) {
					file_list.add(app.current_profile_dl.get(k).orig);
				}
				ArrayList<AirMateNativeHandle.PViewTileInfo> fail_list =
						AirMateNativeHandle.get_missing_pview_tiles(parent, file_list);
				// The pending list is emptied whatever the result, so tiles still missing are not
				// checked again here.
				app.current_profile_dl.clear();
				// The profile view is reopened only when no tile is still missing.
				if (fail_list.size() == 0) {
					handle_profile_click();
				}
			}
		}
	}

	/**
	 * Ignored until setup_overlays has built all four collections.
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
				if (overlay_cb == buttonView) {
					// on modifie la valeur dans les overlays
					selection_overlays.put(overlay_id, isChecked);
					// map_grouped_overlays is keyed by group id, so this list is non-null only for
					// a group checkbox. Every member overlay then takes the same value.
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
		// The provider is rebuilt and the map redrawn only when an overlay checkbox changed.
		if (provider_changed) {
			setup_map_provider();
			map_view.invalidate();
		}
		// Markers are reloaded for any matching checkbox, chart included, using the current
		// bounding box and zoom.
		if (found) {
			// on met a jour les points d'interets
			reload_markers(map_view.getBoundingBox(), map_view.getZoomLevel(),
					true, true, true, true, true);
		}
		// Saved whether or not the button matched one of the checkboxes.
		save_overlay_values();
	}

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
		// The arrays are allocated once and refilled on later calls. Their sizes must cover the
		// fixed indices below: 4 weather icons and 12 wind barbs.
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
	 * Loads layer flags from two stores. Filter flags come from active_settings; airfields,
	 * satellite mode and the zone range come from sp_settings. Returns with nothing changed when
	 * active_settings is null.
	 */
	private void load_layers_pref_data() {
		if (active_settings == null) {
			// on ne peut rien faire
			return;
		}
		// Track-up is always off, whatever was saved.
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
		// Defaults are set before the preferences are read. Without sp_settings, airfields show,
		// satellite mode is off and the zone range is 0 to 100.
		val_layers_airfields = true;
		val_layers_sat_mode = false;
		val_zones_range_low = 0;
		val_zones_range_high = 100;
		if (sp_settings != null) {
			val_layers_airfields = sp_settings.getBoolean("am_settings_nav_layers_airfields", true);
			val_layers_sat_mode = sp_settings.getBoolean("am_settings_nav_layers_sat_mode", false);
			val_zones_range_low = sp_settings.getFloat("am_settings_nav_zones_range_low", 0);
			val_zones_range_high = sp_settings.getFloat("am_settings_nav_zones_range_high", 100);
		}
	}

	/**
	 * Keys must match those in load_layers_pref_data, or a saved value is read back as its
	 * default. The profile settings go to app.nat_hnd.push_sts under settings_profile. The device
	 * values go through one editor with a single commit.
	 */
	private void save_layers_pref_data() {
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
	 * Only closes the layers panel when it is shown; otherwise the click does nothing.
	 */
	private void handle_warning_click() {
		if (showing_layers_modal) {
			display_layers_modal(false);
			return;
		}
	}

	/**
	 * Shows or hides the layers panel and keeps showing_layers_modal in step. The four map buttons
	 * are tinted grey while the panel is open and get the enabled tint back when it closes.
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

}
