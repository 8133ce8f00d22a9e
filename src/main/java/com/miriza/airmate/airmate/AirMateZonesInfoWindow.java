/*
 * Shows a scrollable list of airspace zones in an osmdroid info window, filtered by category
 * toggle buttons and an altitude band chosen on a two-thumb seek bar. The caller hands in zones
 * with set_zones, and optionally a point and starting filter state. onOpen then binds the layout
 * views, paints the buttons, places the thumbs and builds the filtered list. A button toggle or a
 * thumb release changes the shared filter fields and rebuilds the list through setup_list. onOpen
 * does nothing while zones is null, and skips rebinding until set_zones marks the data changed
 * again.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import solnefen.android.view.RangeSeekBar;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class AirMateZonesInfoWindow extends InfoWindow {

    private LinearLayout llayout_main;
    private ListView lview_zones_list;

    private TextView tv_range_start;
    private TextView tv_range_end;

    private Button btn_r;
    private Button btn_d;
    private Button btn_p;
    private Button btn_ctrl;
    private Button btn_fir;
    private Button btn_siv;
    private Button btn_create_wpt;

    private RangeSeekBar seekbar_zones_range;

    /**
     * True until onOpen has bound the views for the current zone list. set_zones sets it back to
     * true so the next onOpen binds again.
     */
    private boolean data_changed;
    /**
     * Listener given to the constructor and attached to the create-waypoint button, so that
     * button's clicks are handled outside this window.
     */
    private View.OnClickListener ocl_path;

    private Context ctx;
    private Resources res;
    private GeoPoint pt;

    private AirMateApplication app;

    /**
     * Full, unfiltered zone list. setup_list builds a new filtered list from it each time and
     * never changes it.
     */
    private ArrayList<AirMateZone> zones = null;

    /**
     * Colors are resolved once in the constructor. update_buttons paints a button with the
     * disabled color when its category is off and with a per-category color when it is on.
     */
    private int btncolor_bg_disabled;
    private int btncolor_bg_enabled;
    private int btncolor_bg_enabled_red;
    private int btncolor_bg_enabled_black;
    private int btncolor_bg_enabled_green;

    /**
     * One flag per category button. setup_list reads them to decide which zone types pass the
     * filter.
     */
    private boolean enabled_zones_r;
    private boolean enabled_zones_d;
    private boolean enabled_zones_p;
    private boolean enabled_zones_ctrl;
    private boolean enabled_zones_fir;
    private boolean enabled_zones_siv;

    /**
     * The band is stored as seek bar positions on a 0..100 scale, not as altitudes. Each step
     * stands for 300 ft of a 30000 ft scale, with 0 labelled SFC and 100 labelled UNL.
     */
    private float zones_range_low;
    private float zones_range_high;

    //-----------------------------------------------------------------------------------------
    public AirMateZonesInfoWindow(int layoutResId, MapView mapView, Context ctx, AirMateApplication app, View.OnClickListener ocl)
    {
        super(layoutResId, mapView);

        this.ctx = ctx;
        this.res = ctx.getResources();

        this.data_changed = true;

        this.pt = null;

        this.ocl_path = ocl;

        this.app = app;
        this.btncolor_bg_disabled = ContextCompat.getColor(this.ctx, R.color.grey_disabled);
        this.btncolor_bg_enabled  = ContextCompat.getColor(this.ctx, R.color.blue_controls);
        this.btncolor_bg_enabled_red  = ContextCompat.getColor(this.ctx, R.color.red);
        this.btncolor_bg_enabled_black  = ContextCompat.getColor(this.ctx, R.color.black);
        this.btncolor_bg_enabled_green  = ContextCompat.getColor(this.ctx, R.color.fir_green);

        // Defaults show every category except the one behind btn_fir, across the full altitude
        // band.
        this.enabled_zones_r = true;
        this.enabled_zones_d = true;
        this.enabled_zones_p = true;
        this.enabled_zones_ctrl = true;
        this.enabled_zones_fir = false;
        this.enabled_zones_siv = true;

        this.zones_range_low = 0.0f;
        this.zones_range_high = 100.0f;

        // prevent map from receiving this event. Do nothing by this event.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is reported as consumed without any other action.
                return true;
            }
        });
    }

    //-----------------------------------------------------------------------------------------
    public void set_zones(ArrayList<AirMateZone> zones)
    {
        // Only the reference is stored. Because data_changed is set, the next onOpen rebinds the
        // views and refilters instead of returning early.
        this.data_changed = true;
        this.zones = zones;
    }

    //-----------------------------------------------------------------------------------------
    public ArrayList<AirMateZone> get_zones()
    {
        return this.zones;
    }

    //-----------------------------------------------------------------------------------------
    private RangeSeekBar.RangeSeekBarListener ocl_seekbar = new RangeSeekBar.RangeSeekBarListener()
    {
        @Override
        public void onCreate(RangeSeekBar bar, int index, float value)
        {
            // When the bar is created, it is reset to the 0..100 scale and to the stored thumb
            // positions so it matches the filter fields.
            init_seekbar_value();
        }

        @Override
        public void onSeek(RangeSeekBar bar, int index, float value)
        {

        }

        @Override
        public void onSeekStart(RangeSeekBar bar, int index, float value)
        {
        }

        @Override
        public void onSeekStop(RangeSeekBar bar, int index, float value)
        {
            // Filtering runs only when a thumb is released, so one drag rebuilds the list once
            // rather than on every move.
            handle_seekbar(index, value);
        }
    };

    //-----------------------------------------------------------------------------------------
    private void handle_seekbar(int index, float value)
    {
        // Index 0 is the lower thumb and any other index is the upper one, matching the order used
        // by init_seekbar_value.
        if (index == 0)
        {
            this.zones_range_low = value;
        }
        else
        {
            this.zones_range_high = value;
        }

        // The labels test rounded positions, so a lower thumb at 0.4 still reads SFC and an upper
        // thumb at 99.6 reads UNL.
        int range_min_i = Math.round(this.zones_range_low);
        int range_max_i = Math.round(this.zones_range_high);

        if (range_min_i == 0)
        {
            this.tv_range_start.setText("SFC");
        }
        else
        {
            float max_alt = 30000.0f;
            // A position becomes a flight level as position times 300 ft divided by 100. For
            // example, 50 gives 15000 ft and the label F 150.
            int range_ft = (int)Math.round(this.zones_range_low / 100.0 * max_alt / 100.0 );
            this.tv_range_start.setText("F " + range_ft);
        }
        if (range_max_i == 100)
        {
            this.tv_range_end.setText("UNL");
        }
        else
        {
            float max_alt = 30000.0f;
            // Uses the same conversion as the lower label. For example, an upper thumb at 80 gives
            // 24000 ft and the label F 240.
            int range_ft = (int)Math.round(this.zones_range_high / 100.0 * max_alt / 100.0 );
            this.tv_range_end.setText("F " + range_ft);
        }

        // tell listview adapter that data might have changed
        setup_list();
    }

    //-----------------------------------------------------------------------------------------
    private void init_seekbar_value()
    {
        // This scale matches the 0..100 positions that handle_seekbar and setup_list turn into
        // altitudes. It is called from onOpen and from the bar's onCreate callback.
        this.seekbar_zones_range.setScaleRangeMin(0.0f);
        this.seekbar_zones_range.setScaleRangeMax(100.0f);

        this.seekbar_zones_range.setThumbValue(0, this.zones_range_low);
        this.seekbar_zones_range.setThumbValue(1, this.zones_range_high);
    }

    //-----------------------------------------------------------------------------------------
    public void set_enabled_zones(boolean r, boolean d, boolean p, boolean ctrl, boolean fir, boolean siv, float range_min, float range_max)
    {
        // Only the fields change here: no view is repainted and data_changed is left as it is. The
        // values reach the screen at a later onOpen rebuild, button toggle or thumb release.
        this.enabled_zones_r = r;
        this.enabled_zones_d = d;
        this.enabled_zones_p = p;
        this.enabled_zones_ctrl = ctrl;
        this.enabled_zones_fir = fir;
        this.enabled_zones_siv = siv;

        this.zones_range_low = range_min;
        this.zones_range_high = range_max;
    }

    //-----------------------------------------------------------------------------------------
    private View.OnClickListener ocl_topmenu = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            handle_click_topmenu(v);
        }
    };

    //-----------------------------------------------------------------------------------------
    private View.OnClickListener ocl_info = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    //-----------------------------------------------------------------------------------------
    public void set_geopoint(GeoPoint pt)
    {
        // Read only in onOpen, where it is tagged onto the create-waypoint button. A point set
        // after binding reaches the button at the next rebind.
        this.pt = pt;
    }

    //-----------------------------------------------------------------------------------------
    @Override
    public void onOpen(Object arg0)
    {
        // Without zones there is nothing to filter, and the views keep whatever they last showed.
        if (this.zones == null)
        {
            return;
        }
        // Skips the rebuild when set_zones has not been called since the last full pass, so
        // current toggles and thumb positions stay as the user left them.
        if (this.data_changed == false)
        {
            return;
        }

        // Views are looked up again from mView, the layout inflated by InfoWindow, on every
        // rebind.
        this.btn_create_wpt = (Button)this.mView.findViewById(R.id.iw_button_create_user_wpt);

        this.btn_r   = (Button)this.mView.findViewById(R.id.iw_button_r);
        this.btn_d   = (Button)this.mView.findViewById(R.id.iw_button_d);
        this.btn_p   = (Button)this.mView.findViewById(R.id.iw_button_p);
        this.btn_ctrl   = (Button)this.mView.findViewById(R.id.iw_button_ctrl);
        this.btn_fir   = (Button)this.mView.findViewById(R.id.iw_button_fir);
        this.btn_siv   = (Button)this.mView.findViewById(R.id.iw_button_siv);

        this.tv_range_start = (TextView)this.mView.findViewById(R.id.iw_text_range_start);
        this.tv_range_end   = (TextView)this.mView.findViewById(R.id.iw_text_range_end);

        this.seekbar_zones_range = (RangeSeekBar)this.mView.findViewById(R.id.iw_seekbar_zone_range);

        this.lview_zones_list = (ListView)this.mView.findViewById(R.id.iw_zones_list);

        this.llayout_main = (LinearLayout)this.mView.findViewById(R.id.iw_main);

        // The lookups above must come first, because update_buttons, init_seekbar_value and
        // setup_list all use these view fields.
        update_buttons();
        init_seekbar_value();

        setup_list();

        this.btn_r.setOnClickListener(ocl_topmenu);
        this.btn_d.setOnClickListener(ocl_topmenu);
        this.btn_p.setOnClickListener(ocl_topmenu);
        this.btn_ctrl.setOnClickListener(ocl_topmenu);
        this.btn_fir.setOnClickListener(ocl_topmenu);
        this.btn_siv.setOnClickListener(ocl_topmenu);

        this.seekbar_zones_range.setListener(ocl_seekbar);

        // The path listener receives the clicked button, so these tags, keyed by string resource
        // ids, pass it the values 2 and 0 and the current point.
        this.btn_create_wpt.setTag(R.string.nav_areas, 2);
        this.btn_create_wpt.setTag(R.string.nav_routes_lo, 0);
        this.btn_create_wpt.setTag(R.string.nav_routes_hi, this.pt);
        this.btn_create_wpt.setOnClickListener(this.ocl_path);

        // Cleared only after a full pass, so later opens skip rebinding until set_zones is called
        // again.
        this.data_changed = false;
    }

    //-----------------------------------------------------------------------------------------
    @Override
    public void onClose()
    {
    }

    //-----------------------------------------------------------------------------------------
    private void handle_click_topmenu(View view)
    {
        // The clicked view is compared with each button by identity, and only the matching
        // category flag is flipped. A click from any other view changes nothing.
        boolean change = false;

        if (view == this.btn_r)
        {
            this.enabled_zones_r = !this.enabled_zones_r;
            change = true;
        }
        if (view == this.btn_d)
        {
            this.enabled_zones_d = !this.enabled_zones_d;
            change = true;
        }
        if (view == this.btn_p)
        {
            this.enabled_zones_p = !this.enabled_zones_p;
            change = true;
        }
        if (view == this.btn_ctrl)
        {
            this.enabled_zones_ctrl = !this.enabled_zones_ctrl;
            change = true;
        }
        if (view == this.btn_fir)
        {
            this.enabled_zones_fir = !this.enabled_zones_fir;
            change = true;
        }
        if (view == this.btn_siv)
        {
            this.enabled_zones_siv = !this.enabled_zones_siv;
            change = true;
        }

        // Buttons are repainted and the list refiltered only when a flag actually flipped.
        if (change == true)
        {
            update_buttons();

            // tell listview adapter that data might have changed
            setup_list();
        }
    }

    //-----------------------------------------------------------------------------------------
    private void update_buttons()
    {
        // The r, d and p buttons share the red color, ctrl uses blue_controls, fir uses fir_green
        // and siv uses black. Any button whose flag is off gets grey_disabled.
        if (this.enabled_zones_r == true)
        {
            this.btn_r.setBackgroundColor(this.btncolor_bg_enabled_red);
        }
        else
        {
            this.btn_r.setBackgroundColor(this.btncolor_bg_disabled);
        }
        if (this.enabled_zones_d == true)
        {
            this.btn_d.setBackgroundColor(this.btncolor_bg_enabled_red);
        }
        else
        {
            this.btn_d.setBackgroundColor(this.btncolor_bg_disabled);
        }
        if (this.enabled_zones_p == true)
        {
            this.btn_p.setBackgroundColor(this.btncolor_bg_enabled_red);
        }
        else
        {
            this.btn_p.setBackgroundColor(this.btncolor_bg_disabled);
        }

        if (this.enabled_zones_ctrl == true)
        {
            this.btn_ctrl.setBackgroundColor(this.btncolor_bg_enabled);
        }
        else
        {
            this.btn_ctrl.setBackgroundColor(this.btncolor_bg_disabled);
        }

        if (this.enabled_zones_fir == true)
        {
            this.btn_fir.setBackgroundColor(this.btncolor_bg_enabled_green);
        }
        else
        {
            this.btn_fir.setBackgroundColor(this.btncolor_bg_disabled);
        }

        if (this.enabled_zones_siv == true)
        {
            this.btn_siv.setBackgroundColor(this.btncolor_bg_enabled_black);
        }
        else
        {
            this.btn_siv.setBackgroundColor(this.btncolor_bg_disabled);
        }
    }

    //-----------------------------------------------------------------------------------------
    private void setup_list()
    {
        AirMateZone zone;
        ArrayList<AirMateZone> zones_filtered = new ArrayList<>();
        int i;

        // Uses the same 30000 ft scale as the labels. For example, a lower thumb at 20 gives 6000
        // and an upper thumb at 50 gives 15000.
        double max_alt = 30000.0f;

        double range_min = this.zones_range_low / 100.0 * max_alt;
        double range_max = this.zones_range_high / 100.0 * max_alt;
        // The value 100 means no upper limit.
        if (this.zones_range_high >= 100.0f)
        {
            range_max = Double.MAX_VALUE;
        }

        // The whole list is scanned on every call.
        for (i = 0; i < this.zones.size(); i++)
        {
            zone = this.zones.get(i);

            // A zone passes the altitude test when its span overlaps the band, with touching edges
            // counted. With a band of 6000..15000, a zone from 0 to 6000 is kept and a zone from
            // 16000 to 20000 is dropped.
            if (
                (range_max < zone.min_alt) ||
                (range_min > zone.max_alt)
            )
            {
                continue;
            }

            // Types are matched in if/else order, so the first matching branch decides. Type 1
            // goes to r, 2 to d and 3 to p. Types 4, 5, 9, 11, 12 and 13 go to ctrl, type 10 with
            // class 5 goes to siv, and 7 and 8 go to fir. Any other type, or type 10 with another
            // class, is never listed.
            boolean type_enabled = false;
            if (zone.type == 1)
            {
                if (this.enabled_zones_r == true)
                {
                    type_enabled = true;
                }
            }
            else if (zone.type == 2)
            {
                if (this.enabled_zones_d == true)
                {
                    type_enabled = true;
                }
            }
            else if (zone.type == 3)
            {
                if (this.enabled_zones_p == true)
                {
                    type_enabled = true;
                }
            }
            else if ( (zone.type == 4) ||
                    (zone.type == 5) ||
                    (zone.type == 11) ||
                    (zone.type == 12) ||
                    (zone.type == 13) ||
                    (zone.type == 9) )

            {
                if (this.enabled_zones_ctrl == true)
                {
                    type_enabled = true;
                }
            }
            else if ( (zone.type == 10) && (zone.zone_class == 5) )
            {
                if (this.enabled_zones_siv == true)
                {
                    type_enabled = true;
                }
            }
            else if ( (zone.type == 7) ||
                    (zone.type == 8) ||
                    (zone.type == 9) )

            {
                if (this.enabled_zones_fir == true)
                {
                    type_enabled = true;
                }
            }
            if (type_enabled == true)
            {
                zones_filtered.add(this.zones.get(i));
            }
        }

        // The layout is resized only when at least one zone passes. With an empty result it keeps
        // its earlier size.
        if (zones_filtered.size() > 0)
        {
            DisplayMetrics dm = this.res.getDisplayMetrics();
            // Screen size in dp. For example, 1080 px at density 2.75 is about 393 dp.
            float screen_h = dm.heightPixels / dm.density;
            float screen_w = dm.widthPixels / dm.density;

            // convert from dp to pixels
            double density = dm.density;

            LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams)this.llayout_main.getLayoutParams();

            // Width is 70% of the screen: the dp figure times density gives pixels again, and
            // adding 0.5 before the int cast rounds. A 1080 px wide screen gives 756.
            layout_params.width = (int)(screen_w * 0.7 * density + 0.5);

            // Three or more rows get a fixed height of 30% of the screen. One or two rows keep
            // WRAP_CONTENT so the window shrinks to fit them.
            if (zones_filtered.size() > 2)
            {
                layout_params.height = (int)(screen_h * 0.30 * density + 0.5);
            }
            else
            {
                layout_params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        }

        // A new adapter is built on every rebuild and replaces the list contents entirely.
        AirMateZoneArrayAdapter adapter = new AirMateZoneArrayAdapter(zones_filtered, this.ctx);
        this.lview_zones_list.setAdapter(adapter);
    }
}
