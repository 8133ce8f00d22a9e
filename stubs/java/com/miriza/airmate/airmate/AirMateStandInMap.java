/*
 * Part of the backend stand-in (see AirMateNativeStandIn): the map's own calls. Terrain tile ids
 * for the profile view are computed from the position; the profile renderer draws nothing.
 */
package com.miriza.airmate.airmate;

import java.util.Locale;

class AirMateStandInMap {

    // Terrain tiles are 1 x 2 degree cells named "q_ab_cd": q the quadrant (a NE, b NW, c SE,
    // d SW), ab the whole degrees of latitude, cd the whole degrees of longitude / 2. Callers pass
    // (lat, lon, 1, 9); the tile holding the point is returned.
    static String[] pv_gtc(double lat, double lon) {
        char q = (char) ('a' + (lat < 0 ? 2 : 0) + (lon < 0 ? 1 : 0));
        int ab = Math.min(89, (int) Math.floor(Math.abs(lat)));
        int cd = Math.min(89, (int) Math.floor(Math.abs(lon) / 2));
        return new String[] {String.format(Locale.US, "%c_%02d_%02d", q, ab, cd)};
    }
}
