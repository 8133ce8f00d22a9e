/*
 * Settings screen that loads the profile settings, the user record, the airport list, country
 * names and charts data on a background task, then shows one preference fragment per tab picked
 * from a tab bar. Each fragment inflates its XML, attaches the activity's click listener to action
 * items and calls update_current_content, which copies stored values into the widgets while
 * currently_updating_values mutes change callbacks. User edits arrive in
 * onSharedPreferenceChanged, which sends keys in PROFILED_SETTINGS to the active profile's
 * settings and the other handled keys to data_user indices, marking them dirty.
 * handle_save_settings_if_required then pushes dirty profiles and writes user data on every tab
 * switch and in onPause, and only the onPause call may send user data to the server.
 */
package com.miriza.airmate.airmate;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Each fragment registers the activity as its SharedPreferences listener in its own onCreate,
 * onResume registers it again for the shown fragment, and onPause removes it.
 */
public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	// Application
	private AirMateApplication app;

	// Elements
	private LinearLayout content_loading;
	private FrameLayout  content_settings;

	// Menu
	private TabBarHelper                             tbh_menu;
	private TabBarHelper.MenuChangedListener         mcl_menu;
	/**
	 * Request code passed to startActivityForResult for the airport search and matched again in
	 * onActivityResult.
	 */
	private final static int                   RESULT_AIRPORT_SEARCH = 42;

	private BasicDataLoaderTask dataloader_basic;
	/**
	 * Set when the chart management screen is opened, so the onPause that follows skips saving;
	 * onResume clears it.
	 */
	private boolean loading_download_manager;
	private FrameLayout             fl_wrapper_settings;
	private FrameLayout             fl_wrapper_menu;
	/**
	 * One fragment per entry of SETTINGS_DATASOURCES, at the same index as its tab; built once in
	 * setup_ui and reused on every tab switch.
	 */
	private AirMateSettingsFragment[] fragments;
	private AirMateSettingsFragment   current_fragment;
	private AlertDialog dialog_my_purchases;

	private String   active_profile;
	private AirMateSettings active_settings;
	/**
	 * User record read from native storage; the loader rejects it with fewer than 16 entries.
	 * Indices used here: 5 username, 6 email, 7 mobile phone, 8 home airport, 9 country code, 10
	 * language, 11 license type, 12 and 13 instructor flags where "0" means unchecked, 14 first
	 * name, 15 last name.
	 */
	protected String[]               data_user;

	/**
	 * Names of profiles whose settings changed since the last push; only the keys are read when
	 * saving, and the map is cleared after each push.
	 */
	private HashMap<String, Boolean> updated_settings_profiles;
	/**
	 * Set when any data_user entry changes; cleared only by a save that is allowed to send to the
	 * server.
	 */
	private boolean updated_user_data;

	private AlertDialog passwd_change_dialog;
	private EditText password_previous;
	private EditText password_new;
	private EditText password_confirm;

	private TextView tv_back;
	private ImageView img_back;
	/**
	 * Index of the shown tab, -1 until setup_menu runs; the methods that use it return early when
	 * it is outside SETTINGS_CATEGORIES.
	 */
	private int current_menu_id;
	private Resources res;
	private AirMateChartsInformation charts_data;
	/**
	 * Raised while code writes values into preference widgets, so onSharedPreferenceChanged
	 * ignores the change events those writes fire.
	 */
	private boolean currently_updating_values;
	private SharedPreferences sp_settings;

	// Airport search utils
	private AlertDialog airport_search_dialog;
	private AutoCompleteTextView actview_airport;
	private TextView airport_search_dialog_resnb;
	/**
	 * Airport code of the last search that matched exactly one airport; read by the search
	 * dialog's positive button.
	 */
	private String found_code;
	private AirMateAirport[] airports;
	/**
	 * country_codes and country_names_unsorted are handed together to the name-to-code lookup;
	 * country_names is a sorted copy used for the list entries.
	 */
	private String[] country_codes;
	private String[] country_names_unsorted;
	private String[] country_names;

	// Custom handling
	private UpdateProfileTask remote_updater;
	/**
	 * Tab titles; index i pairs with SETTINGS_DATASOURCES[i], and onCreate stops building the
	 * screen if the two lengths differ.
	 */
	private static final int[] SETTINGS_CATEGORIES = new int[] {
		R.string.settings_general,
		R.string.settings_account,
		R.string.settings_map,
		R.string.settings_advanced,
		R.string.settings_profiles,
	};
	/**
	 * Preference XML of each tab, handed to the matching fragment through its "resid" argument.
	 */
	private static final int[] SETTINGS_DATASOURCES = new int[] {
		R.xml.settings_cnt_general,
		R.xml.settings_cnt_account,
		R.xml.settings_cnt_map,
		R.xml.settings_cnt_advanced,
		R.xml.settings_cnt_profiles,
	};
	/**
	 * Keys, without the "am_settings_" prefix, whose values belong to the active profile and are
	 * stored in active_settings; every other handled key maps into data_user instead.
	 */
	private static final HashSet<String> PROFILED_SETTINGS = new HashSet<>(Arrays.asList(
		"flight_edition",
		"distance_unit",
		"altitude_unit",
		"speed_unit",
		"length_unit",
		"vs_unit",
		"privacy_no_update",
		"privacy_no_userlist",
		"filters_heliports",
		"filters_ultralight",
		"filters_mountain_apt",
		"filters_seaplane",
		"filters_private",
		"filters_runway_length",
		"filters_runway_minlength",
		"download_only_vfr_plates",
		"georef_plates_display",
		"georef_opacity",
		"sync_flights",
		"sync_past_flights",
		"sync_waypoints",
		"sync_aircrafts",
		"sync_pictures",
		"record_interval",
		"gps_source",
		"flightsim_udp_port",
		"filters_map_grid",
		"filters_map_detailed_grid",
		"filters_map_scale",
		"filters_pt_vor",
		"filters_pt_ndb",
		"filters_pt_ifr",
		"filters_pt_vfr",
		"filters_areas_fir",
		"filters_areas_info",
		"filters_areas_controlled",
		"filters_areas_rest",
		"filters_areas_danger",
		"filters_areas_prohib",
		"sim_acceleration",
		"filters_meteo_global",
		"filters_meteo_radar",
		"filters_meteo_winds"
	));
	private Preference.OnPreferenceClickListener listener_click;
	/**
	 * Handed out to fragments by get_listener_click_fragment; it is the same object as
	 * listener_click.
	 */
	private Preference.OnPreferenceClickListener listener_click_settings_fragment;

	// User view data update related variables
	private String[] cu_data;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		app = (AirMateApplication) getApplication();
		// When check_not_resume_killed_app returns false nothing else is initialised here, and
		// onResume makes the same check before touching any state.
		if (!app.check_not_resume_killed_app(this))
			return;

		// Tabs and XML sources are indexed together, so a length mismatch leaves the screen
		// unbuilt behind its default layout.
		if (SETTINGS_DATASOURCES.length != SETTINGS_CATEGORIES.length)
			return;

		updated_settings_profiles = new HashMap<>();
		updated_user_data = false;
		currently_updating_values = false;

		dataloader_basic = null;
		loading_download_manager = false;

		remote_updater = null;
		current_menu_id = -1;
		res = this.getResources();

		fragments = null;
		current_fragment = null;
		dialog_my_purchases = null;

		// Settings interface building
		setup_ui();

		// Read later for the notam, weather and wind timestamps shown on the map tab, and written
		// by the cache clearing.
		sp_settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// Prepare to load data
		load_basic_data();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!app.check_not_resume_killed_app(this))
			return;

		// Coming back from the chart management screen allows the onPause save again.
		loading_download_manager = false;

		// Re-registers for the shown fragment's preference changes, matching the unregister done
		// in onPause.
		if (this.current_fragment != null)
			if (this.current_fragment.getPreferenceManager() != null)
				if (this.current_fragment.getPreferenceManager().getSharedPreferences() != null)
					this.current_fragment.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (this.current_fragment != null)
			if (this.current_fragment.getPreferenceManager() != null)
				if (this.current_fragment.getPreferenceManager().getSharedPreferences() != null)
					this.current_fragment.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// Leaving for chart management skips the save; otherwise dirty profiles are pushed and
		// user data is written and, with network, sent to the server.
		if (!loading_download_manager)
			handle_save_settings_if_required(true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling prevents onPostExecute, so done_loading_basic_data is not called on a
		// destroyed activity.
		if (dataloader_basic != null)
			dataloader_basic.cancel(true);
	}

	private void handle_click_menu(int index)
	{
		// Shows the chosen tab first, then saves dirty profiles and user data locally without
		// contacting the server.
		if ((index >= 0) && (index < SETTINGS_CATEGORIES.length))
		{
			current_menu_id = index;
			load_content();
			handle_save_settings_if_required(false);
		}
	}

	private void load_content()
	{
		// Does nothing until setup_menu has set a valid tab index.
		if ((current_menu_id < 0) || (current_menu_id >= SETTINGS_CATEGORIES.length))
			return;

		// Deleting current fragment if there was one
		if (current_fragment != null) {
			// The old fragment is removed in its own transaction before the new one replaces the
			// wrapper content.
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.remove(current_fragment);
			trans.commit();
			current_fragment = null;
		}

		// Loading the fragment designated by current menu
		if (fragments[current_menu_id] == null)
			return;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.settings_wrapper, fragments[current_menu_id]);
		// Committing with state loss allowed keeps a tab switch, or the end of loading, from
		// throwing after the activity state was saved.
		transaction.commitAllowingStateLoss();
		// When the transaction runs, the fragment's onCreate fills its widgets through
		// update_current_content.
		current_fragment = fragments[current_menu_id];
	}

	private void setup_ui()
	{
		tv_back = (TextView) findViewById(R.id.text_topmenu_back);
		img_back = (ImageView) findViewById(R.id.img_topmenu_back);
		// Both the back text and the back arrow close the screen.
		View.OnClickListener listener_click_back = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				SettingsActivity.this.finish();
			}
		};
		tv_back.setOnClickListener(listener_click_back);
		img_back.setOnClickListener(listener_click_back);

		content_loading = (LinearLayout) findViewById(R.id.content_loading);

		// Wrapper content management
		listener_click = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				SettingsActivity.this.on_clicked_preference(pref);
				return true;
			}
		};
		fl_wrapper_settings = (FrameLayout) findViewById(R.id.settings_wrapper);
		fl_wrapper_menu = (FrameLayout) findViewById(R.id.menu_wrapper);
		// Both wrappers stay hidden behind the loading view until done_loading_basic_data
		// succeeds.
		fl_wrapper_settings.setVisibility(View.GONE);
		fl_wrapper_menu.setVisibility(View.GONE);
		fragments = new AirMateSettingsFragment[SETTINGS_DATASOURCES.length];
		// Must be set before any fragment's onCreate asks for it through
		// get_listener_click_fragment.
		listener_click_settings_fragment = listener_click;
		// Fragments receive only their XML id here; their preferences are inflated later, when
		// load_content attaches them.
		for (int i = 0; i < SETTINGS_DATASOURCES.length; i++)
		{
			Bundle inner_load_bundle = new Bundle();
			inner_load_bundle.putInt("resid", SETTINGS_DATASOURCES[i]);
			fragments[i] = new AirMateSettingsFragment();
			fragments[i].setArguments(inner_load_bundle);
		}

		// Default content (loading)
		content_loading.setVisibility(View.VISIBLE);
	}

	/**
	 * Preference page for one tab, built from the XML id in its "resid" argument; on creation it
	 * attaches the activity's click listener to action items and asks the activity to fill in
	 * stored values.
	 */
	public static class AirMateSettingsFragment extends PreferenceFragment
	{
		private int resource_id;
		private SettingsActivity parent;
		private Preference.OnPreferenceClickListener listener_click;

		/**
		 * Keys without the "am_settings_" prefix; only these items get the click listener, which
		 * forwards to on_clicked_preference.
		 */
		private final static String[] CLICKABLE_PREFS = new String[] {
			"about",
			"view_manual",
			"view_terms_of_use",
			"acknowledgements",
			"password",
			"password_reset",
			"airport",
			"purchases",
			"charts_manage",
			"view_cache",
			"clear_cache",
			"support_data",
			"delete_profile"
		};

		/**
		 * resource_id starts at -1 and is read again from the arguments in onCreate.
		 */
		public AirMateSettingsFragment()
		{
			this.resource_id = -1;
			this.listener_click = null;

			Bundle extras = getArguments();
			if (extras != null)
				this.resource_id = extras.getInt("resid", -1);
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			parent = (SettingsActivity) getActivity();
			if (parent != null)
				this.listener_click = parent.get_listener_click_fragment();

			Bundle extras = getArguments();
			if (extras != null)
				resource_id = extras.getInt("resid", -1);

			// The preferences must exist before the lookups below and before
			// update_current_content fills them.
			addPreferencesFromResource(resource_id);

			for (int i = 0; i < CLICKABLE_PREFS.length; i++)
			{
				// Items absent from this tab's XML return null and are skipped, so one list serves
				// every tab.
				Preference pref_to_click = findPreference("am_settings_"+ CLICKABLE_PREFS[i]);
				if (pref_to_click != null)
					if (listener_click != null)
						pref_to_click.setOnPreferenceClickListener(listener_click);
			}

			// The activity listens to this page's preferences from here on; onPause removes it and
			// onResume adds it back.
			if (getPreferenceManager() != null)
				if (getPreferenceManager().getSharedPreferences() != null)
					getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(parent);

			// Fills the new widgets with stored values while change callbacks are muted.
			parent.update_current_content();
		}
	}

	private void load_basic_data()
	{
		// Reset if a task was already running
		if (dataloader_basic != null)
		{
			// A running loader is cancelled so that only the newest one reports to
			// done_loading_basic_data.
			if (dataloader_basic.getStatus() == AsyncTask.Status.RUNNING)
				dataloader_basic.cancel(true);
			dataloader_basic = null;
		}

		dataloader_basic = new BasicDataLoaderTask();
		// Runs on the thread pool with the application and this activity, the two parameters
		// doInBackground requires.
		dataloader_basic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this);
	}

	private void done_loading_basic_data(boolean success)
	{
		// Any loader failure closes the screen, since the tabs read the loaded data without
		// further checks.
		if (!success)
		{
			finish();
			return;
		}

		// Update display
		content_loading.setVisibility(View.GONE);
		fl_wrapper_settings.setVisibility(View.VISIBLE);
		// setup_menu must run before load_content, because it sets the current_menu_id that
		// load_content reads.
		fl_wrapper_menu.setVisibility(View.VISIBLE);

		// Setup menu element
		setup_menu();

		// Load first element
		load_content();
	}

	/**
	 * Loads what the tabs need off the UI thread and writes the results straight into the
	 * activity's fields; returns 0 on success and -1 at the first missing piece.
	 */
	private class BasicDataLoaderTask extends AsyncTask<Object, String, Integer>
	{
		private AirMateApplication app;
		private SettingsActivity act;

		@Override
		protected Integer doInBackground(Object... params)
		{
			// Checks
			if (params.length != 2)
				return -1;
			// Exactly two parameters, the application then the activity, in the order
			// load_basic_data passes them.
			this.app = (AirMateApplication) params[0];
			this.act = (SettingsActivity) params[1];

			// Get STS datastructure or load
			if (app.settings == null)
				app.settings = app.nat_hnd.get_sts();

			// Check available profiles
			if (app.settings.settings.get("") == null)
				return -1;

			// Check active profile and get settings
			if (app.settings.settings.get(app.settings.active_profile) == null)
				return -1;
			// Reached only when both the profile stored under the empty name, shown as the default
			// profile, and the active profile exist.
			act.active_profile = app.settings.active_profile;
			act.active_settings = app.settings.settings.get(app.settings.active_profile);

			// Load user data
			act.data_user = app.nat_hnd.get_user();
			if (act.data_user == null)
				return -1;
			// update_current_content, the save and the dialogs read indices up to 15, so shorter
			// records are rejected.
			if (act.data_user.length < 16)
				return -1;

			// Fill airport list with user-oriented information
			act.airports = app.get_airports_basic_data();
			if (act.airports == null)
				return -1;

			// Fill country data structures
			act.country_codes = app.nat_hnd.get_country_codes();
			// Without country codes both arrays become empty, leaving the country list without
			// entries.
			if (act.country_codes != null)
			{
				// Unsorted country names array -> sorted
				act.country_names_unsorted = AirMateApplication.country_codes_to_names(act, act.country_codes);
				// The unsorted array keeps the order of country_codes; only the copy is sorted for
				// display.
				act.country_names = act.country_names_unsorted.clone();
				Arrays.sort(act.country_names);
			} else {
				act.country_codes = new String[]{};
				act.country_names = new String[]{};
			}

			// Load charts information if not already loaded
			if (app.current_charts_data == null)
				app.current_charts_data = app.nat_hnd.get_cd();
			// Charts data may still be null here; the password dialog and the save then send an
			// empty preferred-airports value.
			act.charts_data = app.current_charts_data;

			return 0;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			// Any result other than 0, including null, closes the screen.
			if ((result != null) && (result == 0))
				act.done_loading_basic_data(true);
			else
				act.done_loading_basic_data(false);
		}
	}

	private void setup_menu()
	{
		// Menu item names creation
		String[] menu_items = new String[SETTINGS_CATEGORIES.length];
		// A missing title leaves the menu unbuilt and current_menu_id at -1, so load_content then
		// does nothing.
		for (int i = 0; i < SETTINGS_CATEGORIES.length; i++)
		{
			menu_items[i] = res.getString(SETTINGS_CATEGORIES[i]);
			if (menu_items[i] == null)
				return;
		}

		tbh_menu = new TabBarHelper(this, res, menu_items, 100, -1, true);
		tbh_menu.set_textsize_dp(14);

		mcl_menu = new TabBarHelper.MenuChangedListener()
		{
			@Override
			public void onMenuChanged(int index)
			{
				SettingsActivity.this.handle_click_menu(index);
			}
		};
		// Tab taps go to handle_click_menu, which shows the tab and saves locally.
		tbh_menu.setOnMenuChangedListener(mcl_menu);

		fl_wrapper_menu.addView(tbh_menu.get_layout());

		// The first tab is marked active and current_menu_id is set directly;
		// done_loading_basic_data then calls load_content for it.
		tbh_menu.set_active(0);
		current_menu_id = 0;
	}

	/**
	 * Called by each fragment's onCreate and after every handled change; writes stored values and
	 * summaries for the shown tab into its widgets.
	 */
	protected void update_current_content()
	{
		if ((current_menu_id < 0) || (current_menu_id >= SETTINGS_CATEGORIES.length))
			return;
		if ((fragments == null) || (fragments[current_menu_id] == null))
			return;
		AirMateSettingsFragment current_fragment = fragments[current_menu_id];

		// By default: no prefs
		String[] list_prefs = null;
		// Each tab fills these name lists; the shared loops at the end copy values from
		// active_settings into widgets of the matching type.
		String[] edit_prefs = null;
		String[] checkbox_prefs = null;

		// Muted until the end of the method, so setValue, setText and setChecked below do not
		// reach onSharedPreferenceChanged as user edits.
		currently_updating_values = true;

		// The general tab holds only profile list settings.
		if (current_menu_id == 0)
		{
			// GENERAL
			list_prefs = new String[]{
				"flight_edition",
				"distance_unit",
				"altitude_unit",
				"speed_unit",
				"length_unit",
				"vs_unit"
			};
		}
		else if (current_menu_id == 1)
		{
			// ACCOUNT
			checkbox_prefs = new String[]{
				"privacy_no_update",
				"privacy_no_userlist"
			};

			// Account tab values come from data_user, not from the profile.
			Preference pref_username = current_fragment.findPreference("am_settings_username");
			if (pref_username != null)
				pref_username.setSummary(data_user[5]);

			Preference pref_airport = current_fragment.findPreference("am_settings_airport");
			if (pref_airport != null)
				pref_airport.setSummary(data_user[8]);

			EditTextPreference pref_email = (EditTextPreference) current_fragment.findPreference("am_settings_email");
			if (pref_email != null)
			{
				pref_email.setText(data_user[6]);
				pref_email.setSummary(pref_email.getText());
			}

			EditTextPreference pref_mobile = (EditTextPreference) current_fragment.findPreference("am_settings_mobile_phone");
			if (pref_mobile != null)
			{
				pref_mobile.setText(data_user[7]);
				pref_mobile.setSummary(pref_mobile.getText());
			}

			EditTextPreference pref_first_name = (EditTextPreference) current_fragment.findPreference("am_settings_first_name");
			if (pref_first_name != null)
			{
				pref_first_name.setText(data_user[14]);
				pref_first_name.setSummary(pref_first_name.getText());
			}

			EditTextPreference pref_last_name = (EditTextPreference) current_fragment.findPreference("am_settings_last_name");
			if (pref_last_name != null)
			{
				pref_last_name.setText(data_user[15]);
				pref_last_name.setSummary(pref_last_name.getText());
			}

			ListPreference pref_country = (ListPreference) current_fragment.findPreference("am_settings_country");
			if (pref_country != null)
			{
				// An empty country code is replaced by "ZZ" in data_user itself before the name
				// lookup.
				if (data_user[9].equals(""))
					data_user[9] = "ZZ";
				// Entries and values are both display names, so the stored selection is a name;
				// onSharedPreferenceChanged turns it back into a code.
				pref_country.setEntries(country_names);
				pref_country.setEntryValues(country_names);
				String loaded_country = AirMateApplication.country_code_to_name(this, data_user[9]);
				pref_country.setValue(loaded_country);
				pref_country.setSummary(loaded_country);
			}

			ListPreference pref_language = (ListPreference) current_fragment.findPreference("am_settings_language");
			if (pref_language != null)
			{
				pref_language.setValue(data_user[10]);
				// The summary shows the entry text matching the stored value, not the raw value.
				pref_language.setSummary(pref_language.getEntry());
			}

			ListPreference pref_license_type = (ListPreference) current_fragment.findPreference("am_settings_license_type");
			if (pref_license_type != null)
			{
				// An empty license type is replaced in data_user by the localized not-specified
				// string before it is selected.
				if (data_user[11].equals(""))
					data_user[11] = res.getString(R.string.settings_not_specified);
				pref_license_type.setValue(data_user[11]);
				pref_license_type.setSummary(pref_license_type.getEntry());
			}

			CheckBoxPreference pref_instructor_license = (CheckBoxPreference) current_fragment.findPreference("am_settings_instructor_license");
			if (pref_instructor_license != null) {
				// Any value other than "0" counts as checked.
				if (!data_user[12].equals("0"))
					pref_instructor_license.setChecked(true);
				else
					pref_instructor_license.setChecked(false);
			}

			CheckBoxPreference pref_instructor_available = (CheckBoxPreference) current_fragment.findPreference("am_settings_instructor_available");
			if (pref_instructor_available != null) {
				if (!data_user[13].equals("0"))
					pref_instructor_available.setChecked(true);
				else
					pref_instructor_available.setChecked(false);
			}
		}
		else if (current_menu_id == 2)
		{
			checkbox_prefs = new String[]{
				"filters_heliports",
				"filters_ultralight",
				"filters_mountain_apt",
				"filters_seaplane",
				"filters_private",
				"filters_runway_length",
				"download_only_vfr_plates",
				"georef_plates_display",
				"filters_map_grid",
				"filters_map_detailed_grid",
				"filters_map_scale",
				"filters_pt_vor",
				"filters_pt_ndb",
				"filters_pt_ifr",
				"filters_pt_vfr",
				"filters_areas_fir",
				"filters_areas_info",
				"filters_areas_controlled",
				"filters_areas_rest",
				"filters_areas_danger",
				"filters_areas_prohib",
				"filters_meteo_global",
				"filters_meteo_radar",
				"filters_meteo_winds"
			};
			list_prefs = new String[]{
				"georef_opacity"
			};
			edit_prefs = new String[]{
				"filters_runway_minlength"
			};

			// Shows app.installed_airac as it is.
			Preference current_airac = current_fragment.findPreference("am_settings_current_airac");
			if (current_airac != null)
				current_airac.setSummary(app.installed_airac);

			Preference pref_notam_updated = current_fragment.findPreference("am_settings_notam_updated");
			if (pref_notam_updated != null)
			{
				long notam_updated_ts;
				String notam_updated_time;
				// The timestamp is read only when ntm_stat is true, because the assignment sits
				// after the short-circuit test; a false status or a value of 0 or less shows
				// "N/A".
				if ((app.nat_hnd.ntm_stat()) && ((notam_updated_ts = sp_settings.getLong("am_hsettings_transient_last", 0)) > 0))
					notam_updated_time = AirMateApplication.get_date_str(notam_updated_ts) + " " + AirMateApplication.get_time_str(notam_updated_ts);
				else
					notam_updated_time = "N/A";
				pref_notam_updated.setSummary(notam_updated_time);
			}

			Preference pref_notam_fetched = current_fragment.findPreference("am_settings_notam_fetched");
			if (pref_notam_fetched != null)
			{
				long notam_fetched_ts;
				String notam_fetched_time;
				if ((app.nat_hnd.ntm_stat()) && ((notam_fetched_ts = sp_settings.getLong("am_hsettings_transient_lastfetched", 0)) > 0))
					notam_fetched_time = AirMateApplication.get_date_str(notam_fetched_ts) + " " + AirMateApplication.get_time_str(notam_fetched_ts);
				else
					notam_fetched_time = "N/A";
				pref_notam_fetched.setSummary(notam_fetched_time);
			}

			Preference pref_wx_updated = current_fragment.findPreference("am_settings_wx_updated");
			if (pref_wx_updated != null)
			{
				long wx_updated_ts;
				String wx_updated_time;
				// Same rule as the notam rows, gated on wx_stat instead.
				if ((app.nat_hnd.wx_stat()) && ((wx_updated_ts = sp_settings.getLong("am_hsettings_wxdb_last", 0)) > 0))
					wx_updated_time = AirMateApplication.get_date_str(wx_updated_ts) + " " + AirMateApplication.get_time_str(wx_updated_ts);
				else
					wx_updated_time = "N/A";
				pref_wx_updated.setSummary(wx_updated_time);
			}

			Preference pref_wx_fetched = current_fragment.findPreference("am_settings_wx_fetched");
			if (pref_wx_fetched != null)
			{
				long wx_fetched_ts;
				String wx_fetched_time;
				if ((app.nat_hnd.wx_stat()) && ((wx_fetched_ts = sp_settings.getLong("am_hsettings_wxdb_lastfetched", 0)) > 0))
					wx_fetched_time = AirMateApplication.get_date_str(wx_fetched_ts) + " " + AirMateApplication.get_time_str(wx_fetched_ts);
				else
					wx_fetched_time = "N/A";
				pref_wx_fetched.setSummary(wx_fetched_time);
			}

			Preference pref_winds_updated = current_fragment.findPreference("am_settings_winds_updated");
			// Read outside the null checks because both wind rows build their key from
			// user_geo[3].
			String[] user_geo = app.nat_hnd.get_user_geo();
			if (pref_winds_updated != null)
			{
				// The winds timestamps are stored per key suffix, taken from user_geo[3].
				long winds_updated_ts = sp_settings.getLong("am_hsettings_winds_last_" + user_geo[3], 0);
				String winds_updated_time;
				if (winds_updated_ts > 0)
					winds_updated_time = AirMateApplication.get_date_str(winds_updated_ts) + " " + AirMateApplication.get_time_str(winds_updated_ts);
				else
					winds_updated_time = "N/A";
				pref_winds_updated.setSummary(winds_updated_time);
			}

			Preference pref_winds_fetched = current_fragment.findPreference("am_settings_winds_fetched");
			if (pref_winds_fetched != null)
			{
				// Uses the same key suffix as the updated row, with the lastfetched key instead.
				long winds_fetched_ts = sp_settings.getLong("am_hsettings_winds_lastfetched_" + user_geo[3], 0);
				String winds_fetched_time;
				if (winds_fetched_ts > 0)
					winds_fetched_time = AirMateApplication.get_date_str(winds_fetched_ts) + " " + AirMateApplication.get_time_str(winds_fetched_ts);
				else
					winds_fetched_time = "N/A";
				pref_winds_fetched.setSummary(winds_fetched_time);
			}
		}
		else if (current_menu_id == 3)
		{
			checkbox_prefs = new String[]{
				"sync_flights",
				"sync_past_flights",
				"sync_waypoints",
				"sync_aircrafts",
				"sync_pictures"
			};
			list_prefs = new String[]{
				"sim_acceleration",
				"gps_source"
			};
			edit_prefs = new String[]{
				"record_interval",
				"flightsim_udp_port"
			};

			Preference pref_device_ip = current_fragment.findPreference("am_settings_flightsim_device_ip");
			if (pref_device_ip != null)
				pref_device_ip.setSummary(app.get_wifi_ip(this.getApplicationContext()));
		}
		else if (current_menu_id == 4)
		{
			// Clear new profile entry
			EditTextPreference en = (EditTextPreference) current_fragment.findPreference("am_settings_add_profile");
			// Clears the add-profile field so the last name entered is not shown again; the change
			// it fires is muted.
			if (en != null)
				en.setText("");

			// Set up profiles specifics
			final String default_profile_name = res.getString(R.string.settings_default_profile);
			ListPreference lps = (ListPreference) current_fragment.findPreference("am_settings_active_profile");
			if (lps != null)
			{
				// The default profile's empty internal name is shown as the localized default
				// name; handle_change_active_profile maps it back.
				String[] pls = app.settings.get_profiles();
				for (int i = 0; i < pls.length; i++)
					if (pls[i].equals(""))
						pls[i] = default_profile_name;
				lps.setEntries(pls);
				lps.setEntryValues(pls);
				if (active_profile.equals(""))
				{
					lps.setSummary(default_profile_name);
					lps.setValue(default_profile_name);
				} else {
					lps.setSummary(active_profile);
					lps.setValue(active_profile);
				}

				Preference prdel = current_fragment.findPreference("am_settings_delete_profile");
				if (prdel != null)
				{
					// The default profile, whose internal name is "", cannot be deleted, so its
					// delete item is disabled.
					if (active_profile.equals(""))
						prdel.setEnabled(false);
					else
						prdel.setEnabled(true);
				}
			}
		}

		// List box preferences
		if (list_prefs != null)
		{
			// List values use "0" as the default passed to get; the summary shows the matching
			// entry text.
			for (int i = 0; i < list_prefs.length; i++)
			{
				ListPreference current_list_pref = (ListPreference) current_fragment.findPreference("am_settings_" + list_prefs[i]);
				if (current_list_pref != null)
				{
					String current_pref_value = active_settings.get(list_prefs[i], "0");
					current_list_pref.setValue(current_pref_value);
					current_list_pref.setSummary(current_list_pref.getEntry());
				}
			}
		}

		// Checkbox preferences
		if (checkbox_prefs != null)
		{
			// Checkboxes use true as the default passed to get_boolean.
			for (int i = 0; i < checkbox_prefs.length; i++)
			{
				CheckBoxPreference current_check_pref = (CheckBoxPreference) current_fragment.findPreference("am_settings_" + checkbox_prefs[i]);
				if (current_check_pref != null)
					current_check_pref.setChecked(active_settings.get_boolean(checkbox_prefs[i], true));
			}
		}

		// Editbox preferences
		if (edit_prefs != null)
		{
			for (int i = 0; i < edit_prefs.length; i++)
			{
				EditTextPreference current_edit_pref = (EditTextPreference) current_fragment.findPreference("am_settings_" + edit_prefs[i]);
				if (current_edit_pref != null)
				{
					// An empty value is written into the widget and summary as "N/A".
					String current_pref_value = active_settings.get(edit_prefs[i], "");
					if (current_pref_value.equals(""))
						current_pref_value = "N/A";
					current_edit_pref.setText(current_pref_value);
					current_edit_pref.setSummary(current_pref_value);
				}
			}
		}

		currently_updating_values = false;
	}

	/**
	 * Handles one user edit: reads the widget's new value as text, routes the two profile
	 * commands, then stores the value in active_settings or data_user and refreshes the tab.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences shared_prefs, String key)
	{
		// Ignores events fired by update_current_content and by the email reset below.
		if (this.currently_updating_values)
			return;
		if ((this.current_menu_id < 0) || (this.current_menu_id >= SETTINGS_CATEGORIES.length))
			return;
		if (this.fragments[this.current_menu_id] == null)
			return;
		Preference pref = this.fragments[this.current_menu_id].findPreference(key);

		// Checking preference value with the user scope
		String new_value = "";
		if (pref == null)
			return;
		// Exact class match, so only these three widget classes are handled and subclasses are
		// ignored; checkboxes become "1" or "0".
		if (pref.getClass() == EditTextPreference.class)
		{
			EditTextPreference epref = (EditTextPreference) pref;
			new_value = epref.getText();
		}
		else if (pref.getClass() == ListPreference.class)
		{
			ListPreference lpref = (ListPreference) pref;
			new_value = lpref.getValue();
		}
		else if (pref.getClass() == CheckBoxPreference.class)
		{
			CheckBoxPreference cpref = (CheckBoxPreference) pref;
			if (cpref.isChecked())
				new_value = "1";
			else
				new_value = "0";
		} else {
			return;
		}

		// Key identification
		String fkey = key.replace("am_settings_", "");

		// Profile commands are handled before the scope lookup and push their settings themselves.
		if (fkey.equals("active_profile"))
		{
			handle_change_active_profile(new_value);
			return;
		} else if (fkey.equals("add_profile")) {
			handle_add_new_profile(new_value);
			return;
		}

		// Preparing scope determination (by updating both variables)
		boolean scope = false;
		String current_value = "";
		int data_index = -1;
		// Profile keys compare against active_settings with "" as default; user keys compare
		// against their data_user entry. The username and unknown keys return without storing
		// anything.
		if (PROFILED_SETTINGS.contains(fkey))
		{
			scope = true;
			current_value = active_settings.get(fkey, "");
		} else if (key.equals("am_settings_username")) {
			return;
		} else if (key.equals("am_settings_email")) {
			// Check if email is valid before allowing the change
			if (!AirMateApplication.validate_email(new_value))
			{
				// Restores the previous address with change events muted, then tells the user;
				// data_user keeps the old value.
				if (!currently_updating_values)
				{
					currently_updating_values = true;
					EditTextPreference em = (EditTextPreference) pref;
					em.setText(data_user[6]);
					currently_updating_values = false;
					alert_box(SettingsActivity.this, res.getString(R.string.settings_title_email_invalid), String.format(res.getString(R.string.settings_text_email_invalid), new_value), true);
				}
				return;
			}
			data_index = 6;
			current_value = data_user[data_index];
		} else if (key.equals("am_settings_mobile_phone")) {
			data_index = 7;
			current_value = data_user[data_index];
		} else if (key.equals("am_settings_first_name")) {
			data_index = 14;
			current_value = data_user[data_index];
		} else if (key.equals("am_settings_last_name")) {
			data_index = 15;
			current_value = data_user[data_index];
		} else if (key.equals("am_settings_country")) {
			data_index = 9;
			current_value = data_user[data_index];
			// The list value is a display name and is turned back into a code; an empty result
			// becomes "ZZ".
			new_value = AirMateApplication.country_name_to_code(this, country_codes, country_names_unsorted, new_value);
			if (new_value.equals(""))
				new_value = "ZZ";
		} else if (key.equals("am_settings_language")) {
			data_index = 10;
			current_value = data_user[data_index];
		} else if (key.equals("am_settings_license_type")) {
			data_index = 11;
			current_value = data_user[data_index];
		} else if (key.equals("am_settings_instructor_license")) {
			data_index = 12;
			current_value = data_user[data_index];
		} else if (key.equals("am_settings_instructor_available")) {
			data_index = 13;
			current_value = data_user[data_index];
		} else {
			return;
		}

		// If no change, nothing to do
		if (current_value.equals(new_value))
			return;

		if (scope == true)
		{
			// Value should be updated
			boolean save_allowed = true;

			// But even then, some settings should have more precise data (e.g. [0-9])
			// Validate imputs here (if invalid, display error and cancel change)
			if ((fkey.equals("filters_runway_minlength")) || (fkey.equals("record_interval")) || (fkey.equals("flightsim_udp_port")))
			{
				// Example: "250" parses to 250.0 and is saved; "0", "-5", "abc" or "N/A" give 0 or
				// less and are refused. A refused value never reaches active_settings, so the
				// update_current_content call at the end puts the stored value back in the widget.
				double val = -1.0f;
				try
				{
					val = Double.parseDouble(new_value);
				} catch (Exception e) {
					val = -1.0f;
				}
				if (val <= 0)
				{
					alert_box(SettingsActivity.this, res.getString(R.string.settings_title_error_num_value), res.getString(R.string.settings_text_error_num_value), false);
					save_allowed = false;
				}
			}

			// Update if allowed
			if (save_allowed == true)
			{
				// The settings object is put back under the active name and the profile is marked
				// dirty for the next save.
				active_settings.set(fkey, new_value);
				app.settings.settings.put(active_profile, active_settings);
				updated_settings_profiles.put(active_profile, true);
			}

			// Cleanup things before updating (flush cache of plates if opacity changed)
			if (fkey.equals("georef_opacity"))
				MapFragment.analyze_cleanup_georef_plates_cache(getApplicationContext(), true);
		}
		else
		{
			// User data changes stay in memory until handle_save_settings_if_required writes them.
			data_user[data_index] = new_value;
			updated_user_data = true;
		}
		// Refreshes summaries with new values and restores widgets whose change was refused.
		update_current_content();
	}

	/**
	 * Shows a three-field dialog and calls ws_cp synchronously from its OK handler, together with
	 * the current contact data.
	 */
	private void handle_password_change()
	{
		// Check for connectivity (remote call)
		if (!app.is_network_available())
		{
			alert_box(SettingsActivity.this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), false);
			return;
		}

		// Password change procedure
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final Resources res = this.getResources();
		LinearLayout layout_vertical;
		TextView text_content_password_change;
		DialogInterface.OnClickListener dialog_listener_passwd_change_empty_listener;

		text_content_password_change = new TextView(this);
		password_previous = new EditText(this);
		password_new = new EditText(this);
		password_confirm = new EditText(this);

		// 10 dp and 5 dp margins converted to pixels for the screen density.
		int margin_xxxlarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, res.getDisplayMetrics());
		int margin_large = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, res.getDisplayMetrics());

		LinearLayout.LayoutParams params_text = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		params_text.setMargins(margin_large, margin_xxxlarge, margin_large, margin_large);
		text_content_password_change.setLayoutParams(params_text);

		LinearLayout.LayoutParams params_inputs = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		params_inputs.setMargins(margin_large, margin_large, margin_large, margin_large);
		password_previous.setLayoutParams(params_inputs);
		password_new.setLayoutParams(params_inputs);
		password_confirm.setLayoutParams(params_inputs);

		password_previous.setTransformationMethod(PasswordTransformationMethod.getInstance());
		password_new.setTransformationMethod(PasswordTransformationMethod.getInstance());
		password_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());

		alertDialogBuilder.setTitle(res.getString(R.string.settings_title_password_change));
		text_content_password_change.setText(res.getString(R.string.settings_text_password_change));
		password_previous.setHint(res.getString(R.string.settings_password_change_old_desc));
		password_new.setHint(res.getString(R.string.settings_password_change_new_desc));
		password_confirm.setHint(res.getString(R.string.settings_password_change_confirm_desc));

		// Fixed line number for password fields
		password_previous.setSingleLine(true);
		password_previous.setMaxLines(1);
		password_previous.setLines(1);
		password_new.setSingleLine(true);
		password_new.setMaxLines(1);
		password_new.setLines(1);
		password_confirm.setSingleLine(true);
		password_confirm.setMaxLines(1);
		password_confirm.setLines(1);

		layout_vertical = new LinearLayout(this);
		layout_vertical.setOrientation(LinearLayout.VERTICAL);
		layout_vertical.addView(text_content_password_change);
		layout_vertical.addView(password_previous);
		layout_vertical.addView(password_new);
		layout_vertical.addView(password_confirm);
		alertDialogBuilder.setView(layout_vertical);

		// Placeholder listeners; the real handlers are attached to the button views after show().
		dialog_listener_passwd_change_empty_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		};
		alertDialogBuilder.setPositiveButton(res.getString(R.string.ok), dialog_listener_passwd_change_empty_listener);
		alertDialogBuilder.setNegativeButton(res.getString(R.string.cancel), dialog_listener_passwd_change_empty_listener);

		// Show dialog box and prevent it from closing so that we can deal with it
		passwd_change_dialog = alertDialogBuilder.create();
		passwd_change_dialog.show();
		// Setting the click listener on the button view replaces the builder's listener, so the
		// dialog stays open unless this handler dismisses it.
		passwd_change_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
				boolean dialog_must_close = true;
				Resources res = SettingsActivity.this.getResources();
				String email, phone, airport, fname, lname, pairs;
				// The current contact fields and preferred airports are sent along with the
				// passwords.
				email = data_user[6];
				phone = data_user[7];
				airport = data_user[8];
				fname = data_user[14];
				lname = data_user[15];
				if (charts_data != null)
					pairs = charts_data.get_preferred_airports();
				else
					pairs = "";
				String old_pwd = password_previous.getText().toString();
				String new_pwd = password_new.getText().toString();
				String cfm_pwd = password_confirm.getText().toString();

				// A mismatch is reported before the empty check, and the dialog stays open.
				if (!new_pwd.equals(cfm_pwd))
				{
					String title, message;
					title = res.getString(R.string.settings_title_password_mismatch);
					message = res.getString(R.string.settings_text_password_mismatch);
					alert_box(SettingsActivity.this, title, message, true);
					return;
				}

				// Any empty field makes OK do nothing, leaving the dialog open.
				if ((new_pwd.equals("")) || (old_pwd.equals("")) || (cfm_pwd.equals("")))
					return;

				int res_cp = app.nat_hnd.ws_cp(old_pwd, new_pwd, phone, email, airport, fname, lname, pairs);
				String title, message;
				boolean is_error = false;
				// Result 1 keeps the dialog open with the invalid-password message; 2 closes it
				// with the network message; any other value closes it as a success.
				if (res_cp == 1)
				{
					title = res.getString(R.string.settings_title_invalid_password);
					message = res.getString(R.string.settings_text_invalid_password);
					is_error = true;
					dialog_must_close = false;
				} else if (res_cp == 2) {
					title = res.getString(R.string.title_no_network_generic);
					message = res.getString(R.string.text_no_network_generic);
					is_error = true;
				} else {
					title = res.getString(R.string.settings_title_password_changed);
					message = res.getString(R.string.settings_text_password_changed);
				}
				if (dialog_must_close)
					passwd_change_dialog.dismiss();
				alert_box(SettingsActivity.this, title, message, is_error);
            }
        });
		passwd_change_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				passwd_change_dialog.dismiss();
			}
		});
	}

	private void handle_password_reset()
	{
		// Check for connectivity (remote call)
		if (!app.is_network_available())
		{
			alert_box(SettingsActivity.this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), false);
			return;
		}

		final Resources res = this.getResources();
		DialogInterface.OnClickListener dialog_listener_passwd_reset_empty_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// -1 is DialogInterface.BUTTON_POSITIVE, so only OK sends the request.
				if (which == -1) { // Only when YES
					String title, message;
					boolean is_error = false;
					Resources res = SettingsActivity.this.getResources();
					// A ws_rp result of 0 counts as sent; any other value is reported as not sent,
					// both messages naming data_user[6].
					int res_rp = app.nat_hnd.ws_rp();
					if (res_rp == 0) {
						title = res.getString(R.string.settings_title_password_sent);
						message = String.format(res.getString(R.string.settings_text_password_sent), data_user[6]);
					} else {
						title = res.getString(R.string.settings_title_password_not_sent);
						message = String.format(res.getString(R.string.settings_text_password_not_sent), data_user[6]);
						is_error = true;
					}
					alert_box(SettingsActivity.this, title, message, is_error);
				}
			}
		};
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(res.getString(R.string.settings_title_password_reset));
		alertDialogBuilder.setMessage(String.format(res.getString(R.string.settings_text_password_reset), data_user[6]));
		alertDialogBuilder.setPositiveButton(res.getString(R.string.ok), dialog_listener_passwd_reset_empty_listener);
		alertDialogBuilder.setNegativeButton(res.getString(R.string.cancel), dialog_listener_passwd_reset_empty_listener);

		// Show dialog box
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Counts airports matching the typed text and remembers the code when exactly one matches;
	 * returns -1 for empty text or no airport list.
	 */
	private int get_airport_code(String entry)
	{
		// Split query in words
		entry = entry.trim().toLowerCase();
		if (entry.equals(""))
			return -1;
		if (airports == null)
			return -1;

		// Find airports
		int found = 0;
		String first_code = null;
		for (int i = 0; i < airports.length; i++)
		{
			boolean is_result = false;
			String acode = airports[i].code.toLowerCase();
			// Example: "abc" counts each code starting with "abc" plus airports whose IATA code is
			// "abc"; "ab" or "abcd" count only code prefixes; longer text also matches any name
			// containing it.
			if (entry.length() == 3)
			{
				if (acode.startsWith(entry))
					is_result = true;
				else if (airports[i].iata.toLowerCase().equals(entry))
					is_result = true;
			} else if (entry.length() <= 4) {
				if (acode.startsWith(entry))
					is_result = true;
			} else if (entry.length() > 4) {
				if ((acode.startsWith(entry)) || (airports[i].name.toLowerCase().contains(entry)))
					is_result = true;
			}
			if (is_result)
			{
				found++;
				if (first_code == null)
				{
					first_code = airports[i].code;
				}
			}
		}
		// Cities are searched by prefix only when nothing matched above.
		if (found == 0)
		{
			for (int i = 0; i < airports.length; i++)
			{
				// No result -> look in cities
				if (airports[i].city.toLowerCase().startsWith(entry))
				{
					found++;
					if (first_code == null)
					{
						first_code = airports[i].code;
					}
				}
			}
		}
		// Only a unique match is remembered
		if (found == 1)
			found_code = first_code;
		// With several matches found_code keeps its earlier value, so callers check the count
		// first.
		return found;
	}

	/**
	 * Dialog with a live match count; its search button either takes the single match directly or
	 * opens the airport search screen with the typed text as prefix.
	 */
	private void handle_home_airport_picking()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final Resources res = this.getResources();
		LinearLayout layout_vertical;
		TextView text_content_home_airport;
		DialogInterface.OnClickListener dialog_listener_home_airport_empty_listener;

		text_content_home_airport = new TextView(this);
		actview_airport = new AutoCompleteTextView(this);
		airport_search_dialog_resnb = new TextView(this);

		int margin_xxxlarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, res.getDisplayMetrics());
		int margin_large = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, res.getDisplayMetrics());

		LinearLayout.LayoutParams params_text = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		params_text.setMargins(margin_large, margin_xxxlarge, margin_large, margin_large);
		text_content_home_airport.setLayoutParams(params_text);

		LinearLayout.LayoutParams params_inputs = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		params_inputs.setMargins(margin_large, margin_large, margin_large, margin_large);
		actview_airport.setLayoutParams(params_inputs);
		airport_search_dialog_resnb.setLayoutParams(params_inputs);
		airport_search_dialog_resnb.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		actview_airport.setHint(res.getString(R.string.airport_search_hint));
		// Text input with no suggestions and the visible-password variation, so the keyboard does
		// not alter typed codes.
		int input_flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		actview_airport.setInputType(input_flags);

		alertDialogBuilder.setTitle(res.getString(R.string.settings_airport));
		text_content_home_airport.setText(res.getString(R.string.text_airport_search));
		alertDialogBuilder.setIcon(R.drawable.ic_search);

		TextWatcher dialog_listener_airport_search = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				int airp = SettingsActivity.this.get_airport_code(s.toString().trim());
				String airp_res;
				Resources res = SettingsActivity.this.getResources();
				// -1 from empty text is shown as 0, and exactly 1 uses the singular word.
				if (airp == -1)
					airp = 0;
				if (airp == 1)
					airp_res = res.getString(R.string.airport).toLowerCase();
				else
					airp_res = res.getString(R.string.airports).toLowerCase();
				SettingsActivity.this.airport_search_dialog_resnb.setText(airp + " " + airp_res);
			}

			@Override
			public void afterTextChanged(Editable s) {}
		};

		actview_airport.addTextChangedListener(dialog_listener_airport_search);

		layout_vertical = new LinearLayout(this);
		layout_vertical.setOrientation(LinearLayout.VERTICAL);
		layout_vertical.addView(text_content_home_airport);
		layout_vertical.addView(actview_airport);
		layout_vertical.addView(airport_search_dialog_resnb);
		alertDialogBuilder.setView(layout_vertical);

		dialog_listener_home_airport_empty_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		};
		alertDialogBuilder.setPositiveButton(res.getString(R.string.search), dialog_listener_home_airport_empty_listener);
		alertDialogBuilder.setNegativeButton(res.getString(R.string.cancel), dialog_listener_home_airport_empty_listener);

		// Show dialog box
		airport_search_dialog = alertDialogBuilder.create();
		airport_search_dialog.show();
		airport_search_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Check airport code
				Resources res = SettingsActivity.this.getResources();
				String sairp = SettingsActivity.this.actview_airport.getText().toString();
				int airp = SettingsActivity.this.get_airport_code(sairp);
				// No match at all keeps the dialog open with an error.
				if (airp == 0)
				{
					String title, message;
					title = res.getString(R.string.errtitle_invalid_airport_code);
					message = String.format(res.getString(R.string.errtext_invalid_airport_code), sairp);
					alert_box(SettingsActivity.this, title, message, true);
					return;
				}

				// A unique match becomes the home airport in data_user[8] without leaving the
				// screen; several matches, or empty text returning -1, open the search screen
				// whose result arrives in onActivityResult.
				if ((airp == 1) && (found_code != null))
				{
					// Automatically return immediately
					String sinv = res.getString(R.string.settings_not_specified);
					airport_search_dialog.dismiss();
					data_user[8] = found_code;
					updated_user_data = true;
					update_current_content();
				} else {
					// Go to airport search
					airport_search_dialog.dismiss();
					Intent int_apt = new Intent(SettingsActivity.this, AirportSearchActivity.class);
					int_apt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					int_apt.putExtra("prefix", sairp.trim());
					int_apt.putExtra("back_title", res.getString(R.string.settings));
					startActivityForResult(int_apt, RESULT_AIRPORT_SEARCH);
				}
			}
		});
		airport_search_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				airport_search_dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestccode, int resultcode, Intent in)
	{
		// Takes the "result_code" extra from the airport search; an empty code leaves data_user
		// unchanged, but the tab is refreshed either way.
		if (requestccode == RESULT_AIRPORT_SEARCH)
		{
			if (resultcode == RESULT_OK)
			{
				if (in.getExtras() != null)
				{
					Resources res = this.getResources();
					String sinv = res.getString(R.string.settings_not_specified);
					String apt = in.getExtras().getString("result_code", "");
					if (!apt.equals(""))
					{
						data_user[8] = apt;
						updated_user_data = true;
					}

					// Update user interface
					update_current_content();
				}
			}
		}
	}

	/**
	 * Called first with false to ask for confirmation; Yes calls it again with true. Returns at
	 * once while the default profile is active.
	 */
	private void handle_delete_active_profile(boolean perform)
	{
		if (this.active_profile.equals(""))
			return;
		if (perform)
		{
			String sprof = active_profile;
			// Only a successful del_sts removes the profile from memory and switches back to the
			// default profile.
			boolean deleted = app.nat_hnd.del_sts(sprof, true, "");
			if (deleted)
			{
				app.settings.settings.remove(sprof);
				app.settings.active_profile = "";
				active_profile = app.settings.active_profile;
				active_settings = app.settings.settings.get(active_profile);
				Toast.makeText(this, res.getString(R.string.settings_item_delete_profile_ok), Toast.LENGTH_SHORT).show();
				update_current_content();
			}
		} else {
			final Resources res = this.getResources();
			DialogInterface.OnClickListener dialog_listener_delete_profile_empty_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == -1)
						handle_delete_active_profile(true);
				}
			};
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(res.getString(R.string.settings_item_delete_profile));
			alertDialogBuilder.setMessage(res.getString(R.string.settings_item_delete_profile_prompt));
			alertDialogBuilder.setPositiveButton(res.getString(R.string.yes), dialog_listener_delete_profile_empty_listener);
			alertDialogBuilder.setNegativeButton(res.getString(R.string.no), dialog_listener_delete_profile_empty_listener);

			// Show dialog box
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Counts the .png files in the "overlays" folder of each files-dir subdirectory whose name
	 * contains "_", plus the wdb.db and tdb.db databases, and shows counts and total sizes.
	 */
	private void handle_view_cache()
	{
		int num_poi = 0;
		long total_poi = 0;
		int num_wxdb = 0;
		long total_wxdb = 0;
		try
		{
			String dpath = this.getFilesDir().getAbsolutePath();
			File dp = new File(dpath);
			if (!dp.exists())
				return;
			if (!dp.isDirectory())
				return;
			File[] listdp = dp.listFiles();
			if (listdp == null)
				return;
			if (listdp.length > 0)
			{
				AirMateApplication.get_ts();
				for (int i = 0; i < listdp.length; i++)
				{
					if (!listdp[i].isDirectory())
						continue;
					// Only directories with an underscore in their name
					if (!listdp[i].getName().contains("_"))
						continue;
					File picdir = new File(listdp[i], "overlays");
					if (!picdir.exists())
						continue;
					if (!picdir.isDirectory())
						continue;
					File[] lpng = picdir.listFiles();
					if (lpng == null)
						continue;
					if (lpng.length == 0)
						continue;
					for (int j = 0; j < lpng.length; j++)
					{
						String filename = lpng[j].getName();
						// A name needs at least one character before the four-character extension:
						// "a.png" counts, ".png" is skipped.
						if (filename.length() < 5)
							continue;
						String extension = filename.substring(filename.length() - 4, filename.length());
						if (extension.equals(".png"))
						{
							// PNG file -> POI
							num_poi++;
							total_poi += lpng[j].length();
						}
					}
				}
			}
		} catch (Exception e) {
			// Scan failed -> report an empty overlay cache
			num_poi = 0;
			total_poi = 0;
		}
		// wdb.db counts only when wx_stat is true and the file exists.
		if (app.nat_hnd.wx_stat())
		{
			String dpath = this.getFilesDir().getAbsolutePath();
			File fp = new File(dpath, "wdb.db");
			if (fp.exists())
			{
				num_wxdb++;
				total_wxdb += fp.length();
			}
		}
		// tdb.db is counted first and taken back off when the file is missing. Example: both
		// statuses true, wdb.db present, tdb.db absent gives 1 database.
		if (app.nat_hnd.ntm_stat())
		{
			num_wxdb++;
			String dpath = this.getFilesDir().getAbsolutePath();
			File fp = new File(dpath, "tdb.db");
			if (fp.exists())
			{
				total_wxdb += fp.length();
			} else {
				// TDB file failure -> decrement DBs
				num_wxdb--;
			}
		}
		String total_poi_s = AirMateApplication.get_filesize_str(res, total_poi, false);
		String total_wxdb_s = AirMateApplication.get_filesize_str(res, total_wxdb, false);
		alert_box(SettingsActivity.this, res.getString(R.string.settings_cache_size), String.format(res.getString(R.string.settings_cache_size_full), Integer.toString(num_poi), total_poi_s, Integer.toString(num_wxdb), total_wxdb_s), false);
	}

	/**
	 * Shows build, OS release, CPU architecture, device model, screen size in pixels, memory,
	 * network state, hardware and supported ABIs in one info box.
	 */
	private void handle_support_data()
	{
		String ts = res.getString(R.string.settings_items_support_data);
		String msg = "Airmate 1.6.1-5025\n";
		msg += "Android " + Build.VERSION.RELEASE + ", arch " + System.getProperty("os.arch") + "\n";

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		msg += "Device " + Build.MODEL + "/" + Build.PRODUCT + ", " + size.x + "*" + size.y + "px\n";
		msg += "Mem: " + AirMateApplication.get_filesize_str(res, app.nat_hnd.get_memory(), true);
		msg += ", network " + (app.is_network_available() ? 1 : 0);
		msg += ", hw " + Build.HARDWARE;

		if (Build.SUPPORTED_ABIS != null)
		{
			msg += "\nABIs: ";
			String abis = "";
			// ABIs are joined with ", " and end with a period; two ABIs x and y give "x, y.".
			for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++)
			{
				if (abis.equals(""))
					abis = Build.SUPPORTED_ABIS[i];
				else
					abis += ", " + Build.SUPPORTED_ABIS[i];
			}
			abis += ".";
			msg += abis;
		}

		alert_box(this, ts, msg, false);
	}

	/**
	 * Called first with false to ask for confirmation; Yes calls it again with true to delete.
	 */
	private void handle_clear_cache(boolean perform)
	{
		if (perform)
		{
			boolean c = true;
			String dpath = this.getFilesDir().getAbsolutePath();

			// Clear georef plates cache (full cleanup)
			MapFragment.analyze_cleanup_georef_plates_cache(getApplicationContext(), true);

			try
			{
				// Each deleted database resets its fetched timestamp to 0, so the map tab then
				// shows "N/A" for that row.
				File fp = new File(dpath, "wdb.db");
				if (fp.exists())
				{
					fp.delete();
					sp_settings.edit().putLong("am_hsettings_wxdb_lastfetched", 0).commit();
				}
				fp = new File(dpath, "tdb.db");
				if (fp.exists())
				{
					fp.delete();
					sp_settings.edit().putLong("am_hsettings_transient_lastfetched", 0).commit();
				}
			} catch (Exception e) {
				// On an exception no confirmation toast is shown.
				c = false;
			}

			if (c)
				Toast.makeText(this, res.getString(R.string.settings_cache_deleted), Toast.LENGTH_SHORT).show();
		} else {
			final Resources res = this.getResources();
			DialogInterface.OnClickListener dialog_listener_clear_cache_empty_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == -1)
						handle_clear_cache(true);
				}
			};
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(res.getString(R.string.settings_cache_clear));
			alertDialogBuilder.setMessage(res.getString(R.string.settings_cache_clear_full));
			alertDialogBuilder.setPositiveButton(res.getString(R.string.yes), dialog_listener_clear_cache_empty_listener);
			alertDialogBuilder.setNegativeButton(res.getString(R.string.no), dialog_listener_clear_cache_empty_listener);

			// Show dialog box
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * This pushes every profile marked dirty, then writes data_user to local storage. The server
	 * update runs only when send_request_user_data is true and the network is up.
	 * A local-only save leaves updated_user_data set, so a later call (onPause) still sends the
	 * change to the server.
	 */
	private void handle_save_settings_if_required(boolean send_request_user_data)
	{
		// If in-memory settings updated
		if (updated_settings_profiles.size() > 0)
		{
			// Push each updated profile
			for (Map.Entry<String, Boolean> stringBooleanEntry : updated_settings_profiles.entrySet())
			{
				Map.Entry pair = (Map.Entry) stringBooleanEntry;
				String profile_name = (String) pair.getKey();
				// Profiles no longer in memory, such as a deleted one, are skipped.
				if (app.settings.settings.get(profile_name) != null)
					app.nat_hnd.push_sts(app.settings.settings.get(profile_name), profile_name, false);
			}

			// Clear updated settings table
			updated_settings_profiles.clear();
		}

		// If local user data updated
		if (updated_user_data)
		{
			// Update user data in memory if data loaded
			if (app.current_user_data != null)
				app.current_user_data = data_user;

			// Force refresh of user data values into the server if any change
			// First update in db
			app.nat_hnd.set_user(data_user);

			// Check for connectivity (remote call)
			if ((send_request_user_data) && (app.is_network_available()))
			{
				// Send request user data settings update
				String new_pairs = "";
				// Preferred airports from charts data, or "" when it was not loaded.
				if (charts_data != null)
					new_pairs = charts_data.get_preferred_airports();
				// A running update is cancelled so only the latest data_user is sent.
				if (remote_updater != null)
				{
					// Cancel if task running
					if (remote_updater.getStatus() == AsyncTask.Status.RUNNING)
						remote_updater.cancel(true);
					remote_updater = null;
				}
				remote_updater = new UpdateProfileTask();
				// Nine parameters in the order UpdateProfileTask reads them: application, two
				// empty password fields, phone, email, home airport, first name, last name,
				// preferred airports.
				remote_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, "", "", data_user[7], data_user[6], data_user[8], data_user[14], data_user[15], new_pairs);
			}

			// Data updated once only
			if (send_request_user_data) updated_user_data = false;
		}
	}

	/**
	 * Maps the displayed default name back to "", ignores names without settings, then makes the
	 * profile active, pushes it and refreshes the tab.
	 */
	private void handle_change_active_profile(String new_profile)
	{
		// default profile name converted to internal name
		String deflpn = res.getString(R.string.settings_default_profile);
		if (new_profile.equals(deflpn))
			new_profile = "";

		if (app.settings.settings.get(new_profile) == null)
			return;
		app.settings.active_profile = new_profile;
		active_profile = app.settings.active_profile;
		active_settings = app.settings.settings.get(active_profile);
		app.nat_hnd.push_sts(active_settings, active_profile, true);

		update_current_content();
	}

	/**
	 * Rejects an empty name, the default's display name and any existing name, all with the same
	 * already-exists message; otherwise creates the profile with get_new, makes it active, pushes
	 * it and refreshes the tab.
	 */
	private void handle_add_new_profile(String new_profile)
	{
		// default/empty profile not available
		if (new_profile.equals("") || new_profile.equals(res.getString(R.string.settings_default_profile)))
		{
			alert_box(SettingsActivity.this, res.getString(R.string.title_error), res.getString(R.string.settings_item_add_profile_already_exists), true);
			return;
		}

		// Check if name is available
		if (app.settings.settings.get(new_profile) != null)
		{
			alert_box(SettingsActivity.this, res.getString(R.string.title_error), res.getString(R.string.settings_item_add_profile_already_exists), true);
			return;
		}

		AirMateSettings nset = AirMateSettings.get_new(new_profile);
		app.settings.settings.put(new_profile, nset);
		app.settings.active_profile = new_profile;
		active_profile = app.settings.active_profile;
		active_settings = app.settings.settings.get(active_profile);
		app.nat_hnd.push_sts(nset, new_profile, true);
		Toast.makeText(this, res.getString(R.string.settings_item_add_profile_ok), Toast.LENGTH_SHORT).show();
		update_current_content();
	}

	/**
	 * Handles clicks on the action items listed in CLICKABLE_PREFS. Branches that only inform fill
	 * mtitle and mmsg and share the alert at the end; the others open dialogs or screens
	 * themselves.
	 */
	public void on_clicked_preference(Preference pref)
	{
		if (pref == null)
			return;
		String mtitle = "";
		String mmsg = "";
		boolean is_error = false;
		String key = pref.getKey();
		if (key.equals("am_settings_about"))
		{
			mtitle = res.getString(R.string.settings_title_about);
			mmsg = String.format(res.getString(R.string.settings_text_about), "1.6.1", 5025, "release");
		} else if (key.equals("am_settings_view_manual")) {
			// Check for connectivity (remote call)
			if (!app.is_network_available())
			{
				mtitle = res.getString(R.string.title_no_network_generic);
				mmsg = res.getString(R.string.text_no_network_generic);
			} else {
				// A French system language gets the French manual; every other language gets the
				// English one.
				String language = Locale.getDefault().getLanguage();
				language = language.trim().toLowerCase();
				Intent link = new Intent(Intent.ACTION_VIEW);
				if (language.equals("fr"))
					link.setData(Uri.parse("https://www.vendor.example/manuals/manual-fr.pdf"));
				else
					link.setData(Uri.parse("https://www.vendor.example/manuals/manual-en.pdf"));
				startActivity(link);
			}
		} else if (key.equals("am_settings_view_terms_of_use")) {
			Intent webintent = new Intent(this, WebViewActivity.class);
			// Asset path needs to be absolute for local assets
			webintent.putExtra("webview_url", "file:///android_asset/terms_of_use.html");
			webintent.putExtra("back_title", res.getString(R.string.back));
			webintent.putExtra("main_title", res.getString(R.string.terms_of_use));
			webintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(webintent);
		} else if (key.equals("am_settings_acknowledgements")) {
			// Check for connectivity (remote call)
			if (!app.is_network_available())
			{
				mtitle = res.getString(R.string.title_no_network_generic);
				mmsg = res.getString(R.string.text_no_network_generic);
			} else {
				Intent link = new Intent(Intent.ACTION_VIEW);
				link.setData(Uri.parse("https://www.vendor.example/acknowledgements.html"));
				startActivity(link);
			}
		} else if (key.equals("am_settings_password")) {
			handle_password_change();
		} else if (key.equals("am_settings_password_reset")) {
			handle_password_reset();
		} else if (key.equals("am_settings_airport")) {
			handle_home_airport_picking();
		} else if (key.equals("am_settings_view_cache")) {
			handle_view_cache();
		} else if (key.equals("am_settings_purchases")) {
			handle_my_purchases();
		} else if (key.equals("am_settings_charts_manage")) {
			// Keeps the onPause caused by opening this screen from saving.
			loading_download_manager = true;
			Intent ndm = new Intent(this, TopographicMapsManagementActivity.class);
			ndm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ndm.putExtra("back_title", res.getString(R.string.settings));

			// Without network cu_data keeps whatever an earlier click stored in the field.
			if (app.is_network_available())
				cu_data = app.nat_hnd.ws_cu();
			// Update extras are added only when the fetched cycle differs from the installed one
			// and airac_gt returns 1 for it.
			if ((cu_data != null) && (!cu_data[1].equals("")))
			{
				app.global_cu_data = cu_data;
				if (!cu_data[1].equals(app.installed_airac))
					if (AirMateApplication.airac_gt(cu_data[1], app.installed_airac) == 1)
					{
						ndm.putExtra("airac_update", 1);
						ndm.putExtra("airac", cu_data[1]);
						ndm.putExtra("airac_from", cu_data[2]);
						ndm.putExtra("airac_to", cu_data[3]);
						ndm.putExtra("airac_url", cu_data[4]);
					}
			}

			startActivity(ndm);
		} else if (key.equals("am_settings_delete_profile")) {
			handle_delete_active_profile(false);
		} else if (key.equals("am_settings_clear_cache")) {
			handle_clear_cache(false);
		} else if (key.equals("am_settings_support_data")) {
			handle_support_data();
		} else if (key.equals("am_settings_active_profile")) {
			// Dynamically updated -> does not need to display any message (value already there)
		} else {
			return;
		}

		// Branches that set no title, such as those opening screens, show nothing here.
		if ((!mtitle.equals("")) && (!mmsg.equals("")))
			alert_box(SettingsActivity.this, mtitle, mmsg, is_error);
	}

	/**
	 * Fetches purchases, using the network only when available. A null list shows nothing; an
	 * empty list shows a message naming data_user[5]; otherwise a dialog lists them through
	 * PurchaseArrayAdapter.
	 */
	private void handle_my_purchases()
	{
		ArrayList<AirMatePurchase> lp = app.get_purchases(app.is_network_available());
		if (lp == null)
			return;
		if (lp.size() == 0)
		{
			String title, message;
			title = res.getString(R.string.purchase_no_purchases_title);
			message = String.format(res.getString(R.string.purchase_no_purchases_desc), data_user[5]);
			alert_box(SettingsActivity.this, title, message, false);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = this.getLayoutInflater();
		if (layoutInflater == null)
			return;
		View customView = layoutInflater.inflate(R.layout.dialog_my_purchases, null);
		if (customView == null)
			return;
		builder.setView(customView);
		builder.setTitle(res.getString(R.string.settings_cat_my_purchases));

		// Get the listview from the dialog
		ListView lv = (ListView) customView.findViewById(R.id.lv_purchases);
		if (lv == null)
			return;

		Button close_button = (Button) customView.findViewById(R.id.button_close);
		if (close_button != null)
		{
			close_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The field holds the dialog created below, which exists before the button can
					// be pressed.
					if (SettingsActivity.this.dialog_my_purchases != null)
						SettingsActivity.this.dialog_my_purchases.dismiss();
				}
			});
		}

		// Attached adapter responsible of viewing the data
		PurchaseArrayAdapter pa = new PurchaseArrayAdapter(lp, this, app);
		lv.setAdapter(pa);

		// Create dialog
		dialog_my_purchases = builder.create();
		dialog_my_purchases.show();
	}

	/**
	 * One-button dialog whose icon is the alert icon when is_error is set and the info icon
	 * otherwise.
	 */
	private void alert_box(Context con, String title, String msg, boolean is_error)
	{
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(con);
		dlgAlert.setMessage(msg).setTitle(title);
		if (is_error)
			dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
		else
			dlgAlert.setIcon(android.R.drawable.ic_dialog_info);
		dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		AlertDialog alertdialog = dlgAlert.create();
		alertdialog.show();
	}

	/**
	 * Sends user data in the background through ws_cp; returns null unless given exactly nine
	 * parameters and ignores the call's result.
	 */
	private class UpdateProfileTask extends AsyncTask<Object, String, Integer>
	{
		private AirMateApplication app;

		@Override
		protected Integer doInBackground(Object... params)
		{
			// Checks
			if (params.length != 9)
			{
				return null;
			}
			this.app = (AirMateApplication) params[0];
			String pwd, npwd, phone, email, icao, fname, lname, pairs;
			pwd = (String) params[1];
			npwd = (String) params[2];
			phone = (String) params[3];
			email = (String) params[4];
			icao = (String) params[5];
			fname = (String) params[6];
			lname = (String) params[7];
			pairs = (String) params[8];

			app.nat_hnd.ws_cp(pwd, npwd, phone, email, icao, fname, lname, pairs);
			return 0;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
		}
	}

	// Get back listeners (so that fragments can add them to their items)
	protected Preference.OnPreferenceClickListener get_listener_click_fragment()
	{
		// Set in setup_ui; a fragment created before that would receive null and attach no click
		// handlers.
		return listener_click_settings_fragment;
	}
}
