package com.miriza.airmate.airmate;

/**
 * One airport as the backend describes it (get_ap, get_acd, basic data) or a title row of the
 * plates airport list. Natural order is by code.
 */
public class AirMateAirport implements Comparable<AirMateAirport> {
    public String code = "";
    public String iata = "";
    public String name = "";
    public String city = "";
    public String country = "";          // country code
    public String country_aero = "";
    public String continent = "";
    public String region_code = "";
    public String region_name = "";
    public String aip_code = "";
    public String geoindex = "";
    public String address = "";
    public String phone = "";
    public String fax = "";
    public String email = "";
    public String webpage = "";
    public int type = 0;
    public long flags = 0;
    public int scheduled = 0;
    public int timezone = 0;
    public double latitude = 0;
    public double longitude = 0;
    public float elevation = 0;
    public float magnetic_variation = 0;
    public double longest_rwy_len = -1;
    public double longest_rwy_heading = -1;

    // plates airport list display state
    public boolean display_is_title = false;
    public boolean display_current_region = false;
    public boolean display_metadata_running = false;
    public int display_needs_update = 0;

    public AirMateAirport() {
    }

    /**
     * Basic data row: the backend's first field identifies the airport (there is no separate
     * ICAO/IATA field), so it is both code and name; country is the aeronautical country.
     */
    public AirMateAirport(String name, String country_code, String city, String country) {
        this.code = name;
        this.name = name;
        this.country = country_code;
        this.city = city;
        this.country_aero = country;
    }

    // flags bit 0x20000: IFR (georeferenced IFR charts)
    public boolean hasIFR() {
        return (this.flags & 0x20000l) != 0;
    }

    // flags bit 0x10000: georeferenced VFR chart
    public boolean hasVFR() {
        return (this.flags & 0x10000l) != 0;
    }

    @Override
    public int compareTo(AirMateAirport o) {
        return this.code.compareTo(o.code);
    }
}
