/*
 * Runs the purchase screens, the paying-chart prompt and the "my purchases" dialog under
 * Robolectric, each test with its own server folder. start() creates that folder, points the
 * airmate.server.dir property at it and launches the app, and stop() clears the property.
 * Purchases are never paid through the app: the payment drop-in finishes at once. Valid or expired
 * purchases exist only because record_valid_fr_expired_ch writes them into purchases.json in that
 * folder. settle() lets work queued by a click reach the screen before the asserts.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.braintreepayments.api.dropin.DropInActivity;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Purchases and "my purchases"; billing answers unpaid. */
public class PurchaseTest extends AppTestBase {

    /**
     * Gives every test a fresh folder, which is deleted after the test, so purchases.json written
     * by one test never shows up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AirMateApplication app;
    private File server;

    @Before
    public void start() throws Exception {
        // The property is set before launch() and cleared in stop(), so for the whole test it
        // names this test's folder.
        server = tmp.newFolder("server");
        System.setProperty("airmate.server.dir", server.getPath());
        app = launch();
    }

    @After
    public void stop() {
        // Cleared so that a later test class without this setup does not inherit a folder that no
        // longer exists.
        System.clearProperty("airmate.server.dir");
    }

    /**
     * Ten rounds of 100 ms virtual looper time plus 20 ms of real sleep, which makes 1 s virtual
     * and about 200 ms real. The real sleep lets other threads post their results, which idling
     * the looper alone would not wait for.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // view is not on the screen.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private PurchaseActivity purchase(PurchaseActivity.PurchaseType type) {
        Intent i = new Intent(app, PurchaseActivity.class).putExtra("purchase_type", type);
        // setup() runs create, start and resume, so the listing and total are already filled when
        // the activity is returned.
        return Robolectric.buildActivity(PurchaseActivity.class, i).setup().get();
    }

    @Test
    public void bundle_purchase_lists_the_price_and_the_drop_in_ends_unpaid() throws Exception {
        // A fresh one-element list, so the screen lists exactly the French bundle and its total
        // equals that bundle's price.
        app.current_purchase_bundles = new ArrayList<>();
        app.current_purchase_bundles.add(app.get_plate_bundle("AIRMATE_PLATES_FR"));
        PurchaseActivity p = purchase(PurchaseActivity.PurchaseType.PlatesBundle);
        assertTrue(text(p, R.id.text_listing).contains("France charts (test price)"));
        assertTrue(text(p, R.id.text_listing).contains("54.99$"));   // no account in Europe: USD
        assertEquals("Total: 54.99$", text(p, R.id.text_total));

        p.findViewById(R.id.button_confirm).performClick();
        // Confirm starts the drop-in for a result. The test builds that activity itself from the
        // same intent and then passes its result back by hand.
        ShadowActivity.IntentForResult pay = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(DropInActivity.class.getName(), pay.intent.getComponent().getClassName());
        DropInActivity drop_in = Robolectric.buildActivity(DropInActivity.class, pay.intent).setup().get();
        // The drop-in finishes during its own setup, so its result code and intent are already set
        // here.
        assertTrue(drop_in.isFinishing());
        // Delivers the drop-in's result to the purchase screen as if it had returned, and settle()
        // then lets that handling reach the views.
        shadowOf(p).receiveResult(pay.intent, shadowOf(drop_in).getResultCode(), shadowOf(drop_in).getResultIntent());
        settle();
        // An unpaid drop-in leaves the list from get_pcs empty.
        assertEquals(0, app.nat_hnd.get_pcs(true).size());
        assertEquals(View.VISIBLE, p.findViewById(R.id.text_error).getVisibility());   // the app says so
        assertEquals(View.VISIBLE, p.findViewById(R.id.btns_prebuy).getVisibility());

        p.findViewById(R.id.button_cancel).performClick();
        assertTrue(p.isFinishing());
        // The -9 default would only come back if the extra were missing, so the assert also proves
        // that cancel sets result_code to 1.
        assertEquals(1, shadowOf(p).getResultIntent().getIntExtra("result_code", -9));
    }

    // The military pack is sold in the web shop; nothing to sell closes with -1
    @Test
    public void military_pack_opens_the_shop_and_an_empty_order_closes() throws Exception {
        PurchaseActivity p = purchase(PurchaseActivity.PurchaseType.Military_1);
        assertEquals("Total: 21.99$", text(p, R.id.text_total));
        p.findViewById(R.id.button_confirm).performClick();
        Intent shop = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // Only the prefix is compared, so the lang value at the end is not checked.
        assertTrue(shop.getDataString().startsWith("https://www.shop-host.example/shop/?product=airmate-military-2&lang="));

        // With the bundle list null there is nothing to list, so the screen finishes during setup
        // with result_code -1.
        app.current_purchase_bundles = null;
        p = purchase(PurchaseActivity.PurchaseType.PlatesBundle);
        assertTrue(p.isFinishing());
        assertEquals(-1, shadowOf(p).getResultIntent().getIntExtra("result_code", -9));
    }

    // the test's own call records a valid and an expired purchase for this device's account
    private void record_valid_fr_expired_ch() {
        // Unix time in seconds, the unit of the two timestamp columns written below.
        long now = System.currentTimeMillis() / 1000;
        // get_sn written in decimal is used as the account column, so the rows belong to this
        // device's account.
        String account = Integer.toString(app.nat_hnd.get_sn());
        ArrayList<String[]> rows = new ArrayList<>();
        // 31536000 is 365 days in seconds. The French row runs from 100 s ago to a year ahead, so
        // now lies inside it and it is valid.
        rows.add(new String[] {account, "AIRMATE_PLATES_FR", "1", "France charts (test price)", Long.toString(now - 100),
                Long.toString(now + 31536000), "54.99", "0.00", "0", "test", "USD", "0", "1"});
        // The Swiss row ran from two years ago to one year ago, so it has ended and is expired.
        rows.add(new String[] {account, "AIRMATE_PLATES_CH", "1", "Switzerland charts (test price)", Long.toString(now - 2 * 31536000),
                Long.toString(now - 31536000), "44.99", "0.00", "0", "test", "USD", "0", "1"});
        // Written as purchases.json in this test's server folder, which is where the app looks for
        // purchases under the property set in start().
        AirMateNativeStandIn.save(new File(server, "purchases.json"), rows);
    }

    private static void open_chart(PlatesChartListActivity c, String name) throws InterruptedException {
        ListView lv = c.findViewById(R.id.content_lview);
        // Finds the row whose text_name equals the name and clicks its overlay view, which is what
        // opens a chart. settle() follows because the opening goes through posted work.
        ChartsTest.row(lv, ChartsTest.find_row(lv, R.id.text_name, name)).findViewById(R.id.row_content_item_over).performClick();
        settle();
    }

    // A paying chart prompts for its bundle in the user's currency (EUR in Europe) and
    // leads to the purchase screen with it; once a purchase is recorded (by the test) the chart
    // opens after the next start, while a chart whose purchase expired stays locked.
    @Test
    public void paying_chart_prompts_for_its_bundle_and_opens_once_bought() throws Exception {
        // Signs up an account first; the purchase recorded later is tied to this device's account
        // through get_sn.
        sign_up(app.nat_hnd, "alice", "alice@pilots.example");
        PlatesChartListActivity c = ChartsTest.charts("France", "LFPN");
        open_chart(c, "IAC ILS RWY 25R (test)");
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        String msg = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
        // The prompt shows 49.99 in euros, whereas the first test, with no account, sees 54.99 in
        // dollars.
        assertTrue(msg, msg.contains("France charts (test price) yearly subscription (49.99\u20ac)"));
        while (shadowOf(c).getNextStartedActivityForResult() != null);   // the screens opened on the way
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button so that the purchase screen has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult buy = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), buy.intent.getComponent().getClassName());
        // Builds the purchase screen from the exact intent the chart list sent, extras included.
        PurchaseActivity p = Robolectric.buildActivity(PurchaseActivity.class, buy.intent).setup().get();
        assertTrue(text(p, R.id.text_listing).contains("France charts (test price)"));
        assertEquals("Total: 49.99\u20ac", text(p, R.id.text_total));

        // Records the purchases only now, after the prompt, so the earlier part ran with none
        // recorded.
        record_valid_fr_expired_ch();
        while (shadowOf(app).getNextStartedActivity() != null);   // the screens opened so far
        assertEquals(FlightPlansActivity.class.getName(),   // the next start loads the purchases
                await_started(Robolectric.buildActivity(SplashActivity.class).setup().get()).getComponent().getClassName());
        c = ChartsTest.charts("France", "LFPN");
        open_chart(c, "IAC ILS RWY 25R (test)");
        // Once the recorded purchase is loaded, the French chart starts the PDF viewer instead of
        // prompting.
        assertEquals(PdfViewActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        // Kept so that the dialog raised by the expired chart can be told apart from any earlier
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        c = ChartsTest.charts("Switzerland", "LSGG");
        open_chart(c, "VFR Geneve (test)");
        // The Swiss purchase has expired, so no screen starts and a new dialog is shown instead.
        assertNull(shadowOf(c).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A depth-first search in child order that returns the first TextView whose text equals s
     * exactly, or null if there is none.
     */
    private static View find_text(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find_text(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    private static void tap_my_purchases(SettingsActivity s) throws Exception {
        // The fragment in settings_wrapper must be a PreferenceFragment, which holds only after
        // the account tab has been opened.
        Fragment f = s.getFragmentManager().findFragmentById(R.id.settings_wrapper);
        Preference pref = ((PreferenceFragment) f).findPreference("am_settings_purchases");
        // Calls the click listener directly instead of touching the view. A NullPointerException
        // follows if the preference has none.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        settle();
    }

    @Test
    public void my_purchases_lists_only_the_purchases_in_the_store() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        // Opens the account tab by finding its label text. This throws NullPointerException if
        // that label is not in the menu.
        find_text(s.findViewById(R.id.menu_wrapper), s.getString(R.string.settings_account)).performClick();
        settle();
        tap_my_purchases(s);
        Dialog d = ShadowDialog.getLatestDialog();
        // The title reads "No purchases" because nothing has been recorded for the account yet.
        assertEquals("No purchases", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // the test's own call records a valid and an expired purchase for this device's account
        record_valid_fr_expired_ch();

        // Taps again so that the dialog is rebuilt from the purchases.json just written.
        tap_my_purchases(s);
        d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.lv_purchases);
        // Both rows are listed, the expired one included, with the valid French one at position 0
        // and the expired one at 1.
        assertEquals(2, lv.getAdapter().getCount());
        View valid = lv.getAdapter().getView(0, null, lv);
        assertTrue(((TextView) valid.findViewById(R.id.text_name)).getText().toString().startsWith("France charts (test price)"));
        assertEquals("Valid", ((TextView) valid.findViewById(R.id.text_validity)).getText().toString());
        View expired = lv.getAdapter().getView(1, null, lv);
        assertEquals("Expired", ((TextView) expired.findViewById(R.id.text_validity)).getText().toString());
        // get_purchase_from_id finds the recorded French purchase by its product id.
        assertEquals("AIRMATE_PLATES_FR", app.get_purchase_from_id("AIRMATE_PLATES_FR").product_id);
    }
}
