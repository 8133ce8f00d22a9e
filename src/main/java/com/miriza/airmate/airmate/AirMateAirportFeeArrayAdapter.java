/*
 * Renders airport fee and fuel price records as list rows. The constructor resolves five colours
 * once from the context. getView inflates rowitem_airportfee only when no recycled row is given,
 * keeps the child views in a ViewHolder stored as the row's tag, and then fills price, date, fuel
 * badge and description from the item on every call. Landing-fee items hide the fuel badge. Fuel
 * items show it, coloured by fuel type.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class AirMateAirportFeeArrayAdapter extends ArrayAdapter<AirMateAirportFee>
{
    /**
     * Kept so getView can read the string resources used to build the description line.
     */
    private Context ctx = null;
    private Resources res = null;
    /**
     * Resolved once here so that getView does not look up colours again for each row it binds.
     */
    private int col_red, col_blue, col_black, col_white, col_grey;

    /**
     * Holds the child views found at inflation, stored as the row's tag so that reused rows skip
     * findViewById.
     */
    private static class ViewHolder
    {
        View v_avgas_border;
        TextView tv_title;
        TextView tv_date;
        TextView tv_desc;
        TextView tv_avgas;
    }

    private ArrayList<AirMateAirportFee> data;

    public AirMateAirportFeeArrayAdapter(ArrayList<AirMateAirportFee> arr, Context c)
    {
        super(c, R.layout.rowitem_airportfee, arr);
        data = arr;
        ctx = c;
        res = ctx.getResources();
        col_red = ContextCompat.getColor(ctx, R.color.red);
        col_blue = ContextCompat.getColor(ctx, R.color.blue);
        col_black = ContextCompat.getColor(ctx, R.color.black);
        col_white = ContextCompat.getColor(ctx, R.color.white);
        col_grey = ContextCompat.getColor(ctx, R.color.middle_grey);
    }

    /**
     * @see android.widget.ArrayAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        AirMateAirportFee afee = getItem(position);
        // A null item gets the given convertView back as it is, with nothing populated.
        if (afee == null) return convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        AirMateAirportFeeArrayAdapter.ViewHolder viewHolder;
        final View result;

        if (convertView == null)
        {
            viewHolder = new AirMateAirportFeeArrayAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_airportfee, parent, false);
            viewHolder.v_avgas_border = convertView.findViewById(R.id.border_avgas);
            viewHolder.tv_desc = (TextView)convertView.findViewById(R.id.text_desc);
            viewHolder.tv_title = (TextView)convertView.findViewById(R.id.text_title);
            viewHolder.tv_date = (TextView)convertView.findViewById(R.id.text_date);
            viewHolder.tv_avgas= (TextView)convertView.findViewById(R.id.text_avgas);
            result=convertView;
            convertView.setTag(viewHolder);
        }
        else
        {
            // A reused row must be one this adapter inflated, since only those carry a ViewHolder
            // tag.
            viewHolder = (AirMateAirportFeeArrayAdapter.ViewHolder)convertView.getTag();
            result = convertView;
        }

        // Populate the data
        if (afee.price < 0) viewHolder.tv_title.setText("-");
        else viewHolder.tv_title.setText(AirMateApplication.get_price_txt(afee.price, afee.fuel_currency));
        if (afee.date_created < 0) viewHolder.tv_date.setText("-");
        else viewHolder.tv_date.setText(AirMateApplication.get_date_str(afee.date_created) + " " +
                                AirMateApplication.get_time_str(afee.date_created));

        String comments = "";
        if (afee.landing_fee)
        {
            // Visibility is set in both branches because rows are recycled, and a fuel row reused
            // for a landing fee would otherwise keep its badge.
            viewHolder.v_avgas_border.setVisibility(View.GONE);
            viewHolder.tv_avgas.setVisibility(View.GONE);
            // With username "pilot" and an empty comment this gives "<shared by> pilot." With
            // comment "ok" it gives "<shared by> pilot: ok".
            if (!afee.username.equals(""))
            {
                comments += res.getString(R.string.apview_lfees_shared_by) + " " + afee.username;
                if (afee.comment.equals("")) comments += ".";
                else comments += ": ";
            }
        }
        else
        {
            // Avgas gets a blue border and a red badge with white text. Every other fuel type gets
            // black with grey text.
            if (afee.fuel_type == AirMateAircraft.FuelType.Avgas)
            {
                viewHolder.v_avgas_border.setBackgroundColor(col_blue);
                viewHolder.tv_avgas.setBackgroundColor(col_red);
                viewHolder.tv_avgas.setTextColor(col_white);
            }
            else
            {
                viewHolder.v_avgas_border.setBackgroundColor(col_black);
                viewHolder.tv_avgas.setBackgroundColor(col_black);
                viewHolder.tv_avgas.setTextColor(col_grey);
            }
            viewHolder.tv_avgas.setText(afee.fuel_type.toString());
            viewHolder.v_avgas_border.setVisibility(View.VISIBLE);
            viewHolder.tv_avgas.setVisibility(View.VISIBLE);

            if (!afee.username.equals("")) comments += res.getString(R.string.apview_lfees_shared_by) + " " + afee.username + " ";
            // The weight is rounded to a whole number, so 1234.6 shows as "(<weight> 1235Kg)".
            if (afee.plane_weight > 0) comments += "(" + res.getString(R.string.apview_lfees_weight) + " " +
                    Math.round(afee.plane_weight) + "Kg)";
            // The colon is added only when both a prefix and a comment exist. With no username and
            // no weight, the comment alone is shown.
            if (!comments.equals("") && !afee.comment.equals("")) comments += ": ";
        }

        // The free comment is appended in both branches, after any prefix.
        comments += afee.comment;
        viewHolder.tv_desc.setText(comments);
        return result;
    }

}
