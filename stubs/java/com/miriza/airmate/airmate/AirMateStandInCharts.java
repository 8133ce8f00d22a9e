/*
 * Part of the backend stand-in (see AirMateNativeStandIn): charts (plates). The catalogue is the
 * seed file stubs/seed/charts/charts.json (test placeholder PDFs in stubs/seed/charts/<country>_
 * <airport>/, free and paying ones); the device keeps its chart state (preferred airports and
 * charts, downloaded charts) as get_cd rows in files/standin/charts.json. The download queue is
 * real: a background thread fetches each queued chart from the loopback server
 * (AirMateStandInHttp) into files/<country>_<airport>/.
 */
package com.miriza.airmate.airmate;

import android.util.Log;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

class AirMateStandInCharts {

    // catalogue row: country, airport, filename, name, category, paying content
    static ArrayList<String[]> catalogue() {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        File f = new File(AirMateStandInHttp.seed_dir(), "charts/charts.json");
        try {
            JSONArray a = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                JSONArray r = a.getJSONArray(i);
                if (r.length() != 6) continue;
                String[] row = new String[6];
                for (int j = 0; j < 6; j++) row[j] = r.getString(j);
                rows.add(row);
            }
        } catch (Exception e) {
            Log.w(AirMateNativeStandIn.TAG, "no chart catalogue in " + f, e);
        }
        return rows;
    }

    static File files_dir(AirMateNativeStandIn.Device d) {
        return d.dir.getParentFile();
    }

    private static String path(String country, String airport, String filename) {
        return country + "_" + airport + "/" + filename;
    }

    private static boolean vfr(String category) {
        return category.equals("VFR") || category.equals("VAC");
    }

    // ---------------------------------------------------------------------------------------
    // the device's chart state: get_cd rows (18)

    private static ArrayList<String[]> state(AirMateNativeStandIn.Device d) {
        return AirMateNativeStandIn.load(d.f(AirMateNativeStandIn.CHARTS));
    }

    private static String[] find(ArrayList<String[]> rows, String type, String country, String airport, String filename) {
        for (String[] r : rows)
            if (r[0].equals(type) && r[1].equals(country) && r[2].equals(airport) && (type.equals("1") || r[3].equals(filename))) return r;
        return null;
    }

    private static String[] chart_row(String[] c, String cycle) {
        long size = new File(AirMateStandInHttp.seed_dir(), "charts/" + path(c[0], c[1], c[2])).length();
        return new String[] {"0", c[0], c[1], c[2], c[3], "0", "PDF", Long.toString(size), "0", "0", "0", cycle, c[4],
                "0", "0", "0", "0", c[5]};
    }

    // airport entry with its counts from the catalogue and the charts downloaded
    private static String[] airport_row(ArrayList<String[]> rows, String country, String airport, String flags, String cycle) {
        int dl = 0, dl_vfr = 0, total = 0, total_vfr = 0;
        for (String[] c : catalogue()) {
            if (!c[0].equals(country) || !c[1].equals(airport)) continue;
            total++;
            if (vfr(c[4])) total_vfr++;
            String[] s = find(rows, "0", country, airport, c[2]);
            if (s != null && s[5].equals("3")) {
                dl++;
                if (vfr(c[4])) dl_vfr++;
            }
        }
        return new String[] {"1", country, airport, "", "", "0", "", "0", flags, "0", "0", cycle, "", Integer.toString(dl),
                Integer.toString(dl_vfr), Integer.toString(total), Integer.toString(total_vfr), ""};
    }

    private static String[] catalogue_chart(String country, String airport, String filename) {
        for (String[] c : catalogue())
            if (c[0].equals(country) && c[1].equals(airport) && c[2].equals(filename)) return c;
        return null;
    }

    private static String cycle(long hnd) {
        return AirMateNativeStandIn.am_get_car(null, hnd, 0);
    }

    // stored airport entries get their counts refreshed
    static String[] get_cd(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
            ArrayList<String[]> rows = state(d);
            ArrayList<String[]> out = new ArrayList<String[]>();
            for (String[] r : rows)
                out.add(r[0].equals("1") ? airport_row(rows, r[1], r[2], r[8], r[11]) : r);
            return AirMateNativeStandIn.flat(out);
        }
    }

    // filename "" = the airport, else the chart (filename, name)
    static int set_acp(long hnd, String country, String airport, String filename, String name, int add) {
        synchronized (AirMateNativeStandIn.class) {
            AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
            ArrayList<String[]> rows = state(d);
            boolean is_airport = filename.equals("");
            String[] r = find(rows, is_airport ? "1" : "0", country, airport, filename);
            if (r == null) {
                String[] c = catalogue_chart(country, airport, filename);
                if (is_airport) r = airport_row(rows, country, airport, "0", cycle(hnd));
                else if (c != null) r = chart_row(c, cycle(hnd));
                else return 1;
                rows.add(r);
            }
            int flags = (int) AirMateNativeStandIn.num(r[8]);
            r[8] = Integer.toString(add == 1 ? (flags | 1) : (flags & ~1));
            AirMateNativeStandIn.save(d.f(AirMateNativeStandIn.CHARTS), rows);
            return 0;
        }
    }

    private static void delete_chart_files(File files, String country, String airport, String filename) {
        new File(files, path(country, airport, filename)).delete();
        new File(files, path(country, airport, "tn_" + filename + ".png")).delete();
    }

    // every chart of the airport: files and entries
    static int del_a(long hnd, String country, String airport) {
        synchronized (AirMateNativeStandIn.class) {
            AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
            ArrayList<String[]> keep = new ArrayList<String[]>();
            for (String[] r : state(d)) {
                if (!(r[1].equals(country) && r[2].equals(airport))) keep.add(r);
                else if (r[0].equals("0")) delete_chart_files(files_dir(d), country, airport, r[3]);
            }
            AirMateNativeStandIn.save(d.f(AirMateNativeStandIn.CHARTS), keep);
            return 0;
        }
    }

    static int del_c(long hnd, String country, String airport, String filename) {
        synchronized (AirMateNativeStandIn.class) {
            AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
            ArrayList<String[]> rows = state(d);
            String[] r = find(rows, "0", country, airport, filename);
            if (r == null) return 1;
            delete_chart_files(files_dir(d), country, airport, filename);
            rows.remove(r);
            AirMateNativeStandIn.save(d.f(AirMateNativeStandIn.CHARTS), rows);
            return 0;
        }
    }

    // the airport's entry and its charts, with what the device holds of them; [] when the
    // catalogue has none. Callers pass the country code as the category.
    static String[] get_acx(long hnd, String airport, String aip, String country, int voucher) {
        synchronized (AirMateNativeStandIn.class) {
            ArrayList<String[]> rows = state(AirMateNativeStandIn.dev(hnd));
            ArrayList<String[]> out = new ArrayList<String[]>();
            String cycle = cycle(hnd);
            for (String[] c : catalogue()) {
                if (!c[0].equals(country) || !c[1].equals(airport)) continue;
                String[] r = chart_row(c, cycle);
                String[] s = find(rows, "0", country, airport, c[2]);
                if (s != null) {
                    System.arraycopy(s, 5, r, 5, 7);    // status .. cycle
                    r[6] = "PDF";
                }
                out.add(r);
            }
            if (out.isEmpty()) return AirMateNativeStandIn.NONE;
            String[] a = find(rows, "1", country, airport, "");
            out.add(0, airport_row(rows, country, airport, a == null ? "0" : a[8], cycle));
            return AirMateNativeStandIn.flat(out);
        }
    }

    // ---------------------------------------------------------------------------------------
    // the download queue

    private static class Entry {
        String country, airport, filename, name;
        int status;         // 0 pending, 1 current, 2 done, 3 error
        long size = -1, date = -1;
        String cycle;
    }

    private static class Queue {
        final ArrayList<Entry> entries = new ArrayList<Entry>();
        long cur, total;
        Thread worker;
        int generation;     // dm_cl starts a new one: what the worker fetched for an old one is dropped
    }

    private static final HashMap<Long, Queue> queues = new HashMap<Long, Queue>();

    private static Queue queue(long hnd) {
        Queue q = queues.get(hnd);
        if (q == null) {
            q = new Queue();
            queues.put(hnd, q);
        }
        return q;
    }

    private static String[] row(Entry e) {
        return new String[] {e.country, e.airport, e.filename, e.name, Integer.toString(e.status),
                e.size < 0 ? "" : Long.toString(e.size), e.date < 0 ? "" : Long.toString(e.date), e.cycle};
    }

    // rows [airport, country, filename, name, aip]
    static int dm_add(long hnd, String[] in) {
        synchronized (AirMateNativeStandIn.class) {
            Queue q = queue(hnd);
            String cycle = cycle(hnd);
            for (int i = 0; i + 4 < in.length; i += 5) {
                boolean queued = false;
                for (Entry x : q.entries)
                    if (x.status < 2 && x.country.equals(in[i + 1]) && x.airport.equals(in[i]) && x.filename.equals(in[i + 2])) queued = true;
                if (queued) continue;
                Entry e = new Entry();
                e.airport = in[i];
                e.country = in[i + 1];
                e.filename = in[i + 2];
                e.name = in[i + 3];
                e.cycle = cycle;
                q.entries.add(e);
            }
            if (q.worker == null) {
                final int gen = q.generation;
                q.worker = new Thread(() -> work(hnd, gen), "AirMate stand-in chart downloads");
                q.worker.start();
            }
            return 0;
        }
    }

    private static void work(long hnd, int gen) {
        for (;;) {
            Entry e = null;
            File files;
            synchronized (AirMateNativeStandIn.class) {
                Queue q = queue(hnd);
                AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
                if (q.generation != gen || d == null) return;
                for (Entry x : q.entries)
                    if (x.status == 0) { e = x; break; }
                if (e == null) {
                    q.worker = null;
                    return;
                }
                e.status = 1;
                q.cur = 0;
                q.total = 0;
                files = files_dir(d);
            }
            long size = fetch(hnd, gen, files, e);
            synchronized (AirMateNativeStandIn.class) {
                if (queue(hnd).generation != gen) {
                    if (size >= 0) delete_chart_files(files, e.country, e.airport, e.filename);
                    return;
                }
                finished(hnd, e, size);
            }
        }
    }

    // the chart's entry becomes downloaded (status 3), or the entry gets status 3 on an error
    private static void finished(long hnd, Entry e, long size) {
        if (size < 0) {
            e.status = 3;
            return;
        }
        e.status = 2;
        e.size = size;
        e.date = System.currentTimeMillis() / 1000;
        AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
        ArrayList<String[]> rows = state(d);
        String[] r = find(rows, "0", e.country, e.airport, e.filename);
        if (r == null) {
            String[] c = catalogue_chart(e.country, e.airport, e.filename);
            r = c != null ? chart_row(c, e.cycle)
                    : new String[] {"0", e.country, e.airport, e.filename, e.name, "0", "PDF", "0", "0", "0", "0", e.cycle, "", "0", "0", "0", "0", ""};
            rows.add(r);
        }
        r[5] = "3";
        r[7] = Long.toString(size);
        r[9] = Long.toString(e.date);
        r[11] = e.cycle;
        if (find(rows, "1", e.country, e.airport, "") == null) rows.add(airport_row(rows, e.country, e.airport, "0", e.cycle));
        AirMateNativeStandIn.save(d.f(AirMateNativeStandIn.CHARTS), rows);
    }

    // the chart from the loopback server into files/<country>_<airport>/; its size, -1 on error
    private static long fetch(long hnd, int gen, File files, Entry e) {
        File dest = new File(files, path(e.country, e.airport, e.filename));
        File part = new File(dest.getPath() + ".part");
        dest.getParentFile().mkdirs();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(AirMateStandInHttp.url("charts/" + path(e.country, e.airport, e.filename))).openConnection();
            if (c.getResponseCode() != 200) return -1;
            long total = c.getContentLengthLong();
            synchronized (AirMateNativeStandIn.class) {
                queue(hnd).total = total;
            }
            long n = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int k;
                while ((k = in.read(buf)) > 0) {
                    out.write(buf, 0, k);
                    n += k;
                    synchronized (AirMateNativeStandIn.class) {
                        if (queue(hnd).generation != gen) break;
                        queue(hnd).cur = n;
                    }
                }
            }
            if (!part.renameTo(dest)) return -1;
            return n;
        } catch (Exception ex) {
            Log.w(AirMateNativeStandIn.TAG, "chart download failed: " + e.filename, ex);
            return -1;
        } finally {
            part.delete();
            if (c != null) c.disconnect();
        }
    }

    // [downloading, current bytes, total bytes] + rows (8) of every entry not flushed yet
    static String[] dm_get(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            Queue q = queue(hnd);
            boolean running = false;
            ArrayList<String[]> out = new ArrayList<String[]>();
            for (Entry e : q.entries) {
                if (e.status == 1) running = true;
                out.add(row(e));
            }
            out.add(0, new String[] {running ? "1" : "0", running ? Long.toString(q.cur) : "", running ? Long.toString(q.total) : ""});
            return AirMateNativeStandIn.flat(out);
        }
    }

    // drops the entries that are done
    static int dm_fl(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            Queue q = queue(hnd);
            ArrayList<Entry> keep = new ArrayList<Entry>();
            for (Entry e : q.entries)
                if (e.status < 2) keep.add(e);
            q.entries.clear();
            q.entries.addAll(keep);
            return 0;
        }
    }

    // cancels everything: the queue empties, the chart being fetched is dropped
    static int dm_cl(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            Queue q = queue(hnd);
            q.entries.clear();
            q.generation++;
            q.worker = null;
            return 0;
        }
    }

    // one chart now: in [airport, country, filename, name, aip, category]; out one dm_get row, [] on
    // an error
    static String[] dm_dlc(long hnd, String[] in) {
        Entry e = new Entry();
        File files;
        int gen;
        synchronized (AirMateNativeStandIn.class) {
            e.airport = in[0];
            e.country = in[1];
            e.filename = in[2];
            e.name = in[3];
            e.cycle = cycle(hnd);
            files = files_dir(AirMateNativeStandIn.dev(hnd));
            gen = queue(hnd).generation;
        }
        long size = fetch(hnd, gen, files, e);
        synchronized (AirMateNativeStandIn.class) {
            finished(hnd, e, size);
            return size < 0 ? AirMateNativeStandIn.NONE : row(e);
        }
    }
}
