/*
 * Describes one georeferenced chart page: its two corner coordinates, margins, zoom bounds,
 * rotation, an overlay file name and an optional bitmap. Plates sort by ascending min_zoom, and
 * isIFR is true only when geotype is IAC or IAC-AREA.
 */
package com.miriza.airmate.airmate;

import android.graphics.Bitmap;

public class AirMateGeoreferencedPlate implements Comparable<AirMateGeoreferencedPlate> {
    Bitmap bitmap = null;
    String airport_code = "";
    String filename = "";
    String country_code = "";
    int page = 0;
    double lon_ul = 0.0;
    double lat_ul = 0.0;
    String geotype = "";
    double lon_br = 0.0;
    double lat_br = 0.0;
    double margin_left = 0.0, margin_right = 0.0, margin_top = 0.0, margin_bottom = 0.0;
    int min_zoom = 0;
    int max_zoom = 0;
    double rotation;
    String overlay_filename = "";

    public AirMateGeoreferencedPlate()
    {
        super();
    }

    @Override
    public int compareTo(AirMateGeoreferencedPlate o) {
        // With min_zoom 8 against 12 this gives -4, so the plate with the lower minimum zoom sorts
        // first.
        return min_zoom - o.min_zoom;
    }

    public boolean isIFR() {
        // A null geotype yields false instead of throwing.
        return geotype != null && (geotype.equals("IAC") || geotype.equals("IAC-AREA"));
    }
}
