package com.miriza.airmate.airmate;

/**
 * Shown by Splash (not registered or activated yet) and Registration when there is no network.
 * Retry relaunches the app through Splash's restartnow extra, Quit ends it through exitnow.
 */
public class NetworkErrorActivity extends ErrorActivity {

    @Override
    protected int layout() {
        return R.layout.activity_network_error;
    }
}
