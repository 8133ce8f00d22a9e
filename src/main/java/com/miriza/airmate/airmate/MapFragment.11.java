package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.GroundOverlay2;

/**
 * Map screen that loads waypoints, zones, weather, radar overlays and winds in background tasks.
 * Each kind has its own zoom range.
 */
public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback {

    public MapView map_view;
    private SharedPreferences sp_settings;
    private ArrayList<GroundOverlay2> radar_overlays;
    protected AirMateWeatherInfo[] wxs_data;

    /**
     * Loads waypoints for zoom 9 and above. Parameters, exactly five: application, fragment,
     * bounding box, zoom level (Integer), reload flag (Boolean).
     */
    private class WaypointsLoaderTask extends AsyncTask<Object, String, Integer> {
        private MapFragment act;
        private AirMateWaypoint[] wps;
        private AirMateZone[] zones;
        private AirMateWeatherInfo[] wxs;
        private AirMateApplication app;
        private BoundingBox bbox;
        private int zoom_level;
        private boolean reload_wpt;
        private boolean should_try_remote;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            if (params.length != 5) {
                return null;
            }

            this.app = (AirMateApplication) params[0];
            this.act = (MapFragment) params[1];
            this.bbox = (BoundingBox) params[2];
            this.zoom_level = (Integer) params[3];
            this.reload_wpt = (Boolean) params[4];

            // All three arrays start empty, so a finished run reports zero items instead of null
            // for the kinds it does not load.
            this.zones = new AirMateZone[0];
            this.wps = new AirMateWaypoint[0];
            this.wxs = new AirMateWeatherInfo[0];

            if (this.isCancelled()) {
                return 0;
            }

            if (this.zoom_level >= 9 && this.reload_wpt) {

                BoundingBox bboxn = this.bbox.increaseByScale(1.0f);

                double lat_min = bboxn.getLatNorth();
                double lat_max = bboxn.getLatSouth();
                double lon_min = bboxn.getLonWest();
                double lon_max = bboxn.getLonEast();

                this.wps = this.app.nat_hnd.nv_load_wpts(lat_min, lat_max, lon_min, lon_max, this.zoom_level);
                // A null result from the native loader is treated as no waypoints.
                if (this.wps == null) {
                    this.wps = new AirMateWaypoint[0];
                }

            } else {
                this.wps = new AirMateWaypoint[0];
            }

            if (this.isCancelled()) {
                return 0;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Only the waypoint flag is passed on, so the handler knows which kind this run
            // refreshed.
            this.act.handle_marker_reload_finished(this.wps, this.zones, this.wxs, this.reload_wpt, false, false);
        }
    }

    /**
     * Loads zones for zoom 8 and above. It takes the same five parameters as the waypoint task and
     * also reads the map centre from the fragment.
     */
    private class ZonesLoaderTask extends AsyncTask<Object, String, Integer> {
        private MapFragment act;
        private AirMateZone[] zones;
        private AirMateWaypoint[] wps;
        private AirMateWeatherInfo[] wxs;
        private AirMateApplication app;
        private BoundingBox bbox;
        private int zoom_level;
        private boolean reload_zones;
        private boolean should_try_remote;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            if (params.length != 5) {
                return null;
            }

            this.app = (AirMateApplication) params[0];
            this.act = (MapFragment) params[1];
            this.bbox = (BoundingBox) params[2];
            this.zoom_level = (Integer) params[3];
            this.reload_zones = (Boolean) params[4];

            this.zones = new AirMateZone[0];
            this.wps = new AirMateWaypoint[0];
            this.wxs = new AirMateWeatherInfo[0];

            if (this.isCancelled()) {
                return 0;
            }

            if (this.zoom_level >= 8 && this.reload_zones) {

                if (this.act == null) {
                    return 0;
                }
                if (this.act.map_view == null) {
                    return 0;
                }
                if (this.zoom_level == 0) {
                    return 0;
                }
                // The map centre is passed to the native zone loader along with the enlarged box.
                GeoPoint p = (GeoPoint) this.act.map_view.getMapCenter();

                if (this.isCancelled()) {
                    return 0;
                }

                this.wps = new AirMateWaypoint[0];

                // The margin grows with zoom: zoom 8 gives 1.5, zoom 10 gives 2.5.
                float sz_scale = (this.zoom_level - 7) * 0.5f + 1.0f;
                BoundingBox bboxn = this.bbox.increaseByScale(sz_scale);

                double lat_min = bboxn.getLatNorth();
                double lat_max = bboxn.getLatSouth();
                double lon_min = bboxn.getLonWest();
                double lon_max = bboxn.getLonEast();

                this.zones = this.app.nat_hnd.nv_load_zones(lat_min, lat_max, lon_min, lon_max, p.getLatitude(), p.getLongitude(), this.zoom_level);
                // A null result from the native loader is treated as no zones.
                if (this.zones == null) {
                    this.zones = new AirMateZone[0];
                }

            } else {
                this.zones = new AirMateZone[0];
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            this.act.handle_marker_reload_finished(this.wps, this.zones, this.wxs, false, this.reload_zones, false);
        }
    }

    /**
     * Filters the fragment's cached weather stations to the visible box, for zoom 3 to 8 only. It
     * takes the same five parameters.
     */
    private class WeatherLoaderTask extends AsyncTask<Object, String, Integer> {
        private MapFragment act;
        private AirMateZone[] zones;
        private AirMateWaypoint[] wps;
        private AirMateWeatherInfo[] wxs; // filtered from act.wxs_data
        private AirMateApplication app;
        private BoundingBox bbox;
        private int zoom_level;
        private boolean reload_wx;
        private double min_lat, max_lat, min_lon, max_lon;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            if (params.length != 5) {
                return null;
            }

            this.app = (AirMateApplication) params[0];
            this.act = (MapFragment) params[1];
            this.bbox = (BoundingBox) params[2];
            this.zoom_level = (Integer) params[3];
            this.reload_wx = (Boolean) params[4];

            this.zones = new AirMateZone[0];
            this.wps = new AirMateWaypoint[0];
            this.wxs = new AirMateWeatherInfo[0];

            // Both boxes are ordered so that min is never greater than max, whichever way the box
            // reports its edges. The filter below can then use plain range comparisons. Equal
            // edges give min equal to max.
            if (this.bbox.getLatNorth() > this.bbox.getLatSouth()) {
                this.min_lat = this.bbox.getLatSouth();
                this.max_lat = this.bbox.getLatNorth();
            } else {
                this.max_lat = this.bbox.getLatSouth();
                this.min_lat = this.bbox.getLatNorth();
            }

            if (this.bbox.getLonEast() > this.bbox.getLonWest()) {
                this.min_lon = this.bbox.getLonWest();
                this.max_lon = this.bbox.getLonEast();
            } else {
                this.max_lon = this.bbox.getLonWest();
                this.min_lon = this.bbox.getLonEast();
            }


            if (this.isCancelled()) {
                return 0;
            }

            if (this.zoom_level <= 8 && this.zoom_level >= 3 && this.reload_wx) {

                // The weather list is cached on the fragment and fetched only when it is null or
                // empty, using the box of that first request. Later pans reuse it and only filter
                // it below. This write happens on the worker thread.
                if (this.act.wxs_data == null || this.act.wxs_data.length == 0){
                    this.act.wxs_data = this.app.nat_hnd.wx_get_loc(this.min_lat, this.max_lat, this.min_lon, this.max_lon, true);
                }
                AirMateWeatherInfo[] wxs_raw = this.act.wxs_data;
                if ((wxs_raw == null) || (wxs_raw.length == 0)) {
                    this.wxs = new AirMateWeatherInfo[0];
                } else {
                    ArrayList<AirMateWeatherInfo> ol = new ArrayList<AirMateWeatherInfo>();

                    AirMateWeatherInfo wx;
                    for (int i=0; i<wxs_raw.length; i++) {
                        wx = wxs_raw[i];
                        // Bounds are inclusive, so stations exactly on an edge are kept.
                        if (wx.latitude >= this.min_lat && wx.latitude <= this.max_lat && wx.longitude >= this.min_lon && wx.longitude <= this.max_lon) {
                            ol.add(wx);
                        }
                    }
                    this.wxs = ol.toArray(new AirMateWeatherInfo[ol.size()]);
                }

            } else {
                this.wxs = new AirMateWeatherInfo[0];
            }

            if (this.isCancelled()) {
                return 0;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            this.act.handle_marker_reload_finished(this.wps, this.zones, this.wxs, false, false, this.reload_wx);
        }
    }

    /**
     * Downloads radar images (zoom 5 to 12) and wind files (zoom 6 to 12), caches them under the
     * app files directory and reads wind records for one level. Parameters, exactly nine:
     * application, fragment, bounding box, zoom, reload radar, reload winds, wind level id
     * (Integer), wind timestamp (String), context. It returns 1 when cancelled and 0 otherwise.
     */
    private class WindsRadarLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Both ages are in seconds and are compared against the file modification time divided by
         * 1000: 7200 is two hours, 3600 is one hour.
         */
        private static final long MAX_AGE_WINDS_FILE = 7200;
        private static final long MAX_AGE_OVERLAY_FILE = 3600;
        public static final String WINDS_DIR_NAME = "winds";
        public static final String RADAR_DIR_NAME = "radar";
        public static final int ALPHA_LEVEL = 120;

        private MapFragment act;
        private AirMateApplication app;
        private BoundingBox bbox;
        private ArrayList<AirMateWindRecord.WindDataLevel> winds_info;
        private ArrayList<AirMateNativeHandle.GeoreferencedRadarData> radar_overlays;
        private int zoom_level;
        private double min_lat, max_lat, min_lon, max_lon;
        private boolean reload_winds, reload_radar;
        private Context ctx;
        private int wnd_level_id;
        private String wnd_ts;
        private boolean renewed, did_radar, did_winds;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Object... params) {
            if (params.length != 9) {
                return null;
            }

            this.app = (AirMateApplication) params[0];
            this.act = (MapFragment) params[1];
            this.bbox = (BoundingBox) params[2];
            this.zoom_level = (Integer) params[3];

            this.reload_radar = (Boolean) params[4];
            this.reload_winds = (Boolean) params[5];

            this.wnd_level_id = (Integer) params[6];
            this.wnd_ts = (String) params[7];
            this.ctx = (Context) params[8];

            this.did_radar = false;
            this.did_winds = false;

            this.renewed = false;

            if (this.bbox.getLatNorth() > this.bbox.getLatSouth()) {
                this.min_lat = this.bbox.getLatSouth();
                this.max_lat = this.bbox.getLatNorth();
            } else {
                this.max_lat = this.bbox.getLatSouth();
                this.min_lat = this.bbox.getLatNorth();
            }

            if (this.bbox.getLonEast() > this.bbox.getLonWest()) {
                this.min_lon = this.bbox.getLonWest();
                this.max_lon = this.bbox.getLonEast();
            } else {
                this.max_lon = this.bbox.getLonWest();
                this.min_lon = this.bbox.getLonEast();
            }


            if (this.isCancelled()) {
                return 1;
            }

            ArrayList<AirMateNativeHandle.WindsDataFile> wfa = new ArrayList<AirMateNativeHandle.WindsDataFile>();
            ArrayList<AirMateWindRecord> wda = new ArrayList<AirMateWindRecord>();
            this.radar_overlays = new ArrayList<AirMateNativeHandle.GeoreferencedRadarData>();

            if (this.zoom_level <= 12 && this.zoom_level >= 5 && this.reload_radar) {
                ArrayList<AirMateNativeHandle.GeoreferencedRadarData> rdolall = this.app.nat_hnd.wx_get_rdr(this.min_lat, this.max_lat, this.min_lon, this.max_lon);
                // Only overlays whose download or cache check succeeded are kept. A failed one is
                // dropped without stopping the loop.
                for (int i=0; i<rdolall.size(); i++) {
                    boolean ok = this.perform_dl_radar_overlay(rdolall.get(i));
                    if (ok) {
                        this.radar_overlays.add(rdolall.get(i));
                    }
                    if (this.isCancelled()) {
                        return 1;
                    }
                }
                // This is set only after the whole loop ran without cancellation; the radar
                // handler is called only when it is set.
                this.did_radar = true;
            }

            if (this.zoom_level <= 12 && this.zoom_level >= 6 && this.reload_winds) {
                ArrayList<AirMateNativeHandle.WindsDataFile> wfl = this.app.nat_hnd.wx_get_wndf(min_lat, max_lat, min_lon, max_lon);

                for (int i=0; i<wfl.size(); i++) {
                    boolean ok = this.perform_dl_winds_db(wfl.get(i));
                    if (ok) {
                        wfa.add(wfl.get(i));
                    }
                    if (this.isCancelled()) {
                        return 1;
                    }
                }

                if (this.isCancelled()) {
                    return 1;
                }

                ArrayList<AirMateWindRecord> wat;
                // Records are read only from files that were confirmed present on disk.
                for (int i=0; i<wfa.size(); i++) {
                    wat = this.get_winds_records(wfa.get(i).id);
                    wda.addAll(wat);
                }
                wfa.clear();
                wfl.clear();

                if (this.isCancelled()) {
                    return 1;
                }

                this.winds_info = new ArrayList<AirMateWindRecord.WindDataLevel>();

                for (int i=0; i<wda.size(); i++) {

                    // A record with no data at the requested level returns null and is skipped.
                    AirMateWindRecord.WindDataLevel wdl = wda.get(i).get_wind_data(this.wnd_level_id);

                    if (wdl != null) {
                        this.winds_info.add(wdl);
                    }
                }
                wda.clear();

                this.did_winds = true;
            }

            if (this.isCancelled()) {
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The renewed flag is true when at least one cached file was past its maximum age and
            // was deleted during this run.
            if (this.did_radar && this.act != null && this.radar_overlays != null) {
                this.act.handle_georeferenced_radar_fetch_finished(this.radar_overlays, this.renewed);
            }
            if (this.did_winds && this.act != null && this.winds_info != null) {
                this.act.handle_winds_fetch_data_finished(this.winds_info);
            }
        }

        public synchronized boolean get_reload_radar() {
            return this.reload_radar;
        }

        public synchronized boolean get_reload_winds() {
            return this.reload_winds;
        }

        public synchronized BoundingBox get_bbox() {
            return this.bbox;
        }

        /**
         * Returns the native wind records of one file whose keys fall between the two corners of
         * the box, for the requested timestamp.
         */
        private ArrayList<AirMateWindRecord> get_winds_records(String wnd_id) {
            // Record keys pack latitude and longitude (snapped to 0.5 degrees, longitude shifted to 0..360)
            double lon_lo = this.min_lon;
            double lon_lo_n = lon_lo < 0.0 ? Math.round(lon_lo * 2.0) / 2.0 + 360.0 : Math.round(lon_lo * 2.0) / 2.0;
            // Latitude fills the high part of the key and longitude the low part; longitude times
            // 100 is at most 36000, below 65536, so it never carries into the latitude part. For
            // min_lat 47.3 and min_lon -3.2: latitude snaps to 47.5, plus 90 gives 137.5, times
            // 100 times 65536 gives 901120000; longitude snaps to -3.0, shifted to 357.0, times
            // 100 gives 35700; the key is 901155700.
            long key_from = Math.round((Math.round(this.min_lat * 2.0) / 2.0 + 90.0) * 100.0 * 65536.0 + lon_lo_n * 100.0);

            double lon_hi = this.max_lon;
            double lon_hi_n = lon_hi < 0.0 ? Math.round(lon_hi * 2.0) / 2.0 + 360.0 : Math.round(lon_hi * 2.0) / 2.0;
            long key_to = Math.round((Math.round(this.max_lat * 2.0) / 2.0 + 90.0) * 100.0 * 65536.0 + lon_hi_n * 100.0);

            long key_min;
            long key_max;
            // The corners can come out in either order, for example when the west edge shifts to
            // 350 and the east edge stays at 10. Sorting them gives the native query an ascending
            // range. Because latitude is the major part, rows between the two latitudes match at
            // every longitude.
            if (key_from > key_to) {
                key_min = key_to;
                key_max = key_from;
            } else {
                key_min = key_from;
                key_max = key_to;
            }

            return this.app.nat_hnd.wx_wnd_get(wnd_id, this.wnd_ts, key_min, key_max);
        }

        /**
         * Makes sure the extracted wind data for one file exists and is no older than
         * MAX_AGE_WINDS_FILE, downloading and extracting it again when needed. Returns true only
         * when the data file is present at the end.
         */
        private boolean perform_dl_winds_db(AirMateNativeHandle.WindsDataFile wdf) {

            String windsdirpath = this.ctx.getFilesDir().getAbsolutePath() + File.separator + WINDS_DIR_NAME;
            String wndz_file_path = windsdirpath + File.separator + wdf.name;
            String wndzip_file_path = windsdirpath + File.separator + wdf.filename;

            File ld_el = new File(windsdirpath);
            if (!ld_el.exists()) {
                if (!ld_el.mkdir()) {
                    return false;
                }
            }

            File zip_file = new File(wndzip_file_path);

            // A zip left from an earlier download is extracted again. The native handle for this
            // id is released first, before its data file is deleted and replaced.
            if (zip_file.exists() && zip_file.isFile()) {

                this.app.nat_hnd.wx_wnd_un(wdf.id);

                File unzip_parent = new File(windsdirpath);
                File dat_file = new File(wndz_file_path);

                try {
                    if (dat_file.exists()) {
                        dat_file.delete();
                    }
                } catch (Exception ex) {}

                // An archive that fails to extract is deleted, so the next call downloads it
                // again.
                if (!AirMateApplication.unzip(zip_file, unzip_parent, wdf.name)) {
                    try {
                        zip_file.delete();
                    } catch(Exception exz) {
                        return false;
                    }
                }
            }

            if (this.isCancelled()) {
                return false;
            }

            File wnd_file = new File(wndz_file_path);

            long current_ts = AirMateApplication.get_ts();
            boolean wpsok = false;
            long wpschfile = 0;
            boolean su = false;

            if (wnd_file.exists() && wnd_file.isFile()) {

                try {
                    wpschfile = wnd_file.lastModified() / 1000;
                    su = true;
                } catch (Exception ex) {
                    ;
                }

                wpsok = su;

                if (su && wpschfile > 0) {
                    // The data file's modification time in seconds is stored per file id.
                    MapFragment.this.sp_settings.edit().putLong("am_hsettings_winds_lastfetched_" + wdf.id, wpschfile).commit();

                    long del = current_ts - wpschfile;

                    // A stale file is released from the native side before it is deleted, and the
                    // fresh download follows below.
                    if (del > MAX_AGE_WINDS_FILE) {
                        this.app.nat_hnd.wx_wnd_un(wdf.id);

                        if (!this.renewed) {
                            this.renewed = true;
                        }

                        wnd_file.delete();
                        wpsok = false;
                    }
                }

                if (wpsok) return true;
            }

            if (this.isCancelled()) {
                return false;
            }

            // Without a network connection the call fails, even when a stale file was just
            // deleted.
            if (!this.app.is_network_available()) return false;

            long[] rls = {0};

            boolean pd = this.app.nat_hnd.pdl(wdf.url, wndzip_file_path, rls);

            // A partial download is removed so it is not taken for a valid cached archive next
            // time.
            if (!pd) {
                File fa1 = new File(wndzip_file_path);
                try {
                    if (fa1.exists()) {
                        fa1.delete();
                    }
                } catch (Exception ex) {}

                return false;
            }

            if (this.isCancelled()) {
                return false;
            }

            // The value that the download reported through rls is stored under a separate key per
            // file id.
            MapFragment.this.sp_settings.edit().putLong("am_hsettings_winds_last_" + wdf.id, rls[0]).commit();

            // The native handle is released before the new archive overwrites the data file.
            this.app.nat_hnd.wx_wnd_un(wdf.id);

            File zip_file_new = new File(wndzip_file_path);
            File unzip_parent_new = new File(windsdirpath);
            File dat_file_new = new File(wndz_file_path);

            if (!AirMateApplication.unzip(zip_file_new, unzip_parent_new, wdf.name)) {
                try {
                    zip_file_new.delete();

                    if (dat_file_new.exists()) {
                        dat_file_new.delete();
                    }

                } catch (Exception exxx) {
                    return false;
                }
            }

            // Success is judged only by the data file existing after extraction.
            File wdfcheckx = new File(wndz_file_path);
            if (wdfcheckx.exists()) {
                return true;
            }

            return false;
        }

        /**
         * Makes sure the radar image for one overlay is cached and no older than
         * MAX_AGE_OVERLAY_FILE, downloading it otherwise. Returns true when the file exists at the
         * end.
         */
        private boolean perform_dl_radar_overlay(AirMateNativeHandle.GeoreferencedRadarData rd) {

            String wpsdirpath = this.ctx.getFilesDir().getAbsolutePath() + File.separator + RADAR_DIR_NAME;
            String wps_file_path = wpsdirpath + File.separator + rd.filename;

            File ld_el = new File(wpsdirpath);
            if (!ld_el.exists()) {
                if (!ld_el.mkdir()) {
                    return false;
                }
            }

            File wpf = new File(wps_file_path);

            long current_ts = AirMateApplication.get_ts();
            boolean wpsok = false;
            long wpschfile = 0;
            boolean su = false;
            if (wpf.exists() && wpf.isFile()) {
                Bitmap decodedByte = null;
                BitmapFactory.Options options = null;
                try {
                    options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The cached file is decoded, and only a file that decodes is checked for age.
                    decodedByte = BitmapFactory.decodeFile(wps_file_path, options);

                    wpschfile = wpf.lastModified() / 1000;
                    su = true;
                } catch (Exception ex) {
                    ;
                }

                wpsok = su;

                if (su) {
                    if (decodedByte != null && wpschfile > 0) {

                        long del = current_ts - wpschfile;

                        if (del > MAX_AGE_OVERLAY_FILE) {

                            if (!this.renewed) {
                                this.renewed = true;
                            }
                            wpf.delete();
                            wpsok = false;
                        }
                    }
                }

                if (wpsok) return true;
            }

            if (!this.app.is_network_available()) return false;

            long[] rls = {-1};

            boolean pd = this.app.nat_hnd.pdl(rd.url, wps_file_path, rls);

            // A failed download leaves no partial image behind.
            if (!pd) {
                File fa1 = new File(wps_file_path);
                try {
                    if (fa1.exists()) {
                        fa1.delete();
                    }
                } catch (Exception ex) {}

                return false;
            }
            File wpfx = new File(wps_file_path);

            if (wpfx.exists() && wpfx.isFile()) {
                return true;
            }

            return false;
        }
    }

    public class AirportIFRCharts {
        public ArrayList<String> _chartNames;
        public int _selectedIdx;

        public AirportIFRCharts() {
            this._chartNames = new ArrayList<String>(5);
            // -1 means no chart is selected.
            this._selectedIdx = -1;
        }

    }
}
