/*
 * Part of the backend stand-in (see AirMateNativeStandIn): the aircraft-type pictures. A type of
 * the catalogue (adb.db) has its picture on the stand-in's loopback server: one plain placeholder
 * GIF, stubs/seed/aircraft/type.gif, for every type.
 */
package com.miriza.airmate.airmate;

class AirMateStandInAircraft {

    static final String PICTURE = "aircraft/type.gif";

    // the picture URL of a type code; "" for a code the catalogue does not know
    static String picture_url(AirMateNativeStandIn.Device d, String code) {
        if (d.adb.acpprof(code).length == 0) return "";
        return AirMateStandInHttp.url(PICTURE);
    }
}
