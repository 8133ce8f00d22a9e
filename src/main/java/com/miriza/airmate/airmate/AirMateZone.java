/*
 * Decodes the binary boundary in polygon_bin into a list of GeoPoints in pts, for a plain circle,
 * a simple polygon, or a polygon that mixes vertices with clockwise and counter-clockwise arcs.
 * parse_path_data reads the leading path-type byte, checks record sizes and decodes each
 * coordinate with get_double. For arc records it uses read_ahead_next_pt to find where the arc
 * ends, then fills the arc with points from cwa2pts or cca2pts, which step azimuths around the
 * center with GeographicLib. polygon_bin must be set before parsing, and the results land in pts,
 * path_type and, for circles, the circle_ fields.
 */
package com.miriza.airmate.airmate;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class AirMateZone {

    /**
     * Row expansion flag, flipped by the list adapter's info icon to show or hide that zone's
     * detail text.
     */
    public boolean extended = false;
    /**
     * Set by parse_path_data to 0 for a circle, 1 for a simple polygon and 3 for a polygon with
     * arcs; it stays -1 whenever parsing returns false.
     */
    public int path_type = -1;
    public byte[] polygon_bin = null;
    public boolean simple_circle = false;
    public double circle_radius = -1;
    public double circle_lat = -1;
    public double circle_lon = -1;
    public ArrayList<GeoPoint> pts; // Lista punctelor in functie de path type
    private final static int STEP_CURVE_APPROXIMATE = 5; // Unghiul la care se aproxima curbele
    private final static int STEP_CIRCLE_APPROXIMATE = 5; // Unghiul la care se aproxima cercul
    private final net.sf.geographiclib.Geodesic WGS84 = net.sf.geographiclib.Geodesic.WGS84;

    public String id = "";
    public int type = -1;
    public int zone_class = -1;
    public String name = "";
    public String authority = "";
    public String frequency = "";
    public String lower = "";
    public String upper = "";
    public double min_alt = 0;
    public double max_alt = 0;
    public String polygon = "";
    public double min_lat = 0;
    public double min_lon = 0;
    public double max_lat = 0;
    public double max_lon = 0;
    public double size = 0;
    public String airport = "";
    public String country = "";
    public String country_aero = "";
    public long flags = 0;
    public String workhr = "";
    public String desc = "";
    public String geoindex = "";

    public AirMateZone(){}

    /**
     * Returns true only when polygon_bin is a well-formed path. The outputs are reset first so
     * that points from an earlier parse cannot survive a rejected buffer, and no false return ever
     * reaches a line that sets path_type.
     */
    public boolean parse_path_data(){
        this.simple_circle = false;
        this.path_type = -1;
        this.pts = null;

        if (this.polygon_bin== null)
            return false;
        // Buffers shorter than 3 bytes are rejected before their type byte is read.
        if (this.polygon_bin.length < 3)
            return false;

        if (this.polygon_bin[0] == 3){//CIRCLE
            //Verificare minimala
            //1b path type
            //1b nefolosit
            //8b latitudine
            //8b longitudine
            //8b raza in metri

            if (this.polygon_bin.length != 26)
                return false;

            this.pts = null;
            this.simple_circle = true;
            // Offsets 2, 10 and 18 skip the type byte and the unused byte, and each double spans 8
            // bytes, so the radius ends exactly at byte 26.
            this.circle_lat = get_double(this.polygon_bin, 2);
            this.circle_lon = get_double(this.polygon_bin, 10);
            this.circle_radius = get_double(this.polygon_bin, 18);
            this.path_type = 0;

            //Calculez fiecare punctul care demareaza dintr-un punct si se intoarce la el
            this.pts = new ArrayList<>();
            // Places a point every 5 degrees of bearing from 0 to 355, which gives 72 points, each
            // radius meters from the center; the first point is not repeated at the end.
            for (float angle = 0; angle < 360; angle += STEP_CIRCLE_APPROXIMATE) {
                GeoPoint dest = new GeoPoint(this.circle_lat, this.circle_lon).destinationPoint(this.circle_radius, angle);
                this.pts.add(dest);
            }
        }
        else if (this.polygon_bin[0] == 1){//POLYGON SIMPLU
            //1b path type
            //{
            //  1b type pt, 16b WGS84 pt
            //}xN

            if (this.polygon_bin.length < 18)
                return false;
            // Each vertex record is 17 bytes (a type byte plus two 8-byte doubles) after the
            // single path-type byte, so a valid length is 1 + 17·N. For example, 3 vertices need
            // 52 bytes, and 52 % 17 == 1; the 18-byte minimum requires at least one vertex.
            if ((this.polygon_bin.length % 17) != 1)
                return false;

            this.pts = new ArrayList<>();
            for (int i = 1; i < this.polygon_bin.length; i+=17) {
                // Any record whose type byte is not 1 rejects the whole buffer, because this
                // layout holds only plain vertices.
                if (this.polygon_bin[i] != 1) {
                    this.pts = null;
                    return false; //strict parse
                }

                double lat = get_double(this.polygon_bin, i + 1);
                double lon = get_double(this.polygon_bin, i + 9);
                this.pts.add(new GeoPoint(lat, lon));
            }

            this.path_type = 1;
        }
        else if (this.polygon_bin[0] == 2){//POLYGON COMPLEX
            //1b path type
            //{
            //  1b type pt
            //  16b WGS84 pt
            //  OR
            //  1b type pt
            //  16b WGS84 pt start
            //  16b WGS84 pt centru
            //  8b radius
            //}xN
            this.pts = new ArrayList<>();

            // Records vary in length, so the index advances by 17 for a vertex or by 41 for an
            // arc. Each branch checks that its whole record fits before reading it, and any
            // unknown type byte rejects the path.
            for (int i = 1; i < this.polygon_bin.length; ) {
                if (this.polygon_bin[i] == 1) {//punct simplu
                    if ((i + 17) > this.polygon_bin.length) {
                        this.pts = null;
                        return false;
                    }
                    double lat = get_double(this.polygon_bin, i + 1);
                    double lon = get_double(this.polygon_bin, i + 9);
                    GeoPoint pt = new GeoPoint(lat, lon);
                    this.pts.add(pt);
                    i+=17;
                } else if ((this.polygon_bin[i] == 2) || (this.polygon_bin[i] == 3)){
                    // An arc record is 41 bytes: a type byte, two 16-byte points at i+1 and i+17,
                    // and an 8-byte radius at i+33.
                    if ((i + 41) > this.polygon_bin.length) {
                        this.pts = null;
                        return false;
                    }

                    //Determinare punct de start
                    double lat_center = get_double(this.polygon_bin, i + 1);
                    double lon_center = get_double(this.polygon_bin, i + 9);
                    GeoPoint pt_center = new GeoPoint(lat_center, lon_center);
                    //Determinare centru
                    double lat_end = get_double(this.polygon_bin, i + 17);
                    double lon_end = get_double(this.polygon_bin, i + 25);
                    GeoPoint pt_end = new GeoPoint(lat_end, lon_end);
                    //Determinare raza
                    double radius = get_double(this.polygon_bin, i + 33);

                    GeoPoint pt_next = null;
                    // An arc's end is not stored in its own record. It is the first point of the
                    // following record or, for the last record, the first point already collected,
                    // which closes the ring. Example: vertex A, then an arc, then vertex B gives
                    // an arc ending at B, while an arc placed after A as the last record ends at
                    // A.
                    if ((i + 41) < this.polygon_bin.length) {
                        pt_next = read_ahead_next_pt(this.polygon_bin, i + 41);
                        if (pt_next == null) {
                            this.pts = null;
                            return false;
                        }
                    }
                    else //next este primul punct din lista
                    {
                        // A path made of one arc record alone has nothing collected yet to close
                        // onto, so it is rejected.
                        if (this.pts.size() == 0)
                            return false;
                        pt_next = this.pts.get(0);
                    }

                    ArrayList<GeoPoint> curve_pts = null;
                    // The point read at i+1 is passed as the arc's start, the point at i+17 as its
                    // center and the looked-up next point as its end. Type 2 steps the azimuth
                    // upward and type 3 steps it downward.
                    if (this.polygon_bin[i] == 2)// CWA
                        curve_pts = cwa2pts(pt_center, pt_end, pt_next, radius);
                    else
                        curve_pts = cca2pts(pt_center, pt_end, pt_next, radius);
                    if (curve_pts == null) {
                        this.pts = null;
                        return false;
                    }
                    // Arc lists contain their end point, so when the next record is a vertex, that
                    // vertex appears twice in a row in pts.
                    this.pts.addAll(curve_pts);
                    i += 41;
                }
                else
                {
                    this.pts = null;
                    return false;
                }
            }
            this.path_type = 3;
        }
        else{
            this.pts = null;
            return false;
        }

        return true;
    }

    /**
     * Reads 8 bytes from start_index as a little-endian double, reversing them into bb because
     * ByteBuffer reads big-endian by default. It returns -1 when fewer than 8 bytes remain.
     */
    private double get_double(byte[] b, int start_index){

        if (b.length < (start_index + 8))
            return -1;

        byte[] bb = new byte[8];
        for (int i = 0; i < 8; i++)
            bb[7-i] = b[start_index+i];
        try {
            return java.nio.ByteBuffer.wrap(bb).getDouble();
        }
        catch(Exception e){
            return -1;
        }
    }

    //Citeste ahead pentru a vedea care este urmatorul punct
    private GeoPoint read_ahead_next_pt(byte[] b, int start_index){

        // Peeks at the record at start_index without consuming it and returns that record's first
        // point, which both vertex and arc records keep at offsets 1 and 9. It returns null for an
        // unknown type byte or a truncated record, which makes the caller reject the path.
        if (start_index >= b.length)
            return null;

        if (b[start_index] == 1){
            if ((start_index + 17) > b.length)
                return null;

            double lat = get_double(b, start_index + 1);
            double lon = get_double(b, start_index + 9);
            return new GeoPoint(lat, lon);
        }
        else if ((b[start_index] == 2) || (b[start_index] == 3)){
            if ((start_index + 41) > b.length)
                return null;

            double lat = get_double(b, start_index + 1);
            double lon = get_double(b, start_index + 9);
            return new GeoPoint(lat, lon);
        }
        else
            return null;
    }

    /**
     * Fills a clockwise arc. Inverse gives the azimuths and distance from pt_center to pt_start
     * and to pt_end, and points are then placed at the center-to-start distance s12 while the
     * azimuth rises in 5-degree steps. The result always begins with pt_start and ends with
     * pt_end.
     */
    private ArrayList<GeoPoint> cwa2pts(GeoPoint pt_start, GeoPoint pt_center, GeoPoint pt_end, double radius){

        ArrayList<GeoPoint> rez = new ArrayList<>();
        rez.add(pt_start);

        //Determ daca CW tmp
        net.sf.geographiclib.GeodesicData g_tmp_cw_s = net.sf.geographiclib.Geodesic.WGS84.Inverse
                (
                        pt_center.getLatitude(),
                        pt_center.getLongitude(),
                        pt_start.getLatitude(),
                        pt_start.getLongitude()
                );
        net.sf.geographiclib.GeodesicData g_tmp_cw_end = net.sf.geographiclib.Geodesic.WGS84.Inverse
                (
                        pt_center.getLatitude(),
                        pt_center.getLongitude(),
                        pt_end.getLatitude(),
                        pt_end.getLongitude()
                );

        if ((g_tmp_cw_s.azi1 < 0) && (g_tmp_cw_end.azi1 < 0)){
            int a = 1;
        }
        else if ((g_tmp_cw_s.azi1 > 0) && (g_tmp_cw_end.azi1 > 0)){
            int a = 1;
        }

        double azi1 = g_tmp_cw_end.azi1;

        // GeographicLib azimuths lie in -180..180; adding 360 to negative values maps them onto
        // 0..360, so the walk can simply count upward.
        double azi_start = g_tmp_cw_s.azi1;
        if (azi_start < 0)
            azi_start += 360;
        double azi_end = g_tmp_cw_end.azi1;
        if (azi_end < 0)
            azi_end += 360;

        int total_iterations = 0;
        boolean flag_error = false;
        // The walk stops once the truncated azimuths are within 7 degrees of each other. Example:
        // start 350 and end 20 emit points at 350, 355, 360, 5 and 10, and the walk stops at 15;
        // 360 is kept because the wrap only fires above 360.
        while (Math.abs((int)azi_start - (int)azi_end) >= 7){// marja de eroare
            net.sf.geographiclib.GeodesicData g = net.sf.geographiclib.Geodesic.WGS84.Direct(pt_center.getLatitude(), pt_center.getLongitude(), azi_start, g_tmp_cw_s.s12);
            GeoPoint dest = new GeoPoint(g.lat2, g.lon2);
            rez.add(dest);
            azi_start += STEP_CURVE_APPROXIMATE;
            if ((int)azi_start > 360)
                azi_start -= 360;
            total_iterations++;

            // If the 5-degree walk never enters the stop window, this cap ends it after 10000
            // points and the arc is rebuilt.
            if (total_iterations > 10000){
                flag_error = true;
                break;
            }
        }

        if (flag_error){
            //Curba CWA, reluata cu pas de 1 grad
            azi_start = g_tmp_cw_s.azi1;
            if (azi_start < 0)
                azi_start += 360;
            azi_end = g_tmp_cw_end.azi1;
            if (azi_end < 0)
                azi_end += 360;

            rez.clear();
            rez.add(pt_start);
            // 5/5 is 1, so the retry steps one degree at a time, starting again from pt_start
            // after the earlier points are discarded.
            int step_precization = STEP_CURVE_APPROXIMATE/STEP_CURVE_APPROXIMATE;
            while (Math.abs(Math.abs((int)azi_start) - Math.abs((int)azi_end)) >= 7){
                net.sf.geographiclib.GeodesicData g = net.sf.geographiclib.Geodesic.WGS84.Direct
                        (
                                pt_center.getLatitude(),
                                pt_center.getLongitude(),
                                azi_start,
                                g_tmp_cw_s.s12
                        );

                GeoPoint dest = new GeoPoint(g.lat2, g.lon2);
                rez.add(dest);
                azi_start += step_precization;
                if ((int)azi_start > 360)
                    azi_start -= 360;
            }
        }

        rez.add(pt_end);
        return rez;
    }

    /**
     * Counter-clockwise counterpart of cwa2pts: the azimuth steps down by 5 degrees and wraps
     * below 0 by adding 360, with the same 7-degree stop window, 10000-step cap and 1-degree
     * retry.
     */
    private ArrayList<GeoPoint> cca2pts(GeoPoint pt_start, GeoPoint pt_center, GeoPoint pt_end, double radius){

        ArrayList<GeoPoint> rez = new ArrayList<>();
        rez.add(pt_start);

        //Determ daca CW tmp
        net.sf.geographiclib.GeodesicData g_tmp_cw_s = net.sf.geographiclib.Geodesic.WGS84.Inverse
                (
                        pt_center.getLatitude(),
                        pt_center.getLongitude(),
                        pt_start.getLatitude(),
                        pt_start.getLongitude()
                );
        net.sf.geographiclib.GeodesicData g_tmp_cw_end = net.sf.geographiclib.Geodesic.WGS84.Inverse
                (
                        pt_center.getLatitude(),
                        pt_center.getLongitude(),
                        pt_end.getLatitude(),
                        pt_end.getLongitude()
                );

        //Azimuturile negative se aduc in intervalul 0-360
        double azi_start = g_tmp_cw_s.azi1;
        if (azi_start < 0)
            azi_start += 360;
        double azi_end = g_tmp_cw_end.azi1;
        if (azi_end < 0)
            azi_end += 360;

        int total_iterations = 0;
        boolean flag_error = false;
        // Example: start 10 and end 340 emit points at 10, 5, 0, 355 and 350, and the walk stops
        // at 345.
        while (Math.abs(Math.abs((int)azi_start) - Math.abs((int)azi_end)) >= 7){// marja de eroare
            net.sf.geographiclib.GeodesicData g = net.sf.geographiclib.Geodesic.WGS84.Direct(pt_center.getLatitude(), pt_center.getLongitude(), azi_start, g_tmp_cw_s.s12);
            GeoPoint dest = new GeoPoint(g.lat2, g.lon2);
            rez.add(dest);
            azi_start -= STEP_CURVE_APPROXIMATE;
            if ((int)azi_start < 0)
                azi_start += 360;
            total_iterations++;

            if (total_iterations > 10000){
                flag_error = true;
                break;
            }
        }

        if (flag_error){
            //Curba CCA, reluata cu pas de 1 grad
            azi_start = g_tmp_cw_s.azi1;
            if (azi_start < 0)
                azi_start += 360;
            azi_end = g_tmp_cw_end.azi1;
            if (azi_end < 0)
                azi_end += 360;

            rez.clear();
            rez.add(pt_start);
            int step_precization = STEP_CURVE_APPROXIMATE/STEP_CURVE_APPROXIMATE;
            while (Math.abs(Math.abs((int)azi_start) - Math.abs((int)azi_end)) >= 7){
                net.sf.geographiclib.GeodesicData g = net.sf.geographiclib.Geodesic.WGS84.Direct
                        (
                                pt_center.getLatitude(),
                                pt_center.getLongitude(),
                                azi_start,
                                g_tmp_cw_s.s12
                        );

                GeoPoint dest = new GeoPoint(g.lat2, g.lon2);
                rez.add(dest);
                azi_start -= step_precization;
                if ( (int)azi_start < 0)
                    azi_start += 360;
            }
        }

        // Appending the exact end point joins the arc to the next record without a gap.
        rez.add(pt_end);
        return rez;
    }
}
