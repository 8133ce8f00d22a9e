/*
 * Describes a weather chart source whose URLs are built by substituting chosen argument values
 * into url_format. Each entry of args is the list of allowed values for one numbered placeholder.
 */
package com.miriza.airmate.airmate;

import java.util.ArrayList;
import java.util.HashMap;

public class AirMateWeatherChartSource
{
    ArrayList<AirMateWeatherChart> charts;
    ArrayList<ArrayList<String>> args;
    ArrayList<ArrayList<String>> names;
    int type;
    String url_format;
    HashMap<Integer,ArrayList<String[]>> exceptions;

    public AirMateWeatherChartSource()
    {
        this.args = new ArrayList<ArrayList<String>>();
        this.names = new ArrayList<ArrayList<String>>();
        this.charts = new ArrayList<AirMateWeatherChart>();
        this.type = -1;
        this.url_format = "";
        this.exceptions = new HashMap<Integer,ArrayList<String[]>> ();
    }


    /**
     * argIds[i] selects a value from args.get(i) that replaces "%{i+1}s". For example, url_format
     * "x_%1s_%2s" with args [["a","b"],["c"]] and argIds {1,0} gives "x_b_c". An empty string
     * comes back for types other than 1 or 2, a count mismatch, or an index out of range.
     */
    public String get_formatted_url(Integer[] argIds)
    {
        String url = this.url_format;
        if(this.type!=1 && this.type!=2) return "";
        if(argIds.length != this.args.size()) return "";
        for(int i=0; i<this.args.size(); i++)
        {
            if(argIds[i]<0  || argIds[i]>=this.args.get(i).size()) return "";
            url = url.replace("%" + Integer.toString(i+1) + "s" , this.args.get(i).get(argIds[i]));
        }
        return url;
    }
}
