package com.miriza.airmate.airmate;

import org.osmdroid.util.GeoPoint;

/**
 * A point of a flight's path; pt may be replaced in place (AirMateFlight moves path points).
 */
public class AirMateGeoPoint {
    public GeoPoint pt;

    public AirMateGeoPoint(GeoPoint pt) {
        this.pt = pt;
    }

    public double getLatitude() {
        return pt.getLatitude();
    }

    public double getLongitude() {
        return pt.getLongitude();
    }
}
