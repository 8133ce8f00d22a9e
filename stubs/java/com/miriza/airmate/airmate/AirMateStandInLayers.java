/*
 * Part of the backend stand-in: the map's weather layers. Wind files (wx_get_wndf, wx_wnd_get)
 * built from the seed stubs/seed/winds/winds.txt, radar images (wx_get_rdr) drawn as plain
 * placeholder PNGs over the boxes of stubs/seed/radar/radar.txt, both served on loopback by
 * AirMateStandInHttp, and the plain download the map uses to fetch them (pdl).
 * Fictitious test data, not for navigation.
 */
package com.miriza.airmate.airmate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class AirMateStandInLayers {

    // the map's folder of extracted wind files (MapFragment's WINDS_DIR_NAME)
    static final String WINDS_DIR = "winds";

    private static File seed(String name) {
        return new File(AirMateStandInHttp.seed_dir(), name);
    }

    private static ArrayList<String[]> seed_rows(String name) {
        return AirMateStandInWeather.rows(seed(name));
    }

    // does the seed box [lat_min, lat_max, lon_min, lon_max] at r[i..i+3] meet the caller's box?
    // Callers pass (latA, latB, lonA, lonB).
    private static boolean meets(String[] r, int i, double a, double b, double c, double d) {
        return AirMateNativeStandIn.num(r[i]) <= Math.max(a, b) && AirMateNativeStandIn.num(r[i + 1]) >= Math.min(a, b)
                && AirMateNativeStandIn.num(r[i + 2]) <= Math.max(c, d) && AirMateNativeStandIn.num(r[i + 3]) >= Math.min(c, d);
    }

    // ---------------------------------------------------------------------------------------
    // winds

    /** Reply: stride 3 [filename (the zip; its entry is the name without ".zip"), url, id]. */
    static synchronized String[] wx_get_wndf(long hnd, double a, double b, double c, double d) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        ArrayList<String[]> levels = new ArrayList<String[]>();
        for (String[] r : seed_rows("winds/winds.txt"))
            if (r[0].equals("level")) levels.add(r);
        for (String[] r : seed_rows("winds/winds.txt")) {
            if (!r[0].equals("file") || !meets(r, 2, a, b, c, d)) continue;
            String name = r[1] + ".wnd";
            File zip = new File(AirMateStandInHttp.files_dir(), WINDS_DIR + "/" + name + ".zip");
            if (!zip.isFile() || zip.lastModified() < seed("winds/winds.txt").lastModified())
                build_winds(zip, name, r, levels);
            out.add(new String[] {name + ".zip", AirMateStandInHttp.url(WINDS_DIR + "/" + name + ".zip"), r[1]});
        }
        return AirMateNativeStandIn.flat(out);
    }

    // the grid key the map asks by: (lat + 90)·100·65536 + lon (0..360)·100
    static long key(double lat, double lon) {
        return Math.round((lat + 90.0) * 100.0) * 65536L + Math.round((lon < 0 ? lon + 360.0 : lon) * 100.0);
    }

    // one level packed as AirMateWindRecord decodes it: humidity << 24 | (temperature + 100) << 16
    // | v << 8 | u, with u and v the wind's components in m/s as signed bytes
    static long pack(double dir_from, double kt, long temp, long humidity) {
        double w = kt / 1.94384, t = Math.toRadians(270.0 - dir_from);
        long u = Math.round(w * Math.cos(t)) & 255L, v = Math.round(w * Math.sin(t)) & 255L;
        return (humidity << 24) | ((temp + 100) << 16) | (v << 8) | u;
    }

    // the data file: lines "ts_id|key|clouds|mb950|mb900|...|mb150", zipped under its name
    private static void build_winds(File zip, String name, String[] box, ArrayList<String[]> levels) {
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < AirMateWindRecord.TS_IDS.length; s++)
            for (double lat = AirMateNativeStandIn.num(box[2]); lat <= AirMateNativeStandIn.num(box[3]); lat += 0.5)
                for (double lon = AirMateNativeStandIn.num(box[4]); lon <= AirMateNativeStandIn.num(box[5]); lon += 0.5) {
                    sb.append(AirMateWindRecord.TS_IDS[s]).append('|').append(key(lat, lon)).append("||");
                    for (String[] l : levels)
                        sb.append('|').append(pack(AirMateNativeStandIn.num(l[2]) + 10 * s, AirMateNativeStandIn.num(l[3]),
                                (long) AirMateNativeStandIn.num(l[4]), (long) AirMateNativeStandIn.num(l[5])));
                    sb.append('\n');
                }
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            z.putNextEntry(new ZipEntry(name));
            z.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        } catch (Exception e) {
            android.util.Log.e(AirMateNativeStandIn.TAG, "cannot write " + zip, e);
        }
    }

    /**
     * Callers pass (wind file id, forecast step id, key_min, key_max). Reply: stride 17 records
     * [key, clouds, mb950, mb900 ... mb150] of the extracted file files/winds/<id>.wnd.
     */
    static synchronized String[] wx_wnd_get(long hnd, String id, String ts, String key_min, String key_max) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        File f = new File(AirMateNativeStandIn.dev(hnd).dir.getParentFile(), WINDS_DIR + "/" + id + ".wnd");
        long lo = Long.parseLong(key_min), hi = Long.parseLong(key_max);
        try {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] r = l.split("\\|", -1);
                if (r.length != 18 || !r[0].equals(ts)) continue;
                long k = Long.parseLong(r[1]);
                if (k >= lo && k <= hi) out.add(java.util.Arrays.copyOfRange(r, 1, 18));
            }
        } catch (Exception e) {
            android.util.Log.w(AirMateNativeStandIn.TAG, "no wind file " + f, e);
        }
        return AirMateNativeStandIn.flat(out);
    }

    // ---------------------------------------------------------------------------------------
    // radar

    /** Reply: stride 7 [name, url, filename, min_lat, max_lat, min_lon, max_lon]. */
    static synchronized String[] wx_get_rdr(long hnd, double a, double b, double c, double d) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] r : seed_rows("radar/radar.txt")) {
            if (!meets(r, 2, a, b, c, d)) continue;
            File png = new File(AirMateStandInHttp.files_dir(), "radar/" + r[0]);
            if (!png.isFile()) draw_radar(png);
            out.add(new String[] {r[1], AirMateStandInHttp.url("radar/" + r[0]), r[0], r[2], r[3], r[4], r[5]});
        }
        return AirMateNativeStandIn.flat(out);
    }

    // a plain placeholder: a green echo with a yellow core on a transparent ground
    private static void draw_radar(File png) {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0, 200, 0));
        g.fillOval(16, 24, 96, 72);
        g.setColor(new Color(240, 220, 0));
        g.fillOval(48, 48, 32, 24);
        g.dispose();
        png.getParentFile().mkdirs();
        try {
            ImageIO.write(img, "png", png);
        } catch (Exception e) {
            android.util.Log.e(AirMateNativeStandIn.TAG, "cannot write " + png, e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // download

    /** Callers pass (url, file, out: the file's server time in seconds). 0 = downloaded. */
    static int pdl(String url, String path, long[] out_ts) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) return 1;
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (out_ts != null && out_ts.length > 0) out_ts[0] = c.getLastModified() / 1000;
            return 0;
        } catch (Exception e) {
            android.util.Log.w(AirMateNativeStandIn.TAG, "pdl " + url, e);
            return 1;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
