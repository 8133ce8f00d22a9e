// Stand-in for Play Services Wallet, which is not served: only the members AirMate calls.
package com.google.android.gms.wallet;

public final class WalletConstants
{
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;

    private WalletConstants()
    {
    }
}
