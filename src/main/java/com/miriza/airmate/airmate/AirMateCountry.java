/*
 * Holds a country's names, AIP code, status and counts of airport kinds, plus display flags.
 * compareTo sorts by long_name, falling back to name when long_name is empty. The copy constructor
 * duplicates all thirteen fields.
 */
package com.miriza.airmate.airmate;

public class AirMateCountry implements Comparable<AirMateCountry>
{
    String elevation;
    String name;
    String long_name;
    String continent;
    String aip_code;
    int status;
    int nb_heliports;
    int nb_airports;
    int nb_seaplanes;
    int nb_ulms;

    public boolean display_is_title;
    public boolean display_metadata_running;
    public boolean display_current_country;

    @Override
    public int compareTo(AirMateCountry country)
    {
        // Compare by long_name, using name in place of an empty long_name
        String key = long_name.equals("") ? name : long_name;
        String other_key = country.long_name.equals("") ? country.name : country.long_name;

        // An empty long_name with name "FR" against long_name "Germany" compares "FR" with
        // "Germany". The comparison is case-sensitive.
        return key.compareTo(other_key);
    }

    /**
     * Starts long_name empty, so compareTo uses name until long_name is filled. The two other
     * display flags keep Java's default of false.
     */
    public AirMateCountry()
    {
        elevation = "";
        name = "";
        long_name = "";
        continent = "";
        aip_code = "";
        status = -1;
        nb_heliports = 0;
        nb_airports = 0;
        nb_seaplanes = 0;
        nb_ulms = 0;
        display_is_title = false;
    }

    /**
     * Strings are copied by reference, which is enough because they are immutable.
     */
    public AirMateCountry(AirMateCountry country)
    {
        this.elevation = country.elevation;
        this.name = country.name;
        this.continent = country.continent;
        this.aip_code = country.aip_code;
        this.long_name = country.long_name;
        this.nb_heliports = country.nb_heliports;
        this.nb_airports = country.nb_airports;
        this.nb_seaplanes = country.nb_seaplanes;
        this.nb_ulms = country.nb_ulms;
        this.status = country.status;
        this.display_is_title = country.display_is_title;
        this.display_metadata_running = country.display_metadata_running;
        this.display_current_country = country.display_current_country;
    }
}
