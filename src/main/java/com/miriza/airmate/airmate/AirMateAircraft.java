/*
 * Holds every field of an aircraft and turns it into the flat string row the backend stores.
 * get_serialized writes the fields at fixed offsets, converting numbers with toString and fuel
 * types to their ids. The extra performance values live in an insertion-ordered map that is
 * flattened into one "key=value;..." field; set_performance parses that form back. Static helpers
 * place type images under the app's files directory, keyed by the upper-cased type code, and ask
 * the backend for an image URL.
 */
package com.miriza.airmate.airmate;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user aircraft (get_uacs / push_uac) or an aircraft type of the catalogue (get_artps,
 * get_acpprof). Speeds, lengths and altitudes are kept in global units, fuel in fuel_unit.
 */
public class AirMateAircraft {

    /**
     * The ids are the numbers get_serialized writes for fueltype and alt_fueltype, and the numbers
     * fromInt maps back.
     */
    public enum FuelType {
        Unknown(0), Avgas(1), Mogas(2), JetA(3), JetA1(4), JetB(5), Ul91(6);

        private final int id;

        FuelType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * null for an id no fuel type has (callers fall back to Unknown).
         */
        public static FuelType fromInt(int id) {
            // Linear search over the declared constants; any id outside 0..6 finds nothing.
            for (FuelType t : values())
                if (t.id == id) return t;
            return null;
        }
    }

    // directory of the aircraft type images under filesDir
    private static final String ACFT_IMG_DIR = "aircrafts";

    /**
     * Every field has a non-null default, so a fresh object serializes without null strings unless
     * a caller assigns one.
     */
    public String code = "";
    public String home_apt = "";
    public String manufacturer = "";
    public String name = "";
    public String model_name = "";
    public String type = "";
    public String engine = "";
    public int nb_engines = 0;
    public double weight = 0;
    public int seats = 0;
    public double ceiling = 0;
    public double fuelcapacity = 0;
    public double ts_created = 0;
    public double ts_modified = 0;
    public String description = "";
    public String serial_number = "";
    public String category = "";
    public String color = "";
    public String geoindex = "";
    public String equipment = "";
    public String surveillance = "";
    public String pbn = "";
    public String additional_radio = "";
    public String wake_turbulence = "";
    public String survival = "";
    public int jackets = 0;
    public int dinguies = 0;
    public double cost = 0;
    public String currency = "";
    public double default_alt = 0;
    /**
     * Must stay non-null: get_serialized calls getId on both fuel type fields.
     */
    public FuelType fueltype = FuelType.Unknown;
    public FuelType alt_fueltype = FuelType.Unknown;
    public int fuel_unit = 0;
    public double fuel_taxi = 0;
    public double fuel_landing = 0;
    public double climb_speed = 0;
    public int climb_type = 0;
    public double climb_vs = 0;
    public double climb_flow = 0;
    public double cruise_speed = 0;
    public int cruise_type = 0;
    public double cruise_flow = 0;
    public String endurance = "";
    public double range = 0;
    public double descent_speed = 0;
    public int descent_type = 0;
    public double descent_vs = 0;
    public double descent_flow = 0;
    public double glide_speed = 0;
    public double glide_ratio = 0;
    public double min_takeoff_roll = 0;
    public double min_takeoff_dist = 0;
    public double min_landing_roll = 0;
    public double min_landing_dist = 0;
    public double empty_weight = 0;
    public double mtow = 0;
    public int access_rights = 0;
    public String password = "";
    public int flags = 0;
    public String picture = "";
    public String wb = "";
    public String additional_data = "";
    public String string1 = "";
    public String string2 = "";
    public String string3 = "";
    public String string4 = "";
    public String string5 = "";
    public int int_1 = 0;
    public int int_2 = 0;
    public int int_3 = 0;
    public int int_4 = 0;
    public int int_5 = 0;
    public String weight_class = "";   // catalogue only, not serialized

    // extra performance values (e.g. stall speeds), serialized as "key=value;key=value"
    private LinkedHashMap<String, String> performance = new LinkedHashMap<String, String>();

    public AirMateAircraft() {
    }

    /**
     * "" for a key that was never set.
     */
    public String get_perf(String key) {
        // A missing key and a key stored as "" read the same.
        String v = performance.get(key);
        return (v == null) ? "" : v;
    }

    public void set_perf(String key, String value) {
        // LinkedHashMap keeps first-insertion order, so re-setting an existing key changes its
        // value but keeps its place in the serialized string.
        performance.put(key, value);
    }

    /**
     * Replaces the performance values with the serialized form read back from the backend.
     */
    public void set_performance(String serialized) {
        // Clearing first makes the map match the given string exactly; null leaves it empty.
        performance.clear();
        if (serialized == null) return;
        // Example "a=1;b=;=x;c=d=e;f": a maps to "1", b maps to "", "=x" is skipped (empty key), c
        // maps to "d=e" (split at the first '='), and "f" is skipped (no '=').
        for (String item : serialized.split(";")) {
            int eq = item.indexOf('=');
            if (eq <= 0) continue;
            performance.put(item.substring(0, eq), item.substring(eq + 1));
        }
    }

    private String get_performance() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : performance.entrySet()) {
            // A separator goes before every entry except the first; an empty map gives "". A value
            // containing ';' would be split into separate items when read back.
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * The 73-field row that get_uacs reads back, same offsets.
     */
    public String[] get_serialized() {
        // Indexes 0 through 72, matching the row layout of get_uacs.
        String[] rv = new String[73];

        rv[0]  = code;
        rv[1]  = home_apt;
        rv[2]  = manufacturer;
        rv[3]  = name;
        rv[4]  = model_name;
        rv[5]  = type;
        rv[6]  = engine;
        rv[7]  = Integer.toString(nb_engines);
        rv[8]  = Double.toString(weight);
        rv[9]  = Integer.toString(seats);
        rv[10] = Double.toString(ceiling);
        rv[11] = Double.toString(fuelcapacity);
        rv[12] = Double.toString(ts_created);
        rv[13] = Double.toString(ts_modified);
        rv[14] = description;
        rv[15] = serial_number;
        rv[16] = category;
        rv[17] = color;
        rv[18] = geoindex;
        rv[19] = equipment;
        rv[20] = surveillance;
        rv[21] = pbn;
        rv[22] = additional_radio;
        rv[23] = wake_turbulence;
        rv[24] = survival;
        rv[25] = Integer.toString(jackets);
        rv[26] = Integer.toString(dinguies);
        rv[27] = Double.toString(cost);
        rv[28] = currency;
        rv[29] = Double.toString(default_alt);
        // Fuel types are written as their numeric ids, not their names.
        rv[30] = Integer.toString(fueltype.getId());
        rv[31] = Integer.toString(alt_fueltype.getId());
        rv[32] = Integer.toString(fuel_unit);
        rv[33] = Double.toString(fuel_taxi);
        rv[34] = Double.toString(fuel_landing);
        rv[35] = Double.toString(climb_speed);
        rv[36] = Integer.toString(climb_type);
        rv[37] = Double.toString(climb_vs);
        rv[38] = Double.toString(climb_flow);
        rv[39] = Double.toString(cruise_speed);
        rv[40] = Integer.toString(cruise_type);
        rv[41] = Double.toString(cruise_flow);
        rv[42] = endurance;
        rv[43] = Double.toString(range);
        rv[44] = Double.toString(descent_speed);
        rv[45] = Integer.toString(descent_type);
        rv[46] = Double.toString(descent_vs);
        rv[47] = Double.toString(descent_flow);
        rv[48] = Double.toString(glide_speed);
        rv[49] = Double.toString(glide_ratio);
        rv[50] = Double.toString(min_takeoff_roll);
        // Offsets follow the row layout rather than the field declaration order: 51 is the landing
        // roll and 52 the takeoff distance.
        rv[51] = Double.toString(min_landing_roll);
        rv[52] = Double.toString(min_takeoff_dist);
        rv[53] = Double.toString(min_landing_dist);
        rv[54] = Double.toString(empty_weight);
        rv[55] = Double.toString(mtow);
        rv[56] = Integer.toString(access_rights);
        rv[57] = password;
        rv[58] = Integer.toString(flags);
        rv[59] = picture;
        // All performance entries are flattened into this single field.
        rv[60] = get_performance();
        rv[61] = wb;
        rv[62] = additional_data;
        rv[63] = string1;
        rv[64] = string2;
        rv[65] = string3;
        rv[66] = string4;
        rv[67] = string5;
        rv[68] = Integer.toString(int_1);
        rv[69] = Integer.toString(int_2);
        rv[70] = Integer.toString(int_3);
        rv[71] = Integer.toString(int_4);
        rv[72] = Integer.toString(int_5);

        return rv;
    }

    //----------------------------------------------------------------------------------------------
    // aircraft type images: files/aircrafts/<CODE>.gif

    public static boolean ensure_acft_dir_exists(Context ctx) {
        File dir = new File(ctx.getFilesDir(), ACFT_IMG_DIR);
        // mkdirs returns false for a directory that already exists, so isDirectory is tested first
        // to report success in that case.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * "" for an empty code. The directory is made if needed, so a download can write there.
     */
    public static String get_acft_img_path(Context ctx, String code) {
        // Trimming and upper-casing make "ab12 " and "AB12" share one file.
        code = code.trim().toUpperCase();
        if (code.equals("")) return "";
        // Making the directory is a side effect of every path lookup, including the one done by
        // check_image_acft.
        ensure_acft_dir_exists(ctx);
        return new File(new File(ctx.getFilesDir(), ACFT_IMG_DIR), code + ".gif").getAbsolutePath();
    }

    /**
     * The backend gives the image URL of a type code; "" when it has none.
     */
    public static String get_acft_img_url(AirMateApplication app, String code) {
        code = code.trim().toUpperCase();
        if (code.equals("")) return "";
        // The same normalisation as for the file path, so the URL and the local file refer to one
        // code.
        return app.nat_hnd.get_acpfiur(code);
    }

    /**
     * true if the type image is on the device; not_empty also rejects an empty file (a failed
     * download).
     */
    public static boolean check_image_acft(Context ctx, String code, boolean not_empty) {
        String path = get_acft_img_path(ctx, code);
        if (path.equals("")) return false;
        File f = new File(path);
        // false for a missing path and for a directory of that name.
        if (!f.isFile()) return false;
        // With not_empty false, any existing file counts, even one of zero bytes.
        return !not_empty || f.length() > 0;
    }
}
