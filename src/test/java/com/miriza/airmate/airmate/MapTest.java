package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.GroundOverlay2;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MapTest extends AppTestBase {

    private AirMateApplication app;
    private ActivityController<FlightPlanEditActivity> editor;

    // Splash installs the data files and opens the backend.
    private void start_app() throws Exception {
        app = launch();
    }

    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    // a stored plan from origin to destination ("" for none)
    private AirMateFlight plan(String origin, String destination) {
        AirMateFlight f = new AirMateFlight();
        if (!origin.isEmpty()) f.set_key_point(app.nat_hnd, 0, origin);
        if (!destination.isEmpty()) f.set_key_point(app.nat_hnd, 1, destination);
        app.nat_hnd.ufp(f, false);
        return f;
    }

    // the editor opens on its map tab; returns once the area's points and airspaces are loaded
    private FlightPlanEditActivity open_map(AirMateFlight f) throws Exception {
        app.current_flight_editor = f;
        editor = Robolectric.buildActivity(FlightPlanEditActivity.class).setup();
        FlightPlanEditActivity a = editor.get();
        for (int i = 0; i < 50 && (points(a).isEmpty() || overlays(a, AirMateMapPolygon.class).isEmpty()); i++) idle(100);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        if (tutorial != null) tutorial.dismiss();
        return a;
    }

    private static MapView map(FlightPlanEditActivity a) {
        return a.findViewById(R.id.map_view);
    }

    private static <T extends Overlay> ArrayList<T> overlays(FlightPlanEditActivity a, Class<T> cls) {
        ArrayList<T> out = new ArrayList<>();
        for (Overlay o : map(a).getOverlays())
            if (cls.isInstance(o)) out.add(cls.cast(o));
        return out;
    }

    // titles of the point markers on the map
    @SuppressWarnings("unchecked")
    private static ArrayList<String> points(FlightPlanEditActivity a) {
        ArrayList<String> out = new ArrayList<>();
        for (AirMateMapItemizedIconOverlay<?> o : overlays(a, AirMateMapItemizedIconOverlay.class))
            for (int i = 0; i < o.size(); i++) out.add(((AirMateWaypointOverlayItem) o.get(i)).getTitle());
        return out;
    }

    // the person's finger on the map at a position
    private static void touch(FlightPlanEditActivity a, double lat, double lon, boolean long_press) throws Exception {
        MapView mv = map(a);
        Point p = mv.getProjection().toPixels(new GeoPoint(lat, lon), null);
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        if (long_press) idle(1000);
        mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(1000);
    }

    // a long press on the map, then the finger moves to another position and lifts
    private static void drag(FlightPlanEditActivity a, double lat, double lon, double to_lat, double to_lon) throws Exception {
        MapView mv = map(a);
        Point p = mv.getProjection().toPixels(new GeoPoint(lat, lon), null);
        Point q = mv.getProjection().toPixels(new GeoPoint(to_lat, to_lon), null);
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        idle(1000);
        mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, q.x, q.y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, q.x, q.y, 0));
        idle(500);
    }

    // the map's search dialog, filled in and submitted
    private static void search(FlightPlanEditActivity a, String q) throws Exception {
        a.findViewById(R.id.img_nav_zoom).performClick();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        edit_text(d.getWindow().getDecorView()).setText(q);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    private static android.widget.EditText edit_text(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = edit_text(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private AirMateFlight stored(AirMateFlight f) {
        for (AirMateFlight s : app.nat_hnd.gfp(false, false, false, false, false))
            if (s.fpl_created == f.fpl_created) return s;
        return null;
    }

    // The map tab shows the test data's airports, navaids and airspaces of the area,
    // the grid and the scale.
    @Test
    public void map_tab_shows_points_and_airspaces_of_the_area() throws Exception {
        start_app();
        FlightPlanEditActivity a = open_map(plan("LFPN", ""));
        ArrayList<String> pts = points(a);
        assertTrue(pts.toString(), pts.contains("TOUSSUS LE NOBLE") && pts.contains("PARIS ORLY") && pts.contains("TOUSSUS")
                && pts.contains("RAMBOUILLET"));
        assertFalse(pts.contains("GENEVE"));
        assertEquals(2, overlays(a, AirMateMapPolygon.class).size());
        assertEquals(9, map(a).getZoomLevelDouble(), 0.01);
        // grid lines and scale bar
        assertFalse(overlays(a, org.osmdroid.views.overlay.FolderOverlay.class).get(0).getItems().isEmpty());
        assertEquals(1, overlays(a, org.osmdroid.views.overlay.ScaleBarOverlay.class).size());
    }

    // Tapping an airport opens its window, whose button makes it the destination;
    // a navaid's window adds it to the route. The plan and the route line follow.
    @Test
    public void info_windows_build_the_route() throws Exception {
        start_app();
        AirMateFlight f = plan("LFPN", "");
        FlightPlanEditActivity a = open_map(f);
        MapView mv = map(a);
        touch(a, 48.7233, 2.3794, false);
        assertEquals("LFPO", text(mv, R.id.iw_text_airport_code));
        assertEquals("PARIS ORLY", text(mv, R.id.iw_text_airport_desc));
        assertTrue(text(mv, R.id.iw_text_sunrise).matches("\\d\\d:\\d\\d"));
        mv.findViewById(R.id.iw_button_set_dest).performClick();
        idle(500);
        assertEquals("LFPO", stored(f).destination);

        touch(a, 48.6536, 1.9983, false);
        assertEquals("RBT", text(mv, R.id.iw_text_poi_code));
        mv.findViewById(R.id.iw_button_add_route).performClick();
        idle(500);
        assertEquals("RBT", stored(f).temporary_route.trim());
        assertEquals(3, overlays(a, AirMateMapPolyline.class).get(0).getActualPoints().size());
    }

    // An airport window's weather tab gives the QNH in hPa and in inches of mercury.
    @Test
    public void airport_window_weather_shows_qnh_in_inches() throws Exception {
        start_app();
        FlightPlanEditActivity a = open_map(plan("LFPN", ""));
        MapView mv = map(a);
        touch(a, 48.7233, 2.3794, false);
        mv.findViewById(R.id.iw_button_wx).performClick();
        for (int i = 0; i < 150 && !text(mv, R.id.text_metar_desc).contains("QNH"); i++) {
            Device.complete_downloads(app);
            idle(100);
        }
        assertTrue(text(mv, R.id.text_metar_desc), text(mv, R.id.text_metar_desc).contains("QNH=1009 (29.8 Hg)"));
    }

    // A navaid added from its window goes before the farther route point, and the route's
    // keyword stays ahead of both.
    @Test
    public void point_added_from_the_map_keeps_the_route_in_order() throws Exception {
        start_app();
        AirMateFlight f = plan("LFPN", "");
        f.temporary_route = "DCT PON";
        app.nat_hnd.ufp(f, false);
        FlightPlanEditActivity a = open_map(f);
        touch(a, 48.6536, 1.9983, false);
        map(a).findViewById(R.id.iw_button_add_route).performClick();
        idle(500);
        assertEquals("DCT RBT PON", stored(f).temporary_route.trim());
    }

    // Dragging the route line inserts a temporary point named by its position; a route
    // point's marker (caught by its icon, above the point) dropped in open country moves the
    // temporary point there, dropped on a shown waypoint it snaps to it.
    @Test
    public void dragging_the_route_line_inserts_a_temporary_point() throws Exception {
        start_app();
        AirMateFlight f = plan("LFPN", "LFPO");
        FlightPlanEditActivity a = open_map(f);
        drag(a, 48.7376, 2.2428, 48.68, 2.25);
        double[] pos = AirMateApplication.get_temporary_waypoint_coords(stored(f).temporary_route.trim());
        assertEquals(48.68, pos[0], 0.005);
        assertEquals(2.25, pos[1], 0.005);
        assertEquals(3, overlays(a, AirMateMapPolyline.class).get(0).getActualPoints().size());

        drag(a, 48.70, 2.25, 48.60, 2.12);
        pos = AirMateApplication.get_temporary_waypoint_coords(stored(f).temporary_route.trim());
        assertEquals(48.60, pos[0], 0.005);
        assertEquals(2.12, pos[1], 0.005);
        drag(a, 48.62, 2.12, 48.6536, 1.9983);
        assertEquals("RBT", stored(f).temporary_route.trim());
    }

    // A long press lists the airspaces under the point; the type buttons filter them.
    @Test
    public void long_press_lists_airspaces_at_the_point() throws Exception {
        start_app();
        FlightPlanEditActivity a = open_map(plan("LFPN", ""));
        touch(a, 48.69, 2.06, true);
        MapView mv = map(a);
        ListView list = mv.findViewById(R.id.iw_zones_list);
        assertNotNull(list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TOUSSUS CTR", ((AirMateZone) list.getAdapter().getItem(0)).name);
        mv.findViewById(R.id.iw_button_ctrl).performClick();
        idle(300);
        assertEquals(0, list.getAdapter().getCount());
    }

    // A user waypoint created at a pressed point is stored, found again by search, and a
    // second one of the same name is refused.
    @Test
    public void user_waypoint_is_created_found_and_unique() throws Exception {
        start_app();
        FlightPlanEditActivity a = open_map(plan("LFPN", ""));
        MapView mv = map(a);
        for (int round = 0; round < 2; round++) {
            touch(a, 48.69, 2.06, true);
            mv.findViewById(R.id.iw_button_create_user_wpt).performClick();
            idle(300);
            ((TextView) mv.findViewById(R.id.textbox_name)).setText("Myfield");
            mv.findViewById(R.id.text_create).performClick();
            idle(500);
        }
        AirMateWaypoint[] found = app.nat_hnd.nv_search_uwpt("MYFIELD");
        assertEquals(1, found.length);
        assertEquals(88, found[0].type);
        assertEquals(48.69, found[0].latitude, 0.01);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // found again by the map's search from elsewhere; its Edit form stays open while the map
        // moves to it
        mv.getController().setCenter(new GeoPoint(48.75, 2.3));
        idle(500);
        search(a, "Myfield");
        assertEquals("MYFIELD", text(mv, R.id.iw_text_poi_code));
        mv.findViewById(R.id.iw_button_edit_wpt).performClick();
        idle(1000);
        ((TextView) mv.findViewById(R.id.textbox_name)).setText("Myfield2");
        mv.findViewById(R.id.text_create).performClick();
        idle(500);
        assertEquals(0, app.nat_hnd.nv_search_uwpt("MYFIELD").length);

        // and deleted from the search's window
        search(a, "Myfield2");
        mv.findViewById(R.id.iw_button_delete_wpt).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(0, app.nat_hnd.nv_search_uwpt("MYFIELD2").length);
    }

    // Searching an ident opens its window, whose button centres the map on it and loads
    // the new area's points; an unknown one is refused.
    @Test
    public void search_centres_on_the_ident() throws Exception {
        start_app();
        FlightPlanEditActivity a = open_map(plan("LFPN", ""));
        search(a, "lsgs");
        assertEquals("LSGS", text(map(a), R.id.iw_text_airport_code));
        map(a).findViewById(R.id.iw_button_center_airport).performClick();
        idle(1500);
        assertEquals(46.2196, map(a).getMapCenter().getLatitude(), 0.05);
        assertTrue(points(a).contains("SION"));
        search(a, "QQQQ");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(46.2196, map(a).getMapCenter().getLatitude(), 0.05);
    }

    // A layer switch hides its points at once and stays set for the next opening.
    @Test
    public void layer_switch_is_kept() throws Exception {
        start_app();
        AirMateFlight f = plan("LFPN", "");
        FlightPlanEditActivity a = open_map(f);
        a.findViewById(R.id.img_nav_layers).performClick();
        ((android.widget.CheckBox) a.findViewById(R.id.checkbox_airfields)).setChecked(false);
        idle(1000);
        assertFalse(points(a).contains("PARIS ORLY"));
        assertTrue(points(a).contains("TOUSSUS"));
        editor.pause().stop().destroy();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("am_settings_nav_layers_airfields", true));
        FlightPlanEditActivity again = open_map(f);
        assertFalse(((android.widget.CheckBox) again.findViewById(R.id.checkbox_airfields)).isChecked());
        assertFalse(points(again).contains("PARIS ORLY"));
    }

    // The profile of a plan whose terrain tiles are missing offers to download them in
    // tile mode (refused, the offer comes back at the next press), and opens once they are there.
    @Test
    public void profile_offers_missing_terrain_tiles() throws Exception {
        start_app();
        FlightPlanEditActivity a = open_map(plan("LFPN", "LSGG"));
        for (int which : new int[] {Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_POSITIVE}) {
            a.findViewById(R.id.img_nav_profile).performClick();
            idle(300);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        }
        idle(300);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TopographicMapsManagementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("dl_pview", false));
        ArrayList<String> tiles = new ArrayList<>();
        for (AirMateNativeHandle.PViewTileInfo t : app.current_profile_dl) tiles.add(t.orig);
        assertTrue(tiles.toString(), tiles.contains("a_48_01") && tiles.contains("a_46_03"));

        // tile mode downloads them from the stand-in's seed and answers, and the map opens the
        // profile (its renderer draws nothing here)
        TopographicMapsManagementActivity tm = TopoMapsTest.open(next);
        for (int i = 0; i < 100 && tm.findViewById(R.id.text_status).getVisibility() != View.VISIBLE; i++) idle(100);
        tm.findViewById(R.id.button_download).performClick();
        editor.pause();
        shadowOf(a).receiveResult(next, android.app.Activity.RESULT_OK, shadowOf(tm).getResultIntent());
        editor.resume();
        idle(1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ogl_view).getVisibility());
    }

    // The plans list renders a thumbnail of each plan's route into files/thumbnails, from
    // base.ambtiles alone: its stored tiles when online, tiles built from their ancestors offline.
    @Test
    public void plans_list_generates_route_thumbnails() throws Exception {
        route_thumbnail(true);
    }

    @Test
    public void plans_list_generates_route_thumbnails_offline() throws Exception {
        route_thumbnail(false);
    }

    private void route_thumbnail(boolean online) throws Exception {
        start_app();
        AirMateFlight f = plan("LFPN", "LSGG");
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<FlightPlansActivity> c = Robolectric.buildActivity(FlightPlansActivity.class).setup();
        File thumbs = new File(c.get().getFilesDir(), "thumbnails");
        for (int i = 0; i < 100 && (thumbs.list() == null || thumbs.list().length == 0); i++) idle(100);
        String[] names = thumbs.list();
        assertNotNull(names);
        assertEquals(1, names.length);
        assertTrue(names[0].startsWith(f.fpl_created + "_"));
    }

    // Rules the overlays rest on: an airspace's binary outline decodes to its points, and the
    // winding-number test places points inside or outside it.
    @Test
    public void airspace_outlines_decode_and_contain_points() throws Exception {
        start_app();
        AirMateZone[] zones = app.nat_hnd.nv_load_zones(48.4, 48.7, 2.3, 2.6, 48.4, 2.3, 9);
        AirMateZone r = null;
        for (AirMateZone z : zones) if (z.name.equals("R 999 TEST")) r = z;
        assertNotNull(r);
        assertEquals(4, r.pts.size());
        assertTrue(MapFragment.is_pt_in_polygon(new GeoPoint(48.55, 2.5), r.pts));
        assertFalse(MapFragment.is_pt_in_polygon(new GeoPoint(48.65, 2.5), r.pts));
    }

    // The winds' forecast times are labelled in UTC ("Z") in any device time zone
    @Test
    public void wind_forecast_times_are_utc() {
        java.util.TimeZone device = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Paris"));
        try {
            assertEquals("2026-01-15 12Z", AirMateWindRecord.get_ts_name(0, 1768478400L));
            assertEquals("2026-01-15 15Z", AirMateWindRecord.get_ts_names(1768478400L)[1]);
        } finally {
            java.util.TimeZone.setDefault(device);
        }
    }

    // Switched on in the layers panel, the radar and winds layers show the seed's radar
    // image and wind barbs (3000 ft, from 240 degrees at 8 kt) over the area.
    @Test
    public void radar_and_winds_layers_show_the_seed_data() throws Exception {
        start_app();
        FlightPlanEditActivity a = open_map(plan("LFPN", ""));
        a.findViewById(R.id.img_nav_layers).performClick();
        ((android.widget.CheckBox) a.findViewById(R.id.checkbox_meteo_radar)).setChecked(true);
        for (int i = 0; i < 50 && overlays(a, GroundOverlay2.class).isEmpty(); i++) idle(100);
        assertFalse(overlays(a, GroundOverlay2.class).isEmpty());
        ((android.widget.CheckBox) a.findViewById(R.id.checkbox_meteo_winds)).setChecked(true);
        ArrayList<AirMateWaypointOverlayItem> barbs = new ArrayList<>();
        for (int i = 0; i < 50 && barbs.isEmpty(); i++) {
            idle(100);
            for (AirMateMapItemizedIconOverlay<?> o : overlays(a, AirMateMapItemizedIconOverlay.class))
                for (int j = 0; j < o.size(); j++)
                    if (((AirMateWaypointOverlayItem) o.get(j)).wnd != null) barbs.add((AirMateWaypointOverlayItem) o.get(j));
        }
        assertFalse(barbs.isEmpty());
        assertEquals(240, barbs.get(0).wnd.direction, 10);
        assertEquals(8, barbs.get(0).wnd.speed, 2);
        // the symbol, turned by the direction when drawn, points: it differs from its upside down
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) barbs.get(0).getMarker(0)).getBitmap();
        assertNotEquals(b.getPixel(b.getWidth() / 4, b.getHeight() * 7 / 8), b.getPixel(b.getWidth() / 4, b.getHeight() / 8));
        assertFalse(overlays(a, GroundOverlay2.class).isEmpty());
    }
}
