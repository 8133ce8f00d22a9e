/*
 * Holds one grid point of packed upper-air data, with a long per pressure level that bundles wind
 * components, temperature and humidity. get_wind_data unpacks one level, chosen by index into
 * LEVEL_NAMES, into a WindDataLevel carrying direction, speed, temperature, humidity and the
 * position decoded from geoindex. The static helpers turn a base timestamp plus the fixed forecast
 * offsets into UTC labels.
 */
package com.miriza.airmate.airmate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AirMateWindRecord
{
    /**
     * Index order matches the level mapping in get_wind_data: index 0 reads mb900 and index 13
     * reads mb150.
     */
    public static final String[] LEVEL_NAMES = {"3000ft","5000ft","8000ft","FL100","FL140","FL160","FL180","FL210","FL240","FL270","FL300","FL340","FL390","FL450"};
    /**
     * TS_IDS and TS_DELTAS are parallel, 13 entries each; deltas are the same hour offsets in
     * seconds.
     */
    public static final String[] TS_IDS = {"000","003","006","009","012","015","018","024","036","048","072","096","120"};
    public static final long[] TS_DELTAS = {0L,3*3600L,6*3600L,9*3600L,12*3600L,15*3600L,18*3600L,24*3600L,36*3600L,48*3600L,72*3600L,96*3600L,120*3600L};


    long geoindex; // packed position: (latitude + 90) * 100 in the upper part (x 65536), longitude * 100 in the lower 16 bits
    String clouds;
    String mb950;
    long mb900; // 3000ft
    long mb850; // 5000ft
    long mb750; // 8000ft
    long mb700; // FL100
    long mb600; // FL140
    long mb550; // FL160
    long mb500; // FL180
    long mb450; // FL210
    long mb400; // FL240
    long mb350; // FL270
    long mb300; // FL300
    long mb250; // FL340
    long mb200; // FL390
    long mb150; // FL450

    public AirMateWindRecord()
    {
        geoindex = 0L;
        clouds = "";
        mb950 = "";
        mb900 = 0L;
        mb850 = 0L;
        mb750 = 0L;
        mb700 = 0L;
        mb600 = 0L;
        mb550 = 0L;
        mb500 = 0L;
        mb450 = 0L;
        mb400 = 0L;
        mb350 = 0L;
        mb300 = 0L;
        mb250 = 0L;
        mb200 = 0L;
        mb150 = 0L;
    }

    /**
     * base_ts is in seconds and is multiplied by 1000 for milliseconds; each label has the form
     * "yyyy-MM-dd HH" in UTC with "Z" appended.
     */
    public static String[] get_ts_names(long base_ts)
    {
        String[] ans = new String[TS_DELTAS.length];
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH");
        date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for(int i=0;i<TS_DELTAS.length;i++)
        {
            calendar.setTimeInMillis(1000L * (base_ts+TS_DELTAS[i]));
            ans[i] = date_format.format(calendar.getTime()) + "Z";
        }
        return ans;
    }
    /**
     * An index outside TS_DELTAS gives an empty string.
     */
    public static String get_ts_name(int idx,long base_ts)
    {
        if(idx<0 || idx>=TS_DELTAS.length) return "";
        String ans = "";
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH");
        date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(1000L * (base_ts + TS_DELTAS[idx]));
        ans = date_format.format(calendar.getTime()) + "Z";
        return ans;
    }


    /**
     * Non-static inner class, so every instance belongs to an enclosing AirMateWindRecord. Speed,
     * humidity and temperature start at -1 and geoindex at -1.
     */
    public class WindDataLevel
    {
        long geoindex;
        double direction;
        double speed;
        double lat;
        double lon;
        double humidity;
        double temperature;

        WindDataLevel()
        {
            this.geoindex = -1L;
            this.direction = 0;
            this.speed = -1;
            this.lat = 0;
            this.lon = 0;
            this.humidity = -1d;
            this.temperature = -1d;
        }
    }

    public WindDataLevel get_wind_data(int lvl_idx)
    {
        long ans;
        double u,v,w,theta,speed,direction,lon__,lat__,lon_,lat_,temperature,humidity;
        WindDataLevel wd;
        // Out-of-range levels give null, so the final else below is never reached.
        if(lvl_idx<0 || lvl_idx>=LEVEL_NAMES.length) return null;
        ans=-1L;
        // DECODE U,V WIND COMPONENTS;
        if(lvl_idx==0) ans = this.mb900;
        else if(lvl_idx==1) ans = this.mb850;
        else if(lvl_idx==2) ans = this.mb750;
        else if(lvl_idx==3) ans = this.mb700;
        else if(lvl_idx==4) ans = this.mb600;
        else if(lvl_idx==5) ans = this.mb550;
        else if(lvl_idx==6) ans = this.mb500;
        else if(lvl_idx==7) ans = this.mb450;
        else if(lvl_idx==8) ans = this.mb400;
        else if(lvl_idx==9) ans = this.mb350;
        else if(lvl_idx==10) ans = this.mb300;
        else if(lvl_idx==11) ans = this.mb250;
        else if(lvl_idx==12) ans = this.mb200;
        else if(lvl_idx==13) ans = this.mb150;
        else ans=this.mb900;
        // decode
        // | humidity | temperature+100 of the level | speed (v) | speed (u)
        u = ans & 255L;
        // u and v are signed bytes, in bits 0-7 and 8-15: a stored 240 becomes -16.
        if(u>127d) u-=256d;
        v = (ans & 65280L) >> 8;
        if(v>127d) v-=256d;
        // atan2 gives the math angle of the (u, v) vector; 90 minus it is a compass bearing, and
        // adding 180 turns it into the direction the wind comes from. For u=0, v=-10: -90, then
        // 180, then 360, so 0. A calm wind keeps direction 0.
        w  = Math.sqrt( u*u + v*v );
        direction =0.0;
        if(w>0d)
        {
            theta = Math.atan2(v / w, u / w);
            theta = 90.0 - Math.toDegrees(theta);
            theta += 180d;
            direction = (360.0+theta) % 360.0;
        }
        // 1.94384 is the metres-per-second-to-knots factor.
        speed  = w * 1.94384d;
        // Humidity is everything above bit 23; temperature is bits 16-23 minus 100, so a stored
        // 115 gives 15.
        humidity=(ans & ~16777215L) >> 24;  // decode humidity and temperature
        temperature = ((ans & 16711680L)>>16) - 100L;
        // The upper part holds the latitude and the low 16 bits the longitude, despite the local
        // names. For geoindex 17000*65536+35000: latitude 170-90 = 80, longitude 350, shifted by
        // -360 to -10.
        lon__ = Math.floor(this.geoindex/65536.0);
        lat__ = (this.geoindex - 65536.0*lon__) ;
        lon_ = lat__/100.0;
        if(lon_>180d) lon_ += -360d;
        lat_ = lon__/100.0 - 90d;
        wd = new WindDataLevel();
        wd.geoindex = this.geoindex;
        wd.lon = lon_;
        wd.lat = lat_;
        wd.direction = direction;
        wd.speed = speed;
        wd.humidity = humidity;
        wd.temperature = temperature;
        return wd;
    }

}
