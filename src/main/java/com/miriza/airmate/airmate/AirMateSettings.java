/*
 * Keeps one profile's settings as string key-value pairs, with typed getters that parse on read
 * and setters that format on write. A getter returns its default when the key is missing or the
 * text does not parse, so bad values never throw. get_new builds a profile with the default keys,
 * and get_serialized flattens the map for storage.
 */
package com.miriza.airmate.airmate;

import java.util.HashMap;
import java.util.Map;

public class AirMateSettings {
    public String profile_id;
    private HashMap<String,String> settings;

    public AirMateSettings() {
        profile_id = "";
        settings = new HashMap<String, String>();

    }

    public int count() {
        return settings.size();
    }

    /**
     * Keys and values are interleaved, each key at an even index with its value right after, so
     * the length is twice count(); the pair order follows HashMap iteration and is unspecified.
     */
    public String[] get_serialized() {
        String[] ret_array = new String[settings.size() * 2];
        int ii = 0;
        for (Map.Entry<String,String> ent : settings.entrySet()) {
            ret_array[ii * 2 + 0] = ent.getKey();
            ret_array[ii * 2 + 1] = ent.getValue();
            ii++;
        }

        return ret_array;
    }

    /**
     * A stored value such as "12.5" fails Integer.parseInt and yields default_val, just as a
     * missing key does.
     */
    public int get_int(String key, int default_val) {
        String val = settings.get(key);
        if(val == null)
            return default_val;

        int ret_val = default_val;
        try {
            ret_val = Integer.parseInt(val);
        } catch (Exception e) {
            ret_val = default_val;
        }

        return ret_val;
    }

    /**
     * Any nonzero integer reads as true. A missing or non-integer value returns default_val, so
     * "abc" with a default of true gives true.
     */
    public boolean get_boolean(String key, boolean default_val) {
        int val = get_int(key, default_val ? 1 : 0);
        return val != 0;
    }

    /**
     * Same fallback rule as get_int, applied to double values.
     */
    public double get_double(String key, double default_val) {
        String val = settings.get(key);
        if(val == null)
            return default_val;

        double d_val = default_val;
        try {
            d_val = Double.parseDouble(val);
        } catch (Exception e) {
            d_val = default_val;
        }

        return d_val;
    }

    public long get_long(String key, long default_val) {
        String val = settings.get(key);
        if(val == null)
            return default_val;

        long d_val = default_val;
        try {
            d_val = Long.parseLong(val);
        } catch (Exception e) {
            d_val = default_val;
        }

        return d_val;

    }

    /**
     * Returns the raw string; only a missing key falls back to default_val.
     */
    public String get(String key, String default_val) {
        String val = settings.get(key);
        if(val == null)
            return default_val;

        return val;
    }

    /**
     * Replaces any earlier value for the key; each typed setter goes through here.
     */
    public void set(String key, String value) {
        settings.put(key, value);
    }

    public void set_int(String key, int value) {
        set(key, Integer.toString(value));
    }

    /**
     * Writes "1" or "0", the forms get_boolean reads back as true and false.
     */
    public void set_boolean(String key, boolean value) {
        if(value)
            set(key, "1");
        else
            set(key, "0");
    }

    public void set_double(String key, double value) {
        set(key, Double.toString(value));
    }

    public void set_long(String key, long value) {
        set(key, Long.toString(value));
    }

    /**
     * Presets every default key as a string for profile pid; numeric defaults such as
     * flightsim_udp_port "49002" are read back through get_int. Keys not listed here stay absent,
     * so reading them returns the caller's default.
     */
    public static AirMateSettings get_new(String pid) {
        AirMateSettings settings = new AirMateSettings();
        settings.profile_id = pid;

        settings.set("flight_edition", "0");

        settings.set("distance_unit", "0");
        settings.set("altitude_unit", "0");
        settings.set("speed_unit", "0");
        settings.set("length_unit", "0");
        settings.set("vs_unit", "0");

        settings.set("privacy_no_update", "0");
        settings.set("privacy_no_userlist", "0");

        settings.set("filters_meteo_global", "1");
        settings.set("filters_meteo_radar", "0");
        settings.set("filters_meteo_winds", "0");
        settings.set("filters_heliports", "0");
        settings.set("filters_ultralight", "0");
        settings.set("filters_mountain_apt", "0");
        settings.set("filters_seaplane", "0");
        settings.set("filters_private", "0");
        settings.set("filters_runway_length", "0");
        settings.set("filters_runway_minlength", "0");

        settings.set("filters_map_grid", "1");
        settings.set("filters_map_detailed_grid", "0");
        settings.set("filters_map_scale", "1");

        settings.set("filters_pt_vor", "1");
        settings.set("filters_pt_ndb", "1");
        settings.set("filters_pt_ifr", "0");
        settings.set("filters_pt_vfr", "1");

        settings.set("filters_areas_fir", "0");
        settings.set("filters_areas_info", "1");
        settings.set("filters_areas_controlled", "1");
        settings.set("filters_areas_rest", "1");
        settings.set("filters_areas_danger", "1");
        settings.set("filters_areas_prohib", "1");

        settings.set("download_only_vfr_plates", "0");
        settings.set("georef_plates_display", "1");
        settings.set("georef_opacity", "2");

        settings.set("flightsim_udp_port", "49002");

        settings.set("gps_source", "0");
        settings.set("sync_flights", "1");
        settings.set("sync_past_flights", "1");
        settings.set("sync_waypoints", "1");
        settings.set("sync_aircrafts", "1");
        settings.set("sync_pictures", "1");

        settings.set("record_interval","5");
        settings.set("sim_acceleration","10");

        return settings;
    }


}
