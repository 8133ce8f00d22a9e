/*
 * Keeps an in-memory catalogue of chart entries and airport records, keyed by airport code and by
 * country, and answers preference, download-progress and count queries over it. AirMateChart
 * objects carry a type: 0 for a chart file, 1 for a per-airport entry holding the preferred flag
 * and download counters, and 2 for a per-country entry. add sends each type to its own map,
 * replacing an entry with the same key fields or appending a new one. Type-0 charts go into both
 * charts and countries2charts as one shared object, so a change made through one lookup shows in
 * the other. Status 3 with dl_status 2 marks a finished download, dl_status 1 marks one in
 * progress, and bit 0 of flags marks a preferred item.
 */
package com.miriza.airmate.airmate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AirMateChartsInformation {
	/**
	 * Type-0 charts keyed by airport code; one list can hold charts with the same code from
	 * several countries, so lookups also compare country.
	 */
	public HashMap<String, ArrayList<AirMateChart>> charts;
	/**
	 * Type-1 airport entries keyed by airport code, matched by country within the list.
	 */
	public HashMap<String, ArrayList<AirMateChart>> charts_airports;
	/**
	 * Type-2 country entries keyed by country.
	 */
	public HashMap<String, ArrayList<AirMateChart>> charts_countries;
	/**
	 * The same type-0 chart objects as in charts, grouped by country instead of by airport.
	 */
	public HashMap<String, ArrayList<AirMateChart>> countries2charts;
	/**
	 * Airport records grouped by country; this class only reads it, and a missing key means the
	 * country's data is not loaded.
	 */
	public HashMap<String, ArrayList<AirMateAirport>> countries2airports;
	/**
	 * Airport records keyed by code and filled by add_airport; one code may map to records from
	 * several countries.
	 */
	public HashMap<String, ArrayList<AirMateAirport>> code2airports;

	/**
	 * All maps start empty; every lookup below treats a missing key as no data rather than
	 * failing.
	 */
	public AirMateChartsInformation()
	{
		charts = new HashMap<String, ArrayList<AirMateChart>>();
		charts_airports = new HashMap<String, ArrayList<AirMateChart>>();
		charts_countries = new HashMap<String, ArrayList<AirMateChart>>();
		countries2charts = new HashMap<String, ArrayList<AirMateChart>>();
		countries2airports = new HashMap<String, ArrayList<AirMateAirport>>();
		code2airports = new HashMap<String, ArrayList<AirMateAirport>>();
	}
	
	/**
	 * Inserts or replaces by type. A type-0 chart is matched on country, airport and filename, a
	 * type-1 entry on country and airport, and a type-2 entry on country; any other type is
	 * ignored. A match is overwritten in place, so each key stays unique in its list.
	 */
	synchronized public void add(AirMateChart chart)
	{
		if (chart.type == 0) // Chart
		{
			// get_chart only confirms that a match exists; the loop below finds its index so set
			// can replace it.
			AirMateChart c = get_chart(chart.country, chart.airport, chart.filename);
			if (c != null)
			{
				ArrayList<AirMateChart> changes = charts.get(chart.airport);
				boolean found = false;
				for (int i = 0; i < changes.size(); i ++)
				{
					if ((changes.get(i).type == 0)&&(changes.get(i).country.equals(chart.country))
						&&(changes.get(i).airport.equals(chart.airport))&&(changes.get(i).filename.equals(chart.filename)))
					{
						// Keep a download still in progress
						if ((changes.get(i).dl_status == 1)&&(chart.dl_status == 0))
							chart.dl_status = 1;

						// Replacing rather than appending keeps one object per key; fields set
						// only on the old object are lost, apart from the dl_status carried over
						// above.
						changes.set(i, chart);
						charts.put(chart.airport, changes);
						found = true;
						break;
					}
				}
				if (found)
				{
					// The same chart is replaced in the country list, so both maps keep pointing
					// at one shared object.
					changes = countries2charts.get(chart.country);
					for (int i = 0; i < changes.size(); i ++)
					{
						if ((changes.get(i).type == 0)&&(changes.get(i).country.equals(chart.country))
							&&(changes.get(i).airport.equals(chart.airport))&&(changes.get(i).filename.equals(chart.filename)))
						{
							// Keep a download still in progress
							if ((changes.get(i).dl_status == 1)&&(chart.dl_status == 0))
								chart.dl_status = 1;

							changes.set(i, chart);
							countries2charts.put(chart.country, changes);
							break;
						}
					}
					// Returning here skips the append below; if no index was found, the chart
					// falls through and is appended to both lists as new.
					return;
				}
			}
			// New chart: appended to its airport list and its country list, creating either list
			// on first use.
			ArrayList<AirMateChart> changes = charts.get(chart.airport);
			if (changes == null)
				changes = new ArrayList<AirMateChart>();
			changes.add(chart);
			charts.put(chart.airport, changes);

			changes = countries2charts.get(chart.country);
			if (changes == null)
				changes = new ArrayList<AirMateChart>();
			changes.add(chart);
			countries2charts.put(chart.country, changes);

		}
		else
		if (chart.type == 1) // Airport
		{
			AirMateChart c = get_airport(chart.country, chart.airport);
			if (c != null)
			{
				ArrayList<AirMateChart> changes = charts_airports.get(chart.airport);
				boolean found = false;
				for (int i=0; i < changes.size(); i ++)
				{
					if ((changes.get(i).type == 1)&&(changes.get(i).airport.equals(chart.airport))
						&&(changes.get(i).country.equals(chart.country)))
					{
						changes.set(i, chart);
						charts_airports.put(chart.airport, changes);
						found = true;
						break;
					}
				}
				if (found)
					return;
			}
			// No type-1 entry exists yet for this country and code, so one is appended.
			ArrayList<AirMateChart> changes = charts_airports.get(chart.airport);
			if (changes == null)
				changes = new ArrayList<AirMateChart>();
			changes.add(chart);
			charts_airports.put(chart.airport, changes);
		}
		else
		if (chart.type == 2) // Country
		{
			AirMateChart c = get_country(chart.country);
			if (c != null)
			{
				ArrayList<AirMateChart> changes = charts_countries.get(chart.country);
				boolean found = false;
				for (int i=0; i < changes.size(); i ++)
				{
					if ((changes.get(i).type == 2)&&(changes.get(i).country.equals(chart.country)))
					{
						changes.set(i, chart);
						charts_countries.put(chart.country, changes);
						found = true;
						break;
					}
				}
				if (found)
					return;
			}
			ArrayList<AirMateChart> changes = charts_countries.get(chart.country);
			if (changes == null)
				changes = new ArrayList<AirMateChart>();
			changes.add(chart);
			charts_countries.put(chart.country, changes);
		}
	}
	
	/**
	 * Returns the stored object itself, so callers that change its fields change the catalogue.
	 * Returns null when the airport code has no list or no entry matches all three keys.
	 */
	synchronized public AirMateChart get_chart(String country, String airport, String filename)
	{
		ArrayList<AirMateChart> changes = charts.get(airport);
		if (changes == null)
			return null;
		for (int i=0; i < changes.size(); i ++)
		{
			if ((changes.get(i).type == 0)&&(changes.get(i).country.equals(country))
				&&(changes.get(i).airport.equals(airport))&&(changes.get(i).filename.equals(filename)))
			{
				return changes.get(i);
			}
		}
		return null;
	}

	synchronized public AirMateChart get_airport(String country, String airport)
	{
		ArrayList<AirMateChart> changes = charts_airports.get(airport);
		if (changes == null)
			return null;
		for (int i=0; i < changes.size(); i ++)
		{
			if ((changes.get(i).type == 1)&&(changes.get(i).country.equals(country))&&(changes.get(i).airport.equals(airport)))
				return changes.get(i);
		}
		return null;
	}

	synchronized public AirMateChart get_country(String country)
	{
		ArrayList<AirMateChart> changes = charts_countries.get(country);
		if (changes == null)
			return null;
		for (int i=0; i < changes.size(); i ++)
		{
			if ((changes.get(i).type == 2)&&(changes.get(i).country.equals(country)))
				return changes.get(i);
		}
		return null;
	}
	
	/**
	 * Returns a new list, or null when the country has no airport records. With bOnlyPreferred
	 * set, an airport whose type-1 entry has bit 0 set is taken whatever its type, and every other
	 * airport still goes through the type filters. Example: a preferred type-24 airport with
	 * bHeliports false is kept only when bOnlyPreferred is true.
	 */
	synchronized public ArrayList<AirMateAirport> get_airports_from_country(String country,boolean bCivilAirfields,boolean bHeliports,boolean bGliders,boolean bOnlyPreferred)
	{
		ArrayList<AirMateAirport> data = countries2airports.get(country);
		if (data == null)
			return null;
		ArrayList<AirMateAirport> airports = new ArrayList<AirMateAirport>();
		for (int i=0; i < data.size(); i ++)
		{
			boolean handled = false;
			if (bOnlyPreferred)
			{
				AirMateChart chart = get_airport(country, data.get(i).code);
				if (chart != null)
				{
					if (((chart.flags >> 0) & 1) != 0)
					{
						handled = true;
						airports.add(data.get(i));
					}
				}
			}
			
			if (!handled)
			{
				// There are three gates: type 23 needs bGliders, types 24 and 25 need bHeliports,
				// and any other type needs bCivilAirfields. An airport must pass all three, so a
				// type-23 airport passes the third gate without bCivilAirfields.
				if ((data.get(i).type != 23)||(bGliders))
					if (((data.get(i).type != 25)&&(data.get(i).type != 24))||(bHeliports))
						if (((data.get(i).type == 25)||(data.get(i).type == 24)||(data.get(i).type == 23))||(bCivilAirfields))
						airports.add(data.get(i));
			}
		}
		return airports;
	}
	
	/**
	 * Narrows the airport-code list to this country's type-0 charts. It returns null rather than
	 * an empty list when none match, and the callers below test only for null.
	 */
	synchronized public ArrayList<AirMateChart> get_charts_from_country_airport(String country, String airport)
	{
		ArrayList<AirMateChart> data = charts.get(airport);
		if (data == null)
			return null;
		ArrayList<AirMateChart> ref_charts = new ArrayList<AirMateChart>();
		for (int i=0; i < data.size(); i ++)
		{
			if ((data.get(i).type == 0)&&(data.get(i).country.equals(country))&&(data.get(i).airport.equals(airport)))
				ref_charts.add(data.get(i));
		}
		if (ref_charts.size() == 0)
			return null;
		return ref_charts;
	}
	
	/**
	 * Counts with the same type gates as get_airports_from_country, without the preferred shortcut
	 * and with an optional region match. A null region_code counts all regions, and -1 means the
	 * country has no airport records, which differs from 0 airports passing.
	 */
	synchronized public int get_nb_airports_country(String country,String region_code,boolean bCivilAirfields,boolean bHeliports,boolean bGliders)
	{
		ArrayList<AirMateAirport> data = countries2airports.get(country);
		if (data == null)
			return -1;
		int nb_airports = 0;
		for (int i=0; i < data.size(); i ++)
		{
			boolean valid = true;				
			if ((data.get(i).type == 23)&&(!bGliders))
				valid = false;
			if (((data.get(i).type == 25)||(data.get(i).type == 24))&&(!bHeliports))
				valid = false;
			if (!((data.get(i).type == 25)||(data.get(i).type == 24)||(data.get(i).type == 23))&&(!bCivilAirfields))
				valid = false;
			if ((region_code != null)&&(!region_code.equals(data.get(i).region_code)))
				valid = false;
			if (valid)
				nb_airports ++;
		}
		return nb_airports;
	}

	/**
	 * Appends without checking for duplicates, so adding the same record twice stores it twice;
	 * lookups return the first match.
	 */
	synchronized public void add_airport(AirMateAirport airport)
	{
		ArrayList<AirMateAirport> airports = code2airports.get(airport.code);
		if (airports == null)
			airports = new ArrayList<AirMateAirport>();
		airports.add(airport);
		code2airports.put(airport.code,  airports);
	}

	/**
	 * Returns the first record under this code whose country matches, or null.
	 */
	synchronized public AirMateAirport get_airport_matching_country_code(String country,String code)
	{
		ArrayList<AirMateAirport> airports = code2airports.get(code);
		if (airports == null)
			return null;
		
		for (int i=0; i < airports.size(); i ++)
			if (airports.get(i).country.equals(country))
				return airports.get(i);
		
		return null;
	}

	/**
	 * Applies get_airports_from_country first, then keeps only airports whose region_code equals
	 * the given one; the null result passes through when the country has no records.
	 */
	synchronized public ArrayList<AirMateAirport> get_airports_from_country_region(String country,String region_code,boolean bCivilAirfields,boolean bHeliports,boolean bGliders,boolean bOnlyPreferred)
	{
		ArrayList<AirMateAirport> airports = get_airports_from_country(country,bCivilAirfields,bHeliports,bGliders,bOnlyPreferred);
		if (airports == null)
			return null;
		
		ArrayList<AirMateAirport> filtered = new ArrayList<AirMateAirport>();
		for (int i=0; i < airports.size(); i ++)
		{
			if (airports.get(i).region_code.equals(region_code))
				filtered.add(airports.get(i));
		}
		
		return filtered;
	}

	/**
	 * Counts the country's airports whose charts are all downloaded. The first pass collects each
	 * airport with at least one status-3 chart (VFR or VAC when vfr_only is set), and the second
	 * pass subtracts those where any chart fails. Example: airport X with both charts at status 3
	 * and Y with one of two gives 2 after the first pass and 1 after the second. vfr_only is a
	 * Boolean that gets unboxed, so it must not be null.
	 */
	synchronized public int get_nb_downloaded_charts_country(String country,Boolean vfr_only)
	{
		int nb_charts = 0;
		ArrayList<String> airports = new ArrayList<String>();
		ArrayList<AirMateChart> country_charts = countries2charts.get(country);

		if (country_charts == null)
			return 0;

		for (int i=0; i < country_charts.size(); i ++)
		{
			AirMateChart chart = country_charts.get(i);
			if (chart.status == 3)
			{
				if ((!vfr_only)||(chart.category.equals("VFR"))||(chart.category.equals("VAC")))
				{
					if (!airports.contains(chart.airport))
					{
						airports.add(chart.airport);
						nb_charts +=1;
					}
				}
			}
		}

		// Only count airports whose charts are all downloaded
		for (int i=0; i < airports.size(); i ++)
		{
			ArrayList<AirMateChart> ref_charts = get_charts_from_country_airport(country,airports.get(i));
			boolean all_downloaded = (ref_charts != null);
			if (ref_charts != null)
			{
				for (int j=0; j < ref_charts.size(); j ++)
				{
					// An airport fails when any chart is not at status 3, or, with vfr_only set,
					// when any chart is outside VFR and VAC, whether or not it is downloaded.
					if (((vfr_only)&&(!ref_charts.get(j).category.equals("VFR"))&&(!ref_charts.get(j).category.equals("VAC")))
						||(ref_charts.get(j).status != 3))
					{
						all_downloaded = false;
						break;
					}
				}
			}
			if (!all_downloaded)
				nb_charts -= 1;
		}

		return nb_charts;
	}
	
	/**
	 * Counts the country's airports with downloaded charts, filtered by optional region and
	 * airport code (null means any) and by a type class. Type 0 admits airport types other than
	 * 23, 24 and 25, type 1 admits only 24 and 25, and type 2 admits only 23. Returns -1 for a
	 * type outside 0 to 2 or a null country, and 0 when the country has no charts.
	 */
	synchronized public int get_nb_downloaded(String country,String region,String airport,int type,boolean vfr_only)
	{
		ArrayList<String> airports = new ArrayList<String>();
		int nb_airports = 0;

		if ((type < 0)||(type > 2))
			return -1;
		if (country == null)
			return -1;
		
		ArrayList<AirMateChart> charts = countries2charts.get(country);
		if (charts == null)
			return 0;
		
		for (int i=0; i < charts.size(); i ++)
		{
			if (charts.get(i).status == 3)
			{
				// Charts whose airport has no record in code2airports for this country are
				// skipped, so the count depends on add_airport having run for each airport.
				AirMateAirport airport_def = get_airport_matching_country_code(charts.get(i).country,charts.get(i).airport);
				if (airport_def != null)
				{
					// The contains check counts each airport code once, however many of its charts
					// are downloaded.
					if ((!airports.contains(airport_def.code))&&((region == null)||(airport_def.region_code.equals(region)))
						&&((airport == null)||(airport_def.code.equals(airport)))&&((airport_def.type != 23)||(type == 2))
						&&(((airport_def.type != 25)&&(airport_def.type != 24))||(type == 1))
						&&(((airport_def.type == 25)||(airport_def.type == 24)||(airport_def.type == 23))||(type == 0)))
					{
						airports.add(airport_def.code);
						nb_airports ++;
					}
				}
			}
		}

		// Only count airports whose charts are all downloaded
		for (int i=0; i < airports.size(); i ++)
		{
			ArrayList<AirMateChart> ref_charts = get_charts_from_country_airport(country,airports.get(i));
			boolean all_downloaded = (ref_charts != null);
			if (ref_charts != null)
			{
				for (int j=0; j < ref_charts.size(); j ++)
				{
					// Same completeness rule as in get_nb_downloaded_charts_country: every chart
					// at status 3 and, with vfr_only set, every chart VFR or VAC.
					if (((vfr_only)&&(!ref_charts.get(j).category.equals("VFR"))&&(!ref_charts.get(j).category.equals("VAC")))
						||(ref_charts.get(j).status != 3))
					{
						all_downloaded = false;
						break;
					}
				}
			}
			if (!all_downloaded)
				nb_airports --;
		}

		return nb_airports;
	}
	
	/**
	 * Counts this airport's charts at status 3 whose dl_status is not 1, so a chart being
	 * downloaded again is not counted. Returns 0 when the airport has no charts, and with vfr_only
	 * set, charts outside VFR and VAC are skipped.
	 */
	synchronized public int get_nb_downloaded_airport(String country,String airport,boolean vfr_only)
	{
		ArrayList<AirMateChart> charts = get_charts_from_country_airport(country,airport);
		if (charts == null)
			return 0;

		int nb_downloaded = 0;
		for (int i=0; i < charts.size(); i ++)
		{
			if ((vfr_only)&&(!charts.get(i).category.equals("VFR"))&&(!charts.get(i).category.equals("VAC")))
				continue;

			if (charts.get(i).status == 3)
				if (charts.get(i).dl_status != 1)
					nb_downloaded ++;
		}
		return nb_downloaded;
	}

	/**
	 * True when the country key holds a list, even an empty one.
	 */
	synchronized public boolean is_country_loaded_chart_data(String country)
	{
		ArrayList<AirMateAirport> data = countries2airports.get(country);
		if (data == null)
			return false;
		return true;
	}	
	
	/**
	 * Sets or clears bit 0 of the airport's type-1 entry, creating an entry with zeroed counters
	 * when none exists. An existing entry is changed in place, which is enough because get_airport
	 * returns the stored object. Returns true in both cases.
	 */
	synchronized public boolean set_airport_preferred(String country,String airport,boolean prefered)
	{
		AirMateChart chart = get_airport(country,airport);
		if (chart == null)
		{
			chart = new AirMateChart();
			chart.country = country;
			chart.airport = airport;
			if (prefered)
				chart.flags = (1 << 0);
			else
				chart.flags = 0;
			chart.type = 1;
			chart.status = 0;
			chart.size = 0;
			chart.download_date = 0;
			chart.date = 0;
			chart.nb_downloaded = 0;
			chart.nb_downloaded_vfr = 0;
			chart.nb_total = 0;
			chart.nb_total_vfr = 0;
			add(chart);
			return true;
		}
		else
		{
			if (prefered)
				chart.flags |= (1 << 0);
			else
				chart.flags &= ~(1 << 0);

			AirMateChart c = get_airport(country,airport);
			return true;
		}
	}	
	
	/**
	 * Works like set_airport_preferred for one chart. A missing chart is created with status 0, so
	 * it counts as not downloaded, and on an existing chart only bit 0 of flags is touched.
	 */
	synchronized public boolean set_chart_preferred(String country,String airport,String filename, String name,boolean prefered)
	{
		AirMateChart chart = get_chart(country,airport,filename);
		if (chart == null)
		{
			chart = new AirMateChart();
			chart.country = country;
			chart.airport = airport;
			if (prefered)
				chart.flags = (1 << 0);
			else
				chart.flags = 0;
			chart.filename = filename;
			chart.name = name;
			chart.type = 0;
			chart.status = 0;
			chart.size = 0;
			chart.download_date = 0;
			chart.date = 0;
			chart.nb_downloaded = 0;
			chart.nb_downloaded_vfr = 0;
			chart.nb_total = 0;
			chart.nb_total_vfr = 0;
			add(chart);
			return true;
		}
		else
		{
			if (prefered)
				chart.flags |= (1 << 0);
			else
				chart.flags &= ~(1 << 0);

			return true;
		}
	}
	
	synchronized public boolean is_airport_preferred(String country,String airport)
	{
		AirMateChart chart = get_airport(country,airport);
		if (chart == null)
			return false;
		if (((chart.flags >> 0) & 1) != 0)
			return true;
		return false;
	}

	/**
	 * Looks up the filename among the country's charts for this airport; also returns false when
	 * the airport has no charts.
	 */
	synchronized public boolean is_chart_preferred(String country,String airport,String filename)
	{
		ArrayList<AirMateChart> charts = get_charts_from_country_airport(country,airport);
		if (charts == null)
			return false;
		for (int i=0; i < charts.size(); i ++)
		{
			if (charts.get(i).filename.equals(filename))
				if (charts.get(i).type == 0)
					if (((charts.get(i).flags >> 0) & 1) != 0)
						return true;
		}
		return false;
	}

	/**
	 * True only when the stored chart has dl_status 2; the argument supplies just the three key
	 * fields.
	 */
	synchronized public boolean get_chart_downloaded(AirMateChart chart)
	{
		AirMateChart c = get_chart(chart.country,chart.airport,chart.filename);
		if (c == null)
			return false;
		if (c.dl_status == 2)
			return true;
		else
			return false;
	}

	/**
	 * Records the result of a download. For a stored chart, the update applies only when the
	 * argument carries dl_status 2 and downloaded is true; downloaded false clears dl_status but
	 * leaves status, and any other combination changes nothing. Returns true when the chart was
	 * already stored and false when it was not, even though it is then added.
	 */
	synchronized public boolean set_chart_downloaded(AirMateChart chart,boolean downloaded)
	{
		AirMateChart c = get_chart(chart.country,chart.airport,chart.filename);
		if (c != null)
		{
			if ((chart.dl_status == 2)&&(downloaded))
			{
				boolean already_downloaded = false;
				// The airport counters are refreshed only on the first move to status 3, so
				// reporting the same download twice does not recount it.
				if (c.status == 3)
					already_downloaded = true;
				c.dl_status = 2;
				c.status = 3;
				c.size = chart.size;
				c.download_date = chart.download_date;
				c.cycle = chart.cycle;
				if (!already_downloaded)
				{
					AirMateChart airport = get_airport(chart.country, chart.airport);
					if (airport != null)
					{
						// The counter is recounted from the charts rather than incremented; this
						// works because c already has status 3 and dl_status 2 at this point.
						airport.nb_downloaded = get_nb_downloaded_airport(chart.country, chart.airport,false);
						airport.cycle = chart.cycle;
						// The VFR counter is touched only when this chart is VAC or VFR, since
						// other charts cannot change it.
						if ((c.category.equals("VAC"))||(c.category.equals("VFR")))
							airport.nb_downloaded_vfr = get_nb_downloaded_airport(chart.country, chart.airport,true);
					}
				}
			}
			else
			if (!downloaded)
				c.dl_status = 0;
			return true;
		}
		else
		{
			if (downloaded)
			{
				// Add a chart definition
				chart.dl_status = 2;
				chart.status = 3;
				add(chart);
				
				// add the Airport if not present
				AirMateChart airport = get_airport(chart.country,chart.airport);
				if (airport == null)
				{
					airport = new AirMateChart();
					airport.type = 1;
					// The counters count the chart just added, the only one this airport entry
					// knows of; the VFR counters count it only when it is VAC or VFR.
					airport.nb_downloaded = 1;
					airport.nb_downloaded_vfr = ((chart.category.equals("VAC"))||(chart.category.equals("VFR"))) ? 1 : 0;
					airport.nb_total = 1;
					airport.dl_status = 0;
					airport.nb_total_vfr = ((chart.category.equals("VAC"))||(chart.category.equals("VFR"))) ? 1 : 0;
					airport.flags = 0;
					airport.airport = chart.airport;
					airport.country = chart.country;
					airport.cycle = chart.cycle;
					add(airport);
				}
				else
				{
					// An existing airport entry has its counters recounted, which includes the
					// chart just added because it already has status 3 and dl_status 2.
					airport.dl_status = 0;
					airport.nb_downloaded = get_nb_downloaded_airport(chart.country, chart.airport,false);
					if ((chart.category.equals("VAC"))||(chart.category.equals("VFR")))
						airport.nb_downloaded_vfr = get_nb_downloaded_airport(chart.country, chart.airport,true);
				}
					
			}
			return false;
		}
	}

	/**
	 * Marks a download as started or stopped. For a type-0 chart, a stored chart gets status 0,
	 * which drops it from the downloaded counts, and dl_status 1 or 0. An unknown chart is added
	 * with those values and gets an airport entry with nb_total 1 if the airport had none. For a
	 * type-1 entry, dl_status is copied from the argument, with 0 or below becoming 1. Returns
	 * true only when a stored entry was updated.
	 */
	synchronized public boolean set_chart_download_in_progress(AirMateChart chart,boolean inprogress)
	{
		boolean changed = false;
		if (chart.type == 0)
		{
			AirMateChart c = get_chart(chart.country,chart.airport,chart.filename);
			if (c != null)
			{
				c.status = 0;
				if (inprogress)
					c.dl_status = 1;
				else
					c.dl_status = 0;
				changed = true;
			}
			else
			{
				if (inprogress)
					chart.dl_status = 1;
				else
					chart.dl_status = 0;
				chart.status = 0;
				add(chart);

				AirMateChart airport = get_airport(chart.country,chart.airport);
				if (airport == null)
				{
					airport = new AirMateChart();
					airport.type = 1;
					airport.nb_downloaded = 0;
					airport.nb_downloaded_vfr = 0;
					airport.nb_total = 1;
					airport.dl_status = 0;
					airport.nb_total_vfr = ((chart.category.equals("VAC"))||(chart.category.equals("VFR"))) ? 1 : 0;
					airport.flags = 0;
					airport.airport = chart.airport;
					airport.country = chart.country;
					add(airport);
				}
				else
				{
					// The airport entry's own dl_status is reset; progress is read from its charts
					// by are_airport_charts_download_in_progress.
					airport.dl_status = 0;
				}
			}
		}
		else
		if (chart.type == 1)
		{
			AirMateChart c = get_airport(chart.country,chart.airport);
			if (c != null)
			{
				if (chart.dl_status <= 0)
					c.dl_status = 1;
				else
					c.dl_status = chart.dl_status;
				changed = true;
			}
			else
			{
				AirMateChart airport = new AirMateChart();
				chart.flags = 0;
				if (chart.dl_status <= 0)
					chart.dl_status = 1;
				else
					chart.dl_status = chart.dl_status;
								
				add(chart);
			}
		}
		return changed;
	}

	/**
	 * Resets every in-progress chart (dl_status 1) to 0 by walking the airport-keyed map. Because
	 * add stores the same objects in countries2charts, the country view changes too. Type-1 and
	 * type-2 entries are left unchanged.
	 */
	synchronized public void set_chart_download_canceled()
	{
		Iterator it = charts.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			String code = (String)pair.getKey();
			ArrayList<AirMateChart> charts_data = (ArrayList<AirMateChart>)pair.getValue();
			if (charts_data == null)
				continue;
			for (int j=0; j < charts_data.size(); j ++)
			{
				if (charts_data.get(j).dl_status == 1)
					charts_data.get(j).dl_status = 0;
			}
		}
	}

	/**
	 * True when any of the country's charts for this airport has dl_status 1.
	 */
	synchronized public boolean are_airport_charts_download_in_progress(String country,String airport)
	{
		ArrayList<AirMateChart> charts_data = get_charts_from_country_airport(country,airport);
		if (charts_data == null)
			return false;
		for (int i=0; i < charts_data.size(); i ++)
		{
			if (charts_data.get(i).dl_status == 1)
				return true;
		}
		return false;
	}
	
	/**
	 * Passing true for every filter admits each airport type, so all airports listed for the
	 * country are checked. A country without airport records gives false even if it has charts.
	 */
	synchronized public boolean are_country_charts_download_in_progress(String country)
	{
		ArrayList<AirMateAirport> data = get_airports_from_country(country,true,true,true,true);
		if (data == null)
			return false;
		for (int i=0; i < data.size(); i ++)
		{
			ArrayList<AirMateChart> charts = get_charts_from_country_airport(country,data.get(i).code);
			if (charts != null)
				for (int j=0; j< charts.size(); j ++)
					if (charts.get(j).dl_status == 1)
						return true;
		}
		return false;
	}

	/**
	 * Returns -1 when the airport has no charts for this country, which lets callers tell that
	 * apart from an airport with no VFR or VAC charts, which gives 0.
	 */
	synchronized public int get_nb_charts_airport(String country,String airport,boolean vfr_only)
	{
		ArrayList<AirMateChart> charts_data = get_charts_from_country_airport(country,airport);
		if (charts_data == null)
			return -1;
		if (!vfr_only)
			return charts_data.size();
		int nb_charts = 0;
		for (int i=0; i < charts_data.size(); i ++)
		{
			if ((charts_data.get(i).category.equals("VAC"))||(charts_data.get(i).category.equals("VFR")))
				nb_charts ++;
		}
		return nb_charts;
	}

	/**
	 * Removes the airport's charts for this country from both chart maps, along with its type-1
	 * entry; lists for other countries that share the code are kept. Always returns true.
	 */
	synchronized public boolean remove_airport(String country,String airport)
	{
		ArrayList<AirMateChart> charts_list = charts.get(airport);
		if (charts_list != null)
		{
			// The removals are made on a copy while the loop walks the original, so removing does
			// not shift the indices being iterated.
			ArrayList<AirMateChart> new_list = (ArrayList<AirMateChart>)charts_list.clone();
			for (int i=0; i < charts_list.size(); i ++)
				if (charts_list.get(i).country.equals(country))
					new_list.remove(charts_list.get(i));
			charts.put(airport, new_list);

			// Country charts are pruned only when the airport had a chart list, since this block
			// sits inside that check.
			ArrayList<AirMateChart> country_charts = countries2charts.get(country);
			if (country_charts != null)
			{
				new_list = (ArrayList<AirMateChart>)country_charts.clone();
				for (int i=0; i < country_charts.size(); i ++)
					if (country_charts.get(i).airport.equals(airport))
						new_list.remove(country_charts.get(i));
				countries2charts.put(country, new_list);
			}
		}
			
		ArrayList<AirMateChart> changes = charts_airports.get(airport);
		if (changes != null)
		{
			for (int i=0; i < changes.size(); i ++)
			{
				if ((changes.get(i).country.equals(country))&&(changes.get(i).airport.equals(airport)))
					changes.remove(changes.get(i));
			}
			charts_airports.put(airport, changes);
		}
		
		return true;
	}
	
	/**
	 * Keeps the chart entries but resets their download fields, so the charts still count toward
	 * totals as not downloaded. found records whether a matching chart had status 3, and category
	 * holds the last such chart's category for the counter refresh below. Always returns true.
	 */
	synchronized public boolean remove_chart(String country,String airport,String filename)
	{
		String category = "";
		boolean found = false;
		ArrayList<AirMateChart> charts_list = charts.get(airport);
		if (charts_list != null)
		{
			for (int i=0; i < charts_list.size(); i ++)
			{
				if ((charts_list.get(i).country.equals(country))&&(charts_list.get(i).filename.equals(filename)))
				{
					if (charts_list.get(i).status == 3)
					{
						found = true;
						category = charts_list.get(i).category;
					}
					charts_list.get(i).status = 0;
					charts_list.get(i).size = 0;
					charts_list.get(i).dl_status = 0;
					charts_list.get(i).date = 0;
					charts_list.get(i).download_date = 0;
					charts_list.get(i).cycle = "";
				}
			}
			charts.put(airport, charts_list);
			
			// Objects added through add are the same as those in the airport list and are already
			// reset by this point; this loop resets any entry held only here.
			ArrayList<AirMateChart> country_charts = countries2charts.get(country);
			if (country_charts != null)
			{
				for (int i=0; i < country_charts.size(); i ++)
				{
					if ((country_charts.get(i).airport.equals(airport))&&(country_charts.get(i).filename.equals(filename)))
					{
						if (country_charts.get(i).status == 3)
						{
							found = true;
							category = country_charts.get(i).category;
						}
						country_charts.get(i).status = 0;
						country_charts.get(i).size = 0;
						country_charts.get(i).dl_status = 0;
						country_charts.get(i).date = 0;
						country_charts.get(i).download_date = 0;
						country_charts.get(i).cycle = "";
					}
				}
				countries2charts.put(country, country_charts);
			}
		}
		
		
		// Counters are recounted only when a downloaded chart was actually reset, and the VFR
		// counter only when that chart was VFR or VAC.
		if (found)
		{
			ArrayList<AirMateChart> changes = charts_airports.get(airport);
			if (changes != null)
			{
				for (int i=0; i < changes.size(); i ++)
				{
					if ((changes.get(i).country.equals(country))&&(changes.get(i).airport.equals(airport)))
					{
						changes.get(i).nb_downloaded = get_nb_downloaded_airport(country,airport,false);
						if ((category.equals("VFR"))||(category.equals("VAC")))
							changes.get(i).nb_downloaded_vfr = get_nb_downloaded_airport(country,airport,true);
					}
				}
				charts_airports.put(airport, changes);
			}
		}
		return true;
	}

	/**
	 * Compares each chart's cycle with the given one. Returns 0 when all match or the airport has
	 * no charts, 2 when every differing chart is VAC or VFR, and 1 when any differing chart has
	 * another category. Example: an outdated VAC chart beside a current chart of another category
	 * gives 2; if that other chart is outdated too, the result is 1.
	 */
	synchronized public int does_airport_have_updates(String country,String airport,String cycle)
	{
		ArrayList<AirMateChart> charts = get_charts_from_country_airport(country,airport);
		if (charts == null)
				return 0;
		boolean update = false;
		// Starts true and can only be cleared, so it ends true exactly when all differing charts
		// are VAC or VFR; it matters only when update is set.
		boolean update_vfr = true;
		for (int i=0; i < charts.size(); i ++)
		{
			if (!charts.get(i).cycle.equals(cycle))
			{
				update = true;
				if ((!charts.get(i).category.equals("VAC"))&&(!charts.get(i).category.equals("VFR")))
					update_vfr = false;
			}
		}
		if (update)
		{
			if (update_vfr)
				return 2;
			return 1;
		}
		return 0;
	}
	
	// Get the preferred airports
	synchronized public String get_preferred_airports()
	{
		// Builds a comma-separated list of airport codes whose type-1 entry has bit 0 set, across
		// all countries; an empty string means none. HashMap iteration order is unspecified, so
		// the order of the codes is too. Only airports listed in countries2airports are
		// considered.
		String result = "";
		
        Iterator it = countries2airports.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String code = (String)pair.getKey();
            ArrayList<AirMateAirport> airports = (ArrayList<AirMateAirport>)pair.getValue();
            if (airports == null)
            	continue;
            for (int i=0; i < airports.size(); i ++)
            {
            	AirMateChart chart = get_airport(airports.get(i).country,airports.get(i).code);
            	if (chart != null)
				{
					int flags = chart.flags;
					if (((flags >> 0) & 1) != 0)
					{
						// The comma goes before every code except the first, so two preferred
						// airports come out as their two codes joined by one comma.
						if (!result.equals(""))
							result += ",";
						result += airports.get(i).code;
					}
				}
            }
        }

		return result;
	}
}
