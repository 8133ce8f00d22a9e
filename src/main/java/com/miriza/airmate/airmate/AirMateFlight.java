/*
 * Holds one flight plan: scalar plan fields plus a route kept in four lists. Route text is parsed
 * token by token through an AirMateNativeHandle that resolves names to waypoints. Other methods
 * insert, replace, move or remove points while keeping path, path_wpts and path_str_real
 * index-aligned, and path_str in matching order. Origin and destination, set through set_key_point
 * or set_key_point_direct, bracket the path for the distance, duration, map polyline and
 * navigation-log calculations. Instances sort newest-modified first, and their creation and
 * modification times name a thumbnail file.
 */
package com.miriza.airmate.airmate;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.util.GeoPoint;

// flight plan
public class AirMateFlight implements Comparable<AirMateFlight> {
    int id;         // database id, default value -1 is not valid
    String description;     // User-defined short flight description
    String name;            // User-defined short flight description
    String type;
    String origin;      // code of origin airport or waypoint name
    String destination;     // code of destination airport or waypoint name
    String alt1;            // code of ALT1 airport or waypoint name
    /**
     * Converted to metres per second by update_duration (times 0.514) and by get_navlog_leg_items
     * (times 0.514444); the constructor starts it at DEFAULT_SPEED_KT.
     */
    double speed;           // Speed in kts
    String alt2;            // code of ALT2 airport or waypoint name
    /**
     * Parsed by get_level_meters, which converts only F and A levels with exactly three digits and
     * maps VFR or a V prefix to -1.
     */
    String level;           // Beginning with F, S, M, A, V or VFR
    /**
     * Trimmed uppercase route text; set_route_from_str and set_route_from_reverse_str store their
     * input here, and update_route_str rebuilds it from path_str.
     */
    String route;        // Route details
    String endurance;
    /**
     * Four-digit hours-and-minutes text, kept in step with flight_duration (whole minutes) by
     * set_duration and update_duration.
     */
    String flight_duration_hhmm;
    String temporary_route;
    int pax;
    long fpl_date;          // Unix time
    long fpl_created;       // Creation date: Unix time
    long fpl_modified;      // Last modified date: Unix time
    int broadcast;
    int state;
    int flags;
    int flight_duration;
    int distance;
    String aircraft_id;     // User defined
    String aircraft_type;       // User defined
    String aircraft_color;      // User defined
    String survival;        // User defined
    int free_seats;
    int access_rights;
    // set when both origin and destination are known
    boolean is_defined;

    public static final double DEFAULT_CRUISE_LEVEL_FT = 3000.0;
    /**
     * Used by the constructor as the initial speed.
     */
    protected static final double DEFAULT_SPEED_KT = 120.0;

    Date flight_date;
    /**
     * Map positions of the route points between origin and destination, both excluded; entry i
     * belongs to path_wpts entry i and to path_str_real entry i.
     */
    ArrayList<AirMateGeoPoint> path;
    /**
     * Waypoint objects for the same points as path, in the same order; lookups here match entries
     * by reference or by name and coordinates.
     */
    ArrayList<AirMateWaypoint> path_wpts;
    /**
     * Every route token in text order, including those without a position (types 0 and 4), so its
     * indexes differ from the other three lists once such tokens appear.
     */
    ArrayList<RouteItem> path_str;       // includes IFR, VFR, DCT and airways
    /**
     * Only the point-bearing tokens, index-aligned with path and path_wpts; several methods add
     * the same RouteItem object to both path_str and this list.
     */
    ArrayList<RouteItem> path_str_real;  // includes only waypoints
    //
    public class RouteItem {
        /**
         * Token text as it appears in the route string, trimmed and uppercase when the
         * route-building methods create the item.
         */
        public String desc = "";
        /**
         * Kinds set here: 0 token without position (VFR, IFR, DCT, airway), 1 resolved waypoint, 2
         * temporary or directly inserted waypoint, 4 unresolved text; get_str_index and
         * insert_route_direct count every kind except 0 and 4 as point-bearing.
         */
        public int type = -1;

        RouteItem()
        {
        }
    }
    //
    int fpl_status;
    //
    AirMateWaypoint origin_wpt;
    /**
     * origin_wpt and destination_wpt bracket path in the distance, duration and navlog
     * calculations, and is_defined is true exactly when both are set.
     */
    AirMateWaypoint destination_wpt;
    /**
     * Alternates set by set_key_point and set_key_point_direct with where values 2 and 3; the
     * route and distance code in this class does not read them.
     */
    AirMateWaypoint alt1_wpt;
    AirMateWaypoint alt2_wpt;


    /**
     * Builds the full polyline for a map: origin first, then every path point, then the
     * destination if one is set.
     */
    public ArrayList<GeoPoint> get_path_gpts()
    {
        ArrayList<GeoPoint> path_gpts = new ArrayList<GeoPoint>();
        // Without an origin the result is empty even when path holds points.
        if(origin_wpt == null)
            return path_gpts;
        path_gpts.add(new GeoPoint(origin_wpt.latitude,origin_wpt.longitude));
        for(int i=0;i<path.size();i++)
        {
            // Adds the GeoPoint objects held in path, not copies, so changing them later changes
            // this list too.
            GeoPoint pt = path.get(i).pt;
            path_gpts.add(pt);
        }
        if(destination_wpt != null)
            path_gpts.add(new GeoPoint(destination_wpt.latitude,destination_wpt.longitude));
        return path_gpts;
    }

    /**
     * Moves a route point on the map by replacing the position in path at the index where wpt sits
     * in path_wpts; returns false if wpt is null or not in the route.
     */
    public boolean update_point_position(AirMateWaypoint wpt,GeoPoint gpt)
    {
        if(wpt == null)
            return false;
        int wpt_i = -1;
        for(int i=0;i<path_wpts.size();i++) {
            // Matches by object reference, so an equal-looking waypoint from a separate lookup is
            // not found.
            if (wpt == path_wpts.get(i)) {
                wpt_i = i;
                break;
            }
        }
        if(wpt_i == -1)
            return false;
        // Only path changes; the waypoint keeps its old coordinates, so get_distance_m uses the
        // new position while get_navlog_leg_items and get_waypoint_route still use the old one.
        path.get(wpt_i).pt = gpt;
        return true;
    }

    /**
     * These accessors work on path alone and do not touch path_wpts, path_str or path_str_real, so
     * add, remove and set through them leave the other lists for the caller to adjust.
     */
    public int size()
    {
        return path.size();
    }
    public AirMateGeoPoint get(int i)
    {
        return path.get(i);
    }
    public AirMateGeoPoint remove(int i)
    {
        return path.remove(i);
    }
    public AirMateGeoPoint set(int i,AirMateGeoPoint pt)
    {
        return path.set(i,pt);
    }
    public void add(int i,AirMateGeoPoint pt)
    {
        path.add(i,pt);
    }
    public boolean add(AirMateGeoPoint pt)
    {
        return path.add(pt);
    }

    /**
     * Returns metres for F and A levels, -1 for VFR or a V prefix, and 0 for empty, malformed or
     * other prefixes; for example F035 gives 35 * 100 ft * 0.3048 = 1066.8 m.
     */
    public double get_level_meters()
    {
        String level_uc = level.trim().toUpperCase();
        if(level_uc.equals(""))
            return 0.0;
        if(level_uc.equals("VFR"))
            return -1.0;
        // Anything shorter than a prefix plus three digits, such as F35, returns 0.
        if(level_uc.length() < 4) // level invalid
            return 0.0;
        // level valid, switch on prefix + level length
        String prefix = level_uc.substring(0,1);
        String level_int = level_uc.substring(1,level_uc.length());
        double level_dbl;
        // A non-numeric remainder such as FABC returns 0 rather than throwing.
        try { level_dbl = Double.parseDouble(level_int); } catch(Exception e) { return 0.0; }
        if(prefix.equals("F") || prefix.equals("A")) {
            // The digit count is checked on the text, so A0035 is rejected even though it parses.
            if(level_int.length() != 3)
                return 0.0;
            else
                return (100.0 * level_dbl) * 0.3048;
        }
        if(prefix.equals("V"))
            return -1.0;
        // S, M and unknown prefixes are not converted
        return 0.0;
    }


    /**
     * Accepts exactly four digits as HHMM and stores both forms; for example 0130 sets
     * flight_duration to 60 * 1 + 30 = 90 minutes.
     */
    public boolean set_duration(String duration_hhmm)
    {
        // The digits-only test rejects an empty string and text such as 1:30 before the length
        // check.
        if(!duration_hhmm.matches("[0-9]+"))
            return false;
        if(duration_hhmm.length() != 4)
            return false;
        String hh = duration_hhmm.substring(0,2);
        String mm = duration_hhmm.substring(2,4);
        int hhi = 0, mmi = 0;
        try { hhi = Integer.parseInt(hh); mmi = Integer.parseInt(mm); } catch(Exception e) { return false; }
        flight_duration_hhmm = duration_hhmm;
        flight_duration = 60*hhi + mmi;
        return true;
    }

    /**
     * Derives the duration from speed and the along-route distance; fails when speed is not
     * positive or when origin or destination is missing (distance -1).
     */
    public boolean update_duration()
    {
        if(speed <= 0.0)
            return false;
        double dist_meters = get_distance_m();
        if(dist_meters < 0.0)
            return false;
        // Example: 120 kt gives about 61.68 m/s, and a 100 000 m route takes about 1621 s.
        double speed_mps = speed*0.514;
        double time_s = dist_meters / speed_mps;
        if(time_s < 0.0)
            return false;
        // Splits seconds into whole hours and minutes and drops leftover seconds; 1621 s gives hh
        // 0, mm 27 (remainder 1 s), stored as 0027 and 27 minutes.
        double hh_rem = time_s%3600.0;
        int hh = (int)((time_s-hh_rem)/3600.0);
        double mm_rem = hh_rem%60.0;
        int mm = (int)((hh_rem-mm_rem)/60.0);
        flight_duration = hh*60 + mm;
        flight_duration_hhmm = String.format("%02d%02d",hh,mm);
        return true;
    }

    // add a route item ...from custom input (string)
    public boolean add_route_strpoint(AirMateNativeHandle nh,String _desc)
    {
        // Normalized once so every comparison and every stored desc below is uppercase and
        // trimmed; an empty token is rejected.
        String desc = _desc.trim().toUpperCase();
        if(desc.equals(""))
            return false;

        AirMateWaypoint prev_wpt;
        AirMateGeoPoint prev_gpt;
        // The reference position is the last path point, else the origin, else the destination,
        // else null.
        int size = path.size();
        if(size > 0)
            prev_gpt = path.get(size-1);
        else {
            if(origin_wpt != null)
                prev_gpt = new AirMateGeoPoint(new GeoPoint(origin_wpt.latitude, origin_wpt.longitude));
            else {
                if(destination_wpt != null)
                    prev_gpt = new AirMateGeoPoint(new GeoPoint(destination_wpt.latitude, destination_wpt.longitude));
                else
                    prev_gpt = null;
            }
        }
        // The last resolved waypoint, or null for an empty route; both references are passed to
        // get_wpr with the token.
        size = path_wpts.size();
        if(size > 0)
            prev_wpt = path_wpts.get(size-1);
        else
            prev_wpt = null;
        // --
        if(desc.equals("VFR") || desc.equals("IFR") || desc.equals("DCT"))
        { // these don't need handling for now - keep type 0
            // Keywords go only into path_str; they add no point, so path, path_wpts and
            // path_str_real stay aligned.
            RouteItem routeItem = new RouteItem();
            routeItem.desc = desc;
            routeItem.type = 0;
            path_str.add(routeItem);
            return true;
        }
        else {
            // Temporary coordinates are tried before the name lookup, so a token known there is
            // never passed to get_wpr.
            double[] coords = AirMateApplication.get_temporary_waypoint_coords(desc);
            if (coords != null) {
                RouteItem pathstr_temporary_wpt = new RouteItem();
                pathstr_temporary_wpt.desc = desc;
                pathstr_temporary_wpt.type = 2;
                path_str.add(pathstr_temporary_wpt);
                // The same RouteItem object is added to both lists, so later edits through one
                // list show in the other.
                path_str_real.add(pathstr_temporary_wpt);
                GeoPoint pt = new GeoPoint(coords[0], coords[1]);
                AirMateGeoPoint agpt = new AirMateGeoPoint(pt);
                path.add(agpt); // just add it to the list -> no further validation
                // ...add a temporary waypoint for the given coords
                AirMateWaypoint awpt = new AirMateWaypoint();
                awpt.temporary = true;
                awpt.latitude = coords[0];
                awpt.longitude = coords[1];
                // Type 88 waypoints are later identified by name rather than identification in
                // replace_waypoint_route, remove_wpt_direct and the direct insert methods.
                awpt.type = 88;
                awpt.name = desc;
                path_wpts.add(awpt);
                return true;
            } else {
                // A non-null result appends one entry to each of the four lists, keeping them
                // aligned.
                AirMateWaypoint awpt_final = nh.get_wpr(desc, prev_wpt, prev_gpt);
                if (awpt_final != null) {
                    RouteItem pathstr_valid_wpt = new RouteItem();
                    pathstr_valid_wpt.desc = desc;
                    pathstr_valid_wpt.type = 1;
                    path_str.add(pathstr_valid_wpt);
                    path_str_real.add(pathstr_valid_wpt);
                    GeoPoint pt = new GeoPoint(awpt_final.latitude, awpt_final.longitude);
                    AirMateGeoPoint agpt = new AirMateGeoPoint(pt);
                    path.add(agpt);
                    path_wpts.add(awpt_final);
                    return true;
                } else {
                    // Any digit in an unresolved token classes it as an airway: type 0 in path_str
                    // only, with no point added.
                    if (desc.matches(".*\\d.*")) {   // has any digits? -> is airway
                        RouteItem pathstr_airway_wpt = new RouteItem();
                        pathstr_airway_wpt.desc = desc;
                        pathstr_airway_wpt.type = 0;
                        path_str.add(pathstr_airway_wpt);
                        return true;
                    } else {     // type unknown
                        // Letters-only text that nothing resolved is kept as type 4 so
                        // update_route_str can write it back, but it adds no point.
                        RouteItem pathstr_unidentified_wpt = new RouteItem();
                        pathstr_unidentified_wpt.desc = desc;
                        pathstr_unidentified_wpt.type = 4;
                        path_str.add(pathstr_unidentified_wpt);
                        // no path_wpt pushed, no path pushed
                        return true;    // returning true allows continued route parsing
                    }
                }
            }
        }
    }

    //
    public int get_waypoint_route(AirMateWaypoint wpt)
    {
        // Returns the first path_wpts index whose name matches case-insensitively after trimming
        // and whose latitude and longitude are exactly equal, or -1.
        int wpt_pos = -1; // first is 0
        for(int i = 0; i < path_wpts.size(); i++)
        {
            AirMateWaypoint awpt = path_wpts.get(i);
            if(awpt.name.trim().toUpperCase().equals(wpt.name.trim().toUpperCase())
                    && awpt.latitude == wpt.latitude && awpt.longitude == wpt.longitude)
            {
                wpt_pos = i;
                break;
            }
        }
        return wpt_pos;
    }

    public int get_airport_route(AirMateAirport airport)
    {
        int wpt_pos = -1; // first is 0
        for(int i = 0; i < path_wpts.size(); i++)
        {
            AirMateWaypoint awpt = path_wpts.get(i);
            // Matches the waypoint identification against the airport code (trimmed,
            // case-insensitive) plus exact coordinates.
            if(awpt.identification.trim().toUpperCase().equals(airport.code.trim().toUpperCase())
                    && awpt.latitude == airport.latitude && awpt.longitude == airport.longitude)
            {
                wpt_pos = i;
                break;
            }
        }
        return wpt_pos;
    }

    // check if the waypoint is in path (by name and coordinates)
    public boolean is_waypoint_in_route(AirMateWaypoint wpt)
    {
        int index = get_waypoint_route(wpt);
        if(index == -1)
            return false;
        return true;
    }

    public boolean is_airport_in_route(AirMateAirport airport)
    {
        int index = get_airport_route(airport);
        if(index == -1)
            return false;
        return true;
    }

    /**
     * Swaps one route point for another at the same position in all four lists; returns false if
     * the old point or its text is not found.
     */
    public boolean replace_waypoint_route(AirMateWaypoint old_wpt, AirMateWaypoint new_wpt)
    {
        // find index of the waypoint object in path_wpt
        int wpt_i = get_waypoint_route(old_wpt);
        if(wpt_i == -1)
            return false;
        AirMateWaypoint awpt = path_wpts.get(wpt_i);
        // The text searched for in path_str is the identification, or the name for type 88
        // waypoints, matching how the route items were labeled.
        String wpt_desc = awpt.identification.trim().toUpperCase();
        // prefer name for temporary waypoints
        if(awpt.type == 88)
            wpt_desc = awpt.name.trim().toUpperCase();
        // search the description
        int wpt_str_i = -1;
        // Takes the first path_str item with the same text, so with repeated tokens the earliest
        // one is replaced.
        for (int i=0;i<path_str.size();i++)
        {
            if(path_str.get(i).desc.trim().toUpperCase().equals(wpt_desc))
            {
                wpt_str_i = i;
                break;
            }
        }
        if(wpt_str_i == -1)
            return false;
        // else replace string wpt with the new one
        // special case: airports are called by their codes
        if(new_wpt.type == 42 || new_wpt.type == 43)
            new_wpt.identification = new_wpt.airport_code;
        // For types 42 and 43 the caller's new_wpt had its identification overwritten with
        // airport_code just above, so the item text is the airport code.
        RouteItem new_str = new RouteItem();
        if(new_wpt.type == 88)
            new_str.desc = new_wpt.name.trim().toUpperCase();
        else
            new_str.desc = new_wpt.identification.trim().toUpperCase();
        // Temporary waypoints get item type 2 and all others type 1; both count as point-bearing.
        if(new_wpt.temporary)
            new_str.type = 2;
        else
            new_str.type = 1;
        // path_str is updated at the text-search index, the other three lists at the waypoint
        // index.
        path_str.set(wpt_str_i,new_str);
        // also substitute the string at path_str_real
        path_str_real.set(wpt_i,new_str);
        GeoPoint ngpt = new GeoPoint(new_wpt.latitude,new_wpt.longitude);
        AirMateGeoPoint anewgpt = new AirMateGeoPoint(ngpt);
        path.set(wpt_i,anewgpt);
        path_wpts.set(wpt_i,new_wpt);
        return true;
    }

    /**
     * Adds either an airport or a waypoint (exactly one must be non-null) at a position chosen by
     * distance from the origin, updating all four lists.
     */
    public boolean add_route_direct(AirMateAirport airport,AirMateWaypoint wpt)
    {
        if(airport == null && wpt == null)
            return false;
        if(airport != null && wpt != null)
            return false;
        // the item is inserted before the first path point that is farther from origin than itself
        int wpt_str_pos = -1;
        // create prefab's
        RouteItem routeItem;
        GeoPoint gpt;
        AirMateGeoPoint next_gpt;
        AirMateWaypoint new_wpt;
        if(airport != null)
        {
            routeItem = new RouteItem();
            routeItem.desc = airport.code.trim().toUpperCase();
            routeItem.type = 1;
            gpt = new GeoPoint(airport.latitude,airport.longitude);
            next_gpt = new AirMateGeoPoint(gpt);
            //
            new_wpt = new AirMateWaypoint();
            new_wpt.is_airport = true;
            // Types 42 and 43 are chosen from whether the longest runway heading is positive;
            // those type values also make the direct insert methods and replace_waypoint_route
            // label the point by airport_code.
            if(airport.longest_rwy_heading > 0.0)
                new_wpt.type = 42;
            else
                new_wpt.type = 43;
            if(airport.longest_rwy_len > 0.0)
                new_wpt.has_runway = true;
            new_wpt.name = airport.name;
            new_wpt.identification = airport.code;
            new_wpt.airport_type = airport.type;
            new_wpt.longest_rwy_heading = (float)airport.longest_rwy_heading;
            new_wpt.flags = airport.flags;
            new_wpt.latitude = airport.latitude;
            new_wpt.longitude = airport.longitude;
            new_wpt.geoindex = airport.geoindex;
            new_wpt.airport_code = airport.code;
            new_wpt.country_aero = airport.country_aero;
            new_wpt.country = airport.country;
            new_wpt.description = airport.iata;
            //
            if(origin_wpt != null) {
                if (path.size() > 0) {
                    wpt_str_pos = -1;
                    GeoPoint origin_gpt = new GeoPoint(origin_wpt.latitude,origin_wpt.longitude);
                    // Example: path points at 10 km and 30 km from origin and the new airport at
                    // 20 km gives insertion index 1, between them.
                    double distToOrigin = gpt.distanceToAsDouble(origin_gpt);
                    for (int j = 0; j < path.size(); j++) {
                        double distToJthPoint = path.get(j).pt.distanceToAsDouble(origin_gpt);
                        if (distToOrigin < distToJthPoint) {
                            wpt_str_pos = j;
                            break;
                        }
                    }
                    if (wpt_str_pos >= 0) {
                        // insert point
                        path.add(wpt_str_pos,next_gpt);
                        path_wpts.add(wpt_str_pos,new_wpt);
                        //
                        path_str.add(get_str_index(wpt_str_pos),routeItem);
                        path_str_real.add(wpt_str_pos,routeItem);
                    } else {
                        // ...append point
                        path.add(next_gpt);
                        path_wpts.add(new_wpt);
                        path_str.add(routeItem);
                        path_str_real.add(routeItem);
                    }
                } else {
                    // ...empty route - simply add as only item
                    path.add(next_gpt);
                    path_wpts.add(new_wpt);
                    path_str.add(routeItem);
                    path_str_real.add(routeItem);
                }
            } else {
                // no origin for comparison distances -> simply append
                path.add(next_gpt);
                path_wpts.add(new_wpt);
                path_str.add(routeItem);
                path_str_real.add(routeItem);
            }
            return true;
        }
        else
        {
            routeItem = new RouteItem();
            // The caller's waypoint object itself is stored, not a copy; its label is the name for
            // type 88, else the identification.
            if(wpt.type == 88)
                routeItem.desc = wpt.name.trim().toUpperCase();
            else
                routeItem.desc = wpt.identification.trim().toUpperCase();
            // Always type 1 here, even for temporary waypoints, unlike replace_waypoint_route.
            routeItem.type = 1;
            gpt = new GeoPoint(wpt.latitude,wpt.longitude);
            next_gpt = new AirMateGeoPoint(gpt);
            if(origin_wpt != null) {
                if (path.size() > 0) {
                    wpt_str_pos = -1;
                    GeoPoint origin_gpt = new GeoPoint(origin_wpt.latitude,origin_wpt.longitude);
                    // Same nearest-first placement as the airport branch: before the first path
                    // point farther from the origin, else appended.
                    double distToOrigin = gpt.distanceToAsDouble(origin_gpt);
                    for (int j = 0; j < path.size(); j++) {
                        double distToJthPoint = path.get(j).pt.distanceToAsDouble(origin_gpt);
                        if (distToOrigin < distToJthPoint) {
                            wpt_str_pos = j;
                            break;
                        }
                    }
                    if (wpt_str_pos >= 0) {
                        // insert point
                        path.add(wpt_str_pos,next_gpt);
                        path_wpts.add(wpt_str_pos,wpt);
                        //
                        path_str.add(get_str_index(wpt_str_pos),routeItem);
                        path_str_real.add(wpt_str_pos,routeItem);
                    } else {
                        // ...append point
                        path.add(next_gpt);
                        path_wpts.add(wpt);
                        path_str.add(routeItem);
                        path_str_real.add(routeItem);
                    }
                } else {
                    // ...empty route - simply add as only item
                    path.add(next_gpt);
                    path_wpts.add(wpt);
                    path_str.add(routeItem);
                    path_str_real.add(routeItem);
                }
            } else {
                // no origin for comparison distances -> simply append
                path.add(next_gpt);
                path_wpts.add(wpt);
                path_str.add(routeItem);
                path_str_real.add(routeItem);
            }
            return true;
        }
    }

    /**
     * Inserts wpt at real index 0..path.size() in all four lists, labeled type 2; path_str
     * placement is derived by counting point-bearing items.
     */
    public boolean insert_route_direct(int index,AirMateWaypoint wpt)
    {
        if(index < 0 || index > path.size())
            return false;
        if(wpt == null)
            return false;
        RouteItem routeItem = new RouteItem();
        // Airport types (42, 43) have their identification overwritten with airport_code on the
        // caller's object so the label is the code.
        if(wpt.type == 42 || wpt.type == 43)
            wpt.identification = wpt.airport_code;
        if(wpt.type == 88)
            routeItem.desc = wpt.name.trim().toUpperCase();
        else
            routeItem.desc = wpt.identification.trim().toUpperCase();
        String boltname = routeItem.desc;
        routeItem.type = 2;
        GeoPoint gpt = new GeoPoint(wpt.latitude,wpt.longitude);
        AirMateGeoPoint next_gpt = new AirMateGeoPoint(gpt);
        // At the front, every list gains the item at index 0, ahead of any leading keyword tokens.
        if(index == 0)
        {
            path.add(0,next_gpt);
            path_wpts.add(0,wpt);
            path_str_real.add(0,routeItem);
            path_str.add(0,routeItem);
            return true;
        }
        else if(index == path.size())
        {
            // At the end, every list appends the item, after any trailing keyword or airway
            // tokens.
            path.add(path.size(),next_gpt);
            path_wpts.add(path_wpts.size(),wpt);
            path_str_real.add(path_str_real.size(),routeItem);
            path_str.add(path_str.size(),routeItem);
            return true;
        }
        else
        {
            // the trick: matching valid string / real index
            int count = -1;
            int wptreal_i = 0;
            // Finds the path_str position of the point currently at index, so the new item goes
            // directly before it; example path_str [A(1), DCT(0), B(1)] with index 1 stops at
            // position 2.
            for (wptreal_i=0; wptreal_i < path_str.size(); wptreal_i++)
            {
                if (path_str.get(wptreal_i).type != 0 && path_str.get(wptreal_i).type != 4)
                {
                    count++;
                    if(count == index)
                        break;
                }
            }
            // The loop runs past the end only if path_str holds fewer point-bearing items than
            // index + 1, and then nothing is inserted.
            if(wptreal_i >= path_str.size())
                return false;
            //
            if(index < 0 || index > path.size() || wptreal_i > path_str.size())
                return false;
            //
            path.add(index,next_gpt);
            path_wpts.add(index,wpt);
            path_str_real.add(index,routeItem);
            path_str.add(wptreal_i,routeItem);
            return true;
        }
    }

    // path_str position of the real_index-th point-bearing item, or the end of path_str
    private int get_str_index(int real_index)
    {
        // Example: path_str [A(1), DCT(0), B(1), UL1(0), C(2)] gives 2 for real_index 1 and 5, the
        // end, for real_index 3.
        int count = -1;
        for (int i = 0; i < path_str.size(); i++)
        {
            if (path_str.get(i).type != 0 && path_str.get(i).type != 4)
            {
                count++;
                if (count == real_index)
                    return i;
            }
        }
        return path_str.size();
    }

    // helper
    public RouteItem get_last_route_item(boolean ret_valid_wpt_only)
    {
        // With true, returns the last point-bearing item; with false, the last token of any kind,
        // which may be a keyword or airway; null when the chosen list is empty.
        if(ret_valid_wpt_only)
        {
            if(path_str_real.size() == 0)
                return null;
            return path_str_real.get(path_str_real.size() - 1);
        }
        else
        {
            if(path_str.size() == 0)
                return null;
            return path_str.get(path_str.size() - 1);
        }
    }

    public AirMateWaypoint get_last_wpt()
    {
        if(path_wpts.size() == 0)
            return null;
        return path_wpts.get(path_wpts.size() - 1);
    }

    public AirMateGeoPoint get_last_gpt()
    {
        if(path.size() == 0)
            return null;
        return path.get(path.size() - 1);
    }


    /**
     * Stores the normalized text and appends each whitespace-separated token through
     * add_route_strpoint; the lists are not cleared first, so existing points stay ahead of the
     * new ones.
     */
    public synchronized void set_route_from_str(AirMateNativeHandle nh,String _route)
    {
        route = _route.trim().toUpperCase();
        // An empty route yields one empty token, which add_route_strpoint rejects, so nothing is
        // added.
        String[] route_parts = route.split("\\s+");
        for(int i = 0; i < route_parts.length; i++)
        {
            // Return values are ignored; unresolved tokens are still recorded as type 4 and
            // parsing continues.
            add_route_strpoint(nh,route_parts[i].trim());
        }
    }

    /**
     * Adds the tokens last-to-first, so the lists describe the reversed route while the route
     * field keeps the text in its given order until update_route_str rebuilds it.
     */
    public synchronized void set_route_from_reverse_str(AirMateNativeHandle nh,String _route)
    {
        route = _route.trim().toUpperCase();
        String[] route_parts = route.split("\\s+");
        for(int i = route_parts.length-1; i >= 0; i--)
        {
            add_route_strpoint(nh,route_parts[i].trim());
        }
    }

    /**
     * Empties all four route lists; the route text, key points and is_defined are left as they
     * are.
     */
    public void clear_route()
    {
        path_str.clear();
        path_str_real.clear();
        path_wpts.clear();
        path.clear();
    }

    /**
     * Rebuilds route by joining every path_str desc with single spaces, so keywords, airways and
     * unresolved tokens survive; for example items A, DCT, B give "A DCT B".
     */
    public void update_route_str()
    {
        String strdesc = "";
        for(int i=0;i<path_str.size();i++) {
            if(!strdesc.isEmpty())
                strdesc += " ";
            strdesc += path_str.get(i).desc.trim().toUpperCase();
        }
        route = strdesc;
    }

    /**
     * Removes wpt, found by reference, from the three aligned lists, then removes the path_str
     * item at the index the caller supplies.
     */
    public boolean remove_wpt(AirMateWaypoint wpt, int wpt_str_i)
    {
        int wpt_i = -1;
        for(int i = 0; i < path_wpts.size(); i++)
        {
            AirMateWaypoint awpt = path_wpts.get(i);
            if(awpt == wpt)
            {
                wpt_i = i;
                break;
            }
        }
        if(wpt_i == -1)
            return false;
        // The same index is removed from path, path_wpts and path_str_real to keep them aligned.
        path.remove(wpt_i);
        path_wpts.remove(wpt_i);
        path_str_real.remove(wpt_i);
        // By this point the three aligned lists have already changed, so an out-of-range wpt_str_i
        // gives false after a partial removal.
        return remove_str_item(wpt_str_i);
    }

    /**
     * Finds the route point for either an airport or a waypoint (exactly one non-null) by code or
     * name plus coordinates, then locates its text in path_str and delegates to remove_wpt.
     */
    public boolean remove_wpt_direct(AirMateAirport airport,AirMateWaypoint wpt)
    {
        if(wpt == null && airport == null)
            return false;
        if(wpt != null && airport != null)
            return false;
        //
        AirMateWaypoint tmpOutdatedWpt = null;
        if(airport != null)
        {
            int index = get_airport_route(airport);
            if(index == -1)
                return false;
            tmpOutdatedWpt = path_wpts.get(index);
        }
        else
        {
            int index = get_waypoint_route(wpt);
            if(index == -1)
                return false;
            tmpOutdatedWpt = path_wpts.get(index);
        }
        if(tmpOutdatedWpt == null)
            return false;
        // Same labeling rule as replace_waypoint_route, the name for type 88 and otherwise the
        // identification; the first path_str item with that text is removed.
        String wpt_desc = tmpOutdatedWpt.identification.trim().toUpperCase();
        // prefer name for temporary waypoints
        if(tmpOutdatedWpt.type == 88)
            wpt_desc = tmpOutdatedWpt.name.trim().toUpperCase();
        // search the description
        int wpt_str_i = -1;
        for (int i=0;i<path_str.size();i++)
        {
            if(path_str.get(i).desc.trim().toUpperCase().equals(wpt_desc))
            {
                wpt_str_i = i;
                break;
            }
        }
        if(wpt_str_i == -1)
            return false;
        // else remove it
        return remove_wpt(tmpOutdatedWpt,wpt_str_i);
    }

    public boolean remove_str_item(int index)
    {
        if(index >= path_str.size() || index < 0) // out of bounds
            return false;
        path_str.remove(index);
        return true;
    }

    /**
     * Resolves key_point_desc and stores it as origin (0), destination (1), first alternate (2) or
     * second alternate (3); an airport match wins, otherwise the first user waypoint match is
     * used.
     */
    public boolean set_key_point(AirMateNativeHandle nh,int where,String key_point_desc)
    {
        if(key_point_desc.equals(""))
            return false;
        if(where < 0 || where > 3) // index out of allowed values
            return false;
        AirMateAirport ap = null;
        AirMateWaypoint awpt = null;
        // The airport lookup comes first, so a text matching both an airport and a user waypoint
        // resolves to the airport.
        ap = nh.get_ap(key_point_desc);
        if(ap == null)
        {
            // A null array and an empty array both fail without changing any key point.
            AirMateWaypoint[] wpt_ret;
            wpt_ret = nh.nv_search_uwpt(key_point_desc);
            if(wpt_ret == null)
                return false; // error
            if(wpt_ret.length == 0)
                return false; // nothing found
            // take the first match
            awpt = wpt_ret[0];
        }
        //
        if(ap != null)
        {
            // Copies the airport fields into a fresh waypoint so key points are always
            // AirMateWaypoint objects.
            awpt = new AirMateWaypoint();
            awpt.is_airport = true;
            if (ap.longest_rwy_heading > 0.0)
                awpt.type = 42;
            else
                awpt.type = 43;
            if(ap.longest_rwy_len > 0.0)
                awpt.has_runway = true;
            awpt.name = ap.name;
            awpt.identification = ap.code;
            awpt.airport_type = ap.type;
            awpt.longest_rwy_heading = (float)ap.longest_rwy_heading;
            awpt.flags = ap.flags;
            awpt.latitude = ap.latitude;
            awpt.longitude = ap.longitude;
            awpt.geoindex = ap.geoindex;
            awpt.airport_code = ap.code;
            awpt.description = ap.iata;
            awpt.country_aero = ap.country_aero;
            awpt.country = ap.country;
        }
        else if(awpt != null) {
            // special case: store uppercase trimmed version
            key_point_desc = awpt.name.trim().toUpperCase();
        }
        else
            return false;
        //
        switch(where)
        {
            // Airports keep the caller's text unchanged as the stored code, while waypoints store
            // their uppercase trimmed name.
            case 0:
                origin_wpt = awpt;
                origin = key_point_desc;
                break;
            case 1:
                destination_wpt = awpt;
                destination = key_point_desc;
                break;
            case 2:
                alt1_wpt = awpt;
                alt1 = key_point_desc;
                break;
            case 3:
                alt2_wpt = awpt;
                alt2 = key_point_desc;
                break;
        }
        // Recomputed after every change, so replacing either endpoint keeps is_defined in step.
        if(origin_wpt != null && destination_wpt != null)
            is_defined = true;
        else
            is_defined = false;
        return true;
    }

    /**
     * Same as set_key_point but with an already-resolved airport or waypoint, exactly one of which
     * must be non-null.
     */
    public boolean set_key_point_direct(int where,AirMateAirport airport,AirMateWaypoint wpt)
    {
        if(where < 0 || where > 3) // index out of allowed values
            return false;
        if(airport == null && wpt == null)
            return false;
        if(airport != null && wpt != null)
            return false;
        AirMateWaypoint tmp_wpt = null;
        String desc;
        if(airport != null)
        {
            tmp_wpt = new AirMateWaypoint();
            tmp_wpt.is_airport = true;
            if (airport.longest_rwy_heading > 0.0)
                tmp_wpt.type = 42;
            else
                tmp_wpt.type = 43;
            tmp_wpt.name = airport.name;
            if(airport.longest_rwy_len > 0.0)
                tmp_wpt.has_runway = true;
            tmp_wpt.identification = airport.code;
            tmp_wpt.airport_type = airport.type;
            tmp_wpt.longest_rwy_heading = (float)airport.longest_rwy_heading;
            tmp_wpt.flags = airport.flags;
            tmp_wpt.latitude = airport.latitude;
            tmp_wpt.longitude = airport.longitude;
            tmp_wpt.geoindex = airport.geoindex;
            tmp_wpt.airport_code = airport.code;
            tmp_wpt.description = airport.iata;
            tmp_wpt.country_aero = airport.country_aero;
            tmp_wpt.country = airport.country;
            //
            desc = airport.code;
        }
        else
        {
            // The waypoint is stored by reference and its name kept as given, not uppercased as
            // set_key_point does.
            tmp_wpt = wpt;
            desc = wpt.name;
        }
        switch(where)
        {
            case 0:
                origin_wpt = tmp_wpt;
                origin = desc;
                break;
            case 1:
                destination_wpt = tmp_wpt;
                destination = desc;
                break;
            case 2:
                alt1_wpt = tmp_wpt;
                alt1 = desc;
                break;
            case 3:
                alt2_wpt = tmp_wpt;
                alt2 = desc;
                break;
        }
        if(origin_wpt != null && destination_wpt != null)
            is_defined = true;
        else
            is_defined = false;
        return true;
    }

    // helper -> distances in meters
    double get_distance_great_circle_m()
    {
        // Returns -1 when either endpoint is missing; otherwise the distance straight from origin
        // to destination, ignoring path.
        if(origin_wpt == null || destination_wpt == null)
            return -1.0;
        GeoPoint start_gpt = new GeoPoint(origin_wpt.latitude,origin_wpt.longitude);
        GeoPoint end_gpt = new GeoPoint(destination_wpt.latitude,destination_wpt.longitude);
        return AirMateApplication.get_dist_points_meters(start_gpt,end_gpt);
    }

    // along computed route
    double get_distance_m()
    {
        // Sums the legs origin, then each path point, then destination; for example legs of 10 000
        // m and 15 000 m through one point give 25 000 m, or -1 if an endpoint is missing.
        if(origin_wpt == null || destination_wpt == null)
            return -1.0;
        GeoPoint start_gpt = null, curr_gpt = null, next_gpt = null;
        double total_dist_m = 0.0;
        start_gpt = new GeoPoint(origin_wpt.latitude,origin_wpt.longitude);
        curr_gpt = start_gpt;
        for(int i=0;i<path.size();i++)
        {
            next_gpt = new GeoPoint(path.get(i).getLatitude(),path.get(i).getLongitude());
            total_dist_m += AirMateApplication.get_dist_points_meters(curr_gpt,next_gpt);
            curr_gpt = next_gpt;
        }
        next_gpt = new GeoPoint(destination_wpt.latitude,destination_wpt.longitude);
        total_dist_m += AirMateApplication.get_dist_points_meters(curr_gpt,next_gpt);
        return total_dist_m;
    }

    /**
     * Builds the navigation log: a title for the origin, then a leg item and a title for each
     * route waypoint, then the final leg, a destination title and a total, which is 2n + 4 items
     * for n waypoints; empty without both endpoints.
     */
    public ArrayList<AirMateNavLogLegItem> get_navlog_leg_items()
    {
        ArrayList<AirMateNavLogLegItem> result = new ArrayList<>();
        // guard
        if(origin_wpt == null || destination_wpt == null)
            return result;
        // title
        AirMateNavLogLegItem titleItem = new AirMateNavLogLegItem();
        titleItem.is_title = true;
        titleItem.wpt = origin_wpt;
        result.add(titleItem);
        //
        GeoPoint curr_gpt = new GeoPoint(origin_wpt.latitude,origin_wpt.longitude);
        GeoPoint next_gpt = null;
        AirMateWaypoint curr_wpt = null;
        AirMateNavLogLegItem midItem = null;
        double total_dist_m = 0.0;     // total distance
        long total_ete_s = 0;      // total ETE
        TSAGeoMag declination_informer = new TSAGeoMag();
        // Leg ends come from the path_wpts coordinates, not from path, so points moved with
        // update_point_position keep their old position here.
        for(int i=0;i<path_wpts.size();i++)
        {
            midItem = new AirMateNavLogLegItem();
            //
            curr_wpt = path_wpts.get(i);
            next_gpt = new GeoPoint(curr_wpt.latitude,curr_wpt.longitude);
            double dist_meters = AirMateApplication.get_dist_points_meters(curr_gpt,next_gpt);
            AirMateNavLogLegItem midLegItem = new AirMateNavLogLegItem();
            midLegItem.wpt = curr_wpt;
            midLegItem.is_title = false;
            midLegItem.alt = this.get_level_meters();
            // magnetic declination at the leg end point
            double bear_deg_mn = declination_informer.getDeclination(next_gpt.getLatitude(),
                    next_gpt.getLongitude(),2017.0,0);
            // Magnetic heading is this bearing minus the declination at the leg end.
            double bear_deg = AirMateApplication.get_bearing_points(curr_gpt,next_gpt);
            // keep the magnetic heading within 0..360
            double hdg_deg = bear_deg-bear_deg_mn;
            // Wraps into 0..360; for example a bearing of 10 with a declination of 15 gives -5,
            // stored as 355.
            if(hdg_deg < 0.0)
                hdg_deg += 360.0;
            else if(hdg_deg > 360.0)
                hdg_deg -= 360.0;
            midLegItem.hdgm = Math.round(hdg_deg);
            midLegItem.dist = dist_meters;
            // Speed is stored rounded to whole metres per second; 120 kt gives 61.73, stored as
            // 62.
            midLegItem.speed = Math.round(this.speed*0.514444);
            // Time en route in seconds, distance divided by the rounded speed and rounded; 10 000
            // m at 62 m/s gives 161 s.
            midLegItem.ete = Math.round(dist_meters/midLegItem.speed);
            //
            // add to total dist.
            result.add(midLegItem);
            total_dist_m += dist_meters;
            total_ete_s += midLegItem.ete;
            // wp marker
            midItem = new AirMateNavLogLegItem();
            // A title item after each leg marks the waypoint reached.
            midItem.is_title = true;
            midItem.wpt = curr_wpt;
            result.add(midItem);
            curr_gpt = next_gpt;
        }
        //
        // final leg:
        AirMateNavLogLegItem finalBodyItem = new AirMateNavLogLegItem();
        // The final leg runs from the last route waypoint, or the origin if the route is empty, to
        // the destination.
        next_gpt = new GeoPoint(destination_wpt.latitude,destination_wpt.longitude);
        double dist_meters = AirMateApplication.get_dist_points_meters(curr_gpt,next_gpt);
        AirMateNavLogLegItem endLegItem = new AirMateNavLogLegItem();
        endLegItem.wpt = destination_wpt;
        endLegItem.is_title = false;
        endLegItem.alt = this.get_level_meters();
        // magnetic declination at the leg end point
        double bear_deg_mn = declination_informer.getDeclination(next_gpt.getLatitude(),
                next_gpt.getLongitude(),2017.0,0);
        double bear_deg = AirMateApplication.get_bearing_points(curr_gpt,next_gpt);
        // keep the magnetic heading within 0..360
        double hdg_deg = bear_deg-bear_deg_mn;
        if(hdg_deg < 0.0)
            hdg_deg += 360.0;
        else if(hdg_deg > 360.0)
            hdg_deg -= 360.0;
        endLegItem.hdgm = Math.round(hdg_deg);
        endLegItem.dist = dist_meters;
        endLegItem.speed = Math.round(this.speed*0.514444);
        endLegItem.ete = Math.round(dist_meters/endLegItem.speed);
        // The final leg's time is added to the total here, but its distance is added only when
        // totalItem is filled below.
        total_ete_s += endLegItem.ete;
        result.add(endLegItem);
        // wp marker
        AirMateNavLogLegItem endItem = new AirMateNavLogLegItem();
        endItem.is_title = true;
        endItem.wpt = destination_wpt;
        result.add(endItem);
        // total stats
        AirMateNavLogLegItem totalItem = new AirMateNavLogLegItem();
        totalItem.is_total = true;
        totalItem.wpt = null;
        // Total distance is the summed route legs plus the final leg.
        totalItem.dist = total_dist_m + dist_meters;
        totalItem.ete = total_ete_s;
        result.add(totalItem);
        return result;
    }

    // returns the thumbnail path if a readable thumbnail file exists
    public String get_thumbnail(Context context)
    {
        // Looks for files/thumbnails/<created>_<modified>.png in the app's private storage and
        // returns its path if it is a readable file, else null.
        if(fpl_created > 0 && fpl_modified > 0)
        {
            String thumbnailDirPath = context.getFilesDir().getAbsolutePath() + File.separator + "thumbnails";
            // Example: fpl_created 1000 and fpl_modified 1200 give 1000_1200.png; any change to
            // fpl_modified points to a different file name.
            String filename = String.format("%d_%d.png",fpl_created,fpl_modified);
            String fileFullPath = thumbnailDirPath + File.separator + filename;
            File thumbnailFile = new File(fileFullPath);
            if(thumbnailFile.exists() && thumbnailFile.canRead() && thumbnailFile.isFile())
            {
                return fileFullPath;
            }
        }
        return null;
    }

    // The creation time keys a new plan in the backend's store, so plans made within the same
    // second get consecutive ones instead of overwriting each other.
    private static long last_created = 0;
    /**
     * Example: three plans created in second 500 get 500, 501 and 502, and a fourth made in second
     * 501 gets 503 because last_created + 1 beats the clock; the static lock keeps concurrent
     * constructors from sharing a value.
     */
    private static synchronized long next_created()
    {
        last_created = Math.max(System.currentTimeMillis()/1000, last_created + 1);
        return last_created;
    }

    /**
     * Sets every field to a usable default: empty strings, id -1, one passenger, default speed and
     * empty route lists, so the route methods can run without null checks on the lists.
     */
    public AirMateFlight()
    {
        id = -1;
        description = "";
        name = "";
        type = "";
        origin = "";
        destination = "";
        alt1 = "";
        speed = DEFAULT_SPEED_KT;
        alt2 = "";
        level = "";
        route = "";
        endurance = "";
        flight_duration_hhmm = "";
        temporary_route = "";
        pax = 1;
        fpl_date = 0;
        // The creation time comes from next_created and is distinct per plan in this process; the
        // modification time is simply the current second.
        fpl_created = next_created();
        fpl_modified = System.currentTimeMillis()/1000;
        broadcast = 0;
        state = 1;
        flags = 0;
        flight_duration = 0;
        distance = 0;
        aircraft_id = "";
        aircraft_type = "";
        aircraft_color = "";
        survival = "";
        free_seats = 0;
        access_rights = 0;
        is_defined = false;
        flight_date = new Date();
        path = new ArrayList<AirMateGeoPoint>();
        path_wpts = new ArrayList<AirMateWaypoint>();
        path_str = new ArrayList<RouteItem>();
        path_str_real = new ArrayList<RouteItem>();
        fpl_status = 0;
        origin_wpt = null;
        destination_wpt = null;
        alt1_wpt = null;
        alt2_wpt = null;
    }

    /**
     * Orders by fpl_modified descending, so sorting puts the most recently modified plan first;
     * for example 200 sorts before 100, and equal times compare as 0.
     */
    @Override
    public int compareTo(AirMateFlight otherFlightObject) {
        if(otherFlightObject.fpl_modified == this.fpl_modified)
            return 0;
        else if(otherFlightObject.fpl_modified > this.fpl_modified)
            return 1;
        else
            return -1;
    }
}
