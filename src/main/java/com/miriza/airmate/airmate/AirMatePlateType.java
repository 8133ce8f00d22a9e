/*
 * Wraps a plate category code: display_name turns it into a localized label, and compareTo sorts
 * lists with a few ranked codes first, unranked codes in the middle and a few ranked codes last.
 */
package com.miriza.airmate.airmate;

import android.content.res.Resources;

public class AirMatePlateType implements Comparable<AirMatePlateType> {
    /**
     * Category code such as "VAC" or "SID"; it must not be null, since display_name and compareTo
     * call equals on it.
     */
    public String value;

    public AirMatePlateType() {
        value = "";
    }

    /**
     * Known codes map to string resources; any other code is returned unchanged as its own label.
     */
    public String display_name(Resources ress) {
        if(value.equals("VAC"))
            return ress.getString(R.string.plates_vac);
        else if(value.equals("VFR"))
            return ress.getString(R.string.plates_vac);
        else if(value.equals("ADC"))
            return ress.getString(R.string.plates_adc);;
        if(value.equals("AOC"))
            return ress.getString(R.string.plates_aoc);
        if(value.equals("GMC"))
            return ress.getString(R.string.plates_gmc);
        if(value.equals("HEL"))
            return ress.getString(R.string.plates_hel);
        if(value.equals("ATCSMAC"))
            return ress.getString(R.string.plates_atcsmac);
        if(value.equals("TAXI"))
            return ress.getString(R.string.plates_taxi);
        if(value.equals("SID"))
            return ress.getString(R.string.plates_sid);
        if(value.equals("IAC"))
            return ress.getString(R.string.plates_iac);
        if(value.equals("IAP"))
            return ress.getString(R.string.plates_iap);
        if(value.equals("STAR"))
            return ress.getString(R.string.plates_star);
        if(value.equals("DP"))
            return ress.getString(R.string.plates_dp);
        if(value.equals("AHS"))
            return ress.getString(R.string.plates_ahs);
        if(value.equals("APD"))
            return ress.getString(R.string.plates_apd);
        if(value.equals("PATC"))
            return ress.getString(R.string.plates_patc);
        if(value.equals("PDC"))
            return ress.getString(R.string.plates_pdc);
        if(value.equals("HOT"))
            return ress.getString(R.string.plates_hot);
        if(value.equals("LAH"))
            return ress.getString(R.string.plates_lah);
        if(value.equals("MIN"))
            return ress.getString(R.string.plates_min);
        if(value.equals("ODP"))
            return ress.getString(R.string.plates_odp);
        if(value.equals("OTHER"))
            return ress.getString(R.string.plates_other);
        if(value.equals("DATA"))
            return ress.getString(R.string.plates_data);
        if(value.equals("AFD"))
            return ress.getString(R.string.plates_afd);
        if(value.equals("TEXT"))
            return ress.getString(R.string.plates_text);
        if(value.equals("NOTUSE"))
            return ress.getString(R.string.plates_data);

        return value;
    }

    /**
     * Ranks 1 to 6 sort before unranked codes, and unranked codes sort before ranks above 100.
     * Equal ranks, or two unranked codes, fall back to string order. For example, VAC (1) precedes
     * IAC (0), IAC precedes OTHER (103), and DATA and TEXT (both 102) compare alphabetically.
     */
    @Override
    public int compareTo(AirMatePlateType another) {
        if(value.equals(another.value))
            return 0;

        int ord_a = get_ordering_value_catname();
        int ord_b = another.get_ordering_value_catname();

        if(ord_a != 0 && ord_b != 0) {
            if(ord_a == ord_b)
                return value.compareTo(another.value);

            return ord_b > ord_a ? -1 : 1;
        }

        if(ord_a != 0)
            return ord_a > 100 ? 1 : -1;

        if(ord_b != 0)
            return ord_b > 100 ? -1 : 1;

        return value.compareTo(another.value);
    }

    /**
     * Returns 0 for any code without a fixed position; compareTo places values above 100 after the
     * unranked codes.
     */
    private int get_ordering_value_catname() {
        if(value.equals("VAC"))
            return 1;
        else if(value.equals("VFR"))
            return 2;
        else if(value.equals("ADC"))
            return 3;
        if(value.equals("AOC"))
            return 4;
        if(value.equals("TAXI"))
            return 5;
        if(value.equals("SID"))
            return 6;
        if(value.equals("DATA"))
            return 102;
        if(value.equals("TEXT"))
            return 102;
        if(value.equals("OTHER"))
            return 103;

        return 0;
    }

}
