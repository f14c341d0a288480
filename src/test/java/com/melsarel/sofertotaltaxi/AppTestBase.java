package com.melsarel.sofertotaltaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.google.firebase.messaging.RemoteMessage;

/**
 * A phone as the app expects it (phone-state and location granted, a device id, sounds that
 * play) and a dispatch server on the port that R.string.WEB_URL1 names, answering each action
 * with what a test sets and recording every form it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String IMEI = "356938035643809";
    final java.util.Map<String, String> replies = new ConcurrentHashMap<>();
    final List<java.util.Map<String, String>> posted = new CopyOnWriteArrayList<>();
    private final List<Object> started = new ArrayList<>();
    private final java.util.Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    MockWebServer server;
    Application app;

    @Before
    public void setUpPhone() throws IOException {
        app = RuntimeEnvironment.getApplication();
        preparePhone(app, IMEI);
        SplashScreen.sintLogat = false;
        LoginActivity.sintLogat = false;
        replies.put("check_link", "ok");
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                java.util.Map<String, String> form = new HashMap<>();
                form.put("path", request.getPath());
                for (String pair : request.getBody().readUtf8().split("&")) {
                    String[] kv = pair.split("=", 2);
                    try {
                        form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                posted.add(form);
                if (request.getPath().endsWith(".zip")) {
                    try {
                        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("stubs/mapdata/harta.zip"))));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                String reply = replies.get(form.get("action"));
                return reply == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(reply);
            }
        });
        server.start(8765);
    }

    /** The phone the app asks for: its permissions granted, a device id, sounds that play. */
    static void preparePhone(Application app, String imei) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CLEAR_APP_CACHE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        ShadowMediaPlayer.setMediaInfoProvider(AppTestBase::halfSecondSound);
    }

    /** Allows everything but System.exit, with which the app ends its process. */
    static SecurityManager refusingExit() {
        return new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the app ended its process");
            }
        };
    }

    /**
     * Every sound lasts half a second. Robolectric restarts a looping player by scheduling its next
     * pass twice, so the passes waiting on the main looper would double on every loop; the second
     * event at the end drops them and schedules one.
     */
    static ShadowMediaPlayer.MediaInfo halfSecondSound(DataSource source) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
        info.scheduleEventAtOffset(500, (player, shadow) -> {
            if (player.isLooping()) {
                shadow.doStop();
                shadow.doStart();
            }
        });
        return info;
    }

    /** Stops the timers that the started screens and services left running, and the server. */
    @After
    public void tearDownPhone() throws Exception {
        for (Object o : started) {
            for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == Timer.class) {
                        f.setAccessible(true);
                        Timer t = (Timer) f.get(Modifier.isStatic(f.getModifiers()) ? null : o);
                        if (t != null) t.cancel();
                    }
                }
            }
        }
        server.shutdown();
    }

    <T> T track(T o) {
        started.add(o);
        return o;
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return track(controller.get());
    }

    /** Takes a screen through pause and destroy, as Android does once it has finished. */
    void close(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /** Starts the screen on a phone whose device id cannot be read, with no dialog shown yet. */
    <T extends Activity> T startWithoutDeviceId(Class<T> cls) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        ShadowAlertDialog.reset();
        posted.clear();
        return start(cls, new Intent());
    }

    /** Leaves the screen and comes back to it, as on a switch to another app. */
    void pauseAndResume(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    /** Starts the screen that the activity asked for last, as Android would. */
    Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Lets real time pass while the main thread runs what is posted to it. */
    void idleRealTime(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > until);
    }

    /** Waits for the app to post the action, and gives its form. */
    java.util.Map<String, String> awaitPost(String action) throws InterruptedException {
        idleUntil(() -> find(action) != null);
        return find(action);
    }

    java.util.Map<String, String> find(String action) {
        for (java.util.Map<String, String> form : posted) {
            if (action.equals(form.get("action"))) return form;
        }
        return null;
    }

    /** Plays Firebase's part: a data message handed to the push service. */
    void push(String... keyValues) {
        java.util.Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        track(Robolectric.setupService(MyFirebaseMessagingService.class)).onMessageReceived(new RemoteMessage(data));
    }

    /** A cancelled Timer refuses new tasks. */
    static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 3600000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    static String alertMessage() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == null ? "" : shadowOf(latest).getMessage().toString();
    }

    static void clickAlert(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String pref(String key) {
        return app.getSharedPreferences("USER", 0).getString(key, null);
    }

    void setPref(String key, String value) {
        app.getSharedPreferences("USER", 0).edit().putString(key, value).commit();
    }
}
