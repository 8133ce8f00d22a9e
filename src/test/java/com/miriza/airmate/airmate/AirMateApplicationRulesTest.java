/*
 * Checks the static rules in AirMateApplication that the start screens and flight screens use:
 * comparing AIRAC cycles and stepping them back a cycle, comparing version strings, checking data
 * files by existence and MD5, and converting units with their display strings. Each assertion
 * pairs an input with its expected result.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the start and the flight screens rest on: AIRAC cycles, data-file checks, units. */
public class AirMateApplicationRulesTest extends AppTestBase {

    @Test
    public void airac_cycles_compare_and_step_back_across_years() {
        // airac_gt returns 1, 0 or -1. Two-digit years compare first, so 2601 is later than 1904,
        // and an empty cycle compares as equal.
        assertEquals(1, AirMateApplication.airac_gt("2601", "1904"));
        assertEquals(0, AirMateApplication.airac_gt("1904", "1904"));
        assertEquals(-1, AirMateApplication.airac_gt("1813", "1904"));
        assertEquals(0, AirMateApplication.airac_gt("", "1904"));
        assertEquals("2603", AirMateApplication.dec_airac("2604"));
        assertEquals("2014", AirMateApplication.dec_airac("2101"));   // 2020 had 14 cycles
        // Stepping back from the first cycle of a year gives the last cycle of the year before:
        // 2601 becomes 2513.
        assertEquals("2513", AirMateApplication.dec_airac("2601"));
        // Versions compare number by number, not as text: 6 is less than 10, so 1.6.1 comes before
        // 1.10. A missing trailing part counts as 0, so 1.6 equals 1.6.0.
        assertTrue(AirMateApplication.compare_version_numbers("1.6.1", "1.10") < 0);
        assertEquals(0, AirMateApplication.compare_version_numbers("1.6", "1.6.0"));
    }

    @Test
    public void data_file_check_needs_the_file_and_its_md5() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "f.bin"))) {
            out.write("abc".getBytes("US-ASCII"));
        }
        // The MD5 of the three bytes "abc" that were just written.
        String md5_abc = "900150983cd24fb0d6963f7d28e17f72";
        assertTrue(AirMateApplication.check_internal_storage_file(dir.getPath(), "f.bin", md5_abc));
        // With an empty checksum, an existing file passes; a missing file or a directory does not.
        assertTrue(AirMateApplication.check_internal_storage_file(dir.getPath(), "f.bin", ""));
        assertFalse(AirMateApplication.check_internal_storage_file(dir.getPath(), "f.bin", "68a811d3e8f97746cc23af8081fbcdcd"));
        assertFalse(AirMateApplication.check_internal_storage_file(dir.getPath(), "missing.bin", ""));
        assertTrue(new File(dir, "a_dir").mkdir());
        assertFalse(AirMateApplication.check_internal_storage_file(dir.getPath(), "a_dir", ""));
    }

    @Test
    public void units_convert_from_the_stored_ones_and_back() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Under unit "1", a distance of 100 becomes 185.2 (factor 1.852); under unit "2",
        // converting to local and back gives 100 again.
        assertEquals(185.2, AirMateApplication.get_distance_local(100, "1"), 1e-9);
        assertEquals(100, AirMateApplication.get_distance_global(AirMateApplication.get_distance_local(100, "2"), "2"), 1e-9);
        // Unit "1" converts feet to metres (10000 × 0.3048 = 3048); unit "0" leaves the value
        // unchanged.
        assertEquals(3048, AirMateApplication.get_alt_local(10000, "1"), 1e-9);
        assertEquals(10000, AirMateApplication.get_alt_local(10000, "0"), 1e-9);
        // 1000 ft/min is 5.08 m/s, and get_vs_global turns it back into 1000.
        assertEquals(5.08, AirMateApplication.get_vs_local(1000, "1"), 1e-9);
        assertEquals(1000, AirMateApplication.get_vs_global(5.08, "1"), 1e-9);
        // Display strings: 18520 m shows as 10 NM, 3704 m as 3.7 km, a negative distance as "--",
        // 304.8 m as 1000 ft, and 51.4444 m/s as 100 kt.
        assertEquals("10 " + res.getString(R.string.app_unit_distance_nm_ab),
                AirMateApplication.get_distance_str(res, "0", 18520));
        assertEquals("3.7 " + res.getString(R.string.app_unit_distance_km_ab),
                AirMateApplication.get_distance_str(res, "1", 3704));
        assertEquals("-- " + res.getString(R.string.app_unit_distance_km_ab),
                AirMateApplication.get_distance_str(res, "1", -1));
        assertEquals("1000 " + res.getString(R.string.settings_length_unit_feet_ab),
                AirMateApplication.get_altitude_str(res, "0", 304.8));
        assertEquals("100 " + res.getString(R.string.app_unit_speed_kt_ab),
                AirMateApplication.get_speed_str(res, "0", 51.4444, false));
    }
}
