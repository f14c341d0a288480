/*
 * Tests the screen that waits for an accepted offer to be decided. It sets status "1112" and posts
 * get_command with the id and minutes every second until the reply is "ok". A check_request41 push
 * makes it post check_request4 and act on the reply. Our own driver_uuid opens ShowCommand.
 * Another car, "anulata" or a timeout opens RequestCanceled, and every outcome finishes the screen
 * and cancels countdownSubmit.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

public class ShowWaitingTest extends AppTestBase {
    /**
     * The %s slots take driver_uuid and indicativ. car_estimated_time "6" becomes the int ETA 6 or
     * the timp "6".
     */
    static final String ASSIGNED = "{\"driver_uuid\":\"%s\",\"indicativ\":\"%s\",\"car_estimated_time\":\"6\",\"first_name\":\"Ion\","
            + "\"street\":\"Str. Mare\",\"street_no\":\"5\",\"building\":\"\",\"details\":\"\",\"latitude\":45.7911,"
            + "\"longitude\":24.1522,\"id\":\"77\",\"comanda_refuzata\":\"0\",\"from_web\":\"0\"}";

    ShowWaiting waiting() {
        return start(ShowWaiting.class, new Intent().putExtra("Id", "77").putExtra("minutes", "4"));
    }

    /**
     * Pushes check_request41, waits for the started outcome, and checks that closing cancels the
     * submit countdown.
     */
    Intent outcome(ShowWaiting waiting) throws InterruptedException {
        push("message", "check_request41");
        idleUntil(() -> shadowOf(waiting).peekNextStartedActivity() != null);
        assertTrue(waiting.isFinishing());
        close(waiting);
        assertTrue(cancelled(waiting.countdownSubmit));
        return shadowOf(waiting).getNextStartedActivity();
    }

    // Job 18: the minutes are posted every second until answered; our car opens ShowCommand.
    @Test
    public void postsMinutesUntilTakenThenOpensOrder() throws Exception {
        // The reply "null" keeps get_command repeating.
        replies.put("get_command", "null");
        ShowWaiting waiting = waiting();
        assertEquals("1112", pref("status"));
        java.util.Map<String, String> sent = awaitPost("get_command");
        assertEquals("77", sent.get("id"));
        assertEquals("4", sent.get("minutes"));
        idleUntil(() -> posted.size() >= 2);
        replies.put("get_command", "ok");
        // Once "ok" arrives, Submited is set. In 1.5 s of real time at most one more post may
        // appear, allowing for one already in flight.
        idleUntil(() -> waiting.Submited);
        int count = posted.size();
        idleRealTime(1500);
        assertTrue(posted.size() <= count + 1);

        // driver_uuid equal to IMEI means this driver was chosen.
        replies.put("check_request4", String.format(ASSIGNED, IMEI, "B12"));
        Intent order = outcome(waiting);
        assertEquals(ShowCommand.class.getName(), order.getComponent().getClassName());
        assertEquals(6, order.getIntExtra("ETA", 0));
        assertEquals(45.7911, order.getDoubleExtra("Latitudine", 0), 1e-9);
        assertEquals("0", order.getStringExtra("from_web"));
    }

    // Another car, a cancelled order, and no decision in time each end in RequestCanceled.
    @Test
    public void otherCarCancelAndTimeout() throws Exception {
        // Another driver_uuid passes that car's indicativ and time to RequestCanceled.
        replies.put("check_request4", String.format(ASSIGNED, "999", "C7"));
        Intent other = outcome(waiting());
        assertEquals("C7", other.getStringExtra("indicativ"));
        assertEquals("6", other.getStringExtra("timp"));

        // "anulata" is turned into indicativ "0".
        replies.put("check_request4", "anulata");
        assertEquals("0", outcome(waiting()).getStringExtra("indicativ"));

        replies.put("check_request4", "null");
        ShowWaiting late = waiting();
        // seconds_now is set to 44 to reach the decision timeout quickly. With a "null" reply it
        // shows NoInternetConnection2, and OK then gives "net_err".
        late.seconds_now = 44;
        idleUntil(() -> app.getString(R.string.NoInternetConnection2).equals(alertMessage()));
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals("net_err", shadowOf(late).getNextStartedActivity().getStringExtra("indicativ"));
    }
}
