package com.miriza.airmate.airmate;

/**
 * A plain data holder. Strings start empty and numbers start at 0, so a fresh instance has no null
 * fields.
 */
public class AirMateNOTAM {
    public String original_id = "";        // NOTAM original ID
    public String affected_location = "";     // Airport/waypoint/etc ICAO
    public int kind = 0;              // NOTAM kind
    public String description = "";        // Description of NOTAM in english
    public String description_localized = "";        // Original description of NOTAM (in latin alphabet, localized)
    public String lower = "";        // Lower altitude
    public String upper = "";        // Upper altitude
    public long start_date = 0L;         // Start date
    public long end_date = 0L;         // End date
    public String url = "";        // Notam Url
    public long flags = 0L;    // Flags

    public String fir = "";        // Where the Notam originated
    public int zone_type = 0;         // Zone type (far, near, on)
    public String workhr = "";        // Workhour
}
