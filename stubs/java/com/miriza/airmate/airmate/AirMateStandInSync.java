/*
 * Part of the backend stand-in (see AirMateNativeStandIn): the account's copy of the plans, flown
 * flights, user waypoints and aircraft, on the server folder under sync/<account id>/ (the same
 * files and rows as the device's), with deleted.json, the [file, key] of every row deleted with
 * sync on, so that it does not come back.
 *
 * A write or deletion made with its sync flag on reaches the account at once (push, drop). gfp
 * merges each kind whose sync flag is on: rows the account deleted leave the device, the account's
 * other rows come to it, and where both hold a row the newer one (by the row's modification time)
 * replaces the other. Rows only the device holds stay there (made with sync off), but for user
 * waypoints, whose calls carry no flag: the merge takes them to the account. Deletions without a
 * flag (dwpt, pf_del) wait in the device's standin/deleted.json for the merge of their kind.
 */
package com.miriza.airmate.airmate;

import java.io.File;
import java.util.ArrayList;

import static com.miriza.airmate.airmate.AirMateNativeStandIn.account_of;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.load;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.num;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.put_row;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.remove_row;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.save;
import static com.miriza.airmate.airmate.AirMateNativeStandIn.server_dir;

class AirMateStandInSync {

    static final String DELETED = "deleted.json";

    // the account's folder, null without an account
    private static File account_dir(AirMateNativeStandIn.Device d) {
        String[] a = account_of(d);
        return a == null ? null : new File(server_dir(), "sync" + File.separator + a[0]);
    }

    // a row written with sync on: the account holds it too
    static void push(AirMateNativeStandIn.Device d, String file, int key, String[] row) {
        File dir = account_dir(d);
        if (dir == null) return;
        ArrayList<String[]> rows = load(new File(dir, file));
        put_row(rows, key, row);
        save(new File(dir, file), rows);
    }

    // a row deleted with sync on: the account drops it and keeps its key
    static void drop(AirMateNativeStandIn.Device d, String file, int key, String id) {
        File dir = account_dir(d);
        if (dir == null) return;
        ArrayList<String[]> rows = load(new File(dir, file));
        remove_row(rows, key, id);
        save(new File(dir, file), rows);
        ArrayList<String[]> deleted = load(new File(dir, DELETED));
        deleted.add(new String[] {file, id});
        save(new File(dir, DELETED), deleted);
    }

    // a deletion whose call has no sync flag waits for the next merge of its kind
    static void later_drop(AirMateNativeStandIn.Device d, String file, String id) {
        if (account_dir(d) == null) return;
        ArrayList<String[]> queue = load(d.f(DELETED));
        queue.add(new String[] {file, id});
        save(d.f(DELETED), queue);
    }

    // brings the device's rows of one kind (keyed by column key, modified at column ts, -1 for
    // rows that are never modified) in line with the account's
    static void merge(AirMateNativeStandIn.Device d, String file, int key, int ts, boolean push_own) {
        File dir = account_dir(d);
        if (dir == null) return;
        ArrayList<String[]> queue = load(d.f(DELETED)), waiting = new ArrayList<String[]>();
        for (String[] q : queue) {
            if (q[0].equals(file)) drop(d, file, key, q[1]);
            else waiting.add(q);
        }
        save(d.f(DELETED), waiting);
        ArrayList<String[]> mine = load(d.f(file)), theirs = load(new File(dir, file));
        for (String[] g : load(new File(dir, DELETED)))
            if (g[0].equals(file)) remove_row(mine, key, g[1]);
        for (int i = 0; i < theirs.size(); i++) {
            String[] t = theirs.get(i), m = null;
            for (String[] r : mine)
                if (r[key].equals(t[key])) m = r;
            if (m != null && ts >= 0 && num(m[ts]) > num(t[ts])) theirs.set(i, m);
            else if (m == null || ts >= 0 && num(t[ts]) > num(m[ts])) put_row(mine, key, t);
        }
        if (push_own)
            for (String[] m : mine) put_row(theirs, key, m);
        save(d.f(file), mine);
        save(new File(dir, file), theirs);
    }
}
