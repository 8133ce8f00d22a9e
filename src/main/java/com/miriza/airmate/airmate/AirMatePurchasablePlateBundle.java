/*
 * Describes a plate bundle offered for sale, with one price per currency code.
 */
package com.miriza.airmate.airmate;

import java.util.HashMap;

public class AirMatePurchasablePlateBundle {
    String id;
    String desc;
    private HashMap<String,Double> prices;

    public AirMatePurchasablePlateBundle() {
        id = "";
        desc = "";
        prices = new HashMap<String, Double>();
    }

    public void set_price(String currency, double value) {
        prices.put(currency, value);
    }

    /**
     * Returns -1 when no price was set for that currency, so a real price of 0 stays
     * distinguishable.
     */
    public double get_price(String currency) {
        Double d_price = prices.get(currency);
        if(d_price == null)
            return -1;

        return (double)d_price;
    }

}
