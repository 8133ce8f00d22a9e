/*
 * Part of the backend stand-in: what the maker's server keeps about airports, in the server
 * folder's "airport" directory, so that a second device sees what the first one posted:
 * ratings (ws_psar, ws_sr, get_ar), fuel prices and landing fees (push_aptr, ap_gf), businesses
 * and nearby places (ws_ab, get_apt_dat: by airport, or by geoindex for the community's
 * schools). The seed places and fees in stubs/seed/airport are TEST DATA (fictitious businesses
 * and prices), answered together with what users sent.
 * There is no moderation here: what is sent is shown at once.
 */
package com.miriza.airmate.airmate;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import static com.miriza.airmate.airmate.AirMateNativeStandIn.Device;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.dev;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.flat;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.load;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.num;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.save;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.user_row;

class AirMateStandInAirport {

    // place rows (seed places.json and the server's businesses.json): [airport, strid, name, type,
    // subtype, description, municipality, web, e-mail, phone, lat, lon, creator, owner, created]
    static final String PLACES = "places.json";
    static final String BUSINESSES = "businesses.json";
    // [airport, data id, account id, nick, unix ts, comment, rating]
    static final String RATINGS = "ratings.json";
    // rating entries made by ws_psar: [data id, country, continent, geoindex, name]
    static final String ENTRIES = "rating_entries.json";
    // [airport, account id] + the 11 ap_gf fields: price, user, comment, fuel type, unit
    // (10 = landing fee), created, travel date, id, status (2 = accepted), currency, weight
    static final String FEES = "fees.json";

    static final long DAY = 86400;
    // a vote counts for a year; the same account may vote again on the same item after that
    static final long VOTE_PERIOD = 365 * DAY;

    private static File server(String name) {
        return new File(new File(AirMateNativeStandIn.server_dir(), "airport"), name);
    }

    private static File seed(String name) {
        return new File(new File(AirMateStandInHttp.seed_dir(), "airport"), name);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String nick(Device d) {
        return user_row(d)[1 + 5];
    }

    // ---------------------------------------------------------------------------------------
    // ratings

    static ArrayList<String[]> ratings_of(String airport) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] r : load(server(RATINGS)))
            if (r[0].equalsIgnoreCase(airport.trim())) out.add(r);
        return out;
    }

    // callers pass (data id, country, continent, geoindex, name): creates the item's rating entry
    static int ws_psar(long hnd, String data_id, String country, String continent, String geoindex, String name) {
        File f = server(ENTRIES);
        ArrayList<String[]> rows = load(f);
        AirMateNativeStandIn.put_row(rows, 0, new String[] {data_id.trim(), country, continent, geoindex, name});
        save(f, rows);
        return 0;
    }

    // callers pass (airport code, data id, geoindex, rating, comment): [0, ""] recorded, [1, unix ts
    // from which this account may vote again] when it already voted on the item
    static String[] ws_sr(long hnd, String airport, String data_id, String geoindex, double rating, String comment) {
        Device d = dev(hnd);
        String account = user_row(d)[0];
        long t = now();
        File f = server(RATINGS);
        ArrayList<String[]> rows = load(f);
        for (String[] r : rows) {
            long ts = (long) num(r[4]);
            if (r[1].equalsIgnoreCase(data_id.trim()) && r[2].equals(account) && ts + VOTE_PERIOD > t)
                return new String[] {"1", Long.toString(ts + VOTE_PERIOD)};
        }
        rows.add(new String[] {airport.trim().toUpperCase(Locale.US), data_id.trim(), account, nick(d), Long.toString(t), comment.trim(),
                Double.toString(rating)});
        save(f, rows);
        return new String[] {"0", ""};
    }

    // ["0", (data id, name, unix ts, comment, rating)*]: every rating of the airport and its places
    static String[] get_ar(long hnd, String ap) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        out.add(new String[] {"0"});
        for (String[] r : ratings_of(ap))
            out.add(new String[] {r[1], r[3], r[4], r[5], r[6]});
        return flat(out);
    }

    // ---------------------------------------------------------------------------------------
    // fuel prices and landing fees

    // Callers pass (ICAO, company, fuel type, currency, comment, price, unit 0 litre / 1 USG /
    // 10 landing fee, weight, report ts, geoindex). 1 when this account already reported the same
    // kind (the fuel type, or a landing fee) for the airport today.
    static int push_aptr(long hnd, String icao, String company, int fuel_type, String currency, String comment, double price,
                         double unit, double weight, String report_ts, String geoindex) {
        Device d = dev(hnd);
        String account = user_row(d)[0];
        String ap = icao.trim().toUpperCase(Locale.US);
        long t = now();
        String kind_type = Integer.toString(fuel_type);
        boolean landing = (int) unit == 10;
        File f = server(FEES);
        ArrayList<String[]> rows = load(f);
        for (String[] r : rows) {
            boolean r_landing = r[2 + 4].equals("10");
            if (r[0].equals(ap) && r[1].equals(account) && r_landing == landing && (landing || r[2 + 3].equals(kind_type))
                    && (long) num(r[2 + 5]) / DAY == t / DAY)
                return 1;
        }
        String user = nick(d);
        if (!landing && !company.trim().equals("")) user = user + " (" + company.trim() + ")";
        rows.add(new String[] {ap, account, Double.toString(price), user, comment.trim(), kind_type, Integer.toString((int) unit),
                Long.toString(t), report_ts, Integer.toString(rows.size() + 1), "2", currency, Double.toString(weight)});
        save(f, rows);
        return 0;
    }

    // stride 11 (see FEES), the seed's and the reported ones
    static String[] ap_gf(long hnd, String ap) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        ArrayList<String[]> rows = load(seed(FEES));
        rows.addAll(load(server(FEES)));
        for (String[] r : rows)
            if (r.length == 13 && r[0].equalsIgnoreCase(ap.trim())) {
                String[] fee = new String[11];
                System.arraycopy(r, 2, fee, 0, 11);
                out.add(fee);
            }
        return flat(out);
    }

    // ---------------------------------------------------------------------------------------
    // businesses and nearby places

    // Callers pass (ICAO, name, street, city, zip, phone, e-mail, web, opening hours, continent,
    // country, geoindex, rating, type, own business). The proposer's rating counts as a vote.
    static int ws_ab(long hnd, String icao, String name, String street, String city, String zip, String phone, String email,
                     String web, String hours, String continent, String country, String geoindex, int rating, int type, int owner) {
        Device d = dev(hnd);
        if (name.trim().equals("") || type <= 0) return 1;
        String ap = icao.trim().toUpperCase(Locale.US);
        File f = server(BUSINESSES);
        ArrayList<String[]> rows = load(f);
        String strid = ap.toLowerCase(Locale.US) + "-u" + (rows.size() + 1);
        String desc = (street.trim() + ", " + (zip.trim() + " " + city.trim()).trim()).trim();
        if (!hours.trim().equals("")) desc += "\n" + hours.trim();
        rows.add(new String[] {ap, strid, name.trim(), Integer.toString(type), "", desc, city.trim(), web.trim(), email.trim(),
                phone.trim(), "", "", nick(d), owner == 1 ? nick(d) : "", Long.toString(now())});
        save(f, rows);
        if (rating > 0) ws_sr(hnd, ap, strid, geoindex, rating, "");
        return 0;
    }

    // one 40-field associated-data record
    private static String[] record(int n, String[] p, int total, int count, String geoindex, String continent, String country) {
        String[] r = new String[40];
        java.util.Arrays.fill(r, "");
        r[0] = Integer.toString(n);
        r[1] = p[1];
        r[2] = p[2];
        r[3] = p[0];
        r[4] = p[12];
        r[5] = p[13];
        r[6] = p[3];
        r[7] = p[4];
        r[8] = p[5];
        r[12] = p[10];
        r[13] = p[11];
        r[14] = geoindex;
        r[16] = continent;
        r[17] = country;
        r[19] = p[6];
        r[22] = Integer.toString(total);
        r[23] = Integer.toString(count);
        r[27] = p[7];
        r[28] = p[8];
        r[29] = p[9];
        r[34] = p[14];
        return r;
    }

    // [status 0] + 40n records: the airport's places (seed and proposed) and, once its rating
    // entry exists, a type 3 record with the airport's rating totals. In nearby mode (1, the
    // community's schools) row_name is a geoindex: the same for every airport in that cell.
    static String[] get_apt_dat(long hnd, String row_name, int airport_mode) {
        Device d = dev(hnd);
        ArrayList<String[]> places = load(seed(PLACES));
        places.addAll(load(server(BUSINESSES)));
        ArrayList<String> aps = new ArrayList<String>();
        if (airport_mode == 1) {
            for (String[] p : places) {
                if (p.length != 15 || aps.contains(p[0])) continue;
                String[] a = d.adb.ap(p[0]);
                if (a.length == 22 && a[15].equals(row_name.trim())) aps.add(p[0]);
            }
        } else aps.add(row_name.trim().toUpperCase(Locale.US));
        ArrayList<String[]> out = new ArrayList<String[]>();
        out.add(new String[] {"0"});
        for (String ap : aps) airport_data(d, ap, places, out);
        return flat(out);
    }

    private static void airport_data(Device d, String ap, ArrayList<String[]> places, ArrayList<String[]> out) {
        String[] a = d.adb.ap(ap);
        String gi = a.length == 22 ? a[15] : "", continent = a.length == 22 ? a[16] : "", country = a.length == 22 ? a[3] : "";
        ArrayList<String[]> ratings = ratings_of(ap);
        for (String[] p : places) {
            if (p.length != 15 || !p[0].equals(ap)) continue;
            int total = 0, count = 0;
            for (String[] r : ratings)
                if (r[1].equalsIgnoreCase(p[1])) {
                    total += (int) Math.round(num(r[6]));
                    count++;
                }
            out.add(record(out.size(), p, total, count, gi, continent, country));
        }
        for (String[] e : load(server(ENTRIES))) {
            if (!e[0].equalsIgnoreCase(ap)) continue;
            int total = 0, count = 0;
            for (String[] r : ratings)
                if (r[1].equalsIgnoreCase(ap)) {
                    total += (int) Math.round(num(r[6]));
                    count++;
                }
            String[] p = {ap, ap, e[4], "3", "", "", "", "", "", "", "", "", "", "", ""};
            out.add(record(out.size(), p, total, count, e[3], e[2], e[1]));
        }
    }
}
