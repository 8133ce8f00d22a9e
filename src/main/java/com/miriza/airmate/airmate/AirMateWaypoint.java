/*
 * Plain waypoint record whose flag bits are read by two airport capability tests.
 * findNearestAirport also loads nearby airports through the application's native handle and picks
 * the closest one.
 */
package com.miriza.airmate.airmate;

import org.osmdroid.util.GeoPoint;

public class AirMateWaypoint {
    boolean temporary = false;
    boolean has_runway = false;
    int airport_type = -1;
    /**
     * Starts at -1 with every bit set, so an airport whose flags are never assigned passes the bit
     * tests below.
     */
    long flags = -1l;
    float longest_rwy_heading = -1;
    boolean is_airport = false;
    int type = -1;
    String identification = "";
    int logo_type = 0;
    String geoindex = "";
    String airport_code = "";
    String name = "";
    String description = "";
    int scheduled = 0;
    String frequency = "";
    double latitude = -1;
    double longitude = -1;
    boolean add_to_route = false;
    String country_aero = "";
    String country = "";
    /**
     * Both timestamps are whole seconds since the epoch, taken when the object is constructed.
     */
    long ts_created  = System.currentTimeMillis() / 1000;
    long ts_modified = System.currentTimeMillis() / 1000;

    public boolean hasIFR() {
        return ((this.is_airport) && ((this.flags & 0x20000l) == 131072l));
    }

    /**
     * Returns true when any one of three bits is set. Since 0x20000 is one of them, every waypoint
     * for which hasIFR is true also returns true here.
     */
    public boolean hasGeoreferencedPlate() {
        if (!this.is_airport)
            return false;
        if (((this.scheduled & 0x200) == 512) || ((this.flags & 0x10000l) == 65536l) || ((this.flags & 0x20000l) == 131072l))
            return true;
        return false;
    }
    

    public static class FindNearestAirportReturn {
        public AirMateWaypoint airport;
        public double distance;
    }

    /**
     * Queries only airports within one degree of latitude and longitude around the point. Returns
     * null when none are found.
     */
    public static FindNearestAirportReturn findNearestAirport(AirMateApplication app, double lat, double lon) {

            AirMateWaypoint ret = null;

            GeoPoint center = new GeoPoint(lat, lon);

            GeoPoint bottomLeft = new GeoPoint(lat - 1.0, lon - 1.0);
            GeoPoint topRight = new GeoPoint(lat + 1.0, lon + 1.0);
            AirMateWaypoint wpts[] = app.nat_hnd.am_nv_load_airports(bottomLeft.getLatitude(), topRight.getLatitude(), bottomLeft.getLongitude(), topRight.getLongitude());
            if (wpts == null || wpts.length == 0)
                return null;
            // -1.0 marks that no distance has been recorded yet, so the first airport is always
            // taken. After that, strict < keeps the earlier airport on ties.
            double min_dist = -1.0;
            FindNearestAirportReturn fna = new FindNearestAirportReturn();
            for (AirMateWaypoint w : wpts) {
                GeoPoint wpt = new GeoPoint(w.latitude, w.longitude);
                // osmdroid's distanceToAsDouble gives the great-circle distance in meters, which
                // is the value returned in distance.
                double d = center.distanceToAsDouble(wpt);
                if (d < min_dist || -1.0 == min_dist) {
                    ret = w;
                    min_dist = d;
                }
            }
            fna.airport = ret;
            fna.distance = min_dist;

            return fna;
    }
}
