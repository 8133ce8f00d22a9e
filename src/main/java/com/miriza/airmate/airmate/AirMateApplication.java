/*
 * Holds process-wide state shared by the screens and a set of helpers they call. A null nat_hnd
 * means the process has not been initialised, and check_not_resume_killed_app uses that to send
 * restored screens back to Splash. Some data is filled lazily from nat_hnd and cached for the life
 * of the process: the enriched basic airport list and the purchases. Most helpers are static
 * conversions: stored units to profile units and display text, UTC date strings, AIRAC cycle
 * arithmetic, coordinate and waypoint text, Morse, frequencies and SIGMET splitting. The download
 * and metadata flags are synchronized so that threads see each other's writes.
 */
package com.miriza.airmate.airmate;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.util.Patterns;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The application object: state shared by the screens (native handle, settings, current
 * flight/aircraft/charts being edited) and the helpers they call (units, dates, AIRAC cycles,
 * files, network, purchases, charts).
 *
 * Units: stored ("global") values are knots, feet, nautical miles, feet (lengths) and ft/min.
 * The *_str helpers take SI values (m, m/s). Unit keys are the profile settings distance_unit
 * (0 NM, 1 km, 2 mi), altitude_unit and length_unit (0 ft, 1 m), speed_unit (0 kt, 1 km/h,
 * 2 mph) and vs_unit (0 ft/min, 1 m/s).
 */
public class AirMateApplication extends Application {

    /**
     * Set in onCreate, so getContext returns null only before the application object is created.
     */
    private static AirMateApplication instance = null;

    public AirMateNativeHandle nat_hnd = null;
    public AirMateNativeHandle.SettingsInformation settings = null;
    public String airac = "";
    public String installed_airac = "";
    public String next_airac_nl = "";
    public String previous_buddies_list = "";
    public String current_language = "";
    public String[] current_user_data = null;
    public String[] global_cu_data = null;

    public AirMateFlight current_flight_editor = null;
    public AirMatePastFlight current_past_flight = null;
    public AirMateAircraft current_aircraft_edit = null;
    public AirMateAircraft[] aircraft_types = null;
    public ArrayList<AirMateFlight> cur_fps = null;

    public AirMateChartsInformation current_charts_data = null;
    public HashMap<String, ArrayList<AirMateCountry>> current_country_continents = null;
    public HashMap<String, ArrayList<AirMateCountry>> pview2country = null;
    public AirMateCountry plates_current_country = null;
    public AirMateTopographicMap[] topographic_maps = null;
    public ArrayList<AirMateNativeHandle.PViewTileInfo> current_profile_dl = null;
    public ArrayList<AirMatePurchasablePlateBundle> current_purchase_bundles = null;
    public ArrayList<AirMateTopographicMap> current_purchase_maps = null;

    // Set when the user refuses the Terms of Use; the disclaimer shows once per process.
    public boolean refused_tos = false;
    public boolean disclaimer_shown = false;
    public boolean back_exit_pressed = false;
    public boolean updated_flight_plan = false;
    public long ts_latest_airac_check = -1;
    public long ts_latest_fpl_reload = -1;

    // purchases known to this process: those get_pcs listed, plus those added after a checkout
    private ArrayList<AirMatePurchase> purchases = new ArrayList<>();
    /**
     * Cache filled by get_airports_basic_data; it stays null after a failed build, so the next
     * call tries again.
     */
    private AirMateAirport[] airports_bdata = null;
    private boolean metadata_running = false;
    private boolean download_in_progress = false;

    // AIRAC cycle 2001 became effective on 2 January 2020; cycles last 28 days.
    private static final long AIRAC_REF_DAY = days_utc(2020, 1, 2);
    private static final int THUMBNAIL_WIDTH = 256;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AirMateApplication getContext() {
        return instance;
    }

    public void get_locale() {
        current_language = Locale.getDefault().getLanguage();
    }

    /**
     * After the process was killed and a screen is restored, nothing is initialised: go back to
     * Splash, close the caller (when it is an Activity) and return false.
     */
    public boolean check_not_resume_killed_app(Context ctx) {
        // A null native handle is the sign that initialisation never ran in this process.
        if (nat_hnd != null)
            return true;
        Intent intent = new Intent(ctx, SplashActivity.class);
        // CLEAR_TOP removes screens above Splash, and NEW_TASK allows starting from a non-Activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        if (ctx instanceof Activity)
            ((Activity) ctx).finish();
        return false;
    }

    public boolean is_network_available() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public String get_wifi_ip(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The integer holds the first address number in its lowest byte, so bytes are taken from
        // low to high.
        int ip = wm.getConnectionInfo().getIpAddress();
        // the address is little-endian
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    // ------------------------------------------------------------------------------------------
    // Airports

    /**
     * Airports of the reference data with code, IATA code, name, city and position. The basic
     * data rows (am_get_ap_bdata) carry the ICAO code in their first field; IATA code and name
     * come from get_ap for that code. Built once per process; null when there is none.
     */
    public AirMateAirport[] get_airports_basic_data() {
        // Once built, the same array is returned to every caller; callers share it and must not
        // modify it.
        if (airports_bdata != null) return airports_bdata;
        if (nat_hnd == null) return null;
        AirMateAirport[] aps = nat_hnd.get_airports_basic_data();
        if (aps == null) return null;
        for (int i = 0; i < aps.length; i++) {
            // One get_ap lookup per row; a row whose lookup returns null keeps the code as its
            // name and an empty IATA code.
            AirMateAirport full = nat_hnd.get_ap(aps[i].code);
            if (full != null) {
                aps[i].iata = full.iata;
                aps[i].name = full.name;
            }
        }
        airports_bdata = aps;
        return aps;
    }

    // ------------------------------------------------------------------------------------------
    // Purchases and plate bundles

    /**
     * Reloads the purchases recorded in the store (get_pcs). null when the store cannot answer.
     */
    public ArrayList<AirMatePurchase> get_purchases(boolean is_online) {
        if (nat_hnd == null) return null;
        ArrayList<AirMatePurchase> l = nat_hnd.get_pcs(is_online);
        if (l != null)
            purchases = new ArrayList<>(l);
        return l;
    }

    public void add_purchase(AirMatePurchase p) {
        purchases.add(p);
    }

    /**
     * The purchase of a product, or null. With several, the one valid longest (an expiration of
     * 0 or less never expires).
     */
    public AirMatePurchase get_purchase_from_id(String id) {
        AirMatePurchase best = null;
        for (AirMatePurchase p : purchases) {
            if (!p.product_id.equals(id)) continue;
            // Example: expirations 100, 0, 200 in that order give 100, then 0 (never expires), and
            // 0 stays best because 200 cannot beat a non-expiring purchase.
            if (best == null || p.ts_expiration <= 0 ||
                    (best.ts_expiration > 0 && p.ts_expiration > best.ts_expiration))
                best = p;
        }
        return best;
    }

    public AirMatePurchasablePlateBundle get_plate_bundle(String id) {
        if (nat_hnd == null) return null;
        // Looks the bundle up by product id in the map get_prp returns.
        return nat_hnd.get_prp().get(id);
    }

    // -1 when the bundle or its price in that currency is unknown
    public double get_price_plate_bundle(String id, String currency) {
        AirMatePurchasablePlateBundle b = get_plate_bundle(id);
        if (b == null) return -1;
        return b.get_price(currency);
    }

    public String get_desc_plate_bundle(String id) {
        AirMatePurchasablePlateBundle b = get_plate_bundle(id);
        if (b == null) return "";
        return b.desc;
    }

    // Prices exist in EUR and USD: EUR for users in Europe (user record continent), else USD.
    public String get_user_currency() {
        if (nat_hnd != null) {
            String[] u = nat_hnd.get_user();
            // Field 16 of the user record holds the continent code; a shorter or missing record
            // falls back to USD.
            if (u != null && u.length > 16 && u[16].trim().equalsIgnoreCase("EU"))
                return "EUR";
        }
        return "USD";
    }

    public static String get_currency_symbol(String currency) {
        try {
            // Unknown currency codes make getInstance throw, and the code is then returned as
            // given.
            return Currency.getInstance(currency.trim().toUpperCase()).getSymbol(Locale.US);
        } catch (Exception e) {
            return currency;
        }
    }

    public static String get_price_txt(double price, String currency) {
        // Uses the default locale, so the decimal separator may be a comma; for example 12.5 in
        // USD shows as "12.50" followed by the symbol.
        return String.format("%.02f", price) + " " + get_currency_symbol(currency);
    }

    // ------------------------------------------------------------------------------------------
    // Downloads

    public synchronized boolean get_download_in_progress() {
        return download_in_progress;
    }

    public synchronized void set_download_in_progress(boolean value) {
        download_in_progress = value;
    }

    public synchronized boolean get_metadata() {
        return metadata_running;
    }

    public synchronized void set_metadata(boolean value) {
        metadata_running = value;
    }

    // runs the queued chart downloads (nat_hnd.dm_add)
    public void start_download_background(Context ctx) {
        // Starting the service again while it runs does not create a second instance; Android
        // delivers another start request to the existing one.
        ctx.startService(new Intent(ctx, AirMateDownloaderService.class));
    }

    /**
     * Downloads url into <external files>/Download/airmate/filename with DownloadManager and
     * registers receiver for its completion. Returns the download id.
     */
    public static long launch_update_wx_notam(Activity act, BroadcastReceiver receiver, String url, String filename, String uagent) {
        File dir = new File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "airmate");
        dir.mkdirs();
        // DownloadManager would not overwrite an earlier copy
        File old = new File(dir, filename);
        if (old.exists()) old.delete();

        // The receiver hears every completed download, so it should compare the id against the
        // value returned here, and the caller must unregister it.
        act.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        if (uagent != null && !uagent.equals(""))
            req.addRequestHeader("User-Agent", uagent);
        req.setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS, "airmate/" + filename);
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id identifies this download in later DownloadManager queries and completion
        // broadcasts.
        return dm.enqueue(req);
    }

    private static HttpURLConnection head_request(String url, String uagent) throws Exception {
        // Opening the connection does not contact the server; the request is sent when the caller
        // asks for the response code.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("HEAD");
        // Timeouts are 15 seconds each for connecting and reading, so these calls can block a
        // thread that long.
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        if (uagent != null && !uagent.equals(""))
            c.setRequestProperty("User-Agent", uagent);
        return c;
    }

    // Last-Modified of a remote file in seconds (HTTP HEAD), -1 when unknown
    public static long get_last_modified_url(String url, String uagent) {
        HttpURLConnection c = null;
        try {
            c = head_request(url, uagent);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return -1;
            long lm = c.getLastModified();
            // getLastModified gives 0 when the header is absent, which is reported as -1 like
            // other failures.
            if (lm <= 0) return -1;
            return lm / 1000;
        } catch (Exception e) {
            return -1;
        } finally {
            // The connection is released on every path, including early returns and exceptions.
            if (c != null) c.disconnect();
        }
    }

    // true when the URL answers 200 to a HEAD request
    public static boolean test_url(String url, String uagent) {
        HttpURLConnection c = null;
        try {
            c = head_request(url, uagent);
            return c.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Files

    /**
     * true when dir/name exists and, unless md5 is "", its MD5 (hex) equals md5.
     */
    public static boolean check_internal_storage_file(String dir, String name, String md5) {
        File f = new File(dir, name);
        if (!f.isFile()) return false;
        // An empty md5 turns this into an existence check only.
        if (md5.equals("")) return true;
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            // The digest is written as lowercase hex, and the comparison ignores case, so an
            // uppercase md5 still matches.
            return sb.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean copy_file(File src, File dst) {
        // dst is overwritten; after a failure it may be left partly written.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean file_exists(String path) {
        return new File(path).exists();
    }

    /**
     * Extracts the entry called name (in any folder of the archive) to dir/name.
     */
    public static boolean unzip(File zip, File dir, String name) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Only the base name of each entry is compared, so "x/y/name" matches; the first
                // match is extracted and the rest of the archive is ignored.
                if (e.isDirectory() || !new File(e.getName()).getName().equals(name)) continue;
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
                }
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        // Reached when no entry has that name.
        return false;
    }

    public static byte[] hex_str_to_bytes(String hex) {
        // Example: "0aff" gives {10, -1}, since 0xff cast to a byte is -1; with an odd length the
        // last character is ignored, and a non-hex pair throws NumberFormatException.
        byte[] rv = new byte[hex.length() / 2];
        for (int i = 0; i < rv.length; i++)
            rv[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return rv;
    }

    // ------------------------------------------------------------------------------------------
    // Charts

    public static String get_chart_name(AirMateChart chart) {
        // Charts without a display name fall back to their file name.
        if (chart.name != null && !chart.name.equals("")) return chart.name;
        return chart.filename;
    }

    // files/<country>_<airport>/tn_<filename>.png, next to the chart itself
    public static String get_thumbnail_location_chart(File files_dir, AirMateChart chart) {
        // null for a chart with no file, and generate_pdf_thumbnail then does nothing.
        if (chart.filename == null || chart.filename.equals("")) return null;
        return files_dir.getAbsolutePath() + "/" + chart.country + "_" + chart.airport + "/tn_" + chart.filename + ".png";
    }

    /**
     * Renders the first page of a downloaded chart into its thumbnail. An existing thumbnail is
     * kept unless overwrite is set.
     */
    public void generate_pdf_thumbnail(Context ctx, AirMateChart chart, boolean overwrite) {
        String tn = get_thumbnail_location_chart(ctx.getFilesDir(), chart);
        if (tn == null) return;
        File tn_file = new File(tn);
        if (tn_file.exists() && !overwrite) return;
        // The chart is expected in the same country_airport folder as its thumbnail.
        File pdf = new File(ctx.getFilesDir(), chart.country + "_" + chart.airport + "/" + chart.filename);
        if (!pdf.isFile()) return;

        PdfiumCore core = new PdfiumCore(ctx);
        ParcelFileDescriptor fd = null;
        PdfDocument doc = null;
        try {
            fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            doc = core.newDocument(fd);
            core.openPage(doc, 0);
            int wd = core.getPageWidth(doc, 0);
            int ht = core.getPageHeight(doc, 0);
            // Pages with no size are skipped; the finally block still closes the document.
            if (wd <= 0 || ht <= 0) return;
            int tw = THUMBNAIL_WIDTH;
            // Height keeps the page's aspect ratio: a 612 x 792 page gives round(792 * 256 / 612)
            // = 331, and it is at least 1.
            int th = Math.max(1, Math.round((float) ht * tw / wd));
            Bitmap bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
            // Filling with opaque white first makes transparent parts of the page white in the
            // PNG.
            bmp.eraseColor(0xffffffff);
            core.renderPageBitmap(doc, bmp, 0, 0, 0, tw, th);
            try (OutputStream out = new FileOutputStream(tn_file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // Deletes a partly written thumbnail so a later call regenerates it.
            tn_file.delete();
        } finally {
            try { if (doc != null) core.closeDocument(doc); } catch (Exception ignored) {}
            try { if (fd != null) fd.close(); } catch (Exception ignored) {}
        }
    }

    // ------------------------------------------------------------------------------------------
    // UI helpers

    // type 1: info icon, 2: alert icon, other: no icon
    public static void dialog_box_ok(Context ctx, String title, String text, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title).setMessage(text);
        if (type == 1)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else if (type == 2)
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        // A null listener makes OK simply close the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    // start and end in seconds
    public static void add_view_to_calendar(EventsActivity act, String title, String desc, String location, long start, long end) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, desc);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        // The calendar extras take milliseconds, so the seconds given are multiplied by 1000.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start * 1000L);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end * 1000L);
        try {
            act.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static boolean validate_email(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean is_tablet(RegistrationActivity act) {
        int size = act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both large and xlarge screens count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float dp2px(Resources res, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    // ------------------------------------------------------------------------------------------
    // Countries and continents

    public static String country_code_to_name(Context ctx, String code) {
        String cc = code.trim().toUpperCase();
        // The name is in the device's default language; an empty result (for example for an empty
        // code) falls back to the code.
        String name = new Locale("", cc).getDisplayCountry();
        if (name.equals("")) return cc;
        return name;
    }

    public static String[] country_codes_to_names(Context ctx, String[] codes) {
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++)
            names[i] = country_code_to_name(ctx, codes[i]);
        return names;
    }

    // codes and names are index-aligned; "" when name is not in names
    public static String country_name_to_code(Context ctx, String[] codes, String[] names, String name) {
        // Stops at the shorter of the two arrays.
        for (int i = 0; i < names.length && i < codes.length; i++)
            if (names[i].equals(name)) return codes[i];
        return "";
    }

    public static String continent_code_to_name(Context ctx, String code) {
        String c = code.trim().toUpperCase();
        int id;
        switch (c) {
            case "AF": id = R.string.app_continent_af; break;
            case "AN": id = R.string.app_continent_an; break;
            case "AS": id = R.string.app_continent_as; break;
            case "EU": id = R.string.app_continent_eu; break;
            case "NA": id = R.string.app_continent_na; break;
            case "OC": id = R.string.app_continent_oc; break;
            case "SA": id = R.string.app_continent_sa; break;
            // Unknown codes are returned upper-cased instead of a name.
            default: return c;
        }
        return ctx.getString(id);
    }

    // Approximate geographic centres (lat, lon) of some countries.
    private static final Object[][] COUNTRY_CENTROIDS = {
        {"AD", 42.55, 1.60}, {"AE", 23.42, 53.85}, {"AR", -38.42, -63.62}, {"AT", 47.52, 14.55},
        {"AU", -25.27, 133.78}, {"BE", 50.50, 4.47}, {"BR", -14.24, -51.93}, {"CA", 56.13, -106.35},
        {"CH", 46.82, 8.23}, {"CN", 35.86, 104.20}, {"CZ", 49.82, 15.47}, {"DE", 51.17, 10.45},
        {"DK", 56.26, 9.50}, {"ES", 40.46, -3.75}, {"FI", 61.92, 25.75}, {"FR", 46.23, 2.21},
        {"GB", 55.38, -3.44}, {"GR", 39.07, 21.82}, {"HU", 47.16, 19.50}, {"IE", 53.41, -8.24},
        {"IN", 20.59, 78.96}, {"IT", 41.87, 12.57}, {"JP", 36.20, 138.25}, {"LU", 49.82, 6.13},
        {"MA", 31.79, -7.09}, {"MX", 23.63, -102.55}, {"NL", 52.13, 5.29}, {"NO", 60.47, 8.47},
        {"NZ", -40.90, 174.89}, {"PL", 51.92, 19.15}, {"PT", 39.40, -8.22}, {"RU", 61.52, 105.32},
        {"SE", 60.13, 18.64}, {"US", 37.09, -95.71}, {"ZA", -30.56, 22.94},
    };

    // null for a country not in the table
    public static GeoPoint get_country_centroid(Resources res, String code) {
        String cc = code.trim().toUpperCase();
        for (Object[] c : COUNTRY_CENTROIDS)
            if (c[0].equals(cc)) return new GeoPoint((Double) c[1], (Double) c[2]);
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Dates and times (UTC)

    // seconds since 1970
    public static long get_ts() {
        return System.currentTimeMillis() / 1000L;
    }

    // Timestamps are seconds; a few callers pass milliseconds, which are far larger.
    private static Date ts_to_date(long ts) {
        // Example: 1700000000 is multiplied by 1000, while 1700000000000 is above the threshold
        // and used as milliseconds.
        return new Date(ts > 100000000000L ? ts : ts * 1000L);
    }

    private static String format_utc(String pattern, long ts) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ts_to_date(ts));
    }

    // e.g. 2024-03-01
    public static String get_date_str(long ts) {
        return format_utc("yyyy-MM-dd", ts);
    }

    // e.g. 14:05
    public static String get_time_str(long ts) {
        return format_utc("HH:mm", ts);
    }

    // seconds -> h:mm
    public static String get_duration_str(long seconds) {
        if (seconds < 0) return "-:--";
        // Rounds to the nearest minute: 5430 s is 90.5 min, which rounds to 91 and shows as
        // "1:31".
        long minutes = Math.round(seconds / 60.0);
        return (minutes / 60) + ":" + String.format(Locale.US, "%02d", minutes % 60);
    }

    // bytes -> B/KB/MB/GB; decimals gives one decimal
    public static String get_filesize_str(Resources res, long size, boolean decimals) {
        if (size < 0) size = 0;
        int[] units = {R.string.app_unit_size_b_ab, R.string.app_unit_size_kb_ab, R.string.app_unit_size_mb_ab, R.string.app_unit_size_gb_ab};
        double v = size;
        int u = 0;
        // Divides by 1024 until below 1024, stopping at GB: 1536 gives 1.5 KB, shown as "1.5" with
        // decimals and "2" without.
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        String num = (decimals && u > 0) ? String.format("%.1f", v) : Long.toString(Math.round(v));
        return num + " " + res.getString(units[u]);
    }

    // ------------------------------------------------------------------------------------------
    // AIRAC cycles ("YYNN") and versions

    private static long days_utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear resets the time fields, so the result is midnight UTC, and dividing by 86400000
        // gives the day number since 1970.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis() / 86400000L;
    }

    // number of AIRAC cycles that start in a year (13 or 14)
    private static int airac_cycles_in_year(int year) {
        long first = days_utc(year, 1, 1), next = days_utc(year + 1, 1, 1);
        // first cycle start on or after 1 January
        long d = AIRAC_REF_DAY + ((first - AIRAC_REF_DAY) / 28) * 28;
        while (d < first) d += 28;
        while (d - 28 >= first) d -= 28;
        int n = 0;
        // Example 2020: d starts at the reference day, the year has 366 days, and starts at
        // offsets 0, 28, ..., 364 give 14 cycles.
        for (; d < next; d += 28) n++;
        return n;
    }

    // 1 when a is a later cycle than b, -1 when earlier, 0 when equal or unreadable
    public static int airac_gt(String a, String b) {
        int ia, ib;
        try {
            ia = Integer.parseInt(a.trim());
            ib = Integer.parseInt(b.trim());
        } catch (Exception e) {
            return 0;
        }
        // A plain numeric comparison of YYNN: "2101" against "2014" gives 1.
        return Integer.compare(ia, ib);
    }

    // the cycle before, e.g. 1904 -> 1903, 2101 -> 2014 (2020 had 14 cycles); "" when unreadable
    public static String dec_airac(String airac) {
        String a = airac.trim();
        if (!a.matches("\\d{4}")) return "";
        int yy = Integer.parseInt(a.substring(0, 2));
        int nn = Integer.parseInt(a.substring(2));
        if (nn > 1) return String.format(Locale.US, "%02d%02d", yy, nn - 1);
        // Year 00 wraps to 99; the last cycle number of the previous year comes from
        // airac_cycles_in_year.
        yy = (yy + 99) % 100;
        return String.format(Locale.US, "%02d%02d", yy, airac_cycles_in_year(2000 + yy));
    }

    // like compareTo on dotted numbers: "1.6.1" < "1.10"
    public static int compare_version_numbers(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as 0, so "1.0" equals "1"; non-numeric parts also count as 0.
            int va = (i < pa.length) ? parse_int(pa[i]) : 0;
            int vb = (i < pb.length) ? parse_int(pb[i]) : 0;
            // Example: "1.6.1" against "1.10" stops at the second part, where 6 < 10, and returns
            // -1.
            if (va != vb) return (va < vb) ? -1 : 1;
        }
        return 0;
    }

    private static int parse_int(String s) {
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return 0; }
    }

    // ------------------------------------------------------------------------------------------
    // Units

    public static double feet2meters(double ft) {
        return ft * 0.3048;
    }

    // speed: stored in knots
    private static double speed_factor(String unit) {
        // Example: 100 kt shows as 185.2 km/h; get_speed_global divides by the same factor to go
        // back.
        if ("1".equals(unit)) return 1.852;        // km/h
        if ("2".equals(unit)) return 1.150779;     // mph
        return 1.0;                                // kt
    }

    public static double get_speed_local(double kt, String unit) { return kt * speed_factor(unit); }
    public static double get_speed_global(double v, String unit) { return v / speed_factor(unit); }

    public static String get_speed_unit_ab(Resources res, String unit) {
        if ("1".equals(unit)) return res.getString(R.string.app_unit_speed_kmh_ab);
        if ("2".equals(unit)) return res.getString(R.string.app_unit_speed_mph_ab);
        return res.getString(R.string.app_unit_speed_kt_ab);
    }

    // altitude and length: stored in feet
    private static double feet_factor(String unit) {
        // Altitudes and lengths share this factor: 1000 ft is 304.8 m.
        return "1".equals(unit) ? 0.3048 : 1.0;
    }

    public static double get_alt_local(double ft, String unit) { return ft * feet_factor(unit); }
    public static double get_alt_global(double v, String unit) { return v / feet_factor(unit); }
    public static double get_length_local(double ft, String unit) { return ft * feet_factor(unit); }
    public static double get_length_global(double v, String unit) { return v / feet_factor(unit); }

    public static String get_alt_unit_ab(Resources res, String unit) {
        return res.getString("1".equals(unit) ? R.string.settings_length_unit_meters_ab : R.string.settings_length_unit_feet_ab);
    }

    public static String get_length_unit_ab(Resources res, String unit) {
        return get_alt_unit_ab(res, unit);
    }

    // distance: stored in nautical miles
    private static double distance_factor(String unit) {
        if ("1".equals(unit)) return 1.852;           // km
        if ("2".equals(unit)) return 1.150779;        // statute miles
        return 1.0;                                   // NM
    }

    public static double get_distance_local(double nm, String unit) { return nm * distance_factor(unit); }
    public static double get_distance_global(double v, String unit) { return v / distance_factor(unit); }

    public static String get_distance_unit_ab(Resources res, String unit) {
        if ("1".equals(unit)) return res.getString(R.string.app_unit_distance_km_ab);
        if ("2".equals(unit)) return res.getString(R.string.app_unit_distance_mi_ab);
        return res.getString(R.string.app_unit_distance_nm_ab);
    }

    // vertical speed: stored in ft/min
    private static double vs_factor(String unit) {
        // 0.00508 is 0.3048 / 60, the m/s value of 1 ft/min, so 500 ft/min is 2.54 m/s.
        return "1".equals(unit) ? 0.00508 : 1.0;    // m/s
    }

    public static double get_vs_local(double fpm, String unit) { return fpm * vs_factor(unit); }
    public static double get_vs_global(double v, String unit) { return v / vs_factor(unit); }

    public static String get_vs_unit_ab(Resources res, String unit) {
        return res.getString("1".equals(unit) ? R.string.app_unit_vs_ms_ab : R.string.app_unit_vs_fpm_ab);
    }

    // Display strings from SI values; a negative value shows "--".

    // meters
    public static String get_distance_str(Resources res, String unit, double m) {
        String ab = get_distance_unit_ab(res, unit);
        if (m < 0) return "-- " + ab;
        // Meters become nautical miles first: 5000 m is about 2.70 NM, shown "2.7"; in km it is
        // 5.0, and values of 10 or more are rounded to whole numbers.
        double v = get_distance_local(m / 1852.0, unit);
        return (v < 10 ? String.format("%.1f", v) : Long.toString(Math.round(v))) + " " + ab;
    }

    // meters
    public static String get_altitude_str(Resources res, String unit, double m) {
        String ab = get_alt_unit_ab(res, unit);
        if (m < 0) return "-- " + ab;
        // Meters become feet first: 1000 m shows as 3281 ft, or 1000 m in metres.
        return Math.round(get_alt_local(m / 0.3048, unit)) + " " + ab;
    }

    // m/s, one decimal
    public static String get_speed_str(Resources res, String unit, double ms) {
        return get_speed_str(res, unit, ms, true);
    }

    // m/s; decimals gives one decimal, otherwise a whole number
    public static String get_speed_str(Resources res, String unit, double ms, boolean decimals) {
        String ab = get_speed_unit_ab(res, unit);
        if (ms < 0) return "-- " + ab;
        // Meters per second become knots first: 51.4444 m/s is 100 kt.
        double v = get_speed_local(ms / 0.514444, unit);
        return (decimals ? String.format("%.1f", v) : Long.toString(Math.round(v))) + " " + ab;
    }

    // m/s, may be negative (descent); -1 is "not known yet"
    public static String get_vs_str(Resources res, String unit, double ms) {
        // Only exactly -1 is the unknown marker; other negative values are formatted as descents.
        if (ms == -1) return "-- " + get_vs_unit_ab(res, unit);
        // m/s becomes ft/min first; metres per second keep one decimal, ft/min is rounded to a
        // whole number.
        double v = get_vs_local(ms / 0.00508, unit);
        String num = "1".equals(unit) ? String.format("%.1f", v) : Long.toString(Math.round(v));
        return num + " " + get_vs_unit_ab(res, unit);
    }

    // ------------------------------------------------------------------------------------------
    // Geography and radio

    public static double get_dist_points_meters(GeoPoint a, GeoPoint b) {
        // Distance in metres as computed by osmdroid's GeoPoint.
        return a.distanceToAsDouble(b);
    }

    // initial true bearing from a to b, 0..360
    public static double get_bearing_points(GeoPoint a, GeoPoint b) {
        return a.bearingTo(b);
    }

    private static final String[] COMPASS_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    public static String get_compass_direction_from_degrees(double deg) {
        // Normalises negatives: -10 becomes 350; 350 / 22.5 = 15.56, which rounds to 16, and 16 %
        // 16 = 0 gives "N".
        double d = ((deg % 360) + 360) % 360;
        return COMPASS_POINTS[(int) Math.round(d / 22.5) % 16];
    }

    /**
     * [degrees, minutes, seconds, hemisphere letter]; seconds are whole unless precise is set
     * (two decimals).
     */
    public static String[] get_gps_coords_split(double value, boolean is_lat, boolean precise) {
        String hemi = is_lat ? (value < 0 ? "S" : "N") : (value < 0 ? "W" : "E");
        int scale = precise ? 100 : 1;
        // The whole value is rounded in seconds (or hundredths of a second) first, so a remainder
        // near 60 carries into the minutes instead of showing 60.
        long t = Math.round(Math.abs(value) * 3600.0 * scale);
        long deg = t / (3600L * scale);
        // Example 48.8567: 175884 s gives 48 degrees, 2931 % 60 = 51 minutes and 175884 % 60 = 24
        // seconds.
        long min = (t / (60L * scale)) % 60;
        long sec_scaled = t % (60L * scale);
        String sec = precise ? String.format(Locale.US, "%.2f", sec_scaled / 100.0) : Long.toString(sec_scaled);
        return new String[]{Long.toString(deg), Long.toString(min), sec, hemi};
    }

    // e.g. 48°51'24"N
    public static String get_gps_coords_txt(double value, boolean is_lat) {
        String[] s = get_gps_coords_split(value, is_lat, false);
        // Parsing the seconds as an integer works only because precise is false here.
        return s[0] + "\u00b0" + String.format(Locale.US, "%02d", Integer.parseInt(s[1])) + "'" +
                String.format(Locale.US, "%02d", Integer.parseInt(s[2])) + "\"" + s[3];
    }

    // degrees, minutes, seconds (a comma is taken as decimal point) and a hemisphere (S or W negative)
    public static double get_gps_coords_double(String deg, String min, String sec, String hemisphere) {
        double v;
        try {
            v = Double.parseDouble(deg.replace(',', '.')) + Double.parseDouble(min.replace(',', '.')) / 60.0 +
                    Double.parseDouble(sec.replace(',', '.')) / 3600.0;
        } catch (Exception e) {
            // Unreadable numbers give 0, which cannot be told apart from a real zero coordinate.
            return 0;
        }
        String h = (hemisphere == null) ? "" : hemisphere.trim().toUpperCase();
        if (h.startsWith("S") || h.startsWith("W")) v = -v;
        return v;
    }

    /**
     * Route text of a point with no name, 19 characters: N485124.0E0022130.0 (hemisphere,
     * DDMMSS.S, hemisphere, DDDMMSS.S).
     */
    public static String get_temporary_waypoint_name(GeoPoint pt) {
        return dms_tenths(pt.getLatitude(), true) + dms_tenths(pt.getLongitude(), false);
    }

    private static String dms_tenths(double value, boolean is_lat) {
        char hemi = is_lat ? (value < 0 ? 'S' : 'N') : (value < 0 ? 'W' : 'E');
        // Tenths of an arcsecond: 48.8567 gives 1758841, which is 48 degrees, 51 minutes, 24
        // seconds and 1 tenth, written "N485124.1".
        long t = Math.round(Math.abs(value) * 36000.0);
        return String.format(Locale.US, is_lat ? "%c%02d%02d%02d.%d" : "%c%03d%02d%02d.%d",
                hemi, t / 36000, (t / 600) % 60, (t / 10) % 60, t % 10);
    }

    /**
     * The seconds may carry any number of decimals; matches() requires the whole name to fit the
     * pattern.
     */
    private static final Pattern TEMPORARY_WPT = Pattern.compile(
            "([NS])(\\d{2})(\\d{2})(\\d{2}(?:\\.\\d+)?)([EW])(\\d{3})(\\d{2})(\\d{2}(?:\\.\\d+)?)");

    // {lat, lon} of a name made by get_temporary_waypoint_name, else null
    public static double[] get_temporary_waypoint_coords(String name) {
        Matcher m = TEMPORARY_WPT.matcher(name.trim().toUpperCase());
        if (!m.matches()) return null;
        double lat = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)) / 60.0 + Double.parseDouble(m.group(4)) / 3600.0;
        double lon = Integer.parseInt(m.group(6)) + Integer.parseInt(m.group(7)) / 60.0 + Double.parseDouble(m.group(8)) / 3600.0;
        // Latitudes above 90 and longitudes above 180 are rejected; minutes and seconds are not
        // range-checked.
        if (lat > 90 || lon > 180) return null;
        if (m.group(1).equals("S")) lat = -lat;
        if (m.group(5).equals("W")) lon = -lon;
        return new double[]{lat, lon};
    }

    private static final String[] MORSE_LETTERS = {".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..",
            ".---", "-.-", ".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--",
            "-..-", "-.--", "--.."};
    private static final String[] MORSE_DIGITS = {"-----", ".----", "..---", "...--", "....-", ".....", "-....",
            "--...", "---..", "----."};

    // e.g. "PGS" -> ".--. --. ..."
    public static String get_morse(String ident) {
        StringBuilder sb = new StringBuilder();
        for (char c : ident.trim().toUpperCase().toCharArray()) {
            String code = null;
            if (c >= 'A' && c <= 'Z') code = MORSE_LETTERS[c - 'A'];
            else if (c >= '0' && c <= '9') code = MORSE_DIGITS[c - '0'];
            // Characters other than letters and digits are dropped and get no separator.
            if (code == null) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(code);
        }
        return sb.toString();
    }

    /**
     * Frequency text in MHz ("113.70") or, without a decimal point, in kHz ("113700"), shown as
     * "113.70 MHz". Unreadable text is returned as it is.
     */
    public static String get_mhz_txt(String freq) {
        String f = freq.trim();
        double mhz;
        try {
            mhz = Double.parseDouble(f);
        } catch (Exception e) {
            return f;
        }
        // A value without a decimal point is taken as kHz: "113700" becomes 113.700 and then
        // "113.70 MHz".
        if (!f.contains(".")) mhz /= 1000.0;
        String s = String.format(Locale.US, "%.3f", mhz);
        // keep two decimals at least: 113.700 -> 113.70, 118.005 stays
        if (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s + " MHz";
    }

    // ------------------------------------------------------------------------------------------
    // SIGMET

    /**
     * Splits downloaded SIGMET bulletins (messages end with '='): location is the indicator
     * before "SIGMET", then the number, "VALID ddhhmm/ddhhmm", and the text. ref is the WMO
     * heading (e.g. "WSFR31 LFPW 101200") and date its ddhhmm group.
     */
    public static ArrayList<AirMateSigmet> parse_sigmet(String text) {
        ArrayList<AirMateSigmet> rv = new ArrayList<>();
        String ref = "";
        // Splitting on '=' removes the terminators; text with no "SIGMET" token after its first
        // word is skipped.
        for (String msg : text.split("=")) {
            String[] tk = msg.trim().split("\\s+");
            int idx = -1;
            // The search starts at 1 so there is always a token before "SIGMET" to use as the
            // location.
            for (int i = 1; i < tk.length; i++)
                if (tk[i].equals("SIGMET")) { idx = i; break; }
            if (idx < 0) continue;

            AirMateSigmet s = new AirMateSigmet();
            s.location = tk[idx - 1];
            if (idx >= 2) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < idx - 1; i++) sb.append(i > 0 ? " " : "").append(tk[i]);
                // Tokens before the location form the heading; a message without its own heading
                // keeps the one from the previous message in the same text.
                ref = sb.toString();
            }
            s.ref = ref;
            String[] rtk = ref.split(" ");
            // The third word of the heading is the day-hour-minute group, turned into "dd hh:mm".
            if (rtk.length >= 3) s.date = format_dhm(rtk[2]);
            int p = idx + 1;
            // The number is optional: a token directly after "SIGMET" is taken as the number only
            // if it is not "VALID".
            if (p < tk.length && !tk[p].equals("VALID")) { s.sigmet_nb = tk[p]; p++; }
            if (p + 1 < tk.length && tk[p].equals("VALID")) {
                String[] v = tk[p + 1].split("/");
                s.date_from = format_dhm(v[0]);
                // A validity without '/' sets only the start.
                if (v.length > 1) s.date_to = format_dhm(v[1]);
                p += 2;
            }
            StringBuilder pl = new StringBuilder();
            for (int i = p; i < tk.length; i++) pl.append(i > p ? " " : "").append(tk[i]);
            // The remaining tokens are rejoined with single spaces, so the original line breaks
            // are lost.
            s.payload = pl.toString();
            rv.add(s);
        }
        return rv;
    }

    // "101200" -> "10 12:00"
    private static String format_dhm(String dhm) {
        // Anything other than exactly six digits is returned unchanged.
        if (!dhm.matches("\\d{6}")) return dhm;
        return dhm.substring(0, 2) + " " + dhm.substring(2, 4) + ":" + dhm.substring(4, 6);
    }
}
