/*
 * Holds a chart's name and URL, both empty until set.
 */
package com.miriza.airmate.airmate;

public class AirMateWeatherChart
{
    String url;
    String name;

    public AirMateWeatherChart()
    {
        url = "";
        name = "";
    }
}
