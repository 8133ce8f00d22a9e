/*
 * Shows upcoming events in five sections: the chosen airport, its surroundings, the country, the
 * continent and the whole world, limited to a period picked with four buttons. SearchLocation
 * holds the current airport, country and continent, plus a per-scope cache of events fetched
 * through app.nat_hnd.get_evs. fillItemList either rebuilds the rows straight from a complete
 * cache or starts an EventsLoaderTask, which fills the missing scopes off the main thread and then
 * calls done_loading_events. That method flattens the cached arrays into header and event rows for
 * EventsListAdapter. The section buttons and pickers change the location through setters that
 * clear the affected cache keys, so the next load refetches only those scopes.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class EventsActivity extends AppCompatActivity {
    private AirMateApplication app;
    /**
     * Request code shared by the add-event launch and the airport search launch; onActivityResult
     * handles both replies the same way.
     */
    private final static int RESULT_AIRPORT_SEARCH = 42;

    ListView eventListView;
    SearchLocation location;
    CountryAdapter ca;
    /**
     * Epoch seconds captured once in onCreate; every period window in done_loading_events starts
     * from this instant, not from the moment the list is rebuilt.
     */
    long now_seconds;

    int white;
    int blue;
    /**
     * Display window in seconds, here 86400 * 7 = 604,800; onCreate replaces it with the 90-day
     * value before the first load.
     */
    long currentPeriodDelta = 86400 * 7;

    AlertDialog eventDetailDialog;

    private LinearLayout ll_loading;
    private LinearLayout ll_content;
    AutoCompleteTextView actview_airport;
    TextView airport_search_dialog_resnb;
    /**
     * Written by get_airport_code only when a search matches exactly one airport; otherwise it
     * keeps whatever it held before.
     */
    String found_code;
    /**
     * Airport table scanned by get_airport_code; assigned at the end of onCreate, and while it is
     * null every search reports -1.
     */
    AirMateAirport[] airports;
    private AlertDialog airport_search_dialog;

    private int btncolor_bg_enabled;
    private int btncolor_text_enabled;
    private int btncolor_bg_active;
    private int btncolor_text_active;
    private int btncolor_bg_disabled;
    private int btncolor_text_disabled;

    AppCompatButton button_seven_days;
    AppCompatButton button_thirty_days;
    AppCompatButton button_three_month;
    AppCompatButton button_twelve_month;
    private EventsLoaderTask dataloader;

    /**
     * Selected period button; set_btn_enabled compares against it to give that button the active
     * colours whenever buttons are re-enabled.
     */
    private AppCompatButton current_btn;
    private Resources res;

    /**
     * Flat row list read by EventsListAdapter: header rows carry a null event, event rows carry
     * one. done_loading_events replaces it wholesale, and it stays null until the first build.
     */
    ArrayList<SearchItemArray> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        dataloader = null;
        current_btn = null;
        blue = ContextCompat.getColor(this, R.color.blue_controls);
        white = ContextCompat.getColor(this, R.color.white);
        res = getResources();
        app = (AirMateApplication) getApplication();
        // When this check returns false, the rest of the setup is skipped and no views or
        // listeners are bound.
        if (!app.check_not_resume_killed_app(this))  return;
        // Events are fetched over the network, so without one the alert is shown and the activity
        // closes at once.
        if (!app.is_network_available()) {
            dialog_box(this,
                    res.getString(R.string.title_no_network_generic),
                    res.getString(R.string.text_no_network_generic),
                    2);
            finish();
            return;
        }

        /* Pre-colors */
        btncolor_bg_enabled    = ContextCompat.getColor(this, R.color.white);
        btncolor_text_enabled  = ContextCompat.getColor(this, R.color.blue_controls);
        btncolor_bg_active     = ContextCompat.getColor(this, R.color.blue_controls);
        btncolor_text_active   = ContextCompat.getColor(this, R.color.white);
        btncolor_bg_disabled   = ContextCompat.getColor(this, R.color.white);
        btncolor_text_disabled = ContextCompat.getColor(this, R.color.middle_grey);

        LinearLayout ll = (LinearLayout) findViewById(R.id.back_button_block);
        ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        now_seconds = System.currentTimeMillis() / 1000L;
        button_seven_days = (AppCompatButton) findViewById(R.id.button_seven_days);
        button_thirty_days = (AppCompatButton) findViewById(R.id.button_thirty_days);
        button_three_month = (AppCompatButton) findViewById(R.id.button_three_month);
        button_twelve_month = (AppCompatButton) findViewById(R.id.button_twelve_month);
        ll_content = (LinearLayout) findViewById(R.id.llayout_content);
        ll_loading = (LinearLayout) findViewById(R.id.llayout_loading);

        // Each period button marks itself current, paints itself active and the other three
        // inactive, sets the window and rebuilds. With a complete cache the rebuild only refilters
        // and makes no fetch.
        button_seven_days.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                current_btn = button_seven_days;
                button_seven_days.setTextColor(white);
                button_seven_days.setBackgroundColor(blue);
                button_thirty_days.setTextColor(blue);
                button_thirty_days.setBackgroundColor(white);
                button_three_month.setTextColor(blue);
                button_three_month.setBackgroundColor(white);
                button_twelve_month.setTextColor(blue);
                button_twelve_month.setBackgroundColor(white);
                currentPeriodDelta = 86400 * 7;
                fillItemList(true);
            }
        });

        button_thirty_days.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                current_btn = button_thirty_days;
                button_seven_days.setTextColor(blue);
                button_seven_days.setBackgroundColor(white);
                button_thirty_days.setTextColor(white);
                button_thirty_days.setBackgroundColor(blue);
                button_three_month.setTextColor(blue);
                button_three_month.setBackgroundColor(white);
                button_twelve_month.setTextColor(blue);
                button_twelve_month.setBackgroundColor(white);
                // 30 days = 2,592,000 seconds.
                currentPeriodDelta = 86400 * 30;
                fillItemList(true);
            }
        });

        button_three_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                current_btn = button_three_month;
                button_seven_days.setTextColor(blue);
                button_seven_days.setBackgroundColor(white);
                button_thirty_days.setTextColor(blue);
                button_thirty_days.setBackgroundColor(white);
                button_three_month.setTextColor(white);
                button_three_month.setBackgroundColor(blue);
                button_twelve_month.setTextColor(blue);
                button_twelve_month.setBackgroundColor(white);
                // 90 days = 7,776,000 seconds.
                currentPeriodDelta = 86400 * 90;
                fillItemList(true);
            }
        });

        button_twelve_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                current_btn = button_twelve_month;
                button_seven_days.setTextColor(blue);
                button_seven_days.setBackgroundColor(white);
                button_thirty_days.setTextColor(blue);
                button_thirty_days.setBackgroundColor(white);
                button_three_month.setTextColor(blue);
                button_three_month.setBackgroundColor(white);
                button_twelve_month.setTextColor(white);
                button_twelve_month.setBackgroundColor(blue);
                // 365 days = 31,536,000 seconds, which still fits the int product before it widens
                // to long.
                currentPeriodDelta = 86400 * 365;
                fillItemList(true);
            }
        });

        // Three months is the default selection; these colours match what the three-month listener
        // sets.
        current_btn = button_three_month;
        currentPeriodDelta = 86400 * 90;
        button_seven_days.setTextColor(blue);
        button_seven_days.setBackgroundColor(white);
        button_thirty_days.setTextColor(blue);
        button_thirty_days.setBackgroundColor(white);
        button_three_month.setTextColor(white);
        button_three_month.setBackgroundColor(blue);
        button_twelve_month.setTextColor(blue);
        button_twelve_month.setBackgroundColor(white);

        btn_add = (AppCompatButton)findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EventsActivity.this, AddEventActivity.class);
                // Uses the airport-search request code, so a RESULT_OK reply carrying a non-empty
                // result_code also moves the current airport in onActivityResult.
                startActivityForResult(i, RESULT_AIRPORT_SEARCH);
            }
        });

        // The new location starts with an empty cache, so the following fillItemList always starts
        // a background load.
        location = new SearchLocation(app);
        // Runs before eventListView is assigned; done_loading_events skips its invalidation while
        // the list view is still null.
        fillItemList(true);

        eventListView = (ListView) findViewById(R.id.lv_events);
        eventListView.setAdapter(new EventsListAdapter());
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.event_details, null);
                // Header rows hold a null event, so tapping a header opens no dialog.
                AirMateEvent evt = items.get(position).evt;
                if (evt == null) return;

                final TextView tv_name = (TextView) dialogView.findViewById(R.id.tv_event_name);
                final ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);
                final ImageView img_evtType = (ImageView) dialogView.findViewById(R.id.evt_icon);
                final TextView tv_city = (TextView) dialogView.findViewById(R.id.tv_event_location);
                final TextView tv_date = (TextView) dialogView.findViewById(R.id.tv_event_date);
                final TextView tv_body = (TextView) dialogView.findViewById(R.id.tv_event_detail);
                final TextView tv_phone = (TextView)dialogView.findViewById(R.id.tv_phone);
                final TextView tv_mail = (TextView)dialogView.findViewById(R.id.tv_mail);
                final TextView tv_cancel = (TextView)dialogView.findViewById(R.id.tv_cancel);
                final TextView tv_add_calendar = (TextView)dialogView.findViewById(R.id.tv_add_calendar);
                final TextView tv_web = (TextView)dialogView.findViewById(R.id.tv_web);

                tv_name.setText(evt.name);
                tv_city.setText(evt.city);
                tv_date.setText(AirMateApplication.get_date_str(evt.start_date)
                                    + " - "
                                    + AirMateApplication.get_date_str(evt.end_date));

                // Clearing the image first keeps a previous bitmap from showing while the download
                // runs; a failed download leaves it empty.
                img_icon.setImageBitmap(null);
                new DownloadImageTask(img_icon)
                        .execute(evt.picture_url.trim());

                setEventIcon(evt, img_evtType);

                tv_body.setText(evt.body);
                tv_phone.setText(evt.phone);
                tv_mail.setText(evt.mail);

                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // eventDetailDialog is assigned when the dialog is shown below, before any
                        // tap can reach this listener.
                        eventDetailDialog.dismiss();
                    }
                });

                tv_add_calendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands the event's name, body, airport code and start and end seconds to
                        // the shared calendar helper.
                        AirMateApplication.add_view_to_calendar(EventsActivity.this,
                                evt.name,
                                evt.body,
                                evt.airport_code,
                                evt.start_date,
                                evt.end_date);
                    }
                });

                tv_web.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The web field is parsed as it is and handed to whichever app handles
                        // ACTION_VIEW for that URI.
                        String url = evt.web;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(EventsActivity.this);
                builder.setView(dialogView);
                eventDetailDialog = builder.show();
            }
        });

        // Loaded last; the airport dialog depends on this table for its match counts.
        airports = app.get_airports_basic_data();
    }

    /**
     * true shows the list and re-enables the period buttons; false hides the list behind the
     * loading block and disables the buttons, so the period cannot change during a load.
     */
    private void set_current_display(boolean state) {
        if (state) {
            set_btn_enabled(button_seven_days, true);
            set_btn_enabled(button_thirty_days, true);
            set_btn_enabled(button_three_month, true);
            set_btn_enabled(button_twelve_month, true);
            ll_loading.setVisibility(View.GONE);
            ll_content.setVisibility(View.VISIBLE);
        } else {
            set_btn_enabled(button_seven_days, false);
            set_btn_enabled(button_thirty_days, false);
            set_btn_enabled(button_three_month, false);
            set_btn_enabled(button_twelve_month, false);
            ll_content.setVisibility(View.GONE);
            ll_loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disabled buttons get the grey text colours. Enabled buttons get the active pair only when
     * they are current_btn, and the plain white background with blue text otherwise.
     */
    private void set_btn_enabled(AppCompatButton btn, boolean bEnabled) {
        if (!bEnabled) {
            btn.setEnabled(false);
            btn.setBackgroundColor(btncolor_bg_disabled);
            btn.setTextColor(btncolor_text_disabled);
        } else {
            btn.setEnabled(true);
            if (btn == current_btn) {
                btn.setBackgroundColor(btncolor_bg_active);
                btn.setTextColor(btncolor_text_active);
            } else {
                btn.setBackgroundColor(btncolor_bg_enabled);
                btn.setTextColor(btncolor_text_enabled);
            }
        }
    }

    /**
     * Builds the rows in a fixed order: airport, nearby, country, continent and world wide, each
     * as a header followed by its events. An event is listed only if its start falls inside the
     * window and it is absent from every narrower scope's cached array. It reads the cache only,
     * so it runs on the main thread after the loader or directly from fillItemList.
     */
    public void done_loading_events(boolean invalidate) {
        items = new ArrayList<SearchItemArray>();

        // Keys follow the scope codes of the cache. A scope that was never stored yields null, and
        // that section then shows just its header.
        AirMateEvent[] evtsFromCurrentAirport =  location.getCachedEvts(1);
        AirMateEvent[] evtsFromNearbyCurrentAirport =  location.getCachedEvts(2);
        AirMateEvent[] evtsFromCurrentCountry =  location.getCachedEvts(4);
        AirMateEvent[] evtsFromCurrentContinent =  location.getCachedEvts(5);
        AirMateEvent[] evtsWorldWide =  location.getCachedEvts(6);
        // Every header is added even when its section ends up empty, so the list always holds at
        // least five rows.
        items.add(new SearchItemArray(SearchItemType.AT_LOCAL_AP, null));

        if (evtsFromCurrentAirport != null) {
            for (int i=0; i<evtsFromCurrentAirport.length; i++) {
                // The start date must be strictly after now_seconds and strictly before
                // now_seconds + currentPeriodDelta. With the 7-day window and now_seconds =
                // 1,000,000, a start of 1,604,799 is shown, a start of 1,604,800 is not, and an
                // event that has already started is dropped.
                if ((evtsFromCurrentAirport[i].start_date > now_seconds) && (evtsFromCurrentAirport[i].start_date < now_seconds + currentPeriodDelta))
                    items.add(new SearchItemArray(SearchItemType.EVENT, evtsFromCurrentAirport[i]));
            }
        }

        items.add(new SearchItemArray(SearchItemType.NEAR_LOCAL_AP, null));
        if (evtsFromNearbyCurrentAirport != null) {
            for (int i=0; i<evtsFromNearbyCurrentAirport.length; i++) {
                // Nearby events already in the airport array are skipped. The match uses is_equal
                // against the whole array, not only the rows that passed the window.
                if ((evtsFromNearbyCurrentAirport[i].start_date > now_seconds) && (evtsFromNearbyCurrentAirport[i].start_date < now_seconds + currentPeriodDelta))
                    if (!in_array_event(evtsFromNearbyCurrentAirport[i], evtsFromCurrentAirport))
                        items.add(new SearchItemArray(SearchItemType.EVENT, evtsFromNearbyCurrentAirport[i]));
            }
        }

        items.add(new SearchItemArray(SearchItemType.IN_COUNTRY, null));
        if (evtsFromCurrentCountry != null) {
            for (int i = 0; i < evtsFromCurrentCountry.length; i++) {
                // Country events are checked against both the airport and the nearby arrays, so an
                // event appears under the narrowest section that holds it.
                if ((evtsFromCurrentCountry[i].start_date > now_seconds) && (evtsFromCurrentCountry[i].start_date < now_seconds + currentPeriodDelta))
                    if (!in_array_event(evtsFromCurrentCountry[i], evtsFromCurrentAirport))
                        if (!in_array_event(evtsFromCurrentCountry[i], evtsFromNearbyCurrentAirport))
                            items.add(new SearchItemArray(SearchItemType.EVENT, evtsFromCurrentCountry[i]));
            }
        }

        items.add(new SearchItemArray(SearchItemType.IN_CONTINENT, null));
        if (evtsFromCurrentContinent != null) {
            for (int i=0; i<evtsFromCurrentContinent.length; i++) {
                // Continent events must also be absent from the three narrower arrays and need
                // get_scope() of at least 5 to be listed.
                if ((evtsFromCurrentContinent[i].start_date > now_seconds) && (evtsFromCurrentContinent[i].start_date < now_seconds + currentPeriodDelta))
                    if (!in_array_event(evtsFromCurrentContinent[i], evtsFromCurrentAirport))
                        if (!in_array_event(evtsFromCurrentContinent[i], evtsFromNearbyCurrentAirport))
                            if (!in_array_event(evtsFromCurrentContinent[i], evtsFromCurrentCountry))
                                if (evtsFromCurrentContinent[i].get_scope() >= 5)
                                    items.add(new SearchItemArray(SearchItemType.EVENT, evtsFromCurrentContinent[i]));
            }
        }

        items.add(new SearchItemArray(SearchItemType.WW, null));
        if (evtsWorldWide != null) {
            for (int i=0; i<evtsWorldWide.length; i++) {
                // World events are deduplicated against all four other arrays and need get_scope()
                // of at least 6. Values of 4 or 5 survive the fetch-time cache filter, but they
                // are not shown here.
                if ((evtsWorldWide[i].start_date > now_seconds) && (evtsWorldWide[i].start_date < now_seconds + currentPeriodDelta))
                    if (!in_array_event(evtsWorldWide[i], evtsFromCurrentAirport))
                        if (!in_array_event(evtsWorldWide[i], evtsFromNearbyCurrentAirport))
                            if (!in_array_event(evtsWorldWide[i], evtsFromCurrentCountry))
                                if (!in_array_event(evtsWorldWide[i], evtsFromCurrentContinent))
                                    if (evtsWorldWide[i].get_scope() >= 6)
                                        items.add(new SearchItemArray(SearchItemType.EVENT, evtsWorldWide[i]));
            }
        }
        // The adapter keeps no data observers, so redrawing the visible rows is how the ListView
        // picks up the new items.
        if (invalidate && (eventListView != null))
            eventListView.invalidateViews();

        // Also runs on the immediate path from fillItemList, so the buttons get their state
        // colours back after any period switch.
        set_current_display(true);
    }

    /**
     * Rebuilds the list synchronously when all five scopes are cached. Otherwise it shows the
     * loading block and starts a fresh loader for the missing scopes. It returns silently while
     * location is still null.
     */
    public void fillItemList(boolean invalidateViews) {
        if (location == null) return;
        if (location.got_all_cached()) {
            done_loading_events(invalidateViews);
            return;
        }

        set_current_display(false);
        // A running loader is cancelled so that a stale location's load cannot finish later; a
        // cancelled AsyncTask does not reach onPostExecute, so it cannot call done_loading_events.
        if (dataloader != null) {
            if (dataloader.getStatus() == AsyncTask.Status.RUNNING)
                dataloader.cancel(true);
            dataloader = null;
        }
        dataloader = new EventsLoaderTask();
        // The parameters must stay in this order because doInBackground casts them by position.
        // THREAD_POOL_EXECUTOR keeps this load from queuing behind DownloadImageTask instances
        // started with execute().
        dataloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, location, invalidateViews);
    }

    // The list adapter (ListAdapter on the activity clashes with a hidden Context method)
    private class EventsListAdapter implements ListAdapter {
    @Override
    public boolean isEnabled(int index) { return true; }

    @Override
    public boolean areAllItemsEnabled() { return true; }

    @Override
    public boolean isEmpty() { return items.isEmpty(); }

    @Override
    public int getCount() {
        // Returns 0 before the first build, so the ListView draws no rows during the initial load.
        if (items != null) return items.size();
        return 0;
    }

    @Override
    public Object getItem(int index) {
        if (items != null) return items.get(index);
        return null;
    }

    @Override
    public long getItemId(int index) { return index; }

    @Override
    public boolean hasStableIds() { return false; }

    @Override
    public int getItemViewType(int position) {
        // The type ordinal is the view type, so recycling only ever hands a row a view inflated
        // for the same row type.
        return items.get(position).type.ordinal();
    }

    /**
     * Derived from the enum, so adding a row type keeps every ordinal inside the range the
     * ListView accepts.
     */
    @Override
    public int getViewTypeCount() { return SearchItemType.values().length; }

    /**
     * Observers are not kept; refreshes depend on invalidateViews in done_loading_events.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {}

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (items == null) return convertView;
        SearchItemArray ba = items.get(position);

        // Layouts are inflated and the header button wired only for a fresh view. Since recycled
        // views come from rows of the same type, the listener attached here still matches the row.
        if (convertView == null) {
            LayoutInflater inflater = getLayoutInflater();
            if (ba.type == SearchItemType.EVENT) {
                convertView = inflater.inflate(R.layout.rowitem_events, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.rowitem_event_rowheader, parent, false);
                final AppCompatButton btnChange = (AppCompatButton)convertView.findViewById(R.id.btn_change);
                TextView at_airport = (TextView)convertView.findViewById(R.id.at_airport);
                // The airport, country and continent headers get a button that opens the matching
                // picker. The nearby and world headers hide it with INVISIBLE, which keeps the
                // layout space.
                switch (ba.type) {
                    case AT_LOCAL_AP:
                        btnChange.setVisibility(View.VISIBLE);
                        btnChange.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handle_home_airport();
                            }
                        });
                        break;
                    case NEAR_LOCAL_AP:
                        btnChange.setVisibility(View.INVISIBLE);
                        break;
                    case IN_COUNTRY:
                        btnChange.setVisibility(View.VISIBLE);
                        btnChange.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handle_country();
                            }
                        });
                        break;
                    case IN_CONTINENT:
                        btnChange.setVisibility(View.VISIBLE);
                        btnChange.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handle_continent();
                            }
                        });
                        break;
                    case WW:
                        btnChange.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }

        // Texts and images are rebound on every call, whether the view is new or recycled.
        switch (ba.type) {
            case AT_LOCAL_AP:
                TextView at_airport = (TextView)convertView.findViewById(R.id.at_airport);
                // The airport and nearby headers both insert location.current_airport into their
                // own format strings.
                at_airport.setText(String.format(getString(R.string.at_airport), location.current_airport));
                break;
            case NEAR_LOCAL_AP:
                TextView near_airport = (TextView)convertView.findViewById(R.id.at_airport);
                near_airport.setText(String.format(getString(R.string.near_airport), location.current_airport));
                break;
            case IN_COUNTRY:
                TextView in_country = (TextView)convertView.findViewById(R.id.at_airport);
                // The country code is turned into a display name and upper-cased before
                // formatting.
                in_country.setText(String.format(getString(R.string.in_country),
                        AirMateApplication.country_code_to_name(EventsActivity.this, location.current_country).toUpperCase()));
                break;
            case IN_CONTINENT:
                TextView in_continent = (TextView)convertView.findViewById(R.id.at_airport);
                in_continent.setText(String.format(getString(R.string.in_country),
                        AirMateApplication.continent_code_to_name(EventsActivity.this, location.current_continent).toUpperCase()));
                break;
            case WW:
                TextView world_wide = (TextView)convertView.findViewById(R.id.at_airport);
                world_wide.setText(getString(R.string.world_wide));
                break;
            case EVENT:
                final TextView tv_name = (TextView)convertView.findViewById(R.id.tv_event_name);
                final ImageView img_icon = (ImageView)convertView.findViewById(R.id.img_icon);
                final ImageView img_evtType = (ImageView)convertView.findViewById(R.id.evt_icon);
                final TextView tv_city = (TextView)convertView.findViewById(R.id.tv_event_location);
                final TextView tv_date = (TextView)convertView.findViewById(R.id.tv_event_date);

                tv_name.setText(ba.evt.name);
                tv_city.setText(ba.evt.city);
                tv_date.setText(AirMateApplication.get_date_str(ba.evt.start_date)
                                + " - "
                                + AirMateApplication.get_date_str(ba.evt.end_date));

                // Each bind clears the picture and starts a new download. The task tags the view,
                // so only the latest download for a recycled row sets its bitmap.
                img_icon.setImageBitmap(null);
                new DownloadImageTask(img_icon)
                        .execute(ba.evt.picture_url.trim());

                setEventIcon(ba.evt, img_evtType);
                break;
        }

        return convertView;
    }
    }

    /**
     * Linear is_equal scan. A null array counts as no match, which covers scopes whose fetch
     * returned nothing.
     */
    private boolean in_array_event(AirMateEvent event, AirMateEvent[] arr) {
        if (arr == null) return false;
        for (int i=0; i<arr.length; i++)
            if (event.is_equal(arr[i]))
                return true;
        return false;
    }

    // Maps the numeric event type code to its icon
    private void setEventIcon(AirMateEvent evt, ImageView iv) {
        // Codes outside 0 to 13 match no case and leave the view's current image unchanged.
        switch (evt.event_type) {
            case 0:
                iv.setImageResource(R.drawable.ic_event);
                break;
            case 1:
                iv.setImageResource(R.drawable.ic_event_exhibit);
                break;
            case 2:
                iv.setImageResource(R.drawable.ic_event_meeting);
                break;
            case 3:
                iv.setImageResource(R.drawable.ic_event_airshow);
                break;
            case 4:
                iv.setImageResource(R.drawable.ic_event_race);
                break;
            case 5:
                iv.setImageResource(R.drawable.ic_event_course);
                break;
            case 6:
                iv.setImageResource(R.drawable.ic_event_course);
                break;
            case 7:
                iv.setImageResource(R.drawable.ic_event_meeting);
                break;
            case 8:
                iv.setImageResource(R.drawable.ic_event);
                break;
            case 9:
                iv.setImageResource(R.drawable.ic_event);
                break;
            case 10:
                iv.setImageResource(R.drawable.ic_event);
                break;
            case 11:
                iv.setImageResource(R.drawable.ic_webinar);
                break;
            case 12:
                iv.setImageResource(R.drawable.ic_event);
                break;
            case 13:
                iv.setImageResource(R.drawable.ic_event);
                break;
        }
    }

    /**
     * EVENT marks event rows; each other value marks one section header. Ordinals double as the
     * adapter's view types.
     */
    public enum SearchItemType {
        EVENT,
        AT_LOCAL_AP,
        NEAR_LOCAL_AP,
        IN_COUNTRY,
        IN_CONTINENT,
        WW
    }

    private class SearchItemArray {
        /**
         * Header rows are built with a null event; only EVENT rows carry one.
         */
        SearchItemArray(SearchItemType t, AirMateEvent ev) { type = t; evt = ev; }
        public SearchItemType type;
        public AirMateEvent evt;
    }

    // Cache keys are the get_evs scope codes: 1 airport, 2 nearby, 4 country, 5 continent, 6 world wide
    private class SearchLocation {
        private AirMateApplication app;
        String home_airport_code;
        /**
         * Passed to get_evs for scope 2; setCurrent_airport recomputes it from the coordinates of
         * the chosen airport.
         */
        String current_geoindex;
        String home_country_code;
        String home_continent_code;

        /**
         * Trimmed, upper-cased values passed to get_evs and shown in the headers; they stay null
         * when the user geo data is unavailable.
         */
        String current_airport;
        String current_country;
        String current_continent;

        /**
         * An absent key or a key mapped to null both mean not fetched. The loader fills keys on
         * its worker thread, and done_loading_events reads them on the main thread after
         * onPostExecute.
         */
        private HashMap<Integer, ArrayList<AirMateEvent>> cache;

        public SearchLocation(AirMateApplication app) {
            this.app = app;

            // The array is read by position: airport code, geoindex, country code and continent
            // code.
            String[] user_geo = app.nat_hnd.get_user_geo();
            if (user_geo != null) {
                home_airport_code = user_geo[0];
                current_geoindex = user_geo[1];
                home_country_code = user_geo[2];
                home_continent_code = user_geo[3];
                current_airport  = home_airport_code.trim().toUpperCase();
                current_country  = home_country_code.trim().toUpperCase();
                current_continent  = home_continent_code.trim().toUpperCase();
            }
            cache = new HashMap<Integer, ArrayList<AirMateEvent>>();
        }

        /**
         * Key 3 is never checked. A fetch that returns null stores nothing, so that scope stays
         * missing and every later fillItemList starts another load.
         */
        public boolean got_all_cached() {
            if (cache == null) return false;
            if (cache.get(1) == null) return false;
            if (cache.get(2) == null) return false;
            if (cache.get(4) == null) return false;
            if (cache.get(5) == null) return false;
            if (cache.get(6) == null) return false;
            return true;
        }

        // Reads a scope from the cache only; returns null when it has not been fetched.
        private AirMateEvent[] getCachedEvts(int key) {
            ArrayList<AirMateEvent> evtlist = cache.get(key);
            if (evtlist == null) return null;
            // toArray returns a new array, so callers cannot change the cached list through it.
            return evtlist.toArray(new AirMateEvent[0]);
        }

        /**
         * Clears only the airport and nearby scopes; the country, continent and world lists are
         * kept.
         */
        public void setCurrent_airport(String current_airport) {
            if (cache != null) {
                cache.put(1, null);
                cache.put(2, null);
            }
            this.current_airport = current_airport.trim().toUpperCase();
            AirMateAirport[] apList = app.get_airports_basic_data();
            if (apList == null) return;
            int indexFound = -1;
            // Matching ignores case and surrounding blanks, so " abc" and "ABC" both find an entry
            // whose code is "abc".
            for (int i=0; i < apList.length; i++) {
                if (apList[i].code.trim().toUpperCase().equals(this.current_airport)) {
                    indexFound = i;
                    break;
                }
            }
            if (indexFound >= 0) {
                // When the code is not in the table, current_geoindex keeps its previous value, so
                // the nearby scope is fetched around the former position.
                this.current_geoindex = app.nat_hnd.cmp_gidx(apList[indexFound].latitude, apList[indexFound].longitude);
            }
        }

        /**
         * Clears the country, continent and world keys, so the next load refetches those three
         * scopes and keeps both airport lists.
         */
        public void setCurrent_continent(String current_continent) {
            if (cache != null) {
                cache.put(6, null);
                cache.put(5, null);
                cache.put(4, null);
            }
            this.current_continent = current_continent.trim().toUpperCase();
        }

        /**
         * Same invalidation as setCurrent_continent: keys 4, 5 and 6 are cleared, and keys 1 and 2
         * stay cached.
         */
        public void setCurrent_country(String current_country) {
            if (cache != null) {
                cache.put(6, null);
                cache.put(5, null);
                cache.put(4, null);
            }
            this.current_country = current_country.trim().toUpperCase();
        }

        /**
         * Fetches scope 1 for current_airport only when it is uncached, and caches the result only
         * when get_evs returns non-null. The loader ignores the return value; the display reads
         * the cache.
         */
        public AirMateEvent[] getEvtsFromCurrentAirport() {
            AirMateEvent[] tmp_ret;
            ArrayList<AirMateEvent> evtlist = cache.get(1);
            if (evtlist == null) {
                evtlist = new ArrayList<AirMateEvent>();
                tmp_ret = app.nat_hnd.get_evs(1,
                                              current_airport);
                if (tmp_ret != null) {
                    for (int i=0; i<tmp_ret.length; i++)
                        evtlist.add(tmp_ret[i]);
                    cache.put(1, evtlist);
                }
            } else {
                tmp_ret = new AirMateEvent[evtlist.size()];
                for (int i=0; i<evtlist.size(); i++)
                    tmp_ret[i] = evtlist.get(i);
            }
            return tmp_ret;
        }

        /**
         * Same pattern as the airport fetch, keyed by current_geoindex under scope 2.
         */
        public AirMateEvent[] getEvtsFromNearbyCurrentAirport() {
            AirMateEvent[] tmp_ret;
            ArrayList<AirMateEvent> evtlist = cache.get(2);
            if (evtlist == null) {
                evtlist = new ArrayList<AirMateEvent>();
                tmp_ret = app.nat_hnd.get_evs(2,
                                              current_geoindex);
                if (tmp_ret != null) {
                    for (int i=0; i<tmp_ret.length; i++)
                        evtlist.add(tmp_ret[i]);
                    cache.put(2, evtlist);
                }
            } else {
                tmp_ret = new AirMateEvent[evtlist.size()];
                for (int i=0; i<evtlist.size(); i++)
                    tmp_ret[i] = evtlist.get(i);
            }
            return tmp_ret;
        }

        /**
         * Only events whose get_scope() is at least 3 enter the cache. The array returned on this
         * fetch path is the unfiltered get_evs result.
         */
        public AirMateEvent[] getEvtsFromCurrentCountry() {
            AirMateEvent[] tmp_ret;
            ArrayList<AirMateEvent> evtlist = cache.get(4);
            if (evtlist == null) {
                evtlist = new ArrayList<AirMateEvent>();
                tmp_ret = app.nat_hnd.get_evs(4,
                                              current_country);
                if (tmp_ret != null) {
                    for (int i = 0; i<tmp_ret.length; i++) {
                        if (tmp_ret[i].get_scope() >= 3)
                            evtlist.add(tmp_ret[i]);
                    }
                    cache.put(4, evtlist);
                }
            } else {
                tmp_ret = new AirMateEvent[evtlist.size()];
                for (int i=0; i<evtlist.size(); i++)
                    tmp_ret[i] = evtlist.get(i);
            }
            return tmp_ret;
        }

        /**
         * Same pattern as the airport fetch, keyed by current_continent under scope 5, with no
         * scope filter at fetch time.
         */
        public AirMateEvent[] getEvtsFromCurrentContinent() {
            AirMateEvent[] tmp_ret;
            ArrayList<AirMateEvent> evtlist = cache.get(5);
            if (evtlist == null) {
                evtlist = new ArrayList<AirMateEvent>();
                tmp_ret = app.nat_hnd.get_evs(5,
                                              current_continent);
                if (tmp_ret != null) {
                    for (int i=0; i<tmp_ret.length; i++)
                        evtlist.add(tmp_ret[i]);
                    cache.put(5, evtlist);
                }
            } else {
                tmp_ret = new AirMateEvent[evtlist.size()];
                for (int i=0; i<evtlist.size(); i++)
                    tmp_ret[i] = evtlist.get(i);
            }
            return tmp_ret;
        }

        /**
         * Scope 6 is queried with an empty location string. Only events whose get_scope() is at
         * least 4 are cached.
         */
        public AirMateEvent[] getEvtsWorldWide() {
            AirMateEvent[] tmp_ret;
            ArrayList<AirMateEvent> evtlist = cache.get(6);
            if (evtlist == null) {
                evtlist = new ArrayList<AirMateEvent>();
                tmp_ret = app.nat_hnd.get_evs(6,
                                              "");
                if (tmp_ret != null) {
                    for (int i = 0; i < tmp_ret.length; i++) {
                        if (tmp_ret[i].get_scope() >= 4)
                            evtlist.add(tmp_ret[i]);
                    }
                    cache.put(6, evtlist);
                }
            } else {
                tmp_ret = new AirMateEvent[evtlist.size()];
                for (int i=0; i<evtlist.size(); i++)
                    tmp_ret[i] = evtlist.get(i);
            }
            return tmp_ret;
        }
    }

    /**
     * icon 1 sets the info icon, 2 the alert icon, and any other value sets none. OK only closes
     * the dialog.
     */
    public void dialog_box(Context ctx, String title, String text, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(text).setTitle(title);
        if (icon == 1)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else if (icon == 2)
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    AppCompatButton btn_add;

    /**
     * Opens a searchable country picker; the adapter is kept in the ca field so the listeners
     * below can reach it.
     */
    private void handle_country() {
        ca = new CountryAdapter(app, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog_seapick = builder.setView(R.layout.dialog_country)
                .show();
        final EditText et_search_field = (EditText)dialog_seapick.findViewById(R.id.et_search_field);
        final ListView lv_items = (ListView)dialog_seapick.findViewById(R.id.lv_items);
        lv_items.setAdapter(ca);

        et_search_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters the adapter, and the click handler then maps a position
                // through filtered_country_codes, so clicks follow the filtered order.
                ca.getFilter().filter(s.toString());
                lv_items.invalidateViews();
            }
        });

        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Changing the country clears scopes 4 to 6, so this fillItemList normally starts
                // a load before the dialog closes.
                location.setCurrent_country(ca.filtered_country_codes.get(position));
                fillItemList(true);
                dialog_seapick.dismiss();
            }
        });
    }

    private void handle_continent() {
        // The local adapter hides the ca field inside this method; the search field is hidden
        // because this list is not filtered.
        final ContinentAdapter ca = new ContinentAdapter(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog_seapick = builder.setView(R.layout.dialog_country)
                .show();

        final EditText et_search_field = (EditText)dialog_seapick.findViewById(R.id.et_search_field);
        et_search_field.setVisibility(View.GONE);

        final ListView lv_items = (ListView)dialog_seapick.findViewById(R.id.lv_items);
        lv_items.setAdapter(ca);
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes continents_codes directly, so that array must be in the
                // same order as the rows.
                location.setCurrent_continent(ca.continents_codes[position]);
                fillItemList(true);
                dialog_seapick.dismiss();
            }
        });
    }

    /**
     * Builds the airport search dialog in code: a prompt, an autocomplete field and a live count
     * of matches.
     */
    private void handle_home_airport() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Resources res  = getResources();
        TextView message = new TextView(this);
        actview_airport = new AutoCompleteTextView(this);
        airport_search_dialog_resnb = new TextView(this);
        // Converts 5 dp and 10 dp to pixels for the current screen density.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
        int margin_y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());

        LinearLayout.LayoutParams txtParms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        txtParms.setMargins(margin,margin_y,margin,margin);
        message.setLayoutParams(txtParms);

        LinearLayout.LayoutParams txtParms2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        txtParms2.setMargins(margin,margin,margin,margin);
        actview_airport.setLayoutParams(txtParms2);
        airport_search_dialog_resnb.setLayoutParams(txtParms2);
        airport_search_dialog_resnb.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        actview_airport.setHint(res.getString(R.string.airport_search_hint));
        builder.setTitle(res.getString(R.string.settings_airport));
        message.setText(res.getString(R.string.text_airport_search));
        builder.setIcon(R.drawable.ic_search);

        actview_airport.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs get_airport_code on each edit only to show a count, which also updates
                // found_code whenever exactly one airport matches.
                int res_nb = get_airport_code(s.toString().trim());
                Resources res  = getResources();
                // -1 (empty input or no table) is shown as 0; a count of 1 takes the singular
                // word.
                if (res_nb == -1) res_nb = 0;
                String txt = res_nb + " ";
                String suffix = (res_nb == 1) ? res.getString(R.string.airport).toLowerCase() : res.getString(R.string.airports).toLowerCase();
                txt += suffix;
                airport_search_dialog_resnb.setText(txt);
            }
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        LinearLayout airport_search_dialog_font = new LinearLayout(this);
        airport_search_dialog_font.setOrientation(LinearLayout.VERTICAL);
        airport_search_dialog_font.addView(message);
        airport_search_dialog_font.addView(actview_airport);
        airport_search_dialog_font.addView(airport_search_dialog_resnb);
        builder.setView(airport_search_dialog_font);

        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        };
        builder.setPositiveButton(res.getString(R.string.search), onclick);
        builder.setNegativeButton(res.getString(R.string.cancel), onclick);

        airport_search_dialog = builder.create();
        airport_search_dialog.show();

        // Replacing the button listener after show() stops the dialog from closing on its own, so
        // it stays open when the code is invalid.
        Button posButton = airport_search_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errtitle;
                String errmsg;

                Resources res  = getResources();
                String prefix = actview_airport.getText().toString();
                int nb_airports = get_airport_code(prefix);
                // No match shows an error and leaves the dialog open so the text can be corrected.
                if (nb_airports == 0) {
                    errtitle = res.getString(R.string.errtitle_invalid_airport_code);
                    errmsg = String.format(res.getString(R.string.errtext_invalid_airport_code), prefix);
                    alert_box(EventsActivity.this, errtitle, errmsg, true);
                }
                else if (nb_airports == 1) {
                    // Exactly one match: get_airport_code has just set found_code, which becomes
                    // the current airport before the reload.
                    location.setCurrent_airport(found_code);
                    fillItemList(true);
                    airport_search_dialog.dismiss();
                }
                else {
                    // Several matches hand the prefix to AirportSearchActivity; its choice returns
                    // through onActivityResult as result_code.
                    airport_search_dialog.dismiss();
                    Intent myIntent = new Intent(EventsActivity.this, AirportSearchActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    myIntent.putExtra("prefix", prefix.trim());
                    myIntent.putExtra("back_title", res.getString(R.string.settings));
                    startActivityForResult(myIntent, RESULT_AIRPORT_SEARCH);
                }
            }
        });

        Button negButton = airport_search_dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                airport_search_dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the launch-time check on each resume.
        boolean res = app.check_not_resume_killed_app(this);
        if (res == false) {

        }
    }

    /**
     * Counts the airports matching a prefix, ignoring case and surrounding blanks, and returns -1
     * for an empty prefix or no table. A three-letter prefix matches a code start or an exact
     * iata. One, two or four letters match a code start only. Longer text matches a code start or
     * any part of the name. Cities are tried only when nothing matched.
     */
    private int get_airport_code(String prefix) {
        prefix = prefix.trim().toLowerCase();
        if (prefix.equals("")) return -1;
        if (airports == null) return -1;

        int nb_results = 0;
        boolean b;
        String first_code = null;
        String tcode;
        String tcity;
        String tairport;
        String liataircode;

        for (int i = 0; i < airports.length; i++) {
            tcode = airports[i].code.toLowerCase();
            b = false;
            // For "abc", an airport counts if its code starts with "abc" or its iata equals "abc";
            // the iata is only checked when the code fails.
            if (prefix.length() == 3) {
                if (tcode.startsWith(prefix)) {
                    b = true;
                } else {
                    liataircode = airports[i].iata.toLowerCase();
                    if (liataircode.equals(prefix))
                        b = true;
                }
            } else if (prefix.length() <= 4) {
                if (tcode.startsWith(prefix))
                    b = true;
            } else if (prefix.length() > 4) {
                if (tcode.startsWith(prefix)) {
                    b = true;
                } else {
                    tairport = airports[i].name.toLowerCase();
                    if (tairport.contains(prefix))
                        b = true;
                }
            }
            if (b) {
                nb_results++;
                if (first_code == null)
                    first_code = airports[i].code;
            }
        }
        // City fallback: with no code or name match, "ab" counts every airport whose city starts
        // with "ab".
        if (nb_results == 0) {
            for (int i = 0; i < airports.length; i++) {
                tcity = airports[i].city.toLowerCase();
                if (tcity.startsWith(prefix)) {
                    nb_results++;
                    if (first_code == null)
                        first_code = airports[i].code;
                }
            }
        }
        // first_code is stored even when several airports match, but it is copied to found_code
        // only for a single match.
        if (nb_results == 1) found_code = first_code;
        return nb_results;
    }

    /**
     * Like dialog_box but with a boolean choice between the alert and info icons.
     */
    private void alert_box(Context ctx, String title, String text, boolean bError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(text).setTitle(title);
        if (bError)
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        else
            builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Replies from both AirportSearchActivity and AddEventActivity arrive here, since they
        // share the request code.
        if (requestCode == RESULT_AIRPORT_SEARCH) {
            if(resultCode == RESULT_OK) {
                if (data.getExtras() != null) {
                    getResources().getString(R.string.settings_not_specified);
                    String result = data.getExtras().getString("result_code", "");
                    // An empty or missing result_code leaves the location unchanged.
                    if ((result == null) || (result.length() == 0)) {
                        return;
                    }
                    else {
                        // Clears the airport and nearby scopes and reloads them for the returned
                        // code.
                        location.setCurrent_airport(result);
                        fillItemList(true);
                    }
                }
            }
        }
    }


    /**
     * Downloads one picture URL into a Bitmap off the main thread and sets it on the view only if
     * this task is still the one tagged on it.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
            // Tagging replaces any earlier task's tag, so when several downloads race for a
            // recycled view only the newest can set its bitmap.
            bmImage.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                URL url = new URL(urldisplay);
                URLConnection connection = url.openConnection();
                // Allows the connection to use a response cache when one is installed, so rows
                // that rebind the same picture may skip the network.
                connection.setUseCaches(true);
                InputStream input = connection.getInputStream();
                try {
                    mIcon11 = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } catch (Exception e) {
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result is ignored, and a view now tagged by a newer task is left alone.
            if (result != null && bmImage.getTag() == this)
                bmImage.setImageBitmap(result);
        }
    }

    /**
     * Fetches the five scopes in a fixed order on a worker thread, then hands control back to the
     * activity on the main thread.
     */
    private class EventsLoaderTask extends AsyncTask<Object, String, Integer> {
        private AirMateApplication app;
        private EventsActivity act;
        private SearchLocation loc;
        private Boolean invalidate;

        @Override
        protected Integer doInBackground(Object... params) {
            // Expects exactly the four parameters passed by fillItemList.
            if (params.length != 4) return null;
            app = (AirMateApplication)params[0];
            act = (EventsActivity)params[1];
            loc = (SearchLocation)params[2];
            invalidate = (Boolean)params[3];

            // Cancellation is checked between the fetches, so a cancelled load stops after the
            // current get_evs call returns.
            if (isCancelled()) return 0;

            if (loc != null) {
                // Each getter stores its result in the shared cache; return values are ignored
                // because done_loading_events reads the cache.
                loc.getEvtsFromCurrentAirport();
                if (isCancelled()) return 0;
                loc.getEvtsFromNearbyCurrentAirport();
                if (isCancelled()) return 0;
                loc.getEvtsFromCurrentCountry();
                if (isCancelled()) return 0;
                loc.getEvtsFromCurrentContinent();
                if (isCancelled()) return 0;
                loc.getEvtsWorldWide();
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread, where the fields set in doInBackground are visible, and
            // rebuilds the list from the now filled cache.
            act.done_loading_events(invalidate);
        }
    }
}
