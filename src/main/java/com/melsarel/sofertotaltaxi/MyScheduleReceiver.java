/*
 * On any broadcast it receives, schedules a repeating wake-up alarm that broadcasts to
 * MyStartServiceReceiver, first firing about 2 seconds from now.
 */
package com.melsarel.sofertotaltaxi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class MyScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent serviceIntent = new Intent(context, MyStartServiceReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this target before creating a
        // new one.
        PendingIntent servicePendingIntent = PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // first start in 2 seconds, then repeat roughly every 2 seconds

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 2);

        try{
          // RTC_WAKEUP uses wall-clock time and wakes the device. Inexact repeating lets the
          // system batch and delay deliveries, so the 2000 ms spacing is not exact.
          alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),2000,servicePendingIntent);
        }catch ( Exception e){
            Log.e("melsarel Error: ","MyScheduleReceiver onReceive ERROR: "+e.getMessage());}
    }
}
