/*
 * Builds each row of a swipeable list of charts. An item is either a category header with a
 * download-all icon, or a chart row whose icon, texts and hidden swipe buttons depend on its
 * download state, its cycle compared with the current one, and any paid bundle it belongs to. The
 * constructor caches colours, strings and density-scaled sizes once, so getView only assigns them.
 * getView reuses a ViewHolder kept in the row's tag and sets visibilities, icons and texts again
 * in each branch, since a recycled row still carries the previous position's state. Clicks are
 * handled by the listeners passed in, which read the row position stored under the
 * R.string.plates_all_airports tag key; the delete, preferred and share buttons go through one
 * shared listener that closes the swipe first.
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

public class PlatesChartSwipeArrayAdapter extends ArraySwipeAdapter<AirMateChart> {
    private ArrayList<AirMateChart> data;
    private Context ctx;
    private Resources res;
    private String package_name;
    private AirMateApplication app;
    /**
     * Created once from ctx and reused for every row inflated in getView.
     */
    private LayoutInflater inflater;
    /**
     * Queried in getView to decide whether a chart is shown as preferred.
     */
    private AirMateChartsInformation charts_data;

    /**
     * Set on the download icons; it finds the row through the position tag set in getView.
     */
    private View.OnClickListener ocl_download;
    /**
     * Set on the row's overlay area to open the chart at the tagged position.
     */
    private View.OnClickListener ocl_chart;
    /**
     * Receives the click after ocl_swipe has closed the swipe layout, on the same view, so it can
     * read both the position and the action tag.
     */
    private View.OnClickListener ocl_btn;
    /**
     * Shared by the delete, preferred and share buttons.
     */
    private View.OnClickListener ocl_swipe;
    private String unit_length;
    private String currency;
    /**
     * Current cycle; a downloaded chart whose cycle differs from it is offered as an update.
     */
    private String airac;
    /**
     * Background colour of the preferred button when the chart is not yet preferred.
     */
    private int btncolor_enabled;
    /**
     * Background colour of the preferred button when the chart is already preferred.
     */
    private int btncolor_disabled;
    private int btncolor_grey;
    private int btncolor_red;
    private int txtcolor_black;
    private int txtcolor_green;
    private int txtcolor_blue;
    private String bought_on_txt;
    private String expired_since_txt;
    /**
     * Pixel sizes from the constructor: thumbnail size for up-to-date charts and icon size with
     * asymmetric margins for every other state.
     */
    private int pixels_h_img;
    private int pixels_w_img;
    private int pixels_h_icon;
    private int pixels_w_icon;
    private int margin_img;
    private int margin_icon;
    private int margin_icon_left;
    private int margin_icon_right;

    public PlatesChartSwipeArrayAdapter(ArrayList<AirMateChart> data, Context ctx, AirMateChartsInformation charts_data, View.OnClickListener ocl_download,
                                        View.OnClickListener ocl_chart, View.OnClickListener ocl_btn, String airac, AirMateApplication app) {
        super(ctx, R.layout.rowitem_plates_chart, data);
        this.data = data;
        this.airac = airac;
        this.ctx = ctx;
        // Resources and package name are read once from the context and kept for the adapter's
        // lifetime.
        this.res = this.ctx.getResources();
        this.package_name = this.ctx.getPackageName();
        this.inflater = LayoutInflater.from(this.ctx);
        this.charts_data = charts_data;
        this.ocl_download = ocl_download;
        this.ocl_chart = ocl_chart;
        this.ocl_btn = ocl_btn;
        this.app = app;

        // Read once here, so a currency change made after the adapter is built is not shown in
        // prices until a new adapter is created.
        this.currency = app.get_user_currency();

        this.btncolor_enabled = ContextCompat.getColor(this.ctx, R.color.light_green);
        this.btncolor_disabled = ContextCompat.getColor(this.ctx, R.color.blue);
        this.btncolor_grey = ContextCompat.getColor(this.ctx, R.color.middle_grey);
        this.btncolor_red = ContextCompat.getColor(this.ctx, R.color.red);
        this.txtcolor_black = ContextCompat.getColor(this.ctx, R.color.black);
        this.txtcolor_green = ContextCompat.getColor(this.ctx, R.color.light_green);
        this.txtcolor_blue = ContextCompat.getColor(this.ctx, R.color.blue);
        this.bought_on_txt = res.getString(R.string.purchase_date_txt);
        this.expired_since_txt = res.getString(R.string.purchase_expired_txt);

        // Converts dp to pixels, rounded to nearest by adding 0.5 before the int cast; at density
        // 2.0 the 50 dp image is 100 px and the 35 dp icon 70 px, at density 1.5 the icon is 52.5
        // + 0.5 = 53 px.
        final float scale = res.getDisplayMetrics().density;
        this.pixels_h_img = (int) (50.f * scale + 0.5f);
        this.pixels_w_img = (int) (50.f * scale + 0.5f);
        this.pixels_h_icon = (int) (35.f * scale + 0.5f);
        // The icon uses the image width, so the wrapper keeps the same width whether it shows a
        // thumbnail or an icon and the row text does not shift.
        this.pixels_w_icon = this.pixels_w_img;
        this.margin_icon = (int) (8.f * scale + 0.5f); // margin top and bottom
        this.margin_icon_left = (int) (5.f * scale + 0.5f); // margin left
        this.margin_icon_right = (int) (11.f * scale + 0.5f); // margin right
        this.margin_img = (int) (2.f * scale + 0.5f);

        // Common handler for the swipe buttons; it needs both the position tag and the SwipeLayout
        // tag that getView stores on each button.
        ocl_swipe = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button without a position tag is ignored.
                Integer tag_pos = (Integer) v.getTag(R.string.plates_all_airports);
                if (tag_pos == null) { return; }

                // The swipe layout reference is stored on the button itself, so the handler closes
                // the right row even after the view was recycled.
                SwipeLayout sp = (SwipeLayout) v.getTag(R.string.plates_not_preferred);
                if (sp == null) { return; }

                // Closes the revealed buttons before forwarding, so the row is back in its normal
                // state whatever ocl_btn does next.
                sp.close();
                ocl_btn.onClick(v);
            }
        };
    }

    /**
     * Tells the base swipe adapter which view id inside each row is the SwipeLayout; it must match
     * the id looked up for holder.swipe_layout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    /**
     * Fills one row for the item at this position, choosing the header layout or the chart layout
     * from item.display_is_title.
     */
    @Override
    // Generates rows when user scrolls (if he scrolls).
    // Position starts at 0.
    public View getView(int position, View convertView, ViewGroup parent) {
        View row_view = convertView;
        // The item is fetched before recycling is checked because both branches below need it.
        AirMateChart item = getItem(position);
        ViewHolder holder;

        // check if some view to recycle (takes care of scrolling)
        if (row_view == null) {
            holder = new ViewHolder();
            // Inflated with attachToRoot false, since the list attaches the returned row itself.
            row_view = inflater.inflate(R.layout.rowitem_plates_chart, parent, false);
            holder.tv_name = (TextView) row_view.findViewById(R.id.text_name);
            holder.tv_title = (TextView) row_view.findViewById(R.id.text_title);
            holder.tv_verified = (TextView) row_view.findViewById(R.id.text_verified);
            holder.tv_dl_progress = (TextView) row_view.findViewById(R.id.text_download_progress);
            holder.tv_airac = (TextView) row_view.findViewById(R.id.text_airac);
            holder.tv_date = (TextView) row_view.findViewById(R.id.text_date);
            holder.tv_size = (TextView) row_view.findViewById(R.id.text_size);
            holder.img_download = (ImageView) row_view.findViewById(R.id.img_download);
            holder.img_cat_download = (ImageView) row_view.findViewById(R.id.img_category_download);
            holder.content_title = (LinearLayout) row_view.findViewById(R.id.row_content_title);
            holder.content_item = (LinearLayout) row_view.findViewById(R.id.row_content_item);
            holder.ll_row = (LinearLayout) row_view.findViewById(R.id.row_content);
            holder.ll_row_over = (LinearLayout) row_view.findViewById(R.id.row_content_item_over);
            holder.btn_preferred = (Button) row_view.findViewById(R.id.button_preferred);
            holder.btn_delete = (Button) row_view.findViewById(R.id.button_delete);
            holder.btn_share = (Button) row_view.findViewById(R.id.button_share);
            holder.swipe_layout = (SwipeLayout) row_view.findViewById(R.id.swipe_layout);
            holder.fl_img_download_wrapper = (FrameLayout) row_view.findViewById(R.id.img_download_wrapper);

            // Storing the holder in the row's untyped tag avoids repeating the findViewById
            // lookups when the row is reused.
            row_view.setTag(holder);
        }
        else {
            holder = (ViewHolder) row_view.getTag();
        }

        // Header row: only the title container is shown and the chart container is hidden.
        if (item.display_is_title) {
            holder.content_title.setVisibility(View.VISIBLE);
            holder.content_item.setVisibility(View.GONE);

            // --------------------------------
            // updates text and title of the row
            holder.tv_title.setText(item.name);

            // download all btn
            if (! item.display_show_dl || item.category.equals("")) {
                // INVISIBLE rather than GONE keeps the icon's space, so header titles stay aligned
                // whether or not a download-all icon is shown.
                holder.img_cat_download.setVisibility(View.INVISIBLE);
            }
            else {
                holder.img_cat_download.setVisibility(View.VISIBLE);

                // dl_status 1 is a running download, so the icon is disabled to prevent starting a
                // second one.
                if (item.dl_status == 1) {
                    // running
                    holder.img_cat_download.setImageResource(R.drawable.download_black);
                    holder.img_cat_download.setEnabled(false);
                }
                else if (item.dl_status == 2) {
                    // available
                    if (item.display_needs_update) {
                        holder.img_cat_download.setImageResource(R.drawable.download_update);
                        holder.img_cat_download.setEnabled(true);
                        // The header's own position is stored so ocl_download can tell which
                        // category to download.
                        holder.img_cat_download.setTag(R.string.plates_all_airports, position);
                        holder.img_cat_download.setOnClickListener(ocl_download);
                    }
                    else {
                        // done and up-to-date
                        holder.img_cat_download.setImageResource(R.drawable.download_green_ok);
                        holder.img_cat_download.setEnabled(false);
                    }
                }
                else {
                    // not downloaded
                    holder.img_cat_download.setImageResource(R.drawable.download_out_blue);
                    holder.img_cat_download.setEnabled(true);
                    holder.img_cat_download.setTag(R.string.plates_all_airports, position);
                    holder.img_cat_download.setOnClickListener(ocl_download);
                }
            }
        }
        else {
            // Purchase state defaults to free content; btn_dl stays true unless a state below
            // disables the download icon.
            String price;
            boolean is_paying = false;
            boolean already_purchased = false;
            boolean is_expired = false;
            boolean btn_dl = true;
            AirMatePurchase mp = null;

            // Any non-empty paying_content marks the chart as part of a paid bundle.
            if (!item.paying_content.equals("")) {
                long ts_now = AirMateApplication.get_ts();
                is_paying = true;

                mp = app.get_purchase_from_id(item.paying_content);

                // If no purchase matches the id, a second lookup replaces each underscore with a
                // hyphen, e.g. "AIRMATE_MILITARY_1" becomes "AIRMATE-MILITARY-1".
                if (mp == null) {
                    String paying_content = item.paying_content.replaceAll("\\_", "-");
                    mp = app.get_purchase_from_id(paying_content);
                }

                // A purchase expires only when it has a positive expiration no later than now:
                // with ts_expiration 1000 and now 1200 it is expired, while ts_expiration 0 counts
                // as active forever.
                if (mp == null) {
                    // no purchase found
                }
                else if (mp.ts_expiration > 0 & mp.ts_expiration <= ts_now) {
                    // expired
                    already_purchased = true;
                    is_expired = true;
                }
                else {
                    // active and valid purchase
                    already_purchased = true;
                }
            }

            holder.content_title.setVisibility(View.GONE);
            holder.content_item.setVisibility(View.VISIBLE);
            // Preferred status is looked up by country, airport and filename rather than by list
            // position.
            boolean is_preferred = charts_data.is_chart_preferred(item.country, item.airport, item.filename);

            // --------------------------------
            // generate view

            holder.swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // Left, bottom and top swipes are switched off, leaving the buttons reachable only
            // from the remaining side.
            holder.swipe_layout.setLeftSwipeEnabled(false);
            holder.swipe_layout.setBottomSwipeEnabled(false);
            holder.swipe_layout.setTopSwipeEnabled(false);

            // name of plate
            String name = AirMateApplication.get_chart_name(item);
            holder.tv_name.setText(name);

            // default icon size and margins
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.fl_img_download_wrapper.getLayoutParams();
            // Resets the wrapper to icon size and margins first, because a recycled row may still
            // have the larger thumbnail layout from another chart.
            params.height = this.pixels_h_icon;
            params.width = this.pixels_w_icon;
            params.setMargins(this.margin_icon_left, this.margin_icon, this.margin_icon_right, this.margin_icon);
            // Default icon, replaced below by the branch that matches the chart's state.
            holder.img_download.setImageResource(R.drawable.download_out_blue);

            // defines the button for downloads
            if (item.dl_status == 1) {
                // running
                holder.img_download.setImageResource(R.drawable.download_black);
                // While downloading, the icon and the delete and share buttons are all disabled
                // and hidden where relevant, and btn_dl is cleared so no download listener is
                // attached.
                holder.img_download.setEnabled(false);
                holder.btn_delete.setEnabled(false);
                holder.btn_delete.setBackgroundColor(this.btncolor_grey);
                holder.btn_delete.setVisibility(View.GONE);
                holder.btn_share.setVisibility(View.GONE);
                holder.btn_share.setEnabled(false);
                btn_dl = false;
            }
            else if (item.status == 3) {
                // available
                holder.btn_share.setVisibility(View.VISIBLE);
                // Share is offered only when the chart file is available.
                holder.btn_share.setEnabled(true);

                // Up to date: a thumbnail replaces the icon when one can be loaded, and the
                // download icon is disabled.
                if (item.cycle.equals(this.airac)) {
                    boolean use_def_img = true;

                    // large chart pictogram
                    String iconpath = AirMateApplication.get_thumbnail_location_chart(this.ctx.getFilesDir(), item);

                    // The thumbnail path can be null or point to a missing file; both cases keep
                    // the default icon.
                    if (iconpath != null && AirMateApplication.file_exists(iconpath)) {
                        try {
                            File imgFile = new File(iconpath);
                            Bitmap icon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            // An undecodable file is turned into an exception so the catch below
                            // falls back to the green icon.
                            if (icon == null) { throw new IllegalStateException("thumbnail not decodable"); }

                            // Switches the wrapper to the square image size with small even
                            // margins for the thumbnail.
                            LinearLayout.LayoutParams params_img = (LinearLayout.LayoutParams) holder.fl_img_download_wrapper.getLayoutParams();
                            params_img.height = this.pixels_h_img;
                            params_img.width = this.pixels_w_img;
                            params_img.setMargins(this.margin_img, this.margin_img, this.margin_img, this.margin_img);
                            holder.img_download.setImageBitmap(icon);
                            use_def_img = false;
                        }
                        catch (Exception e) {
                            // failed to load the thumbnail, falls back to the default icon
                        }
                    }

                    // Without a thumbnail, the icon layout is restored and a green icon marks the
                    // chart as up to date.
                    if (use_def_img) {
                        LinearLayout.LayoutParams params_ico = (LinearLayout.LayoutParams) holder.fl_img_download_wrapper.getLayoutParams();
                        params_ico.height = this.pixels_h_icon;
                        params_ico.width = this.pixels_w_icon;
                        params_ico.setMargins(this.margin_icon_left, this.margin_icon, this.margin_icon_right, this.margin_icon);
                        holder.img_download.setImageResource(R.drawable.download_green_ok);
                    }

                    // No download action for an up-to-date chart, so btn_dl is cleared as well.
                    holder.img_download.setEnabled(false);
                    btn_dl = false;
                }
                else {
                    // an updated version is available
                    holder.img_download.setEnabled(true);

                    // updates icon accordingly
                    if (item.category.equals("VAC") || item.category.equals("VFR")) {
                        // VAC and VFR charts use their own update icon; every other category uses
                        // the generic one.
                        holder.img_download.setImageResource(R.drawable.download_update_vfr);
                    }
                    else {
                        holder.img_download.setImageResource(R.drawable.download_update);
                    }
                }

                // A downloaded chart can be deleted, so the delete button is enabled and shown in
                // red.
                holder.btn_delete.setEnabled(true);
                holder.btn_delete.setVisibility(View.VISIBLE);
                holder.btn_delete.setBackgroundColor(this.btncolor_red);
            }
            else {
                // not downloaded
                holder.btn_share.setVisibility(View.GONE);
                holder.btn_share.setEnabled(false);

                // Both an unbought bundle and an expired purchase show the purchasable icon, while
                // free or active-paid content shows the normal download icon.
                if (is_paying && !already_purchased) {
                    // user can buy content
                    holder.img_download.setImageResource(R.drawable.ic_purchasable);
                }
                else if (is_expired) {
                    // purchase expired, content can be bought again
                    holder.img_download.setImageResource(R.drawable.ic_purchasable);
                }
                else {
                    // regular content to download
                    holder.img_download.setImageResource(R.drawable.download_out_blue);
                }

                // The icon stays clickable in every not-downloaded case; whether a listener is
                // attached is decided further down.
                holder.img_download.setEnabled(true);
                holder.btn_delete.setEnabled(false);
                holder.btn_delete.setVisibility(View.GONE);
                holder.btn_delete.setBackgroundColor(this.btncolor_grey);
            }

            // The detail texts follow the same three states as the icon: running, available, not
            // downloaded.
            if (item.dl_status == 1) {
                // running
                holder.tv_airac.setText("");
                holder.tv_verified.setText("");
                holder.tv_size.setText("");
                holder.tv_date.setText("");
                holder.tv_airac.setVisibility(View.GONE);
                holder.tv_verified.setVisibility(View.GONE);
                holder.tv_size.setVisibility(View.GONE);
                holder.tv_date.setVisibility(View.GONE);

                // While downloading, only the progress line is shown, in blue.
                holder.tv_dl_progress.setText(res.getString(R.string.plates_download_running));
                holder.tv_dl_progress.setTextColor(this.txtcolor_blue);
                holder.tv_dl_progress.setVisibility(View.VISIBLE);
            }
            else if (item.status == 3) {
                // available
                holder.tv_airac.setText(item.cycle);
                // The verified line shows the download date in green, or is blank when no download
                // date was recorded.
                holder.tv_verified.setTextColor(this.txtcolor_green);

                if (item.download_date > 0) {
                    holder.tv_verified.setText(String.format(res.getString(R.string.plates_downloaded_on), AirMateApplication.get_date_str(item.download_date)));
                }
                else {
                    holder.tv_verified.setText("");
                }

                // Size text comes from item.size through the shared file-size formatter.
                holder.tv_size.setText(AirMateApplication.get_filesize_str(res, item.size, false));

                if (item.date > 0) {
                    holder.tv_date.setText(AirMateApplication.get_date_str(item.date));
                }
                else {
                    holder.tv_date.setText("");
                }

                // The progress line is hidden, and the cycle, date, verified and size lines are
                // shown for an available chart.
                holder.tv_dl_progress.setVisibility(View.GONE);
                holder.tv_airac.setVisibility(View.VISIBLE);
                holder.tv_date.setVisibility(View.VISIBLE);
                holder.tv_verified.setVisibility(View.VISIBLE);
                holder.tv_size.setVisibility(View.VISIBLE);
            }
            else {
                // not downloaded
                holder.tv_airac.setText("");
                holder.tv_verified.setText("");
                holder.tv_size.setText("");
                holder.tv_date.setText("");
                holder.tv_airac.setVisibility(View.GONE);
                holder.tv_verified.setVisibility(View.GONE);
                holder.tv_size.setVisibility(View.GONE);
                holder.tv_date.setVisibility(View.GONE);

                // For paid content the verified line is reused to describe the purchase instead of
                // a download date.
                if (is_paying) {
                    holder.tv_verified.setVisibility(View.VISIBLE);
                    holder.tv_verified.setTextColor(this.txtcolor_black);

                    // A purchase record exists, so the text shows either when it expired or when
                    // it was bought.
                    if (already_purchased && mp != null) {
                        String chart_pack_name;
                        if (is_expired) {
                            // Only the bundle id "AIRMATE_MILITARY_1" gets the military unlock
                            // label; every other paid bundle uses the map sale label.
                            chart_pack_name = (item.paying_content.equals("AIRMATE_MILITARY_1")) ? res.getString(R.string.unlock_military) : res.getString(R.string.topographic_mgmt_map_sale);
                            holder.tv_verified.setText(chart_pack_name + " - " + expired_since_txt + " " + AirMateApplication.get_date_str(mp.ts_expiration) + " " + AirMateApplication.get_time_str(mp.ts_expiration));
                            // The price is formatted with two decimals in the default locale and
                            // followed by the currency symbol, e.g. 4.5 becomes "4.50" plus the
                            // symbol.
                            price = String.format("%.02f", app.get_price_plate_bundle(item.paying_content, this.currency)) + " " + AirMateApplication.get_currency_symbol(this.currency);
                            holder.tv_dl_progress.setText(app.get_desc_plate_bundle(item.paying_content) + " (" + price + ")");
                        }
                        else {
                            // Active purchase: shows the purchase date and time, and the progress
                            // line just says the chart is not downloaded.
                            holder.tv_verified.setText(res.getString(R.string.topographic_mgmt_map_sale) + " - " + bought_on_txt + " " + AirMateApplication.get_date_str(mp.ts_purchase) + " " + AirMateApplication.get_time_str(mp.ts_purchase));
                            holder.tv_dl_progress.setText(res.getString(R.string.plates_not_downloaded));
                        }
                    }
                    else {
                        // user didn't buy this item yet
                        if (item.paying_content.equals("AIRMATE_MILITARY_1")) {
                            holder.tv_verified.setText(res.getString(R.string.unlock_military));
                        }
                        else {
                            holder.tv_verified.setText(res.getString(R.string.topographic_mgmt_map_sale));
                        }
                        // Not bought yet: the bundle description and price are shown so the user
                        // can see what buying unlocks.
                        price = String.format("%.02f", app.get_price_plate_bundle(item.paying_content, this.currency)) + " " + AirMateApplication.get_currency_symbol(this.currency);
                        holder.tv_dl_progress.setText(app.get_desc_plate_bundle(item.paying_content) + " (" + price + ")");
                    }
                }
                else {
                    // Free content that is not downloaded only shows the not-downloaded text.
                    holder.tv_dl_progress.setText(res.getString(R.string.plates_not_downloaded));
                }

                // Black is set again because a recycled row may still be blue from a running
                // download.
                holder.tv_dl_progress.setTextColor(this.txtcolor_black);
                holder.tv_dl_progress.setVisibility(View.VISIBLE);
            }

            // defines the "preferred chart" button
            if (is_preferred) {
                // The tag value 2 marks the button as removing the preference and 1 as adding it,
                // so ocl_btn can tell the action from the button alone.
                holder.btn_preferred.setText(res.getString(R.string.plates_not_preferred));
                holder.btn_preferred.setBackgroundColor(this.btncolor_disabled);
                holder.btn_preferred.setTag(R.string.plates_preferred, 2);
            }
            else {
                holder.btn_preferred.setText(res.getString(R.string.plates_preferred));
                holder.btn_preferred.setBackgroundColor(this.btncolor_enabled);
                holder.btn_preferred.setTag(R.string.plates_preferred, 1);
            }

            // adds listener on non-text space to open the chart
            holder.ll_row_over.setTag(R.string.plates_all_airports, position);
            // The overlay opens the chart through ocl_chart using the position stored just before.
            holder.ll_row_over.setOnClickListener(ocl_chart);

            // adds listener on "download" button to download or update the chart
            if (btn_dl && !item.paying_content.equals("AIRMATE_MILITARY_1")) {
                // The download listener is attached only if no state above disabled downloading
                // and the chart is not in the military bundle.
                holder.img_download.setTag(R.string.plates_all_airports, position);
                holder.img_download.setOnClickListener(ocl_download);
            }
            else {
                // The listener is cleared explicitly, since a recycled row could still hold the
                // one set for another position.
                holder.img_download.setOnClickListener(null);
            }

            // swipe on "delete" and "preferred" chart buttons
            // BTN "remove"
            holder.btn_delete.setTag(R.string.plates_all_airports, position);
            // Each swipe button carries its position, an action code and its own SwipeLayout,
            // which ocl_swipe needs to close the row before forwarding.
            holder.btn_delete.setTag(R.string.plates_preferred, 0); // 0 means "remove"
            holder.btn_delete.setTag(R.string.plates_not_preferred, holder.swipe_layout);
            holder.btn_delete.setOnClickListener(ocl_swipe);

            // BTN "promote"
            holder.btn_preferred.setTag(R.string.plates_not_preferred, holder.swipe_layout);
            // The preferred button's action code (1 or 2) was already set above from is_preferred,
            // so only position and layout are added here.
            holder.btn_preferred.setTag(R.string.plates_all_airports, position);
            holder.btn_preferred.setOnClickListener(ocl_swipe);

            // BTN "share"
            holder.btn_share.setTag(R.string.plates_all_airports, position);
            holder.btn_share.setTag(R.string.plates_preferred, 3); // 3 means "share"
            holder.btn_share.setTag(R.string.plates_not_preferred, holder.swipe_layout);
            holder.btn_share.setOnClickListener(ocl_swipe);
        }

        // Passes the finished row and its position to the base swipe adapter's bind_view before
        // returning it, for both header and chart rows.
        super.bind_view(row_view, position);
        return row_view;
    }

    /**
     * Caches the row's child views once per inflated row; static so it holds no reference to the
     * adapter.
     */
    private static class ViewHolder {
        TextView tv_name;
        TextView tv_title;
        TextView tv_verified;
        TextView tv_dl_progress;
        TextView tv_airac;
        TextView tv_date;
        TextView tv_size;
        ImageView img_download;
        ImageView img_cat_download;
        LinearLayout content_title;
        LinearLayout content_item;
        LinearLayout ll_row;
        LinearLayout ll_row_over;
        SwipeLayout swipe_layout;
        Button btn_delete;
        Button btn_preferred;
        Button btn_share;
        FrameLayout fl_img_download_wrapper;
    }
}
