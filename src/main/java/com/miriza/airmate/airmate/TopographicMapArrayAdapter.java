/*
 * Builds the rows of a list of map downloads from AirMateTopographicMap items: section titles, a
 * database update row (is_airac_db), pview tile rows and ordinary maps. The constructor resolves
 * strings and colours once and fills the shared app.pview2country lookup if it is still null, and
 * getView reuses those values for every row. For each row, getView first swaps in a do-nothing
 * checkbox listener and fills the row by item kind. It then applies the download state (progress
 * bar, checkbox visibility, status text and colour) and only then attaches the caller's listener.
 * getMapDescription supplies the status text for idle rows that are not database updates, from
 * content type, price level, purchase records and usage.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The constructor must run before getView, because getView reads the resources, colours, currency
 * and downloading flag that it caches.
 */
public class TopographicMapArrayAdapter extends ArrayAdapter<AirMateTopographicMap>
        implements View.OnClickListener {

    private ArrayList<AirMateTopographicMap>    data;
    private AirMateApplication                  app;
    Context                                     ctx;
    Resources                                   res;

    String package_name;
    String size_desc;
    String purchased_on_txt;
    String dl_in_progress_desc;
    String dl_finished_desc;
    String dl_error_desc;
    String currency;

    /**
     * When true, finished and idle rows hide and disable their checkbox and show a progress bar
     * instead (full for finished, empty for idle), so no selection can change while a download
     * runs.
     */
    boolean downloading;

    /**
     * Status text colours: active for rows in progress, normal for finished or idle rows, error
     * for failed rows, update for idle rows flagged installed_but_update.
     */
    int textcolor_active;
    int textcolor_normal;
    int textcolor_error;
    int textcolor_update;

    /**
     * Caller's listener; getView attaches it only to non-title rows, and only as the last step
     * after every setChecked call.
     */
    CompoundButton.OnCheckedChangeListener ocl_checkboxes;
    CompoundButton.OnCheckedChangeListener ocl_inactive;


    // --------------------- Construction ---------------------

    public TopographicMapArrayAdapter(ArrayList<AirMateTopographicMap> data, Context ctx, CompoundButton.OnCheckedChangeListener ocl_checkboxes,
                                      boolean downloading, String currency, AirMateApplication app) {

        super(ctx, R.layout.rowitem_topographic_map, data);
        this.data=data;
        this.ctx=ctx;
        this.app=app;
        res=ctx.getResources();
        package_name=ctx.getPackageName();
        // The size label is stored with a colon appended, ready to drop into tv_size_desc.
        size_desc=res.getString(R.string.size)+":";
        purchased_on_txt=res.getString(R.string.purchase_date_txt);
        dl_in_progress_desc=res.getString(R.string.topographic_mgmt_download_in_progress);
        dl_finished_desc=res.getString(R.string.topographic_mgmt_download_finished);
        dl_error_desc=res.getString(R.string.topographic_mgmt_error);
        textcolor_active=ContextCompat.getColor(ctx, R.color.blue_darker);
        textcolor_normal=ContextCompat.getColor(ctx, R.color.black);
        textcolor_error=ContextCompat.getColor(ctx, R.color.red);
        textcolor_update=ContextCompat.getColor(ctx, R.color.green);
        this.ocl_checkboxes=ocl_checkboxes;
        this.downloading=downloading;
        // The pview-to-country lookup lives on the shared application object and is built only
        // while it is null, so later adapters reuse it; if the builder returns null, it is tried
        // again on the next construction, and getView copes with null.
        if (app.pview2country==null) app.pview2country=app.nat_hnd.get_country_tiles_elevation();
        this.currency=currency;

        // when this checked chage listener is assigned, it prevents automatic firing of ocl_checkboxes when check states are changed
        ocl_inactive=new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        };
    }


    // ---------------- getView ----------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Row views are recycled, so every field set below must be set on each path, or it keeps
        // the value of the item the view showed before.
        ViewHolder viewHolder; //view lookup cache stored in tag

        AirMateTopographicMap data_tmp=getItem(position);

        if (convertView==null) {

            viewHolder=new ViewHolder();
            LayoutInflater inflater=LayoutInflater.from(getContext());
            convertView=inflater.inflate(R.layout.rowitem_topographic_map, parent, false);
            viewHolder.tv_name=(TextView) convertView.findViewById(R.id.text_name);
            viewHolder.tv_title=(TextView) convertView.findViewById(R.id.text_title);
            viewHolder.tv_from=(TextView) convertView.findViewById(R.id.text_from);
            viewHolder.tv_size_desc=(TextView) convertView.findViewById(R.id.text_size_desc);
            viewHolder.tv_size_val=(TextView) convertView.findViewById(R.id.text_size_val);
            viewHolder.tv_desc=(TextView) convertView.findViewById(R.id.text_desc);
            viewHolder.img_flag=(ImageView) convertView.findViewById(R.id.img_flag);
            viewHolder.llayout_item=(LinearLayout) convertView.findViewById(R.id.llayout_item);
            viewHolder.cb_sel=(CheckBox) convertView.findViewById(R.id.checkbox_sel);
            viewHolder.progressbar=(ProgressBar) convertView.findViewById(R.id.progressbar);

            convertView.setTag(viewHolder);

        } else {

            viewHolder=(ViewHolder) convertView.getTag();
        }


        // ----- fill in list item

        // prevent checkbox checked change listeners firing during this stage...
        // note that this call is essential, as the viewHolder has been retrieved which may have
        // previously had an assigned listener which this replaces
        viewHolder.cb_sel.setOnCheckedChangeListener(ocl_inactive);

        // Title rows hide the item layout and show only the description; they skip the checkbox
        // setup and keep ocl_inactive, so a recycled title row never reports check changes.
        if (data_tmp.is_title) {

            viewHolder.llayout_item.setVisibility(View.GONE);
            viewHolder.tv_title.setVisibility(View.VISIBLE);
            viewHolder.tv_title.setText(data_tmp.description);

        } else {

            // The database update row reuses tv_from for its source and tv_size_desc for its
            // target, clears tv_size_val and hides the flag.
            if (data_tmp.is_airac_db) {

                // update database option

                viewHolder.tv_title.setVisibility(View.GONE);
                viewHolder.llayout_item.setVisibility(View.VISIBLE);
                viewHolder.tv_name.setText(res.getString(R.string.topographic_mgmt_airac_update_desc) + " " + data_tmp.airac);
                viewHolder.tv_from.setText(res.getString(R.string.from) + ": " + data_tmp.from);
                viewHolder.tv_size_desc.setText(res.getString(R.string.to) + ": " + data_tmp.to);
                viewHolder.tv_size_val.setText("");
                viewHolder.tv_size_desc.setVisibility(View.VISIBLE);
                viewHolder.tv_desc.setText(res.getString(R.string.topographic_mgmt_download_required));
                viewHolder.img_flag.setVisibility(View.GONE);

            } else {

                if (data_tmp.is_tile_pview) {

                    // pview tiles

                    viewHolder.tv_title.setVisibility(View.GONE);
                    viewHolder.llayout_item.setVisibility(View.VISIBLE);
                    // An empty ti.large selects the summary name text; any other value selects the
                    // data name text.
                    if (data_tmp.ti.large.equals("")) viewHolder.tv_name.setText(res.getString(R.string.desc_map_alt_summary));
                    else viewHolder.tv_name.setText(res.getString(R.string.desc_map_alt_data));

                    // special pview country text
                    String txt=res.getString(R.string.desc_map_alt_prefix)+" ";
                    // count holds how many countries resolved to a string resource. ", " is
                    // placed before every country name after the first one appended.
                    int count=0;
                    // A missing lookup, or no entry for ti.orig, leaves just the prefix with no
                    // trailing period. Example: names DE, XX, AT with both real codes having
                    // string resources give "<prefix> <DE name>, <AT name>."; a code without a
                    // resource is dropped and does not affect the separators.
                    if (app.pview2country!=null) {
                        ArrayList<AirMateCountry> slist=app.pview2country.get(data_tmp.ti.orig);
                        if (slist!=null) {
                            for (int i = 0; i < slist.size(); i++) {
                                // skip the placeholder country XX
                                if (!slist.get(i).name.toLowerCase().equals("xx")) {
                                    String ctry_lc = "countryname_" + slist.get(i).name.toLowerCase(Locale.ROOT);
                                    // getIdentifier returns 0 when no string named
                                    // countryname_<code> exists in this package, so unknown codes
                                    // are skipped instead of failing.
                                    int ctryID = res.getIdentifier(ctry_lc, "string", package_name);
                                    if (ctryID != 0) {
                                        if (count>0) txt=txt+", ";
                                        txt=txt+ctx.getString(ctryID);
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    if (count>0) txt=txt+".";

                    viewHolder.tv_from.setText(txt);
                    // Pview rows hide the size label and show the fixed profile icon in place of a
                    // flag.
                    viewHolder.tv_size_desc.setVisibility(View.GONE);
                    viewHolder.tv_size_val.setText("");
                    viewHolder.tv_desc.setText(res.getString(R.string.topographic_mgmt_download_required));
                    viewHolder.img_flag.setVisibility(View.VISIBLE);
                    viewHolder.img_flag.setImageResource(R.drawable.ic_nav_profile);

                } else {

                    viewHolder.tv_title.setVisibility(View.GONE);
                    viewHolder.llayout_item.setVisibility(View.VISIBLE);

                    // An empty description falls back to the item id as the shown name.
                    if (data_tmp.description.equals(""))
                        viewHolder.tv_name.setText(data_tmp.id);
                    else
                        viewHolder.tv_name.setText(data_tmp.description);

                    viewHolder.tv_from.setText(data_tmp.from);

                    viewHolder.tv_size_desc.setVisibility(View.VISIBLE);
                    viewHolder.tv_size_desc.setText(size_desc);
                    viewHolder.tv_size_val.setText(AirMateApplication.get_filesize_str(res, data_tmp.size, true));

                    // --------- Image (flag)

                    String country = "";
                    // if country is in format AA-BB, get first part (A..A)
                    if (data_tmp.country.contains("-")) {
                        // Traced: "ES-CN" splits into ES and CN and keeps "es"; "ABC-D" gives
                        // "abc", fails the two-letter check and is cleared; "ES-" splits into a
                        // single element, so country stays empty. Every cleared case uses the
                        // fallback below.
                        String ctry_arr[] = data_tmp.country.split("-");
                        if (ctry_arr.length >= 2) country = ctry_arr[0].trim().toLowerCase(Locale.ROOT).replace("-", "_");
                        // check if valid length
                        if (country.length()!=2) country="";
                    }

                    // else (or if retrieving first part fails), directly transfer
                    if (country.equals("")) country = data_tmp.country.trim().toLowerCase(Locale.ROOT).replace("-", "_");

                    // Fallback examples: "ABC-D" looks up countryflag_abc_d and "ES-" looks up
                    // countryflag_es_; a name with no matching drawable yields 0.
                    int resID = res.getIdentifier("countryflag_" + country, "drawable", package_name);

                    // A missing flag uses INVISIBLE rather than GONE, so the image keeps its space
                    // in the row.
                    if (resID != 0) {
                        viewHolder.img_flag.setImageResource(resID);
                        viewHolder.img_flag.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("DBG", "BAD RESOURCE FOR : " + country + "  |  " + data_tmp.description + " | " + data_tmp.id);
                        viewHolder.img_flag.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // set up checkbox
            viewHolder.cb_sel.setTag(R.string.plates_all_airports, position);
            // This runs while ocl_inactive is attached, so restoring the stored selection does not
            // call ocl_checkboxes.
            viewHolder.cb_sel.setChecked(data_tmp.selected);

            // check download_status, to adjust element states (checkbox, etc...)
            if (data_tmp.download_status == 1) {

                // download in progress state
                viewHolder.cb_sel.setEnabled(false);
                viewHolder.cb_sel.setVisibility(View.INVISIBLE);
                // Progress is clamped to 0..100 and then truncated by the int cast, e.g. 104.7
                // shows 100, -3 shows 0 and 57.9 shows 57.
                double progress = data_tmp.progress;
                if (progress < 0) progress = 0;
                if (progress > 100) progress = 100;
                viewHolder.progressbar.setVisibility(View.VISIBLE);
                viewHolder.progressbar.setMax(100);
                viewHolder.progressbar.setProgress((int) progress);
                viewHolder.tv_desc.setText(dl_in_progress_desc);
                viewHolder.tv_desc.setTextColor(textcolor_active);

            } else {

                // Every status other than 1 starts from an enabled, visible checkbox and a hidden
                // bar; the branches below override this for finished, failed and downloading
                // cases.
                viewHolder.cb_sel.setEnabled(true);
                viewHolder.cb_sel.setVisibility(View.VISIBLE);
                viewHolder.progressbar.setVisibility(View.INVISIBLE);

                // Status 2 always shows the finished text in the normal colour; only the bar and
                // checkbox depend on downloading.
                if (data_tmp.download_status == 2) {

                    // download complete (finished) state

                    if (downloading) {

                        // While a download runs, a finished row shows a full bar and a hidden,
                        // disabled checkbox.
                        viewHolder.progressbar.setVisibility(View.VISIBLE);
                        viewHolder.progressbar.setMax(100);
                        viewHolder.progressbar.setProgress(100);
                        viewHolder.cb_sel.setEnabled(false);
                        viewHolder.cb_sel.setVisibility(View.INVISIBLE);

                    } else {

                        // show the edition next to the source text
                        if (!data_tmp.airac.equals(""))
                            viewHolder.tv_from.setText(data_tmp.from + " (Ed. " + data_tmp.airac + ")");

                        viewHolder.cb_sel.setEnabled(true);
                        viewHolder.cb_sel.setVisibility(View.VISIBLE);
                        viewHolder.cb_sel.setChecked(data_tmp.selected);
                        viewHolder.progressbar.setVisibility(View.INVISIBLE);
                    }
                    viewHolder.tv_desc.setText(dl_finished_desc);
                    viewHolder.tv_desc.setTextColor(textcolor_normal);

                } else if (data_tmp.download_status == 3) {

                    // download complete (error) state
                    viewHolder.progressbar.setVisibility(View.VISIBLE);
                    // Failed rows always show an empty bar and a hidden checkbox, whether or not a
                    // download is running.
                    viewHolder.progressbar.setMax(100);
                    viewHolder.progressbar.setProgress(0);
                    viewHolder.cb_sel.setEnabled(false);
                    viewHolder.cb_sel.setVisibility(View.INVISIBLE);
                    viewHolder.tv_desc.setText(dl_error_desc);
                    viewHolder.tv_desc.setTextColor(textcolor_error);

                } else {

                    // Idle rows (status 0 or any value outside 1 to 3) hide the checkbox behind an
                    // empty bar while downloading is true.
                    if (downloading) {
                        viewHolder.cb_sel.setEnabled(false);
                        viewHolder.cb_sel.setVisibility(View.INVISIBLE);
                        viewHolder.progressbar.setVisibility(View.VISIBLE);
                        viewHolder.progressbar.setMax(100);
                        viewHolder.progressbar.setProgress(0);
                    } else {
                        viewHolder.cb_sel.setEnabled(true);
                        viewHolder.cb_sel.setVisibility(View.VISIBLE);
                        viewHolder.progressbar.setVisibility(View.INVISIBLE);
                    }

                    // Database update rows keep the download-required text; other idle rows take
                    // their text from getMapDescription.
                    if (data_tmp.is_airac_db)
                        viewHolder.tv_desc.setText(res.getString(R.string.topographic_mgmt_download_required));
                    else
                        viewHolder.tv_desc.setText(getMapDescription(data_tmp));

                    // Both branches set a colour, so a recycled view never keeps the error, active
                    // or update colour of an earlier item.
                    if (data_tmp.installed_but_update)
                        viewHolder.tv_desc.setTextColor(textcolor_update);
                    else
                        viewHolder.tv_desc.setTextColor(textcolor_normal);
                }

                // associate check box listener (need to do this at end of processing, ie here)
                viewHolder.cb_sel.setOnCheckedChangeListener(ocl_checkboxes);
            }
        }

        return convertView;

    }

    /**
     * Builds the idle status text from content, price_level, sub_level and usage, where a
     * sub_level above 0 marks a per-country map. For OVERLAY content, a paid or per-country map
     * with a purchase record shows the purchase date and time. Without a record, per-country maps
     * get the usage-specific military text plus the unlock hint, and other paid maps get the
     * usage-specific sale text with the edition. Free maps show expired if installed_but_update,
     * else the usage-specific free text. TILES and VECTILES get fixed raster and vector texts.
     * Other content follows the same purchase checks, but unpurchased paid maps show the price
     * with the currency symbol.
     */
    private String getMapDescription(AirMateTopographicMap map) {
        String desc;
        boolean is_per_country = (map.sub_level > 0);

        if (map.content.equals("OVERLAY")) {
            boolean is_vfr = (map.usage.equals("VFR"));
            boolean is_ifr = (map.usage.equals("IFR"));
            if (map.price_level > 0 || is_per_country) {
                AirMatePurchase purchase = app.get_purchase_from_id(map.id);
                if (purchase != null) {
                    desc = res.getString(R.string.topographic_mgmt_map_sale) + " - " + purchased_on_txt + " " + AirMateApplication.get_date_str(purchase.ts_purchase) + " " + AirMateApplication.get_time_str(purchase.ts_purchase);
                } else if (is_per_country) {
                    if (is_ifr)
                        desc = res.getString(R.string.topographic_mgmt_IFR_military) + ". " + res.getString(R.string.unlock_military);
                    else if (is_vfr)
                        desc = res.getString(R.string.topographic_mgmt_VFR_military) + ". " + res.getString(R.string.unlock_military);
                    else
                        desc = res.getString(R.string.topographic_mgmt_military) + ". " + res.getString(R.string.unlock_military);
                } else {
                    if (is_ifr)
                        desc = res.getString(R.string.topographic_mgmt_IFR_aeronautical_sale) + " (Ed " + map.airac + ")";
                    else if (is_vfr)
                        desc = res.getString(R.string.topographic_mgmt_VFR_aeronautical_sale) + " (Ed " + map.airac + ")";
                    else
                        desc = res.getString(R.string.topographic_mgmt_aeronautical_sale) + " (Ed " + map.airac + ")";
                }
            } else {
                if (map.installed_but_update)
                    desc = res.getString(R.string.topographic_mgmt_map_expired) + " (Ed " + map.airac + ")";
                else if (is_ifr)
                    desc = res.getString(R.string.topographic_mgmt_IFR_aeronautical_free) + " (Ed " + map.airac + ")";
                else if (is_vfr)
                    desc = res.getString(R.string.topographic_mgmt_VFR_aeronautical_free) + " (Ed " + map.airac + ")";
                else
                    desc = res.getString(R.string.topographic_mgmt_aeronautical_free) + " (Ed " + map.airac + ")";
            }
        } else if (map.content.equals("TILES"))
            desc = res.getString(R.string.topographic_mgmt_raster);
        else if (map.content.equals("VECTILES"))
            desc = res.getString(R.string.topographic_mgmt_vector);
        else {
            if (map.price_level > 0 || is_per_country) {
                AirMatePurchase purchase = app.get_purchase_from_id(map.id);
                if (purchase != null) {
                    desc = res.getString(R.string.topographic_mgmt_map_sale) + " - " + purchased_on_txt + " " + AirMateApplication.get_date_str(purchase.ts_purchase) + " " + AirMateApplication.get_time_str(purchase.ts_purchase);
                } else if (is_per_country)
                    desc = res.getString(R.string.topographic_mgmt_military) + ". " + res.getString(R.string.unlock_military);
                else
                    desc = res.getString(R.string.topographic_mgmt_map_sale) + " (" + map.get_price(currency) + " " + AirMateApplication.get_currency_symbol(currency) + ")";
            } else {
                if (map.installed_but_update)
                    desc = res.getString(R.string.topographic_mgmt_map_expired) + " (Ed " + map.airac + ")";
                else
                    desc = res.getString(R.string.topographic_mgmt_free_map_available) + " (Ed " + map.airac + ")";
            }
        }

        return desc;
    }



    /**
     * Left empty, so clicks arriving through this interface have no effect; row selection goes
     * through the checkbox listener.
     */
    @Override
    public void onClick(View v) {
    }

    // viewHolder pattern for efficiency of getView function
    private static class ViewHolder {
        /**
         * Looked up once when a row is inflated and kept in the row's tag, so findViewById runs
         * once per row view rather than on every getView.
         */
        TextView tv_name;
        TextView tv_title;
        TextView tv_desc;
        TextView tv_from;
        TextView tv_size_desc;
        TextView tv_size_val;
        ImageView img_flag;
        LinearLayout llayout_item;
        ProgressBar progressbar;
        CheckBox cb_sel;
    }
}
