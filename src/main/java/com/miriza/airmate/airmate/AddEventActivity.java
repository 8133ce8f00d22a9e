/*
 * Collects the details of a proposed aviation event, checks them, and sends them to the backend
 * without blocking the screen. onCreate fills the airport completion list from the application's
 * basic airport data and wires OK and Cancel. OK runs validate_form, which sets selected_airport,
 * start_date and end_date; only if it passes does AddEventTask start. The task reads those fields
 * and the text boxes in onPreExecute, calls add_ev on a worker thread, and hands the outcome to
 * event_sent. event_sent either shows an error and keeps the form open, or returns the airport
 * code and closes the screen.
 */
package com.miriza.airmate.airmate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Form proposing an aviation event at an airport (add_ev). On success the result intent carries
 * the event's airport code as "result_code", so EventsActivity moves to that airport.
 */
public class AddEventActivity extends AppCompatActivity {

    private AirMateApplication app;
    private Resources res;
    private TextView tv_ok;
    private TextView tv_cancel;
    private Spinner sp_type;
    private EditText textbox_name;
    private AutoCompleteTextView actview_airport;
    private EditText textbox_start;
    private EditText textbox_end;
    private EditText textbox_web;
    private EditText textbox_picture;
    private EditText textbox_address;
    private EditText textbox_info;
    private ProgressDialog pdialog;

    /**
     * Basic airport list from the application, cached for the process; null when no basic data
     * exists, in which case find_airport relies only on get_ap.
     */
    private AirMateAirport[] airports;
    // Set by validate_form
    private AirMateAirport selected_airport;
    /**
     * UTC seconds at midnight of each day, with -1 for unreadable text; end_date only becomes the
     * last second of its day after validate_form accepts the form.
     */
    private long start_date;
    private long end_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);
        app = (AirMateApplication) getApplication();
        // When the process was restarted with nothing initialised, this call opens Splash and
        // finishes this screen, so none of the setup below may run.
        if (!app.check_not_resume_killed_app(this)) return;
        res = getResources();

        sp_type = (Spinner) findViewById(R.id.spinner_event_type);
        textbox_name = (EditText) findViewById(R.id.textbox_event_name);
        actview_airport = (AutoCompleteTextView) findViewById(R.id.actextbox_event_airport);
        textbox_start = (EditText) findViewById(R.id.textbox_event_start);
        textbox_end = (EditText) findViewById(R.id.textbox_event_end);
        textbox_web = (EditText) findViewById(R.id.textbox_event_web);
        textbox_picture = (EditText) findViewById(R.id.textbox_event_picture);
        textbox_address = (EditText) findViewById(R.id.textbox_event_address);
        textbox_info = (EditText) findViewById(R.id.textbox_event_info);
        tv_ok = (TextView) findViewById(R.id.text_ok);
        tv_cancel = (TextView) findViewById(R.id.text_cancel);

        // Spinner position = event type constant (AirMateEvent.EVENT_TYPE_*)
        sp_type.setSelection(AirMateEvent.EVENT_TYPE_UNDEFINED);

        // Airport completion: codes, IATA codes and names, as on the registration form
        airports = app.get_airports_basic_data();
        if (airports != null) {
            // Code, IATA code and name are each added as separate suggestions when non-empty, so
            // one airport can appear up to three times in the sorted list.
            List<String> listaux = new ArrayList<>();
            for (int i = 0; i < airports.length; i++) {
                if (!airports[i].iata.equals("")) listaux.add(airports[i].iata);
                if (!airports[i].code.equals("")) listaux.add(airports[i].code);
                if (!airports[i].name.equals("")) listaux.add(airports[i].name);
            }
            String[] airports_sorted = new String[listaux.size()];
            listaux.toArray(airports_sorted);
            Arrays.sort(airports_sorted);
            actview_airport.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, airports_sorted));
        }
        // Typed text is forced to upper case to match the stored codes; find_airport compares
        // names without regard to case, so upper-cased names still match.
        actview_airport.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == tv_cancel) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else if (v == tv_ok) {
                    // validate_form sets the fields the task reads (selected_airport, start_date,
                    // end_date), so the task starts only after every check has passed.
                    if (validate_form())
                        new AddEventTask().execute();
                }
            }
        };
        tv_ok.setOnClickListener(cl);
        tv_cancel.setOnClickListener(cl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same restored-process check is repeated, because a killed app can come back through
        // onResume without a fresh onCreate doing the setup.
        if (!app.check_not_resume_killed_app(this)) return;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The airport typed: an exact code, then an IATA code, then a name (case-blind); a code the
     * basic list lacks is asked to get_ap. null when nothing matches.
     */
    private AirMateAirport find_airport(String text) {
        // The search order matters: a text equal to one airport's code and another airport's IATA
        // code resolves to the code match, because the code loop runs first.
        String code = text.trim().toUpperCase();
        if (airports != null) {
            for (int i = 0; i < airports.length; i++)
                if (code.equals(airports[i].code)) return airports[i];
            for (int i = 0; i < airports.length; i++)
                if (code.equals(airports[i].iata)) return airports[i];
            for (int i = 0; i < airports.length; i++)
                if (code.equalsIgnoreCase(airports[i].name.trim())) return airports[i];
        }
        // Fallback for codes missing from the basic list; a null result makes validate_form report
        // an invalid airport code.
        return app.nat_hnd.get_ap(code);
    }

    // "YYYY-MM-DD" (UTC, as get_date_str shows it) -> seconds, or -1 when it is not a date
    private static long parse_date(String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects impossible days, such as a day 30 in a 28-day month, instead
        // of rolling them into the next month.
        f.setLenient(false);
        try {
            Date d = f.parse(text.trim());
            // Milliseconds become seconds: midnight UTC of the given day, the same scale that the
            // now value in validate_form uses.
            return d.getTime() / 1000L;
        } catch (Exception e) {
            // Any parse failure, including empty text, gives -1, which validate_form reports as a
            // bad date.
            return -1;
        }
    }

    boolean validate_form() {
        String title = null;
        String msg = null;
        String airport_text = actview_airport.getText().toString().trim();
        long now = System.currentTimeMillis() / 1000L;

        // The first failing check wins; the network check runs last.
        selected_airport = null;
        start_date = parse_date(textbox_start.getText().toString());
        // An empty end box makes the event a one-day event: end_date starts equal to start_date.
        end_date = start_date;
        if (!textbox_end.getText().toString().trim().equals(""))
            end_date = parse_date(textbox_end.getText().toString());

        if (textbox_name.getText().toString().trim().equals("")) {
            title = res.getString(R.string.addevent_title_no_name);
            msg = res.getString(R.string.addevent_text_no_name);
        } else if (airport_text.equals("")) {
            title = res.getString(R.string.addevent_title_no_airport);
            msg = res.getString(R.string.addevent_text_no_airport);
        } else if ((selected_airport = find_airport(airport_text)) == null) {
            title = res.getString(R.string.errtitle_invalid_airport_code);
            msg = String.format(res.getString(R.string.errtext_invalid_airport_code), airport_text);
        } else if (start_date < 0) {
            title = res.getString(R.string.addevent_title_bad_date);
            msg = res.getString(R.string.addevent_text_bad_start);
        } else if (start_date + 86400 <= now) {
            // a start day that is already over
            title = res.getString(R.string.addevent_title_bad_date);
            // Example: a start at midnight S is rejected once now reaches S + 86400, but accepted
            // at S + 86399, so an event starting today is still allowed.
            msg = res.getString(R.string.addevent_text_past_start);
        } else if (end_date < start_date) {
            title = res.getString(R.string.addevent_title_bad_date);
            msg = res.getString(R.string.addevent_text_bad_end);
        } else if (!app.is_network_available()) {
            // Connectivity is checked last, so mistakes in the form are reported even when
            // offline.
            title = res.getString(R.string.title_no_network_generic);
            msg = res.getString(R.string.text_no_network_generic);
        }

        if (title != null) {
            // The type 2 dialog shows an alert icon; the form stays open with its contents for
            // correction.
            AirMateApplication.dialog_box_ok(this, title, msg, 2);
            return false;
        }
        // The event lasts until the end of its last day.
        end_date += 86400 - 1;
        // Example: a one-day event starting at midnight S ends at S + 86399, and that is the value
        // that goes into the misc string.
        return true;
    }

    private void event_sent(boolean ok) {
        // This runs on the UI thread from onPostExecute; the progress dialog is dismissed before
        // any error dialog so the two never overlap.
        if (pdialog != null) {
            pdialog.dismiss();
            pdialog = null;
        }
        // On failure the form and the values set by validate_form are kept, so pressing OK again
        // revalidates and resends.
        if (!ok) {
            AirMateApplication.dialog_box_ok(this,
                    res.getString(R.string.addevent_title_failed),
                    res.getString(R.string.addevent_text_failed), 2);
            return;
        }
        Intent data = new Intent();
        // selected_airport is non-null here because the task only starts after validate_form
        // succeeds.
        data.putExtra("result_code", selected_airport.code);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Sends the form through add_ev off the UI thread. Arguments: type, "" (new event, no id),
     * name, airport latitude and longitude, web page, picture URL, address, info, and misc =
     * "airport=CODE;start=SECONDS;end=SECONDS" (UTC seconds, as get_evs returns dates).
     */
    private class AddEventTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A snapshot of the form taken on the UI thread, so doInBackground never touches views.
         */
        private int type;
        private String name, web, picture, address, info, misc;
        private double lat, lon;

        @Override
        protected void onPreExecute() {
            // The spinner position is used directly as the event type constant.
            type = sp_type.getSelectedItemPosition();
            name = textbox_name.getText().toString().trim();
            lat = selected_airport.latitude;
            lon = selected_airport.longitude;
            web = textbox_web.getText().toString().trim();
            picture = textbox_picture.getText().toString().trim();
            address = textbox_address.getText().toString().trim();
            info = textbox_info.getText().toString().trim();
            // For example, a one-day event with start S gives "airport=CODE;start=S;end=S+86399".
            misc = "airport=" + selected_airport.code + ";start=" + start_date + ";end=" + end_date;

            pdialog = new ProgressDialog(AddEventActivity.this);
            // The dialog cannot be cancelled, so the user cannot leave the screen while the
            // request runs; event_sent is what dismisses it.
            pdialog.setCancelable(false);
            pdialog.setMessage(res.getString(R.string.addevent_sending) + "...");
            pdialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread and uses only the fields captured in onPreExecute.
            return app.nat_hnd.add_ev(type, "", name, lat, lon, web, picture, address, info, misc);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            event_sent(result);
        }
    }
}
