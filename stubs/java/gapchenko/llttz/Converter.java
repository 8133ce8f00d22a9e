// Stand-in for the gapchenko llttz library, which is not served: only the members AirMate calls.
// Loads a store of reference points from a stream and answers with the zone of the nearest one.
package gapchenko.llttz;

import gapchenko.llttz.stores.TimeZoneListStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

public class Converter implements IConverter
{
    private final TimeZoneListStore store;

    private Converter(TimeZoneListStore store)
    {
        this.store = store;
    }

    // Reads the reference points (CSV lines "lat,lon,zone id") from the stream and closes it.
    public static IConverter getInstance(Class<? extends TimeZoneListStore> store_class, InputStream in)
            throws IOException, ReflectiveOperationException
    {
        TimeZoneListStore store = store_class.getDeclaredConstructor().newInstance();
        try
        {
            store.load(in);
        }
        finally
        {
            in.close();
        }
        return new Converter(store);
    }

    @Override
    public TimeZone getTimeZone(double lat, double lon)
    {
        String id = store.nearest_zone(lat, lon);
        return id == null ? null : TimeZone.getTimeZone(id);
    }
}
