package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.widget.CheckBox;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.GroundOverlay2;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Georeferenced plates on the map (seed data for LFPN's VAC).
public class GeorefTest extends AppTestBase {

    private AirMateApplication app;

    private void start_app() throws Exception {
        app = launch();
    }

    private static ArrayList<GroundOverlay2> plates(FlightPlanEditActivity a) {
        ArrayList<GroundOverlay2> out = new ArrayList<>();
        for (Overlay o : ((MapView) a.findViewById(R.id.map_view)).getOverlays())
            if (o instanceof GroundOverlay2) out.add((GroundOverlay2) o);
        return out;
    }

    // the editor's map for a plan leaving LFPN, once the plate overlay is there (or 8 s passed)
    private FlightPlanEditActivity open_map() throws Exception {
        AirMateFlight f = new AirMateFlight();
        f.set_key_point(app.nat_hnd, 0, "LFPN");
        app.nat_hnd.ufp(f, false);
        app.current_flight_editor = f;
        FlightPlanEditActivity a = Robolectric.buildActivity(FlightPlanEditActivity.class).setup().get();
        for (int i = 0; i < 80 && plates(a).isEmpty(); i++) MapTest.idle(100);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        if (tutorial != null) tutorial.dismiss();
        return a;
    }

    // With the georef layer on, the map near LFPN downloads the airport's plate data and
    // its VAC, and lays the plate's cropped page over the map; switching the layer off
    // takes it away.
    @Test
    public void plate_overlay_is_shown_near_its_airport() throws Exception {
        start_app();
        FlightPlanEditActivity a = open_map();
        a.findViewById(R.id.img_nav_layers).performClick();
        CheckBox layer = a.findViewById(R.id.checkbox_georef);
        assertTrue(layer.isChecked());
        ArrayList<GroundOverlay2> shown = plates(a);
        assertEquals(1, shown.size());
        // the cropped page (portrait) of the placeholder rendering
        assertTrue(shown.get(0).getImage().getHeight() > shown.get(0).getImage().getWidth());
        File files = a.getFilesDir();
        assertTrue(new File(files, "geodata/LFPN.dat").isFile());
        assertTrue(new File(files, "FR_LFPN/LFPN_VAC.pdf").isFile());
        assertTrue(new File(files, "FR_LFPN/overlays/LFPN_LFPN_VAC.pdf_2_8_16.png").isFile());
        AirMateNativeHandle.GeoreferencedPlateMetaData meta = app.nat_hnd.get_gfdf().get("LFPN");
        assertEquals(8, meta.min_zoomlevel);
        assertEquals(16, meta.max_zoomlevel);

        layer.setChecked(false);
        MapTest.idle(1000);
        assertTrue(plates(a).isEmpty());
    }
}
