/*
 * Turns a list of AirMatePurchase records into rowitem_purchase rows for an adapter-backed list.
 * The constructor resolves the localized labels and two colors once. getView reuses recycled rows
 * through a ViewHolder kept in the view tag. For each row it builds the product name, an amount
 * and payment line, the purchase time and the expiry, colored green or red against app.get_ts().
 * The AirMateApplication object supplies the bundle lookup, date and time formatting, currency
 * symbols and the current timestamp.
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

public class PurchaseArrayAdapter extends ArrayAdapter<AirMatePurchase> {

    /**
     * Caches the row's findViewById results; getView stores it as the view tag so a recycled row
     * skips the lookups.
     */
    private static class ViewHolder {
        TextView tv_name;
        TextView tv_desc;
        TextView tv_bought;
        TextView tv_validity;
        TextView tv_validity_value;
    }

    private String yearly_subscription_txt;
    private String plates_desc_txt;
    private String charts_desc_txt;
    private String purchased_on_txt;
    private String expired_since_txt;
    private String valid_until_txt;

    private ArrayList<AirMatePurchase> data;
    private Context ctx;
    private Resources res;
    private AirMateApplication app;
    private int color_red;
    private int color_green;

    /**
     * Labels and colors are resolved here once, because getView runs for every visible row on each
     * scroll and would otherwise query Resources every time.
     */
    public PurchaseArrayAdapter(ArrayList<AirMatePurchase> data, Context context, AirMateApplication app) {
        super(context, R.layout.rowitem_purchase, data);
        this.data = data;
        this.ctx = context;
        this.res = context.getResources();
        this.app = app;
        this.color_red = ContextCompat.getColor(this.ctx, R.color.red);
        this.color_green = ContextCompat.getColor(this.ctx, R.color.green_btn);

        // load resources
        this.yearly_subscription_txt = this.res.getString(R.string.purchase_yearly_desc);
        this.plates_desc_txt = this.res.getString(R.string.charts_purchase_title);
        this.charts_desc_txt = this.res.getString(R.string.topographic_mgmt_purchase_title);
        this.purchased_on_txt = this.res.getString(R.string.purchase_date_txt);
        this.expired_since_txt = this.res.getString(R.string.purchase_expired_txt);
        this.valid_until_txt = this.res.getString(R.string.purchase_valid_txt);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        AirMatePurchase dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means there is no row to recycle. The layout is inflated with
        // attachToRoot false because the list attaches the row itself, and the holder goes into
        // the tag for later reuse.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_purchase, parent, false);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.tv_desc = (TextView) convertView.findViewById(R.id.text_desc);
            viewHolder.tv_bought = (TextView) convertView.findViewById(R.id.text_bought);
            viewHolder.tv_validity = (TextView) convertView.findViewById(R.id.text_validity);
            viewHolder.tv_validity_value = (TextView) convertView.findViewById(R.id.text_validity_val);

            convertView.setTag(viewHolder);
        }
        else {
            // A recycled row always carries the ViewHolder set in the branch above, so the cast
            // holds.
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // products with a plate bundle are yearly subscriptions
        boolean is_subscription = (this.app.get_plate_bundle(dataModel.product_id) != null);

        // each label
        String pname = dataModel.product_desc;
        String payment = get_payment_method(dataModel.payment_type);
        long now = this.app.get_ts();

        // A ts_purchase of zero or less counts as unset, and the row shows the literal "unknown".
        String purchased_on = "unknown";
        if (dataModel.ts_purchase > 0) {
            purchased_on = this.app.get_date_str(dataModel.ts_purchase) + " " + this.app.get_time_str(dataModel.ts_purchase);
        }

        String validity = "";
        // validity stays empty when there is no expiration; the visibility check below relies on
        // this.
        if (dataModel.ts_expiration > 0) {
            validity = this.app.get_date_str(dataModel.ts_expiration) + " " +
                       this.app.get_time_str(dataModel.ts_expiration);
        }

        // amount and payment description
        String amt_desc = "";
        // For example, amount_paid 9.5 with currency symbol "€" gives the label, then " - 9.50€".
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (is_subscription) {
            pname = pname + " - " + this.yearly_subscription_txt;
            amt_desc = this.plates_desc_txt + " - " +
                    String.format("%.02f", dataModel.amount_paid) +
                    this.app.get_currency_symbol(dataModel.currency);
        }
        else {
            amt_desc = this.charts_desc_txt + " - " +
                    String.format("%.02f", dataModel.amount_paid) +
                    this.app.get_currency_symbol(dataModel.currency);
        }
        // An unknown payment type maps to an empty string, and then no trailing " - " separator is
        // added.
        if (!payment.equals("")) {
            amt_desc = amt_desc + " - " + payment;
        }

        // render texts
        viewHolder.tv_name.setText(pname);
        viewHolder.tv_desc.setText(amt_desc);
        viewHolder.tv_bought.setText(this.purchased_on_txt + " " + purchased_on);

        // Both validity views must be set VISIBLE explicitly in the else branch, because a
        // recycled row may have been hidden for an earlier purchase.
        if ((dataModel.ts_expiration <= 0) || (validity.equals(""))) {
            // Hide it
            viewHolder.tv_validity.setVisibility(View.GONE);
            viewHolder.tv_validity_value.setVisibility(View.GONE);
        }
        else {
            viewHolder.tv_validity.setVisibility(View.VISIBLE);
            viewHolder.tv_validity_value.setVisibility(View.VISIBLE);

            // The comparison is strict, so an expiration equal to now shows as expired. The text
            // color is set in both branches because a recycled row keeps its previous color.
            if (dataModel.ts_expiration > now) {
                // still valid
                viewHolder.tv_validity.setText(this.valid_until_txt);
                viewHolder.tv_validity_value.setText(validity);
                viewHolder.tv_validity_value.setTextColor(this.color_green);
            }
            else {
                // expired
                viewHolder.tv_validity.setText(this.expired_since_txt);
                viewHolder.tv_validity_value.setText(validity);
                viewHolder.tv_validity_value.setTextColor(this.color_red);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Resolves payment_type through PaymentType.fromOrdinal. A null result becomes "", which
     * getView reads as having no payment suffix.
     */
    private String get_payment_method(int id) {

        PaymentType pt = PaymentType.fromOrdinal(id);

        if (pt != null) {
            return pt.getText();
        }
        return "";
    }
}
