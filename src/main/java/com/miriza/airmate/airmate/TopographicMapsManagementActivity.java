/*
 * Lets the user pick topographic maps to keep, update, buy or remove, then downloads the chosen
 * ones and shows live progress. In list mode, load_data starts MapsLoaderTask, which fetches the
 * remote catalogue and the installed maps off the UI thread. handle_data_load_finished merges the
 * two lists, and setup_list builds the grouped list. Each toggle goes through
 * handle_checkbox_switch, which may divert to a purchase prompt. When the user submits,
 * handle_submit_button deletes or queues maps by comparing initial_map_states with
 * final_map_states, then polls the native downloader every 500 ms until handle_download_finished
 * or handle_download_cancel. In direct tile mode (intent extra dl_pview), the list step is skipped
 * and the tiles in app.current_profile_dl are downloaded straight away.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class TopographicMapsManagementActivity extends AppCompatActivity
{
	// general UI state
	private View.OnClickListener cl_back, cl_back_download, cl_back_finished, ocl_cancel, ocl_cancel_download, ocl_submit, ocl_submit_finished;
	/**
	 * Shared by every row of the selection list; the row index comes from a view tag, so it must
	 * stay bound to adapter_lv.
	 */
	CompoundButton.OnCheckedChangeListener ocl_checkboxes;
	private AirMateApplication app;
	Resources res;
	/**
	 * adapter_lv shows data_lv while the user is choosing; adapter_lv_download shows to_download
	 * once a download starts, and the ListView is switched between them.
	 */
	private TopographicMapArrayAdapter adapter_lv, adapter_lv_download;
	/**
	 * Rows in display order: an optional AIRAC section, then installed, recommended and other
	 * maps, each section led by a title row marked is_title.
	 */
	private ArrayList<AirMateTopographicMap> data_lv;
	private LinearLayout content_loading, bottom_controls;
	private ListView content_lv;
	private WifiManager.WifiLock wifi_lock;
	PowerManager.WakeLock wake_lock;
	private TextView tv_status, tv_back;
	private Button btn_download, btn_cancel;
	private ImageView img_back;
	private String currency, back_text;
	/**
	 * Kept so onPause can cancel a load that is still running; load_data replaces it on every
	 * reload.
	 */
	private MapsLoaderTask dataloader;
	private boolean download_mode, is_data_preloaded, direct_tile_mode, airac_db_update_available, download_cancelled;
	/**
	 * Keyed by map id (plus "airac"). The initial value is the state on entry and the final value
	 * is the current checkbox choice. A difference between them drives both enabling the submit
	 * button and choosing what to delete or download.
	 */
	private HashMap<String, Boolean> initial_map_states, final_map_states;
	private int btncolor_disabled, btncolor_enabled, btncolor_red, btncolor_blue;
	/**
	 * Created per download; the progress Runnable re-posts itself on it until the download ends or
	 * download_cancelled is seen.
	 */
	Handler download_update_handler;

	// logic state variables
	private ArrayList<AirMateTopographicMap> purchase_maps;
	/**
	 * Entries queued for download. The progress poll updates their download_status and progress in
	 * place, and adapter_lv_download displays them.
	 */
	ArrayList<AirMateTopographicMap> to_download;
	private String user_country_code, airac_db_url, airac_db_airac, airac_db_from, airac_db_to;
	/**
	 * Tiles reported as missing on disk. Kept in a field because the Yes/No dialog re-enters
	 * handle_submit_button, which reads it again.
	 */
	private ArrayList<AirMateNativeHandle.PViewTileInfo> missing;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_topographicmapsmanagement);

		// Resets every flag first so a re-created activity does not inherit values; the early
		// return below leaves these defaults in place.
		dataloader = null;
		download_mode = false;
		is_data_preloaded = false;
		to_download = null;
		airac_db_url = "";
		airac_db_airac = "";
		airac_db_from = "";
		airac_db_to = "";
		direct_tile_mode = false;
		airac_db_url = "";
		airac_db_update_available = false;
		download_cancelled = false;
		missing = new ArrayList<>();

		app = (AirMateApplication)this.getApplication();
		// When the application reports a killed-and-resumed state, setup stops here and the views
		// are never wired.
		if (!app.check_not_resume_killed_app(this))
			return;

		res = getResources();

		// user preferred currency
		currency = app.get_user_currency();

		content_loading = (LinearLayout)findViewById(R.id.content_loading);
		content_lv = (ListView)findViewById(R.id.content_lview);
		bottom_controls = (LinearLayout)findViewById(R.id.bottom_controls);
		tv_status = (TextView)findViewById(R.id.text_status);
		btn_download = (Button)findViewById(R.id.button_download);
		btn_cancel = (Button)findViewById(R.id.button_cancel);

		btncolor_disabled = ContextCompat.getColor(this, R.color.grey_disabled);
		btncolor_enabled = ContextCompat.getColor(this, R.color.green_btn);
		btncolor_red = ContextCompat.getColor(this, R.color.red);
		btncolor_blue = ContextCompat.getColor(this, R.color.blue_controls);

		content_loading.setVisibility(View.VISIBLE);
		content_lv.setVisibility(View.GONE);
		bottom_controls.setVisibility(View.GONE);
		btn_download.setEnabled(false);

		purchase_maps = null;

		// Keeps the screen on for the whole activity, so long downloads are not interrupted by the
		// display timing out.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		tv_back = (TextView)findViewById(R.id.text_topmenu_back);
		img_back = (ImageView)findViewById(R.id.img_topmenu_back);

		back_text = "";
		if (getIntent().getExtras() != null)
		{
			back_text = getIntent().getExtras().getString("back_title", "");
			if (!back_text.equals(""))
				tv_back.setText(back_text);
			// Preloaded data makes load_data read only the local catalogue and skip the network.
			if (getIntent().getExtras().getInt("preloaded", -1) == 1)
				is_data_preloaded = true;
			else
				is_data_preloaded = false;

			direct_tile_mode = getIntent().getExtras().getBoolean("dl_pview", false);
			// The AIRAC database offer is enabled only when all four extras are non-empty; a
			// single missing value disables the offer silently.
			if (getIntent().getExtras().getInt("airac_update", -1) == 1)
			{
				airac_db_airac = getIntent().getExtras().getString("airac", "");
				airac_db_from = getIntent().getExtras().getString("airac_from", "");
				airac_db_to = getIntent().getExtras().getString("airac_to", "");
				airac_db_url = getIntent().getExtras().getString("airac_url", "");
				if (!airac_db_airac.equals("") && !airac_db_from.equals("") && !airac_db_to.equals("") && !airac_db_url.equals(""))
					airac_db_update_available = true;
			}
		}

		if (direct_tile_mode)
		{

			// finish() does not stop this method, so execution carries on; handle_submit_button
			// repeats the same check and returns.
			if (app.current_profile_dl == null || app.current_profile_dl.size() == 0)
				exit_with_result(false);

			setup_clickable_items();

			// Passing true for skip_tiles_check skips the disk scan for missing tiles. Because
			// missing is still empty here, the answer branch adds nothing either, and the profile
			// tiles are downloaded directly.
			handle_submit_button(true, true);
		}
		else
		{
			// user country code
			user_country_code = app.nat_hnd.get_user()[9];
			if (user_country_code.equals(""))
				user_country_code = "ZZ";
			user_country_code = user_country_code.trim().toLowerCase();

			setup_clickable_items();

			load_data(true);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!app.check_not_resume_killed_app(this))
		{

		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Cancelling the AsyncTask means onPostExecute is not called, so a paused activity does
		// not get its views rebuilt. Returning to the list needs a new load_data call.
		if (dataloader != null)
		{
			dataloader.cancel(true);
			dataloader = null;
		}
	}

	void handle_data_load_finished(AirMateTopographicMap[] maps, AirMateTopographicMap[] local_maps)
	{
		int i,j;
		// A failed load shows an error dialog that closes the activity when dismissed. The title
		// depends on whether the network is reachable.
		if (maps == null || local_maps == null)
		{
			dialog_box(this, app.is_network_available() == false ? res.getString(R.string.plates_errtitle_no_network) : res.getString(R.string.topographic_mgmt_error), String.format(res.getString(R.string.topographic_mgmt_no_network)), 2, true);
			return;
		}

		initial_map_states = new HashMap<>();
		final_map_states = new HashMap<>();

		// final_l is the same array as local_maps, not a copy, so the merge below writes remote
		// fields straight into the installed entries.
		AirMateTopographicMap[] final_l = local_maps;

		// Every remote map starts as not installed; installed maps then overwrite their own id
		// below.
		for (i = 0; i < maps.length; i++)
		{
			initial_map_states.put(maps[i].id, false);
			final_map_states.put(maps[i].id, false);
		}

		// for each installed topo chart, check if there is an update available
		Boolean is_updated;
		// An installed map with a newer remote AIRAC is marked false in both states. Once
		// setup_list checks it as recommended, its final state becomes true and the difference
		// queues a re-download. Installed maps with no remote match stay true.
		for (i = 0; i < local_maps.length; i++)
		{
			is_updated = false;
			for (j = 0; j < maps.length; j++)
			{
				if (!local_maps[i].id.equals(maps[j].id))
					continue;
				if (check_update_available_topo_map(local_maps[i].airac, maps[j].airac))
					is_updated = true;
				break;
			}

			// set initial and final map states
			if (!is_updated)
			{
				initial_map_states.put(local_maps[i].id, true);
				final_map_states.put(local_maps[i].id, true);
			}
			else
			{
				initial_map_states.put(local_maps[i].id, false);
				final_map_states.put(local_maps[i].id, false);
			}
		}

		// merge local status with remote information
		for (i = 0; i < local_maps.length; i++)
		{
			for (j = 0; j < maps.length; j++)
			{
				if (!maps[j].id.equals(local_maps[i].id))
					continue;
				final_l[i].description = maps[j].description;
				final_l[i].size = maps[j].size;
				final_l[i].from = maps[j].from;
				final_l[i].to = maps[j].to;
				final_l[i].url = maps[j].url;
				final_l[i].flags = maps[j].flags;
				final_l[i].country = maps[j].country;
				final_l[i].additional_data = maps[j].additional_data;
				final_l[i].filename = maps[j].filename;
			}
		}

		// update the layout to show the list
		content_loading.setVisibility(View.GONE);
		content_lv.setVisibility(View.VISIBLE);
		tv_status.setVisibility(View.GONE);
		btn_download.setEnabled(false);
		btn_download.setVisibility(View.VISIBLE);
		btn_download.setBackgroundColor(btncolor_disabled);
		btn_download.setText(res.getString(R.string.topographic_mgmt_download_now));
		btn_cancel.setEnabled(true);
		btn_cancel.setBackgroundColor(btncolor_blue);
		btn_cancel.setVisibility(View.VISIBLE);
		bottom_controls.setVisibility(View.VISIBLE);

		// setup displayed list
		setup_list(maps, local_maps);
	}

	/**
	 * Compares AIRAC strings as integers. For example, "2301" installed against "2302" remote
	 * gives true, while equal values or an older remote give false. Any value that fails to parse
	 * leaves a -1 behind, so the result is false.
	 */
	private boolean check_update_available_topo_map(String cur_airac, String rem_airac)
	{
		int i1 = -1, i2 = -1;
		try
		{
			i1 = Integer.parseInt(cur_airac);
			i2 = Integer.parseInt(rem_airac);
		}
		catch(Exception ex)
		{
			i1 = -1;
		}

		if (i1 == -1 || i2 == -1 || i2 <= i1)
			return false;

		return true;
	}

	private void setup_list(AirMateTopographicMap[] maps, AirMateTopographicMap[] local_maps)
	{
		int i, j;
		Boolean is_updatable;
		ArrayList<AirMateTopographicMap> installed_list, recommended_list, other_list;
		installed_list = new ArrayList<>();
		recommended_list = new ArrayList<>();
		other_list = new ArrayList<>();
		HashMap<String, Boolean> installed_map = new HashMap<>();
		HashMap<String, Boolean> updatable_map = new HashMap<>();

		data_lv = new ArrayList<>();

		// airac db
		if (airac_db_update_available)
		{
			// If the installed database already matches the offered AIRAC, no entry is added; the
			// country and continent codes are reloaded and the offer is dropped.
			app.installed_airac = app.nat_hnd.get_car(1);
			if (app.installed_airac.equals(airac_db_airac))
			{
				app.current_country_continents = app.nat_hnd.get_country_codes_continents(false);
				airac_db_update_available = false;
			}
			else // if linked airac db is part of available databases
			{
				// Starts false in both maps, then is checked through handle_checkbox_switch.
				// Because update_submit_button_state treats a checked AIRAC entry specially, the
				// download button is enabled even though the only change is on this row.
				initial_map_states.put("airac", false);
				final_map_states.put("airac", false);
				AirMateTopographicMap airac_map = new AirMateTopographicMap();
				airac_map.is_airac_db = true;
				airac_map.airac = airac_db_airac;
				airac_map.id = "airac";
				airac_map.from = airac_db_from;
				airac_map.to = airac_db_to;
				airac_map.url = airac_db_url;
				airac_map.selected = true;
				AirMateTopographicMap airac_title_map = new AirMateTopographicMap();
				airac_title_map.is_title = true;
				airac_title_map.description = res.getString(R.string.topographic_mgmt_airac_db);
				data_lv.add(airac_title_map);
				data_lv.add(airac_map);
				handle_checkbox_switch(airac_map, true);
			}
		}

		// installed
		if (local_maps.length > 0)
		{
			for (i = 0; i < local_maps.length; i++)
			{
				is_updatable = false;

				// Only entries with download_status 2 count as installed. Other installed records
				// are left out of this section, and only appear later if the remote catalogue
				// lists them.
				if (local_maps[i].download_status == 2)
				{
					for (j = 0; j < maps.length; j++)
					{
						if (!local_maps[i].id.equals(maps[j].id))
							continue;

						if (check_update_available_topo_map(local_maps[i].airac, maps[j].airac))
							is_updatable = true;
						break;
					}

					if (!is_updatable)
					{
						// installed_map holds ids already shown on the list, so the recommended
						// and other loops skip them.
						installed_map.put(local_maps[i].id, true);
						local_maps[i].selected = true;
						installed_list.add(local_maps[i]);
					}
					else
					{
						// Updatable maps are kept out of the installed section. updatable_map lets
						// them through the country filter so they appear under recommended.
						updatable_map.put(local_maps[i].id, true);
						local_maps[i].installed_but_update = true;
					}
				}
			}
			if (installed_list.size() > 0)
			{
				AirMateTopographicMap installed_title_map = new AirMateTopographicMap();
				installed_title_map.is_title = true;
				installed_title_map.description = res.getString(R.string.topographic_mgmt_installed_maps);
				data_lv.add(installed_title_map);
				Collections.sort(installed_list);
				data_lv.addAll(installed_list);
			}
		}

		// recommended
		long ts_now = AirMateApplication.get_ts();
		for (i = 0; i < maps.length; i++)
		{
			// Bit 0 of flags hides a map from both the recommended and the other sections.
			if (((maps[i].flags >> 0) & 0x01) != 0)
				continue;
			if (installed_map.get(maps[i].id) != null) // map is already installed (up to date), let's not show it
				continue;

			Boolean has_update_available = updatable_map.get(maps[i].id);

			// Only maps for the user's country, or installed maps with an update, reach the
			// recommended section.
			if (!maps[i].country.trim().toLowerCase().equals(user_country_code) && has_update_available == null)
				continue;
			// For "us" no entitlement check runs, so only maps with pending updates end up
			// recommended and pre-selected.
			if (user_country_code.trim().toLowerCase().equals("us"))
			{
				// US does not have any "recommended" charts
			}
			else
			{
				// Maps with sub_level above 0 are recommended only while the AIRMATE_MILITARY_1
				// purchase has an expiration in the future.
				if (maps[i].sub_level > 0)
				{
					AirMatePurchase purchase = app.get_purchase_from_id("AIRMATE_MILITARY_1");
					maps[i].recommended = purchase != null && purchase.ts_expiration > ts_now;
				}
				else
				{
					// Free maps are always recommended. Paid maps need a purchase that either has
					// no expiry (ts_expiration <= 0) or expires after now.
					if (maps[i].price_level <= 0)
						maps[i].recommended = true;
					else
					{
						AirMatePurchase purchase = app.get_purchase_from_id(maps[i].id);
						if (purchase != null)
						{
							if (purchase.ts_expiration <= 0)
								maps[i].recommended = true;
							else if (purchase.ts_expiration > 0 && purchase.ts_expiration > ts_now)
								maps[i].recommended = true;
						}
					}
				}
			}
			if (has_update_available != null)
			{
				maps[i].recommended = true;
				maps[i].installed_but_update = true;
			}
			if (maps[i].recommended)
				maps[i].selected = true;
			// Maps that pass the filters are listed here even when not recommended. For example,
			// an unpurchased paid map of the user's country shows up unchecked.
			recommended_list.add(maps[i]);
			installed_map.put(maps[i].id, true);
			// data_lv does not contain this map yet, so the call only records final state true and
			// refreshes the button; no purchase prompt can fire from here.
			if(maps[i].recommended)
				handle_checkbox_switch(maps[i], true);
		}
		if (recommended_list.size() > 0)
		{
			AirMateTopographicMap recommended_title_map = new AirMateTopographicMap();
			recommended_title_map.is_title = true;
			recommended_title_map.description = res.getString(R.string.topographic_mgmt_recommended_maps);
			data_lv.add(recommended_title_map);
			Collections.sort(recommended_list);
			data_lv.addAll(recommended_list);
		}

		// other
		for (i = 0; i < maps.length; i++)
		{
			// check if already installed
			if (installed_map.get(maps[i].id) != null)
				continue;
			if (((maps[i].flags >> 0) & 0x01) != 0)
				continue;
			other_list.add(maps[i]);
		}
		if (other_list.size() > 0)
		{
			AirMateTopographicMap others_title_map = new AirMateTopographicMap();
			others_title_map.is_title = true;
			others_title_map.description = res.getString(R.string.topographic_mgmt_other_maps);
			data_lv.add(others_title_map);
			Collections.sort(other_list);
			data_lv.addAll(other_list);
		}

		// The selection adapter gets false for its fourth argument; the download adapter in
		// handle_submit_button gets true.
		adapter_lv = new TopographicMapArrayAdapter(data_lv, this, ocl_checkboxes, false, currency, app);
		content_lv.setAdapter(adapter_lv);

		// No override is passed, so the button starts enabled only if some state already differs
		// or the AIRAC entry is checked.
		update_submit_button_state(false);
	}

	private void setup_clickable_items()
	{
		// "back"-related buttons
		cl_back = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				finish();
			}
		};
		cl_back_download = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				handle_download_cancel();
			}
		};
		cl_back_finished = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				load_data(false);
			}
		};
		tv_back.setOnClickListener(cl_back);
		img_back.setOnClickListener(cl_back);
		// "cancel" button
		ocl_cancel = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				finish();
			}
		};
		ocl_cancel_download = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				handle_download_cancel();
			}
		};
		btn_cancel.setOnClickListener(ocl_cancel);
		// "submit" button (change state to "continue" upon completion)
		ocl_submit = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				handle_submit_button(false, false);
			}
		};
		// After a finished download, Continue either returns a true result to the caller in direct
		// tile mode or reloads the list to show the new installed state.
		ocl_submit_finished = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (direct_tile_mode)
					exit_with_result(true);
				else
					load_data(false);
			}
		};
		btn_download.setOnClickListener(ocl_submit);
		// checkboxes
		ocl_checkboxes = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The row position is read from a view tag under this resource key. Rows without
				// the tag are ignored.
				Integer air_id = (Integer)buttonView.getTag(R.string.plates_all_airports);
				if (air_id == null)
					return;
				AirMateTopographicMap map = adapter_lv.getItem(air_id);
				if (map == null)
					return;
				boolean new_state = handle_checkbox_switch(map, isChecked);
				// The return value is written back to the checkbox. It is false after a purchase
				// prompt was raised, which unchecks the box again.
				if (map.price_level > 0) // keep the checkbox in sync with the actual selection state
					buttonView.setChecked(new_state);
			}
		};
	}

	/**
	 * With force false, this shows a Yes/No prompt; Yes calls back with force true, which opens
	 * PurchaseActivity with request code 43. Only the first entry of purchase_maps decides between
	 * the military and map purchase types.
	 */
	private void handle_purchase_chart(boolean force)
	{
		if (purchase_maps == null)
			return;
		if (purchase_maps.size() == 0)
			return;

		AirMateTopographicMap atp = purchase_maps.get(0);

		boolean is_military = atp.sub_level > 0;

		if (force)
		{
			// we want to purchase (launch the Purchase activity)
			Intent intent = new Intent(TopographicMapsManagementActivity.this, PurchaseActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(is_military)
			{
				intent.putExtra("purchase_type", PurchaseActivity.PurchaseType.Military_1);
				// The military entry is left unselected, so after returning from the purchase
				// screen the user has to check it again.
				atp.selected = false;
			}
			else
			{
				intent.putExtra("purchase_type", PurchaseActivity.PurchaseType.GeoMap);
				// the maps to purchase are passed through the global app variable
				this.app.current_purchase_maps = purchase_maps;
			}
			startActivityForResult(intent, 43);
			return;
		}
		// let's ask the user (Yes/No dialog box)
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						handle_purchase_chart(true);
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(TopographicMapsManagementActivity.this);
		String temp_text = "";
		if (is_military)
		{
			builder.setTitle(res.getString(R.string.military_1_purchase_title));
			temp_text = res.getString(R.string.military_1_purchase_prompt);
		}
		else
		{
			builder.setTitle(res.getString(R.string.topographic_mgmt_purchase_title));
			temp_text = res.getString(R.string.topographic_mgmt_purchase_prompt);
			int i = 0;
			for(i=0;i<purchase_maps.size();i++)
			{
				String item_text = purchase_maps.get(i).description;
				double price = purchase_maps.get(i).get_price(currency);
				// If any entry has no price for the currency or no description, the method returns
				// without showing a prompt.
				if(price <= 0 || item_text.equals(""))
					return;
				// For example, description "Alps" at price 12.5 gives "• Alps (12.50" followed by
				// the currency symbol and ")"; the decimal separator follows the default locale.
				temp_text += "\n\u2022 " + item_text + " (" + String.format("%.02f", price) + AirMateApplication.get_currency_symbol(currency) + ")";
			}
		}
		builder.setMessage(temp_text);
		builder.setPositiveButton(res.getString(R.string.yes), dialogClickListener);
		builder.setNegativeButton(res.getString(R.string.no), dialogClickListener);
		builder.create().show();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// did the Purchase activity return a result?
		if(requestCode == 43)
		{
			if(adapter_lv != null)
				adapter_lv.notifyDataSetChanged();
		}
	}

	/**
	 * Records the new choice first, then checks the entitlement of the first data_lv row with the
	 * same id. A missing or expired purchase (ts_expiration > 0 and <= now) reverts the final
	 * state to false, raises the purchase prompt and returns false. Otherwise it returns true
	 * after refreshing the button, passing an override when the AIRAC entry is checked. Unchecking
	 * never triggers a purchase.
	 */
	boolean handle_checkbox_switch(AirMateTopographicMap atcpp, boolean isChecked)
	{
		final_map_states.put(atcpp.id, isChecked);

		long ts_now = AirMateApplication.get_ts();
		boolean is_military = atcpp.sub_level > 0;
		boolean should_purchase = false;
		// check if element is locked and not purchased/not expired
		for (int i=0;i<data_lv.size();i++)
		{
			if (!data_lv.get(i).id.equals(atcpp.id))
				continue;
			if((data_lv.get(i).price_level > 0 || is_military) && isChecked)
			{
				// Military maps all share one subscription id; other paid maps are bought under
				// their own map id.
				String purchase_item = atcpp.sub_level > 0 ? "AIRMATE_MILITARY_1" : data_lv.get(i).id;
				AirMatePurchase purchase = app.get_purchase_from_id(purchase_item);
				if (purchase != null)
				{
					if (purchase.ts_expiration > 0 && purchase.ts_expiration <= ts_now)
						should_purchase = true;
				}
				else
					should_purchase = true;
				if(!should_purchase)
					data_lv.get(i).selected = true;
			}
			else
				data_lv.get(i).selected = isChecked;
			break;
		}
		if (should_purchase)
		{
			final_map_states.put(atcpp.id, false);

			// let the user know (upsell) so they can pay/subscribe
			purchase_maps = new ArrayList<>();
			purchase_maps.add(atcpp);
			handle_purchase_chart(false);

			return false;
		}
		update_submit_button_state(atcpp.is_airac_db && isChecked);

		return true;
	}

	/**
	 * The button is enabled when any non-AIRAC row's final state differs from its initial one (for
	 * example, installed true unchecked to false), or when the AIRAC row is checked. Rows missing
	 * from either map, such as title rows, are skipped.
	 */
	private void update_submit_button_state(boolean override_enable)
	{
		int i;
		Boolean changed = false;
		Boolean b1, b2;
		for (i = 0; i < data_lv.size(); i++)
		{
			b1 = initial_map_states.get(data_lv.get(i).id);
			b2 = final_map_states.get(data_lv.get(i).id);

			if (b1 == null || b2 == null)
				continue;

			if ((b1 != b2) && !data_lv.get(i).is_airac_db)
			{
				changed = true;
				break;
			}

			if (data_lv.get(i).is_airac_db && b2 == true)
				override_enable = true;
		}

		if (!changed && !override_enable)
		{
			btn_download.setEnabled(false);
			btn_download.setBackgroundColor(btncolor_disabled);
		}
		else
		{
			btn_download.setEnabled(true);
			btn_download.setBackgroundColor(btncolor_enabled);
		}
		if (adapter_lv != null)
			adapter_lv.notifyDataSetChanged();
	}

	/**
	 * Builds the delete and download lists, runs the deletions at once, then optionally asks about
	 * missing tiles. This method is re-entered from that dialog with skip_tiles_check true, and
	 * from direct tile mode as well.
	 */
	private void handle_submit_button(boolean skip_tiles_check, boolean download_missing_tiles)
	{
		int i;
		ArrayList<AirMateTopographicMap> to_delete = new ArrayList<>();
		to_download = new ArrayList<>();
		Boolean b1, b2;
		int nb_deleted = 0;
		ArrayList<String> tiles_list;

		if (direct_tile_mode)
		{
			// make sure we have a profile stored
			if (app.current_profile_dl == null || app.current_profile_dl.size() == 0)
			{
				exit_with_result(false);
				return;
			}

			// make our own own visual list from our working structure
			for (i = 0; i < app.current_profile_dl.size(); i++)
			{
				// Each profile tile becomes two entries, one for the small and one for the large
				// image, with the other field left empty. The progress poll builds its match key
				// from whichever field is non-empty.
				AirMateTopographicMap small = new AirMateTopographicMap();
				small.is_tile_pview = true;
				small.ti = new AirMateNativeHandle.PViewTileInfo();
				small.ti.large = "";
				small.ti.orig = app.current_profile_dl.get(i).orig;
				small.ti.small = app.current_profile_dl.get(i).small;
				to_download.add(small);

				AirMateTopographicMap large = new AirMateTopographicMap();
				large.is_tile_pview = true;
				large.ti = new AirMateNativeHandle.PViewTileInfo();
				large.ti.orig = app.current_profile_dl.get(i).orig;
				large.ti.large = app.current_profile_dl.get(i).large;
				large.ti.small = "";
				to_download.add(large);
			}

			// update UI
			content_loading.setVisibility(View.GONE);
			content_lv.setVisibility(View.VISIBLE);
			btn_download.setEnabled(false);
			bottom_controls.setVisibility(View.VISIBLE);
			btn_download.setVisibility(View.VISIBLE);
		}
		else
		{
			// make a list of maps to download and a list of maps to delete
			for (i = 0; i < data_lv.size(); i++)
			{
				b1 = initial_map_states.get(data_lv.get(i).id);
				b2 = final_map_states.get(data_lv.get(i).id);
				if (b1 == null || b2 == null)
					continue;
				// Initial true and final false means delete; initial false and final true means
				// download. The AIRAC row is excluded from this and queued separately whenever it
				// is checked.
				if (b1 != b2 && !data_lv.get(i).is_airac_db)
				{
					if (b1)
						to_delete.add(data_lv.get(i));
					else
						to_download.add(data_lv.get(i));
				}

				if (data_lv.get(i).is_airac_db && b2 == true)
					to_download.add(data_lv.get(i));
			}

			// delete maps that we don't need
			for (i = 0; i < to_delete.size(); i++)
			{
				// Deletion is synchronous and happens before any download starts, so deselected
				// maps are gone even if the download fails later.
				app.nat_hnd.del_tm(to_delete.get(i).id);
				nb_deleted++;
			}
			if (nb_deleted > 0)
				Toast.makeText(this, String.format(res.getString(R.string.topographic_mgmt_n_charts_deleted), nb_deleted), Toast.LENGTH_SHORT).show();
		}

		// Pview map (SVFO) tiles
		if (to_download.size() > 0 && !skip_tiles_check) // check for pview tiles missing on disk
		{
			tiles_list = new ArrayList<>();
			for (i = 0; i < to_download.size(); i++)
			{
				// string2 holds a comma-separated list of tile codes. Codes are trimmed of the
				// list ends, uppercased and kept only if exactly 7 characters long. The HashSet
				// removes duplicates, so " ab12345,AB12345" yields one code, and order is not
				// kept.
				if (to_download.get(i).string2.equals(""))
					continue;

				String[] tiles = to_download.get(i).string2.trim().toUpperCase().split(",");
				for (int j = 0; j < tiles.length; j++)
				{
					if (tiles[j].length() != 7)
						continue;
					tiles_list.add(tiles[j]);
				}
			}
			HashSet<String> hs = new HashSet<>(tiles_list);
			tiles_list.clear();
			tiles_list.addAll(hs);
			missing = AirMateNativeHandle.get_missing_pview_tiles(this, tiles_list);
			// With missing tiles, the method stops and waits for the answer. Either button
			// re-enters with skip_tiles_check true, so the else-if branch below adds the tiles or
			// just clears the list.
			if (missing.size() > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(res.getString(R.string.topographic_mgmt_alt_dl_title));
				builder.setMessage(res.getString(R.string.topographic_mgmt_alt_dl_text));
				builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						handle_submit_button(true, true);
					}
				});
				builder.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						handle_submit_button(true, false);
					}
				});
				builder.create().show();
				return;
			}
		}
		else if (skip_tiles_check && missing.size() > 0) // answer to the missing tiles prompt
		{
			if (download_missing_tiles)
			{
				for (i = 0; i < missing.size(); i++)
				{
					AirMateTopographicMap small = new AirMateTopographicMap();
					small.is_tile_pview = true;
					small.ti = new AirMateNativeHandle.PViewTileInfo();
					small.ti.large = "";
					small.ti.orig = missing.get(i).orig;
					small.ti.small = missing.get(i).small;
					to_download.add(small);

					AirMateTopographicMap large = new AirMateTopographicMap();
					large.is_tile_pview = true;
					large.ti = new AirMateNativeHandle.PViewTileInfo();
					large.ti.orig = missing.get(i).orig;
					large.ti.large = missing.get(i).large;
					large.ti.small = "";
					to_download.add(large);
				}
			}
			// Cleared so that a later submit does not add the same tiles again.
			missing.clear();
		}

		// actual downloads
		if (to_download.size() > 0)
		{
			// change UI for download mode
			download_mode = true;
			// Every entry is shown as in progress until the first poll reports real statuses.
			for (i = 0; i < to_download.size(); i++)
				to_download.get(i).download_status = 1;
			adapter_lv_download = new TopographicMapArrayAdapter(to_download, this, ocl_checkboxes, true, currency, app);
			content_lv.setAdapter(adapter_lv_download);
			btn_download.setEnabled(false);
			btn_download.setVisibility(View.GONE);
			tv_back.setText(res.getString(R.string.cancel));
			btn_cancel.setBackgroundColor(btncolor_red);
			btn_cancel.setOnClickListener(ocl_cancel_download);
			tv_back.setOnClickListener(cl_back_download);
			img_back.setOnClickListener(cl_back_download);
		}

		// launch downloader (non-blocking)
		if (to_download.size() > 0)
		{
			AirMateTopographicMap[] dl = new AirMateTopographicMap[to_download.size()];
			dl = to_download.toArray(dl);

			// If the native downloader refuses the batch, the activity shows an error dialog that
			// closes it, even though the UI has already switched to download mode.
			if (!app.nat_hnd.dl_tm(dl))
			{
				dialog_box(this, app.is_network_available() == false ? res.getString(R.string.plates_errtitle_no_network) : res.getString(R.string.topographic_mgmt_error), String.format(res.getString(R.string.topographic_mgmt_no_network)), 2, true);
				return;
			}

			// get wake and wifi locks
			wake_lock();

			// handler for progress updates
			download_update_handler = new Handler();
			// Reset before the poll starts, so a cancel from an earlier run does not stop this one
			// at its first tick.
			download_cancelled = false;
			download_update_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A null status means no data yet; polling continues every 500 ms unless the
					// user cancelled.
					AirMateNativeHandle.TopographicMapsDownloaderStatus status = app.nat_hnd.get_dl_tm_stat();
					if (status == null)
					{
						if (!download_cancelled)
							download_update_handler.postDelayed(this, 500);
						else
							download_cancelled = false;
						return;
					}
					int i = 0, j = 0, total, done;
					// For example, 0 pending, 3 finished and 1 error give total 4 and done 4.
					total = status.nb_pending + status.nb_finished + status.nb_errors;
					done = status.nb_finished + status.nb_errors;

					// loop and update matching map entry
					for(i=0; i<to_download.size(); i++)
					{
						for(j=0; j<status.queue.length; j++)
						{
							// The AIRAC entry matches the queue item that has an empty id and is
							// flagged as an AIRAC database; map entries match on an equal,
							// non-empty id.
							if(to_download.get(i).is_airac_db && status.queue[j].id.equals("") && status.queue[j].is_airac_db || to_download.get(i).id.equals(status.queue[j].id) && !status.queue[j].id.equals("")) // update table of downloads
							{
								to_download.get(i).download_status = status.queue[j].download_status;
								if(status.queue[j].download_status == 1)
								{
									// Percent of the file currently transferring, for example
									// 3,000,000 of 12,000,000 bytes gives 25. It is applied only
									// to entries whose queue status is 1.
									long percent_done = Math.round(status.current_nb_bytes * 100.0 / status.current_total_bytes);
									to_download.get(i).progress = percent_done;
								}
								// Queue status 0 is shown as 1, so queued items display like ones
								// in progress.
								if(status.queue[j].download_status == 0)
									to_download.get(i).download_status = 1;
							}
							else if(to_download.get(i).is_tile_pview && status.queue[j].id.startsWith("ptile-")) // update table of downloads
							{
								// Tile key format is "ptile-<orig>-<large>" or
								// "ptile-<orig>-<small>", matching how the entries were split into
								// small and large halves.
								String key = "ptile-" + to_download.get(i).ti.orig + "-";
								if(!to_download.get(i).ti.large.equals(""))
									key += to_download.get(i).ti.large;
								else
									key += to_download.get(i).ti.small;
								if(status.queue[j].id.equals(key))
								{
									to_download.get(i).download_status = status.queue[j].download_status;
									if(status.queue[j].download_status == 1)
									{
										long percent_done = Math.round(status.current_nb_bytes * 100.0 / status.current_total_bytes);
										to_download.get(i).progress = percent_done;
									}
									if(status.queue[j].download_status == 0)
										to_download.get(i).download_status = 1;
								}
							}
						}
					}

					// update list
					adapter_lv_download.notifyDataSetChanged();

					// download finished
					if (done >= total && !status.is_downloading && total > 0)
						handle_download_finished(status.nb_errors, total, status.nb_finished);
					else // continue
					{
						// handle_download_cancel sets download_cancelled. The next tick then stops
						// rescheduling and clears the flag for the next download.
						if (!download_cancelled)
							download_update_handler.postDelayed(this, 500);
						else
							download_cancelled = false;
					}
				}
			}, 500);
		}
		else if (nb_deleted > 0)
			load_data(false);
	}

	/**
	 * A partial wake lock keeps the CPU running and a high-performance Wi-Fi lock keeps the radio
	 * active while downloading. Each lock is created once and acquired only if it is not already
	 * held.
	 */
	private void wake_lock()
	{
		// get wakelock to keep CPU running during downloads
		if (wake_lock == null)
		{
			PowerManager pm = (PowerManager) app.getSystemService(POWER_SERVICE);
			wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AirMate:AirMateWakeLock");
		}
		if (wake_lock != null)
		{
			if (!wake_lock.isHeld())
				wake_lock.acquire();
		}
		// get wifilock if possible
		if (wifi_lock == null)
		{
			WifiManager wifiMgr = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null)
			{
				wifi_lock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AirMateWifiLock");
				// Because acquire is only called when the lock is not held, the reference count
				// never goes above one, and the single release in wake_release frees it.
				wifi_lock.setReferenceCounted(true);
			}
		}
		if (wifi_lock != null)
		{
			if (!wifi_lock.isHeld())
				wifi_lock.acquire();
		}
	}

	/**
	 * The locks are nulled after release, so the next wake_lock call creates fresh ones.
	 */
	private void wake_release()
	{
		if (wake_lock != null)
		{
			if (wake_lock.isHeld())
				wake_lock.release();
			wake_lock = null;
		}
		if (wifi_lock != null)
		{
			if (wifi_lock.isHeld())
				wifi_lock.release();
			wifi_lock = null;
		}
	}

	/**
	 * Switches the screen to its finished state: Cancel is hidden, the download button becomes
	 * Continue, and back reloads the list instead of closing the activity.
	 */
	private void handle_download_finished(int nb_errors, int total, int nb_success)
	{
		// update UI
		app.nat_hnd.cancel_dltm();
		btn_cancel.setEnabled(false);
		btn_cancel.setVisibility(View.GONE);
		btn_download.setOnClickListener(ocl_submit_finished);
		btn_download.setEnabled(true);
		btn_download.setBackgroundColor(btncolor_blue);
		btn_download.setText(res.getString(R.string.topographic_mgmt_continue));
		btn_download.setVisibility(View.VISIBLE);
		tv_status.setVisibility(View.VISIBLE);
		tv_back.setText(res.getString(R.string.back));
		tv_back.setOnClickListener(cl_back_finished);
		img_back.setOnClickListener(cl_back_finished);
		// Status text: no errors gives success; some errors give the partial message with success
		// and error counts, for example 3 and 1; all failed gives the failure message.
		if (nb_errors == 0)
			tv_status.setText(res.getString(R.string.topographic_mgmt_download_success));
		else if (nb_errors < total)
			tv_status.setText(String.format(res.getString(R.string.topographic_mgmt_download_partial), nb_success, nb_errors));
		else
			tv_status.setText(res.getString(R.string.topographic_mgmt_download_all_failed));
		wake_release();
	}

	private void handle_download_cancel()
	{
		download_cancelled = true;
		app.nat_hnd.cancel_dltm();
		if (direct_tile_mode)
			exit_with_result(false);
		load_data(false);
		wake_release();
	}

	/**
	 * The caller receives RESULT_OK in every case and must read the boolean "result" extra to know
	 * whether the tiles were downloaded.
	 */
	private void exit_with_result(boolean download)
	{
		Intent intent = getIntent();
		intent.putExtra("result", download);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Restores the list-mode listeners and texts that download mode replaced, shows the loading
	 * view, and loads again on the thread-pool executor. Preloaded data never triggers a remote
	 * fetch.
	 */
	private void load_data(boolean attempt_load_from_remote)
	{
		tv_back.setText(back_text);
		tv_back.setOnClickListener(cl_back);
		img_back.setOnClickListener(cl_back);
		btn_cancel.setOnClickListener(ocl_cancel);
		btn_download.setOnClickListener(ocl_submit);
		content_lv.setVisibility(View.GONE);
		bottom_controls.setVisibility(View.GONE);
		content_loading.setVisibility(View.VISIBLE);
		if(is_data_preloaded && attempt_load_from_remote) // no remote attempt when the data was preloaded
			attempt_load_from_remote = false;
		dataloader = new MapsLoaderTask();
		dataloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, attempt_load_from_remote);
	}

	/**
	 * icon_type 1 shows the info icon, 2 the alert icon, and any other value none. With
	 * finish_on_close, both OK and any other dismissal close the activity; otherwise closing does
	 * nothing else.
	 */
	private void dialog_box(Context context, String title, String text, int icon_type, boolean finish_on_close)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text).setTitle(title);
		if(icon_type == 1)
			builder.setIcon(android.R.drawable.ic_dialog_info);
		else if(icon_type == 2)
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		if(!finish_on_close)
		{
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{

				}
			});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{

				}
			});
		}
		else
		{
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					finish();
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Asynchronous data loading
	private class MapsLoaderTask extends AsyncTask<Object, String, Integer>
	{
		private AirMateApplication app;
		private TopographicMapsManagementActivity act;
		private boolean should_try_remote;
		private AirMateTopographicMap[] maps, local_maps;

		@Override
		protected Integer doInBackground(Object... params)
		{
			if(params.length != 3)
				return null;
			app = (AirMateApplication) params[0];
			act = (TopographicMapsManagementActivity) params[1];
			should_try_remote = (Boolean)params[2];
			boolean use_remote = false;
			// The remote catalogue is asked for only when remote is requested and the network is
			// available; otherwise the locally stored catalogue is read.
			if(should_try_remote)
			{
				use_remote = app.is_network_available();
				maps = app.nat_hnd.get_tm(use_remote);
			}
			else
				maps = app.nat_hnd.get_tm(false);
			// The installed maps are read from local storage every time, whatever the remote
			// setting.
			local_maps = app.nat_hnd.get_itm();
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
			// onPostExecute runs on the UI thread, so handle_data_load_finished can update views
			// directly.
			act.handle_data_load_finished(maps, local_maps);
		}
	}
}
