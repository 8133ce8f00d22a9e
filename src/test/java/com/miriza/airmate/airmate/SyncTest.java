/*
 * Tests that account data syncs between two backend handles through a server folder. Before each
 * test the airmate.server.dir property points at a new temporary folder, and after it the property
 * is cleared, so every run starts with an empty server copy. Device one signs up and saves plans,
 * a past flight, a waypoint and an aircraft. Device two, a separate handle on its own folder,
 * signs in with the same nickname and must see them. It then deletes one plan and adds one with
 * sync off, and the plan lists of both devices are compared.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyncTest extends AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the account's copy starts empty: a server folder of its own
    @Before
    public void own_server_folder() throws Exception {
        System.setProperty("airmate.server.dir", tmp.newFolder("server").getPath());
    }

    @After
    public void default_server_folder() {
        System.clearProperty("airmate.server.dir");
    }

    /**
     * Each name is followed by ';', so "local" and "LSGG - LSZH" give "local;LSGG - LSZH;". A plan
     * with an empty name still adds a lone ';'.
     */
    private static String names(AirMateFlight[] fps) {
        StringBuilder sb = new StringBuilder();
        for (AirMateFlight f : fps) sb.append(f.name).append(';');
        return sb.toString();
    }

    // What one device makes with sync on reaches another device of the account; a plan
    // deleted there does not come back; a plan made with "sync flights" off stays on its device.
    @Test
    public void account_data_reaches_another_device() throws Exception {
        AirMateNativeHandle one = launch().nat_hnd;
        // The current time modulo 1000000 adds up to six digits, so repeated runs sign up
        // different nicknames.
        String nick = "sync" + System.currentTimeMillis() % 1000000;
        sign_up(one, nick, nick + "@pilots.example");
        AirMateFlight plan = new AirMateFlight(), other = new AirMateFlight();
        assertTrue(one.ufp(plan, true) && one.ufp(other, true));   // Add, sync on
        plan.name = "LSGG - LSZH";
        // The counter is increased before the second ufp call so that this save counts as a change
        // to the already saved plan.
        plan.fpl_modified++;
        assertTrue(one.ufp(plan, false));                          // the editor's save
        AirMatePastFlight flown = new AirMatePastFlight();
        assertTrue(one.pf_push(flown, true, true));
        AirMateWaypoint w = new AirMateWaypoint();
        w.name = "Farm strip";
        w.type = 88;
        assertTrue(one.uwpt(w));
        AirMateAircraft ac = new AirMateAircraft();
        ac.name = "F-HSYN";
        assertTrue(one.push_uac(ac, true));
        // Device one lists its plans before device two reads the account. The returned array is
        // not used.
        one.gfp(true, true, true, true, true);

        AirMateNativeHandle two = new AirMateNativeHandle(tmp.newFolder("two").getAbsolutePath());
        // Device two signs in with the same nickname and the password "secret", and the test
        // expects status_cs 1.
        assertEquals(1, two.ws_cs(nick, "secret", "", "", "", "", "", "", false).status_cs);
        AirMateFlight[] fps = two.gfp(true, true, true, true, true);
        assertEquals(2, fps.length);
        assertTrue(names(fps).contains("LSGG - LSZH;"));
        assertEquals(flown.ts_recorded, two.pf_get()[0].ts_recorded);
        assertEquals(1, two.nv_search_uwpt("farm strip").length);
        assertEquals("F-HSYN", two.get_uacs()[0].name);

        // The plan that was not renamed still has an empty name, so this picks it whatever order
        // gfp returned. Setting state 3 and saving with sync on is how the plan gets deleted.
        AirMateFlight gone = fps[0].name.equals("") ? fps[0] : fps[1];
        gone.state = 3;
        assertTrue(two.ufp(gone, true));
        AirMateFlight kept = new AirMateFlight();
        kept.name = "local";
        assertTrue(two.ufp(kept, false));                          // "sync flights" off
        // Device two lists its local plan and the renamed one, without the deleted plan. Device
        // one lists only the renamed plan, so neither the deleted plan nor "local" reached it.
        assertEquals("local;LSGG - LSZH;", names(two.gfp(true, true, false, true, true)));
        assertEquals("LSGG - LSZH;", names(one.gfp(true, true, true, true, true)));
    }
}
