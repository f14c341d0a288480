/*
 * run sets up the phone and JVM and then hands control to drive. drive keeps its own back stack of
 * activity controllers and loops until time runs out or the process is killed. Each pass advances
 * the main looper and opens every started screen. It pops a finishing top screen and resumes the
 * one beneath it. It prints new dialogs, map and route changes, and plays the user's part. Once a
 * second it relays pushes and sends the GPS fix. resultTo carries a menu-launched screen's result
 * code back to Map.
 */
package com.melsarel.sofertotaltaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the app's launcher, SplashScreen, in Robolectric against the stand-in dispatch server
 * (stubs/server/DispatchServer.java), and prints each screen and dialog it reaches:
 * mvn -q test -Dtest=AppLauncher -Dcallsign=B12 [-Dlat=45.7951 -Dlng=24.1501] [-Dmenu=mapdownload]
 * [-Daccept=true] [-Dseconds=120]. It plays the phone: permissions granted, a device id, a GPS fix
 * when given, sounds that play, Firebase's pushes fetched from the server's /push, and a person who
 * types the call sign, picks the menu item and accepts offers when asked to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * The last entry is the screen on top, and the first is the screen opened first.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The Map that picked the menu item. It is set until the screen it started finishes and its
     * result has been delivered.
     */
    Activity resultTo;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String imei = System.getProperty("imei", AppTestBase.IMEI);
        AppTestBase.preparePhone(app, imei);
        // Bing's geocoder is the stand-in server's HTTPS proxy on its next port, trusted through
        // the keystore that holds its certificate. Only this JVM gets these, not Maven itself.
        System.setProperty("https.proxyHost", "localhost");
        // The proxy port is the one after the push server's 8765.
        System.setProperty("https.proxyPort", "8766");
        System.setProperty("javax.net.ssl.trustStore", "stubs/server/geocoder.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "geocoder");
        String callSign = System.getProperty("callsign", "");
        String menu = System.getProperty("menu", "");
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The security manager turns System.exit into a SecurityException so the test JVM keeps
        // running. The finally block removes it again.
        System.setSecurityManager(AppTestBase.refusingExit());
        try {
            drive(app, push, imei, callSign, menu);
        } finally {
            System.setSecurityManager(null);
        }
    }

    void drive(Application app, MyFirebaseMessagingService push, String imei, String callSign, String menu) throws Exception {
        open(new Intent(app, SplashScreen.class));
        // The run length is read in seconds, and defaults to 120.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 120);
        long nextPoll = 0;
        AlertDialog lastAlert = null;
        Dialog lastDialog = null;
        boolean mapShown = false;
        boolean routeShown = false;
        while (System.currentTimeMillis() < end && !ShadowProcess.wasKilled(android.os.Process.myPid())) {
            Thread.sleep(50);
            // Each pass sleeps 50 ms of real time, so background threads get to run, and then
            // advances the main looper by 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Drains every screen started since the last pass. An intent without a component is an
            // implicit one and is printed rather than opened.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() == null) {
                    System.out.println("intent: " + next.getAction() + " " + next.getDataString() + " " + next.getCategories());
                } else {
                    open(next);
                }
            }
            Activity top = stack.get(stack.size() - 1).get();
            // The root screen is never popped, so a finishing SplashScreen stays on top.
            if (top.isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (resultTo == below.get()) {
                    // The request is named by an intent for MapDownload, and the result code is
                    // whatever the finished screen set. No result data is sent.
                    shadowOf(resultTo).receiveResult(new Intent(app, MapDownload.class), shadowOf(top).getResultCode(), null);
                    resultTo = null;
                }
                // The screen below was stopped in open(), so it is restarted and then resumed.
                below.restart().resume();
                System.out.println("screen: " + below.get().getClass().getSimpleName());
                continue;
            }
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing object identity prints each dialog once, even though the latest dialog
            // stays the same over many passes.
            if (alert != null && alert != lastAlert) {
                lastAlert = alert;
                System.out.println("dialog: " + shadowOf(alert).getTitle() + " - " + shadowOf(alert).getMessage());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // AlertDialogs are skipped here because the branch above already printed them with
            // their title and message.
            if (dialog != null && dialog != lastDialog && !(dialog instanceof AlertDialog)) {
                lastDialog = dialog;
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()).trim());
            }
            if (top instanceof RegisterActivity) {
                if (callSign.isEmpty()) {
                    System.out.println("stopped at RegisterActivity: give a call sign with -Dcallsign=...");
                    return;
                }
                ((EditText) top.findViewById(R.id.register_indicativ)).setText(callSign);
                top.findViewById(R.id.sign_in_button).performClick();
                // The call sign is cleared so that it is typed and submitted only once.
                callSign = "";
            }
            if (top instanceof Map && ((Map) top).mapOK != mapShown) {
                mapShown = ((Map) top).mapOK;
                System.out.println("map: " + (mapShown ? "loaded" : "not loaded"));
            }
            if (top instanceof Map && !menu.isEmpty()) {
                // The -Dmenu value is looked up as a resource id name, for example "mapdownload"
                // resolves to R.id.mapdownload. It is used once.
                top.onOptionsItemSelected(new RoboMenuItem(top.getResources().getIdentifier(menu, "id", top.getPackageName())));
                resultTo = top;
                menu = "";
            }
            // With -Daccept=true, every offer that reaches the top is accepted.
            if (top instanceof ShowRequest && Boolean.getBoolean("accept")) {
                top.findViewById(R.id.buttonAccepta).performClick();
            }
            if (top instanceof ShowCommand && !routeShown && ((ShowCommand) top).mPolyline != null) {
                routeShown = true;
                System.out.println("route: " + ((ShowCommand) top).mPolyline.getLatLongs().size() + " points to the client");
            }
            // Pushes and the GPS fix are handled at most once per second of real time, not on
            // every 50 ms pass.
            if (System.currentTimeMillis() > nextPoll) {
                nextPoll = System.currentTimeMillis() + 1000;
                relayPushes(push, imei);
                if (System.getProperty("lat") != null) {
                    // The fix is given 5 m accuracy and the current wall-clock and elapsed times.
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(System.getProperty("lat")));
                    fix.setLongitude(Double.parseDouble(System.getProperty("lng")));
                    fix.setAccuracy(5);
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                }
            }
        }
        System.out.println(ShadowProcess.wasKilled(android.os.Process.myPid()) ? "the app ended its process" : "time is up");
    }

    void open(Intent intent) throws ClassNotFoundException {
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (top.get().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            } else {
                top.pause().stop();
            }
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(screen, intent).setup());
        System.out.println("screen: " + screen.getSimpleName());
    }

    /** The text a plain dialog shows: its visible text views, buttons left out. */
    static String texts(View view) {
        // The Button check must come first because Button is a TextView. Hidden views and buttons
        // contribute nothing.
        if (view.getVisibility() != View.VISIBLE || view instanceof Button) {
            return "";
        }
        // A TextView ends the recursion with its text and a trailing space. A dialog holding a
        // title TextView and two Buttons therefore yields "title ".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Firebase's part: the data messages the server holds for this device. */
    void relayPushes(MyFirebaseMessagingService push, String imei) {
        // Asks the server once per call for the messages held for this device id.
        try (InputStream in = new URL("http://localhost:8765/push?imei=" + imei).openStream()) {
            JSONArray messages = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                java.util.Map<String, String> data = new HashMap<>();
                // Every value is read with getString, so non-string JSON values arrive as their
                // string form.
                for (Iterator<String> keys = m.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, m.getString(key));
                }
                System.out.println("push: " + data);
                push.onMessageReceived(new RemoteMessage(data));
            }
        } catch (Exception e) {
            // Any failure, such as no server or a body that is not an array, skips the remaining
            // messages of this poll. The next poll tries again.
            System.out.println("push: no server (" + e.getMessage() + ")");
        }
    }
}
