/*
 * Receives Firebase Cloud Messaging token updates and data messages for the app. A new token is
 * saved under "fbcmID" in the "USER" preferences, then a timer sends the device IMEI and token to
 * one of two web endpoints every 3 seconds. It stops once the MapWebService callback sees "OK" and
 * sets finishRegister. Incoming data messages are routed by their "message" field to broadcasts
 * inside the app, with actions com.melsarel.MAP, SHOWCOMMAND, SHOWWAITING or SHOWREQUEST. The
 * timer thread, worker threads and network callback all share refreshedToken, deviceIMEI and
 * finishRegister.
 */
package com.melsarel.sofertotaltaxi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Token from the latest onNewToken, read by getDeviceImei each time it builds the request.
     */
    String refreshedToken;
    String deviceIMEI;
    Timer countdownFBCM;
    TimerTask countdownTaskFBCM;

    private MyBroadcastReceiver receiver;
    /**
     * True means no registration is pending. onNewToken sets it false, and an "OK" reply sets it
     * true again, so the next timer tick cancels the timer.
     */
    private boolean finishRegister=true;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e("NEW_TOKEN","token primit");
        refreshedToken=s;
        SharedPreferences settings = getSharedPreferences("USER", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fbcmID", refreshedToken); //salvez fbcm id
        editor.apply();
        // Cleared before the timer starts, so the first tick, which runs at once, sends the
        // registration.
        finishRegister=false;
        try {
            countdownTaskFBCM = new TimerTask() {
                public void run() {
                    if (!finishRegister) {
                        // Above API level 22 each tick builds and sends the request on a fresh
                        // thread; on older levels it runs directly on the timer thread.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    getDeviceImei();
                                }
                            });

                            t.start();
                        } else {
                            getDeviceImei();
                        }
                    }else{
                        try{
                            // Once the server has confirmed, the tick stops its own timer; cancel
                            // lets this current run finish.
                            countdownFBCM.cancel();
                        }catch(Exception e){
                            Log.d("melsarel","eroare Firebase: "+e.getMessage());
                        }
                    }
                }
            };

            // Drops a timer left from an earlier token on this instance, so this instance keeps
            // one retry loop.
            if (countdownFBCM != null) countdownFBCM.cancel();
            countdownFBCM = new Timer();
            // Replies arrive asynchronously, so a new tick can fire while an earlier request is
            // still waiting on its 6-second timeouts.
            countdownFBCM.schedule(countdownTaskFBCM, 0, 3000);   // pornire imediata, interval 3 secunde
        }catch (Exception e)
        {  Log.d("melsarel","eroare Firebase: "+e.getMessage());}
    }

    /**
     * Posts action=refreshedToken, imei and fbcmID through MapWebService, tagged
     * "refreshedTokenFBGC". Any exception, such as a SecurityException from getDeviceId without
     * phone-state permission, is only logged, and the next tick tries again.
     */
    private void getDeviceImei() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        try {
            deviceIMEI = telephonyManager.getDeviceId(); //salvez DeviceIMEI-ul aparatului
            List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
            nameValuePairs.add(new Pair<String, String>("action", "refreshedToken"));
            nameValuePairs.add(new Pair<String, String>("imei", deviceIMEI));
            nameValuePairs.add(new Pair<String, String>("fbcmID", refreshedToken));
            SharedPreferences sharedPref = getSharedPreferences("USER", Context.MODE_PRIVATE);
            // Defaults to "1". The value "1" (any case) selects WEB_URL1 and every other value
            // selects WEB_URL2.
            String currentlinknumber = sharedPref.getString("currentlinknumber", "1");
            // The element order must match the casts in MyWebService.execute: url, tag, parameter
            // list, context.
            Object[] myArray = currentlinknumber.equalsIgnoreCase("1") ? new Object[]{getString(R.string.WEB_URL1), "refreshedTokenFBGC", nameValuePairs, getApplicationContext()} : new Object[]{getString(R.string.WEB_URL2), "refreshedTokenFBGC", nameValuePairs, getApplicationContext()};
            new MapWebService().execute(myArray);
        }catch (Exception e){
            Log.e("melsarel", "Firebase getDeviceImei Error: "+e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Reads the data map's keys and values. A missing "message" key throws, and the
            // message is only logged.
            JSONObject dataJSONObj = new JSONObject(remoteMessage.getData());
            String message = dataJSONObj.getString("message");
            // The checks are separate ifs, but the message types are distinct, so each message
            // matches at most one branch. Unknown types are ignored, and "new_message" goes to
            // both MAP and SHOWCOMMAND.
            if (message.equalsIgnoreCase("new_command")) { //a aparut o noua cursa
                mySendBroadcast("com.melsarel.MAP", dataJSONObj);
            }
            if (message.equalsIgnoreCase("new_stcommand")) { //a venitr o noua comanda de statie (amanata)
                mySendBroadcast("com.melsarel.MAP", dataJSONObj);
            }
            if (message.equalsIgnoreCase("new_message")) { //a a primit un avertisment
                mySendBroadcast("com.melsarel.MAP", dataJSONObj);
                mySendBroadcast("com.melsarel.SHOWCOMMAND", dataJSONObj);
            }
            if (message.equalsIgnoreCase("new_client_message")) { //a a primit un mesaj
                mySendBroadcast("com.melsarel.SHOWCOMMAND",dataJSONObj);
            }
            if (message.equalsIgnoreCase("check_request41")) //a fost repartizate o comanda din waitinglist
            {
                mySendBroadcast("com.melsarel.SHOWWAITING",dataJSONObj);
            }
            // "check_other" and "check_request4" share the SHOWREQUEST action. Only check_other
            // also gets tot_cmd, added in mySendBroadcast.
            if (message.equalsIgnoreCase("check_other") || message.equalsIgnoreCase("check_request4")) //a venit o comanda de la check
            {
                mySendBroadcast("com.melsarel.SHOWREQUEST",dataJSONObj);
            }

        } catch (Exception e) {
          Log.d("melsarel","eroare Firebase: "+e.getMessage());
        }
        // The notification payload is only logged, and this check runs even when data parsing
        // failed.
        if (remoteMessage.getNotification() != null) {
            Log.d("melsarel",
                    "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }


    /**
     * Forwards only the "message" value, as extra "mesaj", plus "tot_cmd" for check_other; other
     * data fields are dropped. If a check_other message lacks tot_cmd, getString throws and that
     * broadcast is skipped.
     */
    private void mySendBroadcast(String action, JSONObject dataJSONObj){
        try{
            Intent i = new Intent();
            i.setAction(action);
            String mesajb=dataJSONObj.getString("message");
            i.putExtra("mesaj", mesajb);
            if(mesajb.equalsIgnoreCase("check_other"))
            {
                String tot_cmd=dataJSONObj.getString("tot_cmd");
                i.putExtra("tot_cmd", tot_cmd);
            }
            // Kept to this app's package, so only its own receivers for this action get it.
            i.setPackage(getPackageName());
            sendBroadcast(i);
        }catch (Exception e)
        {  Log.d("melsarel","eroare Firebase: "+e.getMessage());}
    }

    /**
     * Hands work to MyFirebaseJobService through the Play-services job dispatcher under the tag
     * "longDriverTask".
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyFirebaseJobService.class)
                .setTag("longDriverTask")
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
        Log.d("melsarel", "Short lived task is done.");
    }

    //de vzut daca se foloseste in cazul de fata aceasta notificare
    private void sendNotification(String messageBody) {
        // Opens Map with CLEAR_TOP. Request code 0 and notification id 0 mean each call replaces
        // the previous notification, and FLAG_ONE_SHOT makes the tap work once.
        Intent intent = new Intent(this, Map.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("My FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            notificationManager.notify(0, notificationBuilder.build());
        } catch (Exception e) {
            Log.e("melsarel","Firebase sendNotification ERROR: "+e.getMessage());
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Callback for the registration post. result[1] is the reply body or "error", and only "OK"
     * (any case) ends the retry loop.
     */
    private class MapWebService extends MyWebService {
        @Override
        void MyPostExecute(String result[]) {
            if(result[1].equalsIgnoreCase("OK")) finishRegister=true;
        }
    }

}
