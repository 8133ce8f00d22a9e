/*
 * Enumerates payment methods, each with a display text, and maps back to a constant either from
 * that text, ignoring case, or from the constant's declaration position.
 */
package com.miriza.airmate.airmate;

import java.util.EnumSet;

public enum PaymentType {
    Paypal("Paypal"),
    Creditcard("Credit card"),
    AppleStore("Apple Store"),
    Visa("Visa"),
    Discover("Discover"),
    MasterCard("Mastercard"),
    Maestro("Maestro"),
    GooglePay("Google Pay"),
    Reserved1("reserved for extension 1"),
    Reserved2("reserved for extension 2"),
    OnAccountToBeInvoiced("on account/to be invoiced"),
    OnExternalShopOfAPartner("on external shop of a parner"),
    Check("Check"),
    Reserved3("reserved for extension 3"),
    WireTransfer("wire transfer"),
    Voucher("using a voucher");

    private String text;

    PaymentType(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Compares against the display text, not the constant name: "credit card" returns Creditcard
     * but "Creditcard" returns null, as do null and unknown input.
     */
    public static PaymentType fromString(String text) {
        for (PaymentType pt : PaymentType.values()) {
            if (pt.text.equalsIgnoreCase(text)) {
                return pt;
            }
        }

        return null;
    }

    /**
     * Positions follow declaration order, 0 to 15, e.g. 0 gives Paypal and 7 gives GooglePay; 16
     * or -1 return null, and reordering the constants changes the mapping.
     */
    public static PaymentType fromOrdinal(int pos) {
        for(PaymentType pt : EnumSet.allOf(PaymentType.class)) {
            if(pt.ordinal() == pos) {
                return pt;
            }
        }

        return null;
    }
}
