/*
 * Map info window for a weather station that shows one line of text, built from the
 * wx_station_isolated format with the station code, followed by the raw METAR, plus an OK button
 * that closes it. set_wx stores the station and marks the data changed, and onOpen refills the
 * views only when a station is set and changed. The click listener is created once in the
 * constructor and attached to the OK button on each fill.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class AirMateWxInfoWindow extends InfoWindow
{
    private Context ctx;
    private AirMateWeatherInfo wx=null;
    private boolean data_changed;
    private Resources res;
    private String isolated;
    private Button btn_ok;
    private TextView tv_desc;
    private View.OnClickListener ocl_btn;

    public AirMateWxInfoWindow(int layoutResId, MapView mapView, Context ctx)
    {
        super(layoutResId,mapView);
        this.ctx = ctx;
        this.data_changed = true;
        this.res = ctx.getResources();
        // The format string is read once and filled on every refresh.
        this.isolated = this.res.getString(R.string.wx_station_isolated);
        mView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });

        // Built once here so each fill attaches the same listener to the OK button.
        ocl_btn = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                handle_click_btn(view);
            }
        };

    }



    public void set_wx(AirMateWeatherInfo _wx)
    {
        this.data_changed = true;
        this.wx = _wx;
    }


    public AirMateWeatherInfo get_wx() {return this.wx;}

    void handle_click_btn(View btn)
    {
        // Identity check against the button found in the last fill; btn_ok stays null until onOpen
        // has run with a station set.
        if(btn==this.btn_ok) this.close();
    }

    @Override
    public void onOpen(Object item)
    {
        if(null==this.wx) return;
        if(!this.data_changed) return;

        this.tv_desc = mView.findViewById(R.id.iw_text_desc);
        this.btn_ok = mView.findViewById(R.id.iw_button_ok);
        this.btn_ok.setOnClickListener(this.ocl_btn);

        // A station code " abc " is trimmed and upper-cased to "ABC", then formatted, followed by
        // ": " and the raw METAR.
        this.tv_desc.setText(String.format(this.isolated, wx.station_code.trim().toUpperCase()) + ": " + wx.raw_metar);

        mView.invalidate();
        // Until set_wx is called again, later opens keep the current text.
        this.data_changed=false;
    }

    @Override
    public void onClose()
    {
        ;
    }
}
