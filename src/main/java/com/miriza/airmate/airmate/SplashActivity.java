/*
 * Entry screen that prepares app-wide data and then routes the user to registration, activation or
 * the flight-plan screen. onCreate handles the exit and restart extras, installs the HTTP cache
 * and asks for storage permission. onResume starts an InitTask whose background step copies core
 * assets, opens the native handle, validates the database and loads purchases. The result returns
 * to done_setup_init_and_splash on the UI thread, which picks an error screen or schedules the
 * landing screen after a short delay. While the permission dialog is open, the landing intent is
 * parked and started from the permission callback; once main has launched, later resumes skip
 * initialization.
 */
package com.miriza.airmate.airmate;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SplashActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Delay between the end of initialization and the landing-screen launch.
     */
    private final int splash_interval = 50; // Millis
    /**
     * Registration state from the native handle: 0 means not registered, 1 registered but not
     * activated, and any other value leads to the flight-plan screen. It is set in setup_nl during
     * the background task and read once the task completes.
     */
    int user_status;
    /**
     * True while the storage permission dialog is pending; accessed through the synchronized
     * getter and setter.
     */
    private boolean checking_storage_permissions;
    private AirMateApplication app;
    /**
     * Landing intent held back while the permission dialog is open, then started by
     * onRequestPermissionsResult.
     */
    private Intent intent_to_run;
    /**
     * Set once the main screen has been started, so later resumes skip initialization.
     */
    private boolean launched_main;
    private InitTask initializer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        checking_storage_permissions = false;
        intent_to_run = null;
        launched_main = false;
        initializer = null;

        // Exit immediately (i.e. stop recursion).
        if(getIntent().getExtras() != null){
            if(getIntent().getExtras().getBoolean("exitnow", false)){
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
        }

        // Relaunches the app
        if(getIntent().getExtras() != null){
            // restartnow schedules this activity to start again 100 ms later through AlarmManager,
            // then kills the current process so the relaunch begins in a fresh process.
            if(getIntent().getExtras().getBoolean("restartnow", false)){
                Intent restart_intent = new Intent(this, SplashActivity.class);
                PendingIntent pending_intent;
                pending_intent = PendingIntent.getActivity(this, 123456,
                        restart_intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Start via AlarmManager
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending_intent);

                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        // Setup caching
        File httpCacheDir = new File(getCacheDir(), "http");
        try {
            // Installs a 10 MiB disk cache for HTTP responses; an exception only leaves requests
            // uncached.
            HttpResponseCache.install(httpCacheDir, 10 * 1024 * 1024);
        }catch (Exception ignored){}

        app = (AirMateApplication) getApplication();

        // May open the permission dialog; initialization still starts in onResume regardless, and
        // the landing launch waits on the flag.
        check_storage_perms_marshmallow();
    }

    // Request permission to the storage for Android Marshmallow (6) and above.
    public boolean check_storage_perms_marshmallow(){
        // Below API 23, or when permission is already granted, it returns true without touching
        // the flag; otherwise request code 43 ties the answer to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat
                .checkSelfPermission(SplashActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            set_is_getting_permission(true);
            ActivityCompat.requestPermissions(SplashActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    43);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Empty result arrays mean the request was interrupted; the flag is still cleared so a
        // held landing intent is not left waiting.
        if (requestCode == 43 && (permissions.length == 0 || grantResults.length == 0)) {
            this.set_is_getting_permission(false);
            if(intent_to_run != null) startActivity(intent_to_run);
            return;
        }
        // A single storage result clears the flag and releases the held intent whether it was
        // granted or denied; results for other permissions are ignored.
        if (permissions.length == 1 &&
                grantResults.length == 1) {
            if (!permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
            this.set_is_getting_permission(false);
            // If a transition has been setup, run it now
            if(intent_to_run != null) startActivity(intent_to_run);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // After main has launched, returning here either ends the splash when the app flagged a
        // back exit, or brings the existing main screen forward.
        if(launched_main){
            if(app.back_exit_pressed){
                app.back_exit_pressed = false;
                finish();
                return;
            }

            // Launch main directly
            Intent intent;
            intent = new Intent(this, FlightPlansActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }else{
            setup_init_and_splash();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();

        // Flush the HTTP cache
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Synchronized so the permission callback and the delayed launch runnable see a consistent
     * flag value.
     */
    public synchronized boolean get_is_getting_permission() {
        return checking_storage_permissions;
    }

    public synchronized void set_is_getting_permission(boolean value) {
        checking_storage_permissions = value;
    }

    /**
     * Runs the blocking setup off the UI thread and hands its boolean result back to the activity
     * on the UI thread in onPostExecute.
     */
    private class InitTask extends AsyncTask<Object, String, Integer> {
        private SplashActivity act;
        private boolean rv;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Object... args) {
            // Exactly one argument, the activity, is expected.
            if (args.length != 1) {
                return null;
            }
            act = (SplashActivity) args[0];
            // The setup result is kept in a field because the Integer returned here carries only a
            // status.
            rv =  act.setup_init_and_splash_async();
            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            act.done_setup_init_and_splash(rv);
        }
    }

    private void setup_init_and_splash(){

        // Avoid multiple tasks if tasks in progress
        if(initializer != null){
            if(initializer.getStatus() == AsyncTask.Status.RUNNING){
                return;
            }
            initializer = null;
        }

        // Run initialization in the background
        initializer = new InitTask();
        initializer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

        // Read previously stored connected buddies list (if any)
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // Read on the UI thread while the task runs; a missing key leaves the stored default.
        if(shared_pref != null){
            app.previous_buddies_list = shared_pref.getString(
                    "am_hsettings_last_buddies", "");
        }
    }

    // Split from done_setup_init_and_splash in order to run as an async task.
    private boolean setup_init_and_splash_async(){

        boolean init_ok = setup_adb();
        if(init_ok){
            init_ok = setup_nl();
        }

        // A failed check recopies adb.db, then finishes the activity and kills the process.
        if(!check_adb_consistency()){
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        }

        if(init_ok) {
            // Check GPS/other pviews and copy them over if required.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            double density = metrics.density;
            // Screen density maps to an asset multiplier: 1 or less gives 1, 3 or more gives 3,
            // and anything between gives 2, e.g. 2.75 gives 2.
            int pview_multiplier = 2;
            if(density >= 3){
                pview_multiplier = 3;
            }else if(density <= 1){
                pview_multiplier = 1;
            }
            // Profile view files are copied into files/profile only when the native check fails; a
            // single failed copy is logged and the loop continues.
            if(!app.nat_hnd.check_pvf(this, pview_multiplier)) {
                String foldername = "profile";
                String folderpath = this.getFilesDir().getAbsolutePath() + File.separator +
                        foldername;
                File folder = new File(folderpath);
                if (!folder.exists()) {
                    if (!folder.mkdir()) {
                        return false;
                    }
                }
                String [] pview_files = app.nat_hnd.get_pvf(pview_multiplier);
                for(int i=0;i<pview_files.length;i++) {
                    if (!SplashActivity.copy_file_internal_storage(this,
                            folderpath, pview_files[i])) {
                        Log.w("AirMate::Java",
                                "Failed to copy pview file.");
                    }
                }
            }
        }

        // Get purchases (i.e. autorenew/in apps) if network
        boolean is_online = app.is_network_available();
        app.get_purchases(is_online);

        return init_ok;
    }

    /**
     * Runs on the UI thread. A failed init opens the error screen. Users at status 0 or 1 also
     * need the network; without it the network error screen opens and the landing launch is
     * cancelled.
     */
    private void done_setup_init_and_splash(boolean init_ok){

        if (!init_ok) {
            Intent intent = new Intent(this, ErrorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        // Activation/registration are required as landing pages otherwise
        if(user_status == 0 ||
                user_status == 1) {
            if(!app.is_network_available()){
                Intent intent = new Intent(this, NetworkErrorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                init_ok = false;
            }
        }

        // Continue stuff if init ok only
        if(init_ok) {

            Handler handler = new Handler();
            // The landing choice runs after splash_interval ms; if the permission dialog is still
            // open, the intent is parked in intent_to_run instead of started.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    boolean run_main = false;
                    Intent intent;

                    if (user_status == 0) {
                        // Not registered
                        intent = new Intent(SplashActivity.this, RegistrationActivity.class);
                    } else if (user_status == 1) {
                        // Registered but not activated
                        intent = new Intent(SplashActivity.this, ActivationActivity.class);
                    } else {
                        intent = new Intent(SplashActivity.this, FlightPlansActivity.class);
                        run_main = true;
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // Check if permission has been cleared or get the new one.
                    if (get_is_getting_permission()) {
                        intent_to_run = intent;
                    } else {

                        // Only register true as launched main if it is run (i.e. data retrieved OK)
                        if (run_main && !launched_main) {
                            launched_main = true;
                        }
                        startActivity(intent);
                    }
                }
            }, splash_interval);
        }
    }

    /**
     * Both assets are checked and recopied independently, so a failure on the first still lets the
     * second be attempted; either failure makes the result false.
     */
    private boolean setup_adb(){
        // Check if core exists (otherwise copy over)
        boolean init_error = false;
        if(!AirMateApplication.check_internal_storage_file(
                getFilesDir().getAbsolutePath(), "adb.db", "")) {
            if(!SplashActivity.copy_file_internal_storage(this,
                    getFilesDir().getAbsolutePath(), "adb.db")) {
                Log.e("AirMate::Java", "Failed to copy core file, cannot continue.");
                init_error = true;
            }
        }
        // Check if mbt core exists (otherwise copy over)
        if(!AirMateApplication.check_internal_storage_file(getFilesDir().getAbsolutePath(),
                "base.ambtiles",
                "68a811d3e8f97746cc23af8081fbcdcd")) {
            if (!SplashActivity.copy_file_internal_storage(this,
                    getFilesDir().getAbsolutePath(), "base.ambtiles")) {
                Log.e("AirMate::Java",
                        "Failed to copy mbt core file, cannot continue.");
                init_error = true;
            }
        }

        return !init_error;
    }

    // For now only checks airac cycle
    private boolean check_adb_consistency(){

        boolean needs_refresh = false;
        // An empty installed cycle or one not newer than the minimum needs a refresh.
        if(app.installed_airac.equals("")) {
            needs_refresh = true;

        }else {
            if (!app.installed_airac.equals("1904")) {
                if (AirMateApplication.airac_gt(app.installed_airac,
                        "1904") == 0) {
                    needs_refresh = true;
                }
            }
        }

        // Needs refresh of adb.db - copy it over again
        if(needs_refresh){
            if (!SplashActivity.copy_file_internal_storage(this,
                    getFilesDir().getAbsolutePath(), "adb.db")) {
                Log.e("AirMate::Java", "Failed to copy core file, cannot continue.");
            }
            return false;
        }else{
            return true;
        }
    }

    /**
     * Creates the native handle when absent or marked failed, then fills application-wide state
     * from it. Charts, continents and settings are fetched only while still null, so values kept
     * from an earlier run survive; AIRAC values, user status and topographic maps are refreshed on
     * every run.
     */
    public boolean setup_nl(){
        // If invalid handle, recreate it (i.e. if exception from native lib that was caught)
        if(app.nat_hnd == null || app.nat_hnd.init_failed()) {
            app.nat_hnd = new AirMateNativeHandle(this.getFilesDir().getAbsolutePath());
        }
        if(app.nat_hnd.init_failed()){
            return false;
        }

        // Get the locale
        app.get_locale();

        // These two calls fill the current and installed cycle fields that check_adb_consistency
        // reads.
        app.airac = app.nat_hnd.get_car(0);
        app.installed_airac = app.nat_hnd.get_car(1);

        user_status = app.nat_hnd.get_user_status();

        // Get charts data, only if current charts is not initialized yet.
        if (app.current_charts_data == null) {
            app.current_charts_data = app.nat_hnd.get_cd();
        }

        // Get continents from supported country codes
        if(app.current_country_continents == null) {
            app.current_country_continents = app.nat_hnd.get_country_codes_continents(false);
        }

        // Get topographic maps
        boolean network_status = app.is_network_available();
        app.topographic_maps = app.nat_hnd.get_tm(network_status);

        if(app.settings == null) {
            app.settings = app.nat_hnd.get_sts();
        }

        return true;
    }

    //Returns a BitmapDrawable
    public Drawable resize_drawable (int drawable_id) {
        Display display = getWindowManager().getDefaultDisplay();

        //Grab the screen width
        double width = display.getWidth();

        //Grab an instance of the drawable we want to resize
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(drawable_id);

        //Get dimensions of drawable image
        int h = bd.getBitmap().getHeight();
        int w = bd.getBitmap().getWidth();

        //Resize drawable image
        int nh = (int) (h * (width / w));

        //Decode drawable resource
        Bitmap b = BitmapFactory.decodeResource(getResources(), drawable_id);

        //Create resized bitmap using the decoded resource
        Bitmap bitmapResized = resize_bitmap(b, nh, (int) width);

        //Create the drawable
        return new BitmapDrawable(getResources(),bitmapResized);
    }

    //Resizes a Bitmap image
    public Bitmap resize_bitmap(Bitmap bitmap, int h, int w) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale((float)w/width, (float)h/height);
        // recreate the new Bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Replaces any existing file with the asset of the same name; the buffer is sized from
     * available() and filled by one read. Any exception returns false, and the finally block
     * closes whichever stream is still open.
     */
    private static boolean copy_file_internal_storage(Context ctx,
                                                      String local_path, String filename){
        int in_size = 0;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            File file = new File(local_path, filename);
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();

            // Copy the file over
            AssetManager am = ctx.getResources().getAssets();
            in = am.open(filename);
            in_size = in.available();
            byte[] buffer = new byte[in_size];
            in.read(buffer);
            in.close();

            fos = new FileOutputStream(file);
            fos.write(buffer);
            fos.close();
        }catch(Exception exception){
            return false;
        }finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
        }
        Log.i("AirMate::Java", "First time launch; copied core files to internal storage successfully (" +
                in_size + " byte(s)).");

        return true;
    }

    /**
     * Converts bytes to lowercase hex; adding 0x100 before formatting and dropping the first digit
     * keeps a leading zero, e.g. 0x0A becomes "10a" and then "0a".
     */
    private static String md5_hash2str(byte[] b) {
        String rs = "";
        for (int i=0; i<b.length; i++) {
            rs += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return rs.toLowerCase();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // Exit immediately (i.e. stop recursion) - now for onNewIntent.
        if(intent.getExtras() != null) {
            if (intent.getExtras().getBoolean("exitnow", false)) {

                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        // Relaunches the app
        if(intent.getExtras() != null){
            if(intent.getExtras().getBoolean("restartnow", false)){
                Intent restart_intent = new Intent(this, SplashActivity.class);
                PendingIntent pending_intent;
                pending_intent = PendingIntent.getActivity(this, 123456,
                        restart_intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Start via AlarmManager
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                        pending_intent);

                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
}
