package com.miriza.airmate.airmate;

import android.app.IntentService;
import android.content.Intent;

/**
 * Service for stopping any download ongoing.
 *
 */

public class AirMateDownloaderStopService extends IntentService {

    /**
     * Application ptr.
     */
    AirMateApplication app;

    /**
     * Constructor for intent service.
     */
    public AirMateDownloaderStopService() {

        // The name given to the worker thread that runs onHandleIntent.
        super("AirMateDownloaderStopService");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // get the app pointer.
        app = (AirMateApplication) getApplication();

        if (app.check_not_resume_killed_app(this) == false) {

            // g them outta here, avoiding to check anything else!
            return;
        }

        // invoke the download stop into the native interface.
        app.nat_hnd.dm_cl();

        // The chart list is only reset when it is loaded.
        if (app.current_charts_data != null) {
            app.current_charts_data.set_chart_download_canceled();
        }
    }
}
