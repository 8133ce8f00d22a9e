/*
 * Robolectric tests of the topographic maps management screen. They use ChartsTest's helpers to
 * start the app, advance the looper and find list rows by their text. open builds the activity
 * from an intent and idles so the list fills. download clicks the download button and polls until
 * the status text turns visible. The tests cover a free map being installed and then removed, a
 * paying map that leads to a purchase prompt, and an AIRAC database update passed in through
 * intent extras. They also cover a tile mode that fetches the terrain tiles listed in
 * app.current_profile_dl and returns a result. The same button serves as "download now",
 * "continue" and applying the ticks.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TopoMapsTest extends AppTestBase {

    static TopographicMapsManagementActivity open(Intent i) throws Exception {
        // setup() runs create, start and resume. The 500 ms of idling after it lets the catalogue
        // rows reach the list before a test reads them.
        TopographicMapsManagementActivity a = Robolectric.buildActivity(TopographicMapsManagementActivity.class, i).setup().get();
        ChartsTest.idle(500);
        return a;
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.content_lview);
    }

    static String status(Activity a) {
        return ChartsTest.text(a.getWindow().getDecorView(), R.id.text_status);
    }

    // "download now", then the poller until the screen reports the end
    static void download(Activity a) throws Exception {
        a.findViewById(R.id.button_download).performClick();
        // This allows at most 100 polls of 100 ms each, about ten seconds of looper time. There is
        // no assert here, so a timeout shows up as the caller's status check failing.
        for (int i = 0; i < 100 && a.findViewById(R.id.text_status).getVisibility() != View.VISIBLE; i++) ChartsTest.idle(100);
    }

    static void tick(ListView lv, String name) {
        ((CheckBox) ChartsTest.row(lv, ChartsTest.find_row(lv, R.id.text_name, name)).findViewById(R.id.checkbox_sel)).performClick();
    }

    // The catalogue lists the user's country's maps as recommended (the free one ticked);
    // "download now" installs it, its tiles are there for the map, and unticking deletes it.
    @Test
    public void free_map_downloads_installs_and_is_deleted() throws Exception {
        AirMateApplication app = ChartsTest.start_app();
        TopographicMapsManagementActivity a = open(new Intent());
        ListView lv = list(a);
        // Row 0 is a section header, not a map, so its text_title shows which section comes first.
        assertEquals("Recommended maps", ChartsTest.text(ChartsTest.row(lv, 0), R.id.text_title));
        View fr = ChartsTest.row(lv, ChartsTest.find_row(lv, R.id.text_name, "France VFR (test placeholder)"));
        assertTrue(((CheckBox) fr.findViewById(R.id.checkbox_sel)).isChecked());
        // Switzerland's row comes after index 3, so it is not among the first rows under the
        // recommended header.
        assertTrue(ChartsTest.find_row(lv, R.id.text_name, "Switzerland VFR (test placeholder)") > 3);

        download(a);
        assertEquals("All maps have been downloaded.", status(a));
        File map = new File(app.getFilesDir(), "TEST_FR_VFR.ambtiles");
        assertTrue(map.isFile());
        // The backend's installed-maps list names the new map by the same id as its file name
        // without ".ambtiles".
        assertEquals("TEST_FR_VFR", app.nat_hnd.get_itm()[0].id);
        // a zoom 6 tile over Paris
        AirMateMBTilesFileArchive tiles = AirMateMBTilesFileArchive.getDatabaseFileArchive(map);
        // The tile index is built from zoom 6, x 32, y 22. A non-null stream shows the archive
        // really holds that tile.
        assertNotNull(tiles.getInputStream(null, MapTileIndex.getTileIndex(6, 32, 22)));
        tiles.close();

        a.findViewById(R.id.button_download).performClick();     // "continue"
        ChartsTest.idle(500);
        // After "continue", row 0's header changes from "Recommended maps" to "Installed maps",
        // which shows the screen has moved to its installed view.
        assertEquals("Installed maps", ChartsTest.text(ChartsTest.row(lv, 0), R.id.text_title));
        tick(lv, "France VFR (test placeholder)");
        // Unticking the installed map and pressing the button again applies the change. Both the
        // file and the backend's entry must be gone afterwards.
        a.findViewById(R.id.button_download).performClick();
        ChartsTest.idle(300);
        assertFalse(map.exists());
        assertEquals(0, app.nat_hnd.get_itm().length);
    }

    // A paying map without a purchase is not ticked: it leads to the purchase prompt.
    @Test
    public void paying_map_stays_locked() throws Exception {
        ChartsTest.start_app();
        TopographicMapsManagementActivity a = open(new Intent());
        ListView lv = list(a);
        // The row is ticked through a real click, so the screen can refuse the tick and show a
        // prompt instead.
        tick(lv, "France topographic 1:500000 (test placeholder)");
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The dialog's message names the map that was clicked.
        assertTrue(ChartsTest.text(prompt.getWindow().getDecorView(), android.R.id.message).contains("France topographic 1:500000 (test placeholder)"));
        View row = ChartsTest.row(lv, ChartsTest.find_row(lv, R.id.text_name, "France topographic 1:500000 (test placeholder)"));
        // After the prompt, the box is still unticked.
        assertFalse(((CheckBox) row.findViewById(R.id.checkbox_sel)).isChecked());
    }

    // The AIRAC row offered by the update check downloads the new database over adb.db.
    @Test
    public void airac_update_replaces_the_database() throws Exception {
        AirMateApplication app = ChartsTest.start_app();
        String installed = app.nat_hnd.get_car(1);
        // The offered cycle is the installed one plus one, so "5" would give "6". parseInt fails
        // the test if get_car(1) is not a plain integer.
        String next = String.valueOf(Integer.parseInt(installed) + 1);
        Intent i = new Intent().putExtra("airac_update", 1).putExtra("airac", next).putExtra("airac_from", "19/02/2026")
                .putExtra("airac_to", "19/03/2026").putExtra("airac_url", AirMateStandInMaps.airac_db_url(next));
        TopographicMapsManagementActivity a = open(i);
        assertEquals(a.getString(R.string.topographic_mgmt_airac_db), ChartsTest.text(ChartsTest.row(list(a), 0), R.id.text_title));
        download(a);
        assertEquals("All maps have been downloaded.", status(a));
        // The backend already reports the new cycle right after the download. app.installed_airac
        // only changes after "continue", as checked below.
        assertEquals(next, app.nat_hnd.get_car(1));
        a.findViewById(R.id.button_download).performClick();     // "continue"
        ChartsTest.idle(500);
        assertEquals(next, app.installed_airac);
        // Looking up LFPN in the new database shows it has been opened and can be queried.
        assertNotNull(app.nat_hnd.get_ap("LFPN"));
    }

    // Tile mode downloads only the requested terrain tiles and returns its result.
    @Test
    public void tile_mode_downloads_the_requested_tiles() throws Exception {
        AirMateApplication app = ChartsTest.start_app();
        AirMateNativeHandle.PViewTileInfo t = new AirMateNativeHandle.PViewTileInfo();
        t.orig = "a_46_03";
        t.large = "A-B4603_LODS_.xnl";
        t.small = "A-B4603.xn3";
        // The list is put in place before the activity is built, because in dl_pview mode the
        // screen reads its tiles from app.current_profile_dl.
        app.current_profile_dl = new ArrayList<>();
        app.current_profile_dl.add(t);
        TopographicMapsManagementActivity a = open(new Intent().putExtra("dl_pview", true));
        // This is the same poll as download() but without a click, because tile mode starts
        // downloading by itself.
        for (int i = 0; i < 100 && a.findViewById(R.id.text_status).getVisibility() != View.VISIBLE; i++) ChartsTest.idle(100);
        assertEquals("All maps have been downloaded.", status(a));
        // The one requested entry leaves two files in profile. Only the large one is checked by
        // name.
        assertEquals(2, new File(app.getFilesDir(), "profile").list().length);
        assertTrue(new File(app.getFilesDir(), "profile/A-B4603_LODS_.xnl").isFile());

        a.findViewById(R.id.button_download).performClick();     // "continue"
        assertTrue(a.isFinishing());
        // "continue" finishes the activity with a result intent whose "result" extra is true.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("result", false));
    }
}
