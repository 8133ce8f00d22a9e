package com.miriza.airmate.airmate;

import android.hardware.GeomagneticField;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Magnetic declination from the World Magnetic Model that Android ships (GeomagneticField).
 */
public class TSAGeoMag {

    public TSAGeoMag() {
    }

    /**
     * Declination in degrees (east positive) at a point, for a decimal year (2017.0) and an
     * altitude in km.
     */
    public double getDeclination(double dlat, double dlong, double year, double altitude) {
        int y = (int) Math.floor(year);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(y, Calendar.JANUARY, 1);
        long start = cal.getTimeInMillis();
        cal.set(y + 1, Calendar.JANUARY, 1);
        long end = cal.getTimeInMillis();
        long when = start + (long) ((year - y) * (end - start));

        GeomagneticField field = new GeomagneticField((float) dlat, (float) dlong,
                (float) (altitude * 1000.0), when);
        return field.getDeclination();
    }
}
