// Stand-in for the Braintree drop-in library, which is not served: only the members AirMate calls.
// The stand-in never creates a result, so no payment nonce reaches the app; the class is Parcelable
// because the app reads it as a parcelable extra.
package com.braintreepayments.api.dropin;

import android.os.Parcel;
import android.os.Parcelable;

import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInResult implements Parcelable
{
    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";

    private PaymentMethodNonce payment_method_nonce;

    public DropInResult()
    {
    }

    protected DropInResult(Parcel in)
    {
        payment_method_nonce = in.readParcelable(PaymentMethodNonce.class.getClassLoader());
    }

    public PaymentMethodNonce getPaymentMethodNonce()
    {
        return payment_method_nonce;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(payment_method_nonce, flags);
    }

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>()
    {
        @Override
        public DropInResult createFromParcel(Parcel in)
        {
            return new DropInResult(in);
        }

        @Override
        public DropInResult[] newArray(int size)
        {
            return new DropInResult[size];
        }
    };
}
