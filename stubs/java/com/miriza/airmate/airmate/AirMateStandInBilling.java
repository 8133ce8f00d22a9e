/*
 * Part of the backend stand-in: billing. Nothing is ever paid here. get_prp answers the plate
 * bundles and their prices from stubs/seed/billing/plate_bundles.json (TEST PRICES); get_pcs lists
 * only the purchases recorded in the server folder's purchases.json for the device's account, which
 * no start, setting or stand-in path fills (only a test's own call may); add_pcs refuses, since no
 * payment is ever taken.
 */
package com.miriza.airmate.airmate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

class AirMateStandInBilling {

    // [account id] + the 12 get_pcs fields
    static final String PURCHASES = "purchases.json";

    static File purchases_file() {
        return new File(AirMateNativeStandIn.server_dir(), PURCHASES);
    }

    // stride 4: [id, EUR, USD, description]
    static String[] get_prp(long hnd) {
        return AirMateNativeStandIn.flat(AirMateNativeStandIn.load(new File(new File(AirMateStandInHttp.seed_dir(), "billing"), "plate_bundles.json")));
    }

    // stride 12: the account's recorded purchases
    static String[] get_pcs(long hnd, int cloud_data_only) {
        String account = AirMateNativeStandIn.user_row(AirMateNativeStandIn.dev(hnd))[0];
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String[] p : AirMateNativeStandIn.load(purchases_file()))
            if (p.length == 13 && p[0].equals(account)) out.add(Arrays.copyOfRange(p, 1, 13));
        return AirMateNativeStandIn.flat(out);
    }

    // no payment is ever taken, so nothing is recorded
    static int add_pcs(long hnd, String[] rows, String invoice_number) {
        return 1;
    }
}
