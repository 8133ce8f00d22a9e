/*
 * Shows the edited flight's navigation log legs in a list, with two bottom buttons acting as tabs
 * for the log and warnings. onCreateView binds the views through setup_ui and selects the log tab.
 * handle_bottom_menu styles both buttons with set_button and calls the loader for the chosen tab.
 * The log loader refills the adapter from the flight's leg items, while the warnings loader leaves
 * the list as it is.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class FlightPlanNavLogFragment extends Fragment {
    private AirMateApplication app; private Resources res;
    private AppCompatActivity parent;
    private View fview; private String package_name;
    private AirMateFlight flight;
    private Button btn_log, btn_warnings;
    private View.OnClickListener ocl_bottom;
    private int current_tab;
    private ArrayList<AirMateNavLogLegItem> items_log;
    private NavLogLegArrayAdapter adapter_log;
    private ListView lview;
    /**
     * The colours pair up: the white background of an idle button doubles as the selected button's
     * text colour, the blue of a selected button doubles as idle text, and light grey marks a
     * disabled button's text.
     */
    private int btncolor_bg_disabled, btncolor_bg_enabled, btncolor_text_enabled, btncolor_text_disabled, btncolor_text_disabled_tab;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        this.parent = (AppCompatActivity) getActivity();
        this.app = (AirMateApplication) parent.getApplication(); this.res = this.parent.getResources();
        this.package_name = this.parent.getPackageName();
        fview = inflater.inflate(R.layout.fragment_flightplannavlog, container, false);
        // Without a flight in the editor the bare layout is returned and setup_ui never runs, so
        // the button and list fields stay null.
        if (this.app.current_flight_editor == null) return fview;
        this.flight = this.app.current_flight_editor;

        this.current_tab = 0; this.items_log = new ArrayList<AirMateNavLogLegItem>();
        this.setup_ui(); this.handle_bottom_menu(this.current_tab);
        // Follows handle_bottom_menu() so that the warnings button ends up disabled.
        this.set_button(this.btn_warnings, false, true); // By default, make the warnings button disabled
        return fview;
    }
    public void on_destroy(){

    }

    private void setup_ui(){
        this.btn_log = (Button) this.fview.findViewById(R.id.button_log);
        this.btn_warnings = (Button) this.fview.findViewById(R.id.button_warnings);
        this.lview = (ListView) this.fview.findViewById(R.id.lview);
        this.btncolor_bg_disabled = ContextCompat.getColor(this.parent, R.color.white);
        this.btncolor_bg_enabled = ContextCompat.getColor(this.parent, R.color.blue_controls);
        this.btncolor_text_enabled = this.btncolor_bg_disabled;
        this.btncolor_text_disabled = this.btncolor_bg_enabled;
        this.btncolor_text_disabled_tab = ContextCompat.getColor(this.parent, R.color.light_grey);
        // Maps the clicked view to a tab index; any other view leaves the index at -1 and is
        // ignored.
        this.ocl_bottom = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int index = -1;
                if (v == FlightPlanNavLogFragment.this.btn_log) index = 0;
                else if (v == FlightPlanNavLogFragment.this.btn_warnings) index = 1;
                if (index != -1) {FlightPlanNavLogFragment.this.handle_bottom_menu(index);}
            }
        };
        this.btn_log.setOnClickListener(this.ocl_bottom);
        this.btn_warnings.setOnClickListener(this.ocl_bottom);
        this.adapter_log = new NavLogLegArrayAdapter(this.items_log, this.parent, this.app);
        this.lview.setAdapter(this.adapter_log);
    }
    private void handle_bottom_menu(int index){
        // Values other than 0 or 1 are ignored and current_tab is left unchanged.
        if ((index != 0) && (index != 1)) return;
        this.current_tab = index;
        if (this.current_tab == 0){
            // Set the Navigation Log tab as active
            this.set_button(this.btn_log, true, false); this.set_button(this.btn_warnings, false, true);
            this.load_content_logs();
        } else {
            // Set the Warnings tab as active
            this.set_button(this.btn_log, false, false); this.set_button(this.btn_warnings, true, false);
            this.load_content_warnings();
        }
    }

    private void load_content_logs(){
        // items_log is replaced by the flight's own list, and the adapter is then cleared and
        // refilled from it and set on the list again.
        this.items_log.clear(); this.items_log = this.flight.get_navlog_leg_items();
        this.adapter_log.clear(); this.adapter_log.addAll(this.items_log); this.adapter_log.notifyDataSetChanged();
        this.lview.setAdapter(this.adapter_log);
    }
    private void load_content_warnings(){

    }

    /**
     * disabled takes precedence over tab_selected: it gives a white background, grey text and no
     * clicks. Otherwise a selected tab gets a blue background with white text, and an idle one
     * gets a white background with blue text.
     */
    private void set_button(Button btn, boolean tab_selected, boolean disabled){
        if (disabled == true) {
            btn.setBackgroundColor(this.btncolor_bg_disabled);
            btn.setTextColor(this.btncolor_text_disabled_tab);
            btn.setEnabled(false);
            return;
        }
        btn.setEnabled(true);
        if (tab_selected == true){
            btn.setBackgroundColor(this.btncolor_bg_enabled);
            btn.setTextColor(this.btncolor_text_enabled);
        } else {
            btn.setBackgroundColor(this.btncolor_bg_disabled);
            btn.setTextColor(this.btncolor_text_disabled);
        }
    }
}
