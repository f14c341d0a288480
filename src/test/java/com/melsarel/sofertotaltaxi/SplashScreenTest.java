/*
 * Tests the start screen. It posts check_link to "/ws" plus linknumber, and records in
 * currentlinknumber either that link, on "ok", or another one, on any other reply or none. It then
 * opens registration, or login when a call sign is stored. Pausing and resuming while checks are
 * pending must not leave it polling. Brightness and keep-screen-on are applied from the stored
 * settings at start.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class SplashScreenTest extends AppTestBase {
    /**
     * Advances looper time by 500 ms each poll until an activity is started, then returns its
     * class name.
     */
    String startedAfterSplash(SplashScreen splash) throws InterruptedException {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    // Job 1: the start checks its link, keeps it on "ok" and opens registration without a call sign.
    @Test
    public void checksLinkThenOpensRegistration() throws Exception {
        SplashScreen splash = start(SplashScreen.class, new Intent());
        assertEquals("/ws" + pref("linknumber"), awaitPost("check_link").get("path"));
        idleUntil(() -> pref("currentlinknumber") != null);
        // An "ok" reply keeps the checked link as the current one.
        assertEquals(pref("linknumber"), pref("currentlinknumber"));
        assertEquals(RegisterActivity.class.getName(), startedAfterSplash(splash));
    }

    // Left and resumed twice while its link is checked: polling stops once Play services answer.
    @Test
    public void resumedAgainStopsPolling() throws Exception {
        // The server holds each request until three have arrived (or 5 s pass), so the checks from
        // start and both resumes are all in flight together.
        CountDownLatch checks = new CountDownLatch(3);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                checks.countDown();
                checks.await(5, TimeUnit.SECONDS);
                return new MockResponse().setBody("ok");
            }
        });
        SplashScreen splash = start(SplashScreen.class, new Intent());
        pauseAndResume(splash);
        pauseAndResume(splash);
        checks.await(5, TimeUnit.SECONDS);
        // Gives the held replies time to reach the screen.
        Thread.sleep(300);
        assertEquals(RegisterActivity.class.getName(), startedAfterSplash(splash));
        letThreeSecondsPass();
        // Drains every start already made; the start and resumes may each have started one.
        while (shadowOf(splash).getNextStartedActivity() != null) {
        }
        letThreeSecondsPass();
        // No new start after another 3 s shows that polling has stopped.
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    /**
     * Six rounds of 500 ms real time plus 500 ms looper time, so background threads and
     * main-looper timers both advance about 3 s.
     */
    void letThreeSecondsPass() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            idleRealTime(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    // A reply other than "ok", or no reply, switches to the other link; a call sign goes to login.
    @Test
    public void failingLinkSwitchesAndCallSignLogsIn() throws Exception {
        setPref("indicativ", "B12");
        // "nu" and a missing reply must both switch the link.
        for (String reply : new String[] {"nu", null}) {
            if (reply == null) replies.remove("check_link"); else replies.put("check_link", reply);
            // Cleared so that the wait below sees the new write.
            setPref("currentlinknumber", null);
            SplashScreen splash = start(SplashScreen.class, new Intent());
            idleUntil(() -> pref("currentlinknumber") != null);
            assertNotEquals(pref("linknumber"), pref("currentlinknumber"));
            assertEquals(LoginActivity.class.getName(), startedAfterSplash(splash));
        }
    }

    // The brightness setting is clamped to 0..100 percent; c_lumina "1" alone keeps the screen on.
    @Test
    public void screenSettingsAreApplied() {
        setPref("c_lumina", "1");
        // 150 is clamped to full brightness 1.0, and -5 below to 0.0.
        setPref("i_lumina", "150");
        SplashScreen bright = start(SplashScreen.class, new Intent());
        assertEquals(1.0f, bright.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                bright.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any c_lumina other than "1" leaves the keep-screen-on flag unset.
        setPref("c_lumina", "0");
        setPref("i_lumina", "-5");
        SplashScreen dark = start(SplashScreen.class, new Intent());
        assertEquals(0.0f, dark.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(0, dark.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
