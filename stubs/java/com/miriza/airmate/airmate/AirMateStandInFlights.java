/*
 * Part of the backend stand-in (see AirMateNativeStandIn): what the flight plans screen and the
 * flight history ask the maker's server, and the logbook listing.
 *
 * ws_cu (update check) answers from the seed data (stubs/seed, system property airmate.seed.dir):
 * update/ws_cu.json names the latest app version and, optionally, the latest AIRAC cycle (without
 * one, the cycle of the installed adb.db: no update), whose database AirMateStandInMaps serves; the
 * buddies list and the message total come from the community part (AirMateStandInCommunity).
 */
package com.miriza.airmate.airmate;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class AirMateStandInFlights {


    private static JSONObject seed_json(String path) {
        File f = new File(AirMateStandInHttp.seed_dir(), path);
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // first and last day ("yyyy-MM-dd") of an AIRAC cycle "YYNN"; cycles are 28 days long and
    // 2001 became effective on 2020-01-02
    static String[] airac_dates(String airac) {
        if (!airac.matches("\\d{4}")) return new String[] {"", ""};
        LocalDate epoch = LocalDate.of(2020, 1, 2);
        LocalDate jan1 = LocalDate.of(2000 + Integer.parseInt(airac.substring(0, 2)), 1, 1);
        LocalDate first = epoch.plusDays(28 * Math.floorDiv(ChronoUnit.DAYS.between(epoch, jan1), 28));
        if (first.isBefore(jan1)) first = first.plusDays(28);
        LocalDate from = first.plusDays(28L * (Integer.parseInt(airac.substring(2)) - 1));
        return new String[] {from.toString(), from.plusDays(27).toString()};
    }

    // [latest app version, latest AIRAC, its first day, its last day, its database URL, buddies
    // list, community message total]
    static String[] ws_cu(AirMateNativeStandIn.Device d) {
        JSONObject s = seed_json("update/ws_cu.json");
        String airac = s.optString("airac", d.adb.airac());
        String[] dates = airac_dates(airac);
        String url = airac.equals("") ? "" : AirMateStandInMaps.airac_db_url(airac);
        return new String[] {s.optString("app_version", ""), airac, dates[0], dates[1], url,
                AirMateStandInCommunity.buddies(d), Integer.toString(AirMateStandInCommunity.msg_total(d))};
    }

    // the logbook, most recently recorded flight first (ts_recorded is field 13)
    static String[] pf_get(AirMateNativeStandIn.Device d) {
        ArrayList<String[]> rows = AirMateNativeStandIn.load(d.f(AirMateNativeStandIn.LOGBOOK));
        Collections.sort(rows, Comparator.comparingDouble((String[] r) -> AirMateNativeStandIn.num(r[13])).reversed());
        return AirMateNativeStandIn.flat(rows);
    }
}
