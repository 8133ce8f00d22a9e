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
 *   click ID | long-click ID | click-text TEXT (a view without id, by its text; a list row is
 *   clicked as the list's item) | focus ID | type ID TEXT | type N TEXT (N a number: the N-th text
 *   field, from 0, of the dialog or else the screen) | type-code ID (the activation code last
 *   "mailed" to the server outbox, as a person reads their mail) | item LISTID N | long-item LISTID N
 *   row-click LISTID N ID (a view in row N of a list) | select SPINNERID N
 *   dialog-button positive|negative|neutral | dialog-item N | back (the Back key, to the dialog
 *   shown or else the activity) | rate ID N (a finger on star N of a rating bar) | wait [MS]
 *   network off|on (the device's connectivity; -Dnetwork=off starts the device without it)
 *   gps LAT LON [ALT_M SPEED_MS BEARING] | tap-map LAT LON [long] | drag-map LAT1 LON1 LAT2 LON2 [long]
 *   (the finger down at the first position, held a second with long, moved to the second, lifted)
 *   dump | shot FILE.png | quit
 * IDs are resource entry names; in a dialog, its views are searched first. Downloads queued on
 * DownloadManager for loopback URLs are completed as the device would (complete_downloads); services
 * the app starts are run. When the app has closed, an alarm it set to start an activity (Splash's
 * restart) starts it.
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
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    private final java.util.Set<ShadowActivity.PermissionsRequest> answered = new java.util.HashSet<>();
    private int toasts_seen;

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        System.out.println("application " + ctx.getClass().getName());
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (System.getProperty("network") != null) network(System.getProperty("network"));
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
            if (stack.isEmpty() && relaunch()) follow();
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
            run_services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int code) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP: an instance already in the stack comes back to the top
        ActivityController<? extends Activity> found = null;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass() == cls) found = c;
            }
        }
        if (found != null) {
            while (stack.peek() != found) {
                ActivityController<? extends Activity> c = stack.pop();
                (stopped.remove(c) ? c : c.pause().stop()).destroy();
                System.out.println("cleared " + c.get().getClass().getSimpleName());
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                found.newIntent(intent);
                if (!found.get().isFinishing() && stopped.remove(found)) found.restart().resume();
                return;
            }
            stack.pop();
            (stopped.remove(found) ? found : found.pause().stop()).destroy();
        }
        if (!stack.isEmpty() && stopped.add(stack.peek())) stack.peek().pause().stop();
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
            case "click-text": click_text(w.length > 2 ? w[1] + " " + w[2] : w[1]); break;
            case "focus": view(w[1]).requestFocus(); break;
            case "type-code": ((TextView) view(w[1])).setText(mailed_code()); break;
            case "type": ((TextView) (w[1].matches("[0-9]+") ? field(Integer.parseInt(w[1])) : view(w[1])))
                    .setText(w.length > 2 ? w[2] : ""); break;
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
            case "select": ((AdapterView<?>) view(w[1])).setSelection(Integer.parseInt(w[2])); break;
            case "row-click": {
                String[] r = w[2].split("\\s+");
                AdapterView<?> list = (AdapterView<?>) view(w[1]);
                View row = list.getAdapter().getView(Integer.parseInt(r[0]), null, list);
                row.findViewById(a.getResources().getIdentifier(r[1], "id", a.getPackageName())).performClick();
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
            case "back": {
                // to the window in front, whose onKeyDown/onKeyUp run (onKeyUp calls onBackPressed)
                Dialog d = shown_dialog();
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (d != null) d.dispatchKeyEvent(key);
                    else a.dispatchKeyEvent(key);
                }
                break;
            }
            case "rate": {
                // a finger on the middle of star N (0: left of the first star)
                android.widget.RatingBar bar = (android.widget.RatingBar) view(w[1]);
                int w_stars = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
                float x = bar.getPaddingLeft() + w_stars * (Float.parseFloat(w[2]) - 0.5f) / bar.getNumStars();
                long t = SystemClock.uptimeMillis();
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
                break;
            }
            case "network": network(w[1]); break;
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
            case "tap-map":
            case "drag-map": {
                // a finger down on the map view (id map_view) at a position ("long" holds it a
                // second); drag-map moves it in small steps to a second position, lifted there
                org.osmdroid.views.MapView mv = (org.osmdroid.views.MapView) view("map_view");
                String[] r = w[2].split("\\s+");
                boolean drag = w[0].equals("drag-map");
                android.graphics.Point p = mv.getProjection().toPixels(
                        new org.osmdroid.util.GeoPoint(Double.parseDouble(w[1]), Double.parseDouble(r[0])), null);
                android.graphics.Point q = !drag ? p : mv.getProjection().toPixels(
                        new org.osmdroid.util.GeoPoint(Double.parseDouble(r[1]), Double.parseDouble(r[2])), null);
                long t = SystemClock.uptimeMillis();
                mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
                if (r[r.length - 1].equals("long")) settle(1000);
                for (int i = 1; drag && i <= 10; i++) {
                    mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                            p.x + (q.x - p.x) * i / 10f, p.y + (q.y - p.y) * i / 10f, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
                mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, q.x, q.y, 0));
                break;
            }
            case "dump": break;
            case "shot": shot(w[1]); break;
            default: System.out.println("unknown action: " + w[0]);
        }
        settle(600);
    }

    /** The app has closed: an alarm it set to start an activity (Splash's restart) starts it. */
    private boolean relaunch() throws Exception {
        android.app.AlarmManager am = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        if (alarm == null || alarm.operation == null || !shadowOf(alarm.operation).isActivityIntent()) return false;
        Intent i = shadowOf(alarm.operation).getSavedIntent();
        System.out.println("alarm started " + i.getComponent().getClassName());
        start(i, -1);
        settle(1500);
        return true;
    }

    /** The device's connectivity as the app reads it (ConnectivityManager's active network). */
    private static void network(String state) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(state.equals("off") ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** The last activation code in the server outbox (system property airmate.server.dir). */
    private static String mailed_code() throws Exception {
        java.io.File f = new java.io.File(System.getProperty("airmate.server.dir", "target/airmate-server"), "outbox.txt");
        String code = "";
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int i = l.indexOf("Activation code: ");
            if (i >= 0) code = l.substring(i + 17).trim();
        }
        System.out.println("read mail: code " + code);
        return code;
    }

    private void click_text(String text) {
        java.util.function.Predicate<View> shows = v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
        Dialog d = shown_dialog();
        View v = d != null ? find(d.getWindow().getDecorView(), shows) : null;
        if (v == null) v = find(top().getWindow().getDecorView(), shows);
        if (v == null) throw new IllegalArgumentException("no view with text " + text);
        // a row of a list (e.g. a preference) is clicked as the list's item
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new IllegalArgumentException("nothing clickable shows " + text);
        v.performClick();
    }

    /** The n-th shown text field of the dialog, or else of the screen (fields built in code have no id). */
    private View field(int n) {
        java.util.List<View> edits = new java.util.ArrayList<>();
        Dialog d = shown_dialog();
        collect_edits(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(), edits);
        return edits.get(n);
    }

    private static void collect_edits(View v, java.util.List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.EditText) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect_edits(((ViewGroup) v).getChildAt(i), out);
    }

    private Dialog dialog() {
        Dialog d = shown_dialog();
        if (d == null) throw new IllegalStateException("no dialog is showing");
        return d;
    }

    /** The last dialog still showing over the current activity (one may stay open under an alert). */
    private Dialog shown_dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!d.isShowing()) continue;
            Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (c == top()) return d;
        }
        return null;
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
                boolean was_stopped = stopped.remove(done);
                int code = request_code.remove(a);
                Intent by = started_by.remove(a);
                if (!a.isDestroyed()) (was_stopped ? done : done.pause().stop()).destroy();
                System.out.println("finished " + a.getClass().getSimpleName());
                if (!stack.isEmpty()) {
                    if (code >= 0) {
                        shadowOf(top()).receiveResult(by, shadowOf(a).getResultCode(),
                                shadowOf(a).getResultIntent());
                    }
                    // the one below comes back only when the finishing one started nothing
                    if (started.isEmpty() && stopped.remove(stack.peek())) stack.peek().restart().resume();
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
        for (long id = 0; id <= sdm.getRequestCount(); id++) {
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

    /** Runs the services the app started (e.g. the chart downloader). */
    @SuppressWarnings("unchecked")
    private static void run_services() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends android.app.Service> cls =
                        (Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName());
                Robolectric.buildService(cls, i).create().startCommand(0, 1);
                System.out.println("service started " + cls.getSimpleName());
            } catch (Exception e) {
                System.out.println("service failed: " + i + ": " + e);
            }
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
        Dialog d = shown_dialog();
        // the app's id first, then the framework's (e.g. a preference list's "list", "edit")
        for (String pkg : new String[] {a.getPackageName(), "android"}) {
            int id = a.getResources().getIdentifier(id_name, "id", pkg);
            View v = id != 0 && d != null ? d.findViewById(id) : null;
            if (v == null && id != 0) v = a.findViewById(id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view with id " + id_name);
    }

    private static View find(View v, java.util.function.Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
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
        Dialog d = shown_dialog();
        if (d != null) {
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
