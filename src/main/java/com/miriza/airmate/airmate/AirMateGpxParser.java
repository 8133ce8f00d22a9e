/*
 * Reads track points from a GPX file with Android's XML pull parser. Callers open the file, which
 * positions the parser on the root tag, then call read_file to collect the points, then close to
 * release the stream. read_file walks the whole document, passes through trk and trkseg, and hands
 * each trkpt to read_track_point, which takes lat and lon from attributes and ele and time from
 * child elements; times become epoch seconds. Points without a valid time are dropped, and any
 * parse error makes read_file return an empty list.
 */
package com.miriza.airmate.airmate;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AirMateGpxParser {

    public AirMateGpxParser() {
        super();
    }

    /**
     * Set only after open succeeds; read_file returns an empty list while it is false.
     */
    private boolean opened = false;
    private FileInputStream is = null;
    private XmlPullParser parser = null;

    /**
     * One track point; ts stays -1 when no time child was read, and elevation stays 0.0 without an
     * ele child.
     */
    public class GpxEntry {
        public double lat = 0.0;
        public double lon = 0.0;
        public double elevation = 0.0;
        public long ts = -1;
    }

    /**
     * Returns false only if closing the stream throws, but opened is cleared either way, so a
     * later read_file returns nothing.
     */
    public boolean close() {
        boolean ok = true;
        try {
            if (is != null)
                is.close();

            is = null;
            if (parser != null) {
                parser = null;
            }

        } catch (Exception ex) {
            ok = false;
        }

        opened = false;
        return ok;
    }

    /**
     * Returns false for a missing file or any setup failure, closing whatever was opened. On
     * success the parser sits on the first start tag, which read_file then requires to be gpx.
     */
    public boolean open(File gpxFile) {
        try {
            if (!gpxFile.exists())
                return false;

            is = new FileInputStream(gpxFile);

            parser = Xml.newPullParser();
            // With namespaces off, getName returns tag names as they appear in the file.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding makes the parser detect it from the XML declaration or the leading
            // bytes.
            parser.setInput(is, null);
            parser.nextTag();
            opened = true;
        } catch (Exception ex) {
            this.close();
            return false;
        }

        return true;
    }

    /**
     * Needs the parser on a trkpt start tag and consumes through its end tag. Returns null when
     * lat or lon is missing or unparsable, when an ele or time child is empty or invalid, or on
     * any parser error.
     */
    private GpxEntry read_track_point() {
        GpxEntry e = new GpxEntry();

        if (parser == null)
            return null;

        try {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                return null;
        } catch (Exception ex){
            return null;
        }

        //Latitude
        String lat_str = parser.getAttributeValue(null, "lat");
        // Longitude
        String lon_str = parser.getAttributeValue(null, "lon");
        if (lat_str == null || lon_str == null)
            return null;

        try {
            e.lat = Double.parseDouble(lat_str);
            e.lon = Double.parseDouble(lon_str);

            // The loop stops at the trkpt end tag, because get_tag_value and skip each leave the
            // parser on their child's own end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if (name.equals("ele")) {
                    String ele_str = get_tag_value("ele");
                    if (ele_str == null) return null;
                    e.elevation = Double.parseDouble(ele_str);
                }
                else if (name.equals("time")) {
                    String ts_str = get_tag_value("time");
                    if (ts_str == null) return null;
                    long ts = iso8601_to_ts(ts_str);
                    // A time that fails to parse rejects the whole point rather than keeping it
                    // untimed.
                    if (ts < 0) return null;
                    e.ts = ts;
                }
                else {
                    skip(parser);
                }
            }
        } catch (Exception ex) {
            return null;
        }

        return e;
    }

    /**
     * Returns epoch seconds, or -1 for empty or unparsable input. A time without a fraction is
     * read with the same pattern minus ".SSS".
     */
    private long iso8601_to_ts(String ts) {
        if (ts.equals(""))
            return -1;

        SimpleDateFormat f = null;
        long ts_ret = -1;
        boolean use_else = false;

        try {
            // XXX accepts offsets such as Z or +02:00; if building this pattern throws, the
            // fallback parses with no offset after Z is stripped.
            f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } catch (Exception ex) {
            f = null;
        }

        if (f == null) {
            use_else = true;
            f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }

        try {
            // A time read without any offset is then taken as UTC.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dt = null;
            if (ts.indexOf('.') < 0)
                f.applyPattern(use_else ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ssXXX");
            if (use_else) dt = f.parse(ts.replace("Z", ""));
            else dt = f.parse(ts);
            // getTime is in milliseconds; integer division drops the fraction, so 1500 ms gives 1
            // second.
            ts_ret = dt.getTime() / 1000;
        } catch (Exception ex) {
            return -1;
        }

        return ts_ret;
    }

    /**
     * Expects the parser on a start tag with this name and leaves it on the matching end tag.
     * Returns the text, or null when the element is empty, holds child elements or the names do
     * not match.
     */
    private String get_tag_value(String tag) {
        String content_str = null;

        try {
            parser.require(XmlPullParser.START_TAG, null, tag);
            if (parser.next() == XmlPullParser.TEXT) {
                content_str = parser.getText();
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, tag);
        } catch (Exception ex) {
            content_str = null;
        }

        return content_str;
    }

    /**
     * Consumes the current element with all its descendants; depth starts at 1 for the current
     * tag. For <a><b/></a>, b raises it to 2 and back to 1, and the end of a brings it to 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }


    // trk
    //  trkseg
    //    trkpt (x n)
    public ArrayList<GpxEntry> read_file() {
        ArrayList<GpxEntry> all_entries = new ArrayList<GpxEntry>();

        // Returns an empty list if open has not succeeded.
        if (!opened)
            return all_entries;

        if (parser == null)
            return all_entries;

        try {
            // A root other than gpx makes require throw, so an empty list is returned.
            parser.require(XmlPullParser.START_TAG, null, "gpx");

            // trk and trkseg are not consumed, so their children arrive in this same loop. The
            // loop runs to the end of the document; stray end tags are passed over.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if (name.equals("trkpt")) {
                    GpxEntry e = read_track_point();
                    // A point that failed to parse or carries no time is dropped without stopping
                    // the read.
                    if (e != null && e.ts >= 0)
                        all_entries.add(e);
                } else if (name.equals("trk") || name.equals("trkseg")) {
                    // descend into the nested elements
                } else {
                    // Other elements, such as metadata or wpt, are skipped whole so their children
                    // never reach this loop.
                    skip(parser);
                }
            }
        } catch (Exception ex){
            // Points already collected are discarded along with the failed read.
            return new ArrayList<>();
        }

        return all_entries;
    }
}
