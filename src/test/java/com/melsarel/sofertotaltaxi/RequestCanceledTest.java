/*
 * Tests the screen shown when an offered order ends without this driver. The indicativ and timp
 * extras choose the text. Showing it also resets status and Idlast, plays alarm3, and finishes the
 * screen after 2 s.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class RequestCanceledTest extends AppTestBase {
    /**
     * Starts the screen with the two extras that decide its text.
     */
    RequestCanceled show(String indicativ, String timp) {
        return start(RequestCanceled.class, new Intent().putExtra("indicativ", indicativ).putExtra("timp", timp));
    }

    String text(RequestCanceled notice) {
        return ((TextView) notice.findViewById(R.id.Static_Text1)).getText().toString();
    }

    // Job 22: the outcome text, the alarm, free status, and the screen closes after 2 s.
    @Test
    public void showsOutcomeAndCloses() {
        // Starting values that the screen must overwrite: status goes from "1112" to "1110" and
        // Idlast from "77" to "0".
        setPref("status", "1112");
        setPref("Idlast", "77");
        RequestCanceled notice = show("C7", "6");
        // For an ordinary call sign the text is built from both extras: "C7" and "6" appear in the
        // sentence.
        assertEquals("Comanda preluata de indicativul C7 in 6 minute", text(notice));
        assertEquals("1110", pref("status"));
        assertEquals("0", pref("Idlast"));
        assertEquals(R.raw.alarm3, shadowOf(notice.alarmPlayer).getSourceResId());
        assertFalse(notice.isFinishing());
        // The screen finishes only once 2 s of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(notice.isFinishing());
    }

    // Each known value has its own text.
    @Test
    public void textsForEachOutcome() {
        // The values "0", "timp_trecut", "y", "net_err" and the string "null" each pick a fixed
        // text instead of the call-sign sentence.
        assertEquals(app.getString(R.string.OrderCanceled), text(show("0", "0")));
        assertEquals(app.getString(R.string.OrderSentToDispatch), text(show("timp_trecut", "0")));
        assertEquals(app.getString(R.string.OrderRefusedByDriver), text(show("y", "0")));
        assertEquals("Din pacate conexiunea ta nu este functionala.", text(show("net_err", "0")));
        assertEquals(app.getString(R.string.OrderRefused), text(show("null", "0")));
    }
}
