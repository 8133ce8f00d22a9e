/*
 * Tests the logbook screen on flights that record stores the way a finished recording would. A
 * generated GPX track is written at the recording path, read back into an AirMatePastFlight and
 * pushed to the native store. open builds HistoryActivity and idles until the list has an adapter
 * or a dialog has appeared, since an empty logbook shows a dialog. details opens a row's dialog,
 * which the share, replay and delete tests then use.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppTestBase {

    /**
     * Start times in Unix seconds, as the later multiplication by 1000 for Date shows; NEWER is
     * 90000 s later, so its flight is listed first.
     */
    private static final long OLDER = 1700000000L, NEWER = 1700090000L;

    private AirMateApplication app;
    private HistoryActivity screen;

    // A flight as the navigation screen stores it when recording stops: the track file at the
    // recording path (12 fixes a minute apart, climbing out and landing), read back by
    // update_data_from_gpx, then pf_push.
    private AirMatePastFlight record(double lat0, double lon0, double lat1, double lon1, long start) throws Exception {
        // Created, recorded and start time are all set to the same start stamp.
        AirMatePastFlight flown = new AirMatePastFlight();
        flown.ts_created = start;
        flown.ts_recorded = start;
        flown.record_origin = 1;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"airmate-android-1.6.1\" version=\"1.1\">\n"
                + "  <trk>\n    <name>test</name>\n    <trkseg>\n");
        // Twelve fixes are interpolated linearly from the first point to the second point.
        for (int i = 0; i < 12; i++) {
            // f runs from 0 at the first fix to 11/11 = 1 at the last, so the track ends exactly
            // on the second point.
            double f = i / 11.0;
            // Fixes 0, 1, 10 and 11 are at 50 on the ground; the others climb, e.g. i=2 gives
            // 300+50*2=400 and i=5 or 6 gives 550.
            double ele = (i < 2 || i > 9) ? 50 : 300 + 50 * Math.min(i, 11 - i);
            // Fix i is timed start + 60*i seconds, formatted in UTC, so the last fix comes 11
            // minutes after the first.
            gpx.append("<trkpt lat=\"").append(lat0 + (lat1 - lat0) * f).append("\" lon=\"").append(lon0 + (lon1 - lon0) * f)
                    .append("\"><ele>").append(ele).append("</ele><time>").append(iso.format(new Date((start + 60L * i) * 1000)))
                    .append("</time></trkpt>\n");
        }
        gpx.append("    </trkseg>\n  </trk>\n</gpx>\n");
        // The file must sit at the path the recorder uses, because share, replay and delete find
        // the track through that same path.
        String path = AirMateGpxRecorder.buildRecordingFilePath(app, flown);
        Files.write(new File(path).toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
        // Fails unless the flight's figures could be read back from the written track.
        assertTrue(flown.update_data_from_gpx(path, app));
        // The store keeps the flight only if pf_push reports success.
        assertTrue(app.nat_hnd.pf_push(flown, false, false));
        return flown;
    }

    /**
     * Stores two flights with their own launch, so open does not launch again.
     */
    private void record_two() throws Exception {
        app = launch();
        record(48.7519, 2.1061, 49.4544, 2.1128, OLDER);   // LFPN to LFOB
        record(46.2381, 6.1089, 47.4647, 8.5492, NEWER);   // LSGG to LSZH
    }

    private void open() throws InterruptedException {
        if (app == null) app = launch();
        screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Either signal ends the wait, because an empty logbook shows a dialog and no list.
        FlightPlansTest.idle_until(() -> list().getAdapter() != null || ShadowDialog.getLatestDialog() != null);
    }

    private ListView list() {
        return screen.findViewById(R.id.lv_content);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row from the adapter, clicks it and returns the latest dialog, which is that
     * flight's details.
     */
    private Dialog details(int pos) {
        View row = list().getAdapter().getView(pos, null, list());
        list().performItemClick(row, pos, pos);
        return ShadowDialog.getLatestDialog();
    }

    // The recorded flights are listed newest first with route, times, duration, distance.
    @Test
    public void lists_recorded_flights_newest_first() throws Exception {
        record_two();
        open();
        assertEquals(2, list().getCount());
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("LSGG - LSZH", text(row, R.id.text_subname));
        // Twelve fixes a minute apart span 11 minutes, shown as "0:11".
        assertEquals("0:11", text(row, R.id.text_eta));
        assertTrue(text(row, R.id.text_time).contains(" - "));
        assertFalse(text(row, R.id.text_dist).isEmpty());
        // Row 1 holds the older flight.
        assertEquals("LFPN - LFOB", text(list().getAdapter().getView(1, null, list()), R.id.text_subname));
    }

    /**
     * Opens on an empty store, so the lazy launch in open applies.
     */
    @Test
    public void empty_history_says_so() throws Exception {
        open();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("No past flights", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    // The details dialog shows the figures of the flight; Share sends its GPX file.
    @Test
    public void details_and_share() throws Exception {
        record_two();
        open();
        Dialog d = details(1);
        assertEquals("LFPN - LFOB", text(d.getWindow().getDecorView(), R.id.text_subtitle));
        // Shows the point count of the track, the 12 written fixes.
        assertEquals("12", text(d.getWindow().getDecorView(), R.id.text_pts_val));
        assertEquals("0:11", text(d.getWindow().getDecorView(), R.id.text_duration_val));
        for (int id : new int[] {R.id.text_avg_speed_val, R.id.text_max_speed_val, R.id.text_distance_val, R.id.text_alt_low_val, R.id.text_alt_high_val})
            assertFalse(text(d.getWindow().getDecorView(), id).isEmpty());

        // an app on the device takes shared files
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registering an activity that accepts ACTION_SEND for any type gives the share intent a
        // target to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, f);

        // Share must start the send intent itself, granting read access to the provider URI.
        d.findViewById(R.id.button_share).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.miriza.airmate.airmate.ShareFileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("LFPN_LFOB.gpx"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file in the cache directory and the content behind the URI must have the same bytes.
        assertEquals(new String(Files.readAllBytes(new File(screen.getCacheDir(), "LFPN_LFOB.gpx").toPath())),
                new String(app.getContentResolver().openInputStream(uri).readAllBytes()));
    }

    // Replay opens navigation in replay mode with the flight, which plays with its own
    // plan, also after Start flight left a blank plan in the editor.
    @Test
    public void replay_opens_navigation() throws Exception {
        record_two();
        open();
        AirMateFlight own = new AirMateFlight();
        own.set_key_point(app.nat_hnd, 0, "LSGG");
        own.set_key_point(app.nat_hnd, 1, "LSZH");
        // The stored plan's creation time equals the replayed flight's start time NEWER.
        own.fpl_created = NEWER;
        app.cur_fps = new java.util.ArrayList<>(java.util.List.of(own));
        // A blank plan in the editor, as Start flight leaves it.
        app.current_flight_editor = new AirMateFlight();
        // Row 0 is the NEWER flight, LSGG to LSZH.
        details(0).findViewById(R.id.button_replay).performClick();
        Intent nav = shadowOf(screen).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), nav.getComponent().getClassName());
        // simulation_mode 2 is the value the test expects for replay.
        assertEquals(2, nav.getIntExtra("simulation_mode", 0));
        assertEquals(NEWER, app.current_past_flight.ts_recorded);
        // Building the navigation activity from that intent must show the "Replay" toast.
        Robolectric.buildActivity(NavigationActivity.class, nav).setup();
        assertEquals("Replay", ShadowToast.getTextOfLatestToast());
    }

    // Delete asks first; Yes removes the flight from the logbook and its track file.
    @Test
    public void delete_after_confirmation() throws Exception {
        record_two();
        open();
        // The test takes pf_get()[0] to be the flight in row 0 and keeps its track path, so the
        // file's removal can be checked after the delete.
        String track = AirMateGpxRecorder.buildRecordingFilePath(app, app.nat_hnd.pf_get()[0]);
        details(0).findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits until the list has shrunk to one row before the store and file checks.
        FlightPlansTest.idle_until(() -> list().getCount() == 1);
        assertEquals("Flight deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.nat_hnd.pf_get().length);
        // The remaining flight is the older one, so the deleted flight was the newer one in row 0.
        assertEquals(OLDER, app.nat_hnd.pf_get()[0].ts_recorded);
        assertFalse(new File(track).exists());
    }

    // Without its track file a flight offers neither share nor replay.
    @Test
    public void flight_without_track_offers_no_share_or_replay() throws Exception {
        record_two();
        // Deletes the track of the flight in row 0 before the screen opens.
        new File(AirMateGpxRecorder.buildRecordingFilePath(app, app.nat_hnd.pf_get()[0])).delete();
        open();
        assertEquals(View.GONE, details(0).findViewById(R.id.llayout_shareplay).getVisibility());
        View row = list().getAdapter().getView(0, null, list());
        // Calls the long-click listener directly and idles, so the menu dialog it raises is
        // showing.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The long-click menu lists 2 entries for a flight without its track.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }
}
