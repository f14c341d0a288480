package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class SplashScreenTest extends AppTestBase {
    // Job 1: the start checks its link, stores it and opens registration without a call sign.
    @Test
    public void checksLinkThenOpensRegistration() throws Exception {
        SplashScreen splash = start(SplashScreen.class, new Intent());
        assertEquals("/ws" + pref("linknumber"), awaitPost("check_link").get("path"));
        idleUntil(() -> pref("currentlinknumber") != null);
        assertEquals(pref("linknumber"), pref("currentlinknumber"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(RegisterActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
