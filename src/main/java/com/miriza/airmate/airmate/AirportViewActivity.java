/*
 * Shows the details of one airport, whose code arrives in the launching intent, and switches the
 * content area between fragments picked from a two-level tab bar. onCreate loads the airport and
 * then its fees (asynchronously), ratings, associated data and rfw data through app.nat_hnd,
 * before it builds the buttons. The selection indices written by handle_menu_click drive both
 * update_menu, which colours the buttons and shows or hides rows, and load_content, which swaps
 * the fragment. The activity also runs the rating dialog and the add-business result, and it
 * refreshes the charts list when a download-finished broadcast arrives.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragments and dialogs reach back into this activity through its public fields and methods, such
 * as airport, ratings, apt_assoc_data, dialog_box_leave_feedback and handle_add_business.
 */
public class AirportViewActivity extends AppCompatActivity {
	
	/**
	 * Request code passed to startActivityForResult in handle_add_business and matched again in
	 * onActivityResult.
	 */
	private static final int RESULT_ADD_BUSINESS = 42;
	
	public AirMateApplication app;

	/**
	 * Filled in setup_menu. The two text colours reuse the two background colours swapped, so a
	 * selected button and an unselected one invert each other.
	 */
	private int btncolor_bg_enabled;
	private int btncolor_bg_disabled;
	private int btncolor_text_enabled;
	private int btncolor_text_disabled;
	private int btncolor_text_disabled_feature;

	public AirMateAirport airport;
	
	// tabbar
	private FrameLayout fl_tabbar_down_1;
	private FrameLayout fl_tabbar_down_2;
	private LinearLayout ll_tabbar_down_1_general;
	private LinearLayout ll_tabbar_down_1_aviation;
	private LinearLayout ll_tabbar_down_1_near;
	private LinearLayout ll_tabbar_down_2_info;
	private TextView tv_back;
	private ImageView img_back;

	/**
	 * Each value is an index into the button array of the same name. update_menu highlights that
	 * button and load_content maps the combination of all five to a fragment.
	 */
	private int selected_tabbar_up;
	private int selected_tabbar_down_1_general;
	private int selected_tabbar_down_1_aviation;
	private int selected_tabbar_down_1_near;
	private int selected_tabbar_down_2_info;

	/**
	 * The sizes are 5, 4, 4, 4 and 5. The loops in update_menu, setup_menu and handle_menu_click
	 * hard-code the same counts, so a size change must be made in every one of them.
	 */
	private Button[] tabbar_up;
	private Button[] tabbar_down_1_general;
	private Button[] tabbar_down_1_aviation;
	private Button[] tabbar_down_1_near;
	private Button[] tabbar_down_2_info;

	// ratings
	public int nb_aviation;
	/**
	 * Computed in setup_associated_datas. rating stays -1.0 when no usable type 3 totals exist.
	 */
	public int nb_near;
	public double rating;
	/**
	 * -1.0 while ratings is null, otherwise the number of ratings whose data_id equals
	 * airport_code.
	 */
	public double nb_ratings;
	private boolean has_rating_assoc_data; // true once rating associated data exists

	// associated data
	public AirMateAssociatedData[] apt_assoc_data;
	public int rv_apt_data;

	// rating data
	public AirMateRating[] ratings;

	// rfw data
	public AirMateRFWData rfw_data;

	// rating dialog
	private View feedback_dialog_layout;
	/**
	 * State of the rating dialog, replaced on each call to dialog_box_leave_feedback and read by
	 * its OK listener when the vote is sent.
	 */
	private AlertDialog feedback_dialog;
	private TextView feedback_dialog_cancel;
	private TextView feedback_dialog_ok;
	private EditText feedback_dialog_edit;
	private RatingBar feedback_dialog_bar;
	/**
	 * Becomes true only after the rating bar changes. Until then the OK button does nothing.
	 */
	private boolean feedback_dialog_voted;
	private String feedback_dialog_data_id;
	private String feedback_dialog_main_id;
	private String feedback_dialog_gi;
	private String feedback_dialog_cur_code;
	
	/**
	 * At most one progress dialog is tracked. display_loading_dialog dismisses any previous one
	 * first.
	 */
	private ProgressDialog pdialog;
	
	/**
	 * The fragment chosen by the latest load_content. It is cast to PlatesChartListFragment only
	 * while is_plates_screen is true.
	 */
	private Fragment ctfrag;
	/**
	 * Cached after the first successful search in load_content, so the continent map is scanned
	 * only once.
	 */
	private AirMateCountry charts_country;
	private HashMap<String, ArrayList<AirMateCountry>> country_continents;
	
	private String airport_code;
	public ArrayList<AirMateAirportFee> airport_fees;

	private FeesLoaderTask dataloader;

	private BroadcastReceiver receiver;

	// fragments
	private Fragment content_fragment;
	/**
	 * Cached fragments are reused across tab switches. Location list fragments are instead created
	 * anew on every load_content.
	 */
	AirportViewInfoGeneralSummaryFragment fragment_infogeneralsummary;
	AirportViewInfoGeneralContactFragment fragment_infogeneralcontact;
	FlightPlanWeatherFragment fragment_wx;
	AirportViewRatingsFragment fragment_ratings;
	AirportViewDataFragment fragment_data;
	FlightPlanNOTAMFragment fragment_notams;
	
	/**
	 * Set only by the charts branch of load_content and cleared at the start of every other load.
	 */
	private boolean is_plates_screen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airportview);
		app = (AirMateApplication) getApplication();
		// When this check returns false, onCreate stops here and leaves airport, the receiver and
		// the button arrays unset.
		if (!app.check_not_resume_killed_app(this)) {
			return;
		}
		
		// Uses the continent map cached on the application when present, otherwise asks nat_hnd
		// for it.
		if (app.current_country_continents != null) {
			country_continents = app.current_country_continents;
		} else {
			country_continents = app.nat_hnd.get_country_codes_continents(false);
		}
		
		dataloader = null;
		ratings = null;
		rfw_data = null;
		feedback_dialog_data_id = "";
		feedback_dialog_main_id = "";
		feedback_dialog_gi = "";
		pdialog = null;
		fragment_infogeneralsummary = null;
		fragment_infogeneralcontact = null;
		fragment_wx = null;
		fragment_ratings = null;
		fragment_data = null;
		fragment_notams = null;
		is_plates_screen = false;
		has_rating_assoc_data = false;
		airport_fees = new ArrayList<AirMateAirportFee>();
		airport_code = null;
		String back_title = null;
		
		// Empty "code" or "back_title" extras are treated the same as absent ones.
		if (getIntent().getExtras() != null) {
			airport_code = getIntent().getExtras().getString("code", "");
			if (airport_code.equals("")) { airport_code = null; }
			back_title = getIntent().getExtras().getString("back_title", "");
			if (back_title.equals("")) { back_title = null; }
		}
		
		// Without an airport code, or when get_ap finds no airport, the activity closes, because
		// every later step needs airport.
		if (airport_code == null) {
			finish();
			return;
		}
		
		airport = app.nat_hnd.get_ap(airport_code);
		if (airport == null) {
			finish();
			return;
		}
		
		load_airport_fees();
		load_ratings();
		setup_associated_datas();
		load_rfw_data();
		
		TextView tv_b = (TextView) findViewById(R.id.text_topmenu_back);
		if (back_title != null) {
			tv_b.setText(back_title);
		}
		TextView tv_c = (TextView) findViewById(R.id.text_topmenu_title_center);
		tv_c.setText(airport_code);
		
		// The receiver is registered in onResume and unregistered in onPause, so it only fires
		// while the activity is in the foreground, and it acts only on the charts screen.
		receiver = new BroadcastReceiver() {
	          @Override
	          public void onReceive(Context context, Intent intent) {
	        	  if (is_plates_screen) {
	        		  PlatesChartListFragment ccf = (PlatesChartListFragment) ctfrag;
	        		  ccf.update_list();
	        	  }
	          }
		};
		
		selected_tabbar_up = 0;
        selected_tabbar_down_1_general = 0;
        selected_tabbar_down_1_aviation = 0;
        // The nearby sub-bar starts on index 1, the restaurants button, while every other bar
        // starts on index 0.
        selected_tabbar_down_1_near = 1;
        selected_tabbar_down_2_info = 0;
        
        // An "initial_menu" extra equal to "charts" opens the upper index 4 button. load_content
        // may still fall back to the info tab if no matching country is found.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().getString("initial_menu", "").equals("charts"))) {
        	selected_tabbar_up = 4;
        }
        
		// setup_menu must come first because it fills the button arrays and colours that
		// update_menu and load_content use.
		setup_menu();
		update_menu();
		load_content();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!app.check_not_resume_killed_app(this)) {
			return;
		}
		if (is_plates_screen) {
			PlatesChartListFragment ccf = (PlatesChartListFragment) ctfrag;
      	  	ccf.update_list();
		}
		if (receiver != null) {
			IntentFilter ifi = new IntentFilter();
			ifi.addAction("com.miriza.airmate.airmate.DOWNLOAD_FINISHED");
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, ifi);
		}
		// Dismisses any progress dialog left open from before the pause.
		remove_loading_dialog();
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
	}
	
	/**
	 * A disabled feature always gets the unselected background and the light grey text, whatever
	 * sel says.
	 */
	private void set_button(Button b, boolean sel) {
		if (this.is_disabled_feature(b)) {
			b.setBackgroundColor(this.btncolor_bg_disabled);
			b.setTextColor(this.btncolor_text_disabled_feature);
		} else {
			if (sel) {
				b.setBackgroundColor(this.btncolor_bg_enabled);
				b.setTextColor(this.btncolor_text_enabled);
			} else {
				b.setBackgroundColor(this.btncolor_bg_disabled);
				b.setTextColor(this.btncolor_text_disabled);
			}
		}
	}
	
	/**
	 * Resets the counters and then fetches the data only when the network is up. Example: entries
	 * of type 3 (total 18, nbr 4), 2, 6 and 11 give rating 4.5, nb_near 2 and nb_aviation 1.
	 * has_rating_assoc_data is only ever set to true here, never cleared.
	 */
	private void setup_associated_datas() {
		nb_aviation = 0;
		nb_near = 0;
		rating = -1.0;
		nb_ratings = 0.0;
		apt_assoc_data = null;
		
		if (this.app.is_network_available()) {
			apt_assoc_data = this.app.nat_hnd.get_apt_dat(airport_code, false);
			rv_apt_data = this.app.nat_hnd.get_last_ws_rv();
		} else {
			rv_apt_data = 1;
		}
		
		// Type 3 entries carry rating totals. Types 2, 23 and 11 count as nearby entries, and
		// every other type counts as aviation. rating stays -1.0 unless a type 3 entry has
		// positive totals and counts; then it is their quotient.
		if (apt_assoc_data != null) {
			for (int i = 0; i < apt_assoc_data.length; i++) {
				if (apt_assoc_data[i].type == 3) {
					has_rating_assoc_data = true;
					if ((apt_assoc_data[i].total_ratings > 0) && (apt_assoc_data[i].nbr_ratings > 0)) {
						rating = ((double) apt_assoc_data[i].total_ratings / apt_assoc_data[i].nbr_ratings);
					}
				} else if ((apt_assoc_data[i].type == 2) || (apt_assoc_data[i].type == 23) || (apt_assoc_data[i].type == 11)) {
					nb_near++;
				} else {
					nb_aviation++;
				}
			}
		}
		
		// Example: three loaded ratings, two of which have data_id equal to airport_code, give
		// nb_ratings 2.0. With ratings null, it stays -1.0.
		nb_ratings = -1.0;
		if (ratings != null) {
			nb_ratings = 0.0;
			for (int i = 0; i < ratings.length; i++) {
				if (ratings[i].data_id.equals(airport_code)) {
					nb_ratings++;
				}
			}
		}
	}
	
	/**
	 * Only fetches when no data is held yet, so repeated calls reuse the first result.
	 */
	public void load_rfw_data() {
		if (this.rfw_data == null) {
			this.rfw_data = app.nat_hnd.get_rfw(airport.code);
		}
	}
	
	/**
	 * First colours every button from the selection indices. Then it shows rows by upper tab: info
	 * (0) shows the info row plus one sub-row chosen by the info index. Weather (2) hides
	 * everything with GONE. Every other tab collapses both frames with GONE and leaves the inner
	 * rows INVISIBLE.
	 */
	private void update_menu() {
		Resources res = getResources();
		
		for (int i = 0; i < 5; i++) {
			if (i == selected_tabbar_up) {
				set_button(tabbar_up[i], true);
			} else {
				set_button(tabbar_up[i], false);
			}
		}
		
		for (int i = 0; i < 4; i++) {
			if (i == selected_tabbar_down_1_general) {
				set_button(tabbar_down_1_general[i], true);
			} else {
				set_button(tabbar_down_1_general[i], false);
			}
		}
		
		for (int i = 0; i < 4; i++) {
			if (i == selected_tabbar_down_1_aviation) {
				set_button(tabbar_down_1_aviation[i], true);
			} else {
				set_button(tabbar_down_1_aviation[i], false);
			}
		}
		
		for (int i = 0; i < 4; i++) {
			if (i == selected_tabbar_down_1_near) {
				set_button(tabbar_down_1_near[i], true);
			} else {
				set_button(tabbar_down_1_near[i], false);
			}
		}
		
		for (int i = 0; i < 5; i++) {
			if (i == selected_tabbar_down_2_info) {
				set_button(tabbar_down_2_info[i], true);
			} else {
				set_button(tabbar_down_2_info[i], false);
			}
		}
		
        if (selected_tabbar_up == 0) {
        	this.fl_tabbar_down_2.setVisibility(View.VISIBLE);
        	this.ll_tabbar_down_2_info.setVisibility(View.VISIBLE);
        	// Info index 4 shows the nearby row, 1 the aviation row, and 2 (ratings) collapses the
        	// sub-row and pads the info row instead. Any other index shows the general row.
        	if (selected_tabbar_down_2_info == 4) {
        		this.fl_tabbar_down_1.setVisibility(View.VISIBLE);
        		this.ll_tabbar_down_1_aviation.setVisibility(View.INVISIBLE);
        		this.ll_tabbar_down_1_near.setVisibility(View.VISIBLE);
        		this.ll_tabbar_down_1_general.setVisibility(View.INVISIBLE);
        	} else if (selected_tabbar_down_2_info == 1) {
        		this.fl_tabbar_down_1.setVisibility(View.VISIBLE);
        		this.ll_tabbar_down_1_aviation.setVisibility(View.VISIBLE);
        		this.ll_tabbar_down_1_near.setVisibility(View.INVISIBLE);
        		this.ll_tabbar_down_1_general.setVisibility(View.INVISIBLE);
        	} else if (selected_tabbar_down_2_info == 2) {
        		this.ll_tabbar_down_2_info.setPadding(0, (int) res.getDimension(R.dimen.padding_menu_active), 0, 0);
        		this.fl_tabbar_down_1.setVisibility(View.GONE);
        		this.ll_tabbar_down_1_aviation.setVisibility(View.INVISIBLE);
        		this.ll_tabbar_down_1_near.setVisibility(View.INVISIBLE);
        		this.ll_tabbar_down_1_general.setVisibility(View.INVISIBLE);
        	} else {
        		this.fl_tabbar_down_1.setVisibility(View.VISIBLE);
        		this.ll_tabbar_down_1_aviation.setVisibility(View.INVISIBLE);
        		this.ll_tabbar_down_1_near.setVisibility(View.INVISIBLE);
        		this.ll_tabbar_down_1_general.setVisibility(View.VISIBLE);
        	}
        } else if (selected_tabbar_up == 2) {
        	this.fl_tabbar_down_1.setVisibility(View.GONE);
            this.ll_tabbar_down_1_aviation.setVisibility(View.GONE);
            this.ll_tabbar_down_1_near.setVisibility(View.GONE);
            this.ll_tabbar_down_1_general.setVisibility(View.GONE);
	        this.fl_tabbar_down_2.setVisibility(View.GONE);
	        this.ll_tabbar_down_2_info.setVisibility(View.GONE);
        } else {
        	this.fl_tabbar_down_1.setVisibility(View.GONE);
            this.ll_tabbar_down_1_aviation.setVisibility(View.INVISIBLE);
            this.ll_tabbar_down_1_near.setVisibility(View.INVISIBLE);
            this.ll_tabbar_down_1_general.setVisibility(View.INVISIBLE);
            this.fl_tabbar_down_2.setVisibility(View.GONE);
            this.ll_tabbar_down_2_info.setVisibility(View.INVISIBLE);
        }
        
        // The padding set for the ratings case is cleared here on every other selection. Without
        // this, it would persist after leaving ratings.
        if (this.selected_tabbar_down_2_info != 2) {
        	this.ll_tabbar_down_2_info.setPadding(0, 0, 0, 0);
        }
	}
	
	/**
	 * Looks up every view and wires one shared click listener to all 22 tab buttons. The back text
	 * and the back image both close the activity.
	 */
	private void setup_menu() {
		this.btncolor_bg_disabled = ContextCompat.getColor(this, R.color.white);
		this.btncolor_bg_enabled = ContextCompat.getColor(this, R.color.blue_controls);
		this.btncolor_text_enabled = btncolor_bg_disabled;
		this.btncolor_text_disabled = btncolor_bg_enabled;
		this.btncolor_text_disabled_feature = ContextCompat.getColor(this, R.color.light_grey);
		
		this.fl_tabbar_down_1 = (FrameLayout) findViewById(R.id.fl_tabbar_down_1);
		this.ll_tabbar_down_1_general = (LinearLayout) findViewById(R.id.tabbar_down_1_general);
		this.ll_tabbar_down_1_aviation = (LinearLayout) findViewById(R.id.tabbar_down_1_aviation);
		this.ll_tabbar_down_1_near = (LinearLayout) findViewById(R.id.tabbar_down_1_near);
		
		this.fl_tabbar_down_2 = (FrameLayout) findViewById(R.id.fl_tabbar_down_2);
		this.ll_tabbar_down_2_info = (LinearLayout) findViewById(R.id.tabbar_down_2_info);
		
		this.tv_back = (TextView) findViewById(R.id.text_topmenu_back);
		this.img_back = (ImageView) findViewById(R.id.img_topmenu_back);
		
		View.OnClickListener ocl_back = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		};
		
		this.tv_back.setOnClickListener(ocl_back);
		this.img_back.setOnClickListener(ocl_back);
		
		tabbar_up = new Button[5];
		tabbar_down_1_general = new Button[4];
		tabbar_down_1_near = new Button[4];
		tabbar_down_1_aviation = new Button[4];
		tabbar_down_2_info = new Button[5];
		
		tabbar_up[0] = (Button) findViewById(R.id.button_info);
        tabbar_up[1] = (Button) findViewById(R.id.button_data);
        tabbar_up[2] = (Button) findViewById(R.id.button_meteo);
        tabbar_up[3] = (Button) findViewById(R.id.button_notam);
        tabbar_up[4] = (Button) findViewById(R.id.button_map);
        
        tabbar_down_1_general[0] = (Button) findViewById(R.id.button_summary);
        tabbar_down_1_general[1] = (Button) findViewById(R.id.button_contact);
        tabbar_down_1_general[2] = (Button) findViewById(R.id.button_ops);
        tabbar_down_1_general[3] = (Button) findViewById(R.id.button_web);
        
        tabbar_down_1_aviation[0] = (Button) findViewById(R.id.button_fbo);
        tabbar_down_1_aviation[1] = (Button) findViewById(R.id.button_fuel);
        tabbar_down_1_aviation[2] = (Button) findViewById(R.id.button_aeroclub);
        tabbar_down_1_aviation[3] = (Button) findViewById(R.id.button_other);
        
        tabbar_down_1_near[0] = (Button) findViewById(R.id.button_hotels);
        tabbar_down_1_near[1] = (Button) findViewById(R.id.button_restaurants);
        tabbar_down_1_near[2] = (Button) findViewById(R.id.button_transport);
        tabbar_down_1_near[3] = (Button) findViewById(R.id.button_tourism);
        
        tabbar_down_2_info[0] = (Button) findViewById(R.id.button_general);
        tabbar_down_2_info[1] = (Button) findViewById(R.id.button_aviation);
        tabbar_down_2_info[2] = (Button) findViewById(R.id.button_ratings);
        tabbar_down_2_info[3] = (Button) findViewById(R.id.button_cams);
        tabbar_down_2_info[4] = (Button) findViewById(R.id.button_near);
		
		// A click on a disabled button never reaches handle_menu_click, so the selection stays
		// unchanged. A dialog is shown only when the view matches one of the two upper buttons
		// tested below; otherwise the click is ignored.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!is_disabled_feature((Button) view)) {
					handle_menu_click(view);
				} else {
					String title = null;
					String message = null;
					Resources res = getResources();
					if (view == tabbar_up[2]) {
						title = res.getString(R.string.title_feature_not_available);
						message = res.getString(R.string.err_text_weather_not_available);
					} else if (view == tabbar_up[3]) {
						title = res.getString(R.string.title_feature_not_available);
						message = res.getString(R.string.err_text_notams_not_available);
					}
					if (title != null) {
						dialog_box(AirportViewActivity.this, title, message, 1);
					}
				}
			}
		};
		
		for (int i = 0; i < 5; i++) {
			tabbar_up[i].setOnClickListener(l);
		}
		for (int i = 0; i < 4; i++) {
			tabbar_down_1_general[i].setOnClickListener(l);
		}
		for (int i = 0; i < 4; i++) {
			tabbar_down_1_aviation[i].setOnClickListener(l);
		}
		for (int i = 0; i < 4; i++) {
			tabbar_down_1_near[i].setOnClickListener(l);
		}
		for (int i = 0; i < 5; i++) {
			tabbar_down_2_info[i].setOnClickListener(l);
		}
    }
	
	/**
	 * Checks the button arrays in order: upper, general, aviation, nearby, info. The first match
	 * updates its index, and then the menu and content are rebuilt. A view that matches none still
	 * triggers the rebuild with unchanged indices.
	 */
	private void handle_menu_click(View view) {
		boolean found = false;
		
		// The web button is not a tab. It opens the airport web page and returns without changing
		// selection or content.
		if (view == this.tabbar_down_1_general[3]) {
        	// webpage
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(airport.webpage.trim()));
			// When no installed app can open the address, the exception is dropped and nothing
			// happens.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			return;
        }
		
		for (int i = 0; i < 5; i++) {
			if (view == this.tabbar_up[i]) {
				selected_tabbar_up = i;
				found = true;
				break;
			}
		}
		
		if (!found) {
			for (int i = 0; i < 4; i++) {
				if (view == this.tabbar_down_1_general[i]) {
					selected_tabbar_down_1_general = i;
					found = true;
					break;
				}
			}
		}
		
		if (!found) {
			for (int i = 0; i < 4; i++) {
				if (view == this.tabbar_down_1_aviation[i]) {
					selected_tabbar_down_1_aviation = i;
					found = true;
					break;
				}
			}
		}
		
		if (!found) {
			for (int i = 0; i < 4; i++) {
				if (view == this.tabbar_down_1_near[i]) {
					selected_tabbar_down_1_near = i;
					found = true;
					break;
				}
			}
		}
		
		if (!found) {
			for (int i = 0; i < 5; i++) {
				if (view == this.tabbar_down_2_info[i]) {
					selected_tabbar_down_2_info = i;
					break;
				}
			}
		}
		
		update_menu();
		load_content();
	}
	
	/**
	 * The ops button and the cams button are always disabled. The web button is disabled when the
	 * trimmed web page is empty. The aviation button is disabled when no associated data was
	 * loaded or none of it counted as aviation. These values are fixed after onCreate.
	 */
	private boolean is_disabled_feature(Button b) {
		if (b == this.tabbar_down_1_general[2]) {
        	return true;
        } if (b == this.tabbar_down_2_info[3]) {
			return true;
		} else if (b == this.tabbar_down_1_general[3]) {
			if (this.airport.webpage.trim().equals("")) {
				return true;
			}
		} else if (b == this.tabbar_down_2_info[1]) {
			if ((apt_assoc_data == null) || (nb_aviation == 0)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Picks a fragment from the current indices and commits a replace. Combinations with no
	 * fragment leave ctfrag null, and then the old content stays on screen. Examples are the
	 * general ops or web index, or info index 3.
	 */
	private void load_content() {
		ctfrag = null;
		is_plates_screen = false;
		if (this.selected_tabbar_up == 0) {
			if (this.selected_tabbar_down_2_info == 0) {
				if (this.selected_tabbar_down_1_general == 0) {
					if (fragment_infogeneralsummary == null) {
						fragment_infogeneralsummary = new AirportViewInfoGeneralSummaryFragment();
					}
		            ctfrag = fragment_infogeneralsummary;
				} else if (this.selected_tabbar_down_1_general == 1) {
			        if (fragment_infogeneralcontact == null) {
						fragment_infogeneralcontact = new AirportViewInfoGeneralContactFragment();
					}
			        ctfrag = fragment_infogeneralcontact;
				}
			} else if (this.selected_tabbar_down_2_info == 1) {
				if (this.selected_tabbar_down_1_aviation == 0) {
					AirportViewLocationsFragment cft = new AirportViewLocationsFragment();
			        ctfrag = cft;
					cft.set_types(new int[] { 4, 5 });
				} else if (this.selected_tabbar_down_1_aviation == 1) {
					AirportViewLocationsFragment cft = new AirportViewLocationsFragment();
			        ctfrag = cft;
					cft.set_types(new int[] { 6 });
				} else if (this.selected_tabbar_down_1_aviation == 2) {
					AirportViewLocationsFragment cft = new AirportViewLocationsFragment();
			        ctfrag = cft;
					cft.set_types(new int[] { 14, 8 });
				} else if (this.selected_tabbar_down_1_aviation == 3) {
					AirportViewLocationsFragment cft = new AirportViewLocationsFragment();
			        ctfrag = cft;
					cft.set_types(new int[] { 7, 9, 10, 15, 16, 26, 17 });
				}
			}
			// This is a separate if from the one above, but info indices 0, 1, 2 and 4 are
			// disjoint, so at most one branch assigns ctfrag.
			if (this.selected_tabbar_down_2_info == 4) {
				if (this.selected_tabbar_down_1_near == 0) {
					AirportViewLocationsFragment cft = new AirportViewLocationsFragment();
			        ctfrag = cft;
					cft.set_types(new int[] { 2, 12 });
				} else if (this.selected_tabbar_down_1_near == 1) {
					AirportViewLocationsFragment cft = new AirportViewLocationsFragment();
			        ctfrag = cft;
					cft.set_types(new int[] { 13 });
				} else if (this.selected_tabbar_down_1_near == 2) {
					AirportViewLocationsFragment cft = new AirportViewLocationsFragment();
			        ctfrag = cft;
					cft.set_types(new int[] { 11 });
				} else if (this.selected_tabbar_down_1_near == 3) {
					AirportViewLocationsFragment cft = new AirportViewLocationsFragment();
			        ctfrag = cft;
					cft.set_types(new int[] { 94 });
				}
			} else if (this.selected_tabbar_down_2_info == 2) {
				if (fragment_ratings == null) {
					fragment_ratings = new AirportViewRatingsFragment();
				}
	            ctfrag = fragment_ratings;
			}
        } else if (this.selected_tabbar_up == 1) {
        	if (fragment_data == null) {
				fragment_data = new AirportViewDataFragment();
			}
        	ctfrag = fragment_data;
        } else if (this.selected_tabbar_up == 2) {
        	if (fragment_wx == null) {
        		AirMateFlight flight = new AirMateFlight();
				flight.origin_wpt = new AirMateWaypoint();
				flight.origin_wpt.identification = airport.code;
				flight.origin_wpt.type = 42;
				flight.origin_wpt.country_aero = airport.country_aero;
				flight.origin_wpt.country = airport.country;
				flight.destination_wpt = new AirMateWaypoint();
				flight.destination_wpt.identification = airport.code;
				flight.destination_wpt.type = 42;
				flight.destination_wpt.country_aero = airport.country_aero;
				flight.destination_wpt.country = airport.country;
				app.current_flight_editor = flight;
				fragment_wx = new FlightPlanWeatherFragment();
				fragment_wx.set_reduced_mode(true);
        	}
        	ctfrag = fragment_wx;
        } else if (this.selected_tabbar_up == 3) {
        	if (fragment_notams == null) {
        		AirMateFlight flight = new AirMateFlight();
				flight.origin_wpt = new AirMateWaypoint();
				flight.origin_wpt.identification = airport.code;
				flight.origin_wpt.type = 42;
				flight.origin_wpt.country_aero = airport.country_aero;
				flight.origin_wpt.country = airport.country;
				flight.destination_wpt = new AirMateWaypoint();
				flight.destination_wpt.identification = airport.code;
				flight.destination_wpt.type = 42;
				flight.destination_wpt.country_aero = airport.country_aero;
				flight.destination_wpt.country = airport.country;
				app.current_flight_editor = flight;
				fragment_notams = new FlightPlanNOTAMFragment();
				fragment_notams.set_reduced_mode(true);
        	}
        	ctfrag = fragment_notams;
        } else if (this.selected_tabbar_up == 4) {
        	// With no continent map, or no country whose name equals airport.country, the upper
        	// bar falls back to the info tab. Without a continent map, load_content then returns
        	// without replacing the content fragment, so whatever was shown before stays visible.
        	// Without a matching country, the info tab content is loaded.
        	if (country_continents == null) {
        		selected_tabbar_up = 0;
        		update_menu();
        		return;
        	}
			// Takes the first country whose name equals airport.country, following the map's
			// iteration order, and stops scanning every continent after it.
			if (charts_country == null) {
				for (Map.Entry<String, ArrayList<AirMateCountry>> entry : country_continents.entrySet()) {
					String continent = entry.getKey();
					ArrayList<AirMateCountry> country_ids = entry.getValue();
		            if (country_ids == null) { continue; }
		            for (int j = 0; j < country_ids.size(); j++) {
		            	if (country_ids.get(j).name.equals(airport.country)) {
		            		charts_country = country_ids.get(j);
		            		break;
		            	}
		            }
		            if (charts_country != null) { break; }
				}
			}
			// The recursive call cannot loop, because selected_tabbar_up is now 0 and the info
			// branch never re-enters this one.
			if (charts_country == null) {
				selected_tabbar_up = 0;
        		update_menu();
        		load_content();
        		return;
			}
			
			// The selected country goes on the application, and the airport and country codes go
			// to the chart list fragment as arguments.
			app.plates_current_country = charts_country;
        	ctfrag = new PlatesChartListFragment();
        	is_plates_screen = true;
        	Bundle bundle = new Bundle();
        	bundle.putString("airport_code", airport_code);
        	bundle.putString("country_code", airport.country);
			ctfrag.setArguments(bundle);
        }
		
		// Records the shown fragment and replaces the content container with it.
		if (ctfrag != null) {
			content_fragment = ctfrag;
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	        ft.replace(R.id.content, content_fragment);
	        ft.commit();
	    }
	}
	
	/**
	 * Type 1 shows the info icon, type 2 the alert icon, and any other value no icon. The OK and
	 * dismiss handlers are empty, so the dialog simply closes.
	 */
	public void dialog_box(Context context, String title, String text, int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text).setTitle(title);
		if (type == 1) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
		} else if (type == 2) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { }
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });
		AlertDialog mDialog = builder.create();
		mDialog.show();
	}
	
	/**
	 * Stores the ids for the later send and then builds the rating dialog. When no type 3
	 * associated data exists yet, ws_psar is called first. A non-zero status shows the failure
	 * dialog and no rating dialog. Success sets the flag, so later calls skip that step.
	 */
	public void dialog_box_leave_feedback(String main_id, String data_id, String category, String title, String gi) {
		Resources res = getResources();
		
		this.feedback_dialog_layout = getLayoutInflater().inflate(R.layout.dialog_leave_feedback, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(this.feedback_dialog_layout);
		
		feedback_dialog_voted = false;
		
		feedback_dialog_main_id = main_id;
		feedback_dialog_data_id = data_id;
		feedback_dialog_gi = gi;
		
        if (!this.has_rating_assoc_data) {
			// Send PSAR if needed
        	int status = this.app.nat_hnd.ws_psar(data_id, this.airport.country, this.airport.continent, this.airport.geoindex, this.airport.name);
			if (status != 0) {
				this.dialog_box(this, res.getString(R.string.title_vote_failed), res.getString(R.string.text_vote_failed), 2);
				return;
			}
			has_rating_assoc_data = true;
        }
        
        TextView tv = (TextView) this.feedback_dialog_layout.findViewById(R.id.text_disclaimer_vote);
        TextView tv2 = (TextView) this.feedback_dialog_layout.findViewById(R.id.text_desc_vote);
        this.feedback_dialog_cancel = (TextView) this.feedback_dialog_layout.findViewById(R.id.text_cancel);
        this.feedback_dialog_ok = (TextView) this.feedback_dialog_layout.findViewById(R.id.text_ok);
        this.feedback_dialog_edit = (EditText) this.feedback_dialog_layout.findViewById(R.id.editbox_comment);
        this.feedback_dialog_bar = (RatingBar) this.feedback_dialog_layout.findViewById(R.id.rating_bar);
        
        tv.setText(String.format(res.getString(R.string.text_vote_disclaimer), category));
        tv2.setText(String.format(res.getString(R.string.text_vote_for), title));
        
        // One listener serves both buttons. Cancel always dismisses, while OK sends only once the
        // bar has been moved.
        View.OnClickListener ocl_ok = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == feedback_dialog_cancel) {
					feedback_dialog.dismiss();
				} else if (view == feedback_dialog_ok) {
					if (feedback_dialog_voted) {
						Resources res = getResources();
						boolean dismiss = false;
						
						AirMateAirport ap = airport;
						String title = null;
						String text = null;
						int icon = 2;
						
						// on "already voted", the reply holds the vote timestamp in seconds
						String sr_reply = app.nat_hnd.ws_sr(feedback_dialog_main_id, feedback_dialog_data_id, feedback_dialog_gi, feedback_dialog_bar.getRating(), feedback_dialog_edit.getText().toString());
						int status = app.nat_hnd.get_last_ws_rv();
						if (status == 1) {
							title = res.getString(R.string.title_vote_err_already_voted);
							String until = "";
							// The reply is read as seconds and multiplied by 1000 for Date. A
							// reply that does not parse, such as "abc", leaves lvl at -1, so the
							// date shown is empty.
							if (!sr_reply.equals("")) {
								long lvl = -1;
								try {
									Long I = Long.parseLong(sr_reply);
									lvl = I.longValue();
								} catch (Exception e) { }
								if (lvl > 0) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
									until = sdf.format(new Date(lvl * 1000));
								}
							}
							text = String.format(res.getString(R.string.text_vote_err_already_voted), ap.code, until);
							dismiss = true;
							icon = 2;
						} else if (status == 0) {
							title = res.getString(R.string.title_vote_ok);
							text = res.getString(R.string.text_vote_ok);
							dismiss = true;
							icon = 1;
						} else {
							title = res.getString(R.string.title_vote_failed);
							text = res.getString(R.string.text_vote_failed);
							dismiss = false;
						}
						
						if (dismiss) {
							feedback_dialog.dismiss();
						}
						if (title != null) {
							dialog_box(AirportViewActivity.this, title, text, icon);
						}
					}
				}
			}
        };
        
        // Any change to the rating marks the vote as given and relabels the OK button.
        RatingBar.OnRatingBarChangeListener rbc = new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            	Resources res = getResources();
            	feedback_dialog_ok.setText(res.getString(R.string.text_vote_btn_ok));
            	feedback_dialog_voted = true;
            }
        };
        
        this.feedback_dialog_bar.setOnRatingBarChangeListener(rbc);
        this.feedback_dialog_cancel.setOnClickListener(ocl_ok);
        this.feedback_dialog_ok.setOnClickListener(ocl_ok);
        
        feedback_dialog = builder.create();
        feedback_dialog.show();
	}
	
	/**
	 * Offline, it delivers an empty list at once. Online, it cancels a task that is still running
	 * and starts a new one on the thread pool. The arguments must stay in the order app, activity,
	 * code, because doInBackground reads them by position.
	 */
	private void load_airport_fees() {
    	if (!this.app.is_network_available()) {
    		this.airport_fees_loaded(new ArrayList<AirMateAirportFee>());
    	} else {
    		if (dataloader != null) {
    			if (dataloader.getStatus() == AsyncTask.Status.RUNNING) {
    				dataloader.cancel(true);
    			}
    			dataloader = null;
    		}
            dataloader = new FeesLoaderTask();
            dataloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.app, this, airport_code);
		}
	}
	
	/**
	 * Does nothing when ratings are already loaded or the network is unavailable.
	 */
	public void load_ratings() {
		if ((ratings != null) || (!app.is_network_available())) { return; }
		this.ratings = app.nat_hnd.get_ar(airport.code);
	}
	
	/**
	 * Pushes the fees into the summary fragment only while that tab is selected and the fragment
	 * exists. The list is always stored in airport_fees.
	 */
	public void airport_fees_loaded(ArrayList<AirMateAirportFee> airport_fees) {
		if ((selected_tabbar_up == 0) && (selected_tabbar_down_2_info == 0) && (selected_tabbar_down_1_general == 0)) {
			if (fragment_infogeneralsummary != null) {
				fragment_infogeneralsummary.update_airport_fees(airport_fees);
			}
		}
		this.airport_fees = airport_fees;
	}
	
	@SuppressWarnings("unused")
	private class FeesLoaderTask extends AsyncTask<Object, String, Integer> {
		private AirMateApplication app;
		private AirportViewActivity act;
		private ArrayList<AirMateAirportFee> rv;
		private String apcode;
		@Override
		protected Integer doInBackground(Object... params) {
			// The result starts as an empty list, so a task cancelled before the fetch still holds
			// a non-null result.
			this.rv = new ArrayList<AirMateAirportFee>();
			if (params.length != 3) { return null; }
			this.app = (AirMateApplication) params[0];
			this.act = (AirportViewActivity) params[1];
			this.apcode = (String) params[2];
			if (this.isCancelled()) { return 0; }
			this.rv = this.app.nat_hnd.ap_gf(this.apcode);
			return 0;
		}
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
		@Override
	    protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			this.act.airport_fees_loaded(this.rv);
		}
	}
	
	/**
	 * Only the id "1" maps to the meters abbreviation. Every other id, including unknown ones,
	 * gets the feet abbreviation.
	 */
	public String get_altitude_unit_shortname(String altitude_unit_id) {
        Resources res = getResources();
        if (altitude_unit_id.equals("1")) {
            return res.getString(R.string.settings_length_unit_meters_ab);
        }
        return res.getString(R.string.settings_length_unit_feet_ab);
    }
	
	/**
	 * Opens the add-business screen for this airport's code. The result comes back through
	 * onActivityResult under RESULT_ADD_BUSINESS.
	 */
	public void handle_add_business() {
		Intent intent = new Intent(this, AddBusinessActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("code", airport.code);
		startActivityForResult(intent, RESULT_ADD_BUSINESS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_ADD_BUSINESS) {
			if (resultCode == RESULT_OK){ 
				if (data.getExtras() != null) {
					Resources res = getResources();
					String title = null;
					String text = null;
					int icon = 2;
					
					// The business is only sent when rv is 0, name, street and city are non-empty,
					// type is positive, and rating, owner and the rated flag from the "rated"
					// extra are not negative. If any check fails, no dialog is shown.
					int rv = data.getExtras().getInt("rv", -1);
					if (rv == 0) {
						String name = data.getExtras().getString("name", "");
						String street = data.getExtras().getString("address", "");
						String city = data.getExtras().getString("city", "");
						String zip = data.getExtras().getString("zip", "");
						String phone = data.getExtras().getString("tel", "");
						String email = data.getExtras().getString("email", "");
						String web = data.getExtras().getString("web", "");
						String open_hours = data.getExtras().getString("comment", "");
						int rated = data.getExtras().getInt("rated", -1);
						int rating = data.getExtras().getInt("rating", -1);
						int type = data.getExtras().getInt("type", -1);
						int owner = data.getExtras().getInt("own_business", -1);
						if ((rating >= 0) && (type > 0) && (owner >= 0) && (rated >= 0) && (!street.equals("")) && (!city.equals("")) && (!name.equals(""))) {
							String cont = airport.continent;
							String cc = airport.country;
							String gi = airport.geoindex;
							
							// rv is reused for the service result, so the dialog reports ws_ab's
							// outcome rather than the value from the extras.
							rv = this.app.nat_hnd.ws_ab(airport.code, name, street, city, zip, phone, email, web, open_hours, cont, cc, gi, rating, type, owner);
							if (rv == 0) {
								title = res.getString(R.string.addbusiness_title_success);
								text = res.getString(R.string.addbusiness_text_success);
								icon = 1;
							} else {
								title = res.getString(R.string.addbusiness_title_failed);
								text = res.getString(R.string.addbusiness_text_failed);
								icon = 2;
							}
							if (title != null) {
								dialog_box(AirportViewActivity.this, title, text, icon);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The dialog cannot be cancelled by the user, so it stays until remove_loading_dialog runs.
	 * onResume calls that on every resume.
	 */
	public void display_loading_dialog() {
		Resources res = getResources();
		if (this.pdialog != null) { this.pdialog.dismiss(); }
		
		this.pdialog = new ProgressDialog(AirportViewActivity.this);
		this.pdialog.setCancelable(false);
		this.pdialog.setMessage(res.getString(R.string.loading) + "...");
		this.pdialog.show();
	}
	
	/**
	 * Safe to call when no dialog is shown. The field is cleared so a later display does not
	 * dismiss a stale dialog.
	 */
	public void remove_loading_dialog() {
		if (this.pdialog != null) {
			this.pdialog.dismiss();
			this.pdialog = null;
		}
	}
	
	private String get_geoindex_address(String adr, String city, String country_code, String admin1_code) {
		Geocoder geocoder = new Geocoder(this);
		String full_country_name = "countryname_" + country_code;
		int resID = getResources().getIdentifier(full_country_name, "string", getPackageName());
		full_country_name = (resID == 0) ? "" : getString(resID);
		double lat;
		double lon;
		if (!adr.trim().equals("")) {
			String full_adr = adr.trim();
			if (!city.trim().equals("")) {
				full_adr += '\n' + city.trim();
			}
			if (!full_country_name.equals("")) {
				full_adr += '\n' + full_country_name;
			}
			
			List<Address> ret_adrs = null;
			try {
				ret_adrs = geocoder.getFromLocationName(full_adr, 1);
			} catch (Exception e) { }

			if ((ret_adrs != null) && (ret_adrs.size() > 0)) {
				lat = ret_adrs.get(0).getLatitude();
				lon = ret_adrs.get(0).getLongitude();
			}
		}
		return "";
	}
}
