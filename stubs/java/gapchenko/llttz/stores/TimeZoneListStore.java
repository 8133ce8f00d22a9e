// Stand-in for the gapchenko llttz library, which is not served: only the members AirMate calls.
// A plain list of reference points (latitude, longitude, IANA zone id) searched for the nearest one
// by great-circle distance.
package gapchenko.llttz.stores;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class TimeZoneListStore
{
    private final ArrayList<double[]> points = new ArrayList<>();
    private final ArrayList<String> zones = new ArrayList<>();

    public TimeZoneListStore()
    {
    }

    // Lines "lat,lon,zone id"; empty lines and lines starting with '#' are skipped.
    public void load(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null)
        {
            line = line.trim();
            if (line.equals("") || line.startsWith("#")) continue;
            String[] parts = line.split(",");
            if (parts.length < 3) continue;
            try
            {
                double lat = Double.parseDouble(parts[0].trim());
                double lon = Double.parseDouble(parts[1].trim());
                points.add(new double[] {lat, lon});
                zones.add(parts[2].trim());
            }
            catch (NumberFormatException e)
            {
                // not a data line
            }
        }
    }

    public String nearest_zone(double lat, double lon)
    {
        String best = null;
        double best_d = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++)
        {
            double d = central_angle(lat, lon, points.get(i)[0], points.get(i)[1]);
            if (d < best_d)
            {
                best_d = d;
                best = zones.get(i);
            }
        }
        return best;
    }

    // Haversine central angle in radians between two positions in degrees.
    private static double central_angle(double lat1, double lon1, double lat2, double lon2)
    {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
