package com.miriza.airmate.airmate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every test runs in the same sandbox configuration (the backend's native library can be loaded by
 * one sandbox class loader per JVM), the one the Device runner uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * FileProvider keeps its roots in a static cache, made from the first test's data folder; each
     * test has a new one (on a device the folders never change).
     */
    @org.junit.Before
    public void forget_file_provider_roots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The app as Splash leaves it on a new install: data files in place, backend open (Splash then asks for registration). */
    static AirMateApplication launch() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        org.junit.Assert.assertNotNull(await_started(splash));
        return (AirMateApplication) splash.getApplication();
    }

    /** Registers and activates an account, with the code "mailed" to the server's outbox. */
    static void sign_up(AirMateNativeHandle h, String nick, String email) throws Exception {
        h.ws_cs(nick, "secret", "FR", email, "LFPN", "ANDROID-PHONE", "android-35", "en", true);
        File server = new File(System.getProperty("airmate.server.dir", "target/airmate-server"));
        String outbox = new String(Files.readAllBytes(new File(server, "outbox.txt").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("Nick: " + nick + " \\| Activation code: (\\d+)").matcher(outbox);
        String code = null;
        while (m.find()) code = m.group(1);
        org.junit.Assert.assertEquals(0, h.ws_ca(code));
    }

    /** Runs the main looper (and lets background tasks finish) until the activity starts another. */
    static Intent await_started(Activity a) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) return next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return null;
    }
}
