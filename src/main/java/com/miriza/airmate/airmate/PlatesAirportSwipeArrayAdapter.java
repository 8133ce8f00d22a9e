/*
 * Binds each row of a swipeable airport list, either as a section title with a region download
 * icon or as an airport entry. For an airport entry, the download icon, progress text, delete
 * button, preferred button and type icon all reflect chart state read from the shared
 * AirMateChartsInformation. The constructor converts dp sizes to pixels once and wraps the
 * caller's button listener so that swipe actions close their row first. getView reuses rows
 * through a ViewHolder and resets every view that an earlier binding may have changed. It tags
 * clickable views with the row position, and swipe buttons also with their SwipeLayout and an
 * action code, so the listeners passed in can tell which airport and action were chosen.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;

import java.io.File;
import java.util.ArrayList;

public class PlatesAirportSwipeArrayAdapter extends ArraySwipeAdapter<AirMateAirport>
{
    private String unit_length;
    private ArrayList<AirMateAirport> data;
    private Context ctx;
    private LayoutInflater inflater;
    private AirMateChartsInformation charts_data;
    private String country;
    private String package_name;
    private Resources res;
    private AirMateApplication app;
    /**
     * Colours resolved once in the constructor: green for the add-preferred button, grey for a
     * disabled delete button or the remove-preferred button, and red for an enabled delete button.
     */
    private int btncolor_enabled;
    private int btncolor_disabled;
    private int btncolor_red;
    /**
     * Pixel sizes derived from dp in the constructor. The _img pair sizes the download frame when
     * it shows a thumbnail; the _icon pair and icon margins size it when it shows an icon.
     */
    private int pixels_h_img;
    private int pixels_w_img;
    private int pixels_h_icon;
    private int pixels_w_icon;
    private int margin_icon;
    private int margin_icon_left;
    private int margin_icon_right;
    private int margin_img;
    /**
     * Listeners supplied by the caller. Each one receives the clicked view, whose tag under the
     * R.string.plates_all_airports key carries the row position.
     */
    private View.OnClickListener ocl_download;
    private View.OnClickListener ocl_airport;
    private View.OnClickListener ocl_info;
    /**
     * ocl_btn is never attached to a view directly; the delete and preferred buttons get
     * ocl_swipe, which closes the row and then calls ocl_btn with the same view.
     */
    private View.OnClickListener ocl_btn;
    private View.OnClickListener ocl_swipe;

    /**
     * Holds the row's child views in the inflated row's tag so a recycled convertView skips
     * findViewById. One layout contains both the title part and the item part, and visibility
     * switches between them.
     */
    private static class ViewHolder
    {
        TextView tv_name;
        TextView tv_code;
        TextView tv_update_amount;
        TextView tv_update_info;

        ImageView img_info;
        ImageView img_download;
        ImageView img_region_download;
        ImageView img_next;
        ImageView img_type;

        FrameLayout fl_img_download_wrapper;

        LinearLayout ll_row;
        LinearLayout ll_row_over;

        LinearLayout content_title;
        LinearLayout content_item;
        TextView tv_title;

        SwipeLayout swipe_layout;
        Button btn_preferred;
        Button btn_delete;
    }

    public PlatesAirportSwipeArrayAdapter(ArrayList<AirMateAirport> data, Context context, AirMateChartsInformation charts_data, String country, View.OnClickListener ocl_download, View.OnClickListener ocl_airport, View.OnClickListener ocl_info, View.OnClickListener ocl_btn, AirMateApplication app)
    {
        super(context, R.layout.rowitem_plates_airport, data);
        this.data = data;
        this.ctx = context;
        this.res = this.ctx.getResources();
        this.package_name = this.ctx.getPackageName();
        this.inflater = LayoutInflater.from(this.ctx);
        this.ocl_download = ocl_download;
        this.ocl_airport = ocl_airport;
        this.ocl_info = ocl_info;
        this.ocl_btn = ocl_btn;
        this.charts_data = charts_data;
        this.country = country;
        this.app = app;
        this.btncolor_enabled = ContextCompat.getColor(this.ctx,R.color.light_green);
        this.btncolor_disabled = ContextCompat.getColor(this.ctx,R.color.middle_grey);
        this.btncolor_red = ContextCompat.getColor(this.ctx,R.color.red);
        // Converts dp to px with rounding. At density 2.0, 50dp gives (int)100.5 = 100 px and 35dp
        // gives 70 px; at density 1.5, 35dp gives (int)53.0 = 53 px. The icon width reuses the
        // 50dp image width, so the icon frame is wider than it is tall.
        float density =  this.res.getDisplayMetrics().density;
        this.pixels_h_img = (int)(50f * density + 0.5f);
        this.pixels_w_img = this.pixels_h_img;
        this.pixels_h_icon = (int)(35f * density + 0.5f);
        this.pixels_w_icon = this.pixels_w_img;
        this.margin_icon = (int)(8f * density + 0.5f);
        this.margin_icon_left = (int)(5f * density + 0.5f);
        this.margin_icon_right = (int)(11f * density + 0.5f);
        this.margin_img = (int)(2f * density + 0.5f);

        // closes the swipe layout stored in the tag, then forwards the click
        this.ocl_swipe = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getView sets both tags on the delete and preferred buttons. A view missing
                // either tag is ignored, so the forwarded listener only sees clicks that carry a
                // position and a row it can close.
                Integer position = (Integer)v.getTag(R.string.plates_all_airports);
                if(position == null)
                    return;
                SwipeLayout sl = (SwipeLayout) v.getTag(R.string.plates_not_preferred);
                if(sl == null)
                    return;
                sl.close();
                PlatesAirportSwipeArrayAdapter.this.ocl_btn.onClick(v);
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AirMateAirport item = getItem(position);

        ViewHolder v;
        View view;
        // A new row is inflated and its views are looked up once. A recycled row brings its
        // ViewHolder in the tag, so everything below must overwrite any state a previous airport
        // left on it.
        if (convertView == null)
        {
            v = new ViewHolder();
            view = inflater.inflate(R.layout.rowitem_plates_airport, parent, false);

            v.tv_name = (TextView) view.findViewById(R.id.text_name);
            v.tv_code = (TextView) view.findViewById(R.id.text_code);
            v.img_info = (ImageView) view.findViewById(R.id.img_info);
            v.img_download = (ImageView) view.findViewById(R.id.img_download);
            v.img_region_download = (ImageView) view.findViewById(R.id.img_region_download);
            v.img_type = (ImageView) view.findViewById(R.id.img_type);
            v.img_next = (ImageView) view.findViewById(R.id.img_next);
            v.ll_row = (LinearLayout) view.findViewById(R.id.row_content);
            v.ll_row_over = (LinearLayout) view.findViewById(R.id.row_content_item_over);
            v.content_title = (LinearLayout) view.findViewById(R.id.row_content_title);
            v.content_item = (LinearLayout) view.findViewById(R.id.row_content_item);

            v.tv_title = (TextView) view.findViewById(R.id.text_title);

            v.tv_update_info = (TextView) view.findViewById(R.id.text_update_info);
            v.tv_update_amount = (TextView) view.findViewById(R.id.text_update_amount);

            v.swipe_layout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            v.btn_preferred = (Button) view.findViewById(R.id.button_preferred);
            v.btn_delete = (Button) view.findViewById(R.id.button_delete);

            v.fl_img_download_wrapper = (FrameLayout) view.findViewById(R.id.img_download_wrapper);

            view.setTag(v);
        }
        else
        {
            view = convertView;
            v = (ViewHolder) view.getTag();
        }

        // Title rows show only the section name and return here, skipping all chart lookups.
        if(item.display_is_title)
        {
            v.content_title.setVisibility(View.VISIBLE);
            v.content_item.setVisibility(View.GONE);

            v.tv_title.setText(item.name);

            // An empty region_code hides the region icon, with INVISIBLE keeping its space. While
            // metadata is loading, the icon is disabled and is black for the current region, blue
            // otherwise. Otherwise it is enabled, and clicks go to ocl_download with the row
            // position.
            if(!item.region_code.equals(""))
            {
                v.img_region_download.setVisibility(View.VISIBLE);
                if(item.display_metadata_running)
                {
                    if(item.display_current_region)
                        v.img_region_download.setImageResource(R.drawable.download_black);
                    else
                        v.img_region_download.setImageResource(R.drawable.download_out_blue);
                    v.img_region_download.setEnabled(false);
                }
                else
                {
                    v.img_region_download.setEnabled(true);
                    v.img_region_download.setImageResource(R.drawable.download_out_blue);
                    v.img_region_download.setTag(R.string.plates_all_airports, position);
                    v.img_region_download.setOnClickListener(ocl_download);
                }
            }
            else
            {
                v.img_region_download.setVisibility(View.INVISIBLE);
            }
            // Both return paths pass the bound row to the base adapter's bind_view before
            // returning it.
            super.bind_view(view, position);
            return view;
        }
        else
        {
            v.content_title.setVisibility(View.GONE);
            v.content_item.setVisibility(View.VISIBLE);
        }

        // With no stored chart for this airport, a zeroed placeholder is used. Its nb_downloaded
        // of 0 fails every later branch test, so the row lands in the not-downloaded case unless a
        // download is in progress.
        AirMateChart chart = charts_data.get_airport(country, item.code);
        if(chart == null)
        {
            chart = new AirMateChart();
            chart.type = 1;
            chart.airport = item.code;
            chart.country = country;
            chart.status = 0;
            chart.size = 0;
            chart.download_date = 0;
            chart.date = (long) 0;

            chart.nb_downloaded = 0;
            chart.nb_downloaded_vfr = 0;
            chart.nb_total = 0;
            chart.nb_total_vfr = 0;
        }
        boolean preferred = charts_data.is_airport_preferred(country, item.code);
        // A count of -1 is replaced by the chart's stored total. For example, -1 with
        // chart.nb_total 12 gives 12.
        int nb_total = charts_data.get_nb_charts_airport(country, item.code, false);
        int nb_total_vfr = charts_data.get_nb_charts_airport(country, item.code, true);
        if(nb_total == -1) nb_total = chart.nb_total;
        if(nb_total_vfr == -1) nb_total_vfr = chart.nb_total_vfr;

        // Left, top and bottom swipes are turned off, so a right swipe is the only way to open the
        // row. These settings are applied on every bind because rows are reused.
        v.swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        v.swipe_layout.setLeftSwipeEnabled(false);
        v.swipe_layout.setBottomSwipeEnabled(false);
        v.swipe_layout.setTopSwipeEnabled(false);

        v.tv_name.setText(item.name);
        v.tv_code.setText(item.code);


        // A row also counts as downloading when dl_status is 4 and the total is still 0. That
        // state shows the black icon and no count.
        boolean down_progress = charts_data.are_airport_charts_download_in_progress(country, item.code);
        if(!down_progress)
        {
            if((chart.dl_status==4)&&(nb_total==0))
                down_progress = true;
        }

        boolean download_enabled = false;
        // A recycled row may still carry thumbnail size and margins, so icon size is restored
        // before any branch runs. The thumbnail branch may enlarge the frame again.
        LinearLayout.LayoutParams curimglp = (LinearLayout.LayoutParams)v.fl_img_download_wrapper.getLayoutParams();
        curimglp.height = this.pixels_h_icon;
        curimglp.width = this.pixels_w_icon;
        curimglp.setMargins(this.margin_icon_left, this.margin_icon, this.margin_icon_right, this.margin_icon);

        // The purchase check runs only when bit 8 of scheduled is set, as in 0x104. Content counts
        // as owned only when paying_content names a purchase found under that id, or under the id
        // with underscores turned to hyphens ("a_b" then "a-b"). An expiration of 0 or less never
        // expires; a positive one expires once it is at or before the current timestamp.
        boolean to_buy_dl = ((((item.scheduled >> 8) & 1) != 0));
        boolean mark_to_buy = false;
        if(to_buy_dl)
        {
            // checkif content is bought
            boolean content_purchased = false;
            boolean content_expired = false;
            String sku = "";
            if(!chart.paying_content.equals(""))
            {
                sku = chart.paying_content;
                long curts = AirMateApplication.get_ts();
                AirMatePurchase p = this.app.get_purchase_from_id(sku);
                if(p == null)
                {
                    sku = sku.replaceAll("\\_", "-");
                    p = this.app.get_purchase_from_id(sku);
                }
                if(p != null)
                {
                    content_purchased = true;
                    if((p.ts_expiration > 0) && (p.ts_expiration <= curts))
                        content_expired = true;
                }
            }
            if(!content_purchased || content_expired)
                mark_to_buy = true;
        }
        if(mark_to_buy)
        {
            v.img_download.setImageResource(R.drawable.ic_purchasable);
        }
        else
        {
            v.img_download.setImageResource(R.drawable.download_out_blue);
        }

        // Cleared so a recycled row keeps no cycle or count text from another airport.
        v.tv_update_info.setText("");
        v.tv_update_amount.setText("");

        // One state is chosen, tested in order: downloading, all charts downloaded, all VFR charts
        // downloaded, some charts downloaded, none. Each state sets the icon, whether the download
        // icon is clickable and whether delete is enabled. For example, 5 of 12 charts with 5 of 5
        // VFR lands in the third state and shows "5/12".
        if (down_progress)
        {
            if(nb_total > 0)
            {
                v.tv_update_amount.setText(chart.nb_downloaded + "/" + nb_total);
            }
            else
            {
                v.tv_update_amount.setText("");
            }
            v.img_download.setImageResource(R.drawable.download_black);
            v.btn_delete.setEnabled(false);
            v.btn_delete.setBackgroundColor(this.btncolor_disabled);
        }
        else if ((chart.nb_downloaded == nb_total) && (nb_total > 0))
        {
            // Shows the cycle and a full count such as "12/12". The download icon stays disabled
            // unless display_needs_update is 1 or 2 and no thumbnail replaced the icon.
            v.tv_update_info.setText(chart.cycle);
            v.tv_update_amount.setText(chart.nb_downloaded + "/" + nb_total);
            boolean display_tn = true;
            // A thumbnail of the VAC chart replaces the icon only when bit 2 of scheduled is set,
            // bit 3 is clear and no update is needed. It is located through a chart built here
            // from the airport code, with filename "VAC_" plus the code plus ".pdf".
            if (((item.scheduled >> 2) & 1) != 0 && ((item.scheduled >> 3) & 1) == 0 && item.display_needs_update == 0)
            {
                AirMateChart tn_chart = new AirMateChart();
                tn_chart.airport = item.code;
                tn_chart.country = country;
                tn_chart.category = "VAC";
                tn_chart.filename = "VAC_" + item.code + ".pdf";
                tn_chart.name = "VAC";
                String tn_filename = AirMateApplication.get_thumbnail_location_chart(this.ctx.getFilesDir(), tn_chart);
                if ((tn_filename != null) && (AirMateApplication.file_exists(tn_filename)))
                {
                    try
                    {
                        File imgFile = new File(tn_filename);
                        // decodeFile returns null for an unreadable image, which leaves display_tn
                        // true so the icon and icon size below are restored. An exception also
                        // leaves display_tn true. A decoded thumbnail gets the 50dp square frame
                        // with 2dp margins.
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.fl_img_download_wrapper.getLayoutParams();
                        lp.height = this.pixels_h_img;
                        lp.width = this.pixels_w_img;
                        lp.setMargins(this.margin_img, this.margin_img, this.margin_img, this.margin_img);
                        v.img_download.setImageBitmap(myBitmap);
                        display_tn = (myBitmap == null);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            if(display_tn)
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.fl_img_download_wrapper.getLayoutParams();
                lp.height = this.pixels_h_icon;
                lp.width = this.pixels_w_icon;
                lp.setMargins(this.margin_icon_left, this.margin_icon, this.margin_icon_right, this.margin_icon);
                // Values 1 and 2 pick the two update icons and allow a new download. Any other
                // value shows the green OK icon with downloading disabled.
                if (item.display_needs_update == 1)
                {
                    v.img_download.setImageResource(R.drawable.download_update);
                    download_enabled = true;
                }
                else if(item.display_needs_update == 2)
                {
                    v.img_download.setImageResource(R.drawable.download_update_vfr);
                    download_enabled = true;
                }
                else
                {
                    v.img_download.setImageResource(R.drawable.download_green_ok);
                }
            }
            v.btn_delete.setEnabled(true);
            v.btn_delete.setBackgroundColor(this.btncolor_red);
        }
        else if ((chart.nb_downloaded_vfr == nb_total_vfr) && (nb_total_vfr > 0))
        {
            // The text shows the overall count, not the VFR one, next to the download_green_ifr
            // icon.
            v.tv_update_amount.setText(chart.nb_downloaded + "/" + nb_total);
            v.img_download.setImageResource(R.drawable.download_green_ifr);
            download_enabled = true;
            v.btn_delete.setEnabled(true);
            v.btn_delete.setBackgroundColor(this.btncolor_red);
        }
        else if(chart.nb_downloaded > 0)
        {
            v.tv_update_amount.setText(chart.nb_downloaded + "/" + nb_total);
            v.img_download.setImageResource(R.drawable.download_out_blue);
            download_enabled = true;
            v.btn_delete.setEnabled(true);
            v.btn_delete.setBackgroundColor(this.btncolor_red);
        }
        else
        {
            // With nothing downloaded, the icon depends only on bit 8 of scheduled, and
            // downloading is always allowed.
            if(to_buy_dl)
            {
                v.img_download.setImageResource(R.drawable.ic_purchasable);
            }
            else
            {
                v.img_download.setImageResource(R.drawable.download_out_blue);
            }
            download_enabled = true;
            v.btn_delete.setEnabled(false);
            v.btn_delete.setBackgroundColor(this.btncolor_disabled);
        }

        if (download_enabled)
        {
            v.img_download.setEnabled(true);
        }
        else
        {
            v.img_download.setEnabled(false);
        }

        // Types 20 to 22 get a runway icon: military when bit 6 of flags is set, the long variant
        // for 21 and 22 and the short one for 20. Type 25 picks one of two icons by runway length,
        // 23 and 24 get fixed icons, and any other type hides the icon.
        boolean found_type = true;
        if ((item.type == 22) || (item.type == 21) || (item.type == 20))
        {
            if (((item.flags >> 6) & 1) != 0)
            {

                if ((item.type == 22) || (item.type == 21))
                    v.img_type.setImageResource(R.drawable.chart_aptype_long_military);
                else
                    v.img_type.setImageResource(R.drawable.chart_aptype_short_military);
            }
            else
            {
                if ((item.type == 22) || (item.type == 21))
                    v.img_type.setImageResource(R.drawable.chart_aptype_long_rw);
                else
                    v.img_type.setImageResource(R.drawable.chart_aptype_short_rw);
            }
        }
        else if (item.type == 25)
        {
            if (item.longest_rwy_len > 0)
                v.img_type.setImageResource(R.drawable.chart_aptype_ulm);
            else
                v.img_type.setImageResource(R.drawable.chart_aptype_ulm_norunway);
        }
        else if (item.type == 23)
        {
            v.img_type.setImageResource(R.drawable.chart_aptype_heliport);
        }
        else if (item.type == 24)
        {
            v.img_type.setImageResource(R.drawable.chart_aptype_seaplanes);
        }
        else
        {
            v.img_type.setVisibility(View.INVISIBLE);
            found_type = false;
        }
        // A runway icon is rotated by longest_rwy_heading degrees when a length is known.
        // Otherwise rotation is reset to 0 so a recycled row keeps no other airport's angle.
        if (found_type)
        {
            v.img_type.setVisibility(View.VISIBLE);
            if (
                    (item.longest_rwy_len > 0)
                            &&
                            (
                                    (item.type == 22)
                                            || (item.type == 21)
                                            || (item.type == 20)
                                            || (item.type == 25)
                            )
                    )
            {
                if(
                        (item.type == 22)
                        || (item.type == 21)
                        || (item.type == 20)
                        || (item.type == 25)
                )
                {
                    v.img_type.setRotation((float) item.longest_rwy_heading);
                }
            }
            else
            {
                v.img_type.setRotation(0);
            }
        }

        // The action code under the plates_preferred key tells ocl_btn what the button does: 2 on
        // an already preferred airport and 1 otherwise. The delete button carries 0 under the same
        // key.
        if (preferred)
        {
            v.btn_preferred.setText(res.getString(R.string.plates_not_preferred));
            v.btn_preferred.setBackgroundColor(this.btncolor_disabled);
            v.btn_preferred.setTag(R.string.plates_preferred, (Integer) 2);
        }
        else
        {
            v.btn_preferred.setText(res.getString(R.string.plates_preferred));
            v.btn_preferred.setBackgroundColor(this.btncolor_enabled);
            v.btn_preferred.setTag(R.string.plates_preferred, (Integer) 1);
        }

        v.ll_row_over.setTag(R.string.plates_all_airports, (Integer)position);
        v.ll_row_over.setOnClickListener(this.ocl_airport);


        // Only an enabled download icon receives the position tag and ocl_download; a disabled
        // icon delivers no clicks.
        if(download_enabled)
        {
            v.img_download.setTag(R.string.plates_all_airports, (Integer)position);
            v.img_download.setOnClickListener(this.ocl_download);
            v.img_download.setEnabled(true);
        }
        else
        {
            v.img_download.setEnabled(false);
        }

        v.img_info.setTag(R.string.plates_all_airports, (Integer)position);
        v.img_info.setOnClickListener(this.ocl_info);

        // Both swipe buttons carry the position and their SwipeLayout, which ocl_swipe reads
        // before it closes the row and forwards the click.
        v.btn_delete.setTag(R.string.plates_all_airports, (Integer)position);
        v.btn_delete.setTag(R.string.plates_preferred, (Integer)0);
        v.btn_delete.setTag(R.string.plates_not_preferred, v.swipe_layout);
        v.btn_delete.setOnClickListener(this.ocl_swipe);
        v.btn_preferred.setTag(R.string.plates_not_preferred, v.swipe_layout);
        v.btn_preferred.setTag(R.string.plates_all_airports, (Integer)position);
        v.btn_preferred.setOnClickListener(this.ocl_swipe);

        super.bind_view(view, position);
        return view;
    }

    /**
     * Returns the same SwipeLayout id for every position, matching the view looked up in getView.
     */
    @Override
    public int getSwipeLayoutResourceId(int position)
    {
        return R.id.swipe_layout;
    }
}
