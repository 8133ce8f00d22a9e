/*
 * Robolectric tests that drive CommunityActivity's menus against a server directory held in a
 * temporary folder, with the user "alice" signed up on app.nat_hnd and, where a test needs one, a
 * second AirMateNativeHandle for another pilot. Each test opens the activity and waits for the
 * root GenericMenuItemArrayAdapter. It then clicks root rows by item id and polls the main looper
 * until lv_content holds a new adapter of the expected class. Rows are read back by subject,
 * nickname or identifier, depending on the item type. Results are checked through toasts, started
 * intents, shared preferences and the other handle's messages. Setup pins the default locale and
 * the airmate.server.dir property, and teardown restores both, so one test's settings do not carry
 * into the next.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommunityTest extends AppTestBase {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * with an empty server directory and empty device folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AirMateApplication app;
    private CommunityActivity screen;
    /**
     * Default locale saved before setup overrides it, so reset() can put it back.
     */
    private Locale locale;

    /**
     * Runs before each test. The US locale and the server directory property are set before
     * launch(), so both are already in place when the app starts.
     */
    @Before
    public void signed_in() throws Exception {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        System.setProperty("airmate.server.dir", tmp.newFolder("server").getAbsolutePath());
        app = launch();
        sign_up(app.nat_hnd, "alice", "alice@pilots.example");
    }

    @After
    public void reset() {
        // Without clearing the property, a later test class would still point at this test's
        // deleted folder.
        System.clearProperty("airmate.server.dir");
        Locale.setDefault(locale);
    }

    // another pilot, on a device of their own
    private AirMateNativeHandle other_pilot() throws Exception {
        AirMateNativeHandle bob = new AirMateNativeHandle(tmp.newFolder("bob").getAbsolutePath());
        sign_up(bob, "bob", "bob@pilots.example");
        return bob;
    }

    /**
     * Polls up to 200 rounds. Each round advances the main looper clock by 100 ms and sleeps 20 ms
     * of real time, so background work can finish; that allows about 20 s of looper time in all.
     * The loop stops as soon as done is true. The final assert turns a timeout into a "timed out"
     * failure instead of a silent pass.
     */
    private static void idle_until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The one list view used by every menu level; navigating swaps its adapter, so this is re-read
     * on every call instead of being cached.
     */
    private ListView list() {
        return screen.findViewById(R.id.lv_content);
    }

    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        // setup() runs create, start and resume. The root menu adapter is installed later, so the
        // wait is needed before menu_pos can work.
        idle_until(() -> list().getAdapter() instanceof GenericMenuItemArrayAdapter);
    }

    /**
     * Finds a root item by its GenericMenuItem id instead of a fixed position. Every item is cast
     * to GenericMenuItem, so this only works while the root menu is shown; a missing id fails with
     * an AssertionError.
     */
    private int menu_pos(int id) {
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            if (((GenericMenuItem) list().getAdapter().getItem(i)).id == id) return i;
        throw new AssertionError("no menu item " + id);
    }

    private void click_row(int pos) {
        // getView with a null convertView builds a fresh row view to pass as the clicked view; the
        // row id is given as 0. The following idle runs whatever the click handler posted.
        list().performItemClick(list().getAdapter().getView(pos, null, list()), pos, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // opens a menu item and waits for its list
    private void menu(int id, Class<?> adapter) throws InterruptedException {
        // The old adapter is kept so the wait requires a different adapter instance and not merely
        // the right class; this matters when an adapter of the wanted class is already showing.
        Object before = list().getAdapter();
        click_row(menu_pos(id));
        idle_until(() -> list().getAdapter() != before && adapter.isInstance(list().getAdapter()));
    }

    /**
     * Items of any other type are skipped, so the result can be shorter than the adapter's count.
     */
    private List<String> rows() {
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            Object o = list().getAdapter().getItem(i);
            if (o instanceof AirMateMessage) out.add(((AirMateMessage) o).subject);
            else if (o instanceof AirMateBuddy) out.add(((AirMateBuddy) o).nickname);
            else if (o instanceof AirMateSummaryGeneralData) out.add(((AirMateSummaryGeneralData) o).identifier);
        }
        return out;
    }

    /**
     * Returns the first row whose label matches. On failure, the message lists every current label
     * to show what was there instead.
     */
    private int row_of(String text) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            Object o = list().getAdapter().getItem(i);
            if ((o instanceof AirMateMessage && ((AirMateMessage) o).subject.equals(text))
                    || (o instanceof AirMateBuddy && ((AirMateBuddy) o).nickname.equals(text))
                    || (o instanceof AirMateSummaryGeneralData && ((AirMateSummaryGeneralData) o).identifier.equals(text)))
                return i;
        }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    /**
     * Builds a fresh view for the row, so the button carries whatever listener the adapter
     * attaches when it builds that row.
     */
    private Button row_button(String text, int id) {
        View row = list().getAdapter().getView(row_of(text), null, list());
        return row.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void await_toast(String text) throws InterruptedException {
        // Compares with the text of the most recent toast only, so an earlier matching toast that
        // has since been replaced does not count.
        idle_until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the first message with that subject, or null. Callers read fields straight off the
     * result, so a missing message fails with a NullPointerException.
     */
    private static AirMateMessage find(List<AirMateMessage> msgs, String subject) {
        for (AirMateMessage m : msgs)
            if (m.subject.equals(subject)) return m;
        return null;
    }

    private String pref_buddies() {
        // An empty string is returned when the preference was never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("am_hsettings_last_buddies", "");
    }

    // The news in the user's language open in the message view, where news take no reply.
    @Test
    public void news_are_listed_and_open() throws Exception {
        open();
        menu(0, CommunityItemArrayAdapter.class);
        // An exact, ordered list; under the US locale set in setup, only the English news are
        // expected.
        assertEquals(List.of("Sample safety notice (test data)", "Welcome to AirMate (test data)"), rows());

        click_row(row_of("Welcome to AirMate (test data)"));
        assertEquals("Welcome to AirMate (test data)", text(R.id.text_subject));
        assertEquals("AirMate", text(R.id.text_from));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_web).getVisibility());
        // The web button is shown for news, while the reply button is disabled.
        assertFalse(screen.findViewById(R.id.button_reply).isEnabled());
    }

    // A message from another pilot arrives in the inbox; showing the inbox marks it read;
    // the reply lands in the other pilot's inbox and stays in the sender's sent box.
    @Test
    public void message_from_another_pilot_is_read_and_answered() throws Exception {
        AirMateNativeHandle bob = other_pilot();
        AirMateMessage hello = new AirMateMessage();
        hello.dest_id = app.nat_hnd.get_sn();
        hello.subject = "Flying Saturday?";
        hello.body = "Shall we fly to Pontoise?";
        hello.type = 1;
        hello.body_type = 1;
        // Sent from bob's handle to alice's number from get_sn(), so the message must travel
        // through the server to reach alice.
        assertTrue(bob.snd_msg(hello));

        open();
        // Item 2 opens the inbox, which holds both bob's message and a message already present on
        // the server.
        menu(2, CommunityItemArrayAdapter.class);
        assertTrue(rows().contains("Flying Saturday?"));
        assertTrue(rows().contains("Welcome to the Toussus pilots (test data)"));
        // A -1 default makes a missing preference fail the assert instead of matching by chance.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("am_hsettings_last_seqnum", -1));
        // Bob's copy of the sent message carries the read time, which is set once alice's inbox
        // has been shown.
        assertTrue(find(bob.get_msgs(0, true), "Flying Saturday?").ts_read > 0);

        click_row(row_of("Flying Saturday?"));
        assertEquals("bob", text(R.id.text_from));
        // Reply pre-fills the subject with "Re: " in front of the original.
        screen.findViewById(R.id.button_reply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Re: Flying Saturday?", ((EditText) screen.findViewById(R.id.textbox_subject)).getText().toString());
        ((EditText) screen.findViewById(R.id.textbox_message)).setText("Yes, 10 o'clock.");
        // The right-hand title of the top menu acts as the send control.
        screen.findViewById(R.id.text_topmenu_title_right).performClick();
        // The checks on bob's inbox below need the send to have finished, so the test waits for
        // the confirmation toast first.
        await_toast(screen.getString(R.string.community_message_sent_confirmation));

        AirMateMessage got = find(bob.get_msgs(0, true), "Re: Flying Saturday?");
        assertEquals("alice", got.sender_nickname);
        assertEquals("Yes, 10 o'clock.", got.body);
        // Alice's own copy of the reply, read from her sent messages, is addressed to bob.
        assertEquals(bob.get_sn(), find(app.nat_hnd.get_msgs(0, true), "Re: Flying Saturday?").dest_id);
    }

    // The briefing row is marked new and opens the newsletter page of the loopback server.
    @Test
    public void newsletter_opens_in_web_view() throws Exception {
        open();
        // The root briefing item is item 1; its right-hand hint " 1 " is compared with its
        // surrounding spaces.
        assertEquals(" 1 ", ((GenericMenuItem) list().getAdapter().getItem(menu_pos(1))).right_hint);
        click_row(menu_pos(1));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("webview_url");
        // The URL is also the assert message, so a failure prints it.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertTrue(AirMateApplication.test_url(url, next.getStringExtra("webview_uagent")));
        // After opening, the newsletter preference holds the value from get_car(0); an empty
        // default means a missing preference fails.
        assertEquals(app.nat_hnd.get_car(0), PreferenceManager.getDefaultSharedPreferences(app).getString("am_hsettings_newsletter_last", ""));
    }

    // Pilots near the home airport are listed and invited (the invitation reaches them as
    // a message); the seed invitation is accepted and its pilot is then among my friends.
    @Test
    public void friends_are_found_invited_and_accepted() throws Exception {
        AirMateNativeHandle bob = other_pilot();
        open();
        // Item 4 lists nearby pilots. containsAll checks membership only, not order. Emma must be
        // absent, and so must alice herself.
        menu(4, CommunityItemArrayAdapter.class);
        List<String> near = rows();
        assertTrue(near.containsAll(List.of("bob", "Anne (test pilot)", "Bruno (test pilot)", "Claire (test pilot)", "David (test pilot)")));
        assertFalse(near.contains("Emma (test pilot)"));
        assertFalse(near.contains("alice"));

        // For a nearby pilot, the second action button sends the invitation.
        row_button("bob", R.id.button_action_2).performClick();
        await_toast(screen.getString(R.string.community_invite_sent_confirmation));
        AirMateMessage invite = find(bob.get_msgs(0, true), "BUDDY_INVITE");
        assertEquals(app.nat_hnd.get_sn(), invite.sender_id);
        // The invitation reaches bob as an ordinary message, with subject BUDDY_INVITE, alice as
        // sender and type 4.
        assertEquals(4, invite.type);

        // Back to the root menu, so menu_pos can read GenericMenuItem rows again.
        screen.findViewById(R.id.text_topmenu_back).performClick();
        menu(2, CommunityItemArrayAdapter.class);
        // In the inbox, an invitation row's second action button reads "accept"; here it answers
        // the invitation already on the server.
        Button accept = row_button("BUDDY_INVITE", R.id.button_action_2);
        assertEquals(screen.getString(R.string.community_accept), accept.getText().toString());
        accept.performClick();
        await_toast(screen.getString(R.string.community_invite_answered_confirmation));
        // The whole preference is the assert message, so a failure shows what was stored.
        assertTrue(pref_buddies(), pref_buddies().contains("9002:2"));

        screen.findViewById(R.id.text_topmenu_back).performClick();
        // Item 9 lists friends in this exact order: the accepted pilot, then bob.
        menu(9, CommunityItemArrayAdapter.class);
        assertEquals(List.of("Bruno (test pilot)", "bob"), rows());
        // For a friend, the same second action button reads "write" instead.
        assertEquals(screen.getString(R.string.community_write), row_button("Bruno (test pilot)", R.id.button_action_2).getText().toString());
    }

    // Instructors and aircraft for rent near the home airport, then near a picked airport.
    @Test
    public void instructors_and_planes_near_an_airport() throws Exception {
        open();
        // Item 8 lists instructors near the home airport.
        menu(8, CommunityItemArrayAdapter.class);
        assertEquals(List.of("Anne (test pilot)"), rows());

        screen.findViewById(R.id.text_topmenu_back).performClick();
        // Item 7 lists aircraft for rent, through a different adapter class whose items are
        // AirMateSummaryGeneralData.
        menu(7, SummaryGeneralDataArrayAdapter.class);
        assertEquals(List.of("F-TEST", "F-TSTB"), rows());
        // The row's write button opens a message to the aircraft's owner, checked on text_to
        // below.
        list().getAdapter().getView(row_of("F-TSTB"), null, list()).findViewById(R.id.button_write).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Claire (test pilot)", text(R.id.text_to));

        // Two back presses return to the root menu. menu_pos casts every row to GenericMenuItem,
        // so it needs the root list showing.
        screen.findViewById(R.id.text_topmenu_back).performClick();
        screen.findViewById(R.id.text_topmenu_back).performClick();
        // The hint of root item 15 opens the airport picker dialog.
        list().getAdapter().getView(menu_pos(15), null, list()).findViewById(R.id.text_hint).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field has no id to look up, so the decor view is searched for the
        // first AutoCompleteTextView.
        find_view(pick.getWindow().getDecorView(), AutoCompleteTextView.class).setText("LSGG");
        pick.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With LSGG picked, the instructor list now holds a different pilot.
        menu(8, CommunityItemArrayAdapter.class);
        assertEquals(List.of("Emma (test pilot)"), rows());
    }

    // A message being written to an instructor survives a switch to another app and back.
    @Test
    public void message_being_written_survives_pause_and_resume() throws Exception {
        // The controller is kept, unlike in open(), so the test can drive pause and resume itself.
        ActivityController<CommunityActivity> c = Robolectric.buildActivity(CommunityActivity.class).setup();
        screen = c.get();
        idle_until(() -> list().getAdapter() instanceof GenericMenuItemArrayAdapter);
        menu(8, CommunityItemArrayAdapter.class);
        // On an instructor row, the second action button opens the compose view.
        row_button("Anne (test pilot)", R.id.button_action_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.textbox_message)).setText("Lesson on Saturday?");
        // Pausing and then resuming the same instance must leave the typed text in place.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lesson on Saturday?", ((EditText) screen.findViewById(R.id.textbox_message)).getText().toString());
    }

    // Schools and clubs of the airports in the home airport's geoindex cell (LFPN, LFPO).
    @Test
    public void schools_near_an_airport() throws Exception {
        open();
        // Item 6 lists schools and clubs through LocationArrayAdapter; its items are
        // AirMateAssociatedData, which rows() does not read, so names are collected here.
        menu(6, LocationArrayAdapter.class);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            names.add(((AirMateAssociatedData) list().getAdapter().getItem(i)).name);
        // An exact, ordered list of names.
        assertEquals(List.of("Test Aero Club (test data)", "Test Flight School Toussus (test data)",
                "Test Orly Flight Academy (test data)"), names);
    }

    /**
     * Depth-first, pre-order search: it returns the first view of the given type, checking v
     * itself before its children, and returns null when none is found.
     */
    private static <T extends View> T find_view(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find_view(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    // Write to the team, share, rate (after a confirmation) and the manual open their intents.
    @Test
    public void contact_share_rate_and_manual_open_their_intents() throws Exception {
        open();
        // Item 3 starts a chooser that wraps an ACTION_SENDTO mailto intent to the team address
        // from resources.
        click_row(menu_pos(3));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent to = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, to.getAction());
        assertEquals("mailto:" + screen.getString(R.string.community_write_airmate_dest), to.getData().toString());

        // Item 10 starts a chooser wrapping an ACTION_SEND intent that carries the share text.
        click_row(menu_pos(10));
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.community_share_airmate_text), share.getStringExtra(Intent.EXTRA_TEXT));

        click_row(menu_pos(11));
        // Rating starts nothing until the confirmation dialog is accepted, so no activity has been
        // started yet.
        assertNull(shadowOf(screen).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store URI is built from the app's own package name.
        assertEquals("market://details?id=" + screen.getPackageName(), shadowOf(screen).getNextStartedActivity().getData().toString());

        // Item 14 opens the manual's PDF URL.
        click_row(menu_pos(14));
        assertEquals("https://www.manuals.example/docs/guide-en.pdf", shadowOf(screen).getNextStartedActivity().getData().toString());
    }

    // The server's rules: French news for French users; a message needs a known recipient and an
    // activated sender; a device without an account has no mail and no sequence number.
    @Test
    public void news_language_recipients_and_accounts() throws Exception {
        // The locale is set before the activity opens, so the news are fetched for French; reset()
        // restores the saved locale afterwards.
        Locale.setDefault(Locale.FRANCE);
        open();
        menu(0, CommunityItemArrayAdapter.class);
        assertEquals(List.of("Bienvenue sur AirMate (donnees de test)"), rows());

        AirMateMessage m = new AirMateMessage();
        m.dest_id = 4242;
        m.subject = "Hello";
        m.body = "Anyone there?";
        // Recipient 4242 is refused, while 9003 is accepted and appears as the destination of
        // alice's sent copy.
        assertFalse(app.nat_hnd.snd_msg(m));
        m.dest_id = 9003;
        assertTrue(app.nat_hnd.snd_msg(m));
        assertEquals(9003, find(app.nat_hnd.get_msgs(0, true), "Hello").dest_id);

        // A new device folder with no account: it has no messages and get_sq returns -1.
        AirMateNativeHandle carol = new AirMateNativeHandle(tmp.newFolder("carol").getAbsolutePath());
        assertEquals(0, carol.get_msgs(0, true).size());
        assertEquals(-1, carol.get_sq());
        carol.ws_cs("carol", "secret", "FR", "carol@pilots.example", "LFPN", "ANDROID-PHONE", "android-35", "en", true);
        // Even after ws_cs is called with carol's details, sending from her handle is still
        // refused.
        assertFalse(carol.snd_msg(m));
    }
}
