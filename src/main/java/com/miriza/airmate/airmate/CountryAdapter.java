/*
 * Supplies a filterable list of countries to a list view, showing names while handing out country
 * codes as items. The constructor loads the codes from app.nat_hnd.get_country_codes(), maps them
 * to names with AirMateApplication.country_codes_to_names, and fills the filtered lists with every
 * entry. filterList rebuilds two parallel lists, codes and names, so one index refers to one
 * country in both. getCount, getItem and getView all read these filtered lists.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter implements Filterable
{
    /**
     * The full arrays are read index by index: country_names[i] is treated as the name for
     * country_codes[i].
     */
    String[] country_codes;
    String[] country_names;

    ArrayList<String> filtered_country_names;
    ArrayList<String> filtered_country_codes;

    Context ctx;
    AirMateApplication app;

    CountryAdapter(AirMateApplication app_, Context ctx_)
    {
        app = app_;
        ctx = ctx_;

        country_codes = app.nat_hnd.get_country_codes();
        if(country_codes != null)
            country_names = AirMateApplication.country_codes_to_names(ctx, country_codes);
        else
            country_names = new String[0];

        filtered_country_codes = new ArrayList<String>();
        filtered_country_names = new ArrayList<String>();
        filterList("");
    }

    public boolean areAllItemsEnabled() {return true;}

    public boolean isEnabled(int position) {return true;}

    /**
     * Observers are stored by the base adapter.
     */
    public void registerDataSetObserver(DataSetObserver observer) {super.registerDataSetObserver(observer);}

    public void unregisterDataSetObserver(DataSetObserver observer) {super.unregisterDataSetObserver(observer);}

    public int getCount()
    {
        return filtered_country_names.size();
    }

    public Object getItem(int position)
    {
        // Returns the code, not the displayed name, for the row at this filtered position.
        return filtered_country_codes.get(position);
    }

    public long getItemId(int position) {return position;}

    public int getItemViewType(int position) {return 0;}

    public int getViewTypeCount() {return 1;}

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses the recycled view when one is given. Text size and text are set on every call, so
        // a reused row never keeps an older country's name.
        if (convertView == null)
            convertView = new TextView(ctx);

        ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        ((TextView) convertView).setText((filtered_country_names.get(position)));

        return convertView;
    }

    public boolean hasStableIds() {return false;}

    public boolean isEmpty() {return false;}

    /**
     * Empty text keeps every country; otherwise a case-insensitive substring match on the name
     * decides, e.g. "AN" keeps "France" and "Canada" but not "Peru". Codes and names are added
     * together so the two lists stay aligned.
     */
    public void filterList(String filterText)
    {
        filtered_country_codes.clear();
        filtered_country_names.clear();

        for(int i = 0; i < country_names.length; i++)
        {
            if(filterText.equals(""))
            {
                filtered_country_codes.add(country_codes[i]);
                filtered_country_names.add(country_names[i]);
            }
            else if(country_names[i].toLowerCase().contains(filterText.toLowerCase()))
            {
                filtered_country_codes.add(country_codes[i]);
                filtered_country_names.add(country_names[i]);
            }
        }
    }

    @Override
    public Filter getFilter()
    {
        Filter mFilter = new Filter()
        {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // The shared lists are rebuilt here, on the main thread.
                filterList((String) results.values);
                // The count is taken after the lists are rebuilt, so it reflects the new filter.
                results.count = filtered_country_names.size();
                if (results.count == 0) {notifyDataSetInvalidated();}
                else {notifyDataSetInvalidated();}
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint)
            {
                final FilterResults oReturn = new FilterResults();
                String myCountryName = constraint.toString();
                // values is the filter text; the lists are rebuilt in publishResults.
                oReturn.values = myCountryName;
                return oReturn;
            }
        };

        return mFilter;
    }
}
