/*
 * Shows one web page whose URL, title, back label and optional user agent arrive as intent extras.
 * Tapping the back text or back image finishes the activity.
 */
package com.miriza.airmate.airmate;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {
    private String title;
    private String url;
    private String back_text;
    private String user_agent;
    private Resources res;
    private AirMateApplication app;

    private TextView tv_back;
    private TextView tv_title;
    private ImageView img_back;

    private WebView webview;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_webview);

        res = getResources ();
        app = (AirMateApplication) getApplication ();

        // When the application check fails, onCreate stops before reading extras or building the
        // UI.
        if (app.check_not_resume_killed_app (this) == false)
            return;

        title = "";
        back_text = res.getString (R.string.back);
        url = "";
        user_agent = "";

        // Each extra falls back to its default when missing, and the back label falls back to the
        // localised back string.
        if (getIntent ().getExtras () != null) {
            title = getIntent ().getExtras ().getString ("main_title", "");
            url = getIntent ().getExtras ().getString ("webview_url", "");
            back_text = getIntent ().getExtras ().getString ("back_title", res.getString (R.string.back));
            user_agent = getIntent ().getExtras ().getString ("webview_uagent", "");
        }

        // An empty URL ends the activity at once, since there would be nothing to load.
        if (url.equals (""))
            finish ();
        else
            setup_ui ();
    }

    private void setup_ui () {
        tv_back = (TextView) findViewById (R.id.text_topmenu_back);
        tv_back.setText (back_text);

        tv_title = (TextView) findViewById (R.id.text_topmenu_title_center);
        tv_title.setText (title);

        img_back = (ImageView) findViewById (R.id.img_topmenu_back);

        // One listener is shared by the back text and the back image, so both close the page the
        // same way.
        View.OnClickListener back_listener = new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                finish ();
            }
        };

        tv_back.setOnClickListener (back_listener);
        img_back.setOnClickListener (back_listener);

        webview = (WebView) findViewById (R.id.webview_content);

        // The WebView's own default user agent is kept when no extra was given.
        if (user_agent.equals ("") == false)
            webview.getSettings ().setUserAgentString (user_agent);

        webview.loadUrl (url);
    }

    @Override
    protected void onResume () {
        super.onResume ();

        // Repeats the application check on every resume, not only at creation.
        if (app.check_not_resume_killed_app (this) == false)
            return;
    }
}
