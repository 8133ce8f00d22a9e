/*
 * Part of the backend stand-in: aviation events (get_evs, add_ev). The seed events of
 * stubs/seed/events/events.json (fictitious test data, dated relative to today) and the events users
 * add, kept on the "server" in <airmate.server.dir>/events.json, so that other runs see them too.
 */
package com.miriza.airmate.airmate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

class AirMateStandInEvents {

    static final String EVENTS = "events.json";
    // scope of an event a user adds: listed at its airport, nearby and in its country
    static final String ADDED_SCOPE = "3";

    // a get_evs row (28): name, body, address, geoindex, zip, city, country, language, airport,
    // location code, picture url, phone, mail, web, scope, start, end, status, body type, type,
    // priority, nb ratings, total ratings, likes, dislikes, lon, lat, distance
    private static String[] row(AirMateNativeStandIn.Device d, String name, String body, String address,
                                String airport, String picture, String web, String scope, long start,
                                long end, int type) {
        String[] ap = d.adb.ap(airport);
        if (ap.length == 0) return null;
        return new String[] {name, body, address, ap[15], "", ap[2], ap[3], "en", airport.toUpperCase(),
                "", picture, "", "", web, scope, Long.toString(start), Long.toString(end), "0", "0",
                Integer.toString(type), "0", "0", "0", "0", "0", ap[6], ap[5], "0"};
    }

    private static ArrayList<String[]> all(AirMateNativeStandIn.Device d) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
        try {
            File seed = new File(AirMateStandInHttp.seed_dir(), "events/events.json");
            JSONArray a = new JSONArray(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                long start = today + e.getLong("start_in_days") * 86400 + 9 * 3600;
                String picture = e.getString("picture");
                String[] r = row(d, e.getString("name"), e.getString("body"), "", e.getString("airport"),
                        picture.equals("") ? "" : AirMateStandInHttp.url(picture), e.getString("web"),
                        e.getString("scope"), start, start + e.getLong("days") * 86400, e.getInt("type"));
                if (r != null) rows.add(r);
            }
        } catch (Exception e) {
            android.util.Log.w(AirMateNativeStandIn.TAG, "no seed events", e);
        }
        rows.addAll(AirMateNativeStandIn.load(new File(AirMateNativeStandIn.server_dir(), EVENTS)));
        return rows;
    }

    // ident_type: 1 airport code, 2 geoindex, 4 country code, 5 continent code, 6 world wide
    static synchronized String[] get_evs(long hnd, int ident_type, String identifier) {
        AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
        String id = identifier.trim().toUpperCase();
        HashMap<String, String> continents = new HashMap<String, String>();
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] r : all(d)) {
            boolean match;
            if (ident_type == 1) match = r[8].equals(id);
            else if (ident_type == 2) match = r[3].equals(id);
            else if (ident_type == 4) match = r[6].equals(id);
            else if (ident_type == 5) {
                if (!continents.containsKey(r[6])) continents.put(r[6], d.adb.continent(r[6]));
                match = continents.get(r[6]).equals(id);
            } else match = ident_type == 6;
            if (match) out.add(r);
        }
        return AirMateNativeStandIn.flat(out);
    }

    // misc carries "airport=CODE;start=SECONDS;end=SECONDS" (AddEventActivity)
    static synchronized int add_ev(long hnd, int event_type, String name, String url_webpage,
                                   String url_picture, String address, String info, String misc) {
        HashMap<String, String> m = new HashMap<String, String>();
        for (String kv : misc.split(";")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) m.put(p[0].trim(), p[1].trim());
        }
        String[] r;
        try {
            r = row(AirMateNativeStandIn.dev(hnd), name, info, address, m.get("airport"), url_picture,
                    url_webpage, ADDED_SCOPE, Long.parseLong(m.get("start")), Long.parseLong(m.get("end")),
                    event_type);
        } catch (Exception e) {
            return 1;
        }
        if (r == null || name.trim().equals("")) return 1;
        File f = new File(AirMateNativeStandIn.server_dir(), EVENTS);
        ArrayList<String[]> rows = AirMateNativeStandIn.load(f);
        rows.add(r);
        AirMateNativeStandIn.save(f, rows);
        return 0;
    }
}
