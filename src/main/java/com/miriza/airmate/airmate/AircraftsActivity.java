/*
 * Shows the user's saved aircraft in a list and lets them open, add or delete entries. onResume
 * reads the active profile's sync flag and calls load_data, which runs BasicDataLoaderTask on the
 * thread pool. That task fetches aircraft types, resyncs remote aircraft when the last sync in
 * preferences is old enough, and then reads the user aircraft. Its onPostExecute refills
 * local_aircrafts and hands over to done_loading_basic_data and display_ui. display_ui builds the
 * adapter and starts ACFTImagesDownloadTask for aircraft codes with no local image, and the
 * download count is reported back to refresh the list. Both tasks are cancelled in onStop.
 */
package com.miriza.airmate.airmate;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AircraftsActivity extends AppCompatActivity {
    /**
     * Minimum gap, in the units returned by AirMateApplication.get_ts(), between two remote
     * aircraft resyncs; compared against the timestamp stored under
     * am_hsettings_gsync_aircrafts_last.
     */
    private static final int DELAY_RESYNC_REMOTE_AIRCRAFTS = 300;

    private ImageView iview_back;
    private TextView tv_back;
    private TextView tv_title;
    private TextView tv_add;
    private LinearLayout ll_content;
    private LinearLayout ll_loading;

    private ListView lv_content;

    private AirMateApplication app;
    private ArrayList<AirMateAircraft> local_aircrafts;
    private AirMateAircraft[] aircraft_types;
    private AirMateAircraft current_sel_aircraft;
    private AircraftArrayAdapter adapter_lv;

    private Resources res;
    private SharedPreferences settings;

    private BasicDataLoaderTask dataloader_basic;
    private ACFTImagesDownloadTask acft_imgdownloader;

    private ArrayList<String> missing_acft_imgs;

    /**
     * Defaults to true and is re-read from the active profile on every onResume; the loader task
     * reads it from its worker thread.
     */
    private boolean syncAircrafts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aircrafts);
        this.syncAircrafts = true;

        this.app = (AirMateApplication) this.getApplication();
        // If the application state check fails, onCreate stops here, so res, settings,
        // local_aircrafts and the views are never set up.
        if (!this.app.check_not_resume_killed_app(this)) return;

        this.res = this.getResources();
        this.local_aircrafts = new ArrayList<>();
        this.aircraft_types = null;
        this.current_sel_aircraft = null;
        this.app.current_aircraft_edit = null;
        this.acft_imgdownloader = null;

        this.settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        this.setup_ui();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!this.app.check_not_resume_killed_app(this)) return;

        AirMateSettings settings_wrapper = this.app.settings.settings.get(this.app.settings.active_profile);
        // A missing profile entry is treated as sync enabled, the same as the setting's default.
        this.syncAircrafts = (settings_wrapper != null) ? settings_wrapper.get_boolean("sync_aircrafts", true) : true;

        this.load_data();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.dataloader_basic != null) {
            // Only a task in RUNNING state is cancelled; the reference is dropped either way, so a
            // later load or download starts a fresh task.
            if (this.dataloader_basic.getStatus() == AsyncTask.Status.RUNNING)
                this.dataloader_basic.cancel(true);
            this.dataloader_basic = null;
        }

        if (this.acft_imgdownloader != null) {
            if (this.acft_imgdownloader.getStatus() == AsyncTask.Status.RUNNING)
                this.acft_imgdownloader.cancel(true);
            this.acft_imgdownloader = null;
        }
    }


    private void setup_ui() {
        this.iview_back = (ImageView) this.findViewById(R.id.img_topmenu_back);
        this.tv_back = (TextView) this.findViewById(R.id.text_topmenu_back);
        this.tv_title = (TextView) this.findViewById(R.id.text_topmenu_title_center);
        this.tv_add = (TextView) this.findViewById(R.id.text_topmenu_title_right);

        this.ll_content = (LinearLayout) this.findViewById(R.id.content_main);
        this.ll_loading = (LinearLayout) this.findViewById(R.id.content_loading);

        this.lv_content = (ListView) this.findViewById(R.id.lv_content);

        View.OnClickListener click_listener = new View.OnClickListener() {
            public void onClick(View v) {
                handle_click_back();
            }
        };

        this.tv_back.setOnClickListener(click_listener);
        this.iview_back.setOnClickListener(click_listener);
    }


    private void set_loading(boolean loading) {
        // Does nothing before setup_ui has found both panels.
        if (this.ll_content == null) return;
        if (this.ll_loading == null) return;

        if (!loading) {
            this.ll_loading.setVisibility(View.GONE);
            this.ll_content.setVisibility(View.VISIBLE);
        }
        else {
            this.ll_content.setVisibility(View.GONE);
            this.ll_loading.setVisibility(View.VISIBLE);
        }
    }


    private void load_data() {
        // The loading panel stays visible until display_ui calls set_loading(false), so a failed
        // load leaves it shown.
        this.set_loading(true);

        // Any previous loader still running is cancelled before a new one replaces it, for example
        // when a delete triggers a reload.
        if (this.dataloader_basic != null) {
            if (this.dataloader_basic.getStatus() == AsyncTask.Status.RUNNING)
                this.dataloader_basic.cancel(true);
            this.dataloader_basic = null;
        }

        this.dataloader_basic = new BasicDataLoaderTask();
        this.dataloader_basic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.app, this);
    }


    private void done_loading_basic_data(int err_code) {
        // Only a successful load with types present reaches display_ui; on error code -1 the list
        // is left as it was.
        if (err_code == 0 && this.aircraft_types != null) {
            this.app.aircraft_types = this.aircraft_types;

            Locale[] locales = Locale.getAvailableLocales();

            for (Locale loc : locales) {
                String country = loc.getCountry();
            }

            this.display_ui();
        }
    }

    private void handle_missing_acft_images() {
        if (this.missing_acft_imgs == null) return;
        if (this.missing_acft_imgs.size() == 0) return;
        if (!this.app.is_network_available()) return;

        // Replaces any running downloader so that only one download batch is active at a time.
        if (this.acft_imgdownloader != null && this.acft_imgdownloader.getStatus() == AsyncTask.Status.RUNNING)
            this.acft_imgdownloader.cancel(true);
        this.acft_imgdownloader = new ACFTImagesDownloadTask();
        this.acft_imgdownloader.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, this.app, this, this.missing_acft_imgs);
    }

    private void display_ui() {
        View.OnClickListener add_listener = new View.OnClickListener() {
            public void onClick(View v) {
                handle_click_add();
            }
        };

        this.tv_add.setOnClickListener(add_listener);

        // Compute missing aircraft images
        this.missing_acft_imgs = new ArrayList<>();

        // check_image_acft is asked about each aircraft code; codes without a local image are
        // queued for download.
        for (int i = 0; i < this.local_aircrafts.size(); i++) {
            if (!AirMateAircraft.check_image_acft(this.getApplicationContext(), this.local_aircrafts.get(i).code, true))
                this.missing_acft_imgs.add(this.local_aircrafts.get(i).code);
        }

        // Filter duplicate entries
        Set<String> filter_set = new HashSet<>();
        // Passing the list through a HashSet removes repeated codes, so [A, B, A] becomes two
        // entries, in no guaranteed order.
        filter_set.addAll(this.missing_acft_imgs);
        this.missing_acft_imgs.clear();
        this.missing_acft_imgs.addAll(filter_set);
        filter_set.clear();

        // Start background loading of aircraft images
        if (this.missing_acft_imgs.size() > 0)
            this.handle_missing_acft_images();

        // Display aircrafts in ListView object
        this.adapter_lv = new AircraftArrayAdapter(this.local_aircrafts, this, this.app);
        // The download started just above reports back through onPostExecute, which runs on the UI
        // thread only after this method returns, so adapter_lv is already set by then.
        this.lv_content.setAdapter(this.adapter_lv);
        this.lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AirMateAircraft acft = (AirMateAircraft) parent.getItemAtPosition(position);
                if (acft != null)
                    handle_click_aircraft(acft);
            }
        });

        this.lv_content.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                AirMateAircraft acft = (AirMateAircraft) parent.getItemAtPosition(pos);
                if (acft != null)
                    handle_longclick_aircraft(acft);
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });

        this.set_loading(false);
    }


    public void handle_click_aircraft(AirMateAircraft acft) {
        // AircraftEditActivity reads the aircraft from the shared application field rather than
        // from the intent.
        this.app.current_aircraft_edit = acft;
        Intent intent = new Intent(this, AircraftEditActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing AircraftEditActivity instance in the task
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
    }


    public void handle_longclick_aircraft(AirMateAircraft acft) {
        // Remembers the aircraft for the dialog callback, which reads and clears it so a second
        // tap on the menu does nothing.
        this.current_sel_aircraft = acft;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(res.getString(R.string.edit));
        cmds.add(res.getString(R.string.delete));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, cmds);

        DialogInterface.OnClickListener dlg_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AirMateAircraft acft = current_sel_aircraft;
                if (acft == null) return;
                current_sel_aircraft = null;

                // Item positions follow the order of cmds: 0 is edit and 1 is delete.
                if (which == 0) // edit
                    handle_click_aircraft(acft);
                else if (which == 1) // delete
                    handle_delete_aircraft(acft, false);
            }
        };

        builder.setAdapter(adapter, dlg_listener);
        builder.create().show();
    }


    public void handle_delete_aircraft(AirMateAircraft acft, boolean confirmed) {
        if (confirmed) {
            // The confirmed path acts on current_sel_aircraft, which was set when the confirmation
            // dialog was built, and ignores the acft argument.
            if (this.current_sel_aircraft == null)
                return;

            // The second argument is true only when sync is enabled and the network is up.
            this.app.nat_hnd.del_uac(this.current_sel_aircraft, this.syncAircrafts && this.app.is_network_available());
            this.current_sel_aircraft = null;
            Toast.makeText(this, this.res.getString(R.string.aircrafts_deleted), Toast.LENGTH_SHORT).show();
            // Reloads the whole list so that the deleted entry disappears.
            this.load_data();
        }
        else {
            // Set again here because the long-press menu cleared it before calling this method.
            this.current_sel_aircraft = acft;

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // The aircraft travels through current_sel_aircraft, so null is passed
                            // as the argument.
                            handle_delete_aircraft(null, true);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.res.getString(R.string.aircrafts_aircraft_confirm));
            builder.setMessage(this.res.getString(R.string.aircrafts_aircraft_confirm_full));
            builder.setPositiveButton(this.res.getString(R.string.yes), dialogClickListener);
            builder.setNegativeButton(this.res.getString(R.string.no), dialogClickListener);
            builder.create().show();
        }
    }


    public void handle_click_add() {
        this.app.current_aircraft_edit = null;
        Intent intent = new Intent(this, AircraftEditActivity.class);
        // add_mode together with a null current_aircraft_edit opens the edit screen for a new
        // aircraft.
        intent.putExtra("add_mode", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
    }


    public void handle_click_back() {
        this.finish();
    }


    public void handle_acft_imgs_loaded(int numloaded) {
        // A count of 0, or -1 for a parameter error, leaves the list as it is.
        if (numloaded > 0)
            this.adapter_lv.notifyDataSetChanged();
    }


    /**
     * Expects exactly (AirMateApplication, AircraftsActivity). It fills the activity's
     * aircraft_types from the worker thread and local_aircrafts on the UI thread.
     */
    private class BasicDataLoaderTask extends AsyncTask<Object, String, Integer> {
        private AircraftsActivity act;
        private AirMateApplication app;
        private SharedPreferences settings;
        private AirMateAircraft[] user_acfts;

        @Override
        protected Integer doInBackground(Object... params) {
            // -1 => wrong/null params or user aircrafts could not be loaded
            // 0 => no error

            if (params.length != 2) return -1;
            this.app = (AirMateApplication) params[0];
            this.act = (AircraftsActivity) params[1];
            if ((this.app == null) || (this.act == null)) return -1;

            // Written to the activity field from the worker thread; a null result becomes an empty
            // array so that done_loading_basic_data sees a non-null value.
            this.act.aircraft_types = this.app.nat_hnd.get_artps();
            if (this.act.aircraft_types == null) this.act.aircraft_types = new AirMateAircraft[0];

            // Resync remote aircrafts unless disabled or the last sync is recent enough
            boolean reload_remote = true;

            // When the activity has no preferences, reload_remote stays true and the resync runs
            // on every load without a stored timestamp.
            if (this.act.settings != null) {
                if (!AircraftsActivity.this.syncAircrafts)
                    reload_remote = false;
                else {
                    long timestamp = AirMateApplication.get_ts();
                    long last_load = this.act.settings.getLong("am_hsettings_gsync_aircrafts_last", 0);
                    // With a stored time of 800, a current time of 1000 gives 200, which is at
                    // most 300, so the resync is skipped; a stored time of 600 gives 400 and the
                    // resync runs.
                    if (timestamp - last_load <= DELAY_RESYNC_REMOTE_AIRCRAFTS)
                        reload_remote = false;
                }
            }

            if (reload_remote) {
                this.app.nat_hnd.gfp(false, false, false, false, true);
                // The sync time is stored only when syncing is enabled and preferences exist;
                // commit() writes it synchronously on this worker thread.
                if (AircraftsActivity.this.syncAircrafts && this.act.settings != null)
                    this.act.settings.edit().putLong("am_hsettings_gsync_aircrafts_last", AirMateApplication.get_ts()).commit();
            }

            // Load user aircrafts
            this.user_acfts = this.app.nat_hnd.get_uacs();
            // A null list yields -1, so onPostExecute leaves local_aircrafts as it was.
            if (this.user_acfts == null) return -1;

            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer err_code) {
            super.onPostExecute(err_code);
            // Cleared and refilled in place on the UI thread rather than replaced.
            if (err_code == 0) {
                // Cleared and refilled on the same list object that the adapter was built on, so
                // notifying it shows the new rows.
                this.act.local_aircrafts.clear();
                for (int i = 0; i < this.user_acfts.length; i++)
                    this.act.local_aircrafts.add(this.user_acfts[i]);
                if (this.act.adapter_lv != null) this.act.adapter_lv.notifyDataSetChanged();
            }
            // Called for both success and error codes; done_loading_basic_data decides whether to
            // display anything.
            this.act.done_loading_basic_data(err_code);
        }
    }


    private class ACFTImagesDownloadTask extends AsyncTask<Object, String, Integer> {
        private AircraftsActivity act;
        private AirMateApplication app;
        private DownloadHelper helper;
        private ArrayList<String> codes;

        @Override
        protected Integer doInBackground(Object... params) {
            // -1 => parameter error
            // otherwise: number of downloaded images

            if (params.length != 3) return -1;
            this.app = (AirMateApplication) params[0];
            this.act = (AircraftsActivity) params[1];
            // Unchecked cast; the caller passes the activity's missing_acft_imgs list.
            this.codes = (ArrayList<String>) params[2];
            if ((this.app == null) || (this.act == null) || (this.codes == null)) return -1;
            // An empty list returns 0 without creating the helper or the image directory.
            if (this.codes.size() == 0) return 0;

            this.helper = new DownloadHelper(this.act.getApplicationContext(), this.app);
            int ndownloaded = 0;
            // If the image directory cannot be ensured, the whole batch fails with -1 and nothing
            // is downloaded.
            if (!AirMateAircraft.ensure_acft_dir_exists(this.act.getApplicationContext()))
                return -1;

            for (int i = 0; i < this.codes.size(); i++) {
                // Cancellation is checked between downloads. A cancelled AsyncTask calls
                // onCancelled instead of onPostExecute, so this partial count is not delivered.
                if (this.isCancelled())
                    return ndownloaded;

                // The image is checked again, so files that appeared since the list was built are
                // not downloaded twice.
                if (!AirMateAircraft.check_image_acft(this.act.getApplicationContext(), this.codes.get(i), true)) {
                    String src = AirMateAircraft.get_acft_img_url(this.app, this.codes.get(i));
                    String dst = AirMateAircraft.get_acft_img_path(this.act.getApplicationContext(), this.codes.get(i));
                    // A code with an empty URL or path is skipped and not counted.
                    if (src.equals("") || dst.equals("")) continue;

                    // Only a positive result from perform_download counts as a downloaded image.
                    if ((this.helper.perform_download(src, dst)) > 0)
                        ndownloaded++;
                }
            }

            return ndownloaded;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer num_downloaded) {
            super.onPostExecute(num_downloaded);
            this.act.handle_acft_imgs_loaded((int) num_downloaded);
        }
    }
}
