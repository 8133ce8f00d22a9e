/*
 * Holds the fields of one event, all starting at an empty string or -1. is_equal tests a chosen
 * subset of fields for sameness, compareTo orders events by start date for sorting, and get_scope
 * reads the scope text as an integer.
 */
package com.miriza.airmate.airmate;

/**
 * File containing list of fields for the airmate events.
 *
 */

public class AirMateEvent implements Comparable<AirMateEvent> {

    /**
     * The allowed event types.
     */
    public final static int EVENT_TYPE_UNDEFINED = 0;
    /**
     * Type codes run from 0 to 13; a new event keeps event_type at -1, which matches none of them.
     */
    public final static int EVENT_TYPE_AVIATION_EXHIBITION = 1;
    public final static int EVENT_TYPE_LECTURE_CONFERENCE = 2;
    public final static int EVENT_TYPE_AIRSHOW = 3;
    public final static int EVENT_TYPE_AVIATION_COMPETITION = 4;
    public final static int EVENT_TYPE_AVIATION_COURSE = 5;
    public final static int EVENT_TYPE_TRAINING = 6;
    public final static int EVENT_TYPE_AVIATION_CLUB_MEETING = 7;
    public final static int EVENT_TYPE_GENERAL_INFORMATION = 8;
    public final static int EVENT_TYPE_CONGRESS = 9;
    public final static int EVENT_TYPE_ORGANIZED_TRIP = 10;
    public final static int EVENT_TYPE_WEBINAR = 11;
    public final static int EVENT_TYPE_FLY_IN = 12;
    public final static int EVENT_TYPE_OPEN_HOUSE = 13;

    String name;
    String body;
    String address;
    String geoindex;
    String zip_code;
    String city;
    String country_code;
    String language_code;
    String airport_code;
    String location_code;
    String picture_url;
    String phone;
    String mail;
    String web;
    String scope;
    long start_date;
    long end_date;
    int event_status;
    int body_type;
    int event_type;
    int priority;
    int nb_ratings;
    int total_ratings;
    int nb_likes;
    int nb_dislikes;
    double lon;
    double lat;
    double distance;

    /**
     * Strings start empty rather than null, so the equals calls in is_equal and get_scope work on
     * a default object.
     */
    public AirMateEvent() {

        // set everything to default.
        name = "";
        body = "";
        address = "";
        geoindex = "";
        zip_code = "";
        city = "";
        country_code = "";
        language_code = "";
        airport_code = "";
        location_code = "";
        picture_url = "";
        phone = "";
        mail = "";
        web = "";
        scope = "";
        start_date = -1;
        end_date = -1;
        event_status = -1;
        body_type = -1;
        event_type = -1;
        priority = -1;
        nb_ratings = -1;
        total_ratings = -1;
        nb_likes = -1;
        nb_dislikes = -1;
        lon = -1;
        lat = -1;
        distance = -1;
    }

    /**
     * Only name, body, geoindex, airport, location, web, coordinates and the two dates are
     * compared; city, ratings, likes and the rest are ignored. Coordinates must match exactly, and
     * a null string in other would throw.
     */
    public boolean is_equal(AirMateEvent other) {

        // if any of them is different we return false.
        if (other.name.equals(name) == false)
            return false;
        if (other.body.equals(body) == false)
            return false;
        if (other.geoindex.equals(geoindex) == false)
            return false;
        if (other.airport_code.equals(airport_code) == false)
            return false;
        if (other.location_code.equals(location_code) == false)
            return false;
        if (other.web.equals(web) == false)
            return false;
        if (other.lon != lon)
            return false;
        if (other.lat != lat)
            return false;
        if (other.start_date != start_date)
            return false;
        if (other.end_date != end_date)
            return false;

        return true;
    }

    /**
     * Empty or non-numeric text both give -1, e.g. "12" gives 12, "abc" gives -1, so a stored "-1"
     * cannot be told apart.
     */
    public int get_scope() {

        if (scope.equals(""))
            return -1;

        int val = -1;
        try {
            val = Integer.parseInt(scope);
        } catch (Exception ignored) {}

        return val;
    }

    @Override
    public int compareTo(AirMateEvent o) {
        // Sorts ascending by start_date, so default -1 dates come first; two events with the same
        // start compare as 0 even when is_equal is false.
        return Long.compare(this.start_date, o.start_date);
    }
}
