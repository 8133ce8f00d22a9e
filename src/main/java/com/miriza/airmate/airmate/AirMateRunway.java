/*
 * Holds one runway's identifier, heading, surface and lda as text, and a numeric length that
 * starts at -1.0 until set.
 */
package com.miriza.airmate.airmate;

public class AirMateRunway {
    public String ident;
    public String heading;
    public double length;
    public String surface;
    public String lda;

    public AirMateRunway() {
        ident = "";
        heading = "";
        length = -1.0;
        surface = "";
        lda = "";
    }
}
