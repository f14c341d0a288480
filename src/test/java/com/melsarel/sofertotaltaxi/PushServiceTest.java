/*
 * Exercises the push-message side of the app: incoming messages are rebroadcast to the screens
 * that handle them, a new token is stored and posted, and boot sets the alarm that starts the push
 * service. The routing test records every broadcast on four screen actions and compares the whole
 * list, so both order and count matter. The token test switches the server reply part-way through
 * and counts the posts. The boot test follows the alarm's saved intent into the start receiver and
 * then checks which service it starts.
 */
package com.melsarel.sofertotaltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushServiceTest extends AppTestBase {
    // Job 23: each push message goes to the screens that handle it; check_other carries tot_cmd.
    @Test
    public void routesMessagesToScreens() {
        // One entry per delivered broadcast, kept in delivery order.
        List<String> got = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(13) drops the 13-character "com.melsarel." prefix, so
                // "com.melsarel.MAP" becomes "MAP". tot_cmd is appended only when present, which
                // gives entries such as "SHOWREQUEST:check_other:3".
                got.add(intent.getAction().substring(13) + ":" + intent.getStringExtra("mesaj")
                        + (intent.hasExtra("tot_cmd") ? ":" + intent.getStringExtra("tot_cmd") : ""));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"MAP", "SHOWCOMMAND", "SHOWWAITING", "SHOWREQUEST"}) {
            filter.addAction("com.melsarel." + screen);
        }
        // Registered on the application context, so broadcasts are caught whichever screen sends
        // them.
        app.registerReceiver(recorder, filter);
        // "unknown" must add no entry, while "new_message" adds two, one for MAP and one for
        // SHOWCOMMAND.
        for (String message : new String[] {"new_command", "new_stcommand", "new_message", "new_client_message",
                "check_request41", "check_request4", "unknown"}) {
            push("message", message);
        }
        push("message", "check_other", "tot_cmd", "3");
        // A check_other push without tot_cmd must yield no entry, because the expected list holds
        // only the one with "3".
        push("message", "check_other");
        // An extra "text" key does not change the routing: the expected list ends with a second
        // "SHOWCOMMAND:new_client_message".
        push("message", "new_client_message", "text", "Sunt la poarta, vin imediat");
        // Broadcasts are delivered on the main looper, so it has to be idled before got is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MAP:new_command", "MAP:new_stcommand", "MAP:new_message", "SHOWCOMMAND:new_message",
                "SHOWCOMMAND:new_client_message", "SHOWWAITING:check_request41", "SHOWREQUEST:check_request4",
                "SHOWREQUEST:check_other:3", "SHOWCOMMAND:new_client_message"), got);
        // Every broadcast the app sent must be limited to its own package.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().allMatch(i -> app.getPackageName().equals(i.getPackage())));
    }

    // Job 23: a new token is stored and posted every 3 s until the server answers "OK".
    @Test
    public void newTokenIsPostedUntilOk() throws Exception {
        // Any reply other than "OK" must keep the post repeating.
        replies.put("refreshedToken", "mai tarziu");
        MyFirebaseMessagingService service = track(Robolectric.setupService(MyFirebaseMessagingService.class));
        service.onNewToken("tok-1");
        // The token is stored at once, before any post has been answered.
        assertEquals("tok-1", pref("fbcmID"));
        java.util.Map<String, String> sent = awaitPost("refreshedToken");
        assertEquals(IMEI, sent.get("imei"));
        assertEquals("tok-1", sent.get("fbcmID"));
        replies.put("refreshedToken", "OK");
        // The second post picks up the "OK" reply. Waiting 3.5 s of real time, longer than the 3 s
        // interval, then proves no third post follows.
        idleUntil(() -> posted.size() == 2);
        idleRealTime(3500);
        assertEquals(2, posted.size());
    }

    // Job 24: at boot the repeating alarm is set; it starts the push service.
    @Test
    public void bootSchedulesPushService() {
        // Calls onReceive directly with the boot intent instead of dispatching a broadcast.
        new MyScheduleReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(2000, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyStartServiceReceiver.class.getName(), fired.getComponent().getClassName());
        // Fires the alarm by hand by passing its saved intent to the receiver it targets.
        new MyStartServiceReceiver().onReceive(app, fired);
        assertEquals(MyFirebaseMessagingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The manifest must register MyScheduleReceiver for BOOT_COMPLETED inside the app's own
        // package.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> r.activityInfo.name.equals(MyScheduleReceiver.class.getName())));
    }
}
