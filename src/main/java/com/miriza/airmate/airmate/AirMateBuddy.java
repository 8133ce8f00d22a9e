/*
 * Holds a buddy profile built on CommunityItem, with is_buddy set and sentinel defaults in the
 * constructor. parse_buddies_list turns a comma-separated list of id:status pairs into a map.
 * compareTo sorts buddies by distance and then by nickname.
 */
package com.miriza.airmate.airmate;

import java.util.HashMap;

public class AirMateBuddy extends CommunityItem implements Comparable<AirMateBuddy>
{
    boolean instructor_mode = false;
    int id;
    String nickname;
    int gender;
    int age;
    String home_airport;
    String home_country;
    double distance;
    String language;
    String geoindex;
    int license;
    int reputation;
    String preferred_airports;
    int flags2;
    int ir_rated;
    String communities;
    String picture; // picture file

    public AirMateBuddy()
    {
        is_buddy = true;
        id = -1;
        nickname = "";
        gender = -1;
        age = -1;
        home_airport = "";
        home_country = "";
        distance = 0.0;
        language = "";
        geoindex = "";
        license = -1;
        reputation = 0;
        preferred_airports = "";
        flags2 = 0;
        ir_rated = -1;
        communities = "";
        picture = "";
    }

    /**
     * Turns "12:1, 7:4, x:2, 5:3" into {12=1, 5=3}. The 7 is dropped because its status is above
     * 3, and the x fails to parse and becomes -1. When an id appears twice, the later entry
     * overwrites the earlier one.
     */
    public static HashMap<Integer, Integer> parse_buddies_list (String mylist)
    {
        HashMap<Integer, Integer> out = new HashMap<Integer, Integer>();
        if (mylist.trim().equals("")) return out;
        String[] lists = mylist.trim().split(",");
        if (lists==null) return out;
        for (int i=0; i< lists.length; i++)
        {
            String[] entry = lists[i].trim().split(":");

            // Entries that do not split into exactly two parts on ":" are skipped.
            if ((entry!=null) && (entry.length==2))
            {
                int buddy = -1;
                int status = -1;
                try { buddy = Integer.parseInt(entry[0].trim()); } catch (Exception ex) { buddy = -1; }
                try { status = Integer.parseInt(entry[1].trim()); } catch (Exception ex) { status = -1; }
                // Only positive buddy ids with a status from 1 to 3 are kept.
                if ((buddy<=0) || (status<=0) || (status>3)) continue;
                out.put(buddy, status);
            }
        }
        return out;
    }

    @Override
    public int compareTo(AirMateBuddy buddy2)
    {
        // Positive distances sort ascending, and a zero distance sorts before a positive one.
        // Ties, two zeros, or a negative distance fall back to nickname order.
        if ((this.distance>0) && (buddy2.distance>0))
        {
            if (this.distance > buddy2.distance) return 1;
            else if (this.distance < buddy2.distance) return -1;
        }
        else if ((this.distance>0) && (buddy2.distance==0)) return 1;
        else if ((this.distance == 0) && (buddy2.distance > 0)) return -1;

        return this.nickname.compareTo(buddy2.nickname);
    }

}
