/*
 * Tests chart browsing from the country list through an airport's list and its chart list to the
 * PDF viewer, plus chart downloads and their cancellation. Helpers walk this path: each step finds
 * a row by its text, clicks it, waits for the next activity's intent and builds that activity.
 * Downloads run through AirMateDownloaderService, which the app starts; run_downloads() builds it
 * and polls the backend's downloader status until the queue is empty. Results are checked in the
 * backend's chart records via get_cd() and in files under the app's files folder, one folder per
 * country and airport, such as FR_LFPN.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.github.barteksc.pdfviewer.PDFView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ChartsTest extends AppTestBase {

    // Splash opens the backend (a new install lands on registration); the user's country and
    // continent are those the account settings hold.
    static AirMateApplication start_app() throws Exception {
        AirMateApplication app = launch();
        // set_user() writes the whole array back, so every other field keeps the value just read.
        String[] u = app.nat_hnd.get_user();
        u[9] = "FR";
        u[16] = "EU";
        app.nat_hnd.set_user(u);
        return app;
    }

    /**
     * A null convertView makes the adapter inflate a new row each call, bound to current data, so
     * clicks reach that position's handlers.
     */
    static View row(ListView lv, int pos) {
        return lv.getAdapter().getView(pos, null, lv);
    }

    /**
     * Returns null when the row has no such view, which find_row() and column() rely on.
     */
    static String text(View v, int id) {
        TextView tv = v.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    /**
     * Returns the first row whose view with this id holds the value, or -1 if there is none.
     */
    static int find_row(ListView lv, int id, String value) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (value.equals(text(row(lv, i), id))) return i;
        return -1;
    }

    // the texts of one view in every row, "" for rows without it
    static ArrayList<String> column(ListView lv, int id) {
        // Rows without the view, or with empty text, are skipped, so section rows add nothing.
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            String t = text(row(lv, i), id);
            if (t != null && !t.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * ms / 50 rounds of 50 ms looper time plus 10 ms real sleep, so idle(200) is four rounds and
     * anything under 50 does nothing.
     */
    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        // Waits up to 200 rounds for the started intent; a null here fails the next line.
        Intent next = await_started(from);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next).setup().get();
        // Lets the new activity's loading finish before it is used.
        idle(200);
        return a;
    }

    static PlatesCountryListActivity countries() {
        return Robolectric.buildActivity(PlatesCountryListActivity.class).setup().get();
    }

    static PlatesAirportListActivity airports(String country_name) throws Exception {
        PlatesCountryListActivity c = countries();
        ListView lv = c.findViewById(R.id.content_lview);
        row(lv, find_row(lv, R.id.text_country_name, country_name)).findViewById(R.id.row_content).performClick();
        return follow(c, PlatesAirportListActivity.class);
    }

    static PlatesChartListActivity charts(String country_name, String airport) throws Exception {
        PlatesAirportListActivity a = airports(country_name);
        ListView lv = a.findViewById(R.id.content_lview);
        // Airport and chart rows are opened through row_content_item_over, country rows through
        // row_content.
        row(lv, find_row(lv, R.id.text_code, airport)).findViewById(R.id.row_content_item_over).performClick();
        return follow(a, PlatesChartListActivity.class);
    }

    // runs the download service the app started until its queue is done
    static void run_downloads(AirMateApplication app) throws Exception {
        // Consumes the service intent the app started and checks it is the downloader.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(AirMateDownloaderService.class.getName(), svc.getComponent().getClassName());
        // startCommand() with flags 0 and start id 1 sets the service to work on the backend's
        // queue.
        Robolectric.buildService(AirMateDownloaderService.class, svc).create().startCommand(0, 1);
        // the service flushes the backend's queue (dm_fl) when it is done
        for (int i = 0; i < 100 && (app.get_download_in_progress() || app.nat_hnd.dm_get().current != null
                || !app.nat_hnd.dm_get().queue_done.isEmpty() || !app.nat_hnd.dm_get().queue_pending.isEmpty()); i++) idle(100);
        idle(200);
        assertFalse(app.get_download_in_progress());
    }

    // The user's country comes first, with its counts; a row opens its airports.
    @Test
    public void country_list_puts_the_users_country_first() throws Exception {
        start_app();
        PlatesCountryListActivity c = countries();
        ListView lv = c.findViewById(R.id.content_lview);
        // The user's country, set to FR by start_app(), is expected at position 1.
        assertEquals("France", text(row(lv, 1), R.id.text_country_name));
        assertEquals("4", text(row(lv, 1), R.id.text_nb_airports));
        assertEquals("1", text(row(lv, 1), R.id.text_nb_heliports));
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.img_countryflag).getVisibility());
        // Other countries follow it.
        assertTrue(find_row(lv, R.id.text_country_name, "Switzerland") > 1);

        row(lv, 1).findViewById(R.id.row_content).performClick();
        Intent next = await_started(c);
        // The country row passes its code, not its name, to the airport list.
        assertEquals("FR", next.getStringExtra("code"));
    }

    // Airports by region or all, by code or name, filtered by search and type boxes; one
    // is marked preferred and unmarked.
    @Test
    public void airport_list_sorts_filters_and_marks_preferred() throws Exception {
        AirMateApplication app = start_app();
        PlatesAirportListActivity a = airports("France");
        ListView lv = a.findViewById(R.id.content_lview);
        // Default view: the region's airports sorted by code.
        assertEquals("[LFOB, LFPN, LFPO, LFPT]", column(lv, R.id.text_code).toString());

        a.findViewById(R.id.button_global).performClick();
        // All airports sorted by name put LFPN after the others.
        a.findViewById(R.id.button_name).performClick();
        assertEquals("[LFOB, LFPO, LFPT, LFPN]", column(lv, R.id.text_code).toString());
        // The heliport box adds LFPI.
        a.findViewById(R.id.cb_heliports).performClick();
        assertEquals("[LFOB, LFPI, LFPO, LFPT, LFPN]", column(lv, R.id.text_code).toString());
        ((EditText) a.findViewById(R.id.textbox_search)).setText("pontoise");
        // Lets the search filter run before the list is read.
        idle(100);
        assertEquals("[LFPT]", column(lv, R.id.text_code).toString());

        row(lv, find_row(lv, R.id.text_code, "LFPT")).findViewById(R.id.button_preferred).performClick();
        idle(100);
        // The preferred mark is stored in the backend's chart data.
        assertTrue(app.nat_hnd.get_cd().is_airport_preferred("FR", "LFPT"));
        // listed under the favourites too
        assertEquals("[LFPT, LFPT]", column(lv, R.id.text_code).toString());
        // The first LFPT row is clicked again to remove the mark.
        row(lv, find_row(lv, R.id.text_code, "LFPT")).findViewById(R.id.button_preferred).performClick();
        idle(100);
        assertFalse(app.nat_hnd.get_cd().is_airport_preferred("FR", "LFPT"));
    }

    // An airport's charts; a free chart downloads through the service (progress
    // notification, file and thumbnail), then is shown downloaded, shared and deleted.
    @Test
    public void free_chart_downloads_in_the_background_and_is_deleted() throws Exception {
        AirMateApplication app = start_app();
        PlatesChartListActivity c = charts("France", "LFPN");
        ListView lv = c.findViewById(R.id.content_lview);
        int vac = find_row(lv, R.id.text_name, "VAC Toussus-le-Noble (test)");
        assertTrue(find_row(lv, R.id.text_name, "IAC ILS RWY 25R (test)") > 0);
        assertEquals("Not downloaded", text(row(lv, vac), R.id.text_download_progress));

        // The download icon queues the chart and starts the service that run_downloads() then
        // drives.
        row(lv, vac).findViewById(R.id.img_download).performClick();
        run_downloads(app);
        // The download posts one progress notification.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        File dir = new File(app.getFilesDir(), "FR_LFPN");
        assertTrue(new File(dir, "LFPN_VAC.pdf").isFile());
        // The thumbnail is named "tn_" plus the chart's file name plus ".png".
        assertTrue(new File(dir, "tn_LFPN_VAC.pdf.png").isFile());
        // Status 3 is the value the chart record holds once the download has finished.
        assertEquals(3, app.nat_hnd.get_cd().get_chart("FR", "LFPN", "LFPN_VAC.pdf").status);
        assertEquals("1 KB", text(row(lv, vac), R.id.text_size));

        row(lv, vac).findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps a send intent whose stream URI ends with the chart's file name.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("LFPN_VAC.pdf"));

        // Deleting removes both the file and the chart record, and the row shows it as not
        // downloaded again.
        row(lv, vac).findViewById(R.id.button_delete).performClick();
        assertFalse(new File(dir, "LFPN_VAC.pdf").exists());
        assertNull(app.nat_hnd.get_cd().get_chart("FR", "LFPN", "LFPN_VAC.pdf"));
        assertEquals("Not downloaded", text(row(lv, vac), R.id.text_download_progress));
    }

    // A chart not downloaded yet opens in the viewer, which fetches it and shows its pages;
    // the tab bar switches to another chart.
    @Test
    public void chart_opens_in_the_pdf_viewer() throws Exception {
        PlatesChartListActivity c = lfpn_vac_pressed();
        // The press on the chart row starts PdfViewActivity even though the file is not downloaded
        // yet.
        PdfViewActivity pdf = follow(c, PdfViewActivity.class);
        // The viewer fetches the chart itself; the page count is read only once it is shown.
        await_shown(pdf);
        assertEquals(2, ((PDFView) pdf.findViewById(R.id.content)).getPageCount());
        assertEquals("VAC Toussus-le-Noble (test)", text(pdf.getWindow().getDecorView(), R.id.text_topmenu_subtitle));
        assertTrue(new File(pdf.getFilesDir(), "FR_LFPN/tn_LFPN_VAC.pdf.png").isFile());

        // another chart by the tab bar: its category, then the chart
        click_text(pdf.getWindow().getDecorView(), "Aerodrome chart");
        idle(200);
        click_text(pdf.getWindow().getDecorView(), "Aerodrome chart Toussus-le-Noble (test)");
        // Waits up to 50 rounds of idle(100) for the second file to exist.
        for (int i = 0; i < 50 && !new File(pdf.getFilesDir(), "FR_LFPN/LFPN_ADC.pdf").isFile(); i++) idle(100);
        idle(200);
        assertEquals("Aerodrome chart Toussus-le-Noble (test)", text(pdf.getWindow().getDecorView(), R.id.text_topmenu_subtitle));
        assertEquals(1, ((PDFView) pdf.findViewById(R.id.content)).getPageCount());
    }

    // The user leaves the viewer a moment while the chart downloads; back, it is shown.
    @Test
    public void chart_shows_after_leaving_the_viewer_during_its_download() throws Exception {
        PlatesChartListActivity c = lfpn_vac_pressed();
        // Pausing and resuming the viewer right after setup, while its download runs, must still
        // end with the chart shown.
        PdfViewActivity pdf = Robolectric.buildActivity(PdfViewActivity.class, await_started(c)).setup().pause().resume().get();
        await_shown(pdf);
        assertEquals(2, ((PDFView) pdf.findViewById(R.id.content)).getPageCount());
    }

    // LFPN's chart list, with its VAC (not downloaded yet) pressed
    private static PlatesChartListActivity lfpn_vac_pressed() throws Exception {
        start_app();
        PlatesChartListActivity c = charts("France", "LFPN");
        ListView lv = c.findViewById(R.id.content_lview);
        row(lv, find_row(lv, R.id.text_name, "VAC Toussus-le-Noble (test)")).findViewById(R.id.row_content_item_over).performClick();
        return c;
    }

    // lets the viewer fetch its chart until it shows the pages (5 s at most)
    private static void await_shown(PdfViewActivity pdf) throws InterruptedException {
        // The content view becomes visible once the pages are shown; up to 50 rounds of idle(100),
        // about 5 s of looper time.
        for (int i = 0; i < 50 && pdf.findViewById(R.id.content).getVisibility() != View.VISIBLE; i++) idle(100);
    }

    /**
     * Clicks every Button in the tree whose text equals the label and keeps searching, so
     * duplicates are all clicked; other TextViews are ignored.
     */
    static void click_text(View v, String label) {
        if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(label)) {
            v.performClick();
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                click_text(((android.view.ViewGroup) v).getChildAt(i), label);
        }
    }

    // A paying chart without a purchase does not open and is never queued.
    @Test
    public void paying_chart_stays_locked() throws Exception {
        AirMateApplication app = start_app();
        PlatesChartListActivity c = charts("France", "LFPN");
        ListView lv = c.findViewById(R.id.content_lview);
        View iac = row(lv, find_row(lv, R.id.text_name, "IAC ILS RWY 25R (test)"));
        // Pressing a paying chart without a purchase starts no viewer and no download service, and
        // writes no file.
        iac.findViewById(R.id.row_content_item_over).performClick();
        idle(200);
        assertNull(shadowOf(c).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(new File(app.getFilesDir(), "FR_LFPN/LFPN_IAC_ILS25R.pdf").exists());
    }

    // A country's bulk download queues the free charts only; an airport's charts are
    // deleted; cancel empties the queue.
    @Test
    public void bulk_download_queues_free_charts_and_cancel_stops_it() throws Exception {
        AirMateApplication app = start_app();
        PlatesCountryListActivity c = countries();
        ListView lv = c.findViewById(R.id.content_lview);
        // The country row's download icon opens a dialog whose download button queues the whole
        // country.
        row(lv, 1).findViewById(R.id.img_download).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.button_download).performClick();
        // peekNextStartedService() does not consume the intent, so run_downloads() can still take
        // it.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) idle(100);
        run_downloads(app);
        AirMateChartsInformation cd = app.nat_hnd.get_cd();
        assertEquals(3, cd.get_chart("FR", "LFPN", "LFPN_VAC.pdf").status);
        assertEquals(3, cd.get_chart("FR", "LFPT", "LFPT_VAC.pdf").status);
        assertEquals(3, cd.get_chart("FR", "LFPO", "LFPO_VAC.pdf").status);
        // Only free charts were queued: the paying charts have no record and no file.
        assertNull(cd.get_chart("FR", "LFPN", "LFPN_IAC_ILS25R.pdf"));
        assertFalse(new File(app.getFilesDir(), "FR_LFPO/LFPO_IAC_ILS06.pdf").exists());

        // deleting an airport's charts (swipe, confirm) removes their files
        PlatesAirportListActivity apts = airports("France");
        ListView alv = apts.findViewById(R.id.content_lview);
        row(alv, find_row(alv, R.id.text_code, "LFPO")).findViewById(R.id.button_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(new File(app.getFilesDir(), "FR_LFPO/LFPO_VAC.pdf").exists());
        assertNull(app.nat_hnd.get_cd().get_chart("FR", "LFPO", "LFPO_VAC.pdf"));

        // cancel (the notification's action) while charts are queued
        AirMateChart chart = new AirMateChart();
        chart.airport = "LSZB";
        chart.country = "CH";
        chart.filename = "LSZB_VFR.pdf";
        chart.name = "VFR Bern Belp (test)";
        chart.type = 0;
        ArrayList<AirMateChart> q = new ArrayList<>();
        q.add(chart);
        app.current_charts_data.add(chart);
        app.current_charts_data.set_chart_download_in_progress(chart, true);
        app.nat_hnd.dm_add(q, "CH");
        // onHandleIntent() is called directly, so the cancel runs at once on this thread.
        Robolectric.buildIntentService(AirMateDownloaderStopService.class).create().get().onHandleIntent(new Intent("dl_cancel"));
        AirMateDownloaderService.DownloaderStatus st = app.nat_hnd.dm_get();
        assertNull(st.current);
        assertTrue(st.queue_pending.isEmpty() && st.queue_done.isEmpty());
        // Cancel also clears the in-progress mark on the airport's charts.
        assertFalse(app.current_charts_data.are_airport_charts_download_in_progress("CH", "LSZB"));
    }
}
