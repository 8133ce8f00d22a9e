/*
 * Writes a flight's GPX file incrementally. open, or the constructor that takes a path, creates
 * the file and writes the XML header, metadata with the current time, optional waypoints and an
 * open trk and trkseg; each write_record then appends one trkpt stamped with the current time, and
 * close appends the closing tags and releases the writer. is_opened is true only while the writer
 * exists, so records are rejected before open and after close. Static helpers build recording
 * paths under the app's gpx directory, report whether a recorded file holds track points, and
 * delete files that are not in a kept set.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class AirMateGpxRecorder {

    private Resources res = null;
    private File output_file = null;
    private FileOutputStream output_fos = null;
    private OutputStreamWriter output_osw = null;
    /**
     * Reset to empty by close, so it names a file only while recording.
     */
    public String output_path = "";
    /**
     * Supplies the track name and waypoints to write_prefix; cleared by close.
     */
    private AirMateFlight flight = null;
    /**
     * Counts trkpt elements appended since the last open; reset by close.
     */
    private int nb_pts = 0;
    public static final String GPX_DIRNAME = "gpx";
    private static final String GPX_AIRMATE_VENDOR_URL = "https://www.vendor.example/";
    private static final String GPX_AIRMATE_CREATOR_DESC = "AirMate Android 1.6.1";
    private static final String GPX_AIRMATE_CREATOR_XMLDESC = "airmate-android-1.6.1";

    /**
     * Errors are not reported: on any failure the recorder closes itself, so callers check
     * is_opened. createNewFile returns false without error when the file exists, and
     * FileOutputStream then truncates it. A close after a failed header still appends the closing
     * tags.
     */
    public AirMateGpxRecorder(Resources _res, String _output_path, AirMateFlight _flight)
    {
        super();
        res = _res;
        try {
            output_file = new File(_output_path);
            output_file.createNewFile();
            output_fos = new FileOutputStream(output_file);
            output_osw = new OutputStreamWriter(output_fos);
            output_path = _output_path;
            flight = _flight;
            nb_pts = 0;
            if (!write_prefix()) close();
        } catch (Exception ex) {
            close();
        }
    }

    /**
     * Creates a recorder with no file; open must succeed before write_record accepts points.
     */
    public AirMateGpxRecorder(Resources _res)
    {
        super();
        res = _res;
        output_file = null;
        output_fos = null;
        output_osw = null;
        output_path = "";
        flight = null;
        nb_pts = 0;
    }

    /**
     * The closing tags are appended only while the writer exists, so a second close does not
     * repeat them. Returns the suffix result, or false if a close throws, in which case the
     * remaining fields are not reset.
     */
    public boolean close() {
        boolean ok = true;

        try {
            if (output_osw != null) {
                ok = write_suffix();
                // Closing the writer flushes its buffered characters into the file stream before
                // closing it.
                output_osw.close();
                output_osw = null;
            }

            if (output_fos != null) {
                output_fos.flush();
                output_fos.close();
                output_fos = null;
            }

            if (output_file != null)
                output_file = null;

            if (flight != null)
                flight = null;

            output_path = "";
            nb_pts = 0;

        } catch (Exception ex) {
            return false;
        }

        return ok;
    }

    /**
     * Returns false without a flight. The header, metadata time, optional waypoints and the open
     * trk and trkseg must all precede the first trkpt appended by write_record.
     */
    private boolean write_prefix() {
        boolean ok = true;
        if (flight == null)
            return false;

        try {

	        // <?xml version="1.0" encoding="UTF-8" standalone="no" ?>
            //<gpx xmlns="http://www.topografix.com/GPX/1/1" creator="airmate-android-1.6.1" version="1.1" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd">
	        // </gpx>
            ok = false;
            output_osw.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
            output_osw.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"" + GPX_AIRMATE_CREATOR_XMLDESC + "\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

            // Metadata
            output_osw.append("  <metadata>\n    <link href=\"" + GPX_AIRMATE_VENDOR_URL + "\">\n      <text>" + GPX_AIRMATE_CREATOR_DESC + "</text>\n    </link>\n");
            // The timestamp may be in seconds or milliseconds; get_iso8601_utc_date tells them
            // apart by size.
            String ts = get_iso8601_utc_date(AirMateApplication.get_ts());
            output_osw.append("    <time>" + ts + "</time>\n");
            output_osw.append("  </metadata>\n");

            // Add waypoints at start-end
            if (flight.origin_wpt != null && flight.destination_wpt != null)
                if (!write_waypoints()) return false;

		    // <trk>
		    //  <name>AMFLIGHT</name>
		    //  <trkseg>
		    //
		    // </trkseg>
		    // </trk>
            ok = true;
            // append returns the writer itself, so these checks always pass; a failing write
            // throws instead and the catch yields false.
            ok = ok && (output_osw.append("  <trk>\n    <name>" + get_escaped(flight.name) + "</name>\n") != null);
            ok = ok && (output_osw.append("    <trkseg>\n") != null);
            return ok;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes the origin, then one wpt for each route item of type 1, 2 or 3, then the destination.
     * Such items are matched in order to the flight's points through nxt_path_cnt, so the first of
     * them takes point 0, the second point 1, and so on.
     */
    private boolean write_waypoints() {
        boolean ok = true;
        if (flight == null)
            return false;

        // Origin, route points and destination are only written when both ends are known
        if (flight.origin_wpt == null || flight.destination_wpt == null)
            return false;

        try {

            // Origin airport (start)
            // Code: airport
            // Name: Airport - (airport full name)
            String airport_name = res.getString(R.string.airport) + " - " + flight.origin_wpt.name;
            if (!write_waypoint(flight.origin_wpt.identification, res.getString(R.string.origin), airport_name, flight.origin_wpt.latitude, flight.origin_wpt.longitude))
                return false;

            // Add all the other points
            int nxt_path_cnt = 0;
            for (int i = 0; i < flight.path_str.size(); i++) {
                AirMateFlight.RouteItem item = flight.path_str.get(i);
                if (item == null)
                    continue;

                if (item.type == 1 || item.type == 2 || item.type == 3) {
                    String wpt_code = item.desc.trim();
                        // Code: (item code)
                        // Name: --
                    AirMateGeoPoint pt = flight.get(nxt_path_cnt);
                    // Advanced before the null check, so an item whose point is missing does not
                    // shift later items onto the wrong coordinates.
                    nxt_path_cnt++;
                    if (pt == null)
                        continue;
                    if (!write_waypoint(wpt_code, "", "", pt.pt.getLatitude(), pt.pt.getLongitude()))
                        return false;
                }
            }

            // Destination airport (end)
            // Code: airport
            // Name: Airport - (airport full name)
            airport_name = res.getString(R.string.airport) + " - " + flight.destination_wpt.name;
            if (!write_waypoint(flight.destination_wpt.identification, res.getString(R.string.destination), airport_name, flight.destination_wpt.latitude, flight.destination_wpt.longitude))
                return false;

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    private boolean write_waypoint(String code, String comment, String name, double lat, double lon) {
        boolean ok = true;
        try {
            // <wpt lat="XX.XXX" lon="YY.YYYY">
            //   <name>
            //   <cmt>
            //   <desc>
            // </wpt>

            ok = false;
            // Doubles are concatenated through Double.toString, which always uses a dot, and
            // prints magnitudes below 0.001 in E notation such as 1.0E-4.
            output_osw.append("  <wpt lat=\"" + lat + "\" lon=\"" + lon + "\">\n");
            output_osw.append("    <name>" + get_escaped(code) + "</name>\n");
            // An empty comment or name omits cmt or desc; route points between the two ends pass
            // both empty.
            if (!comment.equals("")) output_osw.append("    <cmt>" + get_escaped(comment) + "</cmt>\n");
            if (!name.equals("")) output_osw.append("    <desc>" + get_escaped(name) + "</desc>\n");
            output_osw.append("  </wpt>\n");
            ok = true;
            return ok;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Values without <, > or & pass unchanged. Otherwise any ]]> is removed so it cannot end the
     * section early, and "A&B" becomes <![CDATA[A&B]]>.
     */
    private String get_escaped(String val) {
        // XML special chars: wrap the value in a CDATA section
        if (!val.contains("<") && !val.contains(">") && !val.contains("&"))
            return val;
        val = val.replace("]]>", "");
        return "<![CDATA[" + val + "]]>" ;
    }

    /**
     * Closes the elements opened by write_prefix; only close calls it.
     */
    private boolean write_suffix() {
        boolean ok = true;
        try {
            // Close trkseg & trk
            ok = false;
            output_osw.append("    </trkseg>\n");
            output_osw.append("  </trk>\n");
            output_osw.append("</gpx>\n");
            ok = true;
            return ok;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null flight is rejected before the current file is touched. Otherwise any current file is
     * closed with its suffix first; on failure the recorder is left closed and false is returned.
     */
    public boolean open(String _output_path, AirMateFlight _flight) {
        if (_flight == null)
            return false;

        close();

        try {
            output_file = new File(_output_path);
            output_file.createNewFile();
            output_fos = new FileOutputStream(output_file);
            output_osw = new OutputStreamWriter(output_fos);
            output_path = _output_path;
            flight = _flight;
            nb_pts = 0;
            if (!write_prefix()) {
                close();
                return false;
            }
        } catch (Exception ex) {
            close();
            return false;
        }

        return true;
    }

    public boolean is_opened() {
        return (output_osw != null);
    }

    /**
     * Each point gets the time of the call, not a time carried by the caller's location.
     */
    public boolean write_record(double lat, double lon, double elevation_m) {
        if (!is_opened())
            return false;

        try {
            // <trkpt lat="XX.XXX" lon="YY.YYYY">
            //   <ele>XXXX</ele>
            //   <time>...</time>
            // </trkpt>
            output_osw.append("<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">");
            // An elevation of 0 or below omits ele; write_record(Location) passes -1 when the fix
            // has no altitude, and a value of exactly 0 m is dropped too.
            if (elevation_m > 0)
                output_osw.append("<ele>" + elevation_m + "</ele>");

            // Add timestamp
            String ts = get_iso8601_utc_date(AirMateApplication.get_ts());
            output_osw.append("<time>" + ts + "</time>");
            output_osw.append("</trkpt>\n");
            // Counts only appends that did not throw; the writer may still hold them in its buffer
            // until close.
            nb_pts++;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean write_record(GeoPoint pt, double elevation_m) { return write_record(pt.getLatitude(), pt.getLongitude(), elevation_m); }

    public boolean write_record(Location location) {
        double elevation = -1;
        if (location.hasAltitude()) elevation = location.getAltitude();
        return write_record(location.getLatitude(), location.getLongitude(), elevation);
    }

    // Formats a timestamp (seconds or milliseconds) as an ISO 8601 UTC date
    private String get_iso8601_utc_date(long dt) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Values up to 100000000000 are taken as seconds, so 1700000000 becomes 1700000000000 ms,
        // while a 13-digit millisecond value passes unchanged.
        if (dt <= 100000000000L) // small values are taken as seconds
                dt *= 1000;

        Date date = new Date(dt);

        if (null == tz) return "";

        SimpleDateFormat df = null;
        try {
            // Locale.US keeps ASCII digits on any device. XXX prints Z for UTC, so output ends
            // like T12:00:00.000Z.
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        } catch (Exception ex) {
            ;
        }

        // Fallback when the XXX pattern is not supported
        if (df == null)
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

        if (df == null)
            return "";

        df.setTimeZone(tz);
        return df.format(date);
    }

    // Delete recorded GPX files whose names are not in the given set
    public static void cleanup_gpx_records(Context ctx, HashSet<String> valid_recorded_flights) {
        // Deletes each file in the gpx directory whose bare name is missing from the set, so the
        // set must hold names such as 123.gpx rather than paths. A null set, a missing directory
        // or a failed listing leaves every file in place, and failed deletes are ignored.
        if (valid_recorded_flights == null)
            return;

        try {
            String data_dir = ctx.getFilesDir().getAbsolutePath() + File.separator + GPX_DIRNAME;
            File dir = new File(data_dir);

            if (!dir.exists())
                return;

            File[] list = dir.listFiles();
            if (list == null)
                return;

            for (int i = 0; i < list.length ; i++) {
                if (!valid_recorded_flights.contains(list[i].getName()))
                    list[i].delete();
            }
        } catch (Exception ex) {
            return;
        }
    }

    // GPX file is used to determine if the gps trail box should be shown or not
    // -1 = file does not exist or cannot be read
    // 0 = file exists without track points
    // 1 = file exists with track points
    public static int get_gpx_info(Context ctx, long past_ts) {
        // Looks up gpx/<past_ts>.gpx and scans it line by line for <trkpt; write_record ends each
        // point with a newline, so every point starts a line.
        if (past_ts <= 0)
            return -1;

        // The name is the bare timestamp, so 1700000000 gives 1700000000.gpx.
        String gpx_file_name = Long.toString(past_ts) + ".gpx";
        String data_dir = ctx.getFilesDir().getAbsolutePath() + File.separator + GPX_DIRNAME;

        try {
            // Does the file exists?
            File gpx_file = new File(data_dir, gpx_file_name);
            if (!gpx_file.exists())
                return -1;

            FileInputStream fis = new FileInputStream(gpx_file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            String line = reader.readLine();
            while (line != null) {
                // Stops at the first match; a file holding only the header, waypoints and an empty
                // trkseg returns 0.
                if (line.contains("<trkpt")) {
                    reader.close();
                    fis.close();
                    return 1;
                }

                line = reader.readLine();
            }

            reader.close();
            fis.close();
            return 0;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int nb_records() { return nb_pts; }

    // Format gpx/<recording ts><7-digit serial>.gpx
    public static String buildRecordingFilePath(AirMateApplication ctx, AirMatePastFlight flight) {
        // Returns null for a recording time of 0 or less, when the directory cannot be created, or
        // on any error. The serial is zero-padded to seven digits, so time 1700000000 with serial
        // 42 gives 17000000000000042.gpx.
        if (flight.ts_recorded <= 0)
            return null;

        try {
            String data_dir = ctx.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + AirMateGpxRecorder.GPX_DIRNAME;
            File dir = new File(data_dir);

            if (!dir.exists())
                dir.mkdir();

            // Checked again because mkdir can fail and its result is not used.
            if (!dir.exists())
                return null;

            // Build file name: <recording ts><serial>.gpx
            String nat_suffix = String.format("%07d", ctx.nat_hnd.get_sn());
            StringBuffer gpx_file = new StringBuffer(128).append(data_dir).append(File.separator)
                    .append(Long.toString(flight.ts_recorded)).append(nat_suffix).append(".gpx");
            return gpx_file.toString();
        }
        catch(Exception ex) {
            return null;
        }
    }
}
