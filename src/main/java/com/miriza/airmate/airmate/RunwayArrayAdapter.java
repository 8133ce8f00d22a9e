/*
 * Fills runway list rows from AirMateRunway items, optionally turning position 0 into a column
 * header row. The constructor resolves the header colors and reads the length unit once from the
 * active settings profile. getView then inflates or reuses a row, styles it as header or data, and
 * formats the heading, length and LDA. Because rows are recycled between positions, each call sets
 * every styled attribute in both branches, restoring data rows from defaults captured in the
 * ViewHolder at inflation. Lengths and LDA are taken as feet and converted to meters only when the
 * unit code is "1".
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class RunwayArrayAdapter extends ArrayAdapter<AirMateRunway> implements View.OnClickListener {

    private ArrayList<AirMateRunway> data;
    Context ctx;
    Resources res;
    int color_bg_title;
    int color_text_title;
    /**
     * When true, position 0 is drawn as a header row built from string resources, and the list
     * item at that position is not displayed.
     */
    boolean has_title;
    /**
     * Length unit code from the active profile: "1" selects meters, and any other value, including
     * the default "0", selects feet.
     */
    String unit_length;

    /**
     * Caches the row's child views plus their inflated look (background, runway typeface and size,
     * text colors), so a recycled view that last served as the header can be put back to its
     * layout defaults.
     */
    private static class ViewHolder {
        TextView tv_rwy;
        TextView tv_qfu;
        TextView tv_length;
        TextView tv_surface;
        TextView tv_lda;
        LinearLayout ll;
        Drawable bg;
        Typeface rwy_typeface;
        float rwy_size;
        ColorStateList rwy_colors;
        ColorStateList qfu_colors;
        ColorStateList length_colors;
        ColorStateList surface_colors;
        ColorStateList lda_colors;
    }

    /**
     * Resolves the header colors once and reads the length unit. The unit stays "0" when app is
     * null or the active profile has no settings entry. When the application has no settings yet,
     * they are loaded from the native handle first.
     */
    public RunwayArrayAdapter(ArrayList<AirMateRunway> data,
                              Context ctx, AirMateApplication app, boolean has_title) {
        super(ctx, R.layout.rowitem_runway, data);
        this.data = data;
        this.has_title = has_title;
        this.ctx = ctx;
        res = ctx.getResources();
        color_bg_title = ContextCompat.getColor(this.ctx,R.color.blue_controls);
        color_text_title = ContextCompat.getColor(this.ctx,R.color.white);

        unit_length = "0"; // feet
        if(app == null){
            return;
        }
        if(app.settings == null){
            app.settings = app.nat_hnd.get_sts();
        }
        if(app.settings.settings.get(app.settings.active_profile) == null) {
            return;
        }
        unit_length = app.settings.settings.get(app.settings.active_profile).get("length_unit", "0");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AirMateRunway data_item = getItem(position);

        ViewHolder viewHolder;

        View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_runway, parent, false);
            viewHolder.tv_rwy = convertView.findViewById(R.id.text_rwy);
            viewHolder.tv_qfu = convertView.findViewById(R.id.text_qfu);
            viewHolder.tv_length = convertView.findViewById(R.id.text_length);
            viewHolder.tv_surface = convertView.findViewById(R.id.text_surface);
            viewHolder.tv_lda = convertView.findViewById(R.id.text_lda);
            viewHolder.ll = convertView.findViewById(R.id.global_layout);
            // Captured before any header styling is applied, since this block runs only when a row
            // is first inflated.
            viewHolder.bg = viewHolder.ll.getBackground();
            viewHolder.rwy_typeface = viewHolder.tv_rwy.getTypeface();
            viewHolder.rwy_size = viewHolder.tv_rwy.getTextSize();
            viewHolder.rwy_colors = viewHolder.tv_rwy.getTextColors();
            viewHolder.qfu_colors = viewHolder.tv_qfu.getTextColors();
            viewHolder.length_colors = viewHolder.tv_length.getTextColors();
            viewHolder.surface_colors = viewHolder.tv_surface.getTextColors();
            viewHolder.lda_colors = viewHolder.tv_lda.getTextColors();

            result=convertView;

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Every attribute styled for the header is reset in the else branch; without that, a
        // recycled header view reused for a data row would keep the header look.
        if(position == 0 && has_title){
            viewHolder.ll.setBackground(new ColorDrawable(color_bg_title));
            viewHolder.tv_rwy.setTypeface(null, Typeface.NORMAL);
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX rather than
            // the default sp unit.
            float size = res.getDimension(R.dimen.mediumtext_lv);
            viewHolder.tv_rwy.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            viewHolder.tv_rwy.setTextColor(color_text_title);
            viewHolder.tv_qfu.setTextColor(color_text_title);
            viewHolder.tv_length.setTextColor(color_text_title);
            viewHolder.tv_surface.setTextColor(color_text_title);
            viewHolder.tv_lda.setTextColor(color_text_title);
            viewHolder.tv_rwy.setText(res.getString(R.string.rwy));
            viewHolder.tv_qfu.setText(res.getString(R.string.qfu));
            viewHolder.tv_length.setText(res.getString(R.string.length));
            viewHolder.tv_surface.setText(res.getString(R.string.surface));
            viewHolder.tv_lda.setText(res.getString(R.string.lda));
        }else {
            viewHolder.ll.setBackground(viewHolder.bg);
            viewHolder.tv_rwy.setTypeface(viewHolder.rwy_typeface);
            // getTextSize returned pixels, so the same unit restores it unchanged.
            viewHolder.tv_rwy.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.rwy_size);
            viewHolder.tv_rwy.setTextColor(viewHolder.rwy_colors);
            viewHolder.tv_qfu.setTextColor(viewHolder.qfu_colors);
            viewHolder.tv_length.setTextColor(viewHolder.length_colors);
            viewHolder.tv_surface.setTextColor(viewHolder.surface_colors);
            viewHolder.tv_lda.setTextColor(viewHolder.lda_colors);
            viewHolder.tv_rwy.setText(data_item.ident);

            // Heading doesn't seem to be always present
            double dbl_heading = -1;
            // A heading that does not parse leaves -1 and is shown as the raw string; a numeric
            // one is rounded, e.g. "87.6" shows as 88.
            try {
                dbl_heading = Double.parseDouble(data_item.heading);
            } catch(Exception ignored) {}

            if(dbl_heading == -1){
                viewHolder.tv_qfu.setText(data_item.heading);
            }else {
                viewHolder.tv_qfu.setText(Integer.valueOf((int) Math.round(dbl_heading)).toString());
            }

            // length is held in feet and converted only for the meters setting; the rounded value
            // gets the unit abbreviation appended, e.g. 2999.6 ft shows as 3000 followed by the
            // feet abbreviation.
            double converted_length = data_item.length;
            String length_unit_str;
            if(unit_length != null && unit_length.equals("1")){
                length_unit_str = res.getString(R.string.settings_length_unit_meters_ab);
                converted_length = AirMateApplication.feet2meters(converted_length);
            }else{
                length_unit_str = res.getString(R.string.settings_length_unit_feet_ab);
            }

            int rounded_length = (int) Math.round(converted_length);
            viewHolder.tv_length.setText(Integer.toString(rounded_length) + length_unit_str);

            viewHolder.tv_surface.setText(data_item.surface);

            // LDA follows the heading pattern: unparsable text is shown as is, while a number is
            // converted like length, rounded, and given the same length_unit_str chosen above.
            double dbl_lda = -1;
            try {
                dbl_lda = Double.parseDouble(data_item.lda);
            } catch(Exception ignored) {}

            if(dbl_lda != -1) {
                double converted_lda = dbl_lda;
                if (unit_length != null && unit_length.equals("1")) {
                    converted_lda = AirMateApplication.feet2meters(converted_lda);
                }

                int rounded_lda = (int) Math.round(converted_lda);
                viewHolder.tv_lda.setText(Integer.toString(rounded_lda) + length_unit_str);
            }else{
                viewHolder.tv_lda.setText(data_item.lda);
            }
        }
        return result;
    }

}
