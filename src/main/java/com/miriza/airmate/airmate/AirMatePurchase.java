/*
 * Plain record of one purchase: product, units, amounts paid and remaining, payment type,
 * transaction id, currency, flags and purchase and expiry timestamps. synced starts false.
 */
package com.miriza.airmate.airmate;

public class AirMatePurchase {

    String product_id;
    int product_units;
    String product_desc;

    long ts_purchase;
    long ts_expiration;
    double amount_paid;
    double amount_remaining;
    int payment_type;
    String txid;
    String currency;
    int flags;

    boolean synced;

    public AirMatePurchase() {
        product_id = "";
        product_units = 0;
        product_desc = "";

        ts_purchase = 0;
        ts_expiration = 0;
        amount_paid = 0.0;
        amount_remaining = 0.0;
        payment_type = 0;
        txid = "";
        currency = "";
        flags = 0;

        synced = false;
    }


}
