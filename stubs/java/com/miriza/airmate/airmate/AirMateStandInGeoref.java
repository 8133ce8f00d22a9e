/*
 * Part of the backend stand-in (see AirMateNativeStandIn): georeferenced plates. The "server"
 * holds one data file per airport, stubs/seed/georef/<aip>_<airport>.dat (test data), served on
 * loopback by AirMateStandInHttp. dl_gfdf fetches it into the path the app gives
 * (files/geodata/<airport>.dat) and keeps what it fetched as get_gfdf rows in
 * files/standin/georef.json; pull_gfdf parses a fetched file.
 * File lines: file|page|min zoom|max zoom|crop l|r|t|b|rotation|lat ul|lon ul|lat br|lon br|geotype;
 * lines starting with # are comments.
 */
package com.miriza.airmate.airmate;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

class AirMateStandInGeoref {

    static final String GEOREF = "georef.json";     // get_gfdf rows (5)

    // the plates of a data file: rows of 14 fields, [] when unreadable
    private static ArrayList<String[]> plates(File f) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        try {
            for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] r = line.trim().split("\\|", -1);
                if (r.length == 14) out.add(r);
            }
        } catch (Exception e) {
            Log.w(AirMateNativeStandIn.TAG, "unreadable georef data " + f, e);
        }
        return out;
    }

    // [http code, min zoom, max zoom, ts]; the zoom range spans the file's plates
    static String[] dl_gfdf(long hnd, String aip, String airport, String dat_path) {
        File dest = new File(dat_path);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(AirMateStandInHttp.url("georef/" + aip + "_" + airport + ".dat")).openConnection();
            int code = c.getResponseCode();
            if (code != 200) return new String[] {Integer.toString(code), "-1", "-1", "0"};
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Log.w(AirMateNativeStandIn.TAG, "georef download failed: " + airport, e);
            return AirMateNativeStandIn.NONE;
        } finally {
            if (c != null) c.disconnect();
        }
        int min = -1, max = -1;
        for (String[] p : plates(dest)) {
            int lo = (int) AirMateNativeStandIn.num(p[2]), hi = (int) AirMateNativeStandIn.num(p[3]);
            if (min == -1 || lo < min) min = lo;
            if (hi > max) max = hi;
        }
        String ts = Long.toString(System.currentTimeMillis() / 1000);
        synchronized (AirMateNativeStandIn.class) {
            File store = AirMateNativeStandIn.dev(hnd).f(GEOREF);
            ArrayList<String[]> rows = AirMateNativeStandIn.load(store);
            AirMateNativeStandIn.put_row(rows, 0, new String[] {airport, ts, Integer.toString(min), Integer.toString(max), dest.getName()});
            AirMateNativeStandIn.save(store, rows);
        }
        return new String[] {"200", Integer.toString(min), Integer.toString(max), ts};
    }

    // what was fetched and is still in files/geodata
    static String[] get_gfdf(long hnd) {
        synchronized (AirMateNativeStandIn.class) {
            AirMateNativeStandIn.Device d = AirMateNativeStandIn.dev(hnd);
            File geodata = new File(d.dir.getParentFile(), "geodata");
            ArrayList<String[]> out = new ArrayList<String[]>();
            for (String[] r : AirMateNativeStandIn.load(d.f(GEOREF)))
                if (new File(geodata, r[4]).isFile()) out.add(r);
            return AirMateNativeStandIn.flat(out);
        }
    }

    // stride 15: the file's plates with the airport after the zoom range
    static String[] pull_gfdf(String airport, String dat_path) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] p : plates(new File(dat_path))) {
            String[] r = new String[15];
            System.arraycopy(p, 0, r, 0, 4);
            r[4] = airport;
            System.arraycopy(p, 4, r, 5, 10);
            out.add(r);
        }
        return AirMateNativeStandIn.flat(out);
    }
}
