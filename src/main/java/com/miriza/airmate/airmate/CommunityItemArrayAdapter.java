/*
 * Binds a mixed list of CommunityItem rows into one shared row layout: header rows, AirMateMessage
 * rows and AirMateBuddy rows. Each kind shows or hides parts of that layout. The constructor takes
 * the caller's click listener, a buddies map from user id to status code, and the target airport.
 * It reads the active profile's distance unit from the app settings. getView reuses row views
 * through a ViewHolder kept in each row's tag. Action buttons carry the row position and an action
 * code as tags, so the one listener supplied by the caller receives every button click along with
 * those values.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class CommunityItemArrayAdapter extends ArrayAdapter<CommunityItem>
{
    private AirMateApplication app;

    private Context ctx;
    private ArrayList<CommunityItem> data;
    /**
     * Maps a user id to a status code. getView looks up message senders and buddies here by id. A
     * missing map or missing id is handled as no known status.
     */
    private HashMap<Integer, Integer> buddies;
    private String unit_distance;
    private String settings_profile;

    private AirMateSettings active_settings;
    private AirMateAirport target_apt;

    private View.OnClickListener cl_inactive;
    private View.OnClickListener cl_action;
    private Resources res;

    private int color_grey;
    private int color_green;
    private int color_red;
    private int color_black;
    private int color_blue;

    /**
     * For example, a 45-character body is cut to its first 30 characters plus "...", giving 33
     * characters.
     */
    private static int LIMIT_CHARS_PREVIEW_BODY_MESSAGE = 30;

    public CommunityItemArrayAdapter(ArrayList<CommunityItem> data, Context context, AirMateApplication app, View.OnClickListener cl_action, HashMap<Integer,Integer> buddies, AirMateAirport target_apt)
    {
        // Passing data to the superclass makes getItem in getView read this same list, so changes
        // to the list show up after the adapter is notified.
        super(context, R.layout.rowitem_community_item,data);
        this.app = app;
        this.data = data;
        ctx = context;
        res = ctx.getResources();
        this.cl_action = cl_action;
        this.buddies = buddies;
        this.target_apt = target_apt;

        // Without an app the constructor returns early; unit_distance, cl_inactive and the
        // colors then keep their defaults. Without a settings entry for the active profile the
        // distance unit falls back to "0".
        if(app == null)
        {
            return;
        }
        else
        {
            // Settings are loaded on first use and stored on the shared app object, so later
            // readers of app.settings see the loaded value.
            if(app.settings == null)
            {
                app.settings = app.nat_hnd.get_sts();
            }
            if(app.settings.settings.get(app.settings.active_profile) == null)
            {
                unit_distance = "0";
            }
            else
            {
                settings_profile = app.settings.active_profile;
                active_settings = app.settings.settings.get(settings_profile);
                // "0" is passed as the second argument, the same value used above when the active
                // profile has no settings entry.
                unit_distance = active_settings.get("distance_unit", "0");
            }
        }

        cl_inactive = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // do nothing
            }
        };


        // Colors are resolved once here rather than on every row bind.
        color_grey = ContextCompat.getColor(ctx, R.color.dark_grey);
        color_black = ContextCompat.getColor(ctx, R.color.black);
        color_red = ContextCompat.getColor(ctx, R.color.red);
        color_green = ContextCompat.getColor(ctx, R.color.green);
        color_blue = ContextCompat.getColor(ctx, R.color.blue);
    }

    /**
     * Holds the child views of one inflated row, so findViewById runs once per inflated row
     * instead of on every bind.
     */
    private static class ViewHolder
    {
        TextView tv_author;
        TextView tv_title_desc;
        TextView tv_title;
        TextView tv_date;
        TextView tv_subtitle;
        TextView tv_invite_sent;

        LinearLayout ll_content;
        LinearLayout ll_title;

        ImageView iview_icon;

        Button btn_action_1;
        Button btn_action_2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CommunityItem comm_item = getItem(position);

        ViewHolder viewHolder; // view lookup cache stored in tag


        // Only a new row is inflated and gets its holder stored as its tag. A recycled row gets
        // its holder back from the tag. Because of this, every branch below must set the
        // visibility, text and color of each part it uses, or the row keeps what it last showed.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_community_item, parent, false);

            viewHolder.tv_title_desc = (TextView) convertView.findViewById(R.id.text_desc);
            viewHolder.tv_author = (TextView) convertView.findViewById(R.id.text_author);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.text_title);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.text_date);
            viewHolder.tv_invite_sent = (TextView) convertView.findViewById(R.id.text_invite_sent);
            viewHolder.tv_subtitle = (TextView) convertView.findViewById(R.id.text_subtitle);
            viewHolder.ll_content = (LinearLayout) convertView.findViewById(R.id.row_content);
            viewHolder.ll_title = (LinearLayout) convertView.findViewById(R.id.row_title);
            viewHolder.iview_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            viewHolder.btn_action_1 = (Button) convertView.findViewById(R.id.button_action_1);
            viewHolder.btn_action_2 = (Button) convertView.findViewById(R.id.button_action_2);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // A header row hides the whole content section and shows only the title section with
        // title_text.
        if(comm_item.is_title == true)
        {
            viewHolder.ll_content.setVisibility(View.GONE);
            viewHolder.ll_title.setVisibility(View.VISIBLE);
            viewHolder.tv_title_desc.setText(comm_item.title_text);
        }
        else
        {
            viewHolder.ll_title.setVisibility(View.GONE);
            viewHolder.ll_content.setVisibility(View.VISIBLE);

            //  Different Presentation for user or message
            if(comm_item.getClass() == AirMateMessage.class)
            {
                AirMateMessage msg = (AirMateMessage)comm_item;

                viewHolder.tv_invite_sent.setVisibility(View.GONE);
                viewHolder.btn_action_1.setVisibility(View.GONE);
                viewHolder.btn_action_2.setVisibility(View.GONE);
                viewHolder.tv_subtitle.setVisibility(View.VISIBLE);

                viewHolder.tv_invite_sent.setVisibility(View.GONE);
                viewHolder.tv_title.setTypeface(null, Typeface.BOLD);
                viewHolder.tv_author.setText(msg.sender_nickname);

                // A ts_sent of zero or less clears the date, so a recycled row does not keep
                // another message's date.
                if(msg.ts_sent > 0)
                {
                    String date_str = AirMateApplication.get_date_str(msg.ts_sent) + " " + AirMateApplication.get_time_str(msg.ts_sent);
                    viewHolder.tv_date.setText(date_str);
                }
                else
                {
                    String date_str = "";
                    viewHolder.tv_date.setText(date_str);
                }

                // Messages of type 4 are shown by their subject: BUDDY_INVITE, BUDDY_REJECT or
                // BUDDY_ACCEPT. Any other subject sets only the icon, and the title and subtitle
                // text stay as the recycled row had them.
                if(msg.type == 4)
                {
                    viewHolder.iview_icon.setImageResource(R.drawable.ic_profile_empty);

                    if(msg.subject.equals("BUDDY_INVITE"))
                    {
                        viewHolder.tv_title.setText(String.format(res.getString(R.string.community_invite_desc), msg.sender_nickname));
                        viewHolder.tv_title.setTextColor(color_black);
                        viewHolder.tv_subtitle.setVisibility(View.GONE);

                        // Without a buddies map, or without the sender in it, the invite row shows
                        // only the invite text, with the subtitle hidden. Its buttons are hidden
                        // above.
                        if(buddies != null)
                        {
                            Integer buddy_status = buddies.get(msg.sender_id);
                            if(buddy_status != null)
                            {
                                // Status 2 shows the accepted note, status 3 the declined note.
                                // Neither adds buttons.
                                if(buddy_status == 2)
                                {
                                    viewHolder.tv_subtitle.setVisibility(View.VISIBLE);
                                    viewHolder.tv_subtitle.setText(res.getString(R.string.community_invite_status_accepted));
                                }
                                else if(buddy_status == 3)
                                {
                                    viewHolder.tv_subtitle.setVisibility(View.VISIBLE);
                                    viewHolder.tv_subtitle.setText(res.getString(R.string.community_invite_status_declined));
                                }
                                else
                                {
                                    // Any other status shows the request with two buttons.
                                    // btn_action_2 is green with the accept label and tagged with
                                    // code 1. btn_action_1 is tagged with code 2. Both carry the
                                    // row position so the listener can find the message.
                                    viewHolder.tv_title.setText(res.getString(R.string.community_friendship_request)+" "+msg.sender_nickname);
                                    viewHolder.btn_action_1.setVisibility(View.VISIBLE);
                                    viewHolder.btn_action_2.setVisibility(View.VISIBLE);
                                    viewHolder.btn_action_2.setBackgroundColor(color_green);
                                    viewHolder.btn_action_2.setText(res.getString(R.string.community_accept));
                                    viewHolder.btn_action_1.setTag(R.string.community_accept, position);
                                    viewHolder.btn_action_1.setTag(R.string.community_based_at, 2);
                                    viewHolder.btn_action_1.setOnClickListener(cl_action);
                                    viewHolder.btn_action_2.setTag(R.string.community_accept, position);
                                    viewHolder.btn_action_2.setTag(R.string.community_based_at, 1);
                                    viewHolder.btn_action_2.setOnClickListener(cl_action);
                                }
                            }
                        }
                    }
                    else if (msg.subject.equals("BUDDY_REJECT"))
                    {
                        viewHolder.tv_title.setText(res.getString(R.string.community_invite_declined_title));
                        viewHolder.tv_title.setTextColor(color_red);
                        viewHolder.tv_subtitle.setVisibility(View.VISIBLE);
                        viewHolder.tv_subtitle.setText(String.format(res.getString(R.string.community_invite_declined_text), msg.sender_nickname));
                    }
                    else if (msg.subject.equals("BUDDY_ACCEPT"))
                    {
                        viewHolder.tv_title.setText(res.getString(R.string.community_invite_accepted_title));
                        viewHolder.tv_title.setTextColor(color_green);
                        viewHolder.tv_subtitle.setVisibility(View.VISIBLE);
                        viewHolder.tv_subtitle.setText(String.format(res.getString(R.string.community_invite_accepted_text), msg.sender_nickname));
                    }
                }
                else  // regular message of some sort
                {
                    viewHolder.iview_icon.setImageResource(R.drawable.ic_mail_outline);
                    viewHolder.tv_title.setText(msg.subject);
                    viewHolder.tv_subtitle.setVisibility(View.VISIBLE);
                    viewHolder.tv_title.setTextColor(color_black);
                    // The body is decoded according to body_type. Newlines and carriage returns
                    // then become spaces so the preview stays on one line before truncation.
                    String message_body_decoded = AirMateMessage.decode_message_body(msg.body,msg.body_type);
                    message_body_decoded = message_body_decoded.replaceAll("\\n"," ");
                    message_body_decoded = message_body_decoded.replaceAll("\\r", " ");
                    if(message_body_decoded.length() > LIMIT_CHARS_PREVIEW_BODY_MESSAGE)
                    {
                        message_body_decoded = message_body_decoded.substring(0,LIMIT_CHARS_PREVIEW_BODY_MESSAGE)+"...";
                    }
                    viewHolder.tv_subtitle.setText(message_body_decoded);
                }
            }
            else if(comm_item.getClass() == AirMateBuddy.class)
            {
                AirMateBuddy bud = (AirMateBuddy)comm_item;

                viewHolder.iview_icon.setImageResource(R.drawable.ic_profile_empty);
                viewHolder.tv_date.setText("");
                viewHolder.tv_title.setTypeface(null, Typeface.NORMAL);
                viewHolder.tv_title.setTextColor(color_black);
                viewHolder.tv_author.setText(bud.nickname);
                // The home airport is shown trimmed and upper-cased, so "abc " becomes "ABC".
                viewHolder.tv_title.setText(bud.home_airport.trim().toUpperCase());
                // A distance of zero or less hides the subtitle instead of showing a zero
                // distance.
                if(bud.distance > 0.0d)
                {
                    viewHolder.tv_subtitle.setVisibility(View.VISIBLE);
                    viewHolder.tv_subtitle.setText(AirMateApplication.get_distance_str(res,unit_distance,bud.distance));
                }
                else
                {
                    viewHolder.tv_subtitle.setVisibility(View.GONE);
                }


                // Buddies in instructor mode always get the write button with code 3. The buddies
                // map is not consulted for them.
                if(bud.instructor_mode == true)
                {
                    viewHolder.btn_action_1.setVisibility(View.GONE);
                    viewHolder.tv_invite_sent.setVisibility(View.GONE);
                    viewHolder.btn_action_2.setVisibility(View.VISIBLE);
                    viewHolder.btn_action_2.setBackgroundColor(color_green);
                    viewHolder.btn_action_2.setText(res.getString(R.string.community_write));
                    viewHolder.btn_action_2.setTag(R.string.community_accept, position);
                    viewHolder.btn_action_2.setTag(R.string.community_based_at, 3);
                    viewHolder.btn_action_2.setOnClickListener(cl_action);
                }
                else
                {
                    // Starting at 0 sends unknown users to the final branch, which offers an
                    // invite button tagged with code 0.
                    int buddy_status = 0;
                    if(buddies != null)
                    {
                        Integer buddy_status_lookup = buddies.get(bud.id);
                        if(buddy_status_lookup != null)
                        {
                            buddy_status = buddy_status_lookup;
                        }
                    }

                    if(buddy_status == 1)   // we already sent a request but didn't get it yet
                    {
                        viewHolder.btn_action_1.setVisibility(View.GONE);
                        viewHolder.btn_action_2.setVisibility(View.GONE);
                        viewHolder.tv_invite_sent.setVisibility(View.VISIBLE);
                    }
                    else if(buddy_status == 2)   // they are already a buddy
                    {
                        viewHolder.btn_action_1.setVisibility(View.GONE);
                        viewHolder.tv_invite_sent.setVisibility(View.GONE);
                        viewHolder.btn_action_2.setVisibility(View.VISIBLE);
                        viewHolder.btn_action_2.setBackgroundColor(color_green);
                        viewHolder.btn_action_2.setText(res.getString(R.string.community_write));
                        viewHolder.btn_action_2.setTag(R.string.community_accept, position);
                        viewHolder.btn_action_2.setTag(R.string.community_based_at, 3);
                        viewHolder.btn_action_2.setOnClickListener(cl_action);
                    }
                    else if(buddy_status == 2)
                    {
                        viewHolder.btn_action_1.setVisibility(View.GONE);
                        viewHolder.btn_action_2.setVisibility(View.GONE);
                        viewHolder.tv_invite_sent.setVisibility(View.VISIBLE);
                    }
                    else    // default behavior (unknown)
                    {
                        viewHolder.btn_action_1.setVisibility(View.GONE);
                        viewHolder.tv_invite_sent.setVisibility(View.GONE);
                        viewHolder.btn_action_2.setVisibility(View.VISIBLE);
                        viewHolder.btn_action_2.setBackgroundColor(color_blue);
                        viewHolder.btn_action_2.setText(res.getString(R.string.community_invite));
                        viewHolder.btn_action_2.setTag(R.string.community_accept, position);
                        viewHolder.btn_action_2.setTag(R.string.community_based_at, 0);
                        viewHolder.btn_action_2.setOnClickListener(cl_action);
                    }
                }
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
