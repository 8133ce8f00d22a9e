// Stand-in for the Braintree drop-in library's payment screen, which is not served. Billing here
// answers unpaid: the screen finishes at once with the drop-in's error result (RESULT_FIRST_USER):
// the payment could not be taken, and no payment method ever comes back.
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class DropInActivity extends Activity
{
    @Override
    protected void onCreate(Bundle saved_state)
    {
        super.onCreate(saved_state);
        Log.i("DropInActivity", "payment not available (stand-in), amount " + getIntent().getStringExtra(DropInRequest.EXTRA_AMOUNT) + ": not paid");
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
