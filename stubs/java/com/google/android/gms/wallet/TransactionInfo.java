// Stand-in for Play Services Wallet, which is not served: only the members AirMate calls, plus the
// three getters that the served Braintree GooglePaymentRequest reads. It only carries the values;
// no payment is ever made through it.
package com.google.android.gms.wallet;

public final class TransactionInfo
{
    private String total_price;
    private int total_price_status;
    private String currency_code;

    private TransactionInfo()
    {
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getTotalPrice()
    {
        return total_price;
    }

    public int getTotalPriceStatus()
    {
        return total_price_status;
    }

    public String getCurrencyCode()
    {
        return currency_code;
    }

    public static final class Builder
    {
        private final TransactionInfo info = new TransactionInfo();

        private Builder()
        {
        }

        public Builder setTotalPrice(String price)
        {
            info.total_price = price;
            return this;
        }

        public Builder setTotalPriceStatus(int status)
        {
            info.total_price_status = status;
            return this;
        }

        public Builder setCurrencyCode(String code)
        {
            info.currency_code = code;
            return this;
        }

        public TransactionInfo build()
        {
            return info;
        }
    }
}
