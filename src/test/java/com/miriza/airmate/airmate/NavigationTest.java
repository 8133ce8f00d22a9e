package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Navigation with live GPS or a UDP feed, recording and logging, simulation, replay. */
public class NavigationTest extends AppTestBase {

    // Starts the app through Splash (data files, backend, settings) with the location permission
    // granted, and sets values of the active profile.
    private static AirMateApplication boot(String... profile) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await_started(splash);
        AirMateApplication app = (AirMateApplication) splash.getApplication();
        AirMateSettings s = app.settings.settings.get(app.settings.active_profile);
        for (int i = 0; i < profile.length; i += 2) s.set(profile[i], profile[i + 1]);
        return app;
    }

    private static AirMateFlight plan(AirMateApplication app, String from, String to, double speed_kt) {
        AirMateFlight f = new AirMateFlight();
        assertTrue(f.set_key_point(app.nat_hnd, 0, from));
        assertTrue(f.set_key_point(app.nat_hnd, 1, to));
        f.name = from + " - " + to;
        f.speed = speed_kt;
        f.fpl_created = AirMateApplication.get_ts() - 100;
        f.fpl_modified = f.fpl_created;
        return f;
    }

    private static ActivityController<NavigationActivity> start(Intent i) {
        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class, i).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Location fix(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static void feed(Activity a, Location l) {
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    // The pilot confirms the end of the flight (img_end_fly or Back, then "yes").
    private static void confirm_end() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static double num(String s) {
        return Double.parseDouble(s.replaceAll("[^0-9.\\-]", ""));
    }

    private static File[] gpx_files(Context ctx) {
        File[] l = new File(ctx.getFilesDir(), AirMateGpxRecorder.GPX_DIRNAME).listFiles();
        return l == null ? new File[0] : l;
    }

    // From FlightPlans: a blank flight; fixes with the sensor's speed and track show at once.
    // The first fix opens the GPX; a track this short is not logged when the flight ends.
    @Test
    public void start_flying_from_flight_plans_shows_the_fixes() throws Exception {
        AirMateApplication app = boot();
        AirMateFlight blank = new AirMateFlight();
        blank.name = "";
        app.current_flight_editor = blank;
        ActivityController<NavigationActivity> c = start(new Intent(app, NavigationActivity.class).putExtra("flight_plan_id", -1));
        NavigationActivity nav = c.get();
        assertEquals(View.INVISIBLE, nav.findViewById(R.id.text_from).getVisibility());

        Location l = fix(48.76, 2.10, 300);
        l.setSpeed(50);
        l.setBearing(349.6f);
        feed(nav, l);
        assertEquals("GPS enabled", ShadowToast.getTextOfLatestToast());
        assertEquals("984 ft", text(nav, R.id.text_val_alt_gps));
        assertEquals("97.2 kt", text(nav, R.id.text_val_ground_speed));
        assertEquals("350.0 °", text(nav, R.id.text_val_track));
        assertEquals("5.0 m", text(nav, R.id.text_val_accuracy));
        assertEquals("-- ft/min", text(nav, R.id.text_val_vertical_speed));   // not known yet
        File[] gpx = gpx_files(nav);
        assertEquals(1, gpx.length);
        assertTrue(gpx[0].getName().matches("\\d{10}0000000\\.gpx"));

        nav.onBackPressed();
        confirm_end();
        assertEquals(FlightPlanEditActivity.class.getName(),
                shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop().destroy();
        assertTrue(new String(Files.readAllBytes(gpx[0].toPath()), StandardCharsets.UTF_8).endsWith("</gpx>\n"));
        assertEquals(0, app.nat_hnd.pf_get().length);
    }

    // Fly from the plan editor: a fix a second along the route, without the
    // sensor's speed and track; after the 5 readings 5 s apart, vertical speed, ground speed and
    // track are computed; the track is recorded every second (profile record_interval 1) and
    // ending the flight logs it. Runs 22 s of real time (the app's clock).
    @Test
    public void live_fixes_update_the_instruments_and_the_flight_is_logged() throws Exception {
        AirMateApplication app = boot("record_interval", "1");
        app.current_flight_editor = plan(app, "LFPN", "LFPT", 100);
        ActivityController<NavigationActivity> c = start(new Intent(app, NavigationActivity.class));
        NavigationActivity nav = c.get();
        assertEquals("LFPN", text(nav, R.id.text_from));
        assertEquals("LFPT", text(nav, R.id.text_to));

        GeoPoint origin = new GeoPoint(48.7519, 2.1061);
        GeoPoint lfpt = new GeoPoint(49.0966, 2.0408);
        double brg = origin.bearingTo(lfpt);
        long t0 = AirMateApplication.get_ts() + 1;
        String no_vs = AirMateApplication.get_vs_str(nav.getResources(), "0", -1);
        Location l = null;
        long s = 0;
        // a fix each second of the app's clock until 22 s have passed and the first 5 readings are in
        for (long k = 0; s < 40 && (s < 22 || text(nav, R.id.text_val_vertical_speed).equals(no_vs)); k++) {
            while (System.currentTimeMillis() < (t0 + k) * 1000 + 100) Thread.sleep(10);
            if (AirMateApplication.get_ts() - t0 != k) continue;
            // 50 m/s along the route, climbing 5 m/s from 200 m
            s = k;
            GeoPoint p = origin.destinationPoint(50.0 * s, brg);
            l = fix(p.getLatitude(), p.getLongitude(), 200 + 5 * s);
            feed(nav, l);
        }
        Resources res = nav.getResources();
        assertEquals(AirMateApplication.get_altitude_str(res, "0", l.getAltitude()), text(nav, R.id.text_val_alt_gps));
        assertEquals("984 ft/min", text(nav, R.id.text_val_vertical_speed));
        assertEquals(97.2, num(text(nav, R.id.text_val_ground_speed)), 1.0);
        assertEquals((brg + 360) % 360, num(text(nav, R.id.text_val_track)), 1.0);
        Location dest = new Location("");
        dest.setLatitude(lfpt.getLatitude());
        dest.setLongitude(lfpt.getLongitude());
        assertEquals(AirMateApplication.get_distance_str(res, "0", dest.distanceTo(l)), text(nav, R.id.text_val_distance));
        assertEquals((l.bearingTo(dest) + 360) % 360, num(text(nav, R.id.text_val_desired_track)), 1.0);
        // about 37 km at 50 m/s
        assertTrue(text(nav, R.id.text_val_eta), text(nav, R.id.text_val_eta).matches("00:1[23]"));

        nav.findViewById(R.id.img_end_fly).performClick();
        confirm_end();
        assertEquals(FlightPlanEditActivity.class.getName(),
                shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop().destroy();

        AirMatePastFlight[] flown = app.nat_hnd.pf_get();
        assertEquals(1, flown.length);
        assertEquals(gpx_files(nav)[0].getPath(), flown[0].filename);
        assertTrue(flown[0].nb_points > 10);
        assertEquals("LFPN", flown[0].origin);
        assertEquals(l.getAltitude(), flown[0].max_alt, 0.001);
        assertTrue(flown[0].distance > 50 * (s - 4) && flown[0].distance < 50 * s);
        // without an account the upload is refused; the flight is logged all the same
        assertFalse(new File(AirMateNativeStandIn.server_dir(), "gpx/0").exists());
    }

    // With the UDP source: XGPS datagrams on the profile's port. A sentence is taken once
    // the next header arrives; the 11-field form splits each number at a comma.
    @Test
    public void udp_feed_moves_the_aircraft() throws Exception {
        int port = free_udp_port();
        ActivityController<NavigationActivity> c = udp_navigation(port);
        NavigationActivity nav = c.get();

        DatagramSocket out = new DatagramSocket();
        send_until_first_fix(nav, out, port, "XGPSSim,2.1061,48.7600,300.0,350.0,50.0\n");
        assertEquals("984 ft", text(nav, R.id.text_val_alt_gps));
        assertEquals("97.2 kt", text(nav, R.id.text_val_ground_speed));
        assertEquals("350.0 °", text(nav, R.id.text_val_track));

        send(out, port, "XGPSSim,2,1100,48,8000,450,0,10,0,40,0\n");
        Thread.sleep(300);
        idle();
        assertEquals("984 ft", text(nav, R.id.text_val_alt_gps));
        send(out, port, "XATTSim,10.0,0.0,0.0\n");
        await_altitude(nav, "1476 ft");
        assertEquals("1476 ft", text(nav, R.id.text_val_alt_gps));
        assertEquals("77.8 kt", text(nav, R.id.text_val_ground_speed));
        assertEquals("10.0 °", text(nav, R.id.text_val_track));
        out.close();

        // leaving the screen stops the receiver and frees the port
        c.pause().stop().destroy();
        new DatagramSocket(port).close();
    }

    // With the UDP source: a sentence with a field that is not a number is passed over and
    // the fixes after it still arrive.
    @Test
    public void udp_feed_goes_on_after_a_bad_sentence() throws Exception {
        int port = free_udp_port();
        ActivityController<NavigationActivity> c = udp_navigation(port);
        NavigationActivity nav = c.get();
        DatagramSocket out = new DatagramSocket();
        send_until_first_fix(nav, out, port, "XGPSSim,2.1061,48.7600,300.0,350.0,50.0\n");
        send(out, port, "XGPSSim,2.1061,,300.0,350.0,50.0\n");
        send(out, port, "XGPSSim,2.1100,48.8000,450.0,10.0,40.0\n");
        send(out, port, "XATTSim,10.0,0.0,0.0\n");
        await_altitude(nav, "1476 ft");
        assertEquals("1476 ft", text(nav, R.id.text_val_alt_gps));
        out.close();
        c.pause().stop().destroy();
    }

    // With the UDP source: a long run of attitude sentences without a position (more than
    // the receive buffer holds) does not stop the fixes that follow.
    @Test
    public void udp_feed_goes_on_after_a_run_without_positions() throws Exception {
        int port = free_udp_port();
        ActivityController<NavigationActivity> c = udp_navigation(port);
        NavigationActivity nav = c.get();
        DatagramSocket out = new DatagramSocket();
        send_until_first_fix(nav, out, port, "XATTSim,10.0,0.0,0.0\n", "XGPSSim,2.1061,48.7600,300.0,350.0,50.0\n");
        for (int i = 0; i < 250; i++) {
            send(out, port, "XATTSim,10.0,0.0,0.0\n");
            Thread.sleep(1);
        }
        send(out, port, "XGPSSim,2.1100,48.8000,450.0,10.0,40.0\n");
        send(out, port, "XATTSim,10.0,0.0,0.0\n");
        await_altitude(nav, "1476 ft");
        assertEquals("1476 ft", text(nav, R.id.text_val_alt_gps));
        out.close();
        c.pause().stop().destroy();
    }

    // a UDP port that is free now (bound once, then released)
    private static int free_udp_port() throws Exception {
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    // navigation of LFPN-LFPT with the profile's position source on UDP port
    private static ActivityController<NavigationActivity> udp_navigation(int port) throws Exception {
        AirMateApplication app = boot("gps_source", "1", "flightsim_udp_port", Integer.toString(port));
        app.current_flight_editor = plan(app, "LFPN", "LFPT", 100);
        return start(new Intent(app, NavigationActivity.class));
    }

    // sends the sentences again and again until the screen shows a first altitude
    private static void send_until_first_fix(NavigationActivity nav, DatagramSocket out, int port, String... sentences) throws Exception {
        for (int i = 0; i < 50 && text(nav, R.id.text_val_alt_gps).isEmpty(); i++) {
            for (String sentence : sentences) send(out, port, sentence);
            Thread.sleep(50);
            idle();
        }
    }

    // lets the receiver work until the screen shows the altitude (a second at most)
    private static void await_altitude(NavigationActivity nav, String alt) throws Exception {
        for (int i = 0; i < 20 && !text(nav, R.id.text_val_alt_gps).equals(alt); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static void send(DatagramSocket out, int port, String s) throws Exception {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }

    // Simulation (the editor's play): one position a second along the route at the plan's
    // speed times the profile's acceleration (50 kt x 0.514 x 10 = 257 m); nothing is recorded.
    @Test
    public void simulation_flies_the_route_at_plan_speed_times_acceleration() throws Exception {
        AirMateApplication app = boot("sim_acceleration", "10");
        app.current_flight_editor = plan(app, "LFPN", "LFPI", 50);
        ActivityController<NavigationActivity> c = start(new Intent(app, NavigationActivity.class).putExtra("simulation_mode", 1));
        NavigationActivity nav = c.get();
        assertEquals("Simulate", ShadowToast.getTextOfLatestToast());

        // the main looper's tasks one at a time, so that each position's distance to LFPI is seen
        ArrayList<String> dist = new ArrayList<>();
        for (int i = 0; i < 2000 && dist.size() < 3; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            String d = text(nav, R.id.text_val_distance);
            if (!d.isEmpty() && (dist.isEmpty() || !dist.get(dist.size() - 1).equals(d))) dist.add(d);
        }
        assertEquals(3, dist.size());
        assertEquals(257.0 / 1852, num(dist.get(1)) - num(dist.get(2)), 0.1);
        assertEquals("SIMULATION (x10)", text(nav, R.id.text_val_alt_gps));
        assertEquals("SIMULATION (x10)", text(nav, R.id.text_val_accuracy));
        c.pause().stop().destroy();
        assertEquals(0, gpx_files(nav).length);
    }

    // Replay (History): the past flight's GPX is played back; ending it just leaves.
    @Test
    public void replay_plays_the_recorded_gpx() throws Exception {
        AirMateApplication app = boot();
        AirMateFlight f = plan(app, "LFPN", "LFPT", 100);
        File gpx = new File(app.getFilesDir(), "track.gpx");
        AirMateGpxRecorder rec = new AirMateGpxRecorder(app.getResources());
        assertTrue(rec.open(gpx.getPath(), f));
        rec.write_record(48.80, 2.10, 500.0);
        rec.write_record(48.85, 2.09, 600.0);
        rec.close();
        AirMatePastFlight past = new AirMatePastFlight();
        past.filename = gpx.getPath();
        past.ts_created = f.fpl_created;
        app.current_past_flight = past;
        app.current_flight_editor = null;
        app.cur_fps = new ArrayList<>();
        app.cur_fps.add(f);
        ActivityController<NavigationActivity> c = start(new Intent(app, NavigationActivity.class).putExtra("simulation_mode", 2));
        NavigationActivity nav = c.get();
        assertEquals("Replay", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 100 && !text(nav, R.id.text_val_alt_gps).equals("1969 ft"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("1969 ft", text(nav, R.id.text_val_alt_gps));
        assertEquals("SIMULATION", text(nav, R.id.text_val_accuracy));

        nav.onBackPressed();
        confirm_end();
        assertTrue(nav.isFinishing());
        assertNull(shadowOf(nav).getNextStartedActivity());
        c.pause().stop().destroy();
    }

    // GPX writing and reading: the recorder's waypoints and name (CDATA when needed) are skipped by
    // the parser, which gives back each track point with its elevation (left out when unknown) and
    // time; a point without a time is dropped and an unreadable file gives nothing.
    @Test
    public void gpx_written_by_the_recorder_is_read_back() throws Exception {
        AirMateApplication app = boot();
        AirMateFlight f = plan(app, "LFPN", "LFPT", 100);
        f.name = "A&B";
        File gpx = new File(app.getFilesDir(), "t.gpx");
        AirMateGpxRecorder rec = new AirMateGpxRecorder(app.getResources());
        assertTrue(rec.open(gpx.getPath(), f));
        long ts = AirMateApplication.get_ts();
        Location l = new Location("x");
        l.setLatitude(48.9);
        l.setLongitude(2.2);
        assertTrue(rec.write_record(48.8, 2.1, 300.0));
        assertTrue(rec.write_record(l));
        assertEquals(2, rec.nb_records());
        assertTrue(rec.close());
        String xml = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<name><![CDATA[A&B]]></name>"));
        assertTrue(xml.contains("<cmt>Origin</cmt>"));

        ArrayList<AirMateGpxParser.GpxEntry> e = read(gpx);
        assertEquals(2, e.size());
        assertEquals(48.8, e.get(0).lat, 1e-9);
        assertEquals(2.1, e.get(0).lon, 1e-9);
        assertEquals(300.0, e.get(0).elevation, 1e-9);
        assertEquals(0.0, e.get(1).elevation, 1e-9);
        assertEquals(ts, e.get(0).ts, 2);

        Files.write(gpx.toPath(), ("<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"><ele>3</ele></trkpt>"
                + "<trkpt lat=\"4\" lon=\"5\"><time>2026-01-01T10:00:00.000Z</time></trkpt></trkseg></trk></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        e = read(gpx);
        assertEquals(1, e.size());
        assertEquals(1767261600L, e.get(0).ts);
        Files.write(gpx.toPath(), "<gpx><trk><trkseg><trkpt lat=".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, read(gpx).size());
    }

    private static ArrayList<AirMateGpxParser.GpxEntry> read(File gpx) {
        AirMateGpxParser p = new AirMateGpxParser();
        assertTrue(p.open(gpx));
        ArrayList<AirMateGpxParser.GpxEntry> e = p.read_file();
        p.close();
        return e;
    }

    // The logbook record from a track: 3 points above 100 m mark the takeoff, 3 at or below it the
    // landing; ends are named after the nearest airports; 10 points or fewer are not a flight.
    @Test
    public void past_flight_data_from_a_track() throws Exception {
        AirMateApplication app = boot();
        double[][] pts = {{48.7519, 2.1061, 50}, {48.7520, 2.1061, 50}, {48.7530, 2.1061, 60},
                {48.80, 2.09, 300}, {48.85, 2.08, 400}, {48.90, 2.07, 500}, {48.95, 2.06, 500},
                {49.00, 2.05, 400}, {49.05, 2.045, 300}, {49.0966, 2.0408, 80}, {49.0966, 2.0408, 70},
                {49.0966, 2.0408, 70}};
        File gpx = new File(app.getFilesDir(), "p.gpx");
        write_track(gpx, pts, 12);

        AirMatePastFlight pf = new AirMatePastFlight();
        assertTrue(pf.update_data_from_gpx(gpx.getPath(), app));
        assertEquals(12, pf.nb_points);
        assertEquals("LFPN", pf.origin);
        assertEquals("LFPT", pf.destination);
        assertEquals("TOUSSUS LE NOBLE - PONTOISE CORMEILLES EN VEXIN", pf.name);
        assertEquals(1767261600L + 50, pf.ts_flight_start);
        assertEquals(1767261600L + 110, pf.ts_flight_end);
        assertEquals(110.0, pf.duration, 0);
        assertEquals(60.0, pf.flight_time, 0);
        assertEquals(500.0, pf.max_alt, 0);
        assertEquals(50.0, pf.min_alt, 0);

        write_track(gpx, pts, 10);
        assertFalse(new AirMatePastFlight().update_data_from_gpx(gpx.getPath(), app));
    }

    // A track that starts airborne (recording begun in flight) and lands: the flight starts at
    // its first point.
    @Test
    public void past_flight_from_a_track_begun_in_flight() throws Exception {
        AirMateApplication app = boot();
        double[][] pts = new double[11][];
        for (int i = 0; i < 11; i++) pts[i] = i < 8 ? new double[] {48.80 + 0.03 * i, 2.07, 500} : new double[] {49.0966, 2.0408, 70};
        File gpx = new File(app.getFilesDir(), "p.gpx");
        write_track(gpx, pts, 11);
        AirMatePastFlight pf = new AirMatePastFlight();
        assertTrue(pf.update_data_from_gpx(gpx.getPath(), app));
        assertEquals(1767261600L, pf.ts_flight_start);
        assertEquals(1767261600L + 100, pf.ts_flight_end);
    }

    // Restored after the process was killed, navigation hands over to Splash and
    // closes without a crash.
    @Test
    public void restored_after_the_process_was_killed_goes_back_to_splash() throws Exception {
        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class).create();
        assertTrue(c.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        c.destroy();
    }

    // points 10 s apart from 2026-01-01 10:00:00 UTC
    private static void write_track(File gpx, double[][] pts, int n) throws Exception {
        StringBuilder b = new StringBuilder("<gpx><trk><trkseg>");
        for (int i = 0; i < n; i++) {
            b.append("<trkpt lat=\"").append(pts[i][0]).append("\" lon=\"").append(pts[i][1]).append("\"><ele>")
                    .append(pts[i][2]).append("</ele><time>2026-01-01T10:0").append(i / 6).append(':')
                    .append(i % 6).append("0.000Z</time></trkpt>");
        }
        Files.write(gpx.toPath(), (b + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
    }
}
