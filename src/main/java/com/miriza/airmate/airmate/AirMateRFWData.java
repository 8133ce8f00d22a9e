/*
 * Groups runway, frequency and waypoint arrays; each stays null until assigned.
 */
package com.miriza.airmate.airmate;

public class AirMateRFWData {
    AirMateRunway[] runways;
    AirMateFrequency[] freqs;
    AirMateWaypoint[] waypoints;

    public AirMateRFWData() {
        runways = null;
        freqs = null;
        waypoints = null;
    }
}
