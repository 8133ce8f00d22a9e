/*
 * Part of the backend stand-in: the offline NOTAM and weather databases and the weather web
 * service. From the seed data in stubs/seed/wx (fictitious TEST reports, NOT FOR NAVIGATION; times
 * filled in relative to now) it builds, like the maker's server, the zipped databases that ntm_gdd
 * and wx_gdd hand out (rebuilt when older than an hour or than their seed), the SIGMET bulletins of wx_get_smd and the
 * placeholder chart images of wx_gmc, all served by AirMateStandInHttp. Once the app has downloaded,
 * unzipped and switched a database in (ntm_sw, wx_sw: copied to files/tdb.db, files/wdb.db), the
 * queries answer from it; wx_get in live mode answers from the current seed reports.
 * Database files are JSON arrays of string rows: tdb rows are [list 0-3, target, 14 ntm_get fields],
 * wdb rows are the 24 wx_get fields.
 */
package com.miriza.airmate.airmate;

import org.json.JSONArray;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class AirMateStandInWeather {

    static final String UAGENT = "AirMate Android/1.6.1";
    static final String NOTAM_DB = "tdb.db";
    static final String WX_DB = "wdb.db";
    static final long REBUILD_S = 3600;
    static final long PERM = 2100000000L;

    private static File seed(String name) {
        return new File(AirMateStandInHttp.seed_dir(), "wx/" + name);
    }

    private static ArrayList<String[]> seed_rows(String name) {
        return rows(seed(name));
    }

    // seed lines split on '|', comments and blank lines left out (AirMateStandInLayers too)
    static ArrayList<String[]> rows(File f) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        try {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (l.trim().isEmpty() || l.startsWith("#")) continue;
                rows.add(l.split("\\|", -1));
            }
        } catch (Exception e) {
            android.util.Log.w(AirMateNativeStandIn.TAG, "no seed " + f, e);
        }
        return rows;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String utc(String pattern, long ts) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ts * 1000L));
    }

    // issue time of the current reports: now, down to the half hour
    private static long issue_ts() {
        return now() / 1800 * 1800;
    }

    // {T} issue time ddhhmmZ, {V} validity ddhh/ddhh (24 h from the next hour), {S}/{E} a
    // SIGMET's validity ddhhmm/ddhhmm (4 h from the issue time), {URL:path} a loopback URL
    private static String fill(String s, long issue) {
        long v = issue / 3600 * 3600 + 3600;
        s = s.replace("{T}", utc("ddHHmm", issue) + "Z")
                .replace("{V}", utc("ddHH", v) + "/" + utc("ddHH", v + 24 * 3600))
                .replace("{S}", utc("ddHHmm", issue)).replace("{E}", utc("ddHHmm", issue + 4 * 3600));
        Matcher m = Pattern.compile("\\{URL:([^}]*)\\}").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(AirMateStandInHttp.url(m.group(1))));
        m.appendTail(sb);
        return sb.toString();
    }

    private static File files(long hnd) {
        return AirMateNativeStandIn.dev(hnd).dir.getParentFile();
    }

    // ---------------------------------------------------------------------------------------
    // METAR decoding (the few groups the seed uses)

    private static final Pattern WIND = Pattern.compile("^(\\d{3}|VRB)(\\d{2,3})(G(\\d{2,3}))?KT$");
    private static final Pattern CLOUD = Pattern.compile("^(FEW|SCT|BKN|OVC|VV)(\\d{3})");
    private static final Pattern TEMP = Pattern.compile("^(M?\\d{2})/(M?\\d{2})$");

    private static double temp(String t) {
        return t.startsWith("M") ? -Double.parseDouble(t.substring(1)) : Double.parseDouble(t);
    }

    /**
     * The 24-field weather record of a station; live gives ISO 8601 report dates, else seconds.
     * Fields: id, station, geoindex, lat, lon, flight category (1 VFR, 2 MVFR, 3 IFR, 4 LIFR),
     * temp, dew, vis km, wind dir, speed, gust, lowest cloud base ft, ceiling ft, coverage of the
     * lowest layer (2 few, 4 scattered, 7 broken, 8 overcast), wx, QNH hPa, METAR ts, TAF ts,
     * fetch ts x2, raw METAR, raw TAF, flags.
     */
    static String[] record(int id, String icao, String[] ap, String metar, String taf, long issue, boolean live) {
        double t = 0, dew = 0, vis = 0, dir = 0, spd = 0, gust = 0, base = 0, ceil = 0, qnh = 0;
        int cover = 0;
        StringBuilder wx = new StringBuilder();
        for (String g : metar.split("\\s+")) {
            Matcher m;
            if ((m = WIND.matcher(g)).matches()) {
                dir = m.group(1).equals("VRB") ? 0 : Double.parseDouble(m.group(1));
                spd = Double.parseDouble(m.group(2));
                if (m.group(4) != null) gust = Double.parseDouble(m.group(4));
            } else if (g.matches("\\d{4}")) {
                vis = g.equals("9999") ? 10 : Integer.parseInt(g) / 1000.0;
            } else if (g.equals("CAVOK")) {
                vis = 10;
            } else if (g.matches("\\d+SM")) {
                vis = Math.round(Integer.parseInt(g.substring(0, g.length() - 2)) * 1.609);
            } else if ((m = CLOUD.matcher(g)).find()) {
                double ft = Integer.parseInt(m.group(2)) * 100;
                int c = m.group(1).equals("FEW") ? 2 : m.group(1).equals("SCT") ? 4 : m.group(1).equals("BKN") ? 7 : 8;
                if (base == 0) { base = ft; cover = c; }
                if (c >= 7 && ceil == 0) ceil = ft;
            } else if ((m = TEMP.matcher(g)).matches()) {
                t = temp(m.group(1));
                dew = temp(m.group(2));
            } else if (g.matches("Q\\d{4}")) {
                qnh = Integer.parseInt(g.substring(1));
            } else if (g.matches("A\\d{4}")) {
                qnh = Math.round(Integer.parseInt(g.substring(1)) / 100.0 * 33.8639);
            } else if (g.matches("[-+]?(RA|SN|DZ|BR|FG|TS|SH)\\w*")) {
                wx.append(wx.length() > 0 ? " " : "").append(g);
            }
        }
        int cat = (ceil > 0 && ceil < 500) || vis < 1.6 ? 4 : (ceil > 0 && ceil < 1000) || vis < 5 ? 3
                : (ceil > 0 && ceil <= 3000) || vis <= 8 ? 2 : 1;
        String m_ts = live ? utc("yyyy-MM-dd'T'HH:mm:ss'Z'", issue) : Long.toString(issue);
        long fetched = now();
        return new String[] {Integer.toString(id), icao, AirMateNativeStandIn.gidx(AirMateNativeStandIn.num(ap[5]), AirMateNativeStandIn.num(ap[6])),
                ap[5], ap[6], Integer.toString(cat), Double.toString(t), Double.toString(dew), Double.toString(vis),
                Double.toString(dir), Double.toString(spd), Double.toString(gust), Double.toString(base),
                Double.toString(ceil), Integer.toString(cover), wx.toString(), Double.toString(qnh),
                m_ts, m_ts, Long.toString(fetched), Long.toString(fetched), metar, taf, "0"};
    }

    // the current seed reports of the stations adb.db knows
    private static ArrayList<String[]> reports(long hnd, boolean live) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        long issue = issue_ts();
        int id = 1;
        for (String[] r : seed_rows("reports.txt")) {
            String[] ap = AirMateNativeStandIn.dev(hnd).adb.ap(r[0]);
            if (ap.length == 0) continue;
            out.add(record(id++, r[0], ap, fill(r[1], issue), fill(r[2], issue), issue, live));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // what the server builds for download

    private static void zip(File zip, String entry, ArrayList<String[]> rows) throws Exception {
        File tmp = new File(zip.getPath() + ".tmp");
        zip.getParentFile().mkdirs();
        JSONArray a = new JSONArray();
        for (String[] row : rows) a.put(new JSONArray(java.util.Arrays.asList(row)));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(tmp))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(a.toString().getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // missing, older than an hour, or older than its seed; never when the seed folder lacks the seed
    // (a test's own seed folder), which would leave an empty archive served for the hour
    private static boolean stale(File f, String seed_name) {
        return seed(seed_name).isFile() && (!f.isFile() || f.lastModified() / 1000L < now() - REBUILD_S || seed(seed_name).lastModified() > f.lastModified());
    }

    // [url, user-agent, zip name, db file in zip]; [] when the archive cannot be built
    static synchronized String[] ntm_gdd(long hnd) {
        File zip = new File(AirMateStandInHttp.files_dir(), "ntm/tdb.zip");
        try {
            if (stale(zip, "notams.txt")) {
                ArrayList<String[]> rows = new ArrayList<String[]>();
                long t = now() / 3600 * 3600;
                // list|target|id|fir|kind|zone_type|lower|upper|start h|end h or PERM|workhr|url|text
                for (String[] r : seed_rows("notams.txt")) {
                    long end = r[9].equals("PERM") ? PERM : t + Long.parseLong(r[9]) * 3600;
                    rows.add(new String[] {r[0], r[1], r[2], r[1], r[4], fill(r[12], t), "", r[6], r[7],
                            Long.toString(t + Long.parseLong(r[8]) * 3600), Long.toString(end),
                            fill(r[11], t), "0", r[3], r[5], r[10]});
                }
                zip(zip, NOTAM_DB, rows);
            }
        } catch (Exception e) {
            android.util.Log.e(AirMateNativeStandIn.TAG, "cannot build " + zip, e);
            return AirMateNativeStandIn.NONE;
        }
        return new String[] {AirMateStandInHttp.url("ntm/tdb.zip"), UAGENT, "tdb.zip", NOTAM_DB};
    }

    static synchronized String[] wx_gdd(long hnd) {
        File zip = new File(AirMateStandInHttp.files_dir(), "wx/wdb.zip");
        try {
            if (stale(zip, "reports.txt")) zip(zip, WX_DB, reports(hnd, false));
        } catch (Exception e) {
            android.util.Log.e(AirMateNativeStandIn.TAG, "cannot build " + zip, e);
            return AirMateNativeStandIn.NONE;
        }
        return new String[] {AirMateStandInHttp.url("wx/wdb.zip"), UAGENT, "wdb.zip", WX_DB};
    }

    // ---------------------------------------------------------------------------------------
    // switching a downloaded db in, and its status

    // 0 when path holds a db of stride-long rows, which then replaces files/name
    private static int sw(long hnd, String path, String name, int stride) {
        try {
            JSONArray a = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONArray(i).length() != stride) return 1;
            Files.copy(new File(path).toPath(), new File(files(hnd), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    static synchronized int ntm_sw(long hnd, String path) { return sw(hnd, path, NOTAM_DB, 16); }

    static synchronized int wx_sw(long hnd, String path) { return sw(hnd, path, WX_DB, 24); }

    static synchronized int ntm_stat(long hnd) { return new File(files(hnd), NOTAM_DB).isFile() ? 0 : 1; }

    static synchronized int wx_stat(long hnd) { return new File(files(hnd), WX_DB).isFile() ? 0 : 1; }

    // ---------------------------------------------------------------------------------------
    // queries on the switched-in dbs

    // stride 14; type 0 aerodrome, 1 FIR, 2 country SUP-AIP, 3 TFR
    static synchronized String[] ntm_get(long hnd, String target, int type) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] r : AirMateNativeStandIn.load(new File(files(hnd), NOTAM_DB)))
            if (r[0].equals(Integer.toString(type)) && r[1].equalsIgnoreCase(target.trim()))
                out.add(java.util.Arrays.copyOfRange(r, 2, 16));
        return AirMateNativeStandIn.flat(out);
    }

    static synchronized String[] wx_get(long hnd, String icao, int iso_dates_mode) {
        ArrayList<String[]> rows = iso_dates_mode != 0 ? reports(hnd, true)
                : AirMateNativeStandIn.load(new File(files(hnd), WX_DB));
        for (String[] r : rows)
            if (r[1].equalsIgnoreCase(icao.trim())) return r;
        return AirMateNativeStandIn.NONE;
    }

    // callers pass (lat, lat, lon, lon)
    static synchronized String[] wx_get_loc(long hnd, double a, double b, double c, double d) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] r : AirMateNativeStandIn.load(new File(files(hnd), WX_DB))) {
            double lat = AirMateNativeStandIn.num(r[3]), lon = AirMateNativeStandIn.num(r[4]);
            if (lat >= Math.min(a, b) && lat <= Math.max(a, b) && lon >= Math.min(c, d) && lon <= Math.max(c, d))
                out.add(r);
        }
        return AirMateNativeStandIn.flat(out);
    }

    // ---------------------------------------------------------------------------------------
    // web service: SIGMET bulletins and weather charts

    /**
     * Callers pass (from ICAO, from country_aero, to ICAO, to country_aero). Reply: [context (the
     * FIRs of both airports), URL of the current SIGMET bulletins of each country].
     */
    static synchronized String[] wx_get_smd(long hnd, String from, String from_cc, String to, String to_cc) {
        LinkedHashSet<String> firs = new LinkedHashSet<String>();
        for (String ap : new String[] {from, to})
            if (!ap.equals("")) for (String f : AirMateNativeStandIn.dev(hnd).adb.firs(ap)) firs.add(f);
        ArrayList<String> out = new ArrayList<String>();
        out.add(String.join(" ", firs));
        long issue = issue_ts();
        for (String cc : new LinkedHashSet<String>(java.util.Arrays.asList(from_cc, to_cc))) {
            if (cc.equals("") || !seed("sigmet_" + cc + ".txt").isFile()) continue;
            try {
                String text = new String(Files.readAllBytes(seed("sigmet_" + cc + ".txt").toPath()), StandardCharsets.UTF_8);
                StringBuilder body = new StringBuilder();
                for (String l : text.split("\n"))
                    if (!l.startsWith("#")) body.append(fill(l, issue)).append("\n");
                File f = new File(AirMateStandInHttp.files_dir(), "wx/sigmet_" + cc + ".txt");
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body.toString().getBytes(StandardCharsets.UTF_8));
                out.add(AirMateStandInHttp.url("wx/sigmet_" + cc + ".txt"));
            } catch (Exception e) {
                android.util.Log.w(AirMateNativeStandIn.TAG, "sigmet " + cc, e);
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Callers pass (from ICAO, from country, to ICAO, to country, zone 0 SIGWX, 1 wind, 2
     * satellite). Reply type 0: [0, "name|url|name|url..."], the charts listed in
     * stubs/seed/wx/charts.txt for the zone and the route's countries, each a placeholder PNG drawn
     * once; [] when there are none.
     */
    static synchronized String[] wx_gmc(long hnd, String from, String from_cc, String to, String to_cc, int mode) {
        StringBuilder list = new StringBuilder();
        for (String[] r : seed_rows("charts.txt")) {
            if (!r[0].equals(Integer.toString(mode))) continue;
            if (!r[1].equalsIgnoreCase(from_cc.trim()) && !r[1].equalsIgnoreCase(to_cc.trim())) continue;
            String path = "wx/charts/" + r[2] + ".png";
            File f = new File(AirMateStandInHttp.files_dir(), path);
            if (!f.isFile() && !placeholder(f, r[3])) continue;
            list.append(list.length() > 0 ? "|" : "").append(r[3]).append("|").append(AirMateStandInHttp.url(path));
        }
        if (list.length() == 0) return AirMateNativeStandIn.NONE;
        return new String[] {"0", list.toString()};
    }

    private static boolean placeholder(File f, String name) {
        try {
            BufferedImage img = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xE8EEF4));
            g.fillRect(0, 0, 480, 320);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(8, 8, 463, 303);
            g.drawString(name, 24, 150);
            g.drawString("TEST PLACEHOLDER - NOT A WEATHER CHART", 24, 180);
            g.dispose();
            f.getParentFile().mkdirs();
            return ImageIO.write(img, "png", f);
        } catch (Exception e) {
            android.util.Log.w(AirMateNativeStandIn.TAG, "chart " + f, e);
            return false;
        }
    }
}
