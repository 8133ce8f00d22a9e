/*
 * Describes one downloadable map entry as a public record: identity, geographic bounds, pricing
 * level, download state and an optional grouping string. get_price turns price_level into a
 * currency-dependent price. is_grouped and get_grouped_data read the same colon-separated
 * additional_data value. The nested TopoBoundingBox answers inclusive containment tests for a
 * point or a rectangle. Entries sort by country, then by id when both countries are empty.
 */
package com.miriza.airmate.airmate;

public class AirMateTopographicMap implements Comparable<AirMateTopographicMap> {

    public String id = "";

    public double progress = -1.0;

    public String string2 = "";

    public AirMateNativeHandle.PViewTileInfo ti = null;

    public boolean is_tile_pview = false;

    public boolean selected = false;

    public String geographic_scope = "";
    public String geographic_id = "";
    public String description = "";
    public boolean installed_but_update = false;
    public String polygon = "";
    public double min_lat = -1.0;

    public boolean recommended = false;
    public double max_lat = -1.0;
    public double min_lon = -1.0;
    public double max_lon = -1.0;
    public String usage = "";

    public String type = "";
    public String content = "";
    public int min_reso = 0;
    public int max_reso = 0;
    public int price_level = -1;
    public int sub_level = -1;
    public String airac = "";
    public String sequence = "";

    public String from = "";
    /**
     * Unlike the other string fields, to starts as null rather than empty.
     */
    public String to;
    public long size = -1;
    public String url = "";
    public int flags = -1;
    public String country = "";

    public String continent = "";
    public String additional_data = "";

    public String filename = "";
    public int download_status = -1;
    public long date_downloaded = -1;
    public boolean is_title = false;

    public boolean is_airac_db = false;

    /**
     * Level 51 is priced as 55. USD returns the level minus 0.01, for example 51 gives 54.99. Any
     * other currency multiplies by 1.12 and floors first, so level 20 gives floor(22.4) - 0.01 =
     * 21.99. Non-USD levels 51 and 60 skip both branches and keep 59.99. A negative result, such
     * as the default level of -1 giving -1.01, is replaced by 0.99.
     */
    public double get_price(String currency)  {
        double res = 59.99;
        float mul = 1.0f;
        int plevel = price_level;
        float fpricelevel = plevel;
        if (plevel == 51)
            fpricelevel = 55.0f;
        if ("USD".equals(currency))  {
            res = (double)fpricelevel - 0.01;
        } else if (price_level != 51 && price_level != 60) {
            mul = 1.12f;
            int rnd = (int) Math.floor(fpricelevel * (double) mul);
            res = (double)rnd;
            res -= 0.01;
        }
        if (res < 0.0)
            res = 0.99;
        return res;
    }


    /**
     * True only for values like "FILE:a:b" that split into exactly three parts. String.split drops
     * trailing empty parts, so "FILE:a:" yields two parts and is not grouped.
     */
    public boolean is_grouped() {
        if (this.additional_data.equals(""))
            return false;
        if (!this.additional_data.startsWith("FILE:"))
            return false;
        String[] values = this.additional_data.split(":");
        if (values == null)
            return false;
        if (values.length != 3)
            return false;
        return true;
    }

    /**
     * Applies the same checks as is_grouped, then returns part 0, 1 or 2. Part 0 is always "FILE".
     * An out-of-range index or an ungrouped value returns the empty string.
     */
    public String get_grouped_data(int index_where_the_data_is_wanted) {
        if (index_where_the_data_is_wanted < 0 || index_where_the_data_is_wanted > 2)
            return "";
        if (this.additional_data.equals(""))
            return "";
        if (!this.additional_data.startsWith("FILE:"))
            return "";
        String[] values = this.additional_data.split(":");
        if (values == null)
            return "";
        if (values.length != 3)
            return "";

        return values[index_where_the_data_is_wanted];

    }


    public static class TopoBoundingBox {
        double min_lat, max_lat, min_lon, max_lon;

        public TopoBoundingBox(double min_lat, double max_lat, double min_lon, double max_lon) {
            this.min_lat = min_lat;
            this.max_lat = max_lat;
            this.min_lon = min_lon;
            this.max_lon = max_lon;
        }

        /**
         * Every bound is inclusive, so a point lying exactly on an edge counts as inside.
         */
        public boolean contains(double latitude, double longitude) {

            if (latitude < this.min_lat)
                return false;
            if (latitude > this.max_lat)
                return false;

            if (longitude < this.min_lon)
                return false;
            if (longitude > this.max_lon)
                return false;

            return true;

        }

        /**
         * Tests only the (min_lat, min_lon) and (max_lat, max_lon) corners. Because the box is
         * axis-aligned, both corners being inside means the whole rectangle is inside.
         */
        public boolean contains(double min_lat, double max_lat, double min_lon, double max_lon) {

            return (contains(min_lat, min_lon) && contains(max_lat, max_lon));
        }

    }

    @Override
    public int compareTo(AirMateTopographicMap rhs) {
        // Maps without a country sort first and are compared by id among themselves.
        if (this.country.length() < 1 && rhs.country.length() < 1)
            return this.id.compareTo(rhs.id);
        // An empty country sorts before any non-empty one. Two equal non-empty countries return 0
        // without looking at id.
        return this.country.compareTo(rhs.country);

    }


}
