package com.melsarel.sofertotaltaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating alarm that MyScheduleReceiver sets; (re)starts the push service.
 */
public class MyStartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MyFirebaseMessagingService.class));
    }
}
