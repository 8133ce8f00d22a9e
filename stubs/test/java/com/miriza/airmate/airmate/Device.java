/*
 * The start: Robolectric is AirMate's host here, and this runner acts as the device. It is not a test
 * (no surefire include matches it); run it with
 *   mvn -q test -Dtest=Device -Dscript=FILE            (actions from a file)
 *   mvn -q test -Dtest=Device "-Dactions=a;b;c"         (actions inline)
 * It launches the manifest's LAUNCHER activity with the real AirMateApplication, follows every activity
 * the app starts (and delivers results back when one finishes), shows dialogs and toasts, and after
 * each action prints the current activity, any dialog or toast, and the visible views.
 *
 * Actions ('#' starts a comment):
 *   click ID | long-click ID | type ID TEXT | item LISTID N | long-item LISTID N
 *   dialog-button positive|negative|neutral | dialog-item N | back | wait [MS]
 *   gps LAT LON [ALT_M SPEED_MS BEARING] | tap-map LAT LON [long] | dump | shot FILE.png | quit
 * IDs are resource entry names; in a dialog, its views are searched first. Downloads queued on
 * DownloadManager for loopback URLs are completed as the device would (complete_downloads).
 */
package com.miriza.airmate.airmate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Intent> started_by = new HashMap<>();
    private final Map<Activity, Integer> request_code = new HashMap<>();
    private final java.util.Set<ShadowActivity.PermissionsRequest> answered = new java.util.HashSet<>();
    private int toasts_seen;

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        System.out.println("application " + ctx.getClass().getName());
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        start(launch, -1);
        settle(1500);
        follow();
        print();
        BufferedReader in = script();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                act(line.split("\\s+", 3));
            } catch (RuntimeException e) {
                System.out.println("action failed: " + e);
            }
            follow();
            print();
            if (stack.isEmpty()) break;
        }
    }

    private BufferedReader script() throws Exception {
        String actions = System.getProperty("actions");
        if (actions != null) return new BufferedReader(new StringReader(actions.replace(';', '\n')));
        String file = System.getProperty("script");
        if (file != null) return Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8);
        return new BufferedReader(new StringReader(""));
    }

    /** Lets the app run: the main looper's clock moves on while its background tasks finish. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            complete_downloads(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int code) throws Exception {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        started_by.put(c.get(), intent);
        request_code.put(c.get(), code);
        stack.push(c);
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void act(String[] w) throws Exception {
        Activity a = top();
        switch (w[0]) {
            case "click": view(w[1]).performClick(); break;
            case "long-click": view(w[1]).performLongClick(); break;
            case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "item":
            case "long-item": {
                AdapterView<?> list = (AdapterView<?>) view(w[1]);
                int pos = Integer.parseInt(w[2]);
                View row = list.getAdapter().getView(pos, null, list);
                long id = list.getAdapter().getItemId(pos);
                if (w[0].equals("item")) list.performItemClick(row, pos, id);
                else list.getOnItemLongClickListener().onItemLongClick(list, row, pos, id);
                break;
            }
            case "dialog-button": {
                int which = w[1].equals("positive") ? Dialog.BUTTON_POSITIVE
                        : w[1].equals("negative") ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_NEUTRAL;
                Dialog d = dialog();
                View b = d instanceof androidx.appcompat.app.AlertDialog
                        ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                        : ((android.app.AlertDialog) d).getButton(which);
                b.performClick();
                break;
            }
            case "dialog-item": {
                Dialog d = dialog();
                ListView list = d instanceof androidx.appcompat.app.AlertDialog
                        ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                        : ((android.app.AlertDialog) d).getListView();
                int pos = Integer.parseInt(w[1]);
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
                break;
            }
            case "back": a.onBackPressed(); break;
            case "wait": settle(w.length > 1 ? Long.parseLong(w[1]) : 1000); return;
            case "gps": {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(w[1]));
                String[] r = w[2].split("\\s+");
                l.setLongitude(Double.parseDouble(r[0]));
                if (r.length > 1) l.setAltitude(Double.parseDouble(r[1]));
                if (r.length > 2) l.setSpeed(Float.parseFloat(r[2]));
                if (r.length > 3) l.setBearing(Float.parseFloat(r[3]));
                l.setAccuracy(5);
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE))
                        .simulateLocation(l);
                break;
            }
            case "tap-map": {
                // a finger on the map view (id map_view) at a position; "long" holds it
                org.osmdroid.views.MapView mv = (org.osmdroid.views.MapView) view("map_view");
                String[] r = w[2].split("\\s+");
                android.graphics.Point p = mv.getProjection().toPixels(
                        new org.osmdroid.util.GeoPoint(Double.parseDouble(w[1]), Double.parseDouble(r[0])), null);
                long t = SystemClock.uptimeMillis();
                mv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.x, p.y, 0));
                if (r.length > 1 && r[1].equals("long")) settle(1000);
                mv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, p.x, p.y, 0));
                break;
            }
            case "dump": break;
            case "shot": shot(w[1]); break;
            default: System.out.println("unknown action: " + w[0]);
        }
        settle(600);
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new IllegalStateException("no dialog is showing");
        return d;
    }

    /** Follows activities the app started or finished, delivering results to the one below. */
    private void follow() throws Exception {
        for (int round = 0; round < 20 && !stack.isEmpty(); round++) {
            Activity a = top();
            java.util.List<ShadowActivity.IntentForResult> for_result = new java.util.ArrayList<>();
            for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
                for_result.add(r);
            }
            answer_permissions(a);
            java.util.List<Intent> started = new java.util.ArrayList<>();
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) started.add(i);
            if (a.isFinishing() || a.isDestroyed()) {
                ActivityController<? extends Activity> done = stack.pop();
                int code = request_code.remove(a);
                Intent by = started_by.remove(a);
                if (!a.isDestroyed()) done.pause().stop().destroy();
                System.out.println("finished " + a.getClass().getSimpleName());
                if (!stack.isEmpty()) {
                    if (code >= 0) {
                        shadowOf(top()).receiveResult(by, shadowOf(a).getResultCode(),
                                shadowOf(a).getResultIntent());
                    }
                    stack.peek().restart().resume();
                }
            } else if (started.isEmpty()) {
                return;
            }
            for (Intent i : started) {
                if (i.getComponent() == null) {
                    // the permission prompt is answered in answer_permissions
                    if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                        System.out.println("sent " + i);
                    }
                    continue;
                }
                int code = -1;
                for (ShadowActivity.IntentForResult r : for_result) {
                    if (r.intent.filterEquals(i)) {
                        code = r.requestCode;
                        for_result.remove(r);
                        break;
                    }
                }
                System.out.println("started " + i.getComponent().getClassName());
                start(i, code);
                settle(1500);
            }
        }
    }

    /**
     * The device's download service: fetches every queued DownloadManager request for a loopback
     * URL into its destination and broadcasts its completion; any other host cannot be reached
     * here, so those requests fail. Tests call it too.
     */
    static void complete_downloads(Context ctx) {
        android.app.DownloadManager dm = (android.app.DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager sdm = shadowOf(dm);
        for (long id = 1; id <= sdm.getRequestCount(); id++) {
            android.app.DownloadManager.Request r = sdm.getRequest(id);
            if (r == null) continue;
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest sr = shadowOf(r);
            if (sr.getStatus() == android.app.DownloadManager.STATUS_SUCCESSFUL
                    || sr.getStatus() == android.app.DownloadManager.STATUS_FAILED) continue;
            String host = sr.getUri().getHost();
            boolean ok = false;
            if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                try (java.io.InputStream in = new java.net.URL(sr.getUri().toString()).openStream()) {
                    java.io.File out = new java.io.File(sr.getDestination().getPath());
                    out.getParentFile().mkdirs();
                    long n = java.nio.file.Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    sr.setTotalSize(n);
                    sr.setBytesSoFar(n);
                    ok = true;
                } catch (Exception e) {
                    System.out.println("download failed: " + sr.getUri() + ": " + e);
                }
            }
            sr.setStatus(ok ? android.app.DownloadManager.STATUS_SUCCESSFUL : android.app.DownloadManager.STATUS_FAILED);
            System.out.println("download " + (ok ? "completed: " : "failed: ") + sr.getUri());
            ctx.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** The person grants what the app asks for, as on the device's permission prompt. */
    private void answer_permissions(Activity a) throws InterruptedException {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || answered.contains(r)) return;
        answered.add(r);
        shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        int[] granted = new int[r.requestedPermissions.length];
        System.out.println("permission asked and granted: " + String.join(", ", r.requestedPermissions));
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
        settle(600);
    }

    private View view(String id_name) {
        Activity a = top();
        int id = a.getResources().getIdentifier(id_name, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(id_name, "id", "android");
        View v = null;
        Dialog d = ShadowDialog.getLatestDialog();
        if (id != 0 && d != null && d.isShowing()) v = d.findViewById(id);
        if (v == null && id != 0) v = a.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + id_name);
        return v;
    }

    private void shot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("== no activity left (app closed)");
            return;
        }
        Activity a = top();
        System.out.println("== " + a.getClass().getName());
        dump(a.getWindow().getDecorView(), "  ");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("-- dialog " + d.getClass().getSimpleName());
            dump(d.getWindow().getDecorView(), "  ");
        }
        int n = ShadowToast.shownToastCount();
        if (n > toasts_seen) System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        toasts_seen = n;
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = null;
        if (v.getId() != View.NO_ID) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = null;
            }
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (id != null || (text != null && !text.isEmpty())) {
            StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (id != null) s.append(" #").append(id);
            if (text != null) s.append(": \"").append(text.replace("\n", "\\n")).append('"');
            if (v instanceof android.widget.EditText && text.isEmpty() && ((TextView) v).getHint() != null) {
                s.append(" (").append(((TextView) v).getHint()).append(')');
            }
            System.out.println(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + " ");
        }
    }
}
