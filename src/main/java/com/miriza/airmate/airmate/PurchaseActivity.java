/*
 * Shows a checkout screen for one kind of purchase chosen by the launching intent: plate bundles,
 * topographic maps or a military subscription. It prices the items in the user's currency and
 * takes payment either through the Braintree drop-in with Google Pay or by opening the web shop in
 * a browser. onCreate reads the purchase type and the item lists held by the application object,
 * then setup_ui fills the titles, listing and total and wires the buttons. A payment nonce
 * returned to onActivityResult starts PurchaseSyncingTask on a thread pool, which records one
 * AirMatePurchase per item through app.nat_hnd.add_pcs and app.add_purchase, then reports back
 * through done_syncing_payment to show either the confirmation view or the error view.
 * exit_with_result always finishes with RESULT_OK and puts the real outcome in the integer extra
 * result_code: -1 on setup failure, 1 on cancel or before a successful sync, 0 after one.
 */
package com.miriza.airmate.airmate;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;
import java.util.Locale;

public class PurchaseActivity extends AppCompatActivity {
    /**
     * onCreate casts the "purchase_type" extra straight to this enum; Unknown is the value kept
     * when the intent has no extras at all.
     */
    enum PurchaseType {
        Unknown, PlatesBundle, GeoMap, Military_1
    }

    /**
     * Serves as the product id and the description of the military purchase record, and as the key
     * passed to app.get_price_plate_bundle to price it.
     */
    public static final String AIRMATE_MILITARY_1 = "AIRMATE_MILITARY_1";

    public static final int RESULT_CODE_PURCHASE   = 43;
    /**
     * 365 days in seconds (365 × 86400); added to the purchase timestamp to set a plate bundle's
     * expiration.
     */
    public static final long PLATES_SUBSCRIPTION_DURATION_S   = 31536000;
    /**
     * Same 365-day term, added to the purchase timestamp for the military record.
     */
    public static final long MILITARY_1_SUBSCRIPTION_DURATION_S   = 31536000;

    private AirMateApplication app;;
    private Resources res;
    /**
     * Value that the back controls and the final button put in result_code: onCreate sets it to 1,
     * and done_syncing_payment sets it to 0 once the purchase is recorded.
     */
    private int final_rv;

    private LinearLayout ll_content;
    private LinearLayout ll_loading;
    private LinearLayout ll_btns_prebuy;
    private LinearLayout ll_btns_postbuy;

    private ImageView iview_back;
    private TextView tv_back;
    private TextView tv_error;
    private Button btn_shop_connect;

    private TextView tv_title;
    private TextView tv_prompt;
    private TextView tv_listing;
    private TextView tv_total;
    private Button btn_cancel;
    private Button btn_confirm;
    private Button btn_final;

    /**
     * Only the list matching purchase_type is set, and it refers to the application's own list;
     * set_listing_price and the syncing task both iterate it.
     */
    private ArrayList<AirMateTopographicMap> maps;
    private ArrayList<AirMatePurchasablePlateBundle> bundles;
    private String currency;
    /**
     * Sum computed by set_listing_price; setup_ui and handle_click_ok both refuse to go on while
     * it is zero or negative.
     */
    private double total_price;
    private PurchaseType purchase_type;

    private int color_green;
    /**
     * At most one syncing task is kept; handle_payment_success cancels a running one before it
     * starts another.
     */
    private PurchaseSyncingTask datasyncer;

    /**
     * Request code for the drop-in activity; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int RESULT_CODE_PAYMENT = 0x2C;

    /**
     * handle_shop_connect appends a query string to this base, or nothing for the error-view
     * button.
     */
    private static String AIRMATE_SHOP_URI = "https://www.shop-host.example/shop/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        app = (AirMateApplication) getApplication();
        if (app.check_not_resume_killed_app(this) == false)
            return;

        res = getResources();
        maps = null;
        datasyncer = null;
        bundles = null;
        // Starts at 1 so leaving through the back controls before any successful sync reports the
        // same code as cancel.
        final_rv = 1;

        color_green = ContextCompat.getColor(getApplicationContext(), R.color.green_btn);

        purchase_type = PurchaseType.Unknown;
        if (getIntent().getExtras() != null)
            purchase_type = (PurchaseType) getIntent().getExtras().get("purchase_type");

        // Without a usable type the method stops here, before any view lookup or listener setup.
        if ((purchase_type == null) || (purchase_type == PurchaseType.Unknown)) {
            return;
        }

        switch (purchase_type) {
            case PlatesBundle:
                // An empty or missing list leaves nothing to price, so the activity finishes at
                // once with -1.
                if ((app.current_purchase_bundles == null) || (app.current_purchase_bundles.isEmpty())) {
                    exit_with_result(-1);
                    return;
                }
                bundles = app.current_purchase_bundles;
                break;
            case GeoMap:
                if ((app.current_purchase_maps == null) || (app.current_purchase_maps.isEmpty())) {
                    exit_with_result(-1);
                    return;
                }
                maps = app.current_purchase_maps;
                break;
            // No list is needed for this type; set_listing_price prices it by the
            // AIRMATE_MILITARY_1 key.
            case Military_1:
                break;

            default:
                exit_with_result(-1);
                return;
        }

        currency = app.get_user_currency();
        total_price = 0;

        // setup_ui reports false when the computed total is not positive, for example when every
        // item costs 0 in the user's currency.
        if (setup_ui() == false) {
            exit_with_result(-1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same check runs on every resume, not only at creation.
        if (app.check_not_resume_killed_app(this) == false)
            return;
    }

    private boolean setup_ui() {
        btn_cancel = (Button) findViewById(R.id.button_cancel);
        btn_confirm = (Button) findViewById(R.id.button_confirm);
        btn_final = (Button) findViewById(R.id.button_final);

        ll_content = (LinearLayout) findViewById(R.id.content_main);
        ll_loading = (LinearLayout) findViewById(R.id.content_loading);
        ll_btns_prebuy = (LinearLayout) findViewById(R.id.btns_prebuy);
        ll_btns_postbuy = (LinearLayout) findViewById(R.id.btns_postbuy);

        iview_back = (ImageView) findViewById(R.id.img_topmenu_back);
        tv_back = (TextView) findViewById(R.id.text_topmenu_back);
        tv_error = (TextView) findViewById(R.id.text_error);
        btn_shop_connect = (Button) findViewById(R.id.button_shop_connect);

        tv_title = (TextView) findViewById(R.id.text_topmenu_title_center);
        tv_prompt = (TextView) findViewById(R.id.text_prompt);
        tv_listing = (TextView) findViewById(R.id.text_listing);
        tv_total = (TextView) findViewById(R.id.text_total);

        // The screen always opens in the pre-buy state; done_syncing_payment swaps these two
        // button rows after a successful sync.
        ll_btns_postbuy.setVisibility(View.GONE);
        ll_btns_prebuy.setVisibility(View.VISIBLE);

        // Set the texts in relation to the type of the purchase
        switch (purchase_type) {
            case PlatesBundle:
                tv_title.setText(res.getString(R.string.charts_purchase_title));
                tv_prompt.setText(res.getString(R.string.charts_purchase_prompt));
                break;

            case GeoMap:
                tv_title.setText(res.getString(R.string.topographic_mgmt_purchase_title));
                tv_prompt.setText(res.getString(R.string.topographic_mgmt_purchase_prompt));
                break;

            case Military_1:
                tv_title.setText(res.getString(R.string.military_1_purchase_title));
                tv_prompt.setText(res.getString(R.string.military_1_purchase_prompt));
                break;

            default:
                break;

        }

        set_listing_price();
        // This check comes before any listener is wired, so on failure no button reacts and the
        // content stays hidden until onCreate finishes the activity.
        if (this.total_price <= 0) {
            return false;
        }

        // Returns final_rv rather than a fixed code, so backing out after a successful sync still
        // reports 0.
        View.OnClickListener back_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit_with_result(final_rv);
            }
        };
        tv_back.setOnClickListener(back_listener);
        iview_back.setOnClickListener(back_listener);

        View.OnClickListener button_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btn_cancel) {
                    handle_click_cancel();
                }
                else if (v == btn_confirm) {
                    handle_click_ok();
                }
                else if (v == btn_final) {
                    handle_click_ok_final();
                }
                else if (v == btn_shop_connect) {
                    // This button only appears in the error view; it opens the shop root with no
                    // product query.
                    handle_shop_connect("");
                }
            }
        };
        btn_cancel.setOnClickListener(button_listener);
        btn_confirm.setOnClickListener(button_listener);
        btn_final.setOnClickListener(button_listener);
        btn_shop_connect.setOnClickListener(button_listener);

        // Reveals the content only after the listing, the total and every listener are in place.
        set_loading(false);

        return true;
    }

    /**
     * Builds an HTML bullet line per item and sums the prices. For example, two bundles priced 10
     * and 15 give two lines ending in <b>10.00</b> and <b>15.00</b>, each followed by the currency
     * symbol, and a total of 25.0 shown as 25.00. String.format without a Locale uses the device's
     * default locale for the decimal separator.
     */
    private void set_listing_price() {
        String listing = "";
        total_price = 0;

        switch (purchase_type) {
            case PlatesBundle:
                for (int i = 0; i < bundles.size(); i++) {
                    // Adds a separator before every item except the first.
                    if (listing.equals(""))
                        listing += "";
                    else
                        listing += "\n";

                    double price = bundles.get(i).get_price(currency);
                    total_price += price;
                    listing += "• " + bundles.get(i).desc + " " + res.getString(R.string.purchase_yearly_desc) + " - <b>" + String.format("%.02f", price) + AirMateApplication.get_currency_symbol(currency) + "</b>";
                }
                break;

            case GeoMap:
                for (int i = 0; i < maps.size(); i++) {
                    if (listing.equals(""))
                        listing += "";
                    else
                        listing += "\n";

                    double price = maps.get(i).get_price(currency);

                    total_price += price;
                    String desc = maps.get(i).description;
                    // A map with an empty description is listed by its id instead.
                    if (desc.equals("")) {
                        desc = maps.get(i).id;
                    }
                    listing += "• " + desc + " - <b>" + String.format("%.02f", price) + AirMateApplication.get_currency_symbol(currency) + "</b>";
                }
                break;

            case Military_1:
                // This type adds no listing line; only the total label shows its price.
                total_price = app.get_price_plate_bundle(AIRMATE_MILITARY_1, currency);
                break;

            default:
                break;
        }

        // Html.fromHtml taking a flags argument exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            tv_listing.setText(Html.fromHtml(listing, 63)); // for 24 api and more
        } else {
            tv_listing.setText(Html.fromHtml(listing)); // or for older api
        }

        tv_total.setText(res.getString(R.string.purchase_total) + " " + String.format("%.02f", total_price) + AirMateApplication.get_currency_symbol(currency));
    }

    /**
     * Reuses the launching intent, so the caller gets back its own extras, including
     * purchase_type, along with result_code. Since the result is always RESULT_OK, callers must
     * read result_code to learn the outcome.
     */
    private void exit_with_result(Integer result_code) {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("result_code", result_code);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void set_loading(boolean loading) {
        // The views stay null when setup_ui never ran, so the method does nothing in that case.
        if (ll_content == null) return;
        if (ll_loading == null) return;

        if (loading == false) {
            ll_loading.setVisibility(View.GONE);
            ll_content.setVisibility(View.VISIBLE);
        }
        else {
            ll_content.setVisibility(View.GONE);
            ll_loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The final button only becomes visible after a successful sync, when final_rv is already 0.
     */
    private void handle_click_ok_final() {
        exit_with_result(final_rv);
    }

    private void handle_click_ok() {
        if (total_price <= 0)
            return;

        // The network is checked before leaving for either the shop page or the drop-in.
        if (app.is_network_available() == false) {
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
            return;
        }

        if (PurchaseType.Military_1 == purchase_type) {
            // The product is sold through the web shop page; a French device, for example, opens
            // the base URI followed by ?product=airmate-military-2&lang=fr.
            String language = Locale.getDefault().getLanguage().toLowerCase();
            handle_shop_connect("?product=airmate-military-2&lang=" + language);
        }
        else {
            // Sanitizing the price
            String total_price_str = String.format("%.02f", total_price);

            // Creating the Google Pay transaction
            TransactionInfo transaction = TransactionInfo.newBuilder()
                    .setTotalPrice(total_price_str)
                    .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                    .setCurrencyCode(currency)
                    .build();
            // The same two-decimal string goes into both the Google Pay transaction and the
            // drop-in amount, so both show one figure; TOTAL_PRICE_STATUS_FINAL marks the price as
            // not subject to change.
            GooglePaymentRequest googlePaymentRequest = new GooglePaymentRequest()
                    .transactionInfo(transaction);

            // Creating the Braintree drop-in request
            DropInRequest brainfree_payment_request = new DropInRequest()
                    .clientToken("YOUR_BRAINTREE_TOKENIZATION_KEY")
                    .googlePaymentRequest(googlePaymentRequest)
                    .disableVenmo()
                    .amount(total_price_str);
            // The drop-in's outcome comes back to onActivityResult under RESULT_CODE_PAYMENT.
            Intent braintreeIntent = brainfree_payment_request.getIntent(this);

            // Running the Braintree activity
            startActivityForResult(braintreeIntent, RESULT_CODE_PAYMENT);
        }
    }

    /**
     * Opens the URI through an implicit VIEW intent, normally a browser, and leaves this activity
     * open behind it.
     */
    private void handle_shop_connect(String shop_params) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AIRMATE_SHOP_URI + shop_params));
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == RESULT_CODE_PAYMENT ) {
            if( resultCode == RESULT_OK ) {
                // getting the payment results
                DropInResult result = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
                // A missing result, a missing nonce or an empty nonce string does nothing, so the
                // screen stays in its pre-buy state.
                if (result != null) {
                    PaymentMethodNonce nonce = result.getPaymentMethodNonce();
                    if (nonce != null) {
                        if (!nonce.getNonce().equals("")) {
                            // Shows the loading view before the background task is created.
                            set_loading(true);
                            handle_payment_success(nonce);
                        }
                    }
                }
            }
            else if( resultCode == RESULT_CANCELED ) {
                // the user cancelled the payment
            }
            else {
                // Any code other than OK or CANCELED, such as a drop-in error, brings up the error
                // view and the shop button.
                payment_issue_occured();
            }
        }
    }

    private void handle_payment_success(final PaymentMethodNonce pmn) {
        // making the purchase local
        if (this.datasyncer != null) {
            // cancel(true) may interrupt the running task, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so a replaced task never reports back.
            if (this.datasyncer.getStatus() == AsyncTask.Status.RUNNING) {
                this.datasyncer.cancel(true);
            }
            this.datasyncer = null;
        }
        this.datasyncer = new PurchaseSyncingTask();
        // The argument order must match the indices doInBackground unpacks (0 to 7). total_price
        // is boxed to a Double, and one of bundles or maps is null depending on the type.
        this.datasyncer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, pmn, total_price, purchase_type, currency, bundles, maps);

        set_loading(true);
    }

    /**
     * Called both for a failed drop-in result and for a failed sync. It returns the screen to the
     * pre-buy buttons so the user can try again, and offers the web shop as an alternative.
     */
    public void payment_issue_occured() {
        ll_btns_postbuy.setVisibility(View.GONE);
        ll_btns_prebuy.setVisibility(View.VISIBLE);
        tv_error.setVisibility(View.VISIBLE);
        btn_shop_connect.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread through the task's onPostExecute; it must hide the loading view in
     * both outcomes, or the screen would stay stuck on it.
     */
    public void done_syncing_payment(boolean success) {
        set_loading(false);
        if (success) {
            tv_error.setVisibility(View.GONE);
            btn_shop_connect.setVisibility(View.GONE);
            ll_btns_prebuy.setVisibility(View.GONE);
            ll_btns_postbuy.setVisibility(View.VISIBLE);
            tv_prompt.setTextColor(color_green);
            switch (purchase_type) {
                case PlatesBundle:
                    tv_prompt.setText(res.getString(R.string.topographic_mgmt_purchase_confirm_title));
                    tv_listing.setText(res.getString(R.string.charts_purchase_confirm_text));
                    tv_total.setVisibility(View.GONE);
                    break;

                case GeoMap:
                    tv_prompt.setText(res.getString(R.string.topographic_mgmt_purchase_confirm_title));
                    tv_listing.setText(res.getString(R.string.topographic_mgmt_purchase_confirm_text));
                    tv_total.setVisibility(View.GONE);
                    break;

                case Military_1:
                    tv_prompt.setText(res.getString(R.string.military_1_purchase_confirm_title));
                    tv_listing.setText(res.getString(R.string.military_1_purchase_confirm_text));
                    tv_total.setVisibility(View.GONE);
                    break;

                default:
                    break;

            }
            // From now on the back controls and the final button report success.
            final_rv = 0;
        }
        else {
            payment_issue_occured();
        }
    }


    /**
     * An inner task that still takes its parent and all purchase data as arguments. It stores them
     * in its own fields, which shadow the activity's, so the records use the values captured when
     * the task was started.
     */
    private class PurchaseSyncingTask extends AsyncTask<Object, String, Integer> {
        private AirMateApplication app;;
        private PurchaseActivity parent;
        private PaymentMethodNonce pmn;
        private double total_price;
        private PurchaseType purchase_type;
        private String currency;
        private ArrayList<AirMatePurchasablePlateBundle> bundles;
        private ArrayList<AirMateTopographicMap> maps;

        @Override
        protected void onPreExecute() {
            super.onPreExecute(); // don't do anything really
        }

        @Override
        protected Integer doInBackground(Object... objArray) {
            // Anything but exactly the eight arguments that handle_payment_success passes is
            // rejected.
            if (objArray.length != 8) {
                return null;
            }

            this.app = (AirMateApplication) objArray[0];
            this.parent = (PurchaseActivity) objArray[1];
            this.pmn = (PaymentMethodNonce) objArray[2];
            Double total = (Double) objArray[3];
            PurchaseType purchase_type = (PurchaseType) objArray[4];
            this.currency = (String) objArray[5];
            this.bundles = (ArrayList<AirMatePurchasablePlateBundle>) objArray[6];
            this.maps = (ArrayList<AirMateTopographicMap>) objArray[7];

            // Any missing value makes the task return -1, which onPostExecute turns into
            // done_syncing_payment(false).
            if ((app == null) || (parent == null) || (pmn == null) || (total == null) || (purchase_type == null) || (currency == null))
                return -1;

            this.total_price = total.doubleValue();
            this.purchase_type = purchase_type;

            // Only the list for the active type is required; the other one is expected to be null.
            if ((bundles == null) && (PurchaseType.PlatesBundle == this.purchase_type))
                return -1;
            if ((maps == null) && (PurchaseType.GeoMap == this.purchase_type))
                return -1;

            if (handle_payment_success(pmn) == false)
                return -1;

            return 0;
        }

        /**
         * Builds and stores the purchase records, returning false when the payment cannot be
         * recorded. The nonce is sent only with the first record, and a failure there aborts
         * before anything is added locally.
         */
        private boolean handle_payment_success(final PaymentMethodNonce pmn) {
            String pmn_str = pmn.getNonce();
            if (pmn_str.equals(""))
                return false;
            if (total_price <= 0)
                return false;

            AirMatePurchase purchase;

            // get payment type
            int payment_type = 0;
            // The drop-in's type label is trimmed and lower-cased, then matched against six
            // labels. The ordinal of the matching PaymentType is stored, and an unmatched label
            // keeps 0.
            String type_label = pmn.getTypeLabel().trim().toLowerCase();
            if (type_label.equals("paypal"))
                payment_type = PaymentType.fromString("Paypal").ordinal();
            else if (type_label.equals("google pay"))
                payment_type = PaymentType.fromString("Google Pay").ordinal();
            else if (type_label.equals("visa"))
                payment_type = PaymentType.fromString("Visa").ordinal();
            else if (type_label.equals("discover"))
                payment_type = PaymentType.fromString("Discover").ordinal();
            else if (type_label.equals("mastercard"))
                payment_type = PaymentType.fromString("Mastercard").ordinal();
            else if (type_label.equals("maestro"))
                payment_type = PaymentType.fromString("Maestro").ordinal();

            // done by bundle; only the first purchase carries the nonce and the full amount
            if (PurchaseType.PlatesBundle == purchase_type) {
                // Worked example with bundles priced 10 and 15 and a total of 25: record 0 has
                // amount_paid 25 and amount_remaining 15 and carries the nonce, while record 1 has
                // amount_paid 15 and amount_remaining 0.
                boolean b_ok = true;
                for (int i = 0; i < bundles.size(); i++) {
                    purchase = new AirMatePurchase();
                    purchase.product_id = bundles.get(i).id;
                    purchase.product_units = 0;
                    purchase.product_desc = bundles.get(i).desc;
                    purchase.ts_purchase = AirMateApplication.get_ts();
                    purchase.ts_expiration = purchase.ts_purchase + PLATES_SUBSCRIPTION_DURATION_S;
                    if (i == 0) {
                        purchase.amount_paid = total_price;
                        purchase.amount_remaining = total_price - bundles.get(i).get_price(currency);
                    }
                    else
                    {
                        purchase.amount_paid = bundles.get(i).get_price(currency);
                        purchase.amount_remaining = 0;
                    }
                    purchase.payment_type = payment_type;
                    purchase.txid = "";
                    purchase.currency = currency;
                    purchase.flags = 0;
                    purchase.synced = false;

                    String nonce = "";
                    if (i == 0)
                        nonce = pmn_str;
                    // A failed add_pcs on record 0 returns false before any local record is added.
                    // A failure on a later record is ignored, and that record is still added with
                    // app.add_purchase.
                    b_ok = app.nat_hnd.add_pcs(purchase, nonce);
                    if (b_ok == false) {
                        if (i == 0)
                            return false;
                    }
                    app.add_purchase(purchase);
                }
            }

            else if (PurchaseType.GeoMap == purchase_type) {
                boolean b_ok = true;
                for (int i = 0; i < maps.size(); i++) {
                    purchase = new AirMatePurchase();
                    purchase.product_id = maps.get(i).id;
                    purchase.product_units = 0;
                    purchase.product_desc = maps.get(i).description;
                    purchase.ts_purchase = AirMateApplication.get_ts();
                    // Map purchases use 0 as their expiration, while plate bundles add
                    // PLATES_SUBSCRIPTION_DURATION_S to the purchase timestamp.
                    purchase.ts_expiration = 0;    //does not expire
                    if (i == 0) {
                        purchase.amount_paid = total_price;
                        purchase.amount_remaining = total_price - maps.get(i).get_price(currency);
                    }
                    else
                    {
                        purchase.amount_paid = maps.get(i).get_price(currency);
                        purchase.amount_remaining = 0;
                    }
                    purchase.payment_type = payment_type;
                    purchase.txid = "";
                    purchase.currency = currency;
                    purchase.flags = 0;
                    purchase.synced = false;

                    String nonce = "";
                    if (i == 0)
                        nonce = pmn_str;
                    // The same rule applies as for bundles: only a failure on the first map, the
                    // one carrying the nonce, aborts the task.
                    b_ok = app.nat_hnd.add_pcs(purchase, nonce);
                    if (b_ok == false) {
                        if (i == 0)
                            return false;
                    }
                    app.add_purchase(purchase);
                }
            }

            else if (PurchaseType.Military_1 == purchase_type) {
                // A single record carries the whole amount and the nonce, so amount_remaining is
                // 0, and any add_pcs failure aborts before the local add.
                boolean b_ok = true;
                purchase = new AirMatePurchase();
                purchase.product_id = AIRMATE_MILITARY_1;
                purchase.product_units = 0;
                purchase.product_desc = AIRMATE_MILITARY_1;
                purchase.ts_purchase = AirMateApplication.get_ts();
                purchase.ts_expiration = purchase.ts_purchase + MILITARY_1_SUBSCRIPTION_DURATION_S;
                purchase.amount_paid = total_price;
                purchase.amount_remaining = 0;
                purchase.payment_type = payment_type;
                purchase.txid = "";
                purchase.currency = currency;
                purchase.flags = 0;
                purchase.synced = false;

                b_ok = app.nat_hnd.add_pcs(purchase, pmn_str);
                if (b_ok == false)
                    return false;

                app.add_purchase(purchase);
            }

            else {
                // Any other type, including Unknown, records nothing and reports failure.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success); // don't do anything really
            // Runs on the UI thread, so the parent's views can be updated directly; 0 means
            // success, and any other value means failure.
            if (success == 0) {
                parent.done_syncing_payment(true);
            } else {
                parent.done_syncing_payment(false);
            }
        }
    }

    private void handle_click_cancel() {
        // Always returns 1, whatever final_rv holds; the cancel button sits in the pre-buy row,
        // which is hidden once a sync succeeds.
        exit_with_result(1);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
