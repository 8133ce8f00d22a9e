/*
 * Backs a continent picker with seven fixed continents: each row is a plain 20sp TextView showing
 * the continent's display name, while getItem returns the two-letter code, so the picker shows
 * names and the selection handler receives codes.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Continent picker list (events): the continent codes the backend uses, shown by name. Rows
 * look like CountryAdapter's.
 */
public class ContinentAdapter extends BaseAdapter
{
    String[] continents_codes = {"AF", "AN", "AS", "EU", "NA", "OC", "SA"};
    String[] continents_names;

    Context ctx;

    ContinentAdapter(Context ctx_)
    {
        ctx = ctx_;

        // Names are resolved once, in the constructor, through
        // AirMateApplication.continent_code_to_name, and stored at the same index as their code,
        // so getView only looks them up by position.
        continents_names = new String[continents_codes.length];
        for (int i = 0; i < continents_codes.length; i++)
            continents_names[i] = AirMateApplication.continent_code_to_name(ctx, continents_codes[i]);
    }

    public int getCount()
    {
        return continents_codes.length;
    }

    public Object getItem(int position)
    {
        return continents_codes[position];
    }

    public long getItemId(int position) {return position;}

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused, and both its text size and its text are set again below, so no
        // row keeps a stale name.
        if (convertView == null)
            convertView = new TextView(ctx);

        ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        ((TextView) convertView).setText(continents_names[position]);

        return convertView;
    }
}
