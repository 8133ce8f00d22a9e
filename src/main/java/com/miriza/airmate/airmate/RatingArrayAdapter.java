/*
 * Turns a list of AirMateRating records into rowitem_rating rows showing name, date, comment and a
 * five-star score. Rows are recycled through a ViewHolder stored in the view tag, as in the
 * purchase list. The rating is rounded to the nearest whole number, and each star is drawn full
 * when that number reaches its position. The class registers as a View.OnClickListener, but its
 * onClick has an empty body.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RatingArrayAdapter extends ArrayAdapter<AirMateRating> implements View.OnClickListener {

    /**
     * Holds the three text views and the five star images, looked up once per inflated row.
     */
    private static class ViewHolder {
        TextView tv_name;
        TextView tv_date;
        TextView tv_comment;
        ImageView star_1;
        ImageView star_2;
        ImageView star_3;
        ImageView star_4;
        ImageView star_5;
    }

    private ArrayList<AirMateRating> data;
    Context ctx;
    Resources res;
    String unit_length;

    public RatingArrayAdapter(ArrayList<AirMateRating> data, Context context) {
        super(context, R.layout.rowitem_rating, data);
        this.data = data;
        this.ctx = context;
        this.res = context.getResources();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        AirMateRating dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        RatingArrayAdapter.ViewHolder viewHolder; // view lookup cache stored in tag

        // Inflates a new row only when none is offered for reuse, then caches its views in the
        // tag; otherwise the cached holder is read back.
        if (convertView == null) {

            viewHolder = new RatingArrayAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_rating, parent, false);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.text_date);
            viewHolder.tv_comment = (TextView) convertView.findViewById(R.id.text_comment);

            viewHolder.star_1 = (ImageView) convertView.findViewById(R.id.img_star1);
            viewHolder.star_2 = (ImageView) convertView.findViewById(R.id.img_star2);
            viewHolder.star_3 = (ImageView) convertView.findViewById(R.id.img_star3);
            viewHolder.star_4 = (ImageView) convertView.findViewById(R.id.img_star4);
            viewHolder.star_5 = (ImageView) convertView.findViewById(R.id.img_star5);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (RatingArrayAdapter.ViewHolder) convertView.getTag();
        }

        // each label
        viewHolder.tv_name.setText(dataModel.name);
        viewHolder.tv_date.setText(dataModel.date);
        viewHolder.tv_comment.setText(dataModel.comment);

        // Math.round rounds half up, so 3.5 becomes 4 and shows four full stars, while 3.49
        // becomes 3. A value below 0.5, or negative, fills no stars, and anything from 4.5 up
        // fills all five.
        int rating = (int) Math.round(dataModel.rating);

        // Every star is set in both branches, because a recycled row would otherwise keep the
        // previous rating's images.
        if (rating >= 1) {
            viewHolder.star_1.setImageResource(R.drawable.ic_star_full);
        }
        else {
            viewHolder.star_1.setImageResource(R.drawable.ic_star_empty);
        }

        if (rating >= 2) {
            viewHolder.star_2.setImageResource(R.drawable.ic_star_full);
        }
        else {
            viewHolder.star_2.setImageResource(R.drawable.ic_star_empty);
        }

        if (rating >= 3) {
            viewHolder.star_3.setImageResource(R.drawable.ic_star_full);
        }
        else {
            viewHolder.star_3.setImageResource(R.drawable.ic_star_empty);
        }

        if (rating >= 4) {
            viewHolder.star_4.setImageResource(R.drawable.ic_star_full);
        }
        else {
            viewHolder.star_4.setImageResource(R.drawable.ic_star_empty);
        }

        if (rating >= 5) {
            viewHolder.star_5.setImageResource(R.drawable.ic_star_full);
        }
        else {
            viewHolder.star_5.setImageResource(R.drawable.ic_star_empty);
        }

        // Return the completed view to render on screen
        return convertView;
    }

}
