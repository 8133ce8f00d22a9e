/*
 * Lets the user find an airport by typing, and returns the chosen airport's code to the calling
 * screen as the activity result. onCreate reads the starting "prefix" and optional "back_title"
 * extras, wires the listeners, fills list_data through update_list, and then builds the adapter
 * over that same list object. Each later edit in the search box refills list_data in place and
 * notifies the adapter, so the list must be cleared and refilled, never replaced. Tapping a row
 * returns that airport's code, and the back controls return an empty code. A loading dialog that
 * the adapter shows before opening the detail screen is dismissed when this activity resumes.
 */
package com.miriza.airmate.airmate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class AirportSearchActivity extends AppCompatActivity {

    private AirMateApplication app;

    private ProgressDialog pdialog;

    private ImageView img_back;
    private TextView tv_back;
    private ListView lv;
    private EditText editbox_search;

    private AirMateAirport[] airports;

    private ArrayList<AirMateAirport> list_data;
    AirportSearchAdapter lv_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_airportsearch);

        app = (AirMateApplication) getApplication();
        // When the application check returns false, onCreate stops here and none of the views or
        // lists below are set up.
        if (!app.check_not_resume_killed_app(this)) {
            return;
        }

        pdialog = null;

        img_back = findViewById(R.id.img_topmenu_back);
        tv_back = findViewById(R.id.text_topmenu_back);
        lv = findViewById(R.id.list);
        editbox_search = findViewById(R.id.textbox_search);

        airports = app.get_airports_basic_data();

        // prefix stays null only when the intent carries no extras at all, because getString falls
        // back to "" when only the key is missing; a null prefix makes the activity finish without
        // setting a result.
        String prefix = null;
        if (getIntent().getExtras() != null) {
            prefix = getIntent().getExtras().getString("prefix", "");
            String back_title = getIntent().getExtras().getString("back_title", "");
            if (!back_title.equals("")) {
                tv_back.setText(back_title);
            }
        }

        if (prefix == null) {
            finish();
            return;
        }

        setup_clickable_items();
        setup_search();

        // The list must exist before update_list fills it, and the adapter created below keeps
        // this same object, so later refills from the text watcher show up after
        // notifyDataSetChanged.
        list_data = new ArrayList<AirMateAirport>();

        update_list(prefix);

        lv_adapter = new AirportSearchAdapter(list_data, this);
        lv.setAdapter(lv_adapter);

    }

    private void setup_clickable_items() {
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty result code tells the caller that no airport was picked.
                exit_with_result("");
            }
        };
        tv_back.setOnClickListener(ocl);
        img_back.setOnClickListener(ocl);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                AirMateAirport apt = list_data.get(pos);

                exit_with_result(apt.code);
            }
        });
    }

    private void exit_with_result(String result_code) {
        // The incoming intent is reused, so its original extras go back to the caller together
        // with result_code.
        Intent intent = getIntent();
        intent.putExtra("result_code", result_code);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Matching depends on the trimmed, lowercased length: 3 characters match a code prefix or an
     * exact IATA code; 1, 2 or 4 characters match a code prefix only; more than 4 characters match
     * a code prefix or any part of the name. For example, "lon" matches codes starting "lon" and
     * the IATA code LON, while "london" searches names. Empty input leaves the list empty.
     */
    private void update_list(String prefix) {
        prefix = prefix.trim();

        list_data.clear();

        if (prefix.equals("")) {
            return;
        }

        prefix = prefix.toLowerCase();

        boolean match;
        for (int i = 0; i < airports.length; i++) {
            String code = airports[i].code.toLowerCase();

            match = false;
            if (prefix.length() == 3) { // 3-letter code (IATA)
                match |= code.startsWith(prefix) || airports[i].iata.toLowerCase().equals(prefix);

            } else if (prefix.length() <= 4) { // Code prefix (ICAO)
                match |= code.startsWith(prefix);
            }
            else if (prefix.length() > 4) {
                match |= code.startsWith(prefix) || airports[i].name.toLowerCase().contains(prefix);
            }



            if (match) {
                list_data.add(airports[i]);
            }
        }

        // City matching runs only as a fallback when no code or name matched. For example, "par"
        // first tries codes and IATA, and only lists cities beginning "par" if both found nothing.
        if (list_data.size() == 0) { // Search by City
            for (int i = 0; i < airports.length; i++) {
                if (airports[i].city.toLowerCase().startsWith(prefix)) {
                    list_data.add(airports[i]);
                }
            }
        }
    }

    private void setup_search() {
        final TextWatcher tw = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change rebuilds the result from the whole current text, not from the
                // previous result.
                update_list(charSequence.toString());

                lv_adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        // The visible-password variation, together with NO_SUGGESTIONS, keeps keyboards from
        // suggesting or autocorrecting words while the user types airport codes.
        editbox_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editbox_search.addTextChangedListener(tw);

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (!app.check_not_resume_killed_app(this)) {
            return;
        }

        // This closes the dialog that was shown just before the airport detail screen was
        // launched.
        remove_loading_dialog();
    }

    public void display_loading_dialog() {
        Resources res = getResources();
        // An older dialog is dismissed first, so pdialog only ever holds the one being shown.
        if (pdialog != null) pdialog.dismiss();

        pdialog = new ProgressDialog(this);
        // The dialog cannot be cancelled by the user; it stays until remove_loading_dialog runs,
        // which happens on resume.
        pdialog.setCancelable(false);
        pdialog.setMessage(res.getString(R.string.loading) + "...");
        pdialog.show();
    }

    public void remove_loading_dialog() {
        if (pdialog != null) {
            pdialog.dismiss();
            pdialog = null;
        }
    }
}
