package com.miriza.airmate.airmate;

/** little helper class to store each navlog row */
public class AirMateNavLogLegItem {
    /**
     * A new row starts as a waypoint row with zeroed figures until its fields are filled.
     */
    boolean is_total = false;      // is this a total item?
    AirMateWaypoint wpt = null;          // waypoint element, if not total
    boolean is_title = false;      // is this a title text?
    double alt = 0.0;                 // cruising altitude
    double hdgm = 0.0;                // Heading (mag)
    double dist = 0.0;                // distance
    double speed = 0.0;               // TAS (used to compute time difference)
    long ete = 0L;                 // ETE for this leg (or grand total if total column)
}
