/*
 * Drives the account screens under Robolectric against a server that keeps its files in a fresh
 * temporary folder for each test. Static helpers go from Splash to registration, fill in and
 * submit forms, read the last line of the server's mail outbox, and read or dismiss the latest
 * dialog; SettingsTest signs up with the same helpers. Each test checks which activity starts
 * next, the dialog text, and the native user status: 1 after registering, 2 once activated or
 * logged in.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Register or log in, activate with the mailed code, resend it, contact support. */
public class AccountTest extends AppTestBase {

    /**
     * A new folder for every test, so each test starts with an empty server folder and no earlier
     * outbox.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Before
    public void own_server_folder() {
        // Points the server at this test's folder; mailed() reads the same property to find
        // outbox.txt.
        System.setProperty("airmate.server.dir", server.getRoot().getPath());
    }

    @After
    public void default_server_folder() {
        // Cleared after each test, so other test classes do not use a temporary folder that has
        // already been deleted.
        System.clearProperty("airmate.server.dir");
    }

    // ---- helpers (SettingsTest signs up with them too)

    /** From the start: Splash on a new install lands on registration. */
    static RegistrationActivity start_registration() throws Exception {
        // Storage permission is granted before Splash is built, as on a device where the user has
        // already allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // await_started waits for the activity that Splash starts next; on a new install, that
        // must be the registration screen.
        Intent next = await_started(splash);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // Registration is built from Splash's own intent, so it gets whatever extras Splash put in
        // it.
        return Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Clicks run their handlers on the main looper. Idling it lets posted work finish before the
     * test asks which activity was started; null means none was.
     */
    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static Intent register(RegistrationActivity reg, String nick, String pwd, String email) {
        type(reg, R.id.textbox_nick, nick);
        type(reg, R.id.textbox_passwd, pwd);
        type(reg, R.id.textbox_passwd_confirm, pwd);
        type(reg, R.id.textbox_email, email);
        // A fixed airport code fills the last field, so only the nick, password and e-mail change
        // between tests.
        type(reg, R.id.actextbox_airport_code, "LFPO");
        return click(reg, R.id.button_submit);
    }

    /** The code last mailed to the server outbox, as the person reads it. */
    static String mailed(String what) throws Exception {
        File outbox = new File(System.getProperty("airmate.server.dir"), "outbox.txt");
        List<String> lines = Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8);
        // Only the newest line counts, so call this after the action that sends the mail; the
        // assertion fails if the marker is not on that line.
        String last = lines.get(lines.size() - 1);
        assertTrue(last, last.contains(what));
        // Returns what follows the marker, trimmed. For example, a line ending in "Activation
        // code: 123456" with the marker "Activation code:" gives "123456".
        return last.substring(last.indexOf(what) + what.length()).trim();
    }

    static String dialog_message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is already closed, so a
        // dismissed dialog is not read again as a new message.
        if (d == null || !d.isShowing()) return null;
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the latest dialog's positive button, then idles so its click handler runs before the
     * next step.
     */
    static void dismiss_dialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers from the start and activates with the mailed code; returns the main screen's intent. */
    static Intent sign_up(String nick, String pwd) throws Exception {
        Intent next = register(start_registration(), nick, pwd, nick + "@example.org");
        ActivationActivity act = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        type(act, R.id.textbox_code, mailed("Activation code:"));
        click(act, R.id.button_submit);
        // The started activity is read only after the confirmation dialog is dismissed.
        dismiss_dialog();
        return shadowOf(act).getNextStartedActivity();
    }

    static AirMateNativeHandle nh() {
        // The app's native handle, queried directly for the user status and for stored data.
        return ((AirMateApplication) RuntimeEnvironment.getApplication()).nat_hnd;
    }

    // ---- tests

    // A new user registers, lands on activation, a wrong code is refused, the mailed
    // one activates and leads to the flight plans.
    @Test
    public void register_then_activate_with_the_mailed_code() throws Exception {
        RegistrationActivity reg = start_registration();
        Intent next = register(reg, "pilot1", "secret1", "pilot1@example.org");
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, nh().get_user_status());

        ActivationActivity act = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        assertEquals("pilot1@example.org", ((EditText) act.findViewById(R.id.textbox_email)).getText().toString());
        String code = mailed("Activation code:");
        type(act, R.id.textbox_code, "000000");   // mailed codes are 100000-999999
        // A refused code starts no activity, and the dialog names the address the code was sent
        // to.
        assertNull(click(act, R.id.button_submit));
        assertEquals(act.getString(R.string.errtext_invalid_code, "pilot1@example.org"), dialog_message());
        dismiss_dialog();
        assertEquals(1, nh().get_user_status());

        type(act, R.id.textbox_code, code);
        click(act, R.id.button_submit);
        assertEquals(act.getString(R.string.errtext_activation_done), dialog_message());
        dismiss_dialog();
        assertEquals(FlightPlansActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, nh().get_user_status());
    }

    // Resend mails a new code (the old one no longer activates); support is reached by SMS.
    @Test
    public void resend_mails_a_new_code_and_sms_goes_to_support() throws Exception {
        Intent next = register(start_registration(), "pilot2", "secret2", "pilot2@example.org");
        ActivationActivity act = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        String first = mailed("Activation code:");
        type(act, R.id.textbox_email, "pilot2@example.net");
        click(act, R.id.button_resend);
        assertEquals(act.getString(R.string.errtext_activation_resent, "pilot2@example.net"), dialog_message());
        dismiss_dialog();
        String second = mailed("Activation code:");
        assertNotEquals(first, second);
        assertTrue(mailed("To:").startsWith("pilot2@example.net"));

        // The first code no longer works once a second one has been sent.
        type(act, R.id.textbox_code, first);
        click(act, R.id.button_submit);
        assertEquals(act.getString(R.string.errtext_invalid_code, "pilot2@example.net"), dialog_message());
        dismiss_dialog();

        // the device has an SMS app
        android.content.pm.ResolveInfo sms_app = new android.content.pm.ResolveInfo();
        sms_app.activityInfo = new android.content.pm.ActivityInfo();
        sms_app.activityInfo.packageName = "sms";
        sms_app.activityInfo.name = "sms.Main";
        // The handler is registered for exactly this SENDTO intent, so Robolectric resolves the
        // click to it.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:+15550100200")), sms_app);
        Intent sms = click(act, R.id.button_sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550100200", sms.getDataString());   // country US (the device's)
    }

    // On a device without an SMS app (a tablet): tapping SMS support starts nothing.
    @Test
    public void sms_support_without_an_sms_app_starts_nothing() throws Exception {
        Intent next = register(start_registration(), "pilot6", "secret6", "pilot6@example.org");
        ActivationActivity act = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        // checkActivities makes Robolectric check each start against installed handlers; none is
        // registered here, and the test expects nothing to be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // as a device: no handler, no start
        assertNull(click(act, R.id.button_sms));
    }

    // Log-in mode: a wrong password is refused; the right one skips activation.
    @Test
    public void log_in_with_the_registered_account() throws Exception {
        sign_up("pilot3", "secret3");
        // Built without Splash's intent, on the same device where pilot3 is already active.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Switches to log-in mode; the relabelled submit button is checked next.
        reg.findViewById(R.id.button_switch).performClick();
        assertEquals(reg.getString(R.string.registration_login), ((Button) reg.findViewById(R.id.button_submit)).getText().toString());
        type(reg, R.id.textbox_nick, "pilot3");
        type(reg, R.id.textbox_passwd, "wrong");
        assertNull(click(reg, R.id.button_submit));
        assertEquals(reg.getString(R.string.errtext_invalid_login), dialog_message());
        dismiss_dialog();

        type(reg, R.id.textbox_passwd, "secret3");
        Intent next = click(reg, R.id.button_submit);
        assertEquals(FlightPlansActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, nh().get_user_status());
    }

    // The server's rules: a taken nick gets a suggestion put in the field, an e-mail in use
    // cannot join again, and an e-mail is required (the form lets an empty one through).
    @Test
    public void taken_nick_gets_a_suggestion_and_email_is_required() throws Exception {
        sign_up("pilot4", "secret4");
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // "pilot4" is taken, so the field is given the suggestion "pilot41" and no activity
        // starts.
        assertNull(register(reg, "pilot4", "other", "other@example.org"));
        assertEquals(reg.getString(R.string.errtext_alternate_nickname, "pilot4"), dialog_message());
        assertEquals("pilot41", ((EditText) reg.findViewById(R.id.textbox_nick)).getText().toString());
        dismiss_dialog();

        assertNull(register(reg, "pilot5", "other", "pilot4@example.org"));
        assertEquals(reg.getString(R.string.errtext_cannot_join, "pilot5"), dialog_message());
        dismiss_dialog();

        // An empty e-mail passes the form and is refused by the server, which echoes the empty
        // address in the message.
        assertNull(register(reg, "pilot5", "other", ""));
        assertEquals(reg.getString(R.string.errtext_email_invalid, ""), dialog_message());
        dismiss_dialog();
        assertNull(register(reg, "pilot5", "other", "pilot5@nowhere"));   // refused by the form
        assertEquals(reg.getString(R.string.errtext_email_invalid, "pilot5@nowhere"), dialog_message());
        // None of the refused attempts replaced the active account, so the status stays 2.
        assertEquals(2, nh().get_user_status());   // still pilot4's device
    }
}
