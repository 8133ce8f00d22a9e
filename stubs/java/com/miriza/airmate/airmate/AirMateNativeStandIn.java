/*
 * Stand-in for the AirMate native backend (libairmate_native), which is not in the repo. The JNI
 * shim stubs/c/airmate_native.c forwards every native of AirMateNativeHandle to the static method
 * of the same name here, with the handle object first, then the native's own arguments.
 *
 * Done for real: session and settings, reference look-ups (AirMateStandInAdb, files/adb.db: test
 * data, not for navigation), sunrise/sunset and geoindex, the user data the device keeps
 * (files/standin/*.json), and sign-in against the "server" folder named by the system property
 * airmate.server.dir (default target/airmate-server): accounts.json and outbox.txt, where
 * registration "mails" the activation code. With their sync flags on, plans, flown flights, user
 * waypoints and aircraft are kept in line with the account's copy there (AirMateStandInSync). The
 * other groups are done by the stand-in's other classes (AirMateStandIn*: weather and NOTAMs,
 * airport data, billing, events, navigation, ...), which the natives here hand on to, using the
 * package-visible helpers below (stores, server folder). What no class does yet answers "nothing"
 * in its reply format.
 */
package com.miriza.airmate.airmate;

import android.util.Log;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AirMateNativeStandIn {

    static final String TAG = "AirMate::StandIn";
    static final String[] NONE = new String[0];

    // device files under files/standin
    static final String SETTINGS = "settings.json";     // [active profile], [profile, key, value]*
    static final String USER = "user.json";             // [account id, 17 user fields]
    static final String FLIGHTPLANS = "flightplans.json"; // ufp rows (28)
    static final String WAYPOINTS = "waypoints.json";   // uwpt rows (11)
    static final String AIRCRAFT = "aircraft.json";     // push_uac rows (73)
    static final String LOGBOOK = "logbook.json";       // pf_push rows (54)
    static final String CHARTS = "charts.json";         // get_cd rows (18): preferences

    // server files; an account row is [id, nick, password sha-256, e-mail, country, home airport,
    // language, device, platform, activation code, activated 0/1, ...] (AirMateStandInAccount)
    static final String ACCOUNTS = "accounts.json";
    static final String OUTBOX = "outbox.txt";

    static class Device {
        final File dir;
        final AirMateStandInAdb adb;

        Device(File files_dir) {
            dir = new File(files_dir, "standin");
            adb = new AirMateStandInAdb(new File(files_dir, AirMateNativeHandle.ADB_NAME));
        }

        File f(String name) {
            return new File(dir, name);
        }
    }

    static final HashMap<Long, Device> devices = new HashMap<Long, Device>();
    private static long next_hnd = 1;

    static Device dev(long hnd) {
        return devices.get(hnd);
    }

    // ---------------------------------------------------------------------------------------
    // files: JSON arrays of string rows

    static ArrayList<String[]> load(File f) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        if (!f.isFile()) return rows;
        try {
            JSONArray a = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                JSONArray r = a.getJSONArray(i);
                String[] row = new String[r.length()];
                for (int j = 0; j < row.length; j++) row[j] = r.getString(j);
                rows.add(row);
            }
        } catch (Exception e) {
            Log.w(TAG, "unreadable " + f, e);
        }
        return rows;
    }

    static void save(File f, ArrayList<String[]> rows) {
        JSONArray a = new JSONArray();
        for (String[] row : rows) {
            JSONArray r = new JSONArray();
            for (String s : row) r.put(s == null ? "" : s);
            a.put(r);
        }
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), a.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "cannot write " + f, e);
        }
    }

    static String[] flat(ArrayList<String[]> rows) {
        ArrayList<String> out = new ArrayList<String>();
        for (String[] r : rows) out.addAll(Arrays.asList(r));
        return out.toArray(new String[0]);
    }

    // replaces the row whose column col equals key (or adds it first); returns false if absent
    static boolean put_row(ArrayList<String[]> rows, int col, String[] row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[col].equals(row[col])) {
                rows.set(i, row);
                return true;
            }
        }
        rows.add(0, row);
        return false;
    }

    static boolean remove_row(ArrayList<String[]> rows, int col, String key) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[col].equals(key)) {
                rows.remove(i);
                return true;
            }
        }
        return false;
    }

    static double num(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    static File server_dir() {
        return new File(System.getProperty("airmate.server.dir", "target/airmate-server"));
    }

    // ---------------------------------------------------------------------------------------
    // S: session, identity, settings

    public static synchronized long am_init(AirMateNativeHandle self, String client_id, String airmate_client_uuid) {
        Device d = new Device(new File(client_id));
        if (!d.dir.isDirectory() && !d.dir.mkdirs()) return 0;
        long hnd = next_hnd++;
        devices.put(hnd, d);
        return hnd;
    }

    public static synchronized void am_release(AirMateNativeHandle self, long hnd) {
        devices.remove(hnd);
    }

    // user record: the device's [account id, 17 fields]; a new device has no account
    static String[] user_row(Device d) {
        ArrayList<String[]> r = load(d.f(USER));
        if (!r.isEmpty() && r.get(0).length >= 18) return r.get(0);
        String[] u = new String[18];
        Arrays.fill(u, "");
        u[0] = "0";
        u[1 + 12] = "0";
        u[1 + 13] = "0";
        return u;
    }

    static String[] account_of(Device d) {
        String id = user_row(d)[0];
        for (String[] a : load(new File(server_dir(), ACCOUNTS)))
            if (a[0].equals(id)) return a;
        return null;
    }

    // 0 no account, 1 registered, 2 activated: follows the account on the server
    public static synchronized int am_get_user_status(AirMateNativeHandle self, long hnd) {
        String[] a = account_of(dev(hnd));
        if (a == null) return 0;
        return a[10].equals("1") ? 2 : 1;
    }

    public static synchronized int am_get_sn(AirMateNativeHandle self, long hnd) {
        String[] a = account_of(dev(hnd));
        return a == null ? 0 : Integer.parseInt(a[0]);
    }

    public static synchronized int am_get_sq(AirMateNativeHandle self, long hnd) { return AirMateStandInCommunity.get_sq(dev(hnd)); }

    public static synchronized String am_get_email(AirMateNativeHandle self, long hnd) {
        return user_row(dev(hnd))[1 + 6];
    }

    public static synchronized String am_get_name(AirMateNativeHandle self, long hnd) {
        return user_row(dev(hnd))[1 + 5];
    }

    // [5] nick [6] e-mail [7] mobile [8] home ICAO [9] country [10] language [11] licence
    // [12] instructor [13] instructor available [14] first name [15] last name [16] continent
    public static synchronized String[] am_get_user(AirMateNativeHandle self, long hnd) {
        String[] u = user_row(dev(hnd));
        return Arrays.copyOfRange(u, 1, u.length);
    }

    public static synchronized int am_set_user(AirMateNativeHandle self, long hnd, String[] rows) {
        Device d = dev(hnd);
        String[] u = new String[rows.length + 1];
        u[0] = user_row(d)[0];
        System.arraycopy(rows, 0, u, 1, rows.length);
        ArrayList<String[]> r = new ArrayList<String[]>();
        r.add(u);
        save(d.f(USER), r);
        return 0;
    }

    // [home ICAO, geoindex of the home airport, country code, continent]
    public static synchronized String[] am_get_geouser(AirMateNativeHandle self, long hnd) {
        Device d = dev(hnd);
        String[] u = user_row(d);
        String[] ap = d.adb.ap(u[1 + 8]);
        return new String[] {u[1 + 8], ap.length == 22 ? ap[15] : "", u[1 + 9], u[1 + 16]};
    }

    private static class Settings {
        String active = "";
        final LinkedHashMap<String, LinkedHashMap<String, String>> profiles = new LinkedHashMap<String, LinkedHashMap<String, String>>();

        LinkedHashMap<String, String> profile(String name) {
            LinkedHashMap<String, String> p = profiles.get(name);
            if (p == null) {
                p = new LinkedHashMap<String, String>();
                profiles.put(name, p);
            }
            return p;
        }
    }

    // profile "" always exists, seeded with AirMateSettings.get_new("")
    private static Settings load_sts(Device d) {
        Settings s = new Settings();
        for (String[] r : load(d.f(SETTINGS))) {
            if (r.length == 1) s.active = r[0];
            else if (r.length == 3) s.profile(r[0]).put(r[1], r[2]);
        }
        if (!s.profiles.containsKey("")) {
            String[] kv = AirMateSettings.get_new("").get_serialized();
            LinkedHashMap<String, String> p = s.profile("");
            for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        }
        if (!s.profiles.containsKey(s.active)) s.active = "";
        return s;
    }

    private static ArrayList<String[]> sts_rows(Settings s) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] {s.active});
        for (Map.Entry<String, LinkedHashMap<String, String>> p : s.profiles.entrySet())
            for (Map.Entry<String, String> kv : p.getValue().entrySet())
                rows.add(new String[] {p.getKey(), kv.getKey(), kv.getValue()});
        return rows;
    }

    // [active profile, (profile, key, value)*]
    public static synchronized String[] am_get_sts(AirMateNativeHandle self, long hnd) {
        return flat(sts_rows(load_sts(dev(hnd))));
    }

    // rows = [k0, v0, k1, v1, ...]; is_active_profile 1 also makes profile the active one
    public static synchronized int am_set_sts(AirMateNativeHandle self, long hnd, String profile, String[] rows, int is_active_profile) {
        Device d = dev(hnd);
        Settings s = load_sts(d);
        LinkedHashMap<String, String> p = s.profile(profile);
        for (int i = 0; i + 1 < rows.length; i += 2) p.put(rows[i], rows[i + 1]);
        if (is_active_profile == 1) s.active = profile;
        save(d.f(SETTINGS), sts_rows(s));
        return 0;
    }

    // key "" deletes the whole profile (the active one falls back to "")
    public static synchronized int am_del_sts(AirMateNativeHandle self, long hnd, String profile, int is_aprofile, String key) {
        Device d = dev(hnd);
        Settings s = load_sts(d);
        if (key.equals("")) {
            s.profiles.remove(profile);
            if (s.active.equals(profile)) s.active = "";
        } else if (s.profiles.containsKey(profile)) {
            s.profiles.get(profile).remove(key);
        }
        save(d.f(SETTINGS), sts_rows(s));
        return 0;
    }

    // 0: current AIRAC cycle (from today's date), 1: cycle of the installed adb.db ("" if none)
    public static synchronized String am_get_car(AirMateNativeHandle self, long hnd, int error) {
        if (error == 1) return dev(hnd).adb.airac();
        // cycles are 28 days long; 2001 became effective on 2020-01-02
        LocalDate epoch = LocalDate.of(2020, 1, 2);
        long n = Math.floorDiv(ChronoUnit.DAYS.between(epoch, LocalDate.now(ZoneOffset.UTC)), 28);
        LocalDate eff = epoch.plusDays(28 * n);
        return String.format(Locale.US, "%02d%02d", eff.getYear() % 100, (eff.getDayOfYear() - 1) / 28 + 1);
    }

    public static int am_get_navmode(AirMateNativeHandle self, long hnd) { return 1; }

    // ---------------------------------------------------------------------------------------
    // W (sign-in part): accounts on the server folder (AirMateStandInAccount)

    public static synchronized String[] am_ws_cs(AirMateNativeHandle self, long hnd, String nick, String password, String country,
                                                 String email, String home, String device, String platform, String language,
                                                 int register) {
        return AirMateStandInAccount.ws_cs(dev(hnd), nick, password, country, email, home, device, platform, language, register);
    }

    public static synchronized int am_ws_saa(AirMateNativeHandle self, long hnd, String email) { return AirMateStandInAccount.ws_saa(dev(hnd), email); }

    public static synchronized int am_ws_ca(AirMateNativeHandle self, long hnd, String code) { return AirMateStandInAccount.ws_ca(dev(hnd), code); }

    // ---------------------------------------------------------------------------------------
    // D: reference look-ups (adb.db)

    public static synchronized String[] am_get_ap_bdata(AirMateNativeHandle self, long hnd) { return dev(hnd).adb.ap_bdata(); }

    public static synchronized String[] am_get_cdata(AirMateNativeHandle self, long hnd) { return dev(hnd).adb.cdata(); }

    public static synchronized String[] am_get_ap(AirMateNativeHandle self, long hnd, String ap) { return dev(hnd).adb.ap(ap); }

    public static synchronized String[] am_get_rfw(AirMateNativeHandle self, long hnd, String airport) { return dev(hnd).adb.rfw(airport); }

    public static synchronized String[] am_get_acd(AirMateNativeHandle self, long hnd, String country_code) { return dev(hnd).adb.acd(country_code); }

    public static synchronized String[] am_get_artps(AirMateNativeHandle self, long hnd) { return dev(hnd).adb.artps(); }

    // no caller in the repo
    public static String am_get_acpfbu(AirMateNativeHandle self, long hnd) { return ""; }

    public static synchronized String am_get_acpfiur(AirMateNativeHandle self, long hnd, String registration) { return AirMateStandInAircraft.picture_url(dev(hnd), registration); }

    public static synchronized String[] am_get_acpprof(AirMateNativeHandle self, long hnd, String code) { return dev(hnd).adb.acpprof(code); }

    // boxes arrive as (lat_a, lat_b, lon_a, lon_b): two latitude edges, then two longitude edges,
    // each pair in either order
    public static synchronized String[] am_nv_load_airports(AirMateNativeHandle self, long hnd, double lat_a, double lat_b, double lon_a, double lon_b) {
        return flat(dev(hnd).adb.airports_in(lat_a, lat_b, lon_a, lon_b));
    }

    public static synchronized String[] am_nv_load_wpts(AirMateNativeHandle self, long hnd, double lat_a, double lat_b, double lon_a, double lon_b, int flags) {
        Device d = dev(hnd);
        ArrayList<String[]> out = d.adb.airports_in(lat_a, lat_b, lon_a, lon_b);
        out.addAll(d.adb.wpts_in(lat_a, lat_b, lon_a, lon_b));
        double lat_min = Math.min(lat_a, lat_b), lat_max = Math.max(lat_a, lat_b);
        double lon_min = Math.min(lon_a, lon_b), lon_max = Math.max(lon_a, lon_b);
        for (String[] w : load(d.f(WAYPOINTS))) {
            double lat = num(w[3]), lon = num(w[4]);
            if (lat >= lat_min && lat <= lat_max && lon >= lon_min && lon <= lon_max) out.add(uwpt_row(w));
        }
        return flat(out);
    }

    public static synchronized String[] am_nv_load_zones(AirMateNativeHandle self, long hnd, double lat_a, double lat_b, double lon_a, double lon_b,
                                                         double ref_point_sw_lat, double ref_point_sw_lon, int flags) {
        return flat(dev(hnd).adb.zones_in(lat_a, lat_b, lon_a, lon_b));
    }

    // q is the lower-case search text of the map
    public static synchronized String[] am_nv_search_wpt(AirMateNativeHandle self, long hnd, String q) {
        Device d = dev(hnd);
        ArrayList<String[]> out = d.adb.search(q);
        for (String[] w : load(d.f(WAYPOINTS)))
            if (!q.equals("") && w[2].toLowerCase(Locale.US).contains(q)) out.add(uwpt_row(w));
        return flat(out);
    }

    // candidates for a route token; airport = airport context for VRPs
    public static synchronized String[] am_get_wpr(AirMateNativeHandle self, long hnd, String wpt_combo_id, String airport) {
        Device d = dev(hnd);
        ArrayList<String[]> out = d.adb.wpr(wpt_combo_id, airport);
        for (String[] w : load(d.f(WAYPOINTS)))
            if (w[2].equalsIgnoreCase(wpt_combo_id.trim())) out.add(uwpt_row(w));
        return flat(out);
    }

    public static synchronized String[] am_ntm_gfirs(AirMateNativeHandle self, long hnd, String target_icao) { return dev(hnd).adb.firs(target_icao); }

    // no weather chart or SIGMET sources in the reference data
    public static String[] am_wx_gmc(AirMateNativeHandle self, long hnd, String from, String from_cc, String to, String to_cc, int mode) { return AirMateStandInWeather.wx_gmc(hnd, from, from_cc, to, to_cc, mode); }

    public static String[] am_wx_get_smd(AirMateNativeHandle self, long hnd, String from, String from_cc, String to, String to_cc) { return AirMateStandInWeather.wx_get_smd(hnd, from, from_cc, to, to_cc); }

    // no caller in the repo
    public static synchronized String[] am_get_nearest_airport(AirMateNativeHandle self, long hnd, double lat, double lon) {
        return dev(hnd).adb.nearest_airport(lat, lon);
    }

    // ---------------------------------------------------------------------------------------
    // C: computations

    private static double dsin(double deg) { return Math.sin(Math.toRadians(deg)); }
    private static double dcos(double deg) { return Math.cos(Math.toRadians(deg)); }

    private static double norm(double v, double range) {
        v %= range;
        return v < 0 ? v + range : v;
    }

    // NOAA sunrise equation (almanac form); decimal UTC hours, 0 when there is no such event
    private static double sun_event(int day_of_year, double lat, double lon, boolean rise) {
        double lng_hour = lon / 15.0;
        double t = day_of_year + ((rise ? 6 : 18) - lng_hour) / 24.0;
        double m = 0.9856 * t - 3.289;
        double l = norm(m + 1.916 * dsin(m) + 0.020 * dsin(2 * m) + 282.634, 360);
        double ra = norm(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
        ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15.0;
        double sin_dec = 0.39782 * dsin(l);
        double cos_dec = Math.cos(Math.asin(sin_dec));
        double cos_h = (dcos(90.833) - sin_dec * dsin(lat)) / (cos_dec * dcos(lat));
        if (cos_h > 1 || cos_h < -1) return 0;
        double h = Math.toDegrees(Math.acos(cos_h));
        if (rise) h = 360 - h;
        return norm(h / 15.0 + ra - 0.06571 * t - 6.622 - lng_hour, 24);
    }

    // Callers pass (day, month, year, lat, lon); month is read as 1-12 (0 counts as January).
    // Returns {sunrise, sunset} in decimal UTC hours.
    public static double[] am_get_ss_sr(AirMateNativeHandle self, long hnd, int day, int month, int year, double lat, double lon) {
        LocalDate first = LocalDate.of(year, Math.max(1, Math.min(12, month)), 1);
        LocalDate date = first.plusDays(Math.max(1, Math.min(first.lengthOfMonth(), day)) - 1);
        return new double[] {sun_event(date.getDayOfYear(), lat, lon, true), sun_event(date.getDayOfYear(), lat, lon, false)};
    }

    // Geoindex: the 1x1 degree cell holding the point, keyed like the winds records
    // ((lat + 90) * 100 * 65536 + lon(0-360) * 100, decimal) with the cell's south-west corner.
    static String gidx(double lat, double lon) {
        long la = (long) Math.floor(lat) + 90;
        long lo = ((long) Math.floor(lon) + 360) % 360;
        return Long.toString(la * 100 * 65536 + lo * 100);
    }

    public static String am_cmp_gidx(AirMateNativeHandle self, long hnd, double lat, double lon) { return gidx(lat, lon); }

    // callers pass (lat, lon, 1, 9); no profile-view files are installed
    public static String[] am_pv_gtc(AirMateNativeHandle self, long hnd, double lat, double lon, int alt_type, int layer_idx) { return AirMateStandInMap.pv_gtc(lat, lon); }

    public static String[] am_get_pvf(AirMateNativeHandle self, long hnd, int zoom_max) { return NONE; }

    // ---------------------------------------------------------------------------------------
    // U: user data on the device

    // charts: AirMateStandInCharts
    public static String[] am_get_cd(AirMateNativeHandle self, long hnd) { return AirMateStandInCharts.get_cd(hnd); }

    public static int am_set_acp(AirMateNativeHandle self, long hnd, String country_code, String airport_code, String filename,
                                 String name, int add) { return AirMateStandInCharts.set_acp(hnd, country_code, airport_code, filename, name, add); }

    public static int am_del_a(AirMateNativeHandle self, long hnd, String country, String ecode) { return AirMateStandInCharts.del_a(hnd, country, ecode); }

    public static int am_del_c(AirMateNativeHandle self, long hnd, String country, String airport, String chart) { return AirMateStandInCharts.del_c(hnd, country, airport, chart); }

    // Aircraft rows (73) are keyed by ts_created (field 12, written with Double.toString). The app
    // sends 0 for an aircraft it has not reloaded yet: that one is matched by its registration
    // (field 3), and a new one gets the current time as its creation time.
    private static String uac_ts(ArrayList<String[]> rows, String[] uac) {
        if (num(uac[12]) > 0) return uac[12];
        for (String[] r : rows)
            if (r[3].equals(uac[3])) return r[12];
        return "";
    }

    public static synchronized String[] am_get_uacs(AirMateNativeHandle self, long hnd) {
        return flat(load(dev(hnd).f(AIRCRAFT)));
    }

    public static synchronized int am_push_uac(AirMateNativeHandle self, long hnd, String[] uac, int edit_mode) {
        Device d = dev(hnd);
        ArrayList<String[]> rows = load(d.f(AIRCRAFT));
        String[] row = uac.clone();
        row[12] = uac_ts(rows, uac);
        if (row[12].equals("")) row[12] = Double.toString(System.currentTimeMillis() / 1000);
        put_row(rows, 12, row);
        save(d.f(AIRCRAFT), rows);
        if (edit_mode == 1) AirMateStandInSync.push(d, AIRCRAFT, 12, row);
        return 0;
    }

    public static synchronized int am_del_uac(AirMateNativeHandle self, long hnd, String[] uac, int has_subscription) {
        Device d = dev(hnd);
        ArrayList<String[]> rows = load(d.f(AIRCRAFT));
        String ts = uac_ts(rows, uac);
        boolean found = remove_row(rows, 12, ts);
        save(d.f(AIRCRAFT), rows);
        if (found && has_subscription == 1) AirMateStandInSync.drop(d, AIRCRAFT, 12, ts);
        return found ? 0 : 1;
    }

    // uwpt row [ident, type, NAME, lat, lon, flags, desc, logo, geoindex, ts_modified, ts_created]
    // -> waypoint row of type 88
    private static String[] uwpt_row(String[] w) {
        return new String[] {w[1], w[0], w[2], w[6], "", w[3], w[4], w[8], "", w[10], w[9], w[5], w[7]};
    }

    public static synchronized String[] am_nv_search_uwpt(AirMateNativeHandle self, long hnd, String q) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] w : load(dev(hnd).f(WAYPOINTS)))
            if (w[2].equalsIgnoreCase(q.trim())) out.add(uwpt_row(w));
        return flat(out);
    }

    public static synchronized int am_uwpt(AirMateNativeHandle self, long hnd, String[] rv_arr) {
        Device d = dev(hnd);
        ArrayList<String[]> rows = load(d.f(WAYPOINTS));
        put_row(rows, 10, rv_arr);
        save(d.f(WAYPOINTS), rows);
        return 0;
    }

    // id = ts_created
    public static synchronized int am_dwpt(AirMateNativeHandle self, long hnd, String db_id_str, int redirect_presence_mode) {
        Device d = dev(hnd);
        ArrayList<String[]> rows = load(d.f(WAYPOINTS));
        boolean found = remove_row(rows, 10, db_id_str);
        save(d.f(WAYPOINTS), rows);
        if (found) AirMateStandInSync.later_drop(d, WAYPOINTS, db_id_str);
        return found ? 0 : 1;
    }

    // flight plans (28) are keyed by id, or fpl_created (field 14) while the id is -1; state 3
    // deletes; in set mode (sync on) the account's copy too
    public static synchronized int am_ufp(AirMateNativeHandle self, long hnd, String[] rv, int is_on_set_mode) {
        Device d = dev(hnd);
        ArrayList<String[]> rows = load(d.f(FLIGHTPLANS));
        int key = rv[0].equals("-1") ? 14 : 0;
        if (rv[17].equals("3")) remove_row(rows, key, rv[key]);
        else put_row(rows, key, rv);
        save(d.f(FLIGHTPLANS), rows);
        if (is_on_set_mode == 1 && rv[17].equals("3")) AirMateStandInSync.drop(d, FLIGHTPLANS, key, rv[key]);
        else if (is_on_set_mode == 1) AirMateStandInSync.push(d, FLIGHTPLANS, key, rv);
        return 0;
    }

    // Callers pass (network, sync past flights, sync flights, sync waypoints, sync aircraft): each
    // kind whose flag is on is merged with the account's copy (AirMateStandInSync; the server
    // folder is always at hand, so the network flag is not read), then the plans are answered.
    public static synchronized String[] am_gfp(AirMateNativeHandle self, long hnd, boolean network, boolean sync_past, boolean sync_flights, boolean sync_waypoints,
                                               boolean sync_aircraft) {
        Device d = dev(hnd);
        if (sync_past) AirMateStandInSync.merge(d, LOGBOOK, 13, -1, false);
        if (sync_flights) AirMateStandInSync.merge(d, FLIGHTPLANS, 14, 15, false);
        if (sync_waypoints) AirMateStandInSync.merge(d, WAYPOINTS, 10, 9, true);
        if (sync_aircraft) AirMateStandInSync.merge(d, AIRCRAFT, 12, 13, false);
        return flat(load(d.f(FLIGHTPLANS)));
    }

    // logbook rows (54) are keyed by ts_recorded (field 13)
    public static synchronized String[] am_pf_get(AirMateNativeHandle self, long hnd) {
        return AirMateStandInFlights.pf_get(dev(hnd));
    }

    public static synchronized int am_pf_push(AirMateNativeHandle self, long hnd, String[] row, boolean push_mode, boolean drop_fpl_mode) {
        Device d = dev(hnd);
        ArrayList<String[]> rows = load(d.f(LOGBOOK));
        put_row(rows, 13, row);
        save(d.f(LOGBOOK), rows);
        if (push_mode) AirMateStandInSync.push(d, LOGBOOK, 13, row);
        return 0;
    }

    public static synchronized int am_pf_del(AirMateNativeHandle self, long hnd, String id_str) {
        Device d = dev(hnd);
        ArrayList<String[]> rows = load(d.f(LOGBOOK));
        boolean found = remove_row(rows, 13, id_str);
        save(d.f(LOGBOOK), rows);
        if (found) AirMateStandInSync.later_drop(d, LOGBOOK, id_str);
        return found ? 0 : 1;
    }

    // ---------------------------------------------------------------------------------------
    // W: web service, not served yet: failure codes or empty replies

    public static synchronized int am_push_aptr(AirMateNativeHandle self, long hnd, String icao, String company, int fuel_type, String currency, String comment, double price, double unit, double weight, String report_ts, String geoindex) { return AirMateStandInAirport.push_aptr(hnd, icao, company, fuel_type, currency, comment, price, unit, weight, report_ts, geoindex); }
    public static synchronized String[] am_ws_cu(AirMateNativeHandle self, long hnd) { return AirMateStandInFlights.ws_cu(dev(hnd)); }
    public static synchronized String[] am_get_nbit(AirMateNativeHandle self, long hnd, String index, String cc, int mode) { return AirMateStandInCommunity.get_nbit(dev(hnd), index, mode); }
    public static synchronized String[] am_get_prp(AirMateNativeHandle self, long hnd) { return AirMateStandInBilling.get_prp(hnd); }
    public static synchronized String[] am_get_msgs(AirMateNativeHandle self, long hnd, int in_or_out, int new_only) { return AirMateStandInCommunity.get_msgs(dev(hnd), in_or_out, new_only); }
    public static synchronized int am_snd_msg(AirMateNativeHandle self, long hnd, String[] rows) { return AirMateStandInCommunity.snd_msg(dev(hnd), rows); }
    public static synchronized int am_upd_bdl(AirMateNativeHandle self, long hnd, String bundle) { return AirMateStandInCommunity.upd_bdl(dev(hnd), bundle); }
    public static synchronized String[] am_get_frnds(AirMateNativeHandle self, long hnd, int access_type, String identifier) { return AirMateStandInCommunity.get_frnds(dev(hnd), access_type, identifier); }
    public static synchronized String[] am_get_pcs(AirMateNativeHandle self, long hnd, int cloud_data_only) { return AirMateStandInBilling.get_pcs(hnd, cloud_data_only); }
    public static synchronized int am_add_pcs(AirMateNativeHandle self, long hnd, String[] rows, String invoice_number) { return AirMateStandInBilling.add_pcs(hnd, rows, invoice_number); }
    public static synchronized int am_ws_cp(AirMateNativeHandle self, long hnd, String old_pwd, String new_pwd, String mobile, String email, String home, String fname, String lname, String preferred) { return AirMateStandInAccount.ws_cp(dev(hnd), old_pwd, new_pwd, mobile, email, home, fname, lname, preferred); }
    public static synchronized int am_ws_rp(AirMateNativeHandle self, long hnd) { return AirMateStandInAccount.ws_rp(dev(hnd)); }
    public static synchronized String[] am_get_apt_dat(AirMateNativeHandle self, long hnd, String row_name, int airport_mode) { return AirMateStandInAirport.get_apt_dat(hnd, row_name, airport_mode); }
    public static synchronized int am_ws_psar(AirMateNativeHandle self, long hnd, String data_id, String country, String continent, String geoindex, String name) { return AirMateStandInAirport.ws_psar(hnd, data_id, country, continent, geoindex, name); }
    public static synchronized String[] am_ws_sr(AirMateNativeHandle self, long hnd, String airport, String data_id, String geoindex, double rating, String comment) { return AirMateStandInAirport.ws_sr(hnd, airport, data_id, geoindex, rating, comment); }
    public static synchronized String[] am_get_ar(AirMateNativeHandle self, long hnd, String ap) { return AirMateStandInAirport.get_ar(hnd, ap); }
    public static synchronized int am_ws_ab(AirMateNativeHandle self, long hnd, String icao, String name, String street, String city, String zip, String phone, String email, String web, String hours, String continent, String country, String geoindex, int rating, int type, int owner) { return AirMateStandInAirport.ws_ab(hnd, icao, name, street, city, zip, phone, email, web, hours, continent, country, geoindex, rating, type, owner); }
    public static synchronized String[] am_ap_gf(AirMateNativeHandle self, long hnd, String ap) { return AirMateStandInAirport.ap_gf(hnd, ap); }
    public static String[] am_get_acx(AirMateNativeHandle self, long hnd, String ap, String country, String category, int pay_voucher_mode) { return AirMateStandInCharts.get_acx(hnd, ap, country, category, pay_voucher_mode); }
    public static String[] am_dm_dlc(AirMateNativeHandle self, long hnd, String[] in_rows) { return AirMateStandInCharts.dm_dlc(hnd, in_rows); }
    public static synchronized String[] am_get_nlu(AirMateNativeHandle self, long hnd, String localtime) { return AirMateStandInCommunity.get_nlu(am_get_car(self, hnd, 0), localtime); }
    public static String[] am_get_evs(AirMateNativeHandle self, long hnd, int ident_type, String identifier) { return AirMateStandInEvents.get_evs(hnd, ident_type, identifier); }
    public static String[] am_ws_gtm(AirMateNativeHandle self, long hnd, int retrieve_satellite_data) { return AirMateStandInMaps.get_tm(hnd); }
    public static int am_add_ev(AirMateNativeHandle self, long hnd, int event_type, String event_id, String name, double swquad_lat, double swquad_lon, String url_webpage, String url_picture, String address, String info, String misc) { return AirMateStandInEvents.add_ev(hnd, event_type, name, url_webpage, url_picture, address, info, misc); }
    public static int am_pdl(AirMateNativeHandle self, long hnd, String url, String path, long[] out_ts) { return AirMateStandInLayers.pdl(url, path, out_ts); }
    public static String[] am_wx_get_wndf(AirMateNativeHandle self, long hnd, double min_lat, double max_lat, double min_lon, double max_lon) { return AirMateStandInLayers.wx_get_wndf(hnd, min_lat, max_lat, min_lon, max_lon); }
    public static String[] am_wx_get_rdr(AirMateNativeHandle self, long hnd, double min_lat, double max_lat, double min_lon, double max_lon) { return AirMateStandInLayers.wx_get_rdr(hnd, min_lat, max_lat, min_lon, max_lon); }
    public static String[] am_wx_get(AirMateNativeHandle self, long hnd, String icao, int iso_dates_mode) { return AirMateStandInWeather.wx_get(hnd, icao, iso_dates_mode); }
    // this native takes no handle
    public static int am_up_gfdf(AirMateNativeHandle self, long unix_ts, String icao_code, String ae_code, int min_zoom, int max_zoom, String hex_str_geometries) { return 1; }
    public static String[] am_dl_gfdf(AirMateNativeHandle self, long hnd, String aip_code, String airport_code, String dat_path) { return AirMateStandInGeoref.dl_gfdf(hnd, aip_code, airport_code, dat_path); }
    public static int am_upload_gpx_file(AirMateNativeHandle self, long hnd, String full_fp, String auth_string) { return AirMateStandInNav.upload_gpx_file(hnd, full_fp, auth_string); }

    // ---------------------------------------------------------------------------------------
    // X: downloaded NOTAM / weather / winds databases: none loaded

    public static String[] am_ntm_get(AirMateNativeHandle self, long hnd, String target_str, int target_type) { return AirMateStandInWeather.ntm_get(hnd, target_str, target_type); }
    public static String[] am_wx_get_loc(AirMateNativeHandle self, long hnd, double min_lat, double max_lat, double min_lon, double max_lon, int airports_only) { return AirMateStandInWeather.wx_get_loc(hnd, min_lat, max_lat, min_lon, max_lon); }
    public static String[] am_wx_wnd_get(AirMateNativeHandle self, long hnd, String id, String ts, String key_min, String key_max) { return AirMateStandInLayers.wx_wnd_get(hnd, id, ts, key_min, key_max); }

    // ---------------------------------------------------------------------------------------
    // F: files, download queues, db switches: empty queues, nothing installed

    public static int am_dm_add(AirMateNativeHandle self, long hnd, String[] in_rows) { return AirMateStandInCharts.dm_add(hnd, in_rows); }
    public static String[] am_dm_get(AirMateNativeHandle self, long hnd) { return AirMateStandInCharts.dm_get(hnd); }
    public static int am_dm_fl(AirMateNativeHandle self, long hnd) { return AirMateStandInCharts.dm_fl(hnd); }
    public static int am_dm_cl(AirMateNativeHandle self, long hnd) { return AirMateStandInCharts.dm_cl(hnd); }
    public static String[] am_get_itm(AirMateNativeHandle self, long hnd) { return AirMateStandInMaps.get_itm(hnd); }
    public static int am_dl_tm(AirMateNativeHandle self, long hnd, String[] rv_arr) { return AirMateStandInMaps.dl_tm(hnd, rv_arr); }
    public static int am_cancel_dltm(AirMateNativeHandle self, long hnd) { return AirMateStandInMaps.cancel_dltm(hnd); }
    public static String[] am_get_dl_tm_stat(AirMateNativeHandle self, long hnd) { return AirMateStandInMaps.get_dl_tm_stat(hnd); }
    public static int am_del_tm(AirMateNativeHandle self, long hnd, String map_id) { return AirMateStandInMaps.del_tm(hnd, map_id); }
    public static String[] am_ntm_gdd(AirMateNativeHandle self, long hnd) { return AirMateStandInWeather.ntm_gdd(hnd); }
    public static int am_ntm_stat(AirMateNativeHandle self, long hnd) { return AirMateStandInWeather.ntm_stat(hnd); }
    public static int am_ntm_sw(AirMateNativeHandle self, long hnd, String path) { return AirMateStandInWeather.ntm_sw(hnd, path); }
    public static String[] am_wx_gdd(AirMateNativeHandle self, long hnd) { return AirMateStandInWeather.wx_gdd(hnd); }
    public static int am_wx_stat(AirMateNativeHandle self, long hnd) { return AirMateStandInWeather.wx_stat(hnd); }
    public static int am_wx_sw(AirMateNativeHandle self, long hnd, String path) { return AirMateStandInWeather.wx_sw(hnd, path); }
    public static int am_wx_wnd_un(AirMateNativeHandle self, long hnd, String path) { return 0; }
    public static String[] am_get_gfdf(AirMateNativeHandle self, long hnd) { return AirMateStandInGeoref.get_gfdf(hnd); }
    public static String[] am_pull_gfdf(AirMateNativeHandle self, long hnd, String airport_icao, String dat_path) { return AirMateStandInGeoref.pull_gfdf(airport_icao, dat_path); }

    // ---------------------------------------------------------------------------------------
    // R: terrain profile renderer: draws nothing

    public static int am_pvl(AirMateNativeHandle self, long hnd, String[] callsigns, String route, int route_poll_rate, int big_names_mode, String[] central_point, int nav_log_poll_rate) { return 0; }
    public static int am_pvr(AirMateNativeHandle self, long hnd) { return 0; }
    public static int am_pv_hr(AirMateNativeHandle self, long hnd, int event_type, Object event_payload, String[] event_payload_extra) { return 0; }
}
