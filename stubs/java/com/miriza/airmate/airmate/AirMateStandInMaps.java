/*
 * Part of the backend stand-in (see AirMateNativeStandIn): topographic maps, terrain tiles and
 * the AIRAC database. The map catalogue is the seed file stubs/seed/maps/maps.json (TEST
 * PLACEHOLDERS); each map's file is an .ambtiles archive (the format of assets/base.ambtiles)
 * of plain placeholder tiles over the map's box, which the stand-in builds once into its
 * server folder's files/maps/ for the loopback server (AirMateStandInHttp); terrain tiles are
 * the seed files stubs/seed/maps/profile/*. A background thread fetches what dl_tm queues from
 * that server into the app's files: maps as files/<id>.ambtiles (listed by get_itm from
 * files/standin/maps.json), tiles into files/profile/, a newer AIRAC database over files/adb.db.
 */
package com.miriza.airmate.airmate;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class AirMateStandInMaps {

    static final String MAPS = "maps.json";     // get_itm rows (5): id, airac, downloaded ts, filename, status
    static final String AIRAC_ID = "airac";

    // placeholder tiles: zoom levels of a map archive
    private static final int MIN_ZOOM = 5, MAX_ZOOM = 7;

    private static ArrayList<JSONObject> catalogue() {
        ArrayList<JSONObject> maps = new ArrayList<JSONObject>();
        File f = new File(AirMateStandInHttp.seed_dir(), "maps/maps.json");
        try {
            JSONArray a = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).has("id")) maps.add(a.getJSONObject(i));
        } catch (Exception e) {
            Log.w(AirMateNativeStandIn.TAG, "no map catalogue in " + f, e);
        }
        return maps;
    }

    // ---------------------------------------------------------------------------------------
    // what the server offers

    private static int tile_x(double lon, int z) {
        return (int) Math.floor((lon + 180) / 360 * (1 << z));
    }

    private static int tile_y(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    // the map's archive in the server folder, built on first use: one plain tile image for every
    // tile over the box
    private static File archive(JSONObject m) throws Exception {
        File f = new File(AirMateStandInHttp.files_dir(), "maps/" + m.getString("id") + ".ambtiles");
        if (f.isFile()) return f;
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        tmp.delete();
        JSONArray box = m.getJSONArray("box");
        Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xffe8efd8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
        try {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE images (tile_id TEXT PRIMARY KEY, tile_data BLOB)");
            db.execSQL("CREATE TABLE map (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_id TEXT)");
            String[][] meta = {{"name", m.getString("desc") + " - placeholder tiles, test data, not for navigation"},
                    {"format", "png"}, {"minzoom", Integer.toString(MIN_ZOOM)}, {"maxzoom", Integer.toString(MAX_ZOOM)},
                    {"type", "overlay"}};
            for (String[] kv : meta) db.execSQL("INSERT INTO metadata VALUES (?, ?)", kv);
            db.beginTransaction();
            for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
                for (int x = tile_x(box.getDouble(2), z); x <= tile_x(box.getDouble(3), z); x++) {
                    for (int y = tile_y(box.getDouble(1), z); y <= tile_y(box.getDouble(0), z); y++) {
                        String id = z + "/" + x + "/" + y;
                        ContentValues v = new ContentValues();
                        v.put("tile_id", id);
                        v.put("tile_data", png.toByteArray());
                        db.insert("images", null, v);
                        db.execSQL("INSERT INTO map VALUES (?, ?, ?, ?)", new Object[] {z, x, y, id});
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    // stride 27 (get_tm)
    static String[] get_tm(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            ArrayList<String[]> out = new ArrayList<String[]>();
            for (JSONObject m : catalogue()) {
                try {
                    String id = m.getString("id");
                    JSONArray b = m.getJSONArray("box");
                    String poly = b.get(0) + " " + b.get(2) + "," + b.get(1) + " " + b.get(2) + "," + b.get(1) + " " + b.get(3) + "," + b.get(0) + " " + b.get(3);
                    out.add(new String[] {id, "country", m.getString("country"), m.getString("desc"), poly,
                            b.getString(0), b.getString(1), b.getString(2), b.getString(3), "VFR", "ambtiles", "topo",
                            Integer.toString(MIN_ZOOM), Integer.toString(MAX_ZOOM), m.getString("price_level"), m.getString("sub_level"),
                            m.getString("airac"), "1", "", "", Long.toString(archive(m).length()),
                            AirMateStandInHttp.url("maps/" + id + ".ambtiles"), "0",
                            m.getString("country").toLowerCase(Locale.US), m.getString("continent"), "", m.getString("tiles")});
                } catch (Exception e) {
                    Log.w(AirMateNativeStandIn.TAG, "map catalogue entry", e);
                }
            }
            return AirMateNativeStandIn.flat(out);
        }
    }

    /**
     * A newer AIRAC database for the update check (ws_cu): the app's reference data (assets/
     * adb.db) marked with that cycle, built once in the server folder's files/airac/. Returns its
     * URL.
     */
    static String airac_db_url(String airac) {
        synchronized (AirMateNativeStandIn.class) {
            File f = new File(AirMateStandInHttp.files_dir(), "airac/adb_" + airac + ".db");
            if (!f.isFile()) {
                try (InputStream in = AirMateApplication.getContext().getAssets().open(AirMateNativeHandle.ADB_NAME)) {
                    f.getParentFile().mkdirs();
                    File tmp = new File(f.getPath() + ".tmp");
                    Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(tmp.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                    db.execSQL("UPDATE metadata SET value = ? WHERE key = 'airac'", new Object[] {airac});
                    db.close();
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    Log.e(AirMateNativeStandIn.TAG, "cannot build the AIRAC database " + airac, e);
                }
            }
            return AirMateStandInHttp.url("airac/adb_" + airac + ".db");
        }
    }

    // ---------------------------------------------------------------------------------------
    // what the device holds

    static String[] get_itm(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            return AirMateNativeStandIn.flat(AirMateNativeStandIn.load(AirMateNativeStandIn.dev(hnd).f(MAPS)));
        }
    }

    static int del_tm(long hnd, String id) {
        synchronized (AirMateNativeStandIn.class) {
            AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
            ArrayList<String[]> rows = AirMateNativeStandIn.load(d.f(MAPS));
            for (String[] r : rows) {
                if (!r[0].equals(id)) continue;
                new File(AirMateStandInCharts.files_dir(d), r[3]).delete();
                rows.remove(r);
                AirMateNativeStandIn.save(d.f(MAPS), rows);
                return 0;
            }
            return 1;
        }
    }

    // ---------------------------------------------------------------------------------------
    // the download queue

    private static class Item {
        String id, url, airac;
        File dest;
        int status;     // 0 pending, 1 current, 2 done, 3 error
    }

    private static class Queue {
        final ArrayList<Item> items = new ArrayList<Item>();
        long cur, total;
        Thread worker;
        int generation;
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

    // 4 per item: AIRAC db ["", url, airac, "4242"], terrain tile [orig, large, small, ""] (one of
    // the names set), map [id, url, airac, flags]
    static int dl_tm(long hnd, String[] in) {
        synchronized (AirMateNativeStandIn.class) {
            Queue q = queue(hnd);
            File files = AirMateStandInCharts.files_dir(AirMateNativeStandIn.dev(hnd));
            if (q.worker == null) q.items.clear();
            for (int i = 0; i + 3 < in.length; i += 4) {
                Item it = new Item();
                if (in[i + 3].equals("4242")) {
                    it.id = AIRAC_ID;
                    it.url = in[i + 1];
                    it.airac = in[i + 2];
                    it.dest = new File(files, AirMateNativeHandle.ADB_NAME);
                } else if (in[i + 3].equals("")) {
                    String name = in[i + 1].equals("") ? in[i + 2] : in[i + 1];
                    it.id = "ptile-" + in[i] + "-" + name;
                    it.url = AirMateStandInHttp.url("maps/profile/" + name);
                    it.dest = new File(files, "profile/" + name);
                } else {
                    it.id = in[i];
                    it.url = in[i + 1];
                    it.airac = in[i + 2];
                    it.dest = new File(files, in[i] + ".ambtiles");
                }
                q.items.add(it);
            }
            if (q.worker == null) {
                final int gen = q.generation;
                q.worker = new Thread(() -> work(hnd, gen), "AirMate stand-in map downloads");
                q.worker.start();
            }
            return 0;
        }
    }

    private static void work(long hnd, int gen) {
        for (;;) {
            Item it = null;
            synchronized (AirMateNativeStandIn.class) {
                Queue q = queue(hnd);
                if (q.generation != gen || AirMateNativeStandIn.dev(hnd) == null) return;
                for (Item x : q.items)
                    if (x.status == 0) { it = x; break; }
                if (it == null) {
                    q.worker = null;
                    return;
                }
                it.status = 1;
                q.cur = 0;
                q.total = 0;
            }
            File part = new File(it.dest.getPath() + ".part");
            boolean ok = fetch(hnd, gen, it.url, part);
            synchronized (AirMateNativeStandIn.class) {
                if (queue(hnd).generation != gen) {
                    part.delete();
                    return;
                }
                it.status = ok && install(hnd, it, part) ? 2 : 3;
                part.delete();
            }
        }
    }

    private static boolean fetch(long hnd, int gen, String url, File part) {
        HttpURLConnection c = null;
        part.getParentFile().mkdirs();
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) return false;
            synchronized (AirMateNativeStandIn.class) {
                queue(hnd).total = c.getContentLengthLong();
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int k;
                long n = 0;
                while ((k = in.read(buf)) > 0) {
                    out.write(buf, 0, k);
                    n += k;
                    synchronized (AirMateNativeStandIn.class) {
                        if (queue(hnd).generation != gen) return false;
                        queue(hnd).cur = n;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(AirMateNativeStandIn.TAG, "download failed: " + url, e);
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // the fetched file replaces its destination; a map is recorded as installed, a new AIRAC
    // database is opened from now on
    private static boolean install(long hnd, Item it, File part) {
        AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
        try {
            Files.move(part.toPath(), it.dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Log.w(AirMateNativeStandIn.TAG, "cannot install " + it.dest, e);
            return false;
        }
        if (it.id.equals(AIRAC_ID)) {
            AirMateNativeStandIn.devices.put(hnd, new AirMateNativeStandIn.Device(AirMateStandInCharts.files_dir(d)));
        } else if (!it.id.startsWith("ptile-")) {
            ArrayList<String[]> rows = AirMateNativeStandIn.load(d.f(MAPS));
            AirMateNativeStandIn.put_row(rows, 0, new String[] {it.id, it.airac, Long.toString(System.currentTimeMillis() / 1000),
                    it.dest.getName(), "2"});
            AirMateNativeStandIn.save(d.f(MAPS), rows);
        }
        return true;
    }

    // [downloading, current bytes, total bytes, finished, pending, errors] + (id, status) pairs
    static String[] get_dl_tm_stat(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            Queue q = queue(hnd);
            int finished = 0, pending = 0, errors = 0;
            boolean running = false;
            ArrayList<String> out = new ArrayList<String>();
            for (Item it : q.items) {
                if (it.status == 1) running = true;
                if (it.status < 2) pending++;
                else if (it.status == 2) finished++;
                else errors++;
                out.add(it.id);
                out.add(Integer.toString(it.status));
            }
            String[] head = {running ? "1" : "0", running ? Long.toString(q.cur) : "", running ? Long.toString(q.total) : "",
                    Integer.toString(finished), Integer.toString(pending), Integer.toString(errors)};
            out.addAll(0, java.util.Arrays.asList(head));
            return out.toArray(new String[0]);
        }
    }

    // stops the downloads: the queue empties, what is being fetched is dropped
    static int cancel_dltm(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            Queue q = queue(hnd);
            q.items.clear();
            q.generation++;
            q.worker = null;
            return 0;
        }
    }
}
