/*
 * Tests the settings screen under Robolectric after an account has been signed up against a
 * per-test server folder. The helpers open the screen and wait until its preference wrapper shows,
 * switch tabs by clicking the label text, and fetch preferences by key with the "am_settings_"
 * prefix. They tap a preference by calling its click listener and read stored values per profile
 * through nh().get_sts(). Most tests check that an edit is stored only once the tab changes or the
 * screen pauses or is destroyed, and that invalid input raises an error dialog and leaves the old
 * value. After each test the code waits for background tasks before clearing the folder property.
 */
package com.miriza.airmate.airmate;

import static com.miriza.airmate.airmate.AccountTest.dialog_message;
import static com.miriza.airmate.airmate.AccountTest.dismiss_dialog;
import static com.miriza.airmate.airmate.AccountTest.mailed;
import static com.miriza.airmate.airmate.AccountTest.nh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen after sign-in. */
public class SettingsTest extends AppTestBase {

    /**
     * Gives each test its own server root; accounts.json is read from it directly in one test.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Before
    public void signed_up() throws Exception {
        // Set before sign_up so the account is created in this test's folder.
        System.setProperty("airmate.server.dir", server.getRoot().getPath());
        AccountTest.sign_up("pilot", "secret");
    }

    // the server updates that a test's screens started in the background end in its own folder
    @After
    public void default_server_folder() throws Exception {
        // Casting the AsyncTask pool throws ClassCastException unless it is a ThreadPoolExecutor.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 250 × 20 ms = 5 s until no task is running or queued, so writes started by
        // the screens finish before the property goes away.
        for (int i = 0; i < 250 && pool.getActiveCount() + pool.getQueue().size() > 0; i++) Thread.sleep(20);
        System.clearProperty("airmate.server.dir");
    }

    private static ActivityController<SettingsActivity> open() throws Exception {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Waits up to 200 rounds (20 s virtual, about 4 s real) for settings_wrapper to become
        // visible, because the screen shows it only after work that is not done during setup.
        for (int i = 0; i < 200 && c.get().findViewById(R.id.settings_wrapper).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Attaches the pending preference fragment so that pref() can find it as soon as open()
        // returns.
        c.get().getFragmentManager().executePendingTransactions();
        return c;
    }

    private static void tab(SettingsActivity a, int name) {
        // Matches the tab label by exact text; a label with no match ends in a
        // NullPointerException.
        find(a.findViewById(R.id.menu_wrapper), a.getString(name)).performClick();
        // The pending transactions are run, and then the looper is idled, so that the new tab's
        // fragment is in place and any store triggered by leaving the old tab has run.
        a.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order; the first exact text match wins, and null means none.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Preference> T pref(SettingsActivity a, String key) {
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.settings_wrapper);
        // The cast is unchecked, so a wrong type only fails as a ClassCastException where the
        // caller assigns the result. The result is null when no preference has that key.
        return (T) f.findPreference("am_settings_" + key);
    }

    // as a tap on the preference: its click listener
    private static void tap(SettingsActivity a, String key) {
        Preference p = pref(a, key);
        // Throws NullPointerException for a preference with no click listener.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<EditText> dialog_fields() {
        ArrayList<EditText> out = new ArrayList<>();
        // Collects from the latest dialog's whole decor view, so it reads the dialog opened last.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, ArrayList<EditText> out) {
        // The EditTexts are added in layout order; the password test relies on this order, with
        // the old password at 0 and the new one at 1 and 2.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static void dialog_button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idled so that whatever the button posts, such as a follow-up dialog, is done before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String stored(String profile, String key) {
        // Profile "" is the default profile, and "?" marks a key that is not stored for that
        // profile.
        return nh().get_sts().settings.get(profile).get(key, "?");
    }

    // A unit picked in the General tab is stored in the active profile on tab change.
    @Test
    public void unit_change_is_stored_in_the_profile() throws Exception {
        SettingsActivity a = open().get();
        ListPreference distance = pref(a, "distance_unit");
        assertEquals("NM", distance.getSummary().toString());
        distance.setValue("1");
        assertEquals("km", distance.getSummary().toString());
        tab(a, R.string.settings_map);
        assertEquals("1", stored("", "distance_unit"));
    }

    // Turning the device rebuilds the screen; the restored tab does not crash it.
    @Test
    public void screen_survives_rotation() throws Exception {
        ActivityController<SettingsActivity> c = open();
        // Rebuilds the activity as a rotation does, so the tab state it restores is used again.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(c.get().isFinishing());
    }

    // Runway length, record interval and UDP port take numbers above zero only.
    @Test
    public void numbers_must_be_above_zero() throws Exception {
        SettingsActivity a = open().get();
        tab(a, R.string.settings_map);
        EditTextPreference runway = pref(a, "filters_runway_minlength");
        String before = runway.getText();
        // -5 is rejected, so the text stays at its earlier value and an error dialog appears.
        runway.setText("-5");
        assertEquals(a.getString(R.string.settings_text_error_num_value), dialog_message());
        assertEquals(before, runway.getText());
        dismiss_dialog();

        tab(a, R.string.settings_advanced);
        EditTextPreference port = pref(a, "flightsim_udp_port");
        // Text that is not a number gets the same error as a number that is not above zero.
        port.setText("abc");
        assertEquals(a.getString(R.string.settings_text_error_num_value), dialog_message());
        dismiss_dialog();
        port.setText("49003");
        // A valid port raises no dialog, and the value is stored when the General tab opens.
        assertNull(dialog_message());
        tab(a, R.string.settings_general);
        assertEquals("49003", stored("", "flightsim_udp_port"));
    }

    // Account fields (e-mail validated) are kept on the device and, after a switch to
    // another tab, on the server, and shown again when the screen opens anew.
    @Test
    public void account_fields_are_saved_and_shown_again() throws Exception {
        ActivityController<SettingsActivity> c = open();
        SettingsActivity a = c.get();
        tab(a, R.string.settings_account);
        EditTextPreference email = pref(a, "email");
        email.setText("not-an-email");
        assertEquals(a.getString(R.string.settings_text_email_invalid, "not-an-email"), dialog_message());
        // The rejected address is dropped, and the address given at sign-up stays in place.
        assertEquals("pilot@example.org", email.getText());
        dismiss_dialog();
        ((EditTextPreference) pref(a, "first_name")).setText("Amelia");
        ((ListPreference) pref(a, "country")).setValue(AirMateApplication.country_code_to_name(a, "FR"));
        tab(a, R.string.settings_general);
        // Leaving the tab and then destroying the screen is what saves the fields on the device.
        c.pause().stop().destroy();
        assertEquals("Amelia", nh().get_user()[14]);
        // and, in the background, on the server's account
        File accounts = new File(server.getRoot(), "accounts.json");
        // Polls accounts.json for up to 200 × 20 ms = 4 s, since the server update runs in the
        // background.
        for (int i = 0; i < 200 && !new String(Files.readAllBytes(accounts.toPath()), "UTF-8").contains("Amelia"); i++)
            Thread.sleep(20);
        assertTrue(new String(Files.readAllBytes(accounts.toPath()), "UTF-8").contains("Amelia"));
        // The country is picked by its display name but stored as its code, which is compared here
        // without regard to case.
        assertTrue("FR".equalsIgnoreCase(nh().get_user()[9]));

        SettingsActivity again = open().get();
        tab(again, R.string.settings_account);
        // A newly opened screen shows the stored values as summaries.
        assertEquals("Amelia", pref(again, "first_name").getSummary().toString());
        assertEquals(AirMateApplication.country_code_to_name(a, "FR"), pref(again, "country").getSummary().toString());
    }

    // The password changes only with the right old one; a reset mails a new one.
    @Test
    public void password_change_and_reset() throws Exception {
        SettingsActivity a = open().get();
        tab(a, R.string.settings_account);
        tap(a, "password");
        Dialog change = ShadowDialog.getLatestDialog();
        ArrayList<EditText> f = dialog_fields();
        // Three fields: a wrong old password, then the new one twice.
        f.get(0).setText("wrong");
        f.get(1).setText("newpass");
        f.get(2).setText("newpass");
        dialog_button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.settings_text_invalid_password), dialog_message());
        // After the error the change dialog stays open, so it can be corrected without opening it
        // again.
        assertTrue(change.isShowing());
        dismiss_dialog();
        f.get(0).setText("secret");
        ((AlertDialog) change).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.settings_text_password_changed), dialog_message());
        assertFalse(change.isShowing());
        dismiss_dialog();
        // ws_cs is checked with the new password (status 1) and the old one (status -11).
        assertEquals(1, nh().ws_cs("pilot", "newpass", "", "", "", "", "", "", false).status_cs);
        assertEquals(-11, nh().ws_cs("pilot", "secret", "", "", "", "", "", "", false).status_cs);

        tap(a, "password_reset");
        dialog_button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.settings_text_password_sent, "pilot@example.org"), dialog_message());
        String sent = mailed("new password:");
        assertEquals(1, nh().ws_cs("pilot", sent, "", "", "", "", "", "", false).status_cs);
    }

    // The home airport, by a code that matches one airport, or picked in the airport search.
    @Test
    public void home_airport_by_code_or_search() throws Exception {
        ActivityController<SettingsActivity> c = open();
        SettingsActivity a = c.get();
        tab(a, R.string.settings_account);
        tap(a, "airport");
        dialog_fields().get(0).setText("LFPN");
        // A code matching a single airport is taken as it is, without a search.
        dialog_button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("LFPN", pref(a, "airport").getSummary().toString());

        tap(a, "airport");
        dialog_fields().get(0).setText("LF");
        // A code that is only a prefix starts the airport search with that prefix instead.
        dialog_button(AlertDialog.BUTTON_POSITIVE);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(AirportSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("LF", search.getStringExtra("prefix"));
        // The search's result_code extra becomes the home airport.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("result_code", "LFPT"));
        assertEquals("LFPT", pref(a, "airport").getSummary().toString());
        // Pausing the screen stores the airport both in the user record and in the geo values.
        c.pause();
        assertEquals("LFPT", nh().get_user()[8]);
        assertEquals("LFPT", nh().get_user_geo()[0]);
    }

    // A new profile becomes active with its own settings; switching back finds the
    // default's; the new one can be deleted, the default cannot.
    @Test
    public void profiles_add_switch_delete() throws Exception {
        SettingsActivity a = open().get();
        tab(a, R.string.settings_profiles);
        // Disabled while only the default profile exists, which cannot be deleted.
        assertFalse(pref(a, "delete_profile").isEnabled());
        ((EditTextPreference) pref(a, "add_profile")).setText("Glider");
        assertEquals(a.getString(R.string.settings_item_add_profile_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Glider", nh().get_sts().active_profile);
        assertTrue(pref(a, "delete_profile").isEnabled());

        tab(a, R.string.settings_general);
        ((ListPreference) pref(a, "speed_unit")).setValue("1");
        tab(a, R.string.settings_profiles);
        assertEquals("1", stored("Glider", "speed_unit"));
        assertEquals("0", stored("", "speed_unit"));
        ((ListPreference) pref(a, "active_profile")).setValue(a.getString(R.string.settings_default_profile));
        assertEquals("", nh().get_sts().active_profile);
        tab(a, R.string.settings_general);
        assertEquals("0", ((ListPreference) pref(a, "speed_unit")).getValue());

        tab(a, R.string.settings_profiles);
        ((ListPreference) pref(a, "active_profile")).setValue("Glider");
        // Deleting the active profile makes the default active again and removes that profile's
        // settings.
        tap(a, "delete_profile");
        dialog_button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", nh().get_sts().active_profile);
        assertFalse(nh().get_sts().settings.containsKey("Glider"));
        assertEquals(1, ((ListPreference) pref(a, "active_profile")).getEntries().length);
    }

    // The cache view counts the chart overlays; clearing empties it and drops the weather
    // and NOTAM files with their fetch times.
    @Test
    public void cache_view_and_clear() throws Exception {
        SettingsActivity a = open().get();
        // A single 2048-byte file in an overlays folder is what the cache view counts as one item.
        File overlays = new File(a.getFilesDir(), "FR_LFPN/overlays");
        assertTrue(overlays.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(overlays, "a.png"))) {
            out.write(new byte[2048]);
        }
        assertTrue(new File(a.getFilesDir(), "tdb.db").createNewFile());
        // Nonzero, so that the clear can be seen resetting it.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putLong("am_hsettings_transient_lastfetched", 1234).commit();
        tab(a, R.string.settings_advanced);
        tap(a, "view_cache");
        // Only a prefix is compared: one item of about 2 kB, with the size formatting after the 2
        // left open.
        assertTrue(dialog_message(), dialog_message().startsWith("Map data: 1 items (2"));
        dismiss_dialog();

        tap(a, "clear_cache");
        dialog_button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.settings_cache_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(overlays, "a.png").exists());
        assertFalse(new File(a.getFilesDir(), "tdb.db").exists());
        // The value reads 0 rather than the -1 default, so clearing sets the key to 0 instead of
        // removing it.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getLong("am_hsettings_transient_lastfetched", -1));
    }

    // Support data, about, manual, terms of use and acknowledgements open.
    @Test
    public void information_items_open() throws Exception {
        SettingsActivity a = open().get();
        tap(a, "about");
        // Only the version and build prefix are compared.
        assertTrue(dialog_message().startsWith("AirMate version 1.6.1 (build 5025"));
        dismiss_dialog();
        tap(a, "view_manual");
        assertEquals("https://www.vendor.example/manuals/manual-en.pdf", shadowOf(a).getNextStartedActivity().getDataString());
        tap(a, "view_terms_of_use");
        Intent tos = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), tos.getComponent().getClassName());
        assertEquals("file:///android_asset/terms_of_use.html", tos.getStringExtra("webview_url"));
        // Checks that the terms page in the assets exists and is not empty, not just that a screen
        // was started.
        assertTrue(a.getAssets().open("terms_of_use.html").available() > 0);
        tap(a, "acknowledgements");
        assertEquals("https://www.vendor.example/acknowledgements.html", shadowOf(a).getNextStartedActivity().getDataString());

        tab(a, R.string.settings_advanced);
        tap(a, "support_data");
        // The support data starts with the version line and includes a memory line.
        assertTrue(dialog_message(), dialog_message().startsWith("Airmate 1.6.1-5025\n"));
        assertTrue(dialog_message(), dialog_message().contains("Mem: "));
    }
}
