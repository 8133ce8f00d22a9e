/*
 * Extends CommunityItem with numeric and string fields for one entry, all starting at zero or the
 * empty string, and orders entries by nickname alone.
 */
package com.miriza.airmate.airmate;

public class AirMateSummaryGeneralData extends CommunityItem implements Comparable<AirMateSummaryGeneralData> {
    int id = 0;

    int subscriber_id = 0;
    String nickname = "";
    String data_type = "";
    String identifier = "";
    long ts_creation = 0;
    long ts_updated = 0;
    String geoindex = "";
    String desc = "";
    int data_format = 0;
    int picture_format = 0;
    int state = 0;
    int access_rights = 0;
    int flags = 0;
    String index1 = "";
    String index2 = "";
    String index3 = "";

    /**
     * String.compareTo on nickname is case-sensitive and compares UTF-16 code units, so entries
     * with equal nicknames compare as 0 whatever their id.
     */
    public int compareTo(AirMateSummaryGeneralData rhs) {
        return this.nickname.compareTo(rhs.nickname);
    }

}
