/*
 * Part of the backend stand-in (see AirMateNativeStandIn): the maker's community service, on the
 * server folder (system property airmate.server.dir), with seed data in stubs/seed/community
 * (fictitious test data).
 *
 * - News: community/news.json (get_msgs rows), box 1 French, box 2 English.
 * - Messages: <server>/messages.json, get_msgs rows. snd_msg stores a message for its recipient
 *   (an account or a seed pilot of community/pilots.json); box 0 is the account's inbox and its
 *   sent box (buddy notices it sent left out). The first time an account looks at its mail, the
 *   messages of community/inbox.json are delivered to it (a welcome and a buddy invitation).
 * - get_sq: the newest sequence number of the inbox. The app asks for it when the inbox is shown
 *   and keeps it as "read up to": the inbox is then marked read here too.
 * - Pilots (get_frnds): seed pilots and accounts, by id list or near a geoindex (the 1x1 degree
 *   cell and its neighbours); upd_bdl keeps each account's buddy list in <server>/buddies.json.
 * - Aircraft offered near an airport (get_nbit): community/aircraft.json.
 * - Newsletter (get_nlu): the page newsletter/newsletter.html served by AirMateStandInHttp.
 */
package com.miriza.airmate.airmate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static com.miriza.airmate.airmate.AirMateNativeStandIn.ACCOUNTS;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.NONE;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.account_of;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.flat;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.load;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.put_row;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.save;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.server_dir;

class AirMateStandInCommunity {

    static final String USER_AGENT = "AirMate Android/1.6.1";
    static final String UNSET = "0000-00-00 00:00:00";

    private static File seed(String name) {
        return new File(AirMateStandInHttp.seed_dir(), "community/" + name);
    }

    private static File server(String name) {
        return new File(server_dir(), name);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ---- pilots: rows of 15 (get_frnds); accounts take their home airport, country, language

    private static String ap_gidx(AirMateNativeStandIn.Device d, String code) {
        String[] ap = d.adb.ap(code);
        return ap.length == 22 ? ap[15] : "";
    }

    private static ArrayList<String[]> pilots(AirMateNativeStandIn.Device d) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] p : load(seed("pilots.json"))) {
            String[] r = p.clone();
            if (r[6].equals("")) r[6] = ap_gidx(d, r[4]);
            out.add(r);
        }
        for (String[] a : load(server(ACCOUNTS)))
            if (a[10].equals("1"))
                out.add(new String[] {a[0], a[1], "", "", a[5], a[4], ap_gidx(d, a[5]), a[6], "", "", "", "", "", "", ""});
        return out;
    }

    private static String[] pilot(AirMateNativeStandIn.Device d, String id) {
        for (String[] p : pilots(d))
            if (p[0].equals(id)) return p;
        return null;
    }

    // same 1x1 degree cell or a neighbouring one
    private static boolean near(String g1, String g2) {
        try {
            long a = Long.parseLong(g1.trim()), b = Long.parseLong(g2.trim());
            long la = Math.abs(a / 6553600 - b / 6553600);
            long lo = Math.abs((a % 6553600) / 100 - (b % 6553600) / 100);
            return la <= 1 && (lo <= 1 || lo == 359);
        } catch (Exception e) {
            return false;
        }
    }

    // 0: near the geoindex (the asking pilot left out), 1: comma-separated ids
    static String[] get_frnds(AirMateNativeStandIn.Device d, int access_type, String identifier) {
        String[] me = account_of(d);
        ArrayList<String> ids = new ArrayList<String>();
        for (String s : identifier.split(",")) ids.add(s.trim());
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] p : pilots(d)) {
            if (access_type == 1 ? ids.contains(p[0]) : (near(p[6], identifier) && (me == null || !me[0].equals(p[0]))))
                out.add(p);
        }
        return flat(out);
    }

    static int upd_bdl(AirMateNativeStandIn.Device d, String bundle) {
        String[] me = account_of(d);
        if (me == null) return 1;
        ArrayList<String[]> rows = load(server("buddies.json"));
        put_row(rows, 0, new String[] {me[0], bundle});
        save(server("buddies.json"), rows);
        return 0;
    }

    // the account's buddy list as upd_bdl left it ("" when none): for ws_cu [5]
    static String buddies(AirMateNativeStandIn.Device d) {
        String[] me = account_of(d);
        if (me == null) return "";
        for (String[] r : load(server("buddies.json")))
            if (r[0].equals(me[0])) return r[1];
        return "";
    }

    // ---- messages: get_msgs rows of 21 (id, is_airmate, sender id, dest id, sender nick, dest
    // nick, sender seq, dest seq, subject, body, status, type, created, sent, read, received,
    // language, flags, actions, body type, priority)

    private static int count(ArrayList<String[]> msgs, int col, String id) {
        int n = 0;
        for (String[] m : msgs)
            if (m[col].equals(id)) n++;
        return n;
    }

    private static String[] message(ArrayList<String[]> msgs, String[] from, String[] to, String type, String body_type,
                                    String priority, String subject, String body) {
        int id = 100;
        for (String[] m : msgs) id = Math.max(id, Integer.parseInt(m[0]));
        String ts = now();
        return new String[] {Integer.toString(id + 1), "0", from[0], to[0], from[1], to[1],
                Integer.toString(count(msgs, 2, from[0]) + 1), Integer.toString(count(msgs, 3, to[0]) + 1),
                subject, body, "0", type, ts, ts, UNSET, UNSET, from[7], "0", "", body_type, priority};
    }

    // the account's mail, the seed inbox delivered on first sight
    private static ArrayList<String[]> mail(AirMateNativeStandIn.Device d, String[] me) {
        ArrayList<String[]> msgs = load(server("messages.json"));
        ArrayList<String[]> seeded = load(server("community_seeded.json"));
        for (String[] s : seeded)
            if (s[0].equals(me[0])) return msgs;
        String[] to = pilot(d, me[0]);
        if (to == null) to = new String[] {me[0], me[1], "", "", "", "", "", me[6]};
        // seed inbox row: [sender pilot id, type, body type, subject, body]
        for (String[] s : load(seed("inbox.json"))) {
            String[] from = pilot(d, s[0]);
            if (from != null) msgs.add(message(msgs, from, to, s[1], s[2], "1", s[3], s[4]));
        }
        seeded.add(new String[] {me[0]});
        save(server("messages.json"), msgs);
        save(server("community_seeded.json"), seeded);
        return msgs;
    }

    // box 0: inbox and sent box; 1: French news, 2: English news. The caller's second argument
    // ("remote") is not needed here.
    static String[] get_msgs(AirMateNativeStandIn.Device d, int box, int new_only) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        if (box == 1 || box == 2) {
            String lang = box == 1 ? "fr" : "en";
            for (String[] m : load(seed("news.json")))
                if (m[16].equals(lang)) out.add(m);
            return flat(out);
        }
        String[] me = account_of(d);
        if (me == null) return NONE;
        ArrayList<String[]> msgs = mail(d, me);
        for (String[] m : msgs) {
            if (m[3].equals(me[0]) || (m[2].equals(me[0]) && !m[11].equals("4"))) {
                if (m[3].equals(me[0]) && m[15].equals(UNSET)) m[15] = now();
                out.add(m);
            }
        }
        save(server("messages.json"), msgs);
        return flat(out);
    }

    // rows = [dest id, body type, priority, type, subject, body]; 0 stored for the recipient
    static int snd_msg(AirMateNativeStandIn.Device d, String[] rows) {
        String[] me = account_of(d);
        if (me == null || !me[10].equals("1") || rows.length != 6) return 1;
        String[] from = pilot(d, me[0]);
        String[] to = pilot(d, rows[0].trim());
        if (from == null || to == null) return 1;
        ArrayList<String[]> msgs = load(server("messages.json"));
        msgs.add(message(msgs, from, to, rows[3], rows[1], rows[2], rows[4], rows[5]));
        save(server("messages.json"), msgs);
        return 0;
    }

    // the newest inbox sequence number (-1 without an account); everything up to it counts as read
    static int get_sq(AirMateNativeStandIn.Device d) {
        String[] me = account_of(d);
        if (me == null) return -1;
        ArrayList<String[]> msgs = mail(d, me);
        int n = 0;
        for (String[] m : msgs) {
            if (!m[3].equals(me[0])) continue;
            n = Math.max(n, Integer.parseInt(m[7]));
            if (m[14].equals(UNSET)) {
                m[14] = now();
                m[10] = "1";
            }
        }
        save(server("messages.json"), msgs);
        return n;
    }

    // messages received so far (the newest inbox sequence number): for ws_cu [6]
    static int msg_total(AirMateNativeStandIn.Device d) {
        String[] me = account_of(d);
        if (me == null) return 0;
        int n = 0;
        for (String[] m : mail(d, me))
            if (m[3].equals(me[0])) n = Math.max(n, Integer.parseInt(m[7]));
        return n;
    }

    // ---- aircraft offered near a geoindex: get_nbit rows of 17 (id, owner id, owner nick, data
    // type, identifier, created, updated, geoindex, desc "type/registration/seats/speed kt/
    // price/features", formats, state, rights, flags, index1-3); the seed gives the home airport
    // in index1 and leaves the geoindex to be computed
    static String[] get_nbit(AirMateNativeStandIn.Device d, String index, int mode) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        if (mode != 0) return NONE;
        for (String[] r : load(seed("aircraft.json"))) {
            String[] row = r.clone();
            if (row[7].equals("")) row[7] = ap_gidx(d, row[14]);
            if (near(row[7], index)) out.add(row);
        }
        return flat(out);
    }

    // ---- newsletter: [page URL, user agent] for an AIRAC cycle; none for cycles still to come
    static String[] get_nlu(String current_airac, String airac) {
        if (!airac.matches("\\d{4}") || AirMateApplication.airac_gt(airac, current_airac) > 0) return NONE;
        return new String[] {AirMateStandInHttp.url("newsletter/newsletter.html") + "?airac=" + airac, USER_AGENT};
    }
}
