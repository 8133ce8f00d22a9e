// Stand-in for the gapchenko llttz library, which is not served: only the members AirMate calls.
package gapchenko.llttz;

import java.util.TimeZone;

public interface IConverter
{
    // Time zone of the reference point nearest to the position, or null when there is none.
    TimeZone getTimeZone(double lat, double lon);
}
