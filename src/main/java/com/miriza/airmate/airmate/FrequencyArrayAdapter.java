/*
 * Shows radio frequencies as list rows of type, frequency and callsign, optionally preceded by a
 * header row at position 0 when has_title is set. Frequencies above 200 are masked unless an
 * unexpired AIRMATE_MILITARY purchase exists. Masked rows show a placeholder, and clicking one
 * lets onBuyMilitary open PurchaseActivity for a result from the parent Activity. The ViewHolder
 * stored in each row's tag holds both the cached views and the masked flag that the click listener
 * checks.
 */
package com.miriza.airmate.airmate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class FrequencyArrayAdapter extends ArrayAdapter<AirMateFrequency>
{
    private ArrayList<AirMateFrequency> data;
    private AirMateApplication app = null;
    int color_bg_title;
    int color_text_title;
    boolean has_title;

    Activity parentActivity = null;
    Resources res;
    String unit_length;

    /**
     * Reads the ViewHolder the row carries as its tag; only rows flagged militaryHidden start the
     * purchase screen, whose result returns to parentActivity under request code 43.
     */
    View.OnClickListener onBuyMilitary = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            ViewHolder holder_tmp = (ViewHolder)v.getTag();

            if(holder_tmp == null) return;

            if(holder_tmp.militaryHidden)
            {
                Intent intent = new Intent(app, PurchaseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("purchase_type", PurchaseActivity.PurchaseType.Military_1);

                parentActivity.startActivityForResult(intent, 43);
            }
        }
    };

    /**
     * Application, resources and title colours all come from the parent Activity, whose
     * application must be an AirMateApplication or the cast fails.
     */
    public FrequencyArrayAdapter(ArrayList<AirMateFrequency> data_, Activity parent, boolean has_title_)
    {
        super(parent, R.layout.rowitem_frequency, data_);
        has_title = has_title_;
        this.data = data_;
        this.parentActivity = parent;
        this.app = (AirMateApplication)parentActivity.getApplication();
        this.res = this.app.getResources();
        this.color_bg_title = ContextCompat.getColor(this.app, R.color.blue_controls);
        this.color_text_title = ContextCompat.getColor(this.app, R.color.white);
    }

    private static class ViewHolder
    {
        TextView tv_call, tv_freq, tv_name;
        LinearLayout ll;
        boolean militaryHidden = false;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * When has_title is set, position 0 gets its own view type, so the list recycler never hands
     * the header row's view to a frequency row.
     */
    @Override
    public int getItemViewType(int position)
    {
        return (position == 0 && has_title) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FrequencyArrayAdapter.ViewHolder holder_tmp;
        AirMateFrequency item = getItem(position);
        View result = convertView;

        if (convertView == null)
        {
            holder_tmp = new FrequencyArrayAdapter.ViewHolder();
            result = LayoutInflater.from(getContext()).inflate(R.layout.rowitem_frequency, parent, false);

            holder_tmp.tv_call = (TextView)result.findViewById(R.id.text_call);
            holder_tmp.tv_freq = (TextView)result.findViewById(R.id.text_freq);
            holder_tmp.tv_name = (TextView)result.findViewById(R.id.text_name);
            holder_tmp.ll = (LinearLayout)result.findViewById(R.id.global_layout);
            result.setTag(holder_tmp);
        }
        else
        {
            holder_tmp = (FrequencyArrayAdapter.ViewHolder)convertView.getTag();
        }

        // The header row ignores the item at position 0 and shows localized column titles in white
        // on the control blue.
        if(position == 0 && has_title)
        {
            holder_tmp.ll.setBackgroundColor(color_bg_title);
            holder_tmp.tv_freq.setTypeface(null, Typeface.NORMAL);
            holder_tmp.tv_freq.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.mediumtext_lv));
            holder_tmp.tv_call.setTextColor(color_text_title);
            holder_tmp.tv_freq.setTextColor(color_text_title);
            holder_tmp.tv_name.setTextColor(color_text_title);
            holder_tmp.tv_call.setText(res.getString(R.string.call));
            holder_tmp.tv_freq.setText(res.getString(R.string.frequency));
            holder_tmp.tv_name.setText(res.getString(R.string.name));
        }
        else
        {
            // frequency must parse as a float, or parseFloat throws NumberFormatException; for
            // example, "243.000" gives 243 and is handled as military.
            float freq_value = Float.parseFloat(item.frequency);

            if(freq_value > 200)
            {
                AirMatePurchase purchase_tmp = app.get_purchase_from_id("AIRMATE_MILITARY");

                // Masked when no purchase is found or when its positive expiry timestamp has
                // already passed; an expiry of 0 or less is treated as still valid.
                if((purchase_tmp == null) ||
                   (purchase_tmp != null && purchase_tmp.ts_expiration > 0 &&
                    purchase_tmp.ts_expiration <= AirMateApplication.get_ts()))
                {
                    holder_tmp.militaryHidden = true;
                }
                else
                {
                    holder_tmp.militaryHidden = false;
                }
            }

            if(holder_tmp.militaryHidden)
            {
                holder_tmp.tv_call.setText(item.type);
                holder_tmp.tv_freq.setText("$ MIL");
                holder_tmp.tv_name.setText(res.getString(R.string.unlock_military));

                // The whole row becomes the click target that leads to the military unlock
                // purchase.
                result.setOnClickListener(onBuyMilitary);
            }
            else
            {
                holder_tmp.tv_call.setText(item.type);
                holder_tmp.tv_freq.setText(item.frequency);
                holder_tmp.tv_name.setText(item.callsign);
            }
        }

        return(result);
    }
}
