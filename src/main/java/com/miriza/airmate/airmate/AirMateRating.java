/*
 * Holds one rating with its author name, comment, date and data id; rating starts at -1.0 until
 * set.
 */
package com.miriza.airmate.airmate;

public class AirMateRating {
    double rating;
    String name;
    String comment;
    String date;

    String data_id;

    public AirMateRating() {
        rating = -1.0;
        name = "";
        comment = "";
        date = "";
        data_id = "";
    }
}
