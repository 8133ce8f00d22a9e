/*
 * Holds a record with identity, location, contact, rating and timing fields, all public and
 * defaulting to empty strings or -1 so unset values stand apart. compareTo sorts items by
 * nearby_distance first and by name otherwise.
 */
package com.miriza.airmate.airmate;

public class AirMateAssociatedData implements Comparable<AirMateAssociatedData>
{
    /**
     * nearby_distance drives compareTo, where zero means no distance known.
     */
    public boolean nearby_mode = false;
    public double nearby_distance = 0;

    public String id = "";
    public String strid = "";
    public String name = "";
    public String airport = "";
    public String creator = "";
    public String owner = "";
    public String description = "";
    public String description_language = "";
    public String picture_file = "";
    public String language = "";
    public String geoindex = "";
    public String continent = "";
    public String country = "";
    public String region = "";
    public String municipality = "";
    public String payload = "";
    public String web = "";
    public String email = "";
    public String phone = "";
    public String mobile = "";
    public String fax = "";
    public String sita = "";
    public String additional_data = "";

    /**
     * A value of -1 marks a number that has not been set.
     */
    public double distance = -1;
    public double latitude = -1;
    public double longitude = -1;
    public int type = -1;
    public String subtype = "";
    public int ad_type = -1;
    public int ad_reference = -1;
    public int total_ratings = -1;
    public int nbr_ratings = -1;
    public int nbr_likes = -1;
    public int nbr_dislikes = -1;
    public int timezone = -1;
    public long created_time = -1;
    public long expiration_time = -1;
    public long ad_expiration_time = -1;
    public AirMateAircraft.FuelType fuel_type = AirMateAircraft.FuelType.Unknown;
    public int flags = -1;

    @Override
    public int compareTo(AirMateAssociatedData data2)
    {
        // Two positive distances sort ascending. A zero distance sorts before a positive one, so 0
        // versus 5.0 gives -1. Equal distances, two zeros, or any negative distance fall through
        // to comparing by name.
        if ((this.nearby_distance > 0) && (data2.nearby_distance > 0))
        {
            if (this.nearby_distance > data2.nearby_distance) return 1;
            else if (this.nearby_distance < data2.nearby_distance) return -1;
        }
        else if ((this.nearby_distance > 0) && (data2.nearby_distance == 0)) return 1;
        else if ((this.nearby_distance == 0) && (data2.nearby_distance > 0)) return -1;

        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
        return this.name.compareTo(data2.name);
    }

}
