/*
 * Renders GenericMenuItem entries as menu rows, drawing title rows as centred bold text on the
 * menu colour and other rows as left-aligned text on white. An optional right-side hint is styled
 * by hint_type. Only type 1 hints pass clicks to the listener given at construction, with the row
 * position stored in the hint's tag. Row views are recycled through a ViewHolder kept in the row
 * tag, so every style is set again on each bind.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class GenericMenuItemArrayAdapter extends ArrayAdapter<GenericMenuItem>
{
    private ArrayList<GenericMenuItem> data;
    private Context ctx;
    private Resources res;
    /**
     * cl_hint may be null; cl_inactive is set on hints that must not pass clicks on.
     */
    private View.OnClickListener cl_hint, cl_inactive;
    private int col_black, col_white, col_menu, col_blue;

    public GenericMenuItemArrayAdapter(ArrayList<GenericMenuItem> data, Context context, View.OnClickListener hint_listener)
    {
        super(context, R.layout.rowitem_generic_menu, data);
        this.data = data;
        this.ctx = context;
        this.res = ctx.getResources();
        this.cl_hint = hint_listener;

        // Setting this no-op listener on a hint replaces any listener left from a recycled row, so
        // a tap on the hint reaches nothing.
        this.cl_inactive = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                return;
            }
        };

        this.col_white = ContextCompat.getColor(ctx, R.color.white);
        this.col_menu = ContextCompat.getColor(ctx, R.color.aqua);
        this.col_blue = ContextCompat.getColor(ctx, R.color.blue);
        this.col_black = ContextCompat.getColor(ctx, R.color.black);
    }

    /**
     * Changes the background used for title rows bound after the call; rows already on screen keep
     * their colour until they are bound again.
     */
    public void set_menu_color(int color)
    {
        this.col_menu = color;
    }

    private static class ViewHolder
    {
        TextView tv_desc, tv_hint;
        LinearLayout ll_row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        GenericMenuItemArrayAdapter.ViewHolder holder_tmp;
        GenericMenuItem item = getItem(position);
        View result = convertView;

        if (convertView == null)
        {
            holder_tmp = new GenericMenuItemArrayAdapter.ViewHolder();
            result = LayoutInflater.from(getContext()).inflate(R.layout.rowitem_generic_menu, parent, false);

            holder_tmp.tv_desc = (TextView)result.findViewById(R.id.text_desc);
            holder_tmp.tv_hint = (TextView)result.findViewById(R.id.text_hint);
            holder_tmp.ll_row = (LinearLayout)result.findViewById(R.id.row_content);

            result.setTag(holder_tmp);
        }
        else
        {
            holder_tmp = (GenericMenuItemArrayAdapter.ViewHolder)convertView.getTag();
        }

        holder_tmp.tv_desc.setText(item.text);

        // Title styling overrides is_bold, so titles are always bold and centred.
        if(item.is_title)
        {
            holder_tmp.ll_row.setBackgroundColor(col_menu);
            holder_tmp.tv_desc.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder_tmp.tv_desc.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            holder_tmp.ll_row.setBackgroundColor(col_white);
            holder_tmp.tv_desc.setGravity(Gravity.LEFT);

            if(item.is_bold == false)
            {
                holder_tmp.tv_desc.setTypeface(null, Typeface.NORMAL);
            }
            else
            {
                holder_tmp.tv_desc.setTypeface(null, Typeface.BOLD);
            }
        }

        // right_hint must not be null; an empty hint is hidden with GONE so it takes no space in
        // the row.
        if(item.right_hint.equals(""))
        {
            holder_tmp.tv_hint.setText("");
            holder_tmp.tv_hint.setVisibility(TextView.GONE);
        }
        else
        {
            holder_tmp.tv_hint.setText(item.right_hint);
            holder_tmp.tv_hint.setVisibility(TextView.VISIBLE);

            // Type 1 is blue text. The position stored under R.string.near_airport, used only as a
            // tag key, tells cl_hint which row's hint was tapped. Without cl_hint the hint stays
            // inert.
            if(item.hint_type == 1)
            {
                holder_tmp.tv_hint.setTextColor(col_blue);
                holder_tmp.tv_hint.setBackgroundColor(Color.TRANSPARENT);

                if(cl_hint != null)
                {
                    holder_tmp.tv_hint.setTag(R.string.near_airport, position);
                    holder_tmp.tv_hint.setOnClickListener(cl_hint);
                }
                else
                {
                    holder_tmp.tv_hint.setOnClickListener(cl_inactive);
                }
            }
            else if(item.hint_type == 2)
            {
                // Type 2 is a white-on-red rounded badge; any other type falls to plain black text
                // on a transparent background.
                holder_tmp.tv_hint.setTextColor(col_white);
                holder_tmp.tv_hint.setBackgroundResource(R.drawable.hint_bg_red_rounded);
                holder_tmp.tv_hint.setOnClickListener(cl_inactive);
            }
            else
            {
                holder_tmp.tv_hint.setTextColor(col_black);
                holder_tmp.tv_hint.setBackgroundColor(Color.TRANSPARENT);
                holder_tmp.tv_hint.setOnClickListener(cl_inactive);
            }
        }

        return(result);
    }
}
