package com.miriza.airmate.airmate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

// metadata "downloader" task
// takes a single list of airports as parameter
class AirMateMetadataDownloaderTask extends AsyncTask<ArrayList<AirMateAirport>, Integer, Integer> {
    /**
     * Fields are set once in the constructor; the two locks are acquired in doInBackground and
     * released only in onPostExecute.
     */
    private AirMateApplication app;
    private Context ctx;
    private AppCompatActivity activity;

    private PowerManager.WakeLock m_wake_lock;
    private WifiManager.WifiLock m_wifi_lock;

    private ArrayList<AirMateAirport> data;

    public static final String BROADCAST_METADATA_OK = "com.miriza.airmate.airmate.METADATA_FINISHED";
    public static final String CHANNEL_ID =  "airmate.AirMateDownloaderService.META_CHANNEL";
    public static final int NOTIFY_ID = 2;

    private AirMateChartsInformation charts_data;
    private boolean vfr_only;

    public AirMateMetadataDownloaderTask(AirMateApplication _app, AirMateChartsInformation _charts_data, Context context, AppCompatActivity _activity, boolean _vfr_only)
    {
        app = _app;
        ctx = context;
        m_wake_lock = null;
        m_wifi_lock = null;
        activity = _activity;
        charts_data = _charts_data;
        vfr_only = _vfr_only;
    }

    /**
     * Runs off the UI thread. Returns -1 when there is not exactly one list or no app, and 0
     * otherwise.
     */
    @Override
    protected Integer doInBackground(ArrayList<AirMateAirport>... params)
    {
        // A call with no list or with several lists is rejected before any lock is taken.
        if(params.length != 1) return(-1);

        if(app == null) return(-1);

        Resources resources = activity.getResources();

        // get power lock
        if(m_wake_lock == null) {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            m_wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AirMateMetaDataWakeLock");
        }
        // The lock is acquired without a timeout. onPostExecute releases it, including after the
        // early return for an empty list.
        if(m_wake_lock != null && !m_wake_lock.isHeld()) m_wake_lock.acquire();

        // wifi lock
        if(m_wifi_lock == null) {
            WifiManager manager = (WifiManager) (app.getSystemService(Context.WIFI_SERVICE));
            if (manager != null) {
                m_wifi_lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AirMateMetaDataWifiLock");
                // The lock is reference counted, so each acquire needs its own release. The isHeld
                // guard keeps this to a single acquire.
                m_wifi_lock.setReferenceCounted(true);
            }
        }

        if(m_wifi_lock != null && !m_wifi_lock.isHeld()) m_wifi_lock.acquire();

        data = params[0];
        int nb_plates = data.size();
        // An empty list returns here without a notification, after set_metadata(false) and the
        // finished broadcast.
        if(nb_plates== 0) {
            app.set_metadata(false);
            Intent empty_intent = new Intent();
            empty_intent.setAction(AirMateMetadataDownloaderTask.BROADCAST_METADATA_OK);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(empty_intent);
            return(0);  // nothing to do
        }

        ArrayList<ArrayList<AirMateChart>> _all_charts_by_airport = new ArrayList<>();
        ArrayList<String> _acodes = new ArrayList<>();

        // setup and launch notification
        NotificationManager nm_ = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notif_builder;

        // On API 26+ the channel must exist before a notification is posted on it. Older releases
        // use the builder without a channel id.
        if(Build.VERSION.SDK_INT>=26) {
            createNotificationChannel();
            notif_builder = new NotificationCompat.Builder(ctx, AirMateMetadataDownloaderTask.CHANNEL_ID);
        } else {
            notif_builder = new NotificationCompat.Builder(ctx);
        }

        notif_builder.setContentTitle(resources.getString(R.string.plates_dlnotif_prefix_title) + " - " + resources.getString(R.string.plates_dlnotif_suffix_title))
                .setContentText(resources.getString(R.string.plates_dlnotif_downloading_metadata) + " (0/" + nb_plates + ")...")
                .setSmallIcon(R.drawable.ic_loading);
        notif_builder.setOngoing(true);

        // put the notification
        nm_.notify(NOTIFY_ID, notif_builder.build());

        // One timestamp is taken for the whole run, so every purchase expiry check compares
        // against the same instant.
        long ts_now = AirMateApplication.get_ts();

        int cnt = 0;
        // loop through all airports
        for( int n=0 ; n < data.size() ; n++ ) {
            ArrayList<AirMateChart> charts_to_download = new ArrayList<>();

            // grab metadata
            ArrayList<AirMateChart> charts = app.nat_hnd.get_acx(data.get(n), data.get(n).country, null, true);

            // The count advances before the null check, so airports that return no charts still
            // move the progress text.
            cnt++;

            notif_builder.setContentText(resources.getString(R.string.plates_dlnotif_downloading_metadata) + " (" + cnt + "/" + nb_plates + ")...");
            nm_.notify(NOTIFY_ID, notif_builder.build());

            // For a null result, a placeholder with this airport's code and country clears its
            // in-progress flag. The airport then gets no entry in the lists used by the second
            // loop.
            if(charts == null) {
                // ensure that we reset the download status for the potential old charts we had on this airport
                AirMateChart tmp_chart = new AirMateChart();
                tmp_chart.airport = data.get(n).code;
                tmp_chart.country = data.get(n).country;
                tmp_chart.nb_downloaded = 0;
                tmp_chart.nb_downloaded_vfr = 0;
                tmp_chart.type = 1;
                tmp_chart.nb_total = 0;
                tmp_chart.nb_total_vfr = 0;
                tmp_chart.dl_status = 0;
                charts_data.set_chart_download_in_progress(tmp_chart, false);
                continue;
            }

            // set the download flag on all plates we want to download
            for( int n1=0 ; n1 < charts.size() ; n1++ ) {
                // Items that are not type 0 are never queued for download. A type 1 item is
                // skipped when its airport is already in current_charts_data.
                if(charts.get(n1).type != 0) {
                    // non-chart item: keep it, unless it is a type 1 item of an airport we already know
                    boolean add_item = true;
                    if(charts.get(n1).type == 1 && app.current_charts_data.get_airport(charts.get(n1).country, charts.get(n1).airport) != null) {
                        add_item = false;
                    }
                    if(add_item) {
                        charts.get(n1).dl_status = 1;
                        app.current_charts_data.add(charts.get(n1));
                    }
                } else {
                    // The lookup by country, airport and filename decides whether this is a new
                    // chart or one already stored.
                    AirMateChart chart = app.current_charts_data.get_chart(charts.get(n1).country, charts.get(n1).airport, charts.get(n1).filename);
                    if (chart == null) {
                        // A new chart is always stored. It is queued only when VFR-only is off or
                        // its category is VFR or VAC. Paid content is queued only with a purchase
                        // that has not expired.
                        app.current_charts_data.add(charts.get(n1));

                        // we only add to the download list if VFR only set is not in effect or if its from VFR or VAC category
                        if ((vfr_only && (charts.get(n1).category.equals("VFR") || charts.get(n1).category.equals("VAC"))) || !vfr_only) {
                            // for open pages, always download
                            if (charts.get(n1).paying_content.equals("")) {
                                charts_to_download.add(charts.get(n1)); // enqueue it
                            } else {
                                // pay pages are only kept if subscription still valid
                                AirMatePurchase purchase = app.get_purchase_from_id(charts.get(n1).paying_content);
                                if(purchase != null) {
                                    // A non-positive expiry counts as never expiring. A purchase
                                    // that is not found drops the chart.
                                    if(purchase.ts_expiration<=0 || purchase.ts_expiration>ts_now) {
                                        charts_to_download.add(charts.get(n1)); // enqueue it
                                    }
                                }
                            }
                        }
                    } else {
                        // Fresh metadata keeps the stored download state 1 or 2, and status is
                        // only ever raised, so a refresh does not undo local progress.
                        if(chart.dl_status==1 || chart.dl_status==2) {
                            charts.get(n1).dl_status = chart.dl_status;
                        }

                        // always restore some settings from current charts data
                        if(chart.status>charts.get(n1).status) {
                            charts.get(n1).status = chart.status;
                        }

                        // Stored after merging. The chart is re-queued unless it has status 3, the
                        // current app.airac cycle and a non-zero size. The VFR-only and purchase
                        // rules are the same as for new charts.
                        app.current_charts_data.add(charts.get(n1));

                        // do not re-download if already have latest version with a known size, and respect the VFR only setting
                        if ((chart.status != 3 || !chart.cycle.equals(app.airac) || (chart.status==3 && chart.size == 0))
                                && ((vfr_only && (charts.get(n1).category.equals("VFR") || charts.get(n1).category.equals("VAC"))) || !vfr_only)) {
                            // for open pages, always download
                            if (charts.get(n1).paying_content.equals("")) {
                                charts_to_download.add(charts.get(n1)); // enqueue it
                            } else {
                                // pay pages are only kept if subscription still valid
                                AirMatePurchase purchase = app.get_purchase_from_id(charts.get(n1).paying_content);
                                if(purchase != null) {
                                    if(purchase.ts_expiration<=0 || purchase.ts_expiration>ts_now) {
                                        charts_to_download.add(charts.get(n1)); // enqueue it
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // store them so we can do everything in sync later
            _all_charts_by_airport.add(charts_to_download);
            // Appended together with the list above, so the second loop pairs each chart list with
            // its airport's aip_code by index.
            _acodes.add(data.get(n).aip_code);
        }

        // cancel notif
        notif_builder.setOngoing(false);
        // The notification was posted as ongoing, which the user cannot swipe away, so it is
        // removed explicitly here.
        nm_.cancel(NOTIFY_ID);

        // update state
        app.set_metadata(false);

        // broadcast finished
        Intent intent = new Intent();
        // Sent before the download queueing below, so receivers see metadata finished while
        // downloads are still being queued.
        intent.setAction(AirMateMetadataDownloaderTask.BROADCAST_METADATA_OK);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

        for( int n2=0 ; n2 < _all_charts_by_airport.size() ; n2++ ) {
            ArrayList<AirMateChart> charts_to_download = _all_charts_by_airport.get(n2);
            String acode = _acodes.get(n2);

            // check we have something
            if (charts_to_download == null) continue;
            if (acode == null) continue;
            if (charts_to_download.size() == 0) continue;

            // enqueue this download
            ArrayList<AirMateChart> to_do = new ArrayList<>();

            // add all non-downloaded charts
            for( int xx=0 ; xx < charts_to_download.size() ; xx++ ) {
                // Only type 0 charts that are not yet downloaded are queued. Each is flagged in
                // progress before dm_add.
                if ((charts_to_download.get(xx)).type == 0) {
                    if (!app.current_charts_data.get_chart_downloaded(charts_to_download.get(xx))) {
                        to_do.add(charts_to_download.get(xx));
                        if(app.current_charts_data!=null) app.current_charts_data.set_chart_download_in_progress(charts_to_download.get(xx), true);
                    }
                }
            }

            // enqueue with this download manager
            app.nat_hnd.dm_add(to_do, acode);
            // Called once for each airport with a non-empty list.
            app.start_download_background(ctx);
        }

        return(0);
    }

    // createNotificationChannel creates a notification channel (API 26+)
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Resources resources = activity.getResources();

            CharSequence name = resources.getString(R.string.app_name);
            String description = resources.getString(R.string.notif_channel_description);
            // Low importance posts without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(AirMateMetadataDownloaderTask.CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // onProgressUpdate(Progress...)
    // invoked on the UI thread after a call to publishProgress(Progress...).
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }

    // onPostExecute(Result)
    // invoked on the UI thread after the background computation finishes.
    // The result of the background computation is passed to this step as a parameter.
    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);

        // Both locks are released whatever the result was, including 0 from an empty list.
        if(m_wake_lock != null && m_wake_lock.isHeld()) m_wake_lock.release();
        if(m_wifi_lock != null && m_wifi_lock.isHeld()) m_wifi_lock.release();
    }
}
