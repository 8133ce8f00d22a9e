package com.miriza.airmate.airmate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service for downloading all the elements put into the download queue.
 *
 */

public class AirMateDownloaderService extends Service {

    /**
     * Boolean to setup the progress indication in actual download mode: global or chart-per-chart.
     */
    public final static Boolean PROGRESS_BAR_GLOBAL = true;

    /**
     * Broadcast for triggering GUI updates.
     */
    public final static String BROADCAST_UPDATE_UI = "com.miriza.airmate.airmate.DOWNLOAD_FINISHED";

    /**
     * Delay between polls of the native download status.
     */
    public final static int DELAY_CHECK_NATIVE_MILLISECS = 500;

    /**
     * Notification id.
     */
    public final static int NOTIFY_ID = 1;

    public final static String CHANNEL_ID = "airmate.AirMateDownloaderService.CHANNEL";

    /**
     * Resources.
     */
    private Resources res;

    /**
     * Application ptr.
     */
    private AirMateApplication app;

    /**
     * Thread for updating download status.
     */
    private DownloaderUpdaterTask thread;
    private NotificationManager notify_manager;
    private NotificationCompat.Builder notify_builder;

    private String package_name;

    /**
     * Variables to gather data from the native.
     */
    public static class DownloaderStatus {

        // pointer to the current chart being downloaded.
        public AirMateChart current;

        // is something being downloaded?
        public boolean is_downloading;

        // current download quantity properties.
        public int current_nb_bytes;
        /**
         * -1 in either byte count means the size or progress is not known.
         */
        public int current_total_bytes;

        // queues of elements to be downloaded and already downloaded.
        public ArrayList<AirMateChart> queue_done;

        public ArrayList<AirMateChart> queue_pending;

        public DownloaderStatus() {

            // set default values for member vars incl. arrays.
            current = null;
            is_downloading = false;
            current_nb_bytes = -1;
            current_total_bytes = -1;
            queue_done = new ArrayList<>();
            queue_pending = new ArrayList<>();
        }
    }

    @Override
    public void onCreate() {

        // initially the downloader updater thread is null.
        thread = null;

        // and the notifications is also null.
        notify_manager = null;
        notify_builder = null;

        // set app pointer to null initially.
        app = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // get the app pointer.
        app = (AirMateApplication) getApplication();

        // Returns before res and package_name are set, so the updater task is never started on
        // this path.
        if (app.check_not_resume_killed_app(this) == false) {

            // g them outta here, avoiding to check anything else!
            return Service.START_NOT_STICKY;
        }

        res = getResources();
        package_name = getPackageName();

        // start the download status updater thread.
        start_download_update_thread();

        // Not sticky: if the process is killed, the system does not restart the service, and
        // nothing resumes the polling until a new start command arrives.
        return Service.START_NOT_STICKY;
    }

    private void start_download_update_thread() {

        // Only one updater task may run at a time. A finished task is dropped so a new one can
        // start; one still running makes this start request a no-op.
        if (thread != null) {

            // before trying to start download thread we check if previous download thread has finished!
            if (thread.getStatus() == AsyncTask.Status.FINISHED) {

                // mark it null!
                thread = null;
            }

            // if we still have thread that has not finished we just return! Can't handle more than one download at a time!
            if (thread != null) {
                return;
            }
        }

        // The app-wide flag is set when the task starts working and cleared in onPostExecute, so
        // it also blocks a start while a task from another service instance is still active.
        if (app.get_download_in_progress()) {

            // if we getting here and there's one download ongoing somehow we quit!!
            return;
        }

        // set the manager.
        notify_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ the channel must exist before a notification posted on it can show; older
        // versions use the builder without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            createNotificationChannel();
            notify_builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        else {
            notify_builder = new NotificationCompat.Builder(this);
        }
        notify_builder.setContentTitle(res.getString(R.string.plates_dlnotif_prefix_title) + " - " +
                res.getString(R.string.plates_dlnotif_suffix_title)).setContentText(
                res.getString(R.string.plates_dlnotif_downloading) + "...").setSmallIcon(
                R.drawable.ic_loading);
        notify_builder.setPriority(Notification.PRIORITY_LOW);
        Notification notification = notify_builder.build();
        notify_manager.notify(NOTIFY_ID, notification);

        thread = new DownloaderUpdaterTask();
        // The four arguments must stay in this order (app, manager, builder, service);
        // doInBackground casts them by position and gives up with -1 if there are not exactly
        // four.
        thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, notify_manager, notify_builder, this);

        // The foreground notification uses the same id the task keeps re-posting with notify(), so
        // each poll updates this one notification rather than adding new ones.
        startForeground(NOTIFY_ID, notification);
    }

    private class DownloaderUpdaterTask extends AsyncTask<Object, String, Integer> {

        // put wake lock variable into the task.
        PowerManager.WakeLock wake_lock;
        // and wifi lock...
        private WifiManager.WifiLock wifi_lock;
        // for addressing previous type of pending activity.
        int prev_type;
        // The updated downloaded reports.
        HashMap<String, HashMap<String, HashMap<String, Boolean>>> updated_downloads;
        // true if the download has been canceled.
        boolean canceled;
        // the service that launched the updater task.
        AirMateDownloaderService service;
        // final notification properties.
        String final_title, final_content, final_smallcontent;

        @Override
        protected Integer doInBackground(Object... params) {

            // set the previous type to initialize again at every doInBackground call.
            prev_type = -1;

            // init the updated downloads.
            updated_downloads = new HashMap<>();

            // initially operation is not canceled!
            canceled = false;

            // check we got exactly 4 incoming parameters.
            if (params.length != 4) {
                return -1;
            }

            // cast pointers to correct object.
            AirMateApplication app = (AirMateApplication) params[0];
            NotificationManager notify_manager = (NotificationManager) params[1];
            NotificationCompat.Builder notify_builder = (NotificationCompat.Builder) params[2];
            service = (AirMateDownloaderService) params[3];

            // now let's check wake lock status and properly act.
            // check if we need to allocate the variable.
            if (wake_lock == null) {

                // get the app pointer to allocate wake lock.
                PowerManager power_manager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off while polling. It
                // has no timeout and is released only in onPostExecute.
                wake_lock = power_manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AirMate:AirMateWakeLock");
            }

            // now let's lock/unlock according with request.
            if (wake_lock != null && !wake_lock.isHeld()) {
                wake_lock.acquire();
            }

            // set wifi lock.
            if (wifi_lock == null) {

                // acuire the manager to reach wifi system service.
                WifiManager wifi_manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

                // check if it's OK.
                if (wifi_manager != null) {

                    // create the actual wifi lock.
                    wifi_lock = wifi_manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                            "AirMateWifiLock");
                    // Reference counted, so every acquire needs a release. Acquiring only when not
                    // held keeps the count at one, and the single release in onPostExecute frees
                    // it.
                    wifi_lock.setReferenceCounted(true);
                }
            }

            // now let's lock/unlock according with request.
            if (wifi_lock != null && !wifi_lock.isHeld()) {
                wifi_lock.acquire();
            }

            // Cleared again in onPostExecute. It is not set if the parameter check above returns
            // early.
            app.set_download_in_progress(true);
            AirMateDownloaderService.DownloaderStatus last_status;
            int last_nb_pending;
            int last_nb_done;
            int last_nb_ok;
            int last_nb_error;
            int last_nb_total;
            String str_title = res.getString(R.string.plates_dlnotif_prefix_title);
            String str_suffix_title = res.getString(R.string.plates_dlnotif_suffix_title);
            // The loop leaves only through the two breaks below: an empty status, or no pending
            // and no current chart.
            for (;;) {

                // poll the download status from the native.
                last_status = app.nat_hnd.dm_get();
                // No status yet from the native side: wait one poll interval and ask again.
                if (last_status == null) {
                    SystemClock.sleep(DELAY_CHECK_NATIVE_MILLISECS);
                    continue;
                }

                // check termination.
                if (last_status.queue_pending.size() == 0 && last_status.queue_done.size() == 0 &&
                        last_status.current == null) {

                    // remove notification.
                    notify_manager.cancel(NOTIFY_ID);

                    // fire the final broadcast.
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_UPDATE_UI);
                    LocalBroadcastManager.getInstance(AirMateDownloaderService.this).sendBroadcast(intent);

                    canceled = true;
                    break;
                }

                // set the proper action for notification in any case.
                set_proper_activities_actions(notify_builder, last_status, false);

                last_nb_pending = last_status.queue_pending.size();
                last_nb_done = 0;
                last_nb_error = 0;

                // if any download is complete let's remove from process,
                // update UI views, etc. (status 2: downloaded ok, status 3: download error)
                for (int i = 0; i < last_status.queue_done.size(); i ++) {
                    // A done chart with a status other than 2 or 3 is counted in neither
                    // last_nb_done nor last_nb_error.
                    if (last_status.queue_done.get(i).dl_status == 2) {
                        handle_downloaded(last_status.queue_done.get(i), false, false);
                        last_nb_done++;
                    }
                    else if (last_status.queue_done.get(i).dl_status == 3) {
                        handle_downloaded(last_status.queue_done.get(i), true, false);
                        last_nb_error++;
                    }
                }

                // Example: 3 pending, 2 done and 1 current gives a total of 6.
                last_nb_total = last_status.queue_pending.size() + last_status.queue_done.size();
                if (last_status.current != null) {
                    last_nb_total++;
                }

                // if no download left we finish up all the process properly here.
                if (last_nb_pending == 0 && last_status.current == null) {

                    notify_builder.setContentTitle(str_title + " - " +
                            res.getString(R.string.plates_dlnotif_download_completed));
                    notify_builder.setSmallIcon(R.drawable.ic_file_download);

                    String ok_str;
                    String ok_long_str;
                    String error_str;
                    if (last_nb_done == 1) {
                        ok_str = last_nb_done + "/" + last_nb_total + " " +
                                res.getString(R.string.plates_dlnotif_download_plate_ok) + ".";
                    }
                    else {
                        ok_str = last_nb_done + "/" + last_nb_total + " " +
                                res.getString(R.string.plates_dlnotif_download_plates_ok) + ".";
                    }
                    ok_long_str = ok_str;
                    if (last_nb_error > 0) {
                        if (last_nb_error == 1) {
                            error_str = last_nb_error + " " +
                                    res.getString(R.string.plates_dlnotif_download_error) + ".";
                        }
                        else {
                            error_str = last_nb_error + " " +
                                    res.getString(R.string.plates_dlnotif_download_errors) + ".";
                        }
                        ok_long_str += "\n" + error_str;
                    }
                    final_title = str_title + " - " +
                            res.getString(R.string.plates_dlnotif_download_completed);
                    final_smallcontent = ok_str;
                    final_content = ok_long_str;

                    notify_builder.setContentText(ok_str);
                    notify_builder.setStyle(new NotificationCompat.BigTextStyle().bigText(ok_long_str));
                    // A zero max with indeterminate false removes the progress bar from the
                    // notification.
                    notify_builder.setProgress(0, 0, false);

                    // show the proper cancel/ok icons here!
                    set_proper_activities_actions(notify_builder, last_status, true);

                    // make the final notification dismissable.
                    notify_builder.setOngoing(false);
                    notify_builder.setPriority(Notification.PRIORITY_LOW);
                    notify_manager.notify(NOTIFY_ID, notify_builder.build());

                    // tell the native the last downloads have been handled.
                    app.nat_hnd.dm_fl();

                    // process the final done, handling errors case, as they're not handled in the previous routine.
                    int nb_error = 0;
                    // Completion pass: handle_downloaded is called with is_completion true, so
                    // every done chart is processed again, bypassing the per-chart check. Any
                    // status other than 2 is treated as an error here, not only 3.
                    for (int i = 0; i < last_status.queue_done.size(); i ++) {
                        if (last_status.queue_done.get(i).dl_status != 2) {
                            handle_downloaded(last_status.queue_done.get(i), true, true);
                            nb_error++;
                        }
                        else {
                            handle_downloaded(last_status.queue_done.get(i), false, true);
                        }
                    }

                    // if we have no error, fire UI update now.
                    if (nb_error == 0) {

                        // fire the final broadcast.
                        final Intent intent = new Intent();
                        intent.setAction(BROADCAST_UPDATE_UI);
                        LocalBroadcastManager.getInstance(AirMateDownloaderService.this).sendBroadcast(intent);
                    }

                    // canceled stays false, so onPostExecute reposts the final notification built
                    // from final_title and the two content strings.
                    break;
                }

                // set the current downloading chart name.
                String curr_str;
                int curr_progress;
                last_nb_ok = last_nb_done;
                if (last_status.current != null) {
                    curr_progress = 0;
                    curr_str = res.getString(R.string.plates_dlnotif_downloading) + " '" +
                            last_status.current.name + "' (" + last_status.current.airport + ")...";

                    // Byte counts of -1 mean unknown (see DownloaderStatus). A per-chart
                    // percentage is computed only with a known size, and only when global progress
                    // is off. Example: 512 of 2048 bytes gives 25.
                    if (last_status.current_nb_bytes >= 0 && last_status.current_total_bytes > 0) {

                        if (!PROGRESS_BAR_GLOBAL) {

                            // calculate the progress value.
                            curr_progress = (int) Math.round(
                                    ((double) last_status.current_nb_bytes * 100.0) /
                                            (double) last_status.current_total_bytes);
                            if (curr_progress > 100) {
                                curr_progress = 100;
                            }
                            notify_builder.setProgress(100, curr_progress, false);
                        }
                    }
                    else {
                        if (!PROGRESS_BAR_GLOBAL) {
                            notify_builder.setProgress(100, 0, false);
                        }
                    }
                }
                else {
                    curr_str = res.getString(R.string.plates_dlnotif_downloading) + "...";
                    if (!PROGRESS_BAR_GLOBAL) {
                        notify_builder.setProgress(100, 0, false);
                    }
                }

                String ok_str;
                String ok_long_str;
                String error_long_str;
                if (last_nb_ok == 1) {
                    ok_str = res.getString(R.string.plates_dlnotif_downloading) + " (" +
                            last_nb_ok + "/" + last_nb_total + ")...";
                    ok_long_str = curr_str + "\n" +
                            last_nb_ok + "/" + last_nb_total + " " +
                            res.getString(R.string.plates_dlnotif_download_plate_ok) + ".";
                }
                else {
                    ok_str = res.getString(R.string.plates_dlnotif_downloading) + " (" +
                            last_nb_ok + "/" + last_nb_total + ")...";
                    ok_long_str = curr_str + "\n" +
                            last_nb_ok + "/" + last_nb_total + " " +
                            res.getString(R.string.plates_dlnotif_download_plates_ok) + ".";
                }
                // Global progress counts only successful charts. Example: 3 ok out of 8 gives
                // round(37.5) = 38. Failed charts never advance the bar, so it can end below 100.
                if (PROGRESS_BAR_GLOBAL) {
                    int progr_val = 0;
                    if (last_nb_total > 0) {
                        progr_val = (int) Math.round(((double) last_nb_ok * 100.0) /
                                (double) last_nb_total);
                    }
                    if (progr_val > 100) {
                        progr_val = 100;
                    }
                    notify_builder.setProgress(100, progr_val, false);
                }
                if (last_nb_error > 0) {

                    if (last_nb_error == 1) {
                        error_long_str = last_nb_error + " " +
                                res.getString(R.string.plates_dlnotif_download_error) + ".";
                    }
                    else {
                        error_long_str = last_nb_error + " " +
                                res.getString(R.string.plates_dlnotif_download_errors) + ".";
                    }
                    ok_long_str += "\n" + error_long_str;
                }

                notify_builder.setContentText(ok_str);
                notify_builder.setStyle(new NotificationCompat.BigTextStyle().bigText(ok_long_str));
                notify_builder.setPriority(Notification.PRIORITY_LOW);

                notify_manager.notify(NOTIFY_ID, notify_builder.build());

                // Poll interval; the notification text and progress refresh at most this often.
                SystemClock.sleep(DELAY_CHECK_NATIVE_MILLISECS);
            }

            return 0;
        }

        void set_proper_activities_actions(NotificationCompat.Builder notify_builder,
                                           AirMateDownloaderService.DownloaderStatus last_status, boolean is_final) {

            // Picks where the notification tap leads. Type 0: every chart shares one airport, so
            // it opens that airport's chart list. Type 1: airports differ, so it opens the airport
            // list of the first country seen. Type 2: countries differ, so it opens the country
            // list.
            int cnt;
            int ret_type = 0;
            String curr_airport = "";
            String curr_country = "";
            String curr_chart_filename = "";
            // The current chart decides the target only when both queues are empty; otherwise the
            // first pending chart, then the first done chart, sets the reference airport, country
            // and file name.
            if (last_status.queue_pending.size() == 0 && last_status.queue_done.size() == 0 &&
                    last_status.current != null) {

                // set all the proper variables, irrespective of the final code.
                curr_airport = last_status.current.airport;
                curr_country = last_status.current.country;
                curr_chart_filename = last_status.current.filename;
            }
            else {

                for (cnt = 0; cnt < last_status.queue_pending.size(); cnt++) {

                    if (curr_chart_filename.equals("")) {
                        curr_chart_filename = last_status.queue_pending.get(cnt).filename;
                    }

                    if (curr_airport.equals("")) {
                        curr_airport = last_status.queue_pending.get(cnt).airport;
                    }
                    else if (!last_status.queue_pending.get(cnt).airport.equals(curr_airport) &&
                            ret_type <= 1) {
                        ret_type = 1;
                    }

                    if (curr_country.equals("")) {
                        curr_country = last_status.queue_pending.get(cnt).country;
                    }
                    else if (!last_status.queue_pending.get(cnt).country.equals(curr_country) &&
                            ret_type <= 2) {
                        ret_type = 2;
                    }
                }

                for (cnt = 0; cnt < last_status.queue_done.size(); cnt++) {

                    if (curr_chart_filename.equals("")) {
                        curr_chart_filename = last_status.queue_done.get(cnt).filename;
                    }

                    if (curr_airport.equals("")) {
                        curr_airport = last_status.queue_done.get(cnt).airport;
                    }
                    else if (!last_status.queue_done.get(cnt).airport.equals(curr_airport) &&
                            ret_type <= 1) {
                        ret_type = 1;
                    }

                    if (curr_country.equals("")) {
                        curr_country = last_status.queue_done.get(cnt).country;
                    }
                    else if (!last_status.queue_done.get(cnt).country.equals(curr_country) &&
                            ret_type <= 2) {
                        ret_type = 2;
                    }
                }
            }

            if (ret_type < 0) {
                ret_type = 2;
            }

            // NB: in the final case we must always update so it goes beyond the check.
            if (ret_type != prev_type || is_final) {

                // update the prev type.
                prev_type = ret_type;

                // the last typed intent filled with proper components.
                Intent intent;

                // clear all previous actions, in case we are updating due to canceled routine.
                notify_builder.mActions.clear();

                // the bundle to store data in.
                final Bundle bundle = new Bundle();

                // proper prepare the activity according with queue status.
                if (ret_type == 0) {

                    intent = new Intent(AirMateDownloaderService.this, PlatesChartListActivity.class);
                    bundle.putString("airport_code", curr_airport);
                    bundle.putString("country_code", curr_country);
                    intent.putExtras(bundle);
                    intent.setAction("dl_result");
                }
                else if (ret_type == 1) {

                    intent = new Intent(AirMateDownloaderService.this, PlatesAirportListActivity.class);
                    bundle.putString("code", curr_country);
                    intent.putExtras(bundle);
                    intent.setAction("dl_result");
                }
                else {
                    intent = new Intent(AirMateDownloaderService.this, PlatesCountryListActivity.class);
                }

                // set the proper flags to reset the stack back showing only the proper activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The request code is the current time cut to an int, so successive pending
                // intents get different codes. FLAG_UPDATE_CURRENT replaces the extras of a
                // matching one.
                PendingIntent pending_intent = PendingIntent.getActivity(
                        AirMateDownloaderService.this, (int) System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notify_builder.addAction(R.drawable.ic_ok_check_round, res.getString(R.string.charts),
                        pending_intent);
                notify_builder.setContentIntent(pending_intent);

                // if there are some downloads going on let's show the possibility to interrupt.
                if (!is_final) {

                    Intent cancel_intent = new Intent(AirMateDownloaderService.this, AirMateDownloaderStopService.class);
                    cancel_intent.setAction("dl_cancel");
                    PendingIntent cancel_pending_intent = PendingIntent.getService(
                            AirMateDownloaderService.this, (int) System.currentTimeMillis(),
                            cancel_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notify_builder.addAction(R.drawable.ic_cancel_round, res.getString(R.string.cancel),
                            cancel_pending_intent);
                }
            }
        }

        /**
         * Applies one finished chart to the app: thumbnail, downloaded flag in the chart list, and
         * a UI broadcast. Outside the completion pass, it runs at most once per chart while this
         * task runs.
         */
        private void handle_downloaded(AirMateChart chart, boolean is_error, boolean is_completion) {

            HashMap<String, HashMap<String, Boolean>> current_downloads = null;
            HashMap<String, Boolean> current_downloads_airport = null;

            // updated_downloads is keyed country, then airport, then file name. An entry set to
            // true means the chart was already handled, whether it succeeded or failed.
            if (!is_completion) {

                current_downloads = updated_downloads.get(chart.country);
                if (current_downloads == null) {
                    current_downloads = new HashMap<>();
                }

                // check if arrays are there.
                current_downloads_airport = current_downloads.get(chart.airport);
                if (current_downloads_airport == null) {
                    current_downloads_airport = new HashMap<>();
                }

                // check if chart is downloaded.
                Boolean val = current_downloads_airport.get(chart.filename);

                // check error in order to have only one update.
                if (val != null && val.booleanValue()) {

                    // close up straight away if already processed!!!
                    return;
                }
            }

            // generate the pdf thumbnail.
            app.generate_pdf_thumbnail(getApplicationContext(), chart, false);

            // Without loaded chart data, only the thumbnail and the broadcast happen.
            if (app.current_charts_data != null && !is_error) {

                // update the status, so now it's marked as downloaded also in the UI list and can be viewed.
                app.current_charts_data.set_chart_downloaded(chart, true);
            }
            else if (app.current_charts_data != null && is_error){

                // reset it also at this stage, cause could have been marked before for some reason.
                app.current_charts_data.set_chart_downloaded(chart, false);
            }

            // fire the UI update broadcast for the handled download.
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_UPDATE_UI);
            LocalBroadcastManager.getInstance(AirMateDownloaderService.this).sendBroadcast(intent);

            // The inner maps may be newly created here, so they are put back into their parents
            // for the record to stick.
            if (!is_completion) {
                // update flag...
                current_downloads_airport.put(chart.filename, true);
                current_downloads.put(chart.airport, current_downloads_airport);
                updated_downloads.put(chart.country, current_downloads);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Runs on the main thread after the polling loop ends. It also releases both locks,
            // which were held for the whole loop.
            if (canceled) {

                // remove the foreground notification.
                service.stopForeground(true);
            }
            else {

                if (final_title.equals("")) {
                    // The notification is detached from the service but left showing.
                    service.stopForeground(false);
                }
                else {

                    // remove the foreground notification.
                    service.stopForeground(true);

                    // and show the completed notification!
                    notify_builder.setContentTitle(final_title);
                    notify_builder.setSmallIcon(R.drawable.ic_file_download);
                    notify_builder.setContentText(final_smallcontent);
                    notify_builder.setStyle(new NotificationCompat.BigTextStyle().bigText(final_content));
                    notify_builder.setProgress(0, 0, false);
                    notify_builder.setOngoing(false);
                    notify_builder.setPriority(Notification.PRIORITY_LOW);

                    notify_manager.notify(NOTIFY_ID, notify_builder.build());
                }
            }

            // reset the variable at the end!
            app.set_download_in_progress(false);

            if (wake_lock != null && wake_lock.isHeld()) {
                wake_lock.release();
            }

            if (wifi_lock != null && wifi_lock.isHeld()) {
                wifi_lock.release();
            }

            // the work is over, so the started service can go.
            service.stopSelf();
        }
    }

    private void createNotificationChannel() {

        // Creating a channel that already exists with this id does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.notif_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notification_manager = getSystemService(NotificationManager.class);
            notification_manager.createNotificationChannel(channel);
        }
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
