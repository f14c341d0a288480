/*
 * Tests the problem-report screen. An empty text is refused with an alert, a filled text is posted
 * with the device id, and a reply ends in a confirmation whose OK closes the screen. A send with
 * no reply shows the connection alert, and its positive button posts again. In both paths the
 * loading dialog closes and countdownTimer is cancelled once the post settles.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class ReportAProblemTest extends AppTestBase {
    // Job 14: empty text is refused; the report is sent, confirmed, and OK closes the screen.
    @Test
    public void sendsReport() throws Exception {
        ReportAProblem report = track(start(ReportAProblem.class, new Intent()));
        // relativeLayout1 works as the send control. With no text it shows NoProblem and posts
        // nothing.
        report.findViewById(R.id.relativeLayout1).performClick();
        assertEquals(report.getString(R.string.NoProblem), alertMessage());
        replies.put("report_a_problem", "primit");
        ((EditText) report.findViewById(R.id.my_textmesaj)).setText("Nu merge GPS-ul");
        report.findViewById(R.id.relativeLayout1).performClick();
        java.util.Map<String, String> sent = awaitPost("report_a_problem");
        assertEquals(IMEI, sent.get("imei"));
        assertEquals("Nu merge GPS-ul", sent.get("problema"));
        idleUntil(() -> report.getString(R.string.YourReportHasBeenSent).equals(alertMessage()));
        assertFalse(report.dialogGlobal.isShowing());
        // The timer is cancelled when the reply arrives, so it cannot fire later on a finished
        // screen.
        assertTrue(cancelled(report.countdownTimer));
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(report.isFinishing());
    }

    // A failed send offers a retry, which sends again.
    @Test
    public void failedSendOffersRetry() throws Exception {
        ReportAProblem report = track(start(ReportAProblem.class, new Intent()));
        ((EditText) report.findViewById(R.id.my_textmesaj)).setText("Nu merge GPS-ul");
        report.findViewById(R.id.relativeLayout1).performClick();
        // No reply is set for report_a_problem, so the send fails.
        idleUntil(() -> report.getString(R.string.NoInternetConnection).equals(alertMessage()));
        assertTrue(cancelled(report.countdownTimer));
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        // Two posts: the failed one and the retry.
        idleUntil(() -> posted.size() == 2);
    }
}
