/*
 * Shows one community message in detail: sender, recipient, time, subject and decoded body, plus
 * web, email and reply buttons. onCreateView takes the message from the hosting CommunityActivity
 * and calls setup_ui only when a message exists. setup_ui fills the views, takes the first web
 * link and the first email address from the message's comma-separated actions, and decides whether
 * replying is allowed. All three buttons share one listener that dispatches on the clicked view.
 * Web and email start external activities through intents, and reply is passed back to
 * CommunityActivity.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class CommunityMessageViewFragment extends Fragment
{
    private AppCompatActivity parent;
    private View fview;
    private String package_name;
    private Resources res;
    private AirMateApplication app;
    private Context ctx;
    private int color_grey;
    private int color_blue;

    private TextView tv_from,tv_from_title;
    private TextView tv_to,tv_to_title;
    private TextView tv_on,tv_on_title;
    private TextView tv_subject;
    private TextView tv_body;
    private Button btn_web;
    private Button btn_email;
    private Button btn_reply;

    private AirMateMessage active_message;
    private String target_email;
    private String target_web;
    private View.OnClickListener ocl_btns;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        parent = (AppCompatActivity) getActivity();
        app = (AirMateApplication)parent.getApplication();
        ctx = parent.getApplicationContext();
        res = parent.getResources();
        package_name = parent.getPackageName();
        fview = inflater.inflate(R.layout.fragment_community_msg_view, container, false);

        active_message = get_active_message();

        // Without a message, the layout is returned with its default contents and no button
        // listeners.
        if(active_message == null)
        {
           return fview;
        }

        setup_ui();

        return fview;
    }

    private void setup_ui()
    {
        // The listener compares the clicked view with the button fields by identity. Those fields
        // are assigned below, before any listener is attached.
        ocl_btns = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(v == btn_web)
                {
                    handle_click_web();
                }
                else if(v == btn_email)
                {
                    handle_click_email();
                }
                else if(v == btn_reply)
                {
                    handle_click_reply();
                }
            }
        };

        color_grey = ContextCompat.getColor(ctx, R.color.grey_disabled);
        color_blue = ContextCompat.getColor(ctx, R.color.blue_controls);

        tv_from_title = (TextView)fview.findViewById(R.id.text_title_from);
        tv_from = (TextView)fview.findViewById(R.id.text_from);
        tv_to_title = (TextView)fview.findViewById(R.id.text_title_to);
        tv_to = (TextView)fview.findViewById(R.id.text_to);
        tv_on_title = (TextView)fview.findViewById(R.id.text_title_on);
        tv_on = (TextView)fview.findViewById(R.id.text_on);
        tv_subject = (TextView)fview.findViewById(R.id.text_subject);
        tv_body = (TextView)fview.findViewById(R.id.text_message);
        btn_web = (Button)fview.findViewById(R.id.button_web);
        btn_email = (Button)fview.findViewById(R.id.button_email);
        btn_reply = (Button)fview.findViewById(R.id.button_reply);


        tv_from_title.setText(res.getString(R.string.from)+":");
        tv_to_title.setText(res.getString(R.string.to)+":");
        tv_on_title.setText(res.getString(R.string.on)+":");

        tv_from.setText(active_message.sender_nickname);
        tv_to.setText(active_message.dest_nickname);
        // A message with no send time (ts_sent of zero or less) shows its creation time instead.
        long ts_display;
        if(active_message.ts_sent > 0)
        {
            ts_display = active_message.ts_sent;
        }
        else
        {
            ts_display = active_message.ts_created;
        }

        String ts_display_date = AirMateApplication.get_date_str(ts_display);
        String ts_display_time = AirMateApplication.get_time_str(ts_display);
        String ts_on = ts_display_date + " " + ts_display_time;
        tv_on.setText(ts_on);
        tv_subject.setText(active_message.subject);
        String message_body = AirMateMessage.decode_message_body(active_message.body,active_message.body_type);
        tv_body.setText(message_body);

        target_email = "";
        target_web = "";
        // actions is a comma-separated list. Entries are trimmed and their prefixes are matched
        // without regard to case. Only the first mailto entry and the first http entry are
        // kept.
        if(active_message.actions.equals("") == false)
        {
            // Prefixes are tested on the lower-cased copy, but values are taken from the original
            // entry. For example, an entry " MAILTO:xy" gives the target email "xy", and an entry
            // starting with "https" counts as a web link.
            String[] actions = active_message.actions.split(",");
            if(actions != null && actions.length > 0)
            {
                for (String action : actions)
                {
                    action = action.trim(); // leading and trailing white-space removed
                    String action_lc = action.toLowerCase();
                    if (action_lc.startsWith("mailto:") && (target_email.equals("")))
                    {
                        // An entry of 8 characters or fewer, meaning "mailto:" plus at most one
                        // character, is skipped. The email slot stays empty, so a later mailto
                        // entry can still fill it.
                        if (action.length() > 8)
                            target_email = action.substring(7, action.length());
                    } else if (action_lc.startsWith("http") && (target_web.equals("")))
                    {
                        target_web = action;
                    }
                }
            }
        }

        if(target_web.equals(""))
        {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // between messages.
            btn_web.setVisibility(View.INVISIBLE);
        }
        else
        {
            btn_web.setVisibility(View.VISIBLE);
            btn_web.setOnClickListener(ocl_btns);
        }

        if(target_email.equals(""))
        {
            btn_email.setVisibility(View.INVISIBLE);
        }
        else
        {
            btn_email.setVisibility(View.VISIBLE);
            btn_email.setOnClickListener(ocl_btns);
        }

        boolean use_reply = true;
        // When sn is positive, reply is offered only if sn equals the message's dest_id. A value
        // of zero or less puts no limit on replying.
        int sn = app.nat_hnd.get_sn();
        // bit 4 of the flags marks a message that can't be replied to
        if((active_message.flags >> 4 & 1) > 0)
        {
            use_reply = false;
        }
        else
        {

            if (sn > 0)
            {
                if (sn != active_message.dest_id)
                {
                    use_reply = false;
                }
            }
        }

        if(use_reply)
        {
            btn_reply.setEnabled(true);
            btn_reply.setOnClickListener(ocl_btns);
            btn_reply.setBackgroundColor(color_blue);
        }
        else
        {
            // A disabled reply button is also greyed and gets no listener.
            btn_reply.setEnabled(false);
            btn_reply.setBackgroundColor(color_grey);
        }
    }

    /**
     * Returns null when the fragment is not attached or its host is not exactly CommunityActivity.
     * A subclass of CommunityActivity also returns null.
     */
    private AirMateMessage get_active_message()
    {
        if(parent == null)
        {
            return null;
        }

        if(parent.getClass() != CommunityActivity.class)
        {
            return null;
        }

        CommunityActivity comm = (CommunityActivity)parent;
        return comm.get_active_message();
    }

    public void handle_click_web()
    {
        // The buttons are only shown with a non-empty target. These checks also cover direct calls
        // to this public method.
        if(target_web == null)
        {
            return;
        }
        else if(target_web.equals(""))
        {
            return;
        }

        Intent intent_show_webpage = new Intent(Intent.ACTION_VIEW);
        // normalizeScheme lower-cases the scheme, so a link entered as "HTTP:..." still opens as
        // an http view intent.
        intent_show_webpage.setData(Uri.parse(target_web).normalizeScheme());
        parent.startActivity(intent_show_webpage);
    }

    public void handle_click_email()
    {
        if(target_email == null)
        {
            return;
        }
        else if(target_email.equals(""))
        {
            return;
        }
        // The mailto URI is rebuilt from the stored address, whose prefix was removed during
        // parsing. The chooser is titled with the app's email string.
        Uri uri_to_send = Uri.parse("mailto:"+target_email).buildUpon().build();
        Intent intent_to_send = new Intent(Intent.ACTION_SENDTO, uri_to_send);
        parent.startActivity(Intent.createChooser(intent_to_send, res.getString(R.string.email)));
    }

    public void handle_click_reply()
    {
        if(parent == null)
        {
            return;
        }

        // The same exact-class check as get_active_message applies, so reply does nothing unless
        // the host is CommunityActivity itself.
        if(parent.getClass() != CommunityActivity.class)
        {
            return;
        }

        CommunityActivity comm = (CommunityActivity)parent;
        comm.handle_click_reply();
    }

    public void on_destroy()
    {
    }
}
