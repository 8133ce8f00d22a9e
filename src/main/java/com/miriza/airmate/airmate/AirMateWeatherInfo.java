/*
 * Plain record for one weather station's report data, including position, measured values, raw
 * METAR/TAF text, timestamps and flags.
 */
package com.miriza.airmate.airmate;

public class AirMateWeatherInfo
{
    int id,flight_category;
    int cloud_coverage;
    long metar_ts,taf_ts,metar_fetch_ts,taf_fetch_ts,flags;
    double longitude,latitude,temperature,dewpoint,visibility,wind_direction,wind_speed,wind_max_speed,lower_cloud_base,lower_cloud_ceiling,pressure;
    String station_code,wx_string,raw_metar,raw_taf,geoindex;


    /**
     * Every number starts at zero and every string empty, except id, which starts at -1, so no
     * field is null after construction.
     */
    public AirMateWeatherInfo()
    {
        this.id=-1;
        this.station_code ="";
        this.geoindex="";
        this.latitude = 0d;
        this.longitude = 0d;
        this.flight_category = 0;
        this.temperature = 0d;
        this.dewpoint = 0d;
        this.visibility = 0d;
        this.wind_direction = 0d;
        this.wind_speed = 0d;
        this.wind_max_speed = 0d;
        this.lower_cloud_base = 0d;
        this.lower_cloud_ceiling = 0d;
        this.cloud_coverage = 0;
        this.wx_string="";
        this.pressure = 0d;
        this.metar_ts = 0L;
        this.taf_ts = 0L;
        this.metar_fetch_ts = 0L;
        this.taf_fetch_ts = 0L;
        this.raw_metar="";
        this.raw_taf="";
        this.flags=0L;
    }
}
