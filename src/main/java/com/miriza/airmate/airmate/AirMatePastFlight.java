/*
 * Holds the summary of one recorded flight: aircraft, route, timing, bounds, speeds and block
 * times, plus spare string and int slots. update_data_from_gpx reads a GPX track through
 * AirMateGpxParser and names the trip after the airports nearest its first and last points. It
 * then walks the points once, splitting them into ground and airborne segments by elevation, and
 * stores the totals. get_serialized and set_from_serialized map every field to and from a fixed
 * order of 54 strings, so the two must be changed together.
 */
package com.miriza.airmate.airmate;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class AirMatePastFlight {
    /**
     * Elevation threshold above which a point counts as airborne; a phase switch needs three
     * points on the other side of it, so one stray fix does not flip the phase.
     */
    private static double MIN_ALT_AIRBORNE_M = 100.0F;

    long ts_created;

    /**
     * Path of the GPX file the statistics were computed from; gpx_exists checks it on disk.
     */
    String filename;

    String origin;
    String destination;
    String name;

    String acft_registration;
    String acft_type;
    String flight_rules;

    int nb_pax;
    int nb_legs;
    int nb_points;
    int record_origin;

    long ts_planned;
    long ts_recorded;
    long ts_start;
    long ts_end;
    long ts_flight_start;
    long ts_flight_end;
    long taxi_start;
    long taxi_end;

    double duration;
    /**
     * Sum of point-to-point distances in whole meters when filled from a GPX track.
     */
    double distance;

    double min_lat;
    double max_lat;
    double min_lon;
    double max_lon;
    double min_alt;
    double max_alt;

    /**
     * Speeds in knots, rounded to two decimals by update_data_from_gpx.
     */
    double avg_speed;
    double max_speed;
    double max_g;

    double total_time;
    double flight_time;
    double flight_time_night;
    double taxi_time;
    double nb_takeoff;
    double nb_landing;

    String geoindex;
    String pictures;

    int access_rights;
    String password;
    int state;
    int flags;
    /**
     * get_thumbnail parses this as a numeric id for the thumbnail file name.
     */
    String additional_data;
    String string1;
    String string2;
    String string3;
    String string4;
    String string5;
    int int1;
    int int2;
    int int3;
    int int4;
    int int5;

    public AirMatePastFlight() {
        this.filename = "";

        this.ts_created = 0;

        this.origin = "";
        this.destination = "";
        this.name = "";

        this.acft_registration = "";
        this.acft_type = "";
        this.flight_rules = "";

        this.nb_pax = 0;
        this.nb_legs = 0;
        this.nb_points = 0;
        this.record_origin = 0;

        this.ts_planned = 0;
        // Seconds since the epoch, because currentTimeMillis is divided by 1000;
        // set_from_serialized overwrites it.
        this.ts_recorded = System.currentTimeMillis() / 1000;
        this.ts_start = 0;
        this.ts_end = 0;
        this.ts_flight_start = 0;
        this.ts_flight_end = 0;
        this.taxi_start = 0;
        this.taxi_end = 0;

        this.duration = 0.0;
        this.distance = 0.0;

        this.min_lat = 0.0;
        this.max_lat = 0.0;
        this.min_lon = 0.0;
        this.max_lon = 0.0;
        this.min_alt = 0.0;
        this.max_alt = 0.0;

        this.avg_speed = 0.0;
        this.max_speed = 0.0;
        this.max_g = 0.0;

        this.total_time = 0.0;
        this.flight_time = 0.0;
        this.flight_time_night = 0.0;
        this.taxi_time = 0.0;
        this.nb_takeoff = 0.0;
        this.nb_landing = 0.0;

        this.geoindex = "";
        this.pictures = "";

        this.access_rights = 0;
        this.password = "";
        this.state = 0;
        this.flags = 0;
        this.additional_data = "";
        this.string1 = "";
        this.string2 = "";
        this.string3 = "";
        this.string4 = "";
        this.string5 = "";
        this.int1 = 0;
        this.int2 = 0;
        this.int3 = 0;
        this.int4 = 0;
        this.int5 = 0;
    }

    /**
     * Parse helpers for set_from_serialized: any failure, including a null or non-numeric string,
     * returns the given default instead of throwing.
     */
    private int get_int(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
            return def;
        }
    }

    private long get_long(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception ex) {
            return def;
        }
    }

    private double get_double(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Returns false without touching the statistics when the file is missing, cannot be opened,
     * gives no entries or has 10 or fewer points. name, origin and destination are assigned before
     * the main loop, so a null entry inside the loop returns false with only those three changed.
     */
    public boolean update_data_from_gpx(String fname, AirMateApplication app) {
        AirMateGpxParser parser = new AirMateGpxParser();
        File f = new File(fname);
        if(!f.exists())
            return false;

        if(!parser.open(f))
            return false;

        ArrayList<AirMateGpxParser.GpxEntry> entries = parser.read_file();
        if(entries == null)
            return false;
        if(entries.size() <= 10)
            return false;

        // Running state for the single pass: ts_last_block is where the open ground or air segment
        // began, total_block_time sums all segments, air_block_time only airborne ones, and
        // state_changed records whether the latest point caused a phase switch.
        GeoPoint prev_point = null;
        AirMateGpxParser.GpxEntry ent = null;
        ArrayList<Double> speed_list = new ArrayList<Double>();
        long flight_start_time = 0;
        long taxi_start_time = 0;
        long taxi_end_time = 0;
        long prev_ts = -1;
        boolean in_flight = false;
        long ts_last_block = -1;
        long total_block_time = 0;
        long air_block_time = 0;
        long ts_flight_end = 0;
        long ts_start = -1;
        long ts_end = 0;
        long dist_total = 0;
        boolean state_changed = false;
        // Sentinels far outside real coordinates and altitudes, so the first point replaces each
        // of them.
        double min_alt = 42424242.0;
        double max_alt = -42424242.0;
        double min_lat = 42424242.0;
        double max_lat = -42424242.0;
        double min_lon = 42424242.0;
        double max_lon = -42424242.0;
        double max_speed = -42424242.0;
        int gnd_pts_count = 0;
        int air_pts_count = 0;

        // If the first three points are all above the threshold, the pass starts in flight with
        // the flight start at the first timestamp; otherwise it starts on the ground.
        if(entries.size() >= 3) {
            int pts_on_gnd = 0;

            if(entries.get(0).elevation > MIN_ALT_AIRBORNE_M)
                pts_on_gnd++;

            if(entries.get(1).elevation > MIN_ALT_AIRBORNE_M)
                pts_on_gnd++;

            if(entries.get(2).elevation > MIN_ALT_AIRBORNE_M)
                pts_on_gnd++;

            if(pts_on_gnd >= 3) {
                in_flight = true;
                flight_start_time = entries.get(0).ts;
            }
        }

        String origin_str = null;
        String dest_str = null;
        String flight_name = null;

        if(entries.size() > 0) {
            ent = entries.get(0);
            if(ent != null) {
                // The first point's nearest airport supplies the origin code and the start of the
                // name: within 2000 m the airport name, within 5000 m "Near " plus the name,
                // otherwise "in-flight - ". An airport named X at 3500 m gives "Near X - ".
                AirMateWaypoint.FindNearestAirportReturn nr = AirMateWaypoint.findNearestAirport(app, ent.lat, ent.lon);
                if(nr != null) {
                    origin_str = nr.airport.airport_code;
                    flight_name = nr.airport.name;

                    if(!"".equals(origin_str) && nr.distance < 2000.0)
                        flight_name += " - ";
                    else if(!"".equals(origin_str) && nr.distance < 5000.0)
                        flight_name = "Near " + flight_name + " - ";
                    else
                        flight_name = "in-flight - ";
                }
            }
        }

        if(entries.size() > 1) {
            ent = entries.get(entries.size() - 1);
            if(ent != null) {
                // The last point is matched the same way and its label is appended, so a track
                // from 800 m of A to 4200 m of B is named "A - Near B".
                AirMateWaypoint.FindNearestAirportReturn nr = AirMateWaypoint.findNearestAirport(app, ent.lat, ent.lon);
                if(nr != null) {
                    dest_str = nr.airport.airport_code;
                    if(!"".equals(dest_str) && nr.distance < 2000.0)
                        flight_name += nr.airport.name;
                    else if(!"".equals(dest_str) && nr.distance < 5000.0)
                        flight_name += "Near " + nr.airport.name;
                    else
                        flight_name += "in-flight";
                }
            }
        }

        if(flight_name != null)
            this.name = flight_name;

        if(origin_str != null)
            this.origin = origin_str;

        if(dest_str != null)
            this.destination = dest_str;


        // Distances and speeds come from consecutive pairs and bounds from every point, while a
        // two-state switch (ground or flight) closes a segment once three points on the other side
        // of the threshold have been seen.
        for(int ii = 0; ii < entries.size(); ii++) {
            ent = entries.get(ii);
            if(ent == null)
                return false;

            GeoPoint tmp_pt = new GeoPoint(ent.lat, ent.lon);
            if(prev_point != null) {
                // distanceToAsDouble returns meters between the two fixes.
                double dist = prev_point.distanceToAsDouble(tmp_pt);
                // Total distance is accumulated in whole meters
                dist_total += dist;

                // Pairs whose timestamp does not increase give no speed, which avoids dividing by
                // zero. For example, 100 m in 2 s is 50 m/s, or about 97.19 knots.
                double delay = ent.ts - prev_ts;
                if(delay > 0.0) {
                    // m/s to knots
                    double speed = 1.94384 * (dist / delay);
                    if(speed > max_speed)
                        max_speed = speed;

                    speed_list.add(speed);
                }
            }

            prev_ts = ent.ts;
            prev_point = tmp_pt;
            // The first point opens the first segment and sets the track start; ts_end keeps the
            // largest timestamp seen, which need not be the last one.
            if(ts_last_block < 0)
                ts_last_block = ent.ts;

            if(ts_start < 0)
                ts_start = ent.ts;

            if(ent.ts > ts_end)
                ts_end = ent.ts;

            if(ent.lat < min_lat)
                min_lat = ent.lat;

            if(ent.lon < min_lon)
                min_lon = ent.lon;

            if(ent.lat > max_lat)
                max_lat = ent.lat;

            if(ent.lon > max_lon)
                max_lon = ent.lon;

            if(ent.elevation > max_alt)
                max_alt = ent.elevation;

            if(ent.elevation < min_alt)
                min_alt = ent.elevation;

            // Ground points do not reset the airborne count, so the third point above the
            // threshold since the last switch starts a flight. The ground segment is then added to
            // total_block_time, and taxi_end_time and flight_start_time are set only at the first
            // takeoff. For example, with ground from ts 0 and airborne points at 40, 50 and 60,
            // the switch happens at 60: total_block_time grows by 60 and both times become 60. The
            // continue keeps a point from also passing through the landing checks.
            if(!in_flight) {
                // Taxi phase
                if(ent.elevation > MIN_ALT_AIRBORNE_M)
                    air_pts_count++;

                if(air_pts_count >= 3) {
                    state_changed = true;
                    air_pts_count = 0;
                    in_flight = true;

                    if(taxi_end_time == 0)
                        taxi_end_time = ent.ts;

                    if(ts_last_block > 0)
                        total_block_time += ent.ts - ts_last_block;
                    ts_last_block = ent.ts;

                    if(flight_start_time == 0)
                        flight_start_time = ent.ts;
                } else {
                    state_changed = false;
                }
                continue;
            }

            // In flight, the third point at or below the threshold ends the segment and adds its
            // length to both air and total block time. A segment from 60 to 600 adds 540.
            // taxi_start_time keeps the first landing, while ts_flight_end moves to each later
            // one.
            if(ent.elevation <= MIN_ALT_AIRBORNE_M)
                gnd_pts_count++;

            if(gnd_pts_count >= 3) {
                gnd_pts_count = 0;
                in_flight = false;
                state_changed = true;

                if(taxi_start_time == 0)
                    taxi_start_time = ent.ts;

                if(ts_last_block > 0) {
                    air_block_time += ent.ts - ts_last_block;
                    total_block_time += ent.ts - ts_last_block;
                }
                ts_last_block = ent.ts;

                ts_flight_end = ent.ts;
            } else {
                state_changed = false;
            }
        }

        // Closes the segment still open at the last point, unless that point caused a switch and
        // so already closed it. An open flight ends at the last point and counts as air time. An
        // open ground segment fills in the taxi times that no takeoff or landing set.
        if(!state_changed && ent != null) {
            if(in_flight) {
                if(flight_start_time == 0)
                    flight_start_time = ts_last_block;

                ts_flight_end = ent.ts;
                air_block_time += ent.ts - ts_last_block;
            } else {
                if(taxi_start_time == 0)
                    taxi_start_time = ts_last_block;

                if(taxi_end_time == 0)
                    taxi_end_time = ent.ts;
            }
            total_block_time += ent.ts - ts_last_block;
        }

        // Rounds to two decimals: 97.1918 becomes 9719.18, rounds to 9719 and divides back to
        // 97.19.
        max_speed = (double)Math.round(max_speed * 100) / 100;

        // Plain mean of the per-pair speeds, not weighted by time, rounded to two decimals the
        // same way.
        double avg_speed = 0.0;
        for(int ii = 0; ii < speed_list.size(); ii++)
            avg_speed += speed_list.get(ii);

        avg_speed = (double)Math.round(100 * (avg_speed / (double)speed_list.size())) / 100;

        this.filename = fname;

        this.nb_points = entries.size();
        this.min_alt = min_alt;
        this.max_alt = max_alt;
        this.min_lat = min_lat;
        this.max_lat = max_lat;
        this.min_lon = min_lon;
        this.max_lon = max_lon;

        this.max_speed = max_speed;
        this.distance = dist_total;
        this.avg_speed = avg_speed;

        // Values not above zero are stored as 0, so the -1 start marker and any unset time all
        // read as 0.
        this.ts_start = ts_start > 0 ? ts_start : 0;
        this.ts_end = ts_end > 0 ? ts_end : 0;
        this.ts_flight_start = flight_start_time > 0 ? flight_start_time : 0;
        this.ts_flight_end = ts_flight_end > 0 ? ts_flight_end : 0;
        this.taxi_start = taxi_start_time > 0 ? taxi_start_time : 0;
        this.taxi_end = taxi_end_time > 0 ? taxi_end_time : 0;

        // duration and total_time both hold ground plus air segments, in the units of the GPX
        // timestamps; flight_time holds air segments only.
        this.duration = total_block_time;
        this.total_time = this.duration;
        this.flight_time = air_block_time;

        return true;
    }

    /**
     * Builds thumbnails/<ts_created>_<id>.png under the app files directory, with id parsed from
     * additional_data; ts_created 123 and "45" give 123_45.png. Returns the absolute path only if
     * it is a readable regular file, and null when either number is not positive.
     */
    public String get_thumbnail(Context ctx) {

        long flight_created = ts_created;
        long flight_id = get_long(additional_data, 0);

        if(flight_created > 0 && flight_id > 0) {
            String thumb_name = ctx.getFilesDir().getAbsolutePath() +
                    File.separator + "thumbnails" + File.separator +
                    String.format("%d_%d.png", flight_created, flight_id);

            File test_file = new File(thumb_name);
            if(test_file.exists() && test_file.canRead() && test_file.isFile())
                return thumb_name;
        }

        return null;
    }

    /**
     * True when filename is set and something exists at that path; whether it is a readable file
     * is not checked.
     */
    public boolean gpx_exists() {
        if(filename == null || filename.isEmpty())
            return false;

        File f = new File(filename);
        if(!f.exists())
            return false;

        return true;
    }

    /**
     * The list position of each value is the offset that set_from_serialized reads it from.
     * Numbers use the toString forms that the parse helpers read back.
     */
    String[] get_serialized() {
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(filename);
        arr.add(Long.toString(ts_created));
        arr.add(origin);
        arr.add(destination);
        arr.add(name);
        arr.add(acft_registration);
        arr.add(acft_type);
        arr.add(flight_rules);
        arr.add(Integer.toString(nb_pax));
        arr.add(Integer.toString(nb_legs));
        arr.add(Integer.toString(nb_points));
        arr.add(Integer.toString(record_origin));

        arr.add(Long.toString(ts_planned));
        arr.add(Long.toString(ts_recorded));
        arr.add(Long.toString(ts_start));
        arr.add(Long.toString(ts_end));
        arr.add(Long.toString(ts_flight_start));
        arr.add(Long.toString(ts_flight_end));
        arr.add(Long.toString(taxi_start));
        arr.add(Long.toString(taxi_end));

        arr.add(Double.toString(duration));
        arr.add(Double.toString(distance));

        arr.add(Double.toString(min_lat));
        arr.add(Double.toString(max_lat));
        arr.add(Double.toString(min_lon));
        arr.add(Double.toString(max_lon));
        arr.add(Double.toString(min_alt));
        arr.add(Double.toString(max_alt));

        arr.add(Double.toString(avg_speed));
        arr.add(Double.toString(max_speed));
        arr.add(Double.toString(max_g));

        arr.add(Double.toString(total_time));
        arr.add(Double.toString(flight_time));
        arr.add(Double.toString(flight_time_night));
        arr.add(Double.toString(taxi_time));
        arr.add(Double.toString(nb_takeoff));
        arr.add(Double.toString(nb_landing));

        arr.add(geoindex);
        arr.add(pictures);

        arr.add(Integer.toString(access_rights));
        arr.add(password);
        arr.add(Integer.toString(state));
        arr.add(Integer.toString(flags));

        arr.add(additional_data);
        arr.add(string1);
        arr.add(string2);
        arr.add(string3);
        arr.add(string4);
        arr.add(string5);

        arr.add(Integer.toString(int1));
        arr.add(Integer.toString(int2));
        arr.add(Integer.toString(int3));
        arr.add(Integer.toString(int4));
        arr.add(Integer.toString(int5));

        return arr.toArray(new String[0]);
    }

    /**
     * Reads 54 strings from ofs onward, so vals needs at least ofs + 54 elements or an
     * ArrayIndexOutOfBoundsException is thrown; unparsable numbers become 0 and strings are copied
     * as given.
     */
    void set_from_serialized(String[] vals, int ofs) {
        this.filename = vals[ofs + 0];
        this.ts_created = get_long(vals[ofs + 1], 0);
        this.origin = vals[ofs + 2];
        this.destination = vals[ofs + 3];
        this.name = vals[ofs + 4];
        this.acft_registration = vals[ofs + 5];
        this.acft_type = vals[ofs + 6];
        this.flight_rules = vals[ofs + 7];
        this.nb_pax = get_int(vals[ofs + 8], 0);
        this.nb_legs = get_int(vals[ofs + 9], 0);
        this.nb_points = get_int(vals[ofs + 10], 0);
        this.record_origin = get_int(vals[ofs + 11], 0);

        this.ts_planned = get_long(vals[ofs + 12], 0);
        this.ts_recorded = get_long(vals[ofs + 13], 0);
        this.ts_start = get_long(vals[ofs + 14], 0);
        this.ts_end = get_long(vals[ofs + 15], 0);
        this.ts_flight_start = get_long(vals[ofs + 16], 0);
        this.ts_flight_end = get_long(vals[ofs + 17], 0);
        this.taxi_start = get_long(vals[ofs + 18], 0);
        this.taxi_end = get_long(vals[ofs + 19], 0);

        this.duration = get_double(vals[ofs + 20], 0.0);
        this.distance = get_double(vals[ofs + 21], 0.0);

        this.min_lat = get_double(vals[ofs + 22], 0.0);
        this.max_lat = get_double(vals[ofs + 23], 0.0);
        this.min_lon = get_double(vals[ofs + 24], 0.0);
        this.max_lon = get_double(vals[ofs + 25], 0.0);
        this.min_alt = get_double(vals[ofs + 26], 0.0);
        this.max_alt = get_double(vals[ofs + 27], 0.0);

        this.avg_speed = get_double(vals[ofs + 28], 0.0);
        this.max_speed = get_double(vals[ofs + 29], 0.0);
        this.max_g = get_double(vals[ofs + 30], 0.0);

        this.total_time = get_double(vals[ofs + 31], 0.0);
        this.flight_time = get_double(vals[ofs + 32], 0.0);
        this.flight_time_night = get_double(vals[ofs + 33], 0.0);
        this.taxi_time = get_double(vals[ofs + 34], 0.0);
        this.nb_takeoff = get_double(vals[ofs + 35], 0.0);
        this.nb_landing = get_double(vals[ofs + 36], 0.0);

        this.geoindex = vals[ofs + 37];
        this.pictures = vals[ofs + 38];
        this.access_rights = get_int(vals[ofs + 39], 0);
        this.password = vals[ofs + 40];
        this.state = get_int(vals[ofs + 41], 0);
        this.flags = get_int(vals[ofs + 42], 0);
        this.additional_data = vals[ofs + 43];
        this.string1 = vals[ofs + 44];
        this.string2 = vals[ofs + 45];
        this.string3 = vals[ofs + 46];
        this.string4 = vals[ofs + 47];
        this.string5 = vals[ofs + 48];
        this.int1 = get_int(vals[ofs + 49], 0);
        this.int2 = get_int(vals[ofs + 50], 0);
        this.int3 = get_int(vals[ofs + 51], 0);
        this.int4 = get_int(vals[ofs + 52], 0);
        this.int5 = get_int(vals[ofs + 53], 0);

    }

}
