/*
 * Part of the backend stand-in (see AirMateNativeStandIn): the reference look-ups, read from
 * files/adb.db (built by stubs/adb.sql; test data, not for navigation). Replies keep the
 * strides of AirMateNativeHandle's wrappers.
 */
package com.miriza.airmate.airmate;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

class AirMateStandInAdb {

    private static final String TEST_MARK = "Test data - not for navigation";

    // 0 code, 1 iata, 2 name, 3 city, 4 country, 5 tz, 6 lat, 7 lon, 8 elev, 9 magvar, 10 web,
    // 11 region code, 12 region name, 13 phone, 14 e-mail, 15 type, 16 flags, 17 scheduled,
    // 18 fir, 19 continent, 20 aip (country_aero), 21 longest runway, 22 its heading
    private static final String AP_SELECT = "SELECT a.code, a.iata, a.name, a.city, a.country, a.tz, a.lat, a.lon, "
            + "a.elev, a.magvar, a.web, a.region_code, a.region_name, a.phone, a.email, a.type, a.flags, "
            + "a.scheduled, a.fir, c.continent, c.aip, "
            + "(SELECT MAX(r.length) FROM runways r WHERE r.airport = a.code), "
            + "(SELECT r.heading FROM runways r WHERE r.airport = a.code ORDER BY r.length DESC, r.ident LIMIT 1) "
            + "FROM airports a JOIN countries c ON c.code = a.country ";

    // 0 type, 1 ident, 2 name, 3 description, 4 freq, 5 lat, 6 lon, 7 airport
    private static final String WPT_SELECT = "SELECT type, ident, name, description, freq, lat, lon, airport FROM waypoints ";

    private final File file;
    private SQLiteDatabase db;

    AirMateStandInAdb(File file) {
        this.file = file;
    }

    // Opened on first use: Splash copies the asset before the handle is created.
    private ArrayList<String[]> query(String sql, String... args) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        if (db == null) {
            if (!file.isFile()) return rows;
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        }
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = c.isNull(i) ? "" : c.getString(i);
            rows.add(row);
        }
        c.close();
        return rows;
    }

    private static String[] flat(ArrayList<String[]> rows) {
        ArrayList<String> out = new ArrayList<String>();
        for (String[] r : rows)
            for (String s : r) out.add(s);
        return out.toArray(new String[0]);
    }

    private static double num(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    // "" when the db is missing
    String airac() {
        ArrayList<String[]> r = query("SELECT value FROM metadata WHERE key = 'airac'");
        return r.isEmpty() ? "" : r.get(0)[0];
    }

    // ---- airports

    // stride 6: code (ICAO), city, country code, country_aero, lat, lon
    String[] ap_bdata() {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] a : query(AP_SELECT + "ORDER BY a.code"))
            out.add(new String[] {a[0], a[3], a[4], a[20], a[6], a[7]});
        return flat(out);
    }

    // 22 fields, [] when unknown
    String[] ap(String code) {
        ArrayList<String[]> r = query(AP_SELECT + "WHERE a.code = ?", code.trim().toUpperCase(Locale.US));
        if (r.isEmpty()) return new String[0];
        String[] a = r.get(0);
        return new String[] {a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[12],
                TEST_MARK, a[13], "", a[14], AirMateNativeStandIn.gidx(num(a[6]), num(a[7])), a[19],
                a[15], a[16], a[21], a[22], a[20]};
    }

    // stride-13 waypoint row of an airport: 42 with a runway, 43 without
    private static String[] ap_wpt(String[] a) {
        return new String[] {a[21].equals("") ? "43" : "42", a[15], a[2], a[16], a[22], a[6], a[7],
                AirMateNativeStandIn.gidx(num(a[6]), num(a[7])), a[0], a[4], a[20], a[17], ""};
    }

    // [status, nR, nF, nW] + runways (5) + frequencies (3) + VRPs (7); status 1 when unknown
    String[] rfw(String code) {
        String c = code.trim().toUpperCase(Locale.US);
        if (query("SELECT code FROM airports WHERE code = ?", c).isEmpty())
            return new String[] {"1", "0", "0", "0"};
        ArrayList<String[]> rwy = query("SELECT ident, heading, length, surface, lda FROM runways WHERE airport = ? ORDER BY rowid", c);
        ArrayList<String[]> frq = query("SELECT type, mhz, callsign FROM frequencies WHERE airport = ? ORDER BY rowid", c);
        ArrayList<String[]> vrp = query("SELECT type, ident, name, description, freq, lat, lon FROM waypoints WHERE type = 11 AND airport = ? ORDER BY rowid", c);
        ArrayList<String[]> out = new ArrayList<String[]>();
        out.add(new String[] {"0", Integer.toString(rwy.size()), Integer.toString(frq.size()), Integer.toString(vrp.size())});
        out.addAll(rwy);
        out.addAll(frq);
        out.addAll(vrp);
        return flat(out);
    }

    // stride 12: type, code, iata, name, region code, region name, rwy len, rwy hdg, scheduled,
    // flags, country, aip code
    String[] acd(String country_code) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] a : query(AP_SELECT + "WHERE a.country = ? ORDER BY a.code", country_code.trim().toUpperCase(Locale.US)))
            out.add(new String[] {a[15], a[0], a[1], a[2], a[11], a[12], a[21].equals("") ? "0" : a[21],
                    a[22].equals("") ? "0" : a[22], a[17], a[16], a[4], a[20]});
        return flat(out);
    }

    String[] firs(String icao) {
        ArrayList<String[]> r = query("SELECT fir FROM airports WHERE code = ?", icao.trim().toUpperCase(Locale.US));
        if (r.isEmpty() || r.get(0)[0].equals("")) return new String[0];
        return new String[] {r.get(0)[0]};
    }

    // ---- countries

    // "cc|continent|airports|heliports|seaplanes|ulm|aip|tiles" (no elevation tiles)
    String[] cdata() {
        ArrayList<String[]> r = query("SELECT c.code, c.continent, "
                + "(SELECT COUNT(*) FROM airports a WHERE a.country = c.code AND a.type IN (20, 21, 22)), "
                + "(SELECT COUNT(*) FROM airports a WHERE a.country = c.code AND a.type = 23), "
                + "(SELECT COUNT(*) FROM airports a WHERE a.country = c.code AND a.type = 24), "
                + "(SELECT COUNT(*) FROM airports a WHERE a.country = c.code AND a.type = 25), "
                + "c.aip FROM countries c ORDER BY c.code");
        String[] out = new String[r.size()];
        for (int i = 0; i < out.length; i++) {
            String[] c = r.get(i);
            out[i] = c[0].toLowerCase(Locale.US) + "|" + c[1] + "|" + c[2] + "|" + c[3] + "|" + c[4] + "|" + c[5] + "|" + c[6] + "|";
        }
        return out;
    }

    String continent(String country_code) {
        ArrayList<String[]> r = query("SELECT continent FROM countries WHERE code = ?", country_code.trim().toUpperCase(Locale.US));
        return r.isEmpty() ? "" : r.get(0)[0];
    }

    // ---- waypoints (stride 13)

    private static String[] wpt(String[] w) {
        return new String[] {w[0], w[1], w[2], w[3], w[4], w[5], w[6],
                AirMateNativeStandIn.gidx(num(w[5]), num(w[6])), w[7], "", "", "", ""};
    }

    private static String box(String lat, String lon) {
        return "WHERE " + lat + " BETWEEN ? AND ? AND " + lon + " BETWEEN ? AND ? ";
    }

    // a, b latitudes and c, d longitudes, in either order
    private static String[] box_args(double a, double b, double c, double d) {
        return new String[] {Double.toString(Math.min(a, b)), Double.toString(Math.max(a, b)),
                Double.toString(Math.min(c, d)), Double.toString(Math.max(c, d))};
    }

    ArrayList<String[]> airports_in(double a, double b, double c, double d) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] ap : query(AP_SELECT + box("a.lat", "a.lon"), box_args(a, b, c, d)))
            out.add(ap_wpt(ap));
        return out;
    }

    ArrayList<String[]> wpts_in(double a, double b, double c, double d) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] w : query(WPT_SELECT + box("lat", "lon"), box_args(a, b, c, d)))
            out.add(wpt(w));
        return out;
    }

    // q is lower case: ident/code prefix, or a part of the name (or city)
    ArrayList<String[]> search(String q) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        if (q.equals("")) return out;
        for (String[] ap : query(AP_SELECT + "WHERE a.code LIKE ? OR a.iata LIKE ? OR a.name LIKE ? OR a.city LIKE ? ORDER BY a.code",
                q + "%", q, "%" + q + "%", "%" + q + "%"))
            out.add(ap_wpt(ap));
        for (String[] w : query(WPT_SELECT + "WHERE ident LIKE ? OR name LIKE ? ORDER BY rowid", q + "%", "%" + q + "%"))
            out.add(wpt(w));
        return out;
    }

    // exact code, ident or name; a VRP of the given airport wins over VRPs of other airports
    ArrayList<String[]> wpr(String token, String airport) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        String t = token.trim().toUpperCase(Locale.US);
        for (String[] ap : query(AP_SELECT + "WHERE a.code = ?", t))
            out.add(ap_wpt(ap));
        ArrayList<String[]> w = query(WPT_SELECT + "WHERE upper(ident) = ? OR upper(name) = ? ORDER BY rowid", t, t);
        boolean local_vrp = false;
        for (String[] r : w)
            if (r[0].equals("11") && !airport.equals("") && r[7].equals(airport)) local_vrp = true;
        for (String[] r : w)
            if (!local_vrp || !r[0].equals("11") || r[7].equals(airport)) out.add(wpt(r));
        return out;
    }

    // nearest airport as a waypoint row, [] without airports
    String[] nearest_airport(double lat, double lon) {
        String[] best = null;
        double best_d = 0;
        for (String[] ap : query(AP_SELECT)) {
            double dlat = num(ap[6]) - lat;
            double dlon = (num(ap[7]) - lon) * Math.cos(Math.toRadians(lat));
            double d = dlat * dlat + dlon * dlon;
            if (best == null || d < best_d) {
                best = ap;
                best_d = d;
            }
        }
        return best == null ? new String[0] : ap_wpt(best);
    }

    // ---- airspaces (stride 23)

    ArrayList<String[]> zones_in(double a, double b, double c, double d) {
        double lat_min = Math.min(a, b), lat_max = Math.max(a, b);
        double lon_min = Math.min(c, d), lon_max = Math.max(c, d);
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] z : query("SELECT s.id, s.type, s.class, s.name, s.authority, s.freq, s.lower, s.upper, "
                + "s.min_alt, s.max_alt, s.shape, s.clat, s.clon, s.radius, s.points, s.airport, s.country, "
                + "c.aip, s.workhr, s.description FROM airspaces s JOIN countries c ON c.code = s.country ORDER BY s.id")) {
            // polygon: 1 + (1, lat, lon)*; circle: 3, 0, lat, lon, radius (little-endian doubles)
            ArrayList<double[]> pts = new ArrayList<double[]>();
            StringBuilder hex = new StringBuilder();
            if (z[10].equals("C")) {
                double lat = num(z[11]), lon = num(z[12]), r = num(z[13]);
                double dlat = r / 111320.0, dlon = r / (111320.0 * Math.cos(Math.toRadians(lat)));
                pts.add(new double[] {lat - dlat, lon - dlon});
                pts.add(new double[] {lat + dlat, lon + dlon});
                hex.append("0300").append(le(lat)).append(le(lon)).append(le(r));
            } else {
                hex.append("01");
                for (String p : z[14].split(";")) {
                    String[] ll = p.trim().split("\\s+");
                    double lat = num(ll[0]), lon = num(ll[1]);
                    pts.add(new double[] {lat, lon});
                    hex.append("01").append(le(lat)).append(le(lon));
                }
            }
            double zlat_min = 90, zlat_max = -90, zlon_min = 180, zlon_max = -180;
            for (double[] p : pts) {
                zlat_min = Math.min(zlat_min, p[0]);
                zlat_max = Math.max(zlat_max, p[0]);
                zlon_min = Math.min(zlon_min, p[1]);
                zlon_max = Math.max(zlon_max, p[1]);
            }
            if (zlat_max < lat_min || zlat_min > lat_max || zlon_max < lon_min || zlon_min > lon_max)
                continue;
            out.add(new String[] {z[0], z[1], z[2], z[3], z[4], z[5], z[6], z[7], z[8], z[9], hex.toString(),
                    Double.toString(zlat_min), Double.toString(zlon_min), Double.toString(zlat_max), Double.toString(zlon_max),
                    Double.toString((zlat_max - zlat_min) * (zlon_max - zlon_min)), z[15], z[16], z[17], "0", z[18], z[19],
                    AirMateNativeStandIn.gidx((zlat_min + zlat_max) / 2, (zlon_min + zlon_max) / 2)});
        }
        return out;
    }

    private static String le(double v) {
        long bits = Double.doubleToLongBits(v);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++)
            sb.append(String.format(Locale.US, "%02X", (bits >> (8 * i)) & 0xff));
        return sb.toString();
    }

    // ---- aircraft types

    // stride 11: code, manufacturer, name, type, engine, engines, weight class, seats, cruise
    // speed, ceiling, fuel capacity
    String[] artps() {
        return flat(query("SELECT code, manufacturer, name, type, engine, nb_engines, weight_class, seats, "
                + "cruise_speed, ceiling, fuel_capacity FROM aircraft_types ORDER BY code, name"));
    }

    // 24 fields: code, name, engine, 20 performance values, seats; [] when unknown
    String[] acpprof(String code) {
        ArrayList<String[]> r = query("SELECT code, name, engine, cruise_speed, fuel_burn, stall_speed, fuel_capacity, "
                + "ceiling, climb_speed, climb_vs, climb_flow, descent_speed, descent_vs, descent_flow, "
                + "min_takeoff_roll, min_takeoff_dist, min_landing_roll, min_landing_dist, weight, empty_weight, "
                + "range, glide_speed, glide_ratio, seats FROM aircraft_types WHERE upper(code) = ? ORDER BY rowid LIMIT 1",
                code.trim().toUpperCase(Locale.US));
        return r.isEmpty() ? new String[0] : r.get(0);
    }
}
