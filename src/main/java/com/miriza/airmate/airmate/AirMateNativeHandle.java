/*
 * Wraps a native library behind one long handle. The constructor passes an app id and a random
 * 36-character UUID string to am_init, and most public methods then hand that handle to a matching
 * private native method. Replies come back as flat String arrays. The Java side checks their
 * length and slices them into fixed-width records (6, 12, 17, 40 fields and so on), parsing
 * numbers into model objects such as AirMateAirport, AirMateChart or AirMateWaypoint. The
 * last_ws_rv field carries a status code from a few fetch calls to get_last_ws_rv, and the
 * synchronized methods share this object's lock. Create the object, test init_failed, call the
 * wrappers, and call release last.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

public class AirMateNativeHandle {
	/**
	 * Status left by the latest get_apt_dat, ws_sr, get_rfw or get_ar call and read back through
	 * get_last_ws_rv. It stays -1 until one of those runs, and other wrappers never touch it, so
	 * it describes only the most recent of those four calls.
	 */
	private int last_ws_rv = -1;
	/**
	 * Native handle from am_init, with 0 meaning none. get_user_status, init_failed and release
	 * test for 0, and the other wrappers pass whatever value it holds to native code, including 0
	 * after release.
	 */
	private long native_hnd = 0;
	private static final boolean DELAY_INTERPRET_FLIGHTPLANS_ROUTE = true;
	/**
	 * UUID.toString yields 8-4-4-4-12 hex groups with hyphens, which is 36 characters, so this
	 * matches the normal length of the id sent to am_init.
	 */
	public static final int AIRMATE_UUID_LEN = 36;
	/**
	 * Subdirectory of the app's internal files dir that holds profile-view files. check_pvf,
	 * get_missing_pview_tiles and get_pview_tiles build their paths from it.
	 */
	public static final String PVIEW_DIRNAME = "profile";
	public static final String MBTILESDB_NAME = "base.ambtiles";
	public static final String MBTILESDB_MD5  = "68a811d3e8f97746cc23af8081fbcdcd";
	public static final String ADB_NAME       = "adb.db";
	public static final String ADB_MD5        = "18161a249fb5e58cd24023c717ed3598";
	public static final String ADB_AIRAC      = "1904";
	/**
	 * Subdirectory of the internal files dir where georeferenced plate files are stored as
	 * <airport>.dat. dl_gfdf, get_gfdf_fname and pull_gfdf all build the same path from it.
	 */
	private static final String SUBDIR_GEOREF_DATFILES = "geodata";
	
	static {
		// Runs once when the class is first initialised, before any native method can be called.
		// If the library cannot be loaded the class fails to initialise with an
		// UnsatisfiedLinkError.
		System.loadLibrary("airmate_native");
	}
	
	/**
	 * Nothing is checked here. If am_init returns 0 the object still exists, and callers must test
	 * init_failed before relying on it.
	 */
	public AirMateNativeHandle(String appid) {
		UUID uuid = UUID.randomUUID();
		String uuid_str = uuid.toString();
		
		// Guard only: a standard UUID string is already 36 characters, so substring normally never
		// runs.
		if (uuid_str.length() != AIRMATE_UUID_LEN)
			uuid_str = uuid_str.substring(0, AIRMATE_UUID_LEN);
		native_hnd = am_init(appid,uuid_str);
	}
	
	private native long am_init(String client_id, String airmate_client_uuid);
	private native void am_release(long hnd);
	
	/**
	 * Any negative native code is collapsed to -1, and so is a missing handle, so callers cannot
	 * tell those failures apart. Non-negative statuses pass through unchanged.
	 */
	public int get_user_status() {
		int rv;
		if (native_hnd == 0) return -1;
		rv = am_get_user_status(native_hnd);
		if (rv < 0) rv = -1;
		return rv;
	}
	private native int am_get_user_status(long hnd);
	
	/**
	 * Plain pass-throughs of the native integers, with no handle check.
	 */
	public int get_sn() { return am_get_sn(native_hnd); }
	private native int am_get_sn(long hnd);
	public int get_sq() { return am_get_sq(native_hnd); }
	private native int am_get_sq(long hnd);
	
	/**
	 * Reads the same country rows that get_country_tiles_elevation parses, but keeps only the text
	 * before the first '|'. For example, a row "FR|EU|..." gives "FR". An empty reply returns null
	 * rather than an empty array.
	 */
	public String[] get_country_codes() {
		String[] rv_arr;
		String[] rv;
		String[] result;
		int i;
		
		rv_arr = am_get_cdata(native_hnd);
		if (rv_arr.length == 0)
			return null;
		result = new String[rv_arr.length];
		for (i=0; i<rv_arr.length; i++) {
			// The '|' must be escaped because split takes a regex. split drops trailing empty
			// strings, so a row made only of '|' characters yields an empty array, and the whole
			// method returns null.
			rv = rv_arr[i].split("\\|");
			if (rv.length == 0)
				return null;
			result[i] = rv[0]; 
		}
		
		return result;
	}
	
	/**
	 * Six fields per airport, in the order name, city, country code, country, latitude, longitude.
	 * For example, a 12-string reply gives two airports. An empty reply, or a length that is not a
	 * multiple of 6, returns null.
	 */
	public AirMateAirport[] get_airports_basic_data() {
		AirMateAirport[] rv_arr;
		AirMateAirport a;
		String[] result_arr = am_get_ap_bdata(native_hnd);	
		int i;
		int rname, rcity, rcc, rcountry, rlat, rlon;
		
		if (result_arr.length == 0)
			return null;
		
		// A length that is not a multiple of 6 would misalign every record after the break, so the
		// whole reply is rejected.
		if (result_arr.length % 6 != 0)
			return null; // sanity check
		
		rv_arr = new AirMateAirport[result_arr.length / 6];
		for (i=0; i<rv_arr.length; i++) {
			int offs = i * 6;
			
			rname    = offs + 0;
			rcity    = offs + 1;
			rcc      = offs + 2;
			rcountry = offs + 3;
			rlat     = offs + 4;
			rlon     = offs + 5;
			
			// The constructor takes name, country code, city and country, which is not the reply
			// order. The name and code are trimmed and upper-cased, while city and country are
			// only trimmed.
			a = new AirMateAirport(result_arr[rname].trim().toUpperCase(),
								   result_arr[rcc].trim().toUpperCase(),
								   result_arr[rcity].trim(),
								   result_arr[rcountry].trim());
			// Both coordinates share one try block, so if either fails both are reset to 0 rather
			// than keeping a half-parsed position.
			try {
				a.latitude  = Double.parseDouble(result_arr[rlat]);
				a.longitude = Double.parseDouble(result_arr[rlon]);
			} catch (Exception e) {
				a.latitude  = 0;
				a.longitude = 0;
			}
			
			rv_arr[i] = a;
		}
		return rv_arr;
	}
	private native String[] am_get_ap_bdata(long hnd);
	
	private native String[] am_get_cdata(long hnd);
	
	/**
	 * Returns the native result code unchanged, with all eleven values forwarded in the same
	 * order.
	 */
	public int push_aptr(String icao, String company, int fuel_type, String currency, String comment, double price, double unit, double weight, String report_ts, String geoindex) {
		return am_push_aptr(native_hnd, icao, company, fuel_type, currency, comment, price, unit, weight, report_ts, geoindex);
	}
	private native int am_push_aptr(long hnd, String icao, String company, int fuel_type, String currency, String comment, double price, double unit, double weight, String report_ts, String geoindex);
	
	/**
	 * The register flag travels as 1 or 0. A reply that is not exactly two strings returns null.
	 * Otherwise the first string is the numeric id and the second goes into the user object
	 * unchanged.
	 */
	public AirMateUser ws_cs(String nick, String password, String country, String email, String home, String device, String platform, String language, boolean register) {
		String[] rv;
		
		rv = am_ws_cs(native_hnd, nick, password, country, email, home, device, platform, language, (register ? 1 : 0));
		if (rv.length != 2)
			return null;
		
		int id;
		// A non-numeric id becomes 0 instead of failing the call, so a returned AirMateUser can
		// carry id 0.
		try             { id = Integer.parseInt(rv[0]); }
		catch (Exception e) { id = 0; }
		return new AirMateUser(-1, id, rv[1]);
	}
	private native String[] am_ws_cs(long hnd, String nick, String password, String country, String email, String home, String device, String platform, String language, int register);
	
	/**
	 * Only a reply of exactly seven strings is returned. A null reply or any other count gives
	 * null.
	 */
	public String[] ws_cu() {
		String[] rv;

		rv = am_ws_cu(native_hnd);
		if (rv == null)
			return null;
		if (rv.length != 7)
			return null;
		return rv;

	}
	private native String[] am_ws_cu(long hnd);
	
	public String get_user_email() { return am_get_email(native_hnd); }
	private native String am_get_email(long hnd);
	public String get_user_name() { return am_get_name(native_hnd); }
	private native String am_get_name(long hnd);
	
	/**
	 * Maps any nonzero native result to 1 and zero to 0.
	 */
	public int ws_saa(String password) {
		return (am_ws_saa(native_hnd, password) != 0) ? (1) : (0);
	}
	private native int am_ws_saa(long hnd, String password);
	
	public int ws_ca(String password) {
		return am_ws_ca(native_hnd, password);
	}
	private native int am_ws_ca(long hnd, String password);
	
	/**
	 * Returns the native array as is, with no length or null check.
	 */
	public String[] get_user() { return am_get_user(native_hnd); }
	private native String[] am_get_user(long hnd);
	
	// on error returns null
	public ArrayList<AirMateSummaryGeneralData> get_nbit(int access_type, String identifier) {
		// access_type must be 0 or 1. A one-string reply is treated as an error and returns null,
		// an empty reply gives an empty list, and otherwise the reply is read as 17-field records.
		// For example, 34 strings give up to two entries.
		ArrayList<AirMateSummaryGeneralData> rv = new ArrayList<AirMateSummaryGeneralData>();
		String[] result_arr;
		AirMateSummaryGeneralData c;
		
		boolean invalid;
		int i;
		
		if (access_type < 0 || access_type > 1)
			return null;
		
		result_arr = am_get_nbit(native_hnd, identifier, "1123456021", access_type);
		if (result_arr == null)
			return null;
		
		// A single string cannot hold a 17-field record, so it is taken as a native error marker
		// before the modulo test runs.
		if (result_arr.length == 1)
			return null;
		
		if (result_arr.length == 0)
			return rv;
		
		// Any leftover fields mean the record boundaries are unknown, so the whole reply is
		// rejected rather than read out of step.
		if (result_arr.length % 17 != 0)
			return null; // sanity check
		
		
		for (i=0; i<result_arr.length; i+=17) {
			int r = 0;
			
			c = new AirMateSummaryGeneralData();
			
			invalid = true;
			// All 17 fields are read inside one try. A single bad integer or long drops just that
			// record, and the loop still moves on by 17.
			try {
				r = 0;             c.id               = Integer.parseInt(result_arr[i+r]);
				r++;               c.subscriber_id	  = Integer.parseInt(result_arr[i+r]);
				r++;               c.nickname		  = result_arr[i+r];
				r++;               c.data_type        = result_arr[i+r];
				r++;               c.identifier       = result_arr[i+r];
				r++;               c.ts_creation      = Long.parseLong(result_arr[i+r]);
				r++;               c.ts_updated	      = Long.parseLong(result_arr[i+r]);
				r++;               c.geoindex		  = result_arr[i+r];
				r++;               c.desc			  = result_arr[i+r];
				r++;               c.data_format	  = Integer.parseInt(result_arr[i+r]);
				r++;               c.picture_format   = Integer.parseInt(result_arr[i+r]);
				r++;               c.state			  = Integer.parseInt(result_arr[i+r]);
				r++;               c.access_rights	  = Integer.parseInt(result_arr[i+r]);
				r++;               c.flags			  = Integer.parseInt(result_arr[i+r]);
				r++;               c.index1           = result_arr[i+r];
				r++;               c.index2           = result_arr[i+r];
				r++;               c.index3           = result_arr[i+r];
				
				invalid = false;
			}catch (Exception e) {
				invalid = true;
			}
			
			if (!invalid)
				rv.add(c);
		}
		return rv;
	}
	private native String[] am_get_nbit(long hnd, String index, String cc, int mode);
	
	// returns null on error
	public SettingsInformation get_sts() {
		// The reply layout is the active profile name, then profile, key, value triples. The
		// length must be 1 + 3n and at least 4. For example, ["p1","p1","units","metric"] gives
		// active_profile "p1" and one setting under "p1".
		String profile = "";
		String key = "";
		String value = "";
		
		int i;
		
		String[] result_arr = am_get_sts(native_hnd);
		if (result_arr == null)
			return null;
		
		// Together with the next test, this rejects a reply holding only the active profile name,
		// so a non-null result always has at least one triple.
		if (result_arr.length < 3)
			return null; // sanity check
		
		if ((result_arr.length - 1) % 3 != 0)
			return null; // sanity check
		
		SettingsInformation rv = new SettingsInformation();
		rv.active_profile = result_arr[0];
		i = 1;
		while (i < result_arr.length) {
			profile = result_arr[i]; i++;
			key     = result_arr[i]; i++;
			value   = result_arr[i]; i++;
			
			// A triple with an empty profile and the key active_profile is skipped, so that key
			// does not become a setting under an empty profile name.
			if (profile.equals("") && key.equals("active_profile")) 
				continue; // sanity
			
			// A settings object is created the first time a profile name appears. Later triples
			// for that name add keys to the same object, and profile_id is rewritten with the same
			// value each time.
			if (rv.settings.get(profile) == null) {
				AirMateSettings new_set = new AirMateSettings();
				rv.settings.put(profile, new_set);
			}
			
			rv.settings.get(profile).set(key, value);
			rv.settings.get(profile).profile_id = profile;
		}
		return rv;  
	}
	
	/**
	 * A non-static inner class, so each instance is tied to this handle object. Its constructor is
	 * package-private, and get_sts builds it.
	 */
	public class SettingsInformation {
		public HashMap<String, AirMateSettings> settings;
		public String                           active_profile;
		SettingsInformation() {
			settings = new HashMap<String, AirMateSettings>();
			active_profile = "";
		}
		
		/**
		 * Names come out in HashMap iteration order, which is unspecified, so callers must not
		 * rely on the order.
		 */
		public String[] get_profiles() {
			String[] result = new String[settings.size()];
			int i = 0;
			for (Map.Entry<String, AirMateSettings> entry : settings.entrySet()) {
			    result[i] = entry.getKey();
			    i++;
			}
			return result;
		}
	}
	
	private native String[] am_get_sts(long hnd);
	
	/**
	 * Empty settings, or a serialization that is null or empty, return false without calling
	 * native code. Otherwise only a native 0 counts as success.
	 */
	public boolean push_sts(AirMateSettings s, String profile, boolean is_active_profile) {
		if (s.count() == 0) return false;
		String[] args = s.get_serialized();
		if (args == null) return false;
		if (args.length == 0) return false;
		
		int rv = am_set_sts(native_hnd, profile, args, (is_active_profile ? 1 : 0));
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_set_sts(long hnd, String profile, String[] rows, int is_active_profile);
	
	public boolean del_sts(String profile, boolean is_active_profile, String key) {
		// The active-profile flag is sent as 1 or 0, and only a native 0 counts as success.
		int rv = am_del_sts(native_hnd, profile, (is_active_profile ? 1 : 0), key);
		if (rv != 0) return false;
		return true;
	}
	private native int am_del_sts(long hnd, String profile, int is_aprofile, String key);
	
	// returns an empty map if empty or on error
	public HashMap<String, AirMatePurchasablePlateBundle> get_prp() {
		// Four fields per bundle: id, EUR price, USD price, description. Unlike most readers here,
		// a null, short or misaligned reply gives an empty map rather than null.
		HashMap<String, AirMatePurchasablePlateBundle> rv_map;
		AirMatePurchasablePlateBundle p_cur;
		String[] result_arr;
		int i;
		
		rv_map = new HashMap<String, AirMatePurchasablePlateBundle>();
		result_arr = am_get_prp(native_hnd);	
		if (result_arr == null)
			return rv_map;

		if (result_arr.length < 4)
			return rv_map;
		
		if (result_arr.length % 4 != 0)
			return rv_map; // sanity check

		double price_eur, price_usd;
		for (i=0; i<result_arr.length; i+=4) {
			int rrow = 0;

			p_cur = new AirMatePurchasablePlateBundle();
			
			p_cur.id = result_arr[i + rrow]; rrow++;
			
			try {
				// If the EUR price fails, rrow stays at 1. Both prices become -1 and the record is
				// skipped below, so the stale index is never used.
				price_eur         = Double.parseDouble(result_arr[i + rrow]); rrow++;
				price_usd         = Double.parseDouble(result_arr[i + rrow]); rrow++;
			} catch (Exception e) {
				price_eur = price_usd = -1;
			}
			
			// Bundles with a zero, negative or unparsable price in either currency are left out of
			// the map.
			if (price_eur <= 0 || price_usd <= 0)
				continue;
			
			p_cur.set_price("EUR", price_eur);
			p_cur.set_price("USD", price_usd);
			
			p_cur.desc = result_arr[i + rrow]; rrow++;
			
			// After the id, two prices and the description, rrow is 4, so 4 / 4 equals 1 and the
			// bundle is kept.
			if ((rrow / 4) != 1)
				continue; // sanity
			
			// Keyed by id, so a later bundle with the same id replaces the earlier one.
			rv_map.put(p_cur.id, p_cur);
		}
		
		return rv_map;
	}
	private native String[] am_get_prp(long hnd);

	public ArrayList<AirMateMessage> get_msgs(int box, boolean new_only) {
		// Reads 21-field messages. Fields 12 to 15 are UTC date strings turned into Unix seconds,
		// and a record with any bad number or date is dropped. A null or misaligned reply returns
		// null, and an empty reply gives an empty list.
		ArrayList<AirMateMessage> rv = new ArrayList<AirMateMessage>();
		boolean invalid;
		String[] result_arr;
		AirMateMessage m;
		SimpleDateFormat sdf_date;
		
		// box must be 0, 1 or 2. Anything else returns null before native code is called.
		if (box < 0 || box > 2)
			return null; // sanity check
		
		result_arr = am_get_msgs(native_hnd, box, (new_only == true ? (1) : (0)));
		
		if (result_arr == null)
			return null;

		if (result_arr.length == 0)
			return rv;
		
		if (result_arr.length % 21 != 0)
			return null; // sanity check

		// The parser is set to UTC so the stored text is read as UTC. Without this, the device
		// zone would shift every timestamp.
		sdf_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf_date.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int i=0; i<result_arr.length; i+=21) {
			m = new AirMateMessage();
			// Any value other than "0" in field 1 marks the message as is_airmate. It is set
			// before the try, but the message is discarded anyway if parsing fails.
			m.is_airmate = (result_arr[i + 1].equals("0") == false);
			invalid = true;
			
			try             {
				m.id               = Integer.parseInt(result_arr[i + 0]);
				m.sender_id        = Integer.parseInt(result_arr[i + 2]);
				m.dest_id          = Integer.parseInt(result_arr[i + 3]);
				m.sender_seqnum    = Integer.parseInt(result_arr[i + 6]);
				m.dest_seqnum      = Integer.parseInt(result_arr[i + 7]);
				m.status           = Integer.parseInt(result_arr[i + 10]);
				m.type             = Integer.parseInt(result_arr[i + 11]);
				m.flags            = Integer.parseInt(result_arr[i + 17]);
				m.body_type        = Integer.parseInt(result_arr[i + 19]);
				m.priority         = Integer.parseInt(result_arr[i + 20]);
				
				m.ts_created = 0;
				// The all-zero date string is left at 0 instead of being parsed. Each of the four
				// timestamps follows the same rule.
				if (result_arr[i + 12].equals("0000-00-00 00:00:00") == false) {
					Date d = sdf_date.parse(result_arr[i + 12]); 
					// getTime is in milliseconds, so dividing by 1000.0 and rounding gives
					// seconds. For example, a date one second after the epoch gives 1000 ms, which
					// becomes 1.
					if (d != null)
						m.ts_created = Math.round(d.getTime() / 1000.0);
				}						
				
				m.ts_sent = 0;
				if (result_arr[i + 13].equals("0000-00-00 00:00:00") == false) {
					Date d = sdf_date.parse(result_arr[i + 13]); 
					if (d != null)
						m.ts_sent = Math.round(d.getTime() / 1000.0);
				}						

				m.ts_read = 0;
				if (result_arr[i + 14].equals("0000-00-00 00:00:00") == false) {
					Date d = sdf_date.parse(result_arr[i + 14]); 
					if (d != null)
						m.ts_read = Math.round(d.getTime() / 1000.0);
				}						
				
				m.ts_recv = 0;
				if (result_arr[i + 15].equals("0000-00-00 00:00:00") == false) {
					Date d = sdf_date.parse(result_arr[i + 15]); 
					if (d != null)
						m.ts_recv = Math.round(d.getTime() / 1000.0);
				}						
				
				invalid = false;
			} catch (Exception e) {
				invalid = true;
			}
			// The text fields are copied only for messages whose numbers and dates all parsed,
			// just before the message is added.
			if (!invalid) {
				m.sender_nickname = result_arr[i + 4];
				m.dest_nickname   = result_arr[i + 5];
				m.subject         = result_arr[i + 8];
				m.body            = result_arr[i + 9];
				m.language        = result_arr[i + 16];
				m.actions         = result_arr[i + 18];
				rv.add(m);
			}
		}
		return rv;		
	}
	private native String[] am_get_msgs(long hnd, int in_or_out, int new_only);
	
	/**
	 * A null message, a dest_id of 0 or less, or an empty subject or body returns false without a
	 * native call.
	 */
	public boolean snd_msg(AirMateMessage msg) {
		String[] args;
		int rv;
		
		if (msg == null)
			return false;
		if (msg.dest_id <= 0)
			return false;
		if (msg.subject.equals("") == true)
			return false;
		if (msg.body.equals("") == true)
			return false;
		
		// Six strings are sent in a fixed order: destination id, body type, priority, type,
		// subject, body.
		args = new String[6];
		args[0] = Integer.toString(msg.dest_id);
		args[1] = Integer.toString(msg.body_type);
		args[2] = Integer.toString(msg.priority);
		args[3] = Integer.toString(msg.type);
		args[4] = msg.subject;
		args[5] = msg.body;
		
		rv = am_snd_msg(native_hnd, args);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_snd_msg(long hnd, String[] rows);

	public boolean upd_bdl(String bundle) {
		// A null bundle returns false without a native call. Otherwise only a native 0 counts as
		// success.
		if (bundle == null) return false;
		int rv = am_upd_bdl(native_hnd, bundle);
		if (rv != 0) return false;
		return true;
	}
	private native int am_upd_bdl(long hnd, String bundle);

	public ArrayList<AirMateBuddy> get_frnds(int access_type, String identifier) {
		// access_type must be 0 or 1 and identifier must be non-empty, or null is returned. The
		// reply is read as 15-field records, with field numbers noted beside each read.
		ArrayList<AirMateBuddy> rv = new ArrayList<AirMateBuddy>();
		AirMateBuddy b;
		boolean invalid;
		String[] result_arr;
		int i;
		
		if (access_type < 0 || access_type > 1)
			return null;

		// The identifier is checked before native code runs, so a blank lookup never reaches
		// am_get_frnds.
		if (identifier == null) return null;
		if (identifier.equals("") == true) return null;

		result_arr = am_get_frnds(native_hnd, access_type, identifier);
		if (result_arr == null)
			return null;
		
		if (result_arr.length == 0)
			return rv;

		if (result_arr.length % 15 != 0)
			return null; // sanity check
		
		for (i=0; i<result_arr.length; i+=15) {
			int r = 0;
			b = new AirMateBuddy();
			invalid = true;
			try {
				r = 1;                     b.nickname         = result_arr[r + i]; // #1
				
				r = 4;                     b.home_airport     = result_arr[r + i]; // #4
				r++;                       b.home_country     = result_arr[r + i]; // #5
				r++;                       b.geoindex         = result_arr[r + i]; // #6
				r++;                       b.language         = result_arr[r + i]; // #7
				
				// An empty numeric field becomes 0. A non-empty field that is not a number throws,
				// and the buddy is dropped.
				r = 8;                     b.license          = result_arr[r + i].equals("") == true 
																		? 0 
																		: Integer.parseInt(result_arr[r + i]);           // #8
				r = 10;                    b.preferred_airports = result_arr[r + i]; // #10
				r++;                       b.flags2           = result_arr[r + i].equals("") == true 
																		? 0 
																		: Integer.parseInt(result_arr[r + i]); // #11
				r++;                       b.ir_rated         = result_arr[r + i].equals("") == true 
																		? 0 
																		: Integer.parseInt(result_arr[r + i]); // #12
				r++;                       b.communities      = result_arr[r + i]; // #13
				r++;                       b.picture          = result_arr[r + i]; // #14
				
				// The id and other numbers are read after the text fields. Because a failure
				// discards the whole buddy, this order does not change the outcome.
				r = 0;                     b.id               = result_arr[r + i].equals("") == true 
																		? 0 
																		: Integer.parseInt(result_arr[r + i]);           // #0
				r = 2;                     b.gender           = result_arr[r + i].equals("") == true 
																		? 0 
																		: Integer.parseInt(result_arr[r + i]);           // #2
				r++;                       b.age              = result_arr[r + i].equals("") == true 
																		? 0
																		: Integer.parseInt(result_arr[r + i]);           // #3
				r = 9;                     b.reputation       = result_arr[r + i].equals("") == true 
																		? 0
																		: Integer.parseInt(result_arr[r + i]);           // #9
				invalid = false;
			}catch (Exception e) {
				invalid = true;
			}
			
			if (invalid == false)
				rv.add(b);
		}
		return rv;
	}
	private native String[] am_get_frnds(long hnd, int access_type, String identifier);

	public ArrayList<AirMatePurchase> get_pcs(boolean cloud_data_only) {
		// Reads 12-field purchase records: id, units, description, purchase and expiry times,
		// amounts paid and remaining, payment type, transaction id, currency, flags and a synced
		// flag. A null, one-string or misaligned reply returns null, and an empty reply gives an
		// empty list.
		ArrayList<AirMatePurchase> rv = new ArrayList<AirMatePurchase>();
		AirMatePurchase p;
		String[] rv_arr;
		int rname = 0;
		int i;
		boolean invalid;
		
		rv_arr = am_get_pcs(native_hnd, (cloud_data_only == true) ? (1) : (0));
		if (rv_arr == null) return null;
		// A single string cannot be a 12-field record, so it is treated as a native error.
		if (rv_arr.length == 1) return null;
		if (rv_arr.length == 0) return rv;
		if (rv_arr.length % 12 != 0) return null;
		
		for (i=0; i<rv_arr.length; i+=12) {
			int r = 0;
			p = new AirMatePurchase();
			invalid = true;
			
			try {
				p.product_id = rv_arr[i + r]; r++;
				p.product_units       = Integer.parseInt(rv_arr[i + r]); r++;
				// Only the description's index is recorded here. It is 2 for every record and is
				// copied after the record parses.
				rname = r; r++; // product_desc
				p.ts_purchase         = Long.parseLong(rv_arr[i + r]); r++;
				p.ts_expiration       = Long.parseLong(rv_arr[i + r]); r++;
				p.amount_paid         = Double.parseDouble(rv_arr[i + r]); r++;
				p.amount_remaining    = Double.parseDouble(rv_arr[i + r]); r++;
				p.payment_type        = Integer.parseInt(rv_arr[i + r]); r++;
				p.txid =       rv_arr[i + r]; r++;
				p.currency =   rv_arr[i + r]; r++;
				p.flags               = Integer.parseInt(rv_arr[i + r]); r++;
				
				// Any nonzero value in the last field sets synced, and "0" clears it.
				if (Integer.parseInt(rv_arr[i + r]) != 0)
					p.synced = true;
				else
					p.synced = false;
				r++;
				
				invalid = false;
			} catch (Exception e) {
				invalid = true;
			}			
			
			if (invalid == false) {
				p.product_desc = rv_arr[i + rname];
				rv.add(p);
			}
		}
		return rv;
	}
	private native String[] am_get_pcs(long hnd, int cloud_data_only);
	
	public boolean add_pcs(AirMatePurchase p, String invoice_number) {
		// Builds the same 12-field order that get_pcs reads, so a purchase can be stored and read
		// back field for field.
		int r;
		String[] in_row = new String[12];

		r = 0;
		in_row[r] = p.product_id;

		r++; in_row[r] = Integer.toString(p.product_units);
		r++; in_row[r] = p.product_desc;
		r++; in_row[r] = Long.toString(p.ts_purchase);
		r++; in_row[r] = Long.toString(p.ts_expiration);
		// Amounts are sent with two decimals, so 4.5 becomes 4.50 and 4.999 is rounded to 5.00.
		r++; in_row[r] = String.format("%.02f", p.amount_paid);
		r++; in_row[r] = String.format("%.02f", p.amount_remaining);
		r++; in_row[r] = Integer.toString(p.payment_type);
		r++; in_row[r] = p.txid; 
		r++; in_row[r] = p.currency;
		r++; in_row[r] = Integer.toString(p.flags);
		r++;
		if (p.synced == true)
			in_row[r] = "1";
		else
			in_row[r] = "0";
		
		// The invoice number travels separately from the row, and only a native 0 counts as
		// success.
		return (am_add_pcs(native_hnd, in_row, invoice_number) == 0);
	}
	private native int am_add_pcs(long hnd, String[] rows, String invoice_number);
	
	public boolean set_user(String[] rows) {
		int rv;
		
		// The rows are forwarded unchecked, and only a native 0 counts as success.
		rv = am_set_user(native_hnd, rows);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_set_user(long hnd, String[] rows);
	
	public synchronized int ws_cp(String old_pwd, String new_pwd, 
							  String mobile, String email, String home, 
							  String fname, String lname, 
							  String preferred) {
		
		// Synchronized on this object, so it cannot run while another synchronized wrapper here is
		// running. The unsynchronized wrappers are not excluded.
		return am_ws_cp(native_hnd, old_pwd, new_pwd, mobile, email, home, fname, lname, preferred);
	}
	private native int am_ws_cp(long hnd, String old_pwd, String new_pwd, 
			   String mobile, String email, String home, 
			   String fname, String lname, 
			   String preferred);
	
	public int ws_rp() {
		// Returns the native result code unchanged.
		return am_ws_rp(native_hnd);
	}
	private native int am_ws_rp(long hnd);
	
	public AirMateAirport get_ap(String ap) {
		// The reply must hold exactly 22 fields. The airport code comes from the argument, not
		// from the reply, and each number that fails to parse falls back to its own default.
		AirMateAirport a = new AirMateAirport();
		String[] rv = am_get_ap(native_hnd,ap);
		
		// Any other count returns null, so a partial reply never produces an airport.
		if (rv.length != 22)
			return null;
		
			a.code        = ap;
			a.iata        = rv[0];
			a.name        = rv[1];
			a.city        = rv[2];
			a.country     = rv[3];

		try { a.timezone = Integer.parseInt(rv[4]); }
		catch (Exception e) { a.timezone = 0; }

		try { a.latitude = Double.parseDouble(rv[5]); }
		catch (Exception e) { a.latitude = 0; }
		
		try { a.longitude = Double.parseDouble(rv[6]); }
		catch (Exception e) { a.longitude = 0; }

		try { a.elevation = Float.parseFloat(rv[7]); }
		catch (Exception e) { a.elevation = 0; }

		try { a.magnetic_variation = Float.parseFloat(rv[8]); }
		catch (Exception e) { a.magnetic_variation = 0; }

					a.webpage     = rv[9];
					a.region_name  = rv[10];
					a.address     = rv[11];
					a.phone       = rv[12];
					a.fax         = rv[13];
					a.email       = rv[14];
					a.geoindex    = rv[15];
					a.continent   = rv[16];

		try { a.type = Integer.parseInt(rv[17]); }
		catch (Exception e) { a.type = 0; }
		
		try { a.flags = Long.parseLong(rv[18]); }
		catch (Exception e) { a.flags = 0; }
		
		// The runway length and heading fall back to -1 rather than 0, so callers can tell
		// "unknown" from a zero value.
		try { a.longest_rwy_len = Double.parseDouble(rv[19]); }
		catch (Exception e) { a.longest_rwy_len = -1; }

		try { a.longest_rwy_heading = Double.parseDouble(rv[20]); }
		catch (Exception e) { a.longest_rwy_heading = -1; }
		
					a.country_aero = rv[21];
		return a;
	}
	private native String[] am_get_ap(long hnd, String ap);
	
	public double[] get_ss_sr(int day, int month, int year, double lat, double lon) {
		// Returns the native double array as is. The day, month and year go first, then the
		// coordinates.
		return am_get_ss_sr(native_hnd, day, month, year, lat, lon);
	}
	private native double[] am_get_ss_sr(long hnd, int day, int month, int year, double lat, double lon);
	
	public AirMateAssociatedData[] get_apt_dat(String row_name, boolean airport_mode) {
		AirMateAssociatedData[] rv;
		String[] rv_arr;
		int r;

		// The first string is a status stored in last_ws_rv, followed by 40-field records. Any
		// parse failure aborts the whole call with null and last_ws_rv set to 1.
		rv_arr = am_get_apt_dat(native_hnd, row_name, (airport_mode == true) ? (1) : (0));
		// A null or empty reply carries no status, so 1 is stored to report the failure.
		if (rv_arr == null || rv_arr.length == 0) {
			last_ws_rv = 1;
			return null;
		}
		
		last_ws_rv = Integer.parseInt(rv_arr[0]);
		// A status with no records returns null, and last_ws_rv keeps the native status.
		if (rv_arr.length == 1) {
			return null;
		}
		
		// The length must be 1 + 40n with n at least 1. For example, 81 strings give two records,
		// while 80 or 82 are rejected.
		if ((rv_arr.length % 40) != 1 || rv_arr.length < 41) {
			last_ws_rv = 1;
			return null;
		}
		
		rv = new AirMateAssociatedData[(rv_arr.length - 1) / 40];
		
		for (int i=0; i<rv.length; i++) {
			rv[i] = new AirMateAssociatedData();
			try {
				// Record i starts after the status string, so record 0 begins at index 1 and
				// record 1 at index 41.
				r = 1 + i*40;
				rv[i].id = rv_arr[r + 0];
				rv[i].strid = rv_arr[r + 1];
				rv[i].name = rv_arr[r + 2];
				rv[i].airport = rv_arr[r + 3];
				rv[i].creator = rv_arr[r + 4];
				rv[i].owner = rv_arr[r + 5];
				// An empty or blank numeric field is read as 0. Only non-blank text that fails to
				// parse reaches the catch.
				if (rv_arr[r + 6].trim().equals("") == true) rv[i].type = 0;
				else rv[i].type  = Integer.parseInt(rv_arr[r + 6]);
				rv[i].subtype = rv_arr[r + 7];
				rv[i].description = rv_arr[r + 8];
				rv[i].description_language = rv_arr[r + 9];
				rv[i].picture_file = rv_arr[r + 10];
				rv[i].language = rv_arr[r + 11];
				if (rv_arr[r + 12].trim().equals("") == true) rv[i].latitude = 0;
				else rv[i].latitude = Double.parseDouble(rv_arr[r + 12]);
				if (rv_arr[r + 13].trim().equals("") == true) rv[i].longitude = 0;
				else rv[i].longitude = Double.parseDouble(rv_arr[r + 13]);
				rv[i].geoindex = rv_arr[r + 14];
				if (rv_arr[r + 15].trim().equals("") == true) rv[i].distance = 0;
				else rv[i].distance  = Double.parseDouble(rv_arr[r + 15]);
				rv[i].continent = rv_arr[r + 16];
				rv[i].country = rv_arr[r + 17];
				rv[i].region = rv_arr[r + 18];
				rv[i].municipality = rv_arr[r + 19];
				if (rv_arr[r + 20].trim().equals("") == true) rv[i].ad_type = 0;
				else rv[i].ad_type = Integer.parseInt(rv_arr[r + 20]);
				if (rv_arr[r + 21].trim().equals("") == true) rv[i].ad_reference = 0;
				else rv[i].ad_reference = Integer.parseInt(rv_arr[r + 21]);
				if (rv_arr[r + 22].trim().equals("") == true) rv[i].total_ratings = 0;
				else rv[i].total_ratings = Integer.parseInt(rv_arr[r + 22]);
				if (rv_arr[r + 23].trim().equals("") == true) rv[i].nbr_ratings = 0;
				else rv[i].nbr_ratings = Integer.parseInt(rv_arr[r + 23]);
				if (rv_arr[r + 24].trim().equals("") == true) rv[i].nbr_likes = 0;
				else rv[i].nbr_likes = Integer.parseInt(rv_arr[r + 24]);
				if (rv_arr[r + 25].trim().equals("") == true) rv[i].nbr_dislikes = 0;
				else rv[i].nbr_dislikes = Integer.parseInt(rv_arr[r + 25]);
				rv[i].payload = rv_arr[r + 26];
				rv[i].web = rv_arr[r + 27];
				rv[i].email = rv_arr[r + 28];
				rv[i].phone = rv_arr[r + 29];
				rv[i].mobile = rv_arr[r + 30];
				rv[i].fax = rv_arr[r + 31];
				rv[i].sita = rv_arr[r + 32];
				if (rv_arr[r + 33].trim().equals("") == true) rv[i].timezone = 0;
				else rv[i].timezone = Integer.parseInt(rv_arr[r + 33]);
				if (rv_arr[r + 34].trim().equals("") == true) rv[i].created_time = 0;
				else rv[i].created_time = Long.parseLong(rv_arr[r + 34]);
				if (rv_arr[r + 35].trim().equals("") == true) rv[i].expiration_time = 0;
				else rv[i].expiration_time = Long.parseLong(rv_arr[r + 35]);
				if (rv_arr[r + 36].trim().equals("") == true) rv[i].ad_expiration_time = 0;
				else rv[i].ad_expiration_time = Long.parseLong(rv_arr[r + 36]);
				// An empty field, or a number that fromInt maps to null, becomes FuelType.Unknown.
				if (rv_arr[r + 37].trim().equals("") == true) rv[i].fuel_type = AirMateAircraft.FuelType.Unknown;
				else {
					rv[i].fuel_type = AirMateAircraft.FuelType.fromInt(Integer.parseInt(rv_arr[r + 37]));
					if (rv[i].fuel_type == null)
						rv[i].fuel_type = AirMateAircraft.FuelType.Unknown;
				}
				rv[i].additional_data = rv_arr[r + 38];
				if (rv_arr[r + 39].trim().equals("") == true) rv[i].flags = 0;
				else rv[i].flags = Integer.parseInt(rv_arr[r + 39]);
				
				// nearby_mode simply mirrors the airport_mode argument.
				if (airport_mode == true)
					rv[i].nearby_mode = true;
				else
					rv[i].nearby_mode = false;
			}catch (Exception e) {
				// Unlike most readers here, one bad record discards the records already parsed,
				// not just itself.
				last_ws_rv = 1;
				return null;
			}			
		}
		return rv;
	}
	private native String[] am_get_apt_dat(long hnd, String row_name, int airport_mode);
	

	public int get_last_ws_rv() {
		// Reports the status stored by the latest get_apt_dat, ws_sr, get_rfw or get_ar call, and
		// -1 before any of them has run.
		return last_ws_rv;
	}
	
	// returns the ws_rv
	public int ws_psar(String data_id, String country, String continent, String geoindex, String name) {
		// Returns the native code directly and does not update last_ws_rv.
		int rv;
		rv = am_ws_psar(native_hnd, data_id, country, continent, geoindex, name);
		return rv;
	}
	private native int am_ws_psar(long hnd, String data_id, String country, String continent, String geoindex, String name);

	public String ws_sr(String airport, String data_id, String geoindex, double rating, String comment) {
		// Expects a status and a text value. Any other count stores 2 in last_ws_rv and returns an
		// empty string. Otherwise the status is stored and the text returned.
		String[] rv_arr;

		rv_arr = am_ws_sr(native_hnd, airport, data_id, geoindex, rating, comment);
		if (rv_arr.length != 2) {
			last_ws_rv = 2;
			return "";
		}
		last_ws_rv = Integer.parseInt(rv_arr[0]);
		return rv_arr[1];
	}
	private native String[] am_ws_sr(long hnd, String airport, String data_id, String geoindex, double rating, String comment);

	public AirMateRFWData get_rfw(String airport) {
		// A four-field header (status "0", runway count, frequency count, waypoint count) is
		// followed by 5 fields per runway, 3 per frequency and 7 per waypoint, in that order.
		AirMateRFWData rv = new AirMateRFWData();
		String[] rv_arr;
		int nbr_runways, nbr_frequencies, nbr_waypoints;
		
		rv_arr = am_get_rfw(native_hnd, airport);
		if (rv_arr.length < 4) {			
			last_ws_rv = 1;
			return null;
		}
		// Any status other than "0" is stored in last_ws_rv and ends the call with null.
		if (rv_arr[0].equals("0") == false) {
			last_ws_rv  = Integer.parseInt(rv_arr[0]);
			return null;
		}
		
		try {
			nbr_runways    = Integer.parseInt(rv_arr[1]);
			nbr_frequencies = Integer.parseInt(rv_arr[2]);
			nbr_waypoints   = Integer.parseInt(rv_arr[3]);
		}catch (Exception e) {
			last_ws_rv = 1;
			return null;
		}
		
		// The length must equal the header plus the declared records. For example, 2 runways, 1
		// frequency and 0 waypoints need 4 + 10 + 3 = 17 strings.
		if (rv_arr.length != 4 + (5 * nbr_runways) + (3 * nbr_frequencies) + (7 * nbr_waypoints)) {
			last_ws_rv = 1;
			return null;
		}		
		
		rv.runways = new AirMateRunway[nbr_runways];
		rv.freqs = new AirMateFrequency[nbr_frequencies];
		rv.waypoints = new AirMateWaypoint[nbr_waypoints];

		for (int i=0; i<nbr_runways; i++) {
			rv.runways[i] = new AirMateRunway();
			int r = 4 + (5 * i);			
			
			rv.runways[i].ident   = rv_arr[r + 0];
			rv.runways[i].heading = rv_arr[r + 1];
			try { rv.runways[i].length  = Double.parseDouble(rv_arr[r + 2]); 
			} catch (Exception e) { rv.runways[i].length = 0; }
			rv.runways[i].surface = rv_arr[r + 3];
			rv.runways[i].lda     = rv_arr[r + 4];
		}
		
		for (int i=0; i<nbr_frequencies; i++) {
			rv.freqs[i] = new AirMateFrequency();
			// Frequencies start after the header and all runway fields, so with 2 runways
			// frequency 0 starts at index 14.
			int r = (5 * nbr_runways) + 4 + (3 * i);

			rv.freqs[i].type = rv_arr[r + 0];
			rv.freqs[i].frequency = rv_arr[r + 1];
			rv.freqs[i].callsign = rv_arr[r + 2];
		}

		for (int i=0; i<nbr_waypoints; i++) {
			rv.waypoints[i] = new AirMateWaypoint();
			// Waypoints start after the runways and frequencies. With 2 runways and 1 frequency,
			// waypoint 0 starts at index 17.
			int r = (5 * nbr_runways) + (3 * nbr_frequencies) + 4 + (7 * i);

			try { rv.waypoints[i].type = Integer.parseInt(rv_arr[r + 0]); }
			catch (Exception e) { rv.waypoints[i].type = 0; }
			rv.waypoints[i].identification = rv_arr[r + 1];
			rv.waypoints[i].name = rv_arr[r + 2];
			rv.waypoints[i].description = rv_arr[r + 3];
			rv.waypoints[i].frequency = rv_arr[r + 4];
			try           { rv.waypoints[i].latitude  = Double.parseDouble(rv_arr[r + 5]); }
			catch (Exception e) { rv.waypoints[i].latitude = 0; }
			try           { rv.waypoints[i].longitude = Double.parseDouble(rv_arr[r + 6]); }
			catch (Exception e) { rv.waypoints[i].longitude = 0; }
		}
		// Success is recorded only after all three sections are built.
		last_ws_rv = 0;
		return rv;
	}
	private native String[] am_get_rfw(long hnd, String airport);


	public AirMateRating[] get_ar(String ap) {
		// Expects status "0" followed by 5-field ratings: data id, name, Unix time, comment,
		// rating. A non-"0" status is stored in last_ws_rv and returns null.
		AirMateRating[] rv;
		String[] rv_arr;
		int r;
		
		rv_arr = am_get_ar(native_hnd, ap);
		if (rv_arr.length < 1) {
			last_ws_rv = 1;
			return null;
		}
		
		if (rv_arr[0].equals("0") == false) {
			last_ws_rv = Integer.parseInt(rv_arr[0]);
			return null;
		}
		

		// A status with no ratings is a valid result and gives an empty array, not null.
		if (rv_arr.length == 1) {
			return new AirMateRating[0];
		}
		
		// Leftover fields store 1 in last_ws_rv and return null.
		if (((rv_arr.length-1) % 5) != 0) {
			last_ws_rv = 1;
			return null;
		}
		
		rv = new AirMateRating[(rv_arr.length - 1) / 5];		
		
		for (int i=0; i<rv.length; i++) {
			rv[i] = new AirMateRating();	
			r = 1 + (i * 5);
			rv[i].data_id = rv_arr[r + 0];
			rv[i].name = rv_arr[r + 1];				
			
			// unix time -> yyyy-MM-dd HH:mm
			long unixtime = 0;
			try         { unixtime = Long.parseLong(rv_arr[r + 2]); } catch (Exception e) {}
			// No time zone is set, so the date is rendered in the device's default zone. A time
			// that fails to parse stays 0 and shows the epoch.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		    // The value is in seconds and Date takes milliseconds. For example, 86400 becomes one
		    // day after the epoch.
		    Date netDate = (new Date(unixtime * 1000));
		    rv[i].date = sdf.format(netDate);				
			
			rv[i].comment                = rv_arr[r + 3];
			try         { rv[i].rating = Double.parseDouble(rv_arr[r + 4]); } catch (Exception e) { rv[i].rating = 0; }
		}
		last_ws_rv = 0;
		return rv;
	}
	private native String[] am_get_ar(long hnd, String ap);


	public int ws_ab(String icao, String name, String street, String city, String zip, String phone,
					 String email, String web, String hours, String continent, String country, String geoindex, int rating, int type, int owner) {
		// Forwards all fifteen values in order and returns the native code unchanged.
		return am_ws_ab(native_hnd, icao, name, street, city, zip, phone, email, web, hours, continent, country, geoindex, rating, type, owner);
	}
	private native int am_ws_ab(long hnd, String icao, String name, String street, String city, String zip, String phone,
							    String email, String web, String hours, String continent, String country, String geoindex,
							    int rating, int type, int owner);

	/**
	 * This reads the same country rows as get_country_codes and expects eight '|' fields: code,
	 * continent, four counts, AIP code and a comma-separated tile list. Each country is
	 * listed under every tile in its list.
	 */
	public HashMap<String, ArrayList<AirMateCountry>> get_country_tiles_elevation() {
		// Both the tile map built here and the country lists hold references to shared
		// AirMateCountry objects.
		ArrayList<AirMateCountry> rv_arr;
		AirMateCountry rv_ci;
		String[] result_arr;
		int i;
		
		int nbr_airports;
		int nbr_heliports; 
		int nbr_seaplanes;
		int nbr_ulms;
		
		String country_code;
		String aip_code;
		String continent;

		HashMap<String, ArrayList<AirMateCountry>> rv = new HashMap<String, ArrayList<AirMateCountry>>();
		
		result_arr = am_get_cdata(native_hnd);
		// An empty reply returns null rather than an empty map.
		if (result_arr.length == 0)
			return null;

		for (i=0; i<result_arr.length; i++) {
			// The -1 limit keeps trailing empty fields, so a row whose tile list is empty still
			// splits into 8 parts. Without it, such rows would fail the count and void the whole
			// result.
			String[] country_tuple_arr = result_arr[i].split("\\|", -1);
			if (country_tuple_arr.length != 8)
				return null; // sanity

			continent           = country_tuple_arr[1].trim().toUpperCase();
			country_code        = country_tuple_arr[0].trim().toUpperCase();
			
			try             { nbr_airports  = Integer.parseInt(country_tuple_arr[2].trim()); }
			catch (Exception e) { nbr_airports = 0; }
			try             { nbr_heliports = Integer.parseInt(country_tuple_arr[3].trim()); }
			catch (Exception e) { nbr_heliports = 0; }
			try             { nbr_seaplanes = Integer.parseInt(country_tuple_arr[4].trim()); }
			catch (Exception e) { nbr_seaplanes = 0; }
			try             { nbr_ulms      = Integer.parseInt(country_tuple_arr[5].trim()); }
			catch (Exception e) { nbr_ulms = 0; }

			aip_code         = country_tuple_arr[6].trim();

			// A country with no tiles is skipped entirely and appears under no key.
			if (country_tuple_arr[7].equals("") == true)
				continue;
			
			rv_ci = new AirMateCountry();
			rv_ci.name = country_code;
			rv_ci.continent = continent;
			rv_ci.nb_airports = nbr_airports;
			rv_ci.nb_heliports = nbr_heliports;
			rv_ci.nb_seaplanes = nbr_seaplanes;
			rv_ci.nb_ulms = nbr_ulms;
			rv_ci.aip_code = aip_code;
			// elevation keeps the raw field, while the map keys use the trimmed, upper-cased
			// pieces.
			rv_ci.elevation = country_tuple_arr[7];

			// the elevation field is a comma separated list of tiles; the country is listed under each of them
			String[] elevations = country_tuple_arr[7].trim().toUpperCase().split(",");
			// The same AirMateCountry object is added under each tile. For example, "a,b" puts one
			// shared object into the lists under "A" and "B".
			for (int j=0; j<elevations.length; j++) {
				rv_arr = rv.get(elevations[j]);
				if (rv_arr == null) {
					rv_arr = new ArrayList<AirMateCountry>();
				}
				rv_arr.add(rv_ci);
				rv.put(elevations[j], rv_arr);
			}
		}
		return rv;
	}


	/**
	 * In name mode the key is the country code and each list holds a single country, so a repeated
	 * code replaces the earlier entry. Otherwise countries are appended to the list for their
	 * continent.
	 */
	public HashMap<String, ArrayList<AirMateCountry>> get_country_codes_continents(boolean keyed_by_name_mode) {
		ArrayList<AirMateCountry> rv_arr;
		AirMateCountry rv_ci;
		String[] result_arr;
		int i;
		
		int nbr_airports;
		int nbr_heliports; 
		int nbr_seaplanes;
		int nbr_ulms;
		
		String country_code;
		String aip_code;
		String continent;

		HashMap<String, ArrayList<AirMateCountry>> rv = new HashMap<String, ArrayList<AirMateCountry>>();		
		result_arr = am_get_cdata(native_hnd);
		// An empty reply, or any row without exactly 8 fields, returns null for the whole call.
		if (result_arr.length == 0)
			return null;

		for (i=0; i<result_arr.length; i++) {
			String[] country_tuple_arr = result_arr[i].split("\\|", -1);
			if (country_tuple_arr.length != 8)
				return null; // sanity

			continent           = country_tuple_arr[1].trim().toUpperCase();
			country_code        = country_tuple_arr[0].trim().toUpperCase();
			
			try             { nbr_airports  = Integer.parseInt(country_tuple_arr[2].trim()); }
			catch (Exception e) { nbr_airports = 0; }
			try             { nbr_heliports = Integer.parseInt(country_tuple_arr[3].trim()); }
			catch (Exception e) { nbr_heliports = 0; }
			try             { nbr_seaplanes = Integer.parseInt(country_tuple_arr[4].trim()); }
			catch (Exception e) { nbr_seaplanes = 0; }
			try             { nbr_ulms      = Integer.parseInt(country_tuple_arr[5].trim()); }
			catch (Exception e) { nbr_ulms = 0; }

			aip_code         = country_tuple_arr[6].trim();
			
			// In name mode a fresh list is always used, so the entry for a country code holds only
			// the last row seen with that code.
			if (keyed_by_name_mode == false) {
				rv_arr = rv.get(continent);
			} else {
				rv_arr = null;
			}
			
			if (rv_arr == null) {
				rv_arr = new ArrayList<AirMateCountry>();
			}
			
			rv_ci = new AirMateCountry();
			rv_ci.name = country_code;
			rv_ci.continent = continent;
			rv_ci.nb_airports = nbr_airports;
			rv_ci.nb_heliports = nbr_heliports;
			rv_ci.nb_seaplanes = nbr_seaplanes;
			rv_ci.nb_ulms = nbr_ulms;
			rv_ci.aip_code = aip_code;
			
			rv_arr.add(rv_ci);
			
			// In continent mode, rows FR|EU and DE|EU give {"EU": [FR, DE]}. In name mode they
			// give {"FR": [FR], "DE": [DE]}.
			if (keyed_by_name_mode == true)
				rv.put(country_code, rv_arr);
			else
				rv.put(continent, rv_arr);
		}
		return rv;
	}

	public AirMateChartsInformation get_cd() {
		// Reads 18-field chart records. An empty or misaligned reply returns an empty
		// AirMateChartsInformation rather than null, and a chart with any bad number is skipped.
		AirMateChartsInformation rv = new AirMateChartsInformation();
		AirMateChart chart;
		boolean invalid;
		String[] result_arr;
		int r;
		
		result_arr = am_get_cd(native_hnd);
		if (result_arr.length == 0)
			return rv;
		
		if (result_arr.length % 18 != 0)
			return rv;
		
		for (int i=0; i<result_arr.length; i+=18) {
			r = 0;
			
			chart = new AirMateChart();
			// Errors are only flagged, and parsing continues, so every field read stays in step
			// before the chart is dropped at the end.
			invalid = false;
			
			try {
				chart.type           = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			// r advances outside the try, so a failed parse does not shift the fields read after
			// it.
			r++;
			
			chart.country        = result_arr[i + r]; r++;
			chart.airport        = result_arr[i + r]; r++;
			chart.filename       = result_arr[i + r]; r++;
			chart.name           = result_arr[i + r]; r++;

			try {
				chart.status         = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;

			chart.format         = result_arr[i + r]; r++;
			
			try {
				chart.size           = Long.parseLong(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;

			try {
				chart.flags          = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e1) {
				invalid = true;
			}
			r++;
			
			try {
				chart.download_date  = Long.parseLong(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;
			
			try {
				chart.date           = Long.parseLong(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;

			chart.cycle          = result_arr[i + r]; r++; 
			chart.category       = result_arr[i + r]; r++; 
			
			try {
				chart.nb_downloaded = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;
			
			try {
				chart.nb_downloaded_vfr = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;
			
			try {
				chart.nb_total      = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;

			try {
				chart.nb_total_vfr  = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;
			
			// The last field goes through set_price_txt as text, even for charts that are then
			// skipped.
			chart.set_price_txt(result_arr[i + r]);
			
			if (invalid == true)
				continue; // skip
			
			rv.add(chart);
		}
		
		return rv;
	}
	private native String[] am_get_cd(long hnd);
	
	
	public int get_acd(String country_code, AirMateChartsInformation cinfo) {
		// Loads one country's airports (12 fields each) into cinfo. It returns 0 on success or on
		// an empty reply, and -1 when the reply is misaligned, in which case cinfo is left
		// untouched.
		ArrayList<AirMateAirport> acurr;
		boolean invalid;
		String[] result_arr;
		AirMateAirport c;
		int r;
		
		result_arr = am_get_acd(native_hnd, country_code);
		// An empty reply still records an empty list for the country, so callers can tell "no
		// airports" from "not loaded".
		if (result_arr.length == 0) {
			cinfo.countries2airports.put(country_code, new ArrayList<AirMateAirport>());
			return 0;
		}
		
		// A misaligned reply leaves any earlier list for this country in place.
		if (result_arr.length % 12 != 0)
			return -1;
		
		acurr = new ArrayList<AirMateAirport>();
		for (int i=0; i<result_arr.length; i+=12) {
			r = 0;
			c = new AirMateAirport();
			invalid = false;
			
			try {
				c.type                   = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) {
				invalid = true;
			}
			r++;
			
			c.code                 = result_arr[i + r]; r++;
			c.iata                 = result_arr[i + r]; r++;
			c.name                 = result_arr[i + r]; r++;
			c.region_code          = result_arr[i + r]; r++;
			c.region_name          = result_arr[i + r]; r++;

			try {
				c.longest_rwy_len      = Double.parseDouble(result_arr[i + r]);
			} catch (Exception e1) {
				invalid = true;
			}
			r++;
			
			try {
				c.longest_rwy_heading  = Double.parseDouble(result_arr[i + r]);
			} catch (Exception e1) {
				invalid = true;
			}
			r++;

			try {
				c.scheduled            = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e1) {
				invalid = true;
			}
			r++;

			try {
				c.flags                = Long.parseLong(result_arr[i + r]);
			} catch (Exception e1) {
				invalid = true;
			}
			r++;
			
			c.country              = result_arr[i + r]; r++;
			c.aip_code             = result_arr[i + r]; r++;
			
			if (invalid == true)
				continue;
			
			acurr.add(c);
			// Each valid airport goes both into the per-country list and through
			// cinfo.add_airport.
			cinfo.add_airport(c);
		}
		
		// If every airport was invalid, the country's existing entry is not replaced.
		if (acurr.size() > 0)
			cinfo.countries2airports.put(country_code, acurr);
		
		return 0;
	}
	private native String[] am_get_acd(long hnd, String country_code);
	
	/**
	 * A null filename or name is sent as an empty string.
	 */
	public boolean set_acp(String country_code, String airport_code, String filename, String name, boolean add) {
		if (filename == null) filename = "";
		if (name == null)     name = "";
		// The add flag is sent as 1 or 0, and only a native 0 counts as success.
		int rv = am_set_acp(native_hnd, country_code, airport_code, filename, name, (add == true) ? (1) : (0));
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_set_acp(long hnd, String country_code, String airport_code, String filename, String name, int add);
	
	public ArrayList<AirMateAirportFee> ap_gf(String ap) {
		boolean invalid;
		String[] result_arr;
		AirMateAirportFee a;
		// Reads 11-field fee records. A null, empty or misaligned reply gives an empty list rather
		// than null, and any record with a bad number is skipped.
		ArrayList<AirMateAirportFee> rv = new ArrayList<AirMateAirportFee>();
		
		result_arr = am_ap_gf(native_hnd, ap);
		if (result_arr == null)
			return rv;
		
		if (result_arr.length == 0)
			return rv;
		
		if (result_arr.length % 11 != 0) 
			return rv;

		for (int i=0; i<result_arr.length; i+=11) {
			a = new AirMateAirportFee();
			invalid = false;
			// landing_fee starts false, and only the fuel_unit check below turns it on.
			a.landing_fee = false;
			
			try {
				a.price = Double.parseDouble(result_arr[i + 0]);
			} catch (Exception e) {
				invalid = true;
			}
			
			a.username      = result_arr[i + 1].trim();
			a.comment       = result_arr[i + 2].trim();
			a.main_id       = result_arr[i + 7].trim();
			a.fuel_currency = result_arr[i + 9].trim(); 
			
			try {
				a.fuel_type = AirMateAircraft.FuelType.fromInt(Integer.parseInt(result_arr[i + 3]));
				if (a.fuel_type == null)
					a.fuel_type = AirMateAircraft.FuelType.Unknown;
				a.fuel_unit    = Integer.parseInt(result_arr[i + 4]);
				a.date_created = Long.parseLong(result_arr[i + 5]);
				a.date_travel  = Long.parseLong(result_arr[i + 6]);
				a.status       = Integer.parseInt(result_arr[i + 8]);
				a.plane_weight = Double.parseDouble(result_arr[i + 10]); 
			} catch (Exception e) {
				invalid = true;
			}
			
			if (invalid == true)
				continue;
			
			// A fuel_unit of 10 sets landing_fee, and every other unit leaves it false.
			if (a.fuel_unit == 10)
				a.landing_fee = true;

			rv.add(a);
		}
		return rv;
	}
	private native String[] am_ap_gf(long hnd, String ap);
	
	public ArrayList<AirMateChart> get_acx(AirMateAirport ap, String chart_cat, AirMateChartsInformation cinfo, boolean pay_voucher_mode) {
		// Sends the airport's code and aip_code and reads 18-field chart records. An empty or
		// misaligned reply returns null. Valid charts are returned and, when cinfo is given, also
		// added to it.
		ArrayList<AirMateChart> rv = new ArrayList<AirMateChart>();
		boolean invalid;
		String[] result_arr;
		AirMateChart c;
		int r;
		
		result_arr = am_get_acx(native_hnd, ap.code, ap.aip_code, chart_cat, (pay_voucher_mode == true ? (1) : (0)));
		if (result_arr.length == 0)
			return null;
		
		if (result_arr.length % 18 != 0)
			return null;
		
		for (int i=0; i<result_arr.length; i+=18) {
			r = 0;
			
			c = new AirMateChart();
			invalid = false;
			
			try {
				c.type           = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e1) { 
				invalid = true; 
			}		
			
			r++;							c.country        = result_arr[i + r];
			r++;							c.airport        = result_arr[i + r];
			r++;							c.filename       = result_arr[i + r];
			r++;							c.name           = result_arr[i + r];
			
			try {
				// r is incremented inside the try before parsing, so it advances whether or not
				// the parse succeeds.
				r++;						c.status         = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e1) { 
				invalid = true; 
			}		
			r++;							c.format         = result_arr[i + r]; // + 6 
			
			try {
				r++;						c.size           = Long.parseLong(result_arr[i + r]); // + 7
			} catch (Exception e1) { 
				invalid = true; 
			}		

			try {
				r++;						c.flags          = Integer.parseInt(result_arr[i + r]); // + 8
			} catch (Exception e1) { 
				invalid = true; 
			}
			
			try {
				r++;						c.download_date  = Long.parseLong(result_arr[i + r]); // + 9
			} catch (Exception e1) { 
				invalid = true; 
			}
			
			try {
				r++;						c.date           = Long.parseLong(result_arr[i + r]); // + 10
			} catch (Exception e1) { 
				invalid = true; 
			}
			
			r++;							c.cycle          = result_arr[i + r]; 
			r++;							c.category       = result_arr[i + r]; 
			
			try {
				r++;						c.nb_downloaded = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e1) { 
				invalid = true; 
			}		
			
			try {
				r++;						c.nb_downloaded_vfr = Integer.parseInt(result_arr[i + r]); // + 14
			} catch (Exception e1) { 
				invalid = true; 
			}
			
			try {
				r++;						c.nb_total      = Integer.parseInt(result_arr[i + r]); // + 15
			} catch (Exception e1) { 
				invalid = true; 
			}
			
			try {
				r++;						c.nb_total_vfr  = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e1) { 
				invalid = true; 
			}

			// The last field goes to paying_content, where get_cd passes the same position to
			// set_price_txt.
			r++;							c.paying_content = result_arr[i + r];
			
			if (invalid == true)
				continue;
			
			rv.add(c);
			
			// In voucher mode, charts of type 1 get dl_status 1 before being added. This happens
			// only when cinfo is not null.
			if (cinfo != null) {				
				if (pay_voucher_mode == true && c.type == 1)
					c.dl_status = 1;
				cinfo.add(c);
			}
		}
		return rv;
	}
	private native String[] am_get_acx(long hnd, String ap, String country, String category, int pay_voucher_mode);

	public boolean dm_add(ArrayList<AirMateChart> charts_dl, String cycle_id) {
		String[] in_rows;
		
		// The cycle id is upper-cased before sending, so the stored cycle is upper case.
		cycle_id = cycle_id.toUpperCase();
		// An empty list succeeds without a native call.
		if (charts_dl.size() == 0) {
			return true;
		}
		// Five strings per chart: airport, country, filename, name and the shared cycle id. Two
		// charts make a 10-string array.
		in_rows = new String[charts_dl.size() * 5];
		
		AirMateChart dc;
		for (int i=0; i<charts_dl.size(); i++) {
			dc = charts_dl.get(i);
			int outer_loop_index = i * 5;
			int r2 = 0;
			
			in_rows[outer_loop_index + r2] = dc.airport;   r2++;
			in_rows[outer_loop_index + r2] = dc.country;   r2++;
			in_rows[outer_loop_index + r2] = dc.filename;  r2++;
			in_rows[outer_loop_index + r2] = dc.name;      r2++;
			in_rows[outer_loop_index + r2] = cycle_id;     r2++;
		}
		
		int rv = am_dm_add(native_hnd, in_rows);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_dm_add(long hnd, String[] in_rows);

	public AirMateDownloaderService.DownloaderStatus dm_get() {
    	// A three-field header (downloading flag, bytes done, total bytes) is followed by 8 fields
    	// per chart. Charts are sorted into current, pending and done.
    	AirMateDownloaderService.DownloaderStatus rv = null;
		AirMateChart dc;
		String[] result_arr;
		int i;
		
		result_arr = am_dm_get(native_hnd);
		if (result_arr.length == 0) { // error
			return null;
		}
		
		if (result_arr.length < 3)
			return null; // sanity
		
		// The length must be 3 + 8n. For example, 19 strings give two charts, and 3 strings give a
		// status with empty queues.
		if ((result_arr.length - 3) % 8 != 0)
			return null; // sanity
		
		rv = new AirMateDownloaderService.DownloaderStatus();
		
		if (result_arr[0].equals("0") == true)
			rv.is_downloading = false;
		else
			rv.is_downloading = true;
		
		// Byte counters are -1 while idle or when unparsable, so callers can tell "no progress"
		// from 0 bytes.
		if (rv.is_downloading == false) {
			rv.current_nb_bytes = -1;
			rv.current_total_bytes = -1;
		}else {
			try {
				rv.current_nb_bytes = Integer.parseInt(result_arr[1]);
				rv.current_total_bytes = Integer.parseInt(result_arr[2]);
			}catch (Exception e) {
				rv.current_nb_bytes = -1;
				rv.current_total_bytes = -1;				
			}
		}	
		
		for (i=3; i<result_arr.length; i+=8) { 
			dc = new AirMateChart(); 
			
			dc.type                 = 0; // no charts
			dc.country              = result_arr[i + 0];
			dc.airport	            = result_arr[i + 1];
			dc.filename	            = result_arr[i + 2]; 
			dc.name		            = result_arr[i + 3];
			
			try {
				dc.dl_status    = Integer.parseInt(result_arr[i + 4]);
				
				// The size is read only when dl_status is 2. For every other status it is -1.
				if (dc.dl_status == 2) {
					dc.size                 = Integer.parseInt(result_arr[i + 5]); 
				}else
					dc.size = -1;
				
				if (result_arr[i + 6].equals("") == false) {
					dc.download_date = Long.parseLong(result_arr[i + 6]);
				}
				
			} catch (Exception e) { 
				// A parse failure forces status 3, so the chart lands in queue_done.
				dc.dl_status = 3; 
				dc.size = -1; 
				dc.download_date = -1;
			}
			dc.cycle                = result_arr[i + 7];

			// The first chart with status 1 becomes current, and later status-1 charts join
			// queue_pending along with status 0. Every other status goes to queue_done.
			if (dc.dl_status == 1) {
				if (rv.current != null)
					rv.queue_pending.add(dc);
				else
					rv.current = dc;
			} else if (dc.dl_status == 0)
				rv.queue_pending.add(dc);
			else 
				rv.queue_done.add(dc);
		}
		
		return rv;
	}
	private native String[] am_dm_get(long hnd);

	public void dm_fl() {
		// The native result is ignored.
		am_dm_fl(native_hnd);
	}
	private native int am_dm_fl(long hnd);

	public boolean dm_cl() {
		// Only a native 0 counts as success.
		int rv = am_dm_cl(native_hnd);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_dm_cl(long hnd);
	
	// returns null on error else an AirMateChart object
	public synchronized AirMateChart dm_dlc(AirMateChart chart, String aip_version) {
		// Synchronized. Sends six fields, with the AIP version upper-cased, and reads back one
		// chart in the same 8-field layout as a dm_get entry.
		AirMateChart rv = null;
		String[] result_arr;
		String[] in_rows;
		aip_version = aip_version.toUpperCase();
		
		in_rows = new String[6];
		in_rows[0] = chart.airport;
		in_rows[1] = chart.country;
		in_rows[2] = chart.filename;
		in_rows[3] = chart.name;
		in_rows[4] = aip_version;
		in_rows[5] = chart.category;
		
		result_arr = am_dm_dlc(native_hnd, in_rows);
		
		// Any count other than 8 returns null.
		if (result_arr.length != 8)
			return null; // sanity
		
		rv = new AirMateChart();
		
		rv.type = 0; // no charts
		rv.country = result_arr[0];
		rv.airport	= result_arr[1];
		rv.filename = result_arr[2]; 
		rv.name		= result_arr[3];
		try {
			rv.dl_status                 = Integer.parseInt(result_arr[4]);
			if (rv.dl_status == 2)
				rv.size = Integer.parseInt(result_arr[5]); 
			else
				rv.size = -1;
			
			if (result_arr[6].equals("") == false) {
				rv.download_date = Long.parseLong(result_arr[6]);
			}
		} catch (Exception e) { 
			rv.dl_status = 3; 
			rv.size = -1; 
			rv.download_date = -1;
		}
		rv.cycle = result_arr[7];
		return rv;
	}
	private native String[] am_dm_dlc(long hnd, String[] in_rows);
	
	public boolean del_a(AirMateAirport ap, AirMateChartsInformation cinfo) {
		// cinfo is changed only after the native delete returns 0. On failure it keeps the
		// airport.
		int rv = am_del_a(native_hnd, ap.country, ap.code);
		if (rv != 0) return false;
		cinfo.remove_airport(ap.country, ap.code);
		return true;
	}
	private native int am_del_a(long hnd, String country, String ecode);
	
	public boolean del_c(AirMateChart chart, AirMateChartsInformation cinfo) {
		// The chart is removed from cinfo only after the native delete reports 0.
		int rv = am_del_c(native_hnd, chart.country, chart.airport, chart.filename);
		if (rv != 0) return false;
		cinfo.remove_chart(chart.country, chart.airport, chart.filename);
		return true;
	}
	private native int am_del_c(long hnd, String country, String airport, String chart);
	
	public String get_car(int error) { return am_get_car(this.native_hnd,error); }
	private native String am_get_car(long hnd, int error);
	
	public String[] get_nlu(String localtime) { 
		// Returns the native pair only when it has exactly two entries, and null otherwise.
		String[] rv = am_get_nlu(native_hnd, localtime);
		if (rv == null) return null;
		if (rv.length != 2) return null;   // sanity
		return rv;
	}
	private native String[] am_get_nlu(long hnd, String localtime);
	
	public String[] get_user_geo() { 
		// An empty reply returns null, and any other length is returned as is.
		String[] rv = am_get_geouser(native_hnd);
		if (rv.length == 0) return null; // sanity
		return rv;
	}
	private native String[] am_get_geouser(long hnd);
	
	public AirMateEvent[] get_evs(int ident_type, String identifier) {
		// Reads 28-field event records: 15 text fields, then 13 numbers. A one-string or
		// misaligned reply returns null, and an empty reply gives an empty array.
		AirMateEvent[] rv;
		ArrayList<AirMateEvent> rv_arr;
		String[] result_arr; 
		boolean invalid;
		AirMateEvent c;
		
		rv_arr = new ArrayList<AirMateEvent>();
		result_arr = am_get_evs(native_hnd, ident_type, identifier);
		
		// This test runs first because a one-string reply would also fail the modulo test below.
		if (result_arr.length == 1)
			return null;
		
		if (result_arr.length % 28 != 0)
			return null; // sanity check
		
		// Zero is a multiple of 28, so an empty reply gets past the check above and is handled
		// here.
		if (result_arr.length == 0) {
			rv = new AirMateEvent[0];
			return rv;
		}
		
		for (int i=0; i<result_arr.length; i+=28) {
			int r = 0;
			c = new AirMateEvent();
			invalid = false;
			
			c.name           = result_arr[i + r]; r++;
			c.body           = result_arr[i + r]; r++;
			c.address        = result_arr[i + r]; r++;
			c.geoindex       = result_arr[i + r]; r++;
			c.zip_code       = result_arr[i + r]; r++;
			c.city           = result_arr[i + r]; r++;
			c.country_code   = result_arr[i + r]; r++;
			c.language_code  = result_arr[i + r]; r++;
			c.airport_code   = result_arr[i + r]; r++;
			c.location_code  = result_arr[i + r]; r++;
			c.picture_url    = result_arr[i + r]; r++;
			c.phone          = result_arr[i + r]; r++;
			c.mail           = result_arr[i + r]; r++;
			c.web            = result_arr[i + r]; r++;
			c.scope          = result_arr[i + r]; r++;
			
			// An empty numeric field leaves the field's default. Non-numeric text drops the event,
			// and continue skips its remaining fields.
			try {
				if (result_arr[i + r].equals("") == false)
					c.start_date     = Long.parseLong(result_arr[i + r]);	
			}catch(Exception e)          { invalid = true; } r++;
			if (invalid == true) continue;
			
			try {
				if (result_arr[i + r].equals("") == false)
					c.end_date     = Long.parseLong(result_arr[i + r]);
			}catch(Exception e)          { invalid = true; } r++;
			if (invalid == true) continue;

			try {
				if (result_arr[i + r].equals("") == false)
					c.event_status   = Integer.parseInt(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;

			try {
				if (result_arr[i + r].equals("") == false)
					c.body_type = Integer.parseInt(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;

			try {
				if (result_arr[i + r].equals("") == false)
					c.event_type = Integer.parseInt(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;

			try {
				if (result_arr[i + r].equals("") == false)
					c.priority = Integer.parseInt(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;
			
			try {
				if (result_arr[i + r].equals("") == false)
					c.nb_ratings = Integer.parseInt(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;
			
			try {
				if (result_arr[i + r].equals("") == false)
					c.total_ratings = Integer.parseInt(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;

			try {
				if (result_arr[i + r].equals("") == false)
					c.nb_likes = Integer.parseInt(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;

			try {
				if (result_arr[i + r].equals("") == false)
					c.nb_dislikes = Integer.parseInt(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;
			
			try {
				if (result_arr[i + r].equals("") == false)
					c.lon = Double.parseDouble(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;
			
			try {
				if (result_arr[i + r].equals("") == false)
					c.lat = Double.parseDouble(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;
			
			try {
				if (result_arr[i + r].equals("") == false)
					c.distance = Double.parseDouble(result_arr[i + r]);
			} catch(Exception e)         { invalid = true; } r++;
			if (invalid == true) continue;

			rv_arr.add(c);
		}
		
		// Sorted with AirMateEvent's own Comparable ordering before being copied into the array.
		Collections.sort(rv_arr); // ascending order sort.
		rv = new AirMateEvent[rv_arr.size()];
		rv = rv_arr.toArray(rv);
		return rv;
	}
	private native String[] am_get_evs(long hnd, int ident_type, String identifier);
	
	
	// get topographic maps
	public AirMateTopographicMap[] get_tm(boolean satelite_mode) {
		// The satellite flag is sent as 1 or 0, and the reply is read as 27-field map records. An
		// empty or misaligned reply returns null.
		AirMateTopographicMap[] rv;
		ArrayList<AirMateTopographicMap> rv_arr;
		AirMateTopographicMap tm;
		boolean invalid;
		String[] result_arr = am_ws_gtm(native_hnd, (satelite_mode == true) ? (1) : (0));
		int r;
		
		if (result_arr.length == 0)
			return null;
		
		if (result_arr.length % 27 != 0)
			return null; // sanity check
		
		
		rv_arr = new ArrayList<AirMateTopographicMap>();
		for (int i=0; i<result_arr.length; i+=27) {
			r = 0;
			tm = new AirMateTopographicMap();
			// An empty numeric field keeps its default. A bad number flags the map, which is
			// skipped after all 27 fields are read, so the offsets stay aligned.
			invalid = false;
		
			tm.id                = result_arr[i + r]; r++;
			tm.geographic_scope  = result_arr[i + r]; r++;
			tm.geographic_id     = result_arr[i + r]; r++;
			tm.description       = result_arr[i + r]; r++;
			tm.polygon           = result_arr[i + r]; r++;
			
			try {
				if (result_arr[i + r].equals("") == false) 
					tm.min_lat       = Double.parseDouble(result_arr[i + r]);	
			} catch (Exception e) { invalid = true; } r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.max_lat       = Double.parseDouble(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.min_lon       = Double.parseDouble(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.max_lon       = Double.parseDouble(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;
			
			tm.usage               = result_arr[i + r]; r++;
			tm.type                = result_arr[i + r]; r++;
			tm.content             = result_arr[i + r]; r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.min_reso      = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.max_reso      = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.price_level  = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.sub_level    = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;

			tm.airac               = result_arr[i + r]; r++;
			tm.sequence            = result_arr[i + r]; r++;
			tm.from                = result_arr[i + r]; r++;
			tm.to                  = result_arr[i + r]; r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.size = Long.parseLong(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;

			tm.url = result_arr[i + r]; r++;
			
			try {
				if (result_arr[i + r].equals("") == false)
					tm.flags               = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) { invalid = true; } r++;
			
			tm.country             = result_arr[i + r]; r++;
			tm.continent           = result_arr[i + r]; r++;
			tm.additional_data     = result_arr[i + r]; r++;
			tm.string2             = result_arr[i + r]; r++;
			
			if (invalid == true)
				continue;
			rv_arr.add(tm);
		}
		
		rv = new AirMateTopographicMap[rv_arr.size()];
		rv = rv_arr.toArray(rv);
		
		return rv;
	}
	private native String[] am_ws_gtm(long hnd, int retrieve_satellite_data);

	// aircraft profiles
	AirMateAircraft[] get_artps() {
		// Reads 11-field aircraft types: code, maker, name, type, engine, engine count, weight
		// class, seats, cruise speed, ceiling, fuel capacity. An empty, one-string or misaligned
		// reply gives an empty array, never null.
		AirMateAircraft[] rv;
		ArrayList<AirMateAircraft> rv_arr;
		String[] result_arr = am_get_artps(native_hnd);
		boolean invalid;
		AirMateAircraft n;
		
		if (result_arr.length == 0) {
			return new AirMateAircraft[0];
		}
		
		if (result_arr.length == 1)
			return new AirMateAircraft[0];
		
		if (result_arr.length % 11 != 0)
			return new AirMateAircraft[0]; // sanity check
		
		rv_arr = new ArrayList<AirMateAircraft>();
		for (int i=0; i<result_arr.length; i+=11) {
			int r;
			n = new AirMateAircraft();
			invalid = false;
			
			n.code             = result_arr[i + 0];
			n.manufacturer     = result_arr[i + 1];
			n.name             = result_arr[i + 2];
			n.type             = result_arr[i + 3];
			n.engine           = result_arr[i + 4];
			
			// Engine count sits at field 5 and seats at field 7. Empty means 0, and non-numeric
			// text drops the aircraft.
			try {
				r = i + 5;
				n.nb_engines       = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				r = i + 7;
				n.seats            = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
			}catch (Exception e) { 
				n.nb_engines = 0; 
				n.seats = 0; 
				invalid = true; 
			}
			
			n.weight_class    = result_arr[i + 6];
			
			try {
				r = i + 8;
				n.cruise_speed     = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r])); 
				r = i + 9;
				n.ceiling          = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r])); 
				r = i + 10;
				n.fuelcapacity     = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
			}catch (Exception e) {
				n.weight         = 0;
				n.cruise_speed   = 0;
				n.ceiling        = 0;
				n.fuelcapacity   = 0;
				invalid = true;
			}
			
			if (invalid == true)
				continue;
		
			rv_arr.add(n);
		}

		rv = new AirMateAircraft[rv_arr.size()];
		rv = rv_arr.toArray(rv);
		
		return rv;
	}
	private native String[] am_get_artps(long hnd);
	
	AirMateAircraft[] get_uacs() {
		// Reads 73-field user aircraft records. Text fields are taken by fixed index, integers in
		// one group and doubles in another. A failure in either group drops the aircraft. An
		// empty, one-string or misaligned reply gives an empty array.
		AirMateAircraft[] rv;
		ArrayList<AirMateAircraft> rv_arr;
		String[] result_arr = am_get_uacs(native_hnd);
		boolean invalid;
		AirMateAircraft n;
		
		if (result_arr.length == 0)
			return new AirMateAircraft[0];
		
		if (result_arr.length == 1)
			return new AirMateAircraft[0]; 
		
		if (result_arr.length % 73 != 0)
			return new AirMateAircraft[0]; // sanity check
		
		rv_arr = new ArrayList<AirMateAircraft>();
		for (int i=0; i<result_arr.length; i+=73) {
			int r;
			n = new AirMateAircraft();
			// invalid starts true and is cleared only at the end of the integer group, so a bad
			// integer drops the record even if every double parses.
			invalid = true;
			n.code             = result_arr[i + 0];
			n.home_apt         = result_arr[i + 1];
			n.manufacturer     = result_arr[i + 2];
			n.name             = result_arr[i + 3];
			n.model_name       = result_arr[i + 4];
			n.type             = result_arr[i + 5];
			n.engine           = result_arr[i + 6];
			n.description      = result_arr[i + 14];
			n.serial_number	   = result_arr[i + 15];
			n.category         = result_arr[i + 16];
			n.color            = result_arr[i + 17];
			n.geoindex         = result_arr[i + 18];
			n.equipment        = result_arr[i + 19];
			n.surveillance     = result_arr[i + 20];
			n.pbn              = result_arr[i + 21];
			n.additional_radio = result_arr[i + 22];
			n.wake_turbulence  = result_arr[i + 23];
			n.survival         = result_arr[i + 24];
			n.currency         = result_arr[i + 28];
			n.password         = result_arr[i + 57];
			n.picture          = result_arr[i + 59];
			
			n.set_performance(result_arr[i + 60]);
			
			n.wb               = result_arr[i + 61];
			n.additional_data  = result_arr[i + 62];
			n.string1          = result_arr[i + 63];
			n.string2          = result_arr[i + 64];
			n.string3          = result_arr[i + 65];
			n.string4          = result_arr[i + 66];
			n.string5          = result_arr[i + 67];
			
			// endurance is kept as raw text from field 42.
			n.endurance        = result_arr[i + 42];			
			
			try {
				r = i + 68;
				n.int_1            = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				r = i + 69;
				n.int_2            = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				r = i + 70;
				n.int_3            = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				r = i + 71;
				n.int_4            = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				r = i + 72;
				n.int_5            = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				
				r = i + 58;
				n.flags            = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				r = i + 56;
				n.access_rights    = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				
				r = i + 45;
				n.descent_type     = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				
				r = i + 40;	
				n.cruise_type      = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				
				r = i + 36;
				n.climb_type       = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				
				r = i + 32;				
				n.fuel_unit        = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				r = i + 31;
				n.alt_fueltype     = (result_arr[r].equals("")) ? (AirMateAircraft.FuelType.Unknown) : (AirMateAircraft.FuelType.fromInt(Integer.parseInt(result_arr[r])));
				r = i + 30;
				n.fueltype         = (result_arr[r].equals("")) ? (AirMateAircraft.FuelType.Unknown) : (AirMateAircraft.FuelType.fromInt(Integer.parseInt(result_arr[r])));
				r = i + 26;
				n.dinguies         = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				r = i + 25;
				n.jackets          = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				
				r = i + 9;
				n.seats            = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				
				r = i + 7;
				n.nb_engines       = (result_arr[r].equals("")) ? (0) : (Integer.parseInt(result_arr[r]));
				
				invalid = false;
			}catch (Exception e) {
			}
			
			// Empty numeric fields become 0. In this record layout the engine count is at field 7
			// and seats at field 9, unlike get_artps.
			try {
				r = i + 55;
				n.mtow             = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 54;
				n.empty_weight     = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 53;
				n.min_landing_dist = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 52;
				n.min_takeoff_dist = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 51;
				n.min_landing_roll = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 50;
				n.min_takeoff_roll = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 49;
				n.glide_ratio      = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 48;
				n.glide_speed      = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 47;
				n.descent_flow     = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 46;
				n.descent_vs       = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 44;
				n.descent_speed    = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 43;
				n.range            = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 41;
				n.cruise_flow      = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 39;
				n.cruise_speed     = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 38;
				n.climb_flow       = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 37;
				n.climb_vs         = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 35;
				n.climb_speed      = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 34;
				n.fuel_landing     = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 33;
				n.fuel_taxi        = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
				r = i + 29;
				n.default_alt      = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 27;				
				n.cost             = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 13;
				n.ts_modified      = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 12;
				n.ts_created       = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 11;
				n.fuelcapacity     = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 10;
				n.ceiling          = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));
				r = i + 8;
				n.weight           = (result_arr[r].equals("")) ? (0) : (Double.parseDouble(result_arr[r]));				
			}catch (Exception e) {
				invalid = true;
			}
			
			if (invalid == true)
				continue;
		
			rv_arr.add(n);
		}

		rv = new AirMateAircraft[rv_arr.size()];
		rv = rv_arr.toArray(rv);
		
		return rv;
	}
	private native String[] am_get_uacs(long hnd);
	
	boolean push_uac(AirMateAircraft uac, boolean edit_mode) {
		// Stamps ts_modified on the caller's object before serializing, so the pushed row carries
		// the push time. edit_mode is sent as 1 or 0.
		uac.ts_modified = AirMateApplication.get_ts();
		String[] rv_arr = uac.get_serialized();
		return (am_push_uac(native_hnd, rv_arr, (edit_mode == true) ? (1) : (0)) == 0);
	}
	private native int am_push_uac(long hnd, String[] uac, int edit_mode);
	
	boolean del_uac(AirMateAircraft uac, boolean has_subscription) {
		// Also stamps ts_modified on the caller's object before serializing, then sends the
		// subscription flag as 1 or 0.
		uac.ts_modified = AirMateApplication.get_ts();
		String[] rv_arr = uac.get_serialized();
		return (am_del_uac(native_hnd, rv_arr, (has_subscription == true) ? (1) : (0)) == 0);
	}
	private native int am_del_uac(long hnd, String[] uac, int has_subscription);
	
	public String get_acpfbu() {
		// A null reply becomes an empty string, so callers never receive null.
		String rv = am_get_acpfbu(native_hnd);
		if (rv == null)
			return "";
		return rv;
	}
	private native String am_get_acpfbu(long hnd);   
		
	public String get_acpfiur(String registration) {
		// The registration is forwarded as given, and a null reply becomes an empty string.
		String rv = am_get_acpfiur(native_hnd, registration);
		if (rv == null)
			return "";
		return rv;
	}
	private native String am_get_acpfiur(long hnd, String registration);
		
	public AirMateAircraft get_acpprof(String code) {
		// An empty code returns null without a native call.
		if (code.equals("") == true) return null;
		
		String[] rv_arr = am_get_acpprof(native_hnd, code);
		if (rv_arr == null) return null;
		// A reply of one string or none returns null.
		if (rv_arr.length <= 1) return null;
		
		int r = 0;
		AirMateAircraft rv;
		
		try {
			rv = new AirMateAircraft();
						
			rv.code = rv_arr[r]; r++;
			rv.name = rv_arr[r]; r++;
			String engine = rv_arr[r]; r++;
			// The 24 fields are read in a fixed order, with empty meaning 0. A short reply throws
			// ArrayIndexOutOfBounds inside the try and leads to null.
			double cruise_speed = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double fuel_burn_rate = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double stall_speed = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double fuelcapacity = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double ceiling = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double climb_speed = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double climb_vs = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double climb_flow = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double descent_speed = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double descent_vs = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double descent_flow = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double min_takeoff_roll = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double min_takeoff_dist = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double min_landing_roll = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double min_landing_dist = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double weight = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double empty_weight = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double range = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double glide_speed = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			double glide_ratio = (rv_arr[r].equals("")) ? (0) : (Double.parseDouble(rv_arr[r])); r++;
			int seats = (rv_arr[r].equals("")) ? (0) : (Integer.parseInt(rv_arr[r])); r++;

			rv.engine         = engine;
			// The stall speed has no field of its own and is stored as a performance string
			// through set_perf.
			rv.set_perf("stall_speed", Double.toString(stall_speed));
			rv.cruise_speed   = cruise_speed;
			// The reply's fuel burn rate is stored as cruise_flow.
			rv.cruise_flow   = fuel_burn_rate;
			rv.fuelcapacity   = fuelcapacity;
			rv.ceiling        = ceiling;
			rv.climb_speed    = climb_speed;
			rv.climb_vs       = climb_vs;
			rv.climb_flow     = climb_flow;
			rv.descent_speed  = descent_speed;
			rv.descent_vs     = descent_vs;
			rv.descent_flow   = descent_flow;
			rv.min_takeoff_roll = min_takeoff_roll;
			rv.min_takeoff_dist = min_takeoff_dist;
			rv.min_landing_roll = min_landing_roll;
			rv.min_landing_dist = min_landing_dist;
			rv.weight         = weight;
			rv.empty_weight   = empty_weight;
			rv.range          = range;
			rv.glide_speed    = glide_speed;
			rv.glide_ratio    = glide_ratio;
			rv.seats          = seats;

		}catch (Exception e) {
			// Any parse or index failure discards the whole profile.
			return null;
		}
		return rv;
	}
	private native String[] am_get_acpprof(long hnd, String code);
	
	public AirMateTopographicMap[] get_itm() {
		// Reads 5-field records: id, AIRAC, download date, filename, download status. A one-string
		// or misaligned reply returns null, and an empty reply gives an empty array.
		ArrayList<AirMateTopographicMap> rv_arr;
		AirMateTopographicMap[] rv;
		AirMateTopographicMap tm;
		String[] result_arr = am_get_itm(native_hnd);
		boolean invalid;
		int r;
		
		rv_arr = new ArrayList<AirMateTopographicMap>();
		
		if (result_arr.length == 1)
			return null; 
		
		if (result_arr.length == 0)
			return new AirMateTopographicMap[0];
		
		if (result_arr.length % 5 != 0)
			return null; // sanity check
		
		for (int i=0; i<result_arr.length; i+=5) {
			r = 0;
			invalid = false;
			tm = new AirMateTopographicMap();

			tm.id                     = result_arr[i + r]; r++;
			tm.airac                  = result_arr[i + r]; r++;

			// An empty date keeps the default, while non-numeric text drops the map.
			try {
				if (result_arr[i + r].equals("") == false)
					tm.date_downloaded        = Long.parseLong(result_arr[i + r]);
			} catch (Exception e) { 
				invalid = true;
			}
			
			r++;			
			tm.filename              = result_arr[i + r]; r++;
			
			// A bad or empty status falls back to 0 and does not drop the map.
			try {
				if (result_arr[i + r].equals("") == true)
					tm.download_status = 0;
				else
					tm.download_status   = Integer.parseInt(result_arr[i + r]);
			} catch (Exception e) { 
				tm.download_status = 0;
			}
			if (invalid == true)
				continue;
			rv_arr.add(tm);
		}
		
		
		rv = new AirMateTopographicMap[rv_arr.size()];
		rv = rv_arr.toArray(rv);		
		return rv;
	}
	private native String[] am_get_itm(long hnd);
	
	public boolean dl_tm(AirMateTopographicMap[] to_download) {
		int rv;
		// Four strings per map: id, url, airac and a fourth value that depends on the entry's
		// kind.
		String[] rv_arr = new String[to_download.length * 4];
		
		int r;
		for (int i=0; i<to_download.length; i++) {
			r = i*4;
			
			rv_arr[r + 0] = to_download[i].id;
			rv_arr[r + 1] = to_download[i].url;
			rv_arr[r + 2] = to_download[i].airac;
			
			// For AIRAC database entries the id slot is emptied and the fourth slot gets a fixed
			// value.
			if (to_download[i].is_airac_db == true) {
				rv_arr[r + 0] = "";
				rv_arr[r + 3] = "4242";
			}else if (to_download[i].is_tile_pview == true) {
				rv_arr[r + 0] = to_download[i].ti.orig;
				rv_arr[r + 1] = to_download[i].ti.large;
				rv_arr[r + 2] = to_download[i].ti.small;
				rv_arr[r + 3] = "";
			} else {
				// Any other map sends its flags as a decimal string in the fourth slot.
				rv_arr[r + 3] = Integer.valueOf(to_download[i].flags).toString();
			}
		}
		
		rv = am_dl_tm(native_hnd, rv_arr);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_dl_tm(long hnd, String[] rv_arr);
	
	public boolean cancel_dltm() {
		int rv = am_cancel_dltm(native_hnd);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_cancel_dltm(long hnd);
	
	public static class TopographicMapsDownloaderStatus {
		/**
		 * Counters default to -1 and stay there when get_dl_tm_stat cannot parse them.
		 */
		public int                    nb_errors         = -1;
		public AirMateTopographicMap[] queue          = null;
		public int                    nb_finished           = -1;
		public int                    nb_pending            = -1;
		public boolean                is_downloading      = false;
		public int                    current_nb_bytes    = -1;
		public int                    current_total_bytes = -1;
	}
	
	public TopographicMapsDownloaderStatus get_dl_tm_stat() {
		// A six-field header (downloading flag, bytes done, total bytes, finished, pending,
		// errors) is followed by id and status pairs for the queue.
		TopographicMapsDownloaderStatus rv = new TopographicMapsDownloaderStatus();

		String[] result_arr = am_get_dl_tm_stat(native_hnd);
		if (result_arr == null) return null;
		if (result_arr.length < 6) return null;

		// The length must be 6 + 2n. For example, 10 strings give two queued maps.
		if ((result_arr.length-6) % 2 != 0) return null;
		
		rv.queue = new AirMateTopographicMap[(result_arr.length-6) / 2];		 
	
		int is_downloading = 0;
		try             { if (result_arr[0].equals("") == false) is_downloading = Integer.parseInt(result_arr[0]); }
		catch (Exception e) { is_downloading = 0; }		
	
		try             { if (result_arr[3].equals("") == false) rv.nb_finished = Integer.parseInt(result_arr[3]); }
		catch (Exception e) { rv.nb_finished = -1; }		

		try             { if (result_arr[4].equals("") == false) rv.nb_pending = Integer.parseInt(result_arr[4]); }
		catch (Exception e) { rv.nb_pending = -1; }		

		try             { if (result_arr[5].equals("") == false) rv.nb_errors = Integer.parseInt(result_arr[5]); }
		catch (Exception e) { rv.nb_errors = -1; }		
		
		// While idle, or when the flag is empty or unparsable, both byte counters are -1.
		if (is_downloading == 0) { 
			rv.is_downloading = false;
			rv.current_nb_bytes = -1;
			rv.current_total_bytes = -1;
		} else {
			rv.is_downloading = true;
			try             { if (result_arr[1].equals("") == false) rv.current_nb_bytes = Integer.parseInt(result_arr[1]); }
			catch (Exception e) { rv.current_nb_bytes = -1; }
			
			try             { if (result_arr[2].equals("") == false) rv.current_total_bytes = Integer.parseInt(result_arr[2]); }
			catch (Exception e) { rv.current_total_bytes = -1; }	 
		}
		
		int atm_idx = 0;
		for (int i=6; i < result_arr.length; i+=2) {
			AirMateTopographicMap tm = new AirMateTopographicMap();

			tm.id = result_arr[i + 0];
			// A queue entry with id "airac" is marked as the AIRAC database.
			if (tm.id.equals("airac") == true)
				tm.is_airac_db = true;
			try {
				tm.download_status = Integer.parseInt(result_arr[i + 1]);
			}catch (Exception e) {
				tm.download_status = 3;
			}
			rv.queue[atm_idx] = tm;
			atm_idx++;
		} 
		
		return rv;
	}
	private native String[] am_get_dl_tm_stat(long hnd);

	public boolean del_tm(String map_id) {
		// Only a native 0 counts as success.
		int rv = am_del_tm(native_hnd, map_id);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_del_tm(long hnd, String map_id);
	
	public boolean add_ev(int event_type, String event_id, String name, double swquad_lat, double swquad_lon, String url_webpage, String url_picture,
			  			  String address, String info, String misc) {
		// Forwards all ten values in order, and only a native 0 counts as success.
		int rv = am_add_ev(native_hnd, event_type, event_id, name, swquad_lat, swquad_lon, url_webpage, url_picture, address, info, misc);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_add_ev(long hnd, int event_type, String event_id, String name, 
								  double swquad_lat, double swquad_lon, 
								  String url_webpage, String url_picture, 
								  String address, String info, String misc);
	
	/**
	 * Synchronized overload sharing the native method's name. It differs by parameter list, so the
	 * call below reaches the private native version. The reply is 13-field waypoints read by
	 * deserialize_wpt.
	 */
	public synchronized AirMateWaypoint[] am_nv_load_airports(double lat_a, double lat_b, double lon_a, double lon_b) {
		AirMateWaypoint[] rv;
		AirMateWaypoint cwpt;
		String[] result_arr = am_nv_load_airports(native_hnd, lat_a, lat_b, lon_a, lon_b);
		
		if (result_arr == null) return null; 
		
		if (result_arr.length == 0)
			return new AirMateWaypoint[0];
		
		if (result_arr.length % 13 != 0) return null; // sanity
		
		rv = new AirMateWaypoint[result_arr.length / 13];		
		
		int j = 0;
		for (int i=0; i<result_arr.length; i+=13) {
			cwpt = deserialize_wpt(result_arr, i);
			rv[j] = cwpt; j++;
		}
		return rv;	
	}
	private native String[] am_nv_load_airports(long hnd, double lat_a, double lat_b, double lon_a, double lon_b);

	/**
	 * Same layout as the airport loader, with flags forwarded to native code. A null or misaligned
	 * reply gives null, and an empty reply gives an empty array.
	 */
	public synchronized AirMateWaypoint[] nv_load_wpts(double lat_a, double lat_b, double lon_a, double lon_b, int flags) {
		AirMateWaypoint[] rv;
		AirMateWaypoint cwpt;
		String[] result_arr = am_nv_load_wpts(native_hnd, lat_a, lat_b, lon_a, lon_b, flags);
		
		if (result_arr == null) return null; 
		
		if (result_arr.length == 0)
			return new AirMateWaypoint[0];
		
		if (result_arr.length % 13 != 0) return null; // sanity
		
		rv = new AirMateWaypoint[result_arr.length / 13];		
		
		int j=0;
		for (int i=0; i<result_arr.length; i+=13) {
			cwpt = deserialize_wpt(result_arr, i);
			rv[j] = cwpt; j++;
		}
		return rv;	
	}
	private native String[] am_nv_load_wpts(long hnd, double lat_a, double lat_b, double lon_a, double lon_b, int flags);
	
	/**
	 * Reads 23-field zones, then keeps only the zones that pass a type and class filter. A null or
	 * misaligned reply returns null.
	 */
	public synchronized AirMateZone[] nv_load_zones(double lat_a, double lat_b, double lon_a, double lon_b, double ref_point_sw_lat, double ref_point_sw_lon, int flags) {
		AirMateZone[] rv_arr;
		AirMateZone[] rv;
		AirMateZone cwpt;
		String[] result_arr = am_nv_load_zones(native_hnd, lat_a, lat_b, lon_a, lon_b, ref_point_sw_lat, ref_point_sw_lon, flags);
		
		if (result_arr == null)
			return null; 
		
		if (result_arr.length == 0)
			return new AirMateZone[0];
		
		if (result_arr.length % 23 != 0) return null; // sanity
		rv_arr = new AirMateZone[result_arr.length / 23];
		
		int c = 0;
		int k = 0;
		for (int i=0; i<result_arr.length; i+=23) {
			int j = 0;
			cwpt = new AirMateZone();
			
			cwpt.id                          = result_arr[i + j];     j++;
			
			try           { cwpt.type            = Integer.parseInt(result_arr[i + j]); }
			catch (Exception e) { cwpt.type = -1; }							 
			j++;							
			try           { cwpt.zone_class      = Integer.parseInt(result_arr[i + j]); }
			catch (Exception e) { cwpt.zone_class = -1; }			 
			j++;							
			cwpt.name            = result_arr[i + j]; j++;
			cwpt.authority       = result_arr[i + j]; j++;
			cwpt.frequency       = result_arr[i + j]; j++;
			cwpt.lower           = result_arr[i + j]; j++;
			cwpt.upper           = result_arr[i + j]; j++;
			try           { cwpt.min_alt      = Double.parseDouble(result_arr[i + j]); }
			catch (Exception e) { cwpt.min_alt = -1; }			 
			j++;
			try           { cwpt.max_alt      = Double.parseDouble(result_arr[i + j]); }
			catch (Exception e) { cwpt.max_alt = -1; }			 
			j++;
			cwpt.polygon         = result_arr[i + j]; j++;
			// The hex polygon text is also converted to bytes, so both forms are present before
			// parse_path_data runs.
			cwpt.polygon_bin     = AirMateApplication.hex_str_to_bytes(cwpt.polygon);
			
			try           { cwpt.min_lat         = Double.parseDouble(result_arr[i + j]); }
			catch (Exception e) { cwpt.min_lat = -1; }			 
			j++;
			try           { cwpt.min_lon         = Double.parseDouble(result_arr[i + j]); }
			catch (Exception e) { cwpt.min_lon = -1; }			 
			j++;
			try           { cwpt.max_lat         = Double.parseDouble(result_arr[i + j]); }
			catch (Exception e) { cwpt.max_lat = -1; }			 
			j++;
			try           { cwpt.max_lon         = Double.parseDouble(result_arr[i + j]); }
			catch (Exception e) { cwpt.max_lon = -1; }			 
			j++;		
			try           { cwpt.size            = Double.parseDouble(result_arr[i + j]); }
			catch (Exception e) { cwpt.size = -1; }			 
			j++;
			
			cwpt.airport         = result_arr[i + j]; j++;
			
			cwpt.country         = result_arr[i + j]; j++;
			cwpt.country_aero    = result_arr[i + j]; j++;
			try           { cwpt.flags           = Long.parseLong(result_arr[i + j]); }
			catch (Exception e) { cwpt.flags = -1; }			 
			j++;
			cwpt.workhr          = result_arr[i + j]; j++;
			cwpt.desc            = result_arr[i + j]; j++;
			cwpt.geoindex        = result_arr[i + j]; j++;
			
			// Called for each zone after all its fields are set, including the filtered zones.
			cwpt.parse_path_data();
			rv_arr[k] = cwpt; 
			k++;
			
			// zones of type 4, 5, 11, 12 or 13 in class 6 or 7, and zones of type 8, are left out
			if ((cwpt.type != 4 && cwpt.type != 5 && cwpt.type != 11 && cwpt.type != 12 && cwpt.type != 13 ||
			     cwpt.zone_class != 6 && cwpt.zone_class != 7) && cwpt.type != 8)
				c++;
		}
		
		// Sized by the kept count from the first pass. For example, a type 4 zone in class 6 is
		// dropped, type 4 in class 3 is kept, and type 8 is dropped in any class.
		rv = new AirMateZone[c];
		
		c = 0;
		for (int i=0; i<rv_arr.length; i++) {
			AirMateZone z = rv_arr[i];
			// Must match the first-pass test exactly, or the array size and the number copied
			// would disagree.
			if ((z.type != 4 && z.type != 5 && z.type != 11 && z.type != 12 && z.type != 13 ||
			     z.zone_class != 6 && z.zone_class != 7) && z.type != 8) {
				rv[c] = z;
				c++;
			}
		}
		return rv;	
	}
	private native String[] am_nv_load_zones(long hnd, double lat_a, double lat_b, double lon_a, double lon_b, double ref_point_sw_lat, double ref_point_sw_lon, int flags);
	
	/**
	 * Synchronized search returning 13-field waypoints. A null or misaligned reply gives null, and
	 * an empty reply gives an empty array.
	 */
	public synchronized AirMateWaypoint[] nv_search_wpt(String q) {
		AirMateWaypoint[] rv;
		AirMateWaypoint cwpt;
		String[] result_arr = am_nv_search_wpt(native_hnd, q);
		
		if (result_arr == null)
			return null; 
		
		if (result_arr.length == 0)
			return new AirMateWaypoint[0];
		
		if (result_arr.length % 13 != 0) return null; // sanity
		
		rv = new AirMateWaypoint[result_arr.length / 13];		
		
		int j=0;
		for (int i=0; i<result_arr.length; i+=13) {
			cwpt = deserialize_wpt(result_arr, i);
			rv[j] = cwpt; j++;
		}
		return rv;			
	}
	private native String[] am_nv_search_wpt(long hnd, String q);

	/**
	 * Same layout and results as nv_search_wpt, but not synchronized.
	 */
	public AirMateWaypoint[] nv_search_uwpt(String q) {
		AirMateWaypoint[] rv;
		AirMateWaypoint cwpt;
		String[] result_arr = am_nv_search_uwpt(native_hnd, q);
		
		if (result_arr == null)
			return null; 
		
		if (result_arr.length == 0)
			return new AirMateWaypoint[0];
		
		if (result_arr.length % 13 != 0) return null; // sanity
		
		rv = new AirMateWaypoint[result_arr.length / 13];		
		
		int j=0;
		for (int i=0; i<result_arr.length; i+=13) {
			cwpt = deserialize_wpt(result_arr, i);
			rv[j] = cwpt; j++;
		}
		return rv;
	}
	private native String[] am_nv_search_uwpt(long hnd, String q);
	
	/**
	 * Sends a flight plan as 28 fields in the order gfp reads them. set_mode is sent as 1 or 0,
	 * and only a native 0 counts as success.
	 */
	public boolean ufp(AirMateFlight fp, boolean set_mode) {
		int rv;
		
		// gfp leaves a non-empty route in temporary_route. It is resolved through
		// set_route_from_str here and then cleared, so the text is resolved only once.
		if (fp.temporary_route.isEmpty() == false && fp.route.isEmpty() == true) {
			fp.set_route_from_str(this, fp.temporary_route);
			fp.temporary_route = "";
		}
		// Duration and route string are refreshed before serializing so the row reflects the
		// current route.
		fp.update_duration();
		fp.update_route_str();
		
     	// Field order: id, description, name, type, four key points, level, speed, route,
     	// endurance, pax, three dates, broadcast, state, flags, duration, distance, seats, access,
     	// status and four aircraft fields.
     	String[] rv_arr = new String[28];
     	
     	int r;
     	
     	r = 0;
     	rv_arr[r] = Integer.toString(fp.id); r++;
     	rv_arr[r] = fp.description; r++;
     	rv_arr[r] = fp.name; r++;
     	rv_arr[r] = fp.type; r++;
     	rv_arr[r] = fp.origin; r++;
     	rv_arr[r] = fp.destination; r++;
     	rv_arr[r] = fp.alt1; r++;
     	rv_arr[r] = fp.alt2; r++;
     	rv_arr[r] = fp.level; r++;
     	rv_arr[r] = Double.toString(fp.speed); r++;
     	rv_arr[r] = fp.route; r++;
     	rv_arr[r] = fp.endurance; r++;
     	rv_arr[r] = Integer.toString(fp.pax); r++;
     	rv_arr[r] = Long.toString(fp.fpl_date); r++;
     	rv_arr[r] = Long.toString(fp.fpl_created); r++;
     	rv_arr[r] = Long.toString(fp.fpl_modified); r++;
     	rv_arr[r] = Integer.toString(fp.broadcast); r++;
     	rv_arr[r] = Integer.toString(fp.state); r++;
     	rv_arr[r] = Integer.toString(fp.flags); r++;
     	rv_arr[r] = fp.flight_duration_hhmm; r++;
     	rv_arr[r] = Integer.toString(fp.distance); r++;
     	rv_arr[r] = Integer.toString(fp.free_seats); r++;
     	rv_arr[r] = Integer.toString(fp.access_rights); r++;
     	rv_arr[r] = Integer.toString(fp.fpl_status); r++;
     	rv_arr[r] = fp.aircraft_id; r++;
     	rv_arr[r] = fp.aircraft_type; r++;
     	rv_arr[r] = fp.aircraft_color; r++;
     	rv_arr[r] = fp.survival; r++;
     	     	
     	rv = am_ufp(native_hnd, rv_arr, (set_mode == true) ? (1) : (0));
     	if (rv != 0)
     		return false;
     	return true;
	}
	private native int am_ufp(long hnd, String[] rv, int is_on_set_mode);
	
	public boolean uwpt(AirMateWaypoint wpt) {
		int rv;
		String[] rv_arr = new String[11];
		
		rv_arr[0] = wpt.identification;
		rv_arr[1] = Integer.toString(wpt.type);
		// The name is trimmed and upper-cased before sending, while the other text fields go
		// unchanged.
		rv_arr[2] = wpt.name.trim().toUpperCase();
		rv_arr[3] = Double.toString(wpt.latitude);
		rv_arr[4] = Double.toString(wpt.longitude);
		rv_arr[5] = Long.toString(wpt.flags);
		rv_arr[6] = wpt.description;
		rv_arr[7] = Integer.toString(wpt.logo_type);
		rv_arr[8] = wpt.geoindex;
		rv_arr[9] = Long.toString(wpt.ts_modified);
		rv_arr[10] = Long.toString(wpt.ts_created);
		
		rv = am_uwpt(native_hnd, rv_arr);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_uwpt(long hnd, String[] rv_arr);
	
	public boolean dwpt(long db_id, boolean redirect_presence_mode) {
		// The id is sent as decimal text and the redirect flag as 1 or 0.
		String db_id_str = Long.toString(db_id);
		int rv = am_dwpt(native_hnd, db_id_str, (redirect_presence_mode == true) ? (1) : (0));
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_dwpt(long hnd, String db_id_str, int redirect_presence_mode);
	
	public AirMateFlight[] gfp(boolean network, boolean sync_past, boolean sync_flights, boolean sync_waypoints, boolean sync_aircraft) {
		// Reads 28-field flight plans and returns only the kept ones. Records of type "flown" and
		// records whose creation time is not numeric are skipped, and other bad numbers fall back
		// to defaults.
		AirMateFlight[] rv; 
		AirMateFlight cfp;
		String[] result_arr;
		
		System.currentTimeMillis();		
		result_arr = am_gfp(native_hnd, network, sync_past, sync_flights, sync_waypoints, sync_aircraft);
		System.currentTimeMillis();
		
		if (result_arr.length == 0)
			return new AirMateFlight[0];
		
		if (result_arr.length % 28 != 0)
			return new AirMateFlight[0]; // sanity
										
		rv = new AirMateFlight[result_arr.length / 28];
		int j = 0;
		// rv is sized for every record, but j only advances for records kept. rv is cut to the
		// j records kept before it is returned.
		for (int i=0; i<result_arr.length; i+=28) {
			cfp = new AirMateFlight();
			
			// The type field is checked before anything is parsed, so flown records are skipped
			// cheaply.
			if ("flown".equals(result_arr[i + 3]))
				continue;
			
			try {
				cfp.id                     = Integer.parseInt(result_arr[i + 0]);
			}catch (Exception e) {
				cfp.id = -1;
			}
			
			cfp.description            = result_arr[i + 1];
			cfp.name                   = result_arr[i + 2];
			cfp.type                   = result_arr[i + 3];
			// Fields 4 to 7 become key points 0 to 3 only when non-blank.
			if (!result_arr[i + 4].trim().equals("")) cfp.set_key_point(this, 0, result_arr[i + 4]);
			if (!result_arr[i + 5].trim().equals("")) cfp.set_key_point(this, 1, result_arr[i + 5]);
			if (!result_arr[i + 6].trim().equals("")) cfp.set_key_point(this, 2, result_arr[i + 6]);
			if (!result_arr[i + 7].trim().equals("")) cfp.set_key_point(this, 3, result_arr[i + 7]);
			cfp.level                  = result_arr[i + 8];
			
			try {
				// The speed is parsed as a double and truncated, so "125.7" gives 125. Empty or
				// bad text gives 120.
				cfp.speed                  = result_arr[i + 9].equals("") ? 120 : ((int)Double.parseDouble(result_arr[i + 9]));
			} catch (Exception e) {
				cfp.speed = 120;
			}
			
			// a non empty route is kept aside and resolved later by ufp
			if (!result_arr[i + 10].trim().equals("")) {
				cfp.temporary_route      = result_arr[i + 10];
				cfp.route                = "";
			} else {
				cfp.route                = result_arr[i + 10];
			}
			cfp.endurance              = result_arr[i + 11];
			
			try {
				cfp.pax                    = Integer.parseInt(result_arr[i + 12]);
			}catch (Exception e) {
				cfp.pax = -1;
			}

			try {
				cfp.fpl_date               = Long.parseLong(result_arr[i + 13]);
			}catch (Exception e) {
				cfp.fpl_date = -1;
			}
			
			try {
				cfp.fpl_created            = Long.parseLong(result_arr[i + 14]);
			}catch (Exception e) {
				// fpl_created is the only field whose failure drops the plan.
				continue;
			}
			
			try {
				cfp.fpl_modified           = Long.parseLong(result_arr[i + 15]);
			}catch (Exception e) {
				cfp.fpl_modified = -1;
			}
			
			try {
				cfp.broadcast              = Integer.parseInt(result_arr[i + 16]);
			}catch (Exception e) {
				cfp.broadcast = -1;
			}

			try {
				cfp.state                  = Integer.parseInt(result_arr[i + 17]);
			}catch (Exception e) {
				cfp.state = -1;
			}
			
			try {
				cfp.flags                  = Integer.parseInt(result_arr[i + 18]);
			}catch (Exception e) {
				cfp.flags = 0;
			}

			// The duration text goes through set_duration rather than being parsed here.
			cfp.set_duration(result_arr[i + 19]);
			try {
				cfp.distance               = Integer.parseInt(result_arr[i + 20]);
			}catch (Exception e) {
				cfp.distance = 0;
			}

			try {
				cfp.free_seats             = Integer.parseInt(result_arr[i + 21]);
			}catch (Exception e) {
				cfp.free_seats = 0;
			}

			try {
				cfp.access_rights          = Integer.parseInt(result_arr[i + 22]);
			}catch (Exception e) {
				cfp.access_rights = 0;
			}
			
			try {
				cfp.fpl_status             = Integer.parseInt(result_arr[i + 23]);
			}catch (Exception e) {
				cfp.fpl_status = -1;
			}
			
			cfp.aircraft_id         = result_arr[i + 24];
			cfp.aircraft_type       = result_arr[i + 25];
			cfp.aircraft_color      = result_arr[i + 26];
			cfp.survival            = result_arr[i + 27];
			rv[j] = cfp; j++;
		}
		// For example, 3 records with one flown gives j = 2 and a two-element result.
		return java.util.Arrays.copyOf(rv, j);
	}
	private native String[] am_gfp(long hnd, boolean network, boolean sync_past, boolean sync_flights, boolean sync_waypoints, boolean sync_aircraft);
	
	// get process memory
	public long get_memory() {
		long p = 0;
		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memInfo);
        // Private dirty kB plus, from API 19, private clean kB, then multiplied by 1024. For
        // example, 2048 kB gives 2097152 bytes.
        p = memInfo.getTotalPrivateDirty();
        if (Build.VERSION.SDK_INT >= 19) 
        	p += memInfo.getTotalPrivateClean();
        // Private kB -> bytes
        p *= 1024;
		return p;
	}
	
	// get preferred waypoint
	public AirMateWaypoint get_wpr(String wpt, AirMateWaypoint possible, AirMateGeoPoint current) {
		String airport = "";
		
		if (possible != null) {
			// An airport hint is taken from a possible waypoint of type 42 or 43 flagged as
			// airport, or of type 11. Otherwise it stays empty.
			if ((possible.type == 42 || possible.type == 43) && possible.is_airport == true) {
				airport = possible.airport_code;
			} else if (possible.type == 11) {
				airport = possible.airport_code;
			}
		}
		String result_arr[] = am_get_wpr(native_hnd, wpt, airport);
		// A reply of zero or one string returns null. Otherwise it is read as 13-field waypoints,
		// and a misaligned reply is null.
		if (result_arr.length != 1 && result_arr.length != 0) {
			if (result_arr.length % 13 != 0) return null; // sanity
			else {				
				AirMateWaypoint[] rv = new AirMateWaypoint[result_arr.length / 13];
				int j=0;
				for (int i=0; i<result_arr.length; i+=13) {
					AirMateWaypoint cwpt = deserialize_wpt(result_arr, i);
					rv[j] = cwpt; j++;
				}
				
				// A single candidate, or no current position, returns the first match without
				// measuring distance.
				if (rv.length == 1)
					return rv[0];
				
				if (current == null) {
					return rv[0];
				}
				
				// The nearest candidate to the current position wins. If none is closer than this
				// starting value, the first match is returned.
				double closest = 100074275;
				double dist;
				int nearest_idx = -1;
				for (int i=0; i<rv.length; i++) {
					GeoPoint p = new GeoPoint(rv[i].latitude, rv[i].longitude);
					dist = AirMateApplication.get_dist_points_meters(current.pt, p);
					if (dist < closest) {
						closest = dist;
						nearest_idx = i;
					}
				}

				if (nearest_idx == -1)
					return rv[0];
				
				return rv[nearest_idx];
			}
		}
		return null;	
	}
	private native String[] am_get_wpr(long hnd, String wpt_combo_id, String airport);
	
	public String[] ntm_gdd() {
		// Returns the native array only when it has exactly four entries, and null otherwise.
		String[] rv_arr = am_ntm_gdd(native_hnd);

		if (rv_arr.length != 4)
			return null;
		return rv_arr;
	}
	private native String[] am_ntm_gdd(long hnd);

	public synchronized boolean ntm_stat() {
		// Synchronized, and true when native code returns 0.
		return (am_ntm_stat(native_hnd) == 0);
	}
	private native int am_ntm_stat(long hnd);
	
	public synchronized boolean ntm_sw(String path) {
		// Synchronized, and true when native code returns 0.
		return (am_ntm_sw(native_hnd, path) == 0);
	}
	private native int am_ntm_sw(long hnd, String path);
	
	public synchronized AirMateNOTAM[] ntm_get(String target_str, int target_type) {
		// Reads 14-field records. Numbers that fail to parse fall back to 0 instead of dropping
		// the record.
		AirMateNOTAM[] rv;
		AirMateNOTAM rv_notam;
		
		String[] result_arr = am_ntm_get(native_hnd, target_str, target_type);
		// A reply of zero or one string returns null.
		if (result_arr.length <= 1) return null;
		if (result_arr.length % 14 != 0) return null; // sanity
		rv = new AirMateNOTAM[result_arr.length / 14];
		
		int j=0;
		for (int i=0; i<result_arr.length; i+=14) {
			int r = 0;
			rv_notam = new AirMateNOTAM();
			
			rv_notam.original_id                 = result_arr[i + r]; r++;
			rv_notam.affected_location           = result_arr[i + r]; r++;
			try           { rv_notam.kind                 = Integer.parseInt(result_arr[i + r]); }
			catch (Exception e) { rv_notam.kind                 = 0; }
			r++;
			rv_notam.description                 = result_arr[i + r]; r++;
			rv_notam.description_localized       = result_arr[i + r]; r++;
			rv_notam.lower                       = result_arr[i + r]; r++;
			rv_notam.upper                       = result_arr[i + r]; r++;
			try           { rv_notam.start_date           = Long.parseLong(result_arr[i + r]); }
			catch (Exception e) { rv_notam.start_date           = 0; }				
			r++;
			try           { rv_notam.end_date             = Long.parseLong(result_arr[i + r]); }
			catch (Exception e) { rv_notam.end_date             = 0; }				
			r++;
			rv_notam.url                         = result_arr[i + r]; r++;
			try           { rv_notam.flags                = Long.parseLong(result_arr[i + r]); }
			catch (Exception e) { rv_notam.flags                = 0; }				
			r++;
			rv_notam.fir                         = result_arr[i + r]; r++;
			try           { rv_notam.zone_type            = Integer.parseInt(result_arr[i + r]); }
			catch (Exception e) { rv_notam.zone_type                 = 0; }
			r++;	
			
			rv_notam.workhr                      = result_arr[i + r]; r++;
			
			rv[j] = rv_notam;
			j++;
		}
		
		return rv;
	}
	private native String[] am_ntm_get(long hnd, String target_str, int target_type);

	public synchronized String[] ntm_gfirs(String target_icao) {
		// Copies the native array into a new one, and an empty reply gives an empty array.
		String[] rv_arr;
		
		rv_arr = am_ntm_gfirs(native_hnd, target_icao);
		if (rv_arr.length == 0)
			return new String[0];
		
		String[] rv = new String[rv_arr.length];
		for (int i=0; i<rv.length; i++)
			rv[i] = rv_arr[i];
		return rv;
	}
	private native String[] am_ntm_gfirs(long hnd, String target_icao);
	
	public synchronized String[] wx_gdd() {
		// Returns the reply only when it has exactly four entries, and null otherwise.
		String[] rv_arr = am_wx_gdd(native_hnd);
		
		if (rv_arr.length != 4) return null;
		return rv_arr;
	}
	private native String[] am_wx_gdd(long hnd);
	
	public synchronized boolean wx_stat() {
		// Synchronized, and true when native code returns 0.
		return (am_wx_stat(native_hnd) == 0);
	}
	private native int am_wx_stat(long hnd);
	
	public synchronized boolean wx_sw(String path) {
		// Synchronized, and true when native code returns 0.
		return (am_wx_sw(native_hnd, path) == 0);
	}
	private native int am_wx_sw(long hnd, String path);
	
	public synchronized AirMateWeatherInfo[] wx_get_loc(double min_lat, double max_lat, 
													    double min_lon, double max_lon, boolean airports_only) {
		AirMateWeatherInfo[] rv;
		AirMateWeatherInfo cwi;
		String[] result_arr = am_wx_get_loc(native_hnd, min_lat, max_lat, min_lon, max_lon, (airports_only == true) ? (1) : (0));
		if (result_arr == null) return new AirMateWeatherInfo[0];
		if (result_arr.length <= 1) return new AirMateWeatherInfo[0];
		if (result_arr.length % 24 != 0) return new AirMateWeatherInfo[0]; // sanity
		rv = new AirMateWeatherInfo[result_arr.length / 24];
		
		int j = 0;
		for (int i=0; i<result_arr.length; i+=24) {
			// Unix-timestamp mode is used here, where deserialize_wx_info does not return null, so
			// the array has no null gaps.
			cwi = deserialize_wx_info(result_arr, i, false);
  			rv[j] = cwi; 
  			j++;
		}
		return rv;
	}
	private native String[] am_wx_get_loc(long hnd, double min_lat, double max_lat, 
													    double min_lon, double max_lon, int airports_only);
	
	public AirMatePastFlight[] pf_get() {
		// A null, short or misaligned reply gives an empty array. Each flight reads its own 54
		// fields through set_from_serialized, starting at i * 54.
		AirMatePastFlight[] rv;
		AirMatePastFlight cur;
		
		String result_arr[] = am_pf_get(native_hnd);
		if (result_arr == null)     return new AirMatePastFlight[0];
		if (result_arr.length <= 1) return new AirMatePastFlight[0];
		if (result_arr.length % 54 != 0) return new AirMatePastFlight[0]; // sanity		
		
		rv = new AirMatePastFlight[result_arr.length / 54];
		for (int i=0; i<rv.length; i++) {
			cur = new AirMatePastFlight();
			cur.set_from_serialized(result_arr, i * 54);
			rv[i] = cur;
		}
		return rv;
	}
	private native String[] am_pf_get(long hnd);
	
	public boolean pf_push(AirMatePastFlight f, boolean push_mode, boolean drop_fpl_mode) {
		int rv;
		String[] result_arr = f.get_serialized();
		// The flight serializes itself, and the two flags go to native code as booleans.
		rv = am_pf_push(native_hnd, result_arr, push_mode, drop_fpl_mode);

		if (rv != 0) return false;
		return true;
	}
	private native int am_pf_push(long hnd, String[] row, boolean push_mode, boolean drop_fpl_mode);
	
	String cmp_gidx(double lat, double lon) {
		// A null reply becomes an empty string.
		String rv = am_cmp_gidx(native_hnd, lat, lon);

		if (rv == null)
			return "";
		return rv;		
	}
	private native String am_cmp_gidx(long hnd, double lat, double lon);
	
	/**
	 * out_ts goes to native code as a long array, and only a native 0 counts as success.
	 */
	boolean pdl(String url, String path, long[] out_ts) {
		int rv;
		// The timestamp array is forwarded as given, and only a native 0 counts as success.
		rv = am_pdl(native_hnd, url, path, out_ts);
		if (rv != 0) return false;
		return true;
	}
	private native int am_pdl(long hnd, String url, String path, long[] out_ts);
	
	// wind data file
	public class WindsDataFile {
		String filename;
		String url;
		String name; 
		String id; 
		WindsDataFile() {
			filename = "";
			url = "";
			name = "";
			id = "";
		}
	}
	
	ArrayList<WindsDataFile> wx_get_wndf(double min_lat, double max_lat, double min_lon, double max_lon) {
		// Reads 3-field records: filename, url, id. A null, short or misaligned reply gives an
		// empty list.
		ArrayList<WindsDataFile> rv;
		WindsDataFile d;
		
		rv = new ArrayList<WindsDataFile>();
		String[] result_arr = am_wx_get_wndf(native_hnd, min_lat, max_lat, min_lon, max_lon);
		if (result_arr == null)     return rv;
		if (result_arr.length <= 1) return rv;
		if (result_arr.length % 3 != 0) return rv; // sanity		
		
		for (int i=0; i<result_arr.length; i += 3) {
			int rv_idx = 0;
			d = new WindsDataFile();
			d.filename = result_arr[i + rv_idx]; rv_idx++;
			// Only filenames longer than four characters are kept. The name drops the last four,
			// so "winds.bin" gives "winds". Shorter filenames are skipped without reading their
			// url or id.
			if (d.filename.length() > 4) {
				d.name = d.filename.substring(0, d.filename.length() - 4);
				d.url      = result_arr[i + rv_idx]; rv_idx++;
				d.id       = result_arr[i + rv_idx]; rv_idx++;
				rv.add(d);	
			}			
		}
		return rv;		
	}
	private native String[] am_wx_get_wndf(long hnd, double min_lat, double max_lat, double min_lon, double max_lon);
	
	boolean wx_wnd_un(String path) {
		// Only a native 0 counts as success.
		int rv = am_wx_wnd_un(native_hnd, path);
		if (rv != 0) return false;
		return true;
	}
	private native int am_wx_wnd_un(long hnd, String path);

	boolean pvl_plane(String[] planes, String route, int coord_type, double azimuth, 
					  double miles, int poll_rate)
	{
	    // The central point is sent as the azimuth and miles in text form, with big_names_mode 1.
	    // coord_type goes in the fourth native argument.
	    String central_point_str[] = new String[2];
	    
	    central_point_str[0] = Double.toString(azimuth);
	    central_point_str[1] = Double.toString(miles);
		int rv = am_pvl(native_hnd, planes, route, coord_type, 1, central_point_str, poll_rate);		
		if (rv != 0) return false;
		return true;		
	}

	boolean pvl_navlog(String[] planes, String route, int route_poll_rate, 
		               double current_lat, double current_lon, AirMateWaypoint[] navlog_wpts,
					   int nav_log_poll_rate)
	{
		// Sends the current position and the navlog waypoints with big_names_mode 0. Only a native
		// 0 counts as success.
		int i;
		int r;
		
		r = 0;
		// Two slots hold the current position, then three per waypoint: latitude, longitude,
		// label. For example, 2 waypoints make 8 slots.
		String large_cp[] = new String[2 + (navlog_wpts.length * 3)];
		large_cp[r] = Double.toString(current_lat); r++;
		large_cp[r] = Double.toString(current_lon); r++;
		for (i=0; i<navlog_wpts.length; i++) {
			// r is recomputed for each waypoint, so waypoint 1 always starts at index 5.
			r = 2 + (i * 3); 
			large_cp[r] = Double.toString(navlog_wpts[i].latitude);  r++;
			large_cp[r] = Double.toString(navlog_wpts[i].longitude); r++;

			String label = "";
			if (navlog_wpts[i].identification.equals("") == false)
				label = navlog_wpts[i].identification;
			else
				label = navlog_wpts[i].name;
			
			// Labels longer than 11 characters are cut to 8 and given "...", so a 16-character
			// identifier becomes 11 characters. The identification is used unless it is empty, in
			// which case the name is used.
			if (label.length() > 11) {
				label = label.substring(0, 8);
				label += "..."; 
			}
			
			large_cp[r] = label; r++;
		}

		int rv = am_pvl(native_hnd, planes, route, route_poll_rate, 0, large_cp, nav_log_poll_rate);
		if (rv != 0) return false;
		return true;		
	}
	
	private native int am_pvl(long hnd, String[] callsigns, String route, int route_poll_rate, 
					  		  int big_names_mode, String[] central_point, int nav_log_poll_rate);
	
	boolean pvr() {
		// Only a native 0 counts as success.
		int rv = am_pvr(native_hnd);
		if (rv != 0) return false;
		return true;
	}
	private native int am_pvr(long hnd);
	
	boolean pv_hr(int event_type, Object event_payload, String[] event_payload_extra) {
		// The payload object and the extra strings go to native code unchanged.
		int rv = am_pv_hr(native_hnd, event_type, event_payload, event_payload_extra);
		if (rv != 0) return false;
		return true;
	}
	private native int am_pv_hr(long hnd, int event_type, Object event_payload, String[] event_payload_extra);

	String[] pv_gtc(double lat, double lon, int alt_type, int layer_idx) { 
		// A null reply becomes an empty array.
		String[] rv = am_pv_gtc(native_hnd, lat, lon, alt_type, layer_idx);
		if (rv == null) 
			return new String[0];
		return rv;
	}
	private native String[] am_pv_gtc(long hnd, double lat, double lon, int alt_type, int layer_idx);
	
	boolean check_pvf(Context ctx, int zoom_max) {
		// Creates the profile directory if needed. It returns false if that fails or if any file
		// listed by get_pvf fails the storage check.
		String[] required_files;
		File dataFile;
		int i;
		
		required_files = get_pvf(zoom_max);
		String internal_fp = "" + ctx.getFilesDir().getAbsolutePath() + File.separator + PVIEW_DIRNAME;
		dataFile = new File(internal_fp);
		if (dataFile.exists() == false) {
			if (dataFile.mkdir() == false)
				return false;
		}
		
		for (i=0; i<required_files.length; i++) {
			// The third argument is an empty string. One failed file stops the loop at once.
			if (AirMateApplication.check_internal_storage_file(internal_fp, required_files[i], "") == false)
				return false;
		}
		return true;
	}

	// get profile view files
	String[] get_pvf(int zoom_max) { 
		// A null reply becomes an empty array. check_pvf then finds no files to check and returns
		// true once the directory exists.
		String[] rv = am_get_pvf(native_hnd, zoom_max);
		if (rv == null) rv = new String[0];
		return rv;
	}
	private native String[] am_get_pvf(long hnd, int zoom_max);
	
	/**
	 * Each record takes 17 fields. clouds and mb950 are kept as text, and every other field must
	 * parse as long or the record is dropped. The keys are sent as decimal strings.
	 */
	ArrayList<AirMateWindRecord> wx_wnd_get(String id, String ts, long key_min, long key_max) {
		ArrayList<AirMateWindRecord> rv;
		AirMateWindRecord wr;
		
		rv = new ArrayList<AirMateWindRecord>();
		// Rows of 17 fields. Numeric keys are sent as decimal text.
		String[] result_arr = am_wx_wnd_get(native_hnd, id, ts, Long.toString(key_min), Long.toString(key_max));
		if (result_arr == null)     return rv;
		// A reply of one string or none returns an empty list rather than null.
		if (result_arr.length <= 1) return rv;
		if (result_arr.length % 17 != 0) return rv; // sanity		
		
		for (int i=0; i<result_arr.length; i += 17) {
			int rv_idx = 0;
			wr = new AirMateWindRecord();
			
			boolean invalid = false;
			// One try covers all of a record's numbers, so one bad field drops the whole record.
			try {
				wr.geoindex            = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.clouds              = result_arr[i + rv_idx]; rv_idx++;
				wr.mb950               = result_arr[i + rv_idx]; rv_idx++;
				wr.mb900               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb850               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb750               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb700               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb600               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb550               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb500               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb450               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb400               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb350               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb300               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb250               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb200               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
				wr.mb150               = Long.parseLong(result_arr[i + rv_idx]); rv_idx++;
			}catch (Exception e) { invalid = true; }
			if (invalid == false) rv.add(wr);
		}
		return rv;
	}
	private native String[] am_wx_wnd_get(long hnd, String id, String ts, String key_min, String key_max);
	
	/**
	 * Each radar image takes 7 fields. The bounds arrive as min_lat, max_lat, min_lon, max_lon.
	 */
	ArrayList<GeoreferencedRadarData> wx_get_rdr(double min_lat, double max_lat, double min_lon, double max_lon) {
		ArrayList<GeoreferencedRadarData> rv;
		GeoreferencedRadarData d;
		
		rv = new ArrayList<GeoreferencedRadarData>();
		String[] result_arr = am_wx_get_rdr(native_hnd, min_lat, max_lat, min_lon, max_lon);
		if (result_arr == null)     return rv;
		if (result_arr.length <= 1) return rv;
		if (result_arr.length % 7 != 0) return rv; // sanity		
		
		for (int i=0; i<result_arr.length; i += 7) {
			int rv_idx = 0;
			d = new GeoreferencedRadarData();
			boolean invalid = false;
			
			d.name                 = result_arr[i + rv_idx]; rv_idx++;
			d.url                  = result_arr[i + rv_idx]; rv_idx++;
			d.filename             = result_arr[i + rv_idx]; rv_idx++;
			// The four bounds share one try, so one bad value drops the image.
			try {
				d.min_lat            = Double.parseDouble(result_arr[i + rv_idx]); rv_idx++;
				d.max_lat            = Double.parseDouble(result_arr[i + rv_idx]); rv_idx++;
				d.min_lon            = Double.parseDouble(result_arr[i + rv_idx]); rv_idx++;
				d.max_lon            = Double.parseDouble(result_arr[i + rv_idx]); rv_idx++;
			}catch (Exception e) { invalid = true; }
			
			if (invalid == false) 
				rv.add(d);
		}
		
		return rv;		
	}
	private native String[] am_wx_get_rdr(long hnd, double min_lat, double max_lat, double min_lon, double max_lon);
	
	public synchronized AirMateWeatherInfo wx_get(String icao, boolean iso_dates_mode) {
		// Synchronized. A short or misaligned reply gives null. Every record is parsed but only
		// the first is returned, and in ISO mode that entry can be null.
		AirMateWeatherInfo[] rv;
		String[] result_arr = am_wx_get(native_hnd, icao, (iso_dates_mode == true) ? (1) : (0));
		if (result_arr.length <= 1) return null;
		if (result_arr.length % 24 != 0) return null; // sanity
		rv = new AirMateWeatherInfo[result_arr.length / 24];
		
		int j = 0;
		for (int i=0; i<result_arr.length; i+=24) {
			rv[j] = deserialize_wx_info(result_arr, i, iso_dates_mode);
			j++;
		}
		return rv[0];
	}
	private native String[] am_wx_get(long hnd, String icao, int iso_dates_mode);
	
	// with iso_dates_mode the metar and taf dates are ISO 8601 strings, else unix timestamps
	private AirMateWeatherInfo deserialize_wx_info(String[] row, int offset, boolean iso_dates_mode) {
		// The 24 fields are: id, station, geoindex, latitude, longitude, category, temperature,
		// dew point, visibility, wind, gust, cloud base and ceiling, coverage, weather text,
		// pressure, METAR and TAF dates, two fetch times, raw METAR, raw TAF, flags.
		int r = offset;
		AirMateWeatherInfo wi = new AirMateWeatherInfo();
		
		try           { wi.id = Integer.parseInt(row[r + 0]); }
		catch (Exception e) { wi.id = 0; }
		wi.station_code = row[r + 1];
		wi.geoindex     = row[r + 2];
		try           { wi.latitude = Double.parseDouble(row[r + 3]); }
		catch (Exception e) { wi.latitude = 0; }
		try           { wi.longitude = Double.parseDouble(row[r + 4]); }
		catch (Exception e) { wi.longitude = 0; }
		try           { wi.flight_category = Integer.parseInt(row[r + 5]); }
		catch (Exception e) { wi.flight_category = 0; }
		try           { wi.temperature = Double.parseDouble(row[r + 6]); }
		catch (Exception e) { wi.temperature = 0; }
		try           { wi.dewpoint = Double.parseDouble(row[r + 7]); }
		catch (Exception e) { wi.dewpoint = 0; }
		try           { wi.visibility = Double.parseDouble(row[r + 8]); }
		catch (Exception e) { wi.visibility = 0; }
		try           { wi.wind_direction = Double.parseDouble(row[r + 9]); }
		catch (Exception e) { wi.wind_direction = 0; }
		try           { wi.wind_speed = Double.parseDouble(row[r + 10]); }
		catch (Exception e) { wi.wind_speed = 0; }
		try           { wi.wind_max_speed = Double.parseDouble(row[r + 11]); }
		catch (Exception e) { wi.wind_max_speed = 0; }
		try           { wi.lower_cloud_base = Double.parseDouble(row[r + 12]); }
		catch (Exception e) { wi.lower_cloud_base = 0; }
		try           { wi.lower_cloud_ceiling = Double.parseDouble(row[r + 13]); }
		catch (Exception e) { wi.lower_cloud_ceiling = 0; }
		try           { wi.cloud_coverage = Integer.parseInt(row[r + 14]); }
		catch (Exception e) { wi.cloud_coverage = 0; }
		wi.wx_string = row[r + 15];
		try           { wi.pressure = Double.parseDouble(row[r + 16]); }
		catch (Exception e) { wi.pressure = 0; }
		
		// In ISO mode the whole record is discarded with null when either date fails. In the other
		// mode a bad value just becomes 0.
		if (iso_dates_mode == true) {
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = null;
			try {
				// The XXX pattern reads zone offsets such as "Z" or "+02:00". If constructing it
				// throws, df stays null and the fallback below is used.
				df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			} catch (Exception e) {}
			String metar_date = row[r + 17];
			String taf_date = row[r + 18];
			// fall back to a pattern without zone designator where XXX is not supported
			if (df == null) {
				df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				metar_date = metar_date.replace("Z", "");
				taf_date = taf_date.replace("Z", "");
			}
			if (df == null || tz == null)
				return null;
			// Set to UTC so dates without an offset, as in the fallback pattern, are read as UTC.
			df.setTimeZone(tz);
			Date taf = null;
			Date metar;
			try {
				// The TAF date is parsed only after the METAR date succeeds, so taf stays null
				// when either fails.
				metar = df.parse(metar_date);
				taf = df.parse(taf_date);
			} catch (Exception e) {
				metar = null;
			}
			if (metar == null || taf == null)
				return null;
			// Milliseconds are rounded to seconds. For example, one minute after the epoch gives
			// 60.
			wi.metar_ts = Math.round(metar.getTime() / 1000.0);
			wi.taf_ts = Math.round(taf.getTime() / 1000.0);
		} else {
			// Without ISO mode the dates are already Unix seconds. Bad text gives 0.
			try           { wi.metar_ts = Long.parseLong(row[r + 17]); }
			catch (Exception e) { wi.metar_ts = 0; }
			try           { wi.taf_ts = Long.parseLong(row[r + 18]); }
			catch (Exception e) { wi.taf_ts = 0; }
		}
		
		try           { wi.metar_fetch_ts = Long.parseLong(row[r + 19]); }
		catch (Exception e) { wi.metar_fetch_ts = 0; }
		try           { wi.taf_fetch_ts = Long.parseLong(row[r + 20]); }
		catch (Exception e) { wi.taf_fetch_ts = 0; }
		wi.raw_metar = row[r + 21];
		wi.raw_taf   = row[r + 22];
		try           { wi.flags = Long.parseLong(row[r + 23]); }
		catch (Exception e) { wi.flags = 0; }
		return wi;
	}
	
	public AirMateWeatherChartSource wx_gmc(String from, String from_cc, String to, String to_cc, int mode) {
		// The first field picks type 0, 1 or 2. The returned object may be only partly filled when
		// a later check fails, and rv.type is set only after the main groups parse.
		AirMateWeatherChartSource rv = new AirMateWeatherChartSource();
		String[] result_arr = am_wx_gmc(native_hnd, from, from_cc, to, to_cc, mode);
		// Replies of 2 strings or at least 4 get through. Lengths 0, 1 and 3 return the empty
		// source.
		if (result_arr.length != 2 && result_arr.length < 4)
			return rv;
		
		int j = 0;
		int type = -1;
		try { type = Integer.parseInt(result_arr[0]); } catch (Exception e) {}
		if (type < 0 || type > 2)
			return rv;
		
		if (type == 0) {
			if (result_arr.length != 2)
				return rv;
			// Type 0 is name and url pairs joined by '|'. For example, "A|u1|B|u2" gives two
			// charts, and an odd count returns before any chart is added.
			String[] charts = result_arr[1].split("\\|");
			if (charts.length % 2 != 0)
				return rv;
			for (j=0; j<charts.length; j+=2) {
				AirMateWeatherChart chart = new AirMateWeatherChart();
				chart.name = charts[j];
				chart.url  = charts[j + 1];
				rv.charts.add(chart);
			}
			rv.type = type;
			return rv;
		}
		
		// Type 1 needs exactly 4 strings and type 2 more than 4. After that, fields 1 and 2 hold
		// matching '|' groups of args and names.
		if (type == 1 && result_arr.length != 4 || type == 2 && result_arr.length <= 4)
			return rv;
		
		String[] arg_groups = result_arr[1].split("\\|");
		String[] name_groups = result_arr[2].split("\\|");
		String url_format = result_arr[3];
		if (arg_groups.length != name_groups.length || arg_groups.length == 0)
			return rv;
		
		for (int k=0; k<arg_groups.length; k++) {
			// Within a group, args and names are split on '@' and must pair up one to one, or the
			// method returns early.
			String[] args = arg_groups[k].split("@");
			String[] names = name_groups[k].split("@");
			if (args.length != names.length || args.length == 0)
				return rv;
			ArrayList<String> args_list = new ArrayList<String>();
			ArrayList<String> names_list = new ArrayList<String>();
			for (j=0; j<args.length; j++) {
				args_list.add(args[j]);
				names_list.add(names[j]);
			}
			rv.names.add(names_list);
			rv.args.add(args_list);
		}
		rv.url_format = url_format;
		rv.type = type;
		
		if (type == 2) {
			for (int k=4; k<result_arr.length; k++) {
				// Each extra type 2 string is "index|args|names". A bad row stops processing and
				// leaves the exceptions read so far.
				String[] exception_row = result_arr[k].split("\\|");
				if (exception_row.length != 3)
					return rv;
				int exception_idx = -1;
				try { exception_idx = Integer.parseInt(exception_row[0]); } catch (Exception e) {}
				if (exception_idx == -1)
					return rv;
				String[] exception_args = exception_row[1].split("@");
				String[] exception_names = exception_row[2].split("@");
				if (exception_args.length != exception_names.length)
					return rv;
				ArrayList<String[]> exception_list = new ArrayList<String[]>();
				for (int m=0; m<exception_args.length; m++)
					exception_list.add(new String[] {exception_args[m], exception_names[m]});
				rv.exceptions.put(exception_idx, exception_list);
			}
		}
		return rv;
	}
	private native String[] am_wx_gmc(long hnd, String from, String from_cc, String to, String to_cc, int mode);
	
	public boolean up_gfdf(long ts, String icao_code, String ae_code, int min_zoom, int max_zoom, String hex_str_geometries) {
		// Unlike the other wrappers, no handle is passed. Only a native 0 counts as success.
		int rv = am_up_gfdf(ts, icao_code, ae_code, min_zoom, max_zoom, hex_str_geometries);
		return (rv == 0);
	}
	private native int am_up_gfdf(long unix_ts, String icao_code, String ae_code, int min_zoom, 
								  int max_zoom, String hex_str_geometries);
	
    public class GeoreferencedPlateMetaData {
    	/**
    	 * The zoom levels start at -1 until a reply fills them.
    	 */
    	String    airport_code = "";
    	int       min_zoomlevel = -1;
    	int       max_zoomlevel = -1;
    	long      ts_fetched = 0;
    	String    dat_filename  = "";
    	GeoreferencedPlateMetaData() {}
    }
    
    public class GeoreferencedRadarData {
    	String    filename = "";
    	String    name = "";
    	String    url = "";
    	double    min_lat = 0;
    	double    max_lat = 0;
    	double    min_lon = 0;
    	double    max_lon = 0;
    	GeoreferencedRadarData() {}
    }
    
	public HashMap<String, GeoreferencedPlateMetaData> get_gfdf() {
		// Reads 5-field records: airport code, fetch time, min zoom, max zoom, dat filename. A
		// null or misaligned reply gives an empty map.
		HashMap<String, GeoreferencedPlateMetaData> rv;
		GeoreferencedPlateMetaData curr;
		
		rv = new HashMap<String, GeoreferencedPlateMetaData>();
		String[] result_arr = am_get_gfdf(native_hnd);
		if (result_arr == null) return rv;
		if (result_arr.length % 5 != 0) return rv; // sanity
		for (int i=0; i<result_arr.length; i+=5) {
			int rv_idx = 0;
			curr = new GeoreferencedPlateMetaData();
			
			curr.airport_code           = result_arr[i + rv_idx]; rv_idx++;
			try {
				curr.ts_fetched             = Long.parseLong(result_arr[i + rv_idx]);
			}catch (Exception e) {
				curr.ts_fetched = 0;
			}
			rv_idx++;
			
			try {
				curr.min_zoomlevel          = Integer.parseInt(result_arr[i + rv_idx]);
			}catch (Exception e) {
				curr.min_zoomlevel = 0;
			}
			rv_idx++;
			
			try {
				curr.max_zoomlevel          = Integer.parseInt(result_arr[i + rv_idx]);
			}catch (Exception e) {
				curr.max_zoomlevel = 0;
			}
			rv_idx++;
			curr.dat_filename           = result_arr[i + rv_idx]; rv_idx++;
			// Keyed by airport code, so a later record for the same airport replaces the earlier
			// one.
			rv.put(curr.airport_code, curr);
		}
		
		return rv;
	}
	private native String[] am_get_gfdf(long hnd);
	
	public GeoreferencedPlateMetaData dl_gfdf(Context ctx, String aip_code, String airport_code) {
		// Ensures the geodata directory exists and asks native code to write <airport>.dat there.
		// It returns metadata only for a 200 result with both zoom levels and the timestamp
		// parsed, and null otherwise.
		GeoreferencedPlateMetaData rv = null;
		int rv_idx, rv_code, min_zoom, max_zoom;
		long ts;
		File dataFile;
		
		String internal_fp = "" + ctx.getFilesDir().getAbsolutePath() + File.separator + SUBDIR_GEOREF_DATFILES;
		dataFile = new File(internal_fp);
		if (dataFile.exists() == false) {
			if (dataFile.mkdir() == false)
				return rv;
		}
		
		// The same path that get_gfdf_fname and pull_gfdf build.
		String dat_filepath = "" + internal_fp + File.separator + airport_code + ".dat";
		String[] result_arr = am_dl_gfdf(native_hnd, aip_code, airport_code, dat_filepath);
		if (result_arr == null) return rv;
		if (result_arr.length != 4)	return rv; // sanity
		
		rv_idx = 0;
		min_zoom = max_zoom = -1;
		rv_code = -1;
		ts = -1;
		try {
			rv_code  = Integer.parseInt(result_arr[rv_idx]); rv_idx++;
			min_zoom = Integer.parseInt(result_arr[rv_idx]); rv_idx++;
			max_zoom = Integer.parseInt(result_arr[rv_idx]); rv_idx++;
			ts = Long.parseLong(result_arr[rv_idx]); rv_idx++;
		}catch (Exception e) {
			rv_code = -1;
			min_zoom = max_zoom = -1;
		}
		// For example, ["200","8","14","1000"] gives zoom 8 to 14 and ts 1000. Any other code
		// returns null.
		if (rv_code != 200) return rv;
		if (min_zoom == -1 || max_zoom == -1 || ts == -1) return rv;
		rv = new GeoreferencedPlateMetaData();
		rv.airport_code  = airport_code;
		rv.min_zoomlevel = min_zoom;
		rv.max_zoomlevel = max_zoom;
		rv.dat_filename  = airport_code + ".dat";
		rv.ts_fetched    = ts;		
		return rv;
	}
	private native String[] am_dl_gfdf(long hnd, String aip_code, String airport_code, String dat_path);
	
	public String get_gfdf_fname(Context ctx, String airport_code) {
		// Null or empty input gives an empty string. Otherwise the path matches the one dl_gfdf
		// writes.
		if (ctx == null || airport_code == null)
			return "";
		
		if (airport_code.equals("") == true)
			return "";
		
		String internal_fp = "" + ctx.getFilesDir().getAbsolutePath() + File.separator + SUBDIR_GEOREF_DATFILES;
		return("" + internal_fp + File.separator + airport_code + ".dat");
	}
	
	public ArrayList<AirMateGeoreferencedPlate> pull_gfdf(Context ctx, String country_code, String airport_code) {	
		// Null inputs give an empty list, while an empty airport code gives null. The reply is
		// read as 15-field plates with parse failures set to 0.
		ArrayList<AirMateGeoreferencedPlate> rv;
		AirMateGeoreferencedPlate curr;
		int i;
		
		rv = new ArrayList<AirMateGeoreferencedPlate>();
		if (airport_code == null || country_code == null)
			return rv;
		
		if (airport_code.equals("") == true)
			return null;
		
		String internal_fp = "" + ctx.getFilesDir().getAbsolutePath() + File.separator + SUBDIR_GEOREF_DATFILES;
		String dat_filepath = "" + internal_fp + File.separator + airport_code + ".dat";
		String[] result_arr = am_pull_gfdf(native_hnd, airport_code, dat_filepath);
		if (result_arr == null) return rv;
		if (result_arr.length % 15 != 0) return rv; // sanity

		for (i=0; i<result_arr.length; i+=15) {
			curr = new AirMateGeoreferencedPlate();
			
			curr.filename      = result_arr[i + 0];
			
			try {
				curr.page = Integer.parseInt(result_arr[i + 1]);
			}catch (Exception e) {
				curr.page = 0;
			}
				
			try {
				curr.min_zoom = Integer.parseInt(result_arr[i + 2]);
			}catch (Exception e) {
				curr.min_zoom = 0;
			}
			
			try {
				curr.max_zoom = Integer.parseInt(result_arr[i + 3]);
			}catch (Exception e) {
				curr.max_zoom = 0;
			}		
			
			curr.airport_code  = result_arr[i + 4];
			// The four margins share one try, so one bad value sets all four to 0. The four corner
			// coordinates below follow the same rule.
			try {
				curr.margin_left   = Double.parseDouble(result_arr[i + 5]);
				curr.margin_right  = Double.parseDouble(result_arr[i + 6]);
				curr.margin_top    = Double.parseDouble(result_arr[i + 7]);
				curr.margin_bottom = Double.parseDouble(result_arr[i + 8]);
			}catch (Exception e) {
				curr.margin_left = 0;
				curr.margin_right = 0;
				curr.margin_top = 0;
				curr.margin_bottom = 0;
			}
			
			try {
				curr.rotation      = Double.parseDouble(result_arr[i + 9]);
			}catch (Exception e) {
				curr.rotation = 0;
			}		
			try {
				curr.lat_ul        = Double.parseDouble(result_arr[i + 10]);
				curr.lon_ul        = Double.parseDouble(result_arr[i + 11]);
				curr.lat_br        = Double.parseDouble(result_arr[i + 12]);
				curr.lon_br        = Double.parseDouble(result_arr[i + 13]);
			}catch (Exception e) {
				curr.lat_ul = 0;
				curr.lon_ul = 0;
				curr.lat_br = 0;
				curr.lon_br = 0;
			}
			
			curr.geotype       = result_arr[i + 14];
			// country_code is the argument of that name, not a reply field.
			curr.country_code  = country_code;
			rv.add(curr);
		}
		return rv;
	}
	private native String[] am_pull_gfdf(long hnd, String airport_icao, String dat_path);
	
    public static class PViewTileInfo {
    	/**
    	 * Holds the stored file names for one tile, plus the tile string it came from in orig.
    	 */
    	public String small = "";
    	public String large = "";
    	public String orig  = "";
		PViewTileInfo() {}
    }
        
	public static String[] pview_tile_get_components(String tile) {
		// Accepts only seven-character names shaped as one character, two and two, joined by '_',
		// and returns the last two parts. For example, "a_12_34" gives {"12", "34"}.
		if (tile.length() != 7)
			return null;
		
		String[] tile_info = tile.split("_");
		if (tile_info.length != 3)
			return null;
		if (tile_info[0].length() != 1)
			return null;
		if (tile_info[1].length() != 2)
			return null;
		if (tile_info[2].length() != 2)
			return null;
		return new String[] {tile_info[1], tile_info[2]}; 
	}
	
	// returned large & small are filenames
	public static ArrayList<PViewTileInfo> get_missing_pview_tiles(Context ctx, ArrayList<String> selected_tiles) {
		ArrayList<PViewTileInfo> rv_arr = new ArrayList<PViewTileInfo>();
		PViewTileInfo	rv;
		String[] tile_info;
		int i;
		
		// The profile directory is created if missing. If that fails, no tiles are reported.
		String internal_fp = "" + ctx.getFilesDir().getAbsolutePath() + File.separator + PVIEW_DIRNAME;
		File dataFile = new File(internal_fp);
		if (dataFile.exists() == false) {
			if (dataFile.mkdir() == false)
				return rv_arr;
		}
		
		for (i=0; i<selected_tiles.size(); i++) {
			tile_info = pview_tile_get_components(selected_tiles.get(i));			
			if (tile_info == null)
				continue; // sanity check
			
			rv = new PViewTileInfo();
			// For example, "a_12_34" maps to "A-B1234_LODS_.xnl" and "A-B1234.xn3".
			String fp_large = "" + internal_fp + File.separator + "A-B" + tile_info[0] + tile_info[1] + "_LODS_.xnl";
			rv.large = "A-B" + tile_info[0] + tile_info[1] + "_LODS_.xnl";
			rv.small = "A-B" + tile_info[0] + tile_info[1] + ".xn3";
			rv.orig  = selected_tiles.get(i);
			
			File large = new File(fp_large);
			// A tile is missing when the large file is absent, or when the large file exists
			// without the small one.
			if (large.exists() == false) {
				rv_arr.add(rv);
			} else {
				String fp_small = "" + internal_fp + File.separator + "A-B" + tile_info[0] + tile_info[1] + ".xn3";
				File small = new File(fp_small);
				
				if (small.exists() == false) {
					// A large file without its small partner is deleted so both are fetched again
					// together.
					large.delete();
					rv_arr.add(rv);
					continue;
				}
			}
		}
		
		return rv_arr;
	}
	
	public static ArrayList<PViewTileInfo> get_pview_tiles(Context ctx, ArrayList<String> selected_tiles) {
		// Reports the tiles whose two files both exist, the opposite of get_missing_pview_tiles. A
		// large file found without its small partner is deleted.
		ArrayList<PViewTileInfo> rv_arr = new ArrayList<PViewTileInfo>();
		PViewTileInfo	rv;
		String[] tile_info;
		int i;
		
		String internal_fp = "" + ctx.getFilesDir().getAbsolutePath() + File.separator + PVIEW_DIRNAME;
		File dataFile = new File(internal_fp);
		// Unlike get_missing_pview_tiles, a missing directory is not created, and no tiles are
		// returned.
		if (dataFile.exists() == false) {
			return rv_arr;
		}
		
		for (i=0; i<selected_tiles.size(); i++) {
			tile_info = pview_tile_get_components(selected_tiles.get(i));			
			if (tile_info == null)
				continue; // sanity check
			
			rv = new PViewTileInfo();
			String fp_large = "" + internal_fp + File.separator + "A-B" + tile_info[0] + tile_info[1] + "_LODS_.xnl";
			rv.large = "A-B" + tile_info[0] + tile_info[1] + "_LODS_.xnl";
			rv.small = "A-B" + tile_info[0] + tile_info[1] + ".xn3";
			rv.orig  = selected_tiles.get(i);
			
			File large = new File(fp_large);
			if (large.exists() == false) {
				continue;
			} else {
				String fp_small = "" + internal_fp + File.separator + "A-B" + tile_info[0] + tile_info[1] + ".xn3";
				File small = new File(fp_small);
				
				if (small.exists() == false) {
					large.delete();
					continue;
				}
			}
			rv_arr.add(rv);
		}
		return rv_arr;
	}
	
	public String[] wx_get_smd(String from, String from_cc, String to, String to_cc) {
		// An empty reply returns null, and any other length is returned as is.
		String[] rv = am_wx_get_smd(native_hnd, from, from_cc, to, to_cc);
		if (rv.length < 1) return null;
		return rv;		
	}
	private native String[] am_wx_get_smd(long hnd, String from, String from_cc, String to, String to_cc);
	
	public AirMateWaypoint deserialize_wpt(String[] row, int offset) {
		// Reads 13 fields from offset. The first nine are common, and fields 9 to 12 mean
		// different things for type 88 and for types 42 and 43.
		int rrow = offset;
		AirMateWaypoint wpt = new AirMateWaypoint();
		// An empty or bad type, latitude or longitude becomes -1.
		try         { wpt.type        = (!row[rrow + 0].equals("")) ? (Integer.parseInt(row[rrow + 0])) : (-1); }
		catch (Exception e) { wpt.type        = -1; }				
		wpt.identification                    = row[rrow + 1];
		wpt.name                              = row[rrow + 2];
		wpt.description                       = row[rrow + 3];
		wpt.frequency                         = row[rrow + 4];
		try         { wpt.latitude   = (!row[rrow + 5].equals("")) ? (Double.parseDouble(row[rrow + 5])) : (-1); }
		catch (Exception e) { wpt.latitude   = -1; }			
		try         { wpt.longitude  = (!row[rrow + 6].equals("")) ? (Double.parseDouble(row[rrow + 6])) : (-1); }
		catch (Exception e) { wpt.longitude  = -1; }			
		wpt.geoindex                          = row[rrow + 7];
		wpt.airport_code                      = row[rrow + 8];
                
		// For type 88 the tail holds creation time, modification time, flags and logo type, each 0
		// when empty or bad.
		if (wpt.type == 88) {
			try {
				wpt.ts_created  = (!row[rrow + 9].equals(""))   ? (Long.parseLong(row[rrow + 9])) : (0);
			}catch (Exception e) {
				wpt.ts_created = 0;
			}
			
			try {
				wpt.ts_modified = (!row[rrow + 10].equals(""))  ? (Long.parseLong(row[rrow + 10])) : (0);
			}catch (Exception e) {
				wpt.ts_modified = 0;
			}

			try {
				wpt.flags       = (!row[rrow + 11].equals("")) ? (Integer.parseInt(row[rrow + 11])) : 0;
			}catch (Exception e) {
				wpt.flags = 0;
			}

			try {
				wpt.logo_type   = (!row[rrow + 12].equals("")) ? (Integer.parseInt(row[rrow + 12])) : 0;
			}catch (Exception e) {
				wpt.logo_type = 0;
			}

		}					
		// Types 42 and 43 are marked as airports, and only 42 sets has_runway.
		if (wpt.type == 42 || wpt.type == 43) {
			wpt.is_airport = true;
			if (wpt.type == 42)
				wpt.has_runway = true;
			else
				wpt.has_runway = false;
			
			// frequency -> heading
			// identification -> airport_type
			// description -> airport_flags  
			
			try           { wpt.longest_rwy_heading    = (float)Double.parseDouble(wpt.frequency); }
			catch (Exception e) { wpt.longest_rwy_heading    = -1; }
			
			try           { wpt.airport_type           = Integer.parseInt(wpt.identification); }
			catch (Exception e) { wpt.airport_type           = -1; }
			
			try           { wpt.flags                 = Long.parseLong(wpt.description); }
			catch (Exception e) { wpt.flags                 = 0; }

			// For airports, fields 9 to 11 hold country, country_aero and the scheduled value.
			wpt.country         = row[rrow + 9];
			wpt.country_aero    = row[rrow + 10];

			try {
				wpt.scheduled       = (!row[rrow + 11].equals("")) ? (Integer.parseInt(row[rrow + 11])) : 0;
			}catch (Exception e) {
				wpt.scheduled = 0;
			}
			
			// This runs after airport_type has been parsed from identification, so moving it
			// earlier would turn every airport_type into -1.
			wpt.identification         = wpt.airport_code;
		}
		
		return wpt;
	}
	
	public boolean is_navmode_degraded() {
		// A native 0 means degraded, and any other value does not.
		int rv = am_get_navmode(native_hnd);
		if (rv == 0)
			return true;
		return false;
	}
	private native int am_get_navmode(long hnd);
	
	public boolean upload_gpx_file(String full_filepath, String auth_string) {
		// The file path and auth string go through unchanged, and only a native 0 counts as
		// success.
		int rv = am_upload_gpx_file(native_hnd, full_filepath, auth_string);
		if (rv != 0)
			return false;
		return true;
	}
	private native int am_upload_gpx_file(long hnd, String full_fp, String auth_string);
	
	public boolean pf_del(long record_id) {
    	// The id is sent as decimal text, and only a native 0 counts as success.
    	String id_str = Long.toString(record_id);
    	return (am_pf_del(native_hnd, id_str) == 0);		
	}
	private native int am_pf_del(long hnd, String id_str);
	
	private native String[] am_get_nearest_airport(long hnd, double lat, double lon);
	
	public boolean init_failed() {
		// True when the handle is 0, either because am_init failed or because release has run.
		return (this.native_hnd == 0);
	}
	
	public void release() {
		// The handle is freed only when nonzero, so a second release does not call am_release
		// again.
		if (this.native_hnd != 0)
			am_release(this.native_hnd);
		// After this, init_failed is true and the wrappers pass 0 to native code.
		this.native_hnd = 0;
	}
}
