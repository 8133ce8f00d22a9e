// Stand-in for the Braintree drop-in library, which is not served: only the members AirMate calls.
// Billing here answers unpaid: the intent opens DropInActivity, which ends at once with
// RESULT_CANCELED, so no payment nonce ever reaches the app.
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

import com.braintreepayments.api.models.GooglePaymentRequest;

public class DropInRequest
{
    static final String EXTRA_AMOUNT = "com.braintreepayments.api.dropin.EXTRA_AMOUNT";

    private String client_token;
    private String amount;
    private GooglePaymentRequest google_payment_request;
    private boolean venmo_enabled = true;

    public DropInRequest()
    {
    }

    public DropInRequest clientToken(String client_token)
    {
        this.client_token = client_token;
        return this;
    }

    public DropInRequest amount(String amount)
    {
        this.amount = amount;
        return this;
    }

    public DropInRequest googlePaymentRequest(GooglePaymentRequest request)
    {
        this.google_payment_request = request;
        return this;
    }

    public DropInRequest disableVenmo()
    {
        this.venmo_enabled = false;
        return this;
    }

    // The amount travels along so the screen shows what was asked; the rest is not used.
    public Intent getIntent(Context context)
    {
        return new Intent(context, DropInActivity.class).putExtra(EXTRA_AMOUNT, amount);
    }
}
