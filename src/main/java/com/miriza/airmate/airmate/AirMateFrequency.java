/*
 * Holds one frequency entry as three public strings, each starting empty rather than null.
 */
package com.miriza.airmate.airmate;

public class AirMateFrequency {
    public String type;
    public String frequency;
    public String callsign;

    public AirMateFrequency() {
        super();
        type = "";
        frequency = "";
        callsign = "";
    }
}
