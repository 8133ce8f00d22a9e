package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import androidx.appcompat.app.AppCompatActivity;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;

public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback
{

	/************************************* START OF CLASS GeoReferencedPlatesInfoDownloader ********************************/

	// This class is responsible of downloading the information about airport georeferenced plates, if needed
	// It also extracts the PDF of the georeferenced plates (if any) to what will ultimately become overlays
	public class GeoReferencedPlatesInfoDownloader extends AsyncTask<Object, String, Integer>
	{
		public static final String OVERLAY_DIR_NAME					= "overlays";

		private static final long MAX_AGE_CACHE_EXTRACTED_GEOREF_PLATES_S = 6L * 24L * 3600L; // Six days

		private static final float OVERLAY_EXTRACTION_MAX_LEN_FACTOR = 1.0f; // Factor applied to the smallest screen dimension to get the maximum overlay length

		private ArrayList<AirMateWaypoint> aplist;
		private AirMateChartsInformation charts_data;
		private AirMateApplication app;
		private Context ctx;
		private MapFragment act;
		private int opacity_level, alpha_level, len_overlay;
		private HashMap<String, AirMateNativeHandle.GeoreferencedPlateMetaData> georef_plates_metadata;
		private MapView map_view;
		private ArrayList<AirMateGeoreferencedPlate> results;

		// Args: application, fragment, list of waypoints, charts data, cache of georeferencing metadata, context, map view, opacity level
		@Override
		protected Integer doInBackground(Object ... args)
		{
			// Any result other than 0 stops onPostExecute from forwarding the results. That
			// includes 1 for bad arguments or cancellation, and null returned further down.
			if(args.length != 8) return 1;

			this.app						= (AirMateApplication) args[0];
			this.act						= (MapFragment) args[1];
			this.aplist						= (ArrayList<AirMateWaypoint>) args[2];
			this.charts_data				= (AirMateChartsInformation) args[3];
			this.georef_plates_metadata		= (HashMap<String, AirMateNativeHandle.GeoreferencedPlateMetaData>) args[4];
			this.ctx						= (Context) args[5];
			this.map_view					= (MapView) args[6];

			if(this.aplist == null || this.app == null || this.act == null || this.charts_data == null || this.georef_plates_metadata == null || this.ctx == null || this.map_view == null) return 1;

			// Opacity levels map to alpha values: 0 gives 70, 1 gives 150, 2 gives 200 (also used
			// when the argument is null), and any other level gives 255.
			this.opacity_level = 2;
			Integer opacity_level_from_args = (Integer) args[7];
			if(opacity_level_from_args != null) this.opacity_level = (int) opacity_level_from_args;

			if(this.opacity_level == 0)
			{
				this.alpha_level = 70;
			}
			else if(this.opacity_level == 2)
			{
				this.alpha_level = 200;
			}
			else if(this.opacity_level == 1)
			{
				this.alpha_level = 150;
			}
			else
			{
				this.alpha_level = 255;
			}

			// Charts available locally for the current airport, by filename, so that the same PDF is not handled multiple times
			HashMap<String, AirMateChart>	already_extracted_charts;
			ArrayList<AirMateChart> 		to_extract_plates_w_charts;

			// Preparation
			{
				DisplayMetrics dim = new DisplayMetrics();
				WindowManager wm = (WindowManager) this.ctx.getSystemService(Context.WINDOW_SERVICE);
				if (wm == null) return null;

				wm.getDefaultDisplay().getMetrics(dim);

				int width_screen = dim.widthPixels;
				int height_screen = dim.heightPixels;

				// The overlay limit is the smaller screen side times the factor. Example:
				// 1080x1920 gives 1080.
				if(width_screen < height_screen) this.len_overlay = width_screen;
				else this.len_overlay = height_screen;

				this.len_overlay = Math.round(this.len_overlay * OVERLAY_EXTRACTION_MAX_LEN_FACTOR);

				if(this.len_overlay <= 0) return null;
			}

			double map_zoom_level = map_view.getZoomLevelDouble();

			// Georeferenced plates whose overlay has been successfully extracted
			this.results							= new ArrayList<>();

			already_extracted_charts			= new HashMap<>();
			to_extract_plates_w_charts			= new ArrayList<>();

			for(AirMateWaypoint ap : this.aplist)
			{
				if(!ap.hasGeoreferencedPlate()) continue;
				
				// If we've been cancelled
				if(this.isCancelled()) return 1;

				AirMateChart achrt_obj = this.charts_data.get_airport(ap.country, ap.airport_code);

				// Skip the airport while its chart is in download state 1
				if(achrt_obj != null && achrt_obj.dl_status == 1) continue;

				AirMateNativeHandle.GeoreferencedPlateMetaData gfprm = this.georef_plates_metadata.get(ap.airport_code);

				if(gfprm == null)
				{
					if(!this.app.is_network_available()) continue;

					gfprm = this.app.nat_hnd.dl_gfdf(this.ctx, ap.country_aero, ap.airport_code);

					if(gfprm == null) continue;

					// This writes into the caller's map, so the next run finds the metadata
					// without downloading it again.
					this.georef_plates_metadata.put(ap.airport_code, gfprm);
				}

				if(this.isCancelled()) return 1; // If we've been cancelled after a possible network event

				// We must continue only if the map is within the zoom range OR if we need the information for the IFR charts
				boolean must_map_zoom_level_be_considered = !(map_zoom_level < gfprm.min_zoomlevel || map_zoom_level > gfprm.max_zoomlevel);

				AirportIFRCharts acx_ifr = MapFragment.this.airportsIFRVisibility.get(ap.airport_code);

				// An airport gets an entry here only while its IFR chart names are first gathered.
				// After that, its IFR charts are never gathered again.
				boolean ifr_not_yet_queried = (acx_ifr == null); // Only consider airports we haven't already queried IFR for
				boolean must_ifr_be_considered = ifr_not_yet_queried && ap.hasIFR(); // Consider IFR georeferenced charts if the airport has an IFR chart

				if(!must_map_zoom_level_be_considered && !must_ifr_be_considered) continue;

				ArrayList<AirMateGeoreferencedPlate> gfdf_info_list = this.app.nat_hnd.pull_gfdf(this.ctx, ap.country, ap.airport_code);
				if(gfdf_info_list == null) continue;
				if(gfdf_info_list.size() == 0) continue; // Possible if there is no georeferenced chart on that airport

				ArrayList<AirMateChart> acx_list = this.charts_data.get_charts_from_country_airport(ap.country, ap.airport_code);

				// Charts not known locally: query them if the network is available
				if(acx_list == null && this.app.is_network_available())
				{
					AirMateAirport airport = new AirMateAirport();
					airport.code = ap.airport_code;
					airport.aip_code = ap.country_aero;
					acx_list = this.app.nat_hnd.get_acx(airport, ap.country, this.charts_data, false);
				}

				if(acx_list == null || acx_list.size() == 0) continue;

				// Activate IFR because even if must_ifr_be_considered is false, we might have already queried the information needed
				boolean activate_ifr = (must_ifr_be_considered == false && acx_ifr != null && acx_ifr._selectedIdx != -1);

				to_extract_plates_w_charts.clear();

				// Whether the non-IFR georeferenced plates of that airport are visible
				Boolean chart_present = MapFragment.this.cache_georef_visibility.get(ap.airport_code);
				if(chart_present == null) chart_present = false;

				for(AirMateGeoreferencedPlate pchrt : gfdf_info_list)
				{
					boolean should_draw_because_ifr = pchrt.isIFR();

					if(activate_ifr && should_draw_because_ifr == false) continue;

					for(AirMateChart ac : acx_list)
					{
						if(!pchrt.filename.equals(ac.filename)) continue;

						if(should_draw_because_ifr)
						{
							// Collect the IFR chart names in "acx_ifr", creating it if needed
							if(ifr_not_yet_queried)
							{
								if(acx_ifr == null)
								{
									acx_ifr = new AirportIFRCharts();
									MapFragment.this.airportsIFRVisibility.put(ap.airport_code, acx_ifr);
								}

								// Names are appended in the order of gfdf_info_list. _selectedIdx
								// indexes this list.
								acx_ifr._chartNames.add(ac.name);
							}
							else if(activate_ifr && ac.name.equals(acx_ifr._chartNames.get(acx_ifr._selectedIdx)) == false) break;
						}

						// Within the zoom range, extract the visible non-IFR plates and the selected IFR one
						if(must_map_zoom_level_be_considered && (chart_present == true && should_draw_because_ifr == false || activate_ifr == true && should_draw_because_ifr == true))
						{
							to_extract_plates_w_charts.add(ac);
						}

						break; // Arriving here means that the AirMateChart has been found, and therefore we don't need to iterate more
					}
				}

				if(must_map_zoom_level_be_considered == false && chart_present == false && activate_ifr == false) continue;

				// Cleared for each airport, so filenames only have to be unique within one
				// airport.
				already_extracted_charts.clear();

				long current_ts = AirMateApplication.get_ts();

				for(AirMateChart ac : to_extract_plates_w_charts)
				{
					// If the same PDF is used by multiple georeferenced plates
					if(already_extracted_charts.get(ac.filename) != null) continue;

					// Free charts have an empty paying_content and skip the purchase check.
					if(ac.paying_content.isEmpty() == false)
					{
						AirMatePurchase pr = this.app.get_purchase_from_id(ac.paying_content);
						// An expiration of 0 or less means the purchase does not expire.
						if(pr == null || (pr.ts_expiration > 0 && pr.ts_expiration <= current_ts)) continue; // Don't even try the following if paying content was requested, and no purchase exists or purchase is expired
					}

					// Status 3 charts are used from local storage. All others must be downloaded
					// first.
					if(ac.status == 3) already_extracted_charts.put(ac.filename, ac);
					else
					{
						if(!this.app.is_network_available()) continue;

						AirMateChart achrt = this.app.nat_hnd.dm_dlc(ac, ap.country_aero);
						if(achrt == null) continue;

						this.app.generate_pdf_thumbnail(this.ctx, achrt, false);
						if(this.app.current_charts_data != null) this.app.current_charts_data.set_chart_downloaded(achrt, true);

						already_extracted_charts.put(ac.filename, achrt);
						// Cancellation is checked after each download, because each one may take
						// long.
						if(this.isCancelled()) return 1;
					}
				}

				if(already_extracted_charts.size() == 0) continue;

				// Every plate whose PDF is now available gets extracted, matched by filename only.
				for(int i = 0; i < gfdf_info_list.size(); i++)
				{
					AirMateChart chrt_overlay_to_extr = already_extracted_charts.get(gfdf_info_list.get(i).filename);
					if(chrt_overlay_to_extr == null) continue; // The entries that are not downloaded will return null and have to be discarded

					AirMateGeoreferencedPlate px = this.extract_overlay_pdf(gfdf_info_list.get(i), chrt_overlay_to_extr);
					if(px == null) continue;

					this.results.add(px);
				}
			}

			// Sort the extracted plates in their natural order
			Collections.sort(this.results);

			return 0;
		}

		/**
		 * Returns the plate with overlay_filename and bitmap set, reusing a cached PNG when one
		 * decodes. Returns null on invalid page or margins, a missing PDF, or any rendering or
		 * writing error.
		 */
		private AirMateGeoreferencedPlate extract_overlay_pdf(AirMateGeoreferencedPlate gfdf_plate, AirMateChart achrt)
		{
			if(gfdf_plate == null || achrt == null) return null;

			String pdf_filename		= this.ctx.getFilesDir().getAbsolutePath() + File.separator + achrt.country + "_" + achrt.airport + File.separator + achrt.filename;
			String ovl_dirname		= this.ctx.getFilesDir().getAbsolutePath() + File.separator + achrt.country + "_" + achrt.airport + File.separator + OVERLAY_DIR_NAME;
			// The name holds the PDF filename, page and zoom range, so different plates never
			// share a file. The opacity level is not in the name, so a cached file is reused
			// whatever alpha_level is now.
			String ovl_filename		= ovl_dirname + File.separator + achrt.airport + "_" + gfdf_plate.filename + "_" + gfdf_plate.page + "_" + gfdf_plate.min_zoom + "_" + gfdf_plate.max_zoom + ".png";

			// Pages are 1-based, so 0 or less cannot be converted to an index.
			if(gfdf_plate.page <= 0) return null;

			if(gfdf_plate.margin_left < 0.0 || gfdf_plate.margin_top < 0.0 || gfdf_plate.margin_right < 0.0 || gfdf_plate.margin_bottom < 0.0) return null;

			File chrt_o_file = new File(pdf_filename);
			// This check must come before the overlay folder is created below.
			if(!chrt_o_file.exists() || !chrt_o_file.isFile()) return null;

			// Reuse the overlay image if it has already been extracted and can be decoded
			Bitmap bitmap_ovl = null;
			{
				File ovl_dir = new File(ovl_dirname);
				// mkdir creates only the last level. The parent folder already exists because the
				// PDF inside it was found just above.
				if(!ovl_dir.exists() && !ovl_dir.mkdir()) return null;

				File ovl_file = new File(ovl_filename);

				if(ovl_file.exists() && ovl_file.isFile())
				{
					boolean decodeSuccess = false;

					try
					{
						BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
						bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

						bitmap_ovl = BitmapFactory.decodeFile(ovl_filename, bmpFactoryOptions);
						decodeSuccess = true;
					}
					catch (Exception ignored) {}

					// If decodeFile returns null for an unreadable file, the code falls through
					// and extracts the overlay again, overwriting that file.
					if(decodeSuccess && bitmap_ovl != null)
					{
						gfdf_plate.overlay_filename = ovl_filename;
						gfdf_plate.bitmap = bitmap_ovl;

						return gfdf_plate;
					}
				}
			}

			PdfiumCore pdfium_core = new PdfiumCore(this.ctx);
			ParcelFileDescriptor pdf_fd_pc = null;
			PdfDocument pdf_doc = null;
			Bitmap bitmap_pdf = null, bitmap_crop = null, bitmap_crop_alpha = null;
			int wd_pdf, ht_pdf;

			try
			{
				// PdfiumCore indexes from 0
				int page_idx = gfdf_plate.page - 1;

				Uri document_uri = Uri.fromFile(chrt_o_file);

				pdf_fd_pc = this.ctx.getContentResolver().openFileDescriptor(document_uri, "r");
				pdf_doc = pdfium_core.newDocument(pdf_fd_pc);

				// Open the plate indicated from the georeferencing information
				pdfium_core.openPage(pdf_doc, page_idx);

				// Get the size in order to create a bitmap from a PDF page
				wd_pdf = pdfium_core.getPageWidth(pdf_doc, page_idx);
				ht_pdf = pdfium_core.getPageHeight(pdf_doc, page_idx);

				bitmap_pdf = Bitmap.createBitmap(wd_pdf, ht_pdf, Bitmap.Config.ARGB_8888);
				if(bitmap_pdf == null) return null;

				// Draw the PDF within the empty bitmap
				pdfium_core.renderPageBitmap(pdf_doc, bitmap_pdf, page_idx, 0, 0, wd_pdf, ht_pdf);

				// Convert the relative margins to pixels, clamped to the bitmap bounds
				int px_ml    = (int) Math.round(bitmap_pdf.getWidth() * gfdf_plate.margin_left);
				int px_mt    = (int) Math.round(bitmap_pdf.getHeight() * gfdf_plate.margin_top);
				int px_mr    = (int) Math.round(bitmap_pdf.getWidth() * gfdf_plate.margin_right) - px_ml;
				int px_mb    = (int) Math.round(bitmap_pdf.getHeight() * gfdf_plate.margin_bottom) - px_mt;

				// Clamp the crop so it stays inside the page. Example: px_ml 100 and px_mr 950 on
				// a 1000 px page reduce px_mr to 900.
				if(px_ml + px_mr > bitmap_pdf.getWidth()) px_mr -= (px_ml + px_mr) - bitmap_pdf.getWidth();
				if(px_mt + px_mb > bitmap_pdf.getHeight()) px_mb -= (px_mt + px_mb) - bitmap_pdf.getHeight();

				// Just to make sure
				if(px_ml < 0 || px_mt < 0 || px_mr < 0 || px_mb < 0) return null;

				// We re-set the required dimension by cutting out the overlaying part of the picture
				bitmap_crop = Bitmap.createBitmap(bitmap_pdf, px_ml, px_mt, px_mr, px_mb);
				if(bitmap_crop == null) return null;

				// Resize the image if one dimension is too large
				if(bitmap_crop.getWidth() > this.len_overlay || bitmap_crop.getHeight() > this.len_overlay)
				{
					int wd, ht;
					if(bitmap_crop.getWidth() > bitmap_crop.getHeight())
					{
						wd = this.len_overlay;
						// The integer product is divided before Math.round, so the fraction is
						// truncated. Example: a 3000x2000 crop with len_overlay 1080 gives
						// 1080x720.
						ht = Math.round(bitmap_crop.getHeight() * wd / bitmap_crop.getWidth());
					}
					else
					{
						ht = this.len_overlay;
						wd = Math.round(bitmap_crop.getWidth() * ht / bitmap_crop.getHeight());
					}

					// With filtering off, the scaling uses nearest-neighbour sampling.
					if((bitmap_crop = Bitmap.createScaledBitmap(bitmap_crop, wd, ht, false)) == null) return null;
				}

				// If we've picked maximum level of alpha (which is reference one anyway, we don't change anything)
				if(this.alpha_level == 255) bitmap_crop_alpha = bitmap_crop;
				else bitmap_crop_alpha = MapFragment.get_bitmap_opacity(bitmap_crop, this.alpha_level);

				FileOutputStream out_os = new FileOutputStream(new File(ovl_filename));

				bitmap_crop.getWidth();
				bitmap_crop.getHeight();

				// The file receives the alpha-adjusted image. For PNG the quality argument has no
				// effect.
				bitmap_crop_alpha.compress(Bitmap.CompressFormat.PNG, 90, out_os);
				gfdf_plate.overlay_filename = ovl_filename;
				// The plate keeps bitmap_crop. Only the written file carries the alpha change.
				gfdf_plate.bitmap = bitmap_crop;
			}
			catch(Exception ignored)
			{
				return null;
			}

			return gfdf_plate;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer command_ret_code)
		{
			super.onPostExecute(command_ret_code);

			// Only forward the results when the task succeeded
			if(command_ret_code != null && command_ret_code == 0) if(this.act != null) act.handle_georeferenced_info_download_finished(this.results);
		}
	}

	/************************************* END OF CLASS GeoReferencedPlatesInfoDownloader ********************************/

	private class MapMovementFineListener implements MapListener
	{
		/**
		 * Re-shows the info window while the map scrolls and records when the user last moved the
		 * map.
		 */
		private MapFragment parent;
		private AirMateMapOverlayWithIW map_overlay_iw;

		MapMovementFineListener(AirMateMapOverlayWithIW _map_overlay_iw, MapFragment _parent)
		{
			parent			= _parent;
			map_overlay_iw	= _map_overlay_iw;
		}

		@Override
		public boolean onScroll(ScrollEvent e)
		{
			// Only moves that are not programmatic focus changes update the timestamp.
			if(MapFragment.this.currently_moving_focus == false)
			{
				MapFragment.this._mapMovedTimestamp = AirMateApplication.get_ts();
			}

			if(this.map_overlay_iw == null) return true;

			// Leave the info window alone while the search modal is shown
			if(this.parent.showing_search_modal) return true;

			// Close and reopen the info window so that it is redrawn at its new position
			if(this.map_overlay_iw.isInfoWindowShown() == true)
			{
				this.map_overlay_iw.closeInfoWindow();
				this.map_overlay_iw.showInfoWindow();
			}

			return true;
		}

		@Override
		public boolean onZoom(ZoomEvent e)
		{
			// Returning false leaves zoom events unconsumed.
			return false;
		}
	}

	/**
	 * Per airport: IFR chart names and which of them is drawn.
	 */
	public class AirportIFRCharts
	{
		public ArrayList<String> 	_chartNames; // Names of the IFR charts of the airport
		public int 					_selectedIdx; // Index of the chart name displayed by the overlay

		public AirportIFRCharts()
		{
			this._chartNames = new ArrayList<>(5);
			// -1 means no IFR chart is selected.
			this._selectedIdx = -1;
		}
	}

	private AirMateMapOverlayWithIW map_overlay_iw;
	private AppCompatActivity parent;
	private boolean currently_moving_focus;
	private long _mapMovedTimestamp;

	private boolean showing_search_modal;

	private HashMap<String, AirMateNativeHandle.GeoreferencedPlateMetaData> georef_plates_metadata;

	// Airport code -> visibility of its non-IFR georeferenced plates
	private HashMap<String, Boolean> cache_georef_visibility;

	// Airport code -> IFR charts found for that airport
	private HashMap<String, AirportIFRCharts> airportsIFRVisibility;
}
