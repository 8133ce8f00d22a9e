package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.RectL;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

//
// MapThumbnailGeneratorTask
//
class MapThumbnailGeneratorTask extends AsyncTask<ArrayList<AirMateFlight>, Integer, Integer> {

    // broadcast message sent for each generated thumbnail
    public static final String BROADCAST_MAPTHUMBNAIL_OK = "com.miriza.airmate.airmate.FPTHUMBNAILS_FINISHED";

    // initial (default zoom level, if origin or destination not set)
    protected static final int DEFAULT_POS_ZOOM_LEVEL = 3;

    // thumbnail related constants
    private static final double THUMBNAIL_BORDER_BOUNDINGBOX_FLIGHT_PXRATIO = 0.15;
    /**
     * The wait after the latch releases and before the final draw, so the last delivered tiles are
     * painted into the bitmap.
     */
    private static final int POST_TILEGET_GRACE_PERIOD_MS = 800;

    // storage folder for thumbnails
    public static final String SUBDIR_THUMBNAILS_DATADIR = "thumbnails";

    // finish listener
    public interface OnThumbnailGenerationCompletedListener{
        /**
         * Receives nb_generated, the count of thumbnails written in this run, not the size of the
         * flight list.
         */
        public void onGenerationFinished(int len_data);
    }

    // internal listener
    private OnThumbnailGenerationCompletedListener finish_listener;

    // associated app and context
    private AirMateApplication app;
    private Context ctx;
    private AppCompatActivity activity;
    private View view;
    private Resources res;

    // map view & tile provider
    private MapView map_view;
    private AirMateMapTileProvider tile_provider;
    private AirMateMapTileProvider.OnTileLoadingListener tile_listener;
    private Rect tiles;
    private int total_tiles;
    /**
     * Replaced for each flight; set and read only through the synchronized setup_cdl/get_cdl, so
     * the tile listener counts down the latch of the current wait.
     */
    private CountDownLatch cdl;

    // user path polyline (to represent flight path)
    private AirMateMapPolyline user_path;

    // list of flight plans to render
    private ArrayList<AirMateFlight> data;

    // counters and variables
    private int len_thumbnails; // thumbnail length (in pixels)
    /**
     * Recomputed from the thumbnail size in init_map_view, with a floor of 10.
     */
    private int border_px; // border in pixels (default set in constructor)
    private int nb_generated; // number of thumbnails generated during last run
    private String datadir;

    // default position (home airport), if any
    private GeoPoint default_position;

    // user path color (colors)
    private int color_user_path;

    /**
     * _activity must be non-null, since its resources are read here.
     */
    public MapThumbnailGeneratorTask(AirMateApplication _app, Context _ctx, AppCompatActivity _activity, View _view){

        // associated data
        app = _app;
        ctx = _ctx;

        // initial data
        map_view = null;
        activity = _activity;
        view = _view;
        tile_provider = null;
        total_tiles = 0;
        len_thumbnails = 0;
        nb_generated = 0;
        default_position = null;
        tiles = null;
        cdl = null;

        // resources (for country centroids)
        res = activity.getResources();

        // no listeners
        finish_listener = null;
        tile_listener = null;

        // default border
        border_px = 10;

        // set default directory
        datadir = ctx.getFilesDir() + File.separator + SUBDIR_THUMBNAILS_DATADIR;

        // set user path color (colors)
        color_user_path = ContextCompat.getColor(ctx, R.color.user_path);
    }

    // ******************************************** setup listener ********************************************

    // listener setup
    public void setOnThumbnailGenerationCompletedListener(OnThumbnailGenerationCompletedListener fl){
        finish_listener = fl;
    }

    // ********************************************* helper functions *********************************************

    // init raster map view
    private boolean init_map_view(){

        // raster map view
        map_view = (MapView)view.findViewById(R.id.map_view);
        if (map_view == null) {
            return(false);
        }

        // no data connection: local tiles only
        map_view.setUseDataConnection(false);

        // no multi-touch controls
        map_view.setMultiTouchControls(false);

        // set to dpi
        map_view.setTilesScaledToDpi(true);

        // zoom levels
        map_view.setMaxZoomLevel(20.);
        map_view.setMinZoomLevel(2.);

        // no zoom controls
        map_view.setBuiltInZoomControls(false);

        // register on demand our own MBTiles archive provider for the ambtiles extension
        if(!ArchiveFileFactory.isFileExtensionRegistered("ambtiles")){
            // Registration is global to the archive factory, so it is done only once per process.
            ArchiveFileFactory.registerArchiveFileProvider(AirMateMBTilesFileArchive.class, "ambtiles");
        }

        // maptile provider on the base map archive
        tile_provider = null;
        // Tiles come only from the base.ambtiles archive in the files directory. The data
        // connection is turned off above.
        File[] archives = {new File(activity.getFilesDir().getAbsolutePath(), "base.ambtiles")};
        try {
            tile_provider = new AirMateMapTileProvider(new SimpleRegisterReceiver(ctx), archives, new XYTileSource("Mapnik", 0, 20, 256, ".png", new String[]{"https://tile.openstreetmap.org/"}), app);
        }catch(Exception _ex){
            tile_provider = null;
        }
        if(tile_provider == null){
            return(false);
        }

        // tile listener
        tile_listener = new AirMateMapTileProvider.OnTileLoadingListener() {
            @Override
            public void onLoadingEvent(boolean downloaded_ok, int x, int y, int z) {

                // if invalid data
                if(total_tiles == 0){
                    return;
                }

                // if all done
                if(tile_provider.get_nb_loaded() >= total_tiles){
                    CountDownLatch l = get_cdl();
                    if(l != null){
                        l.countDown();
                    }
                }
            }
        };

        // set map tile listener
        tile_provider.setOnTileLoadingListener(tile_listener);

        // set raster map tile provider
        map_view.setTileProvider(tile_provider);

        // get dpi and screen resolution
        DisplayMetrics dpi_metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null){
            return(false);
        }
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dpi_metrics);
        int width = dpi_metrics.widthPixels;
        int height = dpi_metrics.heightPixels;
        if(width < height){
            len_thumbnails = width;
        }else{
            len_thumbnails = height;
        }

        // thumbnail length: a third of the smallest screen side
        len_thumbnails = Math.round(len_thumbnails / 3.f);
        if(len_thumbnails <= 0){
            return(false);
        }

        // user path
        user_path = new AirMateMapPolyline();
        user_path.setWidth(15.f);
        user_path.setColor(color_user_path);
        user_path.setGeodesic(true);
        user_path.draggable = false;

        // add user path overlay
        map_view.getOverlays().add(user_path);

        // fixed thumbnail length
        ViewGroup.LayoutParams params = map_view.getLayoutParams();
        params.width = len_thumbnails;
        params.height = len_thumbnails;
        map_view.setLayoutParams(params);
        RelativeLayout.LayoutParams rel_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rel_params.width = len_thumbnails;
        rel_params.height = len_thumbnails;
        view.setLayoutParams(rel_params);
        // Measuring with UNSPECIFIED lets the fixed layout params set the size. The manual layout
        // gives the view a size for draw() into a bitmap.
        map_view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if(view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0){
            return(false);
        }
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // thumbnail border pixels
        border_px = (int)Math.round((double)len_thumbnails * THUMBNAIL_BORDER_BOUNDINGBOX_FLIGHT_PXRATIO);
        if(border_px < 10){
            border_px = 10;
        }

        // success
        return(true);
    }

    // setup map
    private boolean setup_map(AirMateFlight fpl){

        // if invalid thumbnail data
        if((fpl.origin_wpt == null || fpl.destination_wpt == null) && default_position == null){
            return(false);
        }

        // if invalid map_view
        if(map_view == null){
            return(false);
        }

        // set map center and zoom
        BoundingBox bbox = null;
        if(fpl.origin_wpt != null && fpl.destination_wpt != null){ // center on flight bounding box

            // compute bounding box
            bbox = get_bbox_flight(app, fpl);
            if(bbox == null){
                return(false);
            }

            // apply bounding box
            map_view.zoomToBoundingBox(bbox, false, border_px);

        }else{ // else fixed zoom level centered on default position

            map_view.getController().setZoom(DEFAULT_POS_ZOOM_LEVEL);
            map_view.getController().setCenter(default_position);
        }

        // if not removed from last refresh
        map_view.getOverlays().remove(user_path);

        // user path render
        if(fpl.origin_wpt != null && fpl.destination_wpt != null){
            fpl.get_path_gpts();
            user_path.setPoints(fpl.get_path_gpts());
        }
        else{
            // Clears the previous flight's line when this flight has no endpoints.
            ArrayList<GeoPoint> empty_pts = new ArrayList<>();
            user_path.setPoints(empty_pts);
        }

        // insert user path polyline
        map_view.getOverlays().add(user_path);

        // compute the tiles intersecting the map view and set them in the provider
        tiles = new Rect();
        RectL mercator = new RectL();
        map_view.getProjection().getMercatorViewPort(mercator);
        // The tile rect bounds are inclusive. Example: left 3, right 5, top 2, bottom 3 gives 3*2
        // = 6 tiles.
        TileSystem.getTileFromMercator(mercator, TileSystem.getTileSize(map_view.getZoomLevelDouble()), tiles);
        tile_provider.set_active_tiles(tiles);

        // total number of tiles
        total_tiles = (tiles.right - tiles.left + 1) * (tiles.bottom - tiles.top + 1);
        if(total_tiles <= 0){
            return(false);
        }

        // update map view
        map_view.invalidate();

        // success
        return(true);
    }

    // ********************************************* init - main methods ********************************************

    // returns 0 on success, 1 if cancelled or interrupted, -1 on failure
    protected Integer doInBackground(ArrayList<AirMateFlight> ... new_data){
        // Reset first, so onPostExecute reports only this run.
        nb_generated = 0;
        if(new_data.length != 1){
            return(-1);
        }
        if(view == null){
            return(-1);
        }
        if(app == null){
            return(-1);
        }
        data = new_data[0];
        // A half-second delay before starting; an interrupt counts as a cancel.
        try{ Thread.sleep(Math.round(500.)); }catch(Exception _ex){ return(1); }
        if(datadir == null || datadir == ""){
            return(-1);
        }
        File data_dir = new File(datadir);
        if(!data_dir.exists()){
            // mkdir creates only the last level; its parent is the app files directory.
            if(!data_dir.mkdir()){
                return(-1);
            }
        }
        if(isCancelled()){
            return(1);
        }
        // An empty list succeeds without touching the map.
        if(data.size() == 0){
            return(0);
        }
        if(!init_default_position()){
            return(-1);
        }
        if(isCancelled()){
            return(1);
        }
        if(!init_map_view()){
            return(-1);
        }

        // scan FPLs and generate the missing thumbnails
        for(int i = 0; i < data.size(); i++){

            // case task was cancelled => stop immediately
            if(isCancelled()){
                return(1);
            }

            // if thumbnail already exists or no valid dates, skip
            if(data.get(i).get_thumbnail(ctx) != null || data.get(i).fpl_created <= 0 || data.get(i).fpl_modified <= 0){
                continue;
            }

            // if map setup failed, skip
            if(!setup_map(data.get(i))){
                continue;
            }

            // check view has a valid size
            if(view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0){
                continue;
            }

            // skip flight plans without origin and destination
            if(data.get(i).origin.equals("") && data.get(i).destination.equals("")){
                continue;
            }

            // reset tile counters and create the bitmap
            tile_provider.init_counters();
            Bitmap save_bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas cas = new Canvas(save_bmp);

            // in case of force exit
            if(isCancelled()){
                return(1);
            }

            // wait for all tiles to arrive, then a grace period
            setup_cdl(); // new cdl for the wait
            view.draw(cas); // launch tile requests
            Boolean tiles_draw_ok = false;
            // Waits at most 2 s plus the grace period per flight. On timeout no file is written,
            // so the flight is retried on the next run.
            try{ tiles_draw_ok = cdl.await(2, TimeUnit.SECONDS); if(tiles_draw_ok){ Thread.sleep(POST_TILEGET_GRACE_PERIOD_MS); } }catch(Exception ignored){ tiles_draw_ok = false; }
            if(!tiles_draw_ok){ // failed to retrieve all tiles
                continue;
            }

            // in case of force exit
            if(isCancelled()){
                return(1);
            }

            // draw the map to extract an image
            view.draw(cas);

            // compute filepath for thumbnail
            File filepath = new File(datadir, String.format("%d_%d.png", data.get(i).fpl_created, data.get(i).fpl_modified));

            // save bitmap to filepath
            boolean failed = false;
            try {
                filepath.createNewFile();
                FileOutputStream out = new FileOutputStream(filepath);
                // PNG is lossless, so the quality argument is ignored.
                save_bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
            }catch(Exception ex){
                failed = true;
            }
            if(failed){
                continue;
            }

            // in case of force exit
            if(isCancelled()){
                return(1);
            }

            // increment
            ++nb_generated;

            // send local broadcast message
            Intent intent = new Intent();
            // One broadcast per written thumbnail, with no extras; receivers must rescan to find
            // which one.
            intent.setAction(BROADCAST_MAPTHUMBNAIL_OK);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }

        // remove user path from map view
        map_view.getOverlays().remove(user_path);

        // success
        return(0);
    }

    // default position
    public boolean init_default_position(){

        // get home airport, if any
        default_position = null;
        if(app == null){
            return(false);
        }
        // Entry 8 is the home airport code and entry 9 is the country code. Shorter arrays skip
        // that step.
        String[] user_data = app.nat_hnd.get_user();
        if(user_data != null && user_data.length >= 9 && !user_data[8].equals("")) {
            if(!user_data[8].equals("")){ // home ICAO airport code
                AirMateAirport ap = app.nat_hnd.get_ap(user_data[8]);
                if(ap != null){
                    default_position = new GeoPoint(ap.latitude, ap.longitude);
                }
            }
        }

        // if none, get country centroid, if any
        if(default_position == null && user_data != null && user_data.length >= 10 && !user_data[9].equals("")){
            default_position = (AirMateApplication.get_country_centroid(res, user_data[9]));
        }

        // fallback is US centroid
        if(default_position == null){
            default_position = (AirMateApplication.get_country_centroid(res, "US"));
        }

        // fallback in case of failure
        if(default_position == null){
            // The fallback order is home airport, then user country centroid, then US centroid,
            // then 0,0. The method therefore returns false only when app is null.
            default_position = new GeoPoint(0., 0.);
        }

        // success
        return(true);
    }

    // clean-up: delete all thumbnails not in data
    public static boolean cleanup_thumbnails(Context ctx, ArrayList<AirMateFlight> data){

        // if invalid data
        if(data == null || ctx == null){
            return(false);
        }

        // scan data and build list of thumbnail names
        HashMap<String, Boolean> filenames = new HashMap<>();
        for(int i = 0; i < data.size(); i++){
            // Must match the name format used when saving in doInBackground.
            String filename = String.format("%d_%d.png", data.get(i).fpl_created, data.get(i).fpl_modified);
            filenames.put(filename, true);
        }

        // get list of PNG files in storage directory
        final String datadir = ctx.getFilesDir() + File.separator + SUBDIR_THUMBNAILS_DATADIR;
        try{
            File dir = new File(datadir);
            File[] file_array;
            FilenameFilter fpl_path_filter = new FilenameFilter() {
                @Override
                public boolean accept(File f, String name) {
                    return name.endsWith(".png"); // filter png files
                }
            };
            // listFiles returns null when the directory is missing. The resulting exception is
            // caught below and reported as false.
            file_array = dir.listFiles(fpl_path_filter);
            for(int i = 0; i < file_array.length; i++){
                String to_be_checked = file_array[i].getName().trim();
                Boolean still_valid = filenames.get(to_be_checked);
                if(still_valid == null){
                    file_array[i].delete();
                }
            }
        }catch(Exception ex){
            return(false);
        }

        // success
        return(true);
    }

    // get flight bounding box
    public static BoundingBox get_bbox_flight(AirMateApplication app, AirMateFlight fpl){

        // if invalid data
        if(fpl == null){
            return(null);
        }

        // if invalid thumbnail data
        if(fpl.origin_wpt == null || fpl.destination_wpt == null){
            return(null);
        }

        // if route not set yet, build it from the temporary route
        if(!fpl.temporary_route.equals("") && fpl.route.equals("")) {
            fpl.set_route_from_str(app.nat_hnd, fpl.temporary_route);
            fpl.temporary_route = "";
        }

        // path points (at least 2 needed)
        ArrayList<GeoPoint> path_gpts = fpl.get_path_gpts();
        if(path_gpts == null){
            return(null);
        }
        if(path_gpts.size() < 2){
            return(null);
        }

        // loop over path points and compute the min/max latitude and longitude
        BoundingBox bbox = null;
        // Sentinels: if any survive the loop, no box is built and null is returned.
        double max_lat = -Double.MAX_VALUE;
        double min_lat = Double.MAX_VALUE;
        double max_lon = -Double.MAX_VALUE;
        double min_lon = Double.MAX_VALUE;
        for(int i = 0; i < path_gpts.size(); i++){
            double lat = path_gpts.get(i).getLatitude();
            double lon = path_gpts.get(i).getLongitude();
            if(lat < min_lat){
                min_lat = lat;
            }
            if(lat > max_lat){
                max_lat = lat;
            }
            if(lon < min_lon){
                min_lon = lon;
            }
            if(lon > max_lon){
                max_lon = lon;
            }
        }

        // create the bounding box
        if(max_lat != -Double.MAX_VALUE && min_lat != Double.MAX_VALUE && max_lon != -Double.MAX_VALUE && min_lon != Double.MAX_VALUE){
            try {
                // osmdroid argument order is north, east, south, west.
                bbox = new BoundingBox(max_lat, max_lon, min_lat, min_lon);
            }catch(Exception ignored){ }
        }
        return(bbox);
    }

    // setup cdl (synchronized)
    synchronized public void setup_cdl(){
        // Synchronized with get_cdl so the tile listener always reads the latch of the current
        // wait.
        cdl = new CountDownLatch(1);
    }

    // get cdl (synchronized)
    synchronized public CountDownLatch get_cdl(){
        return(cdl);
    }

    // progress (unused)
    protected void onProgressUpdate(Integer... progress) {
    }

    // generation terminated
    protected void onPostExecute(Integer result) {

        // event notified to any listener
        if(finish_listener != null){
            // AsyncTask skips onPostExecute after a cancel, so the listener is not called for
            // cancelled runs.
            finish_listener.onGenerationFinished(nb_generated);
        }

        // super call
        super.onPostExecute(result);
    }

}
