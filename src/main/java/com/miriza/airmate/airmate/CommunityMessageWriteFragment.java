/*
 * Shows a form for writing a message from one user to another and hands the finished message to
 * the hosting CommunityActivity. onCreateView reads the sender and recipient nicknames, the
 * recipient id and a starting subject from the fragment arguments, and takes the sender id from
 * app.nat_hnd.get_sn(). setup_ui then fills the header and wires two send controls: the layout's
 * own button and a text view obtained from the activity. A shared text watcher keeps both controls
 * enabled only while subject and message are non-empty, and either control leads to
 * handle_click_send.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class CommunityMessageWriteFragment extends Fragment
{
    private Context ctx;
    private String package_name;
    private Resources res;
    private AppCompatActivity parent;
    private AirMateApplication app;

    private View fview;

    private String sender_nickname;
    private String dest_nickname;
    private String initial_subject;
    private int sender_id;
    private int dest_id;

    private TextView tv_from_title;
    private TextView tv_from;
    private TextView tv_to_title;
    private TextView tv_to;
    private TextView tv_on_title;
    private TextView tv_on;
    private Button btn_send;
    private EditText edit_subject;
    private EditText edit_message;
    /**
     * Send control owned by the hosting activity; it stays null unless the host is exactly
     * CommunityActivity and returns a non-null view, so every use checks for null.
     */
    private TextView parent_tv_send;

    private int color_grey;
    private int color_blue;

    private View.OnClickListener ocl_btns;
    private View.OnClickListener ocl_send;

    @Override
    public View onCreateView(LayoutInflater lInflater, ViewGroup vgContainer, Bundle savedInstanceState)
    {
        parent = (AppCompatActivity)getActivity();
        app = (AirMateApplication)parent.getApplication();
        ctx = parent.getApplicationContext();
        res = parent.getResources();
        package_name = parent.getPackageName();

        fview = lInflater.inflate(R.layout.fragment_community_msg_write, vgContainer, false);

        sender_nickname = "";
        dest_nickname = "";
        // These defaults make missing arguments fail the check below: empty nicknames and an id of
        // -1.
        dest_id = -1;
        initial_subject = "";
        sender_id = app.nat_hnd.get_sn();

        Bundle bargs = getArguments();
        if(bargs != null)
        {
            sender_nickname = bargs.getString("sender_nickname", "");
            dest_nickname = bargs.getString("dest_nickname", "");
            initial_subject = bargs.getString("initial_subject", "");
            dest_id = bargs.getInt("dest_id", -1);
        }

        // If any nickname is empty or either id is not positive, the inflated layout is returned
        // as is, with no text filled in and no send listener attached, so nothing can be sent.
        if( (sender_nickname.equals("")) || (dest_nickname.equals("")) ||
            (sender_id <= 0) || (dest_id <= 0) )
            return fview;

        setup_ui();

        return fview;
    }

    private void setup_ui()
    {
        ocl_btns = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(v == btn_send)
                    handle_click_send();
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
        btn_send = (Button)fview.findViewById(R.id.button_send);
        edit_subject = (EditText)fview.findViewById(R.id.textbox_subject);
        edit_message = (EditText)fview.findViewById(R.id.textbox_message);

        tv_from_title.setText(res.getString(R.string.from) + ":");
        tv_to_title.setText(res.getString(R.string.to) + ":");
        tv_on_title.setText(res.getString(R.string.on) + ":");

        tv_from.setText(sender_nickname);
        tv_to.setText(dest_nickname);
        // The date shown is the moment the view is built, not the time the message is later sent.
        long ts_now = AirMateApplication.get_ts();
        tv_on.setText(AirMateApplication.get_date_str(ts_now));

        edit_subject.setText(initial_subject);

        ocl_send = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(v == parent_tv_send)
                    handle_click_send();
            }
        };

        // One watcher serves both boxes, so an edit in either box re-evaluates both.
        TextWatcher tww = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {text_changed();}
        };

        edit_subject.addTextChangedListener(tww);
        edit_message.addTextChangedListener(tww);

        // getClass equality rather than instanceof means a subclass of CommunityActivity would not
        // match, and the activity's send control would stay unwired.
        if( (parent != null) && (parent.getClass() == CommunityActivity.class) )
        {
            parent_tv_send = ((CommunityActivity)parent).get_tv_send();
            if(parent_tv_send != null)
            {
                parent_tv_send.setEnabled(false);
                parent_tv_send.setOnClickListener(ocl_send);
                parent_tv_send.setTextColor(color_grey);
            }
        }

        // Both controls start disabled and grey, and only text_changed enables them.
        // initial_subject was set before the watcher was attached, so a prefilled subject does not
        // enable anything until the user edits a box.
        btn_send.setEnabled(false);
        btn_send.setOnClickListener(ocl_btns);
        btn_send.setBackgroundColor(color_grey);
    }

    /**
     * Enables both send controls in blue only when neither box is empty; otherwise it disables
     * them in grey and returns early. Example: subject "Hi" with an empty message keeps both
     * disabled.
     */
    public void text_changed()
    {
        String subj = edit_subject.getText().toString();
        String msg = edit_message.getText().toString();

        if( (subj.equals("")) || (msg.equals("")) )
        {
            btn_send.setEnabled(false);
            btn_send.setBackgroundColor(color_grey);

            if(parent_tv_send != null)
            {
                parent_tv_send.setEnabled(false);
                parent_tv_send.setTextColor(color_grey);
            }

            return;
        }

        btn_send.setEnabled(true);
        btn_send.setBackgroundColor(color_blue);

        if(parent_tv_send != null)
        {
            parent_tv_send.setEnabled(true);
            parent_tv_send.setTextColor(color_blue);
        }
    }

    /**
     * Builds the message from the stored ids and nicknames plus the current box contents, with
     * body_type, priority and type all fixed at 1. It passes the message on only when the host is
     * exactly CommunityActivity; otherwise the message is dropped.
     */
    public void handle_click_send()
    {
        AirMateMessage msg = new AirMateMessage();
        msg.sender_id = sender_id;
        msg.dest_id = dest_id;
        msg.sender_nickname = sender_nickname;
        msg.dest_nickname = dest_nickname;
        msg.body_type = 1;
        msg.priority = 1;
        msg.type = 1;
        msg.body = edit_message.getText().toString();
        msg.subject = edit_subject.getText().toString();

        if( (parent != null) && (parent.getClass() == CommunityActivity.class) )
            ((CommunityActivity)parent).send_message_after_write(msg);
    }

    public void on_destroy()
    {
    }
}
