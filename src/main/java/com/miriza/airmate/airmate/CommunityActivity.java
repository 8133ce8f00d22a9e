/*
 * Runs a community hub that shows several list and fragment screens inside one layout, picking
 * what to draw from current_screen. On creation a BasicDataLoaderTask loads the user record, the
 * airport list, the buddy list and the newsletter on a worker thread. Its callback
 * done_loading_basic_data then works out the badge counts, binds the views in setup_ui and draws
 * the screen with setup_screen. A menu click goes to handle_change_screen, which starts a
 * DetailsDataLoaderTask; its onPostExecute picks a done_loading_* callback by mode, and that
 * callback stores the results and redraws. Buddy statuses kept in parsed_buddies change locally on
 * invite, accept or reject and on incoming control messages, and update_buddies_list then saves
 * and uploads them.
 */
package com.miriza.airmate.airmate;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

public class CommunityActivity extends AppCompatActivity
{
    /**
     * User record from nat_hnd.get_user(), filled in on the loader's worker thread. The loader
     * refuses records with fewer than 16 entries, and entry 8 is read as the home airport code.
     */
    protected String[] data_user;
    /**
     * Basic airport list used for lookups by code, name, IATA and city, and for distances. It
     * stays null until the basic loader finishes, and the lookup helpers return 0 or -1 while it
     * is null.
     */
    protected AirMateAirport[] airports;

    /**
     * Newsletter link filled in by handle_newsletter. While it is empty, the menu entry with id 1
     * does nothing and shows no badge.
     */
    protected String url_newsletter;
    /**
     * Cycle string that handle_newsletter settled on; it is saved to preferences when the
     * newsletter is opened.
     */
    protected String airac_newsletter;
    protected String uagent_newsletter;
    /**
     * True when the settled cycle is newer than the last one opened; it adds a " 1 " badge to the
     * newsletter menu row.
     */
    protected boolean new_newsletter;

    /**
     * Unread message badge, worked out in done_loading_basic_data and cleared when the Messages
     * screen is shown.
     */
    private int nb_msg_received;
    /**
     * Badge for newly accepted buddies. It is raised by the diff against the previous list, by
     * accepting an invite and by incoming acceptance messages.
     */
    private int nb_new_buddies;

    private AirMateApplication app;
    private Resources res;

    private ImageView iview_back;
    private TextView tv_back;
    private TextView tv_title;
    private TextView tv_send;
    private LinearLayout ll_content;
    private LinearLayout ll_loading;
    private FrameLayout fl_content;

    private ArrayList<CommunityItem> current_detailed_content;
    private ListView lv_content;
    private GenericMenuItemArrayAdapter adapter_menu_lv;
    private LocationArrayAdapter adapter_locations_lv;
    private SummaryGeneralDataArrayAdapter adapter_summaries_lv;
    private CommunityItemArrayAdapter adapter_content_lv;
    private ArrayList<GenericMenuItem> data_lv;
    private View.OnClickListener cl_hints_menu;
    private AdapterView.OnItemClickListener oicl_lv_content;
    private View.OnClickListener ocl_loc_link;

    /**
     * The loaders are kept so that a newer request can cancel a running one before its results
     * reach the activity.
     */
    private BasicDataLoaderTask dataloader_basic;
    private DetailsDataLoaderTask dataloader_details;
    /**
     * Fragments hosted in fl_content for screens 9 and 10; each redraw of those screens calls
     * on_destroy on the old one and replaces it.
     */
    private CommunityMessageViewFragment msg_view_fragment;
    private CommunityMessageWriteFragment msg_write_fragment;

    /**
     * Serialized buddy statuses as comma-separated "id:status" pairs, the form update_buddies_list
     * writes.
     */
    private String buddies_list;
    /**
     * Buddy id to status: 1 pending, 2 accepted, 3 rejected, matching the values the invite,
     * accept and reject handlers store.
     */
    private HashMap<Integer, Integer> parsed_buddies;

    private ArrayList<AirMateMessage> current_messages;
    private ArrayList<AirMateBuddy> current_buddies;
    private ArrayList<AirMateAssociatedData> current_aptdatas;
    private ArrayList<AirMateSummaryGeneralData> current_summaries;
    /**
     * Code and record of the reference airport; setup_airport loads the record whenever the code
     * changes.
     */
    private String current_apt_near_code;
    private AirMateAirport current_apt_near;

    private AutoCompleteTextView actview_airport;
    private AlertDialog airport_search_dialog;
    private TextView airport_search_dialog_resnb;
    /**
     * Request code that links startActivityForResult in the airport picker to onActivityResult.
     */
    private static final int RESULT_AIRPORT_SEARCH = 42;
    /**
     * Set by get_airport_code only when exactly one airport matches, so it can hold a match from
     * an earlier search.
     */
    private String found_code;

    /**
     * Message opened on screen 9; it stays set after leaving and is the source for replies.
     */
    private AirMateMessage active_message;
    /**
     * Draft header (recipient, nicknames, subject) that seeds the compose fragment on screen 10.
     */
    private AirMateMessage active_message_write;
    /**
     * One-level return target for back and after sending; values of 0 or below mean none, and
     * onCreate starts it at -1.
     */
    private int prev_screen;
    private int current_screen;
    /**
     * 0: Main Screen.\n
     * 1: News List.\n
     * 2: Messages.\n
     * 3: My Friends List.\n
     * 4: Find Friends Near Me.\n
     * 5: Shared Flight List (not yet available).\n
     * 6: School List (not yet available).\n
     * 7: Schools Near Me.\n
     * 8: Instructors Near Me.\n
     * 9: Message View is active.\n
     * 10: Write New Message is active.\n
     * 11: Plane List Near Me.
    */

    private boolean initial_load_done;
    private View.OnClickListener cl_actions;
    private View.OnClickListener cl_actions_summaries;

    /**
     * Starts the basic data load; views and listeners are bound only once that load succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        app = (AirMateApplication) getApplication();
        // When the application check fails, creation stops here before any field is reset or any
        // load starts.
        if(app.check_not_resume_killed_app(this) == false)
            return;

        // Every state field is reset, but view fields stay unset until setup_ui runs after the
        // first load.
        nb_msg_received = 0;
        res = getResources();
        current_apt_near_code = "";
        nb_new_buddies = 0;
        airports = null;
        active_message = null;
        new_newsletter = false;
        prev_screen = -1;
        url_newsletter = "";
        airac_newsletter = "";
        uagent_newsletter = "";
        initial_load_done = false;
        active_message_write = null;
        cl_actions = null;
        cl_actions_summaries = null;
        current_screen = 0;
        parsed_buddies = null;
        msg_view_fragment = null;
        msg_write_fragment = null;
        adapter_menu_lv = null;
        adapter_locations_lv = null;
        current_summaries = null;
        adapter_summaries_lv = null;
        adapter_content_lv = null;
        data_lv = null;
        cl_hints_menu = null;
        buddies_list = "";
        oicl_lv_content = null;
        dataloader_basic = null;
        dataloader_details = null;
        data_user = null;
        actview_airport = null;
        airport_search_dialog = null;
        airport_search_dialog_resnb = null;
        current_messages = null;
        current_buddies = null;
        current_aptdatas = null;
        current_detailed_content = null;
        current_apt_near = null;

        // set_loading inside load_data does nothing yet, because ll_content and ll_loading are
        // still null.
        load_data ();
    }

    /**
     * Redraws the current screen when the activity returns to the foreground, but only after the
     * first load.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(app.check_not_resume_killed_app(this) == false)
            return;

        // Redrawing screen 10 would swap in a fresh compose fragment, so the draft screen is left
        // alone. Before initial_load_done, setup_screen would touch unbound views.
        if(initial_load_done && current_screen != 10)
            setup_screen();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Returns the message last opened through handle_open_message, or null if none has been
     * opened.
     */
    public AirMateMessage get_active_message()
    {
        return active_message;
    }

    /**
     * Returns the right-hand title text view. setup_screen hides it on every redraw and shows it
     * again only on screen 10.
     */
    public TextView get_tv_send()
    {
        return tv_send;
    }

    /**
     * Builds a reply draft by addressing it to the sender and swapping the two nicknames.
     * prev_screen is left as it is: after opening a message from Messages (prev 2, current 9), a
     * reply and then a send or back returns to screen 2.
     */
    public void handle_click_reply()
    {
        if(active_message == null)
            return;

        active_message_write = new AirMateMessage ();
        active_message_write.dest_id = active_message.sender_id;
        active_message_write.sender_nickname = active_message.dest_nickname;
        active_message_write.dest_nickname = active_message.sender_nickname;
        // The "Re: " prefix is added each time, so replying to a reply gives "Re: Re: ...".
        active_message_write.subject = "Re: " + active_message.subject;

        current_screen = 10;
        setup_screen();
    }

    /**
     * Shows the loading panel and starts a fresh basic load, cancelling a running one first so
     * only the newest task delivers results.
     */
    private void load_data ()
    {
        set_loading (true);

        if(dataloader_basic != null)
        {
            if(dataloader_basic.getStatus() == AsyncTask.Status.RUNNING)
                dataloader_basic.cancel(true);
            dataloader_basic = null;
        }

        dataloader_basic = new BasicDataLoaderTask();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        dataloader_basic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this);
    }

    /**
     * Keeps current_apt_near in step with current_apt_near_code, skipping the lookup when the code
     * is blank or the loaded record already has that code.
     */
    private void setup_airport ()
    {
        String code = current_apt_near_code.trim();

        if(code.equals(""))
            return;
        if(current_apt_near != null)
            if(current_apt_near.code.equals(code))
                return;

        current_apt_near = app.nat_hnd.get_ap(code);
    }

    /**
     * Runs on the UI thread after the basic loader, whatever its result; a missing user record is
     * the only case that stops it.
     */
    private void done_loading_basic_data (int resp)
    {
        // With no user record, setup_ui never runs, so no listeners are attached and no screen is
        // built.
        if(data_user == null)
            return;

        // Set before setup_screen so that onResume may redraw from now on.
        initial_load_done = true;

        parsed_buddies = AirMateBuddy.parse_buddies_list (buddies_list);

        // Counts buddies that have status 2 now but were absent from the list seen before. For
        // example, previous "5:1" and current "5:2,9:2" give 1, because 5 was already known and
        // only 9 is new. An unchanged list resets the count to 0.
        if(app.previous_buddies_list.equals(buddies_list) == false)
        {
            nb_new_buddies = 0;

            HashMap<Integer, Integer> previous_parsed_buddies = AirMateBuddy.parse_buddies_list (app.previous_buddies_list);
            for (HashMap.Entry<Integer, Integer> entry: parsed_buddies.entrySet())
            {
                Integer status2 = previous_parsed_buddies.get(entry.getKey());
                if(status2 == null)
                    if(entry.getValue() == 2) // New Accepted User!
                        nb_new_buddies++;
            }
        }
        else
            nb_new_buddies = 0;

        // Messages
        nb_msg_received = 0;
        // Entry 6 of the cached data is read as the total message sequence count; anything
        // non-numeric or not above 0 leaves the badge at 0.
        if(app.global_cu_data != null)
        {
            if(app.global_cu_data.length >= 7)
                if(app.global_cu_data[6].trim().equals("") == false)
                {
                    int nb_msg_tot = -1;
                    try
                    {
                        nb_msg_tot = Integer.parseInt(app.global_cu_data[6].trim());
                    }
                    catch(Exception e)
                    {
                        nb_msg_tot = -1;
                    }

                    if(nb_msg_tot > 0)
                    {
                        int last_seq_num = -1;
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        if(settings != null)
                            last_seq_num = settings.getInt("am_hsettings_last_seqnum", -1);
                        if(last_seq_num < 0)
                            last_seq_num = 0;
                        // Unread count is the total minus the last sequence number stored when
                        // Messages was shown: total 12 with 9 stored gives 3, and a stored value
                        // above the total is clamped to 0.
                        nb_msg_received = nb_msg_tot - last_seq_num;
                        if(nb_msg_received < 0)
                            nb_msg_received = 0;
                    }
                }
        }
        // End

        setup_ui();
        setup_screen();
    }

    /**
     * Handles the schools search (mode 2). If the user left screen 7 while it ran, or it failed,
     * the result is dropped and the main menu is shown.
     */
    private void done_loading_location_data (int resp, AirMateAssociatedData[] aptdatas)
    {
        set_loading (false);

        if(aptdatas == null || current_screen != 7 || current_apt_near == null)
        {
            current_screen = 0;
            setup_screen();
            return;
        }

        current_aptdatas = new ArrayList<> ();

        // Only entries of type 8 or 14 are kept. Each gets a distance from the reference airport
        // that the locations adapter can use for sorting and display.
        for(int i = 0; i < aptdatas.length; i++)
            if(aptdatas[i].type == 8 || // Flying Schools
               aptdatas[i].type == 14)  // AM Rentals
            {
                if(aptdatas[i].airport.equals(current_apt_near))
                    aptdatas[i].nearby_distance = 0;
                else
                    aptdatas[i].nearby_distance = get_airport_distance(aptdatas[i].airport, current_apt_near);

                current_aptdatas.add(aptdatas[i]);
            }
        // An empty result goes back to the main menu and explains that nothing was found near the
        // current airport code.
        if(current_aptdatas.size() == 0)
        {
            current_aptdatas = null;
            current_screen = 0;
            setup_screen();

            String message = String.format(res.getString(R.string.community_no_schools_text), current_apt_near_code);
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.community_no_schools_title), message, 1);
            return;
        }

        setup_screen();
    }

    /**
     * Handles the aircraft search (mode 3) with the same guard as the schools search: a stale
     * screen, a missing airport or a null list returns to the main menu.
     */
    private void done_loading_summaries_data (int resp, ArrayList<AirMateSummaryGeneralData> summaries)
    {
        set_loading (false);

        if(summaries == null || current_screen != 11 || current_apt_near == null)
        {
            current_screen = 0;
            setup_screen();
            return;
        }

        current_summaries = new ArrayList<> ();
        int our_subs_id = app.nat_hnd.get_sn();
        for(int i = 0; i < summaries.size(); i++)
        {
            // The user's own listings, matched on subscriber number, are left out.
            if(summaries.get(i).subscriber_id == our_subs_id)
                continue;

            // The description must split on "/" into exactly six non-blank fields, and the sixth
            // must parse as a non-negative integer.
            String[] desc_array = summaries.get(i).desc.split("/");
            if(desc_array == null)
                continue;
            if(desc_array.length != 6)
                continue;

            boolean desc_ok = true;
            for(int j = 0; j < desc_array.length; j++)
                if(desc_array[j].trim().equals(""))
                {
                    desc_ok = false;
                    break;
                }
            if(desc_ok == false)
                continue;

            int features1 = -1;
            try { features1 = Integer.parseInt(desc_array[5]); } catch (Exception e) { features1 = -1; }
            if(features1 < 0)
                continue;

            // Bit 2 of the sixth field marks a shareable aircraft: a value of 5 (binary 101) is
            // kept and 3 (binary 011) is skipped.
            boolean share_allowed = ((features1 >> 2) & 1) != 0;
            if(share_allowed) // Aircraft For Rent only!
                current_summaries.add(summaries.get(i));
        }

        if(current_summaries.size() == 0)
        {
            current_summaries = null;
            current_screen = 0;
            setup_screen();

            String message = String.format(res.getString(R.string.community_no_plane_text), current_apt_near_code);
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.community_no_plane_title), message, 1);
            return;
        }

        setup_screen();
    }

    /**
     * Handles modes 0 and 1, the message and buddy loads. It fails when both lists are null, when
     * resp is not 0, or when the list that the current screen needs is missing.
     */
    private void done_loading_details_data (int resp, ArrayList<AirMateMessage> messages, ArrayList<AirMateBuddy> buddies)
    {
        set_loading (false);

        boolean error = false;
        if(messages == null && buddies == null)
            error = true;
        else if(resp != 0)
            error = true;
        else if((current_screen == 1 || current_screen == 2) && messages == null)
            error = true;
        else if((current_screen == 3 || current_screen == 4) && buddies == null)
            error = true;

        if(error)
        {
            current_screen = 0;
            setup_screen();
            return;
        }

        // Both lists are replaced, so a message load clears current_buddies and a buddy load
        // clears current_messages.
        current_messages = messages;
        current_buddies = buddies;

        setup_screen();
    }

    /**
     * Looks up the views and builds the shared listeners once. It is called only from
     * done_loading_basic_data.
     */
    private void setup_ui()
    {
        iview_back = (ImageView)findViewById(R.id.img_topmenu_back);
        tv_back = (TextView)findViewById(R.id.text_topmenu_back);
        tv_title = (TextView)findViewById(R.id.text_topmenu_title_center);
        ll_content = (LinearLayout)findViewById(R.id.content_main);
        ll_loading = (LinearLayout)findViewById(R.id.content_loading);
        lv_content = (ListView)findViewById(R.id.lv_content);
        fl_content = (FrameLayout)findViewById(R.id.fl_content);
        tv_send = (TextView)findViewById(R.id.text_topmenu_title_right);

        ocl_loc_link = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The locations adapter tags each link view, using string resource ids as tag
                // keys, with the link kind and the row position in current_aptdatas.
                int type = (int) v.getTag(R.string.ok);
                int position = (int) v.getTag(R.string.search);

                if(current_aptdatas == null)
                    return;
                // Guards against a position left over from an older list after current_aptdatas
                // was replaced.
                if(position >= current_aptdatas.size())
                    return;

                AirMateAssociatedData aptdata = current_aptdatas.get(position);
                if(aptdata == null)
                    return;

                if(type == 0)  // Internet link.
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(aptdata.web.trim()));
                    // An ActivityNotFoundException (no browser or dialer) is caught and nothing
                    // happens.
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
                else if(type == 1) // Email.
                {
                    String address = aptdata.email.trim();
                    String[] addresses = {address};
                    // SENDTO with a bare "mailto:" restricts the choice to mail apps; the address
                    // travels in EXTRA_EMAIL, and nothing starts when no app resolves.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);

                    if (emailIntent.resolveActivity(getPackageManager()) != null)
                        startActivity(emailIntent);
                }
                else if(type == 2) // Phone.
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + aptdata.phone));
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
            }
        };

        // Row clicks go to handle_lv_click, which reads current_screen to decide what a row means.
        oicl_lv_content = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                handle_lv_click(parent, view, position);
            }
        };

        // Handles the right-hand "change" link on menu header rows.
        cl_hints_menu = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handle_click_right_link_menu(v);
            }
        };

        // Action buttons in community rows carry the row position and an action kind as tags. The
        // position indexes current_detailed_content, which includes the title rows that
        // setup_screen inserts.
        cl_actions = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Integer position = (Integer) v.getTag(R.string.community_accept);
                Integer type_send = (Integer) v.getTag(R.string.community_based_at);
                if(position == null || type_send == null)
                    return;
                if(current_detailed_content == null)
                    return;
                if(position >= current_detailed_content.size())
                    return;

                CommunityItem ci = current_detailed_content.get(position);
                if(ci == null)
                    return;

                if(type_send == 0) // Invitation.
                    handle_send_invite_user (ci);
                else if(type_send == 1) // Acceptance.
                    handle_accept_invite_user (ci);
                else if(type_send == 2) // Refusal.
                    handle_reject_invite_user (ci);
                else if(type_send == 3) // Message.
                    handle_write_to_user (ci);
            }
        };

        // Same tag scheme for aircraft rows, but only action 3, writing to the owner, is handled.
        cl_actions_summaries = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Integer position = (Integer) v.getTag(R.string.community_accept);
                Integer type_send = (Integer) v.getTag(R.string.community_based_at);
                if(position == null || type_send == null)
                    return;
                if(current_summaries == null)
                    return;
                if(position >= current_summaries.size())
                    return;

                AirMateSummaryGeneralData summary = current_summaries.get(position);
                if(summary == null)
                    return;

                if(type_send == 3) // Message.
                    handle_write_to_plane_owner (summary);
            }
        };

        // Back arrow and back label share one handler.
        View.OnClickListener ocl = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handle_click_back();
            }
        };
        tv_back.setOnClickListener(ocl);
        iview_back.setOnClickListener(ocl);

        // Switches from the loading panel to the content now that the views are bound.
        set_loading (false);
    }

    /**
     * Leaves the activity from the main menu. Otherwise it returns once to prev_screen and clears
     * it, so screen 9 reached from 2 goes back to 2 and then to 0.
     */
    private void handle_click_back ()
    {
        if(current_screen == 0)
            finish();
        else
        {
            if(prev_screen > 0)
            {
                current_screen = prev_screen;
                prev_screen = 0;
            }
            else
                current_screen = 0;

            setup_screen();
        }
    }

    /**
     * Only the menu header row with id 15, the reference airport row, has a working link; it opens
     * the airport picker.
     */
    private void handle_click_right_link_menu(View v)
    {
        Integer position = (Integer) v.getTag(R.string.near_airport);
        if(position == null)
            return;

        if(current_screen == 0)
        {
            if(adapter_menu_lv != null)
            {
                GenericMenuItem gmi = adapter_menu_lv.getItem(position);
                if(gmi == null)
                    return;

                if(gmi.id == 15)
                    handle_near_airport_picking ();
            }
        }
    }

    /**
     * Toggles between the content and loading panels, and does nothing until setup_ui has bound
     * them.
     */
    private void set_loading (boolean load)
    {
        if(ll_content == null)
            return;
        if(ll_loading == null)
            return;

        if(load == false)
        {
            ll_loading.setVisibility(View.GONE);
            ll_content.setVisibility(View.VISIBLE);
        }
        else
        {
            ll_content.setVisibility(View.GONE);
            ll_loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a buddy invite only to a user not yet in parsed_buddies, so repeated taps or known
     * users send nothing.
     */
    private void handle_send_invite_user (CommunityItem ci)
    {
        if(ci == null)
            return;
        if(ci.getClass() != AirMateBuddy.class)
            return;
        if(parsed_buddies == null)
            return;

        AirMateBuddy user = (AirMateBuddy) ci;
        Integer status = parsed_buddies.get(user.id);
        if(status != null)
            return;

        // Check if network is available.
        if(app.is_network_available() == false)
        {
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
            return;
        }

        // The invite carries the user's home airport from data_user entry 8, or the current
        // reference code when no record is loaded.
        String home_apt = current_apt_near_code;
        if(data_user != null)
            home_apt = data_user[8].trim().toUpperCase();

        // Type 4 marks a buddy control message. The receiving side reads the subject
        // (BUDDY_INVITE, BUDDY_ACCEPT, BUDDY_REJECT), as check_messages_new_invites does here.
        AirMateMessage message = new AirMateMessage();
        message.dest_id = user.id;
        message.body_type = 1;
        message.priority = 1;
        message.type = 4;
        message.body = "{\"action\": \"INVITE\",\"body\":\"\", \"home_airport\":\"" + home_apt + "\", \"picture\":\"\"}";
        message.subject = "BUDDY_INVITE";

        // Sending runs in the background, and the status below is set to pending straight away,
        // without waiting for the send result.
        send_message (message, res.getString(R.string.community_invite_sent_confirmation));

        // Locally update things.
        parsed_buddies.put(user.id, 1);
        update_buddies_list (null);

        if(adapter_content_lv != null)
            adapter_content_lv.notifyDataSetChanged();
    }

    /**
     * Answers an invite message by accepting it, marks the sender as accepted (2) and raises the
     * new-buddy badge.
     */
    private void handle_accept_invite_user (CommunityItem ci)
    {
        if(ci == null)
            return;
        if(ci.getClass() != AirMateMessage.class)
            return;

        // Check if network is available.
        if(app.is_network_available() == false)
        {
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
            return;
        }

        // The answer is skipped when the sender is already accepted or rejected.
        AirMateMessage msg = (AirMateMessage) ci;
        if(parsed_buddies != null)
        {
            Integer status = parsed_buddies.get(msg.sender_id);
            if(status == 2 || status == 3)
                return;
        }

        AirMateMessage message = new AirMateMessage();
        message.dest_id = msg.sender_id;
        message.body_type = 1;
        message.priority = 1;
        message.type = 4;
        message.body = "{\"action\": \"ACCEPT\",\"body\":\"\"}";
        message.subject = "BUDDY_ACCEPT";

        send_message (message, res.getString(R.string.community_invite_answered_confirmation));

        // Update things.
        nb_new_buddies++;
        parsed_buddies.put(msg.sender_id, 2);

        update_buddies_list (null);

        if(adapter_content_lv != null)
            adapter_content_lv.notifyDataSetChanged();
    }

    /**
     * Answers an invite message by refusing it and marks the sender as rejected (3); the badge is
     * not changed.
     */
    private void handle_reject_invite_user (CommunityItem ci)
    {
        if(ci == null)
            return;
        if(ci.getClass() != AirMateMessage.class)
            return;

        // Check if network is available.
        if(app.is_network_available() == false)
        {
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
            return;
        }

        AirMateMessage msg = (AirMateMessage) ci;
        if(parsed_buddies != null)
        {
            Integer status = parsed_buddies.get(msg.sender_id);
            if(status == 2 || status == 3)
                return;
        }

        AirMateMessage message = new AirMateMessage();
        message.dest_id = msg.sender_id;
        message.body_type = 1;
        message.priority = 1;
        message.type = 4;
        message.body = "{\"action\": \"REJECT\",\"body\":\"\"}";
        message.subject = "BUDDY_REJECT";

        send_message (message, res.getString(R.string.community_invite_answered_confirmation));

        // Update things.
        parsed_buddies.put(msg.sender_id, 3);

        update_buddies_list (null);

        if(adapter_content_lv != null)
            adapter_content_lv.notifyDataSetChanged();
    }

    /**
     * Opens the compose screen addressed to an aircraft owner, keeping the current screen as the
     * return target.
     */
    private void handle_write_to_plane_owner(AirMateSummaryGeneralData summary)
    {
        if(summary == null)
            return;

        active_message_write = new AirMateMessage ();
        active_message_write.dest_id = summary.subscriber_id;
        active_message_write.sender_nickname = app.nat_hnd.get_user_name ();
        active_message_write.dest_nickname = summary.nickname;
        active_message_write.subject = "";

        prev_screen = current_screen;
        current_screen = 10;
        setup_screen();
    }

    /**
     * Opens the compose screen addressed to a buddy row, keeping the current screen as the return
     * target.
     */
    private void handle_write_to_user (CommunityItem ci)
    {
        if(ci == null)
            return;
        if(ci.getClass() != AirMateBuddy.class)
            return;

        AirMateBuddy buddy = (AirMateBuddy) ci;
        active_message_write = new AirMateMessage ();
        active_message_write.dest_id = buddy.id;
        active_message_write.sender_nickname = app.nat_hnd.get_user_name ();
        active_message_write.dest_nickname = buddy.nickname;
        active_message_write.subject = "";

        prev_screen = current_screen;
        current_screen = 10;
        setup_screen();
    }

    /**
     * Shows a message on screen 9. Type 4 buddy control messages are not opened; their rows act
     * through the accept and reject buttons instead.
     */
    private void handle_open_message (CommunityItem ci)
    {
        if(ci == null)
            return;
        if(ci.getClass() != AirMateMessage.class)
            return;

        AirMateMessage msg = (AirMateMessage) ci;
        if(msg.type == 4)
            return;

        active_message = msg;

        prev_screen = current_screen;
        current_screen = 9;
        setup_screen();
    }

    /**
     * Sends in the background; the toast text is shown only on success, and an empty string shows
     * nothing.
     */
    private void send_message (AirMateMessage message, String toast_after)
    {
        MessageSenderTask task = new MessageSenderTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, CommunityActivity.this, message, toast_after);
    }

    /**
     * Sends one message with the native handler. It expects four arguments in the order
     * application, activity, message, toast text, and returns 0 on success and -1 otherwise.
     */
    private class MessageSenderTask extends AsyncTask<Object, String, Integer>
    {
        private AirMateApplication app;
        private CommunityActivity act;
        private AirMateMessage msg;
        private String toast_after;

        @Override
        protected Integer doInBackground(Object... args)
        {
            Integer resp = -1;

            if(args.length != 4)
                return resp;

            app = (AirMateApplication) args[0];
            act = (CommunityActivity) args[1];
            msg = (AirMateMessage) args[2];
            toast_after = (String) args[3];

            if(app == null || act == null || msg == null || toast_after == null)
                return resp;

            boolean ret = app.nat_hnd.snd_msg(msg);

            if (ret == false)
                return -1;

            return 0;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            // On failure or a bad argument list no feedback is shown.
            if(toast_after.equals("") == false && result == 0)
                Toast.makeText(act, toast_after, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On the main menu, row ids pick an action: 0, 2, 4, 6, 7, 8 and 9 load a screen, and the
     * others open dialogs, links, mail, sharing or rating. On screens 1 and 2, a row opens its
     * message.
     */
    private void handle_lv_click(AdapterView<?> parent, View view, int position)
    {
        if(current_screen == 0)
        {
            GenericMenuItem gmi = (GenericMenuItem) parent.getItemAtPosition(position);
            if(gmi == null)
                return;
            // Section header rows, including the airport row with id 15, do nothing when the row
            // itself is tapped.
            if(gmi.is_title)
                return;

            if(gmi.id == 0 || gmi.id == 2 || gmi.id == 9 ||
               gmi.id == 4 || gmi.id == 8 || gmi.id == 6 ||
               gmi.id == 7)
                handle_change_screen (gmi.id);
            else if (gmi.id == 5) // Shared flights.
            {
                String message = String.format(res.getString(R.string.community_no_shared_flight_text), current_apt_near_code);
                AirMateApplication.dialog_box_ok(this, res.getString(R.string.community_no_shared_flight_title), message, 1);
                return;
            }
            else if(gmi.id == 1) //Display the newsletter.
            {
                // Without a newsletter link the row is inert; the link is set only when
                // handle_newsletter settles on a cycle.
                if(url_newsletter.equals(""))
                    return;

                // Check if network is available.
                if(app.is_network_available() == false)
                {
                    AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
                    return;
                }

                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("webview_url", url_newsletter);
                if(uagent_newsletter.equals("") == false)
                    intent.putExtra("webview_uagent", uagent_newsletter);
                intent.putExtra("back_title", res.getString(R.string.back));
                intent.putExtra("main_title", res.getString(R.string.community_flight_briefing_title));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // Saving the opened cycle lets the next handle_newsletter compare against it, so
                // the badge stays off until a newer cycle appears.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if(settings != null)
                    if(airac_newsletter.equals("") == false)
                        settings.edit().putString("am_hsettings_newsletter_last", airac_newsletter).commit();
                new_newsletter = false;
            }
            else if(gmi.id == 3) // Let's write an Email to the AirMate team.
                handle_send_email (res.getString(R.string.community_write_airmate_dest), "", res.getString(R.string.community_write_airmate));
            else if(gmi.id == 10) // Share the app with our friends.
            {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.community_share_airmate_text));

                String share_title = res.getString(R.string.community_share_airmate_title);
                startActivity(Intent.createChooser(sendIntent, share_title));
            }
            else if(gmi.id == 11) // I like this app, I use it all the time.
                handle_click_rate_airmate (false);
            else if(gmi.id == 12) // Support request.
                handle_send_email (res.getString(R.string.community_write_airmate_dest), res.getString(R.string.community_support_request), res.getString(R.string.community_support_request));
            else if(gmi.id == 13) // Error report.
                handle_send_email (res.getString(R.string.community_write_airmate_dest), res.getString(R.string.community_report_error), res.getString(R.string.community_report_error));
            else if(gmi.id == 14) // PDF Manual.
            {
                // Check if network is available.
                if(app.is_network_available() == false)
                {
                    AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // French locales get the French manual; every other language gets the English one.
                String language = Locale.getDefault().getLanguage().trim().toLowerCase();
                if(language.equals("fr"))
                    intent.setData(Uri.parse("https://www.manuals.example/docs/guide-fr.pdf"));
                else
                    intent.setData(Uri.parse("https://www.manuals.example/docs/guide-en.pdf"));

                startActivity(intent);
            }
        }
        else if(current_screen == 1 || current_screen == 2)
        {
            CommunityItem comm_it = (CommunityItem) parent.getItemAtPosition(position);
            if(comm_it == null)
                return;

            handle_open_message(comm_it);
        }
    }

    /**
     * Maps a menu id to a screen and starts the matching load. A negative id just returns to the
     * main menu. The loader arguments are application, activity, mode, type and a last value whose
     * kind depends on mode.
     */
    private void handle_change_screen(int id)
    {
        if(id < 0) // Back To Main Menu.
        {
            current_screen = 0;
            setup_screen();
            return;
        }

        set_loading (true);

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older load cannot
        // overwrite the new screen.
        if(dataloader_details != null)
        {
            if(dataloader_details.getStatus() == AsyncTask.Status.RUNNING)
                dataloader_details.cancel(true);
            dataloader_details = null;
        }

        dataloader_details = new DetailsDataLoaderTask();
        if(dataloader_details == null)
            return;

        if(id == 0)
        {
            current_screen = 1;
            int lang_code = 2; // En
            String language = Locale.getDefault().getLanguage().trim().toLowerCase();
            if(language.equals("fr"))
                lang_code = 1;

            // News: mode 0 with language code 1 for French and 2 otherwise; the last argument
            // tells the loader whether it may fetch remotely.
            dataloader_details.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, CommunityActivity.this, 0, lang_code, app.is_network_available());
        }
        else if(id == 2)
        {
            current_screen = 2;
            // Messages: mode 0, type 0. This works offline too, because the remote flag is passed
            // rather than required.
            dataloader_details.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, CommunityActivity.this, 0, 0, app.is_network_available());
        }
        else if(id == 6)
        {
            // Check if network is available.
            if(app.is_network_available() == false)
            {
                AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
                set_loading (false);
                return;
            }

            // The screen number is set before the loader starts, because
            // done_loading_location_data drops results that arrive when current_screen is no
            // longer 7.
            current_screen = 7;
            if(current_apt_near == null)
            {
                current_screen = 0;
                set_loading (false);
                setup_screen();
                return;
            }

            // Schools: mode 2, keyed by the reference airport's geoindex.
            dataloader_details.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, CommunityActivity.this, 2, 0, current_apt_near.geoindex);
        }
        else if(id == 7)
        {
            // Check if network is available.
            if(app.is_network_available() == false)
            {
                AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
                set_loading (false);
                return;
            }

            current_screen = 11;
            if(current_apt_near == null)
            {
                current_screen = 0;
                set_loading (false);
                setup_screen();
                return;
            }

            // Aircraft: mode 3, keyed by geoindex; results are filtered in
            // done_loading_summaries_data.
            dataloader_details.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, CommunityActivity.this, 3, 0, current_apt_near.geoindex);
        }
        else if(id == 8)
        {
            // Check if network is available.
            if(app.is_network_available() == false)
            {
                AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
                set_loading (false);
                return;
            }

            current_screen = 8;
            if(current_apt_near == null)
            {
                current_screen = 0;
                set_loading (false);
                setup_screen();
                return;
            }

            // Instructors use the same nearby-users request as Find Friends; screen 8 filters the
            // users by rating bits when drawn.
            dataloader_details.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, CommunityActivity.this, 1, 0, current_apt_near.geoindex);
        }
        else if(id == 9)
        {
            // Check if network is available.
            if(app.is_network_available() == false)
            {
                AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
                set_loading (false);
                return;
            }

            current_screen = 3;
            // Buddy ids are joined with commas, for example "12,40", ignoring status. An empty map
            // sends an empty list.
            String buddies = "";
            if(parsed_buddies != null)
                for (HashMap.Entry<Integer, Integer> entry: parsed_buddies.entrySet())
                {
                    if(buddies.equals("") == false)
                        buddies += ",";
                    buddies += entry.getKey();
                }
            // Mode 1, type 1 loads users by id list instead of by location.
            dataloader_details.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, CommunityActivity.this, 1, 1, buddies);
        }
        else if(id == 4)
        {
            // Check if network is available.
            if(app.is_network_available() == false)
            {
                AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
                set_loading (false);
                return;
            }

            current_screen = 4;
            if(current_apt_near == null)
            {
                current_screen = 0;
                set_loading (false);
                setup_screen();
                return;
            }

            dataloader_details.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, CommunityActivity.this, 1, 0, current_apt_near.geoindex);
        }
    }

    /**
     * Rebuilds the whole visible screen from state fields, creating a new adapter or fragment each
     * time instead of updating the old one.
     */
    private void setup_screen()
    {
        // The send button is hidden on every redraw; only the compose branch shows it again.
        tv_send.setVisibility(View.INVISIBLE);

        if(current_screen == 0)
        {
            tv_title.setText(res.getString(R.string.community));

            fl_content.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);

            // Rows with id -1 are section headers. The extra string and number arguments add a
            // badge such as " 3 " or a "change" link, depending on the adapter.
            data_lv = new ArrayList<> ();

            // News & Briefings.
            data_lv.add(new GenericMenuItem ( -1, res.getString(R.string.community_info_news), false, true));
            data_lv.add(new GenericMenuItem(0, res.getString(R.string.community_airmate_news_title), false, false));
            if (url_newsletter.equals("") == false && new_newsletter)
                data_lv.add(new GenericMenuItem(1, res.getString(R.string.community_flight_briefing_title), false, false, " 1 ", 2));
            else
                data_lv.add(new GenericMenuItem(1, res.getString(R.string.community_flight_briefing_title), false, false));

            // Messaging.
            data_lv.add(new GenericMenuItem ( -1, res.getString(R.string.community_messaging), false, true));
            if(nb_msg_received > 0)
                data_lv.add(new GenericMenuItem(2, res.getString(R.string.community_incoming_messages), false, false, " " + Integer.toString(nb_msg_received) + " ", 2));
            else
                data_lv.add(new GenericMenuItem(2, res.getString(R.string.community_incoming_messages), false, false));
            data_lv.add(new GenericMenuItem(3, res.getString(R.string.community_write_airmate), false, false));

            //Near My Reference Airport.
            if(current_apt_near_code.equals("") && data_user != null)
            {
                current_apt_near_code = data_user[8].trim().toUpperCase();
                setup_airport ();
            }

            // With no reference airport, only the header and its "change" link appear; the five
            // airport-based searches are left out.
            if(current_apt_near_code.equals(""))
                data_lv.add(new GenericMenuItem (15, res.getString(R.string.community_home_airport_unset_title), false, true, res.getString(R.string.change), 1));
            else
            {
                String airport_text = String.format(res.getString(R.string.near_airport), current_apt_near_code);
                data_lv.add(new GenericMenuItem(15, airport_text, false, true, res.getString(R.string.change), 1));

                data_lv.add(new GenericMenuItem (4, res.getString(R.string.community_find_friends), false, false));
                data_lv.add(new GenericMenuItem(5, res.getString(R.string.community_jump_shared_flight), false, false));
                data_lv.add(new GenericMenuItem (6, res.getString(R.string.community_find_schools), false, false));
                data_lv.add(new GenericMenuItem (7, res.getString(R.string.community_rent_plane), false, false));
                data_lv.add(new GenericMenuItem (8, res.getString(R.string.community_find_instructor), false, false));
            }

            // Social.
            data_lv.add(new GenericMenuItem ( -1, res.getString(R.string.community_social), false, true));
            if(nb_new_buddies > 0)
                data_lv.add(new GenericMenuItem (9, res.getString(R.string.community_my_friends), false, false, " " + Integer.toString(nb_new_buddies) + " ", 2));
            else
                data_lv.add(new GenericMenuItem (9, res.getString(R.string.community_my_friends), false, false));
            data_lv.add(new GenericMenuItem(10, res.getString(R.string.community_share_airmate_title), false, false));
            data_lv.add(new GenericMenuItem(11, res.getString(R.string.community_rate_airmate_title), false, false));

            // Help & Support.
            data_lv.add(new GenericMenuItem ( -1, res.getString(R.string.community_help_support), false, true));
            data_lv.add(new GenericMenuItem(12, res.getString(R.string.community_support_request), false, false));
            data_lv.add(new GenericMenuItem(13, res.getString(R.string.community_report_error), false, false));
            data_lv.add(new GenericMenuItem(14, res.getString(R.string.community_view_print_manual), false, false));

            // cl_hints_menu is passed to the adapter so that the "change" link on row 15 reaches
            // handle_click_right_link_menu.
            adapter_menu_lv = new GenericMenuItemArrayAdapter(data_lv, this, cl_hints_menu);

            lv_content.setAdapter(adapter_menu_lv);
            lv_content.setOnItemClickListener(oicl_lv_content);
        }
        else if(current_screen == 1) // News
        {
            tv_title.setText(res.getString(R.string.community));
            fl_content.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);

            // The list is rebuilt from current_messages, and a title row is inserted at index 0.
            // Row positions therefore count the title, which cl_actions relies on.
            init_current_content(true);

            CommunityItem ci = new CommunityItem();
            ci.is_title = true;
            ci.title_text = res.getString(R.string.community_airmate_news_title);

            current_detailed_content.add(0, ci);

            adapter_content_lv = new CommunityItemArrayAdapter(current_detailed_content, this, app, cl_actions, parsed_buddies, current_apt_near);

            lv_content.setAdapter(adapter_content_lv);
            lv_content.setOnItemClickListener(oicl_lv_content);
        }
        else if(current_screen == 2) // Messages
        {
            tv_title.setText(res.getString(R.string.community));
            fl_content.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);
            // Buddy control messages are applied to parsed_buddies before the rows are built, so
            // their action buttons reflect the updated statuses.
            check_messages_new_invites (current_messages);
            init_current_content(true);

            CommunityItem ci = new CommunityItem();
            ci.is_title = true;
            ci.title_text = res.getString(R.string.community_incoming_messages);

            current_detailed_content.add(0, ci);

            adapter_content_lv = new CommunityItemArrayAdapter(current_detailed_content, this, app, cl_actions, parsed_buddies, current_apt_near);

            lv_content.setAdapter(adapter_content_lv);
            lv_content.setOnItemClickListener(oicl_lv_content);

            // Storing the current sequence number marks everything as read for the next badge
            // count in done_loading_basic_data.
            nb_msg_received = 0;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int seq_num = app.nat_hnd.get_sq();
            if(settings != null && seq_num >= 0)
                settings.edit().putInt("am_hsettings_last_seqnum", seq_num).commit();
        }
        else if(current_screen == 3) // My Friends
        {
            tv_title.setText(res.getString(R.string.community));
            fl_content.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);

            // Without data the method returns, leaving the previous adapter on screen.
            if(current_buddies == null)
                return;
            if(parsed_buddies == null)
                return;

            ArrayList<AirMateBuddy> buddies_accepted = new ArrayList<> ();
            ArrayList<AirMateBuddy> buddies_pending = new ArrayList<> ();

            // Sorting happens before the split so that both groups keep the sorted order; status 3
            // buddies are not listed.
            Collections.sort(current_buddies);

            for(int i = 0; i < current_buddies.size(); i++)
            {
                Integer status = parsed_buddies.get(current_buddies.get(i).id);
                if(status != null)
                {
                    if(status == 1)
                        buddies_pending.add(current_buddies.get(i));
                    else if(status == 2)
                        buddies_accepted.add(current_buddies.get(i));
                }
            }

            current_detailed_content = new ArrayList<> ();

            CommunityItem ci = new CommunityItem();
            ci.is_title = true;
            ci.title_text = res.getString(R.string.community_my_friends);

            current_detailed_content.add(ci);
            current_detailed_content.addAll(buddies_accepted);

            if(buddies_pending.size() > 0)
            {
                ci = new CommunityItem();
                ci.is_title = true;
                ci.title_text = res.getString(R.string.community_pending_requests);

                current_detailed_content.add(ci);

                current_detailed_content.addAll(buddies_pending);
            }

            adapter_content_lv = new CommunityItemArrayAdapter(current_detailed_content, this, app, cl_actions, parsed_buddies, current_apt_near);

            lv_content.setAdapter(adapter_content_lv);
        }
        else if(current_screen == 4) // Find Friends
        {
            tv_title.setText(res.getString(R.string.community_find_friends));
            fl_content.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);

            if(current_buddies == null)
                return;

            ArrayList<AirMateBuddy> buddies_near = new ArrayList<> ();
            ArrayList<AirMateBuddy> buddies_far = new ArrayList<> ();

            // Compute distances first - only for buddies not based at the airport.
            for(int i = 0; i < current_buddies.size(); i++)
                if(current_buddies.get(i).home_airport.equals(current_apt_near_code) == false)
                    current_buddies.get(i).distance = get_airport_distance(current_buddies.get(i).home_airport, current_apt_near);

            Collections.sort(current_buddies);

            for(int i = 0; i < current_buddies.size(); i++)
            {
                if(parsed_buddies != null)
                {
                    Integer status = parsed_buddies.get(current_buddies.get(i).id);
                    if(status != null)
                    {
                        // Users already accepted or rejected are hidden, so the search lists only
                        // people the user can still invite or answer.
                        if(status == 2 || status == 3) // Already accepted or rejected.
                            continue;
                    }
                }

                // The "at airport" group holds users whose home code equals the reference code
                // exactly; all others go under the nearby header.
                if(current_buddies.get(i).home_airport.equals(current_apt_near_code))
                    buddies_near.add(current_buddies.get(i));
                else
                    buddies_far.add(current_buddies.get(i));
            }

            current_detailed_content = new ArrayList<> ();

            CommunityItem ci = new CommunityItem();
            ci.is_title = true;
            ci.title_text = String.format(res.getString(R.string.at_airport), current_apt_near_code);

            current_detailed_content.add(ci);
            current_detailed_content.addAll(buddies_near);

            if(buddies_far.size() > 0)
            {
                ci = new CommunityItem();
                ci.is_title = true;
                ci.title_text = res.getString(R.string.airportview_menu_near);

                current_detailed_content.add(ci);

                current_detailed_content.addAll(buddies_far);
            }

            adapter_content_lv = new CommunityItemArrayAdapter(current_detailed_content, this, app, cl_actions, parsed_buddies, current_apt_near);

            lv_content.setAdapter(adapter_content_lv);
        }
        else if(current_screen == 7) // Schools Near My Airport
        {
            tv_title.setText(res.getString(R.string.community_find_schools));
            fl_content.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);

            if(current_aptdatas == null)
                return;

            // The list is sorted in place on each redraw before the locations adapter is built
            // around it.
            Collections.sort(current_aptdatas);

            adapter_locations_lv = new LocationArrayAdapter(current_aptdatas, this, ocl_loc_link, null, null, app, current_apt_near_code);

            lv_content.setAdapter(adapter_locations_lv);
        }
        else if(current_screen == 8) // Instructors Near My Airport
        {
            tv_title.setText(res.getString(R.string.community_find_instructor));
            fl_content.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);

            if(current_buddies == null)
                return;

            ArrayList<AirMateBuddy> buddies_near = new ArrayList<> ();
            ArrayList<AirMateBuddy> buddies_far = new ArrayList<> ();

            // Compute distances first - only for buddies not based at the airport.
            for(int i = 0; i < current_buddies.size(); i++)
                if(current_buddies.get(i).home_airport.equals(current_apt_near_code) == false)
                    current_buddies.get(i).distance = get_airport_distance(current_buddies.get(i).home_airport, current_apt_near);

            Collections.sort(current_buddies);

            for(int i = 0; i < current_buddies.size(); i++)
            {
                // An instructor needs bit 5 of ir_rated set and bit 4 of flags2 clear: ir_rated 32
                // with flags2 0 is kept, and flags2 16 is skipped.
                boolean instr = ((current_buddies.get(i).ir_rated >> 5) & 1) != 0;
                boolean haiv  = ((current_buddies.get(i).flags2 >> 4) & 1) != 0;

                if(instr == false)
                    continue;
                if(haiv)
                    continue;

                // The flag is set on the shared buddy object, so it stays on those entries in
                // current_buddies after leaving this screen.
                current_buddies.get(i).instructor_mode = true;

                if(current_buddies.get(i).home_airport.equals(current_apt_near_code))
                    buddies_near.add(current_buddies.get(i));
                else
                    buddies_far.add(current_buddies.get(i));
            }

            current_detailed_content = new ArrayList<> ();

            CommunityItem ci = new CommunityItem();
            ci.is_title = true;
            ci.title_text = String.format(res.getString(R.string.at_airport), current_apt_near_code);

            current_detailed_content.add(ci);
            current_detailed_content.addAll(buddies_near);

            if(buddies_far.size() > 0)
            {
                ci = new CommunityItem();
                ci.is_title = true;
                ci.title_text = res.getString(R.string.airportview_menu_near);

                current_detailed_content.add(ci);

                current_detailed_content.addAll(buddies_far);
            }

            adapter_content_lv = new CommunityItemArrayAdapter(current_detailed_content, this, app, cl_actions, parsed_buddies, current_apt_near);

            lv_content.setAdapter(adapter_content_lv);
        }
        else if(current_screen == 9) // Specific Message
        {
            tv_title.setText(res.getString(R.string.community_messaging));
            // A missing message falls back to the main menu instead of showing an empty fragment.
            if(active_message == null)
            {
                current_screen = 0;
                setup_screen();
                return;
            }

            lv_content.setVisibility(View.GONE);
            fl_content.setVisibility(View.VISIBLE);

            // The old fragment is told to clean up before a new one replaces it in fl_content.
            if(msg_view_fragment != null)
            {
                msg_view_fragment.on_destroy ();
                msg_view_fragment = null;
            }

            msg_view_fragment = new CommunityMessageViewFragment ();
            FragmentTransaction fragment_transaction = getFragmentManager().beginTransaction();
            fragment_transaction.replace(R.id.fl_content, msg_view_fragment);
            fragment_transaction.commit();
        }
        else if(current_screen == 10) // Write Message
        {
            tv_send.setVisibility(View.VISIBLE);
            tv_title.setText(res.getString(R.string.community_write));
            if(active_message_write == null)
            {
                current_screen = 0;
                setup_screen();
                return;
            }

            lv_content.setVisibility(View.GONE);
            fl_content.setVisibility(View.VISIBLE);

            if(msg_write_fragment != null)
            {
                msg_write_fragment.on_destroy ();
                msg_write_fragment = null;
            }

            msg_write_fragment = new CommunityMessageWriteFragment ();
            // The compose fragment receives the recipient and nicknames as arguments; a subject is
            // passed only when non-empty, so new messages start without one.
            Bundle args = new Bundle();
            args.putString("dest_nickname", active_message_write.dest_nickname);
            args.putString("sender_nickname", active_message_write.sender_nickname);
            args.putInt("dest_id", active_message_write.dest_id);
            if(active_message_write.subject.equals("") == false)
                args.putString("initial_subject", active_message_write.subject);

            msg_write_fragment.setArguments(args);
            FragmentTransaction fragment_transaction = getFragmentManager().beginTransaction();
            fragment_transaction.replace(R.id.fl_content, msg_write_fragment);
            fragment_transaction.commit();
        }
        else if(current_screen == 11) // Aircraft Near My Airport
        {
            tv_title.setText(res.getString(R.string.community_rent_plane));
            fl_content.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);

            // Without data the method returns, leaving whatever adapter was last set.
            if(current_summaries == null)
                return;

            adapter_summaries_lv = new SummaryGeneralDataArrayAdapter(current_summaries, this, app, cl_actions_summaries, current_apt_near);

            lv_content.setAdapter(adapter_summaries_lv);
        }
    }

    /**
     * Returns the great-circle distance in metres (osmdroid's distanceToAsDouble) from the home
     * airport to the airport with the given code. It returns 0 for a blank code, no home airport,
     * no airport list, the same code, or a code not in the list.
     */
    private double get_airport_distance(String code, AirMateAirport home_airport)
    {
        String user_apt_code = code.trim();
        if(user_apt_code.equals(""))
            return 0;
        if(home_airport == null)
            return 0;
        if(airports == null)
            return 0;

        if(user_apt_code.equals(home_airport.code))
            return 0;

        // This is a linear search of the whole airport list for each call.
        for(int i = 0; i < airports.length; i++)
            if(airports[i].code.equals(user_apt_code))
            {
                GeoPoint pt1 = new GeoPoint(home_airport.latitude, home_airport.longitude);
                GeoPoint pt2 = new GeoPoint(airports[i].latitude, airports[i].longitude);
                return pt1.distanceToAsDouble(pt2);
            }

        return 0;
    }

    /**
     * Applies incoming buddy control messages to parsed_buddies. An invite from an unknown user
     * becomes pending (1), an acceptance becomes 2 and raises the badge unless the user is already
     * 2, and a refusal becomes 3.
     */
    private void check_messages_new_invites (ArrayList<AirMateMessage> messages)
    {
        if(messages == null)
            return;
        if(parsed_buddies == null)
            return;

        // The map is serialized before and after the updates so that the list is saved and
        // uploaded only when something changed.
        String original_buddies = "";
        for (HashMap.Entry<Integer, Integer> entry: parsed_buddies.entrySet())
        {
            String id_s = entry.getKey().toString();
            String status_s = entry.getValue().toString();

            if(original_buddies.equals("") == false)
                original_buddies += ",";
            original_buddies += id_s + ":" + status_s;
        }

        for(int i = 0; i < messages.size(); i++)
        {
            AirMateMessage msg = messages.get(i);
            if(messages == null)
                continue;

            if(msg.type == 4)
            {
                if(msg.subject.equals("BUDDY_INVITE"))
                {
                    Integer user_status = parsed_buddies.get(msg.sender_id);
                    if(user_status == null)
                        parsed_buddies.put(msg.sender_id, 1);
                }
                else if(msg.subject.equals("BUDDY_ACCEPT"))
                {
                    Integer user_status = parsed_buddies.get(msg.sender_id);
                    if(user_status == null)
                    {
                        parsed_buddies.put(msg.sender_id, 2);
                        nb_new_buddies++;
                    }
                    else
                        if(user_status != 2)
                        {
                            parsed_buddies.put(msg.sender_id, 2);
                            nb_new_buddies++;
                        }
                }
                else if(msg.subject.equals("BUDDY_REJECT"))
                {
                    Integer user_status = parsed_buddies.get(msg.sender_id);
                    if(user_status == null)
                        parsed_buddies.put(msg.sender_id, 3);
                    else
                    if(user_status != 3)
                        parsed_buddies.put(msg.sender_id, 3);
                }
            }
        }

        String new_buddies = "";
        for (HashMap.Entry<Integer, Integer> entry: parsed_buddies.entrySet())
        {
            String id_s = entry.getKey().toString();
            String status_s = entry.getValue().toString();

            if(new_buddies.equals("") == false)
                new_buddies += ",";
            new_buddies += id_s + ":" + status_s;
        }

        if(new_buddies.equals(original_buddies) == false)
            update_buddies_list (new_buddies); 
    }

    /**
     * Public send path for a finished draft. It needs a network connection, then sends in the
     * background and returns to prev_screen, or to the main menu when there is none.
     */
    public void send_message_after_write (AirMateMessage message)
    {
        if(message == null)
            return;

        // Check if network is available.
        if(app.is_network_available() == false)
        {
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
            return;
        }

        send_message (message, res.getString(R.string.community_message_sent_confirmation));

        // Go back to the previous screen.
        if(prev_screen > 0)
        {
            current_screen = prev_screen;
            prev_screen = 0;
        }
        else
            current_screen = 0;

        setup_screen();
    }

    /**
     * Saves a buddy list, rebuilding it from parsed_buddies when new_list is null. The list is
     * written to the activity field, the shared cached data, preferences and the server.
     */
    private void update_buddies_list (String new_list)
    {
        if(new_list == null)
        {
            if(parsed_buddies == null)
                return;

            String updated_buddies = "";
            for (HashMap.Entry<Integer, Integer> entry: parsed_buddies.entrySet())
            {
                String id_s = entry.getKey().toString();
                String status_s = entry.getValue().toString();

                if(updated_buddies.equals("") == false)
                    updated_buddies += ",";
                updated_buddies += id_s + ":" + status_s;
            }

            new_list = updated_buddies;
        }

        buddies_list = new_list;

        // Updating entry 5 of the cached data keeps later basic loads from reading the older list.
        if(app.global_cu_data != null)
            if(app.global_cu_data.length >= 7)
                app.global_cu_data[5] = buddies_list;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(settings != null)
            settings.edit().putString("am_hsettings_last_buddies", buddies_list).commit();

        // The upload runs on a plain thread and is skipped when offline; its result is not
        // checked, and the stored copy stays updated either way.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                if(app.is_network_available())
                    app.nat_hnd.upd_bdl(buddies_list);
            }
        });
        thread.start();
    }

    /**
     * Fills current_detailed_content with the sorted messages (true) or sorted buddies (false). A
     * null source leaves the list empty instead of null.
     */
    private void init_current_content (boolean is_messages_test)
    {
        current_detailed_content = new ArrayList<> ();

        if(is_messages_test)
        {
            if(current_messages == null)
                return;

            Collections.sort(current_messages);

            for(int i = 0; i < current_messages.size(); i++)
                current_detailed_content.add(current_messages.get(i));
        }
        else
        {
            if(current_buddies == null)
                return;

            Collections.sort(current_buddies);

            for(int i = 0; i < current_buddies.size(); i++)
                current_detailed_content.add(current_buddies.get(i));
        }
    }

    /**
     * Opens a mail chooser for the destination, adding the subject as a query parameter only when
     * non-empty; message serves as the chooser title. A blank destination does nothing.
     */
    private void handle_send_email (String dest, String subject, String message)
    {
        if(dest.equals(""))
            return;

        Uri uri;

        if(subject.equals("") == false)
            uri = Uri.parse("mailto:" + dest).buildUpon().appendQueryParameter("subject", subject).build();
        else
            uri = Uri.parse("mailto:" + dest).buildUpon().build();

        if(uri == null)
            return;

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(Intent.createChooser(emailIntent, message));
    }

    /**
     * With false it asks first; the positive answer calls back with true, which opens the store
     * page for this package and ignores any error.
     */
    private void handle_click_rate_airmate(boolean yes_store)
    {
        if(yes_store)
        {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try
            {
                startActivity(goToMarket);
            }
            catch (Exception e)
            {
            }

            return;
        }

        DialogInterface.OnClickListener dialog_clk = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which == AlertDialog.BUTTON_POSITIVE)
                    handle_click_rate_airmate (true);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.community_rate_airmate_title));
        builder.setMessage(res.getString(R.string.community_rate_airmate_text));
        builder.setPositiveButton(res.getString(R.string.community_rate_yes), dialog_clk);
        builder.setNegativeButton(res.getString(R.string.community_rate_no), dialog_clk);
        builder.create().show();
    }

    /**
     * Builds the reference-airport dialog: an info line, an auto-complete field and a live match
     * count. Search either accepts a single match, reports no match or hands over to the full
     * search activity.
     */
    private void handle_near_airport_picking()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Resources res = getResources();

        TextView info_tv = new TextView (this);
        actview_airport = new AutoCompleteTextView (this);
        airport_search_dialog_resnb = new TextView (this);

        // The dp margins are converted to pixels for the current screen density, for example 10 dp
        // becomes 20 px at density 2.0.
        int margin5_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
        int margin10_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin5_dp, margin10_dp, margin5_dp, margin5_dp);
        info_tv.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin5_dp, margin5_dp, margin5_dp, margin5_dp);
        actview_airport.setLayoutParams(lp);
        airport_search_dialog_resnb.setLayoutParams(lp);
        airport_search_dialog_resnb.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        actview_airport.setHint(res.getString(R.string.airport_search_hint));

        // The visible-password variation with no suggestions keeps keyboards from autocorrecting
        // airport codes.
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        actview_airport.setInputType(type);

        builder.setTitle(res.getString(R.string.settings_airport_desc));
        info_tv.setText(res.getString(R.string.text_airport_search));
        builder.setIcon(R.drawable.ic_search);

        TextWatcher aptext_watcher = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // The count updates on each keystroke. An empty field (-1) shows as 0, and the
            // singular word is used only for exactly one match.
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String s_string = s.toString().trim();
                int result = get_airport_code(s_string);

                Resources res = getResources();
                if(result == -1)
                    result = 0;
                String word = "";
                if(result == 1)
                    word = res.getString(R.string.airport).toLowerCase();
                else
                    word = res.getString(R.string.airports).toLowerCase();

                airport_search_dialog_resnb.setText(result + " " + word);
            }
        };

        actview_airport.addTextChangedListener(aptext_watcher);

        LinearLayout ll = new LinearLayout (this);
        ll.setOrientation(LinearLayout.VERTICAL);

        ll.addView(info_tv);
        ll.addView(actview_airport);
        ll.addView(airport_search_dialog_resnb);
        builder.setView(ll);

        DialogInterface.OnClickListener dialog_clk = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        builder.setPositiveButton(res.getString(R.string.search), dialog_clk);
        builder.setNegativeButton(res.getString(R.string.cancel), dialog_clk);

        airport_search_dialog = builder.create();
        airport_search_dialog.show();
        // Setting the button listener after show() replaces the dialog's default handler, so an
        // invalid code leaves the dialog open instead of dismissing it.
        airport_search_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Resources res = getResources();
                String erroneous = "xxxxxx";
                String field_value = actview_airport.getText().toString();
                String field_value0 = field_value;

                int result = get_airport_code(field_value);
                // 0 matches shows an error and keeps the dialog. Exactly 1 match applies
                // found_code. Anything else, including -1 for an empty field, opens the full
                // search with the typed text as prefix.
                if(result == 0)
                {
                    erroneous = res.getString(R.string.errtitle_invalid_airport_code);
                    String text = String.format(res.getString(R.string.errtext_invalid_airport_code), field_value0);
                    AirMateApplication.dialog_box_ok(CommunityActivity.this, erroneous, text, 2);
                }
                else if(result == 1 && found_code != null)
                {
                    erroneous = res.getString(R.string.settings_not_specified);
                    airport_search_dialog.dismiss();

                    current_apt_near_code = found_code;

                    setup_airport();
                    setup_screen ();
                }
                else
                {
                    airport_search_dialog.dismiss();
                    Intent intent = new Intent(CommunityActivity.this, AirportSearchActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("prefix", field_value0.trim());
                    intent.putExtra("back_title", res.getString(R.string.community));
                    startActivityForResult(intent, RESULT_AIRPORT_SEARCH);
                }
            }
        });
        airport_search_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                airport_search_dialog.dismiss();
            }
        });
    }

    /**
     * Takes the code chosen in the full airport search from the "result_code" extra and applies it
     * as the new reference airport; an empty code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == RESULT_AIRPORT_SEARCH)
            if(resultCode == RESULT_OK)
                if(data.getExtras() != null)
                {
                    Resources res = getResources();
                    String erroneous = res.getString(R.string.settings_not_specified);
                    String field_value = data.getExtras().getString("result_code", "");
                    if(field_value.equals("") == false)
                    {
                        current_apt_near_code = field_value;

                        setup_airport();
                        setup_screen ();
                    }
                }
    }

    /**
     * Counts airports matching the lowercased input. Three characters match a code prefix or an
     * exact IATA code. One, two or four characters match a code prefix only. Five or more also
     * match a substring of the name. If nothing matches, city prefixes are tried instead. For
     * example "abc" counts codes starting with "abc" plus the airport whose IATA is "abc".
     */
    private int get_airport_code(String field_value_orig)
    {
        String field_value = field_value_orig.trim().toLowerCase();
        if(field_value.equals(""))
            return -1;
        if(airports == null)
            return -1;

        String first_code = null;
        int result = 0;

        for(int i = 0; i < airports.length; i++)
        {
            String apt_code_lower = airports[i].code.toLowerCase();
            boolean result_check = false;

            if(field_value.length() == 3)
            {
                if(apt_code_lower.startsWith(field_value) ||
                   airports[i].iata.toLowerCase().equals(field_value))
                    result_check = true;
            }
            else
            {
                if(field_value.length() <= 4)
                {
                    if(apt_code_lower.startsWith(field_value))
                        result_check = true;
                }
                else
                {
                    if(apt_code_lower.startsWith(field_value) || airports[i].name.toLowerCase().contains(field_value))
                        result_check = true;
                }
            }

            if(result_check)
            {
                result++;
                if(first_code == null)
                    first_code = airports[i].code;
            }
        }

        if(result == 0)
            for(int i = 0; i < airports.length; i++)
            {
                String apt_city_lower = airports[i].city.toLowerCase();

                if(apt_city_lower.startsWith(field_value))
                {
                    result++;
                    if(first_code == null)
                        first_code = airports[i].code;
                }
            }

        // found_code changes only on a unique match; for other counts it keeps its old value.
        if(result == 1)
            found_code = first_code;
        return result;
    }

    /**
     * Loads one kind of detail data in the background. Mode 0 loads messages, 1 users, 2 airport
     * data and 3 aircraft summaries; the result is reported back through the callback for that
     * mode.
     */
    private class DetailsDataLoaderTask extends AsyncTask<Object, String, Integer>
    {
        private AirMateApplication app;
        private CommunityActivity act;
        private int type;
        private int mode;
        private boolean remote;
        private String arg;
        private ArrayList<AirMateMessage> messages;
        private ArrayList<AirMateBuddy> buddies;
        private AirMateAssociatedData[] aptdatas;
        private ArrayList<AirMateSummaryGeneralData> summaries;

        @Override
        protected Integer doInBackground(Object... args)
        {
            Integer resp = -1;

            // The arguments are application, activity, mode, type and a last value: a Boolean
            // remote flag in mode 0 and a String key in the other modes.
            if(args.length != 5)
                return resp;

            messages = null;
            buddies = null;
            app = (AirMateApplication) args[0];
            act = (CommunityActivity) args[1];

            Integer mode0 = (Integer) args[2];
            Integer type0 = (Integer) args[3];

            if(app == null || act == null || mode0 == null || type0 == null || args[4] == null)
                return resp;

            mode = mode0;
            type = type0;

            // A mode outside 0 to 3 returns -1. Since mode was already stored, onPostExecute still
            // routes by it.
            if(mode < 0 || mode > 3)
                return resp;

            if(mode == 0)
            {
                Boolean remote0 = (Boolean) args[4];
                if(remote0 == null)
                    return resp;

                remote = remote0;

                messages = app.nat_hnd.get_msgs(type, remote);
            }
            else if(mode == 2)
            {

                arg = (String) args[4];
                if(arg == null)
                    return resp;
                if(arg.equals(""))
                    return resp;

                aptdatas = app.nat_hnd.get_apt_dat(arg, true);
            }
            else if(mode == 3)
            {
                arg = (String) args[4];
                if(arg == null)
                    return resp;
                if(arg.equals(""))
                    return resp;

                // The first argument to get_nbit is always 0 here, and the geoindex string is the
                // search key.
                summaries = app.nat_hnd.get_nbit(0, arg);
            }
            else
            {
                arg = (String) args[4];
                if(arg == null)
                    return resp;
                // A location search (type 0) with a blank key fails. For type 1 an empty id list
                // is passed on to get_frnds.
                if(type == 0)
                    if(arg.equals(""))
                        return resp;

                if(type == 0 && arg.equals(""))
                    buddies = new ArrayList<>();
                else
                    buddies = app.nat_hnd.get_frnds(type, arg);
            }

            resp = 0;
            return resp;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            // If the arguments failed before mode was set, mode keeps its default of 0, so the
            // details callback runs with -1 and returns to the main menu.
            if(mode == 2)
                act.done_loading_location_data (result, aptdatas);
            else if(mode == 3)
                act.done_loading_summaries_data (result, summaries);
            else
                act.done_loading_details_data (result, messages, buddies);
        }
    }

    /**
     * Loads the data the main menu needs: user record, airport list, buddy list and newsletter
     * state. It writes them straight into the activity's fields from the worker thread; the UI
     * thread reads them after onPostExecute.
     */
    private class BasicDataLoaderTask extends AsyncTask<Object, String, Integer>
    {
        private AirMateApplication app;
        private CommunityActivity act;
        private SharedPreferences settings;

        @Override
        protected Integer doInBackground(Object... args)
        {
            Integer resp = -1;

            // The arguments are exactly the application and the activity.
            if(args.length != 2)
                return resp;

            app = (AirMateApplication) args[0];
            act = (CommunityActivity) args[1];

            if(app == null || act == null)
                return resp;

            settings = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());

            act.data_user = app.nat_hnd.get_user();
            if(act.data_user == null)
                return resp;
            if(act.data_user.length < 16)
                return resp;

            act.airports = app.get_airports_basic_data ();
            if(act.airports == null)
                return resp;

            // The buddy list comes from the cached data when it holds at least seven entries.
            // Otherwise it is fetched with ws_cu when online, and that fetch also fills the cache.
            if(app.global_cu_data != null && app.global_cu_data.length >= 7)
                act.buddies_list = app.global_cu_data[5];
            else
            {
                // Check if network is available.
                if(app.is_network_available())
                {
                    String data[] = app.nat_hnd.ws_cu();
                    if (data != null)
                        if(data.length >= 7)
                        {
                            app.global_cu_data = data;
                            act.buddies_list = data[5];
                        }
                }
            }

            // A blank list counts as missing and falls back to the copy saved in preferences; a
            // non-blank one replaces that saved copy.
            if(act.buddies_list != null)
            {
                if(act.buddies_list.equals(""))
                    act.buddies_list = null;
            }
            if(act.buddies_list == null)
            {
                if(settings == null)
                    act.buddies_list = "";
                else
                    act.buddies_list = settings.getString("am_hsettings_last_buddies", "");
            }
            else
                settings.edit().putString("am_hsettings_last_buddies", act.buddies_list).commit();

            // The newsletter result code is ignored; only the activity fields it sets matter.
            handle_newsletter ();

            resp = 0;
            return resp;
        }

        /**
         * Picks a newsletter cycle and link. It prefers the cycle the application already knows,
         * or else fetches the current one when online. It sets new_newsletter when nothing was
         * opened before or when airac_gt(previous, current) is negative, and returns -1 whenever
         * it gives up.
         */
        private int handle_newsletter ()
        {
            if(settings == null)
                return -1;

            String previous_nl = settings.getString("am_hsettings_newsletter_last", "");
            String airac = "";
            String url = "";
            String uagent = "";

            // Use the AIRAC cycle already known by the application, if any.
            if(app.next_airac_nl.equals("") == false)
                airac = app.next_airac_nl;

            // If local airac not found, fetch it remotely.
            if(airac.equals(""))
            {
                // Check if network is available.
                if(app.is_network_available())
                {
                    // Fetch airac from remote.
                    airac = app.nat_hnd.get_car(0);
                    if(airac == null || airac.equals(""))
                        return -1;

                    // A remote cycle equal to the last opened one skips probing and is used
                    // directly below.
                    if(previous_nl.equals(airac) == false)
                    {
                        boolean found_url = false;
                        // Up to five cycles are probed from newest to older through dec_airac, and
                        // the first whose link passes test_url wins. If none of the five passes,
                        // the cycle is cleared and the newsletter stays off.
                        for(int i = 0; i < 5; i++)
                        {
                            String[] r = app.nat_hnd.get_nlu(airac);
                            if(r == null || r.length != 2)
                                break;
                            url = r[0];
                            uagent = r[1];
                            if(url.equals("") || uagent.equals(""))
                                return -1;
                            if(AirMateApplication.test_url(url, uagent))
                            {
                                found_url = true;
                                break;
                            }

                            airac = AirMateApplication.dec_airac(airac);
                            if(airac.equals(""))
                                return -1;
                        }
                        if(found_url == false)
                            airac = "";
                    }
                }
            }

            if(airac.equals("") == false) // Good.
            {
                // The link is fetched again for the settled cycle, so the URL always matches
                // airac_newsletter.
                String[] r = app.nat_hnd.get_nlu(airac);
                if(r == null)
                    return -1;

                url = r[0];
                uagent = r[1];

                act.url_newsletter = url;
                act.uagent_newsletter = uagent;
                act.airac_newsletter = airac;

                if(previous_nl.equals(""))
                    act.new_newsletter = true;
                else
                {
                    int result = AirMateApplication.airac_gt (previous_nl, airac);

                    // A stored cycle that airac_gt does not rank below the current one leaves
                    // new_newsletter false, but the link is still set.
                    if(result >= 0)
                        return 0;
                    else
                        act.new_newsletter = true;
                }
            }
            else
                return -1;

            return 0;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            // Always reports back, even on failure; done_loading_basic_data decides from data_user
            // whether to build the UI.
            act.done_loading_basic_data (result);
        }
    }

}
